package com.zenlerel.encouragingbible.activity;


public class QuoteActivity extends BaseActivity {

}
