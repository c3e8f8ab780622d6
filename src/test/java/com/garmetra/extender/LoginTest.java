package com.garmetra.extender;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final AppDriver app = new AppDriver();

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void rightPasswordOpensStatusPageWithDeviceState() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/one-band.properties");
		assertEquals(1, MainPageController.getInstance(null).getPageDepth());
		assertEquals("Garmetra_EXT", ((TextView) activity.findViewById(R.id.ssid_24g)).getText().toString());
		assertEquals(activity.getString(R.string.on), ((TextView) activity.findViewById(R.id.guest_enable)).getText().toString());
		assertEquals(activity.getString(R.string.app_management_main_connect), ((TextView) activity.findViewById(R.id.connect_state)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.into_schedule).getVisibility());
	}
}
