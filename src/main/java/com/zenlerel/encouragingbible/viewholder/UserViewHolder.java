/*
 * Caches the views of one user list row for a RecyclerView: name, username, a letter view, the
 * round profile picture and a follow button.
 */
package com.zenlerel.encouragingbible.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserViewHolder extends RecyclerView.ViewHolder {

    public TextView titleTextView;
    public TextView usernameTextView;
    public TextView identityTextView;
    public CircleImageView profileImageView;
    public ImageButton followButton;

    public UserViewHolder(View itemView) {
        super(itemView);
        titleTextView = (TextView) itemView.findViewById(R.id.name_text_view);
        usernameTextView = (TextView) itemView.findViewById(R.id.username_text_view);
        // The field identityTextView is bound to the view with id first_letter, not an id matching
        // its name, so layout changes must keep that id.
        identityTextView = (TextView) itemView.findViewById(R.id.first_letter);
        profileImageView = (CircleImageView) itemView.findViewById(R.id.profile_pic);
        followButton = (ImageButton) itemView.findViewById(R.id.follow_button);
    }
}
