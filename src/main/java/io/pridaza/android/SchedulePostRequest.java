/*
 * Sends one scheduled post to the server and shows the outcome. onCreate reads the caption, post
 * time, token, image file and account details from the intent extras and pushes the account
 * usernames to the CleverTap profile. It then posts a Runnable to the loading page, so the page's
 * size is known before the circular reveal is built and the upload starts. SendPOSTRequest uploads
 * a multipart form on a background thread and hands back true, false or null. On true the page
 * switches to its done state and the Done button returns RESULT_OK, on false the activity finishes
 * with result code 404, and null leaves the page unchanged.
 */
package io.pridaza.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;

import io.smooch.core.Smooch;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SchedulePostRequest extends AppCompatActivity {
    private String imagePath;
    private String token;
    private String imageExtension;
    private int numberOfAccounts;
    private String username;
    private boolean isPro;
    private int centerX;
    private int centerY;
    /**
     * Set on the background thread just before the call runs and read by onBackPressed on the main
     * thread to cancel it. It stays null until the request is built.
     */
    private Call httpCall;
    SharedPreferences preferences;
    private CleverTapAPI cleverTap;
    private Animator revealAnimator;
    private View loadingPage;
    private LinearLayout topLayout;
    private FrameLayout loadingPercentLayout;
    private LinearLayout checkMarkLayout;
    private TextView bottomTextView;
    private Button doneButton;
    private long postTime;
    private String caption;
    private String baseUrl;
    /**
     * Built once from baseUrl in onCreate, so later changes to baseUrl do not reach it.
     */
    private String scheduleUrl;
    /**
     * Time of the last accepted Done click in SystemClock.elapsedRealtime milliseconds. Starting
     * at 0 lets the first click through.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_post_request);
        baseUrl = getString(R.string.server_url);
        scheduleUrl = baseUrl + "/svc/posts/schedule";

        loadingPage = findViewById(R.id.scheduleLoadingPage);
        topLayout = (LinearLayout) findViewById(R.id.topTvs);
        loadingPercentLayout = (FrameLayout) findViewById(R.id.loadingPercent);
        checkMarkLayout = (LinearLayout) findViewById(R.id.checkMark2);
        bottomTextView = (TextView) findViewById(R.id.bottomTv);
        doneButton = (Button) findViewById(R.id.doneButton2);

        Bundle extras = getIntent().getExtras();
        // The extras bundle is used without a null check, so the caller must start this activity
        // with all eight extras. A missing long or int reads as 0, and a missing boolean reads as
        // false.
        token = extras.getString("token");
        postTime = extras.getLong("milliseconds");
        caption = extras.getString("caption");
        imageExtension = extras.getString("extension");
        imagePath = extras.getString("file");
        username = extras.getString("username");
        numberOfAccounts = extras.getInt("numberOfAccounts");
        isPro = extras.getBoolean("Pro");

        // Get global preferences reference on activity creation
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //CLever Tap SDK Initialisation
        try {
            cleverTap = CleverTapAPI.getInstance(SchedulePostRequest.this);
        } catch (CleverTapMetaDataNotFoundException e) {
            //handle Metadata Exception here
            Log.e("Schedule Post Request", "haven’t specified your CleverTapAccount ID and/or the Account Token in your AndroidManifest.xml");
        } catch (CleverTapPermissionsNotSatisfied cleverTapPermissionsNotSatisfied) {
            Log.e("Schedule Post Request", "haven’t requested the required permissions in your AndroidManifest.xml");
        }

        // Fetch all account usernames in an array list and push into clever tap
        ArrayList<String> usernames = new ArrayList<>();
        // Entries are read by index from Uname_0 up to numberOfAccounts minus one, and an index
        // with no stored name adds null to the list. cleverTap stays null when initialisation
        // threw above, so every use of it is guarded.
        for (int i = 0; i < numberOfAccounts; i++) {
            usernames.add(preferences.getString("Uname_" + i, null));
        }
        if (cleverTap != null) {
            cleverTap.profile.setMultiValuesForKey("usernames", usernames);
        }

        // Sending post request only after onCreate() method completely called
        loadingPage.post(new Runnable() {
            @Override
            public void run() {

                // Handle Animation if version is Lollipop or greater
                centerX = loadingPage.getWidth() / 2;
                centerY = loadingPage.getHeight() / 2;
                final float endRadius = (float) Math.hypot(centerX, centerY);

                // The animator exists only on Lollipop or later. The same version check guards
                // revealAnimator.start in handleSendResult, so on older versions the null field is
                // never used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    revealAnimator = ViewAnimationUtils.createCircularReveal(loadingPage, centerX, centerY, 0, endRadius);
                    revealAnimator.setDuration(500);
                    if (revealAnimator != null) {
                        revealAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                    }
                }

                // Sending post request only after onCreate() method completely called
                new SendPOSTRequest().execute(scheduleUrl);

            }

        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling makes the blocked execute call throw. sendPostRequest then returns null, so
        // handleSendResult changes nothing on a page that is closing.
        if (httpCall != null) {
            httpCall.cancel();
        }

        Intent returnCaptionIntent = new Intent(this, TimeFragment.class);
        setResult(RESULT_CANCELED, returnCaptionIntent);
        finish();
    }

    /**
     * Runs sendPostRequest on a worker thread with the schedule URL as its only parameter, then
     * calls handleSendResult on the main thread with the result.
     */
    public class SendPOSTRequest extends AsyncTask<String, String, Boolean> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return sendPostRequest(params);
        }

        // Returns true on success, false on failure and null when the call was cancelled
        protected Boolean sendPostRequest(String[] params) {
            Log.d("Schedule Post Request", "sendPostRequest is called");
            boolean isSuccessful = false;
            try {
                Log.d("Schedule Post Request", "check caption " + caption);
                Log.d("Schedule Post Request", "check time " + postTime);
                Log.d("Schedule Post Request", "check token present " + (token != null));
                Log.d("Schedule Post Request", "check image path " + new File(imagePath));
                // Each request gets its own client with a 20 second connect limit and a 35 second
                // read limit. A timeout surfaces as an IOException from execute.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(35, TimeUnit.SECONDS)
                        .build();
                // The media type follows the extension extra, so for example jpg gives image/jpg.
                MediaType mediaType = MediaType.parse("image/" + imageExtension);

                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("caption", caption)
                        .addFormDataPart("post_epoch", String.valueOf(postTime / 1000))
                        .addFormDataPart("token", token)
                        .addFormDataPart("file", "file.png", RequestBody.create(mediaType, new File(imagePath)))
                        .build();

                Request request = new Request.Builder()
                        .url(params[0])
                        .post(requestBody)
                        .build();
                httpCall = client.newCall(request);
                Response response = null;
                try {
                    response = httpCall.execute();
                } catch (IOException e) {
                    // A timeout or any other network failure returns false, which reports failure
                    // to the caller. A call that onBackPressed cancelled returns null, which
                    // leaves the finishing page as it is.
                    if (!httpCall.isCanceled()) {
                        Log.e("Schedule Post Request", "sendPostRequest Task: " + e);
                        e.printStackTrace();
                        return isSuccessful;
                    }
                    Log.e("Schedule Post Request", e.toString());
                    return null;
                }

                Log.d("Schedule Post Request", "response code: " + response.code());
                // string reads the whole body and closes it, so the body cannot be read again
                // below.
                Log.d("Schedule Post Request", "response body: " + response.body().string());
                if (!response.isSuccessful()) {
                    // A non-2xx status is turned into an IOException, so the outer catch returns
                    // false, the same as for a network failure.
                    throw new IOException("Unexpected code " + response);
                } else {
                    Log.i("Schedule Post Request", "sendPostRequest Task post request was sent");
                }
                isSuccessful = true;

            } catch (UnsupportedEncodingException e) {
                Log.e("Schedule Post Request", "unsupportedencoding exception");
                e.printStackTrace();
                return isSuccessful;

            } catch (MalformedURLException e) {
                Log.e("Schedule Post Request", "malformedurl exception");
                e.printStackTrace();
                return isSuccessful;

            } catch (IOException e) {
                Log.e("Schedule Post Request", "IO exception");
                e.printStackTrace();
                return isSuccessful;
            }

            return isSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean isSuccessfulPost) {
            handleSendResult(isSuccessfulPost);
        }

        /**
         * There are three outcomes. null does nothing. false finishes with result code 404, which
         * differs from both RESULT_OK and RESULT_CANCELED. true shows the done state and waits for
         * the Done button.
         */
        protected void handleSendResult(Boolean isSuccessfulPost) {
            super.onPostExecute(isSuccessfulPost);

            if (isSuccessfulPost != null) {
                if (!isSuccessfulPost) {
                    //If the request was not successful
                    Intent returnCaptionIntent = new Intent(SchedulePostRequest.this, TimeFragment.class);
                    setResult(404, returnCaptionIntent);
                    finish();
                } else {

                    // Smooch event trigger
                    Smooch.track("scheduled_post");
                    // Clever tap event trigger
                    HashMap<String, Object> props = new HashMap<String, Object>();
                    props.put("Number_Accounts", numberOfAccounts);
                    props.put("Is_Pro", isPro);
                    props.put("Username", username);
                    if (cleverTap != null) {
                        cleverTap.event.push("scheduled_post", props);
                    }
                    // The page switches from progress to done: the percent and bottom text hide,
                    // while the top text, check mark and Done button appear.
                    loadingPage.setBackgroundColor(Color.parseColor("#67C7B6"));
                    topLayout.setVisibility(View.VISIBLE);
                    loadingPercentLayout.setVisibility(View.GONE);
                    checkMarkLayout.setVisibility(View.VISIBLE);
                    bottomTextView.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);

                    // Ignore clicks within one second of the last one
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // For example, a click at 5600 ms after one accepted at 5000 ms is 600
                            // ms apart and is dropped. Only accepted clicks move lastClickTime.
                            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                return;
                            } else {
                                lastClickTime = SystemClock.elapsedRealtime();
                            }
                            Intent returnCaptionIntent = new Intent(SchedulePostRequest.this, TimeFragment.class);
                            setResult(RESULT_OK, returnCaptionIntent);
                            finish();
                        }
                    });
                    // Only reveal the animator after the request was successful
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        revealAnimator.start();
                    }
                }
            }
        }

    }
}
