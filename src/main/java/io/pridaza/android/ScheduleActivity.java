/*
 * Shows the user's scheduled posts or past posts as cards. They are fetched from the server with
 * the saved token and reloaded on swipe, on a menu choice, and on resume after an account change
 * or a delete. The options menu flips showHistory and fetches again; each GetScheduledPosts task
 * keeps the mode it started with, so its result matches its own request. Fetches of scheduled
 * posts, but not of history, also copy each post's caption, id and timestamp into shared
 * preferences under indexed keys, together with a count. The schedule button opens the post
 * editor, asking for storage permission first on Android 6.0 and later.
 */
package io.pridaza.android;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.pridaza.android.models.ScheduledPosts;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Because it is static, it holds the call of the most recent fetch from any instance, and each
     * new fetch replaces it.
     */
    static Call activeCall;

    /**
     * Holds the elapsed-realtime of the last accepted tap, shared by the analytics link and the
     * schedule button, so a tap on one blocks the other for a second.
     */
    private long lastClickTime = 0;
    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * These are the default shared preferences, read again in each fetch's onPreExecute.
     */
    SharedPreferences prefs;
    /**
     * A fresh editor replaces this one on every onResume.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Read from SavedDisplayToken. When it is null, every fetch ends with no adapter and shows the
     * error toast.
     */
    private String token;
    /**
     * false fetches scheduled posts and true fetches past ones; the value is sent as the history
     * query parameter.
     */
    private Boolean showHistory;

    private String baseUrl;
    /**
     * Built from baseUrl in onCreate; changing baseUrl later does not update it.
     */
    private String postsUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        baseUrl = getString(R.string.server_url);
        postsUrl = baseUrl + "/svc/posts/scheduled";

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.cardView);
        emptyView = findViewById(R.id.empty);
        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        showHistory = false;

        // The analytics link is optional in the layout, and without it no listener is set.
        final LinearLayout analyticsPage = findViewById(R.id.analyticsPage);
        if (analyticsPage != null) {
            analyticsPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    Intent analyticIntent = new Intent(ScheduleActivity.this, AnalyticsActivity.class);
                    // REORDER_TO_FRONT brings an existing analytics activity forward instead of
                    // stacking a new one.
                    analyticIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    analyticIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(analyticIntent);
                }
            });
        }

        ImageView scheduleButton = findViewById(R.id.scheduleButton);
        if (scheduleButton != null) {
            scheduleButton.setBackgroundResource(R.drawable.circle_schedule);
        }

        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Log.i("Scheduled", "Show Schedule button pressed. Checking permission.");
                // Before Android 6.0, storage permission is granted at install time, so the editor
                // opens directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Intent intent = new Intent(ScheduleActivity.this, SchedulePostContainer.class);
                    startActivity(intent);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestStoragePermission();
                    }
                    else {
                        Log.i("Scheduled", "Storage permission has already been granted.");
                        openSchedulePreview();
                    }
                }
            }
        });

        // onResume reads prefs, so they are loaded here in onCreate.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        token = prefs.getString("SavedDisplayToken", null);

        // The list starts hidden behind the empty view until a fetch returns at least one post.
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        swipeRefresh.setOnRefreshListener(this);
        // Posting to the view defers the first fetch until the layout is attached, so the refresh
        // spinner can show; this first load uses the scheduled mode.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                new GetScheduledPosts().execute(new String[]{postsUrl});
            }
        });
    }

    /**
     * Whether or not a rationale is due, the request is made the same way with request code 1,
     * which onRequestPermissionsResult checks.
     */
    private void requestStoragePermission() {
        Log.i("Scheduled", "STORAGE permission has NOT been granted. Requesting permission.");
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    public void openSchedulePreview() {
        Intent intent = new Intent(ScheduleActivity.this, SchedulePostContainer.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1) {
            Log.i("Scheduled", "Received response for Picture permission request.");
            // Both arrays are empty when the request is interrupted: that is neither a grant nor a
            // denial, so nothing happens.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("Scheduled", "Picture permission has now been granted. Showing preview.");
                openSchedulePreview();
            }
            else if (grantResults.length > 0) {
                Log.i("Scheduled", "STORAGE permission was NOT granted.");

                boolean showRationale = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                }

                if (!showRationale) {
                    AlertDialog.Builder viewBuilder = new AlertDialog.Builder(this);
                    viewBuilder.setTitle("Permission Denied");

                    viewBuilder.setMessage("In order to schedule a post, storage permission is needed for you to select a picture.")
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Redirect to app settings screen.
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The package: data points the settings screen at this app's
                                    // own details page.
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                }
                            }).show();
                }
                else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                    // Set here if the permission is denied. Perfect place to show rationale prompt.
                }
            }
        }
        else {
            // Request codes other than 1 are left to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRefresh() {
        Log.i("Scheduled", "onRefresh is called");
        new GetScheduledPosts().execute(new String[]{postsUrl});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Scheduled", "edit request code: " + requestCode);
        Log.d("Scheduled", "edit result code: " + resultCode);
        // Request code 2 carries the edit or reschedule result: RESULT_OK reloads the list, code
        // 10 reports a failed edit, and a cancel is only logged.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                onRefresh(); // refresh the view after a post has been edited/rescheduled
            }
            if (resultCode == 10) {
                Toast.makeText(getApplicationContext(),
                        "Error! Could not edit/reschedule your post", Toast
                        .LENGTH_SHORT).show();
            }
            if (resultCode == RESULT_CANCELED) {
                Log.i("Scheduled", "edit or reschedule was canceled");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu choices fetch from the same URL, and only showHistory changes what the server
        // is asked for. The task copies the flag when it is constructed, so the flag has to be set
        // before new GetScheduledPosts().
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.scheduledPosts: {
                showHistory = false;
                toolbar.setTitle(R.string.action_settings);
                new GetScheduledPosts().execute(new String[]{postsUrl});
                break;
            }
            case R.id.recentPosts: {
                showHistory = true;
                toolbar.setTitle(R.string.action_settings_2);
                new GetScheduledPosts().execute(new String[]{postsUrl});
                break;
            }
            default: handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        Log.d("Scheduled", "check token change in onresume: " + prefs.getBoolean("TokenChanged", false));
        prefsEditor = prefs.edit();
        // The TokenChanged and deleted flags are each cleared before the refresh, so each change
        // triggers one reload; if both are set, two fetches start.
        if (prefs.getBoolean("TokenChanged", false)) {
            prefsEditor.putBoolean("TokenChanged", false);
            prefsEditor.apply();

            onRefresh();
        }
        Log.d("Scheduled", "check delete extra: " + prefs.getBoolean("deleted", false));
        if (prefs.getBoolean("deleted", false)) {
            prefsEditor.putBoolean("deleted", false);
            prefsEditor.apply();

            onRefresh();
        }

        // Drops the transition animation on return, in the same way as the NO_ANIMATION flag used
        // when opening analytics.
        overridePendingTransition(0, 0);
    }

    /**
     * Fetches posts for one mode in the background and hands the resulting adapter, or null on any
     * failure, to showPosts on the main thread.
     */
    public class GetScheduledPosts extends AsyncTask {  // AsyncTask class that will be done in the background
        // The mode this fetch was started in, as the menu may switch the activity's flag meanwhile
        private final Boolean showHistory = ScheduleActivity.this.showHistory;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPosts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPosts((CardViewAdapter) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // It is necessary to refresh the prefs and token whenever a returning user switches accounts
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            token = prefs.getString("SavedDisplayToken", null);

            // The spinner is set here as well, because menu and resume fetches do not start from
            // the swipe gesture.
            swipeRefresh.setRefreshing(true);
        }

        protected CardViewAdapter fetchPosts(String...strings) {
            // A null token skips the request, and showPosts then shows the error toast.
            if (token == null) {
                Log.d("Scheduled", "token is null");
                return null;
            }
            CardViewAdapter postsAdapter = null;
            URL url;
            Response response;
            try {
                String link = strings[0];
                String access_token = token;
                String history = String.valueOf(showHistory);
                Log.d("Scheduled", "history string: " + String.valueOf(showHistory));
                // Both values are URL-encoded, so a fetch of scheduled posts sends history=false
                // along with the token.
                final String query
                        = String.format("access_token=%s&history=%s",
                        URLEncoder.encode(access_token, "UTF-8"),
                        URLEncoder.encode(history, "UTF-8"));
                url = new URL(link + "?" + query);

                // A request can only be executed once. A call may be canceled.
                // So, we have the given call from OkHttpClient 3 and are going to execute that call right below:
                activeCall = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS)
                        .build()
                        .newCall(new Request.Builder().url(url).build());
                // activeCall is assigned before execute, so anything holding it can cancel the
                // request while it runs; a cancel arrives as the IOException caught below.
                try {
                    response = activeCall.execute();
                }
                catch (IOException streamException) {
                    Log.e("Scheduled", "CardViewAdapter Task: socket timeout");
                    streamException.printStackTrace();
                    return postsAdapter;
                }
                if (response == null) {
                    throw new IOException(" Response is empty ");
                }
                Log.i("Scheduled", "CardViewAdapter post request was sent!");
                // A non-2xx status leaves postsAdapter null, which leads to the error toast.
                if (response.isSuccessful()) {
                    String posts = response.body().string();
                    Log.d("Scheduled", "Checking inside response: " + posts);
                    JSONObject json = new JSONObject(posts);
                    Log.d("Scheduled", "get json object: " + json);

                    // Expects the body to hold response.posts, an array of objects with id,
                    // caption, image, timestamp and status. Any missing key throws JSONException,
                    // and the fetch then yields null.
                    JSONArray postsArray = json.getJSONObject("response").getJSONArray("posts");

                    // adding the JSON array to a Java ArrayList
                    ArrayList<ScheduledPosts> postsList = new ArrayList<>();

                    // A local editor: onResume may replace the field's editor while this runs
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    for (int i = 0; i < postsArray.length(); i++) {
                        JSONObject postObject = postsArray.getJSONObject(i);
                        ScheduledPosts post = new ScheduledPosts();

                        post.setId(postObject.getInt("id"));
                        post.setCaption(postObject.getString("caption"));
                        post.setImage(postObject.getString("image"));
                        post.setTimestamp(postObject.getLong("timestamp"));
                        post.setStatus(postObject.getInt("status"));

                        // Only scheduled posts are mirrored, so the first post is stored under
                        // posts/caption_0, posts/id_0 and posts/timestamp_0.
                        if (!showHistory) {
                            prefsEditor.putString("posts/caption_" + i, postObject.getString("caption"));
                            prefsEditor.putInt("posts/id_" + i, postObject.getInt("id"));
                            prefsEditor.putLong("posts/timestamp_" + i, postObject.getLong("timestamp"));
                        }

                        Log.d("Scheduled", "card id: " + post.getId());
                        Log.d("Scheduled", "card caption: " + post.getCaption());
                        Log.d("Scheduled", "card image: " + post.getImage());
                        Log.d("Scheduled", "card timestamp: " + post.getTimestamp());
                        Log.d("Scheduled", "card status: " + post.getStatus());

                        postsList.add(post);
                    }
                    if (!showHistory) {
                        // posts/size tells readers how many indexed entries are valid; entries
                        // above it left from a longer earlier list are not removed.
                        prefsEditor.putInt("posts/size", postsArray.length());
                        prefsEditor.apply();
                    }

                    // The adapter carries the task's own mode, so the cards render for the list
                    // that was requested.
                    postsAdapter = new CardViewAdapter(postsList, ScheduleActivity.this, showHistory);
                }
                response.body().close();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return postsAdapter;
        }

        protected void showPosts(CardViewAdapter cardViewAdapter) {
            super.onPostExecute(cardViewAdapter);
            Log.d("Scheduled", "CardView adapter check: " + cardViewAdapter);

            // A valid but empty list keeps the empty view. A null from any failure shows a toast
            // and leaves the current list as it was.
            if (cardViewAdapter != null) {
                if (cardViewAdapter.getItemCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                    recyclerView.setHasFixedSize(true);

                    // A new layout manager and adapter replace the previous ones on every
                    // non-empty result.
                    LinearLayoutManager llm = new LinearLayoutManager(ScheduleActivity.this);
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(llm);
                    recyclerView.setAdapter(cardViewAdapter);
                }
            }
            else {
                Toast.makeText(getApplicationContext(),
                        "Could not retrieve your posts :(", Toast
                        .LENGTH_SHORT).show();
            }
            // The spinner stops whatever the outcome.
            swipeRefresh.setRefreshing(false);
        }
    }
}
