// Stand-in for CleverTap's EventHandler: logs the events it is given.
package com.clevertap.android.sdk;

import android.util.Log;

import java.util.Map;

public class EventHandler {

    public void push(String eventName, Map<String, Object> eventActions) {
        Log.i("CleverTap", "event " + eventName + " " + eventActions);
    }
}
