/*
 * Shows one library item, an album or an artist reached from the album, artist or genre tabs, as a
 * header of art, title and counts above a list fragment, and starts shuffled playback from a play
 * button. onCreate reads the view type and that type's intent extras, draws the header through
 * refreshTopDetails, and adds or reuses the list fragment by its tag. For the two artist
 * album-list types it also starts a MediaStore cursor loader, whose rows become the play queue's
 * artist songs. Playback events from the shared service arrive only between onResume and onPause;
 * they refresh the track list, start or clear its now-playing mark, and show or dismiss a
 * buffering dialog. The play button plays whatever the queue holds, and that loader is the only
 * place in this activity that fills it.
 */
package com.fennolor.apps.musicplay.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.musicplay.fragments.AlbumTrackListFragment;
import com.fennolor.apps.musicplay.fragments.ArtistAlbumListFragment;
import com.fennolor.apps.musicplay.fragments.ArtistAlbumTrackListFragment;
import com.fennolor.apps.musicplay.fragments.GenreArtistAlbumListFragment;
import com.fennolor.apps.musicplay.fragments.GenreArtistAlbumTrackListFragment;
import com.fennolor.apps.musicplay.fragments.WaitingDialogFragment;
import com.fennolor.apps.musicplay.imageloader.AlbumArtLoader;
import com.fennolor.apps.musicplay.imageloader.ImageWorker;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own loader callbacks, drawer menu listener and play-state listener. Nearly every
 * switch below branches on tabType, which is read from the intent in onCreate.
 */
public class TopDetailViewActivity extends BackKeyActivity implements LoaderManager.LoaderCallbacks, NavigationView.OnNavigationItemSelectedListener, AudioPlaybackService.PlayStateListener {
    /*  Class variables */
    private static final String TAG = TopDetailViewActivity.class.getSimpleName();
    /**
     * Title string chosen by the read*Extras method for the view type and passed to setTitle.
     */
    private CharSequence title;
    /**
     * Set to the activity in onCreate and given to the CursorLoader as its Context.
     */
    private Context context;

    /**
     * Application object cast to Common; it supplies the playback service and play queue and is
     * passed to showOrHideMiniPlayer.
     */
    private Common common = null;
    /**
     * Which of the five detail views this instance shows; its ordinal also serves as the loader id
     * for the two album-list types.
     */
    private TopDetailViewActivity.TabType tabType;
    /**
     * Kept for closing the drawer on navigation clicks and on back, and for the open-drawer check
     * in onCreateOptionsMenu.
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Loads header art at the album-tab art size from a thumbnail cache, showing a default image
     * while loading.
     */
    private ImageWorker albumArtLoader;

    /**
     * Fetched once in onCreate; while it is null, the listener is never registered and the play
     * button returns at once.
     */
    private AudioPlaybackService playbackService = null;
    /**
     * Queue shared through Common; setTracksFromCursor fills it with artist songs and the play
     * button reads it.
     */
    private PlayQueue playbackQueue;
    /**
     * Buffering dialog currently shown, or null. onBuffering creates one only when this is null,
     * and each callback that dismisses it sets it back to null so a later buffering event can show
     * a new one.
     */
    private WaitingDialogFragment waitingDialog;

    /**
     * Header views written by refreshTopDetails; the art view's drawable is cleared in onDestroy.
     */
    private ImageView albumArtView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView subDescriptionView;
    /**
     * Its clicks go to playClickListener.
     */
    private FloatingActionButton playFab;
    /**
     * Container that showOrHideMiniPlayer updates on resume and on play state 1.
     */
    private FrameLayout miniPlayerContainer;

    /**
     * Passed in the VIEW_TYPE extra as a Serializable; onCreateLoader matches loader ids against
     * the ordinals of these constants.
     */
    public static enum TabType {
        /**
         * Reads the ALBUM_* extras and shows AlbumTrackListFragment.
         */
        ALBUMTAB_TRACKS,
        /**
         * Reads the ARTISTTAB_* artist extras, shows ArtistAlbumListFragment and starts the artist
         * loader.
         */
        ARTISTTAB_ALBUMS,
        /**
         * Reads the ARTISTTAB_ARTIST_ALBUM_* extras and shows ArtistAlbumTrackListFragment.
         */
        ARTISTTAB_ALBUM_TRACKS,
        /**
         * Reads the GENRETAB_ARTIST_* extras, shows GenreArtistAlbumListFragment and starts the
         * genre loader.
         */
        GENRETAB_ARTIST_ALBUMS,
        /**
         * Reads the GENRETAB_ARTIST_ALBUM_* extras and shows GenreArtistAlbumTrackListFragment.
         */
        GENRETAB_ARTIST_ALBUM_TRACKS,
    }

    /**
     * Album-view fields, filled only by readAlbumExtras; an absent id extra reads as -1, an absent
     * count as 0 and an absent string as null.
     */
    private String albumTitle;
    private String albumArtist;
    private int albumTrackCount;
    private long albumId;
    private long albumFirstTrackId;

    /**
     * Artist-view fields filled by readArtistExtras. readArtistAlbumExtras also sets artistId, and
     * the ARTISTTAB_ALBUMS loader query filters on it.
     */
    private long artistId;
    private String artistName;
    private int artistAlbumCount;
    private int artistTrackCount;
    private long artistFirstAlbumId;
    private long artistFirstTrackId;

    /**
     * Fields for an album opened inside an artist view, filled by readArtistAlbumExtras.
     */
    private long artistAlbumId;
    private String artistAlbumTitle;
    private String artistAlbumArtist;
    private int artistAlbumTrackCount;
    private long artistAlbumFirstTrackId;

    /**
     * Shared by both genre views: it picks the genre-members URI in the loader and is passed to
     * both genre fragments.
     */
    private long genreId;
    /**
     * Genre-artist fields filled by readGenreArtistExtras; readGenreArtistAlbumExtras also sets
     * genreArtistId, and the genre loader query filters on it.
     */
    private long genreArtistId;
    private String genreArtistName;
    private int genreArtistAlbumCount;
    private int genreArtistTrackCount;
    private long genreArtistFirstAlbumId;
    private long genreArtistFirstTrackId;

    /**
     * Fields for an album opened inside a genre's artist, filled by readGenreArtistAlbumExtras.
     */
    private long genreArtistAlbumId;
    private String genreArtistAlbumTitle;
    private String genreArtistAlbumArtist;
    private int genreArtistAlbumTrackCount;
    private long genreArtistAlbumFirstTrackId;

    /*  Class Methods */
    private void initNavigationView() {
        navigationView = (NavigationView)findViewById(R.id.navigation_drawer);
        navigationView.setNavigationItemSelectedListener(this);
        // The header and menu are inflated in code; the drawer layout is kept for the back key,
        // navigation clicks and onCreateOptionsMenu.
        navigationView.inflateHeaderView(R.layout.nav_drawer_header);
        navigationView.inflateMenu(R.menu.drawer);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
    }

    /**
     * Runs on return from the about screen: it checks the home entry again and re-enables the up
     * button.
     */
    private void selectHomeItem() {
        navigationView.setCheckedItem(R.id.drawer_home);
        enableHomeButton();
    }

    private void openAboutScreen() {
        Intent intent = new Intent(this, AboutActivity.class);
        // Request code 1 is the value onActivityResult checks before calling selectHomeItem.
        startActivityForResult(intent, 1);
    }

    /**
     * Each read*Extras method sets its view's title, copies that view's extras into fields and
     * then calls refreshTopDetails, so the header is drawn during onCreate, before the list
     * fragment is committed.
     */
    private void readAlbumExtras() {
        title = getResources().getString(R.string.title_activity_album);
        setTitle(title);
        albumId = getIntent().getExtras().getLong("TopDetailViewActivity.ALBUM_ID", -1);
        albumTitle = getIntent().getExtras().getString("TopDetailViewActivity.ALBUM_TITLE");
        albumArtist = getIntent().getExtras().getString("TopDetailViewActivity.ALBUM_ARTIST");
        albumTrackCount = getIntent().getExtras().getInt("TopDetailViewActivity.ALBUM_NOTRACKS");
        albumFirstTrackId = getIntent().getExtras().getLong("TopDetailViewActivity.ALBUM_FIRSTTRACKID", -1);

        refreshTopDetails();
    }

    private void readArtistExtras() {
        title = getResources().getString(R.string.title_activity_artist);
        setTitle(title);
        artistId = getIntent().getExtras().getLong("TopDetailViewActivity.ARTISTTAB_ARTIST_ID", -1);
        artistName = getIntent().getExtras().getString("TopDetailViewActivity.ARTISTTAB_ARTIST_NAME");
        artistAlbumCount = getIntent().getExtras().getInt("TopDetailViewActivity.ARTISTTAB_NOOFALBUMS");
        artistTrackCount = getIntent().getExtras().getInt("TopDetailViewActivity.ARTISTTAB_NOOFTRACKS");
        // These two getLong calls give no default, so absent extras leave 0, which goes to the art
        // loader as is.
        artistFirstAlbumId = getIntent().getExtras().getLong("TopDetailViewActivity.ARTISTTAB_FIRSTALBUMID");
        artistFirstTrackId = getIntent().getExtras().getLong("TopDetailViewActivity.ARTISTTAB_FIRSTTRACKID");

        refreshTopDetails();
    }

    private void readArtistAlbumExtras() {
        title = getResources().getString(R.string.title_activity_album);
        setTitle(title);
        // Uses the same ARTIST_ID key as the artist view, so the artist id carries into this view
        // and goes to ArtistAlbumTrackListFragment with the album id.
        artistId = getIntent().getExtras().getLong("TopDetailViewActivity.ARTISTTAB_ARTIST_ID", -1);
        artistAlbumId = getIntent().getExtras().getLong("TopDetailViewActivity.ARTISTTAB_ARTIST_ALBUM_ID", -1);
        artistAlbumTitle = getIntent().getExtras().getString("TopDetailViewActivity.ARTISTTAB_ARTIST_ALBUM_TITLE");
        artistAlbumArtist = getIntent().getExtras().getString("TopDetailViewActivity.ARTISTTAB_ARTIST_ALBUM_ARTIST");
        artistAlbumTrackCount = getIntent().getExtras().getInt("TopDetailViewActivity.ARTISTTAB_ARTIST_ALBUM_NOOFTRACKS");
        artistAlbumFirstTrackId = getIntent().getExtras().getLong("TopDetailViewActivity.ARTISTTAB_ARTIST_ALBUM_FIRSTTRACKID", -1);

        refreshTopDetails();
    }

    private void readGenreArtistExtras() {
        title = getResources().getString(R.string.title_activity_artist);
        setTitle(title);
        // The genre and artist ids come from keys that readGenreArtistAlbumExtras reads too, so
        // both genre views receive them the same way.
        genreId = getIntent().getExtras().getLong("TopDetailViewActivity.GENRETAB_ARTIST_GENREID", -1);
        genreArtistId = getIntent().getExtras().getLong("TopDetailViewActivity.GENRETAB_ARTIST_ARTISTID", -1);
        genreArtistName = getIntent().getExtras().getString("TopDetailViewActivity.GENRETAB_ARTIST_ARTISTNAME");
        genreArtistAlbumCount = getIntent().getExtras().getInt("TopDetailViewActivity.GENRETAB_ARTIST_NOOFALBUMS");
        genreArtistTrackCount = getIntent().getExtras().getInt("TopDetailViewActivity.GENRETAB_ARTIST_NOOFTRACKS");
        genreArtistFirstAlbumId = getIntent().getExtras().getLong("TopDetailViewActivity.GENRETAB_ARTIST_FIRSTALBUMID");
        genreArtistFirstTrackId = getIntent().getExtras().getLong("TopDetailViewActivity.GENRETAB_ARTIST_FIRSTTRACKID");

        refreshTopDetails();
    }

    private void readGenreArtistAlbumExtras() {
        title = getResources().getString(R.string.title_activity_album);
        setTitle(title);
        genreId = getIntent().getExtras().getLong("TopDetailViewActivity.GENRETAB_ARTIST_GENREID", -1);
        genreArtistId = getIntent().getExtras().getLong("TopDetailViewActivity.GENRETAB_ARTIST_ARTISTID", -1);
        genreArtistAlbumId = getIntent().getExtras().getLong("TopDetailViewActivity.GENRETAB_ARTIST_ALBUM_ALBUMID", -1);
        genreArtistAlbumTitle = getIntent().getExtras().getString("TopDetailViewActivity.GENRETAB_ARTIST_ALBUM_ALBUMTITLE");
        genreArtistAlbumArtist = getIntent().getExtras().getString("TopDetailViewActivity.GENRETAB_ARTIST_ALBUM_ALBUMARTIST");
        genreArtistAlbumTrackCount = getIntent().getExtras().getInt("TopDetailViewActivity.GENRETAB_ARTIST_ALBUM_NOOFTRACKS");
        // No default here, so an absent first-track extra reads as 0.
        genreArtistAlbumFirstTrackId = getIntent().getExtras().getLong("TopDetailViewActivity.GENRETAB_ARTIST_ALBUM_FIRSTRACKID");

        refreshTopDetails();
    }

    /**
     * Redraws the header from the current view type's fields. For the three track-list types it
     * also asks the tagged fragment to refresh its list; the two album-list types only redraw the
     * header. It runs from each read*Extras call and from onResume. On a first launch the call
     * from onCreate finds no tagged fragment yet, so only the header is drawn.
     */
    private void refreshTopDetails() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment;
        String quantity;

        switch (tabType) {
            case ALBUMTAB_TRACKS:
                // Art is looked up by an album id and a track id; the artist views pass their
                // first album and first track ids.
                albumArtLoader.loadImage(albumId, albumFirstTrackId, albumArtView);
                titleView.setText(MiscUtils.getAlbumTitleOrDefault(albumTitle));
                descriptionView.setText(MiscUtils.getArtistOrDefault(albumArtist));

                // The count is passed twice: once to choose the locale's plural form and once as
                // the format argument, so 1 and 12 tracks select different forms, each with its
                // number filled in.
                quantity = getResources().getQuantityString(R.plurals.no_of_tracks, albumTrackCount, albumTrackCount);
                subDescriptionView.setText(quantity);

                fragment = fragmentManager.findFragmentByTag(AlbumTrackListFragment.FRAGMENT_TAG);
                // The refresh runs only when a fragment with this tag exists and has the expected
                // class.
                if ((fragment != null) && (fragment instanceof AlbumTrackListFragment)) {
                    ((AlbumTrackListFragment) fragment).refreshList();
                }
                break;
            case ARTISTTAB_ALBUMS:
                albumArtLoader.loadImage(artistFirstAlbumId, artistFirstTrackId, albumArtView);
                titleView.setText(MiscUtils.getArtistOrDefault(artistName));

                // Artist views show the album count as the description and the track count as the
                // sub-description, where album views show the artist name.
                quantity = getResources().getQuantityString(R.plurals.no_of_albums, artistAlbumCount, artistAlbumCount);
                descriptionView.setText(quantity);

                quantity = getResources().getQuantityString(R.plurals.no_of_tracks, artistTrackCount, artistTrackCount);
                subDescriptionView.setText(quantity);

                break;
            case ARTISTTAB_ALBUM_TRACKS:
                albumArtLoader.loadImage(artistAlbumId, artistAlbumFirstTrackId, albumArtView);
                titleView.setText(MiscUtils.getAlbumTitleOrDefault(artistAlbumTitle));
                descriptionView.setText(MiscUtils.getArtistOrDefault(artistAlbumArtist));

                quantity = getResources().getQuantityString(R.plurals.no_of_tracks, artistAlbumTrackCount, artistAlbumTrackCount);
                subDescriptionView.setText(quantity);

                fragment = fragmentManager.findFragmentByTag(ArtistAlbumTrackListFragment.FRAGMENT_TAG);
                if ((fragment != null) && (fragment instanceof ArtistAlbumTrackListFragment)) {
                    ((ArtistAlbumTrackListFragment) fragment).refreshList();
                }
                break;
            case GENRETAB_ARTIST_ALBUMS:
                albumArtLoader.loadImage(genreArtistFirstAlbumId, genreArtistFirstTrackId, albumArtView);
                titleView.setText(MiscUtils.getArtistOrDefault(genreArtistName));

                quantity = getResources().getQuantityString(R.plurals.no_of_albums, genreArtistAlbumCount, genreArtistAlbumCount);
                descriptionView.setText(quantity);

                quantity = getResources().getQuantityString(R.plurals.no_of_tracks, genreArtistTrackCount, genreArtistTrackCount);
                subDescriptionView.setText(quantity);

                break;
            case GENRETAB_ARTIST_ALBUM_TRACKS:
                albumArtLoader.loadImage(genreArtistAlbumId, genreArtistAlbumFirstTrackId, albumArtView);
                titleView.setText(MiscUtils.getAlbumTitleOrDefault(genreArtistAlbumTitle));
                descriptionView.setText(MiscUtils.getArtistOrDefault(genreArtistAlbumArtist));

                quantity = getResources().getQuantityString(R.plurals.no_of_tracks, genreArtistAlbumTrackCount, genreArtistAlbumTrackCount);
                subDescriptionView.setText(quantity);

                fragment = fragmentManager.findFragmentByTag(GenreArtistAlbumTrackListFragment.FRAGMENT_TAG);
                if ((fragment != null) && (fragment instanceof GenreArtistAlbumTrackListFragment)) {
                    ((GenreArtistAlbumTrackListFragment) fragment).refreshList();
                }
                break;
        }

    }

    /* Load Manager Methods */

    public void setTracksFromCursor(Loader<Cursor> loader, Cursor cursor) {
        // Turns every row of the loader's cursor into a Song and gives the list to the queue as
        // artist songs. onLoadFinished calls it. A null or empty cursor still passes an empty
        // list.
        List<MusicData.Song> queueTracks = new ArrayList<MusicData.Song>();

        /*  Collect all songs from the cursor */
        if ((cursor != null) && cursor.moveToFirst()) {
            // Column indices are looked up once before the loop; the loader asks for all columns,
            // so these MediaStore audio columns are present.
            int titleColumn = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
            int idColumn = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
            int artistColumn = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
            int artistIdColumn = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST_ID);
            int durationColumn = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION);
            int albumIdColumn = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID);

            do {
                long thisId = cursor.getLong(idColumn);
                String thisTitle = cursor.getString(titleColumn);
                String thisArtist = cursor.getString(artistColumn);
                long thisArtistId = cursor.getLong(artistIdColumn);
                long thisDuration = cursor.getLong(durationColumn);
                long thisAlbumId = cursor.getLong(albumIdColumn);
                // The constructor takes the album id before the duration, the reverse of the order
                // of the reads above.
                queueTracks.add(new MusicData.Song(thisId, thisTitle, thisArtist, thisArtistId, thisAlbumId, thisDuration));

            } while (cursor.moveToNext());
        }

        // A single call after the loop hands the queue the whole list at once.
        playbackQueue.setArtistSongs(queueTracks);
    }

    /**  Event handler for navigation View Menu Item Clicked */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // The drawer closes for any item, but only the about entry does anything more. Returning
        // false leaves the tapped item not shown as selected.
        drawerLayout.closeDrawers();
        switch (menuItem.getItemId()) {
            case R.id.drawer_about:
                openAboutScreen();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPlayStateChanged(int playState) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Play states are handled by number: 1 redraws the mini player and starts the list's
        // now-playing animation, 2 and 3 stop it, and any other value is ignored.
        switch (playState) {
            case 1:
                // Only state 1 updates the mini player. The two album-list types have no case in
                // the inner switch, so for them only the mini player and the dialog change.
                MiscUtils.showOrHideMiniPlayer(common, miniPlayerContainer, fragmentManager);
                switch (tabType) {
                    case ALBUMTAB_TRACKS:
                        Fragment fragment = fragmentManager.findFragmentByTag(AlbumTrackListFragment.FRAGMENT_TAG);
                        if ((fragment != null) && (fragment instanceof AlbumTrackListFragment)) {
                            ((AlbumTrackListFragment) fragment).startNowPlayingAnimation();
                        }
                        break;
                    case ARTISTTAB_ALBUM_TRACKS:
                        fragment = fragmentManager.findFragmentByTag(ArtistAlbumTrackListFragment.FRAGMENT_TAG);
                        if ((fragment != null) && (fragment instanceof ArtistAlbumTrackListFragment)) {
                            ((ArtistAlbumTrackListFragment) fragment).startNowPlayingAnimation();
                        }
                        break;
                    case GENRETAB_ARTIST_ALBUM_TRACKS:
                        fragment = fragmentManager.findFragmentByTag(GenreArtistAlbumTrackListFragment.FRAGMENT_TAG);
                        if ((fragment != null) && (fragment instanceof GenreArtistAlbumTrackListFragment)) {
                            ((GenreArtistAlbumTrackListFragment) fragment).startNowPlayingAnimation();
                        }
                        break;
                }

                // Playback state has moved on, so any dialog shown by onBuffering is dismissed.
                if (waitingDialog != null) {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }
                break;
            case 2:
            // States 2 and 3 leave the mini player alone and clear the now-playing mark in the
            // three track-list views.
            case 3:
                switch (tabType) {
                    case ALBUMTAB_TRACKS:
                        Fragment fragment = fragmentManager.findFragmentByTag(AlbumTrackListFragment.FRAGMENT_TAG);
                        if ((fragment != null) && (fragment instanceof AlbumTrackListFragment)) {
                            ((AlbumTrackListFragment) fragment).clearNowPlaying();
                        }
                        break;
                    case ARTISTTAB_ALBUM_TRACKS:
                        fragment = fragmentManager.findFragmentByTag(ArtistAlbumTrackListFragment.FRAGMENT_TAG);
                        if ((fragment != null) && (fragment instanceof ArtistAlbumTrackListFragment)) {
                            ((ArtistAlbumTrackListFragment) fragment).clearNowPlaying();
                        }
                        break;
                    case GENRETAB_ARTIST_ALBUM_TRACKS:
                        fragment = fragmentManager.findFragmentByTag(GenreArtistAlbumTrackListFragment.FRAGMENT_TAG);
                        if ((fragment != null) && (fragment instanceof GenreArtistAlbumTrackListFragment)) {
                            ((GenreArtistAlbumTrackListFragment) fragment).clearNowPlaying();
                        }
                        break;
                }

                // Same dialog dismissal as for state 1.
                if (waitingDialog != null) {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }

                break;
        }
    }

    @Override
    public void onPlayModeChanged(int playMode) {
        // Only mode 0 dismisses the dialog; any mode refreshes the track list in the three
        // track-list views.
        if ((playMode == 0) && (waitingDialog != null)) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (tabType) {
            case ALBUMTAB_TRACKS:
                Fragment fragment = fragmentManager.findFragmentByTag(AlbumTrackListFragment.FRAGMENT_TAG);
                if ((fragment != null) && (fragment instanceof AlbumTrackListFragment)) {
                    ((AlbumTrackListFragment) fragment).refreshList();
                }
                break;
            case ARTISTTAB_ALBUM_TRACKS:
                fragment = fragmentManager.findFragmentByTag(ArtistAlbumTrackListFragment.FRAGMENT_TAG);
                if ((fragment != null) && (fragment instanceof ArtistAlbumTrackListFragment)) {
                    ((ArtistAlbumTrackListFragment) fragment).refreshList();
                }
                break;
            case GENRETAB_ARTIST_ALBUM_TRACKS:
                fragment = fragmentManager.findFragmentByTag(GenreArtistAlbumTrackListFragment.FRAGMENT_TAG);
                if ((fragment != null) && (fragment instanceof GenreArtistAlbumTrackListFragment)) {
                    ((GenreArtistAlbumTrackListFragment) fragment).refreshList();
                }
                break;
        }
    }

    @Override
    public void onTrackChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment;

        // Same fragment refresh as onPlayModeChanged, without the dialog step; the album-list
        // views ignore track changes.
        switch (tabType) {
            case ALBUMTAB_TRACKS:
                fragment = fragmentManager.findFragmentByTag(AlbumTrackListFragment.FRAGMENT_TAG);
                if ((fragment != null) && (fragment instanceof AlbumTrackListFragment)) {
                    ((AlbumTrackListFragment) fragment).refreshList();
                }
                break;
            case ARTISTTAB_ALBUM_TRACKS:
                fragment = fragmentManager.findFragmentByTag(ArtistAlbumTrackListFragment.FRAGMENT_TAG);
                if ((fragment != null) && (fragment instanceof ArtistAlbumTrackListFragment)) {
                    ((ArtistAlbumTrackListFragment) fragment).refreshList();
                }
                break;
            case GENRETAB_ARTIST_ALBUM_TRACKS:
                fragment = fragmentManager.findFragmentByTag(GenreArtistAlbumTrackListFragment.FRAGMENT_TAG);
                if ((fragment != null) && (fragment instanceof GenreArtistAlbumTrackListFragment)) {
                    ((GenreArtistAlbumTrackListFragment) fragment).refreshList();
                }
                break;
        }
    }

    /**
     * This callback and the empty ones after it mean repeat, shuffle, volume, stop and completion
     * events change nothing in this view.
     */
    @Override
    public void onRepeatChanged(boolean repeat) {
    }

    @Override
    public void onShuffleChanged(boolean shuffle) {
    }

    @Override
    public void onError(int error) {
        // An error only dismisses the buffering dialog; nothing is shown to the user here.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    @Override
    public void onBuffering() {
        // The null check keeps repeated buffering events from stacking dialogs; the tag names the
        // dialog in the fragment manager.
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialogFragment();
            waitingDialog.show(getSupportFragmentManager(), "WaitingDialogFragment");
        }
    }

    @Override
    public void onVolumeChanged() {
    }

    @Override
    public void onStopRequested() {
    }

    @Override
    public void onCompletion() {
    }

    // Used to enable Drawer Toggle Button
    public void enableHomeButton() {
        // getSupportActionBar returns the toolbar installed in onCreate, so this must run after
        // setSupportActionBar. Up-arrow clicks then arrive in onOptionsItemSelected as
        // android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the about screen uses request 1; its result code is ignored.
        if (requestCode == 1) {
            selectHomeItem();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start drawer, so that press does not leave the activity.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.activity_top_detail);
        Logger.debug(TAG, "onCreate>");

        context = this;
        // This cast holds only while the application object is a Common.
        common = (Common)getApplicationContext();
        playbackService = common.getPlaybackService();
        playbackQueue = common.getPlayQueue();

        // Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before any enableHomeButton call, which reads the action bar set here.
        setSupportActionBar(toolbar);

        // Setup Navigation Drawer
        initNavigationView();

        // Width and height both use the album-tab art size dimension.
        albumArtLoader = new AlbumArtLoader(this, getResources().getDimensionPixelSize(R.dimen.albumtab_album_art_size), getResources().getDimensionPixelSize(R.dimen.albumtab_album_art_size));
        albumArtLoader.setCache(MiscUtils.createThumbsCache(this));
        albumArtLoader.setLoadingImageResource(R.drawable.ic_music_default_album_art_small);

        albumArtView = (ImageView)findViewById(R.id.top_detail_albumart);
        titleView = (TextView)findViewById(R.id.top_detail_title);
        descriptionView = (TextView)findViewById(R.id.top_detail_description);
        subDescriptionView = (TextView)findViewById(R.id.top_detail_sub_description);

        playFab = (FloatingActionButton)findViewById(R.id.play_fab);
        playFab.setOnClickListener(playClickListener);

        miniPlayerContainer = (FrameLayout)findViewById(R.id.container_miniplayer);

        // Intent
        tabType = (TopDetailViewActivity.TabType)getIntent().getExtras().getSerializable("TopDetailViewActivity.VIEW_TYPE");

        // Each branch reads its extras before building the fragment, because the newInstance
        // arguments come from the fields set there. A fragment kept by the manager across
        // recreation is found by its tag and reused in place of a new one.
        Fragment fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();

        switch (tabType) {
            case ALBUMTAB_TRACKS:
                readAlbumExtras();
                fragment = fragmentManager.findFragmentByTag(AlbumTrackListFragment.FRAGMENT_TAG);
                fragment = (fragment == null)? AlbumTrackListFragment.newInstance(albumId) : fragment;
                fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, AlbumTrackListFragment.FRAGMENT_TAG).commit();
                break;
            case ARTISTTAB_ALBUMS:
                readArtistExtras();
                fragment = fragmentManager.findFragmentByTag(ArtistAlbumListFragment.FRAGMENT_TAG);
                fragment = (fragment == null)? ArtistAlbumListFragment.newInstance(artistId) : fragment;
                fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, ArtistAlbumListFragment.FRAGMENT_TAG).commit();
                // The loader id is this type's ordinal, which onCreateLoader matches to pick the
                // artist query.
                getLoaderManager().initLoader(tabType.ordinal(), null, this);
                break;
            case ARTISTTAB_ALBUM_TRACKS:
                readArtistAlbumExtras();
                fragment = fragmentManager.findFragmentByTag(ArtistAlbumTrackListFragment.FRAGMENT_TAG);
                fragment = (fragment == null)? ArtistAlbumTrackListFragment.newInstance(artistAlbumId, artistId) : fragment;
                fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, ArtistAlbumTrackListFragment.FRAGMENT_TAG).commit();
                break;
            case GENRETAB_ARTIST_ALBUMS:
                readGenreArtistExtras();
                fragment = fragmentManager.findFragmentByTag(GenreArtistAlbumListFragment.FRAGMENT_TAG);
                fragment = (fragment == null)? GenreArtistAlbumListFragment.newInstance(genreId, genreArtistId) : fragment;
                fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, GenreArtistAlbumListFragment.FRAGMENT_TAG).commit();
                getLoaderManager().initLoader(tabType.ordinal(), null, this);
                break;
            case GENRETAB_ARTIST_ALBUM_TRACKS:
                readGenreArtistAlbumExtras();
                fragment = fragmentManager.findFragmentByTag(GenreArtistAlbumTrackListFragment.FRAGMENT_TAG);
                fragment = (fragment == null)? GenreArtistAlbumTrackListFragment.newInstance(genreArtistAlbumId, genreArtistId, genreId) : fragment;
                fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, GenreArtistAlbumTrackListFragment.FRAGMENT_TAG).commit();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // Any id other than the two album-list ordinals returns null.
        Loader loader = null;

        if (id == TabType.ARTISTTAB_ALBUMS.ordinal()) {
            Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The selection keeps this artist's rows that MediaStore flags as music, with the id
            // written into the SQL text; for artistId 42 it reads "artist_id==42 AND is_music!=
            // 0".
            String selection = MediaStore.Audio.Media.ARTIST_ID + "==" + artistId + " AND "
                    + android.provider.MediaStore.Audio.Media.IS_MUSIC + "!= 0";
            // A null projection returns all columns, and no sort order is given, so the queue
            // follows the provider's default order.
            loader = new CursorLoader(context, musicUri, null, selection, null, null);
        } else if (id == TabType.GENRETAB_ARTIST_ALBUMS.ordinal()) {
            // Rows are the members of genre genreId on external storage; the selection then keeps
            // genreArtistId's music tracks.
            Uri musicUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
            String selection = MediaStore.Audio.Media.ARTIST_ID + "==" + genreArtistId + " AND "
                    + android.provider.MediaStore.Audio.Media.IS_MUSIC + "!= 0";
            loader = new CursorLoader(context, musicUri, null, selection, null, null);
        }
        return loader;
    }

    /**
     *  Options Menu - enables the home button while the navigation drawer is closed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer closed it returns true without calling super, so super's menu handling
        // is skipped. onResume's invalidateOptionsMenu reruns this.
        if (!drawerLayout.isDrawerOpen(Gravity.START)) {
            enableHomeButton();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        Logger.debug(TAG, "onDestroy>");

        // Detaches the loaded art from the header view when the activity is destroyed.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Both loaders made in onCreateLoader are CursorLoaders, so the data is a Cursor.
        setTracksFromCursor(loader, (Cursor) data);
    }

    /**
     * setTracksFromCursor keeps no reference to the cursor, so a reset has nothing here to
     * release.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up behaves like back: it closes an open drawer, otherwise it goes to
                // super.onBackPressed. The item still goes to super, whose result is returned.
                onBackPressed(); // Home button clicked
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so a paused activity gets no playback events.
        if (playbackService != null) {
            playbackService.unregisterPlayStateListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume it redraws the header and refreshes the track list, then registers for
        // events, updates the mini player and invalidates the menu so onCreateOptionsMenu
        // re-enables the home button.
        refreshTopDetails();
        if (playbackService != null) {
            playbackService.registerPlayStateListener(this);
        }
        MiscUtils.showOrHideMiniPlayer(common, miniPlayerContainer, getSupportFragmentManager());
        invalidateOptionsMenu();
    }

    /**
     * The anonymous class reads tabType, playbackService and playbackQueue at click time, not when
     * this field is initialised.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // No service when onCreate ran (onPause and onResume skip it too): nothing to play on.
            if (playbackService == null) {
                return;
            }
            switch (tabType) {
                case ALBUMTAB_TRACKS:
                case ARTISTTAB_ALBUM_TRACKS:
                case GENRETAB_ARTIST_ALBUM_TRACKS:
                    if (playbackQueue != null) {
                        // Position 0 and the play mode are set before the empty check, so an empty
                        // queue still receives them; track views use mode 2, album lists mode 3.
                        playbackQueue.setPosition(0);
                        playbackQueue.setPlayMode(2);
                        // No tracks (not loaded yet, or none are music): nothing to play.
                        if (playbackQueue.getQueue().isEmpty()) {
                            // This break leaves the whole switch, so nothing is stopped or played.
                            break;
                        }
                        // The random position is drawn from the queue size, for 8 songs
                        // randomInt(8), and shuffle is then switched on in the service.
                        playbackQueue.setPosition(MiscUtils.randomInt(playbackQueue.getQueue().size()));
                        playbackService.setShuffleMode(true);
                    }

                    // Plays element 0 of the queue, where shuffling has moved the song picked at
                    // random above.
                    MusicData.Song song = playbackQueue.getQueue().get(0);
                    playbackQueue.setPosition(0);

                    // The current song is stopped before the new data source is set and played.
                    playbackService.stop();
                    playbackService.setDataSource(song.getId(), song.getDuration());
                    playbackService.play();

                    break;
                case ARTISTTAB_ALBUMS:
                case GENRETAB_ARTIST_ALBUMS:
                    if (playbackQueue != null) {
                        playbackQueue.setPosition(0);
                        // Same flow as the track views, but with play mode 3.
                        playbackQueue.setPlayMode(3);
                        // No tracks (not loaded yet, or none are music): nothing to play.
                        if (playbackQueue.getQueue().isEmpty()) {
                            break;
                        }
                        playbackQueue.setPosition(MiscUtils.randomInt(playbackQueue.getQueue().size()));
                        playbackService.setShuffleMode(true);
                    }

                    // As in the track views, element 0 is played and the position reset to 0.
                    song = playbackQueue.getQueue().get(0);
                    playbackQueue.setPosition(0);

                    playbackService.stop();
                    playbackService.setDataSource(song.getId(), song.getDuration());
                    playbackService.play();

                    break;
            }
        }
    };
}
