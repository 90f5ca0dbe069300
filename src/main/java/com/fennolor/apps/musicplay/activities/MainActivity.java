/*
 * Hosts the main library screen: a tabbed ViewPager of category lists, a navigation drawer and a
 * mini player, tied to the playback state held by the Common application object. At creation it
 * starts a library loader whose result refreshes the category pages, registers a MediaStore
 * observer for audio changes, and builds one tab per string in the categories array. Playback
 * callbacks from the service and from the application show or dismiss a buffering dialog, update
 * the mini player and move the now-playing mark in the track page. The play-state listener is held
 * only between onResume and onPause, and onDestroy undoes what onCreate registered.
 */
package com.fennolor.apps.musicplay.activities;

import android.app.LoaderManager;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fennolor.apps.musicplay.fragments.AlbumListFragment;
import com.fennolor.apps.musicplay.fragments.ArtistListFragment;
import com.fennolor.apps.musicplay.fragments.GenreListFragment;
import com.fennolor.apps.musicplay.fragments.SearchFragment;
import com.fennolor.apps.musicplay.fragments.SongListFragment;
import com.fennolor.apps.musicplay.fragments.WaitingDialogFragment;
import com.fennolor.apps.musicplay.loaders.LibraryLoader;
import com.fennolor.apps.musicplay.loaders.MediaStoreObserver;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.utils.ScalePageTransformer;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BackKeyActivity implements
        LoaderManager.LoaderCallbacks<Boolean>,
        NavigationView.OnNavigationItemSelectedListener,
        AudioPlaybackService.PlayStateListener, Common.PlaybackListener {
    private final static String TAG = MainActivity.class.getSimpleName();
    /**
     * Static so that the static nested CategoryItem can reach resources without an activity
     * reference; it holds the application context, not the activity.
     */
    private static Context appContext;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private WaitingDialogFragment waitingDialog;
    private MediaStoreObserver mediaObserver;
    private CategoryPagerAdapter pagerAdapter;
    private Common app;
    private CharSequence appTitle;
    private AudioPlaybackService playbackService;
    private PlayQueue playQueue;
    /**
     * One entry per string in the categories array, in array order; the pager adapter reads it for
     * page count, titles and fragments.
     */
    private List<CategoryItem> categories = new ArrayList<CategoryItem>();
    /**
     * 0-based pager positions of the four category pages, found by matching the array strings in
     * setupViewPager; a category absent from the array leaves its field at 0.
     */
    private int trackTabIndex;
    private int albumTabIndex;
    private int artistTabIndex;
    private int genreTabIndex;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View loadingSpinner;
    private FrameLayout miniPlayerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Logger.debug(TAG, "onCreate>");

        appContext = getApplicationContext();
        app = (Common) getApplicationContext();
        playbackService = app.getPlaybackService();
        playQueue = app.getPlayQueue();
        // Claims the app-wide playback listener only if no other owner holds it; onDestroy sets it
        // back to null.
        if (app.getPlaybackListener() == null) {
            app.setPlaybackListener(this);
        }

        // Loader id 0 with no arguments; onCreateLoader builds the loader and onLoadFinished hands
        // its result to refreshFragments.
        getLoaderManager().initLoader(0, null, this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Called only for its effect of setting up the shared Cast context; the returned instance
        // is not kept.
        com.google.android.gms.cast.framework.CastContext
                .getSharedInstance(getApplicationContext());

        appTitle = getString(R.string.app_name);
        // A title saved under this key replaces the app name; without saved state the app name
        // stays.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("MainActivity$AppTitle")) {
                appTitle = savedInstanceState
                        .getString("MainActivity$AppTitle");
                setTitle(appTitle);
            }
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The true flag makes the pager draw its pages in reverse order, as
        // ViewPager.setPageTransformer defines it.
        viewPager.setPageTransformer(true, new ScalePageTransformer());
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        loadingSpinner = findViewById(R.id.loading_spinner);
        miniPlayerContainer = (FrameLayout) findViewById(R.id.container_miniplayer);

        setupDrawer(toolbar);
        setupViewPager();

        // Listener to track change in MediaStore
        mediaObserver = new MediaStoreObserver(this, null);
        // The true flag also reports changes under descendant URIs, so a change to any single
        // audio item reaches the observer; onDestroy unregisters it.
        this.getContentResolver().registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
                mediaObserver);

    }

    private void setupDrawer(Toolbar toolbar) {
        // drawer menu
        navigationView = (NavigationView) findViewById(R.id.navigation_drawer);
        navigationView.setNavigationItemSelectedListener(this);

        // set up header and menu of the drawer
        navigationView.inflateHeaderView(R.layout.nav_drawer_header);
        navigationView.inflateMenu(R.menu.drawer);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toolbar form of the toggle draws the drawer indicator in the toolbar and opens or
        // closes the drawer when it is tapped.
        @SuppressWarnings("deprecation")
        ActionBarDrawerToggle actionBarToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            // Both overrides only defer to the base toggle.
            @Override
            public void onDrawerOpened(View drawerView) {
                
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                
                super.onDrawerClosed(drawerView);
            }
        };

        // The toggle must listen to the drawer to animate its icon, and syncState then matches the
        // icon to the drawer's current open or closed state.
        drawerLayout.setDrawerListener(actionBarToggle);
        actionBarToggle.syncState();
    }

    /**
     * Runs when the about screen returns: moves the drawer selection back to home and the title
     * back to the app name.
     */
    private void restoreHomeState() {
        // check correct menu selected
        navigationView.setCheckedItem(R.id.drawer_home);
        // restore title
        appTitle = getString(R.string.app_name);
        updateActionBar();
    }

    private void openAboutScreen() {
        Intent toAboutIntent = new Intent(this, AboutActivity.class);
        // Request code 1 is the value onActivityResult matches to call restoreHomeState.
        startActivityForResult(toAboutIntent, 1);
    }

    private void setupViewPager() {
        // INVISIBLE rather than GONE, so the spinner still keeps its space in the layout.
        loadingSpinner.setVisibility(View.INVISIBLE);
        String[] musicListCategories = getResources().getStringArray(
                R.array.music_list_categories);

        // By default artist tab should be selected on startup
        int defaultTabIndex = 0;
        // i is the 0-based pager index and j the 1-based position handed to each CategoryItem; if
        // the artist string is third in the array, artistTabIndex and defaultTabIndex become 2 and
        // its item gets position 3. With no artist string the pager opens on index 0.
        int i = 0;
        int j = 1;
        for (String musicCategory : musicListCategories) {
            categories.add(new CategoryItem(musicCategory, j));

            // Each string is checked against all four category names; if one name appears twice,
            // the later index wins.
            if (musicCategory.equals(getResources().getString(
                    R.string.category_track))) {
                trackTabIndex = i;
            }

            if (musicCategory.equals(getResources().getString(
                    R.string.category_album))) {
                albumTabIndex = i;
            }

            if (musicCategory.equals(getResources().getString(
                    R.string.category_artist))) {
                artistTabIndex = i;
                defaultTabIndex = i;
            }

            // getString is the same resource lookup as getResources().getString above.
            if (musicCategory.equals(getString(R.string.category_genre))) {
                genreTabIndex = i;
            }
            i++;
            j++;
        }

        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Every page stays built, so that each load reaches the pages it refreshes: a page built
        // again after an empty load would keep its spinner.
        viewPager.setOffscreenPageLimit(categories.size());
        tabLayout.setupWithViewPager(viewPager);
        // Set after setupWithViewPager, so the tab strip follows the pager to the default tab.
        viewPager.setCurrentItem(defaultTabIndex);
    }

    /**
     * Called with each library loader result. instantiateItem returns the page the fragment
     * manager already holds or builds it, so each of the four pages is refreshed whether or not it
     * is on screen; each cast relies on its index field pointing at the page of that category.
     */
    public void refreshFragments(Loader<Boolean> loader,
            final Boolean reloadSuccess) {
        Logger.debug(TAG, "onLoadFinished>");

        SongListFragment songListFragment = (SongListFragment) pagerAdapter
                .instantiateItem(viewPager, trackTabIndex);
        if (songListFragment != null) {
            songListFragment.refreshSongs();
        }

        AlbumListFragment albumListFragment = (AlbumListFragment) pagerAdapter
                .instantiateItem(viewPager, albumTabIndex);
        if (albumListFragment != null) {
            albumListFragment.refreshList();
        }

        ArtistListFragment artistListFragment = (ArtistListFragment) pagerAdapter
                .instantiateItem(viewPager, artistTabIndex);
        if (artistListFragment != null) {
            artistListFragment.refreshList();
        }

        GenreListFragment genreListFragment = (GenreListFragment) pagerAdapter
                .instantiateItem(viewPager, genreTabIndex);
        if (genreListFragment != null) {
            genreListFragment.reloadGenres();
        }
    }

    /**
     * Returning false leaves the tapped item unmarked as selected in the drawer; only the about
     * entry triggers an action here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // close drawer menu
        drawerLayout.closeDrawers();

        // check selected menu item
        if (menuItem.getItemId() == R.id.drawer_about) {
            openAboutScreen();
        }

        return false;
    }

    @Override
    public void onPlayModeChanged(int mode) {
        // Mode 0 also dismisses a pending buffering dialog. The song list's now-playing mark is
        // refreshed for every mode.
        if (mode == 0) {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
        }

        SongListFragment songListFragment = (SongListFragment) pagerAdapter
                .instantiateItem(viewPager, trackTabIndex);
        if (songListFragment != null) {
            songListFragment.refreshNowPlaying();
        }
    }

    @Override
    public void onPlayerReady() {
        // Read again because the value taken in onCreate may have been null. The play-state listener
        // is attached here while the activity is in the foreground; otherwise onResume attaches it.
        playbackService = app.getPlaybackService();
        if (playbackService != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            playbackService.registerPlayStateListener(this);
        }
        MiscUtils.showOrHideMiniPlayer(app, miniPlayerContainer,
                getSupportFragmentManager());
    }

    @Override
    public void onPlayStateChanged(int state) {
        Fragment fragment = null;

        // States 1, 2 and 3 all dismiss the buffering dialog. State 1 also updates the mini player
        // and starts the song list's now-playing animation, while 2 and 3 stop it. Other states are
        // ignored.
        switch (state) {
        case 1:
            MiscUtils.showOrHideMiniPlayer(app, miniPlayerContainer,
                    getSupportFragmentManager());
            // The type check guards the cast, so a track index that points at another page skips
            // the animation.
            fragment = (Fragment) pagerAdapter.instantiateItem(viewPager,
                    trackTabIndex);
            if (fragment != null && (fragment instanceof SongListFragment)) {
                ((SongListFragment) fragment).startPlayingAnimation();
            }
            if (waitingDialog != null) {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
            break;
        case 2:
        case 3:
            fragment = (Fragment) pagerAdapter.instantiateItem(viewPager,
                    trackTabIndex);
            if (fragment != null && (fragment instanceof SongListFragment)) {
                ((SongListFragment) fragment).stopPlayingAnimation();
            }
            if (waitingDialog != null) {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
            break;
        }
    }

    /**
     * Any error code just dismisses a pending buffering dialog; no message is shown here.
     */
    @Override
    public void onError(int error) {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    @Override
    public void onBuffering() {
        // At most one dialog at a time: repeated buffering calls while it shows do nothing, and
        // every dismissal nulls the field so the next buffering shows a new one.
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialogFragment();
            waitingDialog.show(getSupportFragmentManager(),
                    "WaitingDialogFragment");
        }
    }

    /**
     * Repeat, shuffle, completion, volume and stop notifications need no change on this screen.
     */
    @Override
    public void onRepeatChanged(boolean isOn) {
        
    }

    @Override
    public void onShuffleChanged(boolean isOn) {
        
    }

    @Override
    public void onCompletion() {

    }

    @Override
    public void onTrackChanged() {
        // A track change moves the now-playing mark in the song list.
        SongListFragment songListFragment = (SongListFragment) pagerAdapter
                .instantiateItem(viewPager, trackTabIndex);
        if (songListFragment != null) {
            songListFragment.refreshNowPlaying();
        }
    }

    @Override
    public void onVolumeChanged() {

    }

    @Override
    public void onStopRequested() {

    }

    /**
     * Standard navigation mode keeps list and tab navigation out of the action bar; the title
     * comes from appTitle, which restoreHomeState resets.
     */
    public void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(appTitle);
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent intent) {
        super.onActivityResult(reqCode, resCode, intent);

        // Only request code 1, the about screen, is handled; its result code and data are ignored.
        switch (reqCode) {
        case 1:
            restoreHomeState();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // close the drawer first if it is open
        if (drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Loader<Boolean> onCreateLoader(int loaderId, Bundle bundle) {
        Logger.debug(TAG, "onCreateLoader>");
        // Built with the application context, which outlives this activity, and the shared play
        // queue read in onCreate.
        return new LibraryLoader(appContext, playQueue);
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, final Boolean result) {
        // LoaderManager delivers results on the main thread, so the pages can be refreshed
        // directly.
        refreshFragments(loader, result);
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilding the menu also reapplies the action bar title, so each invalidateOptionsMenu
        // refreshes it.
        getMenuInflater().inflate(R.menu.main, menu);
        updateActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens search in the detail-less activity, whose onCreate picks the fragment by this
            // FRAGMENT_TYPE extra.
            case R.id.menu_search:
                Intent searchIntent = new Intent(this,
                        NoDetailViewActivity.class);
                searchIntent.putExtra("NoDetailViewActivity.FRAGMENT_TYPE",
                        SearchFragment.TAG);
                startActivity(searchIntent);
                break;
        }

        // Every item, search included, still goes to the base handler, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        
        super.onPause();
        // Paired with onResume so the service calls this screen only while it is in the
        // foreground; the null check covers a service that was not ready when onCreate read it.
        if (playbackService != null) {
            playbackService.unregisterPlayStateListener(this);
        }
    }

    @Override
    protected void onResume() {
        
        super.onResume();
        if (playbackService != null) {
            playbackService.registerPlayStateListener(this);
        }
        // Shows or hides the mini player for the current playback state each time the screen
        // resumes.
        MiscUtils.showOrHideMiniPlayer(app, miniPlayerContainer,
                getSupportFragmentManager());
        // The song list's now-playing mark is refreshed on every return to this screen.
        // invalidateOptionsMenu then rebuilds the menu, which re-runs updateActionBar.
        SongListFragment songListFragment = (SongListFragment) pagerAdapter
                .instantiateItem(viewPager, trackTabIndex);
        if (songListFragment != null) {
            songListFragment.refreshNowPlaying();
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        // Teardown: clears the app-wide playback listener, cancels the playback notification and
        // releases the session notification only when the app is left with nothing playing (not
        // on a recreation, nor while the service plays on), and unregisters the observer added in
        // onCreate.
        if (app != null) {
            app.setPlaybackListener(null);
        }
        if (playbackService != null && isFinishing() && !playbackService.isPlaying()) {
            playbackService.getPlaybackNotification().cancel();
            playbackService.getSessionNotification().release();
            
        }
        this.getContentResolver().unregisterContentObserver(mediaObserver);
        Logger.debug(TAG, "onDestroy>");
    }

    /**
     * Pairs a category string with its 1-based tab position and builds the matching list fragment
     * on demand.
     */
    private static class CategoryItem {

        private final String categoryName;
        private final int categoryPosition;

        CategoryItem(String musicCategory, int tabPosition) {
            categoryName = musicCategory;
            categoryPosition = tabPosition;
        }

        /**
         * Reads resources through the static appContext because this nested class has no activity
         * reference; each name is compared with the four category strings in turn.
         */
        Fragment createFragment() {

            if (categoryName.equals(appContext.getResources().getString(
                    R.string.category_track))) {
                return SongListFragment
                        .newInstance(categoryName, categoryPosition);
            } else if (categoryName.equals(appContext.getResources().getString(
                    R.string.category_album))) {
                return AlbumListFragment.newInstance(categoryName,
                        categoryPosition);
            } else if (categoryName.equals(appContext.getResources().getString(
                    R.string.category_artist))) {
                return ArtistListFragment.newInstance(categoryName,
                        categoryPosition);
            } else if (categoryName.equals(appContext.getResources().getString(
                    R.string.category_genre))) {
                return GenreListFragment.newInstance(categoryName,
                        categoryPosition);
            }
            // Fragment creation failed, this should never hit
            return null;
        }

        public CharSequence getTitle() {
            return categoryName;
        }
    }

    /**
     * Builds each page fragment on first request and keeps it in the fragment manager, detached
     * rather than destroyed when off screen, so later lookups by position find the same instance.
     */
    private class CategoryPagerAdapter extends FragmentPagerAdapter {

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // pos is the 0-based index into categories, one lower than the position stored in the
            // item.
            return categories.get(pos).createFragment();
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).getTitle();
        }

        /**
         * The activity also reaches its pages through this outside a pager update: the page is
         * committed at once, so that it is the one the pager later finds and shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            finishUpdate(container);
            return page;
        }
    }
}
