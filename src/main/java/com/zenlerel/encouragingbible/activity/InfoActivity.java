package com.zenlerel.encouragingbible.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;

public class InfoActivity extends BaseActivity {

    private RelativeLayout mContinueButton;
    private Button mTermsButton;
    private TextView mVersionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        mContinueButton = (RelativeLayout) findViewById(R.id.continue_button);
        mTermsButton = (Button) findViewById(R.id.terms_button);
        mVersionText = (TextView) findViewById(R.id.version_text);

        mContinueButton.setVisibility(View.GONE);

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            mVersionText.setText(getResources().getString(R.string.version_text, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            mVersionText.setText("");
        }

        mTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
                        .getString(R.string.privacy_policy_uri)));
                startActivity(browserIntent);
            }
        });
    }
}
