/*
 * Runs a full-screen schedule activity: onCreate measures the display, inflates a large-screen or
 * regular layout, overlays two empty linear layouts on the absolute layout, and gets the
 * SchedulePager for this activity. Back presses and the left title button ask the pager first and
 * close the activity only when handleBack() returns false. A broadcast with the finish action also
 * closes it, and onDestroy resets the pager.
 */
package com.garmetra.extender.obj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garmetra.extender.ExtenderMain;
import com.garmetra.extender.R;

public class ExtenderSchedule extends Activity {

	private LinearLayout leftLayout;
	private LinearLayout rightLayout;
	private AbsoluteLayout mainLayout;

	private int screenWidth;
	private int screenHeight;
	private SchedulePager controller;

	private void initLayout() {
		if (ExtenderMain.isLargeScreen(ExtenderSchedule.this))
			setContentView(R.layout.schedule_table);
		else
			setContentView(R.layout.schedule);
		leftLayout = new LinearLayout(ExtenderSchedule.this);
		rightLayout = new LinearLayout(ExtenderSchedule.this);
		mainLayout = (AbsoluteLayout) findViewById(R.id.management_main_layout);

		// Both layouts share these params, screen width by full parent height at (0,0), so they
		// overlap; screenWidth must be measured before initLayout runs or the width is 0.
		AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(
				screenWidth, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
		mainLayout.addView(rightLayout, param);
		// Added second, so leftLayout is drawn on top of rightLayout.
		mainLayout.addView(leftLayout, param);
	}

	public void CancelLogin(View v) {
		finish();
	}

	public AbsoluteLayout getMainLayout() {
		return mainLayout;
	}
	
	public Button getButton5g(){
		return (Button)findViewById(R.id.button_5g);
	}

	public Button getButton24g(){
		return (Button)findViewById(R.id.button_24g);
	}

	public LinearLayout getLeftLayout() {
		return leftLayout;
	}

	public LinearLayout getRightLayout() {
		return rightLayout;
	}

	public View getTitleBar(){
		return findViewById(R.id.titlebar);
	}
	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	private BroadcastReceiver finishReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("action.finish.activity"))
				finish();
		}
	};

	@Override
	public void onBackPressed() {
		// true means the pager consumed the back press; false ends the activity.
		if (!controller.handleBack())
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
		initLayout();
		// Requested after initLayout, so the layouts and screen size the getters return are
		// already set when the pager is obtained.
		controller = SchedulePager.getInstance(ExtenderSchedule.this);
		IntentFilter filter=new IntentFilter();
		filter.addAction("action.finish.activity");
		// Unregistered in onDestroy; keep the two paired, since unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		registerReceiver(finishReceiver, filter);

	}
	
	
	@Override
	protected void onDestroy() {
		controller.reset();
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
	


	@Override
	protected void onResume() {
		super.onResume();
		
	}



	public void titleLeftButton(View view) {
		if(!controller.handleBack())
			finish();
	}
	
	public void titleRightButton(View view) {
		controller.showTips();
	}


}
