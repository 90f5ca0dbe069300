/*
 * Tests BluetoothDevManager and BluetoothDev for Bluetooth classic under Robolectric. setUp
 * enables the classic feature and the adapter, then registers the test as the manager's client;
 * every call below passes this as the client. The first test fills the A2DP and headset profile
 * shadows and then sends ACL broadcasts, checking the devices the manager reports through the
 * Events recorder. The second test joins the shadow RFCOMM socket's streams to a CtDeviceStandIn
 * on its own thread and runs a CtDevice session across it.
 */
package com.fennolor.libs.devicemanager.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fennolor.libs.devicemanager.Events;
import com.fennolor.libs.devicemanager.base.IDevManagerListener;
import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.ctcomm.ControlInfo;
import com.fennolor.libs.devicemanager.ctcomm.CtDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import standin.CtDeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth classic: BluetoothDevManager's device list and BluetoothDev's socket link carrying a CT session. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDevTest {

    /**
     * Records the calls of every listener proxy that the tests create.
     */
    private final Events events = new Events();
    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        manager = new BluetoothDevManager(app);
        // Registering a client starts the manager, which the later calls need.
        manager.registerClient(this);
    }

    /** The list holds the devices connected on A2DP and headset whose name has the prefix; ACL events follow. */
    @Test
    public void listsConnectedDevicesByPrefixAndFollowsConnects() {
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device("00:00:00:00:00:01", "CT Speaker"), BluetoothProfile.STATE_CONNECTED);
        shadowOf(a2dp).addDevice(device("00:00:00:00:00:02", "Car kit"), BluetoothProfile.STATE_CONNECTED);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device("00:00:00:00:00:03", "ct headset"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        // The same recording listener is registered for changes and also passed to enumDevices.
        IDevManagerListener listener = events.listener(IDevManagerListener.class);
        manager.registerListener(this, listener);
        // The prefix "ct" matches "CT Speaker" and "ct headset" whatever their case, but not "Car
        // kit", so two devices are expected.
        manager.enumDevices(this, new String[]{"ct"}, listener);
        // The first argument, true, means the enumeration started.
        assertEquals(true, events.await("onEnumDeviceStarted")[0]);
        String first = ((IDevice) events.await("onDeviceAdded")[0]).getAddress();
        String second = ((IDevice) events.await("onDeviceAdded")[0]).getAddress();
        // The order in which devices are added is not fixed, so the two addresses are sorted
        // before comparing.
        assertEquals("00:00:00:00:00:01 00:00:00:00:00:03",
                first.compareTo(second) < 0 ? first + " " + second : second + " " + first);
        // No third device is reported; "Car kit" was left out.
        assertFalse(events.has("onDeviceAdded"));

        BluetoothDevice mini = device("00:00:00:00:00:04", "CT Mini");
        // An ACL connect broadcast for a device whose name matches the prefix adds it even though
        // no profile lists it. Its disconnect then removes it.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, mini));
        assertEquals("CT MINI", ((IDevice) events.await("onDeviceAdded")[0]).getUpCaseName());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, mini));
        assertEquals("00:00:00:00:00:04", ((IDevice) events.await("onDeviceRemoved")[0]).getAddress());
        // A device never seen and with no name is still had by its address.
        assertEquals("", manager.getDevice(this, "00:00:00:00:00:09").getUpCaseName());
    }

    /**
     * connect: the RFCOMM socket's streams carry the CT handshake and a query, served by the stand-in device. At the
     * protocol's least max payload the control ranges come back in two packets, which the stream may deliver in one read.
     */
    @Test
    public void socketLinkCarriesCtSession() throws Exception {
        BluetoothDevice peer = device("00:00:00:00:00:01", "CT Speaker");
        // The shadow socket exposes the sink of what is written to the peer and the feeder of what
        // the peer sends back. The code below hands both to the device object.
        ShadowBluetoothSocket socket = shadowOf(peer.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // The 16 passed here is the max payload size that the test asserts later.
        CtDeviceStandIn device = new CtDeviceStandIn(16);
        // serve blocks while the session lasts, so it runs on its own thread; an IOException just
        // ends that thread.
        Thread serving = new Thread(() -> {
            try {
                device.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
            } catch (IOException e) {
                // hung up
            }
        });
        serving.start();

        // The device is looked up by address alone and was never enumerated.
        IDevice link = manager.getDevice(this, "00:00:00:00:00:01");
        CtDevice ct = CtDevice.create(link, app);
        ct.registerListener(events.listener(CtDevice.CtDeviceListener.class));
        ct.connect();
        // onConnectStatus(true) arrives once the handshake has completed over the socket.
        assertEquals(true, events.await("onConnectStatus")[0]);
        assertEquals(16, ct.getMaxPayloadSize());
        ct.queryAudioControlInfo();
        // With a 16-byte payload the control ranges arrive in two packets; the test expects three
        // ControlInfo entries once they are reassembled.
        assertEquals(3, ((ControlInfo[]) events.await("onAudioControlInfo")[0]).length);

        ct.disconnect();
        assertFalse(ct.isConnected());
        // The device hangs up: the link's reader sees the end, the stand-in stops serving.
        socket.getInputStreamFeeder().close();
        // The interrupt and the bounded join make sure the serving thread ends; the test fails if
        // it is still alive after 5 s.
        serving.interrupt();
        serving.join(5000);
        assertFalse(serving.isAlive());
    }

    private BluetoothDevice device(String address, String name) {
        // getRemoteDevice gives the shadow device for that address, and its name is set so that
        // prefix matching has something to test.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }
}
