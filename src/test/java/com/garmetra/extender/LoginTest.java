package com.garmetra.extender;

import static com.garmetra.extender.ManagementPages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Login screen: empty and wrong passwords, a device in another mode, old firmware, and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final AppDriver app = new AppDriver();

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void rightPasswordOpensStatusPageWithDeviceState() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/one-band.properties");
		// Depth 1 means the status page is shown; a refused login leaves -1.
		assertEquals(1, MainPageController.getInstance(null).getPageDepth());
		assertEquals("Garmetra_EXT", text(activity, R.id.ssid_24g));
		assertEquals(activity.getString(R.string.on), text(activity, R.id.guest_enable));
		assertEquals(activity.getString(R.string.app_management_main_connect), text(activity, R.id.connect_state));
		assertEquals(activity.getString(R.string.on), text(activity, R.id.scheduling_enable));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.into_schedule).getVisibility());
	}

	@Test
	public void emptyPasswordIsRefusedWithAMessage() throws Exception {
		app.startDevices("stubs/one-band.properties");
		ExtenderManagement activity = app.openManagement();
		((TextView) activity.findViewById(R.id.passwd)).setText("");
		AppDriver.tap(activity.findViewById(R.id.login_button));
		assertEquals(activity.getString(R.string.cant_empty), AppDriver.latestDialogText());
		// No page is opened.
		assertEquals(-1, MainPageController.getInstance(null).getPageDepth());
	}

	@Test
	public void wrongPasswordShowsLoginFailure() throws Exception {
		app.startDevices("stubs/one-band.properties");
		ExtenderManagement activity = app.openManagement();
		// The stub's password is "1234".
		app.login("4321");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fail_login).getVisibility());
		assertEquals(activity.getString(R.string.app_management_setup_login_failt2), text(activity, R.id.login_failed_msg));
		assertEquals(-1, MainPageController.getInstance(null).getPageDepth());
	}

	@Test
	public void deviceOutsideRepeaterModeIsRefused() throws Exception {
		// Even with the right password, a device with mode=2 is refused with its own message.
		app.startDevices(AppDriver.deviceFile("one-band", "mode=2"));
		ExtenderManagement activity = app.openManagement();
		app.login("1234");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fail_login).getVisibility());
		assertEquals(activity.getString(R.string.login_error_other_mode), text(activity, R.id.login_failed_msg));
		assertEquals(-1, MainPageController.getInstance(null).getPageDepth());
	}

	@Test
	public void oldFirmwareLogsInThroughTheOldCommandsAndReadsItsSchedule() throws Exception {
		// The changed SSID proves the status page is filled from the old firmware's replies.
		ExtenderManagement activity = app.openAndLogin(AppDriver.deviceFile("one-band", "firmware=1.17", "wifi0.ssid=Old_EXT"));
		assertEquals(1, MainPageController.getInstance(null).getPageDepth());
		assertEquals("Old_EXT", text(activity, R.id.ssid_24g));
		assertEquals(activity.getString(R.string.on), text(activity, R.id.scheduling_enable));
	}

	@Test
	public void cancelClosesTheLoginScreen() throws Exception {
		app.startDevices("stubs/one-band.properties");
		ExtenderManagement activity = app.openManagement();
		AppDriver.tap(activity.findViewById(R.id.cancel));
		// Lets the work posted by the tap run before isFinishing is checked.
		AppDriver.idleFor(100);
		assertTrue(activity.isFinishing());
	}
}
