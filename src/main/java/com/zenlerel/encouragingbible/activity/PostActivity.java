package com.zenlerel.encouragingbible.activity;


public class PostActivity extends BaseActivity {

}
