// Stand-in for Crashlytics Answers' CustomEvent (own code, written from the app's calls; never copied or recalled from the real library's source).
// A named analytics event with string attributes, kept in the order they were put.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String mName;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        mName = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        mAttributes.put(key, value);
        return this;
    }

    public String getName() {
        return mName;
    }

    public Map<String, String> getCustomAttributes() {
        return mAttributes;
    }
}
