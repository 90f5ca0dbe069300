/*
 * Tests BleDevManager scanning and BleDev's GATT link under Robolectric. setUp enables the LE
 * feature and the adapter and registers the test as the manager's client. The tests drive the
 * scanner's ScanCallback and the GATT shadows by hand, and read the results through the Events
 * recorder. For CT sessions, a connection interceptor wraps the GATT callback with
 * CtDeviceStandIn.gattPeer and offers its service. The MTU tests use connectTo, which offers a
 * service without wrapping the callback, so the test answers GATT calls itself.
 */
package com.fennolor.libs.devicemanager.bluetooth_le;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fennolor.libs.devicemanager.Events;
import com.fennolor.libs.devicemanager.base.IDevManagerListener;
import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.base.IDeviceListener;
import com.fennolor.libs.devicemanager.ctcomm.CtDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standin.CtDeviceStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BLE: BleDevManager's scan and BleDev's GATT link carrying a CT session to the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class BleDevTest {

    /**
     * Records listener calls from the manager, from CtDevice and from BleDev.
     */
    private final Events events = new Events();
    private Application app;
    private BluetoothAdapter adapter;
    private BleDevManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        manager = new BleDevManager(app);
        // Registering a client starts the manager, which the later calls need.
        manager.registerClient(this);
    }

    /** A scan with a name prefix reports the named devices that match it, each once. */
    @Test
    public void scanReportsDevicesWhoseNameHasThePrefix() {
        IDevManagerListener listener = events.listener(IDevManagerListener.class);
        manager.registerListener(this, listener);
        manager.enumDevices(this, new String[]{"ct"}, listener);
        assertEquals(true, events.await("onEnumDeviceStarted")[0]);
        // This is the callback the manager registered with the shadow LE scanner when enumeration
        // started. Calling it directly delivers scan results.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Four results are delivered: a match, a non-matching name, a device with no name, and the
        // first device again. Exactly one onDeviceAdded is expected.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:01", "CT Speaker"));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:02", "Headphones"));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:03", null));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:01", "CT Speaker"));
        IDevice found = (IDevice) events.await("onDeviceAdded")[0];
        assertEquals("00:00:00:00:00:01", found.getAddress());
        assertEquals("CT SPEAKER", found.getUpCaseName());
        assertFalse(events.has("onDeviceAdded"));
    }

    /**
     * connect: GATT connect, service discovery, notifications enabled in the descriptor, MTU read and negotiated;
     * the CT handshake and a query then run over writes and notifications; a lost link ends the session, and so
     * does the app's disconnect.
     */
    @Test
    public void gattLinkCarriesCtSession() {
        // The 64 given here is the max payload size that the test asserts later.
        CtDeviceStandIn device = new CtDeviceStandIn(64);
        BluetoothDevice peer = adapter.getRemoteDevice("00:00:00:00:00:01");
        shadowOf(peer).setName("CT Speaker");
        // The interceptor runs when connect creates a GATT client for the peer. It wraps the
        // manager's callback with gattPeer so that writes get answered, and offers a service whose
        // MTU value, 185, getMtuSize reports later.
        shadowOf(peer).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.setGattCallback(device.gattPeer(shadow.getGattCallback()));
            shadow.addDiscoverableService(device.gattService(185));
        });
        IDevice link = manager.getDevice(this, "00:00:00:00:00:01");
        CtDevice ct = CtDevice.create(link, app);
        ct.registerListener(events.listener(CtDevice.CtDeviceListener.class));
        ct.connect();
        // connect created the first GATT client for the peer.
        BluetoothGatt gatt = shadowOf(peer).getBluetoothGatts().get(0);
        // Reporting the connection starts the chain of service discovery, descriptor write and MTU
        // read.
        shadowOf(gatt).notifyConnection("00:00:00:00:00:01");

        assertEquals(true, events.await("onConnectStatus")[0]);
        assertEquals(185, link.getMtuSize());
        assertEquals(64, ct.getMaxPayloadSize());
        ct.queryDeviceInfo();
        // onDeviceInfo's four arguments: the model, the vendor and two numbers, as reported by the
        // device.
        assertArrayEquals(new Object[]{CtDevice.Model.CREATIVE_IROAR, CtDevice.Vendor.CREATIVE, 2, 1},
                events.await("onDeviceInfo"));

        // A link lost after the session is set up is reported as onConnectStatus(false), and the
        // GATT client is closed.
        shadowOf(gatt).notifyDisconnection("00:00:00:00:00:01");
        assertEquals(false, events.await("onConnectStatus")[0]);
        assertFalse(ct.isConnected());
        assertTrue(shadowOf(gatt).isClosed());

        // A session the app ends closes its GATT client as well.
        ct.connect();
        // Each connect creates a new GATT client, so the second session uses index 1.
        gatt = shadowOf(peer).getBluetoothGatts().get(1);
        shadowOf(gatt).notifyConnection("00:00:00:00:00:01");
        assertEquals(true, events.await("onConnectStatus")[0]);
        ct.disconnect();
        assertFalse(ct.isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** An MTU read that the device answers with a failure, or that cannot be queued, still connects at the default MTU. */
    @Test
    public void mtuReadFailedOrNotQueuedConnectsAtDefaultMtu() {
        // The read is queued and the device answers it with a failure.
        BluetoothGattService service = new CtDeviceStandIn(64).gattService(185);
        // The MTU characteristic's value is cleared for the read that fails.
        BluetoothGattCharacteristic mtu = service.getCharacteristic(GattNames.ctMtuSizeUuid);
        mtu.setValue((byte[]) null);
        // connectTo leaves the GATT callback unwrapped, so the MTU read stays unanswered until the
        // test answers it.
        IDevice link = connectTo("00:00:00:00:00:01", service);
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice("00:00:00:00:00:01")).getBluetoothGatts().get(0);
        // The link does not report a connection while the MTU read is pending.
        assertFalse(events.has("onConnectStatus"));
        // Answers the pending read with GATT_FAILURE, which lets the connection finish at the
        // default MTU.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, mtu, BluetoothGatt.GATT_FAILURE);
        assertEquals(true, events.await("onConnectStatus")[0]);
        assertEquals(BleDev.DEFAULT_MTU_SIZE, link.getMtuSize());

        // The MTU characteristic cannot be read, so the read is not queued.
        service = new CtDeviceStandIn(64).gattService(185);
        // The characteristic is swapped for one with no properties and no permissions, so it
        // cannot be read and the read is never queued. The connection then finishes without any
        // read callback.
        service.getCharacteristics().remove(service.getCharacteristic(GattNames.ctMtuSizeUuid));
        service.addCharacteristic(new BluetoothGattCharacteristic(GattNames.ctMtuSizeUuid, 0, 0));
        link = connectTo("00:00:00:00:00:02", service);
        assertEquals(true, events.await("onConnectStatus")[0]);
        assertEquals(BleDev.DEFAULT_MTU_SIZE, link.getMtuSize());
    }

    /** A listener that enumerates again when Bluetooth comes on, while a scan result is handled on another thread. */
    @Test
    public void listenerEnumeratesOnTransportChangeWhileAScanResultArrives() throws Exception {
        // A one-element array lets the anonymous listener record that it enumerated.
        boolean[] enumerated = new boolean[1];
        // The wrapper listener passes its calls on to this recorder, so that events.await can see
        // them.
        IDevManagerListener recorder = events.listener(IDevManagerListener.class);
        IDevManagerListener listener = new IDevManagerListener() {
            @Override
            public void onTransportStateChanged(boolean enabled) {
                // Delivers a scan result on another thread and waits up to 2 s for it, all while
                // this listener call is still running.
                ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
                Thread scanning = new Thread(() -> scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        result("00:00:00:00:00:01", "CT Speaker")));
                scanning.start();
                try {
                    scanning.join(2000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // Enumerating while the scan result still waits would never return.
                if (!scanning.isAlive()) {
                    // Enumerating only after the scan thread has finished makes a blocked scan
                    // result show up as enumerated[0] staying false.
                    manager.enumDevices(BleDevTest.this, new String[]{"ct"}, this);
                    enumerated[0] = true;
                }
            }

            // The enumeration and device callbacks are passed on to the recorder;
            // onTransportStateChanged is handled here instead.
            @Override
            public void onEnumDeviceStarted(boolean success) {
                recorder.onEnumDeviceStarted(success);
            }

            @Override
            public void onDeviceAdded(IDevice device) {
                recorder.onDeviceAdded(device);
            }

            @Override
            public void onDeviceRemoved(IDevice device) {
                recorder.onDeviceRemoved(device);
            }
        };
        manager.registerListener(this, listener);
        // The STATE_ON broadcast is handled on the main looper when events.await idles it, and
        // that triggers onTransportStateChanged.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Enumeration started from within the listener callback.
        assertEquals(true, events.await("onEnumDeviceStarted")[0]);
        assertTrue(enumerated[0]);
    }

    /** Bluetooth turned off while a scan runs: stopping the scan afterwards (here at the manager's end) goes through. */
    @Test
    public void scanStopsAfterBluetoothWentOff() {
        IDevManagerListener listener = events.listener(IDevManagerListener.class);
        manager.registerListener(this, listener);
        // An empty prefix list is enough to start a scan.
        manager.enumDevices(this, new String[0], listener);
        assertEquals(true, events.await("onEnumDeviceStarted")[0]);
        // Turning off both the adapter and always-available BLE scanning makes the scan stop
        // happen with Bluetooth fully off.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        // This is the last client and the delay is 0, so the manager stops at once while the scan
        // is still running.
        manager.unRegisterClient(this, 0);
        assertFalse(manager.isInitialized());
    }

    /** Connects a BleDev to a peer offering that service and starts the GATT chain; its status goes to the events. */
    private IDevice connectTo(String address, BluetoothGattService service) {
        BluetoothDevice peer = adapter.getRemoteDevice(address);
        // The interceptor offers the given service but leaves the GATT callback unwrapped, so
        // nothing answers reads or writes on its own.
        shadowOf(peer).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        IDevice link = manager.getDevice(this, address);
        // The link's status calls go to the recorder, which is what has and await check.
        link.registerListener(events.listener(IDeviceListener.class));
        link.connect();
        // Reporting the connection on the first GATT client starts the link's chain.
        shadowOf(shadowOf(peer).getBluetoothGatts().get(0)).notifyConnection(address);
        return link;
    }

    private ScanResult result(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // A ScanResult with no scan record, an RSSI of -50 and a timestamp of 0.
        return new ScanResult(device, null, -50, 0);
    }
}
