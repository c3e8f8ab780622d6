/*
 * Drives page navigation for the management screen. It keeps a page-depth number for the current
 * page, builds the page view for a menu tap, navigation request or back press, and puts it in
 * whichever of two stacked slots is not showing before animating the swap. showPage is the shared
 * path: it flips activeSlot, fills the target slot, raises it in the container and hands both
 * slots to one of five transition methods, whose end callbacks park the old slot off-screen, empty
 * it and clear the busy flag. The menu bar follows the menuShown flag, which callers set after
 * showPage and the transitions read when they start. A help overlay uses index 99, which sets
 * overlayShown without touching pageDepth, so goBack can rebuild the page beneath it.
 */
package com.garmetra.extender;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.extender.BasePageView.PageAnimation;
import com.garmetra.extender.schedule.TimeSlot;
import com.garmetra.extender.obj.DualBandScheduleEditPage;
import com.garmetra.extender.obj.ScheduleEditView;
import com.garmetra.extender.obj.SchedulePage;
import com.garmetra.extender.obj.ScheduleSettingPage;

import widget.MessageDialog;

/**
 * One instance is used for the whole process and is reached through getInstance; reset drops it
 * together with the static slot and depth values, so the next getInstance call builds a fresh
 * controller from its host.
 */
public class MainPageController {
	private static MainPageController instance;
	private Context context;
	private LinearLayout menuLayout;
	private Button rightButton, leftButton;
	private NeighborView neighborPage;
	private WifiAnalyzerView analyzerPage;
	private HomePage statusPage;
	private SecuritySettingsView familyPage;
	/**
	 * True only while the page shown by showPage was given index 99 (the help page from showTips);
	 * goBack then rebuilds the page at pageDepth instead of going to a parent page.
	 */
	private boolean overlayShown = false;
	/**
	 * Set by showPage before a transition starts and cleared by that transition's end callbacks;
	 * showTips is the only method here that checks it.
	 */
	private boolean busy = false;
	/**
	 * Wanted state of the menu bar, not its current visibility; the transitions compare it with
	 * the actual visibility when they start and fade the menu only if the two differ.
	 */
	private boolean menuShown = false;

	/**
	 * Display width and height, used both as slide distances and as the offset for parking a
	 * finished slot outside the visible area.
	 */
	private int slideWidth;
	private int slideHeight;
	private FrameLayout container;
	private LinearLayout pageSlotA, pageSlotB;
	private View topBar;
	/**
	 * 0 means pageSlotA holds the visible page and 1 means pageSlotB does; showPage flips it on
	 * every call, and as a static it outlives the instance until reset sets it back to 0.
	 */
	private static int activeSlot = 0;

	/**
	 * Number of the page on screen, with -1 for the starting/login state; values seen here run
	 * from 1 to 16. Index 99 is never stored here.
	 */
	private static int pageDepth = -1;
	private SchedulePage schedulePage;
	private ScheduleSettingPage scheduleSettingPage;

	/**
	 * Only reads views from the host and wires the two band buttons; no page is shown until
	 * navigateTo or MenuButton is called.
	 */
	private MainPageController(ExtenderManagement host) {
		context = host;

		slideWidth = host.getDisplayWidth();
		slideHeight = host.getDisplayHeight();
		container = host.getMainLayout();

		pageSlotA = host.getTopLayout();
		pageSlotB = host.getSecondLayout();

		topBar = host.getTitleBar();
		menuLayout = host.getMenuLayout();
		rightButton = host.getButton5g();
		leftButton = host.getButton24g();

		// The status item starts disabled, which is how selectMenuItem marks the current menu
		// entry.
		menuLayout.findViewById(R.id.menu_status).setEnabled(false);

		leftButton.setOnClickListener(leftButtonListener);
		rightButton.setOnClickListener(rightButtonListener);
	}

	/**
	 * Lazily created singleton. host is used only on the first call, and later calls return the
	 * same instance whatever host they pass; a null host before that gives null.
	 */
	public static MainPageController getInstance(ExtenderManagement host) {
		if (instance == null && host != null) {
			synchronized (MainPageController.class) {
				if (instance == null) {
					instance = new MainPageController(host);
				}
			}
		}
		return instance;
	}

	/**
	 * Enables all five menu items, then disables the given one. For example, tapping the family
	 * item leaves status, analyzer, notice and more enabled and family disabled.
	 */
	private void selectMenuItem(View which) {
		menuLayout.findViewById(R.id.menu_status).setEnabled(true);
		menuLayout.findViewById(R.id.menu_wifianalyzer).setEnabled(true);
		menuLayout.findViewById(R.id.menu_family).setEnabled(true);
		menuLayout.findViewById(R.id.menu_notice).setEnabled(true);
		menuLayout.findViewById(R.id.menu_more).setEnabled(true);
		which.setEnabled(false);
	}

	/**
	 * Used for PageAnimation.NONE: fades the old slot out over 300 ms while the new slot stays
	 * invisible, and shows the new slot only when the fade ends, so the two never overlap.
	 */
	private void fadeOutThenShow(final LinearLayout fromPage,
			final LinearLayout toPage) {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(300);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Parks the faded slot one display height above the container, e.g. with
				// slideHeight 1920 it is laid out from top -1920 to bottom 0, then empties it so
				// its page views are released.
				int left = 0;
				int top = -slideHeight;

				int width = fromPage.getWidth();
				int height = fromPage.getHeight();

				fromPage.clearAnimation();
				fromPage.layout(left, top, left + width, top + height);
				fromPage.removeAllViews();
				toPage.setVisibility(View.VISIBLE);
				clearBusy();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

				// Fades the menu bar toward menuShown: it fades out when the flag is false and the
				// menu is not already GONE, and fades in when the flag is true and the menu is not
				// already VISIBLE. The flag is read here, when the animation starts, so callers
				// may set it right after showPage.
				AlphaAnimation alpha = null;
				if (!menuShown) {
					if (menuLayout.getVisibility() == View.GONE) {
						return;
					}
					alpha = new AlphaAnimation(1.0f, 0.0f);
				} else {
					if (menuLayout.getVisibility() == View.VISIBLE) {
						return;
					}
					alpha = new AlphaAnimation(0.0f, 1.0f);
				}

				alpha.setDuration(500);
				alpha.setAnimationListener(menuAnimationListener);
				menuLayout.startAnimation(alpha);
			}
		});
		fromPage.startAnimation(anim);
		// Hides the incoming slot at once; the fade-out listener above makes it visible at the
		// end.
		toPage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Used for PageAnimation.ALPHA: fades the old slot out and the new slot in at the same time,
	 * both over 300 ms.
	 */
	private void crossFade(final LinearLayout fromPage, final LinearLayout toPage) {
		AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
		out.setDuration(300);
		out.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				int left = 0;
				int top = -slideHeight;

				int width = fromPage.getWidth();
				int height = fromPage.getHeight();

				fromPage.clearAnimation();
				fromPage.layout(left, top, left + width, top + height);
				fromPage.removeAllViews();
				clearBusy();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				AlphaAnimation alpha = null;
				// Same menu fade rule as in fadeOutThenShow.
				if (!menuShown) {
					if (menuLayout.getVisibility() == View.GONE) {
						return;
					}
					alpha = new AlphaAnimation(1.0f, 0.0f);
				} else {
					if (menuLayout.getVisibility() == View.VISIBLE) {
						return;
					}
					alpha = new AlphaAnimation(0.0f, 1.0f);
				}

				alpha.setDuration(500);
				alpha.setAnimationListener(menuAnimationListener);
				menuLayout.startAnimation(alpha);

			}
		});
		AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
		in.setDuration(300);
		in.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				int left = 0;
				int top = 0;
				int width = toPage.getWidth();
				int height = toPage.getHeight();

				toPage.clearAnimation();
				toPage.layout(left, top, left + width, top + height);
				clearBusy();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		toPage.startAnimation(in);
		fromPage.startAnimation(out);
	}

	/**
	 * Used for PageAnimation.UP_IN: the old slot fades out over 500 ms while the new slot moves
	 * into place from one display height below and fades in.
	 */
	private void slideDownFade(final LinearLayout fromPage,
			final LinearLayout toPage) {
		AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
		out.setDuration(500);
		out.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				int left = 0;
				int top = -slideHeight;

				int width = fromPage.getWidth();
				int height = fromPage.getHeight();

				fromPage.clearAnimation();
				fromPage.layout(left, top, left + width, top + height);
				fromPage.removeAllViews();
				clearBusy();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				AlphaAnimation alpha = null;
				// Same menu fade rule as in fadeOutThenShow.
				if (!menuShown) {
					if (menuLayout.getVisibility() == View.GONE) {
						return;
					}
					alpha = new AlphaAnimation(1.0f, 0.0f);
				} else {
					if (menuLayout.getVisibility() == View.VISIBLE) {
						return;
					}
					alpha = new AlphaAnimation(0.0f, 1.0f);
				}

				alpha.setDuration(500);
				alpha.setAnimationListener(menuAnimationListener);
				menuLayout.startAnimation(alpha);
			}
		});
		// Vertical offset goes from slideHeight to 0, so the new page starts one display height
		// lower and ends at its laid-out position after 300 ms; its fade-in keeps running to 500
		// ms.
		TranslateAnimation down = new TranslateAnimation(0, 0, slideHeight, 0);
		down.setDuration(300);
		AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
		in.setDuration(500);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(down);
		set.addAnimation(in);
		set.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the set ends, the new slot is cleared of its animation and pinned at the
				// origin with its current size.
				int left = 0;
				int top = 0;
				int width = toPage.getWidth();
				int height = toPage.getHeight();

				toPage.clearAnimation();
				toPage.layout(left, top, left + width, top + height);
				clearBusy();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		toPage.startAnimation(set);
		fromPage.startAnimation(out);
	}

	/**
	 * Used for PageAnimation.LEFT_IN: over 700 ms the old slot slides right by one display width
	 * and fades out, while the new slot comes in from one width to the left and fades in.
	 */
	private void slideRightFade(final LinearLayout fromPage,
			final LinearLayout toPage) {
		TranslateAnimation out = new TranslateAnimation(0, slideWidth, 0, 0);
		out.setDuration(700);
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);

		AnimationSet outSet = new AnimationSet(true);
		alpha.setDuration(700);
		outSet.addAnimation(out);
		outSet.addAnimation(alpha);
		outSet.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Parks the old slot just right of the visible area at left = slideWidth, keeping
				// its current top, and empties it.
				int left = slideWidth;
				int top = fromPage.getTop();

				int width = fromPage.getWidth();
				int height = fromPage.getHeight();

				fromPage.clearAnimation();
				fromPage.layout(left, top, left + width, top + height);
				fromPage.removeAllViews();
				clearBusy();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

				AlphaAnimation alpha = null;
				// Same menu fade rule as in fadeOutThenShow.
				if (!menuShown) {
					if (menuLayout.getVisibility() == View.GONE) {
						return;
					}
					alpha = new AlphaAnimation(1.0f, 0.0f);
				} else {
					if (menuLayout.getVisibility() == View.VISIBLE) {
						return;
					}
					alpha = new AlphaAnimation(0.0f, 1.0f);
				}

				alpha.setDuration(500);
				alpha.setAnimationListener(menuAnimationListener);
				menuLayout.startAnimation(alpha);
			}
		});

		TranslateAnimation in = new TranslateAnimation(-slideWidth, 0, 0, 0);
		in.setDuration(700);
		// The alpha local is reused here for the incoming slot's fade-in.
		alpha = new AlphaAnimation(0.0f, 1.0f);

		AnimationSet inSet = new AnimationSet(true);
		alpha.setDuration(700);
		inSet.addAnimation(in);
		inSet.addAnimation(alpha);
		inSet.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

				// Pins the new slot at left 0 with its current top once the slide and fade finish.
				int left = 0;
				int top = toPage.getTop();
				int width = toPage.getWidth();
				int height = toPage.getHeight();

				toPage.clearAnimation();
				toPage.layout(left, top, left + width, top + height);
				clearBusy();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		toPage.startAnimation(inSet);
		fromPage.startAnimation(outSet);
	}

	/**
	 * Shared by every menu fade: at the end it sets the menu to GONE or VISIBLE from menuShown as
	 * it stands then, so the bar does not spring back once the alpha animation is removed.
	 */
	private AnimationListener menuAnimationListener = new AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {

			if (!menuShown) {
				menuLayout.setVisibility(View.GONE);
			} else {
				menuLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Band button handlers: each stores wifi mode 0 or 1, recolours the two tabs and asks the
	 * current page, if it is band-aware, to refresh.
	 */
	private OnClickListener leftButtonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ExtenderConfig.setWifiMode(0);
			updateTabColors();
			refreshCurrentPage();
		}
	};

	private OnClickListener rightButtonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ExtenderConfig.setWifiMode(1);
			updateTabColors();
			refreshCurrentPage();
		}
	};

	/**
	 * Returns true after showing the schedule warning dialog when the shared state reports locked;
	 * goBack uses that to stay on the current page.
	 */
	private boolean showScheduleWarning() {
		if (ExtenderMain.sharedState.isLocked()) {
			MessageDialog dialog = new MessageDialog(context,
					context.getString(R.string.schedule_warn));
			dialog.show();
			return true;
		}
		return false;
	}

	/**
	 * Hides the help icon and disables the title bar's right button together; showHelp below shows
	 * and enables them together.
	 */
	private void hideHelp() {
		topBar.findViewById(R.id.top_help).setVisibility(View.INVISIBLE);
		topBar.findViewById(R.id.titleRightButton).setEnabled(false);
	}

	private void showHelp() {
		topBar.findViewById(R.id.top_help).setVisibility(View.VISIBLE);
		topBar.findViewById(R.id.titleRightButton).setEnabled(true);
	}

	private void clearBusy() {
		busy = false;
	}

	private void setBusy() {
		busy = true;
	}

	/**
	 * Shows the band bar only on pages 1, 2, 4 and 13, and only when the model index is 3 or 4 and
	 * updateWifiMode() returns more than 1. Example: pageDepth 13, model 4, updateWifiMode() 2
	 * shows it; the same page with model 2 hides it and recolours the tabs.
	 */
	private void updateMenuState() {

		switch (pageDepth) {
		case 1:
		case 2:
		case 4:
		case 13:
			if ((ExtenderConfig.getModelIndex() == 3 || ExtenderConfig
					.getModelIndex() == 4) && ExtenderConfig.updateWifiMode() > 1) {
				showGhzBar();
			} else {
				hideGhzBar();
				updateTabColors();
			}
			break;
		default:
			hideGhzBar();
			updateTabColors();
			break;
		}

	}

	private void hideGhzBar() {
		topBar.findViewById(R.id.ghz_bar).setVisibility(View.GONE);
	}

	/**
	 * Brings the band bar in over 300 ms, sliding down from its own height above its place while
	 * fading from transparent.
	 */
	private void showGhzBar() {
		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		AnimationSet animinSet = new AnimationSet(true);
		TranslateAnimation translateAnim = new TranslateAnimation(0, 0, -topBar.findViewById(R.id.ghz_bar).getHeight(), 0);
		animinSet.setDuration(300);
		animinSet.addAnimation(translateAnim);
		animinSet.addAnimation(alphaAnim);
		animinSet.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible when the animation starts so the slide is drawn; the end callback
				// clears the animation and keeps it visible.
				topBar.findViewById(R.id.ghz_bar).setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				topBar.findViewById(R.id.ghz_bar).clearAnimation();
				topBar.findViewById(R.id.ghz_bar).setVisibility(View.VISIBLE);
			}
		});
		topBar.findViewById(R.id.ghz_bar).startAnimation(animinSet);
	}

	/**
	 * Refreshes only the band-aware pages (1, 2, 4, 13); the null checks cover a page whose field
	 * has not been set yet. Other depths do nothing.
	 */
	private void refreshCurrentPage() {
		ExtenderConfig.log("updateView mPageDepth:" + pageDepth);
		switch (pageDepth) {
		case 1:// status page
			if (statusPage != null) {
				statusPage.refresh();
			}
			break;
		case 2:// analyzer page
			if (analyzerPage != null) {
				analyzerPage.refresh();
			}
			break;
		case 4:// family page
			if (familyPage != null) {
				familyPage.refresh();
			}
			break;
		case 13:
			if (schedulePage != null) {
				schedulePage.refresh();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Picks tab colours from the parity of updateWifiMode(): an odd value such as 1 makes the
	 * right tab white and the left dark gray, and an even value such as 0 or 2 does the reverse.
	 */
	private void updateTabColors() {
		if (ExtenderConfig.updateWifiMode() % 2 != 0) {
			leftButton.setTextColor(Color.DKGRAY);
			rightButton.setTextColor(Color.WHITE);
		} else {
			leftButton.setTextColor(Color.WHITE);
			rightButton.setTextColor(Color.DKGRAY);
		}
	}

	/**
	 * Handles taps on menu and settings items by view id: builds the page, sets help, back/logout
	 * and menu flags, then runs the shared showPage, setTitle and updateMenuState steps at the
	 * end.
	 */
	public void MenuButton(View view) {
		PageAnimation transition = PageAnimation.UP_IN;
		LinearLayout layout = null;
		int index = -1;
		String title = null;
		switch (view.getId()) {
		case R.id.menu_status:// status page
			// The item is marked selected before the same-page check, so tapping the current page
			// keeps its item disabled and changes nothing else.
			selectMenuItem(view);
			if (pageDepth == 1) {
				return;
			}
			statusPage = new HomePage(context);
			layout = statusPage;
			index = 1;
			title = context.getString(R.string.app_title_management_homepage);
			showHelp();
			hideBackOrLogout(0);
			markMenuShown();
			break;
		case R.id.menu_wifianalyzer:// analyzer page
			selectMenuItem(view);
			if (pageDepth == 2) {
				return;
			}
			analyzerPage = new WifiAnalyzerView(context);
			layout = analyzerPage;
			index = 2;
			title = context.getString(R.string.app_management_analyzer);
			showHelp();
			hideBackOrLogout(0);
			markMenuShown();
			break;
		case R.id.menu_family:// family page
			selectMenuItem(view);
			if (pageDepth == 4) {
				return;
			}
			familyPage = new SecuritySettingsView(context);
			layout = familyPage;
			index = 4;
			title = context.getString(R.string.family);
			showHelp();
			hideBackOrLogout(0);
			markMenuShown();
			break;
		case R.id.menu_more:
			selectMenuItem(view);
			if (pageDepth == 8) {// more page
				return;
			}
			layout = new MorePage(context);
			index = 8;
			title = context.getString(R.string.app_management_main_more);
			// RIGHT_IN has no case of its own in showPage and so reaches slideOutLeft through the
			// default branch.
			transition = PageAnimation.RIGHT_IN;
			hideHelp();
			hideBackOrLogout(1);
			markMenuShown();
			break;
		case R.id.menu_notice:// notice page
			selectMenuItem(view);
			if (pageDepth == 10) {
				return;
			}
			layout = new NoticePage(context);
			index = 10;
			title = context.getString(R.string.notice);
			hideHelp();
			hideBackOrLogout(0);
			markMenuShown();
			break;
		// Items from here down are not menu bar entries: they leave the menu selection alone and
		// mark the menu hidden.
		case R.id.admin_password:// admin page
			if (pageDepth == 3) {
				return;
			}
			layout = new AdminPasswordView(context);
			index = 3;
			title = context.getString(R.string.admin);
			showHelp();
			hideBackOrLogout(1);
			markMenuHidden();
			break;
		case R.id.sleep:// sleep mode page
			if (pageDepth == 5) {
				return;
			}
			layout = new SleepModeView(context);
			index = 5;
			title = context.getString(R.string.app_management_sleepingmode);
			hideHelp();
			hideBackOrLogout(1);
			markMenuHidden();
			break;
		case R.id.scheduling:// schedule page
			if (pageDepth == 13) {
				return;
			}
			schedulePage = new SchedulePage(context);
			layout = schedulePage;
			index = 13;
			title = context.getString(R.string.tittle_schedule);
			// NONE makes showPage use fadeOutThenShow.
			transition = PageAnimation.NONE;
			showHelp();
			hideBackOrLogout(1);
			markMenuHidden();
			break;
		case R.id.faq:// faq page
			if (pageDepth == 11) {
				return;
			}
			layout = new FaqView(context);
			index = 11;
			title = context.getString(R.string.faq);
			hideBackOrLogout(1);
			markMenuHidden();
			break;
		case R.id.about:// about page
			if (pageDepth == 12) {
				return;
			}
			layout = new AboutView(context);
			index = 12;
			title = context.getString(R.string.about);
			hideBackOrLogout(1);
			markMenuHidden();
			break;
		// An id not listed here is ignored: no page, title or menu change.
		default:
			return;
		}

		// updateMenuState must come after showPage, because showPage is what stores the new
		// pageDepth that updateMenuState switches on.
		showPage(layout, transition, index);
		setTitle(title);
		updateMenuState();
	}

	/**
	 * Drops the singleton and returns slot and depth to their start values; the page views already
	 * in the container are not touched.
	 */
	public void reset() {
		instance = null;
		activeSlot = 0;
		pageDepth = -1;
	}

	/**
	 * Changes the depth without showing a page, which alters later goBack, navigateTo guards and
	 * updateMenuState results.
	 */
	public void setPageDepth(int i) {
		pageDepth = i;
	}

	/**
	 * Used for RIGHT_IN and any other transition without a case in showPage: over 700 ms the old
	 * slot slides left by one display width and fades out, while the new slot comes in from the
	 * right and fades in.
	 */
	public void slideOutLeft(final LinearLayout fromPage, final LinearLayout toPage) {
		TranslateAnimation out = new TranslateAnimation(0, -slideWidth, 0, 0);
		out.setDuration(700);
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		AnimationSet outSet = new AnimationSet(true);
		alpha.setDuration(700);
		outSet.addAnimation(out);
		outSet.addAnimation(alpha);
		outSet.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

				// The old slot is parked at left = slideWidth, the same place slideRightFade uses,
				// then emptied.
				int left = slideWidth;
				int top = fromPage.getTop();

				int width = fromPage.getWidth();
				int height = fromPage.getHeight();

				fromPage.clearAnimation();
				fromPage.layout(left, top, left + width, top + height);
				fromPage.removeAllViews();
				clearBusy();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

				AlphaAnimation alpha = null;
				// Same menu fade rule as in fadeOutThenShow.
				if (!menuShown) {
					if (menuLayout.getVisibility() == View.GONE) {
						return;
					}
					alpha = new AlphaAnimation(1.0f, 0.0f);
				} else {
					if (menuLayout.getVisibility() == View.VISIBLE) {
						return;
					}
					alpha = new AlphaAnimation(0.0f, 1.0f);
				}

				alpha.setDuration(500);
				alpha.setAnimationListener(menuAnimationListener);
				menuLayout.startAnimation(alpha);
			}
		});
		TranslateAnimation in = new TranslateAnimation(slideWidth, 0, 0, 0);
		in.setDuration(700);
		alpha = new AlphaAnimation(0.0f, 1.0f);
		AnimationSet inSet = new AnimationSet(true);
		alpha.setDuration(700);
		inSet.addAnimation(in);
		inSet.addAnimation(alpha);
		inSet.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

				// Pins the new slot at left 0 with its current top once it arrives.
				int left = 0;
				int top = toPage.getTop();
				int width = toPage.getWidth();
				int height = toPage.getHeight();

				toPage.clearAnimation();
				toPage.layout(left, top, left + width, top + height);
				clearBusy();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		toPage.startAnimation(inSet);
		fromPage.startAnimation(outSet);
	}



	/**
	 * Shows layout in the slot that is not visible and animates the change; the caller still sets
	 * the title, back/logout button and menu flag afterwards.
	 */
	public void showPage(final LinearLayout layout, final PageAnimation transition, int index) {
		// Index 99 marks the help overlay: pageDepth keeps the page under it, so goBack can
		// rebuild that page.
		if (index == 99) {
			overlayShown = true;
		} else {
			overlayShown = false;
			pageDepth = index;
		}
		hideKeyboard();
		final LinearLayout currentLayout;
		final LinearLayout targetLayout;

		// Swaps roles: with activeSlot 0, slot A is current and slot B becomes the target, and
		// activeSlot turns 1 for the next call.
		if (activeSlot == 0) {
			currentLayout = pageSlotA;
			targetLayout = pageSlotB;
			activeSlot = 1;
		} else {
			currentLayout = pageSlotB;
			targetLayout = pageSlotA;
			activeSlot = 0;
		}

		// The target slot is emptied first because the previous transition already parked it but
		// may have left it holding views.
		targetLayout.removeAllViews();
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(slideWidth,
				LayoutParams.MATCH_PARENT);
		// Any exception from addView, such as one thrown when the page already has a parent, is
		// ignored and the transition still runs.
		try {
			targetLayout.addView(layout, lp);
		} catch (Exception e) {

		}
		// add target

		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(slideWidth,
				LayoutParams.MATCH_PARENT);
		// Removing and re-adding the slot makes it the last child of the FrameLayout, so it is
		// drawn above the other slot.
		container.removeView(targetLayout);
		container.addView(targetLayout, flp);

		// busy is set before the transition starts; only that transition's end callbacks clear it.
		setBusy();

		// Maps each transition to its method: ALPHA to crossFade, LEFT_IN to slideRightFade, UP_IN
		// to slideDownFade, NONE to fadeOutThenShow, and anything else to slideOutLeft.
		switch (transition) {
		case ALPHA:
			crossFade(currentLayout, targetLayout);
			break;
		case LEFT_IN:
			slideRightFade(currentLayout, targetLayout);
			break;
		case UP_IN:
			slideDownFade(currentLayout, targetLayout);
			break;
		case NONE:
			fadeOutThenShow(currentLayout, targetLayout);
			break;
		default:
			slideOutLeft(currentLayout, targetLayout);
			break;
		}
	}

	/**
	 * Forward navigation used by pages: checks which moves the current depth allows, stores typed
	 * page references for some indices, then shows the page. The schedule case ignores the layout
	 * and transition it is given.
	 */
	public void navigateTo(LinearLayout layout, PageAnimation transition,
			final int index, String title) {
		// Asking for the page already shown does nothing.
		if (index == pageDepth) {
			return;
		}
		// From the start state (-1) only the status page (1) is accepted, and from the password
		// page (3) only logout (-1); other depths accept any index. Example: depth 3, index -1
		// hides the menu, shows the back button and then shows the page with index -1.
		switch (pageDepth) {
		case -1:// starting point
			if (index == 1) {// status page
				markMenuShown();
				hideBackOrLogout(0);
			} else {
				return;
			}
			break;
		case 3:// password page
			if (index == -1) {// logout
				markMenuHidden();
				hideBackOrLogout(1);
			} else {
				return;
			}
			break;
		}
		switch (index) {
		case 4:// family page
			familyPage = (SecuritySettingsView) layout;
			break;
		case 8:// more page
			markMenuShown();
			hideBackOrLogout(1);
			break;
		// After releasing the old neighbor page and storing the new one, control falls through
		// into case 9 to hide help, hide the menu and show the back button.
		case 6:// neighbor page
			if (neighborPage != null) {
				neighborPage.releaseResources();
			}
			neighborPage = (NeighborView) layout;
		case 9:
			hideHelp();
			markMenuHidden();
			hideBackOrLogout(1);
			break;
		// Indices 1 and 2 only store the page reference and then run the same show, title and
		// menu-state steps as the shared tail.
		case 1:
			statusPage = (HomePage) layout;
			showPage(layout, transition, index);
			setTitle(title);
			updateMenuState();
			return;
		case 2:
			analyzerPage = (WifiAnalyzerView) layout;
			showPage(layout, transition, index);
			setTitle(title);
			updateMenuState();
			return;
		// Reuses the stored schedule page if there is one, refreshes it and always shows it with
		// NONE at index 13.
		case 13:// schedule page
			if (schedulePage == null) {
				schedulePage = new SchedulePage(context);
			}
			schedulePage.refresh();
			showPage(schedulePage, PageAnimation.NONE, 13);
			markMenuHidden();
			showHelp();
			hideBackOrLogout(1);
			setTitle(title);
			updateMenuState();
			return;
		default:
			break;

		}

		// Shared tail for indices that break out of the switch, including any index with no case.
		showPage(layout, transition, index);
		setTitle(title);
		updateMenuState();
	}

	/**
	 * Shows a schedule editing page. Calling it again for the index already shown only reloads the
	 * stored settings page, if one exists, and skips everything else.
	 */
	public void showScheduleEditor(LinearLayout layout, PageAnimation transition,
			int index, String title, int calendarHour, TimeSlot slot) {
		if (index == pageDepth && scheduleSettingPage != null) {
			scheduleSettingPage.reload();
		} else {
			switch (index) {
			case 15:
				// For index 15 the layout argument is replaced: model index 3 or 4 gets the
				// dual-band editor, any other model the single editor, both built from
				// calendarHour and slot.
				if (ExtenderConfig.getModelIndex() == 3 || ExtenderConfig.getModelIndex() == 4) {
					layout = new DualBandScheduleEditPage(context, calendarHour,
							slot);
					hideHelp();
				} else {
					layout = new ScheduleEditView(context, calendarHour,
							slot);
					hideHelp();
				}
				break;
			case 16:
				// For index 16 the given layout must be a ScheduleSettingPage, since it is cast
				// and kept for later reloads.
				scheduleSettingPage = (ScheduleSettingPage) layout;
				hideHelp();
				break;
			default:
				showHelp();
				break;
			}
			// The menu flag is set before showPage here; the transition reads it when it starts,
			// so either order works.
			markMenuHidden();
			showPage(layout, transition, index);
			setTitle(title);
			hideBackOrLogout(1);
			updateMenuState();
		}
	}
	/**
	 * Writes the title bar text; callers set it after showPage.
	 */
	public void setTitle(String title) {
		((TextView) topBar.findViewById(R.id.titlebarDescription)).setText(title);
	}

	public int getPageDepth() {
		return pageDepth;
	}

	/**
	 * 0 shows logout and hides back, 1 shows back and hides logout, and any other value, such as
	 * the -1 used for login, hides both.
	 */
	public void hideBackOrLogout(int which) {
		switch (which) {
		case 0:// show logout button
			topBar.findViewById(R.id.top_logout).setVisibility(View.VISIBLE);
			topBar.findViewById(R.id.top_back).setVisibility(View.GONE);
			break;
		case 1:// show back button
			topBar.findViewById(R.id.top_back).setVisibility(View.VISIBLE);
			topBar.findViewById(R.id.top_logout).setVisibility(View.GONE);
			break;
		default:
			topBar.findViewById(R.id.top_logout).setVisibility(View.GONE);
			topBar.findViewById(R.id.top_back).setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Handles a back press from the current depth. With overlayShown true it rebuilds the current
	 * page under the help overlay; otherwise it goes to that page's parent. Returns false for
	 * depth -1 or 1 without an overlay and for 7 without one, and true otherwise, including depths
	 * with no case.
	 */
	public boolean goBack() {
		// Kept so the schedule case can pass the current depth back to showPage.
		int from = pageDepth;
		switch (pageDepth) {
		case -1:// login page
			// From the overlay on the start state this shows the login page at index -1 with
			// neither back nor logout.
			if (overlayShown) {
				showPage(new LoginPage(context), PageAnimation.LEFT_IN, -1);
				setTitle(context.getString(R.string.login));
				showHelp();
				hideBackOrLogout(-1);
				markMenuHidden();
				break;
			} else {
				return false;
			}
		case 1:// status page
			if (!overlayShown) {
				return false;
			}
			statusPage = new HomePage(context);
			showPage(statusPage, PageAnimation.LEFT_IN, 1);
			setTitle(context.getString(R.string.app_title_management_homepage));
			showHelp();
			hideBackOrLogout(0);
			markMenuShown();
			break;
		// Without an overlay, schedule goes back to the More page, re-selecting its menu item.
		case 13:// schedule page
			if (overlayShown) {
				showPage(new SchedulePage(context), PageAnimation.ALPHA,
						from);
				setTitle(context.getString(R.string.tittle_schedule));
				hideBackOrLogout(1);
				markMenuHidden();
				hideHelp();
			} else {
				showPage(new MorePage(context), PageAnimation.ALPHA, 8);
				setTitle(context.getString(R.string.app_management_main_more));
				selectMenuItem(menuLayout.findViewById(R.id.menu_more));
				markMenuShown();
				hideHelp();
				hideBackOrLogout(1);
			}
			break;
		case 2:// analyzer page
			if (overlayShown) {
				analyzerPage = new WifiAnalyzerView(context);
				showPage(analyzerPage, PageAnimation.LEFT_IN, 2);
				setTitle(context.getString(R.string.app_management_analyzer));
				hideBackOrLogout(0);
				showHelp();
				markMenuShown();
			} else {
				// Analyzer, More and notice pages fall back to the status page, re-selecting the
				// status menu item.
				selectMenuItem(menuLayout.findViewById(R.id.menu_status));
				statusPage = new HomePage(context);
				showPage(statusPage, PageAnimation.LEFT_IN, 1);
				showHelp();
				setTitle(context.getString(R.string.app_title_management_homepage));
			}
			break;
		case 3:// admin page
			if (overlayShown) {
				showPage(new AdminPasswordView(context), PageAnimation.LEFT_IN, 3);
				setTitle(context.getString(R.string.app_management_admin_passwd));
				hideBackOrLogout(1);
				showHelp();
				markMenuHidden();
			} else {
				showPage(new MorePage(context), PageAnimation.LEFT_IN, 8);
				setTitle(context.getString(R.string.app_management_main_more));
				hideHelp();
				hideBackOrLogout(1);
				markMenuShown();
			}
			break;
		case 8:// more page
			if (overlayShown) {
				showPage(new MorePage(context), PageAnimation.UP_IN, 8);
				setTitle(context.getString(R.string.app_management_main_more));
				hideBackOrLogout(1);
				hideHelp();
			} else {
				selectMenuItem(menuLayout.findViewById(R.id.menu_status));
				statusPage = new HomePage(context);
				showPage(statusPage, PageAnimation.LEFT_IN, 1);
				showHelp();
				setTitle(context.getString(R.string.app_title_management_homepage));
				hideBackOrLogout(0);
			}
			markMenuShown();
			break;
		case 11:// faq page
			if (overlayShown) {
				showPage(new FaqView(context), PageAnimation.LEFT_IN, 11);
				setTitle(context.getString(R.string.faq));
				hideHelp();
				markMenuHidden();
				hideBackOrLogout(1);
			} else {
				showPage(new MorePage(context), PageAnimation.LEFT_IN, 8);
				setTitle(context.getString(R.string.app_management_main_more));
				hideHelp();
				markMenuShown();
				hideBackOrLogout(1);
			}
			break;
		case 12:// about page
			if (overlayShown) {
				showPage(new AboutView(context), PageAnimation.LEFT_IN, 12);
				setTitle(context.getString(R.string.about));
				hideHelp();
				hideBackOrLogout(1);
				markMenuHidden();
			} else {
				showPage(new MorePage(context), PageAnimation.LEFT_IN, 8);
				setTitle(context.getString(R.string.app_management_main_more));
				hideHelp();
				hideBackOrLogout(1);
				markMenuShown();
			}
			break;
		// Without an overlay there is no break here, so control falls into case 5, whose else
		// branch shows the More page.
		case 4:// family page
			if (overlayShown) {
				familyPage = new SecuritySettingsView(context);
				showPage(familyPage, PageAnimation.LEFT_IN, 4);
				setTitle(context.getString(R.string.family));
				hideBackOrLogout(0);
				showHelp();
				markMenuShown();
				break;
			}
		case 5:// sleep mode page
			if (overlayShown) {
				showPage(new SleepModeView(context), PageAnimation.LEFT_IN, 5);
				setTitle(context.getString(R.string.app_management_sleepingmode));
				hideBackOrLogout(1);
				markMenuHidden();
				hideHelp();
			} else {
				MorePage morePage = new MorePage(context);
				showPage(morePage, PageAnimation.LEFT_IN, 8);
				setTitle(context.getString(R.string.app_management_main_more));
				markMenuShown();
				hideHelp();
				hideBackOrLogout(1);
			}
			break;
		// Without an overlay this sets the shared selected index to 2 and returns false, leaving
		// the page as it is.
		case 7:
			if (!overlayShown) {
				ExtenderMain.sharedState.setSelectedIndex(2);
				return false;
			}
			showPage(new SleepModeView(context), PageAnimation.LEFT_IN, 5);
			setTitle(context.getString(R.string.app_management_sleepingmode));
			hideBackOrLogout(1);
			hideHelp();
			markMenuHidden();
			break;
		case 9:// signal rssi page
			if (overlayShown) {
				showPage(new SignalStrengthView(context), PageAnimation.LEFT_IN, 9);
				setTitle(context.getString(R.string.app_management_analyzer_signalstrength));
				hideHelp();
				markMenuHidden();
				hideBackOrLogout(1);
			} else {
				// A NeighborView is created here and released at once, with no reference kept to
				// it. Its effect depends on code in the page itself.
				analyzerPage = new WifiAnalyzerView(context);
				neighborPage = new NeighborView(context);
				neighborPage.releaseResources();
				showPage(analyzerPage, PageAnimation.LEFT_IN, 2);
				setTitle(context.getString(R.string.app_management_analyzer));
				showHelp();
				markMenuShown();
				hideBackOrLogout(0);
			}
			break;
		case 10:// notice page
			if (overlayShown) {
				showPage(new NoticePage(context), PageAnimation.LEFT_IN, 10);
				setTitle(context.getString(R.string.notice));
				markMenuShown();
				hideBackOrLogout(0);
				hideHelp();
			} else {
				selectMenuItem(menuLayout.findViewById(R.id.menu_status));
				statusPage = new HomePage(context);
				showPage(statusPage, PageAnimation.LEFT_IN, 1);
				showHelp();
				setTitle(context.getString(R.string.app_title_management_homepage));
				markMenuShown();
				hideBackOrLogout(0);
			}
			break;
		// The stored neighbor page is released before a new neighbor or analyzer page takes over,
		// in both branches.
		case 6:// neighbor page
			if (overlayShown) {
				if (neighborPage != null) {
					neighborPage.releaseResources();
				}
				neighborPage = new NeighborView(context);
				showPage(neighborPage, PageAnimation.LEFT_IN, 6);
				setTitle(context.getString(R.string.app_management_analyzer_Neighbor_title));
				hideBackOrLogout(1);
				markMenuHidden();
				hideHelp();
			} else {
				if (neighborPage != null) {
					neighborPage.releaseResources();
				}
				analyzerPage = new WifiAnalyzerView(context);
				showPage(analyzerPage, PageAnimation.LEFT_IN, 2);
				setTitle(context.getString(R.string.app_management_analyzer));
				showHelp();
				hideBackOrLogout(0);
				markMenuShown();
			}
			break;
		// Without an overlay this returns to a freshly built neighbor page at index 6.
		case 14:// nb pop up page
			if (overlayShown) {
				showPage(new WifiResultView(context), PageAnimation.LEFT_IN, 14);
				setTitle(context.getString(R.string.app_management_analyzer));
				markMenuHidden();
				hideBackOrLogout(1);
				hideHelp();
			} else {
				if (neighborPage != null) {
					neighborPage.releaseResources();
				}
				neighborPage = new NeighborView(context);
				showPage(neighborPage, PageAnimation.LEFT_IN, 6);
				setTitle(context.getString(R.string.app_management_analyzer_Neighbor_title));
				markMenuHidden();
				hideBackOrLogout(1);
				hideHelp();
			}
			break;
		// Without an overlay the edit page returns to a new schedule settings page at index 16.
		case 15:// schedule setting page
			if (overlayShown) {
				showPage(new ScheduleEditView(context), PageAnimation.RIGHT_IN,
						15);
				setTitle(context.getString(R.string.scheduling_setting));
				hideBackOrLogout(1);
				hideHelp();
			} else {
				scheduleSettingPage = new ScheduleSettingPage(context);
				showPage(scheduleSettingPage, PageAnimation.LEFT_IN, 16);
				setTitle(context.getString(R.string.scheduling_setting));
				hideBackOrLogout(1);
				hideHelp();
			}
			break;
		case 16:
			if (overlayShown) {// schedule slot page
				scheduleSettingPage = new ScheduleSettingPage(context);
				showPage(scheduleSettingPage, PageAnimation.RIGHT_IN, 16);
				setTitle(context.getString(R.string.scheduling_setting));
				hideBackOrLogout(1);
				hideHelp();
			} else {
				// From settings, a locked state shows the warning and stays; otherwise the stored
				// schedule page is reused or built, refreshed and shown at 13.
				if (!showScheduleWarning()) {
					if (schedulePage == null) {
						schedulePage = new SchedulePage(context);
					}
					schedulePage.refresh();
					showPage(schedulePage, PageAnimation.NONE, 13);
					setTitle(context.getString(R.string.tittle_schedule));
					showHelp();
					hideBackOrLogout(1);
				}
			}
			break;
		default:
			break;
		}
		// Runs after every handled case, including unhandled depths, so the band bar and tabs
		// match whatever pageDepth is now.
		updateMenuState();
		return true;
	}

	public void onResume() {

	}

	/**
	 * Opens the help page for the current depth as an overlay at index 99. It does nothing while a
	 * transition is running or when the overlay is already up.
	 */
	public void showTips() {
		if (busy) {
			return;
		}
		if (overlayShown) {
			return;
		}
		HelpInfoView infoPage = new HelpInfoView(context, pageDepth);
		// RIGHT_IN reaches slideOutLeft in showPage; index 99 keeps pageDepth so the help page can
		// tell which page it is about.
		showPage(infoPage, PageAnimation.RIGHT_IN, 99);
		setTitle(context.getString(R.string.tips));
		hideHelp();
		hideBackOrLogout(1);
		markMenuHidden();
		// The band bar is hidden directly, since updateMenuState is not called on this path.
		hideGhzBar();
	}

	/**
	 * Only sets the flag; the menu actually fades during the next transition's start callback.
	 */
	public void markMenuHidden() {
		menuShown = false;
	}

	public void markMenuShown() {
		menuShown = true;
	}

	public boolean isAnimating() {
		return false;
	}

	/**
	 * Hides the soft keyboard for the container's window; HIDE_NOT_ALWAYS leaves it open if the
	 * user opened it explicitly. Called at the start of every showPage.
	 */
	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(container.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Position 0 sends the local finish broadcast; other positions are ignored.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(@SuppressWarnings("rawtypes") AdapterView adapter, View view, int index, long id) {
			switch (index) {
			case 0:
				context.sendBroadcast(new Intent("action.finish.activity"));
				break;
			default:
				break;

			}
		}
	};
}
