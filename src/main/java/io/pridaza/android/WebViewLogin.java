/*
 * Runs the browser login and turns the callback URL into a stored account. The first URL that
 * starts with the callback address yields the token. StoreAccount then fetches that account's
 * profile off the main thread, and saveAccount writes it into the numbered prefs entries before
 * the activity returns. tokenTaken is cleared again after a failed fetch, so the reloaded login
 * page can try once more.
 */
package io.pridaza.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.parse.ParsePush;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's login page in a WebView. The page sends the WebView to server_url +
 * "/auth/callback#access_token=<token>"; the account of that token is then stored in the indexed
 * prefs lists that UserInflateAdapter reads, and the activity finishes with RESULT_OK and the
 * token in extra "token". Back finishes with RESULT_CANCELED. TimeFragment's re-login (extra
 * FromScheduling) takes the same path.
 */
public class WebViewLogin extends AppCompatActivity {

    private String serverUrl;
    private WebView webView;
    /**
     * Set by the first callback URL and cleared only after a failed fetch. It keeps the two
     * WebViewClient callbacks from starting a second StoreAccount.
     */
    private boolean tokenTaken = false;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverUrl = getString(R.string.server_url);
        webView = new WebView(this);
        setContentView(webView);
        // The redirect may reach either callback, depending on how the page was posted.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the callback address itself.
                return takeToken(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                takeToken(url);
            }
        });
        webView.loadUrl(serverUrl + "/login");
    }

    /**
     * true when url is the redirect address; its token is then fetched once.
     */
    private boolean takeToken(String url) {
        if (!url.startsWith(serverUrl + "/auth/callback")) {
            return false;
        }
        if (!tokenTaken) {
            tokenTaken = true;
            // Everything after the first "access_token=" is the token. For serverUrl +
            // "/auth/callback#access_token=abc", the fetch gets "abc".
            new StoreAccount().execute(url.substring(url.indexOf("access_token=") + "access_token=".length()));
        }
        return true;
    }

    /**
     * Fetches the token's account from /svc/user_info. The result is {token, id, username, full
     * name, picture}, or null on any failure.
     */
    private class StoreAccount extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {
            try {
                // A new client is built for each fetch, with 15 s to connect and 25 s to read. A
                // timeout surfaces as an IOException and ends in null.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(serverUrl + "/svc/user_info?access_token=" + params[0])
                        .build();
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    // The body is not read on this path, so the response is closed here.
                    response.close();
                    return null;
                }
                // The profile is nested under response.info. A missing key throws JSONException,
                // which also gives null.
                JSONObject info = new JSONObject(response.body().string()).getJSONObject("response").getJSONObject("info");
                // The order matters: onPostExecute unpacks positions 0 to 4 into saveAccount's
                // token, id, username, full name and picture.
                return new String[]{params[0], info.getString("id"), info.getString("username"),
                        info.getString("full_name"), info.getString("profile_picture")};
            } catch (IOException | JSONException e) {
                Log.e("WebViewLogin", "user info failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] account) {
            if (account == null) {
                Toast.makeText(WebViewLogin.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                // Clearing the flag and reloading the login page lets the user log in again and
                // reach the callback afresh.
                tokenTaken = false;
                webView.loadUrl(serverUrl + "/login");
                return;
            }
            saveAccount(account[0], account[1], account[2], account[3], account[4]);
            // Only the token goes in the result; the rest of the account stays in prefs.
            setResult(RESULT_OK, new Intent().putExtra("token", account[0]));
            finish();
        }
    }

    /**
     * An id already stored gets the new token (and SavedDisplayToken too when it is the displayed
     * account); any other account goes at the next index of every indexed list.
     */
    private void saveAccount(String token, String id, String username, String fullName, String picture) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        int size = prefs.getInt("User_list_size", 0);
        int index = size;
        // The loop has no break, so if an id were stored twice the last index wins. With no match,
        // index stays at size, which is the next free slot.
        for (int i = 0; i < size; i++) {
            if (id.equals(prefs.getString("id_" + i, null))) {
                index = i;
            }
        }
        // The token is written in both cases. With size 2 and an id matching id_1, T_list_1 is
        // replaced; a new id writes T_list_2 and grows both sizes to 3.
        prefsEditor.putString("T_list_" + index, token);
        if (index < size) {
            if (prefs.getInt("DisplayAcc", 0) == index) {
                prefsEditor.putString("SavedDisplayToken", token);
            }
        } else {
            prefsEditor.putString("Uname_" + index, username);
            prefsEditor.putString("Fname_" + index, fullName);
            prefsEditor.putString("picture_" + index, picture);
            prefsEditor.putString("id_" + index, id);
            prefsEditor.putInt("Unfollow_Size_" + index, 0);
            prefsEditor.putInt("User_list_size", size + 1);
            prefsEditor.putInt("T_list_size", size + 1);
            // UserInflateAdapter unsubscribes this channel when the account is removed.
            ParsePush.subscribeInBackground("ig_" + id);
        }
        // apply writes to disk asynchronously, but the in-memory prefs already hold the new values
        // when the activity finishes.
        prefsEditor.apply();
    }
}
