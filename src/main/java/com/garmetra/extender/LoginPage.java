/*
 * Collects an account and password, then signs in to the extender on a worker thread and moves to
 * the home page on success. The worker resets stored state and sends a fixed series of commands
 * through ExtenderMain.activityHelper, choosing the series by model index and firmware version. It
 * talks to the UI only by posting "what" codes to a Handler bound to the constructing thread, and
 * handleMessage turns them into dialog, error and navigation changes. Each outcome posts a dismiss
 * before its error or home message, so the progress dialog closes first. Both buttons share one
 * press-and-release touch handler pattern.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginPage extends BasePageView  implements Handler.Callback
{	
	/**
	 * Message codes the worker posts and handleMessage switches on; each must stay distinct.
	 */
	private final int showErrorWhat = 1;
	private final int showDialogWhat = 2;
	private final int dismissDialogWhat = 3;
	private final int goHomeWhat = 4;
	private LinearLayout loginButton;
	private LinearLayout cancelButton;
	/**
	 * Press position shared by both button listeners, overwritten on every ACTION_DOWN.
	 */
	private float touchDownX = 0;
	private float touchDownY = 0;
	private Dialog progressDialog;
	/**
	 * Written by the worker thread before it posts showErrorWhat and read on the handler thread
	 * when that message arrives.
	 */
	private String errorMessage;
	private Handler handler;
	private Message pendingMessage;
	
	public LoginPage(Context context)
	{
		super(context);
		if(ExtenderMain.isLargeScreen(getContext())){
			LayoutInflater.from(context).inflate(
					R.layout.extender_management_login_table, this, true);
		}else{
			LayoutInflater.from(context).inflate(
					R.layout.extender_management_login, this, true);
		}
		// Handler(Callback) uses the Looper of the thread running this constructor, so
		// handleMessage runs there and not on the worker.
		handler = new Handler(this);
		
		bindViews();
	}
	
	private void bindViews(){
		
		loginButton = (LinearLayout) this.findViewById(R.id.login_button);
		loginButton.setOnTouchListener(loginTouchListener);
		cancelButton = (LinearLayout) this.findViewById(R.id.cancel);
		cancelButton.setOnTouchListener(cancelTouchListener);
	}
	
	private OnTouchListener cancelTouchListener  = new OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_DOWN swaps in the pressed images and records where the finger landed.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				touchDownX = event.getX();
				touchDownY = event.getY();
				((TextView)findViewById(R.id.cancel_2txt)).setBackgroundResource(R.drawable.button_2_down);
				((TextView)findViewById(R.id.cancel_2txt)).setTextColor(LoginPage.this.getResources().getColor(R.color.top_bar_tittle_havy));
				((ImageButton)findViewById(R.id.cancel_1)).setImageResource(R.drawable.button_1left_down);
				((ImageButton)findViewById(R.id.cancel_3)).setImageResource(R.drawable.button_3right_down);
				return true;
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				((TextView)findViewById(R.id.cancel_2txt)).setTextColor(LoginPage.this.getResources().getColor(R.color.white));
				((TextView)findViewById(R.id.cancel_2txt)).setBackgroundResource(R.drawable.button_2);
				((ImageButton)findViewById(R.id.cancel_1)).setImageResource(R.drawable.button_1left);
				((ImageButton)findViewById(R.id.cancel_3)).setImageResource(R.drawable.button_3right);
				// The release counts as a tap only if the finger moved less than 300 px across and
				// 50 px down or up; down at (100,20) and up at (350,60) gives 250 and 40, so it
				// acts.
				if(Math.abs(event.getX() - touchDownX) < 300 && Math.abs(event.getY() - touchDownY) < 50){
					// The button is disabled only while sendBroadcast runs and is enabled again
					// right after.
					findViewById(R.id.cancel).setEnabled(false);
					LoginPage.this.getContext().sendBroadcast(new Intent("action.finish.activity"));
					findViewById(R.id.cancel).setEnabled(true);
					return true;
				}
			}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
				((ImageButton)findViewById(R.id.cancel_1)).setImageResource(R.drawable.button_1left);
				((ImageButton)findViewById(R.id.cancel_3)).setImageResource(R.drawable.button_3right);
				((TextView)findViewById(R.id.cancel_2txt)).setTextColor(LoginPage.this.getResources().getColor(R.color.white));
				((TextView)findViewById(R.id.cancel_2txt)).setBackgroundResource(R.drawable.button_2);
			}
			// Every event is consumed, so the view keeps receiving the full down, move and up
			// sequence.
			return true;
		}
	};
	
	private OnTouchListener loginTouchListener  = new OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				touchDownX = event.getX();
				touchDownY = event.getY();
				((TextView)findViewById(R.id.login_icon_txt)).setTextColor(LoginPage.this.getResources().getColor(R.color.top_bar_tittle_havy));
				((TextView)findViewById(R.id.login_icon_txt)).setBackgroundResource(R.drawable.button_2_down);
				(((ImageButton)findViewById(R.id.login_icon_img1))).setImageResource(R.drawable.button_1left_down);
				(((ImageButton)findViewById(R.id.login_icon_img2))).setImageResource(R.drawable.button_3right_down);
				return true;
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				((TextView)findViewById(R.id.login_icon_txt)).setTextColor(LoginPage.this.getResources().getColor(R.color.white));
				((TextView)findViewById(R.id.login_icon_txt)).setBackgroundResource(R.drawable.button_2);
				(((ImageButton)findViewById(R.id.login_icon_img1))).setImageResource(R.drawable.button_1left);
				(((ImageButton)findViewById(R.id.login_icon_img2))).setImageResource(R.drawable.button_3right);
				// Same tap test as the cancel button; a longer drag just restores the images.
				if(Math.abs(event.getX() - touchDownX) < 300 && Math.abs(event.getY() - touchDownY) < 50){
					doLogin();
					return true;
				}
			}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
				(((ImageButton)findViewById(R.id.login_icon_img1))).setImageResource(R.drawable.button_1left);
				(((ImageButton)findViewById(R.id.login_icon_img2))).setImageResource(R.drawable.button_3right);
				((TextView)findViewById(R.id.login_icon_txt)).setTextColor(LoginPage.this.getResources().getColor(R.color.white));
				((TextView)findViewById(R.id.login_icon_txt)).setBackgroundResource(R.drawable.button_2);
			}
			return true;
		}
	};
	
	private void doLogin()
	{
		final String account = ((EditText)this.findViewById(R.id.account)).getText().toString();
		final String password = ((EditText)this.findViewById(R.id.passwd)).getText().toString();
		
		// Only the password is checked; an empty account still goes on to the login.
		if(password == null ){
			new widget.MessageDialog(getContext(), getContext().getResources().getString(R.string.cant_empty)).show();
			return;
		}
		
		if(password.length()<1){
			new widget.MessageDialog(getContext(), getContext().getResources().getString(R.string.cant_empty)).show();
			return;
		}
		
		// Posted before the thread starts, so the progress dialog is queued ahead of any result
		// message.
		pendingMessage = handler.obtainMessage(showDialogWhat);
		handler.sendMessage(pendingMessage);
		// Credentials are stored before the worker runs and stored again by succeed().
		ExtenderConfig.setUsername(account);
		ExtenderConfig.setPassword(password);
		new Thread(){
			public void run() {
				// Clears values left from an earlier login before any command fills them again.
				if(ExtenderMain.sharedState != null){
					ExtenderMain.sharedState.resetAllSettings();
				}
				
				ExtenderConfig.resetDefaults();
				
				// Default error text; only the mode check below replaces it.
				errorMessage = LoginPage.this.getResources().getString(R.string.app_management_setup_login_failt2);
				
				ActivityHelper helper = ExtenderMain.activityHelper;
				if(helper == null){
					fail();
					return;
				}
				
				// Every command runs in order and the first one that returns false ends the login
				// through fail().
				if(!helper.sendCommand(ExtenderConfig.Command.GET_MODEL_NAME, account, password, "")){
					fail();
					return;
				}
				
				// Only mode 6 continues; any other mode shows the specific mode error.
				if(ExtenderMain.sharedState.getMode() != 6){
					errorMessage = LoginPage.this.getResources().getString(R.string.login_error_other_mode);
					fail();
					return;
				}
				
				ExtenderMain.sharedState.setCredentials(account, password);
				
				// The branch uses whatever model index and firmware version ExtenderConfig holds
				// after resetDefaults and GET_MODEL_NAME. For example, model 0 at firmware 1.17
				// takes the OLD7436 series, and at 1.18 it takes the general series.
				if(ExtenderConfig.getModelIndex() == 3 || ExtenderConfig.getModelIndex() == 4){
					if(!helper.sendCommand(ExtenderConfig.Command.GET_INFORMATION_of_7438AC, account, password, "")){
						fail();
						return;
					}
					
					if(!helper.sendCommand(ExtenderConfig.Command.GET_SCHEDULING_24G_of_7438AC, account, password, "")){
						fail();
						return;
					}
					
					if(!helper.sendCommand(ExtenderConfig.Command.GET_SCHEDULING_5G_of_7438AC, account, password, "")){
						fail();
						return;
					}
				}else if(ExtenderConfig.getModelIndex() == 0 && ExtenderConfig.getFirmwareVersion() <= 1.17f){
					if(!helper.sendCommand(ExtenderConfig.Command.GET_INFORMATION_of_OLD7436, account, password, "")){
						fail();
						return;
					}
					
					if(!helper.sendCommand(ExtenderConfig.Command.GET_GUEST_INFO_of_OLD7436, account, password, "")){
						fail();
						return;
					}
					
					if(!helper.sendCommand(ExtenderConfig.Command.GET_SCHEDULING_of_OLD7436, account, password, "")){
						fail();
						return;
					}
				}else{
					if(!helper.sendCommand(ExtenderConfig.Command.GET_INFORMATION, account, password, "")){
						fail();
						return;
					}
					
					// Only the guest-info command differs between model 0 and the other models in
					// this branch.
					if(ExtenderConfig.getModelIndex() == 0){
						if(!helper.sendCommand(ExtenderConfig.Command.GET_GUEST_INFO_7436, account, password, "")){
							fail();
							return;
						}
					}else{
						if(!helper.sendCommand(ExtenderConfig.Command.GET_GUEST_INFO_7438, account, password, "")){
							fail();
							return;
						}
					}
					
					if(!helper.sendCommand(ExtenderConfig.Command.GET_TIME_OF_SYSTEM, account, password, "")){
						fail();
						return;
					}
					
					if(!helper.sendCommand(ExtenderConfig.Command.GET_SCHEDULING, account, password, "")){
						fail();
						return;
					}
				}
				
				// the neighbour lists the analyzer pages draw from
				ExtenderMain.sharedState.requestSsidList(account, password);
				// Reached only if every command in the chosen series returned true.
				succeed();
			};
			
			// Closes the dialog, shows the error and asks for the soft keyboard to be closed.
			private void fail(){
				pendingMessage = handler.obtainMessage(dismissDialogWhat);
				handler.sendMessage(pendingMessage);
				pendingMessage = handler.obtainMessage(showErrorWhat);
				handler.sendMessage(pendingMessage);
				getContext().sendBroadcast(new Intent("action.close.keybroad"));
			}
			
			private void succeed(){
				pendingMessage = handler.obtainMessage(dismissDialogWhat);
				handler.sendMessage(pendingMessage);
				pendingMessage = handler.obtainMessage(goHomeWhat);
				handler.sendMessage(pendingMessage);
				ExtenderConfig.setUsername(account);
				ExtenderConfig.setPassword(password);
			}
		}.start();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the handler's thread, so views and dialogs can be changed here.
		switch(msg.what){
		case showErrorWhat:{
			this.findViewById(R.id.fail_login).setVisibility(View.VISIBLE);
			TextView txt = (TextView) this.findViewById(R.id.login_failed_msg);
			// The view is made visible even when no text can be set.
			if(txt!= null && errorMessage != null){
				txt.setText(errorMessage);
			}
		}break;
		case showDialogWhat:{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View content = inflater.inflate(R.layout.extender_iqsetup_step1_rescan, null);
			((TextView)content.findViewById(R.id.dialog_txt)).setText(R.string.app_management_setup_login_dialog);
			progressDialog = new Dialog(getContext(), R.style.MyDialog2);
			progressDialog.setContentView(content);
			// Neither back nor an outside touch can cancel the dialog, and the key listener below
			// consumes every key. Only dismissDialogWhat closes it.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			});
			progressDialog.show();
		}break;
		case dismissDialogWhat:{
			// Any exception from dismissing is ignored, and the finally block clears the reference
			// whatever happens.
			try{
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}catch(Exception e){
				
			}finally{
				progressDialog = null;
			}
		}break;
		case goHomeWhat:{
 			getContext().sendBroadcast(new Intent("action.close.keybroad"));
 			pushPage(new HomePage(getContext()), PageAnimation.RIGHT_IN, 1, getContext().getString(R.string.app_title_management_homepage));
		}break;
		}
		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a plain Handler.
		return false;
	}
}
