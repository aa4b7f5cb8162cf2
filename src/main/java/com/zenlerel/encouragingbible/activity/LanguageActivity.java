/*
 * Lets the user pick the app language from a list fetched asynchronously and saves the choice in
 * the session. onCreate decides which language to pre-select and builds one radio button per
 * language when the fetch completes. The done button maps the checked button back to its language
 * through its id. With the "launch" extra it opens MainActivity and forwards any shared "post"
 * text; otherwise it broadcasts a language change and goes back.
 */
package com.zenlerel.encouragingbible.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.model.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LanguageActivity extends BaseActivity {

    private RadioGroup mRadioGroup;
    private RelativeLayout mLoadingView;
    private RelativeLayout mDoneButton;

    /**
     * Radio button ids start here, so a button's id minus this value is its index in mLanguages.
     */
    private static int kMinimumId = 100;
    private ArrayList<Language> mLanguages;

    /**
     * Shared content passed in from startup, kept only to forward to MainActivity.
     */
    private String mPostText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        if (!getIntent().getBooleanExtra("launch", false)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_language));

        mPostText = getIntent().getStringExtra("post");
        getIntent().removeExtra("post");

        mRadioGroup = (RadioGroup)findViewById(R.id.radio_group);
        mDoneButton = (RelativeLayout)findViewById(R.id.done_button);
        mLoadingView = (RelativeLayout)findViewById(R.id.loading_view);
        mLoadingView.setVisibility(View.GONE);

        // Pre-selection order is the saved app language, then the device locale's language code,
        // then "en".
        String defaultLanguage = "en";

        if (mSessionManager.getAppLanguage() == null) {
            if (Locale.getDefault().getLanguage() != null)
                defaultLanguage = Locale.getDefault().getLanguage();
        } else {
            defaultLanguage = mSessionManager.getAppLanguage();
        }

        final String finalDefaultLanguage = defaultLanguage;

        // Blocks input until the language list arrives; the fetch callback dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(this, "", "PLEASE WAIT...", true);
        dialog.setCancelable(false);

        Language.getLanguages(this, new Language.OnFetchLanguagesComplete() {
            @Override
            public void onComplete(ArrayList<Language> languages) {
                dialog.dismiss();

                mLanguages = languages;
                boolean languageSet = false;

                RadioButton[] rb  = new RadioButton[languages.size()];

                for (int index = 0; index < mLanguages.size(); index++) {
                    Language language = mLanguages.get(index);

                    rb[index]  = new RadioButton(LanguageActivity.this);
                    rb[index].setText(Html.fromHtml(language.getLanguageText()));
                    rb[index].setId(kMinimumId + index);
                    // Padding goes on the right when the pre-selected language is in
                    // Constants.LANGUAGES_FROM_RIGHT, and on the left otherwise. The button's own
                    // language is not checked.
                    if (!Arrays.asList(Constants.LANGUAGES_FROM_RIGHT).contains(finalDefaultLanguage))
                        rb[index].setPadding(40, 10, 0, 0);
                    else
                        rb[index].setPadding(0, 10, 40, 0);
                    rb[index].setTextSize(16);
                    rb[index].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rb[index].setGravity(Gravity.START);
                    if (language.getLanguageCode().equals(finalDefaultLanguage)) {
                        rb[index].setChecked(true);
                        languageSet = true;
                    }
                    mRadioGroup.addView(rb[index]);
                }

                // When no code matched, the first language is checked instead. An empty list
                // checks nothing.
                if (!languageSet && rb.length > 0) {
                    rb[0].setChecked(true);
                }
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getIntent().getBooleanExtra("launch", false))
                    mLoadingView.setVisibility(View.VISIBLE);
                // Example: button id 102 gives index 2. An index at or past the list size falls
                // back to "en".
                int index = mRadioGroup.getCheckedRadioButtonId() - kMinimumId;
                String checkedLanguage = "en";
                if (index < mLanguages.size())
                    checkedLanguage = mLanguages.get(index).getLanguageCode();

                // The choice is written only when it differs from the stored language.
                if (!checkedLanguage.equals(mSessionManager.getAppLanguage()))
                    mSessionManager.setAppLanguage(checkedLanguage);

                if (getIntent().getBooleanExtra("launch", false)) {
                    Intent mainIntent = new Intent(LanguageActivity.this, MainActivity.class);
                    if (mPostText != null)
                        mainIntent.putExtra("post", mPostText);
                    startActivity(mainIntent);
                    finish();
                } else {
                    sendLanguageChangedBroadcast();
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                handled = true;
                break;
            }
        }

        // Home is consumed here without calling super; other items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sends an implicit broadcast whose action is this package name plus ".LANGUAGE_CHANGED", so
     * receivers registered for it can react to the new language.
     */
    public void sendLanguageChangedBroadcast() {
        Intent intent = new Intent();
        intent.setAction(getPackageName() + ".LANGUAGE_CHANGED");
        sendBroadcast(intent);
    }
}
