package com.garmetra.extender.obj;

import android.content.Context;

import com.garmetra.extender.ExtenderConfig;
import com.garmetra.extender.ExtenderConfig.Command;
import com.garmetra.extender.ExtenderMain;
import com.garmetra.extender.R;
import com.garmetra.extender.schedule.TimeSlot;

import java.util.ArrayList;
import java.util.Collections;

import widget.MessageDialog;

/**
 * The editor for models 3 and 4. These keep a band's schedule as a week of 10-minute cells, so a
 * save sends the new slot's cells (SET_SCHEDULING_ADD_of_7438AC) instead of a slot; the device's
 * reply brings the band's whole grid back.
 */
public class DualBandScheduleEditPage extends ScheduleEditView {

    /**
     * Six 10-minute cells an hour gives 144 cells a day and 1008 a week.
     */
    private static final int DAY_CELLS = 24 * 6;
    private static final int WEEK_CELLS = 7 * DAY_CELLS;

    public DualBandScheduleEditPage(Context context, int index, TimeSlot slot) {
        super(context, index, slot);
    }

    /**
     * A week grid of 1008 cells (cell = day * 144 + hour * 6 + minute / 10) with 1 from the start
     * up to, not including, the end. End 24:00 is the next day's cell 0, an end before the start
     * runs on round the end of the week (as ScheduleData.setSelectedIndices reads a run that
     * wraps), and an end equal to the start gives no cell. With everyDay (day 7) the same times are
     * set on each of the seven days.
     */
    public static ArrayList<Integer> buildScheduleBits(boolean everyDay, int startDay, int startHour, int startMin,
            int endDay, int endHour, int endMin) {
        if (everyDay) {
            return buildDailyBits(new boolean[] { true, true, true, true, true, true, true }, startHour, startMin, endHour,
                    endMin);
        }
        ArrayList<Integer> bits = new ArrayList<Integer>(Collections.nCopies(WEEK_CELLS, 0));
        // Only the end is reduced modulo the week, so Saturday 24:00 becomes cell 0. Example:
        // Monday 22:30 to Tuesday 01:15 gives start 144+132+3 = 279 and end 288+6+1 = 295. Cells
        // 279 to 294 are set, and the minutes floor to 01:10.
        int end = (endDay * DAY_CELLS + endHour * 6 + endMin / 10) % WEEK_CELLS;
        // The start must already be below 1008 (day 0 to 6, hour 0 to 23), or set() goes out of
        // range.
        for (int cell = startDay * DAY_CELLS + startHour * 6 + startMin / 10; cell != end; cell = (cell + 1) % WEEK_CELLS) {
            bits.set(cell, 1);
        }
        return bits;
    }

    /**
     * The cells of the same times on each chosen day (days[0] is Sunday), all in one grid. Only a
     * day's own cells are taken, so times that run past midnight wrap within that day.
     */
    private static ArrayList<Integer> buildDailyBits(boolean[] days, int startHour, int startMin, int endHour, int endMin) {
        ArrayList<Integer> bits = new ArrayList<Integer>(Collections.nCopies(WEEK_CELLS, 0));
        for (int day = 0; day < days.length; day++) {
            if (days[day]) {
                // On one day, an end before the start wraps through the whole week. Copying only
                // that day's cells turns it into a wrap within the day. Example: Monday 22:00 to
                // 02:00 sets cells 144 to 155 and 276 to 287.
                ArrayList<Integer> dayBits = buildScheduleBits(false, day, startHour, startMin, day, endHour, endMin);
                for (int cell = day * DAY_CELLS; cell < (day + 1) * DAY_CELLS; cell++) {
                    bits.set(cell, dayBits.get(cell));
                }
            }
        }
        return bits;
    }

    @Override
    protected void saveSchedule() {
        // "Every day" ticks all seven days as well, so the day flags alone give the chosen days.
        ArrayList<Integer> bits = buildDailyBits(new boolean[] { sundaySelected, mondaySelected, tuesdaySelected,
                wednesdaySelected, thursdaySelected, fridaySelected, saturdaySelected }, startHour, startMinute, endHour,
                endMinute);
        // Rejected as in ScheduleEditView: no day chosen (no cell on), or an end that is not after
        // the start on the same day.
        if (!bits.contains(1) || startHour * 60 + startMinute >= endHour * 60 + endMinute) {
            new MessageDialog(getContext(), getContext().getResources().getString(R.string.invalid_time_setting)).show();
            return;
        }
        // Stored before the request, because sendCommand reads the grid from this same band's
        // saved indices.
        ScheduleSettingPage.selectedBand().setSavedIndices(bits);

        // The request runs off the main thread. The wait dialog is dismissed before the success or
        // failure message is posted.
        handler.sendMessage(handler.obtainMessage(MSG_SHOW_WAIT));
        new Thread() {
            @Override
            public void run() {
                boolean isSuccess = ExtenderMain.activityHelper.sendCommand(Command.SET_SCHEDULING_ADD_of_7438AC,
                        ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
                handler.sendMessage(handler.obtainMessage(MSG_DISMISS_DIALOG));
                handler.sendMessage(handler.obtainMessage(isSuccess ? MSG_SUCCESS : MSG_FAILURE));
            }
        }.start();
    }
}
