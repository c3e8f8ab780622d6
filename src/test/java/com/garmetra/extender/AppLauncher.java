/*
 * Boots the main activity under Robolectric with discovery aimed at the loopback address, and runs
 * the main looper in a polling loop until the search ends. It then renders the decor view to a PNG
 * and prints whether an extender was found. Each step reads state that the step before it left
 * behind.
 */
package com.garmetra.extender;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, under Robolectric: creates ExtenderMain with discovery pointed
 * at 127.0.0.1, runs the main looper until the search has ended (the extender is ready, or none
 * was found) and saves the window as target/extender-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		// Set before the activity is built, so the address is already in place when the activity
		// is created.
		System.setProperty("extender.discovery.address", "127.0.0.1");
		ActivityController<ExtenderMain> controller = Robolectric.buildActivity(ExtenderMain.class).setup();
		ExtenderMain activity = controller.get();
		// The loop stops at the first of three ends: 30 s pass, the left menu button turns
		// enabled, or any toast has been shown. Each pass runs queued main-looper work and then
		// sleeps 100 ms.
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline
				&& !activity.findViewById(R.id.menubar_left).isEnabled() && ShadowToast.getLatestToast() == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// A further 3 s pause and idle let work posted after the loop ended reach the screen
		// before it is drawn.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and native graphics mode lets draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// FileOutputStream does not create directories, so the target directory must exist under
		// the working directory.
		try (FileOutputStream out = new FileOutputStream(new File("target", "extender-main.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Extender " + (activity.findViewById(R.id.menubar_left).isEnabled() ? "ready" : "not found")
				+ "; window saved as target/extender-main.png");
		controller.pause().stop().destroy();
	}
}
