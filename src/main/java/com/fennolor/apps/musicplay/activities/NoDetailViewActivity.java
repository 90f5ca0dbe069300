/*
 * Hosts a single screen chosen by the FRAGMENT_TYPE extra of its starting intent: either the
 * genre-artist list for a given genre id, or the search screen. It also carries the navigation
 * drawer, a mini player, and a buffering dialog driven by the playback service's play-state
 * callbacks, which it receives only between onResume and onPause. The current search filter is
 * held here behind public accessors and saved across recreation.
 */
package com.fennolor.apps.musicplay.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.fennolor.apps.musicplay.fragments.GenreArtistListFragment;
import com.fennolor.apps.musicplay.fragments.SearchFragment;
import com.fennolor.apps.musicplay.fragments.WaitingDialogFragment;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

public class NoDetailViewActivity extends BackKeyActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        AudioPlaybackService.PlayStateListener {
    private final static String TAG = NoDetailViewActivity.class
            .getSimpleName();
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Common app;
    private AudioPlaybackService playbackService;
    /**
     * Non-null only while a buffering dialog is showing; every dismissal sets it back to null.
     */
    private WaitingDialogFragment waitingDialog;
    private String fragmentType;
    /**
     * -1 when the intent carries no genre id.
     */
    private long genreId;
    /**
     * Restored in onCreate and written in onSaveInstanceState under the same key, so it survives
     * recreation.
     */
    private String searchFilter;
    private FrameLayout miniPlayerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_detail);
        Logger.debug(TAG, "onCreate>");

        app = (Common) getApplicationContext();
        playbackService = app.getPlaybackService();

        // Without saved state the filter stays null.
        if (savedInstanceState != null) {
            searchFilter = savedInstanceState.getString(
                    "NoDetailViewActivity.SearchFilter", null);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupDrawer();

        miniPlayerContainer = (FrameLayout) findViewById(R.id.container_miniplayer);

        // The intent must carry extras with a FRAGMENT_TYPE string: null extras or a missing type
        // make these calls or the equals below throw.
        fragmentType = getIntent().getExtras().getString(
                "NoDetailViewActivity.FRAGMENT_TYPE");
        genreId = getIntent().getExtras().getLong(
                "NoDetailViewActivity.GENRE_ID", -1L);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment;
        // A fragment already registered under the tag is reused instead of creating a new one;
        // replace leaves such a restored fragment in place. An unrecognised type adds no fragment,
        // and the container stays empty.
        if (fragmentType.equals(GenreArtistListFragment.FRAGMENT_TAG)) {
            setTitle(getString(R.string.title_activity_genre));
            fragment = fragmentManager
                    .findFragmentByTag(GenreArtistListFragment.FRAGMENT_TAG);
            if (fragment == null) {
                fragment = GenreArtistListFragment
                        .newInstance(genreId);
            }
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment,
                            GenreArtistListFragment.FRAGMENT_TAG).commit();
        } else if (fragmentType.equals(SearchFragment.TAG)) {
            setTitle(getString(R.string.menu_action_search));
            fragment = fragmentManager.findFragmentByTag(SearchFragment.TAG);
            if (fragment == null) {
                fragment = SearchFragment.newInstance();
            }
            fragmentManager.beginTransaction().replace(R.id.fragment_container,
                    fragment, SearchFragment.TAG).commit();
        }

    }

    /**
     * No drawer toggle is attached here, so the toolbar's home button is left to the up arrow
     * enabled in updateActionBar.
     */
    private void setupDrawer() {
        navigationView = (NavigationView) findViewById(R.id.navigation_drawer);
        navigationView.setNavigationItemSelectedListener(this);

        // set up header and menu of the drawer
        navigationView.inflateHeaderView(R.layout.nav_drawer_header);
        navigationView.inflateMenu(R.menu.drawer);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    /**
     * Runs when the about screen returns; unlike the main screen it leaves the title unchanged.
     */
    private void restoreHomeState() {
        // check correct menu selected
        navigationView.setCheckedItem(R.id.drawer_home);
        updateActionBar();
    }

    private void openAboutScreen() {
        Intent toAboutIntent = new Intent(this, AboutActivity.class);
        // Request code 1 is the one onActivityResult handles.
        startActivityForResult(toAboutIntent, 1);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // close drawer menu
        drawerLayout.closeDrawers();

        // check selected menu item
        if (menuItem.getItemId() == R.id.drawer_about) {
            openAboutScreen();
        }

        // false leaves the tapped item unmarked as selected in the drawer.
        return false;
    }

    @Override
    public void onPlayStateChanged(int state) {
        // States 1, 2 and 3 dismiss a pending buffering dialog, and state 1 also updates the mini
        // player; other states are ignored.
        switch (state) {
        case 1:
            MiscUtils.showOrHideMiniPlayer(app, miniPlayerContainer,
                    getSupportFragmentManager());
            if (waitingDialog != null) {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
            break;
        case 2:
        case 3:
            if (waitingDialog != null) {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
            break;
        }
    }

    @Override
    public void onPlayModeChanged(int mode) {
        // Only mode 0 matters here: it dismisses a pending buffering dialog.
        if (mode == 0) {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
        }
    }

    @Override
    public void onError(int error) {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    @Override
    public void onBuffering() {
        // At most one dialog: while it shows, further buffering calls do nothing.
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialogFragment();
            waitingDialog.show(getSupportFragmentManager(),
                    "WaitingDialogFragment");
        }
    }

    /**
     * The remaining notifications need no change on this screen.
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

    }

    @Override
    public void onVolumeChanged() {

    }

    @Override
    public void onStopRequested() {

    }

    public void updateActionBar() {
        // Relies on the toolbar set as action bar in onCreate; the up arrow makes the home item
        // reach onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Public accessors for the search filter this activity keeps across recreation.
     */
    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String filter) {
        this.searchFilter = filter;
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent intent) {
        super.onActivityResult(reqCode, resCode, intent);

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
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer closed no items are inflated, the action bar is refreshed and true keeps
        // the menu shown; with it open the base result is returned.
        if (!drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
            updateActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow acts like back: it closes an open drawer, otherwise the usual back handling
        // runs; the base handler is still called afterwards.
        case android.R.id.home:
            onBackPressed();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Listens only while in the foreground; onResume registers again.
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
        MiscUtils.showOrHideMiniPlayer(app, miniPlayerContainer,
                getSupportFragmentManager());
        // Rebuilds the menu, which runs onCreateOptionsMenu and so updateActionBar when the drawer
        // is closed.
        invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored before the base call; a null filter is stored and read back as null.
        savedInstanceState.putString("NoDetailViewActivity.SearchFilter",
                searchFilter);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        
        // Nothing is unregistered here, since onPause, which always runs before destruction,
        // already removed the play-state listener.
        super.onDestroy();
        Logger.debug(TAG, "onDestroy>");
    }
}
