// Stand-in for the watch data layer's DataItem (own code, written from the app's calls; never copied or recalled from the real library's source).
// A data item is its Uri ("wear://<node>/<path>") and the DataMap it carries; read the map with
// DataMapItem.fromDataItem(item).getDataMap().
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {

    private final Uri mUri;
    final DataMap mDataMap;

    public DataItem(Uri uri, DataMap dataMap) {
        mUri = uri;
        mDataMap = dataMap;
    }

    public Uri getUri() {
        return mUri;
    }
}
