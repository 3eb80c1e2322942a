/*
 * Shows a caption editor that is prefilled from default shared preferences. When either of two tap
 * targets is pressed, it writes the text back under "caption", sets "getSaveCaptionFlag" to true
 * and replaces the contents of R.id.FragmentContainer with a TimeFragment. CardViewAdapter writes
 * the same two keys before it opens a post for editing or rescheduling, so that post's caption
 * appears in the box. Both listeners share one debounce timestamp and one transaction, which is
 * begun when the view is created.
 */
package io.pridaza.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptionFragment extends Fragment {

    private EditText captionBox;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    /**
     * Elapsed-realtime stamp of the last accepted tap, shared by both listeners. A tap at 5000 ms
     * followed by a tap on either target at 5600 ms is ignored (600 < 1000), while a tap at 6100
     * ms is accepted. Ignored taps do not move the stamp.
     */
    private long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View captionView = inflater.inflate(R.layout.caption_fragment, container, false);

        // The transaction is created once, here, and is committed later by whichever listener
        // accepts a tap. It is not created for each click.
        final FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        //Switching between CaptionFragement and Time Fragement
        LinearLayout switchToTime = (LinearLayout) captionView.findViewById(R.id.switchToTime);
        LinearLayout nextBtn = (LinearLayout) captionView.findViewById(R.id.nextBtn);

        captionBox = (EditText) captionView.findViewById(R.id.editText);

        //Restoring a previously saved caption
        if (preferences.getBoolean("getSaveCaptionFlag", false)) {
            captionBox.setText(preferences.getString("caption", null));
        }

        Log.d("Caption Fragment", "captionBox" + captionBox.getText());
        Log.d("Caption Fragment", "caption box string" + captionBox.getText().toString());

        if (switchToTime != null) {
            switchToTime.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap less than one second after the last accepted one falls into
                            // this empty branch and does nothing.
                            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                ;
                            } else {
                                lastClickTime = SystemClock.elapsedRealtime();

                                //saving string caption for later use
                                editor = preferences.edit();

                                // A null Editable is stored as an empty string, so the key holds a
                                // String after every save.
                                if (captionBox.getText() == null) {
                                    editor.putString("caption", "");
                                } else {
                                    editor.putString("caption", captionBox.getText().toString());
                                }

                                // After this step the flag is true whether or not it was before,
                                // which turns on the restore in onCreateView the next time the
                                // view is built.
                                if (!preferences.getBoolean("getSaveCaptionFlag", false)) {
                                    editor.putBoolean("getSaveCaptionFlag", true);
                                }

                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so a fragment created right afterwards
                                // already sees the new caption.
                                editor.apply();

                                Log.d("Caption Fragment", "time tab saved caption: " + captionBox.getText().toString());

                                //Switching between CaptionFragement and Time Fragement
                                trans.replace(R.id.FragmentContainer, new TimeFragment());
                                trans.commit();
                            }
                        }
                    }
            );
        }
        // Runs the same debounce, save and switch sequence as the other target; only the log text
        // differs.
        if (nextBtn != null) {
            nextBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                ;
                            } else {
                                lastClickTime = SystemClock.elapsedRealtime();

                                //saving string caption for later use
                                editor = preferences.edit();

                                if (captionBox.getText() == null) {
                                    editor.putString("caption", "");
                                } else {
                                    editor.putString("caption", captionBox.getText().toString());
                                }

                                if (!preferences.getBoolean("getSaveCaptionFlag", false)) {
                                    editor.putBoolean("getSaveCaptionFlag", true);
                                }

                                editor.apply();

                                Log.d("Caption Fragment", "nextbtn saved caption: " + captionBox.getText().toString());

                                //Switching between CaptionFragement and Time Fragement
                                trans.replace(R.id.FragmentContainer, new TimeFragment());
                                trans.commit();
                            }
                        }
                    }
            );
        }
        return captionView;
    }

}
