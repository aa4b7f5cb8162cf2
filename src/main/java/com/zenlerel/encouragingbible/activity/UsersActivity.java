/*
 * Lists one of three kinds of users, chosen by the type extra: the likers of a post, or the
 * followers or followed users of a username. It pages them ten at a time as the list scrolls.
 * getUsers picks the DataManager call, and usersReceived merges each page into mUsers, the list
 * the adapter shows. Follow taps update the user at once, undo the change on failure and announce
 * success on the local broadcast, which this screen also hears.
 */
package com.zenlerel.encouragingbible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.adpater.UsersAdapter;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.model.ServiceException;
import com.zenlerel.encouragingbible.model.User;

import java.util.ArrayList;

public class UsersActivity extends BaseActivity {
    /**
     * Values of the type extra; any value other than 1 or 2 is treated as following.
     */
    public static final int VIEW_LIKED_USERS = 1;
    public static final int VIEW_FOLLOWERS = 2;
    public static final int VIEW_FOLLOWING = 3;

    private int mType;
    /**
     * The adapter is given this same list object, so rows are added in place.
     */
    private ArrayList<User> mUsers = new ArrayList<>();
    private UsersAdapter mUsersAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Number of pages loaded without error; the next request's offset is this number times ten.
     */
    private int timesOfReload;
    /**
     * mUsersLoading blocks a second request while one is pending, mUsersEnded stops paging after a
     * short page, and serviceFailed lets retryServices ask again only after an error.
     */
    private boolean mUsersEnded, mUsersLoading, serviceFailed;
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("follow_changed".equals(intent.getStringExtra("type"))) {
                // fwe names the user and fwd gives the new follow state; a missing fwd counts as
                // not followed.
                mUsersAdapter.updateFollowStatus(intent.getStringExtra("fwe"), intent.getBooleanExtra("fwd", false));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, new IntentFilter("local_broadcast"));

        mType = getIntent().getIntExtra("type", VIEW_LIKED_USERS);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // An unknown type gets the following title, which matches the getFollowing branch in
        // getUsers.
        getSupportActionBar().setTitle(mType == VIEW_LIKED_USERS ? R.string.title_liked_users
                : mType == VIEW_FOLLOWERS ? R.string.title_followers : R.string.title_following);

        mUsersAdapter = new UsersAdapter(this, false, mUsers);
        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView usersRecyclerView = (RecyclerView) findViewById(R.id.users_recycler_view);
        usersRecyclerView.setLayoutManager(mLinearLayoutManager);
        usersRecyclerView.setAdapter(mUsersAdapter);
        usersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Only downward scrolls count. The number of visible rows plus the first visible
            // position reaches the item count once the last row is on screen.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down to the last row loads the next ten
                if (dy > 0 && mLinearLayoutManager.getChildCount() + mLinearLayoutManager.findFirstVisibleItemPosition()
                        >= mLinearLayoutManager.getItemCount() && !mUsersLoading && !mUsersEnded) {
                    getUsers();
                }
            }
        });
        getUsers();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void getUsers() {
        mUsersLoading = true;
        serviceFailed = false;
        // The second flag tells the adapter whether this is a later page rather than the first
        // one.
        mUsersAdapter.setLoading(true, timesOfReload != 0);
        String username = getIntent().getStringExtra("username");
        if (mType == VIEW_LIKED_USERS) {
            // Likers are fetched by the post extra and the other two kinds by username. The offset
            // is timesOfReload * 10, so the third page starts at 20.
            DataManager.getLikers(this, getIntent().getStringExtra("post"), timesOfReload * 10, new DataManager.OnGetLikersCompleteListener() {
                @Override
                public void onGetLikersComplete(ArrayList<User> users, boolean update, ServiceException e) {
                    usersReceived(users, e);
                }
            });
        } else if (mType == VIEW_FOLLOWERS) {
            DataManager.getFollowers(this, username, timesOfReload * 10, new DataManager.OnGetFollowersCompleteListener() {
                @Override
                public void onGetFollowersComplete(ArrayList<User> users, boolean update, ServiceException e) {
                    usersReceived(users, e);
                }
            });
        } else {
            DataManager.getFollowing(this, username, timesOfReload * 10, new DataManager.OnGetFollowingCompleteListener() {
                @Override
                public void onGetFollowingComplete(ArrayList<User> users, boolean update, ServiceException e) {
                    usersReceived(users, e);
                }
            });
        }
    }

    private void usersReceived(ArrayList<User> users, ServiceException e) {
        mUsersLoading = false;
        if (e == null) {
            // A page with fewer than ten users marks the end, and an empty first page also sets
            // the no-items state.
            mUsersEnded = users.size() < 10;
            for (User user : users) {
                // Users already in the list, as judged by equals, are skipped, so a page that
                // overlaps an earlier one adds no duplicates.
                if (!mUsers.contains(user)) {
                    mUsers.add(user);
                }
            }
            timesOfReload++;
            mUsersAdapter.setNoItems(mUsers.size() == 0);
        } else {
            // On error the page count stays the same, so a retry asks for the same offset again.
            serviceFailed = true;
            mUsersAdapter.setHasError(true, timesOfReload != 0);
        }
    }

    public void retryServices() {
        if (serviceFailed) {
            getUsers();
        }
    }

    public void followUser(final User user) {
        if (mSessionManager.getUser().getLoggedIn()) {
            // Marks the row as followed and updating before the call returns; a failed call sets
            // followed back to false.
            user.setUserFollowed(true);
            user.isUpdating = true;
            mUsersAdapter.notifyDataSetChanged();
            DataManager.followUser(this, user.getUserName(), true, new DataManager.OnFollowUserCompleteListener() {
                @Override
                public void onFollowUserComplete(boolean done, boolean update, ServiceException e) {
                    user.isUpdating = false;
                    if (done) {
                        // This activity's own receiver also gets the broadcast and passes the new
                        // state to the adapter.
                        Intent intent = new Intent("local_broadcast");
                        intent.putExtra("type", "follow_changed");
                        intent.putExtra("fwe", user.getUserName());
                        intent.putExtra("fwd", true);
                        LocalBroadcastManager.getInstance(UsersActivity.this).sendBroadcast(intent);
                    } else {
                        user.setUserFollowed(false);
                    }
                    mUsersAdapter.notifyDataSetChanged();
                }
            });
        } else {
            // Without a login nothing is marked; the login screen opens for a result with
            // FROM_FOLLOW_USER and a title string.
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("from", Constants.FROM_FOLLOW_USER);
            loginIntent.putExtra("title", getResources().getString(R.string.to_follow_user));
            startActivityForResult(loginIntent, Constants.FROM_LOGIN);
        }
    }
}
