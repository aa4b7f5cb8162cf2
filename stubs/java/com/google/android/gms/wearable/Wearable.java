// Stand-in for Google Play services' Wearable entry point (own code, written from the app's calls; never copied or recalled from the real library's source).
// API is only a token for GoogleApiClient.Builder.addApi; DataApi keeps the put items (see DataApi).
package com.google.android.gms.wearable;

public class Wearable {

    public static final Object API = new Object();

    public static final DataApi DataApi = new DataApi();

    private Wearable() {
    }
}
