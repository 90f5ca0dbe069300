package com.fennolor.apps.musicplay.services;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import com.fennolor.apps.musicplay.utils.Logger;

/**
 * Player that play local media. This class is a thin wrapper class to {@link android.media.MediaPlayer} to provide more
 * accessibility.
 */
public class LocalMediaPlayer {

    private static final String TAG = LocalMediaPlayer.class.getSimpleName();

    // play state changes
    public interface LocalPlayerCallback {
        // report playback completion
        void onCompletion();

        // report state changes
        void onStateChanged(int state);

        // report playback errors
        void onError(int errorType);
    }

    // media Player
    private MediaPlayer mediaPlayer = null;

    // current context
    private Context context;

    // path of media file to play
    private String sourcePath;

    // current state (0: preparing, 1: playing, 2: paused, 3: stopped)
    private int playerState = 3;

    private LocalPlayerCallback listener;

    // pending seek flag
    private boolean pendingSeek = false;

    // position to seek.
    private int seekPosition;

    /**
     * Default constructor
     */
    public LocalMediaPlayer(Context context) {
        this.context = context;
    }

    /**
     * Starts playback once the player is prepared
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // If sourcePath was cleared while preparing, the player stays prepared but is not
            // started. The state is set to playing before start().
            if (sourcePath != null) {
                setState(1);

                startPlayback();
            }
        }
    };

    /**
     * Notifies listener when playback is completed
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // A finished player must be prepared again, so it counts as stopped and play() starts
            // the next source.
            setState(3);

            if (listener != null) {
                listener.onCompletion();
            }
        }
    };

    /**
     * If a player error occurred, call this to release current player and report to listener
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. The listener hears the error first; release() then sets
            // mediaPlayer to null, so the next play() builds a new player.
            Logger.warn(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

            // send unexpected error to listener first
            if (listener != null) {
                listener.onError(what);
            }

            setState(3);

            // release current resources
            release();

            return true;
        }
    };

    /**
     * Set current state of media player
     */
    private void setState(int playState) {
        playerState = playState;
        if (listener != null) {
            listener.onStateChanged(playState);
        }
    }

    /**
     * Creates the player, or resets the existing one
     */
    private void initPlayer() {
        // setWakeMode requires the WAKE_LOCK permission. reset() returns a reused player to the
        // idle state that setDataSource requires.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            // keep the CPU awake while playing
            mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // add on listeners
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
        } else {
            mediaPlayer.reset();
        }
    }

    /**
     * Starts playback
     */
    private void startPlayback() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            // Seeking before start() makes playback begin at the saved position.
            if (pendingSeek) {
                // seek
                seekTo(seekPosition);

                // reset flag
                pendingSeek = false;
            }
            mediaPlayer.start();
        }
    }

    /**
     * Destroys player
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

            // set state
            playerState = 3;
        }
    }

    /**
     * Seeks to the specified position
     */
    public void seekTo(int pos) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(pos);
        }
    }

    /**
     * Starts a new playback, or resumes a paused one
     *
     * @param seekPosition position to seek to once prepared, 0 for none
     */
    public void play(long seekPosition) {
        if (sourcePath == null) {
            Logger.warn(TAG, "play> source path is null!");
            return;
        }

        // State 2 resumes the prepared player. States 3 and 0 create or reset a player and prepare
        // it again, since a stopped MediaPlayer must be prepared before it can start, and a source
        // set while preparing replaces the one being prepared. State 1 does nothing.
        if (playerState == 2) {
            // inform listener
            setState(1);

            // start immediately
            startPlayback();
        } else if (playerState == 3 || playerState == 0) {
            try {
                // The int cast keeps only the low 32 bits; positions up to Integer.MAX_VALUE ms,
                // about 24.8 days, pass unchanged.
                if (seekPosition != 0) {
                    // save seek position. Seek operation is done in prepared listener
                    this.seekPosition = (int) seekPosition;
                    pendingSeek = true;
                } else {
                    // reset flag
                    pendingSeek = false;
                }

                // initialize player
                initPlayer();

                // set stream type
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // set the data source from SourcePath
                mediaPlayer.setDataSource(context, Uri.parse(sourcePath));

                // inform listener
                setState(0);

                // prepare player in asynchronous pipeline
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // Reports error code 1. playerState keeps its value from the moment of failure, so
                // if setDataSource threw it is still 3 and play() can retry.
                e.printStackTrace();

                // reset player
                mediaPlayer.reset();

                // report to error listener now
                if (listener != null) {
                    listener.onError(1);
                }
            }
        }
    }

    /**
     * Sets listener for listening to playback states
     */
    public void setListener(LocalPlayerCallback listener) {
        this.listener = listener;
    }

    /**
     * Set source path on file system for playback
     */
    public void setSourcePath(String path) {
        sourcePath = path;
    }

    /**
     * Pauses current playback
     */
    public void pause() {
        // IMPORTANT: Only pause if it is playing and player is not null
        if (playerState == 1 && mediaPlayer != null) {
            // inform listener
            setState(2);

            // call pause
            mediaPlayer.pause();
        }
    }

    /**
     * Stops current playback
     */
    public void stop() {
        // IMPORTANT: Only stop if it is playing or paused and player is not null
        if ((playerState == 1 || playerState == 2) && mediaPlayer != null) {
            // inform listener
            setState(3);

            // call stop
            mediaPlayer.stop();
        }
    }

    /**
     * Retrieves current state of player
     */
    public int getState() {
        return playerState;
    }
}
