// Plain stand-in for the crash-reporting kit that ExtenderMain starts; it records and sends nothing.
package a.a.a.a;

import android.content.Context;

public class c {
	public static void a(Context context, com.a.a.a_2 kit) {
	}
}
