/*
 * Static helpers over the Android MediaStore audio tables, each reaching the provider through the
 * given Context's ContentResolver. Methods that return a Cursor hand ownership to the caller, who
 * must close it and handle null, which ContentResolver.query may return. Methods that return a
 * single value read the first row or count rows, and close their own cursor. Three of them memoize
 * results in Common's static maps, which exist only after Common.onCreate and keep their answers
 * until Common.clearCaches, even if the media library changes in the meantime.
 */
package com.fennolor.apps.musicplay.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;

public class MediaQueries {

    /**
     * Columns come from the Media and Albums constant sets; rows are sorted by album name,
     * ascending.
     */
    public static Cursor queryAlbums(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        String sorting = MediaStore.Audio.Media.ALBUM + " ASC";
        return resolver.query(uri, projection, null, null, sorting);
    }

    /**
     * Counts rows by walking the cursor: three matching tracks give moveToFirst plus two
     * successful moveToNext calls, so 3. Returns 0 for a null cursor or no rows, and is not
     * cached. The is_music condition drops audio that is not flagged as music.
     */
    public static int countTracksByAlbumAndArtist(Context context, long albumId, long artistId) {
        int numsOfTrack = 0;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = "album_id==" + albumId + " AND " + "artist_id==" + artistId +" AND is_music!= 0";
        Cursor cursor = resolver.query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    numsOfTrack += 1;
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return numsOfTrack;
    }

    /**
     * Same columns and order as queryAlbums, but limited to one artist's albums through the
     * per-artist URI.
     */
    public static Cursor queryAlbumsByArtist(Context context, long artistId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
        String[] projection = new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        String sorting = MediaStore.Audio.Media.ALBUM + " ASC";
        return resolver.query(uri, projection, null, null, sorting);
    }

    /**
     * Returns the _id of the first row in provider order, with no sort, or -1 when the artist has
     * no albums or the cursor is null. Only hits are cached, so a miss queries again on every
     * call, and a cached id is returned even if that album has since been removed.
     */
    public static long getFirstAlbumIdByArtist(Context context, long artistId) {
        long albumId = -1;
        HashMap<Long, Long> idCache = Common.getAlbumIdCache();
        if (idCache.containsKey(artistId)) {
            albumId = idCache.get(artistId);
        } else {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
            String[] projection = new String[]{MediaStore.Audio.Media._ID};
            Cursor cursor = resolver.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                cursor.close();
                idCache.put(artistId, albumId);
            } else {
                if (cursor != null) cursor.close();
            }
        }
        return albumId;
    }

    /**
     * The cache key is the album id alone, and the map is shared with getTrackIdByAlbum: once that
     * method stores 42 for album 7, this one returns 42 for album 7 with any artist id, without
     * querying. Returns -1 when no music track matches; misses are not cached.
     */
    public static long getTrackIdByAlbumAndArtist(Context context, long albumId, long artistId) {
        long trackId = -1;
        HashMap<Long, Long> idCache = Common.getTrackIdCache();
        if (idCache.containsKey(albumId)) {
            trackId = idCache.get(albumId);
        } else {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String idColumn = MediaStore.Audio.Media._ID;
            String selection = "album_id" + "==" + albumId + " AND " + "artist_id" + "==" + artistId + " AND " + "is_music!= 0";
            String[] projection = new String[]{idColumn};
            Cursor cursor = resolver.query(uri, projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                trackId = cursor.getLong(cursor.getColumnIndex(idColumn));
                cursor.close();
                idCache.put(albumId, trackId);
            } else {
                if (cursor != null) cursor.close();
            }
        }
        return trackId;
    }

    /**
     * Returns the album's first music track in provider order, or -1. A hit is stored under the
     * album id in the shared track cache that getTrackIdByAlbumAndArtist also reads.
     */
    public static long getTrackIdByAlbum(Context context, long albumId) {
        long trackId = -1;
        HashMap<Long, Long> idCache = Common.getTrackIdCache();
        if (idCache.containsKey(albumId)) {
            trackId = idCache.get(albumId);
        } else {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String idColumn = MediaStore.Audio.Media._ID;
            String selection = "album_id" + "==" + albumId + " AND " + "is_music!= 0";
            String[] projection = new String[]{idColumn};
            Cursor cursor = resolver.query(uri, projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                trackId = cursor.getLong(cursor.getColumnIndex(idColumn));
                cursor.close();
                idCache.put(albumId, trackId);
            } else {
                if (cursor != null) cursor.close();
            }
        }
        return trackId;
    }

    /**
     * Looks the album up by _id with a bound argument and returns its ALBUM_ART value, or null
     * when no row matches or the column is null. Not cached, so every call queries the provider.
     */
    public static String getAlbumArtPath(Context context, long albumId) {
        String albumArt = null;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String idColumn = MediaStore.Audio.Media._ID;
        String artColumn = MediaStore.Audio.Albums.ALBUM_ART;
        String[] projection = new String[]{idColumn, artColumn};
        String selection = MediaStore.Audio.Media._ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(albumId)};
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(artColumn);
                albumArt = cursor.getString(index);
                cursor.close();
              if (albumArt != null) return albumArt;
            }
            cursor.close();
        }
        return albumArt;
    }

    /**
     * Sorted by artist name, ascending; the album and track counts come from the provider's artist
     * table.
     */
    public static Cursor queryArtists(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
        String sorting = MediaStore.Audio.Media.ARTIST + " ASC";
        return resolver.query(uri, projection, null, null, sorting);
    }

    /**
     * Only id and name, sorted by name, ascending.
     */
    public static Cursor queryGenres(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME
        };
        String sorting = MediaStore.Audio.Genres.NAME + " ASC";
        return resolver.query(uri, projection, null, null, sorting);
    }

    /**
     * Passes selection and sort order through unchanged, with no selection arguments and a null
     * projection, so all columns come back; the caller closes the cursor.
     */
    public static Cursor queryGenreMembers(Context context, long genreId, String selection, String sortedBy) {
        return context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), null, selection, null, sortedBy);
    }

    /**
     * Counts music rows in the genre and caches the result, including 0 from an empty genre or a
     * null cursor, so such a genre is not queried again until the cache is cleared. Example: five
     * member rows, two of them non-music, give 3.
     */
    public static int countGenreTracks(Context context, long genreId) {
        HashMap<Long, Integer> genreCache = Common.getGenreSizeCache();
        int genreSize = 0;
        if (genreCache.containsKey(genreId)) {
            genreSize = genreCache.get(genreId);
        } else {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
            String where = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
            Cursor cursor = resolver.query(uri, null, where, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    genreSize += 1;
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            genreCache.put(genreId, genreSize);
        }

        return genreSize;
    }

    /**
     * The selection is used without arguments, so any values must already be written into the
     * string; a null projection returns all columns.
     */
    public static Cursor queryTracks(Context context, String selection, String[] projection, String sortedBy) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        return context.getContentResolver().query(uri, projection, selection, null, sortedBy);
    }

    /**
     * Returns only rows flagged as music, with all columns, in the caller's sort order.
     */
    public static Cursor queryTracksSorted(Context context, String sortedBy) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
        return context.getContentResolver().query(uri, null, selection, null, sortedBy);
    }

    /**
     * Reads the DATA column from the first row of any content Uri, and returns null for a null
     * cursor or no rows. getColumnIndexOrThrow throws IllegalArgumentException if the table lacks
     * that column, and the finally block closes the cursor on that path as well as on both
     * returns.
     */
    public static String getDataPath(Context context, Uri uri) {
        Cursor cursor = null;
        final String column = MediaStore.Audio.Media.DATA;
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) return null;
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
