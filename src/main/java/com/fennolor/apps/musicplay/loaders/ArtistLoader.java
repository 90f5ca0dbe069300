package com.fennolor.apps.musicplay.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MediaQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads artists for one tab: all artists when genreId is -1, otherwise the artists with tracks in
 * that genre.
 */
public class ArtistLoader extends android.support.v4.content.AsyncTaskLoader {

    private static final String TAG = ArtistLoader.class.getSimpleName();

    private Context context;
    private String tabTitle;
    private long genreId;
    private List<MusicData.Artist> result;

    public ArtistLoader(Context context, String title, long genreId) {
        super(context);

        this.context = context;
        this.tabTitle = title;
        this.genreId = genreId;
    }

    // Loader callback for a cancelled load
    @Override
    public void onCanceled(Object data) {
        cancelArtists((List) data);
    }

    /**
     * Caches data and passes it to super.deliverResult only while isStarted() is true. The old result is released
     * after the swap, never while it is still cached.
     */
    public void publishArtists(List<MusicData.Artist> data) {
        Logger.debug(TAG, "deliverResult>");

        // Even when data is released here, it still becomes the cached result below.
        if (isReset()) {
            // If we get a query back after the loader is reset, we can't rely on the loader
            // to clean up the result. So we should clean up the data ourselves.
            if (data != null) {
                releaseArtists(data);
            }
        }

        List<MusicData.Artist> oldData = result;
        result = data;

        if (isStarted()) {
            // If the Loader is started, immediately deliver the result
            super.deliverResult(data);
        }

        // Invalidate existing data if necessary
        if (oldData != null) {
            releaseArtists(oldData);
        }
    }

    // Loader callback delivering a result
    @Override
    public void deliverResult(Object data) {
        publishArtists((List) data);
    }

    /**
     * super.onCanceled runs first, then the list is released. releaseArtists only logs.
     */
    public void cancelArtists(List<MusicData.Artist> data) {
        super.onCanceled(data);

        Logger.debug(TAG, "onCanceled>");
        releaseArtists(data);
    }

    protected void releaseArtists(List<MusicData.Artist> data) {
        Logger.debug(TAG, "onReleaseResources>");
    }

    // Background load entry point
    @Override
    public Object loadInBackground() {
        return loadArtistsInBackground();
    }

    // Start loading
    @Override
    protected void onStartLoading() {
        Logger.debug(TAG, "onStartLoading>");

        // Deliver a cached result at once so a restart shows data before any new query.
        if (result != null) {
            Logger.info(TAG, "onStartLoading> There is result currently");
            publishArtists(result);
        }

        // Reload when takeContentChanged() is true or nothing is cached yet.
        if (takeContentChanged() || (result == null)) {
            Logger.info(TAG, "onStartLoading> Content has changed or currently not available");
            forceLoad();
        }
    }

    // Stop loading
    @Override
    protected void onStopLoading() {
        Logger.debug(TAG, "onStopLoading>");

        // Called when the Loader is currently active.
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    // Reset
    @Override
    protected void onReset() {
        super.onReset();

        Logger.debug(TAG, "onReset>");

        // Ensure the loader is stopped
        onStopLoading();

        // Drop the cache so that the next onStartLoading() call starts a fresh load.
        if (result != null) {
            releaseArtists(result);
            result = null;
        }
    }

    /**
     * Called from loadInBackground(). It always returns a list, which is empty when nothing matches.
     */
    public List<MusicData.Artist> loadArtistsInBackground() {
        List<MusicData.Artist> allArtists = new ArrayList<>();

        Logger.debug(TAG, "loadInBackground> tabTitle: " + tabTitle);

        if (genreId == -1) {
            loadAllArtists(allArtists);
        } else {
            loadArtistsOfGenre(allArtists);
        }

        return allArtists;
    }

    /**
     * Counts come from the artists table itself. Two extra queries per artist find the first album
     * and that album's first track.
     */
    private void loadAllArtists(List<MusicData.Artist> artists) {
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
                long firstAlbumId = MediaQueries.getFirstAlbumIdByArtist(context, id);
                // Depends on firstAlbumId, so it must run after the query above.
                long firstSongId = MediaQueries.getTrackIdByAlbumAndArtist(context, firstAlbumId, id);

                // Add new artist
                artists.add(new MusicData.Artist(id, artistName, albumCount, trackCount, firstAlbumId, firstSongId));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Groups genre tracks by artist. Sorting by ARTIST_ID and then ALBUM_ID keeps each artist's
     * rows together, with each album's rows adjacent inside them. The counting below relies on
     * this order.
     */
    private void loadArtistsOfGenre(List<MusicData.Artist> artists) {
        // Query genre members
        final String order = MediaStore.Audio.Genres.Members.ARTIST_ID
                + " ASC, " + MediaStore.Audio.Genres.Members.ALBUM_ID + " ASC";
        final String where = MediaStore.Audio.AudioColumns.IS_MUSIC + "!= 0";
        Cursor cursor = MediaQueries.queryGenreMembers(context, genreId, where, order);

        if (cursor != null && cursor.moveToFirst()) {
            final int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            final int artistIdColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            final int artistColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            final int albumIdColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            List<ArtistItem> artistItems = new ArrayList<>();
            // Starting lastArtistId at -1 makes the first row open a new artist, assuming no row
            // has artist id -1.
            long artistId = -1, lastArtistId = -1, albumId = -1, lastAlbumId = -1;

            do {
                long trackId = cursor.getLong(idColumnIndex);
                artistId = cursor.getLong(artistIdColumnIndex);
                String artist = cursor.getString(artistColumnIndex);
                albumId = cursor.getLong(albumIdColumnIndex);

                // Example: rows (artist 1, album 10), (1, 10), (1, 11), (2, 20) give artist 1 with
                // 2 albums and 3 tracks, and artist 2 with 1 album and 1 track.
                if (lastArtistId != artistId) {
                    // Add new artist item
                    artistItems.add(new ArtistItem(artistId, artist, albumId, trackId));
                    // Increase album count
                    artistItems.get(artistItems.size() - 1).addAlbum();
                    // Increase track count
                    artistItems.get(artistItems.size() - 1).addTrack();
                } else {
                    // An album change is checked only against the previous row. Without the
                    // ALBUM_ID sort, one album split across rows would be counted twice.
                    if (lastAlbumId != albumId) {
                        // Increase album count
                        artistItems.get(artistItems.size() - 1).addAlbum();
                    } else {
                        // If album of the track of previous artist is same with album of the track in current artist
                        // don't increase album count
                        albumId = lastAlbumId;
                    }
                    // Increase track count
                    artistItems.get(artistItems.size() - 1).addTrack();
                    // If the artist of previous song is same with current one,
                    // don't add a new artist item but still update album & track count
                    artistId = lastArtistId;
                }

                lastArtistId = artistId;
                // Updated on every row, including artist changes, so the next row compares against
                // this artist's album.
                lastAlbumId = albumId;

            } while (cursor.moveToNext());

            // Create Artist item list from artist items
            for (int i = 0; i < artistItems.size(); i++) {
                ArtistItem artistItem = artistItems.get(i);
                // Add new Artist
                artists.add(new MusicData.Artist(artistItem.getArtistId(), artistItem.getArtistName(),
                        artistItem.getAlbumCount(), artistItem.getTrackCount(),
                        artistItem.getAlbumId(), artistItem.getSongId()));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Per-artist accumulator. Album and song ids come from the artist's first row, and both counts
     * start at 0.
     */
    private class ArtistItem {
        private long artistId;
        private long albumId;
        private long songId;
        private int albumCount = 0;
        private int trackCount = 0;
        private String artistName;

        public ArtistItem(long artistId, String artistName, long albumId, long songId) {
            this.artistId = artistId;
            this.artistName = artistName;
            this.albumId = albumId;
            this.songId = songId;
        }

        public long getArtistId() {
            return artistId;
        }

        public String getArtistName() {
            return artistName;
        }

        public long getAlbumId() {
            return albumId;
        }

        public long getSongId() {
            return songId;
        }

        public int getAlbumCount() {
            return albumCount;
        }

        public int getTrackCount() {
            return trackCount;
        }

        public void addAlbum() {
            albumCount++;
        }

        public void addTrack() {
            trackCount++;
        }
    }
}
