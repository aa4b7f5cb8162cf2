package com.zenlerel.encouragingbible.activity;


public class EditProfileActivity extends BaseActivity {

}
