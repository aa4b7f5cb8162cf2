package com.zenlerel.encouragingbible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.Utilities;
import com.zenlerel.encouragingbible.model.Post;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Writes a post and returns it, not yet created, as "post" with RESULT_OK. The caller creates it
 * with Post.createIt, so the feed can show it as creating, failed or done.
 */
public class PostActivity extends BaseActivity {

    private EditText mPostEditText;
    private Button mSendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPostEditText = (EditText) findViewById(R.id.post_edit_text);
        mSendButton = (Button) findViewById(R.id.send_button);

        // Text shared into the app arrives as "post"
        String sharedText = getIntent().getStringExtra("post");
        if (sharedText != null) {
            mPostEditText.setText(sharedText);
            mPostEditText.setSelection(sharedText.length());
        }

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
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

    private void send() {
        String text = mPostEditText.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.empty_post, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<String> links = Utilities.getUrlFromText(text);
        String link = links.size() > 0 ? Utilities.getActualUrl(links.get(0)) : "";
        // A local id and time until createIt replaces them with the server's: the feeds match
        // posts by id.
        Post post = new Post(UUID.randomUUID().toString(), mSessionManager.getUsername(), mSessionManager.getName(), text, link,
                mSessionManager.getAppLanguage());
        SimpleDateFormat iso = new SimpleDateFormat(Constants.ISO_FORMAT, Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        post.setCreatedTime(iso.format(new Date()));

        Intent data = new Intent();
        data.putExtra("post", post);
        setResult(RESULT_OK, data);
        finish();
    }
}
