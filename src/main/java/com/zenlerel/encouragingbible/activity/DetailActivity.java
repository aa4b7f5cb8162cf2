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
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.adpater.DetailAdapter;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.model.Comment;
import com.zenlerel.encouragingbible.model.Post;
import com.zenlerel.encouragingbible.model.ServiceException;
import com.zenlerel.encouragingbible.view.CommentEditText;

import java.util.ArrayList;

public class DetailActivity extends BaseActivity {
    private Post mPost;
    private String mRepliedToComment, mRepliedToUser;
    private CommentEditText mCommentEditText;
    private ArrayList<Comment> mComments = new ArrayList<>();
    private DetailAdapter mDetailAdapter;
    private int timesOfReload;
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            if (type.equals("like_changed")) {
                if (mPost.getId().equals(intent.getStringExtra("pid"))) {
                    mPost.setLikes(intent.getIntExtra("lks", -1));
                    mPost.setUserLiked(intent.getBooleanExtra("lkd", false));
                    mPost.isLiking = intent.getBooleanExtra("lkg", false);
                    mDetailAdapter.notifyDataSetChanged();
                }
            } else if (type.equals("comments_changed")) {
                int comments = intent.getIntExtra("cms", -1);
                if (comments != -1 && mPost.getId().equals(intent.getStringExtra("pid"))) {
                    mPost.setComments(comments);
                    mDetailAdapter.notifyDataSetChanged();
                }
            } else if (type.equals("comments_added")) {
                Comment comment = intent.getParcelableExtra("cm");
                if (comment != null && mPost.getId().equals(comment.getPostId()) && !mComments.contains(comment)
                        && !getClass().getSimpleName().equals(comment.className)) {
                    addComment(comment);
                }
            } else if (type.equals("comment_deleted")) {
                Comment comment = intent.getParcelableExtra("cm");
                if (comment != null && !getClass().getSimpleName().equals(comment.className)) {
                    mComments.remove(comment);
                    mDetailAdapter.notifyDataSetChanged();
                }
            } else if (type.equals("dp_changed")) {
                mDetailAdapter.notifyDataSetChanged();
            } else if (type.equals("logged_in")) {
                mDetailAdapter.notifyDataSetChanged();
                refreshPost();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, new IntentFilter("local_broadcast"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPost = getIntent().getParcelableExtra("post");
        mCommentEditText = (CommentEditText) findViewById(R.id.comment_edit_text);
        mDetailAdapter = new DetailAdapter(this, mPost, mComments, true);
        RecyclerView detailRecyclerView = (RecyclerView) findViewById(R.id.detail_recycler_view);
        detailRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        detailRecyclerView.setAdapter(mDetailAdapter);
        findViewById(R.id.post_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        mCommentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard();
                }
            }
        });
        if (getIntent().getBooleanExtra("keyboard", false)) {
            mCommentEditText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        loadComments();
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

    public void loadComments() {
        mDetailAdapter.setLoading(true);
        DataManager.getComments(this, mPost.getId(), timesOfReload * 10, new DataManager.OnGetCommentsCompleteListener() {
            @Override
            public void onGetCommentsComplete(ArrayList<Comment> comments, boolean isUpdate, ServiceException exception) {
                if (exception == null) {
                    for (Comment comment : comments) {
                        comment.className = DetailActivity.this.getClass().getSimpleName();
                        if (!mComments.contains(comment)) {
                            mComments.add(comment);
                        }
                    }
                    timesOfReload++;
                    if (comments.size() == 10) {
                        mDetailAdapter.setViewMore(true);
                    } else {
                        mDetailAdapter.setNoItems(mComments.size() == 0);
                    }
                } else {
                    mDetailAdapter.setHasError(true);
                }
            }
        });
    }

    public void comment() {
        mCommentEditText.requestFocus();
        showSoftKeyboard();
    }

    private void sendComment() {
        if (mCommentEditText.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.enter_a_comment, Toast.LENGTH_SHORT).show();
        } else if (mSessionManager.getUser().getLoggedIn()) {
            Comment comment = Comment.send(this, mPost, mCommentEditText.getText().toString(), mRepliedToUser, mRepliedToComment);
            mCommentEditText.setText("");
            mCommentEditText.clearFocus();
            hideSoftKeyboard();
            addComment(comment);
        } else {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("from", Constants.FROM_COMMENTS);
            loginIntent.putExtra("title", getResources().getString(R.string.to_comment_text));
            startActivityForResult(loginIntent, Constants.FROM_LOGIN);
        }
    }

    private void addComment(Comment comment) {
        if (mComments.size() == 0) {
            mDetailAdapter.setNoItems(false);
        }
        mComments.add(0, comment);
        mDetailAdapter.notifyDataSetChanged();
    }

    public void reply(String username, String commentId) {
        mCommentEditText.setHint(getResources().getString(R.string.write_reply_text, username));
        mRepliedToUser = username;
        mRepliedToComment = commentId;
        comment();
    }

    public void deletePost() {
        DataManager.deletePost(this, mPost.getId(), mSessionManager.getUsername(), new DataManager.OnDeletePostCompleteListener() {
            @Override
            public void onDeletePostComplete(boolean deleted, boolean isUpdate, ServiceException ex) {
                if (deleted) {
                    mSessionManager.setPostsCount(mSessionManager.getPostsCount() - 1);
                    Intent intent = new Intent("local_broadcast");
                    intent.putExtra("type", "post_deleted");
                    intent.putExtra("post", mPost);
                    LocalBroadcastManager.getInstance(DetailActivity.this).sendBroadcast(intent);
                    finish();
                } else {
                    Toast.makeText(DetailActivity.this, R.string.delete_post_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void commentDeleted() {
        if (mComments.size() == 0) {
            mDetailAdapter.setNoItems(true);
        }
    }

    public void openUserPosts(String username, String name) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("name", name);
        startActivityForResult(intent, Constants.FROM_USER_POSTS);
    }

    private void refreshPost() {
        DataManager.getPost(this, mPost.getId(), mSessionManager.getUsername(), new DataManager.OnGetPostCompleteListener() {
            @Override
            public void onGetPostComplete(Post post, boolean isUpdate, ServiceException exception) {
                if (exception == null) {
                    mPost.copyPost(post);
                    mDetailAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mCommentEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeyboard() {
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
        if (mCommentEditText.getText().toString().isEmpty()) {
            mCommentEditText.setHint(R.string.write_comment);
            mRepliedToUser = null;
            mRepliedToComment = null;
        }
    }
}
