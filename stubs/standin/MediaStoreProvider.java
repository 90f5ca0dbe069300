/*
 * Stand-in for Android's media store: the MediaProvider behind authority "media", a part of the device that
 * Robolectric does not have. It answers the URIs, columns and selections the app uses, from an SQLite database in
 * memory filled from a library file. Register it for authority "media" (Robolectric.setupContentProvider or a
 * ProviderInfo), then call load(file).
 *
 * Library file (UTF-8 text). Blank lines and lines starting with '#' are skipped; every other line is one track,
 * its fields separated by '|' (spaces around them are trimmed):
 *
 *     title | artist | album | genre | track number | duration ms | file | album art
 *
 *   - file and album art are paths; relative ones are taken from the library file's folder. The file becomes the
 *     track's _data. Album art may be left empty; the first track of an album that names one gives the album its
 *     album_art.
 *   - genre may be left empty: the track is then in no genre.
 *   - Ids are given in file order from 1: tracks by line, artists, albums (by title) and genres by first mention.
 *     An album's artist is the artist of its first track. Every track is music (is_music 1).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ARTISTS = 4, ARTIST_ALBUMS = 5, GENRES = 6,
            GENRE_MEMBERS = 7;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI("media", "external/audio/media", AUDIO);
        matcher.addURI("media", "external/audio/media/#", AUDIO_ID);
        matcher.addURI("media", "external/audio/albums", ALBUMS);
        matcher.addURI("media", "external/audio/artists", ARTISTS);
        matcher.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
        matcher.addURI("media", "external/audio/genres", GENRES);
        matcher.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
    }

    /**
     * Only the columns made here exist, so a projection, selection or sort order that names any
     * other media store column (such as date_added or size) fails with an SQLite error, where
     * Android's media store has those columns.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, artist_id INTEGER, album TEXT,"
                    + " album_id INTEGER, track INTEGER, duration INTEGER, _data TEXT, mime_type TEXT, is_music INTEGER)",
            "CREATE TABLE artist_info (_id INTEGER PRIMARY KEY, artist TEXT)",
            "CREATE TABLE album_info (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT)",
            "CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)",
            "CREATE VIEW albums AS SELECT _id, album, artist, album_art,"
                    + " (SELECT COUNT(*) FROM audio WHERE audio.album_id = album_info._id) AS numsongs FROM album_info",
            "CREATE VIEW artists AS SELECT _id, artist,"
                    + " (SELECT COUNT(DISTINCT album_id) FROM audio WHERE audio.artist_id = artist_info._id) AS number_of_albums,"
                    + " (SELECT COUNT(*) FROM audio WHERE audio.artist_id = artist_info._id) AS number_of_tracks FROM artist_info",
            "CREATE VIEW genre_members AS SELECT audio.*, audio._id AS audio_id, audio_genres_map.genre_id AS genre_id"
                    + " FROM audio JOIN audio_genres_map ON audio_genres_map.audio_id = audio._id",
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    /**
     * Replaces the store's contents with the library file's tracks and tells the observers of the audio media URI.
     */
    public void load(File libraryFile) throws IOException {
        File folder = libraryFile.getAbsoluteFile().getParentFile();
        Map<String, Long> artists = new HashMap<>(), albums = new HashMap<>(), genres = new HashMap<>();
        List<ContentValues> tracks = new ArrayList<>(), albumRows = new ArrayList<>();
        List<long[]> genreMap = new ArrayList<>();

        for (String line : Files.readAllLines(libraryFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = (line + " ").split("\\|");
            if (f.length != 8) {
                throw new IOException(libraryFile + ": not 8 fields: " + line);
            }
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            long id = tracks.size() + 1;
            Long artistId = idOf(artists, f[1]);
            boolean newAlbum = !albums.containsKey(f[2]);
            Long albumId = idOf(albums, f[2]);
            String data = resolve(folder, f[6]);

            if (newAlbum) {
                ContentValues album = new ContentValues();
                album.put("_id", albumId);
                album.put("album", f[2]);
                album.put("artist", f[1]);
                albumRows.add(album);
            }
            if (!f[7].isEmpty() && albumRows.get((int) (albumId - 1)).getAsString("album_art") == null) {
                albumRows.get((int) (albumId - 1)).put("album_art", resolve(folder, f[7]));
            }
            if (!f[3].isEmpty()) {
                genreMap.add(new long[]{id, idOf(genres, f[3])});
            }

            ContentValues track = new ContentValues();
            track.put("_id", id);
            track.put("title", f[0]);
            track.put("artist", f[1]);
            track.put("artist_id", artistId);
            track.put("album", f[2]);
            track.put("album_id", albumId);
            track.put("track", Integer.parseInt(f[4]));
            track.put("duration", Long.parseLong(f[5]));
            track.put("_data", data);
            track.put("mime_type", URLConnection.guessContentTypeFromName(data));
            track.put("is_music", 1);
            tracks.add(track);
        }

        db.beginTransaction();
        try {
            for (String table : new String[]{"audio", "artist_info", "album_info", "genres", "audio_genres_map"}) {
                db.delete(table, null, null);
            }
            for (ContentValues track : tracks) {
                db.insertOrThrow("audio", null, track);
            }
            for (ContentValues album : albumRows) {
                db.insertOrThrow("album_info", null, album);
            }
            insertNames("artist_info", "artist", artists);
            insertNames("genres", "name", genres);
            for (long[] pair : genreMap) {
                ContentValues member = new ContentValues();
                member.put("audio_id", pair[0]);
                member.put("genre_id", pair[1]);
                db.insertOrThrow("audio_genres_map", null, member);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    }

    private static Long idOf(Map<String, Long> ids, String name) {
        Long id = ids.get(name);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(name, id);
        }
        return id;
    }

    private static String resolve(File folder, String path) {
        File file = new File(path);
        return (file.isAbsolute() ? file : new File(folder, path)).getAbsolutePath();
    }

    private void insertNames(String table, String column, Map<String, Long> ids) {
        for (Map.Entry<String, Long> entry : ids.entrySet()) {
            ContentValues row = new ContentValues();
            row.put("_id", entry.getValue());
            row.put(column, entry.getKey());
            db.insertOrThrow(table, null, row);
        }
    }

    /**
     * The caller's selection is raw SQL and passes through as it is, with its selectionArgs as parameters; an id
     * in the URI is one more parameter.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table, where = null, id = null;
        List<String> segments = uri.getPathSegments();
        // Only the "external" volume and these seven paths are matched, so this throws for the
        // "internal" volume, for a single album, artist or genre by id, and for playlists, all of
        // which Android's media store answers.
        switch (matcher.match(uri)) {
            case AUDIO:
                table = "audio";
                break;
            case AUDIO_ID:
                table = "audio";
                where = "_id = ?";
                id = segments.get(3);
                break;
            case ALBUMS:
                table = "albums";
                break;
            case ARTISTS:
                table = "artists";
                break;
            case ARTIST_ALBUMS:
                table = "albums";
                where = "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)";
                id = segments.get(3);
                break;
            case GENRES:
                table = "genres";
                break;
            case GENRE_MEMBERS:
                table = "genre_members";
                where = "genre_id = ?";
                id = segments.get(3);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String[] args = selectionArgs;
        if (where != null) {
            selection = (selection == null) ? where : where + " AND (" + selection + ")";
            args = new String[1 + ((selectionArgs == null) ? 0 : selectionArgs.length)];
            args[0] = id;
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
        }
        Cursor cursor = db.query(table, projection, selection, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case AUDIO_ID:
                return stringColumn(uri, "mime_type");
            case AUDIO:
            case GENRE_MEMBERS:
                return "vnd.android.cursor.dir/audio";
            // Albums, artists and genres give null here, unlike Android's media store, which
            // reports a directory content type for each of them.
            default:
                return null;
        }
    }

    /**
     * Opens a track's file (its _data) for reading.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = (matcher.match(uri) == AUDIO_ID) ? stringColumn(uri, "_data") : null;
        if (data == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        // The mode argument is ignored and the file always opens read-only, unlike Android's media
        // store, which opens it in the mode asked for, such as "w".
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private String stringColumn(Uri uri, String column) {
        try (Cursor cursor = db.query("audio", new String[]{column}, "_id = ?", new String[]{uri.getLastPathSegment()},
                null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts always throw here, as do the deletes and updates below, unlike Android's media
        // store, which changes its rows for these audio URIs.
        throw new UnsupportedOperationException("The stand-in media store is filled by load()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in media store is filled by load()");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in media store is filled by load()");
    }
}
