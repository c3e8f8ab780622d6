/*
 * Builds a help overlay whose content depends on helpType. Type 0 shows the home help with its own
 * title bar and a home button. Any other type hides the title bar and the home explanation and
 * shows the management text chosen in applyHelpType. onLayout records the bounds of the
 * home_explain view after each layout pass.
 */
package com.garmetra.extender;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpInfoView extends LinearLayout {
	private int helpType;
	private int leftEdge;
	private int topEdge;
	private int rightEdge;
	private int bottomEdge;
	
	/**
	 * The up_out animation is attached before the layout is inflated.
	 */
	public HelpInfoView(Context context, int helpType) {
		super(context);
		
		setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up_out));
		if (ExtenderMain.isLargeScreen(getContext())) 
			LayoutInflater.from(context).inflate(R.layout.extender_helpinfo_table, this, true);
		else
			LayoutInflater.from(context).inflate(R.layout.extender_helpinfo, this, true);
		
		this.helpType = helpType;
		if(helpType == 0)
			showHomeHelp();
		else
			applyHelpType();
	}
	
	private void applyHelpType(){
		findViewById(R.id.titlebar).setVisibility(View.GONE);
		findViewById(R.id.main_layout_explain).setVisibility(View.GONE);
		findViewById(R.id.management_layout_explain).setVisibility(View.VISIBLE);
		// Only -1, 1, 2, 3, 4 and 13 set text; any other value leaves help_management_txt1 as the
		// layout defines it. Type 13 also reveals schedule_layout, and type 4 joins three guest
		// strings with newlines.
		switch(helpType){
			case -1:
				((TextView) findViewById(R.id.help_management_txt1)).setText(R.string.help_login);
				break;
			case 2:
				((TextView) findViewById(R.id.help_management_txt1)).setText(R.string.help_wifi);
				break;
			case 3:
				((TextView) findViewById(R.id.help_management_txt1)).setText(R.string.help_admin);
				break;
			case 13:
				((TextView) findViewById(R.id.help_management_txt1)).setText(R.string.help_schedule);
				findViewById(R.id.schedule_layout).setVisibility(View.VISIBLE);
				
				break;
			case 1:
				((TextView) findViewById(R.id.help_management_txt1)).setText(R.string.help_home);
				break;
			case 4:
				((TextView) findViewById(R.id.help_management_txt1)).setText(getResources().getString(R.string.help_guest1)
						+ "\n"+ getResources().getString(R.string.help_guest2) + "\n" 
						+ getResources().getString(R.string.help_guest3));
				break;
		}
	}
	
	/**
	 * Hides the help and logout buttons, titles the bar with the tips string, and turns the back
	 * button into a home button.
	 */
	private void showHomeHelp(){
		findViewById(R.id.titlebar).findViewById(R.id.top_help).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.titlebar).findViewById(R.id.titlebarDescription)).setText(R.string.tips);
		findViewById(R.id.top_back).setVisibility(View.VISIBLE);
		findViewById(R.id.top_logout).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.top_back)).setImageResource(R.drawable.home_button);
		findViewById(R.id.management_layout_explain).setVisibility(View.GONE);
	}
	
	/**
	 * Casts the horizontal scale to int, so 1.5 yields 1; on SDK level 10 or lower getScaleX is
	 * not called and 1 is returned.
	 */
	public int getScaleSize(){
		if(Build.VERSION.SDK_INT > 10){
			return (int)getScaleX();
		}else
			return 1;
	}
	
	/**
	 * Runs after the children are placed, so the stored edges are the home_explain view's position
	 * inside its parent for this layout.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		View view = findViewById(R.id.home_explain);
		leftEdge = view.getLeft();
		rightEdge = view.getRight();
		topEdge = view.getTop();
		bottomEdge = view.getBottom();
	}
}
