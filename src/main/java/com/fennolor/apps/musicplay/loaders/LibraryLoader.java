/*
 * Fills the PlayQueue's song, album and artist lists from MediaStore queries on a background
 * thread, loading each list only while the queue's copy is empty. onStartLoading forces a load
 * whenever a play queue was given. loadInBackground delegates to loadLibrary, and deliverLibrary
 * passes its Boolean on only while the loader is started. While reading songs, it also records the
 * first song per album and the first album per artist in two maps obtained from Common. Album and
 * artist rows each trigger further MediaQueries lookups per row.
 */
package com.fennolor.apps.musicplay.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MediaQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryLoader extends AsyncTaskLoader<Boolean> {
    public static final String TAG = LibraryLoader.class.getSimpleName();
    private Context context;
    private PlayQueue playQueue;
    /**
     * Album id to the id of the first song seen for that album in title order. For songs "Blue"
     * and "Alpha" on one album, "Alpha" wins. Keys already present are never overwritten.
     */
    private HashMap<Long, Long> firstSongByAlbum;
    /**
     * Artist id to the album id of that artist's first song in title order. Existing keys are
     * kept.
     */
    private HashMap<Long, Long> albumByArtist;

    public LibraryLoader(Context context, PlayQueue playQueue) {
        super(context);
        this.context = context;
        this.playQueue = playQueue;
        // The maps are not created here, so the entries put by loadAllSongs go into whatever maps
        // Common returns.
        this.firstSongByAlbum = Common.getTrackIdCache();
        this.albumByArtist = Common.getAlbumIdCache();

        Logger.debug(TAG, "LibraryLoader>");
    }

    @Override
    protected void onReset() {
        // No result is cached, so reset only needs to stop any running load after super.onReset.
        super.onReset();

        Logger.debug(TAG, "LibraryLoader> onReset");

        // Ensure the loader is stopped
        onStopLoading();
    }

    @Override
    protected void onStartLoading() {
        Logger.debug(TAG, "LibraryLoader> onStartLoading");
        // With no play queue, nothing is loaded and no result is delivered.
        if (playQueue != null) {
            // Every start runs a new load, even when the lists are already filled. loadLibrary
            // then skips non-empty lists, so a repeat start costs only three emptiness checks.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        Logger.debug(TAG, "LibraryLoader> onStopLoading");

        // Called when the Loader is currently active.
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public Boolean loadInBackground() {
        return loadLibrary();
    }

    /**
     * Returns true even when the play queue is null or nothing was loaded.
     */
    public Boolean loadLibrary() {
        Logger.debug(TAG, "LibraryLoader> loadInBackground");

        List<MusicData.Song> songs = new ArrayList<>();
        List<MusicData.Album> albums = new ArrayList<>();
        List<MusicData.Artist> artists = new ArrayList<>();

        // Each list is checked on its own. For example, with songs present but albums empty, only
        // albums are queried. A query that finds nothing sets an empty list, so the next load
        // queries again.
        if (playQueue != null) {
            if (playQueue.getAllSongs().isEmpty()) {
                loadAllSongs(songs);
                playQueue.setAllSongs(songs);
            }

            if (playQueue.getAlbums().isEmpty()) {
                loadAllAlbums(albums);
                playQueue.setAlbums(albums);
            }

            if (playQueue.getArtists().isEmpty()) {
                loadAllArtists(artists);
                playQueue.setArtists(artists);
            }
        }

        // The constant true does not report success. It only marks that a pass finished.
        return true;
    }

    @Override
    public void deliverResult(Boolean data) {
        deliverLibrary(data);
    }

    public void deliverLibrary(Boolean data) {
        Logger.debug(TAG, "LibraryLoader> deliverResult");
        // A result that arrives after a stop or reset is dropped, not stored, because this loader
        // keeps no result.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onCanceled(Boolean data) {
        cancelLibrary(data);
    }

    public void cancelLibrary(Boolean data) {
        // There is nothing to release on cancel, since the result is only a Boolean.
        super.onCanceled(data);

        Logger.debug(TAG, "LibraryLoader> onCanceled");
    }

    private void loadAllSongs(List<MusicData.Song> songs) {
        Logger.debug(TAG, "LibraryLoader> loadAllSongs");
        // Title-ascending order decides which song counts as first in both maps.
        Cursor cursor = MediaQueries.queryTracksSorted(context, MediaStore.Audio.Media.TITLE + " ASC");

        // An empty or null cursor adds no songs and leaves both maps untouched.
        if (cursor != null && cursor.moveToFirst()) {
            final int titleColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            final int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            final int artistColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            final int artist_idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            final int durationColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            final int albumIdColumnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);

            do {
                long id = cursor.getLong(idColumnIndex);
                String title = cursor.getString(titleColumnIndex);
                String artist = cursor.getString(artistColumnIndex);
                long artistId = cursor.getLong(artist_idColumnIndex);
                long duration = cursor.getLong(durationColumnIndex);
                long albumId = cursor.getLong(albumIdColumnIndex);

                // Add new song
                songs.add(new MusicData.Song(id, title, artist, artistId, albumId, duration));

                // Save first songId by album to cache
                if (!this.firstSongByAlbum.containsKey(albumId)) {
                    this.firstSongByAlbum.put(albumId, id);
                }

                // Save first album by artist to cache
                if (!this.albumByArtist.containsKey(artistId)) {
                    // Rows (artist 2, album 5) then (artist 2, album 8) leave 2→5.
                    this.albumByArtist.put(artistId, albumId);
                }

            } while (cursor.moveToNext());
        }

        // Closing happens here so that a cursor with no rows is closed as well.
        if (cursor != null) {
            cursor.close();
        }
    }

    private void loadAllAlbums(List<MusicData.Album> albums) {
        Logger.debug(TAG, "LibraryLoader> loadAllAlbums");
        Cursor cursor = MediaQueries.queryAlbums(context);

        if (cursor != null && cursor.moveToFirst()) {
            final int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            final int titleColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            final int artistColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            final int artPathColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
            final int songCountColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);

            do {
                long id = cursor.getLong(idColumnIndex);
                String title = cursor.getString(titleColumnIndex);
                String artist = cursor.getString(artistColumnIndex);
                String artPath = cursor.getString(artPathColumnIndex);
                int songCount = cursor.getInt(songCountColumnIndex);
                // This runs one extra query per album row and does not read firstSongByAlbum, so
                // the cost grows with the number of albums.
                long firstSongId = MediaQueries.getTrackIdByAlbum(context, id);

                // Add new album
                albums.add(new MusicData.Album(id, title, artist, artPath, songCount, firstSongId));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    private void loadAllArtists(List<MusicData.Artist> artists) {
        Logger.debug(TAG, "LibraryLoader> loadAllArtist");
        Cursor cursor = MediaQueries.queryArtists(context);

        if (cursor != null && cursor.moveToFirst()) {
            final int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
            final int nameColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
            final int albumCountColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
            final int trackCountColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);

            do {
                long id = cursor.getLong(idColumnIndex);
                String artistName = cursor.getString(nameColumnIndex);
                int albumCount = cursor.getInt(albumCountColumnIndex);
                int trackCount = cursor.getInt(trackCountColumnIndex);
                // Two extra queries run per artist. The track lookup uses the album id returned by
                // the first query.
                long firstAlbumId = MediaQueries.getFirstAlbumIdByArtist(context, id);
                long firstSongId = MediaQueries.getTrackIdByAlbumAndArtist(context, firstAlbumId, id);

                // Add new artist
                artists.add(new MusicData.Artist(id, artistName, albumCount, trackCount, firstAlbumId, firstSongId));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
    }
}
