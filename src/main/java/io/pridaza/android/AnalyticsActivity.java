/*
 * Shows follower analytics for the account chosen in the default shared preferences: a headline
 * follower count with its change, counters for unfollowers, fans and haters, and a line chart of
 * the follower history. On creation it reads the selected index from "DisplayAcc", maps it to an
 * account id, and loadAccount draws everything from values cached under that id. If the account's
 * "acc_load_" flag is unset, displayAccountData fetches user info from the server in the
 * background and stores counts, then hands the JSON to displayGraph, which caches the chart series
 * and swaps it into the chart. Shared preferences are the state shared by these steps, the
 * background tasks and the account picker. Dragging on the chart shows a marker that temporarily
 * overwrites the headline numbers until the gesture ends.
 */
package io.pridaza.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own chart gesture and value-selection listener so chart touches can update and then
 * restore the headline texts. Most state lives in shared preferences, keyed either by account
 * index ("picture_", "Uname_", "Unfollow_Size_", "T_list_") or by account id ("followersNum_",
 * "followersDiff_", "fans_", "haters_", "graph_X_", "graph_Y_", "acc_load_").
 */
public class AnalyticsActivity extends Activity implements
        OnChartGestureListener, OnChartValueSelectedListener  {

    /**
     * Reassigned in several methods and inside both background tasks, so each step re-reads
     * preferences rather than relying on the values read in onCreate.
     */
    SharedPreferences prefs; SharedPreferences.Editor prefsEditor;

    private TextView followersNumView;
    private TextView followersDiffView;
    private LineChart chart;
    /**
     * Read by the marker to find the entry before the selected one, so it must always belong to
     * the same data as lineData.
     */
    private LineDataSet dataSet;
    /**
     * Holds the chart's current x labels (dates or "no data"), which the marker shows for the
     * selected index.
     */
    private LineData lineData;
    private ImageView profilePicture;
    private ProgressBar progressBar;

    Intent accountSelectIntent;

    /**
     * The index chosen in AccountSelect and the account id stored under "id_" plus that index;
     * most methods re-read both from preferences before use.
     */
    private int displayAccountIndex; private String accountId;

    /**
     * Latest headline texts computed by updateFollowerStats; onChartGestureEnd restores them after
     * the marker has overwritten the views during a drag.
     */
    private String followersNumText;
    private String followersDiffText; // contains plus or minus before integer (implicitly)

    private TextView unfollowersCountView;
    /**
     * Written by the background task and then read by a Runnable on the UI thread, which copies it
     * into the unfollowers counter.
     */
    private int unfollowDelta;
    private TextView fansCountView;
    private TextView hatersCountView;

    /**
     * Access token sent as a query parameter to the user-info endpoint; it is replaced whenever a
     * new account is picked in onActivityResult.
     */
    private String displayToken;

    private TextView loadingView;

    /**
     * The in-flight user-info request. Navigation clicks cancel it, so the fetch for the old
     * screen stops when the user leaves.
     */
    private Call activeCall;
    // To prevent multiclicks from doing two pushes to backstack.
    private long lastClickTime = 0;


    /**
     * Wires every view and listener, configures the chart once, then loads the stored selected
     * account. The chart styling has to be in place before loadAccount sets data, because
     * loadAccount only replaces the data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics);

        accountSelectIntent = new Intent(this, AccountSelect.class);

        ImageView schedulePost = (ImageView) findViewById(R.id.scheduleButton);

        FrameLayout openSettings = (FrameLayout) findViewById(R.id.settings);

        profilePicture = (ImageView) findViewById(R.id.chooseAccount);
        progressBar = (ProgressBar) findViewById(R.id.pBar);

        TableRow followersRow = (TableRow) findViewById(R.id.AdmirersRow);
        TableRow unfollowersRow = (TableRow) findViewById(R.id.UnfollowersRow);
        TableRow fansRow = (TableRow) findViewById(R.id.FansRow);
        TableRow hatersRow = (TableRow) findViewById(R.id.HatersRow);

        unfollowersCountView = (TextView) findViewById(R.id.UnfollowersCount);
        fansCountView = (TextView) findViewById(R.id.FansCount);
        hatersCountView = (TextView) findViewById(R.id.HatersCount);

        loadingView = (TextView) findViewById(R.id.loadingIcon);

        followersNumView = (TextView) findViewById(R.id.followersNum);
        followersDiffView= (TextView) findViewById(R.id.followersDiff);

        this.chart = (LineChart) findViewById(R.id.newChart);

        if(chart != null) {
            // Shown only while the chart has no data set; loadAccount always provides at least one
            // point, so this text disappears as soon as it runs.
            chart.setNoDataText("Loading your data");


            // highlight only on drag, disable doubletap zoom
            chart.setHighlightPerTapEnabled(false);
            chart.setHighlightPerDragEnabled(true);
            chart.setDoubleTapToZoomEnabled(false);

            // no description text
            chart.setDescription("");


            chart.setOnChartGestureListener(AnalyticsActivity.this);
            chart.setOnChartValueSelectedListener(AnalyticsActivity.this);

            // Animates the initial draw over 3000 ms; later data swaps only call invalidate, so
            // they are not animated.
            chart.animateY(3000, Easing.EasingOption.EaseInCubic);

            // The info paint draws the no-data text, so it is made white to match the other white
            // chart text.
            Paint paint = chart.getPaint(Chart.PAINT_INFO);
            paint.setColor(Color.WHITE);
        }

        // "Admirers" access, leads to all followers:
        followersRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All clickable rows share lastClickTime, so a click on any of them blocks every
                // other click for 1000 ms. elapsedRealtime is monotonic, so changes to the wall
                // clock cannot break this check.
                if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                // A cancelled OkHttp call usually makes execute throw IOException, so the task
                // returns null and acc_load_ stays unset for that account.
                if(activeCall != null){
                    activeCall.cancel();
                }

                // Page 0 is the followers list; the other rows pass 1, 2 and 3 for unfollowers,
                // fans and haters.
                openFragment(0);
            }
        });

        // open fragment with unfollowers list
        unfollowersRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                if(activeCall != null){
                    activeCall.cancel();
                }
                openFragment(1);

                // The counter holds the change since the last fetch, so it is cleared once the
                // user has opened the list.
                unfollowersCountView.setText("0");
            }
        });

        fansRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                if(activeCall != null){
                    activeCall.cancel();
                }
                openFragment(2);
            }
        });

        hatersRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                if(activeCall != null){
                    activeCall.cancel();
                }
                openFragment(3);
            }
        });

        if(schedulePost != null) {
            schedulePost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scheduling a post needs storage access to pick a picture, so the permission
                    // is checked first on Marshmallow and later.
                    Log.i("Analytics","Show Schedule button pressed. Checking permission.");

                    // Check if we have permission to access external storage
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Permission has not been granted yet. Request it directly.
                            requestStoragePermission();

                        } else {
                            Log.i("Analytics","Storage permission has already been granted.");
                            // Storage permissions for post scheduling has already been granted. Open the scheduling activity:
                            openSchedulePost();
                        }

                    } else{ // Android version prior to Marshmallow. Do not need to grant permissions manually:
                        openSchedulePost();
                    }
                }
            });
        }

        // The marker shows the date of the highlighted point and, through refreshContent, rewrites
        // the headline numbers for that point.
        CustomMarkerView mv = new CustomMarkerView(this, R.layout.value_popup);
        chart.setMarkerView(mv);
        // Extra space on each side in dp; the left one keeps the left-axis labels from being
        // clipped.
        chart.setExtraLeftOffset(8f); // in dp - otherwise it clips the y-axis label...
        chart.setExtraRightOffset(8f);

        Legend l = chart.getLegend();

        // modify the legend ...
        l.setEnabled(false);

        // modify the x-axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setAxisLineColor(ContextCompat.getColor(getApplicationContext(), R.color.graph_lines));
        xAxis.setAxisLineWidth(1f);
        xAxis.setDrawGridLines(false);
        // Dates are not drawn on the x-axis; the marker shows them instead when a point is dragged
        // over.
        xAxis.setDrawLabels(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setSpaceBetweenLabels(1);

        // modify the y-axis
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawLabels(true);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        // The argument true forces exactly three evenly spaced labels: bottom, middle and top of
        // the visible range.
        rightAxis.setLabelCount(3, true);
        // Right-axis labels are drawn transparent, so the right side still reserves label width
        // and balances the visible left labels.
        rightAxis.setTextColor(Color.TRANSPARENT);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setGridColor(ContextCompat.getColor(getApplicationContext(), R.color.graph_lines)); // set the horizontal grid lines
        leftAxis.setDrawAxisLine(false);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setLabelCount(3, true);
        leftAxis.setGridLineWidth(1f);
        // Both axes pass chart values through formatCount; the float is truncated to int first, so
        // 1234.9 becomes 1234 and is shown as "1.2k".
        YAxisValueFormatter custom = new YAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return formatCount((int) value);
            }
        };
        leftAxis.setValueFormatter(custom);
        rightAxis.setValueFormatter(custom);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // Token of the selected account, written by onActivityResult when an account is picked;
        // the log line shows only whether it is present.
        displayToken = prefs.getString("SavedDisplayToken", null);
        Log.d("Analytics","t: " + (displayToken != null));

        /** Open schedule list **/
        LinearLayout openScheduleList = (LinearLayout) findViewById(R.id.scheduleList);

        if(openScheduleList != null){
            openScheduleList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }

                    lastClickTime = SystemClock.elapsedRealtime();

                    Intent scheduleIntent = new Intent(AnalyticsActivity.this, ScheduleActivity.class);

                    // REORDER_TO_FRONT brings an existing ScheduleActivity instance forward rather
                    // than stacking a new one, and together with NO_ANIMATION and the zero
                    // transition the switch looks like a tab change.
                    scheduleIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    scheduleIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    startActivity(scheduleIntent);
                    overridePendingTransition(0,0);
                }
            });
        }

        /** Open Settings**/
        if(openSettings != null) {
            openSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }

                    lastClickTime = SystemClock.elapsedRealtime();

                    Intent intent = new Intent(AnalyticsActivity.this, SettingsActivity.class);

                    startActivity(intent);
                }
            });
        }

        /** Open AccountSelect **/
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

        // first cancel active calls
                if(activeCall != null){
                    activeCall.cancel();
                }

                // The schedule screen's static call is cancelled too, so neither screen keeps
                // loading data for the account that is about to be replaced.
                if(ScheduleActivity.activeCall != null){
                    ScheduleActivity.activeCall.cancel();
                }

                // start for result. This will be caught in onActivityResult.
                accountSelectIntent.putExtra("StartedFromAnalytics", true);
                // Request code 5 is matched in onActivityResult; the extra tells AccountSelect
                // that the analytics screen started it.
                startActivityForResult(accountSelectIntent, 5);

            }
        });

        // setup using selected index
        displayAccountIndex = prefs.getInt("DisplayAcc", 0);
        accountId = prefs.getString("id_" + displayAccountIndex, null);
        Log.d("Analytics","acc index: " + displayAccountIndex);
        Log.d("Analytics", "acc id: " + accountId);

        loadAccount(accountId);
    }

    /**
     * Zero transitions also apply when coming back to this activity, matching the unanimated
     * switch to the schedule list.
     */
    @Override
    protected void onResume(){
        super.onResume();

        overridePendingTransition(0,0);
    }

    //=====SCHEDULE POST
    private void requestStoragePermission(){
        // Both branches send the same request with code 1, which onRequestPermissionsResult
        // matches.
        Log.i("Analytics", "STORAGE permission has NOT been granted. Requesting permission.");

        if (ActivityCompat.shouldShowRequestPermissionRationale(AnalyticsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(AnalyticsActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        } else {
            ActivityCompat.requestPermissions(AnalyticsActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Called only after storage permission is known to be granted, or on versions where it is
     * granted at install time.
     */
    public void openSchedulePost(){
        Intent schedulePostIntent = new Intent(AnalyticsActivity.this, SchedulePostContainer.class);

        startActivity(schedulePostIntent);
    }

    /**
     * Code 1 is the storage request; other codes go to the superclass. Exactly one granted result
     * opens the scheduler. An empty result array, from an interrupted request, does nothing. On
     * denial with a rationale available (Marshmallow and later) nothing happens, so the user can
     * ask again. Otherwise the denial is treated as final and a dialog offers the app settings
     * page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(requestCode == 1) {
            Log.i("Analytics","Received response for Picture permission request.");

            // We have requested external storage permission for the schedule post feature.
            // Check if granted.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                Log.i("Analytics","Picture permission has now been granted. Showing preview.");

                openSchedulePost();
            } else if (grantResults.length > 0) { // Permission was not granted; empty arrays, an interrupted request, do nothing

                Log.i("Analytics","STORAGE permission was NOT granted.");

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permissions[0])) {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                    }

                } else {
                    // Permission denied for good or pre-Marshmallow:
                    // show dialog explaining why permissions are needed.

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission Denied");
                    builder.setMessage("In order to schedule a post, storage permission is needed for you to select a picture.");

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    // Open app settings in order to allow user to manually enable permissions.
                    builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Open settings app that was automatically built into android.
                            Intent settingsIntent = new Intent();
                            // Opens this app's details page, chosen through the "package:" URI.
                            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                            settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                            // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page
                            // out of this app's back stack and the recents list, so returning
                            // lands back here.
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(settingsIntent);

                        }
                    });

                    builder.show();

                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    //========================================================================================================================================
    // GRAPH


    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

        Log.i("Gesture", "START, x: " + me.getX() + ", y: " + me.getY());

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // Per-tap highlighting is disabled in onCreate, so a highlight only comes from a drag, and
        // it is removed when the drag ends.
        Log.i("Gesture", "END, lastGesture: " + lastPerformedGesture);

        // un-highlight values after the gesture is finished and no single-tap

       if(lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP)
       chart.highlightValues(null); // or highlightTouch(null) for callback to onNothingSelected(...)

        // Set back to default/latest entry
        followersNumView.setText(followersNumText);
        // refreshContent changed these views while the marker was shown; they are reset to the
        // latest-value texts from updateFollowerStats.
        followersDiffView.setText(followersDiffText);

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) { }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
    }

    /**
     * Only logs the selection and visible range; the headline update happens in
     * CustomMarkerView.refreshContent.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        Log.i("Entry selected", e.toString());

        Log.i("LOWHIGH", "low: " + chart.getLowestVisibleXIndex() + ", high: " + chart.getHighestVisibleXIndex());

        Log.i("MIN MAX", "xmin: " + chart.getXChartMin() + ", xmax: " + chart.getXChartMax() +
                ", ymin: " + chart.getYChartMin() + ", ymax: " + chart.getYChartMax());

    }

    @Override
    public void onNothingSelected() {
    }



    //==========================================================================================================

    public void updateFollowerStats(LineData data) {
        // Recomputes the headline numbers from chart data and caches them for the account. It
        // re-reads the account id because the background tasks call it after selection may have
        // changed. The first data set must hold at least one entry, which both callers ensure by
        // adding a dummy point. With one x label the graph is the dummy, so the count shows 0 and
        // the diff equals that point's value. Otherwise diff is last minus first over the whole
        // series. Example: first 1200, last 1250 gives "1,250" and "+50".
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        accountId = prefs.getString("id_" + prefs.getInt("DisplayAcc", 0), null);

        ILineDataSet followerSet = data.getDataSets().get(0);
        int latestFollowers;

        // == Update followersDiff
        int followersDiff;

        int firstFollowers = (int) followerSet.getEntryForIndex(0).getVal();

        // A single label happens only for the dummy point, because displayGraph duplicates a lone
        // real point into two.
        if(data.getXValCount() == 1){ // no data
            latestFollowers = 0;
            followersDiff = firstFollowers;
        } else {
            // load latest value of graph line.
            latestFollowers = (int) followerSet.getEntryForIndex(followerSet.getEntryCount() - 1).getVal();
            followersDiff = latestFollowers - firstFollowers;
        }

        // A non-negative diff gets an explicit "+", so zero shows as "+0", the same default
        // loadAccount uses; String.valueOf already supplies the minus for negatives.
        if(followersDiff >= 0){
            followersDiffText = "+" + followersDiff;
        } else {
            followersDiffText = String.valueOf(followersDiff);
        }

        // == FORMAT followersNum display value with thousand seperators ====
        DecimalFormat formatter = new DecimalFormat("###,###,###");
        followersNumText = formatter.format(latestFollowers);

        followersNumView.setText(followersNumText);
        followersDiffView.setText(followersDiffText);

        // loadAccount reads these formatted strings back as the first text shown for the account
        // before its graph is recomputed.
        prefsEditor.putString("followersNum_" + accountId, followersNumText); // formatted
        prefsEditor.putString("followersDiff_" + accountId, followersDiffText);

        prefsEditor.apply();
    }


    // formatting for the y-axis labels on the graph
    private static final NavigableMap<Long, String> unitSuffixes = new TreeMap<Long, String>();
    static {
        unitSuffixes.put(1_000L, "k");
        unitSuffixes.put(1_000_000L, "M");
        unitSuffixes.put(1_000_000_000L, "G");
        unitSuffixes.put(1_000_000_000_000L, "T");
        unitSuffixes.put(1_000_000_000_000_000L, "P");
        unitSuffixes.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * Shortens a count to at most one decimal plus a unit. Values below 1000 are printed as is,
     * and negatives are formatted by magnitude with a "-" prefix. tenths is the value in tenths of
     * the chosen unit, truncated. Example: 1500 gives key 1000, tenths 15, and since 15 < 100 and
     * 1.5 is not whole, "1.5k". 2000 gives tenths 20, whole, so "2k". 150000 gives tenths 1500,
     * not below 100, so "150k". -1500 gives "-1.5k".
     */
    public static String formatCount(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + formatCount(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = unitSuffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();


        // For the "k" unit divideBy / 10 is 100, so truncation drops everything below a tenth:
        // 1999 gives 19 tenths, shown as "1.9k".
        long tenths = value / (divideBy / 10);

        // one decimal place only below 10 units and when it is not zero
        boolean showDecimal = tenths < 100 && tenths / 10.0 != tenths / 10L;

        return (showDecimal) ?
                        tenths/10.0 + suffix :
                        tenths/10L + suffix;

    }

    //========================================================================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Analytics <- AccSelect", "RESULT CODE: " + resultCode);

        // Only the account picker uses code 5. On OK the newly chosen index is read from
        // "DisplayAcc", its token is copied from "T_list_" into "SavedDisplayToken", and the
        // account is reloaded; on cancel only the index is refreshed.
        if(requestCode == 5) {
            if (resultCode == RESULT_OK) {
                // We know this activity was started for result from AccountSelect.
                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefsEditor = prefs.edit();

                // Set new DisplayToken
                displayAccountIndex = prefs.getInt("DisplayAcc", 0); // Index of chosen account
                accountId = prefs.getString("id_" + displayAccountIndex, null);

                Log.d("Analytics", "RESULT_OK returned selected Acc index : " + displayAccountIndex);

                // The token is saved before it is read back, so displayToken and the stored value
                // always match for the next fetch.
                prefsEditor.putString("SavedDisplayToken", prefs.getString("T_list_" + displayAccountIndex, null));
                prefsEditor.apply();

                displayToken = prefs.getString("SavedDisplayToken", null);
                Log.d("Analytics", "RESULT_OK display token chosen by selected index: " + (displayToken != null));

                loadAccount(accountId);
            } else {
                Log.d("Analytics", "RESULT_CANCELED");

               displayAccountIndex = prefs.getInt("DisplayAcc", 0);
            }
        }


    }

    /**
     * Redraws the screen for an account from cached preferences, then starts a network fetch if
     * the account has not been loaded yet. The picture is looked up by index, while counters and
     * graph are looked up by account id. The chart always gets at least one point, a dummy 0
     * labelled "no data" when nothing usable is cached, so updateFollowerStats can read entry 0.
     */
    private void loadAccount(String accountId){
        // reload account index shows selected index or the one just chosen from AccountSelect
        displayAccountIndex = prefs.getInt("DisplayAcc", 0);

        // Defaults "0" and "+0" cover an account shown for the first time; updateFollowerStats
        // replaces both texts a few steps later.
        followersNumView.setText(prefs.getString("followersNum_" + accountId, "0"));
        followersDiffView.setText(prefs.getString("followersDiff_" + accountId, "+0"));
        fansCountView.setText(String.valueOf(prefs.getInt("fans_" + accountId, 0)));
        hatersCountView.setText(String.valueOf(prefs.getInt("haters_" + accountId, 0)));

        Log.d("Analytics", "init setup/ index: " + displayAccountIndex);

        String picturePath = prefs.getString("picture_" + displayAccountIndex, null);

        // The spinner is shown while the picture loads and hidden for every outcome: failure,
        // completion and cancellation.
        ImageLoader.getInstance().displayImage(picturePath, profilePicture, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
               progressBar.setVisibility(View.GONE);
            }
        });

        ArrayList<String> xLabels = new ArrayList<>();
        ArrayList<Entry> entries = new ArrayList<>();


        String jsonX = prefs.getString("graph_X_" + accountId, null);
        String jsonY = prefs.getString("graph_Y_" + accountId, null);

        if(jsonX == null && jsonY == null){ // no data exists
            entries.add(new Entry(0f, 0));
            xLabels.add("no data"); // let there be at least one (dummy) point on initial load for styling purposes
        }
        else {
            Log.d("Analytics", "sharedpref x values json: " + jsonX);
            Log.d("Analytics", "sharedpref y values json: " + jsonY);

            // unpack json to arrayLists
            Gson gson = new Gson();
            // The stored JSON is the Gson form of the lists displayGraph builds, so it
            // deserialises straight back into labels and entries.
            xLabels = gson.fromJson(jsonX, new TypeToken<ArrayList<String>>() {
            }.getType());
            entries = gson.fromJson(jsonY, new TypeToken<ArrayList<Entry>>() {
            }.getType());

            // An empty stored list would leave nothing at index 0 for updateFollowerStats, so a
            // dummy point is added in that case too.
            if (xLabels.isEmpty() || entries.isEmpty()) {
                // there was a json but without data
                entries.add(new Entry(0f, 0));
                xLabels.add("no data"); // let there be at least one (dummy) point on initial load for styling purposes
            }
        }

        Log.d("Analytics", "final init x values: " + xLabels);
        Log.d("Analytics", "final init y values: " + entries);

        dataSet = new LineDataSet(entries, "Followers"); // add entries to dataset
        // Cubic smoothing at intensity 0.15 with no circles or value labels; displayGraph repeats
        // this styling so the chart keeps its look when data is replaced.
        dataSet.setDrawCubic(true);
        dataSet.setCubicIntensity(0.15f);
        dataSet.setColor(Color.WHITE);
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(2f);
        dataSet.setDrawValues(false);
        // The highlight crosshair is transparent, so a drag shows only the marker view.
        dataSet.setHighLightColor(Color.TRANSPARENT);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet); // add the datasets

        // create a data object with the datasets
        lineData = new LineData(xLabels, dataSets);

        updateFollowerStats(lineData);

        // set data
        chart.setData(lineData);

        chart.invalidate();

        // check if user data already loaded (first time) or we need to make network call
        Log.d("Analytics","acc_load_" + this.accountId + ": " + prefs.getBoolean("acc_load_" + this.accountId, false));
        // acc_load_ is set only after a successful fetch, so a failed or cancelled fetch is
        // retried the next time this account loads.
        if(!prefs.getBoolean("acc_load_" + accountId, false)){ // nothing loaded into fragments
            new displayAccountData().execute(displayToken);
        }
    }

    /**
     * Opens the lists screen at a page index and passes the current account index, re-read from
     * preferences in case another screen changed it.
     */
    private void openFragment(int listPage){
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        displayAccountIndex = prefs.getInt("DisplayAcc", 0);

        Intent fragmentIntent = new Intent(AnalyticsActivity.this, FragmentActivity.class);

        fragmentIntent.putExtra("listpage", listPage); // 0 for followers and 1 for unfollowers
        fragmentIntent.putExtra("DisplayCurrentAccount", displayAccountIndex);

        Log.d("Analytics", "selected index for fragmentActivity: " + displayAccountIndex);

        startActivity(fragmentIntent);
    }


    /** Show Account **/
    public class displayAccountData extends AsyncTask<String,Void,JSONObject> {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // The loading indicator stays visible until displayGraph finishes, or until this task
            // fails.
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            String token = strings[0];

            try {
                // The token goes into the query string unencoded and is appended to the configured
                // server URL.
                URL url = new URL(getString(R.string.server_url) + "/svc/user_info?access_token=" + token);

                // Connect timeout 15 s and read timeout 25 s; a timeout or a cancellation surfaces
                // as the IOException caught below.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS).build();

                Request request = new Request.Builder().url(url).build();

                // Stored in the field before execute, so a click on the UI thread can cancel the
                // request while it blocks here.
                activeCall = client.newCall(request);

                Response response;
                try {
                    response = activeCall.execute();
                } catch(IOException e){
                    Log.e("Analytics","displayAccountData Task: " + "socket timeout");
                    e.printStackTrace();
                    return null;
                }

                if (response == null) {
                    throw new IOException(" Response is empty ");
                }

                Log.i("Analytics", "displayAccountData post request was sent!");

                // Only 2xx responses are parsed; any other status closes the body and ends with
                // null.
                if (response.isSuccessful()) {
                    Log.d("Analytics", "Response is Successful!!");

                    // extract json to string:
                    String json = response.body().string();
                    Log.d("Analytics", "inside response: " + json);

                    // Parse the response body
                    JSONObject jObject = new JSONObject(json);
                    // Every expected key is read with a getter that throws JSONException when the
                    // key is missing, so a partial response ends the task with null.
                    JSONObject resPart = jObject.getJSONObject("response");


                    // ==========================

                    // Assign data from json to JSONObjects
                    JSONObject infoObj = resPart.getJSONObject("info");

                    final JSONArray unfollowersObj = resPart.getJSONArray("unfollowers");

                    final JSONArray userNotFollowingBackObj = resPart.getJSONArray("user_doesnt_follow_back");
                    final JSONArray notFollowingBackUsers = resPart.getJSONArray("doesnt_follow_back_user");

                    // ==========================

                    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    prefsEditor = prefs.edit();

                    displayAccountIndex =  prefs.getInt("DisplayAcc", 0); // find index of selected acc, or 0 by default

                    Log.d("Analytics", "selected account: "  + String.valueOf(displayAccountIndex));

                    // no need to set things like current count over and over. Only when changed
                    if(!infoObj.getString("username").equals(prefs.getString("Uname_" + displayAccountIndex, null))){
                        if(prefs.getString("Uname_" + displayAccountIndex, null) != null) { // if != null i.e has previously been set
                            prefsEditor.putString("Uname_" + displayAccountIndex, infoObj.getString("username"));
                        }
                    }
                    if(!infoObj.getString("profile_picture").equals(prefs.getString("picture_" + displayAccountIndex, null))) {
                        if(prefs.getString("picture_" + displayAccountIndex, null) != null) { // if != null i.e has previously been set

                            // Set it !
                            prefsEditor.putString("picture_" + displayAccountIndex, infoObj.getString("profile_picture"));
                        }
                    }
                    accountId = prefs.getString("id_" + displayAccountIndex, null);

                    // Fans count users in "user_doesnt_follow_back" and haters count users in
                    // "doesnt_follow_back_user"; both are keyed by account id for loadAccount.
                    prefsEditor.putInt("fans_" + accountId, userNotFollowingBackObj.length());
                    prefsEditor.putInt("haters_" + accountId, (notFollowingBackUsers.length()));

                    prefsEditor.apply();

                    int unfollowSize = prefs.getInt("Unfollow_Size_" + displayAccountIndex, 0);
                    int newUnfollowsSize = unfollowersObj.length();

                    //  Difference between old and new unfollowers
                    unfollowDelta = 0;

                    // A stored size of 0 means a first load or a previously empty list, and the
                    // delta stays 0. Example: 10 stored and 13 now gives 3; 10 stored and 8 now
                    // gives -2.
                    if(unfollowSize != 0){ // if not first time account is loaded
                        unfollowDelta = newUnfollowsSize - unfollowSize; // How many the new unfollows are... maybe negative or zero
                    }

                    // The new size becomes the baseline, so the next fetch reports only changes
                    // made after this one.
                    prefsEditor.putInt("Unfollow_Size_" + displayAccountIndex, newUnfollowsSize);
                    prefsEditor.apply();

                    // Update the counters on the UI thread:
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            unfollowersCountView.setText(String.valueOf(unfollowDelta));
                            fansCountView.setText(String.valueOf(userNotFollowingBackObj.length()));
                            hatersCountView.setText(String.valueOf(notFollowingBackUsers.length()));
                        }
                    };
                    // Views may only be changed on the UI thread, and doInBackground runs on a
                    // worker thread.
                    runOnUiThread(r);


                    response.body().close();

                    // The returned object still holds the "followers" history, which displayGraph
                    // reads.
                    return jObject;
                }
                response.body().close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return null;
        }

        /**
         * Reloads the picture because the task may have stored a new path. On success it marks the
         * account loaded and chains displayGraph, leaving the loading indicator to that task; on
         * failure it hides the indicator.
         */
        @Override
        protected void onPostExecute(JSONObject jObject) {
            super.onPostExecute(jObject);

            Log.d("Analytics", "checking jsonObject: " + jObject);

            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefsEditor = prefs.edit();
            displayAccountIndex = prefs.getInt("DisplayAcc", 0);

            String picturePath = prefs.getString("picture_" + displayAccountIndex, null);

            ImageLoader.getInstance().displayImage(picturePath, profilePicture, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                }
            });

            // all data inside jObject!
            if (jObject != null) {
                // account has been loaded (into fragments) successfully
                prefsEditor.putBoolean("acc_load_" + accountId, true);

                prefsEditor.apply();

                new displayGraph().execute(jObject);
            } else {
                loadingView.setVisibility(View.INVISIBLE); // hide loadingView animation
            }


        }
    }


    /***  Show graph ***/
    public class displayGraph extends AsyncTask<JSONObject, Void, LineData> {

        /**
         * Turns the "followers" history into chart entries indexed by position, with "MMM dd" date
         * labels, caches both lists as JSON for loadAccount, and returns chart data styled like
         * loadAccount's. The result always holds at least one entry: a missing or empty array
         * yields the dummy point.
         */
        protected LineData doInBackground(JSONObject...JsonObjects) {

            // initiate
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefsEditor = prefs.edit();

            displayAccountIndex = prefs.getInt("DisplayAcc", 0); // if not found display the first account, 0 index
            accountId = prefs.getString("id_" + displayAccountIndex, null);

            JSONObject mainObject = JsonObjects[0];


            ArrayList<Entry> entries = new ArrayList<>();
            ArrayList<String> xLabels = new ArrayList<>(); // dates on x axis

            JSONArray followers = null;

            try {
                followers = mainObject.getJSONObject("response").getJSONArray("followers");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // ==========================================================================================================
            if (followers != null) {
                // == extract followers data from json

                int content_length = followers.length();

                Log.d("Analytics", "length of followers array: " + content_length);

                if (content_length != 0) {

                    for (int i = 0; i < content_length; i++) { // for each object...
                        try {

                            JSONObject jsonObject = followers.getJSONObject(i);

                            // Each element needs an integer "followers" and a "timestamp"; Date
                            // takes the timestamp as milliseconds since the epoch.
                            float currentFollowerCount = jsonObject.getInt("followers");
                            Entry entry = new Entry(currentFollowerCount, i);
                            entries.add(entry); // ...add to ArrayList for Y-axis

                            Long tsLong = jsonObject.getLong("timestamp");

                            Date dateFromTS = new Date(tsLong);

                            // Formats with the default locale and time zone, so the same timestamp
                            // can give different labels on different devices.
                            SimpleDateFormat spf = new SimpleDateFormat("MMM dd"); // month/date  --> x-axis
                            String newDateStr = spf.format(dateFromTS);

                            xLabels.add(newDateStr); // ...add to ArrayList for X-axis

                            // A single point is duplicated into two identical points at index 0,
                            // which also makes updateFollowerStats report a diff of 0.
                            if(content_length == 1){ // only one datapoint was returned from api. Must be duplicated for graph to work.
                                entries.add(entry); // ...add to ArrayList for y-axis
                                xLabels.add(newDateStr); // ...add to ArrayList for x-axis
                            }

                            Log.i("Analytics", "Date: " + newDateStr);
                            Log.i("Analytics", "timestamp: " + tsLong);


                        } catch (final JSONException e) {
                            e.printStackTrace();

                            // Json parsing error, replace array with dummy data to represent error.
                            entries.add(new Entry(0f, 0));
                            xLabels.add("no data");

                            break;
                        }
                    }
                } else {
                    // no data returned from API, replace with dummy point
                    entries.add(new Entry(0f, 0));
                    xLabels.add("no data");
                }

            } else { // data could not be fetched from API
                entries.add(new Entry(0f, 0));
                xLabels.add("no data");
            }

            // ==========================================================================================================
            // postExecute further handles these arraylists. For now, pack them to json and put them into sharedPrefs.

            Gson gson = new Gson();
            String xLabelsJson = gson.toJson(xLabels);
            String entriesJson = gson.toJson(entries);

            // Written under the account id read at the start of this task, so a reload of that
            // account shows this series without fetching.
            prefsEditor.putString("graph_X_" + accountId, xLabelsJson); // store json value in sharedprefs
            prefsEditor.putString("graph_Y_" + accountId, entriesJson); // store json value in sharedprefs

            prefsEditor.apply();

            // ==========================================================================================================


            // A local set: the field is replaced on the UI thread together with lineData
            LineDataSet dataSet = new LineDataSet(entries, "Followers"); // add entries to dataset
                dataSet.setDrawCubic(true);
                dataSet.setCubicIntensity(0.15f);
            dataSet.setColor(Color.WHITE);
                dataSet.setDrawCircles(false);
            dataSet.setLineWidth(2f);
            dataSet.setDrawValues(false); // no values above point in graph
            dataSet.setHighLightColor(Color.TRANSPARENT); // set the color of the cross-hair when selecting a value from the chart
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet); // add the datasets

            // create a data object with the datasets
            return new LineData(xLabels, dataSets);

        }


        @Override
        protected void onPostExecute(LineData data) {
            // Runs on the UI thread, so the fields used by the marker and the chart can be
            // replaced here without extra handoff.
            super.onPostExecute(data);

            // dataSet and lineData must be replaced before the chart is redrawn, because the marker
            // reads its entries and x labels from these fields.
            dataSet = (LineDataSet) data.getDataSets().get(0);
            lineData = data;

            // Called before setData so the headline texts match the new series when the chart
            // redraws.
            updateFollowerStats(lineData);

            // set data
            chart.setData(data);

            // setData alone does not redraw; invalidate schedules the redraw with the new series.
            chart.invalidate();

             loadingView.setVisibility(View.INVISIBLE); // hide loadingView animation

        }


        } // end TASK

    /** ======================================================================================================================================================
     * =========== Marker view =============
     */

    public class CustomMarkerView extends MarkerView {

        private TextView contentView;

        public CustomMarkerView (Context context, int layoutResource) {
            super(context, layoutResource);
            // this markerview only displays a textview
            contentView = (TextView) findViewById(R.id.tvContent);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {

            // The x index of the entry selects the matching date label from the current lineData.
            contentView.setText("" + lineData.getXVals().get(e.getXIndex()));

            int newFollowers = (int) e.getVal();

            int followersDiff;
            int previousFollowers;

            // The first point has no predecessor, so its change is 0. Example: points 100 then
            // 104, selecting index 1, shows "104" and "+4".
            if(e.getXIndex() == 0){
                previousFollowers = (int) e.getVal();
            } else {
                previousFollowers = (int) dataSet.getEntryForIndex(e.getXIndex() - 1).getVal();
            }

            followersDiff = newFollowers - previousFollowers;

            String modifiedFollowersDiffText;
            String modifiedFollowersNumText;

            if(followersDiff >= 0){
                modifiedFollowersDiffText = "+" + followersDiff;
            } else {
                modifiedFollowersDiffText = String.valueOf(followersDiff);
            }
            // set values according to selected graph plot
            DecimalFormat formatter = new DecimalFormat("###,###,###");
            modifiedFollowersNumText = formatter.format((int) e.getVal());

            followersNumView.setText(modifiedFollowersNumText);
            followersDiffView.setText(modifiedFollowersDiffText);

        }

        /**
         * Shifts the marker left by half its width so it sits centered on the point.
         */
        @Override
        public int getXOffset(float xpos) {
            // this will center the marker-view horizontally
            return -(getWidth() / 2);
        }

        /**
         * Shifts the marker up by its full height so its bottom edge rests on the point.
         */
        @Override
        public int getYOffset(float ypos) {
            // this will cause the marker-view to be above the selected value

            return -getHeight();
        }
    }

}
