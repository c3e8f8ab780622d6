/*
 * Holds a time range as start and end day, hour and minute, plus repeatFlag, index and extra ints,
 * with plain getters and setters and no range checks.
 */
package com.garmetra.extender.schedule;

/**
 * Defines no equals or hashCode, so list lookups by object match only the same instance.
 */
public class TimeSlot {
	private int startDay;
	/**
	 * In slots from ScheduleData.setSelectedIndices the end is the first off cell after a run, and
	 * it can fall before the start when a run wraps, such as day 6, 23:00 to day 0, 01:00.
	 */
	private int endDay;
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	
	private int repeatFlag;
	
	private int index;
	private int extra;
	
	public int getRepeatFlag() {
		return repeatFlag;
	}

	public void setRepeatFlag(int repeatFlag) {
		this.repeatFlag = repeatFlag;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Leaves every field 0; ScheduleData fills it through setters.
	 */
	public TimeSlot(){}
	
	/**
	 * Days come first, then start hour and minute, then end hour and minute.
	 */
	public TimeSlot(int startDay,int endDay,int startHour,int startMinute,int endHour,int endMinute){
		this.startDay=startDay;
		this.endDay=endDay;
		this.startHour=startHour;
		this.startMinute=startMinute;
		this.endHour=endHour;
		this.endMinute=endMinute;
	}

	/**
	 * Same as the six-field constructor, but also stores extra; repeatFlag and index are left at
	 * 0.
	 */
	public TimeSlot(int startDay,int endDay,int startHour,int startMinute,int endHour,int endMinute,int extra){
		this.startDay=startDay;
		this.endDay=endDay;
		this.startHour=startHour;
		this.startMinute=startMinute;
		this.endHour=endHour;
		this.endMinute=endMinute;
		this.extra=extra;
	}

	
	public int getStartDay() {
		return startDay;
	}



	public void setStartDay(int startDay) {
		this.startDay = startDay;
	}



	public int getEndDay() {
		return endDay;
	}



	public void setEndDay(int endDay) {
		this.endDay = endDay;
	}



	public int getStartHour() {
		return startHour;
	}



	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}



	public int getStartMinute() {
		return startMinute;
	}



	public void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}



	public int getEndHour() {
		return endHour;
	}



	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}



	public int getEndMinute() {
		return endMinute;
	}



	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}



	public int getExtra() {
		return extra;
	}

	public void setExtra(int extra) {
		this.extra = extra;
	}
}
