package com.garmetra.extender;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper for the management pages: finds the page shown, answers dialogs, waits out countdowns. */
final class ManagementPages {
	private ManagementPages() {
	}

	/** The page of the given type now in the activity's window (after its transition has ended). */
	static <T extends View> T page(Activity activity, Class<T> type) {
		T page = find(activity.getWindow().getDecorView(), type);
		assertTrue(type.getSimpleName() + " not shown", page != null);
		return page;
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps a menu entry (android:onClick="MenuButton") and lets its page transition end. */
	static void open(Activity activity, int menuItem) {
		activity.findViewById(menuItem).performClick();
		AppDriver.idleFor(1000);
	}

	/** Types into a text field of the page shown. */
	static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Logs in again on a new management screen, as after the app closed the last one; the
	 * controller of a finished screen is destroyed first, as Android would.
	 */
	static ExtenderManagement loginAgain(AppDriver app, String password) {
		app.management.pause().stop().destroy();
		app.management = Robolectric.buildActivity(ExtenderManagement.class).setup();
		app.login(password);
		return app.management.get();
	}

	/** The message of the newest dialog, or "" while the newest is not a message dialog (a wait dialog). */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message_text);
		return message == null ? "" : message.getText().toString();
	}

	/** Clicks a button of the newest dialog. */
	static void answer(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no dialog showing", dialog != null && dialog.isShowing());
		dialog.findViewById(button).performClick();
		AppDriver.idleFor(100);
	}

	/** Like AppDriver.idleUntil, for the app's countdowns that take longer than its 30 s. */
	static void waitFor(BooleanSupplier condition, int seconds) {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			AppDriver.idleFor(50);
		}
	}

	/** The actions of the broadcasts the app has sent so far. */
	static List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			actions.add(intent.getAction());
		return actions;
	}

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** Puts the phone on a saved Wi-Fi network "HomeNet"; returns its network id. */
	static int joinHomeNetwork() {
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"HomeNet\"";
		int id = wifi().addNetwork(home);
		shadowOf(wifi().getConnectionInfo()).setSSID("HomeNet");
		return id;
	}

	/** The message a page shows when the device refuses or misses a command. */
	static String failureMessage(Activity activity) {
		return activity.getString(R.string.fail_to_setup_1) + activity.getString(R.string.fail_to_setup_2)
				+ activity.getString(R.string.fail_to_setup_3);
	}

	/** Ends a page's 60 s countdown early through its interrupt branch; the page then goes on as at the end of the count. */
	static void endCountdown(Class<? extends View> page) {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement frame : thread.getStackTrace())
				if (frame.getClassName().startsWith(page.getName() + "$")) {
					thread.interrupt();
					break;
				}
	}
}
