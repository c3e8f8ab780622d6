package com.garmetra.extender;

import static com.garmetra.extender.ManagementPages.open;
import static com.garmetra.extender.ManagementPages.page;
import static com.garmetra.extender.ManagementPages.text;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.garmetra.extender.schedule.ScanRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wi-Fi analyzer: band summary, signal strength page, neighbour graph, channel advice. */
@RunWith(RobolectricTestRunner.class)
public class WifiAnalyzerTest {
	private final AppDriver app = new AppDriver();

	/**
	 * Runs after every test, pass or fail, so the next test can start its devices on the same
	 * fixed ports.
	 */
	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void analyzerRatesSignalGraphsNeighboursAndSuggestsLessCrowdedChannels() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/one-band.properties");
		open(activity, R.id.menu_wifianalyzer);
		assertEquals("Channel: 6", text(activity, R.id.channel));
		assertEquals("Signal strength: 72%", text(activity, R.id.strength));
		assertEquals("2.4GHz", text(activity, R.id.ghz));

		tapAndSettle(activity.findViewById(R.id.button1));
		assertEquals(3, ((RatingBar) activity.findViewById(R.id.ratingBar1)).getNumStars());
		assertEquals(activity.getString(R.string.Normal), text(activity, R.id.level_str));
		activity.onBackPressed();
		// Gives the back navigation a second before the next button is looked up and tapped.
		AppDriver.idleFor(1000);

		tapAndSettle(activity.findViewById(R.id.button2));
		NeighborView neighbours = page(activity, NeighborView.class);
		assertEquals(Arrays.asList("Home Net/1/88", "Upstairs/6/64", "Cafe, Corner & Co/11/35"), graph(neighbours));

		// The device now hears two more networks near channel 6; rescan reads its list again.
		app.device.stop();
		app.startDevices(AppDriver.deviceFile("one-band", "wifi0.neighbour.4=6,70,02:10:00:00:00:04,WPA2-PSK,11n,Next Door",
				"wifi0.neighbour.5=7,55,02:10:00:00:00:05,WPA2-PSK,11n,Shop"));
		activity.findViewById(R.id.rescan).performClick();
		// Waits for five plotted entries rather than a fixed time, since the count changes only
		// once the rescan's reply has been taken in.
		AppDriver.idleUntil(() -> graph(neighbours).size() == 5);
		assertEquals(Arrays.asList("Home Net/1/88", "Upstairs/6/64", "Cafe, Corner & Co/11/35", "Next Door/6/70", "Shop/7/55"),
				graph(neighbours));

		// Channel 6 is marked by three networks, one of which is dropped before rating: 3 stars.
		activity.findViewById(R.id.scan_result).performClick();
		AppDriver.idleFor(1000);
		assertEquals(3, ((RatingBar) activity.findViewById(R.id.ratingBar1)).getNumStars());
		assertEquals(activity.getString(R.string.occasional), text(activity, R.id.level_str));
		activity.findViewById(R.id.suggest).performClick();
		AppDriver.idleFor(100);
		assertEquals("Suggested channel(s): 1,2,3,10,11,12,13 are less crowded.\nChange your router's channel to improve the signal.",
				AppDriver.latestDialogText());
	}

	@Test
	public void signalOfExactlyEightyIsNormalNotGood() throws Exception {
		// With strength 80 the page still shows 3 stars and Normal, as at 72, so a better level
		// needs a value above 80.
		ExtenderManagement activity = app.openAndLogin(AppDriver.deviceFile("one-band", "wifi0.strength=80"));
		open(activity, R.id.menu_wifianalyzer);
		tapAndSettle(activity.findViewById(R.id.button1));
		assertEquals(3, ((RatingBar) activity.findViewById(R.id.ratingBar1)).getNumStars());
		assertEquals(activity.getString(R.string.Normal), text(activity, R.id.level_str));
	}

	@Test
	public void fiveGhzTabAnalyzesTheFiveGhzBand() throws Exception {
		ExtenderManagement activity = app.openAndLogin("stubs/dual-band.properties");
		activity.findViewById(R.id.button_5g).performClick();
		open(activity, R.id.menu_wifianalyzer);
		assertEquals("Channel: 36", text(activity, R.id.channel));
		assertEquals("Signal strength: 58%", text(activity, R.id.strength));
		assertEquals("5GHz", text(activity, R.id.ghz));

		tapAndSettle(activity.findViewById(R.id.button1));
		// On 5 GHz the first rating bar is hidden and the second one, with its own star count,
		// carries the rating.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ratingBar1).getVisibility());
		assertEquals(2, ((RatingBar) activity.findViewById(R.id.ratingBar2)).getNumStars());
		assertEquals(activity.getString(R.string.weak), text(activity, R.id.level_str));
		activity.onBackPressed();
		AppDriver.idleFor(1000);

		tapAndSettle(activity.findViewById(R.id.button2));
		assertEquals(Arrays.asList("Home Net 5G/36/76", "Office/44/51", "Far Away/149/22"),
				graph(page(activity, NeighborView.class)));
	}

	/**
	 * Taps, then lets a second pass on the driver's clock so the opened page is in place before
	 * its views are read.
	 */
	private static void tapAndSettle(View button) {
		AppDriver.tap(button);
		AppDriver.idleFor(1000);
	}

	/**
	 * Draws the neighbour page (its graph is built on the first draw) and returns the records the
	 * graph plots, as "ssid/channel/signal". The graph has no view for them, so its field is read.
	 */
	private static List<String> graph(NeighborView page) {
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		// The plotted graph is taken as the first child of the addView container.
		View graph = ((ViewGroup) page.findViewById(R.id.addView)).getChildAt(0);
		List<String> plotted = new ArrayList<String>();
		try {
			// The field is private and read by name; if it is renamed the lookup fails and the
			// helper ends the test with an AssertionError.
			Field entries = graph.getClass().getDeclaredField("entries");
			entries.setAccessible(true);
			for (ScanRecord record : (List<ScanRecord>) entries.get(graph))
				plotted.add(record.ssid + "/" + record.channel + "/" + record.signal);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return plotted;
	}
}
