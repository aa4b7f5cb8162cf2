/*
 * Shows a list of photos or quotes in a full-screen pager that seems to loop, and shows
 * interstitial ads on chosen pages while PREMIUM_PURCHASED is false. onCreate places the opened
 * item in the middle third of the pager's pages and picks two ad pages around it. The page
 * listener moves both ad pages after each ad, and when scrolling stops it moves the current page
 * back into that middle third. A new interstitial is loaded each time one closes.
 * askPermissionForWriteExternal, shareIt and showInfo are public entry points for storage
 * permission, sharing a bitmap and opening info.
 */
package com.zenlerel.encouragingbible.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.adpater.FullImageAdapter;
import com.zenlerel.encouragingbible.model.Photo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageActivity extends BaseActivity {

    public static final String KEY_POSITION = "position";
    public static final String KEY_PHOTOS = "photos";
    public static final String KEY_QUOTE = "isQuote";

    private ArrayList<Photo> mPhotos;

    private ViewPager viewPager;
    private FullImageAdapter adapter;

    /**
     * Two pager positions, one behind and one ahead of the current page; reaching either one can
     * trigger an interstitial. When the list has items, both are wrapped into the middle third.
     */
    private int[] adEligiblePositions;
    /**
     * Gap between ads in pages. The first targets use one less than this, so the opened page
     * counts as the first of the gap. Later targets use the full gap from the page where the ad
     * showed.
     */
    private static int SHOW_ADS_AFTER_X_IMAGES = 10;

    private InterstitialAd mInterstitialAd;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPhotos = getIntent().getParcelableArrayListExtra(KEY_PHOTOS);

        // Offsetting by the list size puts the opened item in the middle copy. Example: 30 photos
        // opened at index 5 start on page 35. A null list adds nothing, so the start page is just
        // the index.
        int position = (mPhotos != null ? mPhotos.size() : 0) + getIntent().getIntExtra(KEY_POSITION,0);

        // Example with 30 photos and start page 35: the targets are 26 and 44. 26 is below 30, so
        // the loop below moves it to 56, while 44 already fits under 59.
        int showAdsPos1 = position - (SHOW_ADS_AFTER_X_IMAGES - 1);
        int showAdsPos2 = position + (SHOW_ADS_AFTER_X_IMAGES - 1);

        // Wrap both targets back into the middle copy, which is pages size to 2*size-1, as often
        // as a list shorter than the gap needs. Example: 16 < 20 becomes 36, so the eligible pages
        // are 36 and 34.
        if (mPhotos != null && !mPhotos.isEmpty()) {
            while (showAdsPos1 < mPhotos.size())
                showAdsPos1 = showAdsPos1 + mPhotos.size();
            while (showAdsPos2 > (mPhotos.size() * 2) - 1)
                showAdsPos2 = showAdsPos2 - mPhotos.size();
        }

        adEligiblePositions = new int[] { showAdsPos1, showAdsPos2 };

        boolean isQuote = getIntent().getBooleanExtra(KEY_QUOTE, false);

        if (isQuote)
            getSupportActionBar().setTitle(getResources().getString(R.string.quotes_title));
        else
            getSupportActionBar().setTitle(getResources().getString(R.string.pictures_title_2));

        // This replacement comes after the targets are computed, so the adapter always gets a list
        // even though the wrapping above was skipped.
        if (mPhotos == null)
            mPhotos = new ArrayList<>();

        viewPager = (ViewPager)findViewById(R.id.pager);

        adapter = new FullImageAdapter(this, mPhotos, isQuote);
        viewPager.setAdapter(adapter);

        viewPager.setCurrentItem(position);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Last position reported by onPageScrolled. It is read when scrolling goes idle,
            // because that state callback carries no position.
            int mPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mPosition = position;
            }

            @Override
            public void onPageSelected(final int position) {

                // Fires only when the selected page is exactly one of the two targets. If the ad
                // is not loaded yet, the targets stay as they are, so reaching that page again can
                // still trigger it.
                if ((position == adEligiblePositions[0] || position == adEligiblePositions[1]) && !PREMIUM_PURCHASED) {
                    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {


                        // New targets sit ten pages either side of the page that triggered the ad,
                        // wrapped into the middle copy. Example: 30 photos triggered at 44 gives
                        // 34 and 54, both already within 30 to 59.
                        int showAdsPos1 = position - SHOW_ADS_AFTER_X_IMAGES;
                        int showAdsPos2 = position + SHOW_ADS_AFTER_X_IMAGES;

                        if (mPhotos != null) {
                            while (showAdsPos1 < mPhotos.size())
                                showAdsPos1 = showAdsPos1 + mPhotos.size();
                            while (showAdsPos2 > (mPhotos.size() * 2) - 1)
                                showAdsPos2 = showAdsPos2 - mPhotos.size();
                        }

                        adEligiblePositions = new int[]{ showAdsPos1, showAdsPos2 };

                        if(mProgressDialog != null && mProgressDialog.isShowing()){
                            mProgressDialog.dismiss();
                        }

                        // Any earlier dialog is dismissed first, so mProgressDialog tracks only
                        // one. The non-cancelable dialog covers the 3000 ms wait before the ad
                        // shows.
                        mProgressDialog = ProgressDialog.show(ImageActivity.this, "", getResources().getString(R.string.loading_ad_text), true);
                        mProgressDialog.setCancelable(false);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if(mProgressDialog != null && mProgressDialog.isShowing()){
                                    mProgressDialog.dismiss();
                                }

                                // Checked again after the delay, so a purchase made during the
                                // wait stops the ad.
                                if (!PREMIUM_PURCHASED)
                                    mInterstitialAd.show();
                            }
                        }, 3000);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Jump back into the middle copy of the pages so paging appears endless
                        if (adapter != null && adapter.getCount() != 0) {
                            // Example: 60 pages gives oneThird 20. Stopping at 19 jumps to 39, and
                            // stopping at 40 jumps to 20. The jump is not animated, so the user
                            // sees no movement.
                            int oneThird = adapter.getCount() / 3;
                            if (mPosition < oneThird) {
                                viewPager.setCurrentItem(mPosition + oneThird, false);
                            } else if (mPosition > (oneThird * 2) - 1) {
                                viewPager.setCurrentItem(mPosition - oneThird, false);
                            }
                        }
                }
            }
        });

        // Only non-premium users get the banner and the first interstitial. For premium users
        // mInterstitialAd stays null, and the page listener checks for that before showing
        // anything.
        if (!PREMIUM_PURCHASED) {
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            loadBannerAd();
            requestInterstitial(false);
        }
        else
            findViewById(R.id.adView).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Dismissing a showing dialog before the activity goes away avoids leaking its window. The
        // delayed runnable is not removed here and checks isShowing itself.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void updateInSubStatus() {
        super.updateInSubStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The premium item shows only while premium is not bought. The language and cross items
        // from the shared main menu are always hidden on this screen.
        MenuItem premium = menu.findItem(R.id.action_premium);
        premium.setVisible(!PREMIUM_PURCHASED);

        MenuItem language = menu.findItem(R.id.action_language);
        language.setVisible(false);

        MenuItem cross = menu.findItem(R.id.action_cross);
        cross.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back, and any other item goes to the shared handling in onMainMenuItemSelected.
        // The super call runs in both cases and its result is returned.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            default:
                onMainMenuItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /*
    * Permissions
    *
     */

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3002;

    /**
     * Listener stored while the permission request is open and run by onRequestPermissionsResult.
     * It is not stored when the permission was already held.
     */
    private OnGotPermissionListener mListener;
    public interface OnGotPermissionListener {
        void onPermissionGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A failure inside the listener is printed and not rethrown.
                    try {
                        if (mListener != null)
                            mListener.onPermissionGranted();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Permission denied
                    Toast.makeText(this, getResources().getString(R.string.download_failure_text), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Runs the listener at once when write access is already granted. Otherwise it stores the
     * listener and asks the system, and onRequestPermissionsResult calls the listener only on a
     * grant. Both request branches make the same request; the rationale branch shows a long toast
     * first.
     */
    public void askPermissionForWriteExternal(OnGotPermissionListener listener) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            mListener = listener;

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Toast.makeText(this, getResources().getString(R.string.explaination_for_writing_external_storage), Toast.LENGTH_LONG).show();

                //Prompt the user once explanation has been shown
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            // Permission has already been granted
            listener.onPermissionGranted();
        }
    }

    /**
     * Creates a fresh InterstitialAd on each call, replacing mInterstitialAd, and starts loading
     * it with two test devices registered. With show true, the ad appears 3000 ms after loading
     * behind a non-cancelable dialog. Calls in this file pass false, so a loaded ad waits for a
     * target page.
     */
    private void requestInterstitial(final boolean show) {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("2BE0BE61FA3BEF6F1B5919CD40450626")
                .build();

        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                if (show && !PREMIUM_PURCHASED) {
                    final ProgressDialog dialog = ProgressDialog.show(ImageActivity.this, "", getResources().getString(R.string.loading_ad_text), true);
                    dialog.setCancelable(false);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (!PREMIUM_PURCHASED)
                                mInterstitialAd.show();
                            dialog.hide();
                        }
                    }, 3000);
                }
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                // Closing an ad starts loading the next one, so an ad can be ready for the next
                // target page.
                if (!PREMIUM_PURCHASED)
                    requestInterstitial(false);
                super.onAdClosed();
            }
        });
    }

    /**
     * Opens AboutActivity with the given string under the extra "uri".
     */
    public void showInfo(String flickrUri) {
        Intent info = new Intent(this, AboutActivity.class);
        info.putExtra("uri", flickrUri);
        startActivity(info);
    }

    /**
     * Saves the bitmap to a file, then shares it with a text built from the app name and website.
     * A chooser lets the user pick the receiving app.
     */
    public void shareIt(Bitmap bm) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/jpg");
        String shareBody = getResources().getString(R.string.share_body, getResources().getString(R.string.app_name), getResources().getString(R.string.website_uri));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        Uri uri = bitmapAsStream(bm);
        // The file URI from bitmapAsStream is turned back into a File and passed through the
        // FileProvider authority, so receivers get a content URI instead of a file path.
        sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                this, "com.zenlerel.encouragingbible.provider", new File(uri.getPath())));

        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
    }

    /**
     * Writes the bitmap as JPEG at quality 80 to one fixed file in the app's external pictures
     * folder, so each share overwrites the last. Write errors are only printed, and the file URI
     * is returned either way.
     */
    private Uri bitmapAsStream(Bitmap bm) {
        File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = new File(path, "MWpShared.jpg");

        try {
            FileOutputStream fileOutPutStream = new FileOutputStream(imageFile);
            bm.compress(Bitmap.CompressFormat.JPEG, 80, fileOutPutStream);
            fileOutPutStream.flush();
            fileOutPutStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Uri.parse("file://" + imageFile.getAbsolutePath());
    }
}
