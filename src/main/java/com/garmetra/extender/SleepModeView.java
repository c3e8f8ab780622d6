/*
 * Lets the user pick a sleep timeout of 1 to 24 hours and applies it to the extender. The yes
 * button's touch listener opens a confirm dialog. Confirming stores the timeout in shared state
 * and shows a restart message, and cancelling that message opens a wait dialog and starts a thread
 * that sends the sleep command for the model. On success the thread counts down 90 seconds through
 * the handler, then dismisses the wait dialog and broadcasts a finish intent; on failure it
 * dismisses the dialog and shows a failure message.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmetra.extender.obj.SpinnerItemAdapter;
import widget.ChoiceDialog;
import widget.MessageDialog;

public class SleepModeView extends BasePageView implements Handler.Callback {

	/**
	 * Built by showWaitDialog. The countdown messages change waitView's text, so showWaitDialog
	 * must run before the command thread starts.
	 */
	View waitView;
	Dialog waitDialog;
	private LinearLayout yesButton;
	private Spinner timeSpinner;
	/**
	 * Hours chosen in the spinner, from 1 to 24; it starts at 1 and is multiplied by 60 when
	 * confirmed.
	 */
	private int selectedHours;
	private float touchDownX;
	private float touchDownY;
	
	
	public SleepModeView(Context context) {
		super(context);
		
		if(ExtenderMain.isLargeScreen(getContext())){
			LayoutInflater.from(context).inflate(R.layout.extender_management_sleepingmode_table, this, true);
		}else{
			LayoutInflater.from(context).inflate(R.layout.extender_management_sleepingmode, this, true);
		}
		
		// Field initializers such as timeValues and handler have run by now, so initView can read
		// timeValues.
		initView();
	}

	private void initView(){
		yesButton = (LinearLayout) this.findViewById(R.id.sleepingmode_yes);
		// A release within 100 horizontally and 50 vertically of the press opens the confirm
		// dialog; any other release only restores the button's look.
		yesButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownX = event.getX();
					touchDownY = event.getY();
					 ((ImageButton)findViewById(R.id.sleepingmode_1)).setImageResource(R.drawable.button_1left_down);
					 ((ImageButton)findViewById(R.id.sleepingmode_2)).setImageResource(R.drawable.button_3right_down);
					((TextView) findViewById(R.id.sleepingmode_yes_txt)).setTextColor(getResources().getColor(R.color.top_bar_tittle_havy));
					((TextView) findViewById(R.id.sleepingmode_yes_txt)).setBackgroundResource(R.drawable.button_2_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					 ((ImageButton)findViewById(R.id.sleepingmode_1)).setImageResource(R.drawable.button_1left);
					 ((ImageButton)findViewById(R.id.sleepingmode_2)).setImageResource(R.drawable.button_3right);
					((TextView) findViewById(R.id.sleepingmode_yes_txt)).setTextColor(getResources().getColor(R.color.white));
					((TextView) findViewById(R.id.sleepingmode_yes_txt)).setBackgroundResource(R.drawable.button_2);

					if((Math.abs(event.getX() - touchDownX) < 100) && (Math.abs(event.getY() - touchDownY) < 50)) {
						showConfirmDialog();
					}
				}else if (event.getAction() == MotionEvent.ACTION_CANCEL){
					 ((ImageButton)findViewById(R.id.sleepingmode_1)).setImageResource(R.drawable.button_1left);
					 ((ImageButton)findViewById(R.id.sleepingmode_2)).setImageResource(R.drawable.button_3right);
					 ((TextView) findViewById(R.id.sleepingmode_yes_txt)).setTextColor(getResources().getColor(R.color.white));
						((TextView) findViewById(R.id.sleepingmode_yes_txt)).setBackgroundResource(R.drawable.button_2);
				}
				return true;
			}
		});

		this.timeSpinner = (Spinner) this.findViewById(R.id.sleep_time_spinner);
		SpinnerItemAdapter adapter = null;
		// Matches the adapter's first entry, since timeValues starts at 1.
		this.selectedHours = 1;
		adapter = new SpinnerItemAdapter(getContext(), this.timeValues);
			
		this.timeSpinner.setAdapter(adapter);	
		timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes timeValues directly, so position 4 gives 5 hours.
				selectedHours = timeValues[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		

	}
	/**
	 * Spinner entries in hours; index i holds i + 1.
	 */
	private int[] timeValues = {1,2,3,4,5,6,7,8,9,
			10,11,12,13,14,15,16,17,18,19,
			20,21,22,23,24
	};


	/**
	 * Bound to the constructing thread, so messages from the command thread change views there.
	 */
	private Handler handler = new Handler(this);
	/**
	 * The numeric order of these codes does not matter; they only need to differ.
	 */
	private final int msgReset = 0;
	private final int msgFinishActivity = 1;
	private final int msgFailed = 3;
	private final int msgCountdown = 2;

	/**
	 * Replaces any earlier wait dialog and view. The dialog ignores back and every other key and
	 * cannot be cancelled by touch.
	 */
	private void showWaitDialog(){
		waitView = LayoutInflater.from(getContext()).inflate(R.layout.extender_iqsetup_step1_rescan, null);
		((TextView) waitView.findViewById(R.id.dialog_txt)).setText(R.string.waitting);
		waitDialog = new Dialog(getContext(), R.style.MyDialog2);
		waitDialog.setCancelable(false);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setContentView(waitView);
		waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {		
				return true;
			}
		});
		waitDialog.show();	
	}

	/**
	 * Builds a yes/no dialog whose buttons are wired in onShow, after the layout is attached.
	 * Cancelling it, which both buttons do, re-enables the yes button.
	 */
	protected void showConfirmDialog()
	{
		final ChoiceDialog dialog = new ChoiceDialog(getContext(), R.style.MyDialog, ChoiceDialog.DialogStyle.alert);
		final View layout = LayoutInflater.from(getContext()).
				inflate(ExtenderMain.isLargeScreen(getContext())?R.layout.own_dialog_yesno_table:R.layout.own_dialog_yesno, null);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				yesButton.setEnabled(true);
			}
		});

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				((TextView)layout.findViewById(R.id.yesno_msg)).setText(R.string.app_management_sleepingmode_yes_check);
				layout.findViewById(R.id.no).setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						di.cancel();
					}
				});
				layout.findViewById(R.id.yes).setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ExtenderMain.sharedState.setConfigured(true);
						// Stores hours times 60: 5 hours stores 300.
						ExtenderMain.sharedState.setTimeout(selectedHours * 60);
						MessageDialog dialog = new MessageDialog(getContext(),  getResources().getString(R.string.app_management_sleepingmode_yes_restart1)+"\n"+getResources().getString(R.string.app_management_sleepingmode_yes_restart2));
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						// The send starts only when this restart message is cancelled; touching
						// outside the dialog does not cancel it.
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showWaitDialog();
								new Thread() {
									
									@Override
									public void run() {
										// modes 3 and 4 use the 7438AC command set
										if (ExtenderConfig.getModelIndex() == 3 ||
												ExtenderConfig.getModelIndex() == 4) {
											if(ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SET_SLEEP_MODE_7438AC,
													ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "")){
												// Posts 90 countdown texts, from " 90s" down to "
												// 1s", about one per second. An interrupted sleep is
												// logged and the count goes on.
												for(int i=90; i > 0;i--){
													Message msgExtra = SleepModeView.this.handler
															.obtainMessage(msgCountdown, " "+i + "s");
													SleepModeView.this.handler.sendMessage(msgExtra);
													try {
														Thread.sleep(1000);
													} catch (InterruptedException e) {								
														e.printStackTrace();
													}
												}
												// Posts the dismiss first, then the finish, as two
												// messages handled in that order.
												Message msgExtra = SleepModeView.this.handler
														.obtainMessage(msgReset);
												SleepModeView.this.handler.sendMessage(msgExtra);
												msgExtra = SleepModeView.this.handler
														.obtainMessage(msgFinishActivity);
												SleepModeView.this.handler.sendMessage(msgExtra);
											}else{
												// On failure the wait dialog is dismissed before the
												// failure message appears, and the activity stays
												// open.
												Message msgExtra = SleepModeView.this.handler
														.obtainMessage(msgReset);
												SleepModeView.this.handler.sendMessage(msgExtra);
												msgExtra = SleepModeView.this.handler
														.obtainMessage(msgFailed);
												SleepModeView.this.handler.sendMessage(msgExtra);
											}
										} else {
											if(ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SET_SLEEP_MODE,
													ExtenderConfig.getUsername(), ExtenderConfig.getPassword(), "")){
												for(int i=90; i > 0;i--){
													Message msgExtra = SleepModeView.this.handler
															.obtainMessage(msgCountdown, " "+i + "s");
													SleepModeView.this.handler.sendMessage(msgExtra);
													try {
														Thread.sleep(1000);
													} catch (InterruptedException e) {								
														e.printStackTrace();
													}
												}
												Message msgExtra = SleepModeView.this.handler
														.obtainMessage(msgReset);
												SleepModeView.this.handler.sendMessage(msgExtra);
												msgExtra = SleepModeView.this.handler
														.obtainMessage(msgFinishActivity);
												SleepModeView.this.handler.sendMessage(msgExtra);
											}else{
												Message msgExtra = SleepModeView.this.handler
														.obtainMessage(msgReset);
												SleepModeView.this.handler.sendMessage(msgExtra);
												msgExtra = SleepModeView.this.handler
														.obtainMessage(msgFailed);
												SleepModeView.this.handler.sendMessage(msgExtra);
											}
										}
									}
								}.start();
							}
						});
						dialog.show();
						// Cancelling the confirm dialog fires its cancel listener, which
						// re-enables the yes button.
						di.cancel();
					}
				});
				
			}
		});

		dialog.show();

	}


	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case msgReset:
			try {
				if((waitDialog!= null) &&(waitDialog.isShowing())){
					waitDialog.dismiss();					
				}
			} catch (Exception e) {

			} finally{
				// Cleared even if dismiss throws, so a repeated reset skips the dismiss.
				waitDialog = null;
			}
			break;
		case msgFinishActivity: {
			Context context = getContext();
			context.sendBroadcast(new Intent("action.finish.activity"));
			break;
		}
		case msgCountdown:
			((TextView) waitView.findViewById(R.id.dialog_txt)).setText(getResources().getString(R.string.waitting)+(String)msg.obj);	
			break;
		case msgFailed: {
			MessageDialog md = new MessageDialog(getContext(), getResources().getString(R.string.fail_to_setup_1)
					+ getResources().getString(R.string.fail_to_setup_2)
					+ getResources().getString(R.string.fail_to_setup_3));
			md.show();
			break;
		}
		default:
			break;
		}
		return false;
	}

}
