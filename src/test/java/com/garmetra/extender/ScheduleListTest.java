/*
 * Covers the settings list behind the schedule overview: Edit on a row reopens the editor filled
 * with that slot and saves it in place, Delete removes a slot at once, and back while the device
 * is locked warns and keeps the list on screen. As in the editor tests, the default time zone is
 * UTC during each test.
 */
package com.garmetra.extender;

import static com.garmetra.extender.ScheduleSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The one-band settings page inside ExtenderManagement: a row's Edit and Delete, and leaving the page. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleListTest {
	private final AppDriver app = new AppDriver();
	private final TimeZone zone = TimeZone.getDefault();

	/** A save first sends the phone's UTC offset, which this firmware takes in whole hours only. */
	@Before
	public void setUp() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		app.close();
		TimeZone.setDefault(zone);
	}

	@Test
	public void editingARowReplacesThatSlotOnTheDeviceAndInTheList() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/one-band.properties");
		// Row 0 is the Monday 08:00–17:30 slot; its Edit opens the editor at depth 15.
		click(rowButton(openSettings(activity), 0, R.id.edit));
		assertEquals(15, MainPageController.getInstance(null).getPageDepth());
		View editor = shownPage(activity);
		assertTrue(((CheckBox) editor.findViewById(R.id.monday_checkbox)).isChecked());
		// The hour spinner's positions equal the hours, so position 8 is 08:00.
		assertEquals(8, ((Spinner) editor.findViewById(R.id.s_hour_spinner)).getSelectedItemPosition());

		// Only the start hour changes, so the first slot becomes "1,1,9,0,17,30" in its place and
		// the every-day slot is untouched.
		pick(editor, R.id.s_hour_spinner, 9);
		assertEquals(activity.getString(R.string.success), save(editor));
		assertEquals("1,1,9,0,17,30;7,7,23,0,24,0", app.device.get(0, "schedule"));
		ok();
		assertEquals(Arrays.asList("MON 09:00 - 17:30", "Every day 23:00 - 24:00"), rows(shownPage(activity)));
	}

	@Test
	public void deletingARowRemovesThatSlotFromTheDeviceAndTheList() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/one-band.properties");
		View settings = openSettings(activity);
		// Delete saves straight away without the editor; the next message is the result.
		rowButton(settings, 0, R.id.delete).performClick();
		assertEquals(activity.getString(R.string.success), awaitMessage());
		assertEquals("7,7,23,0,24,0", app.device.get(0, "schedule"));
		ok();
		assertEquals(Arrays.asList("Every day 23:00 - 24:00"), rows(shownPage(activity)));
	}

	@Test
	public void leavingTheListWhileTheDeviceIsLockedWarnsAndStays() throws Exception {
		// The stub's schedule.locked=1 puts the device in the locked state this test needs.
		ExtenderManagement activity = app.openAndLogin(AppDriver.deviceFile("one-band", "schedule.locked=1"));
		View settings = openSettings(activity);
		activity.onBackPressed();
		AppDriver.idleFor(1000);
		assertEquals(activity.getString(R.string.schedule_warn), AppDriver.latestDialogText());
		// The depth is still 16 and assertSame finds the same view, so back did nothing but show
		// the warning.
		assertEquals(16, MainPageController.getInstance(null).getPageDepth());
		assertSame(settings, shownPage(activity));
	}
}
