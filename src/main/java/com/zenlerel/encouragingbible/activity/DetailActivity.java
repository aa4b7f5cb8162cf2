package com.zenlerel.encouragingbible.activity;


public class DetailActivity extends BaseActivity {
    public void openUserPosts(String username, String name) {
    }

    public void comment() {
    }

    public void deletePost() {
    }

    public void hideSoftKeyboard() {
    }

    public void reply(String username, String commentId) {
    }

    public void commentDeleted() {
    }

    public void loadComments() {
    }
}
