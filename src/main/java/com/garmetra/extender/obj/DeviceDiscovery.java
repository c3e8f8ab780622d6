/*
 * Finds devices on the local network by broadcasting a fixed 14-byte UDP request and turning the
 * replies into DeviceInfo records. discover sends the request and listens, and each datagram
 * passes through parsePacket, parseResponse and parseReply, which checks the size, reads an ASCII
 * body length, descrambles the body and parses it as JSON. A reply is kept only when its protocol
 * version and vendor match, and addDevice drops repeated MACs. The single shared instance owns the
 * result list, and a discover call made while the discovering flag is set returns null.
 */
package com.garmetra.extender.obj;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import com.garmetra.extender.ExtenderConfig;

public class DeviceDiscovery {
    private static DeviceDiscovery instance;

    /**
     * Set for the length of discover and cleared in its finally block, even when the socket fails.
     */
    private boolean discovering;

    private final int retryLimit = 10;

    public final int defaultType = 0;

    /**
     * Reply positions read by parseResponse: byte 6 is the type and byte 7 the subtype.
     */
    private final int typeOffset = 6;
    private final int subtypeOffset = 7;
    private final int payloadOffset = 8;

    /**
     * Receive timeout in milliseconds for each socket.receive in discover; a silence this long
     * ends the current listening round.
     */
    private int timeoutMs = 100;
    private ArrayList<DeviceInfo> devices;

    // Shifts left, folding bit 8 of the widened value back into bit 0
    private static final byte rotateCarry(byte ret, int distance) {
        // Widening keeps the sign, but after each shift bit 8 is the old bit 7, so negative bytes
        // rotate correctly: 0x81 rotated by 2 gives 0x06. A distance of zero or less returns the
        // byte unchanged.
        int value = ret;
        for (int i = 0; i < distance; i++) {
            value <<= 1;
            // Bit 8 holds the bit just shifted out of bit 7, so this is an 8-bit rotation; higher
            // bits are dropped by the byte cast.
            if ((value & 0x100) >= 1) value |= 1;
        }
        return (byte) value;
    }

    private DeviceInfo parsePacket(DatagramPacket p) {
        byte[] data = p.getData();
        int length = p.getLength();

        DeviceInfo device = parseResponse(data, length);
        return device;
    }

    public static DeviceDiscovery getInstance() {
        if (instance == null) {
            instance = new DeviceDiscovery();
        }

        return instance;
    }

    private DeviceDiscovery() {
        this.devices = new ArrayList<DeviceInfo>();
    }

    // Adds the device unless one with the same MAC is already listed
    private void addDevice(DeviceInfo info) {
        // parsePacket returns null for rejected replies, so those are skipped.
        if (info == null) return;
        if (devices.size() > 0) {
            for (DeviceInfo device : this.devices) {
                if (device.mac.equalsIgnoreCase(info.mac)) {
                    return;
                }
            }
        }
        this.devices.add(info);
    }

    /**
     * Filled from a reply's JSON; the string fields start empty, so a partly parsed record can be
     * logged and compared without null checks.
     */
    public class DeviceInfo {
        public String mac = "";
        public byte[] macBytes = new byte[6];
        public String ip = "";
        public String subnet = "";
        public String gateway = "";
        public int webPort = 0;
        public String notes = "";
        public String name = "";
        public String model = "";
        public String firmwareVersion = "";
        public String vendor = "";
        public String protocolVersion = "";
        public boolean pnvEnabled = false;
        public final int payloadStart = 14;
        public final int bodyOffset = 8;
        public final int maxPacket = 120+8;
        public final int typeField = 2;
        public final int idField = 4;
        public final int lengthField = 4;
        public final int checksumField = 4;
        public final int statusOffset = 160+4;
        public final int headerEnd = typeField + idField + lengthField + checksumField;
        public final int resultOffset = 162+4;
        public final int bodyStart = 28;
        public final int flagOffset = 166+4;
        public final int bodyEnd = 36;
        public final int endOffset = 170+4;
    }

    public DeviceInfo parseDeviceInfo(String json) {
        DeviceInfo info = new DeviceInfo();
        // Keys are read in order, and a missing key or bad JSON throws, which is swallowed: fields
        // read before the failure keep their values and the rest keep their defaults. A pnv of 1
        // sets pnvEnabled; any other number leaves it false.
        try {
            JSONObject obj = new JSONObject(json);
            info.name = obj.getString("search.name");
            info.ip = obj.getString("search.ip");
            info.mac = obj.getString("search.mac");
            info.firmwareVersion = obj.getString("search.fwversion");
            info.model = obj.getString("search.model");
            info.subnet = obj.getString("search.subnet");
            info.gateway = obj.getString("search.gateway");
            info.vendor = obj.getString("search.vendor");
            info.protocolVersion = obj.getString("search.protocolversion");
            info.webPort = obj.getInt("search.webport");
            int pnv = obj.getInt("search.pnv");
            info.pnvEnabled = ((pnv == 1) ? true : false);
        } catch (Throwable t) {
        }
        return info;
    }

    public DeviceInfo parseResponse(byte[] data, int packetLen) {
        // Only type 1 with subtype 2 reaches parseReply; every other pair yields null, including a
        // request from buildRequest, whose byte 6 is 0.
        int type = data[typeOffset];
        int subtype;

        if(type == 2){
            return null;
        }
        
        if (type == 1) {
            subtype = data[subtypeOffset];

            if (subtype == 2) {
                return parseReply(data, packetLen);
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Each round sends once and decrements retry, and the loop stops when it drops below 1, so 3
     * gives at most three sends and 0 or less still gives one. Rounds also stop once 3 seconds
     * have passed. The returned list is this instance's own, which the next call clears; on an I/O
     * error the devices found so far are returned.
     */
    public ArrayList<DeviceInfo> discover(int retry, int resetElapsed) {
        boolean update = false;

        if (this.discovering) return null;

        devices.clear();

        DatagramSocket socket = null;
        byte[] bufRecv = new byte[1024];

        this.discovering = true;

        byte[] bufSend = buildRequest(update);
        DatagramPacket dpSend;

        try {
            long started = System.currentTimeMillis();

            socket = new DatagramSocket();

            socket.setSoTimeout(this.timeoutMs);

            do {
                InetAddress address = InetAddress.getByName(System.getProperty("extender.discovery.address", "255.255.255.255"));
                socket.setBroadcast(true);
                dpSend = new DatagramPacket(bufSend, bufSend.length, address, 24929);
                socket.send(dpSend);
                long subStarted = System.currentTimeMillis();

                try {
                    // Keeps receiving while less than 100 ms have passed since this round's send;
                    // a receive that times out first leaves through the catch below.
                    do {
                        // The buffer is reused for every receive, so zeroing clears bytes left by
                        // an earlier, longer packet.
                        Arrays.fill(bufRecv, (byte) 0);

                        DatagramPacket dp = new DatagramPacket(bufRecv, bufRecv.length);

                        socket.receive(dp);
                        Log.e("xxx","===================>parsingPacket(dpRecv) = " + parsePacket(dp));
                        addDevice(parsePacket(dp));
                    } while ((System.currentTimeMillis() - 100) < subStarted);
                } catch (SocketTimeoutException e) {

                }

                if (System.currentTimeMillis() >= (started + 3 * 1000)) {
                    break;
                }

                retry--;

                if ((retry < 1)) {
                    break;
                }
            } while (true);

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null)
                socket.close();
            this.discovering = false;
        }

        return devices;
    }

    public byte[] buildRequest(boolean update) {
        // Six 0xFF bytes, then 0x00 0x02, 0xFF 0xFD and four zero bytes.
        byte[] req = new byte[14];

        for (int i = 0; i < 6; i++)
            req[i] = (byte) 0xFF;

        req[6] = 0x00;
        req[7] = 0x02;
        req[8] = (byte) 0xFF;
        req[9] = (byte) 0xFD;
        req[10] = 0;
        req[11] = 0;
        req[12] = 0;
        req[13] = 0;

        return req;
    }

    public static byte[] descramble(byte[] encoded) {
        if (encoded == null) return null;
        byte[] scrambled = new byte[encoded.length];
        System.arraycopy(encoded, 0, scrambled, 0, encoded.length);

        byte[] decoded = new byte[scrambled.length];

        // closure is the first byte read unsigned, minus 123, and sets the left rotation for every
        // later byte; byte 0 itself always decodes to 123. A first byte of 125 gives closure 2, so
        // each later byte rotates by 2; a first byte of 123 or less leaves the later bytes
        // unchanged.
        int closure = 0;

        for (int i = 0; i < scrambled.length; i++) {
            if (i == 0) {
                closure = ((int) scrambled[i] & 0x00FF) - 123;
                decoded[i] = (byte) (scrambled[i] - closure);
            } else {
                decoded[i] = rotateCarry(scrambled[i], closure);
            }
        }

        return decoded;
    }

    // Bytes 10-13 hold the body length as ASCII digits; the scrambled JSON body starts at byte 14
    public DeviceInfo parseReply(byte[] data, int packetLen) {
        // Replies shorter than 200 bytes are dropped before any header byte is read.
        if (200 > packetLen) {
            return null;
        }

        // Each digit is its byte minus ASCII 48, so "0180" gives 180; a non-digit byte still adds
        // its offset and is caught below only if the sum falls under 1 or past the packet end.
        int thousands = (data[10] - 48) * 1000;
        int hundreds = (data[11] - 48) * 100;
        int tens = (data[12] - 48) * 10;
        int ones = data[13] - 48;
        int bodyLength = thousands + hundreds + tens + ones;

        if (bodyLength < 1) return null;
        // The body must fit between byte 14 and packetLen, and packetLen must fit the buffer; with
        // packetLen 220, lengths up to 206 pass.
        if (bodyLength > packetLen - 14 || packetLen > data.length) return null;

        byte[] encodedBody = Arrays.copyOfRange(data, 14, bodyLength + 14);

        byte[] decodedPayload = descramble(encodedBody);

        String result = new String(decodedPayload);
        // If parsing stopped before the vendor or protocol version keys, those stay empty and the
        // checks below reject the reply; a missing webport or pnv alone leaves 0 and false.
        DeviceInfo info = parseDeviceInfo(result);
        ExtenderConfig.log("name:" + info.name);
        ExtenderConfig.log("pnv version:" + info.protocolVersion);
        ExtenderConfig.log("vender:" + info.vendor);
        ExtenderConfig.log("gateway:" + info.gateway);
        ExtenderConfig.log("subnet:" + info.subnet);
        ExtenderConfig.log("model:" + info.model);
        ExtenderConfig.log("fw:" + info.firmwareVersion);
        ExtenderConfig.log("ip:" + info.ip);
        ExtenderConfig.log("mac:" + info.mac);
        ExtenderConfig.log("pnv:" + info.pnvEnabled);
        ExtenderConfig.log("port:" + info.webPort);
        ExtenderConfig.log("--------------------------------------------");

        // Only replies with protocol version 000000 and vendor GARMETRA, compared without case, are
        // kept.
        if (!info.protocolVersion.equalsIgnoreCase("000000")) {
            return null;
        }

        if (!info.vendor.equalsIgnoreCase("GARMETRA")) {
            return null;
        }

        return info;
    }

}
