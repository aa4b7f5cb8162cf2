// Stand-in for the watch data layer's DataEventBuffer (own code, written from the app's calls; never copied or recalled from the real library's source).
// A plain list of data events, built from a list so a run can hand the service a change.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {

    private final List<DataEvent> mEvents;

    public DataEventBuffer(List<DataEvent> events) {
        mEvents = new ArrayList<>(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }
}
