/*
 * Inflates a large-screen or regular layout, then shows one band's strength from
 * ExtenderMain.sharedState as stars on one of two rating bars and as a text level.
 */
package com.garmetra.extender;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Shows a one-to-five star rating and a text label for the signal level of the band picked by
 * ExtenderConfig.updateWifiMode().
 */
public class SignalStrengthView extends BasePageView{

	public SignalStrengthView(Context context) {
		super(context);
		if(ExtenderMain.isLargeScreen(getContext()))
			LayoutInflater.from(context).inflate(R.layout.extender_management_wifi_analyzer_signalstre_table, this, true);
		else
			LayoutInflater.from(context).inflate(R.layout.extender_management_wifi_analyzer_signalstre, this, true);
		// updateSignal is private and called only here, after inflation because it looks views up
		// in the layout, so the display is set once per view.
		updateSignal();
	}
	
	private final int goodThreshold=80;
	private final int normalThreshold=60;
	private final int weakThreshold=40;

	private void updateSignal(){		
		int signalLevel=0;
		RatingBar rb=null;
		TextView level=(TextView)findViewById(R.id.level_str);
		int resourceId=R.string.good;
		// An even mode reads getSettings() into ratingBar1 and an odd mode reads getSettings5g()
		// into ratingBar2; the other bar is hidden and the chosen one is made visible below.
		if(ExtenderConfig.updateWifiMode()%2==0){
			signalLevel=ExtenderMain.sharedState.getSettings().getStrength();
			rb=((RatingBar)findViewById(R.id.ratingBar1));
			findViewById(R.id.ratingBar2).setVisibility(View.INVISIBLE);
		}else{
			signalLevel=ExtenderMain.sharedState.getSettings5g().getStrength();
			rb=((RatingBar)findViewById(R.id.ratingBar2));
			findViewById(R.id.ratingBar1).setVisibility(View.INVISIBLE);
		}
		rb.setVisibility(View.VISIBLE);
		// Bounds are strict: 81 gives five stars, exactly 80 gives three, 41 gives two, and 40 or
		// less gives one.
		if(signalLevel>goodThreshold){
			rb.setNumStars(5);
			resourceId=R.string.good;
		}else if(signalLevel>normalThreshold){
			rb.setNumStars(3);
			resourceId=R.string.Normal;
		}else if(signalLevel>weakThreshold){
			rb.setNumStars(2);
			resourceId=R.string.weak;
		}else{
			rb.setNumStars(1);
			resourceId=R.string.poor;
		}
		level.setText(resourceId);
	}

}
