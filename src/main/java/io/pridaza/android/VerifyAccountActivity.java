/*
 * Runs a two-step account verification against the server and reports the outcome to its caller
 * through setResult. onCreate plays a short gif sequence and posts the token from the intent to
 * the verify endpoint; once the server accepts it, a Handler polls the poll endpoint every 5
 * seconds. Each poll becomes a status string that either keeps polling, finishes with RESULT_OK,
 * finishes as canceled with a loginAgain extra, or asks the user to confirm in the Instagram app.
 * The openedInsta preference links that dialog to onResume, which sends a fresh verify request
 * when the user comes back. Back press and onDestroy stop the polling.
 */
package io.pridaza.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class VerifyAccountActivity extends AppCompatActivity {
    private int[] gifResIds;
    private GifImageView gifView;
    private String token;
    private Handler handler;
    private Runnable pollRunnable;
    private String baseUrl;
    private String verifyUrl;
    private String pollUrl;
    /**
     * Id of the last verification result acted on; the starting value of -1 lets the first id the
     * server returns count as new.
     */
    private int verifyId = -1;
    /**
     * Number of 403 poll answers tolerated before loginAgain; it is never reset, so every verify
     * round on this screen draws on the same budget.
     */
    private int pollCounter = 5;
    /**
     * Kept so onBackPressed can cancel the call in flight; each new task overwrites it with its
     * own call.
     */
    private Call verifyCall;
    private Call pollCall;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_account);
        baseUrl = getString(R.string.server_url);
        verifyUrl = baseUrl + "/svc/user/verify";
        pollUrl = baseUrl + "/svc/user/verify/poll";
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        token = getIntent().getStringExtra("token");
        Log.d("Verify", "check token extra: " + token);
        // set gifs resource ids
        gifResIds = new int[]{R.raw.verification4, R.raw.verification2_g};
        // resolve gifImageView from xml
        gifView = (GifImageView) findViewById(R.id.verifyView);
        // start with first gif, which will move to second, when first is done
        gifView.setImageResource(gifResIds[0]);
        // animations Listener
        GifDrawable verifyDraw = (GifDrawable) gifView.getDrawable();
        verifyDraw.addAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationCompleted(int loopNumber) {
                gifView.setImageResource(gifResIds[1]);
            }
        });
        // start the user verification request
        new userVerificationRequest().execute(verifyUrl);
    }

    /**
     * The dialog has only a positive button; openedInsta is written before leaving so that
     * onResume can tell this return apart from any other resume.
     */
    private void showInstagramDialog() {
        // get prefs, just to make sure it's available
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Verification");
        builder.setMessage("Instagram is preventing us from verifying you, open your account on the Instagram app and accept the request. When you do, come back here to continue verification");
        builder.setPositiveButton("Open Instagram", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // save openedInsta variable in prefs
                prefsEditor.putBoolean("openedInsta", true);
                prefsEditor.apply();
                PackageManager pm = getApplicationContext().getPackageManager();
                // getLaunchIntentForPackage returns null when the app is not installed, which
                // sends the user to the store page through the market: URI instead.
                Intent app = pm.getLaunchIntentForPackage("com.instagram.android");
                // if we have instagram, open it, if we don't open the app store
                if (app != null) {
                    // NEW_TASK is needed because the application context, not the activity, starts
                    // these intents.
                    app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(app);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=com.instagram.android"));
                    getApplicationContext().startActivity(intent);
                }
            }
        });

        builder.show();
    }

    /**
     * The result intent only names TimeFragment and carries no extras.
     */
    private void finishWithSuccess() {
        Intent intent = new Intent(this, TimeFragment.class);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        // check if Instagram was opened from the dialog, to avoid unnecessary requests
        if (prefs.getBoolean("openedInsta", false)) {
            prefsEditor.putBoolean("openedInsta", false); // turn bool back to false
            prefsEditor.apply();
            // if we are back from instagram we need to upload another user verification request
            new userVerificationRequest().execute(verifyUrl);
        }
    }

    // if back button is pressed here, stop isn't enough, you need to kill
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling makes a blocked execute throw; both tasks then return null and their
        // onPostExecute does nothing.
        if (verifyCall != null) {
            verifyCall.cancel();
        }
        if (pollCall != null) {
            pollCall.cancel();
        }
        // if handler is still going, stop it
        if (handler != null) {
            // handler stays null until a verify request has been accepted.
            handler.removeCallbacks(pollRunnable);
        }
        setResult(RESULT_CANCELED, new Intent(this, TimeFragment.class));
        finish();
    }

    // A destroyed screen, left by any way, stops polling too
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing the runnable is enough to stop polling, because the next poll is only
            // posted from inside run.
            handler.removeCallbacks(pollRunnable);
        }
    }

    /**
     * The result is true when the server accepted the request, and false on timeout, any other
     * network failure, rejection or an unreadable body. It is null when onBackPressed cancelled
     * the call. onPostExecute ignores null, so the finishing screen stays as it is.
     */
    public class userVerificationRequest extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... uri) {
            Boolean verifyCheck;
            try {
                String verifyUrl = uri[0];
                URL userVerify = new URL(verifyUrl);
                // A connect slower than 15 s or a read wait over 25 s ends in an IOException,
                // which the inner catch turns into false unless the call was cancelled.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS)
                        .build();
                FormBody postBody = new FormBody.Builder()
                        .add("token", token)
                        .build();
                Request verifyRequest = new Request.Builder()
                        .url(userVerify)
                        .post(postBody)
                        .build();
                // Stored before execute so onBackPressed can cancel it while this thread blocks.
                verifyCall = client.newCall(verifyRequest);
                // call client, WILL THROW SocketTimeoutException, CATCH IT!
                Response userVerifyResponse;

                try {
                    // This is separate from the outer catch so a failure (false, finish as
                    // canceled) can be told apart from a cancelled call (null, nothing happens).
                    userVerifyResponse = verifyCall.execute();
                } catch (IOException e2) {
                    if (!verifyCall.isCanceled()) {
                        Log.e("Verify", "Verification Task: " + e2);
                        e2.printStackTrace();
                        return false;
                    } else {
                        Log.e("Verify", e2.toString());
                        Log.i("Verify", "canceled call");
                        return null;
                    }

                }
                if (userVerifyResponse != null) {
                    Log.i("Verify", "userVerify request was sent");
                    Log.d("Verify", "verifyuser response: " + userVerifyResponse.toString());
                    // The body is parsed before isSuccessful is checked, so an error response with
                    // a non-JSON body ends in JSONException and false.
                    String verifyJSON = userVerifyResponse.body().string();
                    Log.d("Verify", "verifyuser response body: " + verifyJSON);
                    JSONObject userVerifyStatus = new JSONObject(verifyJSON);
                    // Both the HTTP code and the JSON status field must signal success for true;
                    // anything else gives false.
                    if (userVerifyResponse.isSuccessful() && userVerifyStatus.getInt("status") == 200) {
                        userVerifyResponse.body().close();
                        verifyCheck = true;
                    } else {
                        verifyCheck = false;
                    }
                } else {
                    throw new IOException(" Response is empty ");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                verifyCheck = false;
            } catch (IOException e1) {
                e1.printStackTrace();
                verifyCheck = false;
            } catch (JSONException e3) {
                e3.printStackTrace();
                verifyCheck = false;
            }

            return verifyCheck;
        }


        protected void onPostExecute(Boolean verifyCheck) {
            super.onPostExecute(verifyCheck);
            // make sure that response was received, not canceled
            if (verifyCheck != null) {
                // request accepted: poll the server every 5 seconds for the verification result
                if (verifyCheck) {
                    // onPostExecute runs on the main thread, so this Handler posts there; the
                    // first poll also waits 5 s.
                    handler = new Handler();
                    pollRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // execute polling task
                            new verifyPoll().execute(pollUrl);
                            // The next poll is posted when this one starts, so the schedule does
                            // not wait for the previous poll's result.
                            handler.postDelayed(this, 5000);
                        }
                    };
                    handler.postDelayed(pollRunnable, 5000);
                }
                // request failed: return to TimeFragment as canceled
                else {
                    Intent intent = new Intent(VerifyAccountActivity.this, TimeFragment.class);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }
        }
    }


    /**
     * Turns one poll into a status string: the server's msg when verify_id is new, continue for a
     * repeated id or a tolerated 403, loginAgain once the 403 budget is spent, error for timeouts,
     * HTTP failures or bad JSON, and null for any other call failure, a cancel included.
     */
    public class verifyPoll extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... uri) {
            String verifyStatus = "";
            try {
                // The token is sent as a query parameter because this request is a GET.
                String pollUrl = uri[0] + "?token=" + token;
                URL statusPoll = new URL(pollUrl);
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS)
                        .build();
                Request pollRequest = new Request.Builder()
                        .url(statusPoll)
                        .build();
                pollCall = client.newCall(pollRequest);
                // call client, WILL THROW SocketTimeoutException, CATCH IT!
                Response pollResponse;
                try {
                    pollResponse = pollCall.execute();
                } catch (IOException e3) {
                    // Only a timeout ends the screen as an error; any other IOException, a cancel
                    // included, gives null, which onPostExecute ignores.
                    if (e3 instanceof SocketTimeoutException) {
                        Log.e("Verify", "VerifiyPoll Task: socket timeout");
                        e3.printStackTrace();
                        verifyStatus = "error";
                        return verifyStatus;
                    } else {
                        Log.e("Verify", e3.toString());
                        return null;
                    }
                }

                if (pollResponse != null) {
                    Log.i("Verify", "verifyPoll request was sent");
                    Log.d("Verify", "response code: " + pollResponse.code());
                    if (pollResponse.isSuccessful()) {
                        String pollJSON = pollResponse.body().string();
                        Log.d("Verify", "response: " + pollResponse.toString());
                        Log.d("Verify", "response message: " + pollResponse.message());
                        Log.d("Verify", "inside response: " + pollJSON);
                        JSONObject pollJSONObject = new JSONObject(pollJSON);
                        // on status 403 keep polling a limited number of times, then ask to login again
                        if (pollJSONObject.get("status") != null && pollJSONObject.getInt("status") == 403) {
                            Log.d("Verify", "status 403 is found");
                            pollResponse.body().close();
                            if (pollCounter > 0) {
                                pollCounter--;
                                Log.d("Verify", "counter after check: " + pollCounter);
                                verifyStatus = "continue";
                            } else {
                                // counter is at zero, the user has to login again
                                verifyStatus = "loginAgain";
                            }
                        } else {
                            // in case we didn't need to show login again, proceed to getting response
                            JSONObject pollResult = pollJSONObject.getJSONObject("response");
                            int newVerifyId = pollResult.getInt("verify_id");
                            verifyStatus = pollResult.getString("msg");
                            Log.d("Verify", "response verify id: " + newVerifyId);
                            Log.d("Verify", "global verify id: " + verifyId);
                            // Example: verifyId -1 and a reply with id 7 and msg false: verifyId
                            // becomes 7 and false is returned; a later poll still reporting id 7
                            // gives continue, so each id's msg is acted on only once.
                            if (newVerifyId != verifyId) {
                                verifyId = newVerifyId;
                                pollResponse.body().close();
                            } else {
                                pollResponse.body().close();
                                verifyStatus = "continue";
                            }
                        }
                    } else {
                        verifyStatus = "error";
                        pollResponse.body().close();
                    }
                } else {
                    throw new IOException(" Response is empty ");
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                verifyStatus = "error";
            } catch (IOException e1) {
                e1.printStackTrace();
                verifyStatus = "error";
            } catch (JSONException e2) {
                e2.printStackTrace();
                verifyStatus = "error";
            }
            return verifyStatus;
        }

        @Override
        protected void onPostExecute(String verifyCheck) {
            super.onPostExecute(verifyCheck);
            // the call was canceled, nothing to handle
            if (verifyCheck == null) {
                return;
            }
            // Only these four strings are handled; continue and any other msg value leave the
            // runnable scheduled, so polling goes on.
            switch (verifyCheck) {
                case "true":
                    handler.removeCallbacks(pollRunnable);
                    // verified, return success
                    finishWithSuccess();
                    break;
                case "loginAgain":
                    handler.removeCallbacks(pollRunnable);
                    Intent intentLoginAgain = new Intent(VerifyAccountActivity.this, TimeFragment.class);
                    // use boolean "loginAgain" in case we need to relogin
                    intentLoginAgain.putExtra("loginAgain", true);
                    setResult(RESULT_CANCELED, intentLoginAgain);
                    finish();
                    break;
                case "error":
                    Log.d("Verify", "error case");
                    handler.removeCallbacks(pollRunnable);
                    Intent intentError = new Intent(VerifyAccountActivity.this, TimeFragment.class);
                    intentError.putExtra("loginAgain", false);
                    setResult(RESULT_CANCELED, intentError);
                    finish();
                    break;
                case "false":
                    // Polling stops while the dialog is up; onResume starts a new cycle with a
                    // fresh verify request once the user returns from Instagram.
                    handler.removeCallbacks(pollRunnable);
                    // show instagram dialog to allow user to go into instagram and
                    // manually verify this request.
                    showInstagramDialog();
                    break;
            }
        }
    }
}
