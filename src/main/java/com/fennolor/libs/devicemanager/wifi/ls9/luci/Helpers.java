/*
 * Static utilities for the LUCI Wi-Fi layer. They convert bytes to integers and hex text, read
 * streams, readers and assets into strings, and map protocol strings onto WiFiDev enums. They also
 * find the local Wi-Fi interface, its IPv4 address and a free server port. For discovery,
 * getLSSDPNodeFromMessage takes the message's first line through parseStartLine and each field
 * through parseHeaderValue, then builds a LuciDeviceInfo. The class holds no mutable state; the
 * only shared field is the constant hex digit table.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.luci;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.logging.DeviceLog;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Random;
import java.util.Scanner;

@Keep
public class Helpers {

    private static final String TAG = "Helpers";
    private static final boolean DBG = LibraryConfig.WIFI_MANAGER_LS9;

    /**
     * Indexed by a 4-bit nibble (0..15) to give its uppercase hex digit.
     */
    private static final char[] HEX_MAP = "0123456789ABCDEF".toCharArray();

    /**
     * Converts a sequence of buffer to an integer type being 4 bytes long
     *
     * @param buf       the given byte array to be converted to an int
     * @param initPoint the given initial point of the byte array
     * @return the converted big-endian int value, or -1 if the array is null or has fewer than 4 bytes from initPoint
     */
    public static final int byteArrayToInt(byte[] buf, int initPoint) {
        // Each byte is masked to 0..255 before shifting, so the four parts never overlap. {0x00,
        // 0x00, 0x01, 0x02} from index 0 gives 1*256 + 2 = 258. A first byte of 0x80 or more gives
        // a negative int.
        return (buf == null || ((buf.length - initPoint) < 4))
                ? -1
                : ((buf[initPoint] & 0xff) << 24)
                + ((buf[initPoint + 1] & 0xff) << 16)
                + ((buf[initPoint + 2] & 0xff) << 8)
                + ((buf[initPoint + 3] & 0xff));
    }

    public static String bytesToHexString(byte[] bytes) {
        // Reads bytes.length, so bytes must be non-null.
        return bytesToHexString(bytes, bytes.length);
    }

    public static String bytesToHexString(byte[] bytes, int dataSize) {
        return bytesToHexString(bytes, dataSize, ' ');
    }

    public static String bytesToHexString(byte[] bytes, int dataSize, char separator) {
        // Each byte takes three chars: a separator, then two hex digits. For example, {0x0A, 0xFF}
        // becomes "0A FF". A dataSize of 0 gives "".
        char[] hexChars = new char[dataSize * 3];

        // dataSize must not exceed bytes.length, or the read of bytes[idx] throws
        // ArrayIndexOutOfBoundsException.
        for (int idx = 0; idx < dataSize; idx++) {
            int v = bytes[idx] & 0xff;
            hexChars[idx * 3] = separator;
            // The unsigned shift takes the high nibble: 0xFF gives 15, which maps to 'F'.
            hexChars[idx * 3 + 1] = HEX_MAP[v >>> 4];
            hexChars[idx * 3 + 2] = HEX_MAP[v & 0x0f];
        }

        // Offset 1 drops the separator in front of the first byte. The zero check is needed
        // because an empty array would make the count -1 and the String constructor would throw.
        return dataSize == 0 ? "" : new String(hexChars, 1, hexChars.length - 1);
    }

    /**
     * Reads an inputStream into a single string.
     *
     * @param inputStream the input stream
     * @return the input stream as a string
     * @throws IOException
     */
    public static String inputStreamToString(InputStream inputStream)
            throws IOException {
        // Lines are joined with no line breaks, so "a\nb" comes back as "ab".
        BufferedReader in = null;
        InputStreamReader in_r = null;
        StringBuilder r = new StringBuilder();

        try {
            String l = "";
            in_r = new InputStreamReader(inputStream);
            in = new BufferedReader(in_r);

            while ((l = in.readLine()) != null) {
                r.append(l);
            }
        } finally {
            // The finally block closes the reader chain and the caller's stream even when readLine
            // throws. The stream is therefore always closed on return, and the caller must not
            // reuse it.
            if (in_r != null)
                in_r.close();

            if (in != null)
                in.close();

            inputStream.close();
        }

        return r.toString();
    }

    public static int getPortFromURL(String u) {
        int port = 0;
        URL url = null;

        try {
            url = new URL(u);
        } catch (MalformedURLException e) {
            DeviceLog.logErrorIf(DBG, TAG, "getPortFromURL> MalformedURLException");
            e.printStackTrace();
        }

        if (url != null) port = url.getPort();
        return port;
    }

    /**
     * Both the full word and its first letter are accepted, so "S" and "SLAVE" both give SLAVE.
     * compareTo is case-sensitive, so "master" falls to UNDEFINED. A null string throws
     * NullPointerException.
     */
    public static WiFiDev.DeviceState getDeviceStateFromString(final String stateStr) {
        final WiFiDev.DeviceState deviceState;

        if (stateStr.compareTo("MASTER") == 0) deviceState = WiFiDev.DeviceState.MASTER;
        else if (stateStr.compareTo("M") == 0) deviceState = WiFiDev.DeviceState.MASTER;
        else if (stateStr.compareTo("SLAVE") == 0) deviceState = WiFiDev.DeviceState.SLAVE;
        else if (stateStr.compareTo("S") == 0) deviceState = WiFiDev.DeviceState.SLAVE;
        else if (stateStr.compareTo("FREE") == 0) deviceState = WiFiDev.DeviceState.FREE;
        else if (stateStr.compareTo("F") == 0) deviceState = WiFiDev.DeviceState.FREE;
        else {
            DeviceLog.logErrorIf(DBG, TAG, "getDeviceStateFromString> unhandled device type returned: " + stateStr);
            deviceState = WiFiDev.DeviceState.UNDEFINED;
        }

        return deviceState;
    }

    /**
     * Accepts a word or its numeric code: "0" is STEREO, "1" is LEFT and "2" is RIGHT. These codes
     * match the "0" default that getLSSDPNodeFromMessage fills in when SPEAKERTYPE is missing, so
     * that default becomes STEREO.
     */
    public static WiFiDev.SpeakerType getSpeakerTypeFromString(final String stSpeakerType) {
        final WiFiDev.SpeakerType speakerType;

        if (stSpeakerType.compareTo("STEREO") == 0) speakerType = WiFiDev.SpeakerType.STEREO;
        else if (stSpeakerType.compareTo("0") == 0) speakerType = WiFiDev.SpeakerType.STEREO;
        else if (stSpeakerType.compareTo("LEFT") == 0) speakerType = WiFiDev.SpeakerType.LEFT;
        else if (stSpeakerType.compareTo("1") == 0) speakerType = WiFiDev.SpeakerType.LEFT;
        else if (stSpeakerType.compareTo("RIGHT") == 0) speakerType = WiFiDev.SpeakerType.RIGHT;
        else if (stSpeakerType.compareTo("2") == 0) speakerType = WiFiDev.SpeakerType.RIGHT;
        else {
            DeviceLog.logErrorIf(DBG, TAG, "getSpeakerTypeFromString> unhandled speaker type returned: " + stSpeakerType);
            speakerType = WiFiDev.SpeakerType.UNDEFINED;
        }

        return speakerType;
    }

    /**
     * Unlike the other mappers, an unknown band, including the empty string that discovery fills
     * in, gives UNDEFINED without logging.
     */
    public static WiFiDev.WiFiBand getWiFiBandFromString(final String wifiBandStr) {
        final WiFiDev.WiFiBand wifiBand;

        if (wifiBandStr.compareTo("2G") == 0)
            wifiBand = WiFiDev.WiFiBand.BAND_2G;
        else if (wifiBandStr.compareTo("5G") == 0)
            wifiBand = WiFiDev.WiFiBand.BAND_5G;
        else wifiBand = WiFiDev.WiFiBand.UNDEFINED;

        return wifiBand;
    }

    /**
     * Wired and Wi-Fi LAN ("ETH0", "WLAN") both count as HOME_AP. Both P2P roles, group owner and
     * client, count as STAND_ALONE.
     */
    public static WiFiDev.NetworkMode getNetworkModeFromString(final String stNetMode) {
        final WiFiDev.NetworkMode netMode;

        if (stNetMode.compareTo("WLAN") == 0) netMode = WiFiDev.NetworkMode.HOME_AP;
        else if (stNetMode.compareTo("P2P-GO") == 0) netMode = WiFiDev.NetworkMode.STAND_ALONE;
        else if (stNetMode.compareTo("P2P-C") == 0) netMode = WiFiDev.NetworkMode.STAND_ALONE;
        else if (stNetMode.compareTo("ETH0") == 0) netMode = WiFiDev.NetworkMode.HOME_AP;
        else {
            DeviceLog.logErrorIf(DBG, TAG, "getNetworkModeFromString> unhandled network mode returned: " + stNetMode);
            netMode = WiFiDev.NetworkMode.UNDEFINED;
        }

        return netMode;
    }

    /**
     * When the wifi.localip system property is set, it overrides the interface scan, and a name
     * that cannot be resolved gives null. Otherwise the first non-loopback IPv4 address of iface
     * is returned, or null if there is none. A null iface throws NullPointerException inside the
     * try, which is caught, so it also gives null.
     */
    public static InetAddress getLocalV4Address(final NetworkInterface iface) {
        InetAddress localAddr = null;
        String ip = System.getProperty("wifi.localip"); // setting: our address on the chosen interface
        if (ip != null) try { return InetAddress.getByName(ip); } catch (Exception e) { return null; }

        try {
            final Enumeration<InetAddress> addresses = iface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                final InetAddress address = addresses.nextElement();
                if (address instanceof Inet4Address) {
                    if (!address.isLoopbackAddress()) {
                        localAddr = address;
                        break;
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return localAddr;
    }

    /**
     * When the wifi.iface system property is set, that interface is looked up by name, with null
     * if it is absent or the lookup fails. Otherwise the scan picks the first interface whose name
     * starts with "w" and that has at least one address, IPv4 or IPv6, that is neither loopback
     * nor link-local.
     */
    public static NetworkInterface getActiveNetworkInterface() {
        Enumeration<NetworkInterface> interfaces;
        String name = System.getProperty("wifi.iface"); // setting: the interface to use, by name
        if (name != null) try { return NetworkInterface.getByName(name); } catch (Exception e) { return null; }

        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
            DeviceLog.logErrorIf(DBG, TAG, "getActiveNetworkInterface> exception @ NetworkInterface.getNetworkInterfaces");
            e.printStackTrace();
            return null;
        }

        while (interfaces.hasMoreElements()) {
            final NetworkInterface networkInterface = interfaces.nextElement();
            final Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            if (networkInterface.getName().startsWith("w")) {
                while (inetAddresses.hasMoreElements()) {
                    final InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        new StringBuilder("getActiveNetworkInterface> displayName: ").append(networkInterface.getDisplayName())
                                .append(", name: ").append(networkInterface.getName());
                        return networkInterface;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns null for any start line other than a NOTIFY or a "200 OK" response. Both handled
     * branches read the same headers and apply the same defaults. An empty message throws
     * NoSuchElementException from parseStartLine.
     */
    public static LuciDeviceInfo getLSSDPNodeFromMessage(final InetAddress remoteAddr, final String message, final boolean isFirstRx) {
        LuciDeviceInfo lssdp = null;
        final String startline = parseStartLine(message);

        if (startline.equals("NOTIFY * HTTP/1.1")) {
            final String stPort = parseHeaderValue(message, "PORT");
            String stDeviceName = parseHeaderValue(message, "DeviceName");
            final String stDeviceState = parseHeaderValue(message, "State");
            final String stUSN = parseHeaderValue(message, "USN");
            final String stNetMode = parseHeaderValue(message, "NetMODE");
            String stSpeakerType = parseHeaderValue(message, "SPEAKERTYPE");
            final String stConcurrentSSID = parseHeaderValue(message, "DDMSConcurrentSSID");
            String stZoneID = parseHeaderValue(message, "ZoneID");
            final String stCASTFWVersion = parseHeaderValue(message, "CAST_FWVERSION");
            final String stFWVersion = parseHeaderValue(message, "FWVERSION");
            final String stFN = parseHeaderValue(message, "FN");
            String stWiFiBand = parseHeaderValue(message, "WIFIBAND");

            // Fall back to defaults for missing headers
            stSpeakerType = TextUtils.isEmpty(stSpeakerType) ? "0" : stSpeakerType;
            // Applies when ZoneID is missing or empty, and likewise SPEAKERTYPE falls back to "0".
            // A missing PORT, State, USN, NetMODE or DDMSConcurrentSSID is passed on as null.
            stZoneID = TextUtils.isEmpty(stZoneID) ? "239.255.255.251:3000" : stZoneID;
            // Only a null name is replaced; an empty DeviceName header value stays "".
            stDeviceName = stDeviceName == null ? "" : stDeviceName;
            stWiFiBand = TextUtils.isEmpty(stWiFiBand) ? "" : stWiFiBand;

            lssdp = new LuciDeviceInfo(remoteAddr, stDeviceName, stPort, stDeviceState, stSpeakerType, stUSN, stZoneID, stConcurrentSSID, stNetMode, stWiFiBand);
            // The three optional fields are set only when their header is present; otherwise they
            // keep whatever the LuciDeviceInfo constructor gave them.
            if (stFN != null) lssdp.friendlyName = stFN;
            if (stFWVersion != null) lssdp.firmwareVersion = stFWVersion;
            if (stCASTFWVersion != null) lssdp.gCastVersion = stCASTFWVersion;

        } else if (startline.equals("HTTP/1.1 200 OK")) {

            final String stUSN = parseHeaderValue(message, "USN");
            final String stPort = parseHeaderValue(message, "PORT");
            String stDeviceName = parseHeaderValue(message, "DeviceName");
            final String stDeviceState = parseHeaderValue(message, "State");
            final String stNetMode = parseHeaderValue(message, "NetMODE");
            String stSpeakerType = parseHeaderValue(message, "SPEAKERTYPE");
            String stZoneID = parseHeaderValue(message, "ZoneID");
            final String stConcurrentSSID = parseHeaderValue(message, "DDMSConcurrentSSID");
            final String stFWVersion = parseHeaderValue(message, "FWVERSION");
            final String stCASTFWVersion = parseHeaderValue(message, "CAST_FWVERSION");
            final String stFN = parseHeaderValue(message, "FN");
            String stWiFiBand = parseHeaderValue(message, "WIFIBAND");

            // Fall back to defaults for missing headers
            stSpeakerType = TextUtils.isEmpty(stSpeakerType) ? "0" : stSpeakerType;
            stZoneID = TextUtils.isEmpty(stZoneID) ? "239.255.255.251:3000" : stZoneID;
            stDeviceName = stDeviceName == null ? "" : stDeviceName;
            stWiFiBand = TextUtils.isEmpty(stWiFiBand) ? "" : stWiFiBand;

            // This branch calls methods on remoteAddr, so remoteAddr must be non-null for a "200
            // OK" message. The NOTIFY branch only passes it through.
            new StringBuilder("getLSSDPNodeFromMessage> InetAddress: ").append(remoteAddr.toString())
                    .append(", Host Address: ").append(remoteAddr.getHostAddress());

            lssdp = new LuciDeviceInfo(remoteAddr, stDeviceName, stPort, stDeviceState, stSpeakerType, stUSN, stZoneID, stConcurrentSSID, stNetMode, stWiFiBand);
            if (stFN != null) lssdp.friendlyName = stFN;
            if (stFWVersion != null) lssdp.firmwareVersion = stFWVersion;
            if (stCASTFWVersion != null) lssdp.gCastVersion = stCASTFWVersion;
        } else {
            DeviceLog.logErrorIf(DBG, TAG, "getLSSDPNodeFromMessage> Unhandled startline: " + startline);
        }

        return lssdp;
    }

    /**
     * nextInt(55536) returns 0..55535, so the first try falls in 10000..65535. On each bind
     * failure the port goes up by one until 65535 is passed, and then -1 is returned. A start of
     * 65530 allows at most six tries.
     */
    public static int getAvailableServerPort() {
        // pick a random port and attempt to bind a server socket on it
        int port = new Random().nextInt(55536) + 10000;
        ServerSocket s = null;

        while (s == null && port <= 65535) {
            try {
                s = new ServerSocket(port);
                new StringBuilder("getAvailableServerPort> server socket bind to port: ").append(s.getLocalPort());
                break;
            } catch (IOException e) {
                e.printStackTrace();
                new StringBuilder("getAvailableServerPort> failed to bind server socket to port: ").append(port);
            }
            port += 1;
        }
        if (s != null) {
            try {
                // The socket is closed before returning, so the port is free only at the moment of
                // the check, and the caller binds to it later.
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // ServerSocket.getLocalPort still reports the bound port after close, so the closed
            // socket supplies the result.
            port = s.getLocalPort();
        } else {
            port = -1;
        }
        return port;
    }

    /**
     * Returns the text up to the first line break. A message with no text throws
     * NoSuchElementException.
     */
    public static String parseStartLine(String message) {
        final Scanner scanner = new Scanner(message);
        return scanner.nextLine();
    }

    public static String parseStartLine(DatagramPacket packet) {
        return parseStartLine(new String(packet.getData()));
    }

    public static String parseHeaderValue(String message, String goalKey) {
        String result = null;
        Scanner scanner = new Scanner(message);

        scanner.nextLine(); // skip the start line
        while (scanner.hasNextLine()) {
            String inputLine = scanner.nextLine();
            if (inputLine.equals(""))
                break;
            int idx = inputLine.indexOf(':');
            if (idx == -1)
                break;
            String name = inputLine.substring(0, idx).trim();
            if (goalKey.equalsIgnoreCase(name)) {
                result = inputLine.substring(idx + 1).trim();
                break;
            }
        }
        return result;
    }

    public static String parseHeaderValue(DatagramPacket packet, String key) {
        return parseHeaderValue(new String(packet.getData()), key);
    }

    /**
     * Returns null if reading fails, not the text read so far. Line breaks are dropped, and the
     * reader is left open.
     */
    public static String readerToString(BufferedReader reader) {
        // StringBuffer is the synchronized builder; here it is used by one thread only.
        StringBuffer buffer = new StringBuffer();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (Exception e) {
            return null;
        }
        return buffer.toString();
    }

    /**
     * Reads the whole asset and decodes it as ASCII. Returns null on IOException.
     */
    public static String readAsset(Context context, String assetName) {
        String text = "";
        AssetManager mgr = context.getAssets();
        try {
            InputStream inputStream = mgr.open(assetName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // available() and a single read may give less than the whole asset
            for (int n; (n = inputStream.read(buffer)) >= 0; ) bytes.write(buffer, 0, n);
            inputStream.close();
            // Bytes are decoded as ASCII, so the asset is expected to be plain ASCII text.
            text = new String(bytes.toByteArray(), "ASCII");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            text = null;
        }
        return text;
    }

}
