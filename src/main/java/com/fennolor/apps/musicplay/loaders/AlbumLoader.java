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
 * Loads albums for one tab: one artist's albums inside a genre, one artist's albums, or all
 * albums. Which one is chosen depends on which ids are -1.
 */
public class AlbumLoader extends android.support.v4.content.AsyncTaskLoader {
    private static final String TAG = AlbumLoader.class.getSimpleName();

    private Context context;
    private String tabTitle;
    private long genreId;
    private long artistId;
    private List<MusicData.Album> result;

    /**
     * Pass -1 to leave genreId or artistId unset. A genreId given without an artistId is ignored,
     * and all albums are loaded.
     */
    public AlbumLoader(Context context, String title, long genreId, long artistId) {
        super(context);

        this.context = context;
        this.tabTitle = title;
        this.genreId = genreId;
        this.artistId = artistId;
    }

    // Loader callback for a cancelled load
    @Override
    public void onCanceled(Object data) {
        cancelAlbums((List) data);
    }

    /**
     * Stores data as the cached result and passes it to super.deliverResult only while isStarted() is true. The
     * previous result is released after the swap, so a list is never released while it is still
     * cached.
     */
    public void publishAlbums(List<MusicData.Album> data) {
        Logger.debug(TAG, "deliverResult>");

        // Even when data is released here, it still becomes the cached result below.
        if (isReset()) {
            // If we get a query back after the loader is reset, we can't rely on the loader
            // to clean up the result. So we should clean up the data ourselves.
            if (data != null) {
                releaseAlbums(data);
            }
        }

        // Keep the old list aside so it is released only after the new one is stored and
        // delivered.
        List<MusicData.Album> oldData = result;
        result = data;

        if (isStarted()) {
            // If the Loader is started, immediately deliver the result
            super.deliverResult(data);
        }

        // Invalidate existing data if necessary
        if (oldData != null) {
            releaseAlbums(oldData);
        }
    }

    // Loader callback delivering a result
    @Override
    public void deliverResult(Object data) {
        publishAlbums((List) data);
    }

    /**
     * super.onCanceled runs first, then the cancelled list is released. releaseAlbums only logs, so nothing
     * is freed.
     */
    public void cancelAlbums(List<MusicData.Album> data) {
        super.onCanceled(data);

        Logger.debug(TAG, "onCanceled>");
        releaseAlbums(data);
    }

    /**
     * Only logs. This is the single place to free anything tied to a result list.
     */
    protected void releaseAlbums(List<MusicData.Album> data) {
        Logger.debug(TAG, "onReleaseResources>");
    }

    // Background load entry point
    @Override
    public Object loadInBackground() {
        return loadAlbumsInBackground();
    }

    // Start loading
    @Override
    protected void onStartLoading() {
        Logger.debug(TAG, "onStartLoading>");

        // Deliver a cached result at once so a restart shows data before any new query.
        if (result != null) {
            Logger.info(TAG, "onStartLoading> There is result currently");
            publishAlbums(result);
        }

        // Reload when takeContentChanged() is true or nothing is cached. A cached result with it false is reused
        // as it is.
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
        // super.onReset runs before onStopLoading() and before the cached result is dropped.
        super.onReset();

        Logger.debug(TAG, "onReset>");

        // Ensure the loader is stopped
        onStopLoading();

        // Drop the cache so that the next onStartLoading() call starts a fresh load.
        if (result != null) {
            releaseAlbums(result);
            result = null;
        }
    }

    /**
     * Called from loadInBackground(). It always returns a list, which is empty when the cursor is null or has no
     * rows.
     */
    public List<MusicData.Album> loadAlbumsInBackground() {
        List<MusicData.Album> allAlbums = new ArrayList<>();

        Logger.debug(TAG, "loadInBackground> tabTitle: " + tabTitle);

        // The genre filter applies only together with an artist. genreId alone falls through to
        // all albums.
        if (genreId != -1 && artistId != -1) {
            loadGenreArtistAlbums(allAlbums);
        } else if (artistId != -1) {
            loadArtistAlbums(allAlbums);
        } else {
            loadAllAlbums(allAlbums);
        }

        return allAlbums;
    }

    private void loadAllAlbums(List<MusicData.Album> albums) {
        Cursor cursor = MediaQueries.queryAlbums(context);

        // A null or empty cursor leaves the list unchanged.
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
                // One extra query is made per album row to find its first track.
                long firstSongId = MediaQueries.getTrackIdByAlbum(context, id);

                // Add new album
                albums.add(new MusicData.Album(id, title, artist, artPath, songCount, firstSongId));
            } while (cursor.moveToNext());
        }

        // Closed outside the if so that a cursor with no rows is closed too.
        if (cursor != null) {
            cursor.close();
        }
    }

    private void loadArtistAlbums(List<MusicData.Album> albums) {
        Cursor cursor = MediaQueries.queryAlbumsByArtist(context, artistId);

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
                // The first track is looked up within this artist rather than across the whole
                // album.
                long firstSongId = MediaQueries.getTrackIdByAlbumAndArtist(context, id, artistId);

                // Add new album
                albums.add(new MusicData.Album(id, title, artist, artPath, songCount, firstSongId));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Groups this artist's genre tracks by album. songCount counts only those tracks, not the
     * album's total. Grouping relies on the ALBUM_ID ASC order to keep rows of one album adjacent.
     */
    private void loadGenreArtistAlbums(List<MusicData.Album> albums) {
        // Query genre members
        final String order = MediaStore.Audio.Genres.Members.ALBUM_ID + " ASC";
        // artistId is a long joined straight into the selection text.
        final String where = MediaStore.Audio.AudioColumns.ARTIST_ID + "=="
                + artistId + " AND " + MediaStore.Audio.AudioColumns.IS_MUSIC + "!= 0";
        Cursor cursor = MediaQueries.queryGenreMembers(context, genreId, where, order);

        if (cursor != null && cursor.moveToFirst()) {
            final int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            final int artistColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            final int titleColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            final int albumIdColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            List<AlbumItem> albumItems = new ArrayList<>();
            long albumId = -1, lastAlbumId = -1;

            do {
                // Only the first row of each album stores its track id as firstSongId.
                long trackId = cursor.getLong(idColumnIndex);
                String albumTitle = cursor.getString(titleColumnIndex);
                String artist = cursor.getString(artistColumnIndex);
                albumId = cursor.getLong(albumIdColumnIndex);
                // The art path is queried for every track row, even for an album already seen.
                String artPath = MediaQueries.getAlbumArtPath(context, albumId);

                // Example: album ids 5, 5, 7 give two items: 5 with count 2 and 7 with count 1.
                if (lastAlbumId != albumId) {
                    // Add new album item
                    albumItems.add(new AlbumItem(albumId, albumTitle, artist, artPath, trackId));
                    // Increase tracks count
                    albumItems.get(albumItems.size() - 1).addSong();
                } else {
                    // If the album of previous song is same with current one,
                    // don't add a new album item but still update track count
                    albumId = lastAlbumId;
                    // Increase tracks count
                    albumItems.get(albumItems.size() - 1).addSong();
                }

                lastAlbumId = albumId;

            } while (cursor.moveToNext());

            // Create Album item list from album items
            for (int i = 0; i < albumItems.size(); i++) {
                AlbumItem albumItem = albumItems.get(i);
                // Add new album
                albums.add(new MusicData.Album(albumItem.getAlbumId(), albumItem.getAlbumTitle(),
                        albumItem.getArtistName(), albumItem.getArtPath(),
                        albumItem.getSongCount(), albumItem.getFirstSongId()));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Per-album accumulator. Title, artist, art and first song come from the album's first row.
     * songCount starts at 0 and grows only through addSong.
     */
    private class AlbumItem {
        private long albumId;
        private int songCount = 0;
        private String albumTitle;
        private String artistName;
        private String artPath;
        private long firstSongId;

        public AlbumItem(long albumId, String albumTitle, String artist, String artPath, long firstSongId) {
            this.albumId = albumId;
            this.albumTitle = albumTitle;
            this.artistName = artist;
            this.artPath = artPath;
            this.firstSongId = firstSongId;
        }

        public long getAlbumId() {
            return albumId;
        }

        public String getAlbumTitle() {
            return albumTitle;
        }

        public String getArtistName() {
            return artistName;
        }

        public String getArtPath() {
            return artPath;
        }

        public int getSongCount() {
            return songCount;
        }

        public long getFirstSongId() {
            return firstSongId;
        }

        public void addSong() {
            songCount++;
        }
    }
}
