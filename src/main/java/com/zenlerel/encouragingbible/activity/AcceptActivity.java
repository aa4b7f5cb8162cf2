/*
 * Shows the terms screen and sends the user on once they accept. It takes an optional "post" text
 * from the launching intent and lets the user open the privacy policy in a browser. Continue
 * stores acceptance in the session, then opens language selection if no app language is stored, or
 * the main screen otherwise. The post text is passed on in both cases, and this screen finishes so
 * it is not left behind the next one.
 */
package com.zenlerel.encouragingbible.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;

public class AcceptActivity extends BaseActivity {

    private RelativeLayout mContinueButton;
    private Button mTermsButton;
    private TextView mVersionText;
    private String mPostText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // The extra is copied into mPostText and then removed from the intent, so later reads of
        // getIntent() no longer see it. It is passed on only through the continue handler.
        mPostText = getIntent().getStringExtra("post");
        getIntent().removeExtra("post");

        // mSessionManager used below is the one BaseActivity creates in onCreate, so it is ready
        // once super.onCreate has returned.
        mContinueButton = (RelativeLayout) findViewById(R.id.continue_button);
        mTermsButton = (Button) findViewById(R.id.terms_button);
        mVersionText = (TextView) findViewById(R.id.version_text);

        mContinueButton.setVisibility(View.VISIBLE);

        mVersionText.setText("");

        mTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
                        .getString(R.string.privacy_policy_uri)));
                startActivity(browserIntent);
            }
        });

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is saved before either branch runs, so it is stored whichever screen
                // opens next.
                mSessionManager.setTermsAccepted(true);
                // A null stored language means the user has not chosen one yet, so language
                // selection comes first. Otherwise the main screen opens directly.
                if (mSessionManager.getAppLanguage() == null) {
                    Intent languageIntent = new Intent(AcceptActivity.this, LanguageActivity.class);
                    languageIntent.putExtra("launch", true);
                    if (mPostText != null)
                        languageIntent.putExtra("post", mPostText);
                    startActivity(languageIntent);
                    // Finishing removes the terms screen from the back stack, so Back from the
                    // next screen does not return here.
                    finish();
                } else {
                    Intent mainIntent = new Intent(AcceptActivity.this, MainActivity.class);
                    if (mPostText != null)
                        mainIntent.putExtra("post", mPostText);
                    startActivity(mainIntent);
                    finish();
                }
            }
        });

    }
}
