/*
 * Shows both premium prices from the session on two buttons and starts a purchase of the matching
 * SKU through the shared BillingClient. Its listener records a success in the session, shows a
 * toast on failure, and broadcasts the outcome in both cases.
 */
package com.zenlerel.encouragingbible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.billing.BillingClient;
import com.zenlerel.encouragingbible.R;

/**
 * Offers the monthly and the yearly premium. The outcome of a buy is broadcast as
 * PREMIUM_PURCHASED, so the screens with ads show or hide them.
 */
public class PremiumActivity extends BaseActivity {

    private Button mMonthlyButton;
    private Button mYearlyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMonthlyButton = (Button) findViewById(R.id.monthly_button);
        mYearlyButton = (Button) findViewById(R.id.yearly_button);

        // The prices are read as the session already holds them and put into the format strings;
        // this screen does not request them.
        mMonthlyButton.setText(getResources().getString(R.string.premium_monthly, mSessionManager.getMonthlyPremiumPrice()));
        mYearlyButton.setText(getResources().getString(R.string.premium_yearly, mSessionManager.getYearlyPremiumPrice()));

        mMonthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(PREMIUM_UPGRADE_SKU_MONTHLY);
            }
        });

        mYearlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(PREMIUM_UPGRADE_SKU_YEARLY);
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
     * Each tap starts its own purchase with a new listener, so each outcome is handled for that
     * request alone.
     */
    private void buy(String sku) {
        BillingClient.getInstance(this).purchase(this, sku, new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String sku, boolean purchased) {
                // Only a success writes to the session; a failed buy leaves any earlier premium
                // flag as it was.
                if (purchased) {
                    mSessionManager.setPremiumPurchased(true);
                } else {
                    Toast.makeText(PremiumActivity.this, getResources().getString(R.string.buy_premium_error), Toast.LENGTH_SHORT).show();
                }

                // The action is the package name followed by PREMIUM_PURCHASED_IDENTIFIER, so a
                // receiver must register for that joined string. The broadcast also goes out after
                // a failure, with purchased set to false.
                Intent premiumIntent = new Intent(getPackageName() + PREMIUM_PURCHASED_IDENTIFIER);
                premiumIntent.putExtra("purchased", purchased);
                sendBroadcast(premiumIntent);
            }
        });
    }
}
