/*
 * Runs once per process before any activity and sets up the image loader singleton, Parse and the
 * chat SDK against one server_url.
 */
package io.pridaza.android;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

import io.smooch.core.Settings;
import io.smooch.core.Smooch;

/**
 * The app's start: initializes the image loader, Parse and the chat SDK before any activity.
 */
public class PridazaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String serverUrl = getString(R.string.server_url);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Parse is reached under "/parse/" of the same server.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(serverUrl + "/parse/")
                .build());
        Settings smoochSettings = new Settings(getString(R.string.smooch_app_id));
        // The chat SDK gets the bare server URL, which its Settings uses in place of every API
        // host.
        smoochSettings.setServerUrl(serverUrl);
        Smooch.init(this, smoochSettings);
    }
}
