/*
 * Shows a summary of the extender's wireless settings for the band that the current Wi-Fi mode
 * selects: network name, guest visibility, connection state and whether any schedule slots exist.
 * The constructor inflates a large-screen or a regular layout and fills it once. refresh() fills
 * it again from ExtenderMain.sharedState and ExtenderConfig and then redraws. When a schedule
 * exists, a link opens the schedule page through MainPageController.
 */
package com.garmetra.extender;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmetra.extender.schedule.TimeSlot;

import java.util.ArrayList;

public class HomePage extends BasePageView {
	public HomePage(Context context)
	{
		super(context);

		if(ExtenderMain.isLargeScreen(getContext())){
 			LayoutInflater.from(context).inflate(
 					R.layout.extender_management_mainpage_table, this,
					true);
		}else{
			LayoutInflater.from(context).inflate(
					R.layout.extender_management_mainpage, this,
					true);
		}
		
		updateContent();
	}
	
	private void updateContent(){
		String ssid = "";
		ArrayList<TimeSlot> schedule;
		boolean guestSsidEnablity;
		// Stays true unless the model-name and link checks below, or the secondary branch, replace
		// it.
		boolean connectEnabled = true;
		
		// an even selection shows the primary band, an odd one the secondary band
		int select = ExtenderConfig.updateWifiMode()%2;
		// Java's remainder keeps the sign, so a negative odd mode gives -1 and also takes the
		// secondary branch.
		if (select == 0) {
			// With the bands swapped on model index 3 or 4 the name comes from getSettings5g(),
			// while schedule and visibility below still come from getSettings().
			ssid = (ExtenderConfig.isBandSwapped() && (ExtenderConfig.getModelIndex()==3 || ExtenderConfig.getModelIndex()==4))?ExtenderMain.sharedState.getSettings5g().getName() : ExtenderMain.sharedState.getSettings().getName();
			schedule = ExtenderMain.sharedState.getSettings().getSlots();
			guestSsidEnablity = ExtenderMain.sharedState.getSettings().isVisible();
			// Only these two model names with a nonzero linkStatus take the state from the repeat
			// flag; all other primary-band cases keep true.
			if ((ExtenderConfig.getModelName().equalsIgnoreCase("EW7438AC")) || (ExtenderConfig.getModelName().equalsIgnoreCase("EW7478AC"))) {
				if (ExtenderConfig.linkStatus != 0){
					connectEnabled = ExtenderMain.sharedState.getSettings().isRepeat();
				}
			}
		}
		else {
			ssid = (ExtenderConfig.isBandSwapped() && (ExtenderConfig.getModelIndex()==3 || ExtenderConfig.getModelIndex()==4))? ExtenderMain.sharedState.getSettings().getName() :ExtenderMain.sharedState.getSettings5g().getName();
			schedule = ExtenderMain.sharedState.getSettings5g().getSlots();
			guestSsidEnablity = ExtenderMain.sharedState.getSettings5g().isVisible();
			connectEnabled = ExtenderMain.sharedState.getSettings5g().isRepeat();
		}
		ExtenderConfig.log("Home _ssid:"+ssid+"Status = "+connectEnabled);
		
		if(ssid != null){
			((TextView) this.findViewById(R.id.ssid_24g)).setText(ssid);
		}
		
		boolean schedulingStatus = false;
		// Even a single slot counts as scheduling on; a null list counts as off.
		if(schedule != null && schedule.size() >= 1){
			schedulingStatus = true;
		}

		String on = this.getResources().getString(R.string.on);
		String off = this.getResources().getString(R.string.off);
		String enable = this.getResources().getString(R.string.app_management_main_connect);
		String disable = this.getResources().getString(R.string.app_management_main_disable);

		((TextView)this.findViewById(R.id.guest_enable)).setText(guestSsidEnablity ? on : off);
		((TextView)this.findViewById(R.id.connect_state)).setText(connectEnabled ? enable : disable);
		((TextView)this.findViewById(R.id.scheduling_enable)).setText(schedulingStatus ? on : off);
		// Hidden first so that a refresh after the schedule was emptied hides the link again; the
		// listener stays attached but gets no touches while invisible.
		this.findViewById(R.id.into_schedule).setVisibility(View.INVISIBLE);
		if(schedulingStatus){
			this.findViewById(R.id.into_schedule).setVisibility(View.VISIBLE);
			this.findViewById(R.id.into_schedule).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// If no controller exists the tap does nothing.
					MainPageController controller = MainPageController.getInstance(null);
					if(controller != null){
						controller.navigateTo(null, null, 13, HomePage.this.getResources().getString(R.string.tittle_schedule));
					}
				}
			});
		}
	}

	
	public void refresh()
	{
		ExtenderConfig.log("updateView Home");
		updateContent();
		
		invalidate();
	}
}
