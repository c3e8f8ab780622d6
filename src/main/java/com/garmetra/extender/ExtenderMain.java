/*
 * Runs the app's main screen: a welcome overlay, a signal icon with a spinner, and two menu
 * buttons that open management or a help view. A background ConnectionChecker thread loops every
 * few seconds. Each round it resolves a fixed setup host name, runs DeviceDiscovery and checks the
 * current SSID to pick a device IP, asking the user through a dialog when several devices appear.
 * It then reads the device's root page to decide whether to open the device's setup page. The
 * thread reports each outcome through the Handler, whose callback is this activity, so all view
 * changes happen on the main thread; connectIp, searchResults, selectedIndex, choiceDialog and
 * disconnected are shared between the two threads.
 */
package com.garmetra.extender;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetra.extender.obj.DeviceDiscovery;
import com.garmetra.extender.obj.DeviceDiscovery.DeviceInfo;
import com.garmetra.extender.obj.DeviceListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import widget.ChoiceDialog;

public class ExtenderMain extends Activity implements Callback {

	/**
	 * Masks screenLayout down to its size bits; the size constants ascend from small to extra
	 * large, so both large and extra-large screens return true.
	 */
	public static boolean isLargeScreen(Context context){
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Static so code outside this activity can reach the helper and controller; onCreate assigns
	 * both, and onResume rebuilds either one if it has become null.
	 */
	public static ActivityHelper activityHelper;
	/* controller */
	public static ExtenderController sharedState;
	

	/* set when the extender's setup page should be opened */
	private boolean b_isIQSetup = false;
	/* Handler's message when search thread */
	private final int msgSignalReady = 3;
	/**
	 * The message codes are final fields with constant initializers, so they can serve as case
	 * labels in handleMessage; they must stay distinct from the literal codes 1 (end welcome) and
	 * 2 (controller sending).
	 */
	private final int msgSignalGray = 4;
	private final int msgRefreshMenu = 5;
	private final int msgNoInternet = 6;
	private final int msgGuestNetwork = 7;
	private final int msgHideProgress = 8;
	private final int msgOpenSetup = 9;
	private final int msgShowMacList = 16;	
	
	/**
	 * Static and starting as true, so the first updateMenu shows the gray, disabled state; the
	 * worker sets it false when it reports a ready IP and true for every other outcome.
	 */
	private static boolean disconnected = true;
	/* The state of main view,1:Help ,0 normal */
	private int viewState = 0;

	/* record selected item after show choice dialog when auto search */
	private int selectedIndex = -1;

	/* search thread */
	private ConnectionChecker searchThread;
	/**
	 * Fetched in restartSearch and fetched again by the worker if still null; the worker reads the
	 * current SSID through it.
	 */
	private WifiManager wifiManager;

	/* the ip address of connected */
	private String connectIp;

	private Animation welcomeAnimation;
	/* device discovery */
	private DeviceDiscovery deviceSearcher;
	/**
	 * The welcome overlay stays up this long before message 1 fades it out.
	 */
	private final int welcomeDelayMs = 3000;
	/**
	 * Devices from the last changed discovery, shared with the UI thread; it stays null until the
	 * worker first stores or compares a list, and clears from the UI side take its lock.
	 */
	private ArrayList<DeviceInfo> searchResults;
	/**
	 * Text searched for in the device's page; the single character right after it decides whether
	 * the setup page is opened.
	 */
	private final String iqSetupMarker = "iqsetup_finish = ";
	/**
	 * True from the moment the dialog is built until the user picks an item, which lets onCancel
	 * tell a plain dismissal apart from a pick.
	 */
	private boolean b_choiceIsShowing;

	private ChoiceDialog choiceDialog;

	/**
	 * Press position shared by both menu listeners to tell a tap from a drag.
	 */
	private float downX;
	private float downY;

	private RelativeLayout leftMenu;
	private RelativeLayout rightMenu;
	private ImageView signalImage;
	private HelpInfoView helpView;
	private Intent nextIntent;

	/**
	 * Shows a pressed look on down and restores it on up; returning true for every event keeps the
	 * up event coming to this listener.
	 */
	private OnTouchListener leftTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();

				((ImageView) findViewById(R.id.menubar_left_icon))
						.setImageResource(R.drawable.management_down);

				findViewById(R.id.showmenu).findViewById(R.id.menubar_left)
						.setBackgroundResource(R.drawable.main_button1_press);
				((TextView) findViewById(R.id.showmenu).findViewById(
						R.id.menubar_left_txt)).setTextColor(getResources()
						.getColor(R.color.pressgray));
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// While the controller is sending, the up event is swallowed and the button keeps
				// the pressed look that message 2 set.
				if (sharedState.sendingMessage) {
					return true;
				}
				((ImageView) findViewById(R.id.menubar_left_icon))
						.setImageResource(R.drawable.management);
				findViewById(R.id.menubar_left).setBackgroundResource(R.drawable.main_button1);
				((TextView) findViewById(R.id.menubar_left_txt)).setTextColor(getResources()
						.getColor(R.color.white));
				
				// Tap test: movement under 100 px across and under 50 px down counts as a tap.
				// Down at (10,10) and up at (80,40) opens management; down at (10,10) and up at
				// (150,10) does not.
				if (Math.abs(event.getX() - downX) < 100
						&& Math.abs(event.getY() - downY) < 50) {
					stopSearch();
					nextIntent = new Intent(ExtenderMain.this,ExtenderManagement.class);
					// The IP is handed over before the fields are reset just below.
					ExtenderConfig.setConnectIp(connectIp);
					startActivity(nextIntent);
					overridePendingTransition(R.anim.up_out, R.anim.down_out);
					if ((choiceDialog != null) && choiceDialog.isShowing()){
						choiceDialog.cancel();
					}
					// Clearing results and the selection makes the next discovery with several
					// devices look like a change, so the choice dialog is offered again.
					if (searchResults != null){
						synchronized (searchResults) {
							searchResults.clear();
						}
					}
					connectIp = null;
					selectedIndex = -1;
				}
			}
			return true;
		}
	};

	private OnTouchListener rightTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();

				((ImageView) findViewById(R.id.menubar_right_icon))
						.setImageResource(R.drawable.help_info_down);

				// rightMenu is set by updateMenu, which must have run for the current main layout.
				rightMenu.setBackgroundResource(R.drawable.main_button1_press);
				((TextView) findViewById(R.id.menubar_right_txt))
						.setTextColor(getResources()
								.getColor(R.color.pressgray));
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				((ImageView) findViewById(R.id.menubar_right_icon))
						.setImageResource(R.drawable.help_info);
				rightMenu.setBackgroundResource(R.drawable.main_button1);
				((TextView) findViewById(R.id.menubar_right_txt))
						.setTextColor(getResources().getColor(R.color.white));
				// Same tap test as the left button.
				if (Math.abs(event.getX() - downX) < 100
						&& Math.abs(event.getY() - downY) < 50) {
					stopSearch();
					// Replacing the content with the help view drops every main-layout view, so
					// viewState 1 turns the view-touching methods and handlers into no-ops until
					// resetMainView.
					helpView = new HelpInfoView(ExtenderMain.this, 0);
					setContentView(helpView);
					viewState = 1;
				}
			}
			return true;
		}
	};

	/**
	 * Built during construction on the main thread, so its messages are handled there by
	 * handleMessage.
	 */
	private Handler handler = new Handler(this);
	/**
	 * Both wifi actions run on new threads to keep WifiManager work off the main thread; the only
	 * other registered action rebuilds the main view.
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("action.disable.wifi")) {
				new Thread() {
					public void run() {
						disconnectWifi();
					};
				}.start();
				return;
			} else if (action.equals("action.anable.wifi")) {
				new Thread() {
					public void run() {
						enableWifi();
					};
				}.start();
				return;
			}

			resetMainView();
		}
	};

	/**
	 * Must run after each setContentView of the main layout, because the cached menus and signal
	 * image would otherwise point into a discarded view tree.
	 */
	private void updateMenu() {
		if (viewState == 1) {
			return;
		}

		leftMenu = ((RelativeLayout) findViewById(R.id.showmenu)
				.findViewById(R.id.menubar_left));

		rightMenu = (RelativeLayout) findViewById(R.id.showmenu).findViewById(
				R.id.menubar_right);
		leftMenu.setOnTouchListener(leftTouchListener);
		rightMenu.setOnTouchListener(rightTouchListener);

		signalImage = (ImageView) findViewById(R.id.signal_gray_pic);

		// Sizes the spinner to match the signal image so the two can swap in place.
		signalImage.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Early layout passes can report zero size; the listener stays registered
						// until a pass with a real size, then removes itself.
						if (signalImage.getWidth() == 0
								|| signalImage.getHeight() == 0) {
							return;
						}
						ProgressBar progress = (ProgressBar) findViewById(R.id.signal_gray_pic_animation);
						RelativeLayout rootlayout = (RelativeLayout) findViewById(R.id.signal);

						ViewGroup.LayoutParams param = progress
								.getLayoutParams();
						param.width = signalImage.getWidth();
						param.height = signalImage.getHeight();
						rootlayout.updateViewLayout(progress, param);

						signalImage.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		((ImageView) findViewById(R.id.menubar_left_icon))
				.setImageResource(R.drawable.management);
		((ImageView) findViewById(R.id.menubar_right_icon))
				.setImageResource(R.drawable.help_info);
		((TextView) findViewById(R.id.menubar_right_txt))
				.setText(getString(R.string.app_main_menu_helpinfo));

		// Shows the state the worker last reported, which survives a rebuilt layout because the
		// flag is static.
		if (disconnected) {
			ImageView signalGrayPic = (ImageView) findViewById(R.id.signal_gray_pic);
			if (signalGrayPic != null) {
				signalGrayPic.setImageResource(R.drawable.signal_gray);
			}
			hideProgress();
			leftMenu.setEnabled(false);

			ImageView managementIcon = (ImageView) findViewById(R.id.menubar_left_icon);
			if (managementIcon != null) {
				managementIcon.setImageResource(R.drawable.management_down);
			}

			findViewById(R.id.showmenu)
					.findViewById(R.id.menubar_left)
					.setBackgroundResource(R.drawable.main_button1_press);
			((TextView) findViewById(R.id.showmenu).findViewById(
					R.id.menubar_left_txt)).setTextColor(getResources()
					.getColor(R.color.pressgray));
		} else {
			((ImageView) findViewById(R.id.signal_gray_pic))
					.setImageResource(R.drawable.signal_y);

			hideProgress();
			leftMenu.setEnabled(true);
			((ImageView) findViewById(R.id.menubar_left_icon))
					.setImageResource(R.drawable.management);

			findViewById(R.id.showmenu).findViewById(R.id.menubar_left)
					.setBackgroundResource(R.drawable.main_button1);
			((TextView) findViewById(R.id.showmenu).findViewById(
					R.id.menubar_left_txt)).setTextColor(getResources()
					.getColor(R.color.white));
		}

	}

	/**
	 * Resets the main view to the gray, disabled state with the spinner showing, then replaces the
	 * worker thread.
	 */
	private void restartSearch() {

		if (viewState == 0) {
			ImageView signalGrayPic = (ImageView) findViewById(R.id.signal_gray_pic);
			if (signalGrayPic != null) {
				signalGrayPic.setImageResource(R.drawable.signal_gray);
			}
			// hideProgress followed by showProgress below leaves the spinner visible either way.
			hideProgress();
			// leftMenu must already be bound by updateMenu, which onCreate and resetMainView both
			// call first.
			leftMenu.setEnabled(false);

			ImageView managementIcon = (ImageView) findViewById(R.id.menubar_left_icon);
			if (managementIcon != null) {
				managementIcon.setImageResource(R.drawable.management_down);
			}

			findViewById(R.id.showmenu)
					.findViewById(R.id.menubar_left)
					.setBackgroundResource(R.drawable.main_button1_press);
			((TextView) findViewById(R.id.showmenu).findViewById(
					R.id.menubar_left_txt)).setTextColor(getResources()
					.getColor(R.color.pressgray));
		}
		showProgress();
		stopSearch();
		wifiManager = (WifiManager) this.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		// requestStop only flags and interrupts the old thread without waiting, so the old round
		// may still post one last status message.
		if (searchThread != null) {
			searchThread.requestStop();
		}
		searchThread = new ConnectionChecker();
		searchThread.start();
	}

	private void showProgress() {
		if (viewState == 1) {
			return;
		}
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.signal_gray_pic_animation);
		progressBar.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the icon's space so the layout does not shift while the spinner shows.
		findViewById(R.id.signal_gray_pic).setVisibility(View.INVISIBLE);
	}

	private void hideProgress() {
		if (viewState == 1) {
			return;
		}
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.signal_gray_pic_animation);
		// GONE for the spinner, so only the icon takes part in the layout.
		progressBar.setVisibility(View.GONE);
		findViewById(R.id.signal_gray_pic).setVisibility(View.VISIBLE);
	}

	private void startWelcomeTimer() {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(welcomeDelayMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Sent from finally so the overlay still goes away if the sleep is
					// interrupted.
					Message msg = handler.obtainMessage(1);
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	private void stopSearch() {
		if (searchThread != null) {
			searchThread.requestStop();
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the help view returns to the main view and restarts the search instead of
		// closing.
		if (viewState == 1) {
			resetMainView();
			return;
		}
		finish();
	}

	private void resetMainView() {

		// viewState must be 0 before updateMenu and restartSearch, which skip their work while it
		// is 1; updateMenu must also precede restartSearch, which uses leftMenu.
		viewState = 0;
		setContentView(R.layout.extender_main);
		// The welcome overlay belongs only to launch, so a rebuilt main view hides it at once.
		findViewById(R.id.welcomelayout).setVisibility(View.GONE);
		updateMenu();
		restartSearch();
	}

	/* show device choice dialog */
	private void showChoiceDialog() {

		if (viewState == 1) {
			return;
		}
		// Only one dialog at a time; the worker blocks while one is open.
		if ((choiceDialog != null) && choiceDialog.isShowing()) {
			return;
		}
		b_choiceIsShowing = true;
		choiceDialog = new ChoiceDialog(ExtenderMain.this, R.style.MyDialog,
				ChoiceDialog.DialogStyle.alert);

		final View view = LayoutInflater.from(this).inflate(
				R.layout.own_dialog_choose_connect, null);

		choiceDialog.setCancelable(true);
		choiceDialog.setCanceledOnTouchOutside(false);
		choiceDialog.setContentView(view);
		// Runs both on dismissal and after a pick; a pick clears b_choiceIsShowing first, so the
		// selection is kept only in that case.
		choiceDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (b_choiceIsShowing) {
					selectedIndex = -1;
					if (searchResults != null){
						synchronized (searchResults) {
							searchResults.clear();
						}
					}
				}
				// Nulling the field also ends the worker's wait on an open dialog.
				choiceDialog = null;
			}
		});

		choiceDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				ListView connectList = (ListView) view
						.findViewById(R.id.connect_list);
				// With nothing to list, the dialog cancels itself; b_choiceIsShowing is still
				// true, so that cancel also clears the selection.
				if (searchResults == null) {
					choiceDialog.cancel();
					return;
				}
				if (searchResults.size() < 1) {
					choiceDialog.cancel();
					return;
				}
				// Sorting searchResults in place before copying keeps a list position valid as an
				// index into searchResults, which the worker reads when the next discovery returns
				// the same devices.
				sortByMac(searchResults);

				// The adapter gets a copy, so later changes to searchResults by the worker do not
				// change the rows shown.
				ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
				list.addAll(searchResults);
				connectList.setAdapter(new DeviceListAdapter(ExtenderMain.this,
						list));
				connectList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						DeviceInfo item = list.get(position);
						selectedIndex = position;
						connectIp = item.ip;
						ExtenderConfig.log("==================>mConntectIP = " + connectIp);
						// A pick marks the app connected; the worker reads connectIp after its
						// wait loop ends.
						ExtenderConfig.setConnected(true);
						b_choiceIsShowing = false;
						choiceDialog.cancel();
					}
				});

			}
		});
		// show throws BadTokenException when the activity's window is no longer valid; the dialog
		// then stays unshown.
		try {
			choiceDialog.show();
		} catch (BadTokenException e) {
			return;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
		// A window feature has to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.extender_main);
		// Discovery comes from a shared instance, and the worker calls it on each round.
		deviceSearcher = DeviceDiscovery.getInstance();
		startWelcomeTimer();
		activityHelper = new ActivityHelper(this);

		updateMenu();
		// The controller gets this activity's handler, so its messages, such as code 2, come back
		// through handleMessage.
		sharedState = new ExtenderController(this);
		sharedState.handler = handler;

		IntentFilter filter = new IntentFilter();
		filter.addAction("action.turn.back.home.page");
		filter.addAction("action.disable.wifi");
		filter.addAction("action.anable.wifi");
		// Registered here and unregistered in onDestroy.
		registerReceiver(wifiReceiver, filter);
	}

	@Override
	protected void onDestroy() {

		// Drops queued codes 1 and 2 and several worker codes so they are not handled after
		// destruction.
		handler.removeMessages(1);
		handler.removeMessages(msgSignalReady);
		handler.removeMessages(msgSignalGray);
		handler.removeMessages(msgRefreshMenu);
		handler.removeMessages(msgNoInternet);
		handler.removeMessages(msgGuestNetwork);
		handler.removeMessages(2);

		unregisterReceiver(wifiReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The worker stops whenever the activity leaves the foreground.
		stopSearch();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so the first search starts here; the help view does not
		// search.
		if (viewState == 0) {
			restartSearch();
		}
		if (activityHelper == null) {
			activityHelper = new ActivityHelper(this);
		}
		if (sharedState == null) {
			sharedState = new ExtenderController(this);
			sharedState.handler = handler;
		}

	}

	/* send email */
	public void openEMailActivity(View v) {

		Intent data = new Intent(Intent.ACTION_SEND);
		// The tapped view's text is used as the recipient address.
		data.putExtra(Intent.EXTRA_EMAIL, new String[] { ((TextView) v).getText().toString() });
		data.setType("text/plain");
		startActivity(Intent.createChooser(data, getString(R.string.open_email)));

	}

	/* open url */
	public void openWebActivity(View v) {

		// The tapped view's text is parsed as the URI to open.
		Uri uri = Uri.parse(((TextView) v).getText().toString());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/* help view */
	public void titleLeftButton(View v) {
		// Leaves the help view the same way Back does.
		resetMainView();
	}

	public void titleRightButton(View v) {

	}

	/* search for the extender and check whether its setup page should be opened */
	private class ConnectionChecker extends Thread {

		/**
		 * Checked only at the top of each round; requestStop also interrupts, which ends a sleep
		 * early through InterruptedException.
		 */
		private boolean running = true;
		/**
		 * Kept in a field so the IOException handler can read the response code and finally can
		 * disconnect it.
		 */
		public HttpURLConnection connection;

		/* copy the search results */
		private void storeResults(ArrayList<DeviceInfo> results) {
			// A null list keeps the previous results; otherwise the elements are copied, so
			// searchResults never shares the discovery's list object.
			if (results == null) {
				return;
			}
			if (searchResults == null) {
				searchResults = new ArrayList<DeviceInfo>();
			}
			searchResults.clear();

			for (int i = 0; i < results.size(); i++) {
				searchResults.add(results.get(i));
			}
		}

		/**
		 * Posts gray signal, hidden spinner and the no-internet toast, in that order.
		 */
		private void reportError() {
			Message msg = handler.obtainMessage(msgSignalGray);
			handler.sendMessage(msg);
			msg = handler.obtainMessage(msgHideProgress);
			handler.sendMessage(msg);
			msg = handler.obtainMessage(msgNoInternet);
			handler.sendMessage(msg);
		}

		/* Make sure devices have no change */
		private boolean isSameList(ArrayList<DeviceInfo> results) {
			if (searchResults == null) {
				searchResults = new ArrayList<DeviceInfo>();
			}
			ExtenderConfig.log("Check domanName 2"
							+ " _SearchList.size() : " + searchResults.size()
							+ "," + results.size());
			// Same size, and every new MAC found case-insensitively in the stored list, counts as
			// the same list. Example: stored [AA, BB] and new [bb, aa] match.
			if (searchResults.size() != results.size()) {
				return false;
			}

			for (int n = 0; n < results.size(); n++) {
				String mac = results.get(n).mac;
				boolean found = false;
				for (int m = 0; m < searchResults.size(); m++) {
					if (searchResults.get(m).mac.equalsIgnoreCase(mac)) {
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
			return true;
		}

		/* resolve the ip of extender setup address */
		private String resolveSetupHost() {
			Socket socket = null;
			try {
				// Resolves the fixed setup host name and opens TCP port 80 with a 3-second
				// timeout; the peer address is returned only if the connect succeeds.
				SocketAddress sockaddr = new InetSocketAddress("edimaxext.setup", 80);
				socket = new Socket();
				// Connect with 3 s timeout
				socket.connect(sockaddr, 3000);
				InetAddress inetaddress = socket.getInetAddress();
				String ip = null;
				if (inetaddress != null) {
					ip = inetaddress.getHostAddress();
				}
				socket.close();
				if (ip != null) {
					return ip;
				}
			} catch (IOException e) {
				// ignore
			}
			// Resolution failures, timeouts and refusals are all IOExceptions and end up here as
			// null.
			return null;
		}

		/**
		 * Sets the flag and wakes the thread from any sleep, so it does not sit out the 5-second
		 * pause.
		 */
		public void requestStop() {
			this.running = false;
			if (!isInterrupted()) {
				this.interrupt();
			}
		}

		/* the function of thread */
		public void run() {
			// The first round starts after 50 ms; later rounds wait 5 seconds. Each continue
			// inside the try still runs finally, so every round ends by posting one of three
			// status outcomes.
			int delay = 50;
			while (running) {
				boolean isGuest = false;
				try {
					Thread.sleep(delay);
					delay = 5000;
					// No searching while the user is choosing from the dialog.
					if ((choiceDialog != null) && choiceDialog.isShowing()) {
						continue;
					}

					if (wifiManager == null) {
						wifiManager = (WifiManager) getApplicationContext()
								.getSystemService(Context.WIFI_SERVICE);
						if (wifiManager == null) {
							continue;
						}
					}
					String domainIP = resolveSetupHost();
					// Each round starts from the host-name result, which is null when the name did
					// not connect.
					connectIp = domainIP;
					
					/* the ip address is not fixed */
					ExtenderConfig.setConnected(false);
					ArrayList<DeviceInfo> foundDevices = deviceSearcher.discover(20, 3000);
					ExtenderConfig.log("Check domanName ip :" + connectIp + " local search : ");
					/* check SSID */
					String ssid = wifiManager.getConnectionInfo().getSSID();

					// A null SSID skips the round, but finally still reports using the resolved
					// IP.
					if (ssid == null) {
						continue;
					}
					// Nothing resolved and nothing discovered means no device, so the error is
					// shown.
					if (connectIp == null && (foundDevices == null || foundDevices.size() < 1)) {
						/* no available device */
						reportError();
						continue;
					}
					// Off the setup network, the IP comes from discovery: a single device is used
					// only if the host name did not resolve, and several devices go to the user.
					if (!ssid.toLowerCase().contains("edimaxext.setup")
							&& foundDevices != null) {
						ExtenderConfig.log("Check domanName _SearchList.size() : "
										+ foundDevices.size() + ",mConntectIP=" + connectIp);
						if (foundDevices.size() < 1 && connectIp == null) {
							reportError();
							continue;
						} else if (foundDevices.size() == 1) {
							if (connectIp == null) {
								connectIp = foundDevices.get(0).ip;
								ExtenderConfig.setConnected(true);
								storeResults(foundDevices);
							}
						} else {
							// A changed list is stored and shown. The thread sleeps in 100 ms
							// steps first until the UI builds the dialog, then until it closes, so
							// the user's pick lands in connectIp before the code below reads it.
							if (!isSameList(foundDevices)) {
								/* Device list has changed,store list,and refresh dialog */
								storeResults(foundDevices);
								if (foundDevices.size() > 1) {
									handler.sendEmptyMessage(msgShowMacList);
									while (choiceDialog == null) {
										Thread.sleep(100);
									}
									while (choiceDialog != null && choiceDialog.isShowing()) {
										Thread.sleep(100);
									}
								}
							} else {
								/* Same list, index no change; the index is read once, as the UI may reset it */
								synchronized (searchResults) {
									int index = selectedIndex;
									if (index >= 0 && index < searchResults.size()) {
										connectIp = searchResults.get(index).ip;
										ExtenderConfig.setConnected(true);
									}
								}
							}
						}
						// With no IP the round ends; the error shows only when discovery found
						// nothing.
						if (connectIp == null) {
							if (foundDevices.size() < 1) {
								reportError();
							}
							continue;
						}
					}

					// Off the second setup SSID, the device's root page is fetched to check the
					// marker; on that SSID the setup page is opened directly.
					if (ssid.indexOf("GarmetraEXT.Setup") < 0) {

						b_isIQSetup = false;
						connection = (HttpURLConnection) new URL("http",
								connectIp, 80, "").openConnection();

						// Builds an HTTP Basic Authorization header from a fixed credential pair
						// encoded with Commons Codec Base64.
						byte[] auth = new org.apache.commons.codec.binary.Base64().encode("admin:1234".getBytes());
						String authStr = new String(auth);
						connection.setRequestProperty("Authorization",
								"Basic " + authStr);
						connection.setRequestProperty("Connection", "close");
						connection.setDoInput(true);
						connection.setDoOutput(false);
						connection.setUseCaches(false);
						connection.setRequestMethod("GET");
						// Waits at most 3 s to connect and 5 s for each read, so a silent device
						// cannot stall the loop for long.
						connection.setConnectTimeout(3000);
						connection.setReadTimeout(5000);
						connection.connect();
						InputStream inputstream = connection.getInputStream();
						// count is how much of the marker has matched so far. For a body
						// containing "iqsetup_finish = 0", the marker completes and the next
						// character '0' opens setup; "= 1" does not, and a body without the marker
						// leaves the false set above.
						int ch;
						int count = 0;
						while ((ch = inputstream.read()) != -1) {
							if (count < iqSetupMarker.length()) {
								if (iqSetupMarker.charAt(count) == ch) {
									count++;
									continue;
								} else {
									/* mismatch, start matching the marker again */
									count = 0;
								}
							} else {
								if (ch == '0') {
									b_isIQSetup = true;
								} else {
									b_isIQSetup = false;
								}
								break;
							}
						}
						if (inputstream != null) {
							inputstream.close();
						}

					} else {
						b_isIQSetup = true;
					}

				} catch (MalformedURLException e) {
					// Caught before IOException, its superclass: no IP and no setup for this
					// round.
					b_isIQSetup = false;
					connectIp = null;
					ExtenderConfig.log("MalformedURLException ");
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A 401 reply means the device answered but refused the credentials, so its IP
					// is kept and still reported as ready.
					boolean clearIp = true;
					/* keep the ip when the device asked for authentication */
					try {
						if (connection != null) {
							// Reading the code can throw again; the IP is then cleared.
							int responseCode = connection.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
								clearIp = false;
							}
						}
					} catch (IOException e1) {
					}
					ExtenderConfig.log("IOException  cleanIP=" + clearIp);
					if (clearIp) {
						connectIp = null;

					}
					// Clearing the stored list makes the next discovery with several devices count
					// as changed.
					if (searchResults != null){
						searchResults.clear();
					}
					b_isIQSetup = false;
					Throwable cause = e.getCause();
					// Walks the cause chain for an exact EOFException or ConnectException class.
					// Either one counts as a guest network, which shows the toast and blocks the
					// ready report.
					while (cause != null) {
						if (cause.getClass() == java.io.EOFException.class
								|| cause.getClass() == java.net.ConnectException.class) {
							ExtenderConfig
									.log("==================>Guest");
							isGuest = true;
							Message msg = handler.obtainMessage(msgGuestNetwork);
							handler.sendMessage(msg);
							break;
						}
						cause = cause.getCause();
					}
					continue;
				} catch (InterruptedException e2) {
					e2.printStackTrace();
					// An interrupt from requestStop ends the loop; finally still posts one last
					// status.
					running = false;
					break;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					ExtenderConfig.log("finallt mConntectIP=" + connectIp
							+ ",b_isIQSetup=" + b_isIQSetup + ",_isGuest="
							+ isGuest);

					// Exactly one outcome per round: open setup, ready with the IP stored and
					// login reset, or gray with the spinner hidden.
					if (b_isIQSetup) {
						Message msg = handler.obtainMessage(msgOpenSetup);
						handler.sendMessage(msg);
					} else if (connectIp != null && !(b_isIQSetup) && !(isGuest)) {
						ExtenderConfig.setConnectIp(connectIp);
						ExtenderConfig.setLoggedIn(false);
						disconnected = false;
						Message msg = handler.obtainMessage(msgSignalReady);
						handler.sendMessage(msg);
					} else {
						disconnected = true;
						Message msg = handler.obtainMessage(msgHideProgress);
						handler.sendMessage(msg);
						msg = handler.obtainMessage(msgSignalGray);
						handler.sendMessage(msg);
					}
				}
			}

		}
	}

	/* save the configuration of the current network, then disconnect */
	public void disconnectWifi() {
		// Runs on a background thread started by the receiver.
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);

		if (wm == null) {
			return;
		}
		if (!wm.isWifiEnabled()) {
			return;
		}
		WifiInfo wifiInfo = wm.getConnectionInfo();
		if (wifiInfo != null && wifiInfo.getSSID() != null) {
			List<WifiConfiguration> listwifiConfiguration;
			listwifiConfiguration = wm.getConfiguredNetworks();
			if (listwifiConfiguration != null) {
				for (int i = 0; i < listwifiConfiguration.size(); i++) {
					WifiConfiguration wifiConfiguration = listwifiConfiguration
							.get(i);
					if (wifiConfiguration.SSID != null) {

						// Saved SSIDs are normally quoted, while getSSID may return the name with
						// or without quotes. Comparing both forms makes Home match "Home".
						String quotedSsid = "\"" + wifiInfo.getSSID() + "\"";
						if (wifiInfo.getSSID().equalsIgnoreCase(
								wifiConfiguration.SSID)
								|| quotedSsid.equalsIgnoreCase(wifiConfiguration.SSID)) {
							// The saved config is kept in ExtenderConfig so enableWifi can restore
							// it.
							ExtenderConfig.setWifiConfig(wifiConfiguration);
							break;
						}
					}
				}
			}
		}
		// Disconnects even if no saved config matched.
		wm.disconnect();
	}

	public void sortByMac(ArrayList<DeviceInfo> list) {
		Collections.sort(list, new java.util.Comparator<Object>() {

			public int compare(Object lhs, Object rhs) {
				DeviceInfo lhsDevice = (DeviceInfo) lhs;
				DeviceInfo rhsDevice = (DeviceInfo) rhs;
				return compareByMac(lhsDevice, rhsDevice);
			}

			/* descending order of MAC */
			private int compareByMac(DeviceInfo lhsDevice, DeviceInfo rhsDevice) {
				// Compares rhs to lhs for descending, case-sensitive order. Example: 00:22 sorts
				// before 00:11.
				return rhsDevice.mac.compareTo(lhsDevice.mac);
			}
		});
	}

	/**
	 *  re-enable the saved networks and reconnect
	 */
	public void enableWifi() {
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		if (wm == null) {
			return;
		}
		if (!wm.isWifiEnabled()) {
			return;
		}
		int netId = -1;

		// Re-applies the config saved by disconnectWifi; enabling it with true disables the other
		// networks so this one is tried first.
		netId = wm.updateNetwork(ExtenderConfig.getWifiConfig());
		if (ExtenderConfig.getWifiConfig() != null) {
			wm.enableNetwork(netId, true);
		}
		wm.startScan();
		List<WifiConfiguration> listwifiConfiguration = wm
				.getConfiguredNetworks();
		if (listwifiConfiguration != null) {
			WifiConfiguration wifiConfiguration;
			for (int i = 0; i < listwifiConfiguration.size(); i++) {

				wifiConfiguration = listwifiConfiguration.get(i);

				netId = wm.updateNetwork(wifiConfiguration);

				if (wifiConfiguration.SSID != null) {
					// With nothing saved, the first configured network is given that priority
					// instead.
					if (ExtenderConfig.getWifiConfig() == null && i == 0) {
						wm.enableNetwork(netId, true);
					}
					// Every network with an SSID is then enabled without disabling the others, so
					// all remain candidates for reconnect.
					wm.enableNetwork(netId, false);
				}
			}
		}
		wm.reconnect();
		// Persists the updated network list.
		wm.saveConfiguration();

	}

	@Override
	public boolean handleMessage(Message msg) {

		// Runs on the main thread; returning false lets Handler's own handleMessage run
		// afterwards.
		switch (msg.what) {
		case msgOpenSetup:
			Uri uri = Uri.parse("http://edimaxext.setup");
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			// Opens the setup host's page in another app in a new task and closes this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			break;

		case msgHideProgress:
			hideProgress();
			break;
		// Same text as the no-internet case, shown for longer.
		case msgGuestNetwork: // current note is in guest network
			Toast t1 = Toast.makeText(ExtenderMain.this, getResources()
					.getString(R.string.main_check_internet_error_1),
					Toast.LENGTH_LONG);
			t1.show();
			break;
		case msgNoInternet:
			Toast t = Toast.makeText(ExtenderMain.this, getResources()
					.getString(R.string.main_check_internet_error_1),
					Toast.LENGTH_SHORT);
			t.show();
			break;
		case msgRefreshMenu:
			updateMenu();
			break;
		case msgSignalGray:
			// Only the main layout has these views; the help view ignores the message.
			if (viewState == 0) {
				ImageView signalGrayPic = (ImageView) findViewById(R.id.signal_gray_pic);
				if (signalGrayPic != null) {
					signalGrayPic.setImageResource(R.drawable.signal_gray);
				}
				leftMenu.setEnabled(false);
				ImageView managementIcon = (ImageView) findViewById(R.id.menubar_left_icon);
				if (managementIcon != null) {
					managementIcon.setImageResource(R.drawable.management_down);
				}

				findViewById(R.id.showmenu)
						.findViewById(R.id.menubar_left)
						.setBackgroundResource(R.drawable.main_button1_press);
				((TextView) findViewById(R.id.showmenu).findViewById(
						R.id.menubar_left_txt)).setTextColor(getResources()
						.getColor(R.color.pressgray));
			}
			break;
		case msgSignalReady:
			if (viewState == 0) {
				// Success stops the worker, so the found IP stands until the next restartSearch.
				stopSearch();
				((ImageView) findViewById(R.id.signal_gray_pic))
						.setImageResource(R.drawable.signal_y);
				hideProgress();
				leftMenu.setEnabled(true);

				((ImageView) findViewById(R.id.menubar_left_icon))
						.setImageResource(R.drawable.management);

				findViewById(R.id.showmenu).findViewById(R.id.menubar_left)
						.setBackgroundResource(R.drawable.main_button1);
				((TextView) findViewById(R.id.showmenu).findViewById(
						R.id.menubar_left_txt)).setTextColor(getResources()
						.getColor(R.color.white));
				break;
			}
			break;
		case 1:
			// the fade is set here, on the main thread that owns the view
			if (viewState == 0) {
				welcomeAnimation = AnimationUtils.loadAnimation(
						ExtenderMain.this, android.R.anim.fade_out);
				// The 300 ms fade is attached as the view becomes GONE, so it plays as the overlay
				// leaves.
				welcomeAnimation.setDuration(300);
				findViewById(R.id.welcomelayout).setAnimation(
						welcomeAnimation);
				findViewById(R.id.welcomelayout).setVisibility(View.GONE);
			}
			break;
		case 2:
			// Marks the controller as sending and locks the left button in its pressed look;
			// leftTouchListener ignores taps while the flag is set.
			sharedState.sendingMessage = true;

			findViewById(R.id.menubar_left).setBackgroundResource(
					R.drawable.main_button1_press);
			((TextView) findViewById(R.id.menubar_left_txt))
					.setTextColor(getResources().getColor(R.color.pressgray));
			((ImageView) findViewById(R.id.menubar_left_icon))
					.setImageResource(R.drawable.management_down);

			break;
		case msgShowMacList:
			ExtenderConfig.log("showMacList");
			// Requested by the worker, which waits until this dialog exists and then closes.
			showChoiceDialog();
			break;
		}
		return false;
	}
}
