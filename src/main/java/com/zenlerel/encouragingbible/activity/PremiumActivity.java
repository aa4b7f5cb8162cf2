package com.zenlerel.encouragingbible.activity;


public class PremiumActivity extends BaseActivity {

}
