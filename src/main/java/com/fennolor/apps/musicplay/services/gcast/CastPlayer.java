package com.fennolor.apps.musicplay.services.gcast;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import com.fennolor.apps.musicplay.server.HttpLocalServerManager;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MediaQueries;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;

/**
 * Plays one song at a time on a Cast receiver, serving the file and album art from a local HTTP
 * server. It reports state, progress, volume and completion to one PlayerListener. play, seek,
 * pause, stop and destroy use remoteMediaClient directly, so setCastSession must first have been
 * called with a non-null session.
 */
public class CastPlayer {
    private RemoteMediaClient remoteMediaClient;
    private final Common app;
    private final Context appContext;
    private CastSession castSession;
    private long songId = -1;
    private String sourcePath = null;
    private Uri sourceUri = null;

    private HttpLocalServerManager httpServer;

    public interface PlayerListener {
        void onStateChanged(int state);
        void onProgress(int msec);
        void onVolumeChanged(double value);
        void onCompletion();
    }
    private PlayerListener listener;

    // Player state: 1 stopped, 2 paused, 3 playing, 6 error.
    private int state;

    /**
     * Cleared before each new load and once its completion is sent, and set on the first playing
     * state, so a finished status for a load that never played, or sent again, sends no completion.
     */
    private boolean playbackStarted = false;     // For checking when player is idle, should send onCompletion event or not.

    /**
     * Created with no Looper argument, so it binds to the looper of the constructing thread, and
     * the startup timeout runs there.
     */
    private final Handler handler = new Handler();

    public CastPlayer(Common app, Context context) {
        this.app = app;
        this.appContext = context.getApplicationContext();
    }

    /**
     * Every call reaches the listener, repeated states included. Reaching 3 (playing) also ends
     * the startup timeout.
     */
    private void setState(int newState) {
        Logger.info("GCastPlayer", "setState> " + newState);
        state = newState;

        if (listener != null)
            listener.onStateChanged(state);     // Notify the latest state.

        if (state == 3) {
            // Have changed to playing state already, Remove the startup timeout.
            handler.removeCallbacks(startupTimeout);

            // Set playing flag.
            playbackStarted = true;
        }
    }

    private MediaInfo buildMediaInfo() {
        // MIME type.
        String contentType = "audio/mpeg";
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(sourcePath);

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final MediaFormat format = extractor.getTrackFormat(i);

                contentType =  format.getString(MediaFormat.KEY_MIME);
                if (contentType.startsWith("audio/")) {
                    break;
                }
            }
            extractor.release();
        } catch (Exception ex) {
            // Extraction failures are only logged, and the MIME type found so far is sent.
            ex.printStackTrace();
        }

        // Create cast media metadata for the media item (3: music track).
        MediaMetadata musicMetadata = new MediaMetadata(3);
        // songId must resolve to a song in the play queue, and that song's albumId to an album,
        // since both results are dereferenced here.
        MusicData.Song mediaSong = app.getPlayQueue().findSongById(this.songId, true);
        MusicData.Album mediaAlbum = app.getPlayQueue().findAlbumById(mediaSong.getAlbumId());
        musicMetadata.putString("com.google.android.gms.cast.metadata.TITLE", mediaSong.getTitle());			    // Song title.
        musicMetadata.putString("com.google.android.gms.cast.metadata.ARTIST", mediaSong.getArtist());		        // Song artist.
        musicMetadata.putString("com.google.android.gms.cast.metadata.ALBUM_ARTIST", mediaAlbum.getArtist());	    // Album artist.
        musicMetadata.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE", mediaAlbum.getTitle());	        // Album title.

        // Set album art cover image.
        String imagePath = MediaQueries.getAlbumArtPath(appContext, mediaSong.getAlbumId());
        // Art is given as a URL from the local server because the receiver fetches images over the
        // network.
        if (imagePath != null) {
            String url = httpServer.getUrl(Uri.parse(imagePath));
            WebImage castImage = new WebImage(Uri.parse(url));
            musicMetadata.addImage(castImage);
            musicMetadata.addImage(castImage);
        }

        // Stream the source through the local HTTP server (1: buffered stream).
        String url = httpServer.getUrl(sourceUri);
        return new MediaInfo.Builder(url).setContentType(contentType).setStreamType(1).setMetadata(musicMetadata).build();
    }

    public void play(long position) {

        // Without a source from setSource, nothing is sent and the startup timeout is not started.
        if (songId != -1 && sourceUri != null) {

            // Check if is paused state.
            if (remoteMediaClient.hasMediaSession() && (state == 2)) {
                // Resume playback.
                Logger.info("GCastPlayer", "play> resuming playback...");
                remoteMediaClient.play();
            } else {

                // Start server if it was terminated i.e. while paused.
                if (!httpServer.isRunning()) {
                    Logger.info("GCastPlayer", "play> HTTP Server is not started yet. Starting it again...");
                    httpServer.startServer(this.appContext);
                }


                Logger.info("GCastPlayer", "play> new playback...");

                // Build MediaInfo.
                MediaInfo mediaInfo = buildMediaInfo();

                // Clear playing flag.
                playbackStarted = false;

                // Send media to the receiver.
                remoteMediaClient.load(mediaInfo, true, position, null);
            }

            // Start the startup timeout.
            handler.removeCallbacks(startupTimeout);
            // If no playing status arrives within 3 s, startupTimeout sets state 6 (error).
            // setState(3) cancels it, and buffering statuses re-arm it with 1 s.
            handler.postDelayed(startupTimeout, 3000);

        } else {
            Logger.error("GCastPlayer", "play> source song id is invalid or source uri is null!");
        }

    }

    /**
     * Only records the source. Nothing is sent until play().
     */
    public void setSource(long songId, String sourcePath, Uri sourceUri) {
        this.songId = songId;
        this.sourcePath = sourcePath;
        this.sourceUri = sourceUri;
    }

    public CastSession getCastSession() {
        return castSession;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setCastSession(CastSession session) {
        this.castSession = session;

        if (this.castSession == null) {
            this.castSession = CastContext.getSharedInstance(this.appContext).getSessionManager().getCurrentCastSession();
        }

        if (this.castSession != null) {

            // The server is created once and reused across later sessions. play() restarts it if
            // it has stopped.
            if (httpServer == null) {
                // Start local HTTP server to stream out the audio.
                httpServer = new HttpLocalServerManager();
                httpServer.startServer(this.appContext);
            }

            // Start listening.
            this.castSession.addCastListener(castListener);

            // Configure remote media client.
            remoteMediaClient = this.castSession.getRemoteMediaClient();
            remoteMediaClient.stop();
            remoteMediaClient.addListener(mediaCallback);

            // Set the progress update listener with interval.
            remoteMediaClient.addProgressListener(progressCallback, 1000);

        } else {
            Logger.error("GCastPlayer", "setCastSession> Error. There is no active cast session!");
        }
    }

    // Fires when playback has not started in time.
    private Runnable startupTimeout = new Runnable() {
        @Override
        public void run() {
            // Posted 3 s after play() and 1 s after each buffering status. It is cancelled by
            // state 3, seek, pause, stop and destroy.
            setState(6);       // Set to error.
        }
    };

    /**
     * stop() runs before the client reference is dropped because it calls remoteMediaClient.
     * The client and httpServer are used unchecked, so this needs a session set before, though that
     * session may have gone since.
     */
    public void destroy() {
        Logger.info("GCastPlayer", "destroyPlayer> ");

        handler.removeCallbacks(startupTimeout);

        stop();

        // Remove all listeners.
        if (remoteMediaClient != null) {
            remoteMediaClient.removeProgressListener(progressCallback);
            remoteMediaClient.removeListener(mediaCallback);
            remoteMediaClient = null;
        }
        if (this.castSession != null) {
            this.castSession.removeCastListener(castListener);
            this.castSession = null;
        }

        httpServer.stopServer();
        httpServer = null;
    }

    /**
     * Cancels the startup timeout. If the receiver then buffers, the buffering status arms it
     * again.
     */
    public void seek(long position) {
        if (remoteMediaClient.hasMediaSession()) {
            remoteMediaClient.seek(position);
        }

        handler.removeCallbacks(startupTimeout);
    }

    public void pause() {
        if (remoteMediaClient.hasMediaSession()) {
            // Pause is sent only when the player is not already in state 2.
            if (state != 2) {
                remoteMediaClient.pause();
            } else {
                Logger.info("GCastPlayer", "pause> Already paused. Do nothing.");
            }
        }

        handler.removeCallbacks(startupTimeout);
    }

    public void stop() {
        if (remoteMediaClient.hasMediaSession()) {
            if (state != 1) {
                remoteMediaClient.stop();
            } else {
                Logger.info("GCastPlayer", "stop> Already stopped. Do nothing.");
            }
        }

        // Set locally whichever branch ran above, so the listener always receives state 1.
        setState(1);

        handler.removeCallbacks(startupTimeout);
    }

    public int getState() {
        return state;
    }

    public void setVolume(double volume) {
        if (this.castSession != null) {
            // A failed volume change is logged and dropped. Without a session this does nothing.
            try {
                this.castSession.setVolume(volume);
            } catch (IOException ex) {
                Logger.error("GCastPlayer", "setVolume> IOException caught!");
                ex.printStackTrace();
            }

        }
    }

    public double getVolume() {
        // Reports 0.0 when no session is set.
        return this.castSession != null ? this.castSession.getVolume() : 0.0;
    }

    // Cast session actions.
    private Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onVolumeChanged() {
            Logger.info("GCastPlayer", "CastListener> onVolumeChanged!");
            if (listener != null)
                listener.onVolumeChanged(getVolume());
        }
    };

    // Listener for progress updates.
    private RemoteMediaClient.ProgressListener progressCallback = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progress, long duration) {
            if (listener != null) {
                Logger.info("GCastPlayer", "onProgressUpdated> " + progress);
                // Milliseconds are narrowed to int, so values beyond Integer.MAX_VALUE (about 24.8
                // days) would wrap.
                listener.onProgress((int) progress);
            }
        }
    };

    // Cast media callbacks.
    private RemoteMediaClient.Listener mediaCallback = new RemoteMediaClient.Listener() {
        @Override
        public void onStatusUpdated() {
            // Get playback state & idle reason (optional).
            int mediaState = remoteMediaClient.getPlayerState();
            int idleReason = remoteMediaClient.getIdleReason();
            Logger.info("GCastPlayer", "onStatusUpdated> status: " + mediaState);
            // Receiver codes differ from local ones: receiver 2 (playing) maps to local 3, and
            // receiver 3 (paused) to local 2. Idle never changes the local state.
            switch (mediaState) {
                case 1:     // Idle.
                    // Check idle reason.
                    switch (idleReason) {
                        case 0:     // None.
                            Logger.info("GCastPlayer", "onStatusUpdated> idle > IDLE_REASON_NONE!");
                            break;
                        // Only a finished idle after playback started yields onCompletion.
                        // Canceled, interrupted and error reasons only log.
                        case 1:     // Finished.
                            Logger.info("GCastPlayer", "onStatusUpdated> idle > IDLE_REASON_FINISHED!");

                            // Media has been Finished.
                            if (listener != null &&  playbackStarted) {
                                Logger.info("GCastPlayer", "onStatusUpdated> idle > finished> send onCompletion.");

                                // Notify to the listener.
                                listener.onCompletion();
                                playbackStarted = false;
                            }
                            break;
                        case 2:     // Canceled.
                            Logger.info("GCastPlayer", "onStatusUpdated> idle > IDLE_REASON_CANCELED!");

                            // Media was Canceled.
                            break;
                        case 3:     // Interrupted.
                            Logger.info("GCastPlayer", "onStatusUpdated> idle > IDLE_REASON_INTERRUPTED!");
                            break;
                        case 4:     // Error.
                            Logger.info("GCastPlayer", "onStatusUpdated> idle > IDLE_REASON_ERROR!");

                            // Media has Error.
                            break;
                        default:
                            break;
                    }

                    break;
                case 2:     // Playing.
                    setState(3);
                    break;
                case 3:     // Paused.
                    setState(2);
                    break;
                case 4:     // Buffering.
                {
                    // Restart the startup timeout.
                    handler.removeCallbacks(startupTimeout);
                    // Each buffering status restarts a 1 s window. Moving to playing within it
                    // avoids state 6.
                    handler.postDelayed(startupTimeout, 1000);
                }
                break;
                default:
                    Logger.error("GCastPlayer", "onStatusUpdated> Unknown state!");
                    break;
            }
        }

        @Override
        public void onMetadataUpdated() {
            Logger.info("GCastPlayer", "onMetadataUpdated> ");
        }

        @Override
        public void onQueueStatusUpdated() {
            Logger.info("GCastPlayer", "onQueueStatusUpdated> ");
        }

        @Override
        public void onPreloadStatusUpdated() {
            Logger.info("GCastPlayer", "onPreloadStatusUpdated> ");
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            Logger.info("GCastPlayer", "onSendingRemoteMediaRequest> ");
        }
    };
}
