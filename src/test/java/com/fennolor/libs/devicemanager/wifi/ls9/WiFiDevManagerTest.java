/*
 * Drives WiFiDevManager and WiFiDev end to end under Robolectric with the main looper paused,
 * against WiFiSpeakerStandIn speakers bound to random 127.0.0.N addresses and sample tracks served
 * over a local HTTP server. setUp points the library at the loopback interface and a fresh
 * discovery port through system properties and only then builds a new manager; tearDown
 * unregisters the client, stops the speakers and the server, and restores the properties. Since
 * the looper is paused, a callback posted to it runs only when the test idles it, so every wait
 * goes through runUntil, which idles and polls until a condition holds or its time runs out. The
 * SAC tests act as the host's WiFi through the shadow WifiManager, and the last two tests feed
 * frames and discovery text straight to PacketDecoder and Helpers.
 */
package com.fennolor.libs.devicemanager.wifi.ls9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.base.IDeviceListener;
import com.fennolor.libs.devicemanager.ctcomm.ControlInfo;
import com.fennolor.libs.devicemanager.ctcomm.CtDevice;
import com.fennolor.libs.devicemanager.wifi.ls9.base.impl.WiFiDevListenerImpl;
import com.fennolor.libs.devicemanager.wifi.ls9.base.impl.WiFiDevMgrListenerImpl;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.Helpers;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.LuciDeviceInfo;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.LuciPacket;
import com.fennolor.libs.devicemanager.wifi.ls9.netty.PacketDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import standin.WiFiSpeakerStandIn;

/**
 * The library's WiFi speaker jobs, from WiFiDevManager's and WiFiDev's public calls, against stand-in speakers on
 * 127.0.0.N. Discovery runs on the loopback interface, on a group port of its own.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WiFiDevManagerTest {

    private static final Random RANDOM = new Random();

    /** The settings as they were before the test, put back after it. */
    private final Properties settings = (Properties) System.getProperties().clone();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<WiFiSpeakerStandIn> speakers = new ArrayList<>();
    /**
     * Any object serves as the client key, but every manager call in a test, including the
     * unregister in tearDown, must pass this same instance.
     */
    private final Object client = new Object();
    private final Listener listener = new Listener();
    private final Events events = new Events();
    /**
     * Built anew in each setUp after the properties are set, so whatever it reads at construction
     * sees the loopback settings.
     */
    private WiFiDevManager manager;
    /**
     * Created on the first call to track() and stopped in tearDown; null when a test serves no
     * track.
     */
    private HttpServer http;

    /**
     * The lists are copy-on-write so the test thread can read them while callbacks append to them
     * from other threads.
     */
    static final class Listener extends WiFiDevMgrListenerImpl {
        final List<IDevice> added = new CopyOnWriteArrayList<>();
        final List<IDevice> removed = new CopyOnWriteArrayList<>();
        final List<Boolean> enumStarted = new CopyOnWriteArrayList<>();
        final List<SACDev> sacAdded = new CopyOnWriteArrayList<>();

        @Override
        public void onSACDeviceAdded(SACDev dev) {
            sacAdded.add(dev);
        }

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
        // The OS picks a free UDP port and the socket closes at the end of the try, so the port is
        // free again for the library and no two runs need share a discovery port.
        try (DatagramSocket s = new DatagramSocket(0)) {
            System.setProperty("lssdp.port", String.valueOf(s.getLocalPort()));
        }
        manager = new WiFiDevManager(context);
    }

    @After
    public void tearDown() {
        // A test that already unregistered, or never registered, leaves the manager uninitialized,
        // and this guard skips the second unregister.
        if (manager.isInitialized()) manager.unRegisterClient(client, 0);
        for (WiFiSpeakerStandIn s : speakers) s.stop();
        if (http != null) http.stop(0);
        // setProperties swaps in the whole saved table, so sac.host, sac.port and a changed
        // wifi.iface are dropped as well.
        System.setProperties(settings);
    }

    /** What a speaker reports to its WiFiDevListener, as "what:value" lines. */
    static final class Events extends WiFiDevListenerImpl {
        /**
         * Tests clear this list before a query so that a match proves the query's own answer
         * rather than an earlier echo.
         */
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
        // The match is exact and the list is never trimmed, so an event seen at any earlier point
        // of the test also passes; for example "volume:30" after setVolume satisfies a later check
        // unless the list was cleared.
        return runUntil(() -> events.seen.contains(event), 10);
    }

    /** Serves the sample tracks over HTTP on 127.0.0.1; returns the URL of one. */
    private String track(String file) throws IOException {
        if (http == null) {
            // Port 0 lets the OS choose; the backlog is 4 connections, and the server lives until
            // tearDown.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
            http.createContext("/", x -> {
                // The request path is resolved under stubs/sample relative to the working
                // directory; a request for /blue-hour.wav reads stubs/sample/blue-hour.wav.
                byte[] b = Files.readAllBytes(Paths.get("stubs/sample", x.getRequestURI().getPath()));
                // The exact length is sent before the body, so the response is fixed-length rather
                // than chunked.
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
        // An IOException from start() is taken to mean the address or port is in use, and another
        // random pair is tried; the check after each failure throws on the 22nd failure (tries 0
        // to 21).
        for (int tries = 0; ; tries++) {
            String address = "127.0.0." + (10 + RANDOM.nextInt(240));
            int sacPort = 20000 + RANDOM.nextInt(20000);
            WiFiSpeakerStandIn s = new WiFiSpeakerStandIn(address, model, name, sacPort);
            try {
                s.start();
                System.setProperty("sac.host", address); // its own AP, when the library joins it
                System.setProperty("sac.port", String.valueOf(sacPort));
                // Recorded only once started, so tearDown stops just the speakers that came up.
                speakers.add(s);
                return address;
            } catch (IOException taken) {
                if (tries > 20) throw taken;
            }
        }
    }

    private static NetworkInfo wifiUp() {
        // A connected, available WiFi network of subtype 0, as the manager's connectivity receiver
        // would see it.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    private void wifiConnected() {
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiUp()));
        // In paused mode the broadcast's receivers run only when the main looper is idled, so
        // after this the manager has handled the connection.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean runUntil(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        while (System.nanoTime() < end) {
            // The looper is idled before each check so callbacks posted since the last poll have
            // run when the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // Timing out gives false rather than throwing; callers wrap the call in assertTrue.
        return false;
    }

    /** Registers the client and the listener, joins WiFi and enumerates with the filter until n devices came. */
    private List<IDevice> enumerate(String[] filter, int n) throws InterruptedException {
        // The client is registered, then the listener, then WiFi is reported up, all before
        // enumDevices starts discovery.
        manager.registerClient(client);
        manager.registerListener(client, listener);
        wifiConnected();
        manager.enumDevices(client, filter, listener);
        // Requiring a started report as well means that even with n = 0 this waits until the
        // enumeration has begun.
        assertTrue(runUntil(() -> listener.added.size() >= n && !listener.enumStarted.isEmpty(), 20));
        // The live listener list is returned, not a copy, so devices added or removed later show
        // up in it.
        return listener.added;
    }

    private WiFiDev oneSpeaker() throws Exception {
        speaker("X-Fi_Sonic_Carrier", "Kitchen");
        WiFiDev dev = (WiFiDev) enumerate(new String[]{"X-Fi_Sonic_Carrier"}, 1).get(0);
        // The events listener is attached only after enumeration, so it records just what follows.
        dev.registerListener(events);
        return dev;
    }

    @Test
    public void registerAndUnregisterClient() throws Exception {
        manager.registerClient(client);
        assertTrue(manager.isInitialized());
        manager.registerListener(client, listener);
        wifiConnected();
        assertTrue(manager.isTransportEnabled(client));
        manager.unRegisterListener(client, listener);
        manager.unRegisterClient(client, 0);
        // After the last client is unregistered the manager is no longer initialized, so tearDown
        // skips its own unregister.
        assertFalse(manager.isInitialized());
    }

    @Test
    public void enumDevicesReportsOnlyWatchedNames() throws Exception {
        String kitchen = speaker("X-Fi_Sonic_Carrier", "Kitchen");
        speaker("Other_Speaker", "Hall");
        // The filter is lower case and only a prefix of the model, so a match here needs
        // case-insensitive prefix matching.
        List<IDevice> found = enumerate(new String[]{"x-fi_sonic"}, 1);
        Thread.sleep(4000); // the other speaker is found too (a NOTIFY every 3 s) but not reported
        // Idling once more runs any add callback still queued for the Hall speaker before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        WiFiDev dev = (WiFiDev) found.get(0);
        assertEquals(kitchen, dev.getAddress());
        assertEquals("X-FI_SONIC_CARRIER", dev.getUpCaseName());
        assertEquals("Kitchen", dev.getFriendlyName());
        assertEquals(dev, manager.getDevice(client, kitchen));
        speakers.get(0).stop(); // its link drops: the speaker is gone
        assertTrue(runUntil(() -> listener.removed.contains(dev), 10));
        // Once removed, the device can no longer be looked up by its address.
        assertNull(manager.getDevice(client, kitchen));
    }

    /** With no interface to discover on, an enumeration still ends, with no device. */
    @Test
    public void enumDevicesWithoutDiscoveryEndsEmpty() throws Exception {
        System.setProperty("wifi.iface", "none0");
        assertTrue(enumerate(new String[0], 0).isEmpty());
        // Exactly one started report, true, and no second report, even though no device was found.
        assertEquals(List.of(true), listener.enumStarted);
    }

    /** A speaker whose LUCI link is refused is tried again at each notify, and no try leaves its client's thread. */
    @Test
    public void refusedLinkLeavesNoThreads() throws Exception {
        enumerate(new String[0], 0);
        // The threads alive before the notifies, so only threads started by the library's tries
        // count below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A discovery notify for a device that says it listens on port 7777, a port the test never
        // opens.
        byte[] notify = ("NOTIFY * HTTP/1.1\r\nUSN: uuid:refused\r\nPORT: 7777\r\nFN: Gone\r\nState: FREE\r\n"
                + "NetMODE: WLAN\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // Binding to a random 127.0.0.N makes the notify come from that address, so the library
        // tries to reach 7777 there.
        try (MulticastSocket s = new MulticastSocket(new InetSocketAddress("127.0.0." + (10 + RANDOM.nextInt(240)), 0))) {
            // The notify is sent out on the loopback interface, the one the library was told to
            // discover on.
            s.setNetworkInterface(NetworkInterface.getByName("lo"));
            for (int i = 0; i < 3; i++) { // nothing listens on 7777 there
                s.send(new DatagramPacket(notify, notify.length, InetAddress.getByName(System.getProperty("lssdp.group")),
                        Integer.getInteger("lssdp.port")));
                Thread.sleep(500);
            }
        }
        Thread.sleep(4000); // a client's event loop ends 2 s after it is shut down
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("nioEventLoopGroup")));
    }

    @Test
    public void playControls() throws Exception {
        WiFiDev dev = oneSpeaker();
        String url = track("blue-hour.wav");
        dev.playUrl(url);
        assertTrue(sees("state:PLAYING"));
        assertTrue(sees("source:DIRECT_URL"));
        // The play view update carries the URL and the repeat mode together, so this also proves
        // which track is playing.
        assertTrue(sees("ui:" + url + " repeat:OFF"));
        dev.setPlayControl(WiFiDev.PlayControlKey.PAUSE);
        assertTrue(sees("state:PAUSED"));
        dev.seek(1500);
        assertTrue(sees("time:1500"));
        dev.setRepeatMode(WiFiDev.RepeatMode.ALL);
        // A repeat change arrives as a new play view update, hence the full "ui:" line and not a
        // repeat event of its own.
        assertTrue(sees("ui:" + url + " repeat:ALL"));
        dev.setPlayControl(WiFiDev.PlayControlKey.STOP);
        assertTrue(sees("state:STOPPED"));
    }

    @Test
    public void urlPlaylistPlaysOnAndClears() throws Exception {
        WiFiDev dev = oneSpeaker();
        String first = track("blue-hour.wav"), second = track("city-rain.wav");
        // The playlist starts at index 0, with just the first track; the second is appended while
        // the first plays.
        dev.playUrls(0, new String[]{first});
        dev.appendToCurrentPlaylist(second);
        assertTrue(sees("ui:" + first + " repeat:OFF"));
        // The longer wait must cover the first track's playing time, since the second only shows
        // once the first ends.
        assertTrue(runUntil(() -> events.seen.contains("ui:" + second + " repeat:OFF"), 15)); // after the first ends
        // Cleared so that the STOPPED awaited next can only come from clearUrlPlaylist.
        events.seen.clear();
        dev.clearUrlPlaylist();
        assertTrue(sees("state:STOPPED"));
    }

    @Test
    public void volume() throws Exception {
        WiFiDev dev = oneSpeaker();
        dev.setVolume(30);
        assertTrue(sees("volume:30"));
        // Cleared so that the volume line below is the query's answer and not the echo of
        // setVolume.
        events.seen.clear();
        dev.queryVolume();
        assertTrue(sees("volume:30"));
    }

    @Test
    public void friendlyNameGetAndSet() throws Exception {
        WiFiDev dev = oneSpeaker();
        // Known right away from discovery, before any query is answered.
        assertEquals("Kitchen", dev.getFriendlyName());
        assertTrue(sees("name:Kitchen")); // the query's answer
        // The surrounding spaces are expected to be trimmed, and the non-ASCII u-umlaut must come
        // back unchanged.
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
        // The spaces around the name are expected to be gone in the answer to the query that
        // follows.
        dev.setDefaultSceneName(" Evening ");
        dev.queryDefaultSceneName();
        assertTrue(sees("defaultScene:Evening"));
        assertNull(dev.getSceneName()); // none yet: asked
        dev.setSceneName("Party");
        assertTrue(sees("scene:Party"));
        // After the update, the getter answers from its stored value instead of asking.
        assertEquals("Party", dev.getSceneName());
    }

    @Test
    public void groupsMasterSlaveAndFree() throws Exception {
        speaker("X-Fi_Sonic_Carrier", "Kitchen");
        speaker("X-Fi_Sonic_Carrier", "Hall");
        List<IDevice> found = enumerate(new String[]{"X-Fi"}, 2);
        // Master and slave go by discovery order, not by name; either speaker may be first.
        WiFiDev master = (WiFiDev) found.get(0), slave = (WiFiDev) found.get(1);
        manager.setDeviceAsMaster(client, master);
        assertTrue(runUntil(master::isMaster, 10));
        assertEquals(List.of(master), manager.getAllMasterDevices(client));
        manager.setDeviceAsSlave(client, master, slave);
        assertTrue(runUntil(slave::isSlave, 10));
        // A slave is expected to take on the master's concurrent SSID.
        assertEquals(master.getConcurrentSSID(), slave.getConcurrentSSID());
        assertEquals(List.of(slave), manager.getAllSlavesForMaster(client, master));
        manager.setDeviceAsFree(client, master);
        // Freeing only the master must free its slave as well.
        assertTrue(runUntil(() -> master.isFree() && slave.isFree(), 10));
        assertTrue(manager.getAllMasterDevices(client).isEmpty());
    }

    /**
     * A CT session over the speaker's tunnel (8081): handshake, device info, a level set and read back. At the
     * protocol's least max payload the control ranges come back in two frames, which the stream may deliver in one read.
     */
    @Test
    public void ctSessionOverTunnel() throws Exception {
        WiFiDev dev = oneSpeaker();
        // Set before the session connects, so the handshake reports 16 as the max payload checked
        // below.
        speakers.get(0).tunnelMaxPayload = 16;
        com.fennolor.libs.devicemanager.Events ct = new com.fennolor.libs.devicemanager.Events();
        CtDevice session = CtDevice.create(dev, context);
        session.registerListener(ct.listener(CtDevice.CtDeviceListener.class));
        session.connect();
        assertEquals(true, ct.await("onConnectStatus")[0]);
        assertEquals(16, session.getMaxPayloadSize());
        session.queryDeviceInfo();
        // await returns the callback's arguments in order; here the model, the vendor and two
        // numbers the speaker reports.
        assertArrayEquals(new Object[]{CtDevice.Model.CREATIVE_IROAR, CtDevice.Vendor.CREATIVE, 2, 1}, ct.await("onDeviceInfo"));
        session.queryAudioControlInfo();
        assertEquals(3, ((ControlInfo[]) ct.await("onAudioControlInfo")[0]).length);
        session.setAudioLevel(0, 2, 70);
        // Index 5 of the ack's arguments is its success flag.
        assertEquals(true, ct.await("onAudioLevelAck")[5]);
        session.queryAudioLevel(0, 2);
        assertEquals(70, ct.await("onAudioLevel")[3]);
        session.disconnect();
        assertFalse(session.isConnected());
        // Disconnecting the session also drops the device's own tunnel link.
        assertFalse(dev.isConnected());
    }

    /** Each read of the tunnel reaches its listeners with its own bytes, though the next read came before they ran. */
    @Test
    public void tunnelReadsKeepTheirBytes() throws Exception {
        WiFiDev dev = oneSpeaker();
        List<Boolean> status = new CopyOnWriteArrayList<>();
        List<byte[]> reads = new CopyOnWriteArrayList<>();
        dev.registerListener(new IDeviceListener() {
            @Override public void onConnectStatus(boolean connected) { status.add(connected); }
            // Only the first length bytes are copied, since the array handed in may be longer than
            // the read.
            @Override public void onReadData(byte[] data, int length) { reads.add(Arrays.copyOf(data, length)); }
        });
        dev.connect();
        assertTrue(runUntil(() -> status.contains(true), 10));
        assertTrue(dev.writeData(new byte[]{0x5A, 0x01, 0}));  // CT protocol version
        Thread.sleep(500); // answered and read; the main looper has not run
        assertTrue(dev.writeData(new byte[]{0x5A, 0x03, 0})); // CT max payload
        Thread.sleep(500);
        // The reads are queued on the paused looper; only idling it here runs their listener
        // calls, after both reads are in.
        assertTrue(runUntil(() -> reads.size() >= 2, 10));
        // If the two reads had shared a buffer, both entries would hold the second answer.
        assertArrayEquals(new byte[]{0x5A, 0x01, 2, 0, 1}, reads.get(0));
        assertArrayEquals(new byte[]{0x5A, 0x03, 2, 64, 0}, reads.get(1));
        dev.disconnect();
    }

    // ------------------------------------------------------------------ SAC

    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    /**
     * The last enabled network already acted on; compared by identity, so each enable call is
     * joined once even when it names the same network id again.
     */
    private Pair<Integer, Boolean> joined;

    private void hostOn(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set without quotes; getSSID later reports it in quotes, as the assertions on
        // "\"Home\"" expect.
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The host's WiFi: joins the network the library last enabled and tells it with STATE_CHANGE. */
    private void joinEnabledNetwork() {
        Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
        // Null while the library has enabled no network yet.
        if (last == null || last == joined) return;
        joined = last;
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.networkId != last.first) continue;
            // Configured SSIDs are stored in quotes, so the first and last characters are cut
            // before hostOn.
            hostOn(c.SSID.substring(1, c.SSID.length() - 1));
            // Only broadcast here; the caller's runUntil idles the looper that delivers it.
            context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiUp())
                    .putExtra(WifiManager.EXTRA_WIFI_INFO, wifi.getConnectionInfo()));
        }
    }

    /** On the home network, a scan finds one unconfigured speaker's AP among others. */
    private SACDev sacDevice() throws Exception {
        // Started so that sac.host and sac.port point at this speaker for the SAC steps.
        speaker("X-Fi_Sonic_Carrier", "Kitchen");
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration expects the SSID in quotes.
        home.SSID = "\"Home\"";
        // Added so getConfiguredNetworks lists it and the library has a home network to return to.
        wifi.addNetwork(home);
        hostOn("Home");
        // Two unconfigured APs, one on 2.4 GHz (2437 MHz) and one on 5 GHz (5180 MHz), and a
        // secured neighbour; only the first is expected as a SAC device.
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("X-Fi_SAC_01", "02:00:00:00:00:01", "[ESS]", -40, 2437),
                ShadowScanResult.newInstance("X-Fi_SAC_5G", "02:00:00:00:00:02", "[ESS]", -40, 5180),
                ShadowScanResult.newInstance("Neighbour", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -60, 2412)));
        manager.registerClient(client);
        manager.registerListener(client, listener);
        wifiConnected();
        // Both prefixes match X-Fi_SAC_01, and X-Fi matches X-Fi_SAC_5G too.
        assertTrue(manager.enumSACDevices(client, new String[]{"X-Fi_SAC", "X-Fi"}, listener));
        assertTrue(runUntil(() -> !listener.sacAdded.isEmpty(), 10));
        return listener.sacAdded.get(0);
    }

    @Test
    public void enumSACDevicesFindsWatched24GHzAPs() throws Exception {
        SACDev dev = sacDevice();
        assertTrue(manager.enumSACDevices(client, new String[]{"X-Fi"}, listener)); // scans again: nothing new
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.sacAdded.size()); // once, though both prefixes match
        assertEquals("X-Fi_SAC_01", dev.getFriendlyName());
        // A SAC device is looked up by its BSSID rather than an IP address.
        assertEquals(dev, manager.getDevice(client, "02:00:00:00:00:01"));
    }

    @Test
    public void querySACDeviceName() throws Exception {
        SACDev dev = sacDevice();
        List<Object> result = new CopyOnWriteArrayList<>();
        // The callback gets a success flag, the data and an extra value; only the first two are
        // recorded.
        manager.querySACDeviceWiFiDevName(client, dev, (ok, data, extra) -> { result.add(ok); result.add(data); });
        // Each poll acts as the host joining whatever network the library enabled last: first the
        // speaker's AP, then home again.
        assertTrue(runUntil(() -> { joinEnabledNetwork(); return !result.isEmpty(); }, 40));
        assertEquals(List.of(true, "Kitchen"), result);
        assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID()); // back home
    }

    static final class Configure implements WiFiDevManager.IConfigureSACListener {
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override public void onStart() { seen.add("start"); }
        @Override public void onEnd(boolean ok) { seen.add("end:" + ok); }
        /**
         * Data, when there is any, is appended after a colon, as in
         * WIFI_DEVICE_NAME_UPDATE:Kitchen.
         */
        @Override public void onStateChanged(WiFiDevManager.ConfigurationState s, Object data) { seen.add(s + (data == null ? "" : ":" + data)); }
    }

    @Test
    public void configureSACDeviceWiFi() throws Exception {
        SACDev dev = sacDevice();
        Configure c = new Configure();
        // The home SSID, its password, its capabilities and the name the speaker is to take.
        manager.configureSACDevice(client, dev, "Home", "secret", "[WPA2-PSK-CCMP][ESS]", "Lounge", c);
        assertTrue(runUntil(() -> { joinEnabledNetwork(); return c.seen.contains("end:true"); }, 40));
        // The full list must match in this exact order, with each state reported once.
        assertEquals(List.of("start", "CONNECTING_TO_SAC_AP", "PINGING_CONF_IP", "GETTING_WIFI_DEVICE_NAME",
                "WIFI_DEVICE_NAME_UPDATE:Kitchen", "POSTING_CONF_DATA", "RECONNECT_TO_HOME_AP", "end:true"), c.seen);
        assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void cancelConfigureSACDevice() throws Exception {
        SACDev dev = sacDevice();
        Configure c = new Configure();
        manager.configureSACDevice(client, dev, "Home", "secret", "[WPA2-PSK-CCMP][ESS]", "Lounge", c);
        // Run on its own thread since the cancel call is expected to wait, which the WAITING check
        // below relies on.
        Thread canceller = new Thread(() -> manager.cancelConfigureSACDevice(client));
        canceller.start();
        // the host joins networks only once the cancel is asked for
        assertTrue(runUntil(() -> {
            // Holding the joins until then keeps the configuration at its first step, so the
            // cancel lands before any data is posted.
            if (canceller.getState() == Thread.State.WAITING || !canceller.isAlive()) joinEnabledNetwork();
            return c.seen.contains("end:false");
        }, 40));
        // Waits up to 10 s for the cancel call to return.
        canceller.join(10000);
        assertFalse(c.seen.contains("POSTING_CONF_DATA"));
        assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());
    }

    // ------------------------------------------------------------------ protocol rules

    private static byte[] reply(int mid, int status, String payload) {
        byte[] p = payload.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[10 + p.length];
        f[2] = 2;
        f[3] = (byte) (mid >> 8);
        f[4] = (byte) mid;
        f[5] = (byte) status;
        f[8] = (byte) (p.length >> 8);
        f[9] = (byte) p.length;
        System.arraycopy(p, 0, f, 10, p.length);
        return f;
    }

    @Test
    public void luciFramesAreCutFromTheStreamWhateverItsReads() {
        byte[] model = reply(208, 1, "Model:X-Fi_Sonic_Carrier");
        byte[] ack = reply(3, 1, "");
        // 10 bytes of ack and 34 of model (10 + the 24-byte payload), 44 bytes in all.
        byte[] both = new byte[ack.length + model.length];
        System.arraycopy(ack, 0, both, 0, ack.length);
        System.arraycopy(model, 0, both, ack.length, model.length);
        EmbeddedChannel ch = new EmbeddedChannel(new PacketDecoder());
        // The first 14 bytes: the whole ack and the first 4 header bytes of the model frame.
        ch.writeInbound(Unpooled.wrappedBuffer(both, 0, 14)); // a whole frame and part of a header
        // Bytes 14 to 40, the rest of the header and most of the payload; the last 3 follow in the
        // next read.
        ch.writeInbound(Unpooled.wrappedBuffer(both, 14, both.length - 14 - 3));
        ch.writeInbound(Unpooled.wrappedBuffer(both, both.length - 3, 3));
        LuciPacket first = new LuciPacket((byte[]) ch.readInbound());
        LuciPacket second = new LuciPacket((byte[]) ch.readInbound());
        // Both frames were read, and nothing is left over.
        assertNull(ch.readInbound());
        assertEquals(3, first.parameterId);
        assertEquals(LuciPacket.CommandStatus.SUCCESS, first.getCommandStatus());
        assertEquals(0, first.dataLength);
        assertEquals(208, second.parameterId);
        assertEquals("Model:X-Fi_Sonic_Carrier", new String(second.payload, StandardCharsets.UTF_8));
        // a header whose MID is 0 is no frame: the bytes are dropped and the next frame is read whole
        ch.writeInbound(Unpooled.wrappedBuffer(new byte[10]));
        ch.writeInbound(Unpooled.wrappedBuffer(reply(64, 1, "30")));
        assertEquals("30", new String(new LuciPacket((byte[]) ch.readInbound()).payload, StandardCharsets.UTF_8));
        // a MID above 255: byte 3 is its high byte
        ch.writeInbound(Unpooled.wrappedBuffer(reply(300, 1, "")));
        assertEquals(300, new LuciPacket((byte[]) ch.readInbound()).parameterId);
    }

    @Test
    public void discoveryMessagesAreReadByHeader() throws Exception {
        InetAddress from = InetAddress.getByName("127.0.0.9");
        // Header names in mixed case must be read, and the text after the blank line must be
        // ignored, so FN stays Den.
        LuciDeviceInfo node = Helpers.getLSSDPNodeFromMessage(from, "HTTP/1.1 200 OK\r\nusn: uuid:a\r\nSTATE: M\r\n"
                + "netmode: P2P-GO\r\nFN: Den\r\nDDMSConcurrentSSID: XFi_9\r\n\r\nFN: ignored\r\n", false);
        assertEquals("uuid:a", node.usn);
        assertEquals(WiFiDev.DeviceState.MASTER, node.deviceState);
        assertTrue(node.isStandAlone());
        assertEquals("Den", node.friendlyName);
        assertEquals("239.255.255.251:3000", node.zoneId); // missing zone: the default
        // No speaker type header is sent, so STEREO is the default expected.
        assertEquals(WiFiDev.SpeakerType.STEREO, node.speakerType);
        assertEquals(from, node.nodeAddress);
        // A search message is no node and gives null.
        assertNull(Helpers.getLSSDPNodeFromMessage(from, "M-SEARCH * HTTP/1.1\r\nMX: 10\r\n\r\n", false));
    }
}
