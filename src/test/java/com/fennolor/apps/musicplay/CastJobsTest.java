package com.fennolor.apps.musicplay;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.apps.musicplay.activities.NowPlayingActivity;
import com.fennolor.apps.musicplay.server.HttpLocalServerManager;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.gcast.CastPlayer;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.xfiplayer.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastJobsTest {

    @After
    public void stopApp() {
        AppHost.stop();
    }
    /**
     * Waits in this class are 10 s, shorter than AppHost's own 15 s.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);
    /**
     * The metadata key is compared as a plain string, both on the session's media info and in
     * playing().
     */
    private static final String TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private Common app;
    private AudioPlaybackService service;
    private Activity main;
    private CastDevice device;
    private MediaRouter.RouteInfo route;

    @Before
    public void startApp() throws Exception {
        AppHost.installMediaStore(new File("stubs/sample/library.txt"));
        main = AppHost.start().get();
        app = (Common) RuntimeEnvironment.getApplication();
        service = app.getPlaybackService();
        // getByName on a dotted address returns an Inet4Address, so the cast holds; that address
        // is the key the service files the device under.
        device = new CastDevice("Living Room", (Inet4Address) InetAddress.getByName("127.0.0.2"));
        Bundle extras = new Bundle();
        // The route's extras carry the device, so code that sees the route can get the CastDevice
        // back from it.
        device.putInBundle(extras);
        route = new MediaRouter.RouteInfo("cast-1", "Living Room", extras);
    }

    /** CastContext takes its options from GCastOptionsProvider, which the manifest names: the app's receiver. */
    @Test
    public void castContextTakesTheOptionsOfTheManifestsProvider() {
        assertTrue(CastContext.getSharedInstance(app).getMergedSelector().toString().contains("CC1AD845"));
    }

    /**
     * A Cast route that appears is kept by the service and lights the mini player's Cast icon; gone, it goes. (A WiFi
     * speaker at a Cast device's address: WiFiBroadcastTest.)
     */
    @Test
    public void castRoutesComeAndGoAndTheMiniPlayerShowsTheCastIcon() throws Exception {
        // A song plays first so that the mini player, and with it the Cast icon, is on screen.
        playSong("Blue Hour");
        View icon = main.findViewById(R.id.miniplayer_gcast_icon);
        MediaRouter.getInstance(app).addRoute(route);
        // Devices are keyed by their host address as a string.
        assertEquals(device, service.getCastDevices().get("127.0.0.2"));
        assertTrue(icon.isShown() && icon.isEnabled());

        MediaRouter.getInstance(app).removeRoute(route);
        assertTrue(service.getCastDevices().isEmpty());
        assertFalse(icon.isShown());
    }

    /**
     * The Cast button on Now Playing starts a session: the playing track goes on to the receiver, which fetches it
     * from the app's HTTP server with its metadata and plays it; progress reaches the screen and the end of the
     * track brings the next one.
     */
    @Test
    public void castButtonMovesThePlayingTrackToTheReceiver() throws Exception {
        MediaRouter.getInstance(app).addRoute(route);
        playSong("City Rain");
        NowPlayingActivity nowPlaying = AppHost.openNowPlaying(main);
        Toolbar toolbar = nowPlaying.findViewById(R.id.nowplaying_toolbar);
        // The checks that follow run without idling, so the session start and the switch to mode 2
        // happen within this call.
        toolbar.getMenu().performIdentifierAction(R.id.media_route_menu_item, 0);

        assertEquals(2, service.getPlayMode());
        assertEquals("Living Room", ((TextView) main.findViewById(R.id.miniplayer_device_status)).getText().toString());
        RemoteMediaClient client = currentSession().getRemoteMediaClient();
        MediaMetadata metadata = client.getMediaInfo().getMetadata();
        // Matches the audio/raw format that playSong gave ShadowMediaExtractor for every track
        // file.
        assertEquals("audio/raw", client.getMediaInfo().getContentType());
        assertEquals("City Rain", metadata.getString(TITLE));
        assertEquals("The Lanterns", metadata.getString("com.google.android.gms.cast.metadata.ARTIST"));
        assertEquals("Night Drive", metadata.getString("com.google.android.gms.cast.metadata.ALBUM_TITLE"));
        // An http content id is a URL on the app's own server, which the receiver fetches.
        assertTrue(client.getMediaInfo().getContentId().startsWith("http://"));
        assertFalse(metadata.getImages().isEmpty());

        SeekBar progress = nowPlaying.findViewById(R.id.nowplaying_seekbar);
        // Local play stopped at its start (bar at 0 of 500): the receiver's progress moves the bar on.
        assertTrue(AppHost.runUntil(() -> service.isPlaying() && progress.getProgress() > 250, WAIT));
        assertTrue(((CompoundButton) nowPlaying.findViewById(R.id.thumb_playpause)).isChecked());
        // The receiver reaching the end of City Rain must bring Morning Light, the next track,
        // onto it.
        assertTrue(AppHost.runUntil(() -> client.getMediaInfo() != null
                && "Morning Light".equals(client.getMediaInfo().getMetadata().getString(TITLE)), WAIT));
    }

    /**
     * In Cast mode Now Playing's pause, play, seek, next, previous and volume reach the receiver, and the screen
     * follows its state; the volume bar opens at the receiver's volume.
     */
    @Test
    public void nowPlayingControlsTheReceiver() throws Exception {
        MediaRouter.getInstance(app).addRoute(route);
        playSong("Morning Light");
        // The session is started through the SessionManager here rather than through the Now
        // Playing button.
        CastContext.getSharedInstance(app).getSessionManager().startSession(device);
        NowPlayingActivity nowPlaying = AppHost.openNowPlaying(main);
        CastSession session = currentSession();
        RemoteMediaClient client = session.getRemoteMediaClient();
        CompoundButton playPause = nowPlaying.findViewById(R.id.thumb_playpause);
        assertTrue(AppHost.runUntil(() -> client.getPlayerState() == RemoteMediaClient.PLAYER_STATE_PLAYING, WAIT));
        assertEquals(500, ((SeekBar) nowPlaying.findViewById(R.id.volumebar)).getProgress());

        playPause.performClick();
        assertTrue(AppHost.runUntil(() -> client.getPlayerState() == RemoteMediaClient.PLAYER_STATE_PAUSED
                && !playPause.isChecked(), WAIT));
        SeekBar progress = nowPlaying.findViewById(R.id.nowplaying_seekbar);
        // The bar's own listener gets start, change and stop, as a drag by hand would deliver
        // them.
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(progress).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(progress);
        progress.setProgress(400);
        seeking.onStopTrackingTouch(progress);
        // The paused receiver's next progress report holds the position sought (400 of 500 of 3000 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // 400 × 3000 / 500 = 2400 ms.
        assertEquals(2400, service.getPosition());
        playPause.performClick();
        assertTrue(AppHost.runUntil(() -> client.getPlayerState() == RemoteMediaClient.PLAYER_STATE_PLAYING
                && playPause.isChecked(), WAIT));

        nowPlaying.findViewById(R.id.thumb_next).performClick();
        assertTrue(AppHost.runUntil(() -> playing(client, "Neon Avenue"), WAIT));
        nowPlaying.findViewById(R.id.thumb_prev).performClick();
        assertTrue(AppHost.runUntil(() -> playing(client, "Morning Light"), WAIT));

        nowPlaying.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // One volume-down key lowers the session volume to 14/15, a step of one fifteenth.
        assertEquals(14 / 15.0, session.getVolume(), 0.001);
    }

    /** A session that fails to start, ends with an error or is suspended leaves Cast mode with its message. */
    @Test
    public void sessionFailuresReturnToLocalPlaybackWithTheirMessage() {
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        // A start that fails with this code never enters Cast mode and leaves mode 0 with its
        // toast.
        sessions.startSession(device, CastStatusCodes.NETWORK_ERROR);
        assertEquals(0, service.getPlayMode());
        assertEquals(app.getString(R.string.gcast_network_error), ShadowToast.getTextOfLatestToast());

        sessions.startSession(device);
        assertEquals(2, service.getPlayMode());
        sessions.endCurrentSession(false, CastStatusCodes.APPLICATION_NOT_RUNNING);
        assertEquals(0, service.getPlayMode());
        assertEquals(app.getString(R.string.gcast_device_not_running), ShadowToast.getTextOfLatestToast());

        sessions.startSession(device);
        sessions.suspendCurrentSession(2);
        assertEquals(0, service.getPlayMode());
        assertEquals(app.getString(R.string.gcast_network_lost), ShadowToast.getTextOfLatestToast());
        // Resuming after the suspension gives no session, and the service stays in mode 0.
        sessions.resumeCurrentSession();
        assertNull(sessions.getCurrentCastSession());
        assertEquals(0, service.getPlayMode());
    }

    /**
     * The service destroyed while it casts (the session left open) lets its Cast player go: the receiver stops
     * instead of playing on into a service that is gone, and the app's HTTP server stops.
     */
    @Test
    public void aServiceDestroyedWhileCastingStopsTheReceiverAndItsServer() throws Exception {
        playSong("City Rain");
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        sessions.startSession(device);
        RemoteMediaClient client = currentSession().getRemoteMediaClient();
        assertTrue(AppHost.runUntil(() -> client.getPlayerState() == RemoteMediaClient.PLAYER_STATE_PLAYING, WAIT));
        // Both private fields are read before the service is destroyed, so the server stays
        // reachable for the check afterwards.
        HttpLocalServerManager server = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "castPlayer"), "httpServer");

        AppHost.destroyService();
        // Five seconds of looper time let the stop that the destroyed player sends reach the
        // receiver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(RemoteMediaClient.PLAYER_STATE_IDLE, client.getPlayerState());
        assertEquals(RemoteMediaClient.IDLE_REASON_CANCELED, client.getIdleReason());
        assertFalse(server.isRunning());
        // After destroyService the @After's stop() does nothing, so the test ends the open session
        // itself.
        sessions.endCurrentSession(true);
    }

    /**
     * A Cast player given no session takes the current one; given none after its session ended, it is still
     * destroyed, and its HTTP server stops.
     */
    @Test
    public void aCastPlayerWithoutASessionTakesTheCurrentOneAndIsDestroyedAfterItEnded() {
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        sessions.startSession(device);
        CastPlayer player = new CastPlayer(app, app);
        // Given null while a session is current, the player takes that session, and its HTTP
        // server is running from here on.
        player.setCastSession(null);
        assertEquals(currentSession(), player.getCastSession());
        HttpLocalServerManager server = ReflectionHelpers.getField(player, "httpServer");
        assertTrue(server.isRunning());

        sessions.endCurrentSession(true);
        // With the session ended there is no current one to take, yet destroy() below still stops
        // the server.
        player.setCastSession(null);
        player.destroy();
        assertFalse(server.isRunning());
    }

    private CastSession currentSession() {
        return CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession();
    }

    private static boolean playing(RemoteMediaClient client, String title) {
        return client.getPlayerState() == RemoteMediaClient.PLAYER_STATE_PLAYING
                && title.equals(client.getMediaInfo().getMetadata().getString(TITLE));
    }

    /** Taps the song's row in the Songs tab; the host's media player and extractor first learn the track files. */
    private void playSong(String title) throws Exception {
        try (Cursor tracks = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION}, null, null, null)) {
            while (tracks.moveToNext()) {
                // Each file is registered again with its DURATION from the store and no
                // preparation delay, and the extractor learns an empty audio/raw track at 500 Hz
                // and one channel.
                DataSource file = DataSource.toDataSource(tracks.getString(0));
                ShadowMediaPlayer.addMediaInfo(file, new ShadowMediaPlayer.MediaInfo(tracks.getInt(1), 0));
                ShadowMediaExtractor.addTrack(file, MediaFormat.createAudioFormat("audio/raw", 500, 1), new byte[0]);
            }
        }
        AppHost.playSong(main, title);
    }
}
