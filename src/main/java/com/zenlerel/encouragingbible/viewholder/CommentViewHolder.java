/*
 * Caches the child views of one comment row for a RecyclerView, looking each up once when the
 * holder is created so later binding only reads these public fields. The fields are plain
 * references to views inside itemView, so changing one changes what the row shows.
 */
package com.zenlerel.encouragingbible.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class CommentViewHolder extends RecyclerView.ViewHolder {

    public TextView commentTextView;
    public TextView authorTextView;
    public TextView timeSinceTextView;
    /**
     * The reply, retry and delete controls are LinearLayout containers, not Button widgets, so
     * click handling goes on the layout itself.
     */
    public LinearLayout replyButton;
    public LinearLayout retryButton;
    public LinearLayout deleteButton;
    public ProgressBar progressBar;
    public TextView identifierTextView;
    public TextView authorNameTextView;
    public LinearLayout authorLayout;
    public CircleImageView profileImageView;

    public CommentViewHolder(View itemView) {
        // Each cast below fails with ClassCastException if the layout's view at that id has
        // another type, while an id missing from the layout leaves its field null.
        super(itemView);
        commentTextView = (TextView) itemView.findViewById(R.id.comment_text_view);
        authorTextView = (TextView) itemView.findViewById(R.id.author_text_view);
        timeSinceTextView = (TextView) itemView.findViewById(R.id.time_text_view);
        replyButton = (LinearLayout) itemView.findViewById(R.id.reply_button);
        retryButton = (LinearLayout) itemView.findViewById(R.id.retry_button);
        deleteButton = (LinearLayout) itemView.findViewById(R.id.delete_button);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        identifierTextView = (TextView) itemView.findViewById(R.id.identifier_text_view);
        authorNameTextView = (TextView) itemView.findViewById(R.id.author_name_text_view);
        authorLayout = (LinearLayout) itemView.findViewById(R.id.author_lyt);
        profileImageView = (CircleImageView) itemView.findViewById(R.id.profile_pic);
    }
}
