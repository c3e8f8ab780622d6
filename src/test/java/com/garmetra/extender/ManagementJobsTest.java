/*
 * Walks ExtenderManagement as a user would. The helpers tap a view and then idle for 1000 ms so
 * the page transition ends before anything is read. page() searches the main layout for a view of
 * a given class to tell which page is on screen. Most tests log in with the one-band stub, and two
 * of them open management without logging in first. Page depth comes from the MainPageController
 * singleton, so tipsThenBack can check that help returns to the same depth. The rotation test
 * recreates the activity and counts its inner-class broadcast receivers.
 */
package com.garmetra.extender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.garmetra.extender.obj.SchedulePage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** ExtenderManagement's pages as a user reaches them: login page, tips of each page, logout, More's entries, notice. */
@RunWith(RobolectricTestRunner.class)
public class ManagementJobsTest {
	private final AppDriver app = new AppDriver();
	/**
	 * Set by login() or openManagement before any helper reads views through it; the rotation test
	 * sets it again to the recreated activity.
	 */
	private ExtenderManagement screen;

	@After
	public void tearDown() {
		app.close();
	}

	private void login() throws Exception {
		screen = app.openAndLogin("stubs/one-band.properties");
	}

	/** Clicks an android:onClick view and lets the page transition finish. */
	private void click(int id) {
		screen.findViewById(id).performClick();
		// 1000 ms covers the page transition; reading views earlier could still find the previous
		// page.
		AppDriver.idleFor(1000);
	}

	private void back() {
		screen.onBackPressed();
		AppDriver.idleFor(1000);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private <T extends View> T page(Class<T> type) {
		// Searches depth-first from management_main_layout and returns the first match or null, so
		// assertNull means no page of that class is anywhere in the layout.
		return ManagementPages.find(screen.findViewById(R.id.management_main_layout), type);
	}

	/** The title's help button shows the page's tips; back rebuilds the page at the same depth. */
	private void tipsThenBack(String help, Class<? extends View> pageType) {
		// The depth is recorded before help opens and compared after back, so help must not change
		// the page stack's depth.
		int depth = MainPageController.getInstance(null).getPageDepth();
		assertTrue(screen.findViewById(R.id.titleRightButton).isEnabled());
		click(R.id.titleRightButton);
		assertNotNull(page(HelpInfoView.class));
		assertEquals(help, text(R.id.help_management_txt1));
		assertEquals(screen.getString(R.string.tips), text(R.id.titlebarDescription));
		back();
		assertNull(page(HelpInfoView.class));
		assertNotNull(page(pageType));
		assertEquals(depth, MainPageController.getInstance(null).getPageDepth());
	}

	@Test
	public void managementOpensOnLoginPage() throws Exception {
		app.startDevices("stubs/one-band.properties");
		screen = app.openManagement();
		assertNotNull(page(LoginPage.class));
		assertEquals(screen.getString(R.string.login), text(R.id.titlebarDescription));
	}

	@Test
	public void eachPageShowsItsTipsAndBackRebuildsIt() throws Exception {
		app.startDevices("stubs/one-band.properties");
		screen = app.openManagement();
		tipsThenBack(screen.getString(R.string.help_login), LoginPage.class);
		app.login("1234");
		tipsThenBack(screen.getString(R.string.help_home), HomePage.class);
		click(R.id.menu_wifianalyzer);
		tipsThenBack(screen.getString(R.string.help_wifi), WifiAnalyzerView.class);
		click(R.id.menu_family);
		// The guest tips are three strings joined with "\n", and the expected text has to match
		// that joining exactly.
		tipsThenBack(screen.getString(R.string.help_guest1) + "\n" + screen.getString(R.string.help_guest2) + "\n"
				+ screen.getString(R.string.help_guest3), SecuritySettingsView.class);
		click(R.id.menu_more);
		click(R.id.admin_password);
		tipsThenBack(screen.getString(R.string.help_admin), AdminPasswordView.class);
		// Leaves the admin password page for More, where Scheduling is tapped next.
		back();
		click(R.id.scheduling);
		tipsThenBack(screen.getString(R.string.help_schedule), SchedulePage.class);
	}

	@Test
	public void logoutButtonFinishesManagement() throws Exception {
		login();
		View logout = screen.findViewById(R.id.top_logout);
		assertEquals(View.VISIBLE, logout.getVisibility());
		((View) logout.getParent()).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void faqQuestionShowsAnswerAndWaitsForItsClose() throws Exception {
		login();
		click(R.id.menu_more);
		click(R.id.faq);
		View question = screen.findViewById(R.id.faq_q1);
		question.performClick();
		Dialog answer = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.faq_ans1), AppDriver.latestDialogText());
		assertEquals(screen.getString(R.string.faq_ans), ((TextView) answer.findViewById(R.id.message_title)).getText().toString());
		// The question stays disabled while its answer is showing and is enabled again after OK.
		assertFalse(question.isEnabled());
		answer.findViewById(R.id.message_ok).performClick();
		// A short idle lets the dismissal run before isShowing is read.
		AppDriver.idleFor(50);
		assertFalse(answer.isShowing());
		assertTrue(question.isEnabled());
	}

	@Test
	public void aboutShowsAppVersion() throws Exception {
		login();
		click(R.id.menu_more);
		click(R.id.about);
		assertEquals("1.0", text(R.id.app_version));
	}

	@Test
	public void noticeMenuShowsNoticePage() throws Exception {
		login();
		click(R.id.menu_notice);
		assertNotNull(page(NoticePage.class));
		assertEquals(screen.getString(R.string.notice), text(R.id.titlebarDescription));
	}

	@Test
	public void backFromTheAnalyzerOrTheNoticeSelectsStatusAgain() throws Exception {
		login();
		// Runs the same back check for both menu items in turn.
		for (int item : new int[] { R.id.menu_wifianalyzer, R.id.menu_notice }) {
			click(item);
			back();
			assertNotNull(page(HomePage.class));
			// Status disabled marks it as the selected menu item, and the item just left is
			// enabled again.
			assertFalse(screen.findViewById(R.id.menu_status).isEnabled());
			assertTrue(screen.findViewById(item).isEnabled());
		}
	}

	@Test
	public void aScreenRecreatedOnRotationLogsInOnItsOwnPagesWithOneReceiver() throws Exception {
		app.startDevices("stubs/one-band.properties");
		app.openManagement();
		// recreate stands in for a rotation; the old activity is torn down and a new one replaces
		// it.
		app.management.recreate();
		screen = app.management.get();
		app.login("1234");
		assertNotNull(page(HomePage.class));
		int receivers = 0;
		// Counts receivers whose class name starts with "ExtenderManagement$", which means classes
		// nested in the activity; after a recreate exactly one may remain.
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (wrapper.broadcastReceiver.getClass().getName().startsWith(ExtenderManagement.class.getName() + "$"))
				receivers++;
		assertEquals(1, receivers);
	}
}
