package com.zenlerel.encouragingbible.activity;


public class ProfilePictureActivity extends BaseActivity {

}
