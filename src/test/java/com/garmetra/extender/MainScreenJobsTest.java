/*
 * Covers the jobs that ExtenderMain does itself: the welcome picture and the discovery that
 * follows it, the signal icon and menus, and the tips page with its mail and web links. It also
 * covers handling the Wi-Fi off and on broadcasts. Tests start the main activity through
 * AppDriver, and they wait for the welcome picture to be gone before tapping anything. The Wi-Fi
 * test uses Robolectric's shadow WifiManager to set up saved and connected networks, then sends
 * the broadcasts and checks what ExtenderConfig saved and what was reconnected. tearDown closes
 * the driver and clears the saved Wi-Fi configuration.
 */
package com.garmetra.extender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** ExtenderMain's own jobs: welcome, signal and menus, the tips screen and its links, Wi-Fi off and on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
	private final AppDriver app = new AppDriver();

	@After
	public void tearDown() {
		app.close();
		// The saved Wi-Fi configuration is static, and the Wi-Fi test below sets it.
		ExtenderConfig.setWifiConfig(null);
	}

	/**
	 * The first child of the content frame is the page currently shown.
	 */
	private static View content(ExtenderMain main) {
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The main screen once the welcome picture, which covers it for 3 s, is gone. */
	private ExtenderMain startMainShown() {
		ExtenderMain main = app.startMain();
		AppDriver.idleUntil(() -> main.findViewById(R.id.welcomelayout).getVisibility() == View.GONE);
		return main;
	}

	/**
	 * Takes the first view whose text contains the given text, and throws if there is none.
	 */
	private static View linkWith(View help, String text) {
		ArrayList<View> found = new ArrayList<View>();
		help.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	@Test
	public void opensWithWelcomeThenSignalAndMenus() throws Exception {
		app.startDevices("stubs/one-band.properties");
		System.setProperty("extender.discovery.address", "127.0.0.1");
		// Only create runs at first, so the welcome picture can be checked before the later
		// lifecycle steps.
		app.main = Robolectric.buildActivity(ExtenderMain.class).create();
		ExtenderMain main = app.main.get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.welcomelayout).getVisibility());
		app.main.start().postCreate(null).resume().visible();
		AppDriver.idleUntil(() -> main.findViewById(R.id.welcomelayout).getVisibility() == View.GONE);
		// The left menu is enabled once the search has found the extender.
		AppDriver.idleUntil(() -> main.findViewById(R.id.menubar_left).isEnabled());
		ImageView signal = main.findViewById(R.id.signal_gray_pic);
		assertEquals(View.VISIBLE, signal.getVisibility());
		assertEquals(R.drawable.signal_y, shadowOf(signal.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menubar_left).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menubar_right).getVisibility());
	}

	@Test
	public void helpShowsTipsAndBackOrHomeButtonReturns() {
		ExtenderMain main = startMainShown();
		// Tips are opened twice, to check that both the back key and the title bar's back area
		// return to the menu.
		AppDriver.tap(main.findViewById(R.id.menubar_right));
		assertTrue(content(main) instanceof HelpInfoView);
		assertEquals(main.getString(R.string.tips), ((TextView) main.findViewById(R.id.titlebarDescription)).getText().toString());
		main.onBackPressed();
		assertTrue(main.findViewById(R.id.showmenu) != null && !(content(main) instanceof HelpInfoView));

		AppDriver.tap(main.findViewById(R.id.menubar_right));
		assertTrue(content(main) instanceof HelpInfoView);
		((View) main.findViewById(R.id.top_back).getParent()).performClick();
		assertTrue(main.findViewById(R.id.showmenu) != null && !(content(main) instanceof HelpInfoView));
	}

	@Test
	public void tipsLinksStartMailChooserAndWebPage() {
		ExtenderMain main = startMainShown();
		AppDriver.tap(main.findViewById(R.id.menubar_right));
		linkWith(content(main), "@").performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "support@garmetra.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

		linkWith(content(main), "http://").performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.garmetra.example"), web.getData());
	}

	@Test
	public void wifiOffSavesCurrentNetworkAndOnReconnectsIt() {
		ExtenderMain main = app.startMain();
		WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		ShadowWifiManager shadowWifi = shadowOf(wifi);
		// Two networks are saved and the phone is connected to Home, so the disable broadcast has
		// a network to remember.
		WifiConfiguration cafe = new WifiConfiguration();
		cafe.SSID = "\"Cafe\"";
		wifi.addNetwork(cafe);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		int homeId = wifi.addNetwork(home);
		WifiInfo connected = ShadowWifiInfo.newInstance();
		shadowOf(connected).setSSID("Home");
		shadowWifi.setConnectionInfo(connected);

		main.sendBroadcast(new Intent("action.disable.wifi"));
		AppDriver.idleUntil(() -> ExtenderConfig.getWifiConfig() != null);
		assertEquals("\"Home\"", ExtenderConfig.getWifiConfig().SSID);

		// Empty connection info stands for Wi-Fi being off before the enable broadcast.
		shadowWifi.setConnectionInfo(ShadowWifiInfo.newInstance());
		main.sendBroadcast(new Intent("action.anable.wifi"));
		AppDriver.idleUntil(shadowWifi::wasConfigurationSaved);
		// The remembered network is re-enabled, and the connection and active network both follow.
		assertTrue(shadowWifi.isNetworkEnabled(homeId));
		assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertTrue(network.getActiveNetworkInfo().isConnected());
	}
}
