/*
 * Holds state that the extender pages share: scan results that requestSsidList requests and
 * addSsid or addSsid5g fill, per-band schedule and guest network objects, login credentials, and
 * plain fields set by the pages. Lists and schedule objects are returned by reference, so callers
 * change the stored state directly. sendMessage posts a code to handler, which must be assigned
 * before any call.
 */
package com.garmetra.extender;

import android.os.Handler;
import android.os.Message;

import com.garmetra.extender.obj.GuestNetwork;
import com.garmetra.extender.obj.ScheduleData;
import com.garmetra.extender.schedule.ScanRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the extender state shared across pages: scan results for each band, the 2.4 GHz and 5 GHz
 * schedule data, and flags and numbers set by the pages. Each getter returns exactly what its
 * setter last stored, and nothing here checks ranges.
 */
public class ExtenderController {
	/**
	 * Starts null and is not set in this class; sendMessage throws a NullPointerException until it
	 * has been assigned.
	 */
	Handler handler = null;
	private Message pendingMessage;
	boolean sendingMessage = false;	
	boolean connecting = false;
	private int status;
	private boolean ready;	
	private boolean visible;
	private boolean locked;
	private boolean configured;
	private int mode;
	private int level;
	private int channel;
	private int bandwidth;
	private int selectedIndex;
	private int timeout;
	private int retryCount;	
	private int progress;
	private boolean scanning;
	private ScheduleData settings;
	private ScheduleData settings5g;	
	private List<ScanRecord> ssidList;
	private List<ScanRecord> ssidList5g;
	public LoginInfo loginInfo;
	/** Whether the device accepted the last command sent. */
	public boolean succeeded = false;
	/**
	 * -1 means no timezone index has been stored yet, which keeps it apart from index 0.
	 */
	private int timezoneIndex = -1;
	private GuestNetwork guestNetwork = new GuestNetwork();
	private GuestNetwork guestNetwork5G = new GuestNetwork();
	
	/**
	 * Creates empty lists and schedule objects so their getters never return null.
	 */
	public ExtenderController(ExtenderMain activity) {
		ssidList         = new ArrayList<ScanRecord>();
		ssidList5g		 = new ArrayList<ScanRecord>();
		settings         = new ScheduleData();
		settings5g     = new ScheduleData();
	}
	
	/**
	 * Replaces loginInfo with a new object on each call, so remember and autoLogin go back to
	 * false.
	 */
	public void setCredentials(String username, String password) {
		loginInfo = new LoginInfo();
		loginInfo.username = username;
		loginInfo.password = password;
	}

	public void setTimezoneIndex(int timezoneIndex) {
		this.timezoneIndex = timezoneIndex;
	}

	public int getTimezoneIndex() {
		return timezoneIndex;
	}

	public GuestNetwork getGuestNetwork() {
		return guestNetwork;
	}

	public GuestNetwork getGuestNetwork5G() {
		return guestNetwork5G;
	}

	public ScheduleData getSettings() {
		return settings;
	}

	/**
	 * Builds a fresh Message for each call, and pendingMessage is cleared again once it has been
	 * posted.
	 */
	public void sendMessage(int messageId) {
		pendingMessage = new Message();
		pendingMessage.what = messageId;
		handler.sendMessage(pendingMessage);
		pendingMessage = null;
	}
	
	/**
	 * Appends without checking for duplicates, so a repeated scan adds its records again unless
	 * clearSsidList runs first.
	 */
	public void addSsid(int channel, int signal, String ssid, String mac, String security, String type, int index1) {
		ssidList.add(new ScanRecord(channel, signal, ssid, mac, security, type));
	}
	
	/**
	 * Models 3 and 4 fetch the 2.4 GHz and 5 GHz lists with two separate commands; model 0 fetches
	 * the list without a prior scan, and every other model sends SCAN_SSID before GET_SSID_LIST.
	 */
	public void requestSsidList(String username, String password){
		// modes 3 and 4 use the 7438AC commands, which list 2.4G and 5G separately
		if(ExtenderConfig.getModelIndex() == 3 ||
				ExtenderConfig.getModelIndex() == 4){
			ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.GET_SSID_LIST_of_7438AC, username, password, "");
			ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.GET_SSID_LIST_5G_of_7438AC, username, password, "");
		}else{
			if(ExtenderConfig.getModelIndex() != 0)
				ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.SCAN_SSID, username, password, "");
			ExtenderMain.activityHelper.sendCommand(ExtenderConfig.Command.GET_SSID_LIST, username, password, "");
		}
	}
	
	public void setScanning(boolean scanning) {
		this.scanning = scanning;
	}
	
	public ScheduleData getSettings5g() {
		return settings5g;
	}
	
	public void setMode(int mode) {
		this.mode = mode;	
	}
	
	/**
	 * Same as addSsid, but appends to the 5 GHz list.
	 */
	public void addSsid5g(int channel, int signal, String ssid, String mac, String security, String type, int index1) { 
		ssidList5g.add(new ScanRecord(channel, signal, ssid, mac, security, type));
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	public List<ScanRecord> getSsidList() { 
		return ssidList;	
	}
	
	public void setLevel(int level) {
		this.level = level;	
	}
	public List<ScanRecord> getSsidList5g() { 
		return ssidList5g;	
	}
	
	public void setLocked(boolean locked){
		this.locked = locked;
	}
	
	public void setChannel(int channel) {
		this.channel = channel;	
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;	
	}	
	
	/**
	 * Empties the list in place, so any list already obtained from getSsidList is emptied too.
	 */
	public void clearSsidList() {
		ssidList.clear();
	}
	
	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;	
	}
	
	public void setConfigured(boolean configured) {
		this.configured = configured;	
	}
	
	public void clearSsidList5g() {
		ssidList5g.clear();
	}
	
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;		
	}
	
	public void resetSettings() {
		// Installs a new object rather than clearing the old one, so callers still holding the
		// earlier getSettings() result keep the stale copy; settings5g is left alone.
		settings = new ScheduleData();
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;		
	}
	
	/**
	 * Replaces both band schedules, unlike resetSettings, which replaces only the 2.4 GHz one.
	 */
	public void resetAllSettings() {
		settings = new ScheduleData();
		settings5g = new ScheduleData();
	}
	
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	public boolean isScanning() {
		return this.scanning;
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public boolean isReady() {
		return ready;		
	}
	
	public boolean isLocked() {
		return locked;		
	}
	
	public int getLevel() {
		return level;		
	}
	
	public int getChannel() {
		return channel;		
	}	
	
	public int getBandwidth() {
		return bandwidth;		
	}
	
	public int getSelectedIndex() {
		return selectedIndex;		
	}
	
	public int getTimeout() {
		return timeout;		
	}
	
	public int getRetryCount() {
		return retryCount;		
	}
	
	public int getProgress() {
		return progress;		
	}
	
	public boolean isConfigured() {
		return configured;		
	}
	
	public int getStatus() {
		return status;		
	}
	/**
	 * Plain holder filled by setCredentials; its fields are package-private and default to false
	 * and null.
	 */
	class LoginInfo {
		boolean remember;
		boolean autoLogin;
		String username;
		String password;
	}
}
