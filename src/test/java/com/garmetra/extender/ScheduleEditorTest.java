/*
 * Covers the schedule editor reached through More, Scheduling, Scheduling Setting and Add, driven
 * by ScheduleSteps. The device keeps its schedule as slots separated by ";", each holding six
 * numbers: first day, last day, start hour, start minute, end hour and end minute. Each test ticks
 * days and picks times, saves, reads the message that ends the save, then compares the device's
 * stored schedule. The default time zone is set to UTC for every test and restored afterwards.
 */
package com.garmetra.extender;

import static com.garmetra.extender.ScheduleSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.CheckBox;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The one-band editor inside ExtenderManagement: adding a slot, and the checks made before it is sent. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleEditorTest {
	/**
	 * The one-band stub's starting schedule: "1,1,8,0,17,30" is Monday 08:00–17:30, and day 7 in
	 * "7,7,23,0,24,0" is the every-day slot, as the list rows show.
	 */
	private static final String START = "1,1,8,0,17,30;7,7,23,0,24,0";
	private final AppDriver app = new AppDriver();
	/**
	 * Read when the instance is built, before setUp changes it, so tearDown can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/** A save first sends the phone's UTC offset, which this firmware takes in whole hours only. */
	@Before
	public void setUp() {
		// UTC has an offset of zero, which is a whole number of hours.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		app.close();
		// Restored so that later tests in the same JVM do not run in UTC.
		TimeZone.setDefault(zone);
	}

	@Test
	public void addingASlotForTwoDaysStoresItAndTheListAndBarsShowIt() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/one-band.properties");
		View editor = openEditor(activity);
		// Days 2 and 4 are Tuesday and Thursday; two ticked days give two separate slots, added
		// after START in day order.
		fill(editor, new int[] { 2, 4 }, 6, 30, 8, 0);
		assertEquals(activity.getString(R.string.success), save(editor));
		assertEquals(START + ";2,2,6,30,8,0;4,4,6,30,8,0", app.device.get(0, "schedule"));

		ok();
		// After OK the settings list is back on screen, at depth 16.
		assertEquals(16, MainPageController.getInstance(null).getPageDepth());
		assertEquals(Arrays.asList("MON 08:00 - 17:30", "Every day 23:00 - 24:00", "TUE 06:30 - 08:00", "THU 06:30 - 08:00"),
				rows(shownPage(activity)));

		activity.onBackPressed();
		AppDriver.idleFor(1000);
		View overview = shownPage(activity);
		// Thursday's 06:30–08:00 fills cells 39 to 47 (6*6+30/10 = 39, and 8*6 = 48 is excluded),
		// and the every-day 23:00–24:00 fills cells 138 to 143.
		assertEquals(or(day(6, 30, 8, 0), day(23, 0, 24, 0)), bar(overview, R.id.thu_schedule_bar));
		assertEquals(day(23, 0, 24, 0), bar(overview, R.id.wed_schedule_bar));
	}

	@Test
	public void noDayAnEndNotAfterTheStartAndTheSameSlotAgainAreRefused() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/one-band.properties");
		View editor = openEditor(activity);
		fill(editor, new int[0], 8, 0, 17, 30);
		assertEquals(activity.getString(R.string.invalid_time_setting), save(editor));
		ok();

		// Monday (day 1) is ticked, but the end equals the start.
		fill(editor, new int[] { 1 }, 17, 30, 17, 30);
		assertEquals(activity.getString(R.string.invalid_time_setting), save(editor));
		ok();

		// The day rows toggle, so Monday is still ticked from the step above; this is Monday
		// 08:00–17:30 again, the same as START's first slot.
		fill(editor, new int[0], 8, 0, 17, 30);
		assertEquals(activity.getString(R.string.schedule_overlap), save(editor));
		ok();
		// None of the three refused saves changed the stored schedule.
		assertEquals(START, app.device.get(0, "schedule"));
	}

	@Test
	public void anEleventhSlotIsRefused() throws Exception {
		// Ten slots, two on each of days 0 to 4.
		String ten = "0,0,1,0,2,0;0,0,3,0,4,0;1,1,1,0,2,0;1,1,3,0,4,0;2,2,1,0,2,0;2,2,3,0,4,0;3,3,1,0,2,0;3,3,3,0,4,0;4,4,1,0,2,0;4,4,3,0,4,0";
		ExtenderManagement activity = app.openAndLogin(AppDriver.deviceFile("one-band", "schedule=" + ten));
		View editor = openEditor(activity);
		// A Saturday slot overlaps nothing, so only the number of slots can cause the refusal.
		fill(editor, new int[] { 6 }, 8, 0, 9, 0);
		assertEquals(activity.getString(R.string.schedule_over_10), save(editor));
		ok();
		assertEquals(ten, app.device.get(0, "schedule"));
	}

	@Test
	public void everyDayWithOneDayUntickedStoresASlotForEachOfTheOtherSix() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/one-band.properties");
		View editor = openEditor(activity);
		// The every-day row ticks every day; fill then taps Sunday, which unticks it and clears
		// the every-day box.
		click(editor.findViewById(R.id.everyday_row));
		fill(editor, new int[] { 0 }, 6, 0, 7, 0);
		assertFalse(((CheckBox) editor.findViewById(R.id.everyday_checkbox)).isChecked());
		assertEquals(activity.getString(R.string.success), save(editor));
		// The save gives six single-day slots for days 1 to 6, not one slot for day 7.
		assertEquals(START + ";1,1,6,0,7,0;2,2,6,0,7,0;3,3,6,0,7,0;4,4,6,0,7,0;5,5,6,0,7,0;6,6,6,0,7,0",
				app.device.get(0, "schedule"));
	}

	@Test
	public void aRefusedSchedulingEnableFailsTheSave() throws Exception {
		// The stub has band 0 disabled and refuses SET_SCHEDULING_ENABLE, so the save ends on the
		// common failure message and the schedule stays as it was.
		ExtenderManagement activity = app.openAndLogin(AppDriver.deviceFile("one-band", "wifi0.enabled=0", "refuse=SET_SCHEDULING_ENABLE"));
		View editor = openEditor(activity);
		fill(editor, new int[] { 2 }, 6, 30, 8, 0);
		assertEquals(ManagementPages.failureMessage(activity), save(editor));
		assertEquals(START, app.device.get(0, "schedule"));
	}
}
