/*
 * Plays a generated four-track library through the running app and checks playback through the
 * app's own views, its notification, media buttons, audio focus and casting. startApp writes the
 * library as real WAV files in a temporary folder, installs it, starts the main screen and waits
 * on the Tracks tab. Each test then taps rows or controls and polls the shared service and play
 * queue through waitFor. current and playing map the service's track id back to a title through
 * the queue, so most conditions read as a given title playing. Helpers find the page a pager
 * really shows, because the pagers also hold pages that are never laid out.
 */
package com.fennolor.apps.musicplay;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.apps.musicplay.activities.NowPlayingActivity;
import com.fennolor.apps.musicplay.activities.TopDetailViewActivity;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.LocalMediaPlayer;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.xfiplayer.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local playback as the app joins it: started from the app, driven by taps on its own views. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    /**
     * Stops the app after each test, including the test that restarts it midway.
     */
    @After
    public void stopApp() {
        AppHost.stop();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * main and service are reassigned when a test restarts the app, so helpers such as tracks,
     * current and waitFor always read the current ones.
     */
    private Activity main;
    private Common app;
    private AudioPlaybackService service;

    @Before
    public void startApp() throws Exception {
        // Order matters here: the store must hold the library before the app starts.
        AppHost.installMediaStore(library());
        main = AppHost.start().get();
        app = (Common) RuntimeEnvironment.getApplication();
        service = app.getPlaybackService();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        // Tab 0 is selected and its smooth scroll is settled, so tracks() finds a laid-out list;
        // waiting for Alpha means rows are bound before any test taps.
        settle(main);
        waitFor(() -> row(tracks(), "Alpha") != null);
    }

    /** Four tracks of 5 s each (silent WAVs, 8-bit mono, 500 samples/s) on two albums; the first has art. */
    private File library() throws IOException {
        // Each entry is title, artist, album, genre and track number in the library's
        // pipe-separated layout; the duration, the file name and the art path are appended below.
        String[] tracks = {"Alpha | Ana | First | Folk | 1", "Bravo | Ana | First | Folk | 2",
                "Charlie | Milo | Second | Jazz | 1", "Delta | Milo | Second | Jazz | 2"};
        StringBuilder text = new StringBuilder();
        for (String track : tracks) {
            // The file name is the title lowercased up to the first space, so Alpha gives
            // alpha.wav; later tests delete these files or pass them to the player by that name.
            String file = track.substring(0, track.indexOf(' ')).toLowerCase() + ".wav";
            // 2500 one-byte samples at 500 samples per second make 5 s of audio, which matches the
            // 5000 ms written on the library line.
            byte[] samples = new byte[2500];
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples),
                    new AudioFormat(500, 8, 1, false, false), samples.length), AudioFileFormat.Type.WAVE,
                    folder.getRoot().toPath().resolve(file).toFile());
            // Only Alpha gets an art path, so album First has art and album Second has none.
            text.append(track).append(" | 5000 | ").append(file).append(" | ")
                    .append(track.startsWith("Alpha") ? new File("stubs/sample/art-blue.png").getAbsolutePath() : "")
                    .append('\n');
        }
        File library = folder.newFile("library.txt");
        Files.write(library.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return library;
    }

    /** A row of the Tracks tab plays; Now Playing pauses, resumes, skips, goes back or restarts, seeks. */
    @Test
    public void aTrackPlaysFromTheTracksTabAndNowPlayingControlsIt() throws Exception {
        // Bravo is the second track, so queue position 1 shows that the queue is the library in
        // order.
        row(tracks(), "Bravo").performClick();
        waitFor(() -> playing("Bravo"));
        assertEquals(1, app.getPlayQueue().getPosition());

        Activity nowPlaying = openNowPlaying();
        View playPause = nowPlaying.findViewById(R.id.thumb_playpause);
        // A single play/pause button toggles: the first click pauses and the second resumes the
        // same track.
        playPause.performClick();
        waitFor(() -> !service.isPlaying());
        playPause.performClick();
        waitFor(() -> playing("Bravo"));

        nowPlaying.findViewById(R.id.thumb_next).performClick();
        waitFor(() -> playing("Charlie"));
        // Before 4 s previous goes back a track; past 4 s it restarts the track.
        nowPlaying.findViewById(R.id.thumb_prev).performClick();
        waitFor(() -> playing("Bravo"));
        // 0.9 of 5000 ms is 4500 ms, within a 50 ms tolerance. The previous tap that follows must
        // keep Bravo at queue position 1 and bring the position back under 4000 ms.
        touch(nowPlaying.findViewById(R.id.nowplaying_seekbar), 0.9f);
        assertEquals(4500, service.getPosition(), 50);
        nowPlaying.findViewById(R.id.thumb_prev).performClick();
        waitFor(() -> playing("Bravo"));
        assertTrue(service.getPosition() < 4000);
        assertEquals(1, app.getPlayQueue().getPosition());
    }

    /** The queue goes on by itself, stops at its end without repeat, and starts again with repeat (loop icon). */
    @Test
    public void theQueueAdvancesByItselfAndStopsAtItsEndUnlessRepeatIsOn() throws Exception {
        // Charlie is third of four, so the queue runs on by itself into Delta and then stops.
        row(tracks(), "Charlie").performClick();
        waitFor(() -> playing("Delta"));
        waitFor(() -> !service.isPlaying());
        // A one-second wait during which playback must not restart; the wait's own result is not
        // needed, because the next assertion checks that nothing started.
        AppHost.runUntil(() -> service.isPlaying(), Duration.ofSeconds(1));
        assertFalse(service.isPlaying());
        assertEquals("Delta", current());

        Activity nowPlaying = openNowPlaying();
        // The loop icon sits on the page Now Playing shows and is found through onPage; its state
        // is read from the view's selected flag.
        View loop = onPage(nowPlaying, R.id.nowplaying_loop_ic);
        loop.performClick();
        assertTrue(loop.isSelected());
        // With repeat on, play starts Delta again, and the end of the queue wraps to Alpha.
        nowPlaying.findViewById(R.id.thumb_playpause).performClick();
        waitFor(() -> playing("Delta"));
        waitFor(() -> playing("Alpha"));
    }

    /** "shuffle all" plays the library shuffled; the shuffle icon puts it back in order, the track playing on. */
    @Test
    public void shuffleAllPlaysTheLibraryShuffledAndTheShuffleIconRestoresItsOrder() throws Exception {
        // Adapter position 0 of the Tracks list is the shuffle-all row, not a track.
        tracks().findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> service.isPlaying());
        PlayQueue queue = app.getPlayQueue();
        assertTrue(queue.isShuffleEnabled());
        // Shuffled play starts from the head of the shuffled queue, and the sorted titles show
        // that every track is in the queue.
        assertEquals(queue.getQueue().get(0).getTitle(), current());
        assertEquals(ALL, sorted(titles(queue.getQueue())));

        Activity nowPlaying = openNowPlaying();
        View shuffle = onPage(nowPlaying, R.id.nowplaying_shuffle_ic);
        assertTrue(shuffle.isSelected());
        String title = current();
        // Turning shuffle off restores library order in the queue, while the current song, and its
        // playback, stay on the same title.
        shuffle.performClick();
        assertFalse(shuffle.isSelected());
        assertEquals(ALL, titles(queue.getQueue()));
        assertEquals(title, queue.getCurrentSong().getTitle());
        assertTrue(playing(title));
    }

    /** The album screen's play button plays the album's tracks shuffled. */
    @Test
    public void theAlbumScreenPlayButtonPlaysTheAlbumShuffled() throws Exception {
        // Tab 1 is the albums grid; its cells are matched by album title through cell(), not by
        // song title.
        ViewPager pager = main.findViewById(R.id.viewPager);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        settle(main);
        waitFor(() -> cell(shownList(pager), "First") != null);
        cell(shownList(pager), "First").performClick();
        // The album screen is built from the intent that the cell click started, as recorded on
        // the application's shadow.
        Activity album = Robolectric.buildActivity(TopDetailViewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The play button is only used once the album's track list has more than one child.
        waitFor(() -> album.findViewById(R.id.albumtab_tracks_list) != null
                && ((RecyclerView) album.findViewById(R.id.albumtab_tracks_list)).getChildCount() > 1);

        // The play button shuffles the album: both First tracks are queued in some order, and the
        // first one queued is the one that plays.
        album.findViewById(R.id.play_fab).performClick();
        waitFor(() -> service.isPlaying());
        PlayQueue queue = app.getPlayQueue();
        assertEquals(Arrays.asList("Alpha", "Bravo"), sorted(titles(queue.getQueue())));
        assertTrue(queue.isShuffleEnabled());
        assertEquals(queue.getQueue().get(0).getTitle(), current());
    }

    /** The queue, its position, play mode, shuffle and repeat come back when the app starts again. */
    @Test
    public void theQueueAndItsModesSurviveARestartOfTheApp() throws Exception {
        // Shuffle all starts this test, so the restored queue is expected to be shuffled too.
        tracks().findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> service.isPlaying());
        Activity nowPlaying = openNowPlaying();
        // Repeat on plus a skip to position 1 give a state that differs from the defaults in every
        // field checked after the restart.
        onPage(nowPlaying, R.id.nowplaying_loop_ic).performClick();
        nowPlaying.findViewById(R.id.thumb_next).performClick();
        waitFor(() -> service.isPlaying() && app.getPlayQueue().getPosition() == 1);
        List<String> queue = titles(app.getPlayQueue().getQueue());
        String track = current();

        // The process ends and starts again: the service goes, the Application starts anew, then its service
        // and the launcher come up.
        AppHost.stop();
        // The same Application object runs onCreate again; AppHost.start then brings up a new
        // service instance, which assertNotSame confirms.
        app.onCreate();
        main = AppHost.start().get();
        assertNotSame(service, app.getPlaybackService());
        service = app.getPlaybackService();
        PlayQueue restored = app.getPlayQueue();
        assertEquals(queue, titles(restored.getQueue()));
        assertEquals(1, restored.getPosition());
        assertTrue(restored.isLoopEnabled());
        assertTrue(restored.isShuffleEnabled());
        assertEquals(track, current());
        // The restart brings back the queue and the track without resuming playback.
        assertFalse(service.isPlaying());

        // Play mode 1 came back too: shuffle off brings back the library's order.
        waitFor(() -> restored.getAllSongs().size() == 4);
        onPage(openNowPlaying(), R.id.nowplaying_shuffle_ic).performClick();
        assertEquals(ALL, titles(restored.getQueue()));
        assertEquals(track, restored.getCurrentSong().getTitle());
    }

    /** Now Playing's pages and title, seek bar and times, volume bar and keys, loop and shuffle icons. */
    @Test
    public void nowPlayingShowsTheTrackAndItsControls() throws Exception {
        row(tracks(), "Alpha").performClick();
        waitFor(() -> playing("Alpha"));
        Activity nowPlaying = openNowPlaying();
        // Page titles come from the string array: index 1 titles the now-playing page and index 0
        // the queue page. thumb_playqueue switches between them and marks page1 or page2 as
        // selected.
        String[] pages = nowPlaying.getResources().getStringArray(R.array.now_playing_pages);
        Toolbar toolbar = nowPlaying.findViewById(R.id.nowplaying_toolbar);
        assertEquals(pages[1], toolbar.getTitle().toString());
        assertTrue(nowPlaying.findViewById(R.id.page2).isSelected());
        assertEquals("Alpha", ((TextView) onPage(nowPlaying, R.id.nowplaying_track_title_text)).getText().toString());
        assertEquals("Ana", ((TextView) onPage(nowPlaying, R.id.nowplaying_artist_name_text)).getText().toString());
        nowPlaying.findViewById(R.id.thumb_playqueue).performClick();
        assertEquals(pages[0], toolbar.getTitle().toString());
        assertTrue(nowPlaying.findViewById(R.id.page1).isSelected());
        nowPlaying.findViewById(R.id.thumb_playqueue).performClick();
        assertEquals(pages[1], toolbar.getTitle().toString());

        // Half of 5000 ms is 2500 ms, and both labels show whole seconds rounded down: 2.5 s
        // elapsed shows as 00:02, and 2.5 s left shows as -00:02.
        touch(nowPlaying.findViewById(R.id.nowplaying_seekbar), 0.5f);
        assertEquals(2500, service.getPosition(), 50);
        assertEquals("00:02", text(nowPlaying, R.id.nowplaying_track_timestamp_text));
        assertEquals("-00:02", text(nowPlaying, R.id.nowplaying_track_timeleft_text));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume bar's progress is the stream volume scaled to 500; with a maximum of 15, for
        // example, volume 2 gives 2 * 500 / 15 = 66 in integer arithmetic.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        View volumeLayout = nowPlaying.findViewById(R.id.nowplaying_volumebar_layout);
        SeekBar volumeBar = nowPlaying.findViewById(R.id.volumebar);
        nowPlaying.findViewById(R.id.thumb_volume).performClick();
        assertEquals(View.VISIBLE, volumeLayout.getVisibility());
        assertEquals(2 * 500 / max, volumeBar.getProgress());
        // Volume keys sent to Now Playing change the music stream by one step each: 2 up to 3,
        // then down twice to 1.
        nowPlaying.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        nowPlaying.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        nowPlaying.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(500 / max, volumeBar.getProgress());
        // A press and release at the bar's origin is expected to set the stream to its maximum,
        // after which the open volume bar hides by itself.
        long now = SystemClock.uptimeMillis();
        volumeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 0, 0));
        volumeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 0, 0));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        waitFor(() -> volumeLayout.getVisibility() == View.GONE);

        View loop = onPage(nowPlaying, R.id.nowplaying_loop_ic);
        View shuffle = onPage(nowPlaying, R.id.nowplaying_shuffle_ic);
        // The loop and shuffle icons show their state through isSelected and write it into the
        // play queue.
        loop.performClick();
        shuffle.performClick();
        assertTrue(loop.isSelected() && app.getPlayQueue().isLoopEnabled());
        assertTrue(shuffle.isSelected() && app.getPlayQueue().isShuffleEnabled());
    }

    /** In Up Next a tapped row plays, and a row dragged by its handle moves in the queue, which is saved. */
    @Test
    public void upNextPlaysATappedRowAndADraggedRowMovesInTheSavedQueue() throws Exception {
        row(tracks(), "Alpha").performClick();
        waitFor(() -> playing("Alpha"));
        Activity nowPlaying = openNowPlaying();
        nowPlaying.findViewById(R.id.thumb_playqueue).performClick();
        settle(nowPlaying);
        ViewPager pager = nowPlaying.findViewById(R.id.viewPager);
        // The queue page fills after the page switch, so the test waits for its rows on the page
        // that is really shown.
        waitFor(() -> row(shownList(pager), "Charlie") != null);
        RecyclerView upNext = shownList(pager);

        // A tapped row plays its track; Charlie is third, so the queue position becomes 2.
        row(upNext, "Charlie").performClick();
        waitFor(() -> playing("Charlie"));
        assertEquals(2, app.getPlayQueue().getPosition());

        // The drag starts at the centre of Alpha's handle, in the list's own coordinates: the
        // handle's window position minus the list's, plus half the handle's size.
        View alpha = row(upNext, "Alpha");
        View handle = alpha.findViewById(R.id.ic_draggable);
        int[] list = new int[2], at = new int[2];
        upNext.getLocationInWindow(list);
        handle.getLocationInWindow(at);
        float x = at[0] - list[0] + handle.getWidth() / 2f, y = at[1] - list[1] + handle.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        upNext.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of 0.4 row height each and a release at 1.6 rows carry Alpha below Bravo, a
        // move of exactly one place.
        for (int step = 1; step <= 4; step++) {
            upNext.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x,
                    y + step * alpha.getHeight() * 0.4f, 0));
        }
        upNext.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y + alpha.getHeight() * 1.6f, 0));
        // Half a second on the main looper lets the move finish before the queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Alpha moves from index 0 to 1 while Charlie, the track playing, stays at position 2; the
        // saved queue preference must list the titles in the new order.
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie", "Delta"), titles(app.getPlayQueue().getQueue()));
        assertEquals(2, app.getPlayQueue().getPosition());
        assertTrue(app.getPreferences().getString("XFiSPPreference_PlayQueue", "").matches(".*Bravo.*Alpha.*Charlie.*"));
    }

    /** The mini player shows art, "title · artist" and progress; it seeks, pauses, plays, opens Now Playing. */
    @Test
    public void theMiniPlayerShowsTheTrackAndControlsIt() throws Exception {
        View container = main.findViewById(R.id.container_miniplayer);
        // The mini player stays hidden until something plays.
        assertEquals(View.GONE, container.getVisibility());
        row(tracks(), "Alpha").performClick();
        waitFor(() -> playing("Alpha") && container.getVisibility() == View.VISIBLE);

        // Title and artist are joined by a middle dot with two spaces on each side.
        assertEquals("Alpha  \u00B7  Ana", text(main, R.id.miniplayer_track_desc));
        ImageView art = main.findViewById(R.id.miniplayer_album_art_thumb);
        waitFor(() -> art.getDrawable() != null);
        SeekBar progress = main.findViewById(R.id.miniplayer_seekbar);
        // Progress is awaited above 0, so the bar is laid out and updating before it is touched;
        // 0.8 of 5000 ms is 4000 ms.
        waitFor(() -> progress.getProgress() > 0);
        touch(progress, 0.8f);
        assertEquals(4000, service.getPosition(), 50);

        // The toggle's checked state follows playback in both directions.
        ToggleButton playPause = main.findViewById(R.id.miniplayer_playpause_thumb);
        assertTrue(playPause.isChecked());
        playPause.performClick();
        waitFor(() -> !service.isPlaying());
        assertFalse(playPause.isChecked());
        playPause.performClick();
        waitFor(() -> playing("Alpha"));
        assertTrue(playPause.isChecked());
        // openNowPlaying asserts that a tap on the mini player starts Now Playing.
        openNowPlaying();
    }

    /** The notification's buttons and the media buttons drive playback; the lock screen shows the track. */
    @Test
    public void theNotificationAndTheMediaButtonsControlPlayback() throws Exception {
        row(tracks(), "Alpha").performClick();
        waitFor(() -> playing("Alpha"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 holds the player; applying its RemoteViews into a FrameLayout gives
        // clickable buttons whose intents reach the service.
        Notification notification = shadowOf(notifications).getNotification(1);
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Alpha", ((TextView) view.findViewById(R.id.notif_title)).getText().toString());
        view.findViewById(R.id.notif_next).performClick();
        waitFor(() -> playing("Bravo"));
        view.findViewById(R.id.notif_prev).performClick();
        waitFor(() -> playing("Alpha"));
        view.findViewById(R.id.notif_playpause).performClick();
        waitFor(() -> !service.isPlaying());
        // The content intent opens Now Playing, and 200 ms of looping lets the start be recorded.
        notification.contentIntent.send();
        AppHost.runUntil(() -> false, Duration.ofMillis(200));
        assertEquals(NowPlayingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Media keys arrive through the broadcast path; play/pause resumes Alpha, which was paused
        // above.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(() -> playing("Alpha"));
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor(() -> playing("Bravo"));
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitFor(() -> playing("Alpha"));

        // What the lock screen is given (the host has no lock screen to read it back from).
        RemoteControlClient lockScreen = ReflectionHelpers.getField(service.getSessionNotification(), "remoteClient");
        // These reflective reads depend on the field names in the session notification and the
        // platform client; if either name changes, the read breaks.
        MediaMetadata shown = ReflectionHelpers.getField(lockScreen, "mMediaMetadata");
        assertEquals("Alpha", shown.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Ana", shown.getString(MediaMetadata.METADATA_KEY_ARTIST));
    }

    /** Losing audio focus pauses, "can duck" lowers the volume until the gain, a transient loss resumes. */
    @Test
    public void audioFocusPausesDucksAndResumes() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume starts at maximum so the duck can be seen; with a maximum of 15, for example, the
        // ducked level is ceil(15 * 0.2) = 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        row(tracks(), "Alpha").performClick();
        waitFor(() -> playing("Alpha"));
        // This is the listener the service passed with its last focus request; calling it directly
        // plays the part of another app taking and returning focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // Ducking keeps playing at the lower volume, and the gain brings the volume back to
        // maximum.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals((int) Math.ceil(max * 0.2), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(playing("Alpha"));

        // A transient loss pauses, and the gain after it resumes play at full volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(() -> !service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> playing("Alpha") && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max);

        // A permanent loss pauses, with no gain to follow.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor(() -> !service.isPlaying());
    }

    /**
     * Casting, a track the receiver cannot load (its file has gone) never starts playing, and Now Playing
     * shows the wait dialog; the next track takes it away.
     */
    @Test
    public void theWaitDialogShowsWhileTheReceiverDoesNotPlayAndGoesWithTheNextTrack() throws Exception {
        row(tracks(), "Alpha").performClick();
        waitFor(() -> playing("Alpha"));
        CastContext.getSharedInstance(app).getSessionManager()
                .startSession(new CastDevice("Living Room", (Inet4Address) InetAddress.getByName("127.0.0.1")));
        // The cast session just started must put the service in play mode 2 with Alpha still
        // playing.
        waitFor(() -> service.getPlayMode() == 2 && playing("Alpha"));
        // Deleting bravo.wav leaves the next track with no file for the receiver to load.
        assertTrue(new File(folder.getRoot(), "bravo.wav").delete());

        NowPlayingActivity nowPlaying = (NowPlayingActivity) openNowPlaying();
        nowPlaying.findViewById(R.id.thumb_next).performClick();
        // Next moves to Bravo, which never plays, so the wait dialog, found by its fragment tag,
        // shows while Bravo stays current.
        waitFor(() -> waitDialog(nowPlaying) != null && waitDialog(nowPlaying).getDialog().isShowing());
        assertEquals("Bravo", current());
        // A further next goes to Charlie, which loads, and the dialog must be removed.
        nowPlaying.findViewById(R.id.thumb_next).performClick();
        waitFor(() -> playing("Charlie") && waitDialog(nowPlaying) == null);
    }

    // ---- helpers ----

    private static final List<String> ALL = Arrays.asList("Alpha", "Bravo", "Charlie", "Delta");

    /**
     * Returns the titles in queue order as a new list, so sorting it leaves the queue untouched.
     */
    private static List<String> titles(List<MusicData.Song> songs) {
        List<String> titles = new ArrayList<>();
        for (MusicData.Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /**
     * Sorts in place and returns the same list.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static DialogFragment waitDialog(NowPlayingActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WaitingDialogFragment");
    }

    /** A grid cell that shows the album title, or null. */
    private static View cell(RecyclerView list, String album) {
        // A null list, as when no page is shown yet, gives null, which lets the waits keep
        // polling.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_album_title);
            if (text != null && text.getText().toString().equals(album)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A headset or remote key pressed and let go: the system sends both to the media button receiver. */
    private void mediaButton(int keyCode) {
        // Sends down and then up, each as its own ACTION_MEDIA_BUTTON broadcast carrying the key
        // event in EXTRA_KEY_EVENT.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    private RecyclerView tracks() {
        return shownList(main.findViewById(R.id.viewPager));
    }

    /** The page a pager shows (the pagers also hold pages added twice and never laid out). */
    private static View shownPage(ViewPager pager) {
        // The shown page is the laid-out child whose left edge equals the pager's scroll offset;
        // for example, page 1 sits at left 1080 when scrollX is 1080.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getWidth() > 0 && page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        return null;
    }

    private static RecyclerView shownList(ViewPager pager) {
        View page = shownPage(pager);
        // Each page's list has the same id; this gives null when no page is shown.
        return page == null ? null : (RecyclerView) page.findViewById(R.id.list);
    }

    /** A view on the page Now Playing shows. */
    private static <T extends View> T onPage(Activity nowPlaying, int id) {
        // Needs a laid-out page: when there is none, the null from shownPage makes this throw.
        return shownPage((ViewPager) nowPlaying.findViewById(R.id.viewPager)).findViewById(id);
    }

    /** Lets a smooth scroll (a tab or page tapped) run to its end: a pager moves as the screen is drawn. */
    private static void settle(Activity activity) throws InterruptedException {
        // Runs two rounds, each half a second of looping followed by a full draw of the decor view
        // into a bitmap of its size, because the pager advances its scroll while drawing.
        for (int i = 0; i < 2; i++) {
            AppHost.runUntil(() -> false, Duration.ofMillis(500));
            View decor = activity.getWindow().getDecorView();
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The row of a list that shows the title, or null. */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.song_title);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private String current() {
        // Maps the service's track id to a song through the queue; an id the queue does not know
        // gives null.
        MusicData.Song song = app.getPlayQueue().findSongById(service.getTrackId());
        return song == null ? null : song.getTitle();
    }

    private boolean playing(String title) {
        // Both parts must hold, so the right track while paused counts as false.
        return service.isPlaying() && title.equals(current());
    }

    /** Taps the mini player and brings up the screen it asks for. */
    private Activity openNowPlaying() {
        // The mini player must be visible and laid out. The intent it starts is read from the
        // application's shadow and must name Now Playing.
        main.findViewById(R.id.miniplayer_layout).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NowPlayingActivity.class, intent).setup().get();
    }

    /** Touches a horizontal bar at a fraction of its track and lets go. */
    private static void touch(View bar, float fraction) {
        // x is measured inside the padding: with 10 px of padding on each side of a 220 px bar,
        // 0.5 gives 10 + 0.5 * 200 = 110; y is the vertical middle.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // When the wait gives up, the failure message records the current title, the playing flag,
        // the position and the queue position.
        assertTrue(current() + " playing " + service.isPlaying() + " at " + service.getPosition() + " queue "
                + app.getPlayQueue().getPosition(), AppHost.runUntil(condition, Duration.ofSeconds(10)));
    }

    /**
     * The artist screen's play button plays nothing before the artist's tracks are loaded (its loader is
     * held here), and plays them shuffled once they are.
     */
    @Test
    public void theArtistScreenPlayButtonWaitsForTheArtistsTracks() throws Exception {
        ViewPager pager = main.findViewById(R.id.viewPager);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        settle(main);
        // Artist rows are matched by text anywhere in the row, so this uses
        // LibraryScreensTest.row, not this class's row, which only reads song titles.
        waitFor(() -> LibraryScreensTest.row(shownList(pager), "Milo") != null);
        LibraryScreensTest.row(shownList(pager), "Milo").performClick();
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTask work is only collected and not run, so the artist screen's
        // loader is held.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Activity artist = Robolectric.buildActivity(TopDetailViewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The button is tapped before the tracks have loaded, so play must not start.
        artist.findViewById(R.id.play_fab).performClick();
        assertFalse(service.isPlaying());

        // The normal executor comes back and the held tasks run on the thread pool; the queue's
        // artistSongs field, read by reflection, fills once they finish.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitFor(() -> !ReflectionHelpers.<List<?>>getField(app.getPlayQueue(), "artistSongs").isEmpty());
        // A second tap, now that the tracks are loaded, plays Milo's two tracks shuffled, starting
        // from the first one queued.
        artist.findViewById(R.id.play_fab).performClick();
        waitFor(() -> service.isPlaying());
        assertEquals(Arrays.asList("Charlie", "Delta"), sorted(titles(app.getPlayQueue().getQueue())));
        assertEquals(app.getPlayQueue().getQueue().get(0).getTitle(), current());
    }

    /**
     * The main screen turned (destroyed and made again) while a track plays leaves the notification and the
     * lock screen controls to the service, which plays on.
     */
    @Test
    public void turningTheMainScreenKeepsTheNotificationAndTheLockScreen() throws Exception {
        row(tracks(), "Alpha").performClick();
        waitFor(() -> playing("Alpha"));
        // recreate destroys this instance, and idling the main looper lets that finish.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isDestroyed());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(playing("Alpha"));
        // Notification id 1 and the lock-screen client must still exist, with playback going on.
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertNotNull(ReflectionHelpers.getField(service.getSessionNotification(), "remoteClient"));
    }

    /** The local player, its track played to the end, starts the next source it is given. */
    @Test
    public void theLocalPlayerStartsTheNextSourceAfterATrackHasEnded() throws Exception {
        // A fresh player outside the service. The callback records each state, errors as negative
        // numbers, and completion as a flag.
        LocalMediaPlayer player = new LocalMediaPlayer(app);
        List<Integer> states = new ArrayList<>();
        boolean[] ended = {false};
        player.setListener(new LocalMediaPlayer.LocalPlayerCallback() {
            @Override public void onCompletion() { ended[0] = true; }
            @Override public void onStateChanged(int state) { states.add(state); }
            @Override public void onError(int error) { states.add(-error); }
        });
        // The first source is played to its end, and the test waits for that end.
        player.setSourcePath(new File(folder.getRoot(), "alpha.wav").getAbsolutePath());
        player.play(0);
        waitFor(() -> ended[0]);

        // Only the second source's states count: they must be exactly 0 then 1, and the 1 must
        // arrive within the wait.
        states.clear();
        player.setSourcePath(new File(folder.getRoot(), "bravo.wav").getAbsolutePath());
        player.play(0);
        waitFor(() -> states.contains(1));
        assertEquals(Arrays.asList(0, 1), states);
        player.release();
    }
}
