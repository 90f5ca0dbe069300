/*
 * Keeps the song catalog and the active play queue. Setters copy the source lists (all, album,
 * artist, genre songs). setPlayMode rebuilds the queue from the list for the chosen mode, shuffles
 * it when shuffle is on, and saves the mode, list and queue through Common. position indexes the
 * queue. shuffleQueue moves the current song to index 0, restoreQueueOrder finds it again in the
 * unshuffled list, and both save the position. Fill the source lists before calling setPlayMode,
 * because it copies them only at that moment.
 */
package com.fennolor.apps.musicplay.services;

import android.content.Context;
import android.util.Log;

import com.fennolor.apps.musicplay.utils.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayQueue {
    private final String logTag = PlayQueue.class.getSimpleName();

    /**
     * Set by casting the constructor's Context, so any Context that is not a Common throws
     * ClassCastException there.
     */
    private Common common;

    // Data for audio playlist.
    private List<MusicData.Song> allSongs;              // All songs.
    /**
     * Changing these lists alone does not change what plays. Only setPlayMode and
     * restoreQueueOrder copy them into the queue.
     */
    private List<MusicData.Song> albumSongs;            // Album selected tracks list.
    private List<MusicData.Song> artistSongs;           // Artist selected tracks list.
    private List<MusicData.Song> genreSongs;            // Genre selected tracks list.

    // Used for play modes: normal; album; artist; genre...
    private List<MusicData.Song> queue;     // Cached tracks list.
    /**
     * No method clamps this value, so getCurrentSong and shuffleQueue depend on it being a valid
     * index whenever the queue is non-empty.
     */
    private int position;                   // Current media selected index of the queue.

    // Play mode: 1 normal, 2 album, 3 artist, 4 genre.
    private int playMode;
    // Loop setting.
    private boolean loopEnabled = false;
    // Shuffle setting.
    private boolean shuffleEnabled = false;

    private List<MusicData.Album> albums;
    private List<MusicData.Artist> artists;
    private List<MusicData.Genre> genres;

    public PlayQueue(Context context) {
        common = (Common) context;

        this.allSongs = new ArrayList<>();
        this.albumSongs = new ArrayList<>();
        this.artistSongs = new ArrayList<>();
        this.genreSongs = new ArrayList<>();
        this.queue = new ArrayList<>();

        // Loop and shuffle are then overwritten from preferences, but position is not restored
        // here, so it starts at 0.
        this.position = 0;
        this.loopEnabled = false;
        this.shuffleEnabled = false;

        // When getPreferences returns null, playMode keeps its default 0, which matches no switch
        // case. setPlayMode(0) then leaves the queue empty, and restoreQueueOrder leaves it
        // unchanged.
        if (common.getPreferences() != null) {
            this.playMode = common.getPreferences().getInt("XFiSPPreference_PlayQueue_PlayMode", 1);

            this.loopEnabled = common.getPreferences().getBoolean("XFiSPPreference_Loop", false);
            this.shuffleEnabled = common.getPreferences().getBoolean("XFiSPPreference_Shuffle", false);
        }

        this.albums = new ArrayList<>();
        this.artists = new ArrayList<>();
        this.genres = new ArrayList<>();
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Media player actions.
    //----------------------------------------------------------------------------------------------------------------------
    public boolean isPausable() {
        return true;
    }

    public boolean isSeekable() {
        return true;
    }

    /**
     * Leaves the album, artist and genre song lists and the queue untouched, so playback can
     * continue from the queue.
     */
    public void clearAll() {
        this.allSongs.clear();
        this.albums.clear();
        this.artists.clear();
        this.genres.clear();
    }

    /**
     * Copies the elements rather than keeping the caller's list, so later changes to the argument
     * do not reach this object. A null argument throws from addAll.
     */
    public void setAllSongs(List<MusicData.Song> allSongs) {
        this.allSongs.clear();
        this.allSongs.addAll(allSongs);
    }

    public void setAlbumSongs(List<MusicData.Song> albumSongs) {
        this.albumSongs.clear();
        this.albumSongs.addAll(albumSongs);
    }

    public void setArtistSongs(List<MusicData.Song> artistSongs) {
        this.artistSongs.clear();
        this.artistSongs.addAll(artistSongs);
    }

    public void setGenreSongs(List<MusicData.Song> genreSongs) {
        this.genreSongs.clear();
        this.genreSongs.addAll(genreSongs);
    }

    /**
     * Returns the live list, so any change a caller makes edits the queue itself.
     */
    public List<MusicData.Song> getQueue() {
        return this.queue;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        // No range check is done. Every call also saves the value through Common, including calls
        // from shuffleQueue and restoreQueueOrder.
        this.position = position;

        // Save for the next session.
        common.savePlayQueuePosition(this.position);
    }

    public MusicData.Song getCurrentSong() {
        // Guards only against an empty queue. If the queue shrinks from 10 songs to 3 while
        // position is 7, get throws IndexOutOfBoundsException.
        if (!queue.isEmpty())
            return queue.get(position);
        else
            return null;
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public void setLoopEnabled(boolean enabled) {
        Log.v(logTag, "setEnableLoop()> " + enabled);
        this.loopEnabled = enabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public void setShuffleEnabled(boolean enabled) {
        Log.v(logTag, "setEnableShuffle()> " + enabled);
        this.shuffleEnabled = enabled;

        // With fewer than two songs the order cannot change, so nothing is reordered or saved. The
        // flag is still updated.
        if (queue.size() >= 2) {
            if (this.shuffleEnabled)
                shuffleQueue();
            else
                restoreQueueOrder();

            // Update the stored play queue.
            common.savePlayQueue(queue);
        }
    }

    public int getPreviousIndex() {
        int prev = 0;

        // Wraps backwards: at position 0 in a 5-song queue this returns 4. An empty queue gives
        // -1.
        if (position == 0) {
            prev = queue.size() - 1;
        } else {
            prev = (position - 1);
        }

        return prev;
    }

    public int getNextIndex() {
        int next = 0;

        // Wraps forwards: at position 4 of 5 this returns 0. The >= test also sends any position
        // past the end, or any position in an empty queue, to 0.
        if (this.position >= (queue.size()-1)) {
            next = 0;       // Set the first index.
        } else {
            next = this.position + 1;
        }

        return next;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;

        // Save to common preferences for the next session.
        common.savePlayMode(this.playMode);

        // position is not reset when the queue is refilled. An unknown mode leaves the queue
        // empty, and that empty queue is still saved below.
        queue.clear();

        switch (this.playMode) {
            case 1:     // Normal.
                queue.addAll(allSongs);
                break;
            case 2:     // Album.
                queue.addAll(this.albumSongs);

                // Save the list to common for the next session.
                common.saveAlbumTracks(this.albumSongs);
                break;
            case 3:     // Artist.
                queue.addAll(this.artistSongs);

                // Save the list to common for the next session.
                common.saveArtistTracks(this.artistSongs);
                break;
            case 4:     // Genre.
                queue.addAll(this.genreSongs);

                // Save the list to common for the next session.
                common.saveSearchResultTracks(this.genreSongs);
                break;
        }

        // shuffleQueue reads queue.get(position), so when shuffle is on, position must already be
        // valid for the rebuilt queue.
        if (shuffleEnabled)
            shuffleQueue();

        // Update the stored play queue.
        common.savePlayQueue(queue);
    }

    /**
     * Stores the caller's list itself, unlike the song setters, so outside changes show through.
     * clearAll then also empties the caller's list.
     */
    public void setAlbums(List<MusicData.Album> albums) {
        this.albums = albums;
    }

    public void setArtists(List<MusicData.Artist> artists) {
        this.artists = artists;
    }

    public void setGenres(List<MusicData.Genre> genres) {
        this.genres = genres;
    }

    public List<MusicData.Album> getAlbums() {
        return this.albums;
    }

    public List<MusicData.Artist> getArtists() {
        return this.artists;
    }

    public List<MusicData.Genre> getGenres() {
        return this.genres;
    }

    public List<MusicData.Song> getAllSongs() {
        return this.allSongs;
    }

    public MusicData.Song findSongById(long id) {
        return findSongById(id, true);
    }

    /**
     * Searches the queue first when asked, then allSongs. It returns the first match by id, or
     * null if neither list has it.
     */
    public MusicData.Song findSongById(long id, boolean searchQueueFirst) {
        MusicData.Song song = null;

        if (searchQueueFirst) {
            // Check in queue.
            for (MusicData.Song mediaSong: queue) {
                if (mediaSong.getId() == id) {
                    return mediaSong;
                }
            }
        }

        // Check in all songs.
        for (MusicData.Song mediaSong: allSongs) {
            if (mediaSong.getId() == id) {
                song = mediaSong;
                break;
            }
        }

        return song;
    }

    /**
     * Linear scan by id that returns the first match, or null when no album has that id.
     */
    public MusicData.Album findAlbumById(long id) {
        MusicData.Album album = null;

        for (MusicData.Album mediaAlbum: albums) {
            if (mediaAlbum.getId() == id) {
                album = mediaAlbum;
                break;
            }
        }

        return album;
    }

    public void shuffleQueue() {
        if (queue.size() >= 2) {
            // Captured before the shuffle, because afterwards position no longer points at this
            // song.
            MusicData.Song currentSong = queue.get(position);

            Collections.shuffle(queue);

            // Exclude the current song and always locate it at the first place of the queue.
            queue.remove(currentSong);
            // remove(Object) uses Song's inherited identity equals and drops only the first
            // occurrence. For example, [A,B,C] at position 1 becomes B followed by A and C in
            // random order.
            queue.add(0, currentSong);

            // Saves only the position; setShuffleEnabled and setPlayMode save the reordered queue
            // afterwards.
            setPosition(0);
        }
    }

    public void restoreQueueOrder() {
        if (queue.size() >= 2) {
            MusicData.Song currentSong = queue.get(position);

            switch (playMode) {
                case 1:     // Normal.
                    // When the source list is empty, the shuffled queue stays as it is rather than
                    // being emptied.
                    if (!allSongs.isEmpty()) {
                        queue.clear();
                        queue.addAll(allSongs);
                    }
                    break;
                case 2:     // Album.
                    if (!albumSongs.isEmpty()) {
                        queue.clear();
                        queue.addAll(albumSongs);
                    }
                    break;
                case 3:     // Artist.
                    if (!artistSongs.isEmpty()) {
                        queue.clear();
                        queue.addAll(artistSongs);
                    }
                    break;
                case 4:     // Genre.
                    if (!genreSongs.isEmpty()) {
                        queue.clear();
                        queue.addAll(genreSongs);
                    }
                    break;
            }

            // Set to the correct position of the queue.
            for (int i = 0; i < queue.size(); i++) {
                MusicData.Song mediaSong = queue.get(i);
                // Matches by id, not identity, because the restored list holds different entries.
                // If id 42 sits at shuffled index 0 and at index 5 in the album list, position
                // becomes 5. If no match is found, position keeps its old value.
                if (mediaSong.getId() == currentSong.getId()) {
                    setPosition(i);
                    break;
                }
            }
        }
    }
}
