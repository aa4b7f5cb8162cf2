/*
 * Shows one verse passed in through the intent and steps to the previous or the next verse held in
 * the database. The current id is kept in mVerseId.
 */
package com.zenlerel.encouragingbible.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.DataBaseHelper;
import com.zenlerel.encouragingbible.model.Quotes;

import java.io.IOException;

public class QuoteActivity extends BaseActivity {

    private TextView mVerseText;
    private TextView mVerseName;
    /**
     * Id of the verse on screen, the point each step starts from.
     */
    private int mVerseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mVerseText = (TextView) findViewById(R.id.verse_text);
        mVerseName = (TextView) findViewById(R.id.verse_name);

        // Without a verse_id extra, stepping starts from id 1, even when the text extras show a
        // different verse.
        mVerseId = getIntent().getIntExtra("verse_id", 1);
        mVerseText.setText(getIntent().getStringExtra("verse_text"));
        mVerseName.setText(getIntent().getStringExtra("verse_name"));

        findViewById(R.id.previous_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The increment goes to getNextQuote unchanged, together with the current id.
                showNextQuote(-1);
            }
        });

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextQuote(1);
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

    /**
     * Shows the verse next to the one on screen; getNextQuote wraps at both ends.
     */
    private void showNextQuote(int increment) {
        try {
            Quotes quote = DataBaseHelper.getSharedDbHelper(getApplicationContext()).getNextQuote(mVerseId, increment);
            if (quote != null) {
                // The id moves only when a quote is found, so a null result or an IOException
                // leaves both the screen and mVerseId on the verse already shown.
                mVerseId = quote.getId();
                mVerseText.setText(quote.getQuoteText());
                mVerseName.setText(quote.getAuthorName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
