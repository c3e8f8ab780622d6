package com.garmetra.extender.schedule;

/**
 * One network heard in a site survey: its SSID, channel and signal in percent. baseLevel and
 * previous serve the neighbour graph's jitter.
 */
public class ScanRecord {
	public String ssid;
	public int channel;
	public int signal;
	public int baseLevel;
	public int previous;

	/**
	 * All the fields are copied, so the copy's jitter values change without touching the original.
	 */
	public ScanRecord(ScanRecord other) {
		ssid = other.ssid;
		channel = other.channel;
		signal = other.signal;
		baseLevel = other.baseLevel;
		previous = other.previous;
	}

	/**
	 * The three trailing fields of a survey row (MAC, security, network type) are not kept.
	 */
	public ScanRecord(int channel, int signal, String ssid, String mac, String security, String type) {
		this.channel = channel;
		this.signal = signal;
		this.ssid = ssid;
		// previous starts at the measured signal, and baseLevel is left at 0.
		this.previous = signal;
	}
}
