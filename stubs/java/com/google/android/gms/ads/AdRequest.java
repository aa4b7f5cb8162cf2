// Stand-in for Google Mobile Ads' AdRequest (own code, written from the app's calls; never copied or recalled from the real library's source).
// An ad request here carries nothing: the stand-in ad service loads nothing from the network.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
