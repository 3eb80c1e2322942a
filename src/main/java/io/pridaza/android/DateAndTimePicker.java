/*
 * Opens with the pickers set to now, or to the stored DateInMili when editing. On OK it turns the
 * picked day and minute into epoch milliseconds that go both to prefs and back to the caller.
 */
package io.pridaza.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks a date and a time. OK returns RESULT_OK with the millis in extra "result" and keeps them
 * in DateInMili; with editTime the pickers start from DateInMili. Back gives RESULT_CANCELED.
 */
public class DateAndTimePicker extends AppCompatActivity {

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_and_time_picker);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
        final TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
        Calendar start = Calendar.getInstance();
        if (getIntent().getBooleanExtra("editTime", false)) {
            // If DateInMili was never stored, the default is the current time, so editing then
            // behaves like a fresh pick.
            start.setTimeInMillis(prefs.getLong("DateInMili", start.getTimeInMillis()));
        }
        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(start.get(Calendar.MINUTE));

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar picked = Calendar.getInstance();
                // DatePicker months run from 0, like Calendar.MONTH, so they pass straight
                // through. Seconds go in as 0.
                picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                // Clearing milliseconds as well makes the same pick always give the same value.
                // Without it the result would carry the current millisecond from
                // Calendar.getInstance.
                picked.set(Calendar.MILLISECOND, 0);
                long millis = picked.getTimeInMillis();
                prefs.edit().putLong("DateInMili", millis).apply();
                setResult(RESULT_OK, new Intent().putExtra("result", millis));
                finish();
            }
        });
    }
}
