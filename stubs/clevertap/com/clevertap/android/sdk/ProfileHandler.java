// Stand-in for CleverTap's ProfileHandler: keeps and logs the user profile values it is given.
package com.clevertap.android.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileHandler {

    private final Map<String, Object> values = new HashMap<>();

    public synchronized void setMultiValuesForKey(String key, ArrayList<String> values) {
        this.values.put(key, new ArrayList<>(values));
        Log.i("CleverTap", "profile " + key + " = " + values);
    }

    public synchronized Object getProperty(String name) {
        return values.get(name);
    }
}
