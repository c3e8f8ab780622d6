/*
 * Lets the user set a new admin password on the extender and then reboot it. A tap on the save
 * button reads the new password and starts a worker thread that sends the command through
 * ExtenderMain.activityHelper. That thread reaches the UI only by posting msg codes to handler,
 * whose handleMessage shows and dismisses the wait dialog and the result dialogs. Cancelling the
 * success dialog starts a second thread that sends the reboot, counts down sixty seconds and then
 * triggers the finish and wifi broadcasts. progressDialog, dialogView and message are shared by
 * both threads and the handler.
 */
package com.garmetra.extender;

import android.app.AlertDialog;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import widget.MessageDialog;

public class AdminPasswordView extends BasePageView implements Handler.Callback{
	private float downX;
	private float downY;
	private LinearLayout saveButton;	
	/**
	 * Codes posted by the worker threads and dispatched in handleMessage; each must stay distinct.
	 */
	private final int msgShowWait = 2;
	private final int msgDismissWait = 3;
	private final int msgSuccess = 4;
	private final int msgFinish = 5;
	private final int msgEnableWifi = 6;
	private final int msgFail = 7;
	private final int msgCountdown = 8;
	/**
	 * Created in the constructor, so handleMessage runs on the looper of the thread that builds
	 * this view.
	 */
	private Handler handler;
	private Dialog progressDialog;
	LayoutInflater inflater;
	View dialogView;
	private Message message;
	
	public AdminPasswordView(Context context) {
		super(context); 
		handler = new Handler(this);
		if (ExtenderMain.isLargeScreen(getContext())) 
			LayoutInflater.from(context).inflate(R.layout.extender_management_admin_passwd_table, this, true);
		else
			LayoutInflater.from(context).inflate(R.layout.extender_management_admin_passwd, this, true);
		bindSaveButton();
	}
	
	private void bindSaveButton(){
		saveButton = (LinearLayout) findViewById(R.id.savebutton);
		saveButton.setOnTouchListener(saveTouchListener);
	}
	
	private OnTouchListener saveTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Remembers where the press started so the release can be checked for drift, and swaps
			// the three button pieces to their pressed images.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
				((ImageButton) findViewById(R.id.savebutton_1))
				.setImageResource(R.drawable.button_1left_down);
				((ImageButton) findViewById(R.id.savebutton_2))
				.setImageResource(R.drawable.button_3right_down);
				((TextView) findViewById(R.id.savebutton_txt))
				.setTextColor(getResources().getColor(R.color.top_bar_tittle_havy));
				((TextView) findViewById(R.id.savebutton_txt))
				.setBackgroundResource(R.drawable.button_2_down);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				((ImageButton) findViewById(R.id.savebutton_1))
						.setImageResource(R.drawable.button_1left);
				((ImageButton) findViewById(R.id.savebutton_2))
						.setImageResource(R.drawable.button_3right);
				((TextView) findViewById(R.id.savebutton_txt))
				.setTextColor(getResources().getColor(R.color.white));
				((TextView) findViewById(R.id.savebutton_txt))
				.setBackgroundResource(R.drawable.button_2);
				// The release counts as a tap only if the finger moved less than 100 px sideways
				// and 50 px vertically: down at (10,10) and up at (80,40) gives 70 and 30 and
				// submits, while up at (120,10) does not.
				if (Math.abs(event.getX() - downX) < 100	
						&& Math.abs(event.getY() - downY) < 50) {
					String password = ((TextView) findViewById(R.id.new_passwd)).getText().toString();
					changePassword(password);
				} 
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				((ImageButton) findViewById(R.id.savebutton_1))
					.setImageResource(R.drawable.button_1left);				
				((ImageButton) findViewById(R.id.savebutton_2))
					.setImageResource(R.drawable.button_3right);				
				((TextView) findViewById(R.id.savebutton_txt))
				.setTextColor(getResources().getColor(R.color.white));
				((TextView) findViewById(R.id.savebutton_txt))
				.setBackgroundResource(R.drawable.button_2);
			}		
			// Consumes every event so this listener receives the whole down, up and cancel
			// sequence.
			return true;
		}
	};
		
	/**
	 * An empty field shows the cant_empty message and sends nothing; otherwise the command is sent
	 * from a new thread, with every UI change routed back through handler.
	 */
	protected void changePassword(final String password) {
		if (password == null) {
			new MessageDialog(getContext(), getContext().getResources().getString(
					R.string.cant_empty)).show();
			return;
		}

		if (password.length() < 1) {
			new MessageDialog(getContext(), getContext().getResources().getString(
					R.string.cant_empty)).show();
			return;
		}
		new Thread ()
		{
			@Override
			public void run()
			{	
				message = handler.obtainMessage(msgShowWait);
				handler.sendMessage(message);
				// models 3 and 4 use the 7438AC command set
				if(ExtenderConfig.getModelIndex() == 3 ||
						ExtenderConfig.getModelIndex() == 4){
						// The stored username and current password authenticate the request, and
						// the new password is the value being set.
						ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SET_ACCOUNT_PASSWORD_7438AC, ExtenderConfig.getUsername(), 
								ExtenderConfig.getPassword(), password);
				}else{
					ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SET_ACCOUNT_PASSWORD, ExtenderConfig.getUsername(), 
							ExtenderConfig.getPassword(), password);
				}
					
				// The wait dialog is dismissed before the result is reported, whichever way the
				// command went.
				message = handler.obtainMessage(msgDismissWait);
				handler.sendMessage(message);
				
				// The outcome is read from ExtenderMain.sharedState.succeeded after sendCommand
				// returns.
				if(ExtenderMain.sharedState.succeeded){
					message = handler.obtainMessage(msgSuccess);
					handler.sendMessage(message);
					// Stored only on success, so later commands here, such as the reboot,
					// authenticate with the new password.
					ExtenderConfig.setPassword(password);
				}else{
					message = handler.obtainMessage(msgFail);
					handler.sendMessage(message);		
				}

			}
		}.start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
			case msgShowWait:
				inflater = LayoutInflater.from(getContext());
				dialogView = inflater.inflate(R.layout.extender_iqsetup_step1_rescan, null);
				TextView text = (TextView) dialogView.findViewById(R.id.dialog_txt);
				text.setText(R.string.app_management_admin_passwd_save_passwd);
				progressDialog = new AlertDialog.Builder(this.getContext())
				.setView(dialogView)
				.show();
				// Returning false leaves every key, including back, to the dialog's default
				// handling.
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return false;
					}
					
				});
				break;
			case msgDismissWait:
				// Any exception from dismissing is swallowed, and progressDialog is cleared in all
				// cases so msgCountdown stops updating it.
				try {
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				} catch(Exception e){
				}finally {
					progressDialog = null;
				}
				break;
			case msgSuccess:
				MessageDialog dialogSuccess = new MessageDialog(getContext(), getContext()
						.getString(R.string.app_management_admin_passwd_succeed_reboot1)
						+ "\n"
						+ getContext()
								.getString(R.string.app_management_admin_passwd_succeed_reboot2));
				// The reboot starts only when the success dialog is cancelled, and it reuses
				// progressDialog as a non-cancellable countdown dialog.
				dialogSuccess.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						inflater = LayoutInflater.from(getContext());
						dialogView = inflater.inflate(R.layout.extender_iqsetup_step1_rescan, null);
						progressDialog = new Dialog(getContext(), R.style.MyDialog2);
						progressDialog.setContentView(dialogView);
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								return false;
							}
						});
						progressDialog.show();
						new Thread ()
						{
							@Override
							public void run() {
								// models 3 and 4 use the 7438AC command set
								ExtenderMain.activityHelper.sendCommand(ExtenderConfig.getModelIndex() == 3 || ExtenderConfig.getModelIndex() == 4
										? ExtenderConfig.Command.REBOOT_7438AC : ExtenderConfig.Command.REBOOT, ExtenderConfig.getUsername(), 
										ExtenderConfig.getPassword(), "");
								getContext().sendBroadcast(new Intent("action.disable.wifi"));
								// Posts msgCountdown once a second with values 60 down to 1; an
								// interrupt ends the wait early, but the dismiss, finish and wifi
								// steps below still run.
								int countdown = 60;
								while (countdown > 0) {
									try {	
										message = handler.obtainMessage(msgCountdown, Integer.valueOf(countdown));
										handler.sendMessage(message);
										Thread.sleep(1000);
										countdown--;
									} catch (InterruptedException e) {
										e.printStackTrace();
										break;
									} 
								}
								
								// Dismisses the countdown dialog, then requests the finish and
								// wifi-enable broadcasts in that order through the handler.
								message = handler.obtainMessage(msgDismissWait);
								handler.sendMessage(message);
								
								message = handler.obtainMessage(msgFinish);
								handler.sendMessage(message);
								
								message = handler.obtainMessage(msgEnableWifi);
								handler.sendMessage(message);
								
							}
						}.start();
						
					}
				});
				dialogSuccess.show();
				break;		
			case msgFinish:
				getContext().sendBroadcast(new Intent("action.finish.activity"));
				break;
			case msgEnableWifi:
				getContext().sendBroadcast(new Intent("action.anable.wifi"));
				break;	
			case msgCountdown:
				// Skipped once progressDialog is gone; for value 42 the text becomes the waitting
				// string, a space and "42s".
				if(progressDialog != null && progressDialog.isShowing()){
					String show = getResources().getString(R.string.waitting)+ " ";
					if(dialogView != null){
						((TextView)dialogView.findViewById(R.id.dialog_txt)).setText(show+((Integer)msg.obj).intValue()+"s");	
					}
				}
				break;
			// Builds the failure text by joining the three fail_to_setup strings with no
			// separator.
			case msgFail:
				MessageDialog dialog = new MessageDialog(getContext(), getResources().getString(
						R.string.fail_to_setup_1)
						+ getResources().getString(R.string.fail_to_setup_2)
						+ getResources().getString(R.string.fail_to_setup_3));
				dialog.show();
				break;
		}
		return false;
	}
}
