/*
 * Runs Bluetooth LE discovery for the device-manager library. init gets the adapter and registers
 * a receiver for adapter on/off broadcasts. enumDevices clears the known devices, starts a scan
 * that a Timer stops after SCAN_PERIOD, and stores the caller's upper-cased name prefixes as that
 * listener's filter. Results from either the API 21+ ScanCallback or the older LeScanCallback go
 * through onLeScanResult, which records each new named device by address and tells each registered
 * listener whose filter matches. Every listener callback is posted to the main-looper Handler;
 * listeners must be registered before enumDevices, and destroy undoes init.
 */
package com.fennolor.libs.devicemanager.bluetooth_le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.fennolor.libs.devicemanager.base.IDevManager;
import com.fennolor.libs.devicemanager.base.IDevManagerListener;
import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.base.impl.ManagerImpl;
import com.fennolor.libs.devicemanager.logging.DeviceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class implement the interface {@link IDevManager} and work as Bluetooth LE device manager.
 *
 * @see IDevManager
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@Keep
public class BleDevManager extends ManagerImpl implements IDevManager {

    private static final String TAG = "BleDevManager";
    private static final boolean DBG = LibraryConfig.BLE_MANAGER;

    /**
     * Scan length in milliseconds: 10 * 1000 = 10000 ms, ten seconds, after which the timer set in
     * startDeviceDiscovery ends the scan.
     */
    public static final long SCAN_PERIOD = 10 * 1000;

    private final Context mAppContext;
    /**
     * Bound to the app's main looper; every notify method posts through it, so listeners run on
     * the main thread whichever scan, timer or worker thread found the event.
     */
    private final Handler mHandler;

    /**
     * Set in init and nulled in destroy; isBluetoothEnabled and both discovery methods dereference
     * it, so they need init to have run and destroy not yet.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from a started scan until stopDeviceDiscovery; both methods are synchronized on this
     * manager, so the flag stops a second start from opening a parallel scan and a second stop
     * from stopping twice.
     */
    private boolean mScanning;
    /**
     * Holds the pending auto-stop for the current scan, or null when none is pending.
     */
    private Timer mStopScanningTimer;
    /**
     * Built once in the constructor and only on API 21+; the same instance must go to both
     * startScan and stopScan.
     */
    private ScanCallback mScanCallback;

    /**
     * Devices found in the current enumeration, keyed by hardware address, so repeated
     * advertisements from one address notify listeners only the first time; cleared by
     * enumDevices, by adapter STATE_OFF and by destroy.
     */
    private final ConcurrentHashMap<String, BleDev> mConnectedDevices =
            new ConcurrentHashMap<>();
    /**
     * Registered listeners mapped to their name filter; a null or empty name array matches every
     * device. Changes happen under this map's monitor so each check-then-put is atomic.
     */
    private final ConcurrentHashMap<IDevManagerListener, WatchFilter> mCallbackList =
            new ConcurrentHashMap<>();

    public BleDevManager(Context appContext) {
        mHandler = new Handler(appContext.getMainLooper());
        mAppContext = appContext;
        // Run here so mScanCallback exists before any call can start a scan.
        initScanCallback();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTransportEnabled(Object client) {
        validateClient(client);
        return isBluetoothEnabled();
    }

    /**
     * {@inheritDoc}
     * </p>
     */
    @Override
    public IDevice getDevice(Object client, String address) {
        // Builds a new BleDev for the address straight from the adapter, without scanning and
        // without adding it to mConnectedDevices.
        validateClient(client);
        if (mBluetoothAdapter == null) {
            throw new RuntimeException("BluetoothAdapter is null!");
        }
        BleDev device = null;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed hardware address;
            // that case is logged and the method returns null.
            final BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(address);
            if (btDevice != null) {
                device = createBleDevice(btDevice);
            }
        } catch (IllegalArgumentException e) {
            DeviceLog.logErrorIf(DBG, TAG, "getDevice> address is invalid!");
        }

        if (device != null) {
            return device;
        }

        DeviceLog.logErrorIf(DBG, TAG, "getDevice> failed to instantiate device...");
        return null;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void init() {
        /* Use this check to determine whether BLE is supported on the device. */
        if (!mAppContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new RuntimeException("Device does not support Bluetooth LE");
        }

        /* Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
         * BluetoothAdapter through BluetoothManager. */
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //noinspection deprecation
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            // API 18 and later branch; the cast needs the BLUETOOTH_SERVICE lookup to return a
            // BluetoothManager.
            mBluetoothAdapter = ((BluetoothManager) mAppContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }

        // Register receiver for bluetooth state change
        final IntentFilter btIntentFilter = new IntentFilter();
        btIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the app context; destroy unregisters it, so init and destroy must be
        // called in pairs.
        mAppContext.registerReceiver(mBTReceiver, btIntentFilter);

        if (isBluetoothEnabled()) {
            mScanning = false;
        }
    }

    @Override
    protected void destroy() {
        // Scanning stops before mBluetoothAdapter is nulled at the end, because
        // stopDeviceDiscovery dereferences the adapter.
        stopDeviceDiscovery();
        mAppContext.unregisterReceiver(mBTReceiver);
        synchronized (mCallbackList) {
            mCallbackList.clear();
        }
        removeAllDevices();

        mBluetoothAdapter = null;
    }

    @Override
    public void enumDevices(Object client, final String[] watchedDeviceNames,
                            final IDevManagerListener listener) {
        validateClient(client);
        new StringBuilder("enumDevices> watchedDeviceNames: ").append(Arrays.toString(watchedDeviceNames));

        // Convert to upper-case for device-filter comparison later on.
        final String[] upperCaseWatchedNames = new String[watchedDeviceNames.length];
        // Upper-casing with Locale.ENGLISH matches how createBleDevice builds device names, so a
        // watched "sens" becomes "SENS" and matches a device named "Sensor-01" (stored as
        // "SENSOR-01"). A null array or null element throws NullPointerException here.
        for (int i = 0; i < watchedDeviceNames.length; i++) {
            upperCaseWatchedNames[i] = watchedDeviceNames[i].toUpperCase(Locale.ENGLISH);
        }

        // Clear known devices to start a fresh enum.
        removeAllDevices();

        // If Bluetooth is not on, return immediately.
        if (!isBluetoothEnabled()) {
            // The failure is posted even for a listener that is not registered.
            notifyEnumDeviceStarted(listener, false);
            return;
        }

        // Start Bluetooth device discovery.
        startDeviceDiscovery();

        // The registration check and filter swap run on a background thread, so results that
        // arrive between startDeviceDiscovery and the put below are still filtered with the
        // listener's previous filter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                synchronized (mCallbackList) {
                    if (mCallbackList.get(listener) == null) {
                        DeviceLog.logErrorIf(DBG, TAG, "enumDevices.run> listener not register. " +
                                "Register listener by calling [registerListener] " +
                                "first, enum will now stops.");
                        notifyEnumDeviceStarted(listener, false);
                        return;
                    }
                    // Replaces the filter for this listener only; other listeners keep theirs.
                    mCallbackList.put(listener, new WatchFilter(upperCaseWatchedNames));
                }

                // Rechecked because Bluetooth may have turned off after the caller's check.
                if (!isBluetoothEnabled()) {
                    notifyEnumDeviceStarted(listener, false);
                } else {
                    notifyEnumDeviceStarted(listener, true);
                }
            }
        }).start();
    }

    /**
     * Throws IllegalStateException when the listener was never registered or was already removed.
     */
    @Override
    public void unRegisterListener(Object client, IDevManagerListener listener) {
        validateClient(client);
        synchronized (mCallbackList) {
            if (mCallbackList.get(listener) == null) {
                throw new IllegalStateException("call registerListener first!");
            }
            mCallbackList.remove(listener);
        }
    }

    @Override
    public void registerListener(Object client, IDevManagerListener listener) {
        validateClient(client);
        synchronized (mCallbackList) {
            // A second registration keeps the existing filter instead of resetting it to
            // match-all.
            if (mCallbackList.get(listener) == null) {
                mCallbackList.put(listener, new WatchFilter(null));
            }
        }
    }

//=============================================================================
// Private Helper Methods
//=============================================================================

    private BleDev addDevice(BluetoothDevice rawDev) {
        final BleDev device = createBleDevice(rawDev);
        // put replaces any earlier entry with the same address.
        mConnectedDevices.put(rawDev.getAddress(), device);
        return device;
    }

    private BleDev findDevice(BluetoothDevice rawDev) {
        return mConnectedDevices.get(rawDev.getAddress());
    }

    /**
     * Returns the removed device, or null after logging when no device has that address.
     */
    private BleDev removeDevice(BluetoothDevice rawDev) {
        final BleDev device = findDevice(rawDev);
        if (device == null) {
            DeviceLog.logErrorIf(DBG, TAG, "removeDevice> device: " +
                    rawDev.getName() + " not found!");
        } else {
            mConnectedDevices.remove(rawDev.getAddress());
        }

        return device;
    }

    private void removeAllDevices() {
        // Locks the map itself because onLeScanResult holds the same monitor across its lookup and
        // insert, so a clear cannot land between them.
        synchronized (mConnectedDevices) {
            mConnectedDevices.clear();
        }
    }

    /**
     * Both names become "" when the device reports a null or empty name; otherwise "Tag-7" yields
     * upper-case name "TAG-7", which isWatchedDevice compares, and display name "Tag-7".
     */
    private BleDev createBleDevice(BluetoothDevice rawDev) {
        return new BleDev(
                mAppContext,                    /* app's context */
                rawDev.getAddress(),            /* unique id of device */
                TextUtils.isEmpty(rawDev.getName()) ?
                        "" : rawDev.getName().toUpperCase(Locale.ENGLISH), /* friendly name of device, upcase for filtering later */
                TextUtils.isEmpty(rawDev.getName()) ? "" : rawDev.getName(), /* non upcase for display purposes */
                mHandler,
                rawDev,
                this);
    }

    /**
     * Throws NullPointerException before init or after destroy, when the adapter is null.
     */
    private boolean isBluetoothEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * This method will make sure scanning is no longer in progress and then attempt to start
     * a new one, which is stopped again after {@link #SCAN_PERIOD} ms.
     */
    private synchronized void startDeviceDiscovery() {
        // Already scanning: the running scan and its timer are left as they are.
        if (mScanning) {
            return;
        }

        // Drops any leftover timer so an older one cannot stop the scan started below.
        if (mStopScanningTimer != null) {
            mStopScanningTimer.cancel();
            mStopScanningTimer.purge();
            mStopScanningTimer = null;
        }

        // API 21+ uses BluetoothLeScanner with an empty filter list, so every advertiser is
        // reported; older versions use the deprecated startLeScan with mBleScanCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new StringBuilder("startDeviceDiscovery> using BluetoothLeScanner for serviceUUID: ")
                    .append((Object) null);
            // The scanner is null while Bluetooth is off; the callers shown reach this only after
            // enumDevices checked the adapter or the receiver saw STATE_ON.
            final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

            // Set the scan mode to low latency for faster discovery
            final ScanSettings settings =
                    new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
            bluetoothLeScanner.startScan(new ArrayList<ScanFilter>(), settings, mScanCallback);
        } else {
            new StringBuilder("startDeviceDiscovery> using startLeScan for serviceUUID: ")
                    .append((Object) null);
            //noinspection deprecation
            mBluetoothAdapter.startLeScan(mBleScanCallback);
        }

        // The Timer runs its task on its own thread; the task's stopDeviceDiscovery is
        // synchronized, so it waits for this method to finish and finds mScanning already true.
        mStopScanningTimer = new Timer();
        mStopScanningTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopDeviceDiscovery();
            }
        }, SCAN_PERIOD);

        mScanning = true;
    }

    /**
     * Package-private and synchronized with startDeviceDiscovery; returns at once when no scan is
     * running.
     */
    synchronized void stopDeviceDiscovery() {
        if (!mScanning) {
            return;
        }
        // When this runs from the timer's own task, cancel lets that task finish and then ends the
        // timer thread.
        if (mStopScanningTimer != null) {
            mStopScanningTimer.cancel();
            mStopScanningTimer.purge();
            mStopScanningTimer = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // Must be the same callback object passed to startScan, since the scanner identifies
            // the scan by it. There is no scanner while Bluetooth is off, which ended the scan.
            if (bluetoothLeScanner != null)
                bluetoothLeScanner.stopScan(mScanCallback);
        } else {
            //noinspection deprecation
            mBluetoothAdapter.stopLeScan(mBleScanCallback);
        }

        // Cleared even when no scanner was found, so a later start can begin a new scan.
        mScanning = false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Single results go to onLeScanResult; batch results are only delivered when a report
            // delay is set, which the settings in startDeviceDiscovery do not do.
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    onLeScanResult(result.getDevice());
                }

                @Override
                public void onBatchScanResults(final List<ScanResult> results) {
                    for (ScanResult result : results) {
                        new StringBuilder("onBatchScanResults> result: ").append(result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            };
        }
    }

  /*
    Private Classes & Callbacks
   */

    private static final class WatchFilter {
        /**
         * Upper-cased name prefixes; null means every named device passes.
         */
        public final String[] watchedNames;

        public WatchFilter(final String[] watchedNames) {
            this.watchedNames = watchedNames;
        }
    }

    /**
     * Pre-API 21 scan callback; field initializers run before the constructor body, so it exists
     * before any scan starts.
     */
    @Keep
    private final android.bluetooth.BluetoothAdapter.LeScanCallback mBleScanCallback =
            new android.bluetooth.BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice rawBleDev, int rssiRate,
                                     byte[] scanRecord) {
                    onLeScanResult(rawBleDev);
                }
            };

    /**
     * Runs on the scan thread and takes mConnectedDevices and then mCallbackList, in that order,
     * across the lookup, insert and notify.
     */
    private void onLeScanResult(BluetoothDevice rawDev) {
        synchronized (mConnectedDevices) {
            new StringBuilder("onLeScanResult> device name: ").append(rawDev.getName()).append(" @ ")
                    .append(rawDev.getAddress());
            // Convert the rawDevice to a device object for (our own internal) consumption.
            if (findDevice(rawDev) == null) { // Discover a device that we weren't yet connected to.
                // Nameless devices are not recorded, so one that later advertises a name is still
                // added then.
                if (TextUtils.isEmpty(rawDev.getName())) {
                    // Not interested in devices that has no name.
                } else {
                    BleDev newDev = addDevice(rawDev);
                    // Notify the listener that we discover some new devices
                    synchronized (mCallbackList) {
                        for (IDevManagerListener listener : mCallbackList.keySet()) {
                            WatchFilter watchFilter = mCallbackList.get(listener);
                            // Both sides are upper case: the device's upper-case name against the
                            // listener's upper-cased prefixes.
                            if (isWatchedDevice(newDev.getUpCaseName(), watchFilter.watchedNames)) {
                                notifyDeviceAdded(listener, newDev);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * STATE_ON starts a new ten-second scan and tells all listeners; STATE_OFF clears known
     * devices so they are reported again later; the transitional states do nothing.
     */
    @Keep
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // equalsIgnoreCase on the constant returns false for a null action, so such intents
            // are ignored.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
                final Bundle extras = intent.getExtras();
                switch (extras.getInt(BluetoothAdapter.EXTRA_STATE)) {
                    case BluetoothAdapter.STATE_ON:
                        startDeviceDiscovery();
                        notifyBluetoothStateChange(true);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        removeAllDevices();
                        notifyBluetoothStateChange(false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    default:
                        new StringBuilder("BTStateReceiver:onReceive> ")
                                .append(extras.getInt(BluetoothAdapter.EXTRA_STATE));
                        break;
                }
            }
        }
    };

    /**
     * Handler method which will check if the given device name matches any of the name defined in
     * the watched list.
     */
    private boolean isWatchedDevice(final String deviceName, final String[] watchedDeviceNames) {
        // A null or empty filter matches everything. Otherwise a prefix test: "SENSOR-01" passes
        // {"TAG", "SENS"} on the second entry and fails {"TAG"}. startsWith is case-sensitive, and
        // an empty prefix matches any name.
        if (watchedDeviceNames == null || watchedDeviceNames.length == 0) {
            return true;
        }
        new StringBuilder("isWatchedDevice> deviceName: ").append(deviceName)
                .append(", watchedDeviceNames: ").append(Arrays.toString(watchedDeviceNames));
        for (String watchedDeviceName : watchedDeviceNames) {
            if (deviceName.startsWith(watchedDeviceName)) {
                return true;
            }
        }

        return false;
    }
/*
   Callback notifiers
 */

    private void notifyBluetoothStateChange(final boolean state) {
        // keySet of a ConcurrentHashMap iterates weakly consistently, so listeners registered or
        // removed during the loop cause no ConcurrentModificationException.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners run on the main thread without this lock: one that enumerates again
                // takes mConnectedDevices, which a scan result holds while it waits for this lock.
                for (final IDevManagerListener listener : mCallbackList.keySet()) {
                    listener.onTransportStateChanged(state);
                }
            }
        });
    }

    private void notifyDeviceAdded(final IDevManagerListener listener, final BleDev device) {
        // Each notifier posts one call, so callbacks for a listener run on the main thread in the
        // order they were posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceAdded(device);
            }
        });

    }

    private void notifyDeviceRemoved(final IDevManagerListener listener, final BleDev device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceRemoved(device);
            }
        });
    }

    private void notifyEnumDeviceStarted(final IDevManagerListener listener, final boolean success) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnumDeviceStarted(success);
            }
        });
    }
}
