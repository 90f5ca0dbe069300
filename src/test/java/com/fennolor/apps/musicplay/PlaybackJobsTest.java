package com.fennolor.apps.musicplay;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.apps.musicplay.activities.NowPlayingActivity;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.xfiplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local playback as the app joins it: started from the app, driven by taps on its own views. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity main;
    private Common app;
    private AudioPlaybackService service;

    @Before
    public void startApp() throws Exception {
        AppHost.installMediaStore(library());
        main = AppHost.start().get();
        app = (Common) RuntimeEnvironment.getApplication();
        service = app.getPlaybackService();
        // The Tracks tab, as a swipe leaves it (a tap scrolls there smoothly, which needs the screen drawn).
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        waitFor(() -> row(tracks(), "Alpha") != null);
    }

    /** Four tracks of 5 s each (silent WAVs, 8-bit mono, 500 samples/s) on two albums; the first has art. */
    private File library() throws IOException {
        String[] tracks = {"Alpha | Ana | First | Folk | 1", "Bravo | Ana | First | Folk | 2",
                "Charlie | Milo | Second | Jazz | 1", "Delta | Milo | Second | Jazz | 2"};
        StringBuilder text = new StringBuilder();
        for (String track : tracks) {
            String file = track.substring(0, track.indexOf(' ')).toLowerCase() + ".wav";
            byte[] samples = new byte[2500];
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples),
                    new AudioFormat(500, 8, 1, false, false), samples.length), AudioFileFormat.Type.WAVE,
                    folder.getRoot().toPath().resolve(file).toFile());
            text.append(track).append(" | 5000 | ").append(file).append(" | ")
                    .append(track.startsWith("Alpha") ? new File("stubs/sample/art-blue.png").getAbsolutePath() : "")
                    .append('\n');
        }
        File library = folder.newFile("library.txt");
        Files.write(library.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return library;
    }

    /** Job 4: a row of the Tracks tab plays; Now Playing pauses, resumes, skips, goes back or restarts, seeks. */
    @Test
    public void aTrackPlaysFromTheTracksTabAndNowPlayingControlsIt() throws Exception {
        row(tracks(), "Bravo").performClick();
        waitFor(() -> playing("Bravo"));
        assertEquals(1, app.getPlayQueue().getPosition());

        Activity nowPlaying = openNowPlaying();
        View playPause = nowPlaying.findViewById(R.id.thumb_playpause);
        playPause.performClick();
        waitFor(() -> !service.isPlaying());
        playPause.performClick();
        waitFor(() -> playing("Bravo"));

        nowPlaying.findViewById(R.id.thumb_next).performClick();
        waitFor(() -> playing("Charlie"));
        // Before 4 s previous goes back a track; past 4 s it restarts the track.
        nowPlaying.findViewById(R.id.thumb_prev).performClick();
        waitFor(() -> playing("Bravo"));
        touch(nowPlaying.findViewById(R.id.nowplaying_seekbar), 0.9f);
        assertEquals(4500, service.getPosition(), 50);
        nowPlaying.findViewById(R.id.thumb_prev).performClick();
        waitFor(() -> playing("Bravo"));
        assertTrue(service.getPosition() < 4000);
        assertEquals(1, app.getPlayQueue().getPosition());
    }

    // ---- helpers ----

    /** The list of the page the pager shows (the Tracks tab once it is selected). */
    private RecyclerView tracks() {
        ViewPager pager = main.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getWidth() > 0 && page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.list);
            }
        }
        return null;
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
        MusicData.Song song = app.getPlayQueue().findSongById(service.getTrackId());
        return song == null ? null : song.getTitle();
    }

    private boolean playing(String title) {
        return service.isPlaying() && title.equals(current());
    }

    /** Taps the mini player and brings up the screen it asks for. */
    private Activity openNowPlaying() {
        main.findViewById(R.id.miniplayer_layout).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NowPlayingActivity.class, intent).setup().get();
    }

    /** Touches a horizontal bar at a fraction of its track and lets go. */
    private static void touch(View bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue(current() + " playing " + service.isPlaying() + " at " + service.getPosition() + " queue "
                + app.getPlayQueue().getPosition(), AppHost.runUntil(condition, Duration.ofSeconds(10)));
    }
}
