/*
 * Rates how crowded the configured channel of the selected band is and suggests less-used
 * channels. updateResult picks the band by the parity of ExtenderConfig.updateWifiMode, with even
 * meaning 2.4GHz and odd meaning 5GHz. It has buildChannelMap fill channelMap with one empty list
 * per channel that the band's region allows. It then appends the signal of each scan record to its
 * channel's list, and on 2.4GHz also to the two channels on either side. The number of marks on
 * the configured channel, minus one, sets the stars and the label. Below five stars,
 * showSuggestion makes the suggest view clickable, and its dialog lists every channel with the
 * shortest list, reading channelMap as the last updateResult left it.
 */
package com.garmetra.extender;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import com.garmetra.extender.schedule.ScanRecord;
import widget.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WifiResultView extends BasePageView {
	/**
	 * Together with maxChannel, clamps only the 2.4GHz configured channel; the 5GHz channel is
	 * used as parsed.
	 */
	private final int minChannel = 1;
	private final int channelStep = 4;
	/**
	 * Maps a channel number to the signal values recorded on or near it. It is cleared and rebuilt
	 * on each buildChannelMap, so keys always match the last band and region.
	 */
	private HashMap<Integer, ArrayList<Integer>> channelMap = new HashMap<Integer, ArrayList<Integer>>();
	
	private final int maxChannel = 14;
	/**
	 * Set by buildChannelMap. The suggestion click handler reads startChannel's list size as its
	 * first minimum.
	 */
	private int startChannel = 1;
	private int endChannel = 13;

	public WifiResultView(Context context) {
		super(context);

		if (ExtenderMain.isLargeScreen(getContext())) {
			LayoutInflater.from(context).inflate(
					R.layout.extender_management_wifi_analyzer_result_table, this, true);

		} else {
			LayoutInflater.from(context).inflate(
					R.layout.extender_management_wifi_analyzer_result, this, true);
		}

		updateResult();
	}
	
	// region selects the channel range; an odd band means 5GHz, an even one 2.4GHz.
	private void buildChannelMap(int region, int band)
	{
		// Clearing first drops keys from an earlier band, so a switch from 5GHz to 2.4GHz leaves
		// no 5GHz channels behind.
		channelMap.clear();
		
		// Even band means 2.4GHz: channels start..end, every integer, get an empty list. An
		// unlisted region keeps the previous start and end, which begin as 1 and 13.
		if ((band % 2) == 0) {
			// 2.4GHz
			switch (region) {
			// Each case sets an inclusive range. For example, region 2 gives keys 10 and 11 only,
			// and region 31 produces the same range as region 5.
			case 0: 
				startChannel = 1;
				endChannel = 11;
				break;
			case 1: 
				startChannel = 1;
				endChannel = 13;
				break;
			case 2: 
				startChannel = 10;
				endChannel = 11;
				break;
			case 3: 
				startChannel = 10;
				endChannel = 13;
				break;
			case 4: 
				startChannel = 14;
				endChannel = 14;
				break;
			case 5: 
				startChannel = 1;
				endChannel = 14;
				break;
			case 6: 
				startChannel = 3;
				endChannel = 9;
				break;
			case 7: 
				startChannel = 5;
				endChannel = 13;
				break;
			case 31:
				startChannel = 1;
				endChannel = 14;
				break;
			}
			
			// one entry per channel in the range
			for (int channel = startChannel; channel < endChannel + 1; channel++) {
				channelMap.put(channel, new ArrayList<Integer>());
			}
		} else {
			
			// 5GHz channels are listed explicitly in steps of 4; an unlisted region leaves the map
			// empty, and startChannel keeps its previous value.
			switch (region) {
			// Region 0 on 5GHz yields 13 keys, 36 to 64 and 149 to 165.
			case 0:
				startChannel = 36;
				endChannel = 165;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(36, new ArrayList<Integer>());
				channelMap.put(40, new ArrayList<Integer>());
				channelMap.put(44, new ArrayList<Integer>());
				channelMap.put(48, new ArrayList<Integer>());
				channelMap.put(52, new ArrayList<Integer>());
				channelMap.put(56, new ArrayList<Integer>());
				channelMap.put(60, new ArrayList<Integer>());
				channelMap.put(64, new ArrayList<Integer>());
				channelMap.put(149, new ArrayList<Integer>());
				channelMap.put(153, new ArrayList<Integer>());
				channelMap.put(157, new ArrayList<Integer>());
				channelMap.put(161, new ArrayList<Integer>());
				channelMap.put(165, new ArrayList<Integer>());
				break;
			case 1:
				startChannel = 36;
				endChannel = 140;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(36, new ArrayList<Integer>());
				channelMap.put(40, new ArrayList<Integer>());
				channelMap.put(44, new ArrayList<Integer>());
				channelMap.put(48, new ArrayList<Integer>());
				channelMap.put(52, new ArrayList<Integer>());
				channelMap.put(56, new ArrayList<Integer>());
				channelMap.put(60, new ArrayList<Integer>());
				channelMap.put(64, new ArrayList<Integer>());
				channelMap.put(100, new ArrayList<Integer>());
				channelMap.put(104, new ArrayList<Integer>());
				channelMap.put(108, new ArrayList<Integer>());
				channelMap.put(112, new ArrayList<Integer>());
				channelMap.put(116, new ArrayList<Integer>());
				channelMap.put(120, new ArrayList<Integer>());
				channelMap.put(124, new ArrayList<Integer>());
				channelMap.put(128, new ArrayList<Integer>());
				channelMap.put(132, new ArrayList<Integer>());
				channelMap.put(136, new ArrayList<Integer>());
				channelMap.put(140, new ArrayList<Integer>());
				break;
			case 2:
				startChannel = 36;
				endChannel = 64;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(36, new ArrayList<Integer>());
				channelMap.put(40, new ArrayList<Integer>());
				channelMap.put(44, new ArrayList<Integer>());
				channelMap.put(48, new ArrayList<Integer>());
				channelMap.put(52, new ArrayList<Integer>());
				channelMap.put(56, new ArrayList<Integer>());
				channelMap.put(60, new ArrayList<Integer>());
				channelMap.put(64, new ArrayList<Integer>());
				break;
			case 3:
				startChannel = 52;
				endChannel = 161;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(52, new ArrayList<Integer>());
				channelMap.put(56, new ArrayList<Integer>());
				channelMap.put(60, new ArrayList<Integer>());
				channelMap.put(64, new ArrayList<Integer>());
				channelMap.put(149, new ArrayList<Integer>());
				channelMap.put(153, new ArrayList<Integer>());
				channelMap.put(157, new ArrayList<Integer>());
				channelMap.put(161, new ArrayList<Integer>());
				
				break;
			case 4:
				startChannel = 149;
				endChannel = 165;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(149, new ArrayList<Integer>());
				channelMap.put(153, new ArrayList<Integer>());
				channelMap.put(157, new ArrayList<Integer>());
				channelMap.put(161, new ArrayList<Integer>());
				channelMap.put(165, new ArrayList<Integer>());
				break;
			case 5:
				startChannel = 149;
				endChannel = 161;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(149, new ArrayList<Integer>());
				channelMap.put(153, new ArrayList<Integer>());
				channelMap.put(157, new ArrayList<Integer>());
				channelMap.put(161, new ArrayList<Integer>());
				break;
			case 6:
				startChannel = 36;
				endChannel = 48;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(36, new ArrayList<Integer>());
				channelMap.put(40, new ArrayList<Integer>());
				channelMap.put(44, new ArrayList<Integer>());
				channelMap.put(48, new ArrayList<Integer>());
				break;
			case 7:
				startChannel = 36;
				endChannel = 165;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(36, new ArrayList<Integer>());
				channelMap.put(40, new ArrayList<Integer>());
				channelMap.put(44, new ArrayList<Integer>());
				channelMap.put(48, new ArrayList<Integer>());
				channelMap.put(52, new ArrayList<Integer>());
				channelMap.put(56, new ArrayList<Integer>());
				channelMap.put(60, new ArrayList<Integer>());
				channelMap.put(64, new ArrayList<Integer>());
				channelMap.put(100, new ArrayList<Integer>());
				channelMap.put(104, new ArrayList<Integer>());
				channelMap.put(108, new ArrayList<Integer>());
				channelMap.put(112, new ArrayList<Integer>());
				channelMap.put(116, new ArrayList<Integer>());
				channelMap.put(120, new ArrayList<Integer>());
				channelMap.put(124, new ArrayList<Integer>());
				channelMap.put(128, new ArrayList<Integer>());
				channelMap.put(132, new ArrayList<Integer>());
				channelMap.put(136, new ArrayList<Integer>());
				channelMap.put(140, new ArrayList<Integer>());
				channelMap.put(149, new ArrayList<Integer>());
				channelMap.put(153, new ArrayList<Integer>());
				channelMap.put(157, new ArrayList<Integer>());
				channelMap.put(161, new ArrayList<Integer>());
				channelMap.put(165, new ArrayList<Integer>());
				break;
			case 8:
				startChannel = 52;
				endChannel = 64;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(52, new ArrayList<Integer>());
				channelMap.put(56, new ArrayList<Integer>());
				channelMap.put(60, new ArrayList<Integer>());
				channelMap.put(64, new ArrayList<Integer>());
				break;
			// Unlike region 7, this list skips 120, 124 and 128.
			case 9:
				startChannel = 36;
				endChannel = 165;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(36, new ArrayList<Integer>());
				channelMap.put(40, new ArrayList<Integer>());
				channelMap.put(44, new ArrayList<Integer>());
				channelMap.put(48, new ArrayList<Integer>());
				channelMap.put(52, new ArrayList<Integer>());
				channelMap.put(56, new ArrayList<Integer>());
				channelMap.put(60, new ArrayList<Integer>());
				channelMap.put(64, new ArrayList<Integer>());
				channelMap.put(100, new ArrayList<Integer>());
				channelMap.put(104, new ArrayList<Integer>());
				channelMap.put(108, new ArrayList<Integer>());
				channelMap.put(112, new ArrayList<Integer>());
				channelMap.put(116, new ArrayList<Integer>());
				channelMap.put(132, new ArrayList<Integer>());
				channelMap.put(136, new ArrayList<Integer>());
				channelMap.put(140, new ArrayList<Integer>());
				channelMap.put(149, new ArrayList<Integer>());
				channelMap.put(153, new ArrayList<Integer>());
				channelMap.put(157, new ArrayList<Integer>());
				channelMap.put(161, new ArrayList<Integer>());
				channelMap.put(165, new ArrayList<Integer>());
				break;
			// Only the lower block 36 to 48 and the upper block 149 to 165 are listed, with
			// nothing in between.
			case 10:
				startChannel = 36;
				endChannel = 165;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(36, new ArrayList<Integer>());
				channelMap.put(40, new ArrayList<Integer>());
				channelMap.put(44, new ArrayList<Integer>());
				channelMap.put(48, new ArrayList<Integer>());
				channelMap.put(149, new ArrayList<Integer>());
				channelMap.put(153, new ArrayList<Integer>());
				channelMap.put(157, new ArrayList<Integer>());
				channelMap.put(161, new ArrayList<Integer>());
				channelMap.put(165, new ArrayList<Integer>());
				break;
			// The middle block stops at 120 before the 149 to 161 block.
			case 11:
				startChannel = 36;
				endChannel = 161;
				
				// channel interval is 4, example: 36,{40},...
				channelMap.put(36, new ArrayList<Integer>());
				channelMap.put(40, new ArrayList<Integer>());
				channelMap.put(44, new ArrayList<Integer>());
				channelMap.put(48, new ArrayList<Integer>());
				channelMap.put(52, new ArrayList<Integer>());
				channelMap.put(56, new ArrayList<Integer>());
				channelMap.put(60, new ArrayList<Integer>());
				channelMap.put(64, new ArrayList<Integer>());
				channelMap.put(100, new ArrayList<Integer>());
				channelMap.put(104, new ArrayList<Integer>());
				channelMap.put(108, new ArrayList<Integer>());
				channelMap.put(112, new ArrayList<Integer>());
				channelMap.put(116, new ArrayList<Integer>());
				channelMap.put(120, new ArrayList<Integer>());
				channelMap.put(149, new ArrayList<Integer>());
				channelMap.put(153, new ArrayList<Integer>());
				channelMap.put(157, new ArrayList<Integer>());
				channelMap.put(161, new ArrayList<Integer>());
				break;
			}
			
			
		}
		
		
	}
	
	/**
	 * Fills the level label and one of the two rating bars. The band decides the region, the scan
	 * list, the channel parsing and which bar is shown.
	 */
	private void updateResult() {
		TextView text = (TextView) findViewById(R.id.level_str);

        int region;
        List<ScanRecord> records = null;
        RatingBar ratingBar;
		// Even mode means 2.4GHz; the else branch below handles 5GHz.
		if((ExtenderConfig.updateWifiMode() % 2) == 0) {
			region = ExtenderMain.sharedState.getSettings().getRegion();
			if (ExtenderMain.sharedState != null) {
				records = ExtenderMain.sharedState.getSsidList();
			}
			
			// Parsing and clamping map "abc" to 1 through the catch, "0" to 1 and "20" to 14.
			int channel = 1;
			try {
				channel = Integer.parseInt(ExtenderMain.sharedState.getSettings().getChannel());
				if (channel < minChannel) {
					channel = minChannel;
				}
				if (channel > maxChannel) {
					channel = maxChannel;
				}
			}
			catch (NumberFormatException ex) {
				// fall back to channel 1
				channel = 1;
			}
		
			// setup show area
			buildChannelMap(region, 0);
			// On 2.4GHz ratingBar1 is shown and ratingBar2 is hidden; the 5GHz branch swaps the
			// two.
			ratingBar = (RatingBar)findViewById(R.id.ratingBar1);
			View ratingBarDummy = findViewById(R.id.ratingBar2);
			// disable dummy, show real rating bar
			ratingBarDummy.setVisibility(View.INVISIBLE);
			ratingBar.setVisibility(View.VISIBLE);
			//  mark channel if obtain record
			if (null != records) {
				// Locking on the list object keeps any other code that locks the same list out
				// while the loop reads it by index.
				synchronized (records) {
					for (int counter = 0; counter < records.size(); counter++) {
						ScanRecord entry = records.get(counter);
						// Negative channels are skipped. A channel with no key in the map, such as
						// one outside the region, is ignored entirely, including its neighbours.
						if (entry.channel >= 0) {
							int channelInt = entry.channel;
							ExtenderConfig.log("Record Data channel is " + entry.channel);
							if (null != channelMap.get(channelInt)) {
								// record current mark
								ArrayList<Integer> marks = channelMap.get(channelInt);
								marks.add(entry.signal);

								// A record on channel 6 with signal 40 adds 40 to channels 4, 5,
								// 6, 7 and 8. On channel 1 it reaches 1, 2 and 3, and on channel
								// 13 it reaches 11, 12 and 13. Neighbours without a key are
								// skipped by the null checks.
								if((ExtenderConfig.updateWifiMode() % 2) == 0) {
									// 2.4GHz: also mark the neighbouring channels
									if (channelInt > 1) {
										// add 1st low
										marks = channelMap.get(channelInt-2);
										if (null != marks) {
											marks.add(entry.signal);
										}
									}

									if (channelInt < 12) {
										// add 1st high
										marks = channelMap.get(channelInt+2);
										if (null != marks) {
											marks.add(entry.signal);
										}
									}

									if (channelInt > 0) {
										// add second low
										marks = channelMap.get(channelInt-1);
										if (null != marks) {
											marks.add(entry.signal);
										}
									}

									if (channelInt < 13) {
										// add second high
										marks = channelMap.get(channelInt+1);
										if (null != marks) {
											marks.add(entry.signal);
										}
									}
								}
							}
						}
					}
				}
			}

			// A configured channel with no key, for example 12 when region 0 allows only 1 to 11,
			// gets an empty list and rates as 5 stars.
			ArrayList<Integer> data = channelMap.get(channel);
			if (data == null)
				data = new ArrayList<Integer>();
			int size = data.size();
            if (size > 0) {
                // The first mark is removed from the list stored in channelMap itself. A channel
                // with marks [60, 30] becomes [30], and the suggestion handler later sees this
                // channel one entry shorter.
                data.remove(0);
                size = data.size();
            }

			
			// After removal, size 0 gives 5 stars, size 1 with signal ≤ 0x32 (50) gives 5, size 1
			// above 50 gives 3, sizes 2 to 3 give 3 and 4 or more give 1. When size is 0, size !=
			// 1 short-circuits, so data.get(0) is never read on an empty list.
			if (size <= 1) {
				// channel has no one used or one used(don't disturb we)
				if(size != 1 || data.get(0) <=  0x32) {
					// most 5-starts
					ratingBar.setNumStars(5);
					// Only the 5-star outcome hides the suggestion; every other outcome calls
					// showSuggestion.
					findViewById(R.id.suggest).setVisibility(View.INVISIBLE);
				} else {
					// one signal strength > 50
					ratingBar.setNumStars(3);

					showSuggestion();
				}
			} else if(size > 1 && size < 4) {
				// channel has 2-3 used, most 3-starts
				ratingBar.setNumStars(3);
				
				showSuggestion();
			} else {
				// channel used is max, and may be disturb
				ratingBar.setNumStars(1);
				
				showSuggestion();
			}
			
		} else {

			// On 5GHz the channel is not clamped and no neighbours are marked. The fallback value
			// of 1 is never a 5GHz key, so a bad channel string rates as 5 stars.
			region = ExtenderMain.sharedState.getSettings5g().getRegion();
			if (ExtenderMain.sharedState != null) {
				records = ExtenderMain.sharedState.getSsidList5g();
			}

			int channel = 1;
			try {
				channel = Integer.parseInt(ExtenderMain.sharedState.getSettings5g().getChannel());
			}
			catch (NumberFormatException ex) {
				// fall back to channel 1
				channel = 1;
			}
			
			// setup show area
			buildChannelMap(region, 1);
			ratingBar = (RatingBar)findViewById(R.id.ratingBar2);
			View ratingBarDummy = findViewById(R.id.ratingBar1);
			// disable dummy, show real rating bar
			ratingBarDummy.setVisibility(View.INVISIBLE);
			ratingBar.setVisibility(View.VISIBLE);

			//  mark channel if obtain record
			if (null != records) {
				synchronized (records) {
					for (int counter = 0; counter < records.size(); counter++) {
						ScanRecord entry = records.get(counter);
						if (entry.channel >= 0) {
							int channelInt = entry.channel;
							ExtenderConfig.log("Record Data channel is " + entry.channel);

							// Only the record's exact channel is marked; 5GHz keys are 4 apart, so
							// there are no adjacent neighbours to add.
							if (null != channelMap.get(channelInt)) {
								// record current mark
								ArrayList<Integer> marks = channelMap.get(channelInt);
								marks.add(entry.signal);
							}
						}
					}
				}
			}

			
			ArrayList<Integer> data = channelMap.get(channel);
			if (data == null)
				data = new ArrayList<Integer>();
			int size = data.size();
			if (size > 0) {
				data.remove(0);
				size = data.size();
			}
			
			if (size <= 1) {
				// channel has no one used or one used(don't disturb we)
				if(size != 1 || data.get(0) <=  0x32) {
					// most 5-starts
					ratingBar.setNumStars(5);
					findViewById(R.id.suggest).setVisibility(View.INVISIBLE);
				} else {
					// one signal strength > 50
					ratingBar.setNumStars(3);
					showSuggestion();
				}
			} else if(size > 1 && size < 4) {
				// channel has 2-3 used, most 3-starts
				ratingBar.setNumStars(3);
				
				showSuggestion();
			} else {
				// channel used is max, and may be disturb
				ratingBar.setNumStars(1);
				
				showSuggestion();
			}
			
			
		}
		
		// The label follows the stars: 5 gives good, 3 gives occasional and 1 gives noisy.
		text.setText(ratingBar.getNumStars() == 5 ? 
				R.string.good :
					ratingBar.getNumStars() == 3 ?
							R.string.occasional :
								R.string.noisy);
	}
	
	/**
	 * Each call sets a new click listener, which replaces the previous one. The listener reads
	 * channelMap when clicked, not when it is attached.
	 */
	private void showSuggestion() {
		findViewById(R.id.suggest).setVisibility(View.VISIBLE);
		findViewById(R.id.suggest).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Starts from the size at startChannel; this lookup is not null-checked, so a 5GHz
				// region with an empty map would throw here.
				int size = channelMap.get(startChannel).size();
				// 01. Collect the minimum size.
                Set entries;
                Iterator iterator;
				{
					// The first pass finds the smallest list size. For example, sizes {1:2, 6:0,
					// 11:0} give 0.
					entries = channelMap.entrySet();
					if (null != entries) {

						iterator = entries.iterator();
                        if (null != iterator) {
							while (iterator.hasNext()) {
								Map.Entry entry = (Map.Entry) iterator.next();
								if (null == entry) {
									// oops, impossible null
									//	but if do, we will ignore it.
									iterator.remove();
									iterator.next();
									continue;
								}

								ArrayList<Integer> channelData = (ArrayList<Integer>) entry.getValue();
								ExtenderConfig.log("data is " + entry +
										", size is " + (null == channelData ? "no data!" : channelData.size())
								);
								if (null != channelData) {
									if (channelData.size() < size) {
										size = channelData.size();
									}
								}
							}
						}
					}
				}

				// build tips
				String tip = getResources().getString(R.string.wifi_result_part1) + " ";

				// 02. Collect the minimum channel.
				{
					ExtenderConfig.log("size:" + size);
					ArrayList<Integer> keyList;
					{
						// The second pass collects every key whose list has exactly that smallest
						// size.
						keyList = new ArrayList<Integer>();
                        iterator = entries.iterator();
						if (null != iterator) {
							while (iterator.hasNext()) {
								Map.Entry entry = (Map.Entry) iterator.next();
								if (null == entry) {
									// oops, impossible null
									//	but if do, we will ignore it.
									iterator.remove();
									iterator.next();
									continue;
								}

								ArrayList<Integer> channelData = (ArrayList<Integer>) entry.getValue();
								if (null != channelData) {
									if (channelData.size() == size) {
										keyList.add((Integer)entry.getKey());;
									}
								}

							}

							// HashMap iteration order is unspecified, so the keys are sorted
							// ascending. Subtraction cannot overflow for channel numbers this
							// small.
							Collections.sort(keyList, new Comparator<Integer>() {
								@Override
								public int compare(Integer a, Integer b) {
									return a - b;
								}
							});

							// Keys are joined with commas and no spaces, so [1, 6, 11] becomes
							// "1,6,11".
							boolean firstKey = true;
							for (int counter = 0; counter < keyList.size(); counter++) {

								// show message
								if (firstKey) {
									tip += keyList.get(counter);
									firstKey = false;
								} else {
									tip += "," + keyList.get(counter);
								}
							}
						}
					}
					// The final text is part1, a space, the keys, a space, part2, a newline and
					// part3.
					tip += " ";
				}

				tip += getResources().getString(R.string.wifi_result_part2);

				// add new line.
				tip += '\n';
				tip += getResources().getString(R.string.wifi_result_part3);


				// show message

				MessageDialog dlg = new MessageDialog(getContext(), tip);
				// The dialog gets its own title text before being shown.
				dlg.setTitleText(getResources().getString(R.string.wifi_result_title));
				dlg.show();
			}
		});
	}
}
