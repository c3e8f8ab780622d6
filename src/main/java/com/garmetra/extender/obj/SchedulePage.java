package com.garmetra.extender.obj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garmetra.extender.BasePageView;
import com.garmetra.extender.R;

import widget.ScheduleBar;

/**
 * The week overview: one ScheduleBar a day, Sunday first, and a button on to the settings page.
 */
public class SchedulePage extends LinearLayout {

    /**
     * Sunday first, the same day order as the schedule grid's days 0 to 6.
     */
    private static final int[] BAR_IDS = { R.id.sun_schedule_bar, R.id.mon_schedule_bar, R.id.tue_schedule_bar,
            R.id.wed_schedule_bar, R.id.thu_schedule_bar, R.id.fri_schedule_bar, R.id.sat_schedule_bar };

    public SchedulePage(Context context) {
        super(context);
        // The layout is attached to this page, so findViewById on the page finds the bars and the
        // button.
        LayoutInflater.from(context).inflate(R.layout.schedule_page, this, true);
        findViewById(R.id.schedule_setting).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduleSettingPage.open(getContext(), BasePageView.PageAnimation.RIGHT_IN);
            }
        });
    }

    /**
     * Redraws every bar from the band selected now.
     */
    public void refresh() {
        for (int id : BAR_IDS) {
            ((ScheduleBar) findViewById(id)).refresh();
        }
    }
}
