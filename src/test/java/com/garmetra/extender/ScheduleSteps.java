package com.garmetra.extender;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import widget.MessageDialog;
import widget.ScheduleBar;

/**
 * Steps through the schedule screens as a user would (the open* steps in ExtenderManagement, the rest on
 * any schedule page), and reads what the pages show.
 */
final class ScheduleSteps {
	private static final int[] DAY_ROWS = { R.id.sunday_row, R.id.monday_row, R.id.tuesday_row, R.id.wednesday_row, R.id.thursday_row,
			R.id.friday_row, R.id.saturday_row };

	private ScheduleSteps() {
	}

	/** The page in the slot shown last, the one on screen once its transition has run. */
	static View shownPage(ExtenderManagement activity) {
		ViewGroup main = activity.getMainLayout();
		ViewGroup slot = (ViewGroup) main.getChildAt(main.getChildCount() - 1);
		return slot.getChildAt(0);
	}

	static void click(View view) {
		view.performClick();
		AppDriver.idleFor(1000);
	}

	/** More, then Scheduling. */
	static View openOverview(ExtenderManagement activity) {
		click(activity.findViewById(R.id.menu_more));
		click(shownPage(activity).findViewById(R.id.scheduling));
		assertEquals(13, MainPageController.getInstance(null).getPageDepth());
		return shownPage(activity);
	}

	/** The overview's Scheduling Setting button: the list of the selected band's slots. */
	static View openSettings(ExtenderManagement activity) {
		return openSettingsFromOverview(activity, openOverview(activity));
	}

	static View openSettingsFromOverview(ExtenderManagement activity, View overview) {
		click(overview.findViewById(R.id.schedule_setting));
		assertEquals(16, MainPageController.getInstance(null).getPageDepth());
		return shownPage(activity);
	}

	/** The list's Add button: a new slot in the editor. */
	static View openEditor(ExtenderManagement activity) {
		click(openSettings(activity).findViewById(R.id.schedule_add));
		assertEquals(15, MainPageController.getInstance(null).getPageDepth());
		return shownPage(activity);
	}

	/** Ticks the given days (0 = Sunday) and picks the times, one control at a time. */
	static void fill(View editor, int[] days, int startHour, int startMinute, int endHour, int endMinute) {
		for (int day : days)
			click(editor.findViewById(DAY_ROWS[day]));
		pick(editor, R.id.s_hour_spinner, startHour);
		pick(editor, R.id.s_min_spinner, startMinute / 5);
		pick(editor, R.id.e_hour_spinner, endHour);
		pick(editor, R.id.e_min_spinner, endMinute / 5);
	}

	static void pick(View editor, int spinner, int position) {
		((Spinner) editor.findViewById(spinner)).setSelection(position);
		AppDriver.idleFor(200);
	}

	/** Taps Save and waits for the message it ends with (a check's message, Success or a failure). */
	static String save(View editor) {
		AppDriver.tap(editor.findViewById(R.id.savebutton));
		return awaitMessage();
	}

	/** Waits until a message (MessageDialog) is the newest dialog and showing; returns its text. */
	static String awaitMessage() {
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
		return AppDriver.latestDialogText();
	}

	/** OK on the newest message. */
	static void ok() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog.findViewById(R.id.message_ok));
	}

	/** The text of each row of a settings page's list. */
	static List<String> rows(View settings) {
		ViewGroup list = (ViewGroup) settings.findViewById(R.id.schedule_list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.sch_descripe)).getText().toString());
		return texts;
	}

	/** A row's button (R.id.edit or R.id.delete). */
	static View rowButton(View settings, int row, int button) {
		ViewGroup list = (ViewGroup) settings.findViewById(R.id.schedule_list);
		return list.getChildAt(row).findViewById(button);
	}

	/** The 144 ten-minute cells a day's bar draws, 1 where it draws the scheduled colour. */
	@SuppressWarnings("unchecked")
	static String bar(View overview, int barId) throws Exception {
		Field slots = ScheduleBar.class.getDeclaredField("slots");
		slots.setAccessible(true);
		StringBuilder cells = new StringBuilder();
		for (Integer cell : (List<Integer>) slots.get(overview.findViewById(barId)))
			cells.append(cell);
		return cells.toString();
	}

	/** A day of 144 cells with [from, to) on, given as hours and minutes. */
	static String day(int fromHour, int fromMinute, int toHour, int toMinute) {
		char[] cells = new char[144];
		Arrays.fill(cells, '0');
		for (int i = fromHour * 6 + fromMinute / 10; i < toHour * 6 + toMinute / 10; i++)
			cells[i] = '1';
		return new String(cells);
	}

	/** Cells on in either day. */
	static String or(String a, String b) {
		char[] cells = a.toCharArray();
		for (int i = 0; i < cells.length; i++)
			if (b.charAt(i) == '1')
				cells[i] = '1';
		return new String(cells);
	}

	static String emptyDay() {
		return day(0, 0, 0, 0);
	}

	/** Cells of one day of a device grid (day 0 = Sunday). */
	static String gridDay(String grid, int day) {
		return grid.substring(day * 144, (day + 1) * 144);
	}
}
