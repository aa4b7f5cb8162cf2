/*
 * Shared base for the app's screens that sets the display language and keeps ad and premium state
 * in step. Before the platform onCreate it applies the stored app language, or the device
 * language, to the resource configuration. It then registers broadcast receivers whose actions are
 * the package name plus a suffix constant. A language broadcast reapplies the locale and recreates
 * the screen. A premium broadcast shows or hides the banner and updates the static flag, the
 * session and the options menu. It also builds banner and interstitial ad requests and handles the
 * menu actions shared by several screens.
 */
package com.zenlerel.encouragingbible.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.SessionManager;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    /**
     * Suffixes appended to getPackageName() to form broadcast action names. A sender must build
     * the action string the same way for these receivers to match it.
     */
    protected final static String LANGUAGE_CHANGED_IDENTIFIER = ".LANGUAGE_CHANGED";
    protected final static String PREMIUM_PURCHASED_IDENTIFIER = ".PREMIUM_PURCHASED";
    protected final static String SKU_DETAILS_IDENTIFIER = ".SKU_DETAILS_COLLECTED";

    protected final static String PREMIUM_UPGRADE_SKU_MONTHLY = "premium_monthly_2.0";

    /**
     * Created at the start of onCreate, before super.onCreate, so subclasses can use it as soon as
     * their own super.onCreate call returns.
     */
    protected SessionManager mSessionManager;

    protected boolean interstitialShown = false;

    /**
     * One-shot callback: the interstitial's close listener calls it once and then sets it back to
     * null, so it must be set again before each interstitial is shown.
     */
    protected AdClosed mAdClosedInterface = null;

    public interface AdClosed {
        void onAdClosed();
    }

    /**
     * Set when a banner finishes loading. The premium receiver checks it so that showing the
     * banner again does not start another load when one has already succeeded.
     */
    protected boolean bannerAdLoaded;

    /**
     * Registered only on screens that show ads. A missing "purchased" extra counts as false. True
     * hides the banner. False shows it and loads an ad if none has loaded yet. Both branches then
     * update the static flag, the session and the menu, and call updateInSubStatus last.
     */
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

    /**
     * Picks the language the same way onCreate does, using a new SessionManager to read the stored
     * value. It writes the locale into the resources, then recreates the activity so its views are
     * built again with strings in the new language.
     */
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

    /**
     * Static, so one value is shared by every activity in the process. The premium receiver writes
     * it, and the banner retry reads it.
     */
    public static boolean PREMIUM_PURCHASED = true;

    protected final static String PREMIUM_UPGRADE_SKU = "premium_1.0";
    protected final static String PREMIUM_UPGRADE_SKU_YEARLY = "premium_1.0";

    protected static final int BUY_REQUEST_CODE = 1001;
    protected InterstitialAd mInterstitialAd;
    /**
     * Set once in onCreate and read again in onDestroy, so the premium receiver is unregistered
     * only where it was registered. Unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean isNoAdActivity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mSessionManager = new SessionManager(this);

        String lang;
        // Example: with no stored language and a device language of "fr", lang is "fr". With a
        // stored "ES", the locale becomes "es" after toLowerCase.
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
        // setLocale exists from API 17. Older versions assign the public locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(new Locale(lang.toLowerCase()));
        } else {
            conf.locale = new Locale(lang.toLowerCase());
        }
        // This runs before super.onCreate and before a subclass calls setContentView, so the
        // layouts and strings it loads already use the chosen language.
        res.updateConfiguration(conf, dm);

        super.onCreate(savedInstanceState);

        // These four screens show no ads and do not listen for premium changes. Every screen still
        // registers for language changes below.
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

    /**
     * The current layout must contain a view with id adView. Any failed load starts a new request
     * from the listener as long as premium is not purchased, so retries go on until a load
     * succeeds or the flag becomes true.
     */
    protected void loadBannerAd() {
        final AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("2BE0BE61FA3BEF6F1B5919CD40450626")
                .build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (!PREMIUM_PURCHASED) {
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("2BE0BE61FA3BEF6F1B5919CD40450626")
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

    /**
     * Each call creates a new InterstitialAd and replaces the previous one. The ad unit ID comes
     * from resources. Showing the ad is left to the caller once it has loaded.
     */
    protected void requestNewInterstitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("2BE0BE61FA3BEF6F1B5919CD40450626")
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

    /**
     * The menu_main items that the main screen and the picture viewer share.
     */
    protected void onMainMenuItemSelected(MenuItem item) {
        // Callers pass the selected item here. IDs not listed below are ignored.
        switch (item.getItemId()) {
            case R.id.action_share: {
                // Analytics
                CustomEvent shareEvent = new CustomEvent("Share App");
                Answers.getInstance().logCustom(shareEvent);

                // The message is the share_body resource formatted with the app name and the
                // website URI, and it is offered through a chooser with the share_using title.
                String shareBody = getResources().getString(R.string.share_body, getResources().getString(R.string.app_name), getResources().getString(R.string.website_uri));
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));

                break;
            }
            case R.id.action_premium: {
                Intent premiumIntent = new Intent(this, PremiumActivity.class);
                startActivity(premiumIntent);
                break;
            }
            case R.id.action_language: {
                Intent intent = new Intent(this, LanguageActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_rate: {
                // Analytics
                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                CustomEvent rateEvent = new CustomEvent("Rate App");

                // The "device" attribute is always set, as an empty string when there is no
                // Android ID.
                if (android_id != null)
                    rateEvent.putCustomAttribute("device", android_id);
                else
                    rateEvent.putCustomAttribute("device", "");

                Answers.getInstance().logCustom(rateEvent);

                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Open the store in its own task with no history, so it does not stay in this
                // app's back stack.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                // A market: URI needs a store app to handle it. If none is installed,
                // ActivityNotFoundException is caught and the same listing opens as a web URL
                // instead.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            }
            case R.id.action_more: {
                // Analytics
                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                CustomEvent moreAppsEvent = new CustomEvent("More Apps");

                if (android_id != null)
                    moreAppsEvent.putCustomAttribute("device", android_id);
                else
                    moreAppsEvent.putCustomAttribute("device", "");

                Answers.getInstance().logCustom(moreAppsEvent);

                // Same fallback as the rate action: the store app's developer search first, then
                // the equivalent web page if no app handles market: links.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:Sample+Studio")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")));
                }
                break;
            }
            case R.id.action_about: {
                Intent infoIntent = new Intent(this, InfoActivity.class);
                startActivity(infoIntent);
                break;
            }
        }
    }

    /**
     * Empty hook that the premium receiver calls after each change to the purchase state.
     * Subclasses override it to react to the new PREMIUM_PURCHASED value.
     */
    protected void updateInSubStatus() {

    }
}
