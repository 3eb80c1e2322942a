/*
 * Shows an account's four follower lists as tabs, fetching them from the server the first time and
 * reading them from preferences afterwards. onCreate checks the per-account getLists_ flag. When
 * the flag is set, Vtask shows a progress dialog and loadLists runs the HTTP request off the main
 * thread. buildInfoModels turns each JSON array into InfoModel objects, the four lists are saved
 * as Gson JSON, and handleResult then clears the flag and calls setupTabs. When the flag is
 * already false, setupTabs runs at once and the tab fragments read the saved lists; onBackPressed
 * cancels the shared httpCall so an open request ends with a null result.
 */
package io.pridaza.android;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import io.pridaza.android.models.InfoModel;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentActivity extends AppCompatActivity {

    /**
     * Preferences and editor are reassigned in onCreate, setupTabs and loadLists; handleResult
     * writes through the editor that loadLists created, so loadLists must run first.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Scratch value for buildInfoModels, reset to false at the start of loadLists.
     */
    private Boolean isFollowing;
    private ProgressDialog progressDialog;
    private PagerAdapter pagerAdapter;
    private LinearLayout noListsLayout;
    private String accountId;

    /**
     * Held as a field so onBackPressed can cancel the request that loadLists is blocked on.
     */
    private Call httpCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String SavedDisplayToken = prefs.getString("SavedDisplayToken", null);
        // DisplayAcc picks which saved account is shown, and its id is stored under id_ plus that
        // index, so index 1 reads id_1.
        int displayAcc = prefs.getInt("DisplayAcc", 0);
        accountId = prefs.getString("id_" + displayAcc, null);

        Log.d("Fragment Lists", "t: " + (SavedDisplayToken != null ? "set" : "null"));
        // The flag defaults to true, so an account with no flag saved, or a null accountId (key
        // getLists_null), triggers a fetch.
        Boolean getLists = prefs.getBoolean("getLists_" + accountId, true);
        if (getLists) {
            Vtask vtask = new Vtask();
            // The token may be null here; loadLists then returns false without a request and the
            // no-lists layout appears.
            vtask.execute(SavedDisplayToken);
        } else {
            setupTabs();
        }
    }

    // set up the list tabs
    public void setupTabs() {

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A new adapter is built on each call; loadLists sets the field to null before a fetch.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        AdmirersFragment admirersFragment = new AdmirersFragment();
        UnfollowersFragment unfollowersFragment = new UnfollowersFragment();
        FansFragment fansFragment = new FansFragment();
        HatersFragment hatersFragment = new HatersFragment();

        // Pages are added in this order, so the listpage extra selects admirers at 0 through
        // haters at 3.
        pagerAdapter.addFragment(admirersFragment);
        pagerAdapter.addFragment(unfollowersFragment);
        pagerAdapter.addFragment(fansFragment);
        pagerAdapter.addFragment(hatersFragment);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        ViewPager vPager = (ViewPager) findViewById(R.id.vPager);

        if (vPager != null) {
            vPager.setAdapter(pagerAdapter);
            // listpage comes from the starting intent and defaults to the first page.
            vPager.setCurrentItem(getIntent().getIntExtra("listpage", 0));
        }

        tabLayout.setupWithViewPager(vPager);

    }


    /**
     * Builds one InfoModel per entry of infoArray and marks whether its ig_id appears in
     * followingArray. An entry missing any of the four string fields throws JSONException, which
     * is printed and skips only that entry, so the result can be shorter than infoArray.
     */
    public List<InfoModel> buildInfoModels (JSONArray infoArray, JSONArray followingArray) {
        List<InfoModel> infoList = new ArrayList<InfoModel>();
        for(int i = 0; i < infoArray.length(); i++){
            try {
                JSONObject jObject = infoArray.getJSONObject(i);

                InfoModel infoModel = new InfoModel();
                infoModel.setUsername(jObject.getString("username"));
                infoModel.setName(jObject.getString("name"));
                infoModel.setPicture(jObject.getString("picture"));
                infoModel.setIgId(jObject.getString("ig_id"));

                // Linear scan comparing the string form of each following element with ig_id; for
                // ig_id "42" and following ["7", "42"] the first step sets false, the second sets
                // true and breaks. The cost grows with the size of both arrays.
                for (int x = 0; x < followingArray.length(); x++) {
                    try {
                        if (followingArray.get(x).toString().equals(jObject.getString("ig_id"))) {
                            isFollowing = true;
                            break;
                        } else {
                            isFollowing = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                infoModel.setFollowing(isFollowing);
                infoList.add(infoModel);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return infoList;
    }

    @Override
    public void onBackPressed()
    {
        // super finishes the activity first; cancelling afterwards makes the blocked execute call
        // throw, which loadLists reports as null.
        super.onBackPressed();

        if (httpCall != null) {
            httpCall.cancel();
        }
    }

    /**
     * Fetches all four lists once, caches them as JSON in preferences, then builds the tabs. The
     * progress dialog opens in onPreExecute, and handleResult closes it for every result.
     */
    public class Vtask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on the background thread, with the token in params[0].
            return loadLists(params);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Looked up here, on the main thread, so handleResult can show it on failure.
            noListsLayout  = (LinearLayout) findViewById(R.id.noListsData);
            progressDialog = new ProgressDialog(FragmentActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        protected Boolean loadLists(String... params) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            editor = prefs.edit();

            Boolean result;
            String token = params[0];
            // Both fields are reset before each fetch; a new adapter is created by setupTabs after
            // a successful load.
            isFollowing = false;
            pagerAdapter = null;

            if (token == null) {
                return false;
            } else {
                try {
                    // The token is sent as an access_token query parameter appended to the
                    // server_url string resource.
                    URL url = new URL(getString(R.string.server_url) + "/svc/user_info?access_token=" + token);
                    // A new client is built per fetch, with 15 seconds to connect and 25 to read;
                    // either limit running out raises IOException below.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(25, TimeUnit.SECONDS)
                            .build();

                    Request request = new Request.Builder().url(url).build();
                    httpCall = client.newCall(request);

                    Response resp;
                    try {
                         resp = httpCall.execute();
                    } catch (IOException e) {
                        // A timeout or any other network failure gives false, so the no-lists
                        // layout is shown.
                        if (!httpCall.isCanceled()) {
                            Log.e("Fragment Lists", "Vtask task: " + e);
                            e.printStackTrace();
                            return false;
                        } else {
                            Log.e("Fragment Lists", e.toString());
                            Log.i("Fragment Lists", "canceled call");
                            // null, for a call that onBackPressed cancelled, is a third outcome
                            // besides true and false: handleResult only closes the dialog.
                            return  null;
                        }
                    }

                    // Guard on the result of execute; the IOException it throws is caught below
                    // and gives false.
                    if (resp == null) throw new IOException(" Response is empty ");

                    Log.i("Fragment Lists", "VTask get request was sent!");

                    // isSuccessful covers HTTP 200 to 299; any other status gives false without
                    // parsing.
                    if (resp.isSuccessful()) {
                        String responseData = resp.body().string();
                        Log.d("Fragment Lists", "Checking inside response: " + responseData);
                        // Each getJSONObject or getJSONArray below throws JSONException if its key
                        // is missing, which gives false and stores nothing.
                        JSONObject jObject = new JSONObject(responseData);

                        JSONObject response = jObject.getJSONObject("response");
                        JSONObject user_info = response.getJSONObject("info");
                        JSONArray activeArray = response.getJSONArray("active");
                        JSONArray unfollowersArray = response.getJSONArray("unfollowers");
                        JSONArray fansArray = response.getJSONArray("user_doesnt_follow_back");
                        JSONArray hatersArray = response.getJSONArray("doesnt_follow_back_user");
                        JSONArray followingArray = response.getJSONArray("following");

                        Gson gson = new Gson();


                        // All four lists use the same followingArray to set each entry's following
                        // flag.
                        List<InfoModel> activeList = buildInfoModels(activeArray, followingArray);
                        String activeStringList = gson.toJson(activeList);

                        List<InfoModel> unfollowersList = buildInfoModels(unfollowersArray, followingArray);
                        String unfollowersStringList = gson.toJson(unfollowersList);

                        List<InfoModel> fansList = buildInfoModels(fansArray, followingArray);
                        String fansStringList = gson.toJson(fansList);

                        List<InfoModel> hatersList = buildInfoModels(hatersArray, followingArray);
                        String hatersStringList = gson.toJson(hatersList);


                        // Keys use the id from the response's info object, e.g. hatersArray_123;
                        // HatersFragment reads hatersArray_ plus the id saved for the displayed
                        // account.
                        editor.putString("activeArray_" + user_info.getString("id"), activeStringList);
                        editor.putString("unfollowersArray_" + user_info.getString("id"), unfollowersStringList);
                        editor.putString("fansArray_" + user_info.getString("id"), fansStringList);
                        editor.putString("hatersArray_" + user_info.getString("id"), hatersStringList);

                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the fragments built by setupTabs right after already see the
                        // new lists.
                        editor.apply();
                        result = true;

                    } else {
                        result = false;
                    }
                    // Reached for both successful and unsuccessful statuses once reading is done.
                    resp.body().close();
                } catch (JSONException e) {
                    result = false;
                    e.printStackTrace();
                } catch (IOException e ) {
                    result = false;
                    e.printStackTrace();
                }
            }

            return result;

        }

        protected void handleResult(Boolean result) {
            // Calls AsyncTask's own onPostExecute, not Vtask's override.
            super.onPostExecute(result);

            if (result != null) {

                if (!result) {
                    // The tabs are not built on failure, so the no-lists layout is the only
                    // content shown.
                    noListsLayout.setVisibility(View.VISIBLE);

                } else {
                    // The flag is cleared only after a successful load, so a failed fetch is tried
                    // again on the next open.
                    Boolean getLists = prefs.getBoolean("getLists_" + accountId, true);
                    if (getLists) {
                        editor.putBoolean("getLists_" + accountId, false);
                        editor.apply();
                    }
                    setupTabs();

                }

            } else {
                Log.d("Fragment Lists", "success on postexecute check if null: "+ result);
            }
            // Reached for true, false and null alike, so the dialog from onPreExecute closes here
            // in every case.
            progressDialog.dismiss();

        }

    }


}
