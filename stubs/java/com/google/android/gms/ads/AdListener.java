// Stand-in for Google Mobile Ads' AdListener (own code, written from the app's calls; never copied or recalled from the real library's source).
// The app subclasses it and calls super, so every callback is an empty method.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
