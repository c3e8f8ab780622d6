/*
 * Pins the rules that the app's helpers keep, each checked in isolation with fixed inputs. Several
 * helpers read static state, namely ExtenderConfig settings and ExtenderMain.sharedState. Tests
 * set that state directly and tearDown resets it after every test, so nothing leaks into the next
 * one. Views that need a context get a bare Activity, built lazily and destroyed in tearDown.
 * Small builders shape the inputs: scrambled discovery packets, 1008-cell week grids and
 * multi-finger touch events.
 */
package com.garmetra.extender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garmetra.extender.obj.DeviceDiscovery;
import com.garmetra.extender.obj.DeviceDiscovery.DeviceInfo;
import com.garmetra.extender.obj.DualBandScheduleEditPage;
import com.garmetra.extender.obj.ScheduleData;
import com.garmetra.extender.schedule.ScanRecord;
import com.garmetra.extender.schedule.TimeSlot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules the app's jobs rest on: codecs, config, channel lists, discovery replies, schedule cells, channel rating. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

	/**
	 * Stays null until a test needs a context, so tests without views build no activity.
	 */
	private ActivityController<Activity> host;

	private Activity activity() {
		if (host == null)
			host = Robolectric.buildActivity(Activity.class).setup();
		return host.get();
	}

	/**
	 * Static config and the shared controller outlive a test, so both are reset here whether or
	 * not a host activity was built.
	 */
	@After
	public void tearDown() {
		if (host != null)
			host.pause().stop().destroy();
		ExtenderConfig.resetDefaults();
		ExtenderMain.sharedState = null;
	}

	@Test
	public void escapeUrlEncodesAmpersandAndRefusesEmpty() {
		// Ampersand becomes %26 and space becomes %20, while null and the empty string both give
		// null rather than an empty result.
		assertEquals("a%26b%20c", ExtenderConfig.escapeUrl("a&b c"));
		assertNull(ExtenderConfig.escapeUrl(null));
		assertNull(ExtenderConfig.escapeUrl(""));
	}

	@Test
	public void decodeHtmlEntitiesRunsItsTableInOrder() {
		assertEquals("Cafe, Corner & Co \"x\" 'y' <a\\b>", ExtenderConfig.decodeHtmlEntities(
				"Cafe, Corner &amp; Co &quot;x&quot; &apos;y&apos; &lt;a&#92;b&gt;"));
		// The &amp; entry is applied before &lt;, so "&amp;lt;" first becomes "&lt;" and then "<",
		// and the test fixes that order.
		assertEquals("<", ExtenderConfig.decodeHtmlEntities("&amp;lt;"));
	}

	@Test
	public void setModelNameMatchesIgnoringCase() {
		// A lowercase name still matches index 3, and the name keeps the caller's spelling.
		ExtenderConfig.setModelName("ew7438ac");
		assertEquals(3, ExtenderConfig.getModelIndex());
		assertEquals("ew7438ac", ExtenderConfig.getModelName());
		// An unknown name leaves the previous index, 3, in place, and only null resets to index 0
		// and the default name.
		ExtenderConfig.setModelName("EW9999");
		assertEquals(3, ExtenderConfig.getModelIndex());
		ExtenderConfig.setModelName(null);
		assertEquals(0, ExtenderConfig.getModelIndex());
		assertEquals("EW7436RPN_Garmetra", ExtenderConfig.getModelName());
	}

	@Test
	public void updateWifiModeFollowsTheBandsThatAreOn() {
		// updateWifiMode reads the band flags from the static shared controller, so the controller
		// is installed before any call.
		ExtenderController state = ExtenderMain.sharedState = new ExtenderController(null);
		state.getSettings().setEnabled(true);
		state.getSettings5g().setEnabled(true);
		ExtenderConfig.setWifiMode(1);
		// The traced results are as follows. With both bands on, stored mode 1 gives 3 on repeated
		// calls and mode 0 gives 2. Turning 2.4 GHz off gives 1, and turning both off gives 0. The
		// model EW7478AC with both off gives 2.
		assertEquals(3, ExtenderConfig.updateWifiMode());
		assertEquals(3, ExtenderConfig.updateWifiMode());
		ExtenderConfig.setWifiMode(0);
		assertEquals(2, ExtenderConfig.updateWifiMode());
		state.getSettings().setEnabled(false);
		assertEquals(1, ExtenderConfig.updateWifiMode());
		state.getSettings5g().setEnabled(false);
		assertEquals(0, ExtenderConfig.updateWifiMode());
		ExtenderConfig.setModelName("EW7478AC");
		assertEquals(2, ExtenderConfig.updateWifiMode());
	}

	@Test
	public void fillChannelListFramesTheRegionsChannels() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// With arguments 0 and 0 the channels 1 to 11 are framed by two -1 entries at each end.
		// With 10 and 1 the 5 GHz channels are framed by one -1 at each end, and the same list is
		// cleared and refilled.
		ExtenderConfig.SurveyRenderer.fillChannelList(list, 0, 0);
		assertEquals(Arrays.asList(-1, -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -1, -1), list);
		ExtenderConfig.SurveyRenderer.fillChannelList(list, 10, 1);
		assertEquals(Arrays.asList(-1, 36, 40, 44, 48, 149, 153, 157, 161, 165, -1), list);
	}

	/** A discovery reply as the device sends it: the JSON body's first byte 123 + d, later bytes rotated right by d. */
	private static byte[] reply(String vendor, String protocol, int d) {
		byte[] body = ("{\"search.name\":\"Garmetra Extender\",\"search.ip\":\"127.0.0.1\",\"search.mac\":\"02:00:00:74:36:01\","
				+ "\"search.fwversion\":\"1.21\",\"search.model\":\"EW7436RPN_Garmetra\",\"search.subnet\":\"255.0.0.0\","
				+ "\"search.gateway\":\"127.0.0.1\",\"search.vendor\":\"" + vendor + "\",\"search.protocolversion\":\"" + protocol
				+ "\",\"search.webport\":80,\"search.pnv\":0}").getBytes(StandardCharsets.UTF_8);
		// The packet is at least 200 bytes, because the parser refuses 199. Bytes 6 and 7 hold 1
		// and 2, offset 10 holds the body length as four ASCII digits, and the body starts at
		// offset 14.
		byte[] packet = new byte[Math.max(200, 14 + body.length)];
		packet[6] = 1;
		packet[7] = 2;
		System.arraycopy(String.format("%04d", body.length).getBytes(StandardCharsets.US_ASCII), 0, packet, 10, 4);
		packet[14] = (byte) (123 + d);
		for (int i = 1; i < body.length; i++)
			packet[14 + i] = (byte) (((body[i] & 0xFF) >>> d) | (body[i] << (8 - d)));
		return packet;
	}

	@Test
	public void discoveryReadsScrambledRepliesAndRefusesOthers() {
		DeviceDiscovery discovery = DeviceDiscovery.getInstance();
		// Every rotation from 3 to 6 must decode to the same six fields.
		for (int d = 3; d <= 6; d++) {
			byte[] packet = reply("garmetra", "000000", d);
			DeviceInfo info = discovery.parseResponse(packet, packet.length);
			assertEquals("Garmetra Extender|127.0.0.1|02:00:00:74:36:01|1.21|EW7436RPN_Garmetra|80", info.name + "|" + info.ip
					+ "|" + info.mac + "|" + info.firmwareVersion + "|" + info.model + "|" + info.webPort);
		}
		// Each packet below breaks exactly one rule that a good reply keeps: vendor, protocol
		// version, a length under 200, byte 6, or byte 7.
		byte[] other = reply("OTHER", "000000", 3);
		assertNull(discovery.parseResponse(other, other.length));
		byte[] newer = reply("GARMETRA", "000001", 3);
		assertNull(discovery.parseResponse(newer, newer.length));
		byte[] packet = reply("GARMETRA", "000000", 3);
		assertNull(discovery.parseResponse(packet, 199));
		packet[6] = 2;
		assertNull(discovery.parseResponse(packet, packet.length));
		packet[6] = 1;
		packet[7] = 3;
		assertNull(discovery.parseResponse(packet, packet.length));
	}

	/** A week of 10-minute cells, on in each [from, to) pair of cell numbers. */
	private static ArrayList<Integer> cells(int... runs) {
		// There are 144 cells a day over 7 days, and cell = day*144 + hour*6 + minute/10, so
		// Monday 08:00 is 144 + 48 = 192.
		ArrayList<Integer> grid = new ArrayList<Integer>(Collections.nCopies(1008, 0));
		for (int r = 0; r < runs.length; r += 2)
			for (int c = runs[r]; c < runs[r + 1]; c++)
				grid.set(c, 1);
		return grid;
	}

	/**
	 * Each slot is rendered as "day HH:MM-day HH:MM;" so that whole slot lists compare as one
	 * string.
	 */
	private static String slots(ArrayList<Integer> grid) {
		ScheduleData data = new ScheduleData();
		data.setSelectedIndices(grid);
		StringBuilder text = new StringBuilder();
		for (TimeSlot s : data.getSlots())
			text.append(String.format("%d %02d:%02d-%d %02d:%02d;", s.getStartDay(), s.getStartHour(), s.getStartMinute(),
					s.getEndDay(), s.getEndHour(), s.getEndMinute()));
		return text.toString();
	}

	@Test
	public void scheduleDataTurnsRunsOfCellsIntoSlots() {
		// Monday 08:00-17:30 and Saturday 22:00 to the week's end
		assertEquals("1 08:00-1 17:30;6 22:00-0 00:00;", slots(cells(192, 249, 996, 1008)));
		// Saturday 23:00 - Sunday 01:00 wraps round the week's end and comes first
		assertEquals("6 23:00-0 01:00;3 10:00-3 11:00;", slots(cells(0, 6, 492, 498, 1002, 1008)));
		// Every cell on but Wednesday 11:20-11:30: one slot round the week, from just after that cell to it
		assertEquals("3 11:30-3 11:20;", slots(cells(0, 500, 501, 1008)));
		// An empty list given after a filled one clears both slots and indices, so
		// setSelectedIndices replaces rather than merges.
		ScheduleData data = new ScheduleData();
		data.setSelectedIndices(cells(192, 249));
		data.setSelectedIndices(new ArrayList<Integer>());
		assertTrue(data.getSlots().isEmpty() && data.getSelectedIndices().isEmpty());
	}

	@Test
	public void buildScheduleBitsSetsTheSlotsCells() {
		// Day 1 from 08:00 to 09:30 covers cells 192 to 200, and the end is exclusive at 144 + 57
		// = 201.
		assertEquals(cells(192, 201), DualBandScheduleEditPage.buildScheduleBits(false, 1, 8, 0, 1, 9, 30));
		// With the first argument true and day 7, the call sets 08:00-09:00, cells 48 to 53, on
		// each of the seven days.
		ArrayList<Integer> daily = cells();
		for (int day = 0; day < 7; day++)
			for (int c = 48; c < 54; c++)
				daily.set(day * 144 + c, 1);
		assertEquals(daily, DualBandScheduleEditPage.buildScheduleBits(true, 7, 8, 0, 7, 9, 0));
		// Friday 22:00 is 5*144 + 132 = 852 and Saturday 02:00 is 6*144 + 12 = 876, one run that
		// slots back into a single slot.
		ArrayList<Integer> friToSat = DualBandScheduleEditPage.buildScheduleBits(false, 5, 22, 0, 6, 2, 0);
		assertEquals(cells(852, 876), friToSat);
		assertEquals("5 22:00-6 02:00;", slots(friToSat));
	}

	/** The result page for the 2.4 GHz band on channel 6 (region 1: channels 1-13) with these signals heard on it. */
	private WifiResultView rate(int... signals) {
		// WifiResultView reads the shared controller when it is built, so state is filled before
		// the view is constructed.
		ExtenderController state = ExtenderMain.sharedState = new ExtenderController(null);
		state.getSettings().setEnabled(true);
		state.getSettings().setChannel("6");
		state.getSettings().setRegion(1);
		for (int signal : signals)
			state.getSsidList().add(new ScanRecord(6, signal, "n", "", "", ""));
		return new WifiResultView(activity());
	}

	/**
	 * Joins the star count, the level text and whether the suggest control is visible.
	 */
	private static String rating(WifiResultView view) {
		return ((RatingBar) view.findViewById(R.id.ratingBar1)).getNumStars() + " "
				+ ((TextView) view.findViewById(R.id.level_str)).getText() + " "
				+ (view.findViewById(R.id.suggest).getVisibility() == View.VISIBLE);
	}

	@Test
	public void resultRatesTheChannelByItsNeighbours() {
		// the first signal heard on the extender's channel is its uplink and is not counted
		assertEquals("5 Good false", rating(rate(90)));
		// The traced results are as follows. One neighbour at 30 still rates Good. One at 80, or
		// two at 30, drop the rating to 3 stars with the suggestion shown. Four at 30 give 1 star,
		// Noisy.
		assertEquals("5 Good false", rating(rate(90, 30)));
		assertEquals("3 Occasional interference true", rating(rate(90, 80)));
		assertEquals("3 Occasional interference true", rating(rate(90, 30, 30)));
		assertEquals("1 Noisy true", rating(rate(90, 30, 30, 30, 30)));
	}

	@Test
	public void suggestionListsLeastUsedChannelsAscending() {
		// On the 5 GHz band, channel 36 is heard twice, its first record being the uplink.
		// Channels 40 to 64, 149 and 157 are heard once each, so 153, 161 and 165 have no records.
		ExtenderController state = ExtenderMain.sharedState = new ExtenderController(null);
		state.getSettings5g().setEnabled(true);
		state.getSettings5g().setChannel("36");
		state.getSettings5g().setRegion(0);
		List<ScanRecord> heard = state.getSsidList5g();
		for (int channel : new int[] { 36, 36, 40, 44, 48, 52, 56, 60, 64, 149, 157 })
			heard.add(new ScanRecord(channel, 60, "n", "", "", ""));
		Activity activity = activity();
		WifiResultView view = new WifiResultView(activity);
		// The 5 GHz band uses the second rating bar.
		assertEquals(3, ((RatingBar) view.findViewById(R.id.ratingBar2)).getNumStars());
		view.findViewById(R.id.suggest).performClick();
		assertEquals(activity.getString(R.string.wifi_result_part1) + " 153,161,165 " + activity.getString(R.string.wifi_result_part2)
				+ "\n" + activity.getString(R.string.wifi_result_part3), AppDriver.latestDialogText());
	}

	/** A touch event of count fingers on a line, the first two span pixels apart. */
	private static MotionEvent fingers(int action, int count, float span) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits at 500 - span/2 and the others at 500 + span/2, so fingers 0 and 1 are
			// exactly span apart on one row.
			at[i].x = 500 + (i == 0 ? -span : span) / 2;
			at[i].y = 500;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void pinchOnTheScrollViewZoomsByTheFingersSpreadFromTheUnzoomedView() {
		MyScrollView view = new MyScrollView(activity());
		// The down and pointer-down events fix the start spread at 400, and the two moves widen it
		// to 700 and then 770.
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, 400));
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 400));
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, 700));
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, 770)); // spread by a tenth
		Animation zoom = view.getAnimation();
		assertTrue(zoom instanceof ScaleAnimation);
		Transformation shown = new Transformation();
		// The animation needs sizes before getTransformation can fill the matrix, whose X scale is
		// expected to be 1/0.9.
		zoom.initialize(1000, 1000, 1000, 1000);
		zoom.getTransformation(SystemClock.uptimeMillis(), shown);
		float[] matrix = new float[9];
		shown.getMatrix().getValues(matrix);
		assertEquals(1 / 0.9f, matrix[Matrix.MSCALE_X], 0.001f);
	}
}
