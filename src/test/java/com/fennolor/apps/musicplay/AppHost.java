/*
 * Boots the app under Robolectric and drives its screens for the tests. installMediaStore comes
 * before start(), so the screens that start() brings up query a filled store. start() keeps the
 * service controller in a static field, and stop() or destroyService() later destroys it; tests
 * call stop() after each case. runUntil is the waiting step used by the other helpers and by the
 * tests: it moves the main looper on in 100 ms steps while real time passes for background
 * threads. The view helpers find rows and text in the view tree, and drawScreen renders a window
 * to a PNG file.
 */
package com.fennolor.apps.musicplay;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.apps.musicplay.activities.NowPlayingActivity;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.xfiplayer.R;

import com.google.android.gms.cast.framework.CastContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import standin.MediaStoreProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host the way a device does: the Application (created by Robolectric from the manifest)
 * has asked for its playback service, which is created from that request, then the manifest's launcher activity
 * comes up. The stand-in media store is registered first and filled from a library file.
 */
public final class AppHost {

    /**
     * Used by playSong both to find the row and to wait until playback starts.
     */
    private static final Duration WAIT = Duration.ofSeconds(15);

    /** The service the last start created; stop() destroys it. */
    private static ServiceController<? extends Service> service;

    private AppHost() {
    }

    /**
     * Registers the stand-in media store filled from the library file, and gives ShadowMediaPlayer each track's
     * file with its real length, read from the file, so that it plays.
     */
    public static MediaStoreProvider installMediaStore(File library) throws IOException {
        ProviderInfo info = new ProviderInfo();
        // MediaStore content URIs use the authority "media", so the app's resolver queries reach
        // this provider.
        info.authority = "media";
        MediaStoreProvider provider = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
        provider.load(library);
        // Only the file path column is read; each row is one track file.
        try (Cursor tracks = provider.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"},
                null, null, null)) {
            while (tracks.moveToNext()) {
                String path = tracks.getString(0);
                try {
                    AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(path));
                    // Length in ms is frames × 1000 / frame rate, for example 132300 frames at
                    // 44100 Hz gives 3000 ms; 1000L keeps the product in long arithmetic. The 10
                    // passed with it is ShadowMediaPlayer's preparation delay in ms.
                    int lengthMs = (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(lengthMs, 10));
                } catch (UnsupportedAudioFileException e) {
                    // A file that AudioSystem cannot read fails setup with an IOException that
                    // names its path.
                    throw new IOException(path + ": " + e.getMessage(), e);
                }
            }
        }
        return provider;
    }

    /** Creates and starts the service the Application asked for, then launches the launcher activity. */
    public static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        // Getting the Application here means it has been created from the manifest, and its start
        // request for the service has been recorded.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric keeps static fields from test to test; an app process of its own starts without a manager.
        ReflectionHelpers.setStaticField(Common.class, "wifiManager", null);
        // Takes the first recorded service start; if the Application started none, this is null
        // and getComponent throws.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        Class<? extends Service> serviceClass =
                Class.forName(serviceIntent.getComponent().getClassName()).asSubclass(Service.class);
        // create() and then startCommand with flags 0 and start id 1 match a first start of the
        // service.
        service = Robolectric.buildService(serviceClass, serviceIntent).create().startCommand(0, 1);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    /**
     * Destroys the service of the last start, as the end of the app's process would: the device managers it
     * registered with outlive a test in the host's statics.
     */
    public static void stop() {
        // Does nothing when no start ran or destroyService already destroyed the service.
        if (service != null) {
            // A Cast session is left first, as a person leaves it, so that the service goes back to local mode.
            CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().endCurrentSession(true);
            // Lets the callbacks of the ended session run on the main looper before the service is
            // destroyed.
            shadowOf(Looper.getMainLooper()).idle();
            // The WiFi device manager is held while the service ends, then let go at once: its delayed end would run
            // in the next test's host, where the receiver it unregisters is unknown, and stop nothing.
            Common.getWifiManager().registerClient(AppHost.class);
            service.destroy();
            service = null;
            Common.getWifiManager().unRegisterClient(AppHost.class, 0);
        }
    }

    /** Destroys the service of the last start as the system may while it plays: a Cast session stays open. */
    public static void destroyService() {
        // Unlike stop(), this ends no Cast session and has no null check: called without a live
        // service it throws NullPointerException, and a later stop() does nothing.
        Common.getWifiManager().registerClient(AppHost.class);
        service.destroy();
        service = null;
        Common.getWifiManager().unRegisterClient(AppHost.class, 0);
    }

    /** Lets the main looper and the app's background work run until the condition holds, at most the timeout. */
    public static boolean runUntil(BooleanSupplier condition, Duration timeout) throws InterruptedException {
        // The deadline is in real time. Each round moves the looper clock 100 ms and sleeps 20 ms,
        // so a 10 s timeout runs at most 500 rounds and may advance the looper up to about 50 s.
        long end = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked only after idling, so even a condition that already holds
            // costs one 100 ms step.
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Taps the song's row in the Tracks tab of the main screen, and waits until it plays. */
    public static void playSong(Activity main, String title) throws InterruptedException {
        ViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(0, false);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        View[] row = new View[1];
        // The one-element array lets the lambda keep the row it found; the page's view stays null
        // until the fragment has created it.
        assertTrue(runUntil(() -> page.getView() != null && (row[0] = row(page.getView(), title)) != null, WAIT));
        row[0].performClick();
        Common app = (Common) RuntimeEnvironment.getApplication();
        assertTrue(runUntil(() -> app.getPlaybackService().isPlaying(), WAIT));
    }

    private static View row(View view, String title) {
        // Only the rows a RecyclerView has laid out are its children, so a row scrolled off screen
        // is not found; titles must match exactly.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child.findViewById(R.id.song_title) != null
                        && title.equals(((TextView) child.findViewById(R.id.song_title)).getText().toString())) {
                    return child;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the main screen's mini player, which asks for Now Playing, and brings that activity up. */
    public static NowPlayingActivity openNowPlaying(Activity main) {
        main.findViewById(R.id.miniplayer_layout).performClick();
        // The click only records the start request; building the activity from that recorded
        // intent is what brings Now Playing up.
        NowPlayingActivity nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return nowPlaying;
    }

    /** Whether the view, or a view inside it, is shown with a text that holds the given one. */
    public static boolean shows(View view, String text) {
        // A hidden or gone view hides its whole subtree, even children that are themselves
        // VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView) {
            // A substring match, so "Jazz" also matches "Jazz Classics", and an empty text matches
            // any visible TextView.
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lays out the activity's window at the display size and draws it into a PNG file. It is drawn twice, a second
     * apart, so that fade-ins started by the first drawing (loaded album art) have ended in the second.
     */
    public static void drawScreen(Activity activity, File png) throws IOException {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs give the decor view the full display size whatever its content asks for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Clears the bitmap to transparent so the second drawing does not land on top of the
        // first.
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a relative name a parent directory, so mkdirs can create it.
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
