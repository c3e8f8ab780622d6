/*
 * Holds one schedule entry: text fields, flags, mode, region, channel, strength and a live list of
 * TimeSlot ranges. setSelectedIndices rebuilds that list from a grid of on/off ten-minute cells,
 * 144 per day, where cell p maps to day p/144, hour p%144/6 and minute p%6*10. The add, replace
 * and remove methods then edit single slots in place, and removeSlot logs each attempt through
 * ExtenderConfig.log.
 */
package com.garmetra.extender.obj;

import com.garmetra.extender.ExtenderConfig;
import com.garmetra.extender.schedule.TimeSlot;

import java.util.ArrayList;

public class ScheduleData {
	private String time;
	private String label;
	private String name;
	private String description;
	private boolean enabled;
	private boolean selected;
	private boolean repeat;
	private boolean visible;
	private boolean locked;
	private String note;
	public boolean active;
	private int mode;
	private int region;
	private TimeSlot slot;
	/**
	 * Returned directly by getSlots, so callers that edit it change this entry.
	 */
	private ArrayList<TimeSlot> slots=new ArrayList<TimeSlot>();
	private ArrayList<Integer> selectedIndices=new ArrayList<Integer>();
	private ArrayList<Integer> savedIndices = new ArrayList<Integer>();
	private boolean ready = true;
	private String channel;
	private int strength;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public int getStrength() {
		return strength;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}

	public String getName() {
		return name;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void addSlot(TimeSlot slot) {
		if (slots == null)
			return;
		slots.add(slot);
	}

	/**
	 * i must lie within 0..size-1, or ArrayList.set throws IndexOutOfBoundsException.
	 */
	public void replaceSlot(TimeSlot slot, int i) {
		if (slots == null)
			return;
		slots.set(i, slot);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public void setSavedIndices(ArrayList<Integer> savedIndices) {
		this.savedIndices = savedIndices;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDescription() {
		return description;
	}

	public void setRegion(int region) {
		this.region = region;
	}

	public void removeSlot(TimeSlot slot) {
		if (slots == null)
			return;
		// TimeSlot defines no equals, so this succeeds only for the same instance; otherwise the
		// loop removes the first slot whose six time fields match, logging each pair it compares.
		boolean removed=slots.remove(slot);
		ExtenderConfig.log("removeScheduleData:" + removed);
		if (!removed) {
			for (int i = 0; i < slots.size(); i++) {
				TimeSlot s = slots.get(i);
				String logs = "[" + i + "]week:" + s.getStartDay() + ","
						+ slot.getStartDay() + "|" + s.getEndDay() + ","
						+ slot.getEndDay() + "|" + s.getStartHour() + ","
						+ slot.getStartHour() + "|" + s.getStartMinute() + ","
						+ slot.getStartMinute() + "|" + s.getEndHour() + ","
						+ slot.getEndHour() + "|" + s.getEndMinute() + ","
						+ slot.getEndMinute();
				ExtenderConfig.log(logs);
				ExtenderConfig.log("removeScheduleData:" + removed);
				ExtenderConfig.log("removeScheduleData:" + removed);
				ExtenderConfig.log("removeScheduleData:" + removed);
				ExtenderConfig.log("removeScheduleData:" + removed);
				if (s.getStartDay() == slot.getStartDay()
						&& s.getEndDay() == slot.getEndDay()
						&& s.getStartHour() == slot.getStartHour()
						&& s.getStartMinute() == slot.getStartMinute()
						&& s.getEndHour() == slot.getEndHour()
						&& s.getEndMinute() == slot.getEndMinute()) {
					slots.remove(i);
					return;
				}
			}
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Turns each run of on cells into a TimeSlot that starts at its first on cell and ends at the
	 * off cell after it. The scans compare against 0, so any nonzero value counts as on there, but
	 * the wrap check needs the first and last cells to equal exactly 1.
	 */
	public void setSelectedIndices(ArrayList<Integer> indices) {
		// A null list leaves both lists as they were.
		if (indices == null)
			return;
		selectedIndices.clear();
		slots.clear();
		// An empty list returns here, leaving both lists cleared.
		if (indices.size() < 1)
			return;
		// A shallow copy, so later edits to the caller's list do not reach selectedIndices.
		selectedIndices = (ArrayList<Integer>) indices.clone();
		// A run already on at cell 0 starts at day 0, 00:00.
		boolean find = indices.get(0) == 1;
		TimeSlot timeSlot = null;
		if (find) {
			timeSlot = new TimeSlot();
			timeSlot.setStartHour(0);
			timeSlot.setStartMinute(0);
			timeSlot.setStartDay(0);
		}
		int scanEnd = indices.size();
		int i = 0;
		// When both the first and last cells are on, the runs at the two ends form one slot that
		// wraps. With 1008 cells, 0..5 and 1002..1007 on and 6 and 1001 off, the end is cell 6
		// (day 0, 01:00) and the start is cell 1002 (day 6, 23:00).
		if (find && indices.get(indices.size() - 1) == 1) {
			for (i = 0; i < indices.size(); i++) {
				if (indices.get(i) == 0) {
					int currentPos = i;
					int hour = currentPos % 144 / 6;
					int minute = currentPos % 6 * 10;
					int day = currentPos / 144;
					timeSlot.setEndHour(hour);
					timeSlot.setEndMinute(minute);
					timeSlot.setEndDay(day);
					// Cell i is off, so this backward search always stops by j = i; the main scan
					// then covers only cells i..j-1.
					for (int j = indices.size() - 1; j >= i; j--) {
						if (indices.get(j) == 0) {
							// the slot that wraps past the end of the list starts after its last 0
							currentPos = j + 1;
							if (currentPos > indices.size() - 1)
								currentPos = indices.size() - 1;
							hour = currentPos % 144 / 6;
							minute = currentPos % 6 * 10;
							day = currentPos / 144;
							timeSlot.setStartHour(hour);
							timeSlot.setStartMinute(minute);
							timeSlot.setStartDay(day);
							slots.add(timeSlot);
							scanEnd = j;
							break;
						}
					}
					break;
				}
			}
			// With the wrap slot stored, the main scan starts fresh at the off cell i. If no cell
			// was off, i equals the size, nothing more is scanned, and an all-on list yields no
			// slot.
			find = false;
		}
		// A run is stored when an off cell closes it, or when the scan ends (see below).
		for (; i < scanEnd; i++) {
			// Example: cells 150..155 on and 156 off give a slot from day 1, 01:00 to day 1,
			// 02:00.
			if (indices.get(i) == 0) {
				if (find && timeSlot != null) {
					int hour = i % 144 / 6;
					int minute = i % 6 * 10;
					int day = i / 144;
					timeSlot.setEndHour(hour);
					timeSlot.setEndMinute(minute);
					timeSlot.setEndDay(day);
					slots.add(timeSlot);
				}
				find = false;
			} else {
				if (!find) {
					timeSlot = new TimeSlot();
					int hour = i % 144 / 6;
					int minute = i % 6 * 10;
					int day = i / 144;
					timeSlot.setStartHour(hour);
					timeSlot.setStartMinute(minute);
					timeSlot.setStartDay(day);
				}
				find = true;
			}
		}
		// A run still open when the scan ends closes at cell scanEnd; the week's end reads as day 0
		// at 00:00, as for the run that wraps.
		if (find && timeSlot != null) {
			// In the wrap case scanEnd is the off cell j, so a run ending just before it closes
			// there; otherwise scanEnd is the list size and end is 0.
			int end = scanEnd % indices.size();
			timeSlot.setEndHour(end % 144 / 6);
			timeSlot.setEndMinute(end % 6 * 10);
			timeSlot.setEndDay(end / 144);
			slots.add(timeSlot);
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Removes only the first slot whose six time fields match; repeatFlag, index and extra are
	 * not compared.
	 */
	public void removeMatchingSlot(TimeSlot slot) {
		if (slots == null)
			return;
		for (int i = 0; i < slots.size(); i++) {
			TimeSlot s = slots.get(i);
			if (s.getStartDay() == slot.getStartDay()
					&& s.getEndDay() == slot.getEndDay()
					&& s.getStartHour() == slot.getStartHour()
					&& s.getStartMinute() == slot.getStartMinute()
					&& s.getEndHour() == slot.getEndHour()
					&& s.getEndMinute() == slot.getEndMinute()) {
				slots.remove(i);
				return;
			}
		}
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSlot(TimeSlot slot) {
		this.slot = slot;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public ArrayList<TimeSlot> getSlots() {
		return slots;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * Clears the live lists in place, so references obtained earlier from getSlots or
	 * getSelectedIndices see them emptied.
	 */
	public void clearAll() {
		if (slots != null)
			slots.clear();
		if (selectedIndices != null)
			selectedIndices.clear();
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public String getLabel() {
		return label;
	}

	public String getNote() {
		return note;
	}

	public boolean isSelected() {
		return selected;
	}

	public TimeSlot getSlot() {
		return slot;
	}

	public ArrayList<Integer> getSavedIndices() {
		return savedIndices;
	}

	public boolean isActive() {
		return active;
	}

	public int getRegion() {
		return region;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public ArrayList<Integer> getSelectedIndices() {
		return selectedIndices;
	}

}
