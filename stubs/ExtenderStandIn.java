// Plain stand-in for the extender device, not the device: it plays one extender per properties file.
//
// Run: java stubs/ExtenderStandIn.java stubs/one-band.properties [stubs/dual-band.properties]
// From tests: ExtenderStandIn.start(files...), get(device, key), stop().
//
// Device i serves HTTP on 127.0.0.(i+1):80: "/" holds "iqsetup_finish = 1|0"; "/cmd?name=COMMAND&key=value"
// needs Basic auth (401 otherwise), answers key=value lines (values HTML-escaped) or 400 for a
// refused command. Discovery: UDP 127.0.0.1:24929 answers each request once per device.
// State keys are the reply keys: wifiN.* and guestN.* for band N (0 = 2.4 GHz, 1 = 5 GHz), schedule
// (one-band slot list "startDay,endDay,startHour,startMinute,endHour,endMinute;...") or wifiN.grid
// (1008 cells of 10 minutes; in a file it may be written as such a slot list). A file's "refuse"
// key lists commands, comma-separated, that the device answers with 400.

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ExtenderStandIn {
	private static final int httpPort = 80;
	private static final int discoveryPort = 24929;
	private static final int gridCells = 7 * 144;

	private final List<Device> devices = new ArrayList<Device>();
	private DatagramSocket discovery;
	private Thread listener;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/ExtenderStandIn.java <device.properties>...");
			System.exit(2);
		}
		final ExtenderStandIn standIn = start(args);
		for (Device device : standIn.devices)
			System.out.println("device " + device.index + ": " + device.state.get("model") + " at http://" + device.address + ":" + httpPort + "/");
		System.out.println("discovery: udp 127.0.0.1:" + discoveryPort);
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		// the HTTP servers' threads keep the process running
	}

	public static ExtenderStandIn start(String... propertyFiles) throws IOException {
		ExtenderStandIn standIn = new ExtenderStandIn();
		try {
			for (int i = 0; i < propertyFiles.length; i++)
				standIn.devices.add(new Device(i, propertyFiles[i]));
			standIn.discovery = new DatagramSocket(new InetSocketAddress("127.0.0.1", discoveryPort));
			standIn.listener = new Thread(standIn::listen, "extender-discovery");
			standIn.listener.setDaemon(true);
			standIn.listener.start();
		} catch (IOException e) {
			standIn.stop();
			throw e;
		}
		return standIn;
	}

	/** The current value of a state key of device i (0-based), or null. */
	public String get(int device, String key) {
		Device d = devices.get(device);
		synchronized (d) {
			return d.state.get(key);
		}
	}

	public void stop() {
		if (discovery != null)
			discovery.close();
		// A receive() that close() interrupts frees the port only when it returns: wait for it.
		try {
			if (listener != null)
				listener.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Device device : devices)
			device.server.stop(0);
	}

	// Answers each 14-byte request (six 0xFF, type 0, subtype 2, 0xFF 0xFD, four zeros) once per device.
	private void listen() {
		byte[] buffer = new byte[1024];
		while (!discovery.isClosed()) {
			DatagramPacket request = new DatagramPacket(buffer, buffer.length);
			try {
				discovery.receive(request);
				byte[] r = request.getData();
				if (request.getLength() < 14 || r[6] != 0 || r[7] != 2 || r[8] != (byte) 0xFF || r[9] != (byte) 0xFD)
					continue;
				for (Device device : devices) {
					byte[] reply = device.discoveryReply();
					discovery.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop(), or one reply could not be sent
			}
		}
	}

	private static class Device {
		final int index;
		final String address;
		final TreeMap<String, String> state = new TreeMap<String, String>();
		final HttpServer server;

		Device(int index, String file) throws IOException {
			this.index = index;
			address = "127.0.0." + (index + 1);
			Properties properties = new Properties();
			try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(file)), StandardCharsets.UTF_8)) {
				properties.load(reader);
			}
			for (String key : properties.stringPropertyNames())
				state.put(key, properties.getProperty(key).trim());
			for (String key : new String[] { "name", "mac", "model", "firmware", "mode", "admin.password", "wifi0.ssid" })
				if (!state.containsKey(key))
					throw new IOException(file + ": " + key + " missing");
			String[][] defaults = { { "admin.user", "admin" }, { "iqsetup_finish", "1" }, { "band_swapped", "0" },
					{ "link_status", "1" }, { "schedule.locked", "0" }, { "schedule.enabled", "0" }, { "sleep.enabled", "0" },
					{ "sleep.minutes", "0" }, { "timezone", "0" }, { "reboots", "0" } };
			for (String[] pair : defaults)
				state.putIfAbsent(pair[0], pair[1]);
			for (int band = 0; band < 2; band++) {
				String grid = state.get("wifi" + band + ".grid");
				if (grid != null && !grid.matches("[01]{" + gridCells + "}"))
					state.put("wifi" + band + ".grid", toGrid(grid));
			}
			if (!hasGrid())
				state.putIfAbsent("schedule", "");
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), httpPort), 0);
			server.createContext("/", this::serve);
			server.start();
		}

		boolean hasGrid() {
			return state.containsKey("wifi0.grid");
		}

		boolean hasBand(int band) {
			return state.containsKey("wifi" + band + ".ssid");
		}

		private void serve(HttpExchange exchange) throws IOException {
			try {
				String path = exchange.getRequestURI().getPath();
				int status;
				StringBuilder body = new StringBuilder();
				if (path.equals("/")) {
					status = 200;
					synchronized (this) {
						body.append("<html><body>iqsetup_finish = " + state.get("iqsetup_finish") + "</body></html>\n");
					}
				} else if (!path.equals("/cmd")) {
					status = 404;
				} else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
					status = 401;
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"extender\"");
				} else {
					Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
					LinkedHashMap<String, String> reply = new LinkedHashMap<String, String>();
					status = handle(query.getOrDefault("name", ""), query, reply);
					if (status == 200)
						for (Map.Entry<String, String> entry : reply.entrySet())
							body.append(entry.getKey()).append('=').append(escape(entry.getValue())).append('\n');
				}
				if (status != 200)
					body.append(status == 401 ? "wrong credentials\n" : status == 400 ? "refused\n" : "not found\n");
				byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", path.equals("/") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			} finally {
				exchange.close();
			}
		}

		private synchronized boolean authorized(String header) {
			if (header == null || !header.startsWith("Basic "))
				return false;
			try {
				String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
				return credentials.equals(state.get("admin.user") + ":" + state.get("admin.password"));
			} catch (IllegalArgumentException e) {
				return false;
			}
		}

		/** Runs one command; returns 200 with reply filled, or 400 when the device refuses it. */
		synchronized int handle(String name, Map<String, String> q, Map<String, String> reply) {
			if (Arrays.asList(state.getOrDefault("refuse", "").split(",")).contains(name))
				return 400;
			switch (name) {
			case "GET_MODEL_NAME":
				copy(reply, "model", "firmware", "mode");
				return 200;
			case "GET_INFORMATION":
			case "GET_INFORMATION_of_OLD7436":
			case "GET_INFORMATION_of_7438AC":
				copy(reply, "model", "firmware", "mode", "band_swapped", "link_status", "schedule.locked", "sleep.enabled", "sleep.minutes");
				for (int band = 0; band < 2; band++) {
					String w = "wifi" + band + ".";
					copy(reply, w + "ssid", w + "channel", w + "strength", w + "region", w + "enabled", w + "connected");
					copyGuest(reply, band);
				}
				return 200;
			case "GET_GUEST_INFO_7436":
			case "GET_GUEST_INFO_7438":
			case "GET_GUEST_INFO_of_OLD7436":
				copyGuest(reply, 0);
				copyGuest(reply, 1);
				return 200;
			case "GET_TIME_OF_SYSTEM":
				reply.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				copy(reply, "timezone");
				return 200;
			case "GET_SCHEDULING":
			case "GET_SCHEDULING_of_OLD7436":
				if (hasGrid())
					return 400;
				copy(reply, "schedule");
				return 200;
			case "GET_SCHEDULING_24G_of_7438AC":
			case "GET_SCHEDULING_5G_of_7438AC": {
				String key = "wifi" + (name.contains("5G") ? 1 : 0) + ".grid";
				if (!state.containsKey(key))
					return 400;
				copy(reply, key);
				return 200;
			}
			case "SCAN_SSID":
			case "GET_SSID_LIST":
				return neighbours(reply, 0, 1);
			case "GET_SSID_LIST_of_7438AC":
				return neighbours(reply, 0);
			case "GET_SSID_LIST_5G_of_7438AC":
				return hasBand(1) ? neighbours(reply, 1) : 400;
			case "SET_SLEEP_MODE":
			case "SET_SLEEP_MODE_7438AC":
				return set(q, reply, "sleep.enabled", "sleep.minutes");
			case "SET_TIMEZONE":
				return set(q, reply, "timezone");
			case "SET_SCHEDULING_ENABLE":
				return set(q, reply, "schedule.enabled");
			case "SET_GUEST_ENABLE_of_7436":
				return set(q, reply, "guest0.enabled");
			case "SET_GUEST_ENABLE_PW_of_7436":
				return set(q, reply, "guest0.key_enabled", "guest0.key");
			case "SET_GUEST_SSID_PW_of_7436":
				return set(q, reply, "guest0.ssid", "guest0.key");
			case "SET_GUEST_SSID_PW":
			case "SET_GUEST_NETWORK_7438AC":
				return set(q, reply, "guest0.enabled", "guest0.ssid", "guest0.key");
			case "SET_GUEST_NETWORK_5G_7438AC":
				return hasBand(1) ? set(q, reply, "guest1.enabled", "guest1.ssid", "guest1.key") : 400;
			case "SET_ACCOUNT_PASSWORD":
			case "SET_ACCOUNT_PASSWORD_7438AC": {
				String password = q.get("password");
				if (password == null || password.isEmpty() || password.length() > 32)
					return 400;
				// takes effect at once: the old password now gets 401
				state.put("admin.password", password);
				return 200;
			}
			case "REBOOT":
			case "REBOOT_7438AC":
				state.put("reboots", String.valueOf(Integer.parseInt(state.get("reboots")) + 1));
				return 200;
			case "SET_SCHEDULING":
			case "SET_EDIT_SCHEDULING":
			case "SET_DEL_SCHEDULING":
				return hasGrid() ? 400 : slot(name, q);
			case "SET_SCHEDULING_ADD_of_7438AC":
			case "SET_SCHEDULING_DEL_of_7438AC":
				return cells(name.contains("_ADD_"), q, reply);
			default:
				return 400;
			}
		}

		private void copy(Map<String, String> reply, String... keys) {
			for (String key : keys)
				if (state.containsKey(key))
					reply.put(key, state.get(key));
		}

		private void copyGuest(Map<String, String> reply, int band) {
			if (hasBand(band))
				copy(reply, "guest" + band + ".enabled", "guest" + band + ".ssid", "guest" + band + ".key", "guest" + band + ".key_enabled");
		}

		/**
		 * Neighbours heard on the given bands, from the file's wifiN.neighbour.K entries
		 * ("channel,signal,mac,security,type,ssid"), as neighbours=count and neighbour.i lines.
		 */
		private int neighbours(Map<String, String> reply, int... bands) {
			int count = 0;
			for (int band : bands) {
				String prefix = "wifi" + band + ".neighbour.";
				TreeMap<Integer, String> heard = new TreeMap<Integer, String>();
				for (Map.Entry<String, String> entry : state.entrySet())
					if (entry.getKey().startsWith(prefix))
						heard.put(Integer.valueOf(entry.getKey().substring(prefix.length())), entry.getValue());
				for (String neighbour : heard.values())
					reply.put("neighbour." + count++, neighbour);
			}
			reply.put("neighbours", String.valueOf(count));
			return 200;
		}

		/**
		 * Stores the given keys (all must be present) and echoes their new values. Flags are 0 or
		 * 1, numbers are integers of 0 and more; an empty SSID or key keeps the old one, and a new
		 * key turns the key on.
		 */
		private int set(Map<String, String> q, Map<String, String> reply, String... keys) {
			for (String key : keys) {
				String value = q.get(key);
				if (value == null)
					return 400;
				if (key.endsWith("enabled") && !value.matches("[01]"))
					return 400;
				if ((key.equals("sleep.minutes") || key.equals("timezone")) && !value.matches("\\d{1,5}"))
					return 400;
				if (key.endsWith(".ssid") && value.length() > 32)
					return 400;
				if (key.endsWith(".key") && !value.isEmpty() && (value.length() < 8 || value.length() > 63))
					return 400;
			}
			for (String key : keys) {
				String value = q.get(key);
				if (value.isEmpty() && (key.endsWith(".ssid") || key.endsWith(".key")))
					continue;
				state.put(key, value);
				if (key.endsWith(".key"))
					state.put(key + "_enabled", "1");
			}
			for (String key : keys) {
				copy(reply, key);
				if (key.endsWith(".key"))
					copy(reply, key + "_enabled");
			}
			return 200;
		}

		/**
		 * One-band slot list. SET_SCHEDULING adds a slot, or with repeat=1 replaces the one at index
		 * like SET_EDIT_SCHEDULING; SET_DEL_SCHEDULING removes the slot at index if it matches,
		 * else the first equal slot.
		 */
		private int slot(String name, Map<String, String> q) {
			int[] v = new int[8];
			String[] keys = { "start_day", "end_day", "start_hour", "start_minute", "end_hour", "end_minute", "index", "repeat" };
			for (int i = 0; i < keys.length; i++) {
				String value = q.get(keys[i]);
				if (value == null || !value.matches("-?\\d{1,4}"))
					return 400;
				v[i] = Integer.parseInt(value);
			}
			String slot = v[0] + "," + v[1] + "," + v[2] + "," + v[3] + "," + v[4] + "," + v[5];
			ArrayList<String> slots = new ArrayList<String>();
			for (String s : state.get("schedule").split(";"))
				if (!s.isEmpty())
					slots.add(s);
			int index = v[6];
			boolean inRange = index >= 0 && index < slots.size();
			if (name.equals("SET_DEL_SCHEDULING")) {
				if (!(inRange && slots.get(index).equals(slot)))
					index = slots.indexOf(slot);
				if (index < 0)
					return 400;
				slots.remove(index);
			} else {
				boolean sameDay = v[0] == v[1];
				if (v[0] < 0 || v[0] > 7 || v[1] < 0 || v[1] > 7 || v[2] > 23 || v[4] > 24 || v[3] > 59 || v[5] > 59
						|| v[2] < 0 || v[3] < 0 || v[4] < 0 || v[5] < 0 || (v[4] == 24 && v[5] != 0)
						|| (sameDay && v[2] * 60 + v[3] >= v[4] * 60 + v[5]) || v[7] < 0 || v[7] > 1)
					return 400;
				if (name.equals("SET_EDIT_SCHEDULING") || v[7] == 1) {
					if (!inRange)
						return 400;
					slots.set(index, slot);
				} else {
					if (slots.contains(slot))
						return 400;
					slots.add(slot);
				}
			}
			state.put("schedule", String.join(";", slots));
			return 200;
		}

		// Sets (add) or clears (delete) the sent cells in the band's grid and answers the new grid.
		private int cells(boolean add, Map<String, String> q, Map<String, String> reply) {
			String band = q.get("band");
			String sent = q.get("grid");
			if (band == null || !band.matches("[01]") || sent == null || !sent.matches("[01]{" + gridCells + "}"))
				return 400;
			String key = "wifi" + band + ".grid";
			if (!state.containsKey(key))
				return 400;
			char[] grid = state.get(key).toCharArray();
			for (int i = 0; i < gridCells; i++)
				if (sent.charAt(i) == '1')
					grid[i] = add ? '1' : '0';
			state.put(key, new String(grid));
			copy(reply, key);
			return 200;
		}

		// Slot list to cells: day 7 is every day; a slot may run past midnight into its end day.
		private static String toGrid(String slots) throws IOException {
			char[] grid = new char[gridCells];
			Arrays.fill(grid, '0');
			for (String slot : slots.split(";")) {
				if (slot.trim().isEmpty())
					continue;
				String[] f = slot.trim().split("\\s*,\\s*");
				if (f.length != 6)
					throw new IOException("bad schedule slot: " + slot);
				int[] v = new int[6];
				for (int i = 0; i < 6; i++)
					v[i] = Integer.parseInt(f[i]);
				for (int day = 0; day < 7; day++) {
					if (v[0] != 7 && v[0] != day)
						continue;
					int start = day * 144 + v[2] * 6 + v[3] / 10;
					int end = ((v[0] == 7) ? day : v[1]) * 144 + v[4] * 6 + v[5] / 10;
					for (int c = start % gridCells; c != end % gridCells; c = (c + 1) % gridCells)
						grid[c] = '1';
				}
			}
			return new String(grid);
		}

		/**
		 * The discovery reply: MAC in bytes 0-5, type 1, subtype 2, the body length as four ASCII
		 * digits in bytes 10-13, then the JSON body scrambled (first byte 123 + d, every later byte
		 * rotated right by d bits), zero-padded to 200 bytes.
		 */
		synchronized byte[] discoveryReply() {
			String json = "{\"search.name\":\"" + json(state.get("name")) + "\",\"search.ip\":\"" + address
					+ "\",\"search.mac\":\"" + json(state.get("mac")) + "\",\"search.fwversion\":\"" + json(state.get("firmware"))
					+ "\",\"search.model\":\"" + json(state.get("model")) + "\",\"search.subnet\":\"255.0.0.0\",\"search.gateway\":\"127.0.0.1\""
					+ ",\"search.vendor\":\"GARMETRA\",\"search.protocolversion\":\"000000\",\"search.webport\":" + httpPort
					+ ",\"search.pnv\":0}";
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			byte[] packet = new byte[Math.max(200, 14 + body.length)];
			String[] mac = state.get("mac").split("[:-]");
			for (int i = 0; i < 6 && i < mac.length; i++)
				packet[i] = (byte) Integer.parseInt(mac[i], 16);
			packet[6] = 1;
			packet[7] = 2;
			byte[] length = String.format("%04d", body.length).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(length, 0, packet, 10, 4);
			int d = 3 + index % 4;
			packet[14] = (byte) (123 + d);
			for (int i = 1; i < body.length; i++) {
				int b = body[i] & 0xFF;
				packet[14 + i] = (byte) ((b >>> d) | (b << (8 - d)));
			}
			return packet;
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		HashMap<String, String> query = new HashMap<String, String>();
		if (raw == null)
			return query;
		for (String pair : raw.split("&")) {
			int split = pair.indexOf('=');
			String key = split < 0 ? pair : pair.substring(0, split);
			String value = split < 0 ? "" : pair.substring(split + 1);
			query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return query;
	}

	// Reply values are HTML-escaped; the app reads them back through ExtenderConfig.decodeHtmlEntities.
	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;").replace("\\", "&#92;").replace("\n", " ").replace("\r", " ");
	}

	private static String json(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
