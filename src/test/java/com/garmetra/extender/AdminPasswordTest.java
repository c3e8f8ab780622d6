/*
 * Robolectric tests that log in with "1234" and open the admin password page against a device
 * loaded from a properties file. They check three things: an empty field is refused; a new
 * password is stored on the device and followed by one reboot, with Wi-Fi turned off and back on
 * around it; and a password the device refuses leaves the old one and causes no reboot. The work
 * runs off the main thread, so each check pumps the main looper with idleUntil or waitFor.
 */
package com.garmetra.extender;

import static com.garmetra.extender.ManagementPages.answer;
import static com.garmetra.extender.ManagementPages.dialogText;
import static com.garmetra.extender.ManagementPages.broadcasts;
import static com.garmetra.extender.ManagementPages.endCountdown;
import static com.garmetra.extender.ManagementPages.failureMessage;
import static com.garmetra.extender.ManagementPages.joinHomeNetwork;
import static com.garmetra.extender.ManagementPages.loginAgain;
import static com.garmetra.extender.ManagementPages.open;
import static com.garmetra.extender.ManagementPages.type;
import static com.garmetra.extender.ManagementPages.waitFor;
import static com.garmetra.extender.ManagementPages.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Admin password page (More, Admin): checks, the device taking the password, the reboot with Wi-Fi off and on. */
@RunWith(RobolectricTestRunner.class)
public class AdminPasswordTest {
	private final AppDriver app = new AppDriver();

	/**
	 * Runs before and after each test, so a Wi-Fi config saved by one test cannot leak into the
	 * next. The later wait for a non-null config only means something because it starts null.
	 */
	@Before
	@After
	public void forgetSavedWifi() {
		ExtenderConfig.setWifiConfig(null);
	}

	/**
	 * close ends both activities and stops the device. It then resets ExtenderConfig and sets the
	 * password back to "1234", which openAdminPage logs in with.
	 */
	@After
	public void tearDown() {
		app.close();
	}

	private ExtenderManagement openAdminPage(String deviceFile) throws Exception {
		ExtenderManagement activity = app.openAndLogin(deviceFile);
		open(activity, R.id.menu_more);
		open(activity, R.id.admin_password);
		return activity;
	}

	/**
	 * The expected success text is the two strings joined by a newline, the same form dialogText
	 * returns.
	 */
	private static String restartMessage(ExtenderManagement activity) {
		return activity.getString(R.string.app_management_admin_passwd_succeed_reboot1) + "\n"
				+ activity.getString(R.string.app_management_admin_passwd_succeed_reboot2);
	}

	@Test
	public void emptyIsRefusedAndANewPasswordIsTakenThenTheExtenderRebootsWithWifiOffAndOn() throws Exception {
		ExtenderManagement activity = openAdminPage("stubs/one-band.properties");
		// The home network's id, checked later as disabled during the reboot and enabled again
		// afterwards.
		int home = joinHomeNetwork();
		AppDriver.tap(activity.findViewById(R.id.savebutton));
		assertEquals(activity.getString(R.string.cant_empty), AppDriver.latestDialogText());
		answer(R.id.message_ok);

		type(activity, R.id.new_passwd, "n3w-Secret");
		AppDriver.tap(activity.findViewById(R.id.savebutton));
		AppDriver.idleUntil(() -> restartMessage(activity).equals(dialogText()));
		assertEquals("n3w-Secret", app.device.get(0, "admin.password"));
		answer(R.id.message_ok);
		// The reboot is only counted after OK is pressed on the success dialog.
		AppDriver.idleUntil(() -> "1".equals(app.device.get(0, "reboots")));
		// Wi-Fi off: the app keeps the network it leaves, to rejoin it after the reboot.
		AppDriver.idleUntil(() -> ExtenderConfig.getWifiConfig() != null);
		assertEquals("\"HomeNet\"", ExtenderConfig.getWifiConfig().SSID);
		assertFalse(shadowOf(wifi()).isNetworkEnabled(home));

		waitFor(activity::isFinishing, 75);
		waitFor(() -> shadowOf(wifi()).wasConfigurationSaved(), 10);
		assertTrue("Wi-Fi is back on the home network", shadowOf(wifi()).isNetworkEnabled(home));
		List<String> sent = broadcasts();
		// indexOf returns -1 for a missing action, so the first half also requires the disable
		// broadcast to have been sent. The action names are matched exactly as the app spells
		// them.
		assertTrue(sent.indexOf("action.disable.wifi") >= 0 && sent.indexOf("action.disable.wifi") < sent.indexOf("action.anable.wifi"));

		// After the reboot, the old password must show the login failure and the new one must
		// reach page depth 1.
		ExtenderManagement again = loginAgain(app, "1234");
		assertEquals(View.VISIBLE, again.findViewById(R.id.fail_login).getVisibility());
		loginAgain(app, "n3w-Secret");
		assertEquals(1, MainPageController.getInstance(null).getPageDepth());
	}

	@Test
	public void refusedPasswordShowsTheFailureAndKeepsTheOldOne() throws Exception {
		ExtenderManagement activity = openAdminPage("stubs/one-band.properties");
		// With 33 characters the device answers with a refusal, so the page shows the failure
		// text. The stored password stays "1234" and the reboot count stays "0".
		type(activity, R.id.new_passwd, "a-password-of-thirty-three-chars!"); // the device takes at most 32
		AppDriver.tap(activity.findViewById(R.id.savebutton));
		AppDriver.idleUntil(() -> failureMessage(activity).equals(dialogText()));
		assertEquals("1234", app.device.get(0, "admin.password"));
		assertEquals("0", app.device.get(0, "reboots"));
	}

	@Test
	public void aDualBandExtenderIsRebootedWithItsOwnCommand() throws Exception {
		// deviceFile appends refuse=REBOOT after the dual-band sample, so it overrides any earlier
		// value for that key.
		ExtenderManagement activity = openAdminPage(AppDriver.deviceFile("dual-band", "refuse=REBOOT"));
		type(activity, R.id.new_passwd, "n3w-Secret");
		AppDriver.tap(activity.findViewById(R.id.savebutton));
		AppDriver.idleUntil(() -> restartMessage(activity).equals(dialogText()));
		answer(R.id.message_ok);
		AppDriver.idleUntil(() -> "1".equals(app.device.get(0, "reboots")));
		// Ending the page's countdown early lets the finish check use a bound of 10 instead of the
		// 75 used in the first test.
		endCountdown(AdminPasswordView.class);
		waitFor(activity::isFinishing, 10);
	}
}
