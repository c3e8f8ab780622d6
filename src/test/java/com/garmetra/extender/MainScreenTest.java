/*
 * Drives ExtenderMain through its search for extenders under Robolectric. Each test starts zero,
 * one or two stub devices through an AppDriver, opens the main screen, then idles with idleUntil
 * until a visible result appears before asserting on it. The results checked are the signal
 * image's resource, whether the Management button (menubar_left) is enabled, the connect IP held
 * in ExtenderConfig, a toast when nothing is found, a choice dialog when two devices answer, and a
 * single ACTION_VIEW launch when setup is unfinished. The driver is closed after every test.
 */
package com.garmetra.extender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.extender.obj.DeviceDiscovery.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's search: signal, Management button, device choice and the setup hand-off. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own driver.
	 */
	private final AppDriver app = new AppDriver();

	@After
	public void tearDown() {
		// An @After method runs even when the test has failed, so the driver is always closed
		// before the next test.
		app.close();
	}

	/**
	 * Compares drawable resource ids such as signal_y and signal_gray through the Robolectric
	 * shadow, which records the id the image was created from, rather than comparing bitmaps.
	 */
	private static int signalResource(ExtenderMain activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.signal_gray_pic)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void oneExtenderTurnsSignalReadyAndEnablesManagement() throws Exception {
		app.startDevices("stubs/one-band.properties");
		ExtenderMain activity = app.startMain();
		// The button is enabled only once the search has picked a device, so the test waits on it
		// rather than asserting at once.
		AppDriver.idleUntil(() -> activity.findViewById(R.id.menubar_left).isEnabled());
		assertEquals(R.drawable.signal_y, signalResource(activity));
		assertEquals("127.0.0.1", ExtenderConfig.getConnectIp());
	}

	@Test
	public void noExtenderKeepsSignalGreyAndManagementDisabled() {
		ExtenderMain activity = app.startMain();
		// No devices were started, so the search has to end in a toast; any toast is the cue to
		// check its text.
		AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.main_check_internet_error_1), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.signal_gray, signalResource(activity));
		assertFalse(activity.findViewById(R.id.menubar_left).isEnabled());
	}

	@Test
	public void twoExtendersAskWhichOneAndUseTheChosenOne() throws Exception {
		// the one-band device (127.0.0.1) is discovered first and, by its higher MAC, listed first;
		// the user picks the other one
		app.startDevices(AppDriver.deviceFile("one-band", "mac=02:00:00:74:39:01"), AppDriver.deviceFile("dual-band", "wifi0.ssid=Attic_EXT"));
		ExtenderMain activity = app.startMain();
		// The dialog can be showing before its list has an adapter, so the wait also needs the
		// adapter; otherwise getCount below would be called on null.
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.connect_list)).getAdapter() != null);
		Dialog choice = ShadowDialog.getLatestDialog();
		ListView list = (ListView) choice.findViewById(R.id.connect_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("127.0.0.1", ((DeviceInfo) list.getAdapter().getItem(0)).ip);
		assertEquals("127.0.0.2", ((DeviceInfo) list.getAdapter().getItem(1)).ip);

		// a user picks after the dialog has been on screen a moment: real time, since idleFor's
		// SystemClock.sleep only moves Robolectric's clock
		Thread.sleep(500);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AppDriver.idleUntil(() -> activity.findViewById(R.id.menubar_left).isEnabled());
		assertFalse(choice.isShowing());
		assertEquals("127.0.0.2", ExtenderConfig.getConnectIp());
		assertEquals(R.drawable.signal_y, signalResource(activity));

		AppDriver.tap(activity.findViewById(R.id.menubar_left));
		// Builds Management from the intent that the Management tap started, so it gets whatever
		// extras the main screen put into it.
		app.management = Robolectric.buildActivity(ExtenderManagement.class, shadowOf(activity).getNextStartedActivity()).setup();
		app.login("1234");
		// Only the dual-band stub was given the SSID Attic_EXT, so seeing it shows that the login
		// went to the chosen device.
		assertEquals("Attic_EXT", ((TextView) app.management.get().findViewById(R.id.ssid_24g)).getText().toString());
	}

	@Test
	public void unfinishedSetupOpensTheSetupAddressAndCloses() throws Exception {
		app.startDevices(AppDriver.deviceFile("one-band", "iqsetup_finish=0"));
		ExtenderMain activity = app.startMain();
		AppDriver.idleUntil(activity::isFinishing);
		// A further 200 ms of idling gives a second launch time to show up, so the null check
		// below can catch one.
		AppDriver.idleFor(200);
		Intent setup = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, setup.getAction());
		assertEquals("http", setup.getData().getScheme());
		assertNull("the setup address is opened once", shadowOf(activity).getNextStartedActivity());
	}
}
