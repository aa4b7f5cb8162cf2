package com.zenlerel.encouragingbible.activity;


public class InfoActivity extends BaseActivity {

}
