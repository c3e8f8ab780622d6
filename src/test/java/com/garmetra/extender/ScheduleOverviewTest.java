/*
 * Opens the week overview and compares each day's bar, 144 ten-minute cells, with the cells
 * expected from the device's slots. The one-band test builds the expected cells from times, and
 * the dual-band test cuts them from each band's grid while the 2.4 GHz and 5 GHz tabs switch which
 * grid is drawn.
 */
package com.garmetra.extender;

import static com.garmetra.extender.ScheduleSteps.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The week overview inside ExtenderManagement: one bar a day, drawn from the selected band's slots. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleOverviewTest {
	private final AppDriver app = new AppDriver();

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void moreThenSchedulingDrawsEachDayFromTheDeviceSlots() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/one-band.properties");
		View overview = openOverview(activity);
		// the device holds Monday 08:00-17:30 and every day 23:00-24:00
		assertEquals(activity.getString(R.string.tittle_schedule),
				((TextView) activity.findViewById(R.id.titlebarDescription)).getText().toString());
		// Monday's 08:00–17:30 fills cells 48 to 104, and the every-day slot fills cells 138 to
		// 143.
		assertEquals(or(day(8, 0, 17, 30), day(23, 0, 24, 0)), bar(overview, R.id.mon_schedule_bar));
		assertEquals(day(23, 0, 24, 0), bar(overview, R.id.tue_schedule_bar));
	}

	@Test
	public void statusShortcutOpensTheOverviewAndTheTabsSwitchTheBand() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/dual-band.properties");
		click(activity.findViewById(R.id.into_schedule));
		// The status shortcut reaches the overview at depth 13, the same depth as the More route.
		assertEquals(13, MainPageController.getInstance(null).getPageDepth());
		View overview = shownPage(activity);
		// gridDay cuts day n's 144 characters out of a grid, so Monday (1) is characters 144 to
		// 287.
		String grid24 = app.device.get(0, "wifi0.grid"), grid5 = app.device.get(0, "wifi1.grid");
		assertEquals(gridDay(grid24, 1), bar(overview, R.id.mon_schedule_bar));
		assertEquals(emptyDay(), bar(overview, R.id.fri_schedule_bar));

		click(activity.findViewById(R.id.button_5g));
		assertEquals(gridDay(grid5, 5), bar(overview, R.id.fri_schedule_bar));
		assertEquals(emptyDay(), bar(overview, R.id.mon_schedule_bar));

		// Switching back shows that the bars are drawn again from the 2.4 GHz grid.
		click(activity.findViewById(R.id.button_24g));
		assertEquals(gridDay(grid24, 1), bar(overview, R.id.mon_schedule_bar));
	}
}
