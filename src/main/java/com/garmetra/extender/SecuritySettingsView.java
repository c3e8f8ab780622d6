/*
 * Shows and saves the extender's guest network settings: an enable checkbox, a network name and a
 * key. loadSettings fills the form from shared state, choosing the 5 GHz or 2.4 GHz guest network
 * by whether the wifi mode value is odd or even. A tap on the save button calls applySettings,
 * which validates the input and shows a message dialog. Cancelling that dialog opens the rescan
 * dialog and starts a worker thread that writes the form into shared state, sends the
 * model-specific commands and then a reboot. Background threads report back only through handler
 * messages, which handleMessage uses to update the countdown, dismiss the dialog and broadcast the
 * finish and wifi intents.
 */
package com.garmetra.extender;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import widget.MessageDialog;

import java.text.NumberFormat;

public class SecuritySettingsView extends BasePageView implements Handler.Callback {

	/**
	 * Points at one of two name fields, picked by model name in loadSettings; applySettings and
	 * the save thread read it, so loadSettings must have run first.
	 */
	private EditText ssidEdit;
	private EditText ssidKeyEdit;
	private LinearLayout saveButton;

	/**
	 * Where the current touch on the save button went down; it is compared on release to tell a
	 * tap from a drag.
	 */
	private float touchDownX;
	private float touchDownY;
	/**
	 * Whether the guest network is on, as shown by the checkbox. The checkbox listener keeps it in
	 * step, and applySettings and the save thread read it to decide validation and whether to
	 * write the name and key.
	 */
	private boolean guestEnabled = false;

	@SuppressWarnings("deprecation")
	public SecuritySettingsView(Context context) 
	{
		super(context);
		
		// Large screens get a separate layout; both layouts must contain every view id that
		// loadSettings looks up, or those lookups return null views.
		if(ExtenderMain.isLargeScreen(getContext())){
			LayoutInflater.from(context).inflate(R.layout.extender_management_security_table, this, true);
		}else{
			LayoutInflater.from(context).inflate(R.layout.extender_management_security, this, true);
		}
		
		// Field initializers such as touchListener and handler have already run after super, so
		// loadSettings can attach them here.
		loadSettings();
	}

	/**
	 * Shows or hides the name row and the key row together; GONE also removes their space from the
	 * layout.
	 */
	private void setSsidVisible(boolean visible){
		int visibility;
		if (visible) {
			visibility = View.VISIBLE;
			findViewById(R.id.ssid_layout).setVisibility(visibility);
		}
		else{
			visibility = View.GONE;
			findViewById(R.id.ssid_layout).setVisibility(visibility);
		}
		findViewById(R.id.ssid_pw_layout).setVisibility(visibility);
	}
	/**
	 * Reads the guest network from shared state into the form and wires the checkbox. refresh
	 * calls it again, so each call re-reads the state and re-attaches the listeners.
	 */
	private void loadSettings(){
		String ssid = null;
		String key = null;
		CheckBox checkBox;
		boolean enable = true;

		// Both branches below overwrite this; the branch decides which band's guest network the
		// form shows.
		guestEnabled = ExtenderMain.sharedState.getGuestNetwork().isEnabled();
		this.saveButton = (LinearLayout)this.findViewById(R.id.savebutton);
		this.saveButton.setOnTouchListener(touchListener);

		// An odd wifi mode value selects the 5 GHz guest network and an even one the 2.4 GHz
		// network; for example 3 % 2 is 1, so mode 3 shows 5 GHz.
		if (ExtenderConfig.updateWifiMode() % 2 != 0) {
			guestEnabled = ExtenderMain.sharedState.getGuestNetwork5G().isEnabled();
			ssid = ExtenderMain.sharedState.getGuestNetwork5G().getSsid();
			key = ExtenderMain.sharedState.getGuestNetwork5G().getKey();
			enable = ExtenderMain.sharedState.getGuestNetwork5G().isKeyEnabled();
			// mode 3 with firmware older than 1.07 uses the guest enable flag instead
			if(ExtenderConfig.getModelIndex() == 3) {
				if(ExtenderConfig.getFirmwareVersion() < 1.07) {
					enable = ExtenderMain.sharedState.getGuestNetwork5G().isEnabled();
				}
			}
		} else {
			guestEnabled = ExtenderMain.sharedState.getGuestNetwork().isEnabled();
			ssid = ExtenderMain.sharedState.getGuestNetwork().getSsid();
			key = ExtenderMain.sharedState.getGuestNetwork().getKey();
			enable = ExtenderMain.sharedState.getGuestNetwork().isKeyEnabled();
			// mode 3 with firmware older than 1.07 uses the guest enable flag instead
			if(ExtenderConfig.getModelIndex() == 3) {
				if(ExtenderConfig.getFirmwareVersion() < 1.07) {
					enable = ExtenderMain.sharedState.getGuestNetwork().isEnabled();
				}
			}
		}

		ExtenderConfig.log("Security SSID: "+ssid +", is Enable ? "+enable);

		// On the first call no listener is attached yet, so setting the checked state here does
		// not toggle the rows; setSsidVisible at the end does that instead.
		checkBox = (CheckBox)findViewById(R.id.broadcast_radio_group);
		if (guestEnabled)
			checkBox.setChecked(true);
		else
			checkBox.setChecked(false);

		// Two model names use the second name field. Each branch hides the other field so only one
		// is visible, and ssidEdit points at the visible one.
		if (ExtenderConfig.getModelName().equalsIgnoreCase("EW7438AC") || ExtenderConfig.getModelName().equalsIgnoreCase("EW7478AC")) {
			findViewById(R.id.ssid_edit).setVisibility(View.GONE);
			findViewById(R.id.ssid_edit2).setVisibility(View.VISIBLE);
			ssidEdit = (EditText)findViewById(R.id.ssid_edit2);
		} else {
			findViewById(R.id.ssid_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.ssid_edit2).setVisibility(View.GONE);
			ssidEdit = (EditText)findViewById(R.id.ssid_edit);
		}
		// A missing name falls back to the default guest name.
		if(ssid != null){
			ssidEdit.setText(ssid);
		} else {
			ssidEdit.setText("Guest_Network");
		}
		// Puts the cursor after the last character.
		ssidEdit.setSelection(ssidEdit.getText().length());

		ssidKeyEdit = (EditText)this.findViewById(R.id.ssid_key);
		// With the key disabled, the key field keeps whatever text it already had; on the first
		// load that is the text the layout set.
		if(enable){
			if((key != null)&&(!key.equals(""))){
				if((key != null) && (key.length() > 0)) {
					ssidKeyEdit.setText(key);
				}
			} else {
				ssidKeyEdit.setText("");
			}
		}
		ssidKeyEdit.setSelection(ssidKeyEdit.getText().length());

		// Toggling shows or hides the name and key rows at once; the new value only reaches the
		// device when the user saves.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				guestEnabled = isChecked;
				setSsidVisible(guestEnabled);
			}
		});

		// Applies the initial visibility, because setChecked above ran before this call's listener
		// existed.
		setSsidVisible(guestEnabled);

	}

	/**
	 * Draws the pressed look on ACTION_DOWN and restores it on ACTION_UP and ACTION_CANCEL. It
	 * saves only on a release close to the press point. Returning true consumes every event, so
	 * this view gets the whole gesture.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touches are swallowed while a page animates.
			if (isAnimating())
				return true;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownX = event.getX();
				touchDownY = event.getY();
				((ImageButton)findViewById(R.id.savebutton_1)).setImageResource(R.drawable.button_1left_down);
				((ImageButton)findViewById(R.id.savebutton_2)).setImageResource(R.drawable.button_3right_down);
				((TextView) findViewById(R.id.savebutton_txt)).setTextColor(getResources().getColor(R.color.top_bar_tittle_havy));
				((TextView) findViewById(R.id.savebutton_txt)).setBackgroundResource(R.drawable.button_2_down);	
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				((ImageButton)findViewById(R.id.savebutton_1)).setImageResource(R.drawable.button_1left);
				((ImageButton)findViewById(R.id.savebutton_2)).setImageResource(R.drawable.button_3right);
				((TextView) findViewById(R.id.savebutton_txt)).setTextColor(getResources().getColor(R.color.white));
				((TextView) findViewById(R.id.savebutton_txt)).setBackgroundResource(R.drawable.button_2);

				// Tap test: a press at (10, 10) and a release at (90, 40) move 80 and 30, inside
				// the 100 by 50 limit, so the settings are applied; a release at (120, 10) moves
				// 110 and counts as a drag.
				if((Math.abs(event.getX() - touchDownX) < 100) && (Math.abs(event.getY() - touchDownY) < 50)) {
					applySettings();
				}	
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL){
				((ImageButton)findViewById(R.id.savebutton_1)).setImageResource(R.drawable.button_1left);
				((ImageButton)findViewById(R.id.savebutton_2)).setImageResource(R.drawable.button_3right);
				((TextView) findViewById(R.id.savebutton_txt)).setTextColor(getResources().getColor(R.color.white));
				((TextView) findViewById(R.id.savebutton_txt)).setBackgroundResource(R.drawable.button_2);	
			}
			return true;
		}
	};

	/**
	 * Validates the form and shows one message dialog. Nothing is sent unless the success dialog
	 * is cancelled, which starts the rescan countdown and the save thread.
	 */
	protected void applySettings()
	{
		String ssidKey = "";
		String ssid = "";
		ssidKey = ssidKeyEdit.getText().toString();
		ssid = ssidEdit.getText().toString();

		MessageDialog dialog = null;
		if(guestEnabled && (ssidKey == null || ssid == null)){
			dialog = new MessageDialog(getContext(), this.getContext().getResources().getString(R.string.cant_empty));		
		}else{
			// With the guest network on, the key needs at least 8 characters and the name at least
			// 1; a 7-character key, for example, gives the invalid-setting dialog. With it off,
			// any input reaches the success dialog.
			if(guestEnabled && (ssidKey.length() < 8 || ssid.length() <1)){
				dialog = new MessageDialog(getContext(), this.getContext().getResources().getString(R.string.invalid_setting));
			}else{			
				dialog = new MessageDialog(getContext(), this.getContext().getResources().getString(R.string.app_management_admin_passwd_succeed_reboot1) + "\n" +
						this.getContext().getResources().getString(R.string.app_management_admin_passwd_succeed_reboot2));
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// This is cleared before the rescan starts. The countdown thread sets it
						// again when it ends with the dialog still up, which closes the activity.
						needFinishActivity = false;
						showRescanDialog();

						// Network calls run off the UI thread; results come back only through
						// handler messages.
						new Thread() {
							// Copies the form into the 2.4 GHz guest network in shared state,
							// reading the fields again rather than reusing the validated copies.
							private void saveCredentials(){
								String guestSsid,key;
								guestSsid = ssidEdit.getText().toString();
								key = ssidKeyEdit.getText().toString();
								if(guestSsid == null) {
									guestSsid = "Guest_Network";
								}
								if(key == null) {
									key = "12345678";
								}
								ExtenderMain.sharedState.getGuestNetwork().setSsid(guestSsid);
								ExtenderMain.sharedState.getGuestNetwork().setKey(key);
							}
							
							// On failure, posts a dismiss of the rescan dialog and then the
							// failure dialog, in that order on the same handler. It returns r so
							// callers can stop before the reboot.
							private boolean checkResult(boolean r) {
								if(!r) {
									Message msgExtra = SecuritySettingsView.this.handler
											.obtainMessage(msgDismissRescan);
									SecuritySettingsView.this.handler.sendMessage(msgExtra);
									msgExtra = SecuritySettingsView.this.handler
											.obtainMessage(msgFailed);
									SecuritySettingsView.this.handler.sendMessage(msgExtra);
								}
								return r;
							}

							// The 5 GHz counterpart of saveCredentials; it checks guestEnabled
							// itself.
							private void saveCredentials5g(){
								
								if(guestEnabled) {
									String guestSsid,key;
									guestSsid = ssidEdit.getText().toString();
									key = ssidKeyEdit.getText().toString();
									if(guestSsid == null) {
										guestSsid = "Guest_Network";
									}
									if(key == null) {
										key = "12345678";
									}
									ExtenderMain.sharedState.getGuestNetwork5G().setSsid(guestSsid);
									ExtenderMain.sharedState.getGuestNetwork5G().setKey(key);
								}
								
							}
							
							@Override
							public void run() {
								// modes 3 and 4 use the 7438AC command set
								if (ExtenderConfig.getModelIndex() != 3 &&
										ExtenderConfig.getModelIndex() != 4) {
									ExtenderMain.sharedState.getGuestNetwork().setEnabled(guestEnabled);	
									// Model indexes 1 and 2 send one name-and-key command. Other
									// indexes outside 3 and 4 first send an enable command and, if
									// the guest network is on, two more commands whose results are
									// not checked.
									if (ExtenderConfig.getModelIndex() == 1 ||
											ExtenderConfig.getModelIndex() == 2) {
										if(guestEnabled) {
											saveCredentials();
										}
										if(!checkResult(ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SET_GUEST_SSID_PW,
												ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), ""))){
											return;
										} 
									} else {
										if(!checkResult(ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SET_GUEST_ENABLE_of_7436,
												ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), ""))){
											return;
										} 
										
										if(guestEnabled){
											saveCredentials();
											ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SET_GUEST_ENABLE_PW_of_7436,
													ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
											ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SET_GUEST_SSID_PW_of_7436,
													ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
										}
									}							
									// The reboot is sent without checking its result; the rescan
									// countdown then runs to its end and decides whether to close
									// the activity.
									ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.REBOOT,
											ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
								} else {
									// Uses the same odd/even wifi mode choice as loadSettings, so
									// the band that is saved is the band that was shown.
									if (ExtenderConfig.updateWifiMode() % 2 != 0) {
										ExtenderMain.sharedState.getGuestNetwork5G().setEnabled(guestEnabled);
										if(guestEnabled) {
											saveCredentials5g();
										}
										if(!checkResult(ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SET_GUEST_NETWORK_5G_7438AC,
												ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), ""))){
											return;
										} 
									} else {
										ExtenderMain.sharedState.getGuestNetwork().setEnabled(guestEnabled);
										if(guestEnabled) {
											saveCredentials();
										}
										if(!checkResult(ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SET_GUEST_NETWORK_7438AC,
												ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), ""))){
											return;
										}
									}
									ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.REBOOT_7438AC,
											ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "");
								}

							}
						}.start();
					}
				});
			}
		}
		dialog.show();
	}

	/**
	 * Re-reads shared state into the form and requests a redraw.
	 */
	public void refresh(){
		loadSettings();
		invalidate();
	}

	/**
	 * Denominator of the progress percentage: an arg1 of 30 gives 30 / 60 * 100 = 50%.
	 */
	private int maxProgress = 60;//time is 60s
	/**
	 * Message codes for handleMessage. As final fields with constant initializers they are
	 * constant expressions and can serve as case labels; each value must be distinct.
	 */
	private final int msgProgressStart = 1;
	private final int msgShowRescan = 2;
	private final int msgFinishActivity = 3;
	private final int msgEnableWifi = 4;
	private final int msgFailed = 5;
	private final int msgDismissRescan = 6;
	private final int msgWaiting = 7;

	/**
	 * Built by showRescanDialog. rescanDialog is set to null on dismiss, and the countdown thread
	 * reads that to know whether a failure already closed it.
	 */
	View rescanView;
	Dialog rescanDialog;
	private boolean needFinishActivity = false;
	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the view and
	 * runs handleMessage there; this lets background threads change views through it.
	 */
	private Handler handler = new Handler(this);
	
	public boolean handleMessage(Message msg) {
		String timeVal = "";
		switch (msg.what) {
		case msgShowRescan:
			showRescanDialog();
			break;
		case msgFinishActivity:
			Context rparentContext = getContext();
			rparentContext.sendBroadcast(new Intent("action.finish.activity"));
			break;
		case msgEnableWifi:
			Context context = getContext();
			context.sendBroadcast(new Intent("action.anable.wifi"));
			break;
			
		case msgProgressStart: {
			NumberFormat formatter = NumberFormat.getInstance();
			formatter.setMaximumFractionDigits(1);
			
			TextView progress = (TextView) rescanView.findViewById(R.id.progressBar_alter_txt);
			float n =  msg.arg1;
			// Float division keeps the fraction; with one fraction digit, 20 of 60 shows as 33.3%.
			float number = n / maxProgress * 100;
			progress.setText(getResources().getString(R.string.current)+formatter.format(number)+"%");
			break;
		}
		case msgFailed: {
			MessageDialog md = new MessageDialog(getContext(), getResources().getString(R.string.fail_to_setup_1)+getResources().getString(R.string.fail_to_setup_2)+getResources().getString(R.string.fail_to_setup_3));
			md.show();
			break;
		}
		case msgDismissRescan: {
			// Dismiss errors are swallowed and rescanDialog is cleared either way, so a second
			// dismiss message finds null and skips the dismiss.
			try {
				if ((rescanDialog != null) && rescanDialog.isShowing()) {
					rescanDialog.dismiss();
				}
			} catch (Exception e) {

			} finally{
				rescanDialog = null;
			}
			// The countdown thread sets this only when the dialog was still up at its end; the
			// activity is then told to finish and wifi to be re-enabled.
			if(needFinishActivity) {
				Context rescanContext = getContext();
				rescanContext.sendBroadcast(new Intent("action.finish.activity"));
				context = getContext();
				context.sendBroadcast(new Intent("action.anable.wifi"));
			}
			break;
		}
		// Changes the text only while the dialog is showing; msg.obj is the remaining seconds, so
		// 60 shows the waiting text followed by 60s.
		case msgWaiting:
			if ((rescanDialog != null) && rescanDialog.isShowing()){
				timeVal = getResources().getString(R.string.waitting) + " ";
				if(rescanView != null){
					((TextView) rescanView.findViewById(R.id.dialog_txt)).setText(timeVal+msg.obj+"s");
				}
			}
		default:
			break;
		}
		return false;
	}
	
	
	/**
	 * Builds a non-cancellable dialog whose key listener consumes every key, including back. It
	 * then starts a thread that counts down 60 seconds through the handler before posting a
	 * dismiss.
	 */
	private void showRescanDialog() {
		rescanView = LayoutInflater.from(getContext()).inflate(R.layout.extender_iqsetup_step1_rescan, null);
		rescanDialog = new Dialog(getContext(), R.style.MyDialog2);
		rescanDialog.setContentView(rescanView);
		rescanDialog.setCancelable(false);
		rescanDialog.setCanceledOnTouchOutside(false);
		rescanDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {		
				return true;
			}
		});
		
		new Thread(){
			@Override
			public void run() {
				// Posts 60 down to 1, one per second, so the dismiss comes about 60 seconds later;
				// an interrupt ends the count early.
				for(int i = 60; i > 0;){
					try {
						Message msgExtra = SecuritySettingsView.this.handler
								.obtainMessage(msgWaiting,i);
						SecuritySettingsView.this.handler.sendMessage(msgExtra);
						Thread.sleep(1000);
						i--;
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						break;
					}
				}
				// A failed save has already dismissed the dialog; then the screen stays open.
				needFinishActivity = rescanDialog != null;
				Message msgExtra = SecuritySettingsView.this.handler
						.obtainMessage(msgDismissRescan);
				SecuritySettingsView.this.handler.sendMessage(msgExtra);
			}
		}.start();
		rescanDialog.show();
	}

}
