package com.garmetra.extender;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.ExtenderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: starts the extender stand-in and drives the app as a user would, from the main
 * screen's discovery through ExtenderManagement's login.
 */
public class AppDriver {
	public ExtenderStandIn device;
	public ActivityController<ExtenderMain> main;
	public ActivityController<ExtenderManagement> management;

	/** A copy of stubs/<sample>.properties with "key=value" overrides appended (the last value wins). */
	public static String deviceFile(String sample, String... overrides) throws Exception {
		// The copy lasts until the JVM exits, so it stays readable for the whole run.
		File file = File.createTempFile(sample, ".properties");
		file.deleteOnExit();
		String text = new String(Files.readAllBytes(Paths.get("stubs", sample + ".properties")), StandardCharsets.UTF_8);
		// The overrides follow the sample text, so a repeated key takes the override's value.
		Files.write(file.toPath(), (text + "\n" + String.join("\n", overrides) + "\n").getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	public void startDevices(String... files) throws Exception {
		device = ExtenderStandIn.start(files);
	}

	/** Runs the main looper, letting background threads work, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) {
		// Gives up after 30 s. Idling every 50 ms runs the main-thread messages that worker
		// threads post.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			idleFor(50);
		}
	}

	public static void idleFor(long millis) {
		// Idles before and after the sleep: it runs what is queued, gives workers time, then runs
		// what they posted.
		shadowOf(Looper.getMainLooper()).idle();
		SystemClock.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A press and a release at the same point, as the app's touch listeners expect. */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart in event time. The listeners' posted work is
		// then run by the idle.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen, searching against the stand-in on loopback. */
	public ExtenderMain startMain() {
		// Set before setup so that discovery reads the loopback address.
		System.setProperty("extender.discovery.address", "127.0.0.1");
		main = Robolectric.buildActivity(ExtenderMain.class).setup();
		return main.get();
	}

	/** Waits until an extender is found, then taps Management and opens the screen it starts. */
	public ExtenderManagement openManagement() {
		final ExtenderMain activity = startMain();
		// The Management button is enabled only once an extender has been found.
		idleUntil(() -> activity.findViewById(R.id.menubar_left).isEnabled());
		tap(activity.findViewById(R.id.menubar_left));
		// Robolectric only records the started intent, so the management activity is built here
		// from it.
		Intent next = shadowOf(activity).getNextStartedActivity();
		management = Robolectric.buildActivity(ExtenderManagement.class, next).setup();
		return management.get();
	}

	/** Types the password on the login page and taps Login; returns when the login has ended. */
	public void login(String password) {
		ExtenderManagement activity = management.get();
		((EditText) activity.findViewById(R.id.passwd)).setText(password);
		tap(activity.findViewById(R.id.login_button));
		// The login ends either on the first page (depth 1) or with the failure text shown.
		idleUntil(() -> MainPageController.getInstance(null).getPageDepth() == 1
				|| activity.findViewById(R.id.fail_login).getVisibility() == View.VISIBLE);
		// One more second, so work posted after the login runs before the test goes on.
		idleFor(1000);
	}

	public ExtenderManagement openAndLogin(String... files) throws Exception {
		startDevices(files);
		openManagement();
		// The tests treat 1234 as the device's starting admin password.
		login("1234");
		return management.get();
	}

	/** The text of the newest dialog the app showed (a MessageDialog's message). */
	public static String latestDialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.message_text)).getText().toString();
	}

	public void close() {
		if (management != null) {
			// The activity is finished before its lifecycle is driven down to destroy.
			management.get().finish();
			management.pause().stop().destroy();
		}
		if (main != null)
			main.pause().stop().destroy();
		if (device != null)
			device.stop();
		// The password is set after the reset, which would otherwise undo it, so the next test
		// logs in with 1234 again.
		ExtenderConfig.resetDefaults();
		ExtenderConfig.setPassword("1234");
	}
}
