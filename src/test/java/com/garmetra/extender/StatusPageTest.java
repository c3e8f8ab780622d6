package com.garmetra.extender;

import static com.garmetra.extender.ManagementPages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status page (HomePage under MainPageController) after a login. */
@RunWith(RobolectricTestRunner.class)
public class StatusPageTest {
	private final AppDriver app = new AppDriver();

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void dualBandTabsSwitchTheShownBand() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/dual-band.properties");
		assertEquals("Garmetra_EXT", text(activity, R.id.ssid_24g));

		activity.findViewById(R.id.button_5g).performClick();
		// The same ssid_24g view shows the SSID of whichever band tab is selected.
		assertEquals("Garmetra_EXT_5G", text(activity, R.id.ssid_24g));
		assertEquals(activity.getString(R.string.off), text(activity, R.id.guest_enable));

		activity.findViewById(R.id.button_24g).performClick();
		assertEquals("Garmetra_EXT", text(activity, R.id.ssid_24g));
		assertEquals(activity.getString(R.string.on), text(activity, R.id.guest_enable));
	}

	@Test
	public void dualBandNotConnectedToRootShowsDisabled() throws Exception {
		ExtenderManagement activity = app.openAndLogin(AppDriver.deviceFile("dual-band", "wifi0.connected=0"));
		assertEquals(activity.getString(R.string.app_management_main_disable), text(activity, R.id.connect_state));
	}

	@Test
	public void deviceWithoutScheduleShowsOff() throws Exception {
		ExtenderManagement activity = app.openAndLogin(AppDriver.deviceFile("one-band", "schedule="));
		assertEquals(activity.getString(R.string.off), text(activity, R.id.scheduling_enable));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.into_schedule).getVisibility());
	}

	@Test
	public void backFromStatusPageClosesTheScreen() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/one-band.properties");
		// On the status page the controller has nothing to go back to and returns false, so the
		// activity's own back handling must finish the screen.
		assertFalse(MainPageController.getInstance(null).goBack());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
