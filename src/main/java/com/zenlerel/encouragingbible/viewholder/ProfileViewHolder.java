/*
 * Caches the child views of a profile header row for a RecyclerView: name, username, bio, location
 * and link, follower and following counts, follow and more buttons, a retry layout, an update
 * layout, a placeholder image and the round profile picture. Each is looked up once in the
 * constructor and exposed as a public field.
 */
package com.zenlerel.encouragingbible.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileViewHolder extends RecyclerView.ViewHolder {

    public RelativeLayout profileLyt;
    public ImageView placeHolderImageView;
    public TextView nameTextView;
    public TextView usernameTextView;
    public TextView identifierTextView;
    public TextView bioTextView;
    /**
     * Location and link each have a RelativeLayout container plus a separate TextView for the text
     * inside it, so visibility and text are set through different fields.
     */
    public RelativeLayout locationLayout;
    public RelativeLayout linkLayout;
    public TextView locationTextView;
    public TextView linkTextView;
    public ImageButton followButton;
    public Button moreButton;
    public TextView followersTextView;
    public TextView followingTextView;
    public LinearLayout retryLyt;
    public RelativeLayout updateLayout;
    public CircleImageView profileImageView;

    /**
     * The parameter is named convertView but is simply the row view passed on to the
     * RecyclerView.ViewHolder constructor.
     */
    public ProfileViewHolder(View convertView) {
        super(convertView);
        // A wrong view type at any id throws ClassCastException during construction; a missing id
        // leaves that field null.
        profileLyt = (RelativeLayout) convertView.findViewById(R.id.profile_layout);
        placeHolderImageView = (ImageView) convertView.findViewById(R.id.profile_place_holder);
        nameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
        usernameTextView = (TextView) convertView.findViewById(R.id.username_text_view);
        identifierTextView = (TextView) convertView.findViewById(R.id.identifier_text_view);
        bioTextView = (TextView) convertView.findViewById(R.id.bio_text_view);
        locationLayout = (RelativeLayout) convertView.findViewById(R.id.location_lyt);
        linkLayout = (RelativeLayout) convertView.findViewById(R.id.link_lyt);
        locationTextView = (TextView) convertView.findViewById(R.id.location_text);
        linkTextView = (TextView) convertView.findViewById(R.id.link_text);
        followButton = (ImageButton) convertView.findViewById(R.id.follow_button);
        moreButton = (Button) convertView.findViewById(R.id.more_button);
        followersTextView = (TextView) convertView.findViewById(R.id.follower_count_text);
        followingTextView = (TextView) convertView.findViewById(R.id.following_count_text);
        retryLyt = (LinearLayout) convertView.findViewById(R.id.retry_lyt);
        updateLayout = (RelativeLayout) convertView.findViewById(R.id.update_lyt);
        profileImageView = (CircleImageView) convertView.findViewById(R.id.profile_pic);
    }
}
