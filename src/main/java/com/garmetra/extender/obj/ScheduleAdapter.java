/*
 * Binds a list of TimeSlot schedule entries to list rows that show a day and time range, each with
 * an edit and a delete button. Edit opens a schedule editor, either in the SchedulePager when the
 * context is an ExtenderSchedule or through MainPageController. Delete posts a progress message,
 * then sends the device command on a new thread. That thread picks the 5 GHz or default settings
 * from sharedState by the parity of updateWifiMode(), and for model indices 3 and 4 first stores
 * the slot's schedule bits through updateScheduleTable. Results return as Handler messages that
 * handleMessage turns into the progress, success and failure dialogs.
 */
package com.garmetra.extender.obj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetra.extender.ExtenderConfig;
import com.garmetra.extender.ExtenderConfig.Command;
import com.garmetra.extender.ExtenderMain;
import com.garmetra.extender.MainPageController;
import com.garmetra.extender.R;
import com.garmetra.extender.BasePageView.PageAnimation;
import com.garmetra.extender.schedule.TimeSlot;
import widget.MessageDialog;
import widget.SuccessDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Handler.Callback so the handler built in the field initializer delivers every message
 * to handleMessage below.
 */
public class ScheduleAdapter extends BaseAdapter implements Handler.Callback {

    private Context context;
    private LayoutInflater inflater;
    private List<TimeSlot> schedules;
    /**
     * The progress dialog is created on msgShowProgress and cancelled on msgDismissProgress, so it
     * is kept in a field between the two messages.
     */
    private Dialog dialog;
    /**
     * A Handler built this way uses the Looper of the thread that constructs the adapter, so the
     * delete threads never touch dialogs themselves and only post messages here.
     */
    private Handler handler = new Handler(this);
    /**
     * These message codes are the cases of the switch in handleMessage, so each must stay distinct
     * and constant.
     */
    private final int msgSuccess = 1;
    private final int msgDismissProgress = 2;
    private final int msgShowProgress = 3;
    private final int msgFailure = 4;
    int position = 0;

    /**
     * The adapter reads the caller's list object directly, so that list's size and order decide
     * the rows and the index each slot is given.
     */
    public ScheduleAdapter(Context context, List<TimeSlot> schedules) {
        this.context = context;
        this.schedules = schedules;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Turns one slot into the list of schedule bits from buildScheduleBits and stores it on the
     * settings of the current band; a null slot leaves all settings unchanged.
     */
    private void updateScheduleTable(TimeSlot sch) {
        if (sch == null) {
            return;
        }
        // A start day of 7 means every day and is passed to buildScheduleBits as its everyDay flag.
        // Days 0 to 6 are real weekdays, as the switch in getView shows.
        boolean everyDay = sch.getStartDay() == 7 ? true : false;
        int startDay = sch.getStartDay();
        int startHour = sch.getStartHour();
        int startMin = sch.getStartMinute();
        int endDay = sch.getEndDay();
        int endHour = sch.getEndHour();
        int endMin = sch.getEndMinute();

        // Days are numbered 0 (SUN) to 6 (SAT)
        ArrayList<Integer> scheduleBits = DualBandScheduleEditPage.buildScheduleBits(
                everyDay, startDay, startHour, startMin, endDay, endHour,
                endMin);
        ScheduleData modeState = null;
        // An odd updateWifiMode() value selects the 5 GHz settings and an even one the default
        // settings, so 1 picks getSettings5g() and 2 picks getSettings().
        if (ExtenderConfig.updateWifiMode() % 2 != 0) {
            modeState = ExtenderMain.sharedState.getSettings5g();
        } else {
            modeState = ExtenderMain.sharedState.getSettings();
        }
        // In the delete path this runs before the delete command is sent, so the stored bits are
        // in place when sendCommand is called.
        modeState.setSavedIndices(scheduleBits);
    }


    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return schedules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(final int index, View view, ViewGroup viewGroup) {
        // Recycled rows skip inflation; the large-screen check only picks the layout when a row is
        // first created.
        if (view == null) {

            if (ExtenderMain.isLargeScreen(this.context)) {
                view = inflater.inflate(R.layout.schedule_table_list_table,
                        null);
            } else {
                view = inflater.inflate(R.layout.schedule_table_list,
                        null);
            }

        }

        // Edit is hidden for model indices 3 and 4, and the visibility is set on every bind
        // because a recycled row may carry the other state.
        if (ExtenderConfig.getModelIndex() == 3 || ExtenderConfig.getModelIndex() == 4) {
            view.findViewById(R.id.edit).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.edit).setVisibility(View.VISIBLE);
        }

        final TimeSlot slot = schedules.get(index);
        // The slot's index is set to its list position each time the row is bound, so the value
        // follows the current order of the list.
        slot.setIndex(index);


        int startDay = slot.getStartDay();
        int endDay = slot.getEndDay();

        int startHour = slot.getStartHour();
        int startMin = slot.getStartMinute();

        int endHour = slot.getEndHour();
        int endMin = slot.getEndMinute();

        // A negative start day hides the row's content and returns before the text and the button
        // listeners are set.
        if (startDay < 0) {

            view.findViewById(R.id.show_one).setVisibility(View.GONE);
            return view;
        } else {
            view.findViewById(R.id.show_one).setVisibility(View.VISIBLE);

        }
        TextView txt = (TextView) view.findViewById(R.id.sch_descripe);

        // This text stays for any start day outside 0 to 6, such as 7, which updateScheduleTable
        // treats as every day.
        String textDay = context.getString(R.string.everyday);

        switch (startDay) {

            case 0:
                /** 星期日 **/

                textDay = "SUN";
                break;

            case 1:
                textDay = "MON";
                break;

            case 2:
                textDay = "TUE";
                break;

            case 3:
                /** 星期三 **/
                textDay = "WED";
                break;

            case 4:
                /** 星期四 **/
                textDay = "THU";
                break;

            case 5:
                /** 星期五 **/
                textDay = "FRI";
                break;

            case 6:
                /** 星期六 **/
                textDay = "SAT";
                break;

        }
        // Hours and minutes below 10 get a leading zero, so a Monday slot of 9:05 to 17:30 reads
        // "MON 09:05 - 17:30".
        String text = textDay
                + " "
                + (startHour < 10 ? "0" + startHour : startHour)
                + ":"
                + (startMin < 10 ? "0" + startMin : startMin)
                + " - "
                + (endHour < 10 ? "0" + endHour : endHour)
                + ":"
                + (endMin < 10 ? "0" + endMin : endMin);

        // When the slot crosses into another day, the end day is added to the text, as in "FRI
        // 22:00 - SAT 06:00". If the end day is outside 0 to 6, endTextDay stays null and the text
        // shows "null".
        if (endDay != startDay) {

            String endTextDay = null;

            switch (endDay) {

                case 0:
                    /** 星期日 **/

                    endTextDay = "SUN";
                    break;

                case 1:
                    endTextDay = "MON";
                    break;

                case 2:
                    endTextDay = "TUE";
                    break;

                case 3:
                    /** 星期三 **/
                    endTextDay = "WED";
                    break;

                case 4:
                    /** 星期四 **/
                    endTextDay = "THU";
                    break;

                case 5:
                    /** 星期五 **/
                    endTextDay = "FRI";
                    break;

                case 6:
                    /** 星期六 **/
                    endTextDay = "SAT";
                    break;

            }
            text = textDay
                    + " "
                    + (startHour < 10 ? "0" + startHour : startHour)
                    + ":"
                    + (startMin < 10 ? "0" + startMin : startMin)
                    + " - "
                    + endTextDay
                    + " "
                    + (endHour < 10 ? "0" + endHour : endHour)
                    + ":"
                    + (endMin < 10 ? "0" + endMin : endMin);


        }
        txt.setText(text);
        // The listener captures the index and slot of this bind, so a recycled row gets a new
        // listener with its new values.
        view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside ExtenderSchedule the editor opens in its pager, as the list's Add does there.
                if (context instanceof ExtenderSchedule) {
                    SchedulePager.getInstance((ExtenderSchedule) context).showPage(new ScheduleEditView(context, index, slot),
                            PageAnimation.RIGHT_IN, 2);
                    return;
                }
                final MainPageController host = MainPageController.getInstance(null);
                if (host != null) {
                    // 15 opens the scheduling settings page
                    host.showScheduleEditor(null,
                            PageAnimation.RIGHT_IN,
                            15,
                            context.getString(R.string.scheduling_setting),
                            index,
                            slot);
                }
            }
        });


        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress message is posted before the thread starts, so the dialog is queued
                // before any result message can arrive.
                final Message showProgressMsg = handler.obtainMessage(msgShowProgress);
                handler.sendMessage(showProgressMsg);

                // The command runs on its own thread rather than on the handler's thread; results
                // come back only as messages.
                new Thread() {
                    @Override
                    public void run() {
                        boolean isSuccess = false;

                        if (ExtenderConfig.updateWifiMode() % 2 != 0) {
                            // The slot is stored on the chosen settings before either delete
                            // command is sent.
                            ExtenderMain.sharedState.getSettings5g().setSlot(slot);

                            if (ExtenderConfig.getModelIndex() == 3
                                    || ExtenderConfig.getModelIndex() == 4) {
                                updateScheduleTable(slot);
                                isSuccess = ExtenderMain.activityHelper.sendCommand(
                                        Command.SET_SCHEDULING_DEL_of_7438AC,
                                        ExtenderConfig.getUsername(),
                                        ExtenderConfig.getPassword(),
                                        ""
                                );
                            } else {
                                isSuccess = ExtenderMain.activityHelper.sendCommand(
                                        Command.SET_DEL_SCHEDULING,
                                        ExtenderConfig.getUsername(),
                                        ExtenderConfig.getPassword(),
                                        ""
                                );
                            }

                            // The dismiss message is sent before the result message; messages to
                            // one handler are handled in order, so the progress dialog is
                            // cancelled before the success or failure dialog appears.
                            Message msg = handler
                                    .obtainMessage(msgDismissProgress);
                            handler.sendMessage(msg);
                            if (isSuccess) {
                                // Only after a successful command is the slot removed from the
                                // settings and the settings marked active; a failure leaves them
                                // as they are.
                                ExtenderMain.sharedState.getSettings5g().setActive(true);
                                ExtenderMain.sharedState.getSettings5g().removeSlot(slot);
                                msg = handler.obtainMessage(msgSuccess);
                            } else {
                                msg = handler.obtainMessage(msgFailure);
                            }

                            handler.sendMessage(msg);
                        } else {

                            // Same flow as the 5 GHz branch above, applied to the default
                            // settings.
                            ExtenderMain.sharedState.getSettings().setSlot(slot);

                            if (ExtenderConfig.getModelIndex() == 3
                                    || ExtenderConfig.getModelIndex() == 4) {
                                updateScheduleTable(slot);
                                isSuccess = ExtenderMain.activityHelper.sendCommand(
                                        Command.SET_SCHEDULING_DEL_of_7438AC,
                                        ExtenderConfig.getUsername(),
                                        ExtenderConfig.getPassword(),
                                        ""
                                );
                            } else {
                                isSuccess = ExtenderMain.activityHelper.sendCommand(
                                        Command.SET_DEL_SCHEDULING,
                                        ExtenderConfig.getUsername(),
                                        ExtenderConfig.getPassword(),
                                        ""
                                );
                            }


                            Message msg = handler
                                    .obtainMessage(msgDismissProgress);
                            handler.sendMessage(msg);
                            if (isSuccess) {
                                ExtenderMain.sharedState.getSettings().setActive(true);
                                ExtenderMain.sharedState.getSettings().removeSlot(slot);
                                msg = handler.obtainMessage(msgSuccess);
                            } else {
                                msg = handler.obtainMessage(msgFailure);
                            }

                            handler.sendMessage(msg);
                        }
                    }
                }.start();
            }
        });

        return view;
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {

            case msgSuccess:
                new SuccessDialog(this.context)
                        .show();
                break;
            case msgDismissProgress:
                // The checks cover a dismiss that arrives when no dialog has been created yet or
                // when it is already closed.
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                break;

            case msgShowProgress:
                View dlgView = LayoutInflater.from(context).inflate(
                        R.layout.extender_iqsetup_step1_rescan, null);
                TextView text = (TextView) dlgView.findViewById(R.id.dialog_txt);
                text.setText(R.string.app_management_setup_login_dialog);

                dialog = new AlertDialog.Builder(context)
                        .setView(dlgView)
                        .show();

                // Returning false leaves every key event, back included, to the dialog's default
                // handling.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {

                        return false;
                    }
                });
                dialog.show();
                break;

            case msgFailure:

                // The three failure strings are joined with no separator between them.
                StringBuilder message = new StringBuilder();
                message.append(context.getResources().getString(
                        R.string.fail_to_setup_1));
                message.append(context.getResources().getString(
                        R.string.fail_to_setup_2));
                message.append(context.getResources().getString(
                        R.string.fail_to_setup_3));
                new MessageDialog(this.context, message.toString())
                        .show();
                break;
        }

        // Returning false lets the Handler also call its own handleMessage, which a plain Handler
        // leaves empty.
        return false;
    }
}
