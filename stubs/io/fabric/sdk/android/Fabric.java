// Plain stand-in for the crash-reporting kit that ExtenderMain starts; it records and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	/**
	 * The real Fabric.with takes any number of kits and returns the Fabric instance; this one
	 * takes a single Crashlytics and returns nothing.
	 */
	public static void with(Context context, com.crashlytics.android.Crashlytics kit) {
	}
}
