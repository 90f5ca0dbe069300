package com.fennolor.libs.devicemanager.bluetooth_le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.IDeviceListener;
import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.base.impl.BaseDevice;
import com.fennolor.libs.devicemanager.logging.DeviceLog;

import io.netty.util.internal.ConcurrentSet;

import java.util.Iterator;
import java.util.List;

/**
 * BLE implementation of a device: connects over GATT, finds the transfer service, negotiates the
 * MTU from a value the device reports, and only then reports itself connected to listeners.
 */
@Keep
public class BleDev extends BaseDevice {

    private final static String TAG = "BleDev";
    private static final boolean DBG = LibraryConfig.BLE_MANAGER;

    /**
     * Debug aid only. When true, all services gotten from discovery are enumerated
     */
    private final static boolean DEBUG_ENUM_ALL_SERVICES = false;

    /**
     * If this is true, will negotiate for the maximum MTU size that this device supports
     */
    private final static boolean ENABLE_REQUEST_MTU_SIZE = true;

    /**
     * If this is true, a high connection priority is requested after service discovery
     */
    private final static boolean REQUEST_HIGH_CONNECTION_PRIORITY = true;

    public static final int DEFAULT_MTU_SIZE = 19;

    private static final int MAX_LISTENER = 20;

    private enum ConnectionState {
        STATE_DISCONNECTED,
        STATE_DISCONNECTING,
        STATE_CONNECTING,
        STATE_CONNECTED
    }

    private final Context mAppContext;

    private final Handler mHandler;
    private final BluetoothDevice mDevice;

    private BluetoothGatt mGatt;
    private final BleDevManager mDevManager;

    private BluetoothGattCharacteristic mCharTransfer;
    private BluetoothGattCharacteristic mCharMtuSize;

    private ConnectionState mState = ConnectionState.STATE_DISCONNECTED;
    private int mMtuSize = DEFAULT_MTU_SIZE;

    private final ConcurrentSet<IDeviceListener> mListeners = new ConcurrentSet<>();

    BleDev(Context appContext,
           String address, String upCaseName, String friendlyName,
           Handler handler,
           BluetoothDevice device,
           BleDevManager devManager) {
        super(address, upCaseName, friendlyName);

        mDevice = device;
        mDevManager = devManager;
        mHandler = handler;
        mAppContext = appContext;
    }

    @Override
    public boolean isSingleConnection() {
        return false;
    }

    @Override
    public synchronized void connect() {
        // A call while a connection attempt is pending is ignored; any other state starts a new
        // attempt.
        if (getState() != ConnectionState.STATE_CONNECTING) {

            // stop device discovery before connecting
            mDevManager.stopDeviceDiscovery();

            setState(ConnectionState.STATE_CONNECTING);

            // a GATT client still held from a connection that is up is released first
            if (mGatt != null)
                mGatt.close();
            // autoConnect is false, so this is a direct connection attempt. Connected state is
            // reached later, in the callbacks.
            mGatt = mDevice.connectGatt(mAppContext, false, mGattCallback);
        }
    }

    @Override
    public synchronized void disconnect() {
        // Clearing the characteristics and MTU happens in setState, so it runs even when no GATT
        // client exists. The client is held in a local, because the host may report the disconnect
        // from inside BluetoothGatt.disconnect(), and that callback's setState drops mGatt.
        final BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            mGatt = null;
        }

        // Entering DISCONNECTING posts no listener notification; only CONNECTED and DISCONNECTED do.
        setState(ConnectionState.STATE_DISCONNECTING);
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public int getMtuSize() {
        return mMtuSize;
    }

    @Override
    public boolean isConnected() {
        return (getState() == ConnectionState.STATE_CONNECTED);
    }

    @Override
    public void registerListener(IDeviceListener listener) {

        // The check runs before the duplicate test, so up to 20 listeners can be held. Any further
        // call throws, even for an already registered listener.
        if (mListeners.size() >= MAX_LISTENER) {
            throw new IllegalStateException("too many listeners! are you freeing unused listeners?");
        }

        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void unRegisterListener(IDeviceListener listener) {

        // Removing a listener that was never added, or was already removed, throws rather than
        // being a no-op.
        if (!mListeners.contains(listener)) {
            throw new IllegalStateException("call registerListener first!");
        }

        mListeners.remove(listener);
    }

    @Override
    public synchronized boolean writeData(byte[] data) {

        if (isConnected()) {

            return writeCharacteristic(mGatt, mCharTransfer, data);
        }

        return false;
    }

    @Override
    public synchronized boolean writeData(byte[] data, int offset, int length) {

        boolean success = false;

        if (isConnected()) {

            // Sends a copy of the slice, e.g. offset 2 and length 3 on a 10-byte array sends bytes
            // 2..4. A range outside the array throws from arraycopy.
            byte [] actualData = new byte[length];

            System.arraycopy(data, offset, actualData, 0, length);

            success = writeCharacteristic(mGatt, mCharTransfer, actualData);
        }

        return success;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only notifications from the transfer characteristic are forwarded; anything else, or
            // anything arriving before discovery, is dropped.
            if (mCharTransfer == null) {
                return;
            }

            if (!characteristic.getUuid().equals(mCharTransfer.getUuid())) {
                return;
            }

            final byte [] data;
            try {
                data = characteristic.getValue();
            }
            catch(NullPointerException ex) {
                ex.printStackTrace();
                return;
            }

            notifyReadData(data, data.length);
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                DeviceLog.logErrorIf(DBG, TAG, "onCharacteristicRead> failed with status: " + GattNames.gattStatusToString(status));
                // Only the MTU characteristic is read. A failed read completes the connection
                // with the default MTU, as a failed MTU request does.
                if (getState() == ConnectionState.STATE_CONNECTING) {
                    setState(ConnectionState.STATE_CONNECTED);
                }
                return;
            }

            if (mCharMtuSize != null && characteristic.getUuid().equals(mCharMtuSize.getUuid())) {
                // After the connection is up, a later read of this characteristic must not restart
                // MTU negotiation.
                if (getState() == ConnectionState.STATE_CONNECTED) {

                    // already connected; no mtu negotiation needed
                    return;
                }

                boolean requested = false;

                try {
                    // The device stores its MTU as little-endian uint16 at offset 0. A value
                    // shorter than 2 bytes gives null, and unboxing it lands in the catch below.
                    final int negotiatedMtu = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                    requested = requestMtuSize(gatt, negotiatedMtu);
                    // On success, onMtuChanged finishes the connection instead of this method.
                    if (requested)
                        return;
                }
                catch(NullPointerException ex) {

                    ex.printStackTrace();
                }

                DeviceLog.logErrorIf(DBG, TAG, "onServicesDiscovered> failed to request MTU size, fallback to default mtu size: " + DEFAULT_MTU_SIZE);
                // Any failure here still completes the connection, using the default MTU.
                mMtuSize = DEFAULT_MTU_SIZE;
                setState(ConnectionState.STATE_CONNECTED);
            }

        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                DeviceLog.logErrorIf(DBG, TAG, "onCharacteristicWrite> failed with status: " + GattNames.gattStatusToString(status));
                return;
            }
        }

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The state stays CONNECTING here; it becomes CONNECTED only after discovery and MTU
            // negotiation. The status argument is not checked.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // reset to the default mtu size
                mMtuSize = DEFAULT_MTU_SIZE;

                /*
                    IMPORTANT: the app needs to discover services before it can read/write from the device.
                 */
                gatt.discoverServices();

            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // the link is gone: its GATT client is released (setState drops the reference),
                // and a later connect opens a new one
                gatt.close();
                setState(ConnectionState.STATE_DISCONNECTED);
            }
        }

        @Override
        public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                DeviceLog.logErrorIf(DBG, TAG, "onDescriptorRead> failed with status: " + GattNames.gattStatusToString(status));
                return;
            }
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                DeviceLog.logErrorIf(DBG, TAG, "onDescriptorWrite> failed with status: " + GattNames.gattStatusToString(status));
                return;
            }

            // the device now notifies on the transfer characteristic; the mtu steps follow
            startMtuNegotiation(gatt);
        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            DeviceLog.logErrorIf(DBG, TAG, "onMtuChanged> mtu: " + mtu + ", status: " + GattNames.gattStatusToString(status));

            if (status != BluetoothGatt.GATT_SUCCESS) {
                DeviceLog.logErrorIf(DBG, TAG, "onMtuChanged> failed with status: " + GattNames.gattStatusToString(status));

                // A failed negotiation still completes the connection. mMtuSize keeps the default
                // set when the link came up.
                if (getState() != ConnectionState.STATE_CONNECTED) {

                    setState(ConnectionState.STATE_CONNECTED);
                }
            }
            else {
                mMtuSize = mtu;

                if (getState() != ConnectionState.STATE_CONNECTED) {

                    setState(ConnectionState.STATE_CONNECTED);
                }
            }
        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                DeviceLog.logErrorIf(DBG, TAG, "onReadRemoteRssi> failed with status: " + GattNames.gattStatusToString(status));
                return;
            }
        }

        @Override
        public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                DeviceLog.logErrorIf(DBG, TAG, "onReliableWriteCompleted> failed with status: " + GattNames.gattStatusToString(status));
                return;
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                DeviceLog.logErrorIf(DBG, TAG, "onServicesDiscovered> failed with status: " + GattNames.gattStatusToString(status));

                gatt.disconnect();
            }
            else {

                if (DEBUG_ENUM_ALL_SERVICES)
                    enumAllServices(gatt);

                // Each required piece is looked up in turn: the service, the write characteristic,
                // then the MTU characteristic. Any missing piece drops the link.
                BluetoothGattService gTransfer = gatt.getService(GattNames.ctGenericTransferUuid);
                if (gTransfer == null) {

                    gatt.disconnect();
                } else {

                    mCharTransfer = gTransfer.getCharacteristic(GattNames.ctWriteTransferUuid);
                    if (mCharTransfer == null) {

                        gatt.disconnect();

                    } else {

                        // enable notifications for transfer characteristic
                        gatt.setCharacteristicNotification(mCharTransfer, true);

                        mCharMtuSize = gTransfer.getCharacteristic(GattNames.ctMtuSizeUuid);
                        if (mCharMtuSize == null) {

                            gatt.disconnect();

                        } else {

                            // the device notifies only once the client configuration descriptor is written;
                            // one GATT operation at a time, so the mtu steps wait for onDescriptorWrite
                            BluetoothGattDescriptor cccd = mCharTransfer.getDescriptor(GattNames.clientCharacteristicConfigUuid);
                            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(cccd);
                        }
                    }
                }
            }
        }
    };

    private void startMtuNegotiation(BluetoothGatt gatt) {
        // reads the mtu characteristic; its value is requested as mtu size in onCharacteristicRead
        if (ENABLE_REQUEST_MTU_SIZE) {

            // Its result is ignored, and the MTU read goes ahead either way.
            requestConnectionPriority(gatt);

            // Its value is handled in onCharacteristicRead, which requests
            // that size as the MTU. A read that cannot be queued completes the connection with
            // the default MTU.
            if (!readCharacteristic(gatt, mCharMtuSize))
                setState(ConnectionState.STATE_CONNECTED);

        } else {
            setState(ConnectionState.STATE_CONNECTED);
        }
    }

    private void enumAllServices(BluetoothGatt gatt) {

        // walks all discovered services and their characteristics
        List<BluetoothGattService> services = gatt.getServices();

        for(BluetoothGattService service : services) {

            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

            for(BluetoothGattCharacteristic characteristic : characteristics) {
            }
        }
    }

    /**
     * Synchronized because GATT callbacks and public calls reach the state from different threads.
     */
    private synchronized ConnectionState getState() {
        return mState;
    }

    private synchronized void setState(ConnectionState newState) {
        mState = newState;

        // Entering CONNECTED notifies listeners with true, and entering DISCONNECTED (a lost or
        // failed link) with false. Entering DISCONNECTING, a requested disconnect, notifies nobody.
        if (ConnectionState.STATE_CONNECTED == mState) {

            notifyConnectStatus(true);
        }
        else if (ConnectionState.STATE_DISCONNECTING == mState ||
                 ConnectionState.STATE_DISCONNECTED == mState) {
            if (ConnectionState.STATE_DISCONNECTED == mState)
                notifyConnectStatus(false);

            // Per-connection data is dropped so a later connection cannot reuse the GATT client or
            // characteristics from an earlier GATT session.
            mGatt = null;
            mCharTransfer = null;
            mCharMtuSize = null;

            mMtuSize = DEFAULT_MTU_SIZE;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean requestMtuSize(BluetoothGatt gatt, int maxMtuSize) {

        // requestMtu exists only from Lollipop. Below that this returns false and the caller falls
        // back to the default MTU.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (gatt.requestMtu(maxMtuSize)) {

                return true;
            }
            else {
                DeviceLog.logErrorIf(DBG, TAG, "requestMtuSize> failed to request MTU size!");
            }

        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean requestConnectionPriority(BluetoothGatt gatt) {

        if (!REQUEST_HIGH_CONNECTION_PRIORITY) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Returns whether the request was accepted, not whether the priority took effect.
            if (gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {

                return true;
            }
            else {
                DeviceLog.logErrorIf(DBG, TAG, "requestConnectionPriority> failed to request high connection priority!");
            }
        }

        return false;
    }

    private boolean readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {

            // Fails loudly rather than reading before discovery has set the characteristic.
            throw new IllegalStateException("read characteristic not initialized!");

        }
        else {

            return gatt.readCharacteristic(characteristic);

        }
    }

    private boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte [] data) {
        boolean writeok = false;

        if (characteristic == null) {

            throw new IllegalStateException("write characteristic not initialized!");

        }
        else {

            if (characteristic.setValue(data)) {
                // Default write type means the write waits for a response from the device.
                // onCharacteristicWrite only logs failures.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                // True means the write was queued, not that it was delivered.
                if (gatt.writeCharacteristic(characteristic)) {
                    writeok = true;
                }
            }

        }

        return writeok;
    }

    private void notifyConnectStatus(final boolean isConnected) {
        // Listeners are called on the handler's thread, never on the GATT callback thread. The
        // concurrent set allows registering or unregistering during iteration.
        mHandler.post(new Runnable() {
            public void run() {

                Iterator<IDeviceListener> iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onConnectStatus(isConnected);
                }
            }
        });
    }

    private void notifyReadData(final byte[] data, final int length) {
        // The byte array is handed to every listener as is.
        mHandler.post(new Runnable() {
            public void run() {

                Iterator<IDeviceListener> iterator = mListeners.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onReadData(data, length);
                }
            }
        });
    }
}
