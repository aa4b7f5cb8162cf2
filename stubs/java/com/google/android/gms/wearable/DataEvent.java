// Stand-in for the watch data layer's DataEvent (own code, written from the app's calls; never copied or recalled from the real library's source).
// One change of a data item; a run builds it to stand for the watch's side.
package com.google.android.gms.wearable;

public class DataEvent {

    public static final int TYPE_CHANGED = 1;

    private final int mType;
    private final DataItem mDataItem;

    public DataEvent(int type, DataItem dataItem) {
        mType = type;
        mDataItem = dataItem;
    }

    public int getType() {
        return mType;
    }

    public DataItem getDataItem() {
        return mDataItem;
    }
}
