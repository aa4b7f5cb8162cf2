/*
 * Shows a post's link in an embedded WebView, with a toolbar progress bar and back and refresh
 * menu items, above a sliding layer that holds the post's comments and a comment box. Comments
 * come either from the launching intent, sorted by creation time, or from DataManager in pages
 * whose offset grows by ten, and new ones from createComment are put at the top. A local broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, keeps the like state, comment
 * count and comment list in step with changes made on other screens. The sliding layer's open,
 * preview and close callbacks move the arrow button and change what it does.
 */
package com.zenlerel.encouragingbible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.adpater.DetailAdapter;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.common.Utilities;
import com.zenlerel.encouragingbible.model.Comment;
import com.zenlerel.encouragingbible.model.Post;
import com.zenlerel.encouragingbible.model.ServiceException;
import com.zenlerel.encouragingbible.view.CommentEditText;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class BrowserActivity extends AppCompatActivity {
    private Post mPost;
    /**
     * Reply target set by reply() and passed by comment() to createComment; hideSoftKeyboard
     * clears both only when the comment box is empty.
     */
    private String mRepliedToComment, mRepliedToUser;
    private CommentEditText mCommentEditText;
    private RelativeLayout mCommentBox;
    private ImageButton mLikeButton, mSendButton, mArrowButton;
    private FrameLayout mFrameLyt;
    private SlidingLayer mSlidingLayer;
    /**
     * The intent's "link" extra, or else the post's own link; if both are null the WebView loads
     * nothing.
     */
    private String mLink;
    private ArrayList<Comment> mComments;
    private DetailAdapter mDetailAdapter;
    private RecyclerView mDetailRecyclerView;
    private WebView mWebView;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * mCommentsLoading is true from a loadComments request until its callback runs; commentsEnded
     * is set when a page comes back with zero comments.
     */
    private boolean mCommentsLoading, commentsEnded;
    /**
     * timesOfReload counts non-empty pages and, times 10, gives the next request offset;
     * skippedComments counts fetched comments already in the list, so they still count toward the
     * multiple-of-ten test for "view more".
     */
    private int timesOfReload, skippedComments;
    private ProgressBar mProgressBar;
    private SessionManager mSessionManager;
    /**
     * Every broadcast is expected to carry a "type" extra, which picks the branch; the extra keys
     * are short codes shared with the senders.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String type = intent.getStringExtra("type");
            if (type.equals("like_changed")) {
                String postId = intent.getStringExtra("pid");
                int likes = intent.getIntExtra("lks", -1);
                boolean liked = intent.getBooleanExtra("lkd", false);
                boolean liking = intent.getBooleanExtra("lkg", false);
                // The like data is applied only when the broadcast's post id matches this post;
                // "lkg" marks a like request still in flight.
                if (mPost.getId().equals(postId)) {
                    mPost.setLikes(likes);
                    mPost.setUserLiked(liked);
                    mPost.isLiking = liking;
                    mLikeButton.setImageResource(mPost.getUserLikedStatus() ? R.drawable.ic_liked_accent : R.drawable.ic_like_accent);
                }
            } else if (type.equals("comments_changed")) {
                String postId = intent.getStringExtra("pid");
                int comments = intent.getIntExtra("cms", -1);
                // A count of -1 means the "cms" extra was missing, so the stored count is left
                // alone.
                if (comments != -1 && mPost.getId().equals(postId)) {
                    mPost.setComments(comments);
                }
            } else if (type.equals("comments_added")) {
                if (mDetailAdapter != null) {
                    Comment comment = intent.getParcelableExtra("cm");
                    // Comments tagged with this class's simple name are skipped, as loadComments
                    // tags its own comments with that name.
                    if (comment != null && !(BrowserActivity.this.getClass().getSimpleName().equals(comment.className))) {
                        // Relies on Comment equality so a comment already shown is not inserted
                        // twice; new ones go to index 0, the top.
                        if (!mComments.contains(comment)) {
                            mComments.add(0, comment);
                            mDetailAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (type.equals("comment_deleted")) {
                if (mDetailAdapter != null) {
                    Comment comment = intent.getParcelableExtra("cm");
                    if (comment != null && !(BrowserActivity.this.getClass().getSimpleName().equals(comment.className))) {
                        mComments.remove(comment);
                        mDetailAdapter.notifyDataSetChanged();
                    }
                }
            } else if (type.equals("dp_changed")) {
                if (mDetailAdapter != null) {
                    mDetailAdapter.notifyDataSetChanged();
                }
            } else if (type.equals("follow_changed")) {
                // nothing to update here
            } else if (type.equals("logged_in")) {
                if (mDetailAdapter != null) {
                    mDetailAdapter.notifyDataSetChanged();
                }
                // After a login the rows are redrawn and the post is fetched again, so the like
                // icon reflects the new user.
                refreshPost();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // Registered before any view work and unregistered in onDestroy, so broadcasts reach this
        // screen for its whole lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, new IntentFilter("local_broadcast"));

        mSessionManager = new SessionManager(this);
        mFrameLyt = (FrameLayout) findViewById(R.id.frame_lyt);
        mProgressBar = (ProgressBar) findViewById(R.id.toolbar_progress_bar);
        mLikeButton = (ImageButton) findViewById(R.id.like_button);
        mSendButton = (ImageButton) findViewById(R.id.post_button);
        mArrowButton = (ImageButton) findViewById(R.id.arrow_button);
        mDetailRecyclerView = (RecyclerView) findViewById(R.id.detail_recycler_view);
        mSlidingLayer = (SlidingLayer) findViewById(R.id.sliding_layer);
        mCommentEditText = (CommentEditText) findViewById(R.id.comment_edit_text);
        mCommentBox = (RelativeLayout) findViewById(R.id.comment_bar_lyt);
        // Range 0 to 100 matches WebChromeClient progress; onCreateOptionsMenu shows refresh only
        // when progress reads 100.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Rebuilding the menu here and in onPageFinished recomputes the back and refresh
                // visibility as navigation starts and ends.
                supportInvalidateOptionsMenu();
                // mFrameLyt is visible while a page loads and hidden once it finishes.
                mFrameLyt.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                supportInvalidateOptionsMenu();
                mFrameLyt.setVisibility(View.GONE);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMinimumFontSize(18);
        // Overview mode with a wide viewport fits the page to the screen width; pinch zoom stays
        // on but the on-screen zoom buttons are hidden.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The "post" extra is required, since mPost is used below without a null check.
        mPost = getIntent().getParcelableExtra("post");
        mLink = getIntent().getStringExtra("link");
        if (mLink == null) {
            mLink = mPost.getLink();
        }
        if (mLink != null) {
            String url = Utilities.getActualUrl(mLink);
            mWebView.loadUrl(url);
        }
        mComments = getIntent().getParcelableArrayListExtra("cms");
        if (mComments == null) {
            mComments = new ArrayList<>();
        } else {
            // Sorts ascending by parsed creation time, so the oldest comment comes first; each
            // timestamp must parse with this pattern for compareTo to work.
            Collections.sort(mComments, new Comparator<Comment>() {
                @Override
                public int compare(Comment o1, Comment o2) {
                    Date date1 = Utilities.convertToDate(o1.getCreatedTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    Date date2 = Utilities.convertToDate(o2.getCreatedTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    return date1.compareTo(date2);
                }
            });
        }
        mLikeButton.setImageResource(mPost.getUserLikedStatus() ? R.drawable.ic_liked_accent : R.drawable.ic_like_accent);
        mDetailAdapter = new DetailAdapter(this, mPost, mComments, false);
        mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mLinearLayoutManager.setAutoMeasureEnabled(false);
        mDetailRecyclerView.setLayoutManager(mLinearLayoutManager);
        mDetailRecyclerView.setAdapter(mDetailAdapter);
        // The first page is fetched here only when the intent supplied no comments.
        if (mComments.size() == 0) {
            loadComments();
        }
        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPost.likeIt(BrowserActivity.this);
            }
        });
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment();
            }
        });
        mCommentEditText.addTextChangedListener(new TextWatcher() {
            // Last seen line count, starting at 0, so the preview is recomputed only when the
            // comment wraps to a different number of lines.
            public int numberOfLines;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mCommentEditText.getText().toString().isEmpty()) {
                    int lines = mCommentEditText.getLineCount();
                    if (lines != numberOfLines) {
                        numberOfLines = lines;
                        // Preview height is the comment bar height plus 1dp; for example a 120px
                        // bar on a 3x density screen gives 123px.
                        int distance = mCommentBox.getHeight() + Math.round(Utilities.pxFromDp(BrowserActivity.this, 1));
                        mSlidingLayer.setPreviewOffsetDistance(distance);
                        mSlidingLayer.openPreview(true);
                    }
                }
            }
        });
        mArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingLayer.openLayer(true);
            }
        });
        mSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                // When fully open, the arrow sits 10dp above the layer's full height, for example
                // 600px plus 20px at 2x density gives a 620px bottom margin, and a tap on it
                // closes the layer.
                int y = mSlidingLayer.getMeasuredHeight();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mArrowButton.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, Math.round(Utilities.pxFromDp(BrowserActivity.this, 10)) + y);
                mArrowButton.setLayoutParams(layoutParams);
                mArrowButton.setImageResource(R.drawable.ic_slide_down);
                mArrowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSlidingLayer.closeLayer(true);
                    }
                });
            }

            @Override
            public void onShowPreview() {
                // In preview the arrow sits 10dp above the preview distance and a tap on it opens
                // the layer fully.
                int y = mSlidingLayer.getOffsetDistance();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mArrowButton.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, Math.round(Utilities.pxFromDp(BrowserActivity.this, 10)) + y);
                mArrowButton.setLayoutParams(layoutParams);
                mArrowButton.setImageResource(R.drawable.ic_slide_up);
                mArrowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSlidingLayer.openLayer(true);
                    }
                });
            }

            @Override
            public void onClose() {
                // Closing leaves the arrow in the same place and does the same as preview: an up
                // icon, and a tap opens the layer.
                int y = mSlidingLayer.getOffsetDistance();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mArrowButton.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, Math.round(Utilities.pxFromDp(BrowserActivity.this, 10)) + y);
                mArrowButton.setLayoutParams(layoutParams);
                mArrowButton.setImageResource(R.drawable.ic_slide_up);
                mArrowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSlidingLayer.openLayer(true);
                    }
                });
            }

            @Override
            public void onOpened() {

            }

            @Override
            public void onPreviewShowed() {

            }

            @Override
            public void onClosed() {
            }
        });
        mCommentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard, which also resets the reply target if the box
                // is empty.
                if (!hasFocus) {
                    hideSoftKeyboard();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Whitespace-only text is rejected with a toast, but the untrimmed text is what gets sent. A
     * user who is not logged in is sent to login for a result, and the typed text stays in the box
     * for a retry.
     */
    private void comment() {
        if (mCommentEditText.getText() == null || mCommentEditText.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.enter_a_comment, Toast.LENGTH_SHORT).show();
        } else {
            if (mSessionManager.getUser().getLoggedIn()) {
                createComment(mCommentEditText.getText().toString(), mRepliedToUser, mRepliedToComment);
            } else {
                Intent loginIntent = new Intent(BrowserActivity.this, LoginActivity.class);
                loginIntent.putExtra("from", Constants.FROM_COMMENTS);
                loginIntent.putExtra("title", getResources().getString(R.string.to_comment_text));
                startActivityForResult(loginIntent, Constants.FROM_LOGIN);
            }
        }
    }

    /**
     * Requests comments at offset timesOfReload * 10, so after two non-empty pages the offset is
     * 20; the adapter shows a loading row until the callback runs.
     */
    public void loadComments() {
        mCommentsLoading = true;
        mDetailAdapter.setLoading(true);
        DataManager.getComments(this, mPost.getId(), timesOfReload * 10, new DataManager.OnGetCommentsCompleteListener() {
            @Override
            public void onGetCommentsComplete(ArrayList<Comment> comments, boolean isUpdate, ServiceException exception) {
                mCommentsLoading = false;
                mDetailAdapter.setLoading(false);
                if (exception == null) {
                    // An empty page marks the end of the comments.
                    commentsEnded = comments.size() == 0;
                    for (Comment comment : comments) {
                        // Tags each fetched comment with this class's name so the receiver can
                        // skip broadcasts of it.
                        comment.className = BrowserActivity.this.getClass().getSimpleName();
                        if (!mComments.contains(comment)) {
                            mComments.add(comment);
                        } else {
                            skippedComments++;
                        }
                    }
                    // Total seen counts duplicates too. A total of 0 shows the empty state. A
                    // multiple of ten, such as 20, while more may remain offers "view more". Any
                    // other total, such as 13, only clears the empty state.
                    int count = mComments.size() + skippedComments;
                    if (count == 0) {
                        mDetailAdapter.setNoItems(true);
                    } else {
                        if ((count % 10 == 0) && !mCommentsLoading && !commentsEnded) {
                            mDetailAdapter.setViewMore(true);
                        } else {
                            mDetailAdapter.setNoItems(false);
                        }
                    }
                    // The offset advances only after a non-empty page, so a later request asks for
                    // the same offset again.
                    if (comments.size() > 0) {
                        timesOfReload++;
                    }
                } else {
                    // The error state is shown only when the first page failed; later failures
                    // leave the current list as it is.
                    mDetailAdapter.setHasError(timesOfReload == 0);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        MenuItem backMenu = menu.findItem(R.id.action_back);
        // Back is shown only when the WebView has history, and refresh only once progress reaches
        // 100.
        backMenu.setVisible(mWebView.canGoBack());
        MenuItem refreshMenu = menu.findItem(R.id.action_refresh);
        refreshMenu.setVisible(mProgressBar.getProgress() == 100);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_refresh) {
            mWebView.reload();
        } else if (item.getItemId() == R.id.action_back) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                // With no history left, the menu is rebuilt so the back item hides.
                supportInvalidateOptionsMenu();
            }
        } else if (item.getItemId() == R.id.action_share) {
            // The shared text is the post's text, with its link appended after a space when the
            // link is non-empty.
            String shareBody = mPost.getPost();
            if (mPost.getLink() != null && !mPost.getLink().isEmpty()) {
                shareBody = shareBody + " " + mPost.getLink();
            }
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
        } else if (item.getItemId() == R.id.open_in_browser) {
            // Opens the same resolved URL in an outside app that handles ACTION_VIEW.
            String url = Utilities.getActualUrl(mLink);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshPost() {
        // Marks a like update as in progress while the post is fetched again; the callback clears
        // it whether or not the fetch succeeded.
        mPost.isLiking = true;
        if (mPost != null && mPost.getId() != null) {
            DataManager.getPost(this, mPost.getId(), mSessionManager.getUsername(), new DataManager.OnGetPostCompleteListener() {
                @Override
                public void onGetPostComplete(Post post, boolean isUpdate, ServiceException exception) {
                    mPost.isLiking = false;
                    if (exception == null) {
                        // On success the fetched values are copied into mPost itself rather than
                        // replacing the reference.
                        mPost.copyPost(post);
                        mLikeButton.setImageResource(mPost.getUserLikedStatus() ? R.drawable.ic_liked_accent : R.drawable.ic_like_accent);
                    }
                    // Runs after success and after failure, so the icon always matches mPost's
                    // like status once the fetch ends.
                    mLikeButton.setImageResource(!mPost.getUserLikedStatus() ? R.drawable.ic_like_accent : R.drawable.ic_liked_accent);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A successful login only shows a toast asking the user to comment or like again; nothing
        // is retried automatically.
        if (resultCode == RESULT_OK && requestCode == Constants.FROM_LOGIN) {
            int from = data.getIntExtra("from", 0);
            if (from == Constants.FROM_COMMENTS) {
                Toast.makeText(this, R.string.comment_again, Toast.LENGTH_SHORT).show();
            } else if (from == Constants.FROM_LIKE_POST) {
                Toast.makeText(this, R.string.like_again, Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closes the layer so the comment box is in view, then puts the username in the hint and
     * stores the target for the next send.
     */
    public void reply(String username, String commentId) {
        mSlidingLayer.closeLayer(true);
        mCommentEditText.setHint(getResources().getString(R.string.write_reply_text, username));
        mCommentEditText.requestFocus();
        mRepliedToUser = username;
        mRepliedToComment = commentId;
        showSoftKeyboard();
    }

    /**
     * Login is checked again because this method is public. The comment returned by Comment.send
     * is shown at the top at once.
     */
    public void createComment(String comment, String repliedTo, String repliedToCommentId) {
        if (mSessionManager.getUser().getLoggedIn()) {
            Comment tempComment = Comment.send(this, mPost, comment, repliedTo, repliedToCommentId);
            // The box is cleared before hideSoftKeyboard, so that call also resets the hint and
            // the reply target.
            mCommentEditText.setText("");
            mCommentEditText.clearFocus();
            hideSoftKeyboard();
            mDetailAdapter.setNoItems(false);
            if (mComments.size() > 0) {
                mComments.add(0, tempComment);
            } else {
                mComments.add(tempComment);
            }
            mDetailAdapter.notifyDataSetChanged();
            // Widens the preview by the height of the first visible row so the new comment peeks
            // out; for example a 150px offset plus a 90px row gives 240px.
            if (mLinearLayoutManager.getChildCount() > 0) {
                View firstChild = mLinearLayoutManager.getChildAt(0);
                if (firstChild != null) {
                    int previewDistance = mSlidingLayer.getOffsetDistance() + firstChild.getHeight();
                    mSlidingLayer.setPreviewOffsetDistance(previewDistance);
                    mSlidingLayer.openPreview(true);
                }
            }
            tempComment.addUpdateListener(new Comment.OnUpdateListener() {
                @Override
                public void onUpdateRequired(boolean isUpdate) {
                    // When the sent comment reports an update, the preview goes back to the
                    // layer's current offset distance and the layer closes.
                    if (isUpdate) {
                        mSlidingLayer.setPreviewOffsetDistance(mSlidingLayer.getOffsetDistance());
                        mSlidingLayer.closeLayer(true);
                    }
                }
            });
        }
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        imm.showSoftInput(mCommentEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeyboard() {
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
        // An empty box on hide means any reply was dropped, so the next send goes out as a plain
        // comment.
        if (mCommentEditText.getText().toString().isEmpty()) {
            mCommentEditText.setHint(R.string.write_comment);
            mRepliedToUser = null;
            mRepliedToComment = null;
        }
    }

    public void commentDeleted() {
        // Called once a comment has been removed, so the empty state appears when the list is left
        // with no comments.
        mDetailAdapter.setNoItems(mComments.size() == 0);
    }
}
