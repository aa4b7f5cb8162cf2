package com.zenlerel.encouragingbible.activity;


public class AboutActivity extends BaseActivity {

}
