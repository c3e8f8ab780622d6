/*
 * The guest network settings of one band as four plain fields: whether it is on, its SSID, its key
 * and whether the key is in use. They stay false or null until set.
 */
package com.garmetra.extender.obj;

/**
 * The guest network of one band, as the extender reports it.
 */
public class GuestNetwork {
	private boolean enabled;
	private String ssid;
	private String key;
	private boolean keyEnabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isKeyEnabled() {
		return keyEnabled;
	}

	public void setKeyEnabled(boolean keyEnabled) {
		this.keyEnabled = keyEnabled;
	}
}
