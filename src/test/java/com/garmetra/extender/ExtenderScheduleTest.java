/*
 * Opens the standalone schedule activity by intent after AppDriver has logged in and filled the
 * shared state, then drives its panels. The page on screen is always the first child of the last
 * panel in the main layout. The tests cover band switching on the overview, the tips page and back
 * navigation, and editing a row in place. The default time zone is forced to UTC for each test and
 * restored in tearDown.
 */
package com.garmetra.extender;

import static com.garmetra.extender.ScheduleSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;
import java.util.TimeZone;

import com.garmetra.extender.obj.ExtenderSchedule;
import com.garmetra.extender.obj.ScheduleEditView;
import com.garmetra.extender.obj.SchedulePage;
import com.garmetra.extender.obj.ScheduleSettingPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The full-screen schedule activity, opened by an intent once a login has filled the shared state. */
@RunWith(RobolectricTestRunner.class)
public class ExtenderScheduleTest {
	private final AppDriver app = new AppDriver();
	/**
	 * Captured at construction so that tearDown can restore the zone that setUp replaces.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/** A save first sends the phone's UTC offset, which this firmware takes in whole hours only. */
	@Before
	public void setUp() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}
	private ActivityController<ExtenderSchedule> schedule;

	@After
	public void tearDown() {
		if (schedule != null) {
			schedule.get().finish();
			// onDestroy resets the shared SchedulePager
			schedule.pause().stop().destroy();
		}
		app.close();
		TimeZone.setDefault(zone);
	}

	private ExtenderSchedule open(String deviceFile) throws Exception {
		app.openAndLogin(deviceFile);
		// The intent is built on the management activity's context, which exists only after the
		// login.
		schedule = Robolectric.buildActivity(ExtenderSchedule.class, new Intent(app.management.get(), ExtenderSchedule.class)).setup();
		AppDriver.idleFor(1000);
		return schedule.get();
	}

	/** The page in the panel added last, the one on screen. */
	private static View shown(ExtenderSchedule activity) {
		// Panels are stacked as children, so the last child is the newest panel.
		ViewGroup main = activity.getMainLayout();
		return ((ViewGroup) main.getChildAt(main.getChildCount() - 1)).getChildAt(0);
	}

	private static String title(ExtenderSchedule activity) {
		return ((TextView) activity.findViewById(R.id.titlebarDescription)).getText().toString();
	}

	@Test
	public void overviewShowsTheSelectedBandAndTheTabsSwitchIt() throws Exception {
		ExtenderSchedule activity = open("stubs/dual-band.properties");
		String grid24 = app.device.get(0, "wifi0.grid"), grid5 = app.device.get(0, "wifi1.grid");
		View overview = shown(activity);
		assertEquals(activity.getString(R.string.tittle_schedule), title(activity));
		assertEquals(gridDay(grid24, 3), bar(overview, R.id.wed_schedule_bar));
		assertEquals(emptyDay(), bar(overview, R.id.fri_schedule_bar));

		// Switching tabs redraws the same overview view: the Friday bar takes the 5 GHz grid and
		// Wednesday empties.
		click(activity.findViewById(R.id.button_5g));
		assertEquals(gridDay(grid5, 5), bar(overview, R.id.fri_schedule_bar));
		assertEquals(emptyDay(), bar(overview, R.id.wed_schedule_bar));

		click(activity.findViewById(R.id.button_24g));
		assertEquals(gridDay(grid24, 3), bar(overview, R.id.wed_schedule_bar));
	}

	@Test
	public void tipsOpenOverTheOverviewAndBackClosesThemThenTheScreen() throws Exception {
		ExtenderSchedule activity = open("stubs/dual-band.properties");
		// The title's right button opens tips as a new panel over the overview.
		click(activity.findViewById(R.id.titleRightButton));
		assertTrue(shown(activity) instanceof HelpInfoView);
		assertEquals(activity.getString(R.string.tips), title(activity));
		assertEquals(activity.getString(R.string.help_schedule),
				((TextView) shown(activity).findViewById(R.id.help_management_txt1)).getText().toString());

		// The first back closes only the tips panel, and the second finishes the activity.
		activity.onBackPressed();
		AppDriver.idleFor(1000);
		assertTrue(shown(activity) instanceof SchedulePage);
		assertEquals(activity.getString(R.string.tittle_schedule), title(activity));
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRowsEditOpensTheEditorHereAndSavingReplacesTheSlot() throws Exception {
		ExtenderSchedule activity = open("stubs/one-band.properties");
		click(shown(activity).findViewById(R.id.schedule_setting));
		click(rowButton(shown(activity), 0, R.id.edit));
		View editor = shown(activity);
		assertTrue(editor instanceof ScheduleEditView);
		assertTrue(((CheckBox) editor.findViewById(R.id.monday_checkbox)).isChecked());
		// The editor opens inside this activity with page depth 1.
		assertEquals(1, MainPageController.getInstance(null).getPageDepth());

		// Changing only the start hour to 9 must leave the rest of the slot unchanged.
		pick(editor, R.id.s_hour_spinner, 9);
		assertEquals(activity.getString(R.string.success), save(editor));
		// The Monday slot is now 09:00-17:30, and the every-day slot, stored with day 7, is
		// untouched.
		assertEquals("1,1,9,0,17,30;7,7,23,0,24,0", app.device.get(0, "schedule"));
		ok();
		assertTrue(shown(activity) instanceof ScheduleSettingPage);
		assertEquals(Arrays.asList("MON 09:00 - 17:30", "Every day 23:00 - 24:00"), rows(shown(activity)));
	}
}
