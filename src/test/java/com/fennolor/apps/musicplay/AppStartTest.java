/*
 * Robolectric tests of app start. The first checks that the manifest's Application, service and
 * launcher come up and that each of the four tabs lists names from the sample library. The second
 * checks that a launcher stopped before the service exists is not kept as a play-state listener.
 * Each test installs a media store before anything starts, and the @After destroys the service
 * that AppHost.start created.
 */
package com.fennolor.apps.musicplay;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.fennolor.apps.musicplay.activities.MainActivity;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.xfiplayer.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void stopApp() {
        // Runs after failed tests too, so the service's Cast and WiFi registrations do not carry
        // over into the next test.
        AppHost.stop();
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The Application, its service and the launcher come up from the manifest; each tab fills from the store. */
    @Test
    public void appStartsAndTheFourTabsFillFromTheMediaStore() throws Exception {
        // The path is relative to the directory the tests run from, and the store is filled before
        // start so the first queries see the tracks.
        AppHost.installMediaStore(new File("stubs/sample/library.txt"));
        Activity main = AppHost.start().get();

        Common app = (Common) RuntimeEnvironment.getApplication();
        assertTrue(app.getPlaybackService() instanceof AudioPlaybackService);
        assertTrue(main instanceof MainActivity);

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager pager = main.findViewById(R.id.viewPager);
        String[] categories = main.getResources().getStringArray(R.array.music_list_categories);
        // expected has exactly four entries, so the loop below reads one name for each tab.
        assertEquals(4, tabs.getTabCount());
        // One name from the sample library that each tab must show, in the tab order of music_list_categories.
        String[] expected = {"Blue Hour", "Quiet Rooms", "The Lanterns", "Jazz"};
        for (int i = 0; i < categories.length; i++) {
            assertEquals(categories[i], tabs.getTabAt(i).getText().toString());
            // Switches without animation; instantiateItem returns that page's fragment, whose view
            // may take a few looper rounds to appear.
            pager.setCurrentItem(i, false);
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            String name = expected[i];
            assertTrue("tab " + categories[i] + " shows " + name,
                    AppHost.runUntil(() -> page.getView() != null && AppHost.shows(page.getView(), name), Duration.ofSeconds(10)));
        }
    }

    /**
     * The launcher (over a library with no tracks yet) is left, its screen stopped, before the service it asked
     * for is up, and is then destroyed: the service, ready in between, keeps no listener on the destroyed screen;
     * the launcher opened again gets one.
     */
    @Test
    public void aLauncherLeftBeforeTheServiceIsUpIsNotKeptByIt() throws Exception {
        File empty = temp.newFile("empty.txt");
        // A library with no track lines leaves the store empty.
        Files.write(empty.toPath(), "# no tracks\n".getBytes());
        AppHost.installMediaStore(empty);
        // Built directly rather than through AppHost.start, so no service is started yet; pause
        // and stop leave it stopped but not destroyed.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // start() now creates the service and a second launcher, which registers with the service
        // once it is up.
        ActivityController<? extends Activity> again = AppHost.start();
        AudioPlaybackService service = ((Common) RuntimeEnvironment.getApplication()).getPlaybackService();
        // Destroyed only after the service is up, which is the order this test checks.
        left.destroy();

        assertFalse(service.getPlayStateListeners().contains(left.get()));
        assertTrue(service.getPlayStateListeners().contains(again.get()));
    }
}
