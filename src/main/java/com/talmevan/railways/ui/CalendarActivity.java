/*
 * Lets the user pick one day on a CalendarView and hands it back by local broadcast, not by an
 * activity result. onCreate wires the title bar's left button to finish and registers the activity
 * itself as the date listener. A day change formats the date, records the click through userClick,
 * sends the broadcast and closes the screen.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CalendarView;

import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.ui.view.CustomTitleBar;

/**
 * Picks a day for MonitorActivity's history chart: the picked day goes out as the local broadcast
 * ACTION_CALENDAR_DATE with extra NEW_DATE "year-month-day" (month 1-based), then the screen closes.
 */
public class CalendarActivity extends BaseActivity implements CalendarView.OnDateChangeListener {
    private static final String TAG = "CalendarActivity";
    private CustomTitleBar titleBar;
    private CalendarView calendarView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        titleBar = findViewById(R.id.titleBar);
        calendarView = findViewById(R.id.calendar_view);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The activity is its own listener, so tapping a day goes straight to onSelectedDayChange
        // below.
        calendarView.setOnDateChangeListener(this);
    }

    /**
     * @param month 0-based, as CalendarView gives it
     */
    @Override
    public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
        // Only the month is shifted, and nothing is zero-padded: year Y, month 2 and day 5 give
        // "Y-3-5", so receivers must split on "-" rather than read fixed widths.
        String date = year + "-" + (month + 1) + "-" + dayOfMonth;
        userClick(TAG, "date " + date);
        Intent intent = new Intent(Constant.ACTION_CALENDAR_DATE);
        intent.putExtra("NEW_DATE", date);
        // Only receivers registered with LocalBroadcastManager in this app process get the date;
        // setResult is never used.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
