// Stand-in for the watch data layer's DataApi (own code, written from the app's calls; never copied or recalled from the real library's source).
// A plain stand-in for the watch device: put items are kept, in order, in a list a run can read.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class DataApi {

    private final List<PutDataRequest> mPutItems = new ArrayList<>();

    DataApi() {
    }

    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
        mPutItems.add(request);
    }

    /** The items put so far, oldest first (the live list, so a run may clear it). */
    public List<PutDataRequest> getPutItems() {
        return mPutItems;
    }
}
