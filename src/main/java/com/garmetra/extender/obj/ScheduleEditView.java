/*
 * Provides an editable panel for one recurring time slot: day checkboxes, an every-day row and
 * four hour/minute spinners write into protected fields, and the save button checks those fields
 * and sends one slot per chosen day to the device from a background thread. Each constructor
 * copies an existing slot, or builds a blank one, into schedule; setupViews then loads it into the
 * fields before it wires the checkboxes, spinners and save button, so the fields are set before
 * any widget shows them. The worker thread reports back through handler with integer messages that
 * show or dismiss a wait dialog and announce success or failure. The slot list in
 * ExtenderMain.sharedState is read for the count limit and duplicate checks, and is updated after
 * each accepted command.
 */
package com.garmetra.extender.obj;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmetra.extender.ExtenderConfig;
import com.garmetra.extender.ExtenderConfig.Command;
import com.garmetra.extender.ExtenderMain;
import com.garmetra.extender.R;
import com.garmetra.extender.schedule.TimeSlot;

import java.util.ArrayList;
import java.util.TimeZone;

import widget.MessageDialog;
import widget.SuccessDialog;

/**
 * 편집 가능한 Schedule View
 */
public class ScheduleEditView extends LinearLayout implements Handler.Callback {

    /**
     * Kept in step with the boolean fields below by the row click listeners, because the boxes
     * themselves are made non-clickable.
     */
    private CheckBox everydayCheckBox, sundayCheckBox, mondayCheckBox, tuesdayCheckBox, wednesdayCheckBox, thursdayCheckBox,
            fridayCheckBox, saturdayCheckBox;
    private Spinner startHourSpinner, startMinuteSpinner, endHourSpinner, endMinuteSpinner;

    /**
     * Working copy of the slot being edited; spinner listeners update the times and saveSchedule
     * validates them and copies them into schedule.
     */
    protected int startHour, startMinute, endHour, endMinute, scheduleFlag;
    /**
     * One flag per weekday plus the every-day flag; day codes used throughout are 0 to 6 for
     * Sunday to Saturday and 7 for every day.
     */
    protected boolean allDaysSelected, sundaySelected, mondaySelected, tuesdaySelected, wednesdaySelected, thursdaySelected, fridaySelected,
            saturdaySelected;
    /**
     * existingCount is the size of the shared slot list used for the limit check; scheduleIndex
     * stays -1 unless an existing slot is being edited.
     */
    private int existingCount, scheduleIndex = -1, dayType;
    /**
     * Mutable slot that the worker thread reuses for each day it sends, changing its day fields
     * before every send.
     */
    private TimeSlot schedule = null;
    /**
     * Position equals hour, so setSelection(startHour) lands on the matching label.
     */
    private String[] startHourOptions = new String[] { "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11",
            "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23" };
    private String[] startMinuteOptions = new String[] { "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" };
    /**
     * Has a 25th entry, 24, so a slot can end at midnight at the end of the day.
     */
    private String[] endHourOptions = new String[] { "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11",
            "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24" };
    private String[] endMinuteOptions = new String[] { "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" };
    /**
     * The only minute offered once the end hour is 24, which keeps an end time such as 24:30 from
     * being picked.
     */
    private String[] endOfDayOptions = new String[] { "00" };
    /**
     * Bound to the looper of the thread that builds the view, so handleMessage runs there even
     * when the worker thread posts.
     */
    protected Handler handler = new Handler(this);
    private Dialog waitDialog;
    /**
     * Message codes posted to handler and dispatched in handleMessage.
     */
    protected final int MSG_SUCCESS = 1;
    protected final int MSG_DISMISS_DIALOG = 2;
    protected final int MSG_SHOW_WAIT = 3;
    protected final int MSG_FAILURE = 4;

    /**
     * 0 when creating a new slot, 1 when editing the slot passed to the constructor.
     */
    private int editMode;
    /**
     * Number of slots a save will create: 0 with nothing picked, 1 for one day or for every day
     * (one day-7 slot), otherwise the number of days checked.
     */
    private int selectedDays;

    /**
     * Where the current press on the save button started, used to tell a tap from a drag.
     */
    private float touchDownX, touchDownY;

    /**
     * 생성자
     */
    public ScheduleEditView(final Context context) {
        super(context);
        // Day -1 matches no case of the day switch in setupViews, so a new slot starts with no
        // boxes checked and times of 00:00 to 00:00.
        schedule = new TimeSlot(-1, -1, 0, 0, 0, 0, 0);
        editMode = 0;
        selectedDays = 0;
        setupViews();
    }

    /**
     * 생성자
     */
    public ScheduleEditView(final Context context, int index, TimeSlot _schedule) {
        super(context);
        // A null slot gives the same blank, new-slot state as the one-argument constructor.
        if(_schedule == null){
            schedule = new TimeSlot(-1, -1, 0, 0, 0, 0, 0);
            editMode = 0;
            selectedDays = 0;
        }else{
            // Kept so the edited entry can be replaced in place in the shared list after a
            // successful save.
            scheduleIndex = index; //edit index;
            // Builds a new TimeSlot from the given one's values, so edits change this copy and not
            // the caller's object.
            schedule = new TimeSlot(_schedule.getStartDay(), _schedule.getEndDay(), _schedule.getStartHour(),
                    _schedule.getStartMinute(), _schedule.getEndHour(), _schedule.getEndMinute(), _schedule.getExtra());
            schedule.setIndex(_schedule.getIndex());
            editMode = 1;
            // A loaded slot covers a single day code (0 to 7), so the counter starts at one.
            selectedDays = 1;
        }
        setupViews();
    }

    /**
     * dayCheckBox 업데이트
     */
    private void updateDayCheckBox(CheckBox checkBox, boolean checked) {
        // If every day was on, all boxes were checked, so this click can only be clearing one of
        // them.
        if (everydayCheckBox.isChecked()) {
            everydayCheckBox.setChecked(false);
            allDaysSelected = false;
            // The week is now counted day by day: seven minus the one just cleared gives 6.
            selectedDays = 6;
        } else {

            // The caller stores the new day flag before this call, so clicking the last missing
            // day makes all seven true; for example six days checked (counter 6) plus Saturday
            // gives one every-day slot and the counter drops to 1.
            if (sundaySelected && mondaySelected && tuesdaySelected && wednesdaySelected && thursdaySelected && fridaySelected
                    && saturdaySelected) {
                everydayCheckBox.setChecked(true);
                allDaysSelected = true;
                selectedDays = 1;
            } else {
                // Otherwise the counter follows the single box that changed, one up or one down.
                if (checked) {
                    selectedDays++;
                } else {
                    selectedDays--;
                }
            }
        }
        // Applied last so the box shows the state the caller already stored in its flag.
        checkBox.setChecked(checked);
    }

    /**
     * UTC offset을 String으로 변환
     */
    private String formatUtcOffset(int utcOffset) {
        // Turns an offset in milliseconds into a sign plus four digits: -18000000 gives "-0500",
        // and 19800000 gives 5 hours and 330 % 60 = 30 minutes, so "+0530".
        StringBuilder result = new StringBuilder();
        // The sign is taken separately, so the division works on a positive value and negative
        // offsets do not get minus signs inside the digits.
        int normalizedUtcOffsetMs = Math.abs(utcOffset);
        result.append(String.format("%s%02d%02d", 0 > utcOffset ? "-" : "+", normalizedUtcOffsetMs / (60 * 60 * 1000),
                (normalizedUtcOffsetMs / (60 * 1000)) % 60));
        return result.toString();
    }

    /**
     * ScheduleEditView 뷰 셋팅
     */
    private void setupViews() {
        // Picks between two layouts; both must define every id looked up below.
        if (ExtenderMain.isLargeScreen(getContext())) {
            LayoutInflater.from(getContext()).inflate(R.layout.schedule_edit_table, this, true);
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.schedule_edit, this, true);
        }
        // When ExtenderConfig.wifiMode is non-zero its value is added to the count, which tightens
        // the limit checked in saveSchedule.
        existingCount = ExtenderConfig.wifiMode == 0 ? ExtenderMain.sharedState.getSettings().getSlots().size() : ExtenderMain.sharedState.getSettings().getSlots().size() + ExtenderConfig.wifiMode;
        dayType = schedule.getStartDay();
        startHour = schedule.getStartHour();
        startMinute = schedule.getStartMinute();
        endHour = schedule.getEndHour();
        endMinute = schedule.getEndMinute();
        // Copies the loaded slot into the working fields before the widgets are set up, because
        // setupCheckBoxes and setupSpinners read these fields for their initial state.
        scheduleFlag = schedule.getExtra();

        // Turns the single day code of the loaded slot into the per-day flags; unknown codes such
        // as -1 leave every flag false.
        switch (schedule.getStartDay()) {
            case 0:
                sundaySelected = true;
                break;
            case 1:
                mondaySelected = true;
                break;
            case 2:
                tuesdaySelected = true;
                break;
            case 3:
                wednesdaySelected = true;
                break;
            case 4:
                thursdaySelected = true;
                break;
            case 5:
                fridaySelected = true;
                break;
            case 7:
                // every day: falls through so Saturday is marked too
                allDaysSelected = true;
                sundaySelected = true;
                mondaySelected = true;
                tuesdaySelected = true;
                wednesdaySelected = true;
                thursdaySelected = true;
                fridaySelected = true;
            case 6:
                saturdaySelected = true;
                break;
            default:
                break;
        }
        // Checkboxes and spinners are wired only after the flags and times above are set, since
        // both read them for their initial state.
        setupCheckBoxes();
        setupSpinners();

        // Handles raw touches to draw the pressed and released looks of the three-part button by
        // hand, and saves only on a release near the press point.
        findViewById(R.id.savebutton).setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The down branch falls through the chain to the background change and return at
                // the end, which finish the pressed look.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    ((ImageButton) findViewById(R.id.savebutton_1)).setImageResource(R.drawable.button_1left_yellow_down);
                    ((ImageButton) findViewById(R.id.savebutton_2)).setImageResource(R.drawable.button_3right_yellow_down);
                    ((TextView) findViewById(R.id.savebutton_txt)).setTextColor(Color.WHITE);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageButton) findViewById(R.id.savebutton_1)).setImageResource(R.drawable.button_1left_yellow);
                    ((ImageButton) findViewById(R.id.savebutton_2)).setImageResource(R.drawable.button_3right_yellow);
                    ((TextView) findViewById(R.id.savebutton_txt)).setTextColor(Color.BLACK);
                    ((TextView) findViewById(R.id.savebutton_txt)).setBackgroundResource(R.drawable.button_2_yellow);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageButton) findViewById(R.id.savebutton_1)).setImageResource(R.drawable.button_1left_yellow);
                    ((ImageButton) findViewById(R.id.savebutton_2)).setImageResource(R.drawable.button_3right_yellow);
                    ((TextView) findViewById(R.id.savebutton_txt)).setTextColor(Color.BLACK);
                    ((TextView) findViewById(R.id.savebutton_txt)).setBackgroundResource(R.drawable.button_2_yellow);


                    // A release within 100 px across and 50 px down of the press counts as a tap;
                    // a longer drag just restores the button look without saving.
                    if (Math.abs(event.getX() - touchDownX) < 100 && Math.abs(event.getY() - touchDownY) < 50) {
                        saveSchedule();
                        return true;
                    }
                    return true;
                } else {
                    return true;
                }
                ((TextView) findViewById(R.id.savebutton_txt)).setBackgroundResource(R.drawable.button_2_yellow_down);
                return true;
            }
        });
    }

    /**
     * 시간대 동기화
     */
    private boolean syncTimezone() {
        Resources resources;
        // Model index and firmware version choose which offset table applies; versions below each
        // threshold use the first table.
        if (((ExtenderConfig.getModelIndex() == 0 && ExtenderConfig.getFirmwareVersion() < 1.23d) || (ExtenderConfig.getModelIndex() == 2 && ExtenderConfig.getFirmwareVersion() < 1.12d)
                || (ExtenderConfig.getModelIndex() == 1 && ExtenderConfig.getFirmwareVersion() < 1.23d))) {
            resources = getContext().getResources();
            // Each entry is compared as text with the device's standard offset, so the table
            // entries must use the same sign and four-digit form that formatUtcOffset produces.
            String[] timezoneGMTArray = resources.getStringArray(R.array.timezonelistgmt);
            String formattedUtcOffsetString = formatUtcOffset(TimeZone.getDefault().getRawOffset());
            int timezoneIndex = -1;
            // The loop does not stop at a match, so the last matching entry wins and -1 stays when
            // none matches.
            for (int index = 0; index < timezoneGMTArray.length; index++) {
                if (timezoneGMTArray[index].equalsIgnoreCase(formattedUtcOffsetString)) {
                    timezoneIndex = index;
                }
            }
            // Stored in shared state before the command below is sent.
            ExtenderMain.sharedState.setTimezoneIndex(timezoneIndex);
        } else {
            resources = getContext().getResources();
            String[] timezoneGMTArray = resources.getStringArray(R.array.timezonelistgmt_0428);

            String formattedUtcOffsetString = formatUtcOffset(TimeZone.getDefault().getRawOffset());
            int timezoneIndex = -1;
            for (int index = 0; index < timezoneGMTArray.length; index++) {
                if (timezoneGMTArray[index].equalsIgnoreCase(formattedUtcOffsetString)) {
                    timezoneIndex = index;
                }
            }
            ExtenderMain.sharedState.setTimezoneIndex(timezoneIndex);
        }

        // Only this command's result is returned; the ready flag below is set whether it succeeds
        // or not.
        boolean isSuccess = ExtenderMain.activityHelper.sendCommand(Command.SET_TIMEZONE, ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
        ExtenderMain.sharedState.setReady(true);
        return isSuccess;
    }

    /**
     * 스피너 셋팅
     */
    private void setupSpinners() {
        // The four spinners get their option arrays, their start positions from the loaded times,
        // and listeners that write the chosen values back into the fields.
        startHourSpinner = (Spinner) findViewById(R.id.s_hour_spinner);
        startMinuteSpinner = (Spinner) findViewById(R.id.s_min_spinner);
        endHourSpinner = (Spinner) findViewById(R.id.e_hour_spinner);
        endMinuteSpinner = (Spinner) findViewById(R.id.e_min_spinner);

        startHourSpinner.setAdapter(new SpinnerItemAdapter(getContext(), startHourOptions));
        startMinuteSpinner.setAdapter(new SpinnerItemAdapter(getContext(), startMinuteOptions));
        endHourSpinner.setAdapter(new SpinnerItemAdapter(getContext(), endHourOptions));
        endMinuteSpinner.setAdapter(new SpinnerItemAdapter(getContext(), endMinuteOptions));

        // Hour positions equal hours, so no conversion is needed.
        startHourSpinner.setSelection(startHour);
        // Minutes map to a 5-minute step: 37 gives position 7, which shows "35".
        startMinuteSpinner.setSelection(startMinute / 5);
        endHourSpinner.setSelection(endHour);
        endMinuteSpinner.setSelection(endMinute / 5);

        startHourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Parses the label, so the field always holds a multiple the spinner can show.
                startHour = Integer.parseInt(startHourOptions[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        startMinuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                startMinute = Integer.parseInt(startMinuteOptions[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        endHourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                endHour = Integer.parseInt(endHourOptions[position]);
                // Choosing 24 swaps in the one-entry minute list so only 24:00 is possible;
                // leaving 24 restores the full list and reselects the stored minute.
                if (endHour == 24) {
                    // Position 0 here also reads endMinuteOptions[0], "00", in the listener below,
                    // so endMinute becomes 0.
                    endMinuteSpinner.setAdapter(new SpinnerItemAdapter(getContext(), endOfDayOptions));
                } else {
                    endMinuteSpinner.setAdapter(new SpinnerItemAdapter(getContext(), endMinuteOptions));
                    endMinuteSpinner.setSelection(endMinute / 5);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        endMinuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads endMinuteOptions even while the one-entry list is shown; position 0 is
                // "00" in both lists.
                endMinute = Integer.parseInt(endMinuteOptions[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Checkbox 셋팅
     */
    private void setupCheckBoxes() {
        everydayCheckBox = (CheckBox) findViewById(R.id.everyday_checkbox);
        sundayCheckBox = (CheckBox) findViewById(R.id.sunday_checkbox);
        mondayCheckBox = (CheckBox) findViewById(R.id.monday_checkbox);
        tuesdayCheckBox = (CheckBox) findViewById(R.id.tuesday_checkbox);
        wednesdayCheckBox = (CheckBox) findViewById(R.id.wednesday_checkbox);
        thursdayCheckBox = (CheckBox) findViewById(R.id.thursday_checkbox);
        fridayCheckBox = (CheckBox) findViewById(R.id.friday_checkbox);
        saturdayCheckBox = (CheckBox) findViewById(R.id.saturday_checkbox);

        // Initial box states come from the flags set in setupViews.
        everydayCheckBox.setChecked(allDaysSelected);
        sundayCheckBox.setChecked(sundaySelected);
        mondayCheckBox.setChecked(mondaySelected);
        tuesdayCheckBox.setChecked(tuesdaySelected);
        wednesdayCheckBox.setChecked(wednesdaySelected);
        thursdayCheckBox.setChecked(thursdaySelected);
        fridayCheckBox.setChecked(fridaySelected);
        saturdayCheckBox.setChecked(saturdaySelected);

        // Clicks go only to the row listeners below, so every toggle passes through code that also
        // updates the flags and the counter.
        everydayCheckBox.setClickable(false);
        sundayCheckBox.setClickable(false);
        mondayCheckBox.setClickable(false);
        tuesdayCheckBox.setClickable(false);
        wednesdayCheckBox.setClickable(false);
        thursdayCheckBox.setClickable(false);
        fridayCheckBox.setClickable(false);
        saturdayCheckBox.setClickable(false);

        findViewById(R.id.everyday_row).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the whole week at once: all seven day boxes and flags follow the
                // every-day box.
                boolean everydayChecked = !everydayCheckBox.isChecked();

                if (everydayChecked) {
                    // A whole week is saved as one day-7 slot, hence 1 rather than 7.
                    selectedDays = 1;
                } else {
                    selectedDays = 0;
                }

                allDaysSelected = everydayChecked;
                everydayCheckBox.setChecked(everydayChecked);
                sundayCheckBox.setChecked(everydayChecked);
                mondayCheckBox.setChecked(everydayChecked);
                tuesdayCheckBox.setChecked(everydayChecked);
                wednesdayCheckBox.setChecked(everydayChecked);
                thursdayCheckBox.setChecked(everydayChecked);
                fridayCheckBox.setChecked(everydayChecked);
                saturdayCheckBox.setChecked(everydayChecked);
                sundaySelected = everydayChecked;
                mondaySelected = everydayChecked;
                tuesdaySelected = everydayChecked;
                wednesdaySelected = everydayChecked;
                thursdaySelected = everydayChecked;
                fridaySelected = everydayChecked;
                saturdaySelected = everydayChecked;
            }
        });

        findViewById(R.id.sunday_row).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each day row flips its own flag first and then lets updateDayCheckBox fix the
                // every-day box and the counter.
                boolean sundayChecked = !sundayCheckBox.isChecked();
                sundaySelected = sundayChecked;

                updateDayCheckBox(sundayCheckBox, sundayChecked);
            }
        });
        findViewById(R.id.monday_row).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean mondayChecked = !mondayCheckBox.isChecked();
                mondaySelected = mondayChecked;
                updateDayCheckBox(mondayCheckBox, mondayChecked);
            }
        });
        findViewById(R.id.tuesday_row).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean tuesdayChecked = !tuesdayCheckBox.isChecked();
                tuesdaySelected = tuesdayChecked;
                updateDayCheckBox(tuesdayCheckBox, tuesdayChecked);
            }
        });
        findViewById(R.id.wednesday_row).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean wednesdayChecked = !wednesdayCheckBox.isChecked();
                wednesdaySelected = wednesdayChecked;
                updateDayCheckBox(wednesdayCheckBox, wednesdayChecked);
            }
        });
        findViewById(R.id.thursday_row).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean thursdayChecked = !thursdayCheckBox.isChecked();
                thursdaySelected = thursdayChecked;
                updateDayCheckBox(thursdayCheckBox, thursdayChecked);
            }
        });
        findViewById(R.id.friday_row).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean fridayChecked = !fridayCheckBox.isChecked();
                fridaySelected = fridayChecked;
                updateDayCheckBox(fridayCheckBox, fridayChecked);
            }
        });
        findViewById(R.id.saturday_row).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean saturdayChecked = !saturdayCheckBox.isChecked();
                saturdaySelected = saturdayChecked;
                updateDayCheckBox(saturdayCheckBox, saturdayChecked);
            }
        });
    }

    /**
     * 스케쥴 저장
     */
    protected void saveSchedule() {
        // Rejects saves that would take the total above the limit: new with 9 existing and 2 days
        // gives 11 > 10; in edit mode the threshold is 11 instead of 10.
        if (selectedDays + existingCount > 10 && editMode == 0 ||
                selectedDays + existingCount > 11 && editMode == 1) {
            new MessageDialog(getContext(), getContext().getResources().getString(R.string.schedule_over_10)).show();
            return;
        }

        // At least one day must be chosen.
        if (!allDaysSelected && !sundaySelected && !mondaySelected && !tuesdaySelected && !wednesdaySelected && !thursdaySelected
                && !fridaySelected && !saturdaySelected) {
            new MessageDialog(getContext(), getContext().getResources().getString(R.string.invalid_time_setting)).show();
            return;
        }

        // The hour check alone covers most cases; equal hours are handled next.
        if (startHour > endHour) {
            new MessageDialog(getContext(), getContext().getResources().getString(R.string.invalid_time_setting)).show();
            return;
        }

        // Equal start and end hours need a later end minute, so 08:30 to 08:30 and 08:30 to 08:15
        // are both refused.
        if (startHour == endHour && startMinute >= endMinute) {
            new MessageDialog(getContext(), getContext().getResources().getString(R.string.invalid_time_setting)).show();
            return;
        }

        // The exact-match check runs only when one slot would be created; with several days,
        // saveSlot instead skips each day that already has an identical slot.
        if (hasOverlap() && selectedDays == 1) {
            new MessageDialog(getContext(), getContext().getResources().getString(R.string.schedule_overlap)).show();
            return;
        }

        // The wait dialog is queued on the UI looper before the worker thread starts, so its
        // dismiss message is handled after it has been shown.
        Message msg = handler.obtainMessage(MSG_SHOW_WAIT);
        handler.sendMessage(msg);

        // Network commands run here off the UI thread; every exit reports through handler, either
        // dismiss plus success or dismiss plus failure.
        new Thread() {

            // Sends the working slot for one day code and updates the shared list; returns false
            // only after it has already posted the failure messages, so the caller just stops.
            private boolean saveSlot(int day, int editMode) {
                // 이미 있는 시간대면 셋팅 안함
                if (hasScheduleForDay(day)) {
                    // Returning true lets the caller go on to the next day as if this one had been
                    // saved.
                    return true;
                }

                // The same schedule object is reused for each day, so its day fields are
                // overwritten on every call.
                schedule.setStartDay(day);
                schedule.setEndDay(day);

                boolean isSuccess;

                if (editMode == 1) {// editMode
                    // Editing with several days: the old slot was deleted in run, so each day is
                    // sent and added as a new entry.
                    if (selectedDays > 1) {
                        schedule.setIndex(scheduleIndex);
                        ExtenderMain.sharedState.getSettings().setSlot(schedule);
                        isSuccess = ExtenderMain.activityHelper.sendCommand(Command.SET_SCHEDULING, ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
                        if (isSuccess) { //local schedule list update!!!
                            ExtenderMain.sharedState.getSettings().setActive(true);
                            ExtenderMain.sharedState.getSettings()
                                    .addSlot(new TimeSlot(day, day, startHour, startMinute, endHour, endMinute, scheduleFlag));
                        } else {
                            Message msg = handler.obtainMessage(MSG_DISMISS_DIALOG);
                            handler.sendMessage(msg);
                            msg = handler.obtainMessage(MSG_FAILURE);
                            handler.sendMessage(msg);
                            return isSuccess;
                        }
                    } else {
                        // Editing a single slot: it is sent in place of the old one and replaced
                        // at scheduleIndex in the shared list.
                        schedule.setIndex(scheduleIndex);
                        ExtenderMain.sharedState.getSettings().setSlot(schedule);
                        // The result of this command is not checked; only the SET_SCHEDULING
                        // result below decides success.
                        ExtenderMain.activityHelper.sendCommand(Command.SET_EDIT_SCHEDULING, ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
                        isSuccess = ExtenderMain.activityHelper.sendCommand(Command.SET_SCHEDULING, ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
                        if (isSuccess) {//local schedule list update!!!
                            ExtenderMain.sharedState.getSettings().setActive(true);
                            schedule.setIndex(scheduleIndex);
                            ExtenderMain.sharedState.getSettings().replaceSlot(schedule, scheduleIndex);
                        } else {
                            Message msg = handler.obtainMessage(MSG_DISMISS_DIALOG);
                            handler.sendMessage(msg);
                            msg = handler.obtainMessage(MSG_FAILURE);
                            handler.sendMessage(msg);
                            return isSuccess;
                        }
                    }
                } else {
                    // New slot: stage it, send it, and on success add a copy to the shared list.
                    ExtenderMain.sharedState.getSettings().setSlot(schedule);
                    isSuccess = ExtenderMain.activityHelper.sendCommand(Command.SET_SCHEDULING, ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
                    if (isSuccess) {
                        ExtenderMain.sharedState.getSettings().setActive(true);
                        // A new TimeSlot is added because schedule will be changed for the next
                        // day; adding schedule itself would change this entry too.
                        ExtenderMain.sharedState.getSettings().addSlot(new TimeSlot(schedule.getStartDay(), schedule.getEndDay(),
                                schedule.getStartHour(), schedule.getStartMinute(), schedule.getEndHour(), schedule.getEndMinute(),
                                schedule.getExtra()));
                    } else {
                        Message msg = handler.obtainMessage(MSG_DISMISS_DIALOG);
                        handler.sendMessage(msg);
                        msg = handler.obtainMessage(MSG_FAILURE);
                        handler.sendMessage(msg);
                        return isSuccess;
                    }

                }
                return isSuccess;
            }

            @Override
            public void run() {
                boolean isSuccess;
                // Timezone sync always runs first; its result gates everything below.
                isSuccess = syncTimezone();

                // When shared state reports not ready, a failed timezone command does not block
                // the save.
                if (!ExtenderMain.sharedState.isReady()) {
                    isSuccess = true;
                }

                if (isSuccess) {
                    // Turns scheduling on in the device first if the shared settings show it off.
                    if (!ExtenderMain.sharedState.getSettings().isEnabled()) {
                        isSuccess = ExtenderMain.activityHelper.sendCommand(Command.SET_SCHEDULING_ENABLE, ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
                        if (!isSuccess) {
                            Message msg = handler.obtainMessage(MSG_DISMISS_DIALOG);
                            handler.sendMessage(msg);
                            msg = handler.obtainMessage(MSG_FAILURE);
                            handler.sendMessage(msg);
                            return;
                        }
                    }

                    // Sets the repeat flag: 1 only when editing a single slot, 0 for new slots and
                    // multi-day edits.
                    if (editMode == 1) {// editMode
                        if (selectedDays > 1) {
                            // Staged before the new times are copied in below, so the delete
                            // command and removeMatchingSlot still see the slot as it was loaded.
                            ExtenderMain.sharedState.getSettings().setSlot(schedule);
                            isSuccess = ExtenderMain.activityHelper.sendCommand(Command.SET_DEL_SCHEDULING, ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
                            if (!isSuccess) {
                                Message msg = handler.obtainMessage(MSG_DISMISS_DIALOG);
                                handler.sendMessage(msg);
                                msg = handler.obtainMessage(MSG_FAILURE);
                                handler.sendMessage(msg);
                                return;
                            }
                            // The local list is changed only after the device accepted the delete.
                            ExtenderMain.sharedState.getSettings().removeMatchingSlot(schedule);
                        }
                        if (selectedDays <= 1) schedule.setRepeatFlag(1);
                        else schedule.setRepeatFlag(0);
                    } else {
                        schedule.setRepeatFlag(0);
                    }
                    // The spinner values reach schedule only here, after the delete above has used
                    // the old times.
                    schedule.setStartHour(startHour);
                    schedule.setStartMinute(startMinute);
                    schedule.setEndHour(endHour);
                    schedule.setEndMinute(endMinute);
                    // Every day is sent as one day-7 slot; otherwise each checked day from Sunday
                    // to Saturday is sent in turn, stopping at the first failure.
                    if (allDaysSelected) {
                        if (!saveSlot(7, editMode)) return;
                    } else {
                        if (sundaySelected) {
                            if (!saveSlot(0, editMode)) return;
                        }
                        if (mondaySelected) {
                            if (!saveSlot(1, editMode)) return;
                        }
                        if (tuesdaySelected) {
                            if (!saveSlot(2, editMode)) return;
                        }
                        if (wednesdaySelected) {
                            if (!saveSlot(3, editMode)) return;
                        }
                        if (thursdaySelected) {
                            if (!saveSlot(4, editMode)) return;
                        }
                        if (fridaySelected) {
                            if (!saveSlot(5, editMode)) return;
                        }
                        if (saturdaySelected) {
                            if (!saveSlot(6, editMode)) return;
                        }
                    }
                    // Reached only when every saveSlot call returned true.
                    Message msg = handler.obtainMessage(MSG_DISMISS_DIALOG);
                    handler.sendMessage(msg);
                    msg = handler.obtainMessage(MSG_SUCCESS);
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage(MSG_DISMISS_DIALOG);
                    handler.sendMessage(msg);
                    msg = handler.obtainMessage(MSG_FAILURE);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * True only for an existing slot with exactly the same start and end time on a chosen day; a
     * partly shared time range is not detected. A null list gives false.
     */
    public boolean hasOverlap() {

        // Reads the shared list without copying it.
        ArrayList<TimeSlot> slots = ExtenderMain.sharedState.getSettings().getSlots();
        if (slots == null) {
            return false;
        }
        for (int i = 0; i < slots.size(); i++) {
            TimeSlot existing = slots.get(i);
            if (existing.getStartHour() == startHour && existing.getStartMinute() == startMinute && existing.getEndHour() == endHour
                    && existing.getEndMinute() == endMinute) {
                // With every day chosen only an existing day-7 slot matches; slots for single days
                // do not.
                if (allDaysSelected) {
                    if (existing.getStartDay() == 7) {
                        return true;
                    }
                } else {
                    if (existing.getStartDay() == 0 && sundaySelected) {
                        return true;
                    }
                    if (existing.getStartDay() == 1 && mondaySelected) {
                        return true;
                    }
                    if (existing.getStartDay() == 2 && tuesdaySelected) {
                        return true;
                    }
                    if (existing.getStartDay() == 3 && wednesdaySelected) {
                        return true;
                    }
                    if (existing.getStartDay() == 4 && thursdaySelected) {
                        return true;
                    }
                    if (existing.getStartDay() == 5 && fridaySelected) {
                        return true;
                    }
                    if (existing.getStartDay() == 6 && saturdaySelected) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when the shared list already holds a slot with the current times for this exact day
     * code; a null list gives false.
     */
    public boolean hasScheduleForDay(int day) {

        ArrayList<TimeSlot> slots = ExtenderMain.sharedState.getSettings().getSlots();
        if (slots == null) {
            return false;
        }
        for (int i = 0; i < slots.size(); i++) {
            TimeSlot existing = slots.get(i);
            // Compares against the spinner fields, not schedule, so it uses the times being saved.
            if (existing.getStartHour() == startHour && existing.getStartMinute() == startMinute && existing.getEndHour() == endHour
                    && existing.getEndMinute() == endMinute && (day == existing.getStartDay())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the handler's looper; returning false lets the Handler's own handleMessage run as
     * well, per Handler.Callback.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {

            // Dismisses the dialog only if it exists and is showing, so a dismiss without a prior
            // wait message does nothing.
            case MSG_DISMISS_DIALOG:
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.cancel();
                }
                break;

            // Builds the dialog afresh on each request and keeps it in waitDialog for the next
            // dismiss message.
            case MSG_SHOW_WAIT:
                View view = LayoutInflater.from(getContext()).inflate(R.layout.extender_iqsetup_step1_rescan, null);
                ((TextView) view.findViewById(R.id.dialog_txt)).setText(R.string.waitting);
                waitDialog = new Dialog(getContext(), R.style.MyDialog2);
                // Neither the back key nor a touch outside closes it; only a dismiss message does.
                waitDialog.setCancelable(false);
                waitDialog.setCanceledOnTouchOutside(false);
                waitDialog.setContentView(view);
                // Returns false, so no key is consumed here and the dialog's own key handling
                // still applies.
                waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return false;
                    }
                });

                waitDialog.show();
                break;

            // The success dialog is created and shown with no reference kept.
            case MSG_SUCCESS:
                SuccessDialog sDialog = new SuccessDialog(getContext());
                sDialog.show();
                break;

            // The failure text is three string resources joined in order with nothing between
            // them.
            case MSG_FAILURE:
                new MessageDialog(getContext(), getResources().getString(R.string.fail_to_setup_1) + getResources().getString(R.string.fail_to_setup_2) + getResources().getString(R.string.fail_to_setup_3))
                        .show();
                break;

            default:
                break;
        }

        // Always false, whatever the message code.
        return false;
    }
}
