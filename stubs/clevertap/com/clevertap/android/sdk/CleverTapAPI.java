// Stand-in for the CleverTap analytics SDK's CleverTapAPI: one instance whose profile and event handlers log what they are given.
package com.clevertap.android.sdk;

import android.content.Context;

import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;

public class CleverTapAPI {

    private static CleverTapAPI instance;

    public final ProfileHandler profile = new ProfileHandler();
    public final EventHandler event = new EventHandler();

    private CleverTapAPI() {
    }

    /**
     * Never throws the declared exceptions here, unlike CleverTap, which throws when its account
     * metadata or permissions are missing.
     */
    public static synchronized CleverTapAPI getInstance(Context context)
            throws CleverTapMetaDataNotFoundException, CleverTapPermissionsNotSatisfied {
        if (instance == null) instance = new CleverTapAPI();
        return instance;
    }
}
