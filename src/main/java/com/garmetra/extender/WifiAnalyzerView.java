/*
 * Shows a summary page for the Wi-Fi band that ExtenderConfig.updateWifiMode currently selects,
 * where an odd value means 5GHz and an even value means 2.4GHz. setupViews reads that band's
 * settings object from ExtenderMain.sharedState and fills the signal image, channel, strength and
 * band labels from it. It also caches the SSID and enabled flag for the touch listeners. The two
 * menu-button listeners turn a short tap into a push of the signal-strength page or the neighbour
 * page. For the two model names listed in the listeners, a page opens only when the band is
 * enabled; otherwise a dialog reports the band as disabled. refresh reruns setupViews so the
 * labels follow later changes to the shared settings.
 */
package com.garmetra.extender;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garmetra.extender.obj.ScheduleData;
import widget.MessageDialog;

public class WifiAnalyzerView extends BasePageView {

	/**
	 * Name from the selected band's settings object, stored by setupViews and used only to build
	 * the disabled-band dialog text.
	 */
	private String ssid;
	/**
	 * Read by both listeners at tap time, so it reflects the band as of the last setupViews call,
	 * not the current state.
	 */
	private boolean bandEnabled;

	private LinearLayout button1Layout;
	private LinearLayout button2Layout;

	/**
	 * Position of the last ACTION_DOWN on either button. Both listeners write and read these same
	 * fields, so each ACTION_UP is compared with whichever down came last.
	 */
	private float touchDownX, touchDownY;

	public WifiAnalyzerView(Context context) {
		super(context);

		// Both layouts are expected to contain the ids that setupViews looks up, so a missing id
		// in either one fails only on that screen size.
		if (ExtenderMain.isLargeScreen(getContext())) {
			LayoutInflater.from(context).inflate(
					R.layout.extender_management_wifi_analyzer_table,
					this, true);
		} else {
            LayoutInflater.from(context).inflate(
                    R.layout.extender_management_wifi_analyzer,
                    this, true);
        }
		// Runs after inflation because every lookup in setupViews needs the inflated children.
		setupViews();
	}

	/**
	 * Can run many times through refresh; each run reattaches the same listener objects and
	 * rereads the band, so nothing accumulates.
	 */
	private void setupViews() {
		button1Layout = ((LinearLayout) this.findViewById(R.id.menubutton)
				.findViewById(R.id.button1));
		button2Layout = ((LinearLayout) this.findViewById(R.id.menubutton)
				.findViewById(R.id.button2));

		button1Layout.setOnTouchListener(button1Listener);
		button2Layout.setOnTouchListener(button2Listener);

		ImageView imgView = (ImageView) findViewById(R.id.signal_img);
		String ghz;
		String channel;
		int strength;
		ScheduleData schedData;
		// The band is chosen by parity. For example, a mode of 3 gives 3 % 2 = 1, which selects
		// 5GHz, and a mode of 2 selects 2.4GHz.
		if (ExtenderConfig.updateWifiMode() % 2 != 0) {
			// 5GHz
			channel = ExtenderMain.sharedState.getSettings5g().getChannel();
			strength = ExtenderMain.sharedState.getSettings5g().getStrength();

			imgView.setImageResource(R.drawable.signa_5);
			ghz = getResources().getString(R.string.ghz5);
			// bandEnabled holds the enabled flag of whichever band is selected.
			bandEnabled = ExtenderMain.sharedState.getSettings5g().isEnabled();
			schedData = ExtenderMain.sharedState.getSettings5g();
		} else {
			// 2.4GHz
			channel = ExtenderMain.sharedState.getSettings().getChannel();
			strength = ExtenderMain.sharedState.getSettings().getStrength();

			imgView.setImageResource(R.drawable.signa_24);
			ghz = getResources().getString(R.string.ghz24);
			bandEnabled = ExtenderMain.sharedState.getSettings().isEnabled();
			schedData = ExtenderMain.sharedState.getSettings();
		}
		// schedData is the same settings object the channel and strength came from, so the SSID
		// always matches the labels shown.
		ssid = schedData.getName();
		String channelPrefix = getResources().getString(
				R.string.app_management_analyzer_channel);
		// A null channel leaves the label without a number, not with another band's.
		if (null != channel) {
			final TextView channelView = (TextView) findViewById(R.id.channel);
			channelView.setText(channelPrefix + channel);
		} else
			((TextView) findViewById(R.id.channel)).setText(channelPrefix);

		String strengthPrefix = getResources().getString(
				R.string.app_management_analyzer_strength);
		final TextView strengthView = (TextView) findViewById(R.id.strength);
		// Strength is shown as a percentage, so a strength of 70 becomes the prefix followed by
		// "70%".
		strengthView.setText(strengthPrefix + strength + "%");

		final TextView ghz_TextView = (TextView) findViewById(R.id.ghz);
		ghz_TextView.setText(ghz);
	}

	/**
	 * Rebuilds the labels from the current shared state and then asks for a redraw.
	 */
	public void refresh() {
		setupViews();
		this.invalidate();
	}

	private OnTouchListener button1Listener = new OnTouchListener() {

		/****
		 * Turns the button text gray while pressed, restores it on release
		 * and then opens the signal strength page.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			// While a page animates, touches are swallowed without changing colour
			// or opening a page.
			if (isAnimating()) {
				return true;
			}

			// The down position is saved here so that ACTION_UP can tell a tap from a drag.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownX = event.getX();
				touchDownY = event.getY();

				final TextView tv = (TextView) findViewById(R.id.menubutton)
						.findViewById(R.id.button1_txt);
				tv.setTextColor(getResources()
						.getColor(R.color.pressgray));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				final TextView tv = (TextView) findViewById(R.id.menubutton)
						.findViewById(R.id.button1_txt);
				tv.setTextColor(getResources().getColor(R.color.white));
				// A tap must move less than 100 px horizontally and less than 50 px vertically.
				// Down at (10,10) and up at (90,40) gives 80 and 30, so the page opens; up at
				// (10,70) gives 60 vertically and opens nothing.
				if (Math.abs(event.getX() - touchDownX) < 100
						&& Math.abs(event.getY() - touchDownY) < 50) {

					// For any model other than the two listed, the page opens whether or not the
					// band is enabled.
					if (!(ExtenderConfig.getModelName().equalsIgnoreCase("EW7438AC")
							|| ExtenderConfig.getModelName().equalsIgnoreCase("EW7478AC"))) {
						// A disabled view does not call its OnTouchListener, so both buttons stop
						// reacting before the page push and a second tap cannot push another page.
						button2Layout.setEnabled(false);
						button1Layout.setEnabled(false);
						pushPage(new SignalStrengthView(getContext()),
								PageAnimation.RIGHT_IN, 9, getContext()
										.getString(
												R.string.app_management_analyzer_signalstrength));
					} else {
						// Both halves need bandEnabled and the band tests cover every index, so this
						// is the same as bandEnabled alone.
						if ((bandEnabled && ExtenderConfig.updateWifiMode() % 2 != 0)
								|| (bandEnabled && ExtenderConfig.updateWifiMode() % 2 == 0)) {

                            button2Layout.setEnabled(false);
                            button1Layout.setEnabled(false);
                            pushPage(new SignalStrengthView(getContext()),
                                    PageAnimation.RIGHT_IN, 9, getContext()
                                            .getString(
                                                    R.string.app_management_analyzer_signalstrength));
						} else {
							// The dialog text is the SSID, a newline, the status label, a space
							// and the disabled label.
							String message = ssid
									+ '\n'
									+ getContext()
											.getResources()
											.getString(
													R.string.app_management_main_status)
									+ " "
									+ getContext()
											.getResources()
											.getString(
													R.string.app_management_main_disable);
							MessageDialog dlg = new MessageDialog(
									getContext(), message);
							dlg.show();
						}
					}

				}

			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				// A cancelled gesture only restores the colour and never opens a page.
				final TextView tv = (TextView) findViewById(R.id.menubutton)
						.findViewById(R.id.button1_txt);
				tv.setTextColor(getResources().getColor(R.color.white));
			}
			// Returning true consumes every event, so the view keeps receiving the MOVE, UP and
			// CANCEL events of the gesture that ACTION_DOWN started.
			return true;
		}
	};

	/**
	 * Works like button1Listener and shares its touchDown fields, but opens NeighborView and tests
	 * bandEnabled directly.
	 */
	private OnTouchListener button2Listener = new OnTouchListener() {

		/****
		 * Turns the button text gray while pressed, restores it on release
		 * and then opens the neighbor list page.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			if (isAnimating()) {
				return true;
			}

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownX = event.getX();
				touchDownY = event.getY();

				final TextView tv = (TextView) findViewById(R.id.menubutton)
						.findViewById(R.id.button2_txt);
				tv.setTextColor(getResources()
						.getColor(R.color.pressgray));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				final TextView tv = (TextView) findViewById(R.id.menubutton)
						.findViewById(R.id.button2_txt);
				tv.setTextColor(getResources().getColor(R.color.white));
				if (Math.abs(event.getX() - touchDownX) < 100
						&& Math.abs(event.getY() - touchDownY) < 50) {

					if (!(ExtenderConfig.getModelName().equalsIgnoreCase("EW7438AC")
							|| ExtenderConfig.getModelName().equalsIgnoreCase("EW7478AC"))) {
						button2Layout.setEnabled(false);
						button1Layout.setEnabled(false);
						pushPage(new NeighborView(getContext()),
								PageAnimation.RIGHT_IN, 6, getContext()
										.getString(
												R.string.app_management_analyzer_Neighbor_title));
					} else {
						if (bandEnabled) {
							button2Layout.setEnabled(false);
							button1Layout.setEnabled(false);
							pushPage(new NeighborView(getContext()),
									PageAnimation.RIGHT_IN, 6, getContext()
											.getString(
													R.string.app_management_analyzer_Neighbor_title));

						} else {
							String message = ssid
									+ '\n'
									+ getContext()
											.getResources()
											.getString(
													R.string.app_management_main_status)
									+ " "
									+ getContext()
											.getResources()
											.getString(
													R.string.app_management_main_disable);
							MessageDialog dlg = new MessageDialog(
									getContext(), message);
							dlg.show();
						}
					}

				}

			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				final TextView tv = (TextView) findViewById(R.id.menubutton)
						.findViewById(R.id.button2_txt);
				tv.setTextColor(getResources().getColor(R.color.white));
			}
			return true;
		}
	};
}
