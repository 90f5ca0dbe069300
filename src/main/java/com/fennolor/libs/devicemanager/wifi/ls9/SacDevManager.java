/*
 * Finds SAC devices by their Wi-Fi access points and drives the network switching and HTTP
 * exchanges used to query and configure them. init stores the WifiManager and registers a scan
 * receiver, which turns scan results into a device map and arrival and removal callbacks.
 * queryName and startConfigureDevice each start a worker thread running QueryRunnable or
 * ConfigureRunnable. Those workers share this object's lock, scanEnabled switch and cancel flags,
 * and call the static helpers here to join an AP, bind the process, ping, read the name and post
 * settings. stop cancels and joins both workers and unregisters the scan receiver.
 */
package com.fennolor.libs.devicemanager.wifi.ls9;

import static com.fennolor.libs.devicemanager.logging.DeviceLog.logErrorIf;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fennolor.libs.devicemanager.base.LibraryConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SacDevManager {
    static final boolean DEBUG = LibraryConfig.WIFI_MANAGER_LS9;
    static final String TAG = "SACDevManager";

    public interface QueryCallback {
        void onStart();
        void onResult(boolean success, Object data);
    }
    public interface DeviceListener {
        void onDeviceArrived(SACDev dev);
        void onDeviceRemoved(SACDev dev);
    }
    /**
     * Scan results whose SSID starts with any of these prefixes are taken as SAC devices.
     */
    private final String[] ssidPrefixes;
    final Context context;

    /**
     * Written by the worker threads and read by the scan receiver. While it is false, scan results
     * are dropped and the device map is left as it was.
     */
    boolean scanEnabled;
    ScanResultReceiver scanReceiver;
    WifiManager wifiManager;

    /**
     * Keyed by SACDev.getAddress() and rebuilt on each processed scan, so it mirrors the latest
     * result set.
     */
    final ConcurrentHashMap<String, SACDev> devices = new ConcurrentHashMap<>();
    DeviceListener listener;

    /**
     * Set by startConfigureDevice and cleared by the runnable itself. cancelConnect is raised only
     * while cancelConfigure waits for this thread.
     */
    Thread connectThread;
    boolean cancelConnect;
    /**
     * Held by both runnables for their whole pass, so a query and a configuration never switch
     * networks at the same time.
     */
    final Object lock = new Object();

    Thread queryThread;
    boolean cancelQuery;

    SacDevManager(Context context, String[] ssidPrefixes){
        this.context = context;
        this.ssidPrefixes = ssidPrefixes;
    }

    /**
     * Highest priority among saved networks. It never returns below 0, since the search starts at
     * 0.
     */
    private static int maxPriority(WifiManager wifiManager) {
        int pri = 0;
        List<WifiConfiguration> cfgs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration cfg : cfgs) {
            pri = (cfg.priority > pri) ? cfg.priority : pri;
        }
        return pri;
    }

    /**
     * Adds or reuses a saved network for ssid, enables it and blocks until the matching connect
     * broadcast or 10 s. It returns the network id, or -1 when the network could not be added or
     * no connection was seen.
     */
    final int connectToSsid(String ssid, String capabilities, String password) {
        WifiConfiguration wfc = new WifiConfiguration();

        wfc.allowedAuthAlgorithms.clear();
        wfc.allowedGroupCiphers.clear();
        wfc.allowedPairwiseCiphers.clear();
        wfc.allowedProtocols.clear();
        wfc.allowedKeyManagement.clear();

        wfc.SSID = quoteSsid(ssid);
        // One above every saved priority puts the device network first. Past 99999, all saved
        // networks are renumbered 0 to n-1 and the new one gets n; for example, three networks at
        // 99999 become 0, 1 and 2, and the device network gets 3.
        final int maxP = maxPriority(wifiManager) + 1;
        wfc.priority = (maxP > 99999) ? reprioritizeNetworks(wifiManager) : maxP;
        wfc.status = WifiConfiguration.Status.ENABLED;

        // securityOf checks PSK before WEP, so capabilities naming both take the PSK branch. The
        // "OPEN" passed by the runnables falls through to Open.
        switch (securityOf(capabilities)){
            case "Open":
                wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.AuthAlgorithm.OPEN);
                break;
            case "PSK":
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wfc.preSharedKey = "\"" + password + "\"";
                wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                break;
            case "WEP":
                wfc.wepKeys[0] = "\"" + password + "\"";
                wfc.wepTxKeyIndex = 0;
                wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                break;
            default:
                break;
        }

        int netId = wifiManager.addNetwork(wfc);
        // On -1, it falls back to a saved entry whose SSID equals the quoted one exactly
        // (case-sensitive).
        if (-1 == netId){
            logErrorIf(DEBUG, TAG, "connectToDeviceSSID> Failed to add device network: " + ssid);
            List<WifiConfiguration> wfcs = wifiManager.getConfiguredNetworks();
            WifiConfiguration cfg;
            for (int i = 0; i < wfcs.size(); i++) {
                cfg = wfcs.get(i);
                if (cfg.SSID.equals(wfc.SSID)) {
                    netId = cfg.networkId;
                    break;
                }
            }
        }

        if (-1 == netId) {
            logErrorIf(DEBUG, TAG, "connectToDeviceSSID> Failed to add SSID: " + wfc.SSID + " into WifiManager!");
        } else {
            // watch the network change for WiFi normal connection
            final Object wait = new Object();
            // The receiver is registered before enableNetwork, so a connect broadcast that comes
            // at once is still seen.
            final WifiStateReceiver stateReceiver = new WifiStateReceiver(ssid, wait);
            WifiStateReceiver.register(context, stateReceiver);

            wifiManager.enableNetwork(netId, true);

            // Blocks up to 10 s. The receiver's connected flag, not how the wait ended, decides
            // whether netId is returned or replaced by -1.
            waitOn(wait);
            WifiStateReceiver.unregister(context, stateReceiver);
            if (!stateReceiver.connected)
                netId = -1;
        }
        return netId;
    }

    /**
     * Read the stream's data line by line into a StringBuffer, without line separators
     * @param stream input stream to be read
     * @return the concatenated lines of the stream, or null if a read failed
     */
    private static String readStream(InputStream stream){
        String line;
        StringBuffer buffer = new StringBuffer();
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;
        try {
            streamReader = new InputStreamReader(stream);
            bufferedReader = new BufferedReader(streamReader);
            // readLine strips separators, so a body "a\nb\n" comes back as "ab".
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e){
            e.printStackTrace();
            return null; // a read failed: the text is not whole
        } finally {
            if (null != streamReader) {
                try {
                    streamReader.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    @TargetApi(21)
    static boolean bindProcessToWifi(final Context context, boolean wifiNetwork){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return true;
        } else {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connManager) {
                logErrorIf(DEBUG, TAG, "bindProcessToWifiNetwork> failed to get ConnectivityManager!");
                return false;
            }

            if (!wifiNetwork) {
                return bindNetwork(connManager, null);
            } else {
                Network[] networks = connManager.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo info = connManager.getNetworkInfo(network);
                    if (null != info) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            // A failed bind stops the search rather than trying another Wi-Fi
                            // network, then falls through to the not-found log and false.
                            if (bindNetwork(connManager, network)) {
                                return true;
                            } else {
                                logErrorIf(DEBUG, TAG, "bindProcessToWifiNetwork> bindProcessToNetwork failed!");
                                break;
                            }
                        }
                    }
                }
                logErrorIf(DEBUG, TAG, "bindProcessToWifiNetwork> failed to find WiFi Network!");
                return false;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean bindNetwork(ConnectivityManager connManager, Network network){
        // API 23 and later use bindProcessToNetwork; API 21 and 22 use the static
        // setProcessDefaultNetwork. A null network removes the binding in both.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                connManager.bindProcessToNetwork(network) :
                ConnectivityManager.setProcessDefaultNetwork(network);
    }

    /**
     * Renumbers saved networks 0 to size-1 in list order and saves the change. It returns size, a
     * priority one above all of them; an empty list returns 0.
     */
    private static int reprioritizeNetworks(WifiManager wifiManager) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        int size = configuredNetworks.size();
        for (int i = 0; i < size; i++) {
            WifiConfiguration cfg = configuredNetworks.get(i);
            cfg.priority = i;
            wifiManager.updateNetwork(cfg);
        }
        wifiManager.saveConfiguration();
        return size;
    }

    /**
     * Waits at most 10 s for a notify on obj; an interrupt is printed and swallowed, so callers go
     * on and read the receiver's flag. If the notify comes before the wait begins, the full 10 s
     * pass, but the flag set before notify still gives the outcome.
     */
    private static void waitOn(Object obj) {
        synchronized (obj) {
            try {
                obj.wait(10000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Post the configuration to the SAC device's configuration IP
     * @param url URL refer to the configuration IP, like: http://192.168.43.1:80/goform/HandleSACConfiguration
     * @param deviceNamePrefix value posted as "data"
     * @param wifiSSID SSID of the WiFi network that the SAC device should connect to
     * @param security security of your WiFi network: {"NONE", "WPA-PSK", "WEP"}
     * @param password password to connect to your WiFi network
     * @param deviceName value posted as "Devicename" (empty if null)
     * @return true if post data to configuration IP of the SAC device successfully; otherwise false
     */
    static boolean postConfig(URL url, String deviceNamePrefix, String wifiSSID, String security, String password, String deviceName){
        OutputStreamWriter writer = null;
        HttpURLConnection conn = null;
        try {
            // Create HTTP connection
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // LinkedHashMap keeps insertion order, so the body always lists data, SSID, Security,
            // Passphrase and Devicename in that order.
            Map<String, String> dataMap = new LinkedHashMap<>();
            dataMap.put("data", deviceNamePrefix);
            dataMap.put("SSID", wifiSSID);
            dataMap.put("Security", security);
            dataMap.put("Passphrase", password);
            dataMap.put("Devicename", (null == deviceName) ? ("") : (deviceName));

            // Create post body
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> param : dataMap.entrySet()) {
                if (sb.length() != 0) sb.append('&');
                // Keys and values are form-encoded in UTF-8; for example, SSID "My Net" becomes
                // SSID=My+Net. A null value other than Devicename goes through String.valueOf and
                // is sent as the text null.
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }

            String data = sb.toString();

            writer = null;
            // Closed and set to null right after flush, so the finally block closes it only when
            // writing threw.
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(data);
            writer.flush();
            writer.close();
            writer = null;

            // getResponseCode sends the request and waits for the reply. Only 200 counts as
            // success; other codes log the error body when there is one.
            int respond = conn.getResponseCode();
            if (200 == respond) {
                return true;
            } else {
                logErrorIf(DEBUG, TAG, "postConfigurationData> failed, responseCode: " + respond);
                InputStream errorStream = conn.getErrorStream();
                if (null == errorStream) return false; // no error body
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
                try {
                    sb = new StringBuilder();
                    String aLine;
                    while ((aLine = reader.readLine()) != null) {
                        sb.append(aLine + "\n");
                    }
                    logErrorIf(DEBUG, TAG, "postConfigurationData> ErrorStream data: " + sb.toString());
                } catch (IOException e) {
                    logErrorIf(DEBUG, TAG, "postConfigurationData> Exception @ reading ErrorStream");
                }

                return false;
            }
        } catch (IOException e) {
            logErrorIf(DEBUG, TAG, "postConfigurationData> IOException: ");
            e.printStackTrace();
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logErrorIf(DEBUG, TAG, "postConfigurationData> IOException @ writer.close()");
                    e.printStackTrace();
                }
            }
            if (null != conn) { conn.disconnect(); }
        }
        // Reached only after an IOException, since every other path returns inside the try.
        return false;
    }

    /**
     * ssid is compared to each saved WifiConfiguration.SSID as is, so it must carry the same
     * quotes. It returns false when no saved entry matches or no matching connect broadcast
     * arrives within 10 s.
     */
    final boolean reconnectSsid(String ssid) {
        List<WifiConfiguration> wfcs;
        int netId = -1;
        wfcs = wifiManager.getConfiguredNetworks();
        WifiConfiguration cfg;
        for (int i = 0; i < wfcs.size(); i++) {
            cfg = wfcs.get(i);
            if (cfg.SSID.equals(ssid)) {
                netId = cfg.networkId;
                break;
            }
        }
        if (-1 == netId) {
            logErrorIf(DEBUG, TAG, "reConnectHomeSSID> failed to get netId for SSID: " + ssid);
        } else {
            // watch the network change for WiFi normal connection
            final Object wait = new Object();
            final WifiStateReceiver stateReceiver = new WifiStateReceiver(ssid, wait);
            WifiStateReceiver.register(context, stateReceiver);

            wifiManager.enableNetwork(netId, true);
            waitOn(wait);
            WifiStateReceiver.unregister(context, stateReceiver);
            return stateReceiver.connected;
        }
        return false;
    }

    /** The SAC AP's configuration host: setting sac.host, read at each use. */
    static String confHost() {
        return System.getProperty("sac.host", "192.168.43.1");
    }

    /** host:port of the SAC configuration server: settings sac.host and sac.port. */
    static String confAddress() {
        return confHost() + ":" + System.getProperty("sac.port", "80");
    }

    /**
     * True only if the name resolves and isReachable answers within 7 s; a resolve or I/O error is
     * logged and yields false.
     */
    static boolean ping(String ip) {
        boolean ret = false;
        try {
            InetAddress address = InetAddress.getByName(ip);
            try {
                if (address.isReachable(7000)) {
                    ret = true;
                }
            } catch (IOException e) {
                logErrorIf(DEBUG, TAG, "ping> IOException: ");
                e.printStackTrace();
            }
        } catch (UnknownHostException e) {
            logErrorIf(DEBUG, TAG, "ping> UnknownHostException: ");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Get the device's device name
     * Request Line: GET /devicename.asp
     * @return Device's name
     */
    static String fetchDeviceName(){
        HttpURLConnection conn = null;
        try {
            // A plain GET, the default method, with a 15 s connect and 10 s read timeout.
            URL url = new URL(String.format("http://%1$s/devicename.asp", confAddress()));
            // Create HTTP connection
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            int respond = conn.getResponseCode();
            if (200 == respond) {
                return readStream(conn.getInputStream());
            } else {
                // Any reply code other than 200 is logged and yields null.
                logErrorIf(DEBUG, TAG, "getDeviceName> failed with respond: " + respond);
            }
        } catch (IOException e) {
            logErrorIf(DEBUG, TAG, "getDeviceName> Exception: ");
            e.printStackTrace();
        } finally {
            if (null != conn) { conn.disconnect(); }
        }
        return null;
    }

    /**
     * Quote the given SSID (or mask it with double-quotations)
     * @param ssid SSID to be quoted
     * @return quoted SSID
     */
    private static String quoteSsid(String ssid) {
        String quoted;
        // Null or empty input gives an empty string, which is not quoted.
        if (TextUtils.isEmpty(ssid)) {
            quoted = "";
        } else {
            // ssidLen is the last index, so a one-character SSID gives 0 and is always wrapped.
            // For example, abc becomes "abc", "abc" stays as is, and a lone quote becomes three
            // quotes.
            int ssidLen = ssid.length() - 1;
            if (ssidLen <= 0 || ssid.charAt(0) != '"' || ssid.charAt(ssidLen) != '"') {
                quoted = '"' + ssid + '"';
            } else {
                quoted = ssid;
            }
        }
        return quoted;
    }

    /**
     * Get the security
     * @param capabilities capabilities of the scan result
     * @return security of the SSID
     */
    private static String securityOf(String capabilities) {
        // Searches from the end of the array, so PSK wins over WEP: "[WPA2-PSK-CCMP][WEP]" gives
        // "PSK", "[WEP]" gives "WEP", and "[ESS]" or "OPEN" gives "Open".
        final String[]securities = {"WEP", "PSK"};
        for (int i = securities.length - 1; i >= 0; i--) {
            if (capabilities.contains(securities[i])) {
                return securities[i];
            }
        }
        return "Open";
    }

    /**
     * Must run before scanDevices, queryName or startConfigureDevice, since they all use
     * wifiManager. The receiver registered here is removed only by stop.
     */
    final void init(WifiManager wifiManager){
        this.wifiManager = wifiManager;
        scanReceiver = new ScanResultReceiver();
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * scanEnabled is set before startScan so the resulting broadcast is processed; it returns
     * startScan's result.
     */
    final boolean scanDevices(){
        scanEnabled = true;
        return wifiManager.startScan();
    }

    /**
     * Each call starts a fresh worker and points queryThread at it. Runs started back to back wait
     * on the shared lock and execute one after another.
     */
    final void queryName(SACDev dev, QueryCallback callback){
        queryThread = new Thread(new QueryRunnable(this, callback, dev));
        queryThread.start();
    }

    final void startConfigureDevice(SACDev dev, String ssid, String key, String ssidUserData, String deviceName,
                                    WiFiDevManager.IConfigureSACListener listener){
        // ssidUserData carries the network's security (parsed like ScanResult.capabilities), key its passphrase
        connectThread = new Thread(new ConfigureRunnable(this, listener, dev, ssid, ssidUserData, key, deviceName));
        // Like queryName, the new thread replaces the field and waits on the shared lock while a
        // query runs.
        connectThread.start();
    }

    /**
     * Scanning is switched off and the receiver removed first. Then each running worker is
     * canceled and joined. wifiManager is cleared only after that, because the workers still use
     * it in their finally blocks. init must run again before further use.
     */
    final void stop(){
        scanEnabled = false;
        if (null != scanReceiver) {
            context.unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }

        cancelConfigure();
        cancelQueryName();
        wifiManager = null;
    }

    /**
     * Blocks the caller until the worker finishes, including its reconnect to the previous
     * network, so it can take many seconds. The flag is reset afterwards so the next configuration
     * starts uncanceled. Called from the worker itself, the join would wait forever.
     */
    final void cancelConfigure(){
        if (null != connectThread && connectThread.isAlive()) {
            cancelConnect = true;
            try {
                connectThread.join();
            } catch (InterruptedException e) {
                logErrorIf(DEBUG, TAG, "cancelConfigureSACDevice> InterruptedException: ");
                e.printStackTrace();
            }
            cancelConnect = false;
        }
    }

    /**
     * Same pattern for the query worker, using cancelQuery.
     */
    final void cancelQueryName(){
        if (null != queryThread && queryThread.isAlive()) {
            cancelQuery = true;
            try {
                queryThread.join();
            } catch (InterruptedException e) {
                logErrorIf(DEBUG, TAG, "cancelQueryWiFiDevName> InterruptedException: ");
                e.printStackTrace();
            }
            cancelQuery = false;
        }
    }

    public final class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (null == intent) {
                logErrorIf(DEBUG, "WiFiScanResultReceiver", "onReceiver> intent given is null!");
                return;
            }

            String action = intent.getAction();
            if (!action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // drop non scan-result actions
                logErrorIf(DEBUG, "WiFiScanResultReceiver", "onReceiver> ignoring non-SCAN_RESULTS_AVAILABLE_ACTION actions...");
                return;
            }
            // Results arriving while a worker switches networks, or after stop, are dropped
            // without touching the device map.
            if (!scanEnabled) {
                return;
            }

            SACDev device = null;
            List<SACDev> discoveredDevs = new ArrayList<>();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (ScanResult dev : scanResults){
                if (TextUtils.isEmpty(dev.SSID)){
                    continue;
                }
                // skip non-2.4GHz Wi-Fi devices
                if (!(2412 <= dev.frequency && dev.frequency <= 2484)){
                    continue;
                }
                for (String prefix : ssidPrefixes) {
                    if (dev.SSID.startsWith(prefix)) {
                        device = new SACDev(dev.BSSID, dev.SSID, dev.SSID);
                        discoveredDevs.add(device);
                        break; // once, whichever prefixes match
                    }
                }
            }

            // With no listener set, both the diff and the map update are skipped, so devices keeps
            // its previous contents.
            if (null != listener) {
                // Example: map {A, B} and scan {B, C} give arrived [C], removed [A] and a new map
                // {B, C}. Arrival is checked by exact key; removal compares addresses ignoring
                // case.
                final List<SACDev> arrivedDevs = new ArrayList<>(discoveredDevs.size());
                final List<SACDev> removedDevs = new ArrayList<>(devices.size());

                // step<1>: collect arrived devices
                for (SACDev dev : discoveredDevs) {
                    if (!devices.containsKey(dev.getAddress())) arrivedDevs.add(dev); // new since the last scan
                }
                // step<2>: collect removed devices
                for (String address : ((AbstractMap<String, SACDev>) devices).keySet()){
                    boolean found = false;
                    for (SACDev dev : discoveredDevs) {
                        if (address.equalsIgnoreCase(dev.getAddress())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found){
                        removedDevs.add(devices.get(address));
                    }
                }
                // step<3>: update with discovered devices
                devices.clear();
                for (SACDev dev : discoveredDevs) {
                    devices.put(dev.getAddress(), dev);
                }
                // step<4>: notify removed devices
                for (SACDev dev : removedDevs){
                    listener.onDeviceRemoved(dev);
                }
                // step<5>: notify arrived devices
                for (SACDev dev : arrivedDevs){
                    listener.onDeviceArrived(dev);
                }
            }
        }
    }

    /**
     * Flags one connection attempt: once a Wi-Fi connect broadcast names the target SSID, it sets
     * connected and wakes the thread blocked in waitOn. A new instance is made per attempt and
     * registered only for that wait.
     */
    private static final class WifiStateReceiver extends BroadcastReceiver {

        private final String targetSsid;
        private final Object lock;
        boolean connected;

        public WifiStateReceiver(String ssid, Object lock) {
            // Quoted so it can match WifiInfo.getSSID, which wraps UTF-8 SSIDs in quotes.
            this.targetSsid = quoteSsid(ssid);
            this.lock = lock;
            this.connected = false;
        }

        public static void register(Context context, WifiStateReceiver stateReceiver) {
            context.registerReceiver(stateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }

        public static void unregister(Context context, WifiStateReceiver stateReceiver) {
            context.unregisterReceiver(stateReceiver);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (null == intent) {
                logErrorIf(DEBUG, "SACDevMgr.NetworkChangeReceiver", "onReceive> intent is null!");
                return;
            }

            String action = intent.getAction();
            if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equalsIgnoreCase(action)){
                return;
            } else {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != info) {
                    // Broadcasts that are not connects, or that name other network types or SSIDs,
                    // are ignored. A connect to another network leaves connected false, and the
                    // waiter times out after 10 s.
                    if (info.isConnected()) {
                        if (ConnectivityManager.TYPE_WIFI != info.getType()) {
                            return;
                        } else {
                            WifiInfo wifi = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                            if (null != wifi) {
                                // Exact, case-sensitive comparison against the quoted target.
                                if (0 == wifi.getSSID().compareTo(targetSsid)) {
                                    // Set before notify so the waiting thread reads true as soon
                                    // as it wakes.
                                    connected = true;
                                    synchronized (lock) {
                                        lock.notify();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
