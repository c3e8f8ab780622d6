/*
 * Drives the management screens against a dual-band device stub through AppDriver and the shared
 * ScheduleSteps helpers. Each test changes a schedule through the UI, reads the stored grid back
 * from the stub, and checks the day's cells. It then goes back and checks the list rows and the
 * overview bars. Both bands keep separate grids, wifi0.grid and wifi1.grid, so edits to one must
 * leave the other unchanged.
 */
package com.garmetra.extender;

import static com.garmetra.extender.ScheduleSteps.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Models 3 and 4 (dual-band.properties) keep each band's schedule as a grid of ten-minute cells. */
@RunWith(RobolectricTestRunner.class)
public class DualBandScheduleTest {
	/**
	 * Owns the fake device and the activities, and tearDown closes it after every test.
	 */
	private final AppDriver app = new AppDriver();

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void addingToThe5GhzBandSetsItsCellsOnlyAndTheListAndBarsShowThem() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/dual-band.properties");
		// Read before editing the 5 GHz band, so the test can show that the 2.4 GHz grid was left
		// unchanged.
		String grid24 = app.device.get(0, "wifi0.grid");
		View overview = openOverview(activity);
		click(activity.findViewById(R.id.button_5g));
		click(openSettingsFromOverview(activity, overview).findViewById(R.id.schedule_add));
		View editor = shownPage(activity);
		// Day index 0 is Sunday, and the slot runs from 10:00 to 12:00.
		fill(editor, new int[] { 0 }, 10, 0, 12, 0);
		assertEquals(activity.getString(R.string.success), save(editor));
		String grid5 = app.device.get(0, "wifi1.grid");
		assertEquals(day(10, 0, 12, 0), gridDay(grid5, 0));
		// The stub's own Friday 22:00-23:30 slot must survive the added slot.
		assertEquals(day(22, 0, 23, 30), gridDay(grid5, 5));
		assertEquals(grid24, app.device.get(0, "wifi0.grid"));

		ok();
		assertEquals(Arrays.asList("SUN 10:00 - 12:00", "FRI 22:00 - 23:30"), rows(shownPage(activity)));
		activity.onBackPressed();
		// Gives the back navigation time to finish before the overview is read.
		AppDriver.idleFor(1000);
		assertEquals(day(10, 0, 12, 0), bar(shownPage(activity), R.id.sun_schedule_bar));
	}

	@Test
	public void deletingA24GhzRowClearsItsCellsAndTheListAndBarsFollow() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/dual-band.properties");
		View settings = openSettings(activity);
		assertEquals(Arrays.asList("MON 09:00 - 17:00", "WED 09:00 - 17:00"), rows(settings));
		rowButton(settings, 0, R.id.delete).performClick();
		assertEquals(activity.getString(R.string.success), awaitMessage());
		String grid24 = app.device.get(0, "wifi0.grid");
		// Monday, day 1, is cleared, while Wednesday's identical slot remains.
		assertEquals(emptyDay(), gridDay(grid24, 1));
		assertEquals(day(9, 0, 17, 0), gridDay(grid24, 3));

		ok();
		assertEquals(Arrays.asList("WED 09:00 - 17:00"), rows(shownPage(activity)));
		activity.onBackPressed();
		AppDriver.idleFor(1000);
		View overview = shownPage(activity);
		assertEquals(emptyDay(), bar(overview, R.id.mon_schedule_bar));
		assertEquals(day(9, 0, 17, 0), bar(overview, R.id.wed_schedule_bar));
	}

	@Test
	public void runsCrossingMidnightShowAsOneRowAndOnBothDaysBars() throws Exception {
		// Friday 22:00 to Saturday 02:00, and Saturday 20:00 up to the end of the week
		ExtenderManagement activity = app.openAndLogin(AppDriver.deviceFile("dual-band", "wifi0.grid=5,6,22,0,2,0;6,0,20,0,0,0"));
		View settings = openSettings(activity);
		assertEquals(Arrays.asList("FRI 22:00 - SAT 02:00", "SAT 20:00 - SUN 00:00"), rows(settings));
		activity.onBackPressed();
		AppDriver.idleFor(1000);
		View overview = shownPage(activity);
		assertEquals(day(22, 0, 24, 0), bar(overview, R.id.fri_schedule_bar));
		// Saturday's bar combines the end of Friday's run with the 20:00 run, while Sunday stays
		// empty because the second run stops at the week's end.
		assertEquals(or(day(0, 0, 2, 0), day(20, 0, 24, 0)), bar(overview, R.id.sat_schedule_bar));
		assertEquals(emptyDay(), bar(overview, R.id.sun_schedule_bar));

		View list = openSettingsFromOverview(activity, overview);
		// Deleting row 1, the Saturday 20:00 run, leaves only Friday's spill-over into Saturday's
		// cells.
		rowButton(list, 1, R.id.delete).performClick();
		assertEquals(activity.getString(R.string.success), awaitMessage());
		assertEquals(day(0, 0, 2, 0), gridDay(app.device.get(0, "wifi0.grid"), 6));
	}
}
