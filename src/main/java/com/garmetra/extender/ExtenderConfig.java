/*
 * Keeps the extender session in static fields that every caller shares: login credentials and
 * flags, the selected SSID and Wi-Fi configuration, model name with its index into knownModels,
 * firmware, signal and radio settings. setModelName turns a model name into that index, which
 * updateWifiMode reads to decide band state, and resetDefaults returns a subset of the fields to
 * their start values. The class also provides string helpers that percent-encode text and decode
 * HTML entities, a Command list of constant names, and a channel-list builder for the two Wi-Fi
 * bands.
 */
package com.garmetra.extender;

import android.net.Uri;
import android.net.wifi.WifiConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class ExtenderConfig {
	
	private static String username = "admin";
	private static String password = "1234";
	private static boolean loggedIn = false;
	private static boolean rememberLogin = true;
	private static String selectedSsid;
	public static boolean connected = false;
	private static WifiConfiguration wifiConfig;
	private static String modelName = "EW7436RPN_Garmetra";
	private static float signalStrength = 0.0f;
	/**
	 * Position of the current model in knownModels. It starts at 0, the default model, and
	 * setModelName is the only method here that changes it.
	 */
	private static int modelIndex = 0;
	/**
	 * Start value 6 matches the one resetDefaults restores.
	 */
	private static int retryCount = 6;
	/**
	 * Public and also written by setWifiMode and updateWifiMode, so a reader can see a value from
	 * any of the three.
	 */
	public static int wifiMode = 0;
	public static int securityMode = 0;
	public static int channel = 0;
	public static int channelWidth = 0;
	private static String connectIp;
	private static float firmwareVersion = 0.0f;
	private static boolean bandSwapped = false;
	public static int linkStatus = 0;
	
	/**
	 * This map stores no entries. get is overridden to compute an encoding on every call, so each
	 * character maps to a non-null string. '&' gives "%26", and any other character goes through
	 * Uri.encode, which leaves letters and digits as they are and turns a space into "%20".
	 */
	private static final HashMap<Character, String> urlEncodeMap = new HashMap<Character, String>() {
		public String encodeChar(Object c) {
			Character character = (Character)c;
			if (character == '&')
				return "%26";
			return Uri.encode("" + character);
		}
		@Override
		public String get(Object c) {
			return encodeChar(c);
		}
	};
	
	/**
	 * The order of this array defines modelIndex. Index 0 is the default, and indexes 3 and 4 are
	 * the models that updateWifiMode treats as having both bands on, so reordering it changes that
	 * behaviour.
	 */
	public static final String[] knownModels = { "EW7436RPN_Garmetra", "EW7438RPNv2_OBM", "EW7438PTN", "EW7438AC", "EW7478AC" };
	
	/**
	 * Only constant names are declared, with no fields or methods, so inserting or reordering
	 * constants shifts their ordinal() values.
	 */
	public static enum Command {
		SCAN_SSID,
		GET_SSID_LIST,
		GET_SSID_LIST_of_7438AC,
		GET_SSID_LIST_5G_of_7438AC,
		GET_INFORMATION,
		GET_INFORMATION_of_OLD7436,
		GET_INFORMATION_of_7438AC,
		GET_GUEST_INFO_7438,
		GET_GUEST_INFO_7436,
		GET_GUEST_INFO_of_OLD7436,
		GET_SCHEDULING_of_OLD7436,
		GET_SCHEDULING,
		GET_SCHEDULING_24G_of_7438AC,
		GET_SCHEDULING_5G_of_7438AC,
		GET_MODEL_NAME,
		GET_TIME_OF_SYSTEM,
		SET_SECURITY,
		SET_SLEEP_MODE,
		SET_SLEEP_MODE_7438AC,
		SET_GUEST_ENABLE,
		SET_GUEST_ENABLE_of_7436,
		SET_GUEST_NETWORK_7438AC,
		SET_GUEST_NETWORK_5G_7438AC,
		SET_GUEST_SSID_PW,
		SET_GUEST_SSID_PW_of_7436,
		SET_GUEST_ENABLE_PW_of_7436,
		SET_TIMEZONE,
		SET_TIMEZONE_of_7438AC,
		SET_SCHEDULING,
		SET_SCHEDULING_ENABLE,
		SET_SCHEDULING_ENABLE_of_7438AC,
		SET_SCHEDULING_ADD_of_7438AC,
		SET_SCHEDULING_DEL_of_7438AC,
		SET_EDIT_SCHEDULING,
		SET_DEL_SCHEDULING,
		SET_DAYLIGHT,
		SET_ACCOUNT_PASSWORD,
		SET_ACCOUNT_PASSWORD_7438AC,
		REBOOT,
		REBOOT_7438AC
	}

	public static void setConnectIp(String connectIp) {
		ExtenderConfig.connectIp = connectIp;
	}

	public static String getConnectIp() {
		return connectIp;
	}

	public static void setFirmwareVersion(float firmwareVersion) {
		ExtenderConfig.firmwareVersion = firmwareVersion;
	}

	public static float getFirmwareVersion() {
		return firmwareVersion;
	}

	public static void setBandSwapped(boolean bandSwapped) {
		ExtenderConfig.bandSwapped = bandSwapped;
	}

	public static boolean isBandSwapped() {
		return bandSwapped;
	}

	public static void setSignalStrength(float signalStrength) {
		ExtenderConfig.signalStrength = signalStrength;
	}

	public static void setWifiMode(int wifiMode) {
		ExtenderConfig.wifiMode = wifiMode;
	}

	public static void setWifiConfig(WifiConfiguration config) {
		ExtenderConfig.wifiConfig = config;
	}

	public static void setSelectedSsid(String ssid) {
		selectedSsid = ssid;
	}

	public static void setConnected(boolean connected) {
		ExtenderConfig.connected = connected;
	}

	public static boolean isConnected() {
		return connected;
	}
	
	/**
	 * Leaves wifiMode unchanged when shared state or either settings object is missing. Models at
	 * index 3 and 4 count as both flags on. Both on gives 3 if the previous mode was 1 or 3, else
	 * 2; only the 5 GHz flag gives 1; any other mix gives 0.
	 */
	public static int updateWifiMode() {
		ExtenderController state = ExtenderMain.sharedState;
		if ((null != state) && (null != state.getSettings()) && (null != state.getSettings5g())) {
			boolean as24G = state.getSettings().isEnabled(), as5G = state.getSettings5g().isEnabled();
			if ((ExtenderConfig.getModelIndex() == 3) || (ExtenderConfig.getModelIndex() == 4))
				as24G = as5G = true;
			if (as24G && as5G)
				wifiMode = ((wifiMode == 1) || (wifiMode == 3)) ? 3 : 2;
			else if (as5G && !as24G)
				wifiMode = 1;
			else
				wifiMode = 0;
		}
		// The result is stored in the public wifiMode field as well as returned, so code that
		// reads the field directly sees the same value.
		return wifiMode;
	}
	
	public static void setRetryCount(int retryCount) {
		ExtenderConfig.retryCount = retryCount;
	}

	public static void setUsername(String username) {
		ExtenderConfig.username = username;
	}

	public static void setRememberLogin(boolean rememberLogin) {
		ExtenderConfig.rememberLogin = rememberLogin;
	}

	public static String getSelectedSsid() {
		return selectedSsid;
	}

	public static void setPassword(String password) {
		ExtenderConfig.password = password;
	}

	public static void setLoggedIn(boolean loggedIn) {
		ExtenderConfig.loggedIn = loggedIn;
	}

	public static String getUsername() {
		return username;
	}

	/**
	 * Returns null for both null and empty input, not an empty string. Each character goes through
	 * urlEncodeMap, whose get always computes an encoding, so "a b&c" becomes "a%20b%26c".
	 */
	public static String escapeUrl(String url) {
		StringBuffer escapedUrl = new StringBuffer();
		if (null == url)
			return null;
		if (url.length() < 1)
			return null;
		for (int i=0; i<url.length(); i++) {
			Character character = url.charAt(i);
			String replacement = urlEncodeMap.get(character);
			if (null != replacement)
				escapedUrl.append(replacement);
			else
				escapedUrl.append(character);
		}
		return escapedUrl.toString();
	}

	public static String getPassword() {
		return password;
	}

	/**
	 * string must not be null. Entries run in table order over the whole string, so a later entry
	 * can match what an earlier one produced: "&amp;lt;" ends as "<". Search resumes after each
	 * inserted value, so an entry never rescans its own output.
	 */
	public static String decodeHtmlEntities(String string) {
		StringBuffer buffer = new StringBuffer(string);
		for (int i=0; i<htmlEntities.length; i++) {
			int index = buffer.indexOf(htmlEntities[i]);
			while (index >= 0) {
				buffer.delete(index, index + htmlEntities[i].length());
				buffer.insert(index, htmlEntityValues[i]);
				// Skips past the inserted text. For "&lt;&lt;", the first match at 0 becomes "<",
				// index moves to 1, and the next search from 1 finds the second entity there.
				index += htmlEntityValues[i].length();
				// Stops once the index reaches the end of the buffer, where no further match can
				// start.
				if (index >= buffer.toString().length())
					break;
				index = buffer.indexOf(htmlEntities[i], index);
			}
		}
		return buffer.toString();
	}

	/**
	 * The body is empty, so any message passed here is dropped.
	 */
	public static void log(String message) {
	}

	public static WifiConfiguration getWifiConfig() {
		return wifiConfig;
	}

	public static boolean isLoggedIn() {
		return loggedIn;
	}
	
	/**
	 * Matching ignores case and takes the first equal entry, so "ew7438ac" gives index 3. A name
	 * not in knownModels is stored as given, and modelIndex keeps its earlier value. null restores
	 * the first known name and index 0.
	 */
	public static void setModelName(String modelName) {
		ExtenderConfig.modelName = modelName;
		if (null == ExtenderConfig.modelName) {
			ExtenderConfig.modelName = "EW7436RPN_Garmetra";
			ExtenderConfig.modelIndex = 0;
			return;
		}
		for (int i=0; i<knownModels.length; i++)
			if (modelName.equalsIgnoreCase(knownModels[i])) {
				modelIndex = i;
				break;
			}
	}

	public static float getSignalStrength() {
		return signalStrength;
	}

	public static String getModelName() {
		return modelName;
	}
	
	public static int getModelIndex() {
		return modelIndex;
	}

	public static int getRetryCount() {
		return retryCount;
	}

	/**
	 * This array is parallel to htmlEntityValues: entry i is replaced by value i, so both arrays
	 * must keep the same length and order. The last three entries handle backslash forms:
	 * backslash-quote becomes a quote, and "&#92;" and a doubled backslash each become one
	 * backslash.
	 */
	private static String[] htmlEntities = { "&apos;", "&quot;", "&amp;", "&lt;", "&gt;", "\\\"", "&#92;", "\\\\" };
	private static String[] htmlEntityValues = { "'", "\"", "&", "<", ">", "\"", "\\", "\\" };

	/**
	 * Only the model, signal, login flag, retry count and wifi mode are reset. Credentials,
	 * rememberLogin, the selected SSID, connection state and the remaining fields keep their
	 * current values.
	 */
	public static void resetDefaults() {
		ExtenderConfig.setModelName(null);
		ExtenderConfig.setSignalStrength(0.0f);
		ExtenderConfig.setLoggedIn(false);
		ExtenderConfig.setRetryCount(6);
		setWifiMode(0);
	}
	
	public static class SurveyRenderer {
		
		/**
		 * These are static, so they persist across calls. A 2.4 GHz call with a country code the
		 * switch does not list reuses the range from the previous call, or 0 to 0 on the first
		 * call, which adds channel 0.
		 */
		private static int minChannel, maxChannel;
		
		// fills the list with the channels allowed for the given country code, framed by -1 entries
		public static void fillChannelList(ArrayList<Integer> list, int countryCode, int networkType) {
			list.clear();
			list.add(-1);
			// An odd networkType selects the 5 GHz lists and an even one the 2.4 GHz range. Cases
			// that return close their own list with -1. Cases that break (0, 4, 5, 7, 9, 10) get
			// 149 to 165 appended and are closed by the final -1, so country 0 yields -1, 36..64,
			// 149..165, -1, and codes not listed yield only -1, -1.
			if (networkType % 2 != 0) {
				switch (countryCode) {
					case 0:
						list.add(36);
						list.add(40);
						list.add(44);
						list.add(48);
						list.add(52);
						list.add(56);
						list.add(60);
						list.add(64);
						break;
					case 1:
						list.add(36);
						list.add(40);
						list.add(44);
						list.add(48);
						list.add(52);
						list.add(56);
						list.add(60);
						list.add(64);
						list.add(100);
						list.add(104);
						list.add(108);
						list.add(112);
						list.add(116);
						list.add(120);
						list.add(124);
						list.add(128);
						list.add(132);
						list.add(136);
						list.add(140);
						list.add(-1);
						return;
					case 2:
						list.add(36);
						list.add(40);
						list.add(44);
						list.add(48);
						list.add(52);
						list.add(56);
						list.add(60);
						list.add(64);
						list.add(-1);
						return;
					case 3:
						list.add(52);
						list.add(56);
						list.add(60);
						list.add(64);
						list.add(149);
						list.add(153);
						list.add(157);
						list.add(161);
						list.add(-1);
						return;
					// These two codes add no low channels, so the list holds only the 149 to 165
					// block.
					case 4:
					case 5:
						break;
					case 6:
						list.add(36);
						list.add(40);
						list.add(44);
						list.add(48);
						list.add(-1);
						return;
					case 7:
						list.add(36);
						list.add(40);
						list.add(44);
						list.add(48);
						list.add(52);
						list.add(56);
						list.add(60);
						list.add(64);
						list.add(100);
						list.add(104);
						list.add(108);
						list.add(112);
						list.add(116);
						list.add(120);
						list.add(124);
						list.add(128);
						list.add(132);
						list.add(136);
						list.add(140);
						break;
					case 8:
						list.add(52);
						list.add(56);
						list.add(60);
						list.add(64);
						list.add(-1);
						return;
					case 9:
						list.add(36);
						list.add(40);
						list.add(44);
						list.add(48);
						list.add(52);
						list.add(56);
						list.add(60);
						list.add(64);
						list.add(100);
						list.add(104);
						list.add(108);
						list.add(112);
						list.add(116);
						list.add(132);
						list.add(136);
						list.add(140);
						break;
					case 10:
						list.add(36);
						list.add(40);
						list.add(44);
						list.add(48);
						break;
					case 11:
						list.add(36);
						list.add(40);
						list.add(44);
						list.add(48);
						list.add(52);
						list.add(56);
						list.add(60);
						list.add(64);
						list.add(100);
						list.add(104);
						list.add(108);
						list.add(112);
						list.add(116);
						list.add(120);
						list.add(149);
						list.add(153);
						list.add(157);
						list.add(161);
						list.add(-1);
						return;
					default:
						list.add(-1);
						return;
				}
				list.add(149);
				list.add(153);
				list.add(157);
				list.add(161);
				list.add(165);
			} else {
				// Code 31 is checked before the switch and gives 1 to 14, the same range as code
				// 5.
				if (countryCode == 31) {
					minChannel = 1; maxChannel = 14;
				} else {
					switch (countryCode) {
				        case 2:
				        	minChannel = 10; maxChannel = 11;
				        	break;
				        case 4: 
				        	minChannel = 14; maxChannel = 14;
				        	break;
				        case 0:
				        	minChannel = 1; maxChannel = 11;
				        	break;
				        case 5:
				        	minChannel = 1; maxChannel = 14;
				        	break;
				        case 6:
				        	minChannel = 3; maxChannel = 9;
				        	break;
				        case 3:
				        	minChannel = 10; maxChannel = 13;
				        	break;
				        case 1:
				        	minChannel = 1; maxChannel = 13;
				        	break;
				        case 7:
				        	minChannel = 5; maxChannel = 13;
				        	break;
				        default:
				        	break;
					}
				}
				// The 2.4 GHz list is framed twice. Counting the leading and trailing entries,
				// code 0 gives -1, -1, 1..11, -1, -1.
				list.add(-1);
				for (int i=minChannel; i<maxChannel+1; i++)
					list.add(i);
				list.add(-1);
			}
			list.add(-1);
		}
		
	}

}
