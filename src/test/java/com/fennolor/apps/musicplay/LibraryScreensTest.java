/*
 * Drives the app's library screens end to end under Robolectric by clicking real views. Each test
 * installs a media store from a text library through AppHost, starts the main screen, and walks
 * the tabs, detail screens, search, drawer and About screen. When a row is tapped, tap reads the
 * started intent back from the activity's shadow and builds the next activity from it, so each
 * screen comes from exactly the intent the app produced. Lists, art and playback arrive
 * asynchronously, so most checks poll through AppHost.runUntil with a timeout. The static helpers
 * row, tap, content and assertShows are also used by PlaybackJobsTest.
 */
package com.fennolor.apps.musicplay;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.musicplay.activities.AboutActivity;
import com.fennolor.apps.musicplay.activities.NoDetailViewActivity;
import com.fennolor.apps.musicplay.activities.NowPlayingActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on the Robolectric test runner, so the Android classes, the main looper and the shadows
 * read through shadowOf are all simulated in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    /**
     * Runs after every test, passed or failed, so the app that AppHost.start brought up in one
     * test is stopped before the next test installs its store.
     */
    @After
    public void stopApp() {
        AppHost.stop();
    }
    /**
     * The shared sample library, resolved against the working directory; the album, artist, genre
     * and track names asserted below all come from it.
     */
    private static final File SAMPLE = new File("stubs/sample/library.txt");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** An empty library shows each tab's empty view; a change in the store fills the four tabs. */
    @Test
    public void tabsShowTheEmptyViewThenFillWhenTheStoreChanges() throws Exception {
        // The store starts from a file with no track lines, so every tab must settle on its empty
        // view with the loading spinner hidden.
        File empty = temp.newFile("empty.txt");
        Files.write(empty.toPath(), "# no tracks\n".getBytes());
        MediaStoreProvider store = AppHost.installMediaStore(empty);
        FragmentActivity main = (FragmentActivity) AppHost.start().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Tabs 0 to 3 are visited in turn; page() moves the pager first, so each fragment's view
        // exists before its views are polled.
        for (int i = 0; i < 4; i++) {
            View page = page(main, pager, i);
            assertTrue("tab " + i + " empty view", AppHost.runUntil(() -> page.findViewById(
                    R.id.music_list_empty_view).getVisibility() == View.VISIBLE
                    && page.findViewById(R.id.music_list_tab_spinner).getVisibility() != View.VISIBLE,
                    Duration.ofSeconds(10)));
        }
        // Once all four tabs have been visited, exactly four pager fragments exist, with none
        // added twice by the moves back and forth.
        assertEquals(4, pages(main));

        // Loading the sample into the running store must reach the open tabs without a restart;
        // each tab then has to show two known names and hide its empty view.
        store.load(SAMPLE);
        // Two texts per tab, in tab order: tracks (with its Shuffle all row), albums, artists,
        // genres.
        String[][] expected = {{"Shuffle all", "City Rain"}, {"Quiet Rooms", "Night Drive"},
                {"The Lanterns", "Ana Reyes"}, {"Jazz", "Rock"}};
        for (int i = 0; i < 4; i++) {
            View page = page(main, pager, i);
            String[] names = expected[i];
            assertTrue("tab " + i + " fills", AppHost.runUntil(() -> AppHost.shows(page, names[0]) && AppHost.shows(page, names[1])
                    && page.findViewById(R.id.music_list_empty_view).getVisibility() != View.VISIBLE,
                    Duration.ofSeconds(10)));
        }
    }

    /**
     * Album to its tracks; artist to its albums to an album's tracks; genre to its artists to their albums
     * to tracks, each screen built from the intent the tapped row started, with its header and counts.
     */
    @Test
    public void albumsArtistsAndGenresOpenDownToTheirTracks() throws Exception {
        AppHost.installMediaStore(SAMPLE);
        FragmentActivity main = (FragmentActivity) AppHost.start().get();
        ViewPager pager = main.findViewById(R.id.viewPager);

        // Album path: the Albums tab row opens the album screen, whose header gives the title, the
        // album artist and the track count.
        Activity album = tap(main, page(main, pager, 1), "Night Drive");
        assertHeader(album, "Night Drive", "The Lanterns", "3 tracks");
        assertShows(album, "City Rain", "Neon Avenue", "Slow Tide");

        // Artist path: two levels, first the artist's albums, then one album's tracks.
        Activity artist = tap(main, page(main, pager, 2), "Ana Reyes");
        assertHeader(artist, "Ana Reyes", "2 albums", "3 tracks");
        Activity artistAlbum = tap(artist, content(artist), "First Songs");
        assertHeader(artistAlbum, "First Songs", "Ana Reyes", "2 tracks");
        assertShows(artistAlbum, "Morning Light", "River Road");

        // Genre path: Rock lists its artists, and through the genre Ana Reyes counts only her Rock
        // material (1 album, 1 track), not the 2 albums and 3 tracks from the Artists tab.
        Activity genre = tap(main, page(main, pager, 3), "Rock");
        assertShows(genre, "The Lanterns", "Ana Reyes");
        Activity genreArtist = tap(genre, content(genre), "Ana Reyes");
        assertHeader(genreArtist, "Ana Reyes", "1 album", "1 track");
        // Night Drive reached through the genre artist is narrowed to that artist. Its header
        // names Ana Reyes rather than The Lanterns, and it lists Slow Tide but not City Rain,
        // which the plain album screen showed.
        Activity genreAlbum = tap(genreArtist, content(genreArtist), "Night Drive");
        assertHeader(genreAlbum, "Night Drive", "Ana Reyes", "1 track");
        assertShows(genreAlbum, "Slow Tide");
        assertFalse(AppHost.shows(content(genreAlbum), "City Rain"));
    }

    /**
     * The spacer rows after each list (room for the mini player, tapped while it is hidden) open nothing
     * and play nothing: the tracks, albums and artists tabs, an artist's albums, a genre artist's albums and an
     * album's tracks.
     */
    @Test
    public void spacerRowsOpenAndPlayNothing() throws Exception {
        AppHost.installMediaStore(SAMPLE);
        FragmentActivity main = (FragmentActivity) AppHost.start().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The queue position before any spacer tap is kept, so the end of the test can show that
        // it did not move.
        Common app = (Common) RuntimeEnvironment.getApplication();
        int position = app.getPlayQueue().getPosition();

        // Only tabs 0 to 2 (tracks, albums, artists) are used; the genre tab's spacer is never
        // clicked.
        for (int i = 0; i < 3; i++) {
            spacer(page(main, pager, i)).performClick();
        }
        // Each detail screen is opened through a normal row first, and then the spacer of its own
        // list is clicked.
        Activity artist = tap(main, page(main, pager, 2), "Ana Reyes");
        spacer(content(artist)).performClick();
        Activity genre = tap(main, page(main, pager, 3), "Rock");
        Activity genreArtist = tap(genre, content(genre), "Ana Reyes");
        spacer(content(genreArtist)).performClick();
        Activity album = tap(genreArtist, content(genreArtist), "Night Drive");
        spacer(content(album)).performClick();

        // A spacer tap that opened something would leave a started intent on the screen it was
        // tapped in. The genre screen is left out because no spacer was clicked there.
        for (Activity screen : new Activity[]{main, artist, genreArtist, album}) {
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        assertEquals(position, app.getPlayQueue().getPosition());
        // The test takes a track id of -1 as the service never having been given a track, so no
        // spacer started playback.
        assertEquals(-1, app.getPlaybackService().getTrackId());
    }

    /**
     * Search from the main toolbar; artist, album and track sections; an artist or album opens, a track
     * plays; no match shows the empty view; collapsing the search closes the screen.
     */
    @Test
    public void searchFindsOpensAndPlays() throws Exception {
        AppHost.installMediaStore(SAMPLE);
        Activity main = AppHost.start().get();
        // The condition is never true, so the new main screen runs for the full half second before
        // the search menu item is triggered from the toolbar.
        AppHost.runUntil(() -> false, Duration.ofMillis(500));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_search, 0);
        // The search action starts another activity, which is built from that intent so it gets
        // the extras the app sent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(NoDetailViewActivity.class, intent).setup().get();
        // The search screen's toolbar carries the query field as the action view of its first menu
        // item.
        MenuItem item = ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().getItem(0);
        SearchView field = (SearchView) item.getActionView();

        // With submit false, results must follow the text as it is typed.
        field.setQuery("lanterns", false);
        assertShows(search, "Artists", "The Lanterns");
        Activity artist = tap(search, content(search), "The Lanterns");
        assertEquals("The Lanterns", ((TextView) artist.findViewById(R.id.top_detail_title)).getText().toString());

        // "ri": no artist, the album "Night Drive" (shown with its artist) and the track "River Road".
        field.setQuery("ri", false);
        assertShows(search, "Albums", "Tracks", "River Road");
        assertFalse(AppHost.shows(content(search), "Artists"));
        // Album rows also show their artist, so the Night Drive row itself must contain The
        // Lanterns.
        assertTrue(AppHost.shows(row(content(search), "Night Drive"), "The Lanterns"));
        Activity album = tap(search, content(search), "Night Drive");
        assertEquals("Night Drive", ((TextView) album.findViewById(R.id.top_detail_title)).getText().toString());

        // Robolectric's media player only prepares sources it has been told about. Registering
        // this file with a 2000 ms duration and no preparation delay lets the tapped track start.
        String path = new File("stubs/sample/river-road.wav").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        row(content(search), "River Road").performClick();
        AudioPlaybackService service = ((Common) RuntimeEnvironment.getApplication()).getPlaybackService();
        // Playback starts asynchronously, so the test waits on the service; River Road is expected
        // to be track id 2.
        assertTrue(AppHost.runUntil(service::isPlaying, Duration.ofSeconds(10)));
        assertEquals(2, service.getTrackId());

        // A query with no match must show the empty-result view.
        field.setQuery("zzz", false);
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_result).getVisibility());
        // Collapsing the search field is how the user leaves search, so the screen must be
        // finishing right after it.
        item.collapseActionView();
        assertTrue(search.isFinishing());
    }

    /**
     * Album art in list thumbnails (the default art for an album with none), in Now Playing and in the
     * notification, for the playing track's album.
     */
    @Test
    public void albumArtShowsInListsNowPlayingAndTheNotification() throws Exception {
        AppHost.installMediaStore(SAMPLE);
        FragmentActivity main = (FragmentActivity) AppHost.start().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Each thumbnail is checked through its bitmap description, which names the file or
        // resource the bitmap came from; Milo Park has no art and must get the default album art.
        View artists = page(main, pager, 2);
        assertArt(artists, "Ana Reyes", "art-blue.png");
        assertArt(artists, "The Lanterns", "art-red.png");
        assertArt(artists, "Milo Park", "ic_music_default_album_art_large");

        // A track of First Songs is played, so art-blue.png is the art expected in the
        // notification and in Now Playing.
        Activity album = tap(main, page(main, pager, 1), "First Songs");
        String path = new File("stubs/sample/river-road.wav").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        row(content(album), "River Road").performClick();
        Common app = (Common) RuntimeEnvironment.getApplication();
        assertTrue(AppHost.runUntil(app.getPlaybackService()::isPlaying, Duration.ofSeconds(10)));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 is read from the shadow, and its RemoteViews are inflated
        // into real views so its art view can be inspected like any other view.
        View notification = shadowOf(notifications).getNotification(1).contentView.apply(app, null);
        assertTrue(description(notification.findViewById(R.id.notif_album_art)).contains("art-blue.png"));

        // The mini player only appears once something plays, so the test waits for it before
        // tapping.
        assertTrue(AppHost.runUntil(() -> album.findViewById(R.id.miniplayer_layout) != null, Duration.ofSeconds(10)));
        album.findViewById(R.id.miniplayer_layout).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Now Playing is built from the intent recorded on the application's shadow; its art is
        // then polled, since it is loaded after setup.
        Activity nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class, intent).setup().get();
        View art = nowPlaying.findViewById(R.id.nowplaying_albumart_img);
        assertTrue(AppHost.runUntil(() -> description(art).contains("art-blue.png"), Duration.ofSeconds(10)));
        // Now Playing's pager holds two page fragments.
        assertEquals(2, pages((FragmentActivity) nowPlaying));
    }

    /** The row showing the name has, once loaded, the art whose description holds the given part. */
    private static void assertArt(View list, String name, String part) throws Exception {
        // row() is evaluated on every poll, because the list binds rows and loads thumbnails after
        // its first layout, and a row seen once may later be rebound.
        assertTrue(name + " art " + part, AppHost.runUntil(() -> row(list, name) != null
                && description(row(list, name).findViewById(R.id.album_art_thumb)).contains(part),
                Duration.ofSeconds(10)));
    }

    /** What the image view shows: the description of its bitmap, through a fade-in's last layer. */
    private static String description(View view) {
        // Art fades in through a TransitionDrawable; layer 1 is the image it fades to, so that
        // layer decides what is shown.
        Drawable drawable = ((ImageView) view).getDrawable();
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        // Anything other than a bitmap, or a null bitmap, gives an empty description, which never
        // contains the expected part.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap == null ? "" : shadowOf(bitmap).getDescription();
    }

    /**
     * The drawer's About opens the About screen (version from the package, policy link), Up closes it and
     * Home is checked again; Back closes the open drawer first, then the screen.
     */
    @Test
    public void drawerOpensAboutAndBackAndUpReturn() throws Exception {
        AppHost.installMediaStore(SAMPLE);
        Activity main = AppHost.start().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView navigation = main.findViewById(R.id.navigation_drawer);
        // The drawer opens without animation so the About item can be triggered at once; About is
        // started for a result.
        drawer.openDrawer(GravityCompat.START, false);
        navigation.getMenu().performIdentifierAction(R.id.drawer_about, 0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity about = Robolectric.buildActivity(AboutActivity.class, request.intent).setup().get();

        // The expected text is built from the installed package's versionName, so it follows
        // whatever version the build sets.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals("Version " + version, ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());
        // The first clickable span in the policy text is clicked directly; it must start an intent
        // whose data string is the policy URL resource.
        TextView policy = about.findViewById(R.id.about_app_policy);
        ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class)[0].onClick(policy);
        assertEquals(about.getString(R.string.about_policy_url), shadowOf(about).getNextStartedActivity().getDataString());
        // Up, sent as the home menu item, must finish About.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
        // The cancelled result is handed back to main by hand, as returning from About would do,
        // and the drawer's Home item must then be checked again.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(navigation.getMenu().findItem(R.id.drawer_home).isChecked());

        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, the first Back only starts closing it; the drawer settles over
        // frames, which the poll drives, and main must not finish.
        main.onBackPressed();
        assertTrue(AppHost.runUntil(() -> {
            drawer.computeScroll(); // what each drawn frame does
            return !drawer.isDrawerOpen(GravityCompat.START);
        }, Duration.ofSeconds(5)));
        assertFalse(main.isFinishing());
        // The drawer is now closed, so the second Back finishes the main screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Clicks the list row that shows the text and builds the activity it started from that intent. */
    static Activity tap(Activity from, View list, String text) throws Exception {
        // Waits for the row to be bound, since lists fill asynchronously; the assertion message is
        // the text that was looked for.
        assertTrue(text, AppHost.runUntil(() -> row(list, text) != null, Duration.ofSeconds(10)));
        row(list, text).performClick();
        // The intent is taken from the activity where the click happened, and its component class
        // name picks the activity type, so any kind of detail screen can follow.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the new activity through create, start and resume, so its views exist when
        // it is returned.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The item view of a RecyclerView under the root that shows the text. */
    static View row(View root, String text) {
        // Searches depth first. The direct children of a RecyclerView are the candidate rows,
        // checked with AppHost.shows; other view groups are searched only while visible, and any
        // other view gives null. The first match in child order wins, so the rows of a hidden
        // fragment container are never returned.
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHost.shows(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
        } else if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View row = row(((ViewGroup) root).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The spacer row (view type -1) at the end of the list under the root, once the list is scrolled to it. */
    private static View spacer(View root) throws Exception {
        // A one-element array, so the polled lambda can keep what it found.
        View[] spacer = new View[1];
        assertTrue(AppHost.runUntil(() -> {
            RecyclerView list = list(root);
            // An empty list, or one with no adapter yet, has no spacer, so the poll simply
            // repeats.
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                // Scrolling to the last adapter position lays out the trailing rows, including the
                // spacer; the scan keeps the last child whose view type is -1.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() == -1) {
                        spacer[0] = list.getChildAt(i);
                    }
                }
            }
            return spacer[0] != null;
        }, Duration.ofSeconds(10)));
        return spacer[0];
    }

    /** The first RecyclerView under the root that is shown. */
    private static RecyclerView list(View root) {
        // Unlike row(), this returns a RecyclerView whatever its own visibility; only the groups
        // above it have to be visible.
        if (root instanceof RecyclerView) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView list = list(((ViewGroup) root).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * The activity's fragment container, the root that every detail screen's list is searched
     * from.
     */
    static View content(Activity activity) {
        return activity.findViewById(R.id.fragment_container);
    }

    /**
     * Waits for each text in turn, so a failure names the first text that never showed.
     */
    static void assertShows(Activity activity, String... texts) throws Exception {
        for (String text : texts) {
            assertTrue(text, AppHost.runUntil(() -> AppHost.shows(content(activity), text), Duration.ofSeconds(10)));
        }
    }

    /**
     * Detail screens share one header: a title, a description line (the album artist, or the album
     * count for an artist) and a sub line holding the track count.
     */
    private static void assertHeader(Activity detail, String title, String description, String sub) {
        assertEquals(title, ((TextView) detail.findViewById(R.id.top_detail_title)).getText().toString());
        assertEquals(description, ((TextView) detail.findViewById(R.id.top_detail_description)).getText().toString());
        assertEquals(sub, ((TextView) detail.findViewById(R.id.top_detail_sub_description)).getText().toString());
    }

    /** How many pager pages the activity's fragment manager holds. */
    private static long pages(FragmentActivity activity) {
        // Pager pages are recognised by the tag the support FragmentPagerAdapter gives them:
        // android:switcher: followed by the pager id and the position.
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getTag() != null && f.getTag().startsWith("android:switcher:")).count();
    }

    /** The view of the pager's page at a position, after the pager has moved there. */
    private static View page(FragmentActivity activity, ViewPager pager, int position) throws Exception {
        // Without a smooth scroll the pager jumps straight to the position, and the page fragment
        // is made directly.
        pager.setCurrentItem(position, false);
        String tag = "android:switcher:" + pager.getId() + ":" + position;
        // The result of this wait is not asserted. Afterwards the fragment is looked up by its
        // tag, for example android:switcher:<pager id>:2 for the artists tab.
        AppHost.runUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        }, Duration.ofSeconds(10));
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }
}
