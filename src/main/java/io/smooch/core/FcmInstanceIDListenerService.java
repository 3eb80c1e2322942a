/*
 * Reacts to Firebase instance-ID token refreshes by reading the new token and, when settings
 * exist, push is enabled and an app id is set, handing it to Smooch.setPushToken on a Handler tied
 * to the thread that created this service.
 */
package io.smooch.core;

import android.os.Handler;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import io.smooch.core.util.StringUtils;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {

    private final String tag = "InstanceIDService";

    private final Handler handler = new Handler();

    @Override
    public void onTokenRefresh() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        final Settings settings = Smooch.getSettings();

        Log.d(tag, "Refreshed token");

        if (settings != null && settings.isPushEnabled() && !StringUtils.isEmpty(Smooch.getAppId())) {
            // The token is read once above and captured by this Runnable, so the posted call uses
            // that value even if it is delivered later.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Smooch.setPushToken(token);
                }
            });
        }
    }
}
