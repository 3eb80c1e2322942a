/*
 * Lets the user pick a posting time, then either schedules a new post or sends an edit or
 * reschedule of an existing one. onCreateView reads account, token, time, caption and image
 * details from default SharedPreferences, and the mode flags from the host activity's intent. It
 * then wires three controls: back to the caption step, open the date/time picker, and save. Save
 * either runs SendEDITRequest against the edit or reschedule endpoint, or calls startScheduling,
 * which may verify the account first. onActivityResult routes each returned request code to
 * updating the time, continuing, or showing a dialog.
 */
package io.pridaza.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TimeFragment extends Fragment {

    private static final String TAG = "Time Fragment";
    private TextView timeView;
    private String imagePath;
    /**
     * Post time in epoch milliseconds. It is loaded from the DateInMili preference, replaced by a
     * picker result, and divided by 1000 for the edit form's post_epoch.
     */
    private long scheduledMillis;
    private String caption;
    private String extension;
    private String token;
    private boolean isPro;
    /**
     * verified decides whether saving must first go through VerifyAccountActivity. editFlag and
     * rescheduleFlag come from the host activity's intent and choose between scheduling, editing
     * and rescheduling.
     */
    boolean verified, editFlag, rescheduleFlag;
    private int postId, numberOfAccounts;
    private String username;
    String baseUrl;
    String editUrl;
    String rescheduleUrl;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    private CleverTapAPI cleverTap;

    /**
     * All three click listeners share this timestamp, so a tap on any of them within 1000 ms of
     * the last accepted tap on any other is ignored.
     */
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.time_fragment,container, false);
        // Both endpoint URLs are built on the server_url string resource.
        baseUrl = getString(R.string.server_url);
        editUrl = baseUrl+"/svc/posts/edit";
        rescheduleUrl = baseUrl+"/svc/posts/reschedule";

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefsEditor = prefs.edit();

        // The DisplayAcc index picks the active account slot (id_N, Uname_N), and accId then keys
        // the per-account is_Pro_ and verified_ flags. With no stored id the keys become
        // is_Pro_null and verified_null, so both flags fall back to false.
        String accId = prefs.getString("id_"+prefs.getInt("DisplayAcc", 0), null);
        numberOfAccounts = prefs.getInt("User_list_size",0);
        username = prefs.getString("Uname_"+prefs.getInt("DisplayAcc", 0), null);
        isPro = prefs.getBoolean("is_Pro_" + accId, false);
        verified = prefs.getBoolean("verified_" + accId, false);

        Log.d(TAG, "verified: " + verified);
        Log.d(TAG, "isPro: " + isPro);
        Log.d(TAG, "number of accounts: " + numberOfAccounts);
        Log.d(TAG, "username: " + username);
        editFlag = getActivity().getIntent().getBooleanExtra("EditFlag", false);
        rescheduleFlag = getActivity().getIntent().getBooleanExtra("RescheduleFlag", false);
        Log.d(TAG, "init/ editflag check: " + editFlag);
        Log.d(TAG, "init rescheduleflag check: " + rescheduleFlag);

        // If the SDK cannot start, cleverTap stays null. Every later use in this class checks for
        // null, so the screen still works without the analytics calls.
        try {
            cleverTap = CleverTapAPI.getInstance(getActivity().getApplicationContext());
        } catch (CleverTapMetaDataNotFoundException e) {
            Log.e(TAG, "haven’t specified your CleverTapAccount ID and/or the Account Token in your AndroidManifest.xml");
        } catch (CleverTapPermissionsNotSatisfied e) {
            Log.e(TAG, "haven’t requested the required permissions in your AndroidManifest.xml");
        }

        // Collects the stored names Uname_0 through Uname_{n-1}; a missing slot adds a null entry.
        ArrayList<String> usernames = new ArrayList<>();
        for(int i = 0; i < numberOfAccounts; i++){
            usernames.add(prefs.getString("Uname_"+i, null));
        }
        if (cleverTap != null) {
            cleverTap.profile.setMultiValuesForKey("usernames", usernames);
        }

        // Begun here once per view, but committed only when the caption control is tapped.
        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        LinearLayout switchToCaption = (LinearLayout) view.findViewById(R.id.switchToCaption);
        LinearLayout saveBtn = (LinearLayout) view.findViewById(R.id.saveBtn);
        timeView = (TextView) view.findViewById(R.id.setTimeView);

        token = prefs.getString("SavedDisplayToken", null);
        scheduledMillis = prefs.getLong("DateInMili", 0);
        caption = prefs.getString("caption", null);
        extension = prefs.getString("image_path_extn", null);

        // In edit mode the existing post's id is read for the request, and the stored time is
        // shown at once unless the post is being rescheduled. imagePath is loaded only for new
        // posts, so it stays null in edit mode.
        if (editFlag) {
            postId = prefs.getInt("post_id", 0);
            if (!rescheduleFlag) {
                // The quoted comma is a literal, so the text reads month/day/year, then 12-hour
                // time, the AM/PM marker and the time zone name.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy',' h:mm a z");
                String formattedDate = dateFormatter.format(new Date(scheduledMillis));
                timeView.setText(formattedDate);
            }
        } else {
            imagePath = prefs.getString("image_path", null);
        }

        Log.d(TAG, "inside setTimeView: " + timeView.getText().toString());
        // When this flag is set, the time read from DateInMili is shown again, even in the
        // reschedule case that left the field empty above.
        if (prefs.getBoolean("getSaveTimeFlag", false)) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy',' h:mm a z");
            String formattedDate = dateFormatter.format(new Date(scheduledMillis));
            timeView.setText(formattedDate);
        }

        if(switchToCaption != null) {
            switchToCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefsEditor = prefs.edit();
                    // Taps closer than one second to the last accepted tap return before
                    // mLastClickTime is updated, so a burst of taps is handled as a single tap.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // The flag is raised only when a time is already shown, so the saved time is
                    // restored on return only if one was chosen.
                    if (!prefs.getBoolean("getSaveTimeFlag", false) && timeView.getText().length() != 0) {
                        prefsEditor.putBoolean("getSaveTimeFlag", true);
                        prefsEditor.apply();
                    }
                    transaction.replace(R.id.FragmentContainer, new CaptionFragment());
                    transaction.commit();
                }
            });
        }

        if(timeView != null) {
            timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    Intent intent;
                    intent = new Intent(getActivity(), DateAndTimePicker.class);
                    // The picker gets editTime and editFlag only when a time is already shown; on
                    // a first pick neither extra is set.
                    if(timeView.getText().length() != 0){
                        intent.putExtra("editTime", true);
                        intent.putExtra("editFlag", editFlag);
                    }
                    Log.d(TAG, "time text view: " + timeView.getText());
                    // Request code 200 marks picker results in onActivityResult.
                    startActivityForResult(intent, 200);

                }
            });
        }

        if(saveBtn != null) {
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // An empty time field blocks saving: nothing is sent and no preference
                    // changes.
                    if(timeView.getText().length() == 0){
                        Toast.makeText(getContext(), "The post needs a time first", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        prefsEditor = prefs.edit();
                        // Both saved-step flags are reset to false before any request starts,
                        // whatever the request's outcome turns out to be.
                        prefsEditor.putBoolean("getSaveCaptionFlag", false);
                        prefsEditor.putBoolean("getSaveTimeFlag", false);
                        prefsEditor.apply();
                        Log.d(TAG, "savebtn editflag check: " + editFlag);
                        Log.d(TAG, "savebtn rescheduleflag check: " + rescheduleFlag);
                        // In edit mode rescheduleUrl or editUrl is picked, and both go through the
                        // same form request. New posts go to startScheduling instead.
                        if (editFlag) {
                            if (rescheduleFlag) {
                                new SendEDITRequest().execute(new String[]{rescheduleUrl});
                            } else {
                                new SendEDITRequest().execute(new String[]{editUrl});
                            }
                        } else {
                            startScheduling();
                        }
                    }
                }
            });
        }
        return view;
    }

    /**
     * Request code 5 sends the user through verification first. Its RESULT_OK in onActivityResult
     * builds the same SchedulePostRequest extras as the else branch here. Request code 4 results
     * lead to the image file's removal and the final outcome handling.
     */
    public void startScheduling(){
        if(!verified) {
            Intent intentAccountVerify = new Intent(getActivity(), VerifyAccountActivity.class);
            intentAccountVerify.putExtra("token", token);
            startActivityForResult(intentAccountVerify, 5);
        } else {
            //-- Sending image to server --//
            Intent intent = new Intent(getActivity(), SchedulePostRequest.class);
            Bundle extras = new Bundle();
            extras.putString("token", token);
            extras.putLong("milliseconds", scheduledMillis);
            extras.putString("caption", caption);
            extras.putString("extension", extension);
            extras.putString("file", imagePath);
            extras.putString("username", username);
            extras.putInt("numberOfAccounts", numberOfAccounts);
            extras.putBoolean("Pro", isPro);
            intent.putExtras(extras);
            startActivityForResult(intent, 4);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG + "->" + " Picker", "requestCode: " + requestCode);
        Log.d(TAG + "<-" + " Picker", "resultCode: " + resultCode);

        //-- Request from Date/Time Picker Activity --//
        if(requestCode == 200) {

            //-- Date/Time selected, result OK --//
            if(resultCode == Activity.RESULT_OK) {
                prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                Log.d(TAG, "RESULT_OK time text before: " + timeView.getText());
                // Only the on-screen text and scheduledMillis change here; nothing is written to
                // preferences, so the new time is held in this fragment until saved.
                long millis = data.getLongExtra("result", 0);
                SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy',' h:mm a z");
                String formattedDate = dateFormatter.format(new Date(millis));
                timeView.setText(formattedDate);
                scheduledMillis = millis;
                Log.d(TAG, "RESULT_OK time text after: " + timeView.getText());

            }

            // Result code 6 comes back from the picker. When errorText is present, a members-only
            // dialog is shown whose positive button opens SubscribeActivity; when it is absent,
            // only a Canceled toast appears.
            if(resultCode == 6) {
                if(data.getStringExtra("errorText") != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Oh No!");
                    builder.setMessage("Sorry only members can: "+data.getStringExtra("errorText"));
                    builder.setIcon(R.mipmap.pridaza_logo);
                    builder.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.setPositiveButton("Tell Me More", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(getActivity(), SubscribeActivity.class);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                }else{
                    Toast.makeText(getContext(), "Canceled", Toast.LENGTH_SHORT).show();
                }
            }

            if (resultCode == Activity.RESULT_CANCELED) {
                //-- Date/Time selection canceled, don't change anything --//
                Log.d(TAG, "RESULT_CANCELED");

            }
        }

        //-- Request from account verification --//
        if(requestCode == 5) {

            //-- Account verified, schedule the post --//
            if(resultCode == Activity.RESULT_OK) {
                // These extras must stay identical to the ones built in startScheduling's verified
                // branch, since both start the same request under code 4.
                Intent intent = new Intent(getActivity(), SchedulePostRequest.class);
                Bundle extras = new Bundle();
                extras.putString("token", token);
                extras.putLong("milliseconds", scheduledMillis);
                extras.putString("caption", caption);
                extras.putString("extension", extension);
                extras.putString("file", imagePath);
                extras.putString("username", username);
                extras.putInt("numberOfAccounts", numberOfAccounts);
                extras.putBoolean("Pro", isPro);
                intent.putExtras(extras);
                startActivityForResult(intent, 4);
            }

            if (resultCode == Activity.RESULT_CANCELED) {
                //-- Verification canceled or failed --//
                if(data != null) {
                    // loginAgain offers a login screen under request code 7. Any other failure
                    // that returns data shows a generic error, and a cancel with no data reports
                    // that the account is not verified.
                    if(data.getBooleanExtra("loginAgain", false)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Uh Oh!");
                        builder.setMessage("Something went wrong. Login information is needed again.");
                        builder.setIcon(R.mipmap.pridaza_logo);
                        builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(getActivity(), WebViewLogin.class);
                                intent.putExtra("FromScheduling", true);
                                startActivityForResult(intent, 7);
                            }
                        });
                        builder.show();
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Error");
                        builder.setMessage("Could not verify your account at this time. Please try again later.");
                        builder.setIcon(R.mipmap.pridaza_logo);
                        builder.setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Canceled");
                    builder.setMessage("Your account has not been fully verified.");
                    builder.setIcon(R.mipmap.pridaza_logo);
                    builder.setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }

            }

        }


        if(requestCode == 4) {
            // The image file is removed once the scheduling request returns, whatever its result.
            File fdelete = new File(imagePath);
            // A missing file is skipped without a message, and a failed delete is only logged.
            if (fdelete.exists()) {
                if (fdelete.delete()) {
                    Log.i(TAG, "file Deleted :" + imagePath);
                } else {
                    Log.i(TAG, "file not Deleted :" + imagePath);
                }
            }
            //-- Returned from SchedulePostRequest successfully, close --//
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(getActivity(), SchedulePostContainer.class);
                // The host activity finishes with RESULT_OK for its caller; the intent carries no
                // extras.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }

            if (resultCode == Activity.RESULT_CANCELED) {
                //-- Scheduling canceled --//
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Canceled");
                builder.setMessage("Your post has not been scheduled.");
                builder.setIcon(R.mipmap.pridaza_logo);
                builder.setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }

            //-- SchedulePostRequest reported a failure, show an error --//
            if(resultCode == 404) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Error");
                builder.setMessage("Could not schedule your post.");
                builder.setIcon(R.mipmap.pridaza_logo);
                builder.setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }

        //-- Returned from login --//
        if(requestCode == 7){
            // After a successful login the user must tap Save again; nothing is resent
            // automatically.
            if(resultCode == Activity.RESULT_OK){
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Great");
                builder.setMessage("You may now try to schedule your post again, hit the Save button.");
                builder.setIcon(R.mipmap.pridaza_logo);
                builder.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "OnResume is called");

    }


    /**
     * A raw AsyncTask: doInBackground receives the URL array passed to execute and returns a
     * Boolean, which onPostExecute passes to handleResult on the main thread. The fragment's
     * fields are read directly, so caption, token, scheduledMillis and postId are taken as they
     * are when the request is built.
     */
    public class SendEDITRequest extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Boolean) o);
        }

        protected Boolean sendRequest(String... params) {
            Log.i(TAG, "sendEditRequest is called");
            try {
                // Only the first URL in the array is used.
                URL url = new URL(params[0]);

                Log.d(TAG, "check caption " + caption);
                Log.d(TAG, "check time " + scheduledMillis);
                Log.d(TAG, "check token " + (token != null ? "[present]" : "null"));
                Log.d(TAG, "check post_id " + postId);


                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS).build();


                // post_epoch is in whole seconds because integer division drops the milliseconds.
                // For example, 1234567 ms is sent as 1234.
                FormBody formBody = new FormBody.Builder()
                        .add("caption", caption)
                        .add("post_epoch", String.valueOf(scheduledMillis/1000))
                        .add("token", token)
                        .add("post_id", String.valueOf(postId))
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                Response response;

                // An IOException from execute, such as hitting the 15 s connect or 25 s read
                // limit, returns false here. Other IOExceptions reach the outer catches, which
                // also end in false.
                try {
                    response = client.newCall(request).execute();
                }
                catch(IOException e){
                    Log.e(TAG, "sendEditRequest Task: socket timeout");
                    e.printStackTrace();
                    return false;
                }

                if (response == null) {
                    throw new IOException(" Response is empty ");
                }

                Log.i(TAG, "sendEditRequest post request was sent");
                Log.d(TAG, "Checking inside response: " + response.body().toString());
                // The body is closed without being parsed; success is judged only by isSuccessful,
                // which is true for a 2xx status.
                response.body().close();

                return response.isSuccessful();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Runs on the main thread, and either way the host activity finishes. On failure it
         * finishes with custom result code 10. On success it pushes an analytics event named by
         * rescheduleFlag, if cleverTap exists, then finishes with RESULT_OK.
         */
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);
            HashMap<String, Object> props;
            if (!result) {
                Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                getActivity().setResult(10, intent);
                getActivity().finish();
            } else {
                props = new HashMap<>();
                props.put("Number_Accounts", numberOfAccounts);
                props.put("Is_Pro", isPro);
                props.put("Username", username);

                Log.d(TAG, "rescheduleflag check for cleverTap: " + rescheduleFlag);
                if (cleverTap != null) {
                    if (rescheduleFlag) {
                        cleverTap.event.push("rescheduled_post", props);
                    } else {
                        cleverTap.event.push("Edited Post", props);
                    }
                }
                Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }
}
