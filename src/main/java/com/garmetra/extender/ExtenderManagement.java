/*
 * Builds a full-screen Activity whose content frame stacks two containers, puts the login page in
 * the upper one, and obtains a MainPageController for itself to drive navigation. Other code
 * reaches the layouts, title bar and band buttons through the getters. A broadcast receiver lets
 * other components close the screen or hide the soft keyboard. It is registered in onCreate and
 * unregistered in onDestroy, where the controller is also reset.
 */
package com.garmetra.extender;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Screen that hosts the login page and the panels driven by MainPageController; back and title-bar buttons
 * are forwarded to that controller.
 */
public class ExtenderManagement extends Activity {

	private int displayWidth;
	private int displayHeight;
	private LinearLayout topLayout;
	private LinearLayout secondLayout;
	private FrameLayout mainLayout;
	private LinearLayout menuLayout;
	private MainPageController controller;
	
    /**
     * Scales dp by the display density, so 10 dp gives 20 px on a screen with density 2.0.
     */
    public static float dpToPx(final float dp, final Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, 
        	context.getResources().getDisplayMetrics());
    }

	/**
	 * Must run after setContentView, because findViewById returns null until the layout with the
	 * title bar is set.
	 */
	private void setTitle() {
		View titleBar=this.findViewById(R.id.titlebar);
		TextView title=(TextView)titleBar.findViewById(R.id.titlebarDescription);
		title.setText(R.string.login);
	}

	public void CancelLogin(View view) {
		this.finish();
	}

	public void MenuButton(View view) {
		this.controller.MenuButton(view);
	}

	public int getDisplayWidth() {
		return this.displayWidth;
	}

	public int getDisplayHeight() {
		return this.displayHeight;
	}

	public FrameLayout getMainLayout() {
		return mainLayout;
	}

	public LinearLayout getTopLayout() {
		return topLayout;
	}

	public LinearLayout getSecondLayout() {
		return secondLayout;
	}

	public View getTitleBar() {
		return this.findViewById(R.id.titlebar);
	}

	public Button getButton5g() {
		return (Button)this.findViewById(R.id.button_5g);
	}

	public Button getButton24g() {
		return (Button)this.findViewById(R.id.button_24g);
	}

	public LinearLayout getMenuLayout() {
		return this.menuLayout;
	}

	/**
	 * Acts on two actions: "action.finish.activity" closes the screen, and "action.close.keybroad"
	 * hides the keyboard only when a view has focus and is attached to a window. Any other action,
	 * including "action.start.iqsetup" registered below, passes both checks with no effect.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.finish.activity"))
				ExtenderManagement.this.finish();
			else if (intent.getAction().equals("action.close.keybroad")) {
				InputMethodManager inputManager = (InputMethodManager)
					ExtenderManagement.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (null != inputManager) {
					View inputFocus = ExtenderManagement.this.getCurrentFocus();
					if ((null != inputFocus) && (null != inputFocus.getWindowToken()))
						inputManager.hideSoftInputFromWindow(inputFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// If goBack returns false, the Activity closes; otherwise the controller has taken care of
		// the press.
		if (!this.controller.goBack())
			this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// These are pixel sizes. The width is applied to the login page and to both stacked
		// containers.
		this.displayWidth = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		this.displayHeight = this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		// isLargeScreen decides between the table layout and the regular one.
		this.setContentView(ExtenderMain.isLargeScreen(this) ? R.layout.extender_management_table : R.layout.extender_management);
		// INVISIBLE hides the menu but keeps its space in the layout, unlike GONE.
		this.findViewById(R.id.menu).setVisibility(View.INVISIBLE);
		this.setTitle();
		this.topLayout = new LinearLayout(this);
		this.secondLayout = new LinearLayout(this);
		ViewGroup.LayoutParams containerParams;
		containerParams = new ViewGroup.LayoutParams(this.displayWidth, ViewGroup.LayoutParams.FILL_PARENT);
		this.topLayout.addView(new LoginPage(this), containerParams);
		this.mainLayout = (FrameLayout)this.findViewById(R.id.management_main_layout);
		FrameLayout.LayoutParams mainParams;
		mainParams = new FrameLayout.LayoutParams(this.displayWidth, ViewGroup.LayoutParams.FILL_PARENT);
		this.menuLayout = (LinearLayout)this.findViewById(R.id.menu);
		// secondLayout is added first so topLayout, which holds the login page, sits on top,
		// because FrameLayout draws later children over earlier ones.
		this.mainLayout.addView(this.secondLayout, mainParams);
		this.mainLayout.addView(this.topLayout, mainParams);
		// The controller is fetched only after every layout field is set, so a getter called
		// during this lookup returns a built view.
		this.controller = MainPageController.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.finish.activity");
		intentFilter.addAction("action.start.iqsetup");
		intentFilter.addAction("action.close.keybroad");
		this.registerReceiver(this.closeReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released on every destruction, a configuration change included, so a recreated screen
		// builds its own controller and registers its own receiver.
		this.controller.reset();
		this.unregisterReceiver(this.closeReceiver);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * The back button takes priority when it is visible. The logout button closes the screen only
	 * while back is hidden, and with neither visible nothing happens. view must contain both ids,
	 * or findViewById returns null.
	 */
	public void titleLeftButton(View view) {
		View topButton = view.findViewById(R.id.top_back);
		if (topButton.getVisibility() == View.VISIBLE) {
			this.controller.goBack();
			return;
		}
		topButton = view.findViewById(R.id.top_logout);
		if (topButton.getVisibility() == View.VISIBLE)
			this.finish();
	}

	public void titleRightButton(View view) {
		this.controller.showTips();
	}

}
