/*
 * Feeds a RecyclerView with user rows plus at most one status row, which shows loading, an error
 * with tap-to-retry, or a no-users message. The status row sits at the top or bottom depending on
 * isBottom, so getItemCount, getItemViewType and onBindViewHolder must agree on that offset.
 * setHasError, setLoading and setNoItems change the state and redraw the whole list. A user row
 * shows an initial until its avatar loads and opens ProfileActivity on tap. It also gets a follow
 * button that calls back into UsersActivity, but only for a logged-in viewer outside search
 * results.
 */
package com.zenlerel.encouragingbible.adpater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.activity.ProfileActivity;
import com.zenlerel.encouragingbible.activity.UsersActivity;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.common.Utilities;
import com.zenlerel.encouragingbible.model.User;
import com.zenlerel.encouragingbible.viewholder.ErrorViewHolder;
import com.zenlerel.encouragingbible.viewholder.LoadingViewHolder;
import com.zenlerel.encouragingbible.viewholder.TextViewHolder;
import com.zenlerel.encouragingbible.viewholder.UserViewHolder;

import java.util.ArrayList;

public class UsersAdapter extends RecyclerView.Adapter {

    private static final int ROW_TYPE_USER = 0;
    private static final int ROW_TYPE_LOADING = 1;
    private static final int ROW_TYPE_ERROR = 2;
    private static final int ROW_TYPE_NO_ITEMS = 3;

    /**
     * NONE means there is no status row; any other value adds exactly one row.
     */
    private Constants.RowNotifyType notifyType = Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;
    /**
     * True puts the status row after the last user, and false puts it before the first.
     */
    private boolean isBottom;

    /**
     * Search results never show a follow button.
     */
    private final boolean isSearchResults;
    private final Context mContext;
    private final SessionManager mSessionManager;
    private final LayoutInflater mInflater;
    private final ArrayList<User> mUsers;

    public UsersAdapter(Context context, boolean isSearch, ArrayList<User> users) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSessionManager = new SessionManager(mContext);
        isSearchResults = isSearch;
        mUsers = users;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == ROW_TYPE_USER) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_user, parent, false);
            holder = new UserViewHolder(view);
        } else if (viewType == ROW_TYPE_LOADING) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_loading, parent, false);
            holder = new LoadingViewHolder(view);
        } else if (viewType == ROW_TYPE_ERROR) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_error, parent, false);
            holder = new ErrorViewHolder(view);
        } else if(viewType == ROW_TYPE_NO_ITEMS) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_no_items, parent, false);
            holder = new TextViewHolder(view, Constants.TextRowType.TEXT_ROW_TYPE_NO_ITEMS);
        }


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof UserViewHolder) {
            final UserViewHolder viewHolder = (UserViewHolder) holder;
            // Skips the status row when it sits at the top. With 5 users and loading at the top,
            // position 3 binds mUsers index 2; with the row at the bottom, positions 0 to 4 map
            // straight through.
            int pos = position - ((notifyType != Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE && !isBottom) ? 1 : 0);
            final User user = mUsers.get(pos);
            String title = user.getName();
            // A blank or missing name falls back to the user name, which then also feeds the
            // initial and the "( You )" label.
            if(title == null || title.trim().equals("")) {
                title = user.getUserName();
            }

            if(title.length() > 0)
                viewHolder.identityTextView.setText(title.substring(0, 1).toUpperCase());

            // The initial is shown and the avatar hidden on every bind, because a recycled holder
            // may still show a previous user. The callback swaps them only when the load succeeds.
            viewHolder.identityTextView.setVisibility(View.VISIBLE);
            viewHolder.profileImageView.setVisibility(View.INVISIBLE);
            Utilities.displayImage(mContext, "https://storage.example/bnuser/" +
                    user.getUserName() + ".jpg", viewHolder.profileImageView,
                    new Utilities.OnLoadingCompleteListener() {
                @Override
                public void onLoadingCompleted(boolean success) {
                    if(success) {
                        viewHolder.identityTextView.setVisibility(View.INVISIBLE);
                        viewHolder.profileImageView.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The profile opens with request code FROM_USERS, so the result returns to the hosting
            // activity, which the cast requires to be an Activity.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                    profileIntent.putExtra("username", user.getUserName());
                    profileIntent.putExtra("name", user.getName());
                    ((Activity)mContext).startActivityForResult(profileIntent, Constants.FROM_USERS);
                }
            });

            // Hidden by default so a recycled row never keeps a button this user should not have.
            viewHolder.followButton.setVisibility(View.GONE);
            // The signed-in user's own row gets the "( You )" suffix and no follow button. The
            // suffix is added before the final capitalizeByWord call.
            if(mSessionManager.getUser().getIdToLike().equals(user.getUserName())) {
                title = Utilities.capitalizeByWord(title) + " ( You )";
            } else if(mSessionManager.getUser().getLoggedIn() && !isSearchResults) {
                viewHolder.followButton.setVisibility(View.VISIBLE);
                if(user.isUpdating) {
                    viewHolder.followButton.setImageResource(R.drawable.ic_followed);
                } else if(user.getUserFollowed()) {
                    viewHolder.followButton.setImageResource(R.drawable.ic_followed);
                } else {
                    viewHolder.followButton.setImageResource(R.drawable.ic_follow);
                }

                // Pending and completed follows get no click handler. Setting null clears a
                // listener left over from a recycled row, so this row cannot send the follow
                // again.
                if(user.isUpdating || user.getUserFollowed()) {
                    viewHolder.followButton.setOnClickListener(null);
                } else {
                    viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mContext instanceof UsersActivity) {
                                ((UsersActivity)mContext).followUser(user);
                            }
                        }
                    });
                }

            }
            viewHolder.titleTextView.setText(Utilities.capitalizeByWord(title));
            viewHolder.usernameTextView.setText("@" + user.getUserName());
        } else if (holder instanceof ErrorViewHolder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mContext instanceof UsersActivity) {
                        ((UsersActivity)mContext).retryServices();
                    }
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder viewHolder = (LoadingViewHolder)holder;
            // Tints the indeterminate spinner with the app's primary colour.
            viewHolder.mProgressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources()
                            .getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        } else if(holder instanceof TextViewHolder) {
            TextViewHolder viewHolder = (TextViewHolder)holder;
            viewHolder.contentTextView.setText(R.string.no_users);
        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 users plus an error row give 6 items.
        return mUsers.size() + ((notifyType != Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE)?1:0);
    }

    @Override
    public int getItemViewType(int position) {

        // The status slot is index size() at the bottom or 0 at the top. Every other position, and
        // the slot itself when the state is NONE, is a user row.
        if (position == (isBottom?mUsers.size():0)) {
            if (notifyType != Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE) {
                if (notifyType == Constants.RowNotifyType.ROW_NOTIFY_TYPE_ERROR) {
                    return ROW_TYPE_ERROR;
                } else if(notifyType == Constants.RowNotifyType.ROW_NOTIFY_TYPE_NO_ITEMS) {
                    return ROW_TYPE_NO_ITEMS;
                } else {
                    return ROW_TYPE_LOADING;
                }
            } else {
                return ROW_TYPE_USER;
            }
        } else {
            return ROW_TYPE_USER;
        }
    }

    public void setHasError(boolean error, boolean scrolledToBottom) {
        isBottom = scrolledToBottom;
        notifyType = error ? Constants.RowNotifyType.ROW_NOTIFY_TYPE_ERROR : Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;
        notifyDataSetChanged();
    }

    public void setLoading(boolean loading, boolean scrolledToBottom) {
        isBottom = scrolledToBottom;
        notifyType = loading ? Constants.RowNotifyType.ROW_NOTIFY_TYPE_LOADING : Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;
        notifyDataSetChanged();
    }

    /**
     * Leaves isBottom unchanged, so the no-items row appears wherever the last status row was
     * placed.
     */
    public void setNoItems(boolean noItems) {
        notifyType = noItems? Constants.RowNotifyType.ROW_NOTIFY_TYPE_NO_ITEMS:Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;
        notifyDataSetChanged();
    }

    public void updateFollowStatus(String followee, boolean status) {
        // Builds a probe User carrying the followee so indexOf can find the listed entry. Only the
        // first match is updated.
        User user = new User("", followee, "", "", "", 0);
        // indexOf relies on User.equals, which compares user names. An unknown followee is ignored.
        int index = mUsers.indexOf(user);
        if(index != -1) {
            mUsers.get(index).setUserFollowed(status);
            notifyDataSetChanged();
        }
    }
}
