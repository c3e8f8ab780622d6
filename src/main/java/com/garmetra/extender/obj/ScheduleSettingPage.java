package com.garmetra.extender.obj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garmetra.extender.BasePageView;
import com.garmetra.extender.ExtenderConfig;
import com.garmetra.extender.ExtenderMain;
import com.garmetra.extender.MainPageController;
import com.garmetra.extender.R;

/**
 * The selected band's slots, one row each, and a button that opens the editor. It lives either in
 * ExtenderSchedule (through SchedulePager) or in ExtenderManagement (through MainPageController).
 */
public class ScheduleSettingPage extends LinearLayout {

    private LinearLayout list;

    public ScheduleSettingPage(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.schedule_setting_page, this, true);
        // A plain LinearLayout rather than a ListView: a delete removes its slot from a worker
        // thread, which a ListView's adapter check would reject.
        list = (LinearLayout) findViewById(R.id.schedule_list);
        findViewById(R.id.schedule_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });
        // Filled at construction, so a page shows the band that was selected when it was made.
        reload();
    }

    /**
     * Shows a new setting page in the host the context belongs to. Inside ExtenderManagement, a
     * setting page that is already showing is reloaded instead.
     */
    public static void open(Context context, BasePageView.PageAnimation animation) {
        ScheduleSettingPage page = new ScheduleSettingPage(context);
        String title = context.getString(R.string.scheduling_setting);
        SchedulePager pager = pagerOf(context);
        if (pager != null) {
            // The setting page sits at pager position 1, and openEditor puts the editor at 2.
            pager.showPage(page, animation, 1);
            pager.setTitle(title);
        } else {
            MainPageController.getInstance(null).showScheduleEditor(page, animation, 16, title, 0, null);
        }
    }

    /**
     * The band on the selected tab: odd is 5 GHz, even is 2.4 GHz.
     */
    static ScheduleData selectedBand() {
        // Must agree with sendCommand's band = updateWifiMode() % 2. Otherwise a save stores the
        // cells in one band and sends the other band's.
        return ExtenderConfig.updateWifiMode() % 2 != 0 ? ExtenderMain.sharedState.getSettings5g()
                : ExtenderMain.sharedState.getSettings();
    }

    /**
     * The pager when the page lives in ExtenderSchedule, null inside ExtenderManagement.
     */
    private static SchedulePager pagerOf(Context context) {
        return context instanceof ExtenderSchedule ? SchedulePager.getInstance((ExtenderSchedule) context) : null;
    }

    public void reload() {
        // Every row is rebuilt. A null convertView means each row is inflated anew.
        list.removeAllViews();
        ScheduleAdapter adapter = new ScheduleAdapter(getContext(), selectedBand().getSlots());
        for (int i = 0; i < adapter.getCount(); i++) {
            list.addView(adapter.getView(i, null, list));
        }
    }

    private void openEditor() {
        Context context = getContext();
        SchedulePager pager = pagerOf(context);
        if (pager != null) {
            // Models 3 and 4 keep a week grid and get the cell editor. Other models edit slots.
            // Index 0 with a null slot starts a new one.
            ScheduleEditView editor = ExtenderConfig.getModelIndex() == 3 || ExtenderConfig.getModelIndex() == 4
                    ? new DualBandScheduleEditPage(context, 0, null) : new ScheduleEditView(context);
            pager.showPage(editor, BasePageView.PageAnimation.RIGHT_IN, 2);
        } else {
            // MainPageController picks the editor for the model.
            MainPageController.getInstance(null).showScheduleEditor(null, BasePageView.PageAnimation.RIGHT_IN, 15,
                    context.getString(R.string.scheduling_setting), 0, null);
        }
    }
}
