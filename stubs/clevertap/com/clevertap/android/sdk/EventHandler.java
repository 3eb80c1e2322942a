// Stand-in for CleverTap's EventHandler: keeps and logs the events it is given.
package com.clevertap.android.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EventHandler {

    private final Map<String, Integer> counts = new HashMap<>();

    public synchronized void push(String eventName, Map<String, Object> eventActions) {
        Integer count = counts.get(eventName);
        counts.put(eventName, count == null ? 1 : count + 1);
        Log.i("CleverTap", "event " + eventName + " " + eventActions);
    }

    /** How many times eventName was pushed, or -1 when never. */
    public synchronized int getCount(String eventName) {
        Integer count = counts.get(eventName);
        return count == null ? -1 : count;
    }
}
