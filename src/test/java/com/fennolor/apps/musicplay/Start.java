/*
 * Runs the app's startup once outside a device and saves an image of its main screen. main takes a
 * library file and an output image path, puts them in system properties, and runs the single test
 * through JUnitCore. run then loads the library into the media store, starts the app, waits for
 * its first screen to fill, and draws it.
 */
package com.fennolor.apps.musicplay;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;

import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.xfiplayer.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

/**
 * The app's start in its host (README, "Run the app"): Robolectric creates the Application from the manifest, then
 * its playback service and the launcher, over the stand-in media store filled from the library file given on the
 * command line. The main looper runs until the library is loaded, and the screen is written to a PNG file.
 *
 * Usage: Start &lt;library file&gt; &lt;png file&gt;
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // Exactly two arguments are needed, the library file and the output image; any other count
        // exits with status 2 before anything starts.
        if (args.length != 2) {
            System.err.println("usage: Start <library file> <png file>");
            System.exit(2);
        }
        // JUnitCore starts the test class by reflection and passes it no arguments, so the two
        // paths reach run() through these system properties.
        System.setProperty("xfi.library", args[0]);
        System.setProperty("xfi.screen", args[1]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 means the test passed, and 1 means it failed; each failure's trace has
        // already been printed to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File library = new File(System.getProperty("xfi.library"));
        // The native graphics runtime takes its JNI class references (JniConstants) on first use
        // through a JNIEnv that each caller writes into one global: when two image loader threads
        // decode their first album art together, one looks classes up with the other's JNIEnv and
        // the JVM aborts ("Class not found: java/nio/FloatBuffer"). A decode from a file
        // descriptor here on the main thread makes that first use before the loader starts.
        try (FileInputStream in = new FileInputStream(library)) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        // The media store has to hold the library before the app starts, because the app reads it
        // during startup.
        AppHost.installMediaStore(library);
        Activity main = AppHost.start().get();
        Common app = (Common) RuntimeEnvironment.getApplication();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Waits up to 30 s, until the play queue holds at least one artist and the pager has built
        // a page, since either one alone can leave an empty screen.
        AppHost.runUntil(() -> !app.getPlayQueue().getArtists().isEmpty() && pager.getChildCount() > 0,
                Duration.ofSeconds(30));
        // The image loader works in the background: give the first page's art its time.
        AppHost.runUntil(() -> false, Duration.ofSeconds(2));
        File png = new File(System.getProperty("xfi.screen"));
        AppHost.drawScreen(main, png);
        System.out.println("Main screen written to " + png.getAbsolutePath());
    }
}
