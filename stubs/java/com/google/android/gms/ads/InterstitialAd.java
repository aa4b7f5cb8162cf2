// Stand-in for Google Mobile Ads' InterstitialAd (own code, written from the app's calls; never copied or recalled from the real library's source).
// A plain ad service stand-in: it loads nothing from the network. loadAd makes it loaded and reports
// onAdLoaded on the main looper; show() "shows" it, makes it not loaded and reports onAdClosed on the
// main looper, as if the user closed it at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        // The app sets the listener after loadAd, so the listener is read when the post runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mListener != null)
                    mListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded)
            return;
        mLoaded = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onAdClosed();
            }
        });
    }
}
