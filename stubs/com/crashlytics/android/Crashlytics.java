// Plain stand-in for the crash-reporting kit's reporter object that ExtenderMain hands to the kit.
package com.crashlytics.android;

public class Crashlytics {
}
