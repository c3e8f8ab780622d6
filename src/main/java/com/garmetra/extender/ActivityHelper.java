package com.garmetra.extender;

import com.garmetra.extender.obj.GuestNetwork;
import com.garmetra.extender.obj.ScheduleData;
import com.garmetra.extender.schedule.TimeSlot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Talks to the extender at ExtenderConfig.getConnectIp(), port 80: GET /cmd?name=COMMAND&key=value
 * with Basic auth. The device answers key=value lines; 401 means wrong credentials and 400 a
 * refused command. Each SET is built from the state the pages stored before the call, and every
 * reply key found is copied into ExtenderConfig and ExtenderMain.sharedState.
 */
public class ActivityHelper {
	/**
	 * Milliseconds: 3 s to connect and 5 s for each read. A timeout throws, and sendCommand turns
	 * it into false.
	 */
	private static final int connectTimeout = 3000;
	private static final int readTimeout = 5000;

	// The activity is not kept: all state lives in ExtenderConfig and ExtenderMain.sharedState.
	public ActivityHelper(ExtenderMain activity) {
	}

	/**
	 * Returns true only when the device answered 200; sharedState.succeeded gets the same value.
	 * extra is the new admin password for the SET_ACCOUNT_PASSWORD commands and unused otherwise.
	 */
	public boolean sendCommand(ExtenderConfig.Command command, String username, String password, String extra) {
		// Every value below is read from sharedState at call time, so a page must store its edits
		// there before calling.
		ExtenderController state = ExtenderMain.sharedState;
		// The enum constant's name is the command name the device gets, so renaming a constant
		// changes the request.
		StringBuilder query = new StringBuilder("name=" + command.name());
		GuestNetwork guest = state.getGuestNetwork();
		switch (command) {
		case SET_SLEEP_MODE:
		case SET_SLEEP_MODE_7438AC:
			// These are the same fields apply() fills from sleep.enabled and sleep.minutes.
			add(query, "sleep.enabled", state.isConfigured() ? 1 : 0);
			add(query, "sleep.minutes", state.getTimeout());
			break;
		case SET_TIMEZONE:
			add(query, "timezone", state.getTimezoneIndex());
			break;
		case SET_SCHEDULING_ENABLE:
			add(query, "schedule.enabled", 1);
			break;
		case SET_SCHEDULING:
		case SET_EDIT_SCHEDULING:
		case SET_DEL_SCHEDULING: {
			// index is the slot's list position; repeat 1 asks for an in-place replace
			TimeSlot slot = state.getSettings().getSlot();
			add(query, "start_day", slot.getStartDay());
			add(query, "end_day", slot.getEndDay());
			add(query, "start_hour", slot.getStartHour());
			add(query, "start_minute", slot.getStartMinute());
			add(query, "end_hour", slot.getEndHour());
			add(query, "end_minute", slot.getEndMinute());
			add(query, "index", slot.getIndex());
			add(query, "repeat", slot.getRepeatFlag());
			break;
		}
		case SET_SCHEDULING_ADD_of_7438AC:
		case SET_SCHEDULING_DEL_of_7438AC: {
			// The selected band's cells to set or clear, one '0' or '1' per 10 minutes.
			int band = ExtenderConfig.updateWifiMode() % 2;
			StringBuilder cells = new StringBuilder();
			// Any value other than 1 goes out as '0'.
			for (Integer cell : (band == 1 ? state.getSettings5g() : state.getSettings()).getSavedIndices())
				cells.append(cell == 1 ? '1' : '0');
			// 0 is 2.4 GHz and 1 is 5 GHz, the same index apply() uses for wifiN and guestN.
			add(query, "band", band);
			add(query, "grid", cells);
			break;
		}
		case SET_GUEST_ENABLE_of_7436:
			add(query, "guest0.enabled", guest.isEnabled() ? 1 : 0);
			break;
		case SET_GUEST_ENABLE_PW_of_7436:
			add(query, "guest0.key_enabled", 1);
			add(query, "guest0.key", guest.getKey());
			break;
		case SET_GUEST_SSID_PW_of_7436:
			add(query, "guest0.ssid", guest.getSsid());
			add(query, "guest0.key", guest.getKey());
			break;
		case SET_GUEST_SSID_PW:
		case SET_GUEST_NETWORK_7438AC:
		case SET_GUEST_NETWORK_5G_7438AC: {
			String prefix = "guest0.";
			// Only the 5 GHz command switches to the second guest network and the guest1. keys.
			// The other two send guest0.
			if (command == ExtenderConfig.Command.SET_GUEST_NETWORK_5G_7438AC) {
				guest = state.getGuestNetwork5G();
				prefix = "guest1.";
			}
			add(query, prefix + "enabled", guest.isEnabled() ? 1 : 0);
			add(query, prefix + "ssid", guest.getSsid());
			add(query, prefix + "key", guest.getKey());
			break;
		}
		case SET_ACCOUNT_PASSWORD:
		case SET_ACCOUNT_PASSWORD_7438AC:
			// A null or empty extra goes out as "password=".
			add(query, "password", extra);
			break;
		default:
			// the GETs, the scans and the reboots carry no values
			break;
		}
		boolean ok = false;
		try {
			HashMap<String, String> reply = new HashMap<String, String>();
			// A non-200 status leaves reply empty and skips apply, so the state keeps its old
			// values.
			ok = (request(query.toString(), username, password, reply) == HttpURLConnection.HTTP_OK);
			if (ok)
				apply(command, reply);
		} catch (Exception e) {
			// unreachable device, timeout or a malformed reply
			ok = false;
		}
		// Set on every path, so a failure always overwrites an earlier success.
		state.succeeded = ok;
		return ok;
	}

	// An empty or null value goes out as "key=", since escapeUrl returns null for it.
	private void add(StringBuilder query, String key, Object value) {
		String escaped = ExtenderConfig.escapeUrl(null == value ? null : value.toString());
		query.append('&').append(key).append('=').append(null == escaped ? "" : escaped);
	}

	// Fills reply only on 200 and returns the HTTP status.
	private int request(String query, String username, String password, HashMap<String, String> reply) throws Exception {
		// The IP is read for each request, so a changed connect IP takes effect on the next
		// command.
		HttpURLConnection connection = (HttpURLConnection) new URL("http", ExtenderConfig.getConnectIp(), 80, "/cmd?" + query).openConnection();
		try {
			// The Basic credential is base64 of "username:password", encoded with the platform
			// default charset.
			String auth = new String(new org.apache.commons.codec.binary.Base64().encode((username + ":" + password).getBytes()));
			connection.setRequestProperty("Authorization", "Basic " + auth);
			connection.setRequestProperty("Connection", "close");
			connection.setUseCaches(false);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			// On 401 or 400 the body is not read.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				return status;
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Only the first '=' splits, so a value may hold '='. Lines without '=' or with an
				// empty key are dropped, and a repeated key keeps its last value.
				int split = line.indexOf('=');
				if (split > 0)
					reply.put(line.substring(0, split), ExtenderConfig.decodeHtmlEntities(line.substring(split + 1)));
			}
			reader.close();
			return status;
		} finally {
			// Runs on every return and on every exception.
			connection.disconnect();
		}
	}

	/**
	 * Copies every known key of a reply into the app's state; keys absent from the reply leave
	 * their values alone. Band i is 0 for 2.4 GHz (getSettings) and 1 for 5 GHz (getSettings5g).
	 */
	private void apply(ExtenderConfig.Command command, HashMap<String, String> reply) {
		ExtenderController state = ExtenderMain.sharedState;
		String value;
		// A value that fails to parse throws into sendCommand's catch, so ok becomes false, but
		// keys applied before it stay applied.
		if ((value = reply.get("model")) != null)
			ExtenderConfig.setModelName(value);
		if ((value = reply.get("firmware")) != null)
			ExtenderConfig.setFirmwareVersion(Float.parseFloat(value));
		if ((value = reply.get("mode")) != null)
			state.setMode(Integer.parseInt(value));
		if ((value = reply.get("band_swapped")) != null)
			ExtenderConfig.setBandSwapped(value.equals("1"));
		if ((value = reply.get("link_status")) != null)
			ExtenderConfig.linkStatus = Integer.parseInt(value);
		if ((value = reply.get("schedule.locked")) != null)
			state.setLocked(value.equals("1"));
		if ((value = reply.get("sleep.enabled")) != null)
			state.setConfigured(value.equals("1"));
		if ((value = reply.get("sleep.minutes")) != null)
			state.setTimeout(Integer.parseInt(value));
		if ((value = reply.get("timezone")) != null)
			state.setTimezoneIndex(Integer.parseInt(value));
		// i = 0 reads the wifi0./guest0. keys and i = 1 reads wifi1./guest1.
		for (int i = 0; i < 2; i++) {
			ScheduleData band = (i == 0) ? state.getSettings() : state.getSettings5g();
			GuestNetwork guest = (i == 0) ? state.getGuestNetwork() : state.getGuestNetwork5G();
			if ((value = reply.get("wifi" + i + ".ssid")) != null)
				band.setName(value);
			if ((value = reply.get("wifi" + i + ".channel")) != null)
				band.setChannel(value);
			if ((value = reply.get("wifi" + i + ".strength")) != null)
				band.setStrength(Integer.parseInt(value));
			if ((value = reply.get("wifi" + i + ".region")) != null)
				band.setRegion(Integer.parseInt(value));
			if ((value = reply.get("wifi" + i + ".enabled")) != null)
				band.setEnabled(value.equals("1"));
			if ((value = reply.get("wifi" + i + ".connected")) != null)
				band.setRepeat(value.equals("1"));
			if ((value = reply.get("wifi" + i + ".grid")) != null) {
				// setSelectedIndices also derives the band's slots from the cells
				ArrayList<Integer> cells = new ArrayList<Integer>();
				// One character per cell. Anything but '1' is 0, and the grid keeps the length it
				// was sent with.
				for (int c = 0; c < value.length(); c++)
					cells.add(value.charAt(c) == '1' ? 1 : 0);
				band.setSelectedIndices(cells);
			}
			// HomePage shows the guest network from the band's visible flag
			if ((value = reply.get("guest" + i + ".enabled")) != null) {
				guest.setEnabled(value.equals("1"));
				band.setVisible(value.equals("1"));
			}
			if ((value = reply.get("guest" + i + ".ssid")) != null)
				guest.setSsid(value);
			if ((value = reply.get("guest" + i + ".key")) != null)
				guest.setKey(value);
			if ((value = reply.get("guest" + i + ".key_enabled")) != null)
				guest.setKeyEnabled(value.equals("1"));
		}
		// One-band schedule: "startDay,endDay,startHour,startMinute,endHour,endMinute" slots
		// joined by ';'.
		if ((value = reply.get("schedule")) != null) {
			// Cleared first, so an empty value leaves no slots. Pieces without exactly six fields
			// are skipped. Only the 2.4 GHz settings take this list.
			state.getSettings().clearAll();
			for (String slot : value.split(";")) {
				String[] f = slot.split(",");
				if (f.length == 6)
					state.getSettings().addSlot(new TimeSlot(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
							Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])));
			}
		}
		// Neighbours: "channel,signal,mac,security,type,ssid"; the SSID comes last and may hold commas.
		if ((value = reply.get("neighbours")) != null) {
			// Any command other than GET_SSID_LIST_5G_of_7438AC fills the 2.4 GHz list.
			boolean fiveGhz = (command == ExtenderConfig.Command.GET_SSID_LIST_5G_of_7438AC);
			if (fiveGhz)
				state.clearSsidList5g();
			else
				state.clearSsidList();
			int count = Integer.parseInt(value);
			for (int i = 0; i < count; i++) {
				// The limit of 6 keeps commas in the SSID: "6,80,m,WPA2,n,My,Net" gives SSID
				// "My,Net". A missing row or one with fewer than six fields throws, and the rows
				// added before it remain.
				String[] f = reply.get("neighbour." + i).split(",", 6);
				if (fiveGhz)
					state.addSsid5g(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[5], f[2], f[3], f[4], 0);
				else
					state.addSsid(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[5], f[2], f[3], f[4], 0);
			}
		}
	}
}
