// Stand-in for Google Mobile Ads' banner AdView (own code, written from the app's calls; never copied or recalled from the real library's source).
// A plain ad service stand-in: it loads nothing from the network. After loadAd, on the main looper,
// the banner counts as loaded and the listener (if one is set by then) is told onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener mListener;
    private boolean mLoaded;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        // The app sets the listener after loadAd, so the listener is read when the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mListener != null)
                    mListener.onAdLoaded();
            }
        });
    }

    /** True once a requested banner has "loaded". */
    public boolean isLoaded() {
        return mLoaded;
    }
}
