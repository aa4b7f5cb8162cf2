/*
 * Decides where startup goes and carries any content shared to the app along with it. A shared
 * stream URI or text from an ACTION_SEND intent becomes the "post" extra. The user goes to
 * AcceptActivity until the terms are accepted, then to LanguageActivity with "launch" set until a
 * language is saved, and otherwise straight to MainActivity. Each branch finishes this activity,
 * so it is not left on the back stack.
 */
package com.zenlerel.encouragingbible.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.SessionManager;

public class LaunchActivity extends AppCompatActivity {

    private SessionManager mSessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        Intent intent = getIntent();
        String action = intent.getAction();

        String postText = null;

        ///////////////////////////////////
        // Receiving images from Others ///
        ///////////////////////////////////
        if (Intent.ACTION_SEND.equals(action)) {

            // A shared stream wins over shared text. The whole URI is passed on.
            if (intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    postText = uri.toString();
                }
            }
            else if (intent.getExtras().containsKey(Intent.EXTRA_TEXT)) {
                postText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }

        mSessionManager = new SessionManager(this);

        if (!mSessionManager.termsAccepted()) {
            Intent acceptIntent = new Intent(this, AcceptActivity.class);
            if (postText != null)
                acceptIntent.putExtra("post", postText);
            startActivity(acceptIntent);
            finish();
        }
        else if (mSessionManager.getAppLanguage() == null) {
            Intent languageIntent = new Intent(this, LanguageActivity.class);
            if (postText != null)
                languageIntent.putExtra("post", postText);
            // With this flag, LanguageActivity hides Up and continues to MainActivity when done.
            languageIntent.putExtra("launch", true);
            startActivity(languageIntent);
            finish();
        }
        else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            if (postText != null)
                mainIntent.putExtra("post", postText);
            startActivity(mainIntent);
            finish();
        }
    }
}
