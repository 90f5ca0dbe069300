package com.fennolor.libs.devicemanager.wifi.ls9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.wifi.ls9.base.impl.WiFiDevListenerImpl;
import com.fennolor.libs.devicemanager.wifi.ls9.base.impl.WiFiDevMgrListenerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.WiFiSpeakerStandIn;

/**
 * The library's WiFi speaker jobs, from WiFiDevManager's and WiFiDev's public calls, against stand-in speakers on
 * 127.0.0.N. Discovery runs on the loopback interface, on a group port of its own.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WiFiDevManagerTest {

    private static final Random RANDOM = new Random();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<WiFiSpeakerStandIn> speakers = new ArrayList<>();
    private final Object client = new Object();
    private final Listener listener = new Listener();
    private final Events events = new Events();
    private WiFiDevManager manager;
    private HttpServer http;

    static final class Listener extends WiFiDevMgrListenerImpl {
        final List<IDevice> added = new CopyOnWriteArrayList<>();
        final List<IDevice> removed = new CopyOnWriteArrayList<>();
        final List<Boolean> enumStarted = new CopyOnWriteArrayList<>();

        @Override
        public void onDeviceAdded(IDevice device) {
            added.add(device);
        }

        @Override
        public void onDeviceRemoved(IDevice device) {
            removed.add(device);
        }

        @Override
        public void onEnumDeviceStarted(boolean started) {
            enumStarted.add(started);
        }
    }

    @Before
    public void setUp() throws IOException {
        System.setProperty("wifi.iface", "lo");
        System.setProperty("wifi.localip", "127.0.0.1");
        System.setProperty("lssdp.group", "239.255.0.77");
        try (DatagramSocket s = new DatagramSocket(0)) {
            System.setProperty("lssdp.port", String.valueOf(s.getLocalPort()));
        }
        manager = new WiFiDevManager(context);
    }

    @After
    public void tearDown() {
        if (manager.isInitialized()) manager.unRegisterClient(client, 0);
        for (WiFiSpeakerStandIn s : speakers) s.stop();
        if (http != null) http.stop(0);
    }

    /** What a speaker reports to its WiFiDevListener, as "what:value" lines. */
    static final class Events extends WiFiDevListenerImpl {
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override public void onPlayStateUpdate(WiFiDev.PlayStateType s) { seen.add("state:" + s); }
        @Override public void onCurrentSourceUpdate(WiFiDev.SourceType s) { seen.add("source:" + s); }
        @Override public void onCurrentTimeUpdate(int ms) { seen.add("time:" + ms); }
        @Override public void onPlayViewUIUpdate(WiFiDev.PlayViewUI ui) { seen.add("ui:" + ui.playURL + " repeat:" + ui.repeatMode); }
        @Override public void onVolumeUpdate(int v) { seen.add("volume:" + v); }
        @Override public void onFriendlyNameUpdate(String n) { seen.add("name:" + n); }
        @Override public void onModelUpdate(String m) { seen.add("model:" + m); }
        @Override public void onDefaultSceneNameUpdate(String n) { seen.add("defaultScene:" + n); }
        @Override public void onSceneNameUpdate(String n) { seen.add("scene:" + n); }
        @Override public void onSetWiFiNetworkResult(boolean ok) { seen.add("wifiNetwork:" + ok); }
    }

    private boolean sees(String event) throws InterruptedException {
        return runUntil(() -> events.seen.contains(event), 10);
    }

    /** Serves the sample tracks over HTTP on 127.0.0.1; returns the URL of one. */
    private String track(String file) throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
            http.createContext("/", x -> {
                byte[] b = Files.readAllBytes(Paths.get("stubs/sample", x.getRequestURI().getPath()));
                x.sendResponseHeaders(200, b.length);
                try (OutputStream out = x.getResponseBody()) {
                    out.write(b);
                }
            });
            http.start();
        }
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + file;
    }

    /** Starts a stand-in speaker on a free 127.0.0.N; returns its address. */
    private String speaker(String model, String name) throws IOException {
        for (int tries = 0; ; tries++) {
            String address = "127.0.0." + (10 + RANDOM.nextInt(240));
            WiFiSpeakerStandIn s = new WiFiSpeakerStandIn(address, model, name, 20000 + RANDOM.nextInt(20000));
            try {
                s.start();
                speakers.add(s);
                return address;
            } catch (IOException taken) {
                if (tries > 20) throw taken;
            }
        }
    }

    private void wifiConnected(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean runUntil(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Registers the client and the listener, joins WiFi and enumerates with the filter until n devices came. */
    private List<IDevice> enumerate(String[] filter, int n) throws InterruptedException {
        manager.registerClient(client);
        manager.registerListener(client, listener);
        wifiConnected(true);
        manager.enumDevices(client, filter, listener);
        assertTrue(runUntil(() -> listener.added.size() >= n && !listener.enumStarted.isEmpty(), 20));
        return listener.added;
    }

    private WiFiDev oneSpeaker() throws Exception {
        speaker("X-Fi_Sonic_Carrier", "Kitchen");
        WiFiDev dev = (WiFiDev) enumerate(new String[]{"X-Fi_Sonic_Carrier"}, 1).get(0);
        dev.registerListener(events);
        return dev;
    }

    @Test
    public void registerAndUnregisterClient() throws Exception {
        manager.registerClient(client);
        assertTrue(manager.isInitialized());
        manager.registerListener(client, listener);
        wifiConnected(true);
        assertTrue(manager.isTransportEnabled(client));
        manager.unRegisterListener(client, listener);
        manager.unRegisterClient(client, 0);
        assertFalse(manager.isInitialized());
    }

    @Test
    public void enumDevicesReportsOnlyWatchedNames() throws Exception {
        String kitchen = speaker("X-Fi_Sonic_Carrier", "Kitchen");
        speaker("Other_Speaker", "Hall");
        List<IDevice> found = enumerate(new String[]{"x-fi_sonic"}, 1);
        Thread.sleep(4000); // the other speaker is found too (a NOTIFY every 3 s) but not reported
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        WiFiDev dev = (WiFiDev) found.get(0);
        assertEquals(kitchen, dev.getAddress());
        assertEquals("X-FI_SONIC_CARRIER", dev.getUpCaseName());
        assertEquals("Kitchen", dev.getFriendlyName());
        assertEquals(dev, manager.getDevice(client, kitchen));
    }

    @Test
    public void playControls() throws Exception {
        WiFiDev dev = oneSpeaker();
        String url = track("blue-hour.wav");
        dev.playUrl(url);
        assertTrue(sees("state:PLAYING"));
        assertTrue(sees("source:DIRECT_URL"));
        assertTrue(sees("ui:" + url + " repeat:OFF"));
        dev.setPlayControl(WiFiDev.PlayControlKey.PAUSE);
        assertTrue(sees("state:PAUSED"));
        dev.seek(1500);
        assertTrue(sees("time:1500"));
        dev.setRepeatMode(WiFiDev.RepeatMode.ALL);
        assertTrue(sees("ui:" + url + " repeat:ALL"));
        dev.setPlayControl(WiFiDev.PlayControlKey.STOP);
        assertTrue(sees("state:STOPPED"));
    }

    @Test
    public void urlPlaylistPlaysOnAndClears() throws Exception {
        WiFiDev dev = oneSpeaker();
        String first = track("blue-hour.wav"), second = track("city-rain.wav");
        dev.playUrls(0, new String[]{first});
        dev.appendToCurrentPlaylist(second);
        assertTrue(sees("ui:" + first + " repeat:OFF"));
        assertTrue(runUntil(() -> events.seen.contains("ui:" + second + " repeat:OFF"), 15)); // after the first ends
        events.seen.clear();
        dev.clearUrlPlaylist();
        assertTrue(sees("state:STOPPED"));
    }

    @Test
    public void volume() throws Exception {
        WiFiDev dev = oneSpeaker();
        dev.setVolume(30);
        assertTrue(sees("volume:30"));
        events.seen.clear();
        dev.queryVolume();
        assertTrue(sees("volume:30"));
    }

    @Test
    public void friendlyNameGetAndSet() throws Exception {
        WiFiDev dev = oneSpeaker();
        assertEquals("Kitchen", dev.getFriendlyName());
        assertTrue(sees("name:Kitchen")); // the query's answer
        dev.setFriendlyName("  K\u00fcche  ");
        assertTrue(sees("name:K\u00fcche")); // committed on the speaker's answer
        assertEquals("K\u00fcche", dev.getFriendlyName());
        assertTrue(sees("name:K\u00fcche"));
    }

    @Test
    public void nvPropertiesAndSceneName() throws Exception {
        WiFiDev dev = oneSpeaker();
        dev.queryModel();
        assertTrue(sees("model:X-Fi_Sonic_Carrier"));
        dev.setDefaultSceneName(" Evening ");
        dev.queryDefaultSceneName();
        assertTrue(sees("defaultScene:Evening"));
        assertNull(dev.getSceneName()); // none yet: asked
        dev.setSceneName("Party");
        assertTrue(sees("scene:Party"));
        assertEquals("Party", dev.getSceneName());
    }

    @Test
    public void groupsMasterSlaveAndFree() throws Exception {
        speaker("X-Fi_Sonic_Carrier", "Kitchen");
        speaker("X-Fi_Sonic_Carrier", "Hall");
        List<IDevice> found = enumerate(new String[]{"X-Fi"}, 2);
        WiFiDev master = (WiFiDev) found.get(0), slave = (WiFiDev) found.get(1);
        manager.setDeviceAsMaster(client, master);
        assertTrue(runUntil(master::isMaster, 10));
        assertEquals(List.of(master), manager.getAllMasterDevices(client));
        manager.setDeviceAsSlave(client, master, slave);
        assertTrue(runUntil(slave::isSlave, 10));
        assertEquals(master.getConcurrentSSID(), slave.getConcurrentSSID());
        assertEquals(List.of(slave), manager.getAllSlavesForMaster(client, master));
        manager.setDeviceAsFree(client, master);
        assertTrue(runUntil(() -> master.isFree() && slave.isFree(), 10));
        assertTrue(manager.getAllMasterDevices(client).isEmpty());
    }
}
