// Stand-in for the watch data layer's DataMapItem (own code, written from the app's calls; never copied or recalled from the real library's source).
// Gives the DataMap a DataItem carries.
package com.google.android.gms.wearable;

public class DataMapItem {

    private final DataMap mDataMap;

    private DataMapItem(DataMap dataMap) {
        mDataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item.mDataMap);
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
