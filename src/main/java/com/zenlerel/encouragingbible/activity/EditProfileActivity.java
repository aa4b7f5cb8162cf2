package com.zenlerel.encouragingbible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.common.Utilities;
import com.zenlerel.encouragingbible.model.ServiceException;
import com.zenlerel.encouragingbible.model.User;

/**
 * Edits the "user" extra and returns it updated as "user" with RESULT_OK. The "flag" extra names
 * the field to focus: 102 location, 103 link, anything else the name.
 */
public class EditProfileActivity extends BaseActivity {

    private User mUser;
    private EditText mNameEditText, mBioEditText, mLocationEditText, mLinkEditText, mEmailEditText;
    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUser = getIntent().getParcelableExtra("user");

        mNameEditText = (EditText) findViewById(R.id.name_edit_text);
        mBioEditText = (EditText) findViewById(R.id.bio_edit_text);
        mLocationEditText = (EditText) findViewById(R.id.location_edit_text);
        mLinkEditText = (EditText) findViewById(R.id.link_edit_text);
        mEmailEditText = (EditText) findViewById(R.id.email_edit_text);
        mSaveButton = (Button) findViewById(R.id.save_button);

        mNameEditText.setText(mUser.getName());
        mBioEditText.setText(mUser.getBio());
        mLocationEditText.setText(mUser.getLocation());
        mLinkEditText.setText(mUser.getLink());
        mEmailEditText.setText(mUser.getEmail());

        int flag = getIntent().getIntExtra("flag", 101);
        if (flag == 102) {
            mLocationEditText.requestFocus();
        } else if (flag == 103) {
            mLinkEditText.requestFocus();
        } else {
            mNameEditText.requestFocus();
        }

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {
        final String name = mNameEditText.getText().toString().trim();
        final String bio = mBioEditText.getText().toString().trim();
        final String location = mLocationEditText.getText().toString().trim();
        final String link = mLinkEditText.getText().toString().trim();
        final String email = mEmailEditText.getText().toString().trim();

        if (!email.isEmpty() && !Utilities.isValidEmail(email)) {
            Toast.makeText(this, R.string.email_not_valid, Toast.LENGTH_SHORT).show();
            return;
        }

        mSaveButton.setEnabled(false);
        DataManager.editProfile(this, mUser.getUserName(), name, bio, location, link, email, new DataManager.OnEditProfileCompleteListener() {
            @Override
            public void onEditProfileComplete(boolean done, boolean update, ServiceException e) {
                mSaveButton.setEnabled(true);
                if (done) {
                    mUser.setName(name);
                    mUser.setBio(bio);
                    mUser.setLocation(location);
                    mUser.setLink(link);
                    mUser.setEmail(email);
                    mSessionManager.setName(name);
                    mSessionManager.setEmail(email);

                    Intent data = new Intent();
                    data.putExtra("user", mUser);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Toast.makeText(EditProfileActivity.this, R.string.edit_profile_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
