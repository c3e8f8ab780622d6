/*
 * Drives the Sleep page reached through More, Sleep. In the first test the user picks a number of
 * hours, confirms, and acknowledges the restart message; the device then has to store the time in
 * minutes with sleep enabled, and the screen has to finish once the restart countdown ends. In the
 * second test the stub device is stopped first, so the same steps end on the failure message with
 * the screen left open.
 */
package com.garmetra.extender;

import static com.garmetra.extender.ManagementPages.answer;
import static com.garmetra.extender.ManagementPages.dialogText;
import static com.garmetra.extender.ManagementPages.failureMessage;
import static com.garmetra.extender.ManagementPages.open;
import static com.garmetra.extender.ManagementPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sleep mode page (More, Sleep): the chosen hours, the 90 s restart countdown, a refused command. */
@RunWith(RobolectricTestRunner.class)
public class SleepModeTest {
	private final AppDriver app = new AppDriver();

	@After
	public void tearDown() {
		app.close();
	}

	private ExtenderManagement openSleepPage() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/one-band.properties");
		open(activity, R.id.menu_more);
		open(activity, R.id.sleep);
		return activity;
	}

	@Test
	public void chosenHoursReachTheExtenderAsMinutesThenTheScreenCloses() throws Exception {
		ExtenderManagement activity = openSleepPage();
		((Spinner) activity.findViewById(R.id.sleep_time_spinner)).setSelection(2); // 3 hours
		AppDriver.idleFor(100);
		AppDriver.tap(activity.findViewById(R.id.sleepingmode_yes));
		answer(R.id.yes);
		assertEquals(activity.getString(R.string.app_management_sleepingmode_yes_restart1) + "\n"
				+ activity.getString(R.string.app_management_sleepingmode_yes_restart2), AppDriver.latestDialogText());
		answer(R.id.message_ok);
		// Position 2 is three hours, which the extender stores as 180 minutes.
		AppDriver.idleUntil(() -> "180".equals(app.device.get(0, "sleep.minutes")));
		assertEquals("1", app.device.get(0, "sleep.enabled"));
		// The 90 s restart countdown runs past idleUntil's 30 s limit, so waitFor allows up to 100
		// s.
		waitFor(activity::isFinishing, 100);
	}

	@Test
	public void refusedCommandShowsTheFailureAndKeepsTheScreen() throws Exception {
		ExtenderManagement activity = openSleepPage();
		// With the stub device stopped, the sleep command gets no answer.
		app.device.stop();
		AppDriver.tap(activity.findViewById(R.id.sleepingmode_yes));
		answer(R.id.yes);
		answer(R.id.message_ok);
		AppDriver.idleUntil(() -> failureMessage(activity).equals(dialogText()));
		// Unlike a successful command, a failed one leaves the screen open.
		assertFalse(activity.isFinishing());
	}
}
