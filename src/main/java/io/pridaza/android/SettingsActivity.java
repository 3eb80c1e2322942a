/*
 * Shows the displayed account's name and profile picture on the settings screen and places
 * GeneralFragment in the settings container. The account is chosen by the DisplayAcc index, which
 * selects which numbered preference keys are read.
 */
package io.pridaza.android;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.pridaza.android.customFonts.NunitoLight;

public class SettingsActivity extends AppCompatActivity {

    ImageView profilePicture;
    TextView profileName;
    NunitoLight versionLabel;
    SharedPreferences preferences;

    // Lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored index the first account is shown, so index 0 reads picture_0 and Uname_0.
        // A missing key gives null, which leaves the name empty.
        final int displayAcc = preferences.getInt("DisplayAcc", 0);
        String pictureUrl =preferences.getString("picture_" + displayAcc, null);
        String username=preferences.getString("Uname_" + displayAcc, null);
        versionLabel = (NunitoLight) findViewById(R.id.version);
        versionLabel.setText("Beta 0.5.6");

        profilePicture = (ImageView) findViewById(R.id.profilePicture);
        profileName = (TextView) findViewById(R.id.profileName);

        if(profileName != null) {
            profileName.setText(username);
        }

        // All four listener callbacks are empty, so loading outcomes change nothing else on this
        // screen.
        ImageLoader.getInstance().displayImage(pictureUrl,profilePicture,new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        // Injecting GeneralFragment into the correct Layout
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.SettingsFragmentContainer, new GeneralFragment());
        fragmentTransaction.commit();
    }

}
