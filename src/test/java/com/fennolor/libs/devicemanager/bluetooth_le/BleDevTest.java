package com.fennolor.libs.devicemanager.bluetooth_le;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fennolor.libs.devicemanager.Events;
import com.fennolor.libs.devicemanager.base.IDevManagerListener;
import com.fennolor.libs.devicemanager.base.IDevice;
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
import static org.robolectric.Shadows.shadowOf;

/** BLE: BleDevManager's scan and BleDev's GATT link carrying a CT session to the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class BleDevTest {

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
        manager.registerClient(this);
    }

    /** A scan with a name prefix reports the named devices that match it, each once. */
    @Test
    public void scanReportsDevicesWhoseNameHasThePrefix() {
        IDevManagerListener listener = events.listener(IDevManagerListener.class);
        manager.registerListener(this, listener);
        manager.enumDevices(this, new String[]{"ct"}, listener);
        assertEquals(true, events.await("onEnumDeviceStarted")[0]);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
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
     * the CT handshake and a query then run over writes and notifications; a lost link ends the session.
     */
    @Test
    public void gattLinkCarriesCtSession() {
        CtDeviceStandIn device = new CtDeviceStandIn(64);
        BluetoothDevice peer = adapter.getRemoteDevice("00:00:00:00:00:01");
        shadowOf(peer).setName("CT Speaker");
        shadowOf(peer).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.setGattCallback(device.gattPeer(shadow.getGattCallback()));
            shadow.addDiscoverableService(device.gattService(185));
        });
        IDevice link = manager.getDevice(this, "00:00:00:00:00:01");
        CtDevice ct = CtDevice.create(link, app);
        ct.registerListener(events.listener(CtDevice.CtDeviceListener.class));
        ct.connect();
        BluetoothGatt gatt = shadowOf(peer).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection("00:00:00:00:00:01");

        assertEquals(true, events.await("onConnectStatus")[0]);
        assertEquals(185, link.getMtuSize());
        assertEquals(64, ct.getMaxPayloadSize());
        ct.queryDeviceInfo();
        assertArrayEquals(new Object[]{CtDevice.Model.CREATIVE_IROAR, CtDevice.Vendor.CREATIVE, 2, 1},
                events.await("onDeviceInfo"));

        shadowOf(gatt).notifyDisconnection("00:00:00:00:00:01");
        assertEquals(false, events.await("onConnectStatus")[0]);
        assertFalse(ct.isConnected());
    }

    private ScanResult result(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -50, 0);
    }
}
