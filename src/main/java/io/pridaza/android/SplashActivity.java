/*
 * Decides where the app goes on launch. onCreate first clears the image folder and resets the
 * per-account load flags. It then either opens onboarding on a first launch or starts
 * updateAccountData with the saved display token. That task fetches the account's user info on a
 * worker thread and stores the pro, valid and verified flags under keys ending in the returned
 * account id. It always moves on to ScheduleActivity, even when the fetch fails. isPro, isValid
 * and isVerified carry the parsed values from the worker thread to onUserInfoFetched.
 */
package io.pridaza.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    private Boolean isPro;
    private Boolean isValid;
    private Boolean isVerified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Splash", "OnCreate called");

        // retreive account and info
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String token = preferences.getString("SavedDisplayToken", null);

        // Delete any leftover images in the directory
        deleteFilesRecursively("/storage/emulated/0/DCIM/Scheduler/");

        resetAccountLoadFlags();

        // if this was the first time we launch the app, start from zero
        // check under the preferences DB if onboarding boolean is set, true is the default value
        if (preferences.getBoolean("onboarding", true)) {
            startActivity(new Intent(SplashActivity.this, OnboardingActivity.class));
            finish();
        } else {
            new updateAccountData().execute(token);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Get preferences DB reference
        preferencesEditor = preferences.edit();

        // The flag is cleared before recreate, so the recreated activity's onResume sees false and
        // does not recreate again. recreate reruns onCreate, and with it the whole launch routine.
        if (preferences.getBoolean("PermissionsCheck", false)) {
            preferencesEditor.putBoolean("PermissionsCheck", false);
            preferencesEditor.apply();
            this.recreate();
        }
    }

    // Reset the per-account load flags and mark the displayed account's lists for loading
    public void resetAccountLoadFlags() {
        // User_list_size gives how many id_ entries to visit, and with 0 no acc_load_ flag is
        // written. A missing id is concatenated as the text null, so its key becomes
        // acc_load_null. The same holds for getLists_ when DisplayAcc points at no stored id.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        preferencesEditor = preferences.edit();
        int numberOfAccounts = preferences.getInt("User_list_size", 0);
        // Reset the load flag of every account
        for (int i = 0; i < numberOfAccounts; i++) {
            String accountId = preferences.getString("id_" + i, null);
            preferencesEditor.putBoolean("acc_load_" + accountId, false);
        }
        // Reset the lists boolean flag
        int currentAcc = preferences.getInt("DisplayAcc", 0);
        String currentId = preferences.getString("id_" + currentAcc, null);
        preferencesEditor.putBoolean("getLists_" + currentId, true);
        // All writes go through one editor and a single apply, so they are stored together.
        preferencesEditor.apply();
    }


    //Privates
    private void deleteFilesRecursively(String path) {
        // listFiles returns null when the path is not a readable directory, which covers a folder
        // that does not exist yet.
        File parentDir = new File(path);
        File[] files = parentDir.listFiles();
        if (files == null) {
            Log.i("Splash", "no files to delete");
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A subdirectory is emptied first because File.delete removes only empty
                // directories. The log line follows every attempt, whatever delete returned.
                deleteFilesRecursively(file.toString());
            }
            file.delete();
            Log.i("Splash", "file Deleted :" + file);
        }
    }

    public class updateAccountData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchUserInfo(params);
        }

        @Override
        protected void onPostExecute(String userId) {
            onUserInfoFetched(userId);
        }

        /**
         * Returns the account id on success and null on any failure: a network error, a non-2xx
         * status, or a response missing one of the expected JSON fields.
         */
        protected String fetchUserInfo(String[] params) {
            String current_id = null;
            String displayToken = params[0];
            URL userInfoUrl = null;
            try {
                // Build the user info request
                userInfoUrl = new URL(getString(R.string.server_url) + "/svc/user_info?access_token=" + displayToken);
                // Adding timeout
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(userInfoUrl)
                        .build();
                Response instaResponse = null;
                try {
                    instaResponse = okHttpClient.newCall(request).execute();
                } catch (IOException e) {
                    Log.e("Splash", "updateAccountData Task: socket timeout");
                    e.printStackTrace();
                    return current_id;
                }
                if (instaResponse == null) {
                    throw new IOException(" Response is empty ");
                }
                Log.i("Splash", "getting data");
                if (instaResponse.isSuccessful()) {
                    Log.d("Splash", "Response is Successful!!");
                    String resp = instaResponse.body().string();
                    Log.d("Splash", "Checking inside response: " + resp);
                    JSONObject jsonResponse = new JSONObject(resp);
                    // If the response was successful
                    JSONObject data = jsonResponse.getJSONObject("response");
                    JSONObject dataInfo = data.getJSONObject("info");
                    isPro = data.getBoolean("isPro");
                    isValid = data.getBoolean("valid");
                    isVerified = data.getBoolean("verified");
                    // id is read last, so a non-null result means isPro, isValid and isVerified
                    // were all set. onUserInfoFetched relies on this when it unboxes them.
                    current_id = dataInfo.getString("id");
                } else {
                    // The body of a failed response is closed without being read, and the method
                    // returns null.
                    instaResponse.body().close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return current_id;
        }

        //For UI
        protected void onUserInfoFetched(String current_id) {
            super.onPostExecute(current_id);
            // get preferences
            preferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this.getApplicationContext());
            preferencesEditor = preferences.edit();
            // If the user info was found, save the account flags in to the preferences
            if (current_id != null) {
                Log.d("Splash", "isPro boolean check: " + String.valueOf(isPro));
                Log.d("Splash", "valid boolean check: " + String.valueOf(isValid));
                Log.d("Splash", "verified boolean check: " + String.valueOf(isVerified));
                preferencesEditor.putBoolean("is_Pro_" + current_id, isPro);
                preferencesEditor.putBoolean("valid_" + current_id, isValid);
                preferencesEditor.putBoolean("verified_" + current_id, isVerified);
                preferencesEditor.apply();
            }
            Intent i = new Intent(SplashActivity.this, ScheduleActivity.class);
            startActivity(i);
            finish();
        }
    }
}
