/*
 * Drives the schedule screen as one shared pager that swaps page views between two panels and
 * keeps the title bar in step. showPage puts the new page in the hidden panel, lays that panel
 * over the container at the origin and animates both, moving the old panel off screen and emptying
 * it when its animation ends. The static pageId records the page shown and inSubPage marks the
 * tips page over it, so handleBack knows which page to rebuild. After each move the title,
 * right-hand controls, top button and ghz_bar are set again, and reset clears the static state for
 * a fresh instance.
 */
package com.garmetra.extender.obj;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.extender.BasePageView;
import com.garmetra.extender.ExtenderConfig;
import com.garmetra.extender.ExtenderMain;
import com.garmetra.extender.HelpInfoView;
import com.garmetra.extender.R;

public class SchedulePager {

    // 13: schedule overview, 1: schedule settings, 2: schedule editor; 99 marks the tips page
    private static int pageId = 13;
    private Context context;
    private View rootView;
    private Button leftButton,rightButton;
    /**
     * Screen size from the activity: the width sizes each page and is the horizontal slide
     * distance, and the height is the vertical one.
     */
    private int slideWidth,slideHeight;
    /**
     * The panels alternate: one holds the visible page while the other is emptied and reused for
     * the next.
     */
    private LinearLayout firstPanel,secondPanel;
    private AbsoluteLayout container;
    /**
     * True while the tips page (id 99) is shown; pageId then still names the page beneath it.
     */
    private boolean inSubPage = false;
    /**
     * Set by showPage before animating and cleared by the first animation listener to finish; only
     * showTips reads it.
     */
    private boolean animating = false;

    private static SchedulePager instance;
    /**
     * Static like pageId so it lasts until reset: 0 means firstPanel holds the visible page or
     * nothing is shown yet, and 1 means secondPanel does.
     */
    private static int activeSlot = 0;
    /**
     * The overview page, which tab clicks refresh while pageId is 13.
     */
    private SchedulePage currentPage;
    private ScheduleSettingPage secondaryPage;

    /**
     * Both tab listeners store a wifi mode (0 here, 1 on the right), recolor the tabs and refresh
     * the overview. pageId stays 13 while tips cover the overview, so the covered overview is
     * refreshed too.
     */
    private View.OnClickListener leftTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ExtenderConfig.setWifiMode(0);
            updateTabColors();
            if (pageId == 13) {
                if (currentPage != null) {
                    currentPage.refresh();
                }
            }
        }
    };

    private View.OnClickListener rightTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ExtenderConfig.setWifiMode(1);
            updateTabColors();
            if (pageId == 13) {
                if (currentPage != null) {
                    currentPage.refresh();
                }
            }
        }
    };

    /**
     * Views and screen size are taken from the activity before initViews, which already lays out
     * and animates the first page; the tab listeners are attached last.
     */
    private SchedulePager(ExtenderSchedule activity) {
        context = activity;
        rootView = activity.getTitleBar();
        firstPanel = activity.getLeftLayout();
        secondPanel = activity.getRightLayout();
        container = activity.getMainLayout();
        rightButton = activity.getButton5g();
        leftButton = activity.getButton24g();

        slideWidth = activity.getScreenWidth();
        slideHeight = activity.getScreenHeight();

        initViews();

        leftButton.setOnClickListener(leftTabListener);
        rightButton.setOnClickListener(rightTabListener);
    }

    /**
     * Double-checked creation under the class lock. The activity is used only by the first call,
     * so later calls return the existing pager, even for another activity, until reset clears it.
     */
    public static SchedulePager getInstance(ExtenderSchedule activity) {
        if (instance == null) {
            synchronized (SchedulePager.class) {
                if (instance == null) {
                    instance = new SchedulePager(activity);
                }
            }
        }
        return instance;
    }

    /**
     * Shows a new overview as page 13 and sets the title bar to match.
     */
    private void initViews() {
        currentPage = new SchedulePage(context);
        showPage(currentPage, BasePageView.PageAnimation.UP_IN, 13);
        setTitle(context.getString(R.string.tittle_schedule));
        showRightControls();
        showTopButton(1);
        refreshState();
    }

    private void hideRightControls() {
        ((ImageView) rootView.findViewById(R.id.top_help)).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.titleRightButton).setEnabled(false);
    }

    private void showRightControls() {
        ((ImageView) rootView.findViewById(R.id.top_help)).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.titleRightButton).setEnabled(true);
    }

    private void finishAnimation() {
        animating = false;
    }

    private void beginAnimation() {
        animating = true;
    }

    /**
     * Returns true after showing the schedule_warn dialog when ExtenderMain.sharedState reports
     * locked, so handleBack stays on the settings page.
     */
    private boolean showUnsavedWarning() {
        if (ExtenderMain.sharedState.isLocked()) {
            new widget.MessageDialog(context, context.getString(R.string.schedule_warn)).show();
            return true;
        }
        return false;
    }

    /**
     * Follows the parity of ExtenderConfig.updateWifiMode(): an odd value such as 1 makes the
     * right tab white and the left dark gray; an even value does the reverse.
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

    // The band bar is only shown on the schedule overview for models 3 and 4
    private void refreshState() {
        // Tab colors are refreshed only on the branches that hide the bar; showing it leaves the
        // colors as they were.
        if (SchedulePager.pageId == 13) {
            if ((ExtenderConfig.getModelIndex() != 3) && (ExtenderConfig.getModelIndex() != 4)) {
                hideGhzBar();
                updateTabColors();
            } else {
                showGhzBar();
            }
        } else {
            hideGhzBar();
            updateTabColors();
        }
    }

    /**
     * Slides the bar up by its own height while fading it out over 300 ms, then clears the
     * finished animation and sets the bar GONE so it takes no layout space.
     */
    private void hideGhzBar() {
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation ta = new TranslateAnimation(0.0f, 0.0f, 0.0f, -rootView.findViewById(R.id.ghz_bar).getHeight());
        set.setDuration(300);
        set.addAnimation(ta);
        set.addAnimation(aa);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.findViewById(R.id.ghz_bar).clearAnimation();
                rootView.findViewById(R.id.ghz_bar).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootView.findViewById(R.id.ghz_bar).startAnimation(set);
    }

    /**
     * Reverses hideGhzBar: the bar becomes visible when the animation starts, so it can be seen
     * sliding down from above and fading in.
     */
    private void showGhzBar() {
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation ta = new TranslateAnimation(0.0f, 0.0f, -rootView.findViewById(R.id.ghz_bar).getHeight(), 0.0f);
        set.setDuration(300);
        set.addAnimation(ta);
        set.addAnimation(aa);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rootView.findViewById(R.id.ghz_bar).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.findViewById(R.id.ghz_bar).clearAnimation();
                rootView.findViewById(R.id.ghz_bar).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootView.findViewById(R.id.ghz_bar).startAnimation(set);
    }

    /**
     * Clears only the static state; the views keep what they show, and the next getInstance builds
     * a new pager that runs initViews again.
     */
    public void reset() {
        instance = null;
        activeSlot = 0;
        pageId = 13;
    }

    /**
     * 0 shows the logout button and 1 the back button, and the other one is set GONE; any other
     * value hides both. Every call in this class passes 1.
     */
    public void showTopButton(int layoutMode) {
        View goneButton;
        switch (layoutMode) {
            case 0:
                rootView.findViewById(R.id.top_logout).setVisibility(View.VISIBLE);
                goneButton = rootView.findViewById(R.id.top_back);
                break;
            case 1:
                rootView.findViewById(R.id.top_back).setVisibility(View.VISIBLE);
                goneButton = rootView.findViewById(R.id.top_logout);
                break;
            default:
                rootView.findViewById(R.id.top_logout).setVisibility(View.GONE);
                goneButton = rootView.findViewById(R.id.top_back);
                break;
        }
        goneButton.setVisibility(View.GONE);
    }

    /**
     * The old panel slides down by slideHeight over 300 ms while fading out over 500 ms, and the
     * new panel fades in over 500 ms in place.
     */
    private void animateUpIn(final LinearLayout exitView, final LinearLayout enterView) {
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(500);
        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int toTop = 0;

                int w = enterView.getWidth();
                int h = enterView.getHeight();

                enterView.clearAnimation();
                enterView.layout(0, toTop, 0 + w, toTop + h);
                // Whichever of the two listeners ends first clears animating.
                finishAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        TranslateAnimation ta = new TranslateAnimation(0.0f, 0.0f, 0.0f, slideHeight);
        ta.setDuration(300);

        AlphaAnimation aa2 = new AlphaAnimation(1.0f, 0.0f);
        aa2.setDuration(500);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(ta);
        set.addAnimation(aa2);

        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The old panel is parked one screen height above the origin, not below where it
                // slid to, and is then emptied.
                int toTop = -slideHeight;

                int w = exitView.getWidth();
                int h = exitView.getHeight();

                exitView.clearAnimation();
                exitView.layout(0, toTop, 0 + w, toTop + h);
                exitView.removeAllViewsInLayout();
                finishAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        exitView.startAnimation(set);
        enterView.startAnimation(aa);
    }

    /**
     * Horizontal swap for forward moves: the old panel slides left by slideWidth and the new one
     * enters from the right, both fading over 700 ms. At the end the new panel sits at x 0, and
     * the old one is parked at x slideWidth, past the right edge, and emptied.
     */
    public void animateRightIn(final LinearLayout exitView, final LinearLayout enterView) {
        TranslateAnimation ta = new TranslateAnimation(0.0f, -slideWidth, 0.0f, 0.0f);
        ta.setDuration(700);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        AnimationSet set = new AnimationSet(true);
        aa.setDuration(700);
        set.addAnimation(ta);
        set.addAnimation(aa);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int toLeft = slideWidth;
                int top = exitView.getTop();

                int w = exitView.getWidth();
                int h = exitView.getHeight();

                exitView.clearAnimation();
                // The animation only moved the drawing, so layout moves the panel itself to where
                // it must stay.
                exitView.layout(0 + toLeft, top, w + toLeft, h + top);
                exitView.removeAllViewsInLayout();

                finishAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        TranslateAnimation ta2 = new TranslateAnimation(slideWidth, 0.0f, 0.0f, 0.0f);
        ta2.setDuration(700);
        AlphaAnimation aa2 = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet set2 = new AnimationSet(true);
        aa2.setDuration(700);
        set2.addAnimation(ta2);
        set2.addAnimation(aa2);
        set2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int top = enterView.getTop();
                int w = enterView.getWidth();
                int h = enterView.getHeight();
                enterView.clearAnimation();
                enterView.layout(0, top, w, h + top);
                finishAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        enterView.startAnimation(set2);
        exitView.startAnimation(set);
    }

    /**
     * Mirror of animateRightIn for backward moves: the old panel slides right and the new one
     * enters from the left. At the end the old panel is again parked at x slideWidth and emptied.
     */
    private void animateLeftIn(final LinearLayout exitView, final LinearLayout enterView) {
        TranslateAnimation ta = new TranslateAnimation(0.0f, slideWidth, 0.0f, 0.0f);
        ta.setDuration(700);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        AnimationSet set = new AnimationSet(true);
        aa.setDuration(700);
        set.addAnimation(ta);
        set.addAnimation(aa);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int toRight = slideWidth;
                int top = exitView.getTop();

                int w = exitView.getWidth();
                int h = exitView.getHeight();

                exitView.clearAnimation();
                exitView.layout(0 + toRight, top, w + toRight, h + top);
                exitView.removeAllViewsInLayout();

                finishAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        TranslateAnimation ta2 = new TranslateAnimation(-slideWidth, 0.0f, 0.0f, 0.0f);
        ta2.setDuration(700);
        AlphaAnimation aa2 = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet set2 = new AnimationSet(true);
        aa2.setDuration(700);
        set2.addAnimation(ta2);
        set2.addAnimation(aa2);
        set2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int top = enterView.getTop();
                int w = enterView.getWidth();
                int h = enterView.getHeight();
                enterView.clearAnimation();
                enterView.layout(0, top, w, h + top);
                finishAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        enterView.startAnimation(set2);
        exitView.startAnimation(set);
    }

    /**
     * The id becomes pageId unless it is 99, which marks the tips page and keeps the page beneath
     * as pageId. The page goes into the panel not showing: with activeSlot 0 it fills secondPanel,
     * firstPanel animates out, and activeSlot becomes 1.
     */
    public void showPage(LinearLayout page, BasePageView.PageAnimation type, int id) {
        LinearLayout exitView;
        LinearLayout enterView;

        if (id == 99) {
            this.inSubPage = true;
        } else {
            this.inSubPage = false;
            SchedulePager.pageId = id;
        }

        if (activeSlot == 0) {
            exitView = firstPanel;
            enterView = secondPanel;
            SchedulePager.activeSlot = 1;
        } else {
            exitView = secondPanel;
            enterView = firstPanel;
            SchedulePager.activeSlot = 0;
        }

        // Emptying the entering panel first means it only ever holds the new page, which gets the
        // full slide width.
        enterView.removeAllViewsInLayout();
        enterView.addView(page, new ViewGroup.LayoutParams(slideWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(slideWidth, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        // Removing and re-adding places the panel at (0, 0) as the container's last child, so it
        // is drawn above the outgoing panel.
        container.removeView(enterView);
        container.addView(enterView, lp);

        beginAnimation();
        // Any type other than LEFT_IN or UP_IN uses the right-in slide.
        switch (type) {
            case LEFT_IN:
                animateLeftIn(exitView, enterView);
                break;
            case UP_IN:
                animateUpIn(exitView, enterView);
                break;
            case RIGHT_IN:
            default:
                animateRightIn(exitView, enterView);
                break;
        }
    }

    public void setTitle(String title) {
        TextView tv = (TextView) rootView.findViewById(R.id.titlebarDescription);
        tv.setText(title);
    }

    /**
     * Returns true when the back press is handled here; it returns false only on the overview with
     * no tips shown. Leaving the tips page rebuilds the page beneath as a new instance, not the
     * old view.
     */
    public boolean handleBack() {
        switch (SchedulePager.pageId) {
            case 1:
                if (inSubPage) {
                    secondaryPage = new ScheduleSettingPage(context);
                    showPage(secondaryPage, BasePageView.PageAnimation.RIGHT_IN, 1);
                    setTitle(context.getString(R.string.scheduling_setting));
                    hideRightControls();
                    showTopButton(1);
                    refreshState();
                    return true;
                }
                // On the settings page a locked shared state keeps the user there with a warning;
                // otherwise back returns to a new overview.
                if (showUnsavedWarning()) {
                    refreshState();
                    return true;
                }
                currentPage = new SchedulePage(context);
                showPage(currentPage, BasePageView.PageAnimation.UP_IN, 13);
                setTitle(context.getString(R.string.tittle_schedule));
                showRightControls();
                showTopButton(1);
                refreshState();
                return true;
            case 2:
                // From the editor, back leaves the tips for a new editor; otherwise the settings
                // page slides in from the left.
                if (inSubPage) {
                    showPage(new ScheduleEditView(context), BasePageView.PageAnimation.RIGHT_IN, 2);
                    setTitle(context.getString(R.string.scheduling_setting));
                    hideRightControls();
                    showTopButton(1);
                    refreshState();
                } else {
                    secondaryPage = new ScheduleSettingPage(context);
                    showPage(secondaryPage, BasePageView.PageAnimation.LEFT_IN, 1);
                    setTitle(context.getString(R.string.scheduling_setting));
                    hideRightControls();
                    showTopButton(1);
                    refreshState();
                }
                return true;
            case 13:
                if (inSubPage) {
                    currentPage = new SchedulePage(context);
                    showPage(currentPage, BasePageView.PageAnimation.UP_IN, 13);
                    setTitle(context.getString(R.string.tittle_schedule));
                    showRightControls();
                    showTopButton(1);
                    refreshState();
                    return true;
                }
                return false;
            // Any other pageId stays put and only refreshes the bar and tabs.
            default:
                refreshState();
                return true;
        }
    }

    /**
     * Ignored while an animation runs or tips are already shown, so a second tips page is never
     * pushed over the first. HelpInfoView gets the current pageId, and id 99 leaves pageId
     * unchanged for handleBack.
     */
    public void showTips() {
        if (animating) {
            return;
        }
        if (inSubPage) {
            return;
        }
        showPage(new HelpInfoView(context, pageId), BasePageView.PageAnimation.RIGHT_IN, 99);
        setTitle(context.getString(R.string.tips));
        hideRightControls();
        showTopButton(1);
    }
}
