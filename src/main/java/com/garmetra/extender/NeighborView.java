/*
 * Draws nearby Wi-Fi networks as coloured arcs over a channel axis, one arc per scan record, with
 * a rescan button and a link to a scan-result page. Device commands sent through
 * ExtenderMain.activityHelper fetch the SSID list, loadSurveyList copies the shared-state list
 * into scanResults and surveyList, and GraphView.refreshData snapshots one of those into the
 * entries it draws. Background threads mark their work with the scanning, drawing and animating
 * flags and post codes to uiHandler, whose handleMessage updates the dialog and the graph on the
 * thread that built the view. The graph is created on the first dispatchDraw, when the view's
 * width is known, and scanTask and jitterTask do nothing unless ready is true.
 */
package com.garmetra.extender;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garmetra.extender.schedule.ScanRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements Handler.Callback so uiHandler can deliver the message codes below to handleMessage.
 */
public class NeighborView extends BasePageView implements Handler.Callback
{
	private final boolean enabled = false;
	
	/**
	 * RGB triples, each with a fixed alpha of 200. They are shuffled once per view in initViews
	 * and then indexed by entry position in onDraw. The 120 entries cover the graph's capacity of
	 * 100 arcs, and because some triples repeat, two arcs can share a colour.
	 */
	PaletteColor[] palette =
		{
			new PaletteColor(255, 192, 203),
			new PaletteColor(199,  21, 133),
			new PaletteColor(221, 160, 221),
			new PaletteColor(255,   0, 255),
			new PaletteColor(147, 112, 219),
			new PaletteColor( 65, 105, 225),
			new PaletteColor(176, 196, 222),
			new PaletteColor( 70, 130, 180),
			new PaletteColor(  0, 255, 205),
			new PaletteColor(  0, 100,   0),
			new PaletteColor( 85, 107,  47),
			new PaletteColor(  0, 255,   0),
			new PaletteColor(250, 250, 210),
			new PaletteColor(255, 215,   0),
			new PaletteColor(255, 165,   0),
			new PaletteColor(210, 105,  30),
			new PaletteColor(255,  99,  71),
			new PaletteColor(178,  34,  34),
			new PaletteColor(128,   0, 128),
			new PaletteColor( 20, 128, 128),
			new PaletteColor(222, 192, 113),
			new PaletteColor( 44,  61, 133),
			new PaletteColor(205,  65, 221),
			new PaletteColor(255, 219, 255),
			new PaletteColor(147,   0, 219),
			new PaletteColor(196, 105, 225),
			new PaletteColor(176, 130, 222),
			new PaletteColor( 70, 176, 180),
			new PaletteColor(  0, 255, 100),
			new PaletteColor(255, 100,   0),
			new PaletteColor( 85, 107,  47),
			new PaletteColor(  0, 255, 107),
			new PaletteColor(255, 250, 210),
			new PaletteColor(215, 215,   0),
			new PaletteColor(210, 165,   0),
			new PaletteColor(210,   0,  30),
			new PaletteColor( 34,  99,  71),
			new PaletteColor(178,  34, 178),
			new PaletteColor(128, 128, 128),
			new PaletteColor(128,   0, 128),
			new PaletteColor(255,   0, 203),
			new PaletteColor(  0,  21, 221),
			new PaletteColor(221, 219, 221),
			new PaletteColor( 23,   0, 255),
			new PaletteColor(105, 112, 219),
			new PaletteColor( 65,  85, 225),
			new PaletteColor( 47, 196, 222),
			new PaletteColor( 70, 221, 180),
			new PaletteColor(  0, 196, 205),
			new PaletteColor(196, 100,   0),
			new PaletteColor( 85, 107,  47),
			new PaletteColor(100, 221,   0),
			new PaletteColor(215, 250, 210),
			new PaletteColor(105, 215,   0),
			new PaletteColor(  0, 221,   0),
			new PaletteColor(  0, 105,  30),
			new PaletteColor(255,   0, 128),
			new PaletteColor(128,  34,  34),
			new PaletteColor( 20,   0, 128),
			new PaletteColor( 34,  34, 128),
			new PaletteColor( 34, 192, 203),
			new PaletteColor(221,  21, 133),
			new PaletteColor(255,  21, 221),
			new PaletteColor(255,  21, 255),
			new PaletteColor(147, 255, 219),
			new PaletteColor(147, 105, 225),
			new PaletteColor(105, 196, 222),
			new PaletteColor( 70, 100, 196),
			new PaletteColor(222, 222, 205),
			new PaletteColor(100, 100,   0),
			new PaletteColor( 85, 222,  47),
			new PaletteColor(105, 255,   0),
			new PaletteColor(250,  85, 210),
			new PaletteColor( 47,  85,   0),
			new PaletteColor(255, 250,   0),
			new PaletteColor(250, 105,  30),
			new PaletteColor(255,  47,  71),
			new PaletteColor( 30,  34,  34),
			new PaletteColor(128,   0,  47),
			new PaletteColor( 71, 128, 128),
			new PaletteColor(128, 192, 203),
			new PaletteColor(192,  21, 133),
			new PaletteColor(221,  21, 221),
			new PaletteColor(203,   0, 255),
			new PaletteColor(147,   0, 219),
			new PaletteColor( 65, 105, 147),
			new PaletteColor(203, 196, 222),
			new PaletteColor( 70, 105, 180),
			new PaletteColor(  0, 203, 205),
			new PaletteColor(  0, 105, 222),
			new PaletteColor( 85, 203,  47),
			new PaletteColor(  0, 255,  85),
			new PaletteColor( 85, 203, 210),
			new PaletteColor(255, 111,   0),
			new PaletteColor( 33, 165,   0),
			new PaletteColor(210,  55,  30),
			new PaletteColor(255,  23,  71),
			new PaletteColor( 55,  34,  34),
			new PaletteColor(128,  78, 128),
			new PaletteColor( 20,   0, 128),
			new PaletteColor(255,  22, 203),
			new PaletteColor( 34,  21, 133),
			new PaletteColor( 21,  89, 221),
			new PaletteColor( 35,   0, 255),
			new PaletteColor(147,  99, 219),
			new PaletteColor( 65, 123, 225),
			new PaletteColor( 82,  73, 222),
			new PaletteColor( 70, 123, 180),
			new PaletteColor( 77, 255, 205),
			new PaletteColor( 12,  78,   0),
			new PaletteColor( 46,  79,  47),
			new PaletteColor( 79,  12,   0),
			new PaletteColor(111,   0, 210),
			new PaletteColor(255, 222,   0),
			new PaletteColor( 99, 165,   0),
			new PaletteColor(234,  66,  30),
			new PaletteColor( 78,  99,  71),
			new PaletteColor(178,  38,  34),
			new PaletteColor( 74,   0, 128),
			new PaletteColor( 20,  45, 128),
		};

	/**
	 * Copies of the scanned records, each with baseLevel set to its scanned signal, which
	 * jitterTask then varies. Every reader and writer locks on the list itself.
	 */
	private ArrayList<ScanRecord> surveyList = new ArrayList<ScanRecord>();
	/**
	 * Holds the same record objects as the shared-state list rather than copies, and is rebuilt
	 * only on a manual load.
	 */
	private ArrayList<ScanRecord> scanResults = new ArrayList<ScanRecord>();
	/**
	 * Channel numbers in axis order. A channel's position in this list is its horizontal slot on
	 * the graph.
	 */
	private ArrayList<Integer> channels = new ArrayList<Integer>();
	private GraphView graph;

	/**
	 * Three full-size layers that onDraw draws in order: grid, then bars, then overlay. All three
	 * are recreated together when the size changes or rebuildNeeded is set, and releaseResources
	 * recycles them.
	 */
	private Bitmap gridBitmap;
	private Bitmap barBitmap;
	private Bitmap overlayBitmap;
	private Canvas barCanvas;
	private Canvas overlayCanvas;

	/**
	 * Picks the table layout on large screens. rebuildNeeded is set so that the first onDraw
	 * builds the bitmap layers.
	 */
	public NeighborView(Context context)
	{
		super(context);

		if (ExtenderMain.isLargeScreen(getContext()))
		{
			LayoutInflater.from(context).inflate(R.layout.extender_management_wifi_analyzer_neighbor_table, this, true);
		}
		else
		{
			LayoutInflater.from(context).inflate(R.layout.extender_management_wifi_analyzer_neighbor, this, true);
		}
		
		rebuildNeeded.set(true);

		initViews();
	}

	/**
	 * Deep-copies through the ScanRecord copy constructor while holding the list's lock, so
	 * jitterTask cannot change a record while the graph is reading its snapshot. A null list gives
	 * an empty list.
	 */
	private ArrayList<ScanRecord> copyList(ArrayList<ScanRecord> list)
	{
		if (list == null)
			return new ArrayList<ScanRecord>();
		ArrayList<ScanRecord> newList = new ArrayList<ScanRecord>();
		synchronized (list)
		{
			for (int i = 0; i < list.size(); i++)
			{
				ScanRecord sr = list.get(i);
				newList.add(new ScanRecord(sr));
			}
			return newList;
		}
	}

	/**
	 * Copies the current SSID list of the selected band into the graph data.
	 */
	private synchronized void loadSurveyList(boolean autoRefresh)
	{
		List<ScanRecord> sourceList = null;
		
		// Only models 3 and 4 keep a separate 5G list. An odd wifi mode selects it, for example
		// mode 3 gives 3 % 2 = 1 and so 5G, while mode 2 gives the 2.4G list.
		if (ExtenderConfig.getModelIndex() == 3 ||
			ExtenderConfig.getModelIndex() == 4)
		{
			if (ExtenderConfig.updateWifiMode()%2 != 0) // 5G
			{
				sourceList = ExtenderMain.sharedState.getSsidList5g();
			}
			else // 2.4G
			{
				sourceList = ExtenderMain.sharedState.getSsidList();
			}
		}
		else
		{
			sourceList = ExtenderMain.sharedState.getSsidList();
		}
		
		// With no source list, both lists and the graph keep their previous contents.
		if (sourceList == null)
			return;

		// The periodic scan refreshes only the jittered copies. A manual load also replaces
		// scanResults, which drives the scan-result animation.
		if (autoRefresh) {
			synchronized (surveyList) {
				surveyList.clear();
				for (int i = 0; i < sourceList.size(); i++) {
					// Copies with baseLevel set, as below, so jitter varies around the scanned signal.
					ScanRecord sr = new ScanRecord(sourceList.get(i));
					sr.baseLevel = sr.signal;
					surveyList.add(sr);
				}
			}
		} else {
			// Locks scanResults before surveyList. Any other code that takes both locks must use
			// the same order or it can deadlock.
			synchronized (scanResults) {
				synchronized (surveyList) {
					scanResults.clear();
					surveyList.clear();
					for (int i = 0; i < sourceList.size(); i++) {
						ScanRecord sr = sourceList.get(i);
						scanResults.add(sr);
						ExtenderConfig.log("Survey list [" + i + "] : " + sr.ssid + "-" + sr.channel);
						ScanRecord newrow = new ScanRecord(sr);
						newrow.baseLevel = newrow.signal;
						surveyList.add(newrow);
					}
				}
			}
		}

		// graph stays null until initGraph runs on the first dispatchDraw, so earlier loads only
		// fill the lists.
		if (graph != null)
		{
			graph.refreshData();
		}
	}

	// Helper method to swap two elements in array
	private void swap(PaletteColor[] array, int a, int b)
	{
		PaletteColor tmp = array[a];
		array[a] = array[b];
		array[b] = tmp;
	}

	// The array will be shuffled in place and no return value
	private void shuffle(PaletteColor[] array, Random rdm)
	{
		// This method start from the last element of the array and
		// propagate to the front. For each iteration, it select a
		// random element from the front (include itself) and swap
		// with the tail of array (as it progresses, the tail will move
		// towards the head of array which denoted by i here)
		for (int i = array.length; i >= 1; i--)
		{
			// nextInt(i) returns a value from 0 to i-1, so each tail slot takes a random element
			// from the part not yet fixed. With 120 colours, the first pass swaps slot 119 with
			// any of slots 0 to 119, and the last pass swaps slot 0 with itself.
			int rdmIndex = rdm.nextInt(i);
			swap(array, i - 1, rdmIndex);
		}
	}

	/**
	 * Releases any previous bitmaps, reshuffles the palette so the colour order differs between
	 * view instances, wires both buttons and then fills the channel list for the current region
	 * and band.
	 */
	private void initViews()
	{
		releaseResources();
		
		shuffle(palette, new Random());

		findViewById(R.id.rescan).setOnClickListener(rescanListener);
		findViewById(R.id.scan_result).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When getInstance returns no host, the click does nothing.
				MainPageController host = MainPageController.getInstance(null);
				if (host != null)
				{
					WifiResultView page = new WifiResultView(getContext());
					host.navigateTo(page, BasePageView.PageAnimation.RIGHT_IN, 14, getContext()
							.getString(R.string.app_management_analyzer_Neighbor));
				}
			}
		});

		// Defaults to the 2.4G settings' region and band 0. On models 3 and 4 in an odd (5G) mode,
		// the 5G settings' region and band 1 are used instead.
		int region = ExtenderMain.sharedState.getSettings().getRegion();
		int band = 0;
		
		if (ExtenderConfig.getModelIndex() == 3 || 
			ExtenderConfig.getModelIndex() == 4)
		{
			if (ExtenderConfig.updateWifiMode()%2 != 0) // 5G
			{
				region = ExtenderMain.sharedState.getSettings5g().getRegion();
				band = 1;
			}
		}

		ExtenderConfig.SurveyRenderer renderer = null;
		renderer.fillChannelList(channels, region, band);
	}


	private FrameLayout graphContainer;

	/**
	 * Runs from the first dispatchDraw because getWidth is 0 before layout. It replaces any
	 * previous graph in the container, loads the data and closes any open scan dialog.
	 */
	private void initGraph()
	{
		graphContainer = (FrameLayout) findViewById(R.id.addView);

		graph = new GraphView(getContext());
		graphContainer.removeAllViews();
				
		int graphWidth = this.getWidth();

		// Gives each channel an eighth of this view's width. For example, a width of 800 and 13
		// channels gives 100 × 13 = 1300 pixels. With no channels, the graph is as wide as this
		// view.
		if (channels != null && channels.size() > 0)
			graphWidth = (this.getWidth() / 8) * channels.size();
		graphContainer.addView(graph, graphWidth, LayoutParams.MATCH_PARENT);
		
		// Setting scanning while loading makes the scan and jitter threads skip their work, and
		// makes a rescan wait, until the first load is done.
		scanning = true;
		loadSurveyList(false);
		scanning = false;		
		Message msg = uiHandler.obtainMessage(dismissMessage);
		uiHandler.sendMessage(msg);
		
		ExtenderConfig.log("---------initGraph-------------");
	}


	/**
	 * Recycles the three layers and clears ready, so scanTask and jitterTask return at their next
	 * run. Pending scanTask posts are also removed from handler.
	 */
	public void releaseResources()
	{
		if (barBitmap != null)
		{
			barBitmap.recycle();
			barBitmap = null;
		}

		if (overlayBitmap != null)
		{
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		
		if (gridBitmap != null)
		{
			gridBitmap.recycle();
			gridBitmap = null;
		}

		gridBitmap = null;
		
		ready = false;
		if (handler != null)
			handler.removeCallbacks(scanTask);
		
	}

	/**
	 * Ensures initGraph runs only on the first dispatchDraw.
	 */
	private boolean initialized = false;

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (!initialized)
		{
			initialized = true;
			initGraph();
		}

		super.dispatchDraw(canvas);
	}

	private AlertDialog scanDialog;

	/**
	 * Message codes that handleMessage dispatches on. The background threads post them so that
	 * dialog and view work happens on the uiHandler thread.
	 */
	final private int dismissMessage = 1, showDialogMessage = 2, scheduleMessage = 3, updateListMessage = 4, updateGraphMessage = 5;

	private Message pendingMessage;

	/**
	 * Plain handler used for delayed Runnable posts. uiHandler carries the message codes.
	 */
	private Handler handler = new Handler();
	/**
	 * ready gates both tasks. scanning is set while a list is being fetched or jittered, drawing
	 * while onDraw runs, and animating while the scan-result animation is still running.
	 */
	private boolean ready, scanning, drawing, animating;
	/**
	 * Delay in milliseconds between a finished tick and the next jitterTask run.
	 */
	private int refreshDelay = 3000;

	/**
	 * Each run starts a thread that sends the list commands, reloads surveyList and asks for a
	 * graph update. It then always posts scheduleMessage, which queues jitterTask rather than this
	 * task.
	 */
	private Runnable scanTask = new Runnable()
		{
			@Override
			public void run()
			{
				if (!ready)
					return;
				new Thread()
				{
					@Override
					public void run()
					{
						// The scan runs only while neither a scan nor a draw is in progress. Either
						// way, the next tick is scheduled.
						if (!scanning && !drawing)
						{
							scanning = true;
							
							// Models 1 and 2 first send SCAN_SSID and then also fall into the else
							// branch below, so they send GET_SSID_LIST too. Models 3 and 4 send
							// only their band's list command.
							if (ExtenderConfig.getModelIndex() == 1 ||
								ExtenderConfig.getModelIndex() == 2)
							{
								ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SCAN_SSID, ExtenderConfig.getUsername(),
								ExtenderConfig.getPassword(), "");
							}
							
							if (ExtenderConfig.getModelIndex() == 3 ||
								ExtenderConfig.getModelIndex() == 4)
							{
								if (ExtenderConfig.updateWifiMode()%2 != 0) // 5G
								{
									ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.GET_SSID_LIST_5G_of_7438AC, ExtenderConfig.getUsername(),
										ExtenderConfig.getPassword(), "");
								}
								else
								{
									ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.GET_SSID_LIST_of_7438AC, ExtenderConfig.getUsername(),
										ExtenderConfig.getPassword(), "");
								}
							}
							else
							{								
								ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.GET_SSID_LIST, ExtenderConfig.getUsername(),
								ExtenderConfig.getPassword(), "");
							}
							
							loadSurveyList(true);
							scanning = false;

							if (surveyList != null && surveyList.size() > 0)
							{
								Message msg = uiHandler.obtainMessage(updateGraphMessage);
								uiHandler.sendMessage(msg);
							}
						}
						
						Message msg = uiHandler.obtainMessage(scheduleMessage);
						uiHandler.sendMessage(msg);
					}
				}.start();
			}
		};

	/**
	 * Ignored while the scan-result animation runs. Otherwise it shows a blocking dialog and
	 * fetches the list on a new thread, and the dialog is always dismissed at the end, whether or
	 * not the fetch happened.
	 */
	OnClickListener rescanListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			
			if (isAnimating())
				return;
			pendingMessage = uiHandler.obtainMessage(showDialogMessage);
			uiHandler.sendMessage(pendingMessage);
			new Thread()
			{
				@Override
				public void run()
				{
					int waitCount = 0;
					// Waits for a running scan or jitter in 50 ms steps. The loop breaks when
					// waitCount reaches 101, which is about 5 seconds. If scanning is still set
					// after that, the fetch is skipped.
					while (scanning)
					{
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						if (++waitCount > 100)
						{
							break;
						}
					}
					if (!scanning)
					{
						scanning = true;
						if (ExtenderConfig.getModelIndex() == 3 ||
							ExtenderConfig.getModelIndex() == 4)
						{
							if (ExtenderConfig.updateWifiMode()%2 != 0) // 5G
							{
								ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.GET_SSID_LIST_5G_of_7438AC, ExtenderConfig.getUsername(),
									ExtenderConfig.getPassword(), "");
							}
							else
							{
								ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.GET_SSID_LIST_of_7438AC, ExtenderConfig.getUsername(),
									ExtenderConfig.getPassword(), "");
							}
						}
						else
						{
							// Model 0 sends only GET_SSID_LIST. Other models outside 3 and 4 send
							// SCAN_SSID before it.
							if(ExtenderConfig.getModelIndex() != 0)
								ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SCAN_SSID, ExtenderConfig.getUsername(),
								ExtenderConfig.getPassword(), "");
							ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.GET_SSID_LIST, ExtenderConfig.getUsername(),
								ExtenderConfig.getPassword(), "");
						}
						
						loadSurveyList(false);
						scanning = false;
					}
					

					// Switches the graph to the scan-result animation only if the load produced
					// records.
					if (scanResults != null && scanResults.size() > 0)
					{
						Message msg = uiHandler.obtainMessage(updateListMessage);
						uiHandler.sendMessage(msg);
					}
					
					Message msg = uiHandler.obtainMessage(dismissMessage);
					uiHandler.sendMessage(msg);
				}
			}.start();
		}
	};

	// UI update handler.
	private Handler uiHandler = new Handler(this);

	/**
	 * Runs on the thread that created uiHandler and returns false for every code. Graph updates
	 * that arrive while a frame is drawing are dropped, and the next jitter tick brings a new one.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// Restarts the staggered animation from the baseline, then invalidates in scan-result
			// mode.
			case updateListMessage:
				if (drawing)
					return false;
				graph.restartAnimation();
				graph.setSurveyMode(false);
				return false;
			case updateGraphMessage:
				if (drawing)
					return false;
				// Sets survey mode before refreshData, because refreshData picks its source list
				// by that flag. With the flag set, the new snapshot comes from the jittered
				// surveyList.
				graph.resetFrames();
				graph.setSurveyMode(true);
				graph.refreshData();
				return false;
			case scheduleMessage:
				handler.postDelayed(jitterTask, refreshDelay);
				return false;
			case showDialogMessage:
				// The dialog cannot be cancelled by touch or by Back. The key listener returns
				// false for every key, so it does not consume any.
				View view = LayoutInflater.from(getContext()).inflate(R.layout.extender_iqsetup_step1_rescan, null);
				scanDialog = new AlertDialog.Builder(getContext()).setView(view).show();
				scanDialog.setCancelable(false);
				scanDialog.setCanceledOnTouchOutside(false);
				scanDialog.setOnKeyListener(
						new DialogInterface.OnKeyListener()
							{
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
								{
									return false;
								}
							});
				return false;
			// Any exception from dismiss is ignored, and scanDialog is cleared in every case, so
			// the next showDialogMessage builds a new dialog.
			case dismissMessage:
				try
				{
					if (scanDialog != null && scanDialog.isShowing())
					{
						scanDialog.dismiss();
					}
				}
				catch (Exception ex)
				{
				}
				finally
				{
					scanDialog = null;
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * Inner view that draws entries from the outer view's channels, palette and bitmap layers, and
	 * sets the outer drawing and animating flags.
	 */
	class GraphView extends View
	{
		private ArrayList<ScanRecord> entries;
		private Paint textPaint, gridPaint, barPaint, labelPaint, warningPaint;
		private boolean firstFrame, useSurveyList, needsRedraw;

		/**
		 * capacity sizes currentTops and currentBottoms, so at most 100 entries are drawn.
		 */
		private final int rightPadding, bottomPadding, leftPadding, capacity;
		private int lastWidth, lastHeight;
		/**
		 * The animated top and bottom of each entry's oval, in pixels, indexed by entry position.
		 * The bottom mirrors the top about the baseline.
		 */
		private float[] currentTops, currentBottoms;
		/**
		 * In scan-result mode, entry i starts only when frameCount reaches framesPerBar × i. For
		 * example, entry 3 waits until frame 60.
		 */
		private int frameCount;
		private int framesPerBar;

		public GraphView(Context context)
		{
			super(context);
			

			textPaint = new Paint();
			gridPaint = new Paint();
			barPaint = new Paint();
			labelPaint = new Paint();
			warningPaint = new Paint();

			capacity = 100;
			currentTops = new float[capacity];
			currentBottoms = new float[capacity];

			firstFrame = true;
			frameCount = 0;
			framesPerBar = 20;

			setBackgroundColor(getResources().getColor(R.color.test));
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize((int) ExtenderManagement.dpToPx(10, getContext()));
			textPaint.setAntiAlias(true);

			gridPaint.setColor(Color.GRAY);
			gridPaint.setStrokeWidth(3);
			gridPaint.setAntiAlias(true);

			barPaint.setStyle(Paint.Style.STROKE);
			barPaint.setStrokeWidth(4);
			barPaint.setAntiAlias(true);

			labelPaint.setTextSize((int) ExtenderManagement.dpToPx(12, getContext()));
			labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
			labelPaint.setAntiAlias(true);

			warningPaint.setColor(getResources().getColor(R.color.red));
			warningPaint.setTextSize((int) ExtenderManagement.dpToPx(10, getContext()));
			warningPaint.setAntiAlias(true);

			rightPadding = (int) ExtenderManagement.dpToPx(25, getContext());

			bottomPadding = (int) ExtenderManagement.dpToPx(20,getContext());
			// Given in raw pixels, while the other two paddings are converted from dp.
			leftPadding = 60;
		}

		private int indexOfChannel(int channel)
		{
			if (channels == null)
				return 0;
			for (int i = 0; i < channels.size(); i++)
			{
				// Comparing Integer with int unboxes the value. A channel not in the list gives -1,
				// so its arc is skipped.
				if (channels.get(i) == channel)
					return i;
			}
			return -1;
		}

		/**
		 * Takes a fresh deep copy, so later changes to the source lists reach the drawing only
		 * through another call.
		 */
		public void refreshData()
		{
			if (useSurveyList)
				entries = copyList(surveyList);
			else
				entries = copyList(scanResults);
		}

		/**
		 * invalidate only schedules a draw. When called on the UI thread, that draw runs after
		 * this method returns, so it sees the new flag. onDraw also calls this method to request
		 * its next frame.
		 */
		public void setSurveyMode(boolean surveyMode)
		{
			
			invalidate();
			
			useSurveyList = surveyMode;
		}

		/**
		 * Collapses all arcs to the baseline on the next frame and restarts the staggered timing.
		 */
		public void restartAnimation()
		{
			firstFrame = true;
			frameCount = 0;
		}

		public void resetFrames()
		{
			frameCount = 0;
		}

		/**
		 * Each frame rebuilds the bar layer from entries, moves each arc one or two steps toward
		 * its target height and composites the layers. It keeps invalidating itself until no arc
		 * is moving.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			int width = canvas.getWidth();
			int height = canvas.getHeight();

			if (width == 0 || height == 0)
			{
				super.onDraw(canvas);
				return;
			}

			int slot;

			// Scan-result mode marks an animation as running, which blocks rescans and jitter
			// ticks until a frame finishes with nothing left to move.
			if (!useSurveyList)
				animating = true;

			// Before the first refreshData nothing is drawn, and drawing stays false.
			if (entries == null)
				return;
			drawing = true;
			// The six grid lines span 0 to 100 in steps of 20. For example, a height of 620 and a
			// bottom padding of 20 leave 600 pixels, so gridStep is 100, verticalStep is 4, and a
			// signal of 60 puts the arc top at 600 − 3 × 100 = 300.
			int verticalStep = (height - bottomPadding) / 150;
			int channelCount = channels.size();
			int horizontalStep = channelCount == 0 ? 0 : (width - rightPadding) / channelCount;
			int gridStep = (height - bottomPadding) / 6;

			// compareAndSet consumes the rebuild request, so the layers are rebuilt once per
			// request or whenever the canvas size changes.
			if (rebuildNeeded.compareAndSet(true, false) || lastWidth != canvas.getWidth() || lastHeight != height)
			{
				if (gridBitmap != null)
				{
					gridBitmap.recycle();
				}
				gridBitmap = Bitmap.createBitmap(canvas.getWidth(), height, Bitmap.Config.RGB_565);
				Canvas gridCanvas = new Canvas(gridBitmap);

				gridCanvas.drawLine(leftPadding, 0, leftPadding, height - bottomPadding, gridPaint);
				// The x-axis runs 40 pixels past the right end of the horizontal grid lines.
				gridCanvas.drawLine(leftPadding, height - bottomPadding, width - rightPadding + 40, height - bottomPadding, gridPaint);

				for (int i = 0; i < channelCount; i++)
				{
					// A negative channel value gets a blank label.
					gridCanvas.drawText("" + (channels.get(i) < 0 ? "" : channels.get(i)), leftPadding + horizontalStep * i - 3,
							height - bottomPadding + 25, textPaint);
				}

				for (int i = 0; i < 6; i++)
				{
					// Y labels run 0, 20, …, 100, one per grid line.
					gridCanvas.drawText("" + i * 20, 25, height - bottomPadding - gridStep * i, textPaint);
					
					gridCanvas.drawLine(leftPadding, height - bottomPadding - gridStep * i, width - rightPadding, height - bottomPadding
							- gridStep * i, gridPaint);
				}

				if (barBitmap != null)
				{
					barBitmap.recycle();
				}
				barBitmap = Bitmap.createBitmap(canvas.getWidth(), height, Bitmap.Config.ARGB_8888);
				barCanvas = new Canvas(barBitmap);

				if (overlayBitmap != null)
				{
					overlayBitmap.recycle();
				}
				overlayBitmap = Bitmap.createBitmap(canvas.getWidth(), height, Bitmap.Config.ARGB_8888);
				overlayCanvas = new Canvas(overlayBitmap);
			}

			RectF oval = new RectF();

			needsRedraw = false;

			// on first frame
			if (firstFrame)
			{
				firstFrame = false;

				for (int i = 0; i < currentBottoms.length; i++)
				{
					currentBottoms[i] = height - bottomPadding;
				}
				for (int i = 0; i < currentTops.length; i++)
				{
					currentTops[i] = height - bottomPadding;
				}
			}

			// clear canvas
			barCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			for (int i = 0; i < entries.size() && i < capacity; i++)
			{
				// Staggered start in scan-result mode. The break also skips every later entry for
				// this frame and asks for another frame.
				if (frameCount < framesPerBar * i && !useSurveyList)
				{
					needsRedraw = true;
					break;
				}

				slot = indexOfChannel(entries.get(i).channel);

				// A channel missing from the list gives slot -1, so that entry gets no arc.
				if (slot < 0 || slot > channels.size())
					continue;
				// Odd band numbers are 5G. There an arc spans one channel slot (slot ± 0.5). On
				// 2.4G it spans slot ± 2 slots, so arcs on nearby channels overlap.
				if ((ExtenderConfig.updateWifiMode()%2) != 0)
				{
					oval.left = leftPadding + horizontalStep * (slot - 0.5f);
					oval.right = leftPadding + horizontalStep * (slot + 0.5f);
				}
				else
				{
					oval.left = leftPadding + horizontalStep * (slot - 2);
					oval.right = leftPadding + horizontalStep * (slot + 2);
				}
		
				// previous holds the level before the last jitter, so comparing the two tops tells
				// whether the arc should rise or fall.
				float top = height - bottomPadding - (entries.get(i).signal / 20.f) * gridStep;
				float previousTop = height - bottomPadding - (entries.get(i).previous / 20.f) * gridStep;

				// In scan-result mode this step and the one in the rising branch below together
				// grow a rising arc by two steps per frame.
				if (!useSurveyList)
				{
					currentTops[i] -= verticalStep;
					currentBottoms[i] += verticalStep;
				}

				// The colour is chosen by entry position, so the same index always gets the same
				// colour within one shuffled palette. i also indexes currentTops and currentBottoms,
				// whose capacity is 100, so entries past it are not drawn.
				barPaint.setARGB(palette[i].alpha, palette[i].red, palette[i].green, palette[i].blue);
				labelPaint.setARGB(palette[i].alpha, palette[i].red, palette[i].green, palette[i].blue);

				// Draws the upper half of the oval, from 180° sweeping 180° through the top. The
				// arc keeps rising while its top is still below the target.
				if ((currentTops[i] > top && !useSurveyList) || (useSurveyList && top < previousTop && currentTops[i] > top))
				{
					currentTops[i] -= verticalStep;
					currentBottoms[i] += verticalStep;

					oval.bottom = currentBottoms[i];
					oval.top = currentTops[i];

					barCanvas.drawArc(oval, 180, 180, false, barPaint);
					
					if(i < 0 || i >= entries.size())
						return;
					
					// The SSID is drawn near the arc's centre, 20 pixels above its top, in the
					// arc's colour.
					barCanvas.drawText(entries.get(i).ssid, (oval.left + (oval.right - oval.left)/2) - 10, oval.top - 20, labelPaint);

					needsRedraw = true;

					// Snaps to the target if the step overshot it, keeping the bottom as the
					// mirror of the top about the baseline.
					if (useSurveyList && currentTops[i] < top)
					{
						currentTops[i] = top;
						currentBottoms[i] = height - bottomPadding + gridStep * (entries.get(i).signal / 20.f);
					}
				}
				else if (currentTops[i] < top && useSurveyList && top > previousTop)
				{
					// move the arc down towards its new level
					currentTops[i] += verticalStep;
					currentBottoms[i] -= verticalStep;

					oval.bottom = currentBottoms[i];
					oval.top = currentTops[i];

					barCanvas.drawArc(oval, 180, 180, false, barPaint);
					
					if(i < 0 || i >= entries.size())
						return;
					
					barCanvas.drawText(entries.get(i).ssid, (oval.left + (oval.right - oval.left)/2) - 10, oval.top - 20, labelPaint);

					needsRedraw = true;

					if (useSurveyList && currentTops[i] > top)
					{
						currentTops[i] = top;
						currentBottoms[i] = height - bottomPadding + gridStep * (entries.get(i).signal / 20.f);
					}
				}
				else
				{
					currentTops[i] = top;
					currentBottoms[i] = height - bottomPadding + gridStep * (entries.get(i).signal / 20.f);

					oval.bottom = currentBottoms[i];
					oval.top = currentTops[i];

					barCanvas.drawArc(oval, 180, 180, false, barPaint);

					if(i < 0 || i >= entries.size())
						return;
					
					barCanvas.drawText(entries.get(i).ssid, (oval.left + (oval.right - oval.left)/2) - 10, oval.top - 20, labelPaint);
				}
			}

			frameCount++;
			// Keeps redrawing for framesPerBar frames per entry, capped at 100 frames when there
			// are more than 100 entries. For example, 5 entries keep redrawing until frameCount
			// passes 100.
			if (frameCount <= (entries.size() > 100 ? 100 : entries.size() * framesPerBar))
				needsRedraw = true;

			if (gridBitmap != null && barBitmap != null && overlayBitmap != null)
			{
				canvas.drawBitmap(gridBitmap, 0, 0, null);
				canvas.drawBitmap(barBitmap, 0, 0, null);
				canvas.drawBitmap(overlayBitmap, 0, 0, null);
			}

			// Cleared before the next frame is requested, so the scan and jitter threads can run
			// between frames.
			drawing = false;

			if (needsRedraw)
			{
				// Invalidates again without changing mode. When nothing moved, the animation ends
				// and the next draw rebuilds the layers.
				setSurveyMode(useSurveyList);
			}
			else
			{
				animating = false;
				rebuildNeeded.set(true);
			}

			lastWidth = canvas.getWidth();
			lastHeight = height;
		}
	}

	/**
	 * Set by the constructor and at the end of each animation, and consumed by onDraw to rebuild
	 * the bitmap layers.
	 */
	private AtomicBoolean rebuildNeeded = new AtomicBoolean(true);

	/**
	 * Each run either reschedules itself while a scan, draw or animation is active, or jitters
	 * every survey record, requests a graph update and reschedules.
	 */
	public Runnable jitterTask = new Runnable()
		{
			@Override
			public void run()
			{
				if (!ready)
					return;
				new Thread()
				{
					@Override
					public void run()
					{
						if (scanning || drawing || animating)
						{
							Message msg = uiHandler.obtainMessage(scheduleMessage);
							uiHandler.sendMessage(msg);
							return;
						}
						scanning = true;
						synchronized (surveyList)
						{
							Random r = new Random();
							for (int i = 0; i < surveyList.size(); i++)
							{
								ScanRecord sr = surveyList.get(i);
								int newlevel = 0;
								// rand is 0 to 9. Values below 5 lower the level by up to 4, and
								// the rest raise it by 5 to 9. For example, baseLevel 60 gives 57
								// for rand 3 and 67 for rand 7. The result is capped at 100.
								int rand = r.nextInt(10);
								if (rand < 5)
									newlevel = sr.baseLevel - rand;
								else
									newlevel = sr.baseLevel + rand;
								if (newlevel > 100)
									newlevel = 100;
								// Keeping the old level in previous lets onDraw tell a rising arc
								// from a falling one.
								sr.previous = sr.signal;
								sr.signal = newlevel;
								surveyList.set(i, sr);
							}
						}
						scanning = false;

						if (surveyList != null && surveyList.size() > 0)
						{
							Message msg = uiHandler.obtainMessage(updateGraphMessage);
							uiHandler.sendMessage(msg);
						}
						
						Message msg = uiHandler.obtainMessage(scheduleMessage);
						uiHandler.sendMessage(msg);
					}
				}.start();
			}
		};

	/**
	 * One palette entry: red, green and blue from 0 to 255, plus a fixed alpha of 200.
	 */
	class PaletteColor
	{
		PaletteColor(int red, int green, int blue)
		{
			this.red = red;
			this.green = green;
			this.blue = blue;
		}

		int red, green, blue, alpha = 200;
	}

}
