/*
 * Loads a list of songs off the main thread for a loader, choosing its query from which album,
 * artist and genre ids were given. loadInBackground calls loadSongs, which picks one of four query
 * helpers; each helper walks a cursor into Song objects and closes it. The loaded list is cached
 * in results: onStartLoading returns the cache at once and reloads only when there is none or a
 * content change was flagged, and onReset drops it so the next start queries again.
 */
package com.fennolor.apps.musicplay.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio;
import android.support.v4.content.AsyncTaskLoader;

import com.fennolor.apps.musicplay.services.MusicData.Song;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MediaQueries;

import java.util.ArrayList;
import java.util.List;

public class SongListLoader extends AsyncTaskLoader<List<Song>> {
    private static final String TAG = SongListLoader.class.getSimpleName();
    private String selection;
    private Context context;
    /**
     * The last list handed to deliverResult; null until the first load and again after a reset.
     */
    private List<Song> results;
    /**
     * -1 marks an id as unset, and loadSongs reads these values to choose a query.
     */
    private long albumId, artistId, genreId;

    public SongListLoader(Context context, String selection, long albumId, long artistId, long genreId) {
        super(context);
        this.context = context;
        this.selection = selection;
        this.albumId = albumId;
        this.artistId = artistId;
        this.genreId = genreId;
    }

    /**
     * Reads every row from the title-sorted track query into songs; an empty or null cursor adds
     * nothing.
     */
    private void addAllSongs(List<Song> songs) {
        String sortOrder = Audio.Media.TITLE + " ASC";
        Cursor cursor = MediaQueries.queryTracksSorted(this.context, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once, before the loop, and reused for every row.
            int titleIndex = cursor.getColumnIndex(Audio.Media.TITLE);
            int idIndex = cursor.getColumnIndex(Audio.Media._ID);
            int artistIndex = cursor.getColumnIndex(Audio.Media.ARTIST);
            int artistIdIndex = cursor.getColumnIndex(Audio.Media.ARTIST_ID);
            int durationIndex = cursor.getColumnIndex(Audio.Media.DURATION);
            int albumIdIndex = cursor.getColumnIndex(Audio.Media.ALBUM_ID);

            do {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String artist = cursor.getString(artistIndex);
                long artistId = cursor.getLong(artistIdIndex);
                long duration = cursor.getLong(durationIndex);
                long albumId = cursor.getLong(albumIdIndex);

                songs.add(new Song(id, title, artist, artistId, albumId, duration));
            } while (cursor.moveToNext());
        }

        // Closed separately from the read so that a cursor with no rows is still closed.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Adds the music tracks of one album in track-number order.
     */
    private void addAlbumSongs(List<Song> songs) {
        // With albumId 5 this builds the selection "album_id==5 AND is_music!= 0", which leaves
        // out non-music audio.
        String selection = Audio.Media.ALBUM_ID + "==" + this.albumId + " AND " + Audio.Media.IS_MUSIC + "!= 0";
        String sortOrder = Audio.Media.TRACK + " ASC";
        Cursor cursor = MediaQueries.queryTracks(this.context, selection, null, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            int titleIndex = cursor.getColumnIndex(Audio.Media.TITLE);
            int idIndex = cursor.getColumnIndex(Audio.Media._ID);
            int artistIndex = cursor.getColumnIndex(Audio.Media.ARTIST);
            int artistIdIndex = cursor.getColumnIndex(Audio.Media.ARTIST_ID);
            int durationIndex = cursor.getColumnIndex(Audio.Media.DURATION);
            int albumIdIndex = cursor.getColumnIndex(Audio.Media.ALBUM_ID);

            do {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String artist = cursor.getString(artistIndex);
                long artistId = cursor.getLong(artistIdIndex);
                long duration = cursor.getLong(durationIndex);
                long albumId = cursor.getLong(albumIdIndex);

                songs.add(new Song(id, title, artist, artistId, albumId, duration));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Adds the tracks that match both the album and the artist, in track-number order, for example
     * "album_id==5 AND artist_id==7 AND is_music!= 0".
     */
    private void addAlbumArtistSongs(List<Song> songs) {
        String selection =
                Audio.Media.ALBUM_ID + "==" + this.albumId + " AND " +
                Audio.Media.ARTIST_ID + "==" + this.artistId + " AND " +
                Audio.Media.IS_MUSIC + "!= 0";
        String sortOrder = Audio.Media.TRACK + " ASC";
        Cursor cursor = MediaQueries.queryTracks(this.context, selection, null, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            int titleIndex = cursor.getColumnIndex(Audio.Media.TITLE);
            int idIndex = cursor.getColumnIndex(Audio.Media._ID);
            int artistIndex = cursor.getColumnIndex(Audio.Media.ARTIST);
            int artistIdIndex = cursor.getColumnIndex(Audio.Media.ARTIST_ID);
            int durationIndex = cursor.getColumnIndex(Audio.Media.DURATION);
            int albumIdIndex = cursor.getColumnIndex(Audio.Media.ALBUM_ID);

            do {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String artist = cursor.getString(artistIndex);
                long artistId = cursor.getLong(artistIdIndex);
                long duration = cursor.getLong(durationIndex);
                long albumId = cursor.getLong(albumIdIndex);

                songs.add(new Song(id, title, artist, artistId, albumId, duration));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Queries the members of genreId, narrowed by the same album, artist and is-music selection
     * that addAlbumArtistSongs uses, in track order.
     */
    private void addGenreSongs(List<Song> songs) {
        String selection =
                Audio.Media.ALBUM_ID + "==" + this.albumId + " AND " +
                        Audio.Media.ARTIST_ID + "==" + this.artistId + " AND " +
                        Audio.Media.IS_MUSIC + "!= 0";
        String sortOrder = Audio.Media.TRACK + " ASC";
        Cursor cursor = MediaQueries.queryGenreMembers(this.context, this.genreId, selection, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            int titleIndex = cursor.getColumnIndex(Audio.Media.TITLE);
            int idIndex = cursor.getColumnIndex(Audio.Media._ID);
            int artistIndex = cursor.getColumnIndex(Audio.Media.ARTIST);
            int artistIdIndex = cursor.getColumnIndex(Audio.Media.ARTIST_ID);
            int durationIndex = cursor.getColumnIndex(Audio.Media.DURATION);
            int albumIdIndex = cursor.getColumnIndex(Audio.Media.ALBUM_ID);

            do {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String artist = cursor.getString(artistIndex);
                long artistId = cursor.getLong(artistIdIndex);
                long duration = cursor.getLong(durationIndex);
                long albumId = cursor.getLong(albumIdIndex);

                songs.add(new Song(id, title, artist, artistId, albumId, duration));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Stores the new list, passes it on only while the loader is started, and releases the old
     * list after the hand-off so that it is never released before its replacement is delivered.
     */
    @Override
    public void deliverResult(List<Song> results) {
        Logger.debug(TAG, "deliverResult>");
        if (isReset()) {
            if (results != null) {
                onReleaseResources(results);
            }
        }
        // When onStartLoading re-delivers the cached list, old and new are the same object;
        // onReleaseResources only logs, so releasing it frees nothing.
        List<Song> oldResults = this.results;
        this.results = results;

        // A stopped loader keeps the list in results, and onStartLoading delivers it later.
        if (isStarted()) {
            super.deliverResult(results);
        }

        if (oldResults != null) {
            onReleaseResources(oldResults);
        }
    }

    @Override
    public void onCanceled(List<Song> data) {
        super.onCanceled(data);
        Logger.debug(TAG, "onCanceled>");
        // A load that finishes after cancellation is passed here instead of to deliverResult.
        onReleaseResources(data);
    }

    protected void onReleaseResources(List<Song> data) {
        Logger.debug(TAG, "onReleaseResources>");
    }

    @Override
    public List<Song> loadInBackground() {
        return loadSongs();
    }

    @Override
    protected void onStartLoading() {
        Logger.debug(TAG, "onStartLoading>");
        // The cached list is shown at once, before any reload that follows.
        if (this.results != null) {
            Logger.info(TAG, "onStartLoading> There is result currently");
            deliverResult(this.results);
        }

        // takeContentChanged also clears the pending-change flag, so one change leads to one
        // reload.
        if (takeContentChanged() || this.results == null) {
            Logger.info(TAG, "onStartLoading> Content has changed or currently not available");
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        Logger.debug(TAG, "onStopLoading>");
        // Cancels a running load, whose result then goes to onCanceled instead of being delivered.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        Logger.debug(TAG, "onReset>");
        // Stops any load in progress before the cached list is dropped.
        onStopLoading();

        if (this.results != null) {
            onReleaseResources(this.results);
            this.results = null;
        }
    }

    public List<Song> loadSongs() {
        List<Song> songs = new ArrayList<>();
        // The most specific query is chosen from the ids that are set (-1 means unset)
        if (this.albumId != -1 && this.artistId != -1 && this.genreId != -1)
            addGenreSongs(songs);
        else if (this.albumId != -1 && this.artistId != -1)
            addAlbumArtistSongs(songs);
        else if (this.albumId != -1)
            addAlbumSongs(songs);
        else
            addAllSongs(songs);

        return songs;
    }
}
