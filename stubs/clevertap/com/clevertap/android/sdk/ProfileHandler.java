// Stand-in for CleverTap's ProfileHandler: logs the user profile values it is given.
package com.clevertap.android.sdk;

import android.util.Log;

import java.util.ArrayList;

public class ProfileHandler {

    public void setMultiValuesForKey(String key, ArrayList<String> values) {
        Log.i("CleverTap", "profile " + key + " = " + values);
    }
}
