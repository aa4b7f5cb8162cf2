// Stand-in for the watch data layer's PutDataRequest (own code, written from the app's calls; never copied or recalled from the real library's source).
// The data item the phone puts: Uri "wear://<LOCAL_NODE>/<path>" and its DataMap. As a DataItem, a run reads
// it with getUri().getPath() and DataMapItem.fromDataItem(request).getDataMap().
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest extends DataItem {

    /** Node name of this (the phone's) side in the Uris of put items. */
    public static final String LOCAL_NODE = "local";

    PutDataRequest(String path, DataMap dataMap) {
        super(new Uri.Builder().scheme("wear").authority(LOCAL_NODE).path(path).build(), dataMap);
    }
}
