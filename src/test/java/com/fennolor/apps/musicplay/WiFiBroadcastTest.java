/*
 * Tests that the app finds WiFi speakers, plays to them and falls back from them. Each test starts
 * its own WiFiSpeakerStandIn instances on free loopback addresses and starts the app over a sample
 * library. It then drives the app through its screens and dialogs while listeners record what the
 * speaker reports back. System properties steer discovery to the loopback interface and to a port
 * chosen for each run, and stopApp puts them back. Tests wait on the main looper with
 * AppHost.runUntil, up to WAIT, rather than sleeping for fixed times.
 */
package com.fennolor.apps.musicplay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.apps.musicplay.activities.NowPlayingActivity;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.xfiplayer.R;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev;
import com.fennolor.libs.devicemanager.wifi.ls9.base.impl.WiFiDevListenerImpl;
import com.google.android.gms.cast.CastDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.WiFiSpeakerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Broadcast to a WiFi speaker from the app's start: stand-in speakers on 127.0.0.N are found on the loopback
 * interface (on a discovery group and port of this class's own), and the app plays on them.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiBroadcastTest {
    /**
     * The longest any single wait for a speaker or app state may take before its assertion fails.
     */
    private static final Duration WAIT = Duration.ofSeconds(15);
    /**
     * Picks the speakers' loopback addresses and control ports at random, so that runs sharing a
     * host are unlikely to collide.
     */
    private static final Random RANDOM = new Random();

    /** The settings as they were before the test, put back after it. */
    private final Properties settings = (Properties) System.getProperties().clone();

    /**
     * Every speaker this test starts, so stopApp can stop them all, including ones a test has
     * already stopped or added later.
     */
    private final List<WiFiSpeakerStandIn> speakers = new CopyOnWriteArrayList<>();
    /** What the speaker reports to the app, as "what:value" lines (a listener beside the app's own). */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * Set in startApp; these fields hold the running app, its playback service and its main
     * activity for the test in progress.
     */
    private Common app;
    private AudioPlaybackService service;
    private Activity main;
    /**
     * Address of the first speaker, named "Kitchen", as returned by speaker(); tests use it as the
     * key into service.getWiFiDevices().
     */
    private String address;

    @Before
    public void startApp() throws Exception {
        // These properties are set before any speaker or the app starts, so that both are
        // configured alike from their first step.
        System.setProperty("wifi.iface", "lo");
        System.setProperty("wifi.localip", "127.0.0.1");
        System.setProperty("lssdp.group", "239.255.0.78");
        // Binding port 0 lets the system hand out a free UDP port; the socket closes at once and
        // only its number is kept as the discovery port.
        try (DatagramSocket s = new DatagramSocket(0)) {
            System.setProperty("lssdp.port", String.valueOf(s.getLocalPort()));
        }
        // The speaker is already running when the app starts, so the first discovery can find it.
        address = speaker("Kitchen");
        AppHost.installMediaStore(new File("stubs/sample/library.txt"));
        main = AppHost.start().get();
        app = (Common) RuntimeEnvironment.getApplication();
        service = app.getPlaybackService();
        // Tells the app that WiFi is connected, which it needs before it looks for speakers.
        wifi(NetworkInfo.State.CONNECTED);
    }

    @After
    public void stopApp() {
        AppHost.stop();
        // Stopping a speaker that a test already stopped is part of this loop, because every
        // speaker started stays in the list.
        for (WiFiSpeakerStandIn s : speakers) {
            s.stop();
        }
        // Restores the copy taken when this instance was built; JUnit builds one instance per
        // test, so the copy is taken before startApp changes anything.
        System.setProperties(settings);
    }

    /**
     * A speaker found on the network lights the mini player's broadcast icon and Now Playing's broadcast menu; the
     * menu's dialog lists it by name. Chosen, it plays the current track, fetched from the app's HTTP server at this
     * machine's address, the screens name it, and the end of the track brings the next one.
     */
    @Test
    public void aFoundSpeakerIsListedAndTheChosenOnePlaysTheQueue() throws Exception {
        NowPlayingActivity nowPlaying = playAndOpenNowPlaying("City Rain");
        View icon = main.findViewById(R.id.miniplayer_broadcast_icon);
        TextView status = main.findViewById(R.id.miniplayer_device_status);
        // playAndOpenNowPlaying has already waited for the speaker to be found, so the icon and
        // the status are checked at once.
        assertTrue(icon.isShown() && icon.isEnabled());
        assertEquals(app.getString(R.string.miniplayer_device_status_available), status.getText().toString());

        WiFiDev dev = choose(nowPlaying, "Kitchen");
        // urls() holds distinct addresses, so a size of exactly 1 means the speaker was told to
        // play one track, however often it reported it.
        assertTrue(AppHost.runUntil(() -> urls().size() == 1 && service.isPlaying(), WAIT));
        assertTrue(urls().get(0).startsWith("http://127.0.0.1:"));
        // These tests treat play mode 1 as playing on a speaker, and 0 as local playback.
        assertEquals(1, service.getPlayMode());
        assertEquals(dev, service.getConnectedWiFiDevice());
        assertEquals("Kitchen", status.getText().toString());
        // The next queued track is "Morning Light"; a second distinct URL shows that the speaker
        // was handed it when City Rain ended.
        assertTrue(AppHost.runUntil(() -> "Morning Light".equals(app.getPlayQueue().getCurrentSong().getTitle())
                && urls().size() == 2 && service.isPlaying(), WAIT));
    }

    /**
     * On the speaker, Now Playing's pause, resume, seek, next, previous, volume bar and keys, repeat and shuffle
     * reach it, and its play state, time and volume come back to the screen.
     */
    @Test
    public void nowPlayingControlsTheSpeakerAndShowsItsReports() throws Exception {
        NowPlayingActivity nowPlaying = playAndOpenNowPlaying("City Rain");
        choose(nowPlaying, "Kitchen");
        CompoundButton playPause = nowPlaying.findViewById(R.id.thumb_playpause);
        SeekBar progress = nowPlaying.findViewById(R.id.nowplaying_seekbar);
        SeekBar volume = nowPlaying.findViewById(R.id.volumebar);
        // The volume bar starts at 250, which is speaker level 50 times 5; the test later sets
        // level 30 with bar 150 and sees bar 200 at level 40, matching that ratio.
        assertTrue(AppHost.runUntil(() -> urls().size() == 1 && playPause.isChecked() && volume.getProgress() == 250, WAIT));
        String cityRain = urls().get(0);

        playPause.performClick();
        // Pausing has to come back from the speaker as a PAUSED report, and only then does the
        // button show unchecked.
        assertTrue(AppHost.runUntil(() -> reports.contains("state:PAUSED") && !playPause.isChecked(), WAIT));
        drag(progress, 100); // 600 of 3000 ms
        // The seek counts as done only once the speaker reports time 600, which is 100 steps at 6
        // ms each on a 500-step bar over 3000 ms.
        assertTrue(AppHost.runUntil(() -> reports.contains("time:600"), WAIT));
        playPause.performClick();
        // the speaker's clock moves the bar on from 600 ms (100 of 500)
        assertTrue(AppHost.runUntil(() -> playPause.isChecked() && progress.getProgress() > 150, WAIT));

        nowPlaying.findViewById(R.id.thumb_next).performClick();
        assertTrue(AppHost.runUntil(() -> urls().size() == 2 && service.isPlaying(), WAIT));
        assertEquals("Morning Light", app.getPlayQueue().getCurrentSong().getTitle());
        playPause.performClick();
        // last() returns null while no state has been reported, which makes the condition false,
        // so the wait simply goes on.
        assertTrue(AppHost.runUntil(() -> "PAUSED".equals(last("state:")), WAIT));
        nowPlaying.findViewById(R.id.thumb_prev).performClick(); // paused
        // Going back to City Rain sends a URL that urls() has already seen, and distinct() would
        // not count it again, so the check compares the latest URL report instead.
        assertTrue(AppHost.runUntil(() -> cityRain.equals(last("url:")) && service.isPlaying(), WAIT));

        drag(volume, 150); // 30 of 100
        // The level has to reach both the speaker's report and the service, showing that the bar's
        // value went out and came back.
        assertTrue(AppHost.runUntil(() -> reports.contains("volume:30") && service.getVolume() == 30, WAIT));
        nowPlaying.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One volume-up key press raises the level from 30 to 40, and the bar follows to 200, five
        // times the level.
        assertTrue(AppHost.runUntil(() -> reports.contains("volume:40") && volume.getProgress() == 200, WAIT));

        nowPlaying.findViewById(R.id.nowplaying_loop_ic).performClick();
        assertTrue(AppHost.runUntil(() -> "ALL".equals(last("repeat:")), WAIT));
        nowPlaying.findViewById(R.id.nowplaying_shuffle_ic).performClick();
        assertTrue(AppHost.runUntil(() -> "ON".equals(last("shuffle:")), WAIT));
        // Beyond the speaker's reports, the app's own queue has to hold loop and shuffle, so the
        // two sides agree.
        assertTrue(app.getPlayQueue().isLoopEnabled() && app.getPlayQueue().isShuffleEnabled());
    }

    /**
     * Connected while nothing plays, the app stays on the speaker through its reports and plays there; the
     * connected-device dialog names it and disconnects back to local playback, which stays stopped.
     */
    @Test
    public void theConnectedDeviceDialogDisconnectsBackToLocalPlayback() throws Exception {
        NowPlayingActivity nowPlaying = playAndOpenNowPlaying("Blue Hour");
        CompoundButton playPause = nowPlaying.findViewById(R.id.thumb_playpause);
        // Pausing before choosing the speaker makes the app connect to it while nothing plays.
        playPause.performClick();
        assertFalse(service.isPlaying());
        choose(nowPlaying, "Kitchen");
        // The name report shows that the connection is up and reporting before play is pressed.
        assertTrue(AppHost.runUntil(() -> reports.contains("name:Kitchen"), WAIT));
        playPause.performClick();
        // Nothing played when the app connected, so this first URL comes from pressing play on the
        // speaker.
        assertTrue(AppHost.runUntil(() -> urls().size() == 1 && service.isPlaying(), WAIT));
        assertEquals(1, service.getPlayMode());

        Toolbar toolbar = nowPlaying.findViewById(R.id.nowplaying_toolbar);
        // While a speaker is connected, the same menu item opens the connected-device dialog
        // rather than the list of speakers.
        toolbar.getMenu().performIdentifierAction(R.id.menu_broadcast, 0);
        // Idling the main looper lets the fragment transaction run, so the dialog exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) nowPlaying.getSupportFragmentManager()
                .findFragmentByTag("BroadcastDeviceDialogFragment")).getDialog();
        assertEquals("Kitchen", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button disconnects; play mode returns to 0 when the looper has idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getPlayMode());
        // The speaker reports STOPPED on disconnect, and local playback does not start, so the app
        // resumes nothing.
        assertTrue(AppHost.runUntil(() -> "STOPPED".equals(last("state:")), WAIT));
        assertFalse(service.isPlaying());
        assertEquals(app.getString(R.string.miniplayer_device_status_available),
                ((TextView) main.findViewById(R.id.miniplayer_device_status)).getText().toString());
    }

    /** A speaker whose link closes is dropped from the list; playing on it, the app falls back to local with a toast. */
    @Test
    public void aLostSpeakerDropsTheAppBackToLocalPlayback() throws Exception {
        NowPlayingActivity nowPlaying = playAndOpenNowPlaying("City Rain");
        choose(nowPlaying, "Kitchen");
        assertTrue(AppHost.runUntil(() -> urls().size() == 1 && service.isPlaying(), WAIT));
        // Closing the speaker's link is what tells the app that the device is gone.
        speakers.get(0).stop();
        assertTrue(AppHost.runUntil(() -> service.getPlayMode() == 0, WAIT));
        assertEquals(app.getString(R.string.broadcast_device_lost), ShadowToast.getTextOfLatestToast());
        assertTrue(service.getWiFiDevices().isEmpty());
        assertFalse(main.findViewById(R.id.miniplayer_broadcast_icon).isShown());
    }

    /**
     * A speaker that falls silent with its link open (no NOTIFY, no frame for 10 s, and no answer to ping: this host
     * has no ping program) is dropped the same way.
     */
    @Test
    public void aSilentSpeakerDropsTheAppBackToLocalPlayback() throws Exception {
        NowPlayingActivity nowPlaying = playAndOpenNowPlaying("City Rain");
        choose(nowPlaying, "Kitchen");
        assertTrue(AppHost.runUntil(() -> urls().size() == 1 && service.isPlaying(), WAIT));
        speakers.get(0).hang();
        // The wait is longer than WAIT because the app gives up on a silent speaker only after its
        // silence timeout and a failed ping.
        assertTrue(AppHost.runUntil(() -> service.getPlayMode() == 0, Duration.ofSeconds(30)));
        assertEquals(app.getString(R.string.broadcast_device_lost), ShadowToast.getTextOfLatestToast());
        assertTrue(service.getWiFiDevices().isEmpty());
    }

    /**
     * WiFi lost and back, the speaker found again plays: the list holds the new speaker, not the one of before. WiFi
     * lost while playing on it drops the app back to local playback with a toast.
     */
    @Test
    public void aSpeakerFoundAgainAfterWiFiCameBackPlays() throws Exception {
        assertTrue(AppHost.runUntil(() -> !service.getWiFiDevices().isEmpty(), WAIT));
        // Keeps the object for the first discovery so it can be compared with the one found after
        // WiFi returns.
        WiFiDev before = service.getWiFiDevices().get(address);
        // Going off and on again forces the app to forget the speaker and rediscover it.
        wifi(NetworkInfo.State.DISCONNECTED);
        wifi(NetworkInfo.State.CONNECTED);
        assertTrue(AppHost.runUntil(() -> Common.getWifiManager().getDevice(app, address) != null, WAIT));
        NowPlayingActivity nowPlaying = playAndOpenNowPlaying("City Rain");
        // Compares by reference: the dialog has to offer a newly built WiFiDev, not the one kept
        // from before WiFi was lost.
        assertTrue(choose(nowPlaying, "Kitchen") != before);
        assertTrue(AppHost.runUntil(() -> urls().size() == 1 && service.isPlaying(), WAIT));
        wifi(NetworkInfo.State.DISCONNECTED);
        // Checked without a wait, because wifi() idles the main looper, and the fallback has run
        // by the time it returns.
        assertEquals(0, service.getPlayMode());
        assertEquals(app.getString(R.string.broadcast_device_lost), ShadowToast.getTextOfLatestToast());
        assertTrue(service.getWiFiDevices().isEmpty());
    }

    /**
     * A speaker at a Cast device's address is dropped from the list and its concurrent SSID saved in the blacklist,
     * which keeps it out when it is found again.
     */
    @Test
    public void aSpeakerThatIsAlsoACastDeviceIsKeptOut() throws Exception {
        assertTrue(AppHost.runUntil(() -> service.getWiFiDevices().containsKey(address), WAIT));
        // The speaker's concurrent SSID is read while it is still listed, because the blacklist
        // stores that value, not the address.
        String ssid = service.getWiFiDevices().get(address).getConcurrentSSID();
        Bundle extras = new Bundle();
        // A Cast device at the same IP address as the speaker, packed into the route's extras, is
        // what lets the app link the route to the speaker.
        new CastDevice("Kitchen TV", (Inet4Address) InetAddress.getByName(address)).putInBundle(extras);
        MediaRouter.RouteInfo route = new MediaRouter.RouteInfo("cast-1", "Kitchen TV", extras);
        MediaRouter.getInstance(app).addRoute(route);
        // Checked right after addRoute with no wait, so the app drops the speaker and saves the
        // SSID while the route is being added.
        assertTrue(service.getWiFiDevices().isEmpty());
        assertTrue(app.getDeviceBlacklist().contains(ssid));
        // The blacklist has to reach the app's saved preferences too, and not only the in-memory
        // set.
        assertTrue(app.getSharedPreferences("XFiSPPreferencesFile", Context.MODE_PRIVATE)
                .getString("XFiSPPreference_Broadcast_Blacklist_Devices", "").contains(ssid));

        // Removing the route and restarting the speaker under the same address and name shows that
        // only the saved SSID keeps it out.
        MediaRouter.getInstance(app).removeRoute(route);
        speakers.get(0).stop();
        // Waits for the WiFi manager to forget the old device, so the next discovery is a new
        // find.
        assertTrue(AppHost.runUntil(() -> Common.getWifiManager().getDevice(app, address) == null, WAIT));
        WiFiSpeakerStandIn again = new WiFiSpeakerStandIn(address, "X-Fi_Sonic_Carrier", "Kitchen", 20000 + RANDOM.nextInt(20000));
        speakers.add(again);
        again.start();
        assertTrue(AppHost.runUntil(() -> Common.getWifiManager().getDevice(app, address) != null, WAIT));
        // Idling lets the app handle the new find before the list is checked; the speaker is still
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getWiFiDevices().isEmpty());
    }

    /**
     * Another sender hands the speaker an item with no address while the app plays on it: the speaker's play view
     * then shows no address, and the app, no longer in control, goes back to local playback with a toast.
     */
    @Test
    public void aSpeakerShowingNoPlayAddressHandsControlBackToTheApp() throws Exception {
        NowPlayingActivity nowPlaying = playAndOpenNowPlaying("City Rain");
        WiFiDev dev = choose(nowPlaying, "Kitchen");
        assertTrue(AppHost.runUntil(() -> urls().size() == 1 && service.isPlaying(), WAIT));
        // Sends an empty play address through the test's own handle, as another sender would, and
        // then asks for the play view so the speaker reports it.
        dev.playUrl("");
        dev.queryCurrentUI();
        assertTrue(AppHost.runUntil(() -> service.getPlayMode() == 0, WAIT));
        assertEquals(app.getString(R.string.broadcast_device_taken), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Playing on one speaker, the app is moved to another: the reports of the first no longer reach it (its volume
     * set by someone else stays out of the app), those of the second do.
     */
    @Test
    public void aSpeakerChosenInPlaceOfAnotherLeavesTheFirstOnesReportsBehind() throws Exception {
        String other = speaker("Bedroom");
        // Both speakers have to be listed before either can be chosen by address.
        assertTrue(AppHost.runUntil(() -> service.getWiFiDevices().size() == 2, WAIT));
        WiFiDev kitchen = service.getWiFiDevices().get(address);
        WiFiDev bedroom = service.getWiFiDevices().get(other);
        AppHost.playSong(main, "City Rain");
        // Picking the speaker on the service directly skips the dialog, which would fail here
        // because choose() expects exactly one row.
        service.setPlayMode(1, kitchen, false);
        assertTrue(AppHost.runUntil(() -> service.isPlaying() && service.getVolume() == 50, WAIT));

        service.setPlayMode(1, bedroom, false);
        // The listener is registered after the switch, so a volume:70 report proves the kitchen
        // speaker still reports to this device handle.
        kitchen.registerListener(new WiFiDevListenerImpl() {
            @Override public void onVolumeUpdate(int level) { reports.add("volume:" + level); }
        });
        kitchen.setVolume(70);
        assertTrue(AppHost.runUntil(() -> reports.contains("volume:70"), WAIT));
        // The kitchen speaker's report has arrived, yet the service volume stays at 50, so the app
        // is no longer listening to the first speaker.
        assertEquals(50, service.getVolume());
        bedroom.setVolume(30);
        assertTrue(AppHost.runUntil(() -> service.getVolume() == 30, WAIT));
    }

    /** The host's WiFi joins or leaves its network. */
    private void wifi(NetworkInfo.State state) {
        // DetailedState.valueOf(state.name()) works because CONNECTED and DISCONNECTED exist in
        // both enums; other states would need a matching name.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0,
                        true, state)));
        // Idling runs the app's receivers, so WiFi changes take effect before wifi() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the speaker to be found, plays the song and opens Now Playing. */
    private NowPlayingActivity playAndOpenNowPlaying(String title) throws Exception {
        // The broadcast icon and the menu appear only once a speaker is known, so this wait comes
        // first.
        assertTrue(AppHost.runUntil(() -> !service.getWiFiDevices().isEmpty(), WAIT));
        AppHost.playSong(main, title);
        return AppHost.openNowPlaying(main);
    }

    /** Opens Now Playing's broadcast menu, checks the dialog lists the speaker by name and taps it. */
    private WiFiDev choose(NowPlayingActivity nowPlaying, String name) {
        Toolbar toolbar = nowPlaying.findViewById(R.id.nowplaying_toolbar);
        // The menu item has to be visible before it is triggered; otherwise it would not show that
        // a speaker was found.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_broadcast).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.menu_broadcast, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment list = (DialogFragment) nowPlaying.getSupportFragmentManager()
                .findFragmentByTag("BroadcastOptionsDialogFragment");
        ListView rows = ((AlertDialog) list.getDialog()).getListView();
        // Exactly one row is expected, so this helper only works while a single speaker is listed.
        assertEquals(1, rows.getAdapter().getCount());
        // Builds the row view through the adapter to read the name that the dialog would show.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(name, ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        WiFiDev dev = (WiFiDev) rows.getAdapter().getItem(0);
        // The listener is registered before the row is tapped, so reports from the very start of
        // playback are recorded.
        dev.registerListener(new WiFiDevListenerImpl() {
            @Override public void onPlayViewUIUpdate(WiFiDev.PlayViewUI ui) {
                reports.add("url:" + ui.playURL);
                reports.add("repeat:" + ui.repeatMode);
                reports.add("shuffle:" + ui.shuffleMode);
            }
            @Override public void onPlayStateUpdate(WiFiDev.PlayStateType state) { reports.add("state:" + state); }
            @Override public void onCurrentTimeUpdate(int ms) { reports.add("time:" + ms); }
            @Override public void onVolumeUpdate(int level) { reports.add("volume:" + level); }
            @Override public void onFriendlyNameUpdate(String n) { reports.add("name:" + n); }
        });
        rows.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return dev;
    }

    /** The URLs the speaker was told to play, in order. */
    private List<String> urls() {
        // Keeps the first occurrence of each URL, in order, because the speaker may report the
        // same play view many times.
        return reports.stream().filter(r -> r.startsWith("url:")).map(r -> r.substring(4)).distinct().collect(Collectors.toList());
    }

    /** The value of the speaker's last report of a kind. */
    private String last(String kind) {
        // Scans from the end, so the most recent report of that kind wins; returns null if none
        // has arrived.
        for (int i = reports.size() - 1; i >= 0; i--) {
            if (reports.get(i).startsWith(kind)) {
                return reports.get(i).substring(kind.length());
            }
        }
        return null;
    }

    /**
     * Replays a user drag: the app's listener sees the start and the end of the touch, with
     * setProgress between them, since programmatic progress alone does not look like user input.
     */
    private static void drag(SeekBar bar, int to) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(to);
        listener.onStopTrackingTouch(bar);
    }

    /** Starts a stand-in speaker on a free 127.0.0.N; returns its address. */
    private String speaker(String name) throws IOException {
        for (int tries = 0; ; tries++) {
            String address = "127.0.0." + (10 + RANDOM.nextInt(240));
            WiFiSpeakerStandIn s = new WiFiSpeakerStandIn(address, "X-Fi_Sonic_Carrier", name, 20000 + RANDOM.nextInt(20000));
            try {
                s.start();
                speakers.add(s);
                return address;
            } catch (IOException taken) {
                // Attempts 0 to 20 retry, and the 22nd failure (tries 21) rethrows the last
                // IOException.
                if (tries > 20) {
                    throw taken;
                }
            }
        }
    }

}
