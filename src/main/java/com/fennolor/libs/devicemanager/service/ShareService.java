/*
 * A bound Android service that lets clients share device objects through a binder. A client
 * registers an IShareDevice, which is stored in a concurrent map under a key made of a device type
 * name and an address. Another client calls openSession with the same type code and address to get
 * that object back. The map lives only as long as the service instance and is cleared both when
 * the service is created and when it is destroyed.
 */
package com.fennolor.libs.devicemanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.fennolor.libs.devicemanager.IShareDevice;
import com.fennolor.libs.devicemanager.IShareService;
import com.fennolor.libs.devicemanager.base.LibraryConfig;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ShareService extends Service {
    private static final boolean DEBUG = LibraryConfig.COMMON;
    /**
     * Keys look like "BLE_addr" as built by shareKey. A ConcurrentHashMap is used because binder
     * calls can arrive on several binder threads at once.
     */
    private final ConcurrentHashMap<String, IShareDevice> sharedDevices = new ConcurrentHashMap<>();

    private final IShareService.Stub binder = new IShareService.Stub() {

        // Type code 2 with address "X" gives "BLE_X". Any code not in DeviceType, such as 7, falls
        // back to "UNDEFINED_X", so unknown codes with the same address share one key.
        // Locale.ENGLISH keeps the formatting independent of the device locale.
        private static String shareKey(int deviceType, String address) {
            return String.format(Locale.ENGLISH, "%s_%s", DeviceType.fromCode(deviceType), address);
        }

        @Override
        public IShareDevice openSession(int deviceType, String address) {
            // Returns null when nothing is registered under this key, because
            // ConcurrentHashMap.get does so.
            final String shareKey = shareKey(deviceType, address);
            return sharedDevices.get(shareKey);
        }

        @Override
        public final void registerListener(IShareDevice device) throws RemoteException {
            // The key uses the device's getStatus() value as the type code. A later registration
            // that produces the same key replaces the earlier device.
            final String key = shareKey(device.getStatus(), device.getDeviceAddress());
            sharedDevices.put(key, device);
            return;
        }

        @Override
        public final void unregisterListener(IShareDevice device) throws RemoteException {
            // Builds the key the same way as registerListener, so getStatus() must return the same
            // code as at registration for the entry to be found and removed.
            final String shareKey = shareKey(device.getStatus(), device.getDeviceAddress());
            sharedDevices.remove(shareKey);
        }
    };

    public enum DeviceType {
        UNDEFINED(0),
        BLUETOOTH(1),
        BLE(2),
        WIFI(3);

        public final int code;

        DeviceType(int code) {
            this.code = code;
        }

        /**
         * Scans the four constants in order and returns UNDEFINED for any unmatched code instead
         * of throwing.
         */
        static DeviceType fromCode(int code) {
            for (DeviceType type : DeviceType.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return UNDEFINED;
        }
    }

    private static final String TAG = "ShareService";

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind> ");
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate> ");
        sharedDevices.clear();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy> ");
        sharedDevices.clear();
    }
}
