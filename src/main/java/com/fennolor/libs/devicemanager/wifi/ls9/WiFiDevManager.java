/*
 * Finds devices on the Wi-Fi network by LSSDP multicast, takes each one through a
 * register-then-read-model exchange over its own NettyClient, and reports ready devices to
 * listeners on the main thread. A Wi-Fi connect broadcast starts discovery: a search socket, a
 * NettyServer on the same port and an alive-notify thread, the last two feeding processLSSDPNode,
 * which parks new nodes in a pending map until onPacket moves them to the ready map. Methods that
 * read the maps under mInitLock first wait while mInitStarting is set, and callbacks are dropped
 * once mIsDoingDeviceDiscovery is cleared. SAC work goes through a lazily built SacDevManager and
 * pauses discovery while it runs.
 */
package com.fennolor.libs.devicemanager.wifi.ls9;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Process;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.fennolor.libs.devicemanager.base.IDevManager;
import com.fennolor.libs.devicemanager.base.IDevManagerListener;
import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.base.impl.BaseDevice;
import com.fennolor.libs.devicemanager.base.impl.ManagerImpl;
import com.fennolor.libs.devicemanager.logging.DeviceLog;
import com.fennolor.libs.devicemanager.wifi.ls9.base.IWiFiDevManagerListener;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.Helpers;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.LuciCommandSender;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.LuciDeviceInfo;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.LuciPacket;
import com.fennolor.libs.devicemanager.wifi.ls9.netty.DataPacket;
import com.fennolor.libs.devicemanager.wifi.ls9.netty.HeartbeatHandler;
import com.fennolor.libs.devicemanager.wifi.ls9.netty.NettyClient;
import com.fennolor.libs.devicemanager.wifi.ls9.netty.NettyClientHandler;
import com.fennolor.libs.devicemanager.wifi.ls9.netty.NettyServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle work is split between the init and destroy overrides of ManagerImpl. Each public
 * method first passes its client token to validateClient, and every listener callback is posted to
 * mHandler, so listeners are always called on the main thread in the order the posts were made.
 */
@Keep
public class WiFiDevManager extends ManagerImpl implements IDevManager {
    private static final boolean DBG = LibraryConfig.WIFI_MANAGER_LS9;
    /**
     * When true, every datagram taken from the alive-notify socket is logged with its sender and
     * length, apart from the DBG switch.
     */
    public static final boolean ENABLE_MULTICAST_NOTIFY_LOG = false;
    private static final String TAG = "WiFiDevManager";
    /**
     * Upper bound checked by registerListener before it adds a listener.
     */
    private static final int MAX_LISTENER = 20;
    // settings lssdp.group / lssdp.port, read by each manager
    private final String LSSDP_MULTICAST_ADDRESS = System.getProperty("lssdp.group", "239.255.255.250");
    /**
     * Used both as the destination port of each M-SEARCH and as the local bind port of the
     * alive-notify socket, so that socket receives whatever is multicast to the group on this
     * port.
     */
    private final int LSSDP_PORT = Integer.getInteger("lssdp.port", 1800);

    private final Context mAppContext;
    /**
     * Ready devices, keyed by the host address string of the device. Only onPacket adds entries,
     * and only after the model name reply has arrived; removeDevice and removeAllDevices take them
     * out.
     */
    private final ConcurrentHashMap<String, WiFiDev> mConnectedDevices = new ConcurrentHashMap<>();
    /**
     * The value holds the upper-case name prefixes given to enumDevices. registerListener stores
     * null there, and onPacket skips a listener whose prefixes are still null.
     */
    private final ConcurrentHashMap<IDevManagerListener, ListenerInfo> mListeners = new ConcurrentHashMap<>();
    /**
     * Guards discovery setup and the device maps. The discovery thread holds it for the whole
     * setup, and other users wait on it while mInitStarting is true, then get woken by notifyAll
     * in the discovery thread's finally block.
     */
    private final Object mInitLock = new Object();
    /**
     * Nodes that have been found and sent the register request but have not yet answered with a
     * model name, keyed by host address. onPacket looks replies up here by source address.
     */
    private final ConcurrentHashMap<String, LuciDevice> mConnectedLuciDevices = new ConcurrentHashMap<>();

    private NetworkChangeReceiver mNetworkChangeReceiver;

    private WifiManager mWifiManager;

    private SacDevManager mSACDevManager;
    private NettyServer mNettyServer;
    private Thread mDiscoveryThread;
    private Thread mEnumDeviceThread;
    private NetworkInterface mActiveNetworkInterface;
    private AliveNotifyThread mAliveNotifyThread;
    private MulticastSocket mMcastAliveNotifySocket;
    private MulticastSocket mMcastSocket;
    private InetSocketAddress mMcastSocketAddr;
    private InetSocketAddress mMcastAliveNotifySocketAddr;

    /**
     * Set on the calling thread before the discovery thread starts, so a waiter that takes
     * mInitLock before that thread does still sees a start in progress and waits.
     */
    private boolean mInitStarting;
    /**
     * Becomes true only when the alive-notify socket is created successfully inside the
     * AliveNotifyThread constructor, and is cleared by stopDeviceDiscovery; onBound,
     * processLSSDPNode, the heartbeat and disconnect callbacks and the alive-notify loop all stop
     * acting once it is false.
     */
    private boolean mIsDoingDeviceDiscovery;
    /**
     * Set by destroy before joining the enum thread; that thread and sendMSearches check it to end
     * early.
     */
    private boolean mStopEnumDeviceThread;
    /**
     * Cleared while destroy runs and while an SAC configuration or name query is under way, so
     * NetworkChangeReceiver ignores broadcasts during those periods.
     */
    private boolean mEnableConnectivityListener;

    /**
     * Receives messages on the NettyServer port, which is the same local port the M-SEARCH
     * requests are sent from. Anything that does not parse as an LSSDP node is dropped before the
     * lock is taken.
     */
    private final NettyServer.BoundListener mNettyServerListener = new NettyServer.BoundListener() {
        @Override
        public void onBound(SocketAddress sender, String message) {
            if (!mIsDoingDeviceDiscovery) {
                DeviceLog.logInfoIf(DBG, TAG, "messageReceived> isn't doing device discovery / shutting down, ignore...");
                return;
            }

            if (!(sender instanceof InetSocketAddress)) {
                DeviceLog.logErrorIf(DBG, "NettyServer.IListener", "messageReceived> sender's SocketAddress is not an instance of InetSocketAddress, can't do much, ignore...");
                return;
            }


            final LuciDeviceInfo lssdpNode = Helpers.getLSSDPNodeFromMessage(((InetSocketAddress) sender).getAddress(), message, false);

            if (null == lssdpNode) {
                DeviceLog.logInfoIf(DBG, TAG, "messageReceived> message is not an lssdp packet, ignore...");
                return;
            }

            DeviceLog.logInfoIf(DBG, TAG, "messageReceived> handling LSSDP packet ... need to acquire mInitLock");
            synchronized (mInitLock) {
                DeviceLog.logInfoIf(DBG, TAG, "messageReceived> mInitLock acquired...");

                // The flag is checked again after every wake-up because notifyAll wakes all
                // waiters and another start may have set it again; an interrupt only logs and the
                // loop keeps waiting.
                while (true) {
                    if (!mInitStarting) {
                        break;
                    }

                    DeviceLog.logInfoIf(DBG, TAG, "messageReceived> waiting for mInitStarting to finish");

                    try {
                        mInitLock.wait();
                        DeviceLog.logInfoIf(DBG, TAG, "messageReceived> wait ended");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Runs with mInitLock held, so it cannot overlap a discovery start,
                // removeAllDevices or another LSSDP message from the alive-notify thread.
                processLSSDPNode(lssdpNode);
                DeviceLog.logInfoIf(DBG, TAG, "messageReceived> releasing mInitLock");
            }

        }
    };
    /**
     * Bound to the main looper in the constructor; every notify method posts through it.
     */
    private final Handler mHandler;

    /**
     * States for mWiFiState. INIT is neither connected nor disconnected, so whichever broadcast
     * arrives first counts as a change.
     */
    final static class WiFiState {
        public final static int INIT = 1;
        public final static int CONNECTED = 2;
        public final static int DISCONNECTED = 3;

        protected WiFiState() {

        }
    }

    private int mWiFiState;

    public WiFiDevManager(Context appContext) {
        this.mHandler = new Handler(appContext.getMainLooper());
        mAppContext = appContext;
    }

    @Override
    protected void init() {
        // init fails with a RuntimeException when the Wi-Fi system service is absent, before any
        // receiver is registered.
        mWifiManager = (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE);

        if (mWifiManager == null) {
            throw new RuntimeException("Model does not support WiFi");
        }

        mWiFiState = WiFiState.INIT;

        // Discovery is not started here; it starts when the registered receiver sees a connected
        // Wi-Fi broadcast while mWiFiState is not already CONNECTED.
        mEnableConnectivityListener = true;
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        mAppContext.registerReceiver(mNetworkChangeReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Teardown order: stop the SAC manager, silence and unregister the receiver, stop the enum
     * thread, stop discovery, then drop listeners and the Wi-Fi binding. The enum thread is
     * stopped before stopDeviceDiscovery closes the search socket it sends on.
     */
    @Override
    protected void destroy() {
        // Its listener is cleared before stop so that SAC callbacks arriving during shutdown are
        // not forwarded to our listeners.
        if (null != mSACDevManager) {
            mSACDevManager.listener = null;
            mSACDevManager.stop();
            mSACDevManager = null;
        }
        // Cleared before unregistering, so a broadcast handled after this point returns at once
        // instead of restarting discovery.
        mEnableConnectivityListener = false;
        mAppContext.unregisterReceiver(mNetworkChangeReceiver);

        //thread can be null if enum device never called
        if (null != mEnumDeviceThread) {
            // The enum thread only sees the flag after an interrupted wait or between M-SEARCH
            // sends, so the join can last until a running discovery start finishes and the current
            // burst of up to five sends ends.
            try {
                mStopEnumDeviceThread = true;
                mEnumDeviceThread.join();
            } catch (InterruptedException e) {
                DeviceLog.logErrorIf(DBG, TAG, "destroy> exception @ mEnumDeviceThread.join");
                e.printStackTrace();
            }
            mEnumDeviceThread = null;
            mStopEnumDeviceThread = false;
        }

        stopDeviceDiscovery();

        mListeners.clear();

        SacDevManager.bindProcessToWifi(mAppContext, false);

        mWifiManager = null;
    }

    /**
     * Requires a SacDevManager, which exists only after a successful enumSACDevices and until
     * destroy, a Wi-Fi disconnect or a failed scan drops it; otherwise IllegalStateException is
     * thrown.
     */
    public void cancelConfigureSACDevice(Object client) {
        validateClient(client);
        if (mSACDevManager == null) {
            throw new IllegalStateException("SACManager is not initialized!");
        }

        mSACDevManager.cancelConfigure();
    }

    public void cancelQuerySACDeviceWiFiDevName(Object client) {
        validateClient(client);
        if (mSACDevManager == null) {
            throw new IllegalStateException("SACManager is not initialized!");
        }

        mSACDevManager.cancelQueryName();
    }

    /**
     * Wraps the caller's listener so that discovery is paused for the whole configuration and
     * every callback reaches the caller on the main thread. Throws IllegalStateException when no
     * SacDevManager exists.
     */
    public void configureSACDevice(Object client, SACDev device, String ssid, String key, String ssidUserData, String deviceName, final IConfigureSACListener listener) {
        validateClient(client);

        if (mSACDevManager == null) {
            throw new IllegalStateException("SACManager is not initialized!");
        }

        final SacDevManager mgr = mSACDevManager;
        final IConfigureSACListener managerListener = new IConfigureSACListener() {
            @Override
            public void onStart() {
                // Broadcasts are ignored from here on; otherwise a disconnect broadcast during
                // configuration would run the receiver's disconnect branch, which stops and drops
                // mSACDevManager. The notifySACConfigModeChanged(true) posts its listener calls
                // one step later, so the caller's onStart runs before
                // onSACConfigModeChanged(true).
                mEnableConnectivityListener = false;
                stopDeviceDiscovery();
                notifySACConfigModeChanged(true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
            }

            @Override
            public void onEnd(final boolean success) {
                // mWiFiState was not updated while broadcasts were ignored, so discovery is
                // restarted here directly rather than by the receiver.
                mEnableConnectivityListener = true;
                startDeviceDiscovery();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEnd(success);
                    }
                });
                // Because notifySACConfigModeChanged posts twice, the caller's onEnd, queued
                // first, runs before any onSACConfigModeChanged(false).
                notifySACConfigModeChanged(false);
            }

            @Override
            public void onStateChanged(final ConfigurationState state, final Object data) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStateChanged(state, data);
                    }
                });
            }
        };

        mgr.startConfigureDevice(device, ssid, key, ssidUserData, deviceName, managerListener);
    }

    /**
     * The listener must already be registered; it then gets onEnumDeviceStarted(false) when it is
     * not registered or Wi-Fi is not connected, no start callback at all when an enum is still
     * running, and otherwise the matching ready devices followed by onEnumDeviceStarted(true).
     */
    @Override
    public void enumDevices(Object client, String[] watchedDeviceNames, final IDevManagerListener listener) {
        validateClient(client);
        if (watchedDeviceNames == null) {
            throw new IllegalArgumentException("watchedDeviceNames must not be null!");
        }

        if (DBG) {
            DeviceLog.logInfo(TAG, "enumDevices> watchedDeviceNames: " + Arrays.toString(watchedDeviceNames));
        }

        final String[] upperWatchedDeviceNames = new String[watchedDeviceNames.length];
        //convert all the filter to upper case
        for (int i = 0; i < watchedDeviceNames.length; i++) {
            // Locale.ENGLISH keeps the upper-casing the same as the model-name upper-casing in
            // onPacket, whatever the default locale is, so prefix matching compares like with
            // like.
            upperWatchedDeviceNames[i] = watchedDeviceNames[i].toUpperCase(Locale.ENGLISH);
        }

        if (mListeners.get(listener) == null) {
            DeviceLog.logErrorIf(DBG, TAG, "enumDevices> listener not register. Register listener by calling [registerListener] first, enum will now stops.");
            notifyEnumDeviceStarted(listener, false);
            return;
        }

        //always update this instance's filter info
        mListeners.put(listener, new ListenerInfo(upperWatchedDeviceNames));

        if (!isWiFiConnected()) {
            notifyEnumDeviceStarted(listener, false);
            return;
        }

        //previous enum is still in progress
        if ((mEnumDeviceThread != null) && (mEnumDeviceThread.isAlive())) {
            // The caller gets no onEnumDeviceStarted callback for this call.
            DeviceLog.logErrorIf(DBG, TAG, "enumDevices> previous enumDevices is still on-going, do nothing...");
            return;
        }

        mEnumDeviceThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                DeviceLog.logInfoIf(DBG, TAG, "enumDevices> mEnumDeviceThread started");

                // The lock is held through the whole M-SEARCH burst, so onBound and the
                // alive-notify loop cannot process replies until it is released. The snapshot
                // below therefore holds devices that were already ready, or whose handshake
                // finished in onPacket during the burst; nodes answering this burst reach the
                // listener later through onPacket.
                synchronized (mInitLock) {
                    DeviceLog.logInfoIf(DBG, TAG, "enumDevices> mInitLock acquired");
                    while (mInitStarting) {
                        DeviceLog.logInfoIf(DBG, TAG, "enumDevices> waiting on mInitLock");
                        try {
                            mInitLock.wait();
                            DeviceLog.logInfoIf(DBG, TAG, "enumDevices> mInitLock wait ended");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            if (mStopEnumDeviceThread) {
                                DeviceLog.logInfoIf(DBG, TAG, "enumDevices> mStopEnumDeviceThread is true, exiting ...");
                                return;
                            }
                        }
                    }

                    // Five requests 200 ms apart: four sleeps, so the burst takes about 800 ms
                    // plus send time.
                    sendMSearches(5, 200);
                    if (mStopEnumDeviceThread) {
                        DeviceLog.logInfoIf(DBG, TAG, "enumDevices> mStopEnumDeviceThread is true, exiting ...");
                        return;
                    }

                    if (mConnectedDevices.isEmpty()) {
                        DeviceLog.logInfoIf(DBG, TAG, "enumDevices> no devices discovered");
                        // Posted through the same handler as the additions below, so when devices
                        // exist the listener sees every onDeviceAdded before
                        // onEnumDeviceStarted(true).
                        notifyEnumDeviceStarted(listener, true);
                        return;
                    }

                    for (WiFiDev wiFiDev : mConnectedDevices.values()) {
                        if (isWatchedDevice(wiFiDev.getUpCaseName(), upperWatchedDeviceNames)) {
                            notifyDeviceAdded(listener, wiFiDev);
                        }
                    }
                    DeviceLog.logInfoIf(DBG, TAG, "enumDevices> releasing mInitLock");
                }
                //only after that, we can signal enum is complete
                notifyEnumDeviceStarted(listener, true);
            }

        });
        mEnumDeviceThread.start();
    }

    /**
     * Returns false without side effects when Wi-Fi is not connected, the listener is null or
     * unregistered, or no prefixes are given; otherwise the result is that of the SAC scan.
     */
    public boolean enumSACDevices(Object client, String[] watchedDeviceNames, IWiFiDevManagerListener listener) {
        validateClient(client);
        if (!isWiFiConnected()) {
            DeviceLog.logErrorIf(DBG, TAG, "enumSACDevices> WiFi not enabled!");
            return false;
        }

        if ((listener == null) || (mListeners.get(listener) == null)) {
            DeviceLog.logErrorIf(DBG, TAG, "enumSACDevices> listener is null OR listener not register. Register listener by calling [registerListener] first.");
            return false;
        }

        if ((watchedDeviceNames == null) || (watchedDeviceNames.length == 0)) {
            DeviceLog.logErrorIf(DBG, TAG, "enumSACDevices> specify one / more prefixes.");
            return false;
        }

        // The prefixes are only used when the manager is built, so a later call with other
        // prefixes reuses the existing manager and its first prefixes until it is dropped.
        if (mSACDevManager == null) {
            mSACDevManager = new SacDevManager(mAppContext, watchedDeviceNames);
            mSACDevManager.init(mWifiManager);
            mSACDevManager.listener = mSACDevManagerListener;
        }

        boolean result = mSACDevManager.scanDevices();

        // A failed scan discards the manager, so the next call builds a fresh one with the
        // prefixes it is given.
        if (!result) {
            mSACDevManager.listener = null;
            mSACDevManager.stop();
            mSACDevManager = null;
        }

        return result;
    }

    /**
     * Looks in the ready map first and then in the SAC manager's devices; returns null when
     * neither has the address. Throws IllegalStateException before init has run.
     */
    @Override
    public IDevice getDevice(Object client, String address) {
        validateClient(client);
        if (!isInitialized()) {
            throw new IllegalStateException("getDevice");
        }

        synchronized (mInitLock) {
            while (mInitStarting) {
                try {
                    mInitLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            BaseDevice device = findDevice(address);

            if (device == null) {
                device = mSACDevManager == null
                        ? null : mSACDevManager.devices.get(address);
            }

            return device;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Returns a new list built under mInitLock, holding each ready device whose isMaster is true;
     * changing it does not touch the map.
     */
    public List<WiFiDev> getAllMasterDevices(Object client) {
        validateClient(client);

        List<WiFiDev> devices = new ArrayList<WiFiDev>();

        synchronized (mInitLock) {
            while (mInitStarting) {
                try {
                    mInitLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            for (WiFiDev wiFiDev : mConnectedDevices.values()) {

                if (wiFiDev.isMaster()) {
                    if (DBG) {
                        DeviceLog.logInfo(TAG, "getAllMasterDevices> found master: " + wiFiDev);
                    }
                    devices.add(wiFiDev);
                }
            }
            return devices;
        }
    }

    public List<WiFiDev> getAllSlavesForMaster(Object client, WiFiDev deviceMaster) {
        validateClient(client);
        return getAllSlavesForMaster(deviceMaster);
    }

    /**
     * True only after a connected Wi-Fi broadcast has moved mWiFiState to CONNECTED and no
     * disconnect has followed.
     */
    @Override
    public boolean isTransportEnabled(Object client) {
        validateClient(client);
        return isWiFiConnected();
    }

    /**
     * Discovery is stopped when the query starts and restarted when its result arrives; the result
     * is posted to the main thread with a null third argument. Throws IllegalStateException when
     * no SacDevManager exists.
     */
    public void querySACDeviceWiFiDevName(Object client, SACDev device, final IQueryListener listener) {
        validateClient(client);

        if (mSACDevManager == null) {
            throw new IllegalStateException("SACManager is not initialized!");
        }

        SacDevManager.QueryCallback callback = new SacDevManager.QueryCallback() {
            @Override
            public void onStart() {
                mEnableConnectivityListener = false;
                stopDeviceDiscovery();
            }

            @Override
            public void onResult(final boolean success, final Object data) {
                mEnableConnectivityListener = true;
                startDeviceDiscovery();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(success, data, null);
                    }
                });
            }
        };
        mSACDevManager.queryName(device, callback);
    }

    @Override
    public void registerListener(Object client, IDevManagerListener listener) {
        validateClient(client);

        // The size is checked before insertion, so up to 20 listeners fit. The 21st registration
        // throws, even for a listener that is already present.
        if (mListeners.size() >= MAX_LISTENER) {
            throw new IllegalStateException("too many listeners! are you freeing unused listeners?");
            //usually, this exception could indicates a listener/mListener mismatch...
        }

        // Registering the same listener again keeps the prefixes it already has.
        if (mListeners.get(listener) == null) {
            mListeners.put(listener, new ListenerInfo(null));
        }
    }

    /**
     * For a master, the command goes to each of its slaves first and then to the master, which is
     * appended last; a slave only frees itself. Each device gets the command on its own
     * NettyClient. Throws IllegalStateException when the device is already free.
     */
    public void setDeviceAsFree(Object client, WiFiDev device) {
        validateClient(client);
        if (device.isFree()) {
            throw new IllegalStateException("device is already free!");
        }

        List<WiFiDev> devices;
        if (device.isMaster()) {
            //get slaves for this master device
            devices = getAllSlavesForMaster(device);
            //add this master device to this slaves list
            devices.add(device);
        } else {
            //create a new list with slave device only
            devices = new ArrayList<WiFiDev>(1);
            devices.add(device);
        }

        for (WiFiDev dev : devices) {
            // 100: device role config
            LuciCommandSender.sendCommand(dev.getNettySocket(), (short) 100, "SETFREE", LuciPacket.CommandType.SET);
        }
    }

    /**
     * The device must be free and not a master, otherwise IllegalStateException is thrown.
     */
    public void setDeviceAsMaster(Object client, WiFiDev newMasterDevice) {
        validateClient(client);

        if (!newMasterDevice.isFree()) {
            throw new IllegalStateException("device must be free!");
        }

        if (newMasterDevice.isMaster()) {
            throw new IllegalStateException("device already a master!");
        }

        // A device that is not stand-alone gets this fixed zone id; a stand-alone one gets a zone
        // port above every current master's, from getUniqueZoneID.
        String zoneID = "239.255.255.251:3000";
        if (newMasterDevice.getNode().isStandAlone()) {
            zoneID = getUniqueZoneID();
        }

        // 104: new zone id, 100: device role config
        ArrayList<LuciPacket> packets = new ArrayList<LuciPacket>(2);
        packets.add(new LuciPacket(zoneID.getBytes(), (short) zoneID.length(), (short) 104, LuciPacket.CommandType.SET));
        packets.add(new LuciPacket("SETMASTER".getBytes(), (short) "SETMASTER".length(), (short) 100, LuciPacket.CommandType.SET));

        // Both packets go in one call, zone id first, then the role.
        LuciCommandSender.sendPackets(newMasterDevice.getNettySocket(), packets);
    }

    /**
     * The new slave takes its zone id and, when present, its concurrent SSID from the master's
     * node. Throws IllegalStateException when the device is not free or already a slave, and
     * IllegalArgumentException when the given master is not a master.
     */
    public void setDeviceAsSlave(Object client, WiFiDev master, WiFiDev newSlaveDevice) {
        validateClient(client);
        if (!newSlaveDevice.isFree()) {
            throw new IllegalStateException("device must be free!");
        }

        if (newSlaveDevice.isSlave()) {
            throw new IllegalStateException("device already a slave!");
        }

        if (!master.isMaster()) {
            throw new IllegalArgumentException("deviceMaster must be a master");
        }

        String zoneID = master.getNode().zoneId;
        String concurrentSSID = master.getNode().concurrentSsid;

        // 105: concurrent ssid, 104: new zone id, 100: device role config
        ArrayList<LuciPacket> packets = new ArrayList<LuciPacket>(3);
        // The SSID packet is only added when the master has one, so two or three packets are sent,
        // always ending with zone id and then role.
        if (!TextUtils.isEmpty(concurrentSSID)) {
            packets.add(new LuciPacket(concurrentSSID.getBytes(), (short) concurrentSSID.getBytes().length, (short) 105, LuciPacket.CommandType.SET));
        }
        packets.add(new LuciPacket(zoneID.getBytes(), (short) zoneID.length(), (short) 104, LuciPacket.CommandType.SET));
        packets.add(new LuciPacket("SETSLAVE".getBytes(), (short) "SETSLAVE".length(), (short) 100, LuciPacket.CommandType.SET));

        LuciCommandSender.sendPackets(newSlaveDevice.getNettySocket(), packets);
    }

    /**
     * Throws IllegalStateException for a listener that was never registered; removal also drops
     * its prefixes.
     */
    @Override
    public void unRegisterListener(Object client, IDevManagerListener listener) {
        validateClient(client);
        if (mListeners.get(listener) == null) {
            throw new IllegalStateException("call registerListener first!");
        }

        mListeners.remove(listener);
    }

    /**
     * Looks only at the ready map; pending nodes are not found here.
     */
    private WiFiDev findDevice(String ip) {
        return mConnectedDevices.get(ip);
    }

    /**
     * Each call starts a new thread that does all socket setup under mInitLock.
     */
    private void startDeviceDiscovery() {
        mInitStarting = true;
        mDiscoveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                DeviceLog.logInfoIf(DBG, TAG, "startDeviceDiscovery> DiscoveryThread started");

                synchronized (mInitLock) {
                    DeviceLog.logInfoIf(DBG, TAG, "startDeviceDiscovery> mInitLock acquired");
                    try {
                        // When no active interface exists the thread ends with discovery left off;
                        // the finally block still clears mInitStarting and wakes waiters.
                        mActiveNetworkInterface = Helpers.getActiveNetworkInterface();

                        if (mActiveNetworkInterface == null) {
                            DeviceLog.logInfoIf(DBG, TAG, "startDeviceDiscovery> discovery thread exiting because no network interface is available, ignore");
                            return;
                        }

                        DeviceLog.logInfoIf(DBG, TAG, "startDeviceDiscovery> DiscoveryThread createSockets");
                        int serverSocketPort;

                        // The port returned is both the M-SEARCH socket's local port and the
                        // NettyServer's port, so replies to our searches reach onBound. On -1 no
                        // server or alive-notify thread is created and mIsDoingDeviceDiscovery
                        // stays false.
                        serverSocketPort = createSockets(mActiveNetworkInterface);
                        if (-1 == serverSocketPort) {
                            DeviceLog.logErrorIf(DBG, TAG, "startDeviceDiscovery> failed to create multicast socket");
                            return;
                        }

                        DeviceLog.logInfoIf(DBG, TAG, "startDeviceDiscovery> DiscoveryThread creating netty server");
                        mNettyServer = new NettyServer();
                        mNettyServer.startServer(serverSocketPort, mNettyServerListener);

                        DeviceLog.logInfoIf(DBG, TAG, "startDeviceDiscovery> DiscoveryThread createMulticastSocketForAliveNotify");
                        // The constructor runs here on the discovery thread and creates the
                        // alive-notify socket, setting mIsDoingDeviceDiscovery before run begins,
                        // still inside the lock.
                        mAliveNotifyThread = new AliveNotifyThread(mActiveNetworkInterface);
                        mAliveNotifyThread.start();

                        // give the netty server and the alive-notify thread time to start
                        DeviceLog.logInfoIf(DBG, TAG, "startDeviceDiscovery> DiscoveryThread wait 2s for netty items to start creating");
                        // mInitLock is held during this sleep, so every waiter on it is blocked
                        // for at least 2 s after each start.
                        Thread.sleep(2000);
                        DeviceLog.logInfoIf(DBG, TAG, "startDeviceDiscovery> DiscoveryThread done wait 2s @ [not implemented yet], for thread to start");
                    } catch (SocketException e) {
                        DeviceLog.logErrorIf(DBG, TAG, "startDeviceDiscovery> SocketException: ");
                        e.printStackTrace();
                    } catch (Exception e) {
                        DeviceLog.logErrorIf(DBG, TAG, "startDeviceDiscovery> Exception: ");
                        e.printStackTrace();
                    } finally {
                        DeviceLog.logInfoIf(DBG, TAG, "startDeviceDiscovery> DiscoveryThread releasing mInitLock");
                        // Cleared in finally so that every exit path, early returns and exceptions
                        // included, releases the threads waiting on mInitLock.
                        mInitStarting = false;
                        //notify others waiting on this lock that I'm done...
                        mInitLock.notifyAll();
                    }
                }
            }
        });
        mDiscoveryThread.start();

    }

    /**
     * Order matters: flags off, devices closed, sockets closed, then threads joined. Closing the
     * alive-notify socket makes its blocking receive throw, and with the flag already false
     * LookForAliveNotify leaves its loop, so the join returns.
     */
    private void stopDeviceDiscovery() {
        mIsDoingDeviceDiscovery = false;

        // Waits for any running start to finish before closing every ready and pending client.
        removeAllDevices();
        // Cleared again: a start still running above sets it when its alive-notify socket opens,
        // and LookForAliveNotify would then never leave its loop once that socket is closed.
        mIsDoingDeviceDiscovery = false;

        if ((mMcastSocket != null) && (!mMcastSocket.isClosed())) {
            try {
                mMcastSocket.leaveGroup(mMcastSocketAddr.getAddress());
            } catch (IOException e) {
                DeviceLog.logErrorIf(DBG, TAG, "stopDeviceDiscovery> IOException @ mMcastSocket.leaveGroup: ");
                e.printStackTrace();
            }

            mMcastSocket.close();
        }

        if (mNettyServer != null) {
            mNettyServer.stopServer();
            mNettyServer = null;
        }

        if ((mMcastAliveNotifySocket != null) && (!mMcastAliveNotifySocket.isClosed())) {
            try {
                mMcastAliveNotifySocket.leaveGroup(mMcastAliveNotifySocketAddr.getAddress());
            } catch (IOException e) {
                DeviceLog.logErrorIf(DBG, TAG, "stopDeviceDiscovery> IOException @ mMcastAliveNotifySocket.leaveGroup: ");
                e.printStackTrace();
            }

            mMcastAliveNotifySocket.close();
        }

        // Returns once LookForAliveNotify has left its loop after the socket close above.
        if (mAliveNotifyThread != null) {
            try {
                mAliveNotifyThread.join();
            } catch (InterruptedException e) {
                DeviceLog.logErrorIf(DBG, TAG, "stopDeviceDiscovery> exception @ mAliveNotifyThread.join");
                e.printStackTrace();
            }
            mAliveNotifyThread = null;
        }

        // A start that had finished before this point has already ended, so this join normally
        // returns at once.
        if (mDiscoveryThread != null) {
            try {
                mDiscoveryThread.join();
            } catch (InterruptedException e) {
                DeviceLog.logErrorIf(DBG, TAG, "stopDeviceDiscovery> exception @ mDiscoveryThread.join");
                e.printStackTrace();
            }
        }

        mMcastSocketAddr = null;
        mMcastSocket = null;
        mMcastAliveNotifySocket = null;
    }

    /**
     * Reflects only the broadcast-driven state, not a fresh query of the system.
     */
    private boolean isWiFiConnected() {
        // check if the network is connected or not
        return mWiFiState == WiFiState.CONNECTED;
    }

    /**
     * Closes the clients of both ready and pending devices and empties both maps. Unlike
     * removeDevice, it posts no onDeviceRemoved to listeners.
     */
    private void removeAllDevices() {
        synchronized (mInitLock) {
            while (mInitStarting) {
                try {
                    //should this thread not wait?
                    mInitLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            for (WiFiDev wiFiDev : mConnectedDevices.values()) {
                wiFiDev.disconnect();
                wiFiDev.getNettySocket().removeListener(mNettyClientHandlerListener);
                wiFiDev.getNettySocket().close();
            }

            mConnectedDevices.clear();

            for (LuciDevice luciDevice : mConnectedLuciDevices.values()) {
                luciDevice.client.removeListener(mNettyClientHandlerListener);
                luciDevice.client.close();
            }

            mConnectedLuciDevices.clear();
        }
    }

    /**
     * Returns null and notifies nobody when the address is not in the ready map. Otherwise it
     * closes the client, removes the address from both maps and posts onDeviceRemoved to every
     * registered listener, whatever its prefixes. Callers hold mInitLock.
     */
    private WiFiDev removeDevice(String deviceIP) {
        final WiFiDev wiFiDev = findDevice(deviceIP);
        if (wiFiDev == null) {
            DeviceLog.logErrorIf(DBG, TAG, "removeDevice> device @ " + deviceIP + " not found!");
            return null;
        }

        wiFiDev.disconnect();
        wiFiDev.getNettySocket().removeListener(mNettyClientHandlerListener);

        DeviceLog.logInfoIf(DBG, TAG, "removeDevice> remove device @ " + deviceIP + "...");

        wiFiDev.getNettySocket().close();

        mConnectedDevices.remove(deviceIP);
        mConnectedLuciDevices.remove(deviceIP);

        for (IDevManagerListener listener : mListeners.keySet()) {
            notifyDeviceRemoved(listener, wiFiDev);
        }

        return wiFiDev;
    }

    private void processLSSDPNode(LuciDeviceInfo newNodeInfo) {
        // Both callers hold mInitLock. A message that waited for it while stopDeviceDiscovery
        // cleared the maps is dropped, as onBound drops one that comes after.
        if (!mIsDoingDeviceDiscovery) {
            return;
        }

        // Devices are keyed by host address, so a message from a known IP counts as that device
        // even when the node behind the IP has changed.
        WiFiDev existingDev = findDevice(newNodeInfo.nodeAddress.getHostAddress());

        if (existingDev != null) {
            DeviceLog.logInfoIf(DBG, TAG, "processLSSDPNode> existing device @ " + newNodeInfo.nodeAddress.getHostAddress());

            // Example: a WiFiDev created 8000 ms ago gets a message with firstNotification "1":
            // age 8000 > 5000, so it is reconnected. At 3000 ms it only gets its last-notified
            // time updated, as does any message without firstNotification "1".
            if ((newNodeInfo.firstNotification != null) && (newNodeInfo.firstNotification.equals("1"))) {
                long age = System.currentTimeMillis() - existingDev.getCreationTime();
                if (age > 5000) {
                    //if WiFiDev has been created for a long time (more than 5s) AND this is a device
                    //joining the network (we received firstNotification),
                    //this most likely means there is a change in device at this IP
                    DeviceLog.logInfoIf(DBG, TAG, "processLSSDPNode> there seems to be a changed in device occupying the ip @ " + newNodeInfo.nodeAddress.getHostAddress() + ", need to reconnect to the device again...");

                    //send stop line (4) and listen line (3) commands
                    String netIp = Helpers.getLocalV4Address(mActiveNetworkInterface).getHostAddress();
                    String strLine = netIp + ",3333";
                    LuciPacket stopPacket = new LuciPacket(strLine.getBytes(), (short) strLine.length(), (short) 4, LuciPacket.CommandType.SET);

                    LuciPacket packetStartLine = new LuciPacket(strLine.getBytes(), (short) strLine.length(), (short) 3, LuciPacket.CommandType.SET);

                    ArrayList<LuciPacket> packets = new ArrayList<LuciPacket>(2);
                    packets.add(stopPacket);
                    packets.add(packetStartLine);

                    // The packets are handed to the old socket before removeDevice closes it.
                    // removeDevice then posts onDeviceRemoved, and addDevice starts a fresh
                    // handshake, so listeners later see the device added again.
                    LuciCommandSender.sendPackets(existingDev.getNettySocket(), packets);
                    removeDevice(newNodeInfo.nodeAddress.getHostAddress());
                    addDevice(newNodeInfo);
                } else {
                    //old ip and old wiFiDev (Created < 5 secs), update last notify, then ignore
                    existingDev.setLastNotifiedTime(System.currentTimeMillis());
                }
            } else {
                //not a first notification, update last notify, then ignore
                existingDev.setLastNotifiedTime(System.currentTimeMillis());
            }
        } else {
            DeviceLog.logInfoIf(DBG, TAG, "processLSSDPNode> new device @ " + newNodeInfo.nodeAddress.getHostAddress());
            //new to the network...
            addDevice(newNodeInfo);
        }
    }

    /**
     * A node is skipped when the same IP is already ready or pending with the same USN, compared
     * case-insensitively; the same IP with a different USN starts a new handshake. On success the
     * node is pending until onPacket gets its model name.
     */
    private void addDevice(LuciDeviceInfo newNodeInfo) {
        WiFiDev wifiDev = mConnectedDevices.get(newNodeInfo.nodeAddress.getHostAddress());

        //device already added with the same usn, ignore this one
        if ((wifiDev != null) && (wifiDev.getUSN().compareToIgnoreCase(newNodeInfo.usn) == 0)) {
            DeviceLog.logInfoIf(DBG, TAG, "addDevice> Node: " + newNodeInfo.toString() + "\n already added, ignoring...");
            return;
        }

        //luci node already pending with the same usn, ignore this one
        LuciDevice luciNode = mConnectedLuciDevices.get(newNodeInfo.nodeAddress.getHostAddress());
        if ((luciNode != null) && (luciNode.info.usn.compareToIgnoreCase(newNodeInfo.usn) == 0)) {
            DeviceLog.logInfoIf(DBG, TAG, "addDevice> LuciDeviceInfo: " + newNodeInfo.toString() + "\n already added, ignoring...");
            return;
        }

        //create socket for new device discovered
        NettyClient newSock;
        try {
            // The heartbeat listener lets this client report an unresponsive device, which ends in
            // removeDevice.
            newSock = new NettyClient(newNodeInfo.nodeAddress, mHeartbeatHandlerListener);
            DeviceLog.logInfoIf(DBG, TAG, "addDevice> Socket Created for Ip " + newNodeInfo.nodeAddress.getHostAddress() + ", NettyAndroidClient Socket: " + newSock.address);

            DeviceLog.logInfoIf(DBG, TAG, "addDevice> Node: " + newNodeInfo.toString());

            newSock.lastNotifiedTime = System.currentTimeMillis();

            // send our IP to the newly created client
            String ourIP = Helpers.getLocalV4Address(mActiveNetworkInterface).getHostAddress();

            // Listening before the register goes out: a fast answer was dropped otherwise, and
            // the device stayed pending for good.
            newSock.addListener(this.mNettyClientHandlerListener);
            DeviceLog.logInfoIf(DBG, TAG, "addDevice> adding luci node: " + newNodeInfo);
            // put it into the unready list
            // only place to fetch for model name
            mConnectedLuciDevices.put(newNodeInfo.nodeAddress.getHostAddress(), new LuciDevice(newNodeInfo, newSock));

            DeviceLog.logInfoIf(DBG, TAG, "INIT LUCICONTROL with = " + newNodeInfo.nodeAddress.getHostAddress() + " OurIP = " + ourIP);
            // Sending our IPv4 address is the register request; its reply, parameter 3, is handled
            // in onPacket, which then asks for the model name.
            LuciCommandSender.sendStringCommand(newSock, ourIP);
        } catch (Exception e) {
            DeviceLog.logErrorIf(DBG, TAG, "addDevice> Exception: ");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns the bound local port, or -1 when no free port is available or any socket step
     * throws; on failure the socket and group address are cleared, so sendMSearch and
     * stopDeviceDiscovery see no socket.
     */
    private int createSockets(NetworkInterface nif) {
        int ssdpReceivePort = -1;

        try {
            String interfaceName = nif.getName();

            ssdpReceivePort = Helpers.getAvailableServerPort();

            if (-1 == ssdpReceivePort) {
                return ssdpReceivePort;
            }

            // create multicast socket for discovery of uPnP devices
            mMcastSocket = new MulticastSocket(ssdpReceivePort);
            mMcastSocket.setTrafficClass(0x10);
            mMcastSocket.setReuseAddress(true);
            mMcastSocket.setNetworkInterface(nif); // M-SEARCH leaves by the chosen interface

            mMcastSocketAddr = new InetSocketAddress(LSSDP_MULTICAST_ADDRESS, LSSDP_PORT);
            mMcastSocket.joinGroup(mMcastSocketAddr, NetworkInterface.getByName(interfaceName));

        } catch (Exception e) {
            DeviceLog.logErrorIf(DBG, TAG, "createSockets> Exception when creating sockets: ");
            e.printStackTrace();

            if (mMcastSocket != null) mMcastSocket.close();
            mMcastSocket = null;
            mMcastSocketAddr = null;

            ssdpReceivePort = -1;
        }

        return ssdpReceivePort;
    }

    /**
     * Returns true only when the socket was bound to LSSDP_PORT and joined the group on the given
     * interface; the result becomes mIsDoingDeviceDiscovery. A failed attempt leaves any partly
     * made socket in the field for stopDeviceDiscovery to close.
     */
    private boolean CreateSocketsForAliveNotify(NetworkInterface nif) {
        boolean retVal;

        try {
            nif.getName();

            // create multicast socket for discovery of uPnP devices
            mMcastAliveNotifySocket = new MulticastSocket(LSSDP_PORT);
            // The argument is a disable flag, so false leaves loopback on and our own M-SEARCH can
            // come back on this socket; LookForAliveNotify drops it by its start line.
            mMcastAliveNotifySocket.setLoopbackMode(false);
            mMcastAliveNotifySocket.setTrafficClass(0x10);
            mMcastAliveNotifySocket.setReuseAddress(true);
            // A timeout of 0 makes receive block until a datagram arrives or the socket is closed.
            mMcastAliveNotifySocket.setSoTimeout(0);
            mMcastAliveNotifySocketAddr = new InetSocketAddress(LSSDP_MULTICAST_ADDRESS, LSSDP_PORT);
            mMcastAliveNotifySocket.joinGroup(mMcastAliveNotifySocketAddr, nif);

            retVal = true;
        } catch (IOException e) {
            DeviceLog.logErrorIf(DBG, TAG, "CreateSocketsForAliveNotify> IOException: ");
            e.printStackTrace();
            retVal = false;
        } catch (Exception e) {
            DeviceLog.logErrorIf(DBG, TAG, "CreateSocketsForAliveNotify> Exception: ");
            e.printStackTrace();
            retVal = false;
        }

        return retVal;
    }

    /**
     * Blocks on the alive-notify socket; datagrams longer than 1024 bytes are cut to the buffer
     * size, as DatagramPacket does.
     */
    DatagramPacket receiveAliveNotifyMulticast() throws IOException {
        byte[] buf = new byte[1024];
        DatagramPacket aliveNotifyPacket = new DatagramPacket(buf, buf.length);

        mMcastAliveNotifySocket.receive(aliveNotifyPacket);

        if (ENABLE_MULTICAST_NOTIFY_LOG) {
            DeviceLog.logInfo(TAG, "receiveAliveNotifyMulticast> Received Notify, From: " + aliveNotifyPacket.getAddress() + ", Length: " + aliveNotifyPacket.getLength());
        }

        return aliveNotifyPacket;
    }

    /**
     * Runs on the alive-notify thread until mIsDoingDeviceDiscovery is false, handling one
     * datagram per pass and taking mInitLock only after a datagram has arrived.
     */
    private void LookForAliveNotify() {
        DatagramPacket packet;
        InetAddress senderAddress;
        String senderIP;
        int senderPort;

        String startLine;
        LuciDeviceInfo lssdpNode;

        while (mIsDoingDeviceDiscovery) {
            try {
                packet = receiveAliveNotifyMulticast();

                senderAddress = packet.getAddress();
                senderIP = packet.getAddress().getHostAddress();
                senderPort = packet.getPort();

                synchronized (mInitLock) {
                    while (mInitStarting) {
                        try {
                            mInitLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    startLine = Helpers.parseStartLine(packet);
                    DeviceLog.logInfoIf(DBG, TAG, "LookForAliveNotify> Received Notify from: " + senderIP + ", " + senderPort + ", StartLine: " + startLine);

                    // Only NOTIFY announcements and 200 OK search responses are parsed; M-SEARCH
                    // requests, including our own echoed ones, and any other start line are
                    // ignored.
                    if (startLine.equals("NOTIFY * HTTP/1.1") ||
                            startLine.equals("HTTP/1.1 200 OK")) {

                        DeviceLog.logInfoIf(DBG,TAG, "LookForAliveNotify> process " + startLine + "...");
                        lssdpNode = Helpers.getLSSDPNodeFromMessage(senderAddress, new String(packet.getData()), true);
                        processLSSDPNode(lssdpNode);
                    }
                }
            } catch (IOException e) {
                if (!mIsDoingDeviceDiscovery) {
                    DeviceLog.logInfoIf(DBG, TAG, "LookForAliveNotify> is shutting down, ignore IOException: " + e);
                    //ignore this IOException as multicast socket was closed due to stopDeviceDiscovery
                } else {
                    DeviceLog.logErrorIf(DBG, TAG, "LookForAliveNotify> IOException:");
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Trace for (5, 200): send, count 4, sleep; send, 3, sleep; send, 2, sleep; send, 1, sleep;
     * send, 0, loop ends. Five sends and four sleeps. A set stop flag ends the loop right after
     * the current send, and an interrupted sleep is only logged.
     */
    private void sendMSearches(int sendCount, int delay) {
        if (sendCount <= 0) {
            throw new IllegalArgumentException("sendCount must be at least 1");
        }

        do {
            sendMSearch();

            if (--sendCount > 0) {
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } while (mStopEnumDeviceThread ? false : (sendCount > 0));
    }

    private void sendMSearch() {
        DatagramPacket packetToSend;

        String searchPacketStart = "M-SEARCH * HTTP/1.1";
        String searchPacketMX = "MX: 10";
        String searchPacketST = "ST: urn:schemas-upnp-org:device:DDMSServer:1";
        String searchPacketHost = "HOST: " + LSSDP_MULTICAST_ADDRESS + ":" + LSSDP_PORT;
        String searchPacketMAN = "MAN: \"ssdp:discover\"";

        // Each header line ends with CRLF and a blank CRLF line ends the request, as SSDP over
        // HTTP/1.1 framing requires.
        String ssdpMSearch = searchPacketStart + "\r\n" +
                searchPacketMX + "\r\n" +
                searchPacketST + "\r\n" +
                searchPacketHost + "\r\n" +
                searchPacketMAN + "\r\n" + "\r\n";

        try {
            packetToSend = new DatagramPacket(ssdpMSearch.getBytes(), ssdpMSearch.length(), InetAddress.getByName(LSSDP_MULTICAST_ADDRESS), LSSDP_PORT);
        } catch (UnknownHostException e) {
            DeviceLog.logErrorIf(DBG, TAG, "sendMSearch> Exception @ new DatagramPacket: ");
            e.printStackTrace();
            return;
        }

        if (mMcastSocket == null) return; // discovery start returned early: no interface or no socket
        try {
            mMcastSocket.send(packetToSend);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A slave belongs to the master when the master is stand-alone and their zone ids match, or
     * otherwise when their concurrent SSIDs match, in both cases ignoring case. Devices whose
     * isSlave is false are never included.
     */
    private List<WiFiDev> getAllSlavesForMaster(WiFiDev deviceMaster) {
        List<WiFiDev> slaves = new ArrayList<WiFiDev>();

        synchronized (mInitLock) {
            while (mInitStarting) {
                try {
                    //should this thread not wait?
                    mInitLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            for (WiFiDev dev : mConnectedDevices.values()) {
                if (!dev.isSlave()) {
                    continue;
                }

                if (deviceMaster.getNode().isStandAlone()) {
                    //dev.isStandAlone -> same zoneID(otherwise other grp/dev)
                    if (deviceMaster.getNode().zoneId.equalsIgnoreCase(dev.getNode().zoneId)) {
                        DeviceLog.logInfoIf(DBG, TAG, "getAllSlavesForMaster> found slave: " + dev);
                        slaves.add(dev);
                    }
                } else {
                    // dev.isInGroup -> same concurrentSsid(otherwise other grp/dev)
                    if (deviceMaster.getNode().concurrentSsid.equalsIgnoreCase(dev.getNode().concurrentSsid)) {
                        DeviceLog.logInfoIf(DBG, TAG, "getAllSlavesForMaster> found slave: " + dev);
                        slaves.add(dev);
                    }
                }
            }
        }

        return slaves;
    }

    //network has changed between WiFi and OFF, either for connect or disconnect
    private final class NetworkChangeReceiver extends BroadcastReceiver {

        public NetworkChangeReceiver() {
            DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "NetworkChangeReceiver");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "onReceive");

            if (!mEnableConnectivityListener) {
                DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "manually disabled, ignore...");
                return;
            }

            if (intent == null) {
                DeviceLog.logErrorIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "onReceive> intent is null!");
                return;
            }

            if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equalsIgnoreCase(intent.getAction())) {
                DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "not of string: " + WifiManager.NETWORK_STATE_CHANGED_ACTION);
                return;
            }

            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if(info == null) {
                DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "NetworkInfo is null");
                return;
            }

            DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "onReceive> Network: " + info);

            // Broadcasts about any network type other than Wi-Fi are ignored.
            if (info.getType() != ConnectivityManager.TYPE_WIFI) {
                DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "not WiFi, ignore...");
                return;
            }

            if (info.isConnected()) {
                DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "WifiInfo.isConnected()");

                if (mWiFiState != WiFiState.CONNECTED) {
                    DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "WiFi mWiFiState changed");
                    mWiFiState = WiFiState.CONNECTED;
                    // Binding is switched on before discovery starts here, and in the disconnect
                    // branch it is switched off only after discovery and the SAC manager have
                    // stopped.
                    SacDevManager.bindProcessToWifi(mAppContext, true);

                    DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "onReceive> WiFi connected");
                    startDeviceDiscovery();
                    notifyWiFiStateChanged(true);
                }
            } else {
                DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "WifiInfo.isDisconnected()");

                if (mWiFiState != WiFiState.DISCONNECTED) {
                    DeviceLog.logErrorIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "onReceive> WiFi changed: DISCONNECTED");
                    mWiFiState = WiFiState.DISCONNECTED;

                    stopDeviceDiscovery();
                    notifyWiFiStateChanged(false);
                    DeviceLog.logInfoIf(DBG, "WiFiDevMgr.NetworkChangeReceiver", "onReceive> WiFi disconnected");
                    if (mSACDevManager != null) {
                        // shut down the scan receiver so that subsequent broadcasts don't reach it
                        mSACDevManager.listener = null;
                        mSACDevManager.stop();
                        mSACDevManager = null;
                    }
                    SacDevManager.bindProcessToWifi(mAppContext, false);
                }
            }
        }
    }

    /**
     * The constructor creates the alive-notify socket on the thread that builds this object and
     * sets mIsDoingDeviceDiscovery from the result; when creation fails, run returns at once
     * because the loop condition is already false.
     */
    private final class AliveNotifyThread extends Thread {

        public AliveNotifyThread(NetworkInterface nif) {
            try {
                DeviceLog.logInfoIf(DBG, TAG, "AliveNotifyThread> AliveNotifyThread createSockets");
                mIsDoingDeviceDiscovery = CreateSocketsForAliveNotify(nif);
            } catch (Exception e) {
                DeviceLog.logErrorIf(DBG, TAG, "AliveNotifyThread> Exception @ CreateSocketsForAliveNotify");
                e.printStackTrace();
            }
        }

        @Override
        public void interrupt() {
            DeviceLog.logInfoIf(DBG, TAG, "AliveNotifyThread::interrupt");
            super.interrupt();
        }

        @Override
        public void run() {
            DeviceLog.logInfoIf(DBG, TAG, "AliveNotifyThread::run");
            LookForAliveNotify();
        }
    }

    /**
     * Called when a device stops answering, either through its NettyClient heartbeat or through
     * onDisconnect. It is ignored once discovery is stopping, otherwise it waits for any start to
     * finish and removes the device under mInitLock, which posts onDeviceRemoved.
     */
    private final HeartbeatHandler.DeviceRemovedListener mHeartbeatHandlerListener = new HeartbeatHandler.DeviceRemovedListener() {
        @Override
        public void onDeviceUnresponsive(final String deviceAddress) {
            if (!mIsDoingDeviceDiscovery) {
                DeviceLog.logInfoIf(DBG, TAG, "onDeviceUnresponsive> isn't doing device discovery / shutting down, ignore...");
                return;
                //ignore this as the device will be removed while we exit...
            }
            DeviceLog.logInfoIf(DBG, TAG, "onDeviceUnresponsive> need to acquire mInitLock");
            synchronized (mInitLock) {
                DeviceLog.logInfoIf(DBG, TAG, "onDeviceUnresponsive> mInitLock acquired");
                while (mInitStarting) {
                    DeviceLog.logInfoIf(DBG, TAG, "onDeviceUnresponsive> waiting for mInitStarting to finish");
                    try {
                        mInitLock.wait();
                        DeviceLog.logInfoIf(DBG, TAG, "onDeviceUnresponsive> wait ended");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                removeDevice(deviceAddress);
                DeviceLog.logInfoIf(DBG, TAG, "onDeviceUnresponsive> releasing mInitLock");
            }
        }
    };

    /**
     * The listener set is read when the runnable runs on the main thread, so a listener registered
     * in between is also told.
     */
    private void notifyWiFiStateChanged(final boolean enabled) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDevManagerListener listener : mListeners.keySet()) {
                    listener.onTransportStateChanged(enabled);
                }
            }
        });
    }

    private void notifyEnumDeviceStarted(final IDevManagerListener listener, final boolean done) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnumDeviceStarted(done);
            }
        });
    }

    private void notifyDeviceAdded(final IDevManagerListener listener, final WiFiDev device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceAdded(device);
            }
        });
    }

    private void notifyDeviceRemoved(final IDevManagerListener listener, final WiFiDev wiFiDev) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceRemoved(wiFiDev);
            }
        });
    }

    /**
     * Returns true for an empty prefix list. Example: name "ABC-1" with prefixes {"ABC"} gives
     * true, with {"XY"} false. Callers pass prefixes already upper-cased, and matching is
     * case-sensitive.
     */
    private boolean isWatchedDevice(String currentName, String[] upperWatchedDeviceNames) {
        boolean watchThis = true;
        if (upperWatchedDeviceNames.length != 0) {
            if (DBG) {
                DeviceLog.logInfo(TAG, "isWatchedDevice> watchedDeviceNames: " + Arrays.toString(upperWatchedDeviceNames));
            }

            // watched if the name starts with any of the prefixes
            for (String watchedName : upperWatchedDeviceNames) {
                if (currentName.startsWith(watchedName)) {
                    return true;
                }
            }
            watchThis = false;
        }
        return watchThis;
    }

    /**
     * Holds one listener's upper-case name prefixes; null means enumDevices has not yet been
     * called for that listener.
     */
    private static final class ListenerInfo {
        public final String[] watchedNames;

        public ListenerInfo(String[] watchedNames) {
            this.watchedNames = watchedNames;
        }
    }

    @Keep
    public enum ConfigurationState {
        CONNECTING_TO_SAC_AP,
        PINGING_CONF_IP,
        GETTING_WIFI_DEVICE_NAME,
        WIFI_DEVICE_NAME_UPDATE,
        POSTING_CONF_DATA,
        RECONNECT_TO_HOME_AP,
    }

    /**
     * Implemented by callers of configureSACDevice; this class forwards each call to the main
     * thread.
     */
    @Keep
    public interface IConfigureSACListener {
        void onStart();

        void onEnd(boolean success);

        void onStateChanged(ConfigurationState state, Object data);
    }

    /**
     * onResult is posted on the main thread with the query's success and data; the third argument
     * is always null from this class.
     */
    @Keep
    public interface IQueryListener {
        void onResult(boolean success, Object data, Object extra);
    }

    /**
     * A pending node: its LSSDP info and the client opened for it. onPacket passes both into the
     * WiFiDev it builds.
     */
    private static final class LuciDevice {
        final LuciDeviceInfo info;
        final NettyClient client;

        LuciDevice(LuciDeviceInfo info, NettyClient client) {
            this.info = info;
            this.client = client;
        }
    }

    /**
     * Handles traffic from the clients of pending and ready devices: disconnects go on to removal,
     * and replies drive the register-then-model handshake.
     */
    private final NettyClientHandler.ClientListener mNettyClientHandlerListener = new NettyClientHandler.ClientListener() {
        @Override
        public void onDisconnect(final String address) {
            if (!mIsDoingDeviceDiscovery) {
                DeviceLog.logInfoIf(DBG, TAG, "onDisconnect> isn't doing device discovery / shutting down, ignore...");
                return;//ignore this as the device will be removed while we exit...
            }

            //invoke another method to behave same as the first two methods (HeartbeatHandler+NettyServer)
            //i.e.- ensure listener is triggered in the same order of events, single threaded
            DeviceLog.logInfoIf(DBG, TAG, "onDisconnect> invoke a method to ensure FIFO");
            // The removal then runs on the main thread and takes mInitLock there, so it waits
            // whenever a discovery start is holding the lock.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mHeartbeatHandlerListener.onDeviceUnresponsive(address);
                }
            });
        }

        @Override
        public void onPacket(DataPacket packet) {
            //response from the new device...
            if (mConnectedLuciDevices.size() == 0) {
                //will occur if someone disconnects...
                DeviceLog.logInfoIf(DBG, TAG, "onMessageReceived> mConnectedLuciDevices is empty, ignore...");
                return;
            }

            // Replies are matched by the source address string, which must be in the same form as
            // the host address used as the map key.
            LuciDevice luciDevice = mConnectedLuciDevices.get(packet.sourceAddress);
            if (luciDevice == null) {
                DeviceLog.logInfoIf(DBG, TAG, "onMessageReceived> luciDevice @ " + packet.sourceAddress + " not found! nothing to do...");
                return;
            }

            // 3: response to the register request
            LuciPacket rxPacket = new LuciPacket(packet.data);
            // A successful register reply triggers the model read on parameter 208; any other
            // status sends nothing and the node stays pending.
            if (rxPacket.parameterId == 3) {
                DeviceLog.logInfoIf(DBG, TAG, "onMessageReceived> register async status: " + rxPacket.getCommandStatus());

                if (rxPacket.getCommandStatus() == LuciPacket.CommandStatus.SUCCESS) {
                    //And Get Its Model Name
                    DeviceLog.logInfoIf(DBG, TAG, "onMessageReceived> LuciSendCommand");
                    LuciCommandSender.sendCommand(luciDevice.client, (short) 208, String.format("READ_%1$s", "Model"), LuciPacket.CommandType.SET);
                }
                return;
            }
            else if(rxPacket.parameterId != 208){
                //the received message doesn't match what we wanted to receive...
                DeviceLog.logInfoIf(DBG, TAG, "onMessageReceived> not MID_NV_READ_WRITE (208): " + rxPacket.parameterId + ", nothing to do...");
                return;
            }

            //we have the model information, expected as "Model:<name>"
            String strParameterValue = new String(rxPacket.payload);

            DeviceLog.logInfoIf(DBG, TAG, "onMessageReceived> Received response");

            // Example: "Model:ABC" splits into {"Model","ABC"} and is accepted; "Model:" gives
            // {"Model"} and fails the length check; ":ABC" fails the empty-field check.
            String[] strResult = strParameterValue.split(":");

            if (strResult.length < 2) {
                DeviceLog.logErrorIf(DBG, "NettyClientHandler.IListener", "onMessageReceived> invalid response: " + strParameterValue);
                return;
            }

            if (TextUtils.isEmpty(strResult[0]) || TextUtils.isEmpty(strResult[1])) {
                DeviceLog.logErrorIf(DBG, "NettyClientHandler.IListener", "onMessageReceived> invalid NV-item/value: " + strParameterValue);
                return;
            }

            //filter model name response
            if (strResult[0].compareTo("Model") != 0) {
                DeviceLog.logErrorIf(DBG, "NettyClientHandler.IListener", "onMessageReceived> ignoring non model NV-item: " + strParameterValue);
                return;
            }

            //Our Main Job have finished
            //create a new object
            //add to the ready list
            DeviceLog.logInfoIf(DBG, TAG, "onMessageReceived> Model: " + strResult[1]);

            // The name is the upper-cased model, the form isWatchedDevice matches prefixes
            // against; the client moves from the pending entry to the new device.
            WiFiDev newDev = new WiFiDev(luciDevice.info.nodeAddress.getHostAddress(), strResult[1].toUpperCase(Locale.ENGLISH), luciDevice.info.friendlyName, mHandler, luciDevice.info, luciDevice.client);
            DeviceLog.logInfoIf(DBG, TAG, "onMessageReceived> new device added @ " + newDev.getAddress() + ", name: " + newDev.getUpCaseName());

            // The device is put into the ready map before it is removed from the pending map, so
            // the address is never absent from both. addDevice checks both maps to skip
            // duplicates. A reply that comes while stopDeviceDiscovery or removeAllDevices clears
            // the maps finds its pending entry gone and adds no device.
            mConnectedDevices.put(newDev.getAddress(), newDev);
            if (!mConnectedLuciDevices.remove(newDev.getAddress(), luciDevice)) {
                mConnectedDevices.remove(newDev.getAddress(), newDev);
                return;
            }

            // Listeners that registered but never called enumDevices have null prefixes and get no
            // addition here.
            for (IDevManagerListener listener :mListeners.keySet()) {
                ListenerInfo info = mListeners.get(listener);
                if (info.watchedNames == null) {
                    DeviceLog.logInfoIf(DBG, TAG, "onMessageReceived> device notified as addition because listener has no filter set yet.");
                    continue;
                }
                if (isWatchedDevice(newDev.getUpCaseName(), info.watchedNames)) {
                    notifyDeviceAdded(listener, newDev);
                }
            }
        }
    };

    /**
     * Forwards SAC arrivals and removals only to listeners that also implement
     * IWiFiDevManagerListener, each posted to the main thread.
     */
    private final SacDevManager.DeviceListener mSACDevManagerListener = new SacDevManager.DeviceListener() {
        @Override
        public void onDeviceArrived(final SACDev device) {
            for (IDevManagerListener clientListener : mListeners.keySet()) {
                if (clientListener instanceof IWiFiDevManagerListener) {
                    final IWiFiDevManagerListener wifiListener = (IWiFiDevManagerListener) clientListener;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wifiListener.onSACDeviceAdded(device);
                        }
                    });
                }
            }
        }

        @Override
        public void onDeviceRemoved(final SACDev device) {
            for (IDevManagerListener clientListener : mListeners.keySet()) {
                if (clientListener instanceof IWiFiDevManagerListener) {
                    final IWiFiDevManagerListener wifiListener = (IWiFiDevManagerListener) clientListener;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wifiListener.onSACDeviceRemoved(device);
                        }
                    });
                }
            }
        }
    };

    /**
     * The outer post reads the listener set on the main thread and then posts one call per
     * listener, so these calls run after anything already queued, including the caller callbacks
     * posted alongside.
     */
    private void notifySACConfigModeChanged(final boolean start) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDevManagerListener clientListener : mListeners.keySet()) {
                    if (clientListener instanceof IWiFiDevManagerListener) {
                        final IWiFiDevManagerListener wifiListener = (IWiFiDevManagerListener) clientListener;

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                wifiListener.onSACConfigModeChanged(start);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns a zone port above every current master's zone port, never below 3000. Example:
     * masters at ports 3000 and 3100, in that order: 3000 <= 3000 gives 3100, then 3100 <= 3100
     * gives 3200. With 3000 and 3050: 3100, then 3100 > 3050 leaves 3100.
     */
    private String getUniqueZoneID() {
        // default ZONE-ID (assumes first controller)
        int controllerID = 3000;
        synchronized (mInitLock) {
            while (mInitStarting) {
                try {
                    //should this thread not wait?
                    mInitLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            for (WiFiDev wifiDev : mConnectedDevices.values()) {
                if (wifiDev.isMaster()) {
                    int tempControllerID = Helpers.getPortFromURL("http://" + wifiDev.getNode().zoneId);
                    if (controllerID <= tempControllerID) {
                        controllerID = tempControllerID + 100;
                    }
                }
            }
        }

        return "239.255.255.251:" + controllerID;
    }
}
