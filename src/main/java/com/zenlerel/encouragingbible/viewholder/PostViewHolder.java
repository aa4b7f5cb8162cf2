/*
 * Caches every child view of one post row for a RecyclerView, looking each up by id once in the
 * constructor so binding code can reach author details, post text, link preview, action buttons,
 * counters and error controls through public fields. Nothing else is stored and the holder does no
 * binding itself, so all visible state lives in the views under itemView.
 */
package com.zenlerel.encouragingbible.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class PostViewHolder extends RecyclerView.ViewHolder {

    public TextView identifierTextView;
    public CircleImageView profilePic;
    public TextView nameTextView;
    public TextView timeTextView;
    public RelativeLayout authorLyt;
    public TextView contentTextView;
    /**
     * Link preview parts: the container and the image, title and URL views inside it.
     */
    public LinearLayout linkLayout;
    public ImageView linkImageView;
    public TextView linkTitleView;
    public TextView linkUrlView;
    public Button seeMoreButton;
    /**
     * Like, comment and share are LinearLayout containers used as tapped areas, so listeners
     * attach to the layouts rather than to Button widgets.
     */
    public LinearLayout likeButton;
    public LinearLayout commentButton;
    public LinearLayout shareButton;
    public ImageView likeImageView;
    public TextView likeCountTextView;
    public TextView commentCountTextView;
    public ProgressBar progressBar;
    public LinearLayout errorLyt;
    public LinearLayout retryButton;
    public LinearLayout deleteButton;
    public LinearLayout buttonsLyt;
    public ImageButton overflowButton;
    public ImageButton followButton;
    public LinearLayout likesLayout;
    /**
     * Typed as plain View, so the separator may be any view class without a cast.
     */
    public View separatorLyt;

    public PostViewHolder(View itemView) {
        super(itemView);

        // Each cast throws ClassCastException if the view at that id has another type, and an id
        // absent from the inflated layout leaves its field null, which only shows up as a
        // NullPointerException when binding code uses it.
        identifierTextView = (TextView) itemView.findViewById(R.id.identifier_text_view);
        profilePic = (CircleImageView) itemView.findViewById(R.id.profile_pic);
        nameTextView = (TextView) itemView.findViewById(R.id.name_text_view);
        timeTextView = (TextView) itemView.findViewById(R.id.time_text_view);
        authorLyt = (RelativeLayout) itemView.findViewById(R.id.author_lyt);
        contentTextView = (TextView) itemView.findViewById(R.id.content_text_view);
        linkLayout = (LinearLayout) itemView.findViewById(R.id.link_lyt);
        linkImageView = (ImageView) itemView.findViewById(R.id.link_image_view);
        linkTitleView = (TextView) itemView.findViewById(R.id.link_title_view);
        linkUrlView = (TextView) itemView.findViewById(R.id.link_url_view);
        seeMoreButton = (Button) itemView.findViewById(R.id.see_more_button);
        likeButton = (LinearLayout) itemView.findViewById(R.id.like_button);
        commentButton = (LinearLayout) itemView.findViewById(R.id.comment_button);
        shareButton = (LinearLayout) itemView.findViewById(R.id.share_button);
        likeImageView = (ImageView) itemView.findViewById(R.id.like_image_view);
        likeCountTextView = (TextView) itemView.findViewById(R.id.like_count_text_view);
        commentCountTextView = (TextView) itemView.findViewById(R.id.comment_count_text_view);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        errorLyt = (LinearLayout) itemView.findViewById(R.id.error_lyt);
        retryButton = (LinearLayout) itemView.findViewById(R.id.retry_button);
        deleteButton = (LinearLayout) itemView.findViewById(R.id.delete_button);
        buttonsLyt = (LinearLayout) itemView.findViewById(R.id.action_buttons_layout);
        // Overflow and follow are ImageButtons, unlike the layout-based action buttons above.
        overflowButton = (ImageButton) itemView.findViewById(R.id.overflow);
        followButton = (ImageButton) itemView.findViewById(R.id.follow_button);
        likesLayout = (LinearLayout) itemView.findViewById(R.id.likes_layout);
        // No cast here, so this lookup cannot fail on type.
        separatorLyt = itemView.findViewById(R.id.separator_line);
    }
}
