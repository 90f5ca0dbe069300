/*
 * Connects playback to the lock-screen controls through the platform's RemoteControlClient and
 * media-button registration. The constructor registers at once; release unregisters and clears the
 * client, after which the update methods do nothing until registerRemoteClient runs again.
 * updateMetadata sends the current song's art, title, artist and album name and then always pushes
 * the playback state, so callers can use it alone when the track changes. Button presses reach
 * LockScreenControlReceiver, which turns them into app broadcasts.
 */
package com.fennolor.apps.musicplay.notification;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData.Album;
import com.fennolor.apps.musicplay.services.MusicData.Song;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.MediaQueries;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

@TargetApi(20)
public class RemoteControlHelper {

    private Context context;
    private Common app;
    private PlayQueue playQueue;
    /**
     * Kept so that release can unregister the same component that was registered.
     */
    private ComponentName receiverName;
    private RemoteControlClient remoteClient;
    private AudioPlaybackService playbackService;

    public RemoteControlHelper(Common app, AudioPlaybackService service) {
        this.app = app;
        context = this.app.getApplicationContext();
        playbackService = service;
        playQueue = this.app.getPlayQueue();

        registerRemoteClient();
    }

    public void registerRemoteClient() {

        // Repeated calls do nothing until release clears the client.
        if (remoteClient == null) {
            AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            receiverName = new ComponentName(context.getPackageName(),
                    LockScreenControlReceiver.class.getName());


            // Sends media-button key events to LockScreenControlReceiver.
            mgr.registerMediaButtonEventReceiver(receiverName);

            Intent config = new Intent(Intent.ACTION_MEDIA_BUTTON);
            config.setComponent(receiverName);
            // The client's PendingIntent targets the same receiver with ACTION_MEDIA_BUTTON, so
            // lock-screen buttons arrive there as key events too.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, config, 0);
            remoteClient = new RemoteControlClient(pending);

            mgr.registerRemoteControlClient(remoteClient);
            // Register all the lock screen UI control flags
            int flags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                     RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
            // Only play/pause, next and previous are shown; stop and other transport buttons are
            // not offered.
            remoteClient.setTransportControlFlags(flags);
        }
    }

    /**
     * Unregisters each part only if it was set, so calling release again causes no error from the
     * unregister calls.
     */
    public void release() {
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (receiverName != null) {
            mgr.unregisterMediaButtonEventReceiver(receiverName);
        }

        if (remoteClient != null) {
            mgr.unregisterRemoteControlClient(remoteClient);
        }

        remoteClient = null;
    }

    /**
     * Reports only playing or paused; setStopped is the only way to show the stopped state.
     */
    public void updatePlaybackState() {
        if (remoteClient != null) {
            if ((playbackService != null) && playbackService.isPlaying()) {
                remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            } else {
                remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
        }
    }

    public void setStopped() {
        if (remoteClient != null) {
            remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }
    }

    public void updateMetadata() {
        Song s = playQueue.getCurrentSong();
        if (remoteClient != null && s != null) {
            // Looks up the album by the song's album id to get the album title, which may be
            // missing.
            Album a = playQueue.findAlbumById(s.getAlbumId());

            // true clears the earlier values, so when the album is not found, no album name
            // (not the previous one) is shown.
            RemoteControlClient.MetadataEditor metadataEditor = remoteClient.editMetadata(true);
            // Lock-screen art is scaled to the large notification height, larger than the art in
            // the small notification.
            int size = context.getResources().getDimensionPixelSize(R.dimen.notif_big_height);

            Bitmap albumArt = MiscUtils.getAlbumArt(MediaQueries.getAlbumArtPath(context, s.getAlbumId()),
                    s.getId(), size, size, false);

            metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, MiscUtils.getTrackTitleOrDefault(s.getTitle()));
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, MiscUtils.getArtistOrDefault(s.getArtist()));
            if (a != null) {
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, MiscUtils.getAlbumTitleOrDefault(a.getTitle()));
            }
            // None of the values is sent until apply is called.
            metadataEditor.apply();
        }

        // Runs even when there is no client or no current song; updatePlaybackState checks for the
        // client itself.
        updatePlaybackState();
    }
}
