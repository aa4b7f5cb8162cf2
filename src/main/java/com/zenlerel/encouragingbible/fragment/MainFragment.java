/*
 * A support-library fragment that shows a feed of posts in a RecyclerView. The "fwd" argument
 * picks either the followed-users feed or the recent feed, which also gets a quote-and-wallpaper
 * header. Posts come from DataManager in pages of 10, at offset 10 × timesOfReload.
 * Pull-to-refresh resets that counter so the next result replaces the list, and scrolling to the
 * bottom asks for the next page. mPosts is shared with the adapter, so each change to it is
 * followed by notifyDataSetChanged. The host activity calls the public methods to open the quote
 * or a picture behind an interstitial, and to insert, remove or update posts.
 */
package com.zenlerel.encouragingbible.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.activity.BaseActivity;
import com.zenlerel.encouragingbible.activity.ImageActivity;
import com.zenlerel.encouragingbible.activity.MainActivity;
import com.zenlerel.encouragingbible.activity.QuoteActivity;
import com.zenlerel.encouragingbible.adpater.PostsAdapter;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.DataBaseHelper;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.common.ExtractMetaTags;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.model.Photo;
import com.zenlerel.encouragingbible.model.Post;
import com.zenlerel.encouragingbible.model.Quotes;
import com.zenlerel.encouragingbible.model.ServiceException;
import com.zenlerel.encouragingbible.model.User;

import java.io.IOException;
import java.util.ArrayList;

public class MainFragment extends Fragment {

    private RecyclerView mPostRecyclerView;
    private PostsAdapter mPostsAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Read from the "fwd" argument; true selects the followed feed, which has no header and loads
     * no quote or wallpapers.
     */
    private boolean isFollowed;

    private Quotes mQuote;
    private Photo mPicture1;
    private Photo mPicture2;

    private SwipeRefreshLayout mRefreshLayout;

    private ArrayList<Post> mPosts;
    /**
     * Number of pages loaded successfully since the last reset; it sets the request offset (10 ×
     * timesOfReload), and zero means the next result replaces the list instead of appending to it.
     */
    private int timesOfReload;
    /**
     * Counts server posts not shown (reported by the current user, or already in the list) plus
     * local removals, minus local additions; added to mPosts.size() it tracks how many server
     * posts the loaded pages covered.
     */
    private int skippedPosts;
    /**
     * True while a request is in flight; pull-to-refresh and scroll paging both do nothing while
     * it is set.
     */
    private boolean mPostsLoading;
    /**
     * Set when a page comes back empty; it stops scroll paging until a later successful load
     * clears it.
     */
    private boolean mPostEnded;

    private SessionManager mSessionManager;

    /**
     * Both stay null until the first successful prepareWallpapers callback; after that each is a
     * list, empty when the server sent none.
     */
    private ArrayList<Photo> mSet1;
    private ArrayList<Photo> mSet2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // The fragment must be created with an arguments bundle, since it is read here without a
        // null check; a missing "fwd" key gives false, the recent feed.
        Bundle arg = getArguments();
        isFollowed = arg.getBoolean("fwd");
        mSessionManager = new SessionManager(getActivity());
        mPosts = new ArrayList<>();
        mPostRecyclerView = (RecyclerView) rootView.findViewById(R.id.post_recycler_view);
        // Only the recent feed gets the quote header; the adapter receives mPosts itself, so later
        // edits to the list show after a notify.
        if (isFollowed) {
            mPostsAdapter = new PostsAdapter(getActivity(), mPosts, PostsAdapter.HeaderType.HEADER_TYPE_NONE);
        } else {
            mPostsAdapter = new PostsAdapter(getActivity(), mPosts, PostsAdapter.HeaderType.HEADER_TYPE_QUOTE);
        }
        mLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mLinearLayoutManager.setAutoMeasureEnabled(false);
        mPostRecyclerView.setLayoutManager(mLinearLayoutManager);
        mPostRecyclerView.setAdapter(mPostsAdapter);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.alert_bg),
                getResources().getColor(R.color.share_bg),
                getResources().getColor(R.color.theme_orange_color),
                getResources().getColor(R.color.done_button_color));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a load only stops the spinner; otherwise both counters are
                // reset so the callback replaces the whole list with page zero.
                if (!mPostsLoading) {
                    timesOfReload = 0;
                    skippedPosts = 0;
                    getPosts();
                } else {
                    mRefreshLayout.setRefreshing(false);
                }
            }
        });
        // The quote and pictures feed the header, so they are only loaded for the recent feed.
        if (!isFollowed) {
            prepareQuoteView(false);
            prepareWallpapers();
        }
        getPosts();
        mPostRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int pastVisiblesItems;
            private int totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging; upward scrolls and layout passes with
                // dy 0 are ignored.
                if (dy > 0)
                { // Only if scrolled down
                    visibleItemCount = mLinearLayoutManager.getChildCount();
                    totalItemCount = mLinearLayoutManager.getItemCount();
                    pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
                    // True when the last visible row is the last item, e.g. 5 children from first
                    // position 15 with 20 items gives 20 >= 20.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount)
                    {
                        // A total that is a non-zero multiple of 10 means the last page was full,
                        // e.g. 18 shown + 2 skipped = 20 asks for more, while 23 means the last
                        // page was short.
                        int totalCount = mPosts.size() + skippedPosts;
                        if ((totalCount % 10) == 0
                                && totalCount != 0
                                && !mPostsLoading
                                && !mPostEnded) {
                            // Clears any earlier error state in the adapter before the retry or
                            // next page starts.
                            mPostsAdapter.setHasError(false, false);
                            getPosts();
                        }
                    }

                }
            }
        });
        return rootView;
    }

    /**
     * Every load, first page or later, goes through here; timesOfReload decides the offset and
     * whether the list is replaced.
     */
    public void getPosts() {
        if (isFollowed) {
            getFollowedPosts();
        } else {
            getRecentPosts();
        }
    }

    /**
     * On the first page the current posts are kept aside and the list is cleared. A post that
     * comes back again keeps its existing object, which is updated through copyPost, while new
     * posts are added as they are. Link metadata is fetched for every new post with a link, but
     * for a reused post only when its link title is still empty.
     */
    private void getFollowedPosts() {
        final User user = mSessionManager.getUser();
        mPostsLoading = true;
        // The second flag is true for pages after the first, so the adapter can tell paging from a
        // full reload.
        mPostsAdapter.setLoading(true, timesOfReload != 0);
        // The swipe spinner is hidden at once; from here on, the adapter's own loading state shows
        // progress.
        mRefreshLayout.setRefreshing(false);
        // ExtractMetaTags tasks get the application context, which outlives the activity that may
        // be gone when they finish.
        final Context context = getActivity().getApplicationContext();
        DataManager.getFollowedPosts(getActivity(), user.getUserName(), 10 * timesOfReload , new DataManager.OnGetFollowedPostsCompleteListener() {
            @Override
            public void onGetFollowedPostsComplete(ArrayList<Post> posts, boolean update, ServiceException ex) {
                mPostsLoading = false;
                mPostsAdapter.setLoading(false, false);
                if (ex == null) {
                    ArrayList<Post> oldPosts = new ArrayList<>();
                    if (timesOfReload == 0) {
                        oldPosts.addAll(mPosts);
                        mPosts.clear();
                        mPostsAdapter.notifyDataSetChanged();
                    }
                    // An empty page marks the end of the feed; any non-empty page, even a short
                    // one, clears the mark.
                    mPostEnded = posts.size() == 0;
                    for (Post post: posts) {
                        if (timesOfReload == 0) {
                            // Posts reported by the current user are dropped but counted, so the
                            // offset arithmetic in the scroll check still lines up.
                            if (post.getReportedUsers().contains(mSessionManager.getUsername())) {
                                skippedPosts++;
                            } else {
                                // contains and indexOf depend on Post.equals to match the server
                                // copy with the old object.
                                if (oldPosts.contains(post)) {
                                    int index = oldPosts.indexOf(post);
                                    Post oldPost = oldPosts.get(index);
                                    oldPost.copyPost(post);
                                    if (oldPost.getLink() != null && !oldPost.getLink().isEmpty() &&
                                            (oldPost.getLinkTitle() == null || oldPost.getLinkTitle().isEmpty())) {
                                        ExtractMetaTags task= new ExtractMetaTags(context);
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldPost);
                                    }
                                    mPosts.add(oldPost);
                                } else {
                                    if (post.getLink() != null && !post.getLink().isEmpty()) {
                                        ExtractMetaTags task= new ExtractMetaTags(context);
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
                                    }
                                    mPosts.add(post);
                                }
                            }
                        } else {
                            // On later pages, posts already in the list (for example, shifted by
                            // new posts on the server) and reported posts are both skipped and
                            // counted.
                            if (!mPosts.contains(post) && !post.getReportedUsers().contains(mSessionManager.getUsername())) {
                                if (post.getLink() != null && !post.getLink().isEmpty()) {
                                    ExtractMetaTags task= new ExtractMetaTags(context);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
                                }
                                mPosts.add(post);
                            } else {
                                skippedPosts++;
                            }
                        }
                    }
                    // Only the followed feed flags an empty list; the recent feed always has its
                    // header to show.
                    if (mPosts.size() == 0) {
                        mPostsAdapter.setNoItems(true);
                    }
                    mPostsAdapter.notifyDataSetChanged();
                    // The counter only advances on success, so after an error the next attempt
                    // requests the same offset again.
                    timesOfReload++;
                } else {
                    // The list is left as it was; the second flag says whether the failure
                    // happened while paging.
                    mPostsAdapter.setHasError(true, timesOfReload != 0);
                }
            }
        });
    }

    /**
     * Works like getFollowedPosts, but the query uses the user's like id and the app language, and
     * an empty result sets no no-items flag.
     */
    private void getRecentPosts() {
        final User user = mSessionManager.getUser();
        mPostsLoading = true;
        mPostsAdapter.setLoading(true, timesOfReload != 0);
        mRefreshLayout.setRefreshing(false);
        final Context context = getActivity().getApplicationContext();
        DataManager.getRecentPosts(getActivity(), user.getIdToLike(), mSessionManager.getAppLanguage(), 10 * timesOfReload, new DataManager.OnGetRecentPostsCompleteListener() {
            @Override
            public void onGetRecentPostsComplete(ArrayList<Post> posts, boolean update, ServiceException ex) {
                mPostsLoading = false;
                mPostsAdapter.setLoading(false, false);
                if (ex == null) {
                    ArrayList<Post> oldPosts = new ArrayList<>();
                    if (timesOfReload == 0) {
                        oldPosts.addAll(mPosts);
                        mPosts.clear();
                        mPostsAdapter.notifyDataSetChanged();
                    }
                    mPostEnded = posts.size() == 0;
                    for (Post post : posts) {
                        if (timesOfReload == 0) {
                            if (post.getReportedUsers().contains(mSessionManager.getUsername())) {
                                skippedPosts++;
                            } else {
                                if (oldPosts.contains(post)) {
                                    int index = oldPosts.indexOf(post);
                                    Post oldPost = oldPosts.get(index);
                                    oldPost.copyPost(post);
                                    if (oldPost.getLink() != null && !oldPost.getLink().isEmpty() &&
                                            (oldPost.getLinkTitle() == null || oldPost.getLinkTitle().isEmpty())) {
                                        ExtractMetaTags task= new ExtractMetaTags(context);
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldPost);
                                    }
                                    mPosts.add(oldPost);
                                } else {
                                    if (post.getLink() != null && !post.getLink().isEmpty()) {
                                        ExtractMetaTags task= new ExtractMetaTags(context);
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
                                    }
                                    mPosts.add(post);
                                }
                            }
                        } else {
                            if (!mPosts.contains(post) && !post.getReportedUsers().contains(mSessionManager.getUsername())) {
                                if (post.getLink() != null && !post.getLink().isEmpty()) {
                                    ExtractMetaTags task= new ExtractMetaTags(context);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
                                }
                                mPosts.add(post);
                            } else {
                                skippedPosts++;
                            }
                        }
                    }
                    mPostsAdapter.notifyDataSetChanged();
                    timesOfReload++;
                } else {
                    mPostsAdapter.setHasError(true, timesOfReload != 0);
                }
            }
        });
    }

    /**
     * The quote is opened only after the interstitial closes; before the daily quote has loaded, a
     * loading toast is shown instead.
     */
    public void openQuote() {
        final MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            if (mQuote != null) {
                mainActivity.showInterstitial(new BaseActivity.AdClosed() {
                    @Override
                    public void onAdClosed() {
                        Intent quoteIntent = new Intent(mainActivity, QuoteActivity.class);
                        quoteIntent.putExtra("verse_name", mQuote.getAuthorName());
                        quoteIntent.putExtra("verse_text", mQuote.getQuoteText());
                        quoteIntent.putExtra("verse_id", mQuote.getId());
                        // Started through the activity, so the result with FROM_QUOTE_ACTIVITY
                        // goes to MainActivity, not to this fragment.
                        mainActivity.startActivityForResult(quoteIntent, Constants.FROM_QUOTE_ACTIVITY);
                    }
                });
            } else {
                Toast.makeText(mainActivity, R.string.loading_text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does nothing when no host activity is attached, when the picture is null (the header can
     * send a null one) or when it is not found in either set.
     */
    public void openPicture(Photo picture) {
        // A picture equal to mPicture1 is found in set1 (and flagged as the quote set) or else in
        // set2; any other picture is treated as mPicture2 and looked up only in set2.
        final MainActivity mainActivity = getMainActivity();
        if (mainActivity != null && picture != null) {
            boolean isQuote = false;
            int position = -1;
            if (picture.equals(mPicture1)) {
                if (mSet1.contains(mPicture1)) {
                    isQuote = true;
                    position = mSet1.indexOf(mPicture1);
                } else if (mSet2.contains(mPicture1)) {
                    position = mSet2.indexOf(mPicture1);
                }
            } else {
                if (mSet2.contains(mPicture2)) {
                    position = mSet2.indexOf(mPicture2);
                }
            }
            // Final copies are needed because the anonymous listener captures them.
            final int finalPosition = position;
            final boolean finalIsQuote = isQuote;
            if (position >= 0) {
                mainActivity.showInterstitial(new BaseActivity.AdClosed() {
                    @Override
                    public void onAdClosed() {
                        Intent imageIntent = new Intent(mainActivity, ImageActivity.class);
                        // finalIsQuote only chooses which list is sent; the "isQuote" extra is
                        // false in both cases.
                        imageIntent.putExtra("photos", finalIsQuote ? mSet1 : mSet2);
                        imageIntent.putExtra("position", finalPosition);
                        imageIntent.putExtra("isQuote", false);
                        mainActivity.startActivityForResult(imageIntent, Constants.FROM_IMAGE_ACTIVITY);
                    }
                });
            }
        }
    }

    /**
     * Loads the daily quote from the shared database helper on a background thread. The first call
     * stores the quote and hands it to the adapter; later calls copy into that same object, so the
     * adapter's reference sees the new text. onPostExecute compares ids and, on a change, reloads
     * the pictures and tells the activity.
     */
    public void prepareQuoteView(final boolean isResumed) {
        //Initialize Database and load the quote for the day
        new AsyncTask<Void, Void, Boolean>() {
            public int quoteId;

            @Override
            protected Boolean doInBackground(Void... voids) {
                DataBaseHelper myDbHelper = null;
                try {
                    // If the helper cannot be opened, the task returns false and onPostExecute
                    // changes nothing.
                    myDbHelper = DataBaseHelper.getSharedDbHelper(getActivity());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (myDbHelper == null) {
                    return false;
                } else {
                    // -1 marks that no quote existed yet, so the first load counts as a change
                    // unless the loaded id is itself -1.
                    quoteId = -1;
                    if (mQuote != null) {
                        quoteId = mQuote.getId();
                    }
                    if (mQuote == null) {
                        mQuote = myDbHelper.getQuoteForTheDay();
                        mPostsAdapter.setQuote(mQuote);
                    } else {
                        // Copying instead of replacing keeps the instance the adapter already
                        // holds.
                        mQuote.copy(myDbHelper.getQuoteForTheDay());
                    }
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean completed) {
                if (completed) {
                    // On the first load this runs prepareWallpapers a second time, after the call
                    // made in onCreateView.
                    if (quoteId != mQuote.getId()) {
                        prepareWallpapers();
                        MainActivity mainActivity = getMainActivity();
                        if (mainActivity != null) {
                            mainActivity.quoteUpdated();
                        }
                    }
                    mPostsAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Skipped while detached. On error nothing changes. Null sets become empty lists so
     * openPicture's lookups work, and a null picture keeps the earlier one.
     */
    private void prepareWallpapers() {
        if (getActivity() != null) {
            DataManager.getImages(getActivity(), new DataManager.OnGetImagesCompleteListener() {
                @Override
                public void OnGetImagesComplete(ArrayList<Photo> set1, ArrayList<Photo> set2, Photo picture1, Photo picture2, ServiceException e) {
                    if (e == null) {
                        if (set1 != null) {
                            mSet1 = set1;
                        } else {
                            mSet1 = new ArrayList<>();
                        }
                        if (set2 != null) {
                            mSet2 = set2;
                        } else {
                            mSet2 = new ArrayList<>();
                        }
                        if (picture1 != null) {
                            mPicture1 = picture1;
                            mPostsAdapter.setPicture1(mPicture1);
                        }
                        if (picture2 != null) {
                            mPicture2 = picture2;
                            mPostsAdapter.setPicture2(mPicture2);
                        }
                    }
                }
            });
        }
    }

    /**
     * A linear scan matching post.getAuthor() exactly; username must not be null, since equals is
     * called on it.
     */
    public ArrayList<Post> getPostsForAuthor(String username) {
        ArrayList<Post> posts = new ArrayList<>();
        for (Post post: mPosts) {
            if (username.equals(post.getAuthor())) {
                posts.add(post);
            }
        }
        return posts;
    }

    /**
     * Keeps mPosts.size() + skippedPosts unchanged when a post is inserted locally, e.g. 21 + (-1)
     * = 20; the count can go negative.
     */
    public void postAdded() {
        skippedPosts--;
    }

    /**
     * Balances a local removal, e.g. 19 shown + 1 = 20, so paging still sees a full page.
     */
    public void postRemoved() {
        skippedPosts++;
    }

    /**
     * Returns null when detached or when hosted by another activity type; every caller checks for
     * this.
     */
    private MainActivity getMainActivity() {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            return (MainActivity)getActivity();
        } else {
            return null;
        }
    }

    /**
     * The post goes to the top, with a listener that refreshes the list when its creation
     * completes; unlike addPost, this does not check for duplicates or change skippedPosts.
     */
    public void postCreated(Post post) {
        post.onCreateListener = new Post.OnCreate() {
            @Override
            public void onCreateCompleted() {
                if (mPostsAdapter != null) {
                    mPostsAdapter.notifyDataSetChanged();
                }
            }
        };
        mPosts.add(0, post);
        mPostsAdapter.notifyDataSetChanged();
    }

    /**
     * The null check covers calls made before onCreateView has built the adapter.
     */
    public void updateLikes(String postId, int likes, boolean liked, boolean liking) {
        if (mPostsAdapter != null) {
            mPostsAdapter.updateLikes(postId, likes, liked, liking);
        }
    }

    public void updateComments(String postId, int comments) {
        if (mPostsAdapter != null) {
            mPostsAdapter.updateComments(postId, comments);
        }
    }

    /**
     * Lets the activity redraw after it has changed posts that the adapter shares.
     */
    public void updateDataSetChanged() {
        if (mPostsAdapter != null) {
            mPostsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same reset as pull-to-refresh, but it starts a load even when one is already running.
     */
    public void reloadPosts() {
        timesOfReload = 0;
        skippedPosts = 0;
        getPosts();
    }

    /**
     * The post passed in may be a different instance equal to one in the list; only its link title
     * and thumbnail are copied onto the listed object.
     */
    public void updateLinks(Post post) {
        if (mPosts.contains(post)) {
            int index = mPosts.indexOf(post);
            Post actualPost = mPosts.get(index);
            actualPost.setLinkTitle(post.getLinkTitle());
            actualPost.setLinkThumbnail(post.getLinkThumbnail());
            if (mPostsAdapter != null) {
                mPostsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removal goes through equals; a post not in the list is ignored and leaves skippedPosts as it
     * was.
     */
    public void removePost(Post post) {
        int index = mPosts.indexOf(post);
        if (index != -1) {
            mPosts.remove(index);
            mPostsAdapter.notifyDataSetChanged();
            postRemoved();
        }
    }

    /**
     * A post already in the list is ignored; otherwise it goes to the top and skippedPosts drops
     * by one.
     */
    public void addPost(Post post) {
        if (mPosts.indexOf(post) == -1) {
            mPosts.add(0, post);
            mPostsAdapter.notifyDataSetChanged();
            postAdded();
        }
    }
}
