package com.zenlerel.encouragingbible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.SessionManager;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    protected final static String LANGUAGE_CHANGED_IDENTIFIER = ".LANGUAGE_CHANGED";
    protected final static String PREMIUM_PURCHASED_IDENTIFIER = ".PREMIUM_PURCHASED";
    protected final static String SKU_DETAILS_IDENTIFIER = ".SKU_DETAILS_COLLECTED";

    protected final static String PREMIUM_UPGRADE_SKU_MONTHLY = "premium_monthly_2.0";

    protected SessionManager mSessionManager;

    protected boolean interstitialShown = false;

    protected AdClosed mAdClosedInterface = null;

    public interface AdClosed {
        void onAdClosed();
    }

    protected boolean bannerAdLoaded;

    BroadcastReceiver mPremiumPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            if (intent.getBooleanExtra("purchased", false)) {
                if (mAdView != null)
                    mAdView.setVisibility(View.GONE);
                PREMIUM_PURCHASED = true;
                supportInvalidateOptionsMenu();
                mSessionManager.setPremiumPurchased(true);
                updateInSubStatus();
            } else {
                if (mAdView != null) {
                    mAdView.setVisibility(View.VISIBLE);
                    if (!bannerAdLoaded)
                        loadBannerAd();
                }
                PREMIUM_PURCHASED = false;
                supportInvalidateOptionsMenu();
                mSessionManager.setPremiumPurchased(false);
                updateInSubStatus();
            }
        }
    };

    BroadcastReceiver mLanguageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SessionManager sessionManager = new SessionManager(BaseActivity.this);
            String lang;
            if (sessionManager.getAppLanguage() == null) {
                if (Locale.getDefault().getLanguage() != null)
                    lang = Locale.getDefault().getLanguage();
                else
                    lang = "en";
            } else {
                lang = sessionManager.getAppLanguage();
            }
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                conf.setLocale(new Locale(lang.toLowerCase()));
            } else {
                conf.locale = new Locale(lang.toLowerCase());
            }
            res.updateConfiguration(conf, dm);
            recreate();
        }
    };

    public static boolean PREMIUM_PURCHASED = true;

    protected final static String PREMIUM_UPGRADE_SKU = "premium_1.0";
    protected final static String PREMIUM_UPGRADE_SKU_YEARLY = "premium_1.0";

    protected static final int BUY_REQUEST_CODE = 1001;
    protected InterstitialAd mInterstitialAd;
    private boolean isNoAdActivity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mSessionManager = new SessionManager(this);

        String lang;
        if (mSessionManager.getAppLanguage() == null) {
            if (Locale.getDefault().getLanguage() != null)
                lang = Locale.getDefault().getLanguage();
            else
                lang = "en";
        } else {
            lang = mSessionManager.getAppLanguage();
        }

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(new Locale(lang.toLowerCase()));
        } else {
            conf.locale = new Locale(lang.toLowerCase());
        }
        res.updateConfiguration(conf, dm);

        super.onCreate(savedInstanceState);

        isNoAdActivity = this instanceof AboutActivity ||
                this instanceof AcceptActivity ||
                this instanceof PremiumActivity ||
                this instanceof LanguageActivity;

        if (!isNoAdActivity) {
            IntentFilter premiumFilter = new IntentFilter(getPackageName() + PREMIUM_PURCHASED_IDENTIFIER);
            registerReceiver(mPremiumPurchasedReceiver, premiumFilter);
        }

        IntentFilter languageFilter = new IntentFilter(getPackageName() + LANGUAGE_CHANGED_IDENTIFIER);
        registerReceiver(mLanguageChangeReceiver, languageFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!isNoAdActivity)
            unregisterReceiver(mPremiumPurchasedReceiver);

        if (!(this instanceof LanguageActivity))
            unregisterReceiver(mLanguageChangeReceiver);
    }

    protected void loadBannerAd() {
        final AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("2B99481B6B43E470C1D85D62269EAEFD")
                .build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (!PREMIUM_PURCHASED) {
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("2B99481B6B43E470C1D85D62269EAEFD")
                            .build();
                    mAdView.loadAd(adRequest);
                }
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerAdLoaded = true;
            }
        });
    }

    protected void requestNewInterstitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("2B99481B6B43E470C1D85D62269EAEFD")
                .build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (mAdClosedInterface != null) {
                    mAdClosedInterface.onAdClosed();
                    mAdClosedInterface = null;
                }
            }
        });
    }

    protected void updateInSubStatus() {

    }
}
