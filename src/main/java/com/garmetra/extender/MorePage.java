/*
 * Shows the "more" menu in a large-screen or regular layout and hides the sleep entry on firmware
 * too old for it.
 */
package com.garmetra.extender;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class MorePage extends BasePageView
{
	public MorePage(Context context)
	{
		super(context);

		if(ExtenderMain.isLargeScreen(getContext())){
			LayoutInflater.from(context).inflate(
					R.layout.extender_management_more_table, this, true);
		}else{
			LayoutInflater.from(context).inflate(
					R.layout.extender_management_more, this, true);
		}
		
		updateSleepVisibility();
	}
	
	private void updateSleepVisibility(){
		View sleep = this.findViewById(R.id.sleep);
		// Model 1 below firmware 1.19 or model 2 below 1.08 hides it; model 1 at 1.18 hides it and
		// at 1.19 shows it.
		if((ExtenderConfig.getModelIndex() == 1 && ExtenderConfig.getFirmwareVersion()<1.19) ||
		(ExtenderConfig.getModelIndex() == 2 && ExtenderConfig.getFirmwareVersion()<1.08)){
			sleep.setVisibility(View.GONE);
		}else{
			sleep.setVisibility(View.VISIBLE);
		}
	}
}
