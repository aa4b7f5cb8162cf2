// Stand-in for the watch data layer's DataMap (own code, written from the app's calls; never copied or recalled from the real library's source).
// A plain key/value map holding the strings and doubles the app puts and reads.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {

    private final Map<String, Object> mValues = new HashMap<>();

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    /** The string under key, or null when there is none. */
    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void putDouble(String key, double value) {
        mValues.put(key, value);
    }

    /** The double under key, or 0 when there is none. */
    public double getDouble(String key) {
        Object value = mValues.get(key);
        return value instanceof Double ? (Double) value : 0d;
    }
}
