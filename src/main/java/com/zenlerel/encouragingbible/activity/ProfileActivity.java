/*
 * Shows one user's profile header and their posts in a paged list, and lets the viewer follow or
 * unfollow that user, edit the profile or create a post. onCreate builds a partial User from
 * intent extras, then getProfile fills that same object while getMyPosts loads posts ten at a
 * time, with timesOfReload as the page index. skippedPosts keeps the paging arithmetic right when
 * posts are filtered out, deleted or added locally. App-wide local broadcasts keep likes,
 * comments, follow state and the post list in step with other screens. Every load result passes
 * through showError, which picks one adapter state.
 */
package com.zenlerel.encouragingbible.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.adpater.PostsAdapter;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.common.ExtractMetaTags;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.common.Utilities;
import com.zenlerel.encouragingbible.model.Post;
import com.zenlerel.encouragingbible.model.ServiceException;
import com.zenlerel.encouragingbible.model.User;

import java.util.ArrayList;

public class ProfileActivity extends BaseActivity {

    /**
     * Created once in onCreate and afterwards only updated through copyUser and setters, so the
     * adapter, which holds this reference, always sees the current profile.
     */
    private User mUser;
    private boolean followUpdated = false;
    protected SessionManager mSessionManager;
    private ArrayList<Post> mPosts;
    private PostsAdapter mProfileAdapter;

    private RecyclerView mProfileRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private SwipeRefreshLayout mRefreshLayout;
    private FloatingActionButton mFab;
    
    /**
     * Number of post pages loaded since the last reset. The request offset is timesOfReload * 10,
     * and a value of zero means the next load replaces the list rather than appending to it.
     */
    private int timesOfReload;
    /**
     * Counts server posts that are not in mPosts, such as reported posts or duplicates, plus local
     * deletions and minus local additions. mPosts.size() + skippedPosts therefore tracks how many
     * server posts have been consumed.
     */
    private int skippedPosts;
    /**
     * mPostEnded is set when a page comes back empty, and mPostsLoading blocks overlapping loads.
     * serviceFailed records that the last post load failed and is read by showError and
     * retryServices.
     */
    private boolean mPostEnded, mPostsLoading, serviceFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Registered before any loading starts so broadcasts sent during the first loads are not
        // missed. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, new IntentFilter("local_broadcast"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        //Intent
        String username = getIntent().getStringExtra("username");
        String name = getIntent().getStringExtra("name");
        // Only the username and name are known here; the other fields stay empty until getProfile
        // copies the server profile into this object. The "username" extra must be present,
        // because it is dereferenced a few lines below.
        mUser = new User("", username, name, "", "", 0);

        mSessionManager = new SessionManager(this);

        // Posts handed over by the caller appear at once; on the first load getMyPosts reuses the
        // matching instances instead of replacing them.
        mPosts = getIntent().getParcelableArrayListExtra("posts");

        if (mPosts == null)
            mPosts = new ArrayList<>();

        mProfileRecyclerView = (RecyclerView) findViewById(R.id.post_recycler_view);

        mFab = (FloatingActionButton) findViewById(R.id.fab);
        // The new-post button appears only when the viewer is looking at their own profile.
        mFab.setVisibility(username.equals(mSessionManager.getUsername())?View.VISIBLE:View.GONE);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });

        // Bind adapter for RecyclerView
        mProfileAdapter = new PostsAdapter(this, mPosts, PostsAdapter.HeaderType.HEADER_TYPE_PROFILE);
        mProfileAdapter.setUser(mUser);
        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mLinearLayoutManager.setAutoMeasureEnabled(false);
        mProfileRecyclerView.setLayoutManager(mLinearLayoutManager);
        mProfileRecyclerView.setAdapter(mProfileAdapter);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.alert_bg),
                getResources().getColor(R.color.share_bg), getResources().getColor(R.color.theme_orange_color),
                getResources().getColor(R.color.done_button_color));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is ignored while a load is running. Otherwise paging is reset so the
                // load replaces the list. The spinner is hidden in both paths because getMyPosts
                // shows progress through the adapter.
                if(!mPostsLoading) {
                    timesOfReload = 0;
                    skippedPosts = 0;
                    getMyPosts();
                } else {
                    mRefreshLayout.setRefreshing(false);
                }
            }
        });

        // The profile and first post loads run at the same time, and each callback notifies the
        // adapter on its own.
        getProfile(null);
        updateActionBar();

        mProfileRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount, totalItemCount, pastVisibleItems;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling Down
                if (dy > 0) {
                    visibleItemCount = mLinearLayoutManager.getChildCount();
                    totalItemCount = mLinearLayoutManager.getItemCount();
                    pastVisibleItems = mLinearLayoutManager.findFirstVisibleItemPosition();

                    // The bottom is reached when the first visible index plus the visible count
                    // covers every item. For example, 4 visible items starting at position 7 give
                    // 11, which is at least 11 items.
                    if ( (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        int totalCount = mPosts.size() + skippedPosts;
                        // A full page holds ten posts, so a non-zero multiple of ten means more
                        // may exist. For example, 18 shown plus 2 skipped gives 20, which loads
                        // the next page. A total of 17 means the last page was short, so loading
                        // stops.
                        if (totalCount % 10 == 0 && totalCount != 0 && !mPostsLoading && !mPostEnded) {
                            mProfileAdapter.setHasError(false, false);
                            getMyPosts();
                        }
                    }
                }

                // Runs on every scroll event, including upward scrolls, so the title follows
                // whether the header row is visible.
                updateActionBar();
            }
        });

        getMyPosts();

        // PREMIUM_PURCHASED and loadBannerAd are inherited from BaseActivity.
        if (!PREMIUM_PURCHASED) {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            loadBannerAd();
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves exactly like the back button.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the "type" extra of "local_broadcast" intents, so every sender must set it.
     * This activity also receives its own follow_changed broadcasts from prepareBroadCast.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");

            if (type.equals("like_changed")) {
                String postId = intent.getStringExtra("pid");
                // A missing like count arrives as -1 and is passed to the adapter unchanged,
                // whereas a -1 comment count below is dropped.
                int likes = intent.getIntExtra("lks", -1);
                boolean liked = intent.getBooleanExtra("lkd", false);
                boolean liking = intent.getBooleanExtra("lkg", false);

                if (mProfileAdapter != null)
                    mProfileAdapter.updateLikes(postId, likes, liked, liking);

            } else if (type.equals("comments_changed")) {
                String postId = intent.getStringExtra("pid");
                int comments = intent.getIntExtra("cms", -1);

                if (comments != -1 && mProfileAdapter != null)
                    mProfileAdapter.updateComments(postId, comments);
            } else if (type.equals("dp_changed")) {
                if (mProfileAdapter != null)
                    mProfileAdapter.notifyDataSetChanged();
            } else if (type.equals("logged_in")) {
                // After a login the list is reloaded from page zero, so filtering of reported
                // posts uses the new session username.
                timesOfReload = 0;
                skippedPosts = 0;
                getMyPosts();
            } else if (type.equals("post_edited")) {
                // edited posts need no handling here
            } else if (type.equals("link_extracted")) {
                // The broadcast carries a parcelled copy, so Post equality locates the list's own
                // instance, and the link fields are copied onto that instance.
                Post post = intent.getParcelableExtra("post");
                if (mPosts.contains(post)) {
                    int index = mPosts.indexOf(post);
                    Post actualPost = mPosts.get(index);
                    actualPost.setLinkTitle(post.getLinkTitle());
                    actualPost.setLinkThumbnail(post.getLinkThumbnail());
                    if (mProfileAdapter != null)
                        mProfileAdapter.notifyDataSetChanged();
                }
            } else if (type.equals("follow_changed")) {
                String followee = intent.getStringExtra("fwe");
                boolean followed = intent.getBooleanExtra("fwd", false);

                // Follow changes for other users are ignored. Only this profile's follow state is
                // updated.
                if (mUser.getUserName().equals(followee)) {
                    mUser.setUserFollowed(followed);
                    mProfileAdapter.notifyDataSetChanged();
                }
            } else if (type.equals("post_deleted")) {
                Post post = intent.getParcelableExtra("post");
                // Unknown or null posts are ignored. After removal, postRemoved adds one to
                // skippedPosts so the paging total still counts the deleted server post.
                if (post == null || mPosts.indexOf(post) == -1)
                    return;

                mPosts.remove(post);
                mProfileAdapter.notifyDataSetChanged();
                postRemoved();
            } else if (type.equals("post_added")) {
                Post post = intent.getParcelableExtra("post");
                // Only posts not yet listed and written by this profile's user are put at the top.
                // postAdded subtracts one so the local post does not upset the multiple-of-ten
                // check.
                if (mPosts.indexOf(post) == -1) {
                    if (post.getAuthor().equals(mUser.getUserName())) {
                        mPosts.add(0, post);
                        mProfileAdapter.notifyDataSetChanged();
                        postAdded();
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed child activities are ignored, which also keeps data non-null in the
        // branches below.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.FROM_EDIT_PROFILE) {
                User user = data.getParcelableExtra("user");
                mUser.copyUser(user);
                mProfileAdapter.notifyDataSetChanged();
            } else if (requestCode == Constants.FROM_LOGIN) {
                // Logging in may have made the viewer the owner of this profile, so the new-post
                // button visibility is worked out again.
                mFab.setVisibility(mUser.getUserName().equals(mSessionManager.getUsername())?View.VISIBLE:View.GONE);
                int from = data.getIntExtra("from", 0);
                if (from == Constants.FROM_FOLLOW_USER) {
                    // A follow requested before login waits for a fresh profile. followUser runs
                    // only if the server says the user is not already followed, and the options
                    // menu is rebuilt afterwards.
                    getProfile(new OnProfileReceiveListener() {
                        @Override
                        public void onProfileReceiveComplete(boolean followed) {
                            if (!followed)
                                followUser();
                            invalidateOptionsMenu();
                        }
                    });
                } else if (from == Constants.FROM_POST_BUTTON) {
                    createPost();
                }
            } else if (requestCode == Constants.FROM_NEW_POST) {
                Post post = data.getParcelableExtra("post");
                if (post != null) {
                    // The adapter is redrawn when the new post finishes creating. The post is
                    // shown first, its link metadata is fetched on the shared thread pool if a
                    // title is missing, and only then does createIt start.
                    post.onCreateListener = new Post.OnCreate() {
                        @Override
                        public void onCreateCompleted() {
                            if (mProfileAdapter != null)
                                mProfileAdapter.notifyDataSetChanged();
                        }
                    };
                    mPosts.add(0, post);
                    mProfileAdapter.notifyDataSetChanged();
                    if (post.getLink() != null && !post.getLink().isEmpty() &&
                            (post.getLinkTitle() == null || post.getLinkTitle().isEmpty())) {
                        new ExtractMetaTags(getApplicationContext())
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
                    }
                    postAdded();
                    post.createIt(this);
                }
            }
        }
    }

    /**
     * Logged-out users are sent to LoginActivity tagged FROM_POST_BUTTON, and onActivityResult
     * then continues straight to createPost.
     */
    private void post() {
        if (mSessionManager.getUser().getLoggedIn()) {
            createPost();
        }else {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("from", Constants.FROM_POST_BUTTON);
            loginIntent.putExtra("title", "");
            startActivityForResult(loginIntent, Constants.FROM_LOGIN);
        }
    }

    private void createPost() {
        Intent addPostIntent = new Intent(this, PostActivity.class);
        startActivityForResult(addPostIntent, Constants.FROM_NEW_POST);
    }

    /**
     * Marks a load in progress and tells the adapter whether this is a later page (true when
     * timesOfReload is not zero). It then requests ten posts at offset timesOfReload * 10, so
     * timesOfReload = 2 asks from offset 20.
     */
    private void getMyPosts() {
        serviceFailed = false;
        mPostsLoading = true;
        mProfileAdapter.setLoading(true, timesOfReload != 0);
        mRefreshLayout.setRefreshing(false);
        DataManager.getUserPosts(this, mUser.getUserName(), timesOfReload * 10, new DataManager.OnGetUserPostsCompleteListener() {
            @Override
            public void onGetUserPostsComplete(ArrayList<Post> posts, boolean update, ServiceException ex) {
                mPostsLoading = false;
                mProfileAdapter.setLoading(false, false);
                if (ex == null) {
                    // On the first page the current list is set aside and cleared. Returned posts
                    // that match an old one update that old instance and reuse it, so existing
                    // Post objects keep their state.
                    ArrayList<Post> oldPosts = new ArrayList<>();
                    if (timesOfReload == 0) {
                        oldPosts.addAll(mPosts);
                        mPosts.clear();
                        mProfileAdapter.notifyDataSetChanged();
                    }
                    // An empty page marks the end, which stops the scroll listener from requesting
                    // more.
                    mPostEnded = posts.size() == 0;
                    for (Post post:posts) {
                        if (timesOfReload == 0) {
                            // Posts reported by the current user are never shown but are counted
                            // in skippedPosts, so the page total stays a multiple of ten.
                            if (post.getReportedUsers().contains(mSessionManager.getUsername())) {
                                skippedPosts++;
                                continue;
                            }
                            if (oldPosts.contains(post)) {
                                int index = oldPosts.indexOf(post);
                                Post oldPost = oldPosts.get(index);
                                oldPost.copyPost(post);
                                // A reused post fetches link metadata only when its title is
                                // missing; brand-new posts below fetch it whenever they have a
                                // link.
                                if (oldPost.getLink() != null && !oldPost.getLink().isEmpty() &&
                                        (oldPost.getLinkTitle() == null || oldPost.getLinkTitle().isEmpty())) {
                                    new ExtractMetaTags(getApplicationContext())
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldPost);
                                }
                                mPosts.add(oldPost);
                            } else {
                                if (post.getLink() != null && !post.getLink().isEmpty()) {
                                    new ExtractMetaTags(getApplicationContext())
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
                                }
                                mPosts.add(post);
                            }
                        } else {
                            // On later pages, posts already listed (for example one added locally)
                            // and reported posts are skipped and counted instead of shown.
                            if (!mPosts.contains(post) && !post.getReportedUsers().contains(mSessionManager.getUsername())) {
                                if (post.getLink() != null && !post.getLink().isEmpty()) {
                                    new ExtractMetaTags(getApplicationContext())
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
                                }
                                mPosts.add(post);
                            } else {
                                skippedPosts++;
                            }
                        }
                    }
                    mProfileAdapter.notifyDataSetChanged();
                    // The page index advances only on success, so a retry after a failure asks for
                    // the same offset again.
                    timesOfReload++;
                    showError();
                } else {
                    serviceFailed = true;
                    showError();
                }
            }
        });
    }

    /**
     * Picks one adapter state in priority order: profile failure, then post-load failure (flagged
     * as a later page when timesOfReload is not zero), then an empty list, otherwise no error.
     */
    private void showError() {
        if (mUser.retryFlag) {
            mProfileAdapter.setHasError(true, false);
        } else if (serviceFailed) {
            mProfileAdapter.setHasError(true, timesOfReload != 0);
        } else if (mPosts.size() == 0) {
            mProfileAdapter.setNoItems(true);
        } else {
            mProfileAdapter.setHasError(false, false);
        }
    }

    @Override
    protected void updateInSubStatus() {
        super.updateInSubStatus();
    }

    public void updateActionBar() {
        // While the header at position 0 is visible the header already shows the name, so the
        // action bar text is blanked.
        if(mLinearLayoutManager.findFirstVisibleItemPosition() == 0 )
        {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setSubtitle("");
        }else {
            getSupportActionBar().show();

            // The name is shown capitalized by word with "@username" as the subtitle, or
            // "@username" alone as the title when there is no name.
            if (mUser.getName() != null && !mUser.getName().isEmpty()) {
                getSupportActionBar().setTitle(Utilities.capitalizeByWord(mUser.getName()));
                getSupportActionBar().setSubtitle("@" + mUser.getUserName());
            } else {
                getSupportActionBar().setTitle("@" + mUser.getUserName());
            }
        }
    }

    /**
     * The opposite of postAdded. Together they keep mPosts.size() + skippedPosts equal to the
     * server-side count consumed.
     */
    public void postRemoved() {
        skippedPosts++;
    }

    public void postAdded() {
        skippedPosts--;
    }

    /**
     * Clears the retry flag and calls showError first so any profile error disappears while
     * loading. On success, the viewer's own name and post count are saved to the session, and the
     * listener runs before showError.
     */
    private void getProfile(final OnProfileReceiveListener listener) {
        mUser.isLoading = true;
        mUser.retryFlag = false;
        showError();
        DataManager.getProfile(this, mUser.getUserName(), new DataManager.OnGetProfileCompleteListener() {
            @Override
            public void onGetProfileComplete(User user, boolean update, ServiceException e) {
                mUser.isLoading = false;
                if (e == null) {
                    mUser.copyUser(user);
                    if (mUser.getUserName().equals(mSessionManager.getUsername())) {
                        mSessionManager.setName(mUser.getName());
                        mSessionManager.setPostsCount(mUser.getPostsCount());
                    }

                    if (listener != null)
                        listener.onProfileReceiveComplete(mUser.getUserFollowed());

                    showError();
                } else {
                    mUser.retryFlag = true;
                    showError();
                }
                mProfileAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Re-runs only the loads that failed; both can start if both failed.
     */
    public void retryServices() {
        if (mUser.retryFlag)
            getProfile(null);

        if (serviceFailed)
            getMyPosts();
    }

    /**
     * The edit flag is passed through unchanged. The returned User is copied into mUser in
     * onActivityResult.
     */
    public void editProfile(int edit) {
        Intent intent = new Intent(this, EditProfileActivity.class);
        intent.putExtra("user", mUser);
        intent.putExtra("flag", edit);
        startActivityForResult(intent, Constants.FROM_EDIT_PROFILE);
    }

    public void unfollowUser() {
        // Only one follow change may be in flight. While one is pending, the user gets a "please
        // wait" toast instead of a dialog.
        if (!mUser.isUpdating) {
            AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(getResources().getString(R.string.unfollow_title) + mUser.getUserName())
                    .setMessage(getResources().getString(R.string.unfollow_message) + mUser.getUserName())
                    .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // An optimistic update: the follow state and count change at once and
                            // are reverted if the server call fails. Success broadcasts the change
                            // to other screens.
                            mUser.setUserFollowed(false);
                            mUser.isUpdating = true;
                            mUser.setFollowersCount(mUser.getFollowersCount() - 1);
                            mProfileAdapter.notifyDataSetChanged();
                            invalidateOptionsMenu();
                            DataManager.followUser(ProfileActivity.this, mUser.getUserName(), false, new DataManager.OnFollowUserCompleteListener() {
                                @Override
                                public void onFollowUserComplete(boolean done, boolean update, ServiceException e) {
                                    if (done) {
                                        prepareBroadCast(mUser.getUserName(), false);
                                    } else {
                                        mUser.setUserFollowed(true);
                                        mUser.setFollowersCount(mUser.getFollowersCount() + 1);
                                        mProfileAdapter.notifyDataSetChanged();
                                    }
                                    mUser.isUpdating = false;
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.no_button, null)
                    .setCancelable(false)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();

            // The title divider and title text are looked up by platform resource names and may
            // not exist in every theme, so each is recoloured only if found.
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }

            int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView tv = (TextView) dialog.findViewById(textViewId);
            if (tv != null) {
                tv.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        } else {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logged-out users go to login tagged FROM_FOLLOW_USER, and onActivityResult resumes the
     * follow. A logged-in user viewing their own profile gets no effect.
     */
    public void followUser() {
        if (mSessionManager.getUser().getLoggedIn()) {
            if (!mUser.isUpdating) {
                if (!mUser.getUserName().equals(mSessionManager.getUsername())) {
                    invalidateOptionsMenu();
                    mUser.setUserFollowed(true);
                    mUser.isUpdating = true;
                    // As with unfollowing, the count and state change before the server replies,
                    // and a failure shows a toast and reverts them.
                    mUser.setFollowersCount(mUser.getFollowersCount() + 1);
                    mProfileAdapter.notifyDataSetChanged();
                    DataManager.followUser(this, mUser.getUserName(), true, new DataManager.OnFollowUserCompleteListener() {
                        @Override
                        public void onFollowUserComplete(boolean done, boolean update, ServiceException e) {
                            if (done) {
                                prepareBroadCast(mUser.getUserName(), true);
                            } else {
                                Toast.makeText(ProfileActivity.this, R.string.buy_premium_error, Toast.LENGTH_SHORT).show();
                                mUser.setUserFollowed(false);
                                mUser.setFollowersCount(mUser.getFollowersCount() - 1);
                                mProfileAdapter.notifyDataSetChanged();
                            }
                            mUser.isUpdating = false;
                        }
                    });
                }
            } else {
                Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();
            }
        }else {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("from", Constants.FROM_FOLLOW_USER);
            loginIntent.putExtra("title", getResources().getString(R.string.to_follow_user));
            startActivityForResult(loginIntent, Constants.FROM_LOGIN);
        }
    }

    /**
     * Sends the follow_changed broadcast with the "fwe" and "fwd" extras that the receiver above
     * reads.
     */
    private void prepareBroadCast(String followee, boolean status) {
        followUpdated = true;
        Intent intent = new Intent("local_broadcast");
        intent.putExtra("type", "follow_changed");
        intent.putExtra("fwe", followee);
        intent.putExtra("fwd", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Opens the followers list for this profile's username.
     */
    public void getFollowers() {
        Intent usersIntent = new Intent(this, UsersActivity.class);
        usersIntent.putExtra("type", UsersActivity.VIEW_FOLLOWERS);
        usersIntent.putExtra("username", mUser.getUserName());
        startActivityForResult(usersIntent, Constants.FROM_USERS);
    }

    /**
     * Opens the list of users this profile follows.
     */
    public void getFollowing() {
        Intent usersIntent = new Intent(this, UsersActivity.class);
        usersIntent.putExtra("type", UsersActivity.VIEW_FOLLOWING);
        usersIntent.putExtra("username", mUser.getUserName());
        startActivityForResult(usersIntent, Constants.FROM_USERS);
    }

    /**
     * Called from getProfile on success, with the server's follow state, so the caller can avoid
     * following twice.
     */
    private interface OnProfileReceiveListener {
        void onProfileReceiveComplete(boolean followed);
    }
}
