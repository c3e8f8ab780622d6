/*
 * Drives the guest network page through login, form entry, saving and the restart countdown that
 * follows. After a save the device stub counts a reboot. The app finishes the activity, and the
 * phone's Wi-Fi must return to the home network. A second login reads the stored values back.
 * ManagementPages supplies the page and dialog helpers, and AppDriver owns the device stub.
 */
package com.garmetra.extender;

import static com.garmetra.extender.ManagementPages.answer;
import static com.garmetra.extender.ManagementPages.broadcasts;
import static com.garmetra.extender.ManagementPages.endCountdown;
import static com.garmetra.extender.ManagementPages.joinHomeNetwork;
import static com.garmetra.extender.ManagementPages.loginAgain;
import static com.garmetra.extender.ManagementPages.open;
import static com.garmetra.extender.ManagementPages.text;
import static com.garmetra.extender.ManagementPages.type;
import static com.garmetra.extender.ManagementPages.waitFor;
import static com.garmetra.extender.ManagementPages.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Guest network page (the family menu item): checks, storing on the device, the restart countdown. */
@RunWith(RobolectricTestRunner.class)
public class GuestNetworkTest {
	private final AppDriver app = new AppDriver();

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void shortKeyIsRefusedAndAnEnabledGuestNetworkIsStoredThenTheExtenderRestarts() throws Exception {
		// The stub starts with the guest network off, so the click below turns it on.
		ExtenderManagement activity = app.openAndLogin(AppDriver.deviceFile("one-band", "guest0.enabled=0"));
		// The returned network id is kept to check that Wi-Fi rejoins it after the restart.
		int home = joinHomeNetwork();
		open(activity, R.id.menu_family);
		activity.findViewById(R.id.broadcast_radio_group).performClick(); // turn the guest network on
		type(activity, R.id.ssid_edit, "Visitors");
		// A seven-character key is refused with invalid_setting, and the stored key stays
		// unchanged.
		type(activity, R.id.ssid_key, "seven77");
		AppDriver.tap(activity.findViewById(R.id.savebutton));
		assertEquals(activity.getString(R.string.invalid_setting), AppDriver.latestDialogText());
		answer(R.id.message_ok);
		assertEquals("guestpass1", app.device.get(0, "guest0.key"));

		type(activity, R.id.ssid_key, "visitors-2024");
		AppDriver.tap(activity.findViewById(R.id.savebutton));
		answer(R.id.message_ok); // "the extender will now restart"
		// Waits until the stub has counted one reboot before reading what was stored.
		AppDriver.idleUntil(() -> "1".equals(app.device.get(0, "reboots")));
		assertEquals("1", app.device.get(0, "guest0.enabled"));
		assertEquals("Visitors", app.device.get(0, "guest0.ssid"));
		assertEquals("visitors-2024", app.device.get(0, "guest0.key"));
		// The countdown dialog shows "Please wait" and a number of seconds.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_txt)).getText().toString()
				.matches("Please wait \\d+s"));

		// The countdown has to run out before the activity finishes, hence the long wait.
		waitFor(activity::isFinishing, 75);
		waitFor(() -> shadowOf(wifi()).wasConfigurationSaved(), 10);
		assertTrue(broadcasts().containsAll(Arrays.asList("action.finish.activity", "action.anable.wifi")));
		assertTrue("Wi-Fi is back on the home network", shadowOf(wifi()).isNetworkEnabled(home));

		// A fresh login confirms that the values came back from the device and not from the old
		// screen.
		ExtenderManagement again = loginAgain(app, "1234");
		open(again, R.id.menu_family);
		assertTrue(((CheckBox) again.findViewById(R.id.broadcast_radio_group)).isChecked());
		assertEquals("Visitors", text(again, R.id.ssid_edit));
		assertEquals("visitors-2024", text(again, R.id.ssid_key));
	}

	@Test
	public void dualBandFiveGhzTabSavesTheFiveGhzGuestNetworkOnly() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/dual-band.properties");
		activity.findViewById(R.id.button_5g).performClick();
		open(activity, R.id.menu_family);
		// On the 5 GHz tab the guest name is shown in ssid_edit2 rather than ssid_edit.
		assertEquals("Guest_Network_5G", text(activity, R.id.ssid_edit2));
		activity.findViewById(R.id.broadcast_radio_group).performClick(); // turn the 5 GHz guest network on
		type(activity, R.id.ssid_edit2, "Visitors 5G");
		type(activity, R.id.ssid_key, "visit-5ghz");
		AppDriver.tap(activity.findViewById(R.id.savebutton));
		answer(R.id.message_ok);
		AppDriver.idleUntil(() -> "1".equals(app.device.get(0, "reboots")));
		assertEquals("1", app.device.get(0, "guest1.enabled"));
		assertEquals("Visitors 5G", app.device.get(0, "guest1.ssid"));
		assertEquals("visit-5ghz", app.device.get(0, "guest1.key"));
		// The 2.4 GHz guest values keep the stub's own values.
		assertEquals("Guest_Network", app.device.get(0, "guest0.ssid"));
		assertEquals("guestpass1", app.device.get(0, "guest0.key"));

		// Cuts the countdown short, so the waits below can be brief.
		endCountdown(SecuritySettingsView.class);
		waitFor(activity::isFinishing, 10);
		waitFor(() -> shadowOf(wifi()).wasConfigurationSaved(), 10);
	}
}
