/*
 * Stores the chosen image path and its extension in default prefs, then shows CaptionFragment the
 * first time the activity is created.
 */
package io.pridaza.android;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the caption and time steps in FragmentContainer, starting with CaptionFragment. The
 * fragments read EditFlag and RescheduleFlag from this activity's intent, and the image from the
 * prefs stored here. Back finishes with RESULT_CANCELED.
 */
public class CaptionAndTime extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caption_and_time);
        String imagePath = getIntent().getStringExtra("ImagePath");
        // The extension is the text after the last dot, so "photo.jpg" gives "jpg". With no dot,
        // lastIndexOf gives -1 and the whole path is kept. The ImagePath extra must be present,
        // because substring is called on it.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("image_path", imagePath)
                .putString("image_path_extn", imagePath.substring(imagePath.lastIndexOf('.') + 1))
                .apply();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.FragmentContainer, new CaptionFragment()).commit();
        }
    }
}
