/*
 * Application subclass that holds app-wide state for the player. It starts the playback service,
 * then restores the play queue, its album, artist and search-result lists and the device blacklist
 * from one SharedPreferences file, and its save methods write those same keys back as Gson JSON or
 * primitives. The context and static caches are assigned in onCreate, so the static getters return
 * null until the application has been created. The service instance arrives later through
 * setPlaybackService, which sets the bound flag and wakes the registered PlaybackListener.
 * MediaQueries reads and fills the three static caches.
 */
package com.fennolor.apps.musicplay.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDevManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Common extends Application {
    private static final String TAG = Common.class.getSimpleName();

    /**
     * Created lazily by getWifiManager and then shared by every caller for the life of the
     * process.
     */
    private static WiFiDevManager wifiManager;
    private static Context appContext;
    /**
     * Same file that every save method writes to; assigned in onCreate.
     */
    private SharedPreferences preferences;
    private PlayQueue playQueue;
    private Gson gson;

    private AudioPlaybackService playbackService;
    /**
     * True from a non-null setPlaybackService call until the next null one; it makes onPlayerReady
     * fire only once per binding.
     */
    private boolean serviceBound = false;

    private PlaybackListener playbackListener;
    /**
     * Album id to first track id, filled by MediaQueries; two lookups with different filters share
     * this map under the same album key.
     */
    private static HashMap<Long, Long> trackIdCache;
    /**
     * Artist id to first album id, filled by MediaQueries.getFirstAlbumIdByArtist.
     */
    private static HashMap<Long, Long> albumIdCache;
    /**
     * Genre id to its count of music tracks, filled by MediaQueries.countGenreTracks.
     */
    private static HashMap<Long, Integer> genreSizeCache;

    /**
     * Loaded or created in onCreate; getDeviceBlacklist returns this list itself, so changes made
     * through it persist only after saveDeviceBlacklist is called.
     */
    private List<String> deviceBlacklist;


    public static Context getAppContext() {
        return appContext;
    }

    public static HashMap<Long, Long> getTrackIdCache() {
        return trackIdCache;
    }

    public static HashMap<Long, Long> getAlbumIdCache() {
        return albumIdCache;
    }

    public static HashMap<Long, Integer> getGenreSizeCache() {
        return genreSizeCache;
    }

    /**
     * The library flag is set before the first construction, so it is already false when the
     * constructor runs; later calls reuse the instance and leave the flag alone. Needs appContext,
     * so call only after onCreate.
     */
    public static WiFiDevManager getWifiManager() {
        if (wifiManager == null) {
            LibraryConfig.WIFI_MANAGER_LS9 = false;
            wifiManager = new WiFiDevManager(appContext);
        }
        return wifiManager;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Each save writes one key with apply(), which updates the in-memory values at once and writes
     * to disk in the background; onCreate reads this position only when a saved queue is restored.
     */
    public void savePlayQueuePosition(int position) {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("XFiSPPreferencesFile", Context.MODE_PRIVATE).edit();
        prefsEditor.putInt("XFiSPPreference_PlayQueue_CurrentPosition", position);
        prefsEditor.apply();
    }

    /**
     * A non-null service while unbound marks it bound and calls onPlayerReady once; another
     * non-null call while bound only replaces the reference. Null clears the flag, so the next
     * non-null call notifies again. A listener registered after binding gets no callback and
     * should check isServiceBound.
     */
    public void setPlaybackService(AudioPlaybackService audioPlaybackService) {
        this.playbackService = audioPlaybackService;
        if (playbackService != null) {
            if (isServiceBound() == false) {
                serviceBound = true;
                if (this.playbackListener != null)
                    this.playbackListener.onPlayerReady();
            }
        } else {
            this.serviceBound = false;
        }
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    /**
     * Serializes the whole list to JSON under the queue key; onCreate parses it back with a
     * TypeToken for List<MusicData.Song>.
     */
    public void savePlayQueue(List<MusicData.Song> songs) {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("XFiSPPreferencesFile", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("XFiSPPreference_PlayQueue", gson.toJson(songs));
        prefsEditor.apply();
    }

    public void saveLoopEnabled(boolean enableFlag) {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("XFiSPPreferencesFile", Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("XFiSPPreference_Loop", enableFlag);
        prefsEditor.apply();
    }

    public void savePlayMode(int playMode) {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("XFiSPPreferencesFile", Context.MODE_PRIVATE).edit();
        prefsEditor.putInt("XFiSPPreference_PlayQueue_PlayMode", playMode);
        prefsEditor.apply();
    }

    public void saveAlbumTracks(List<MusicData.Song> albumTracks) {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("XFiSPPreferencesFile", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("XFiSPPreference_PlayQueue_AlbumTracks", gson.toJson(albumTracks));
        prefsEditor.apply();
    }

    public void saveShuffleEnabled(boolean enableFlag) {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("XFiSPPreferencesFile", Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("XFiSPPreference_Shuffle", enableFlag);
        prefsEditor.apply();
    }

    public boolean isServiceBound() {
        return serviceBound;
    }

    public AudioPlaybackService getPlaybackService() {
        return playbackService;
    }

    public void saveArtistTracks(List<MusicData.Song> artistTracks) {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("XFiSPPreferencesFile", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("XFiSPPreference_PlayQueue_ArtistTracks", gson.toJson(artistTracks));
        prefsEditor.apply();
    }

    public PlayQueue getPlayQueue() {
        return playQueue;
    }

    /**
     * Stored under its own key, but onCreate restores it through setGenreSongs.
     */
    public void saveSearchResultTracks(List<MusicData.Song> searchResultTracks) {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("XFiSPPreferencesFile", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("XFiSPPreference_PlayQueue_SearchResultTracks",
                gson.toJson(searchResultTracks));
        prefsEditor.apply();
    }

    public List<String> getDeviceBlacklist() {
        return deviceBlacklist;
    }

    /**
     * Writes whichever list is passed, which need not be the field; getDeviceBlacklist keeps
     * returning the field.
     */
    public void saveDeviceBlacklist(List<String> blacklist) {
        SharedPreferences.Editor preferencesEditor = getSharedPreferences("XFiSPPreferencesFile", Context.MODE_PRIVATE).edit();
        preferencesEditor.putString("XFiSPPreference_Broadcast_Blacklist_Devices", gson.toJson(blacklist));
        preferencesEditor.apply();
    }

    /**
     * Empties the queue and all three static caches, so later MediaQueries lookups go back to the
     * provider. onCreate must have run first, because the maps are null before that.
     */
    public void clearCaches() {
        playQueue.clearAll();

        trackIdCache.clear();
        albumIdCache.clear();
        genreSizeCache.clear();
    }

    public interface PlaybackListener {
        void onPlayerReady();
    }

    public PlaybackListener getPlaybackListener() {
        return playbackListener;
    }

    /**
     * Order matters here: appContext is set before the service start and before any static getter
     * can use it, and gson must exist before the restores below and before saveDeviceBlacklist.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        if (isServiceBound() == false) {
            Logger.log(TAG, "Going to startService");
            // Starts the service with startService; the running instance reaches this class
            // afterwards through setPlaybackService.
            Intent startIntent = new Intent(appContext, AudioPlaybackService.class);
            appContext.startService(startIntent);
        }

        preferences = getSharedPreferences("XFiSPPreferencesFile", Context.MODE_PRIVATE);
        gson = new Gson();
        // Created before the caches and restore steps, which fill it.
        playQueue = new PlayQueue(this);
        trackIdCache = new HashMap<>();
        albumIdCache = new HashMap<>();
        genreSizeCache = new HashMap<>();

        // restore playQueue from previous session
        if (preferences != null) {
            List<MusicData.Song> songs;
            Type songListType = new TypeToken<List<MusicData.Song>>() {
            }.getType();
            String queueJson = preferences.getString("XFiSPPreference_PlayQueue", "");
            // Restoring happens only when parsing yields a non-empty list; otherwise the queue
            // stays as PlayQueue's constructor left it, and the saved position is ignored.
            songs = gson.fromJson(queueJson, songListType);
            if (songs != null && !songs.isEmpty()) {
                // The saved songs replace the queue contents rather than being appended to them.
                playQueue.getQueue().clear();
                MusicData.Song song;
                for (int i = 0; i < songs.size(); i++) {
                    song = songs.get(i);
                    playQueue.getQueue().add(song);
                }

                // Defaults to 0 when no position was saved; savePlayQueuePosition stores it
                // separately from the queue.
                int position = preferences.getInt("XFiSPPreference_PlayQueue_CurrentPosition", 0);
                playQueue.setPosition(position);
            }

            // The album, artist and search-result lists are restored independently, and a missing
            // or empty one leaves that list unset.
            Type songListTypeAlbum = new TypeToken<List<MusicData.Song>>() {
            }.getType();
            String albumJson = preferences.getString("XFiSPPreference_PlayQueue_AlbumTracks", "");
            songs = gson.fromJson(albumJson, songListTypeAlbum);
            if (songs != null && !songs.isEmpty()) {
                playQueue.setAlbumSongs(songs);
            }

            Type songListTypeArtist = new TypeToken<List<MusicData.Song>>() {
            }.getType();
            String artistJson = preferences.getString("XFiSPPreference_PlayQueue_ArtistTracks", "");
            songs = gson.fromJson(artistJson, songListTypeArtist);
            if (songs != null && !songs.isEmpty()) {
                playQueue.setArtistSongs(songs);
            }

            Type songListTypeGenre = new TypeToken<List<MusicData.Song>>() {
            }.getType();
            String genreJson = preferences.getString("XFiSPPreference_PlayQueue_SearchResultTracks", "");
            songs = gson.fromJson(genreJson, songListTypeGenre);
            if (songs != null && !songs.isEmpty()) {
                playQueue.setGenreSongs(songs);
            }

            // 저장된 blacklist가 없는 경우 빈 list를 저장해서 사용하도록 한다.
            List<String> blacklist;
            Type deviceIdType = new TypeToken<List<String>>() {
            }.getType();
            String blacklistJson = preferences.getString("XFiSPPreference_Broadcast_Blacklist_Devices", "");
            blacklist = gson.fromJson(blacklistJson, deviceIdType);
            if (blacklist == null) {
                deviceBlacklist = new ArrayList<>();    // start with an empty blacklist
                saveDeviceBlacklist(deviceBlacklist);
            } else
                deviceBlacklist = blacklist;

        }
    }
}
