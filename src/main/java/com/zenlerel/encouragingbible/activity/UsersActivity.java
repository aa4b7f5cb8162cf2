package com.zenlerel.encouragingbible.activity;

import com.zenlerel.encouragingbible.model.User;

public class UsersActivity extends BaseActivity {
    public static final int VIEW_LIKED_USERS = 1;
    public static final int VIEW_FOLLOWERS = 2;
    public static final int VIEW_FOLLOWING = 3;

    public void followUser(User user) {
    }

    public void retryServices() {
    }
}
