/*
 * Holds four plain value types (Song, Album, Artist and Genre) that PlayQueue keeps in lists and
 * searches by id. CastPlayer reads song and album getters to fill cast metadata. Each type is
 * built once through a constructor that takes every field, and is then read through getters. The
 * id is also a public field, and getId returns that same field.
 */
package com.fennolor.apps.musicplay.services;

public class MusicData {

    // Album song info data class.
    // Used for cast player.
    public static class Song {
        /**
         * Public and not final, so callers can change it after construction; getId and every id
         * search in PlayQueue read this same field.
         */
        public long id;
        private String title;
        private String artist;
        // Songs are saved with Gson under these field names, so they stay: duration holds the
        // artist id, and dateAdded the track's duration in milliseconds.
        private long duration;
        private long albumId;
        private long dateAdded;

        /**
         * Parameter order is id, title, artist, artistId, albumId, duration. The last three are
         * all long, so swapping two of them at a call site still compiles.
         */
        public Song(long id, String title, String artist, long artistId, long albumId, long duration) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.duration = artistId;
            this.albumId = albumId;
            this.dateAdded = duration;
        }

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getArtist() {
            return artist;
        }

        public long getAlbumId() {
            return albumId;
        }

        /**
         * Reads dateAdded, which holds the constructor's duration argument. No getter returns the
         * artist id stored in duration.
         */
        public long getDuration() {
            return dateAdded;
        }
    }

    // Album data class.
    // Used for cast player.
    public static class Album {
        public long id;
        private String title;
        private String artist;
        private String artPath;
        private int trackCount;
        private long firstTrackId;

        /**
         * No getter returns artPath; CastPlayer looks up album art through MediaQueries by the
         * song's album id instead.
         */
        public Album(long id, String title, String artist, String artPath, int trackCount, long firstTrackId) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.artPath = artPath;
            this.trackCount = trackCount;
            this.firstTrackId = firstTrackId;
        }

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getArtist() {
            return artist;
        }

        public int getTrackCount() {
            return trackCount;
        }

        public long getFirstTrackId() {
            return firstTrackId;
        }
    }

    // Artist data class.
    public static class Artist {
        public long id;
        private String name;
        private int albumCount;
        private int songCount;
        private long firstAlbumId;
        private long firstTrackId;

        public Artist(long id, String name, int albumCount, int songCount, long firstAlbumId, long firstTrackId) {
            this.id = id;
            this.name = name;
            this.albumCount = albumCount;
            this.songCount = songCount;
            this.firstAlbumId = firstAlbumId;
            this.firstTrackId = firstTrackId;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getAlbumCount() {
            return albumCount;
        }

        public int getSongCount() {
            return songCount;
        }

        public long getFirstAlbumId() {
            return firstAlbumId;
        }

        public long getFirstTrackId() {
            return firstTrackId;
        }
    }

    // Genre data class.
    public static class Genre {
        public long id;
        private String name;
        private int count;

        /**
         * count is stored as given and returned by getCount; nothing here ties it to the size of
         * any song list.
         */
        public Genre(long id, String name, int count) {
            this.id = id;
            this.name = name;
            this.count = count;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }
    }
}
