// Stand-in for Crashlytics Answers (own code, written from the app's calls; never copied or recalled from the real library's source).
// A plain analytics stand-in: nothing is sent anywhere; logged events are kept in a list a run can read.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final Answers sInstance = new Answers();

    private final List<CustomEvent> mEvents = new ArrayList<>();

    private Answers() {
    }

    public static Answers getInstance() {
        return sInstance;
    }

    public void logCustom(CustomEvent event) {
        mEvents.add(event);
    }

    /** The events logged so far, oldest first (the live list, so a run may clear it). */
    public List<CustomEvent> getEvents() {
        return mEvents;
    }
}
