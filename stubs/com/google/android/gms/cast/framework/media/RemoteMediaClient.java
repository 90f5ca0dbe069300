/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.framework.media.RemoteMediaClient (not
 * served by Maven Central; the receiver is a Chromecast). It plays the receiver's part in this process: load
 * fetches the MediaInfo's URL (and its images) over HTTP on a background thread, then it keeps the player state
 * and the position by the clock and calls its listeners on the main thread. The length of a track is known only
 * for WAV content (read from its header); other content plays until stopped.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaClient {
    public static final int PLAYER_STATE_IDLE = 1, PLAYER_STATE_PLAYING = 2, PLAYER_STATE_PAUSED = 3,
            PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0, IDLE_REASON_FINISHED = 1, IDLE_REASON_CANCELED = 2,
            IDLE_REASON_ERROR = 4;

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private static final long FETCH_FAILED = -2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<ProgressListener, Long> progressListeners = new LinkedHashMap<>();

    private MediaInfo mediaInfo;
    private int playerState = PLAYER_STATE_IDLE;
    private int idleReason = IDLE_REASON_NONE;
    // position in ms when playing last started (or the held position while not playing), the clock then, the length
    private long position, playingSince, duration = -1;
    // counts loads and stops, so a fetch that ends after another load or a stop is dropped
    private int loadCount = 0;

    /**
     * No thread check here; the real RemoteMediaClient requires the main thread for its calls.
     */
    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    /**
     * Returns nothing and ignores customData here; the real load returns a PendingResult with the
     * request's outcome and sends customData to the receiver.
     */
    public void load(final MediaInfo info, final boolean autoplay, long playPosition, JSONObject customData) {
        final int load = ++loadCount;
        mediaInfo = info;
        position = playPosition;
        playingSince = SystemClock.uptimeMillis();
        duration = -1;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onSendingRemoteMediaRequest();
        }
        setStatus(PLAYER_STATE_BUFFERING, IDLE_REASON_NONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long length = fetch(info);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loaded(load, length, autoplay);
                    }
                });
            }
        }, "RemoteMediaClient-load").start();
    }

    private void loaded(int load, long length, boolean autoplay) {
        if (load != loadCount) {
            return;
        }
        if (length == FETCH_FAILED) {
            mediaInfo = null;
            setStatus(PLAYER_STATE_IDLE, IDLE_REASON_ERROR);
            return;
        }
        duration = length;
        if (duration >= 0 && position > duration) {
            position = duration;
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onMetadataUpdated();
        }
        setStatus(autoplay ? PLAYER_STATE_PLAYING : PLAYER_STATE_PAUSED, IDLE_REASON_NONE);
    }

    /**
     * Here play, pause, stop and seek return nothing and act only in a fitting state; the real
     * ones return a PendingResult and send the request to the receiver.
     */
    public void play() {
        if (mediaInfo != null && playerState == PLAYER_STATE_PAUSED) {
            setStatus(PLAYER_STATE_PLAYING, IDLE_REASON_NONE);
        }
    }

    public void pause() {
        if (mediaInfo != null && playerState == PLAYER_STATE_PLAYING) {
            setStatus(PLAYER_STATE_PAUSED, IDLE_REASON_NONE);
        }
    }

    public void stop() {
        if (mediaInfo != null) {
            loadCount++;
            mediaInfo = null;
            setStatus(PLAYER_STATE_IDLE, IDLE_REASON_CANCELED);
            position = 0;
        }
    }

    public void seek(long positionMs) {
        if (mediaInfo != null) {
            position = (duration >= 0) ? Math.min(positionMs, duration) : positionMs;
            playingSince = SystemClock.uptimeMillis();
            setStatus(playerState, idleReason);
        }
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * All listeners are called at the shortest period of them all; the real client calls each at
     * its own period.
     */
    public void addProgressListener(ProgressListener listener, long periodMs) {
        progressListeners.put(listener, periodMs);
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, shortestPeriod());
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
        if (progressListeners.isEmpty()) {
            handler.removeCallbacks(progressTicker);
        }
    }

    private long shortestPeriod() {
        long period = Long.MAX_VALUE;
        for (long p : progressListeners.values()) {
            period = Math.min(period, p);
        }
        return period;
    }

    private long currentPosition() {
        if (playerState != PLAYER_STATE_PLAYING) {
            return position;
        }
        long now = position + SystemClock.uptimeMillis() - playingSince;
        return (duration >= 0) ? Math.min(now, duration) : now;
    }

    /**
     * Changes the state, keeps the position across it, times the end of the track while playing, and tells the
     * listeners (after this returns, as a receiver's status message would).
     */
    private void setStatus(int newState, int newIdleReason) {
        position = currentPosition();
        playingSince = SystemClock.uptimeMillis();
        playerState = newState;
        idleReason = newIdleReason;
        handler.removeCallbacks(finishTask);
        if (playerState == PLAYER_STATE_PLAYING && duration >= 0) {
            handler.postDelayed(finishTask, duration - position);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onStatusUpdated();
                }
            }
        });
    }

    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            loadCount++;
            mediaInfo = null;
            setStatus(PLAYER_STATE_IDLE, IDLE_REASON_FINISHED);
        }
    };

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (mediaInfo != null) {
                long now = currentPosition();
                for (ProgressListener listener : new ArrayList<>(progressListeners.keySet())) {
                    listener.onProgressUpdated(now, Math.max(duration, 0));
                }
            }
            if (!progressListeners.isEmpty()) {
                handler.postDelayed(this, shortestPeriod());
            }
        }
    };

    /**
     * Fetches the content and then its images, as a receiver does. Returns the content's length in ms (-1 when
     * unknown) or FETCH_FAILED. An image that cannot be fetched only goes unshown.
     */
    private static long fetch(MediaInfo info) {
        long length;
        try {
            length = wavLength(get(info.getContentId()));
        } catch (IOException e) {
            return FETCH_FAILED;
        }
        if (info.getMetadata() != null) {
            for (WebImage image : info.getMetadata().getImages()) {
                try {
                    get(image.getUrl().toString());
                } catch (IOException e) {
                    // shown without art
                }
            }
        }
        return length;
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The length in ms of RIFF/WAVE content: the data chunk's size over the byte rate of its fmt chunk; -1 for
     * anything else.
     */
    private static long wavLength(byte[] b) {
        if (b.length < 12 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(b, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            return -1;
        }
        long byteRate = 0;
        for (long at = 12; at + 8 <= b.length; ) {
            String chunk = new String(b, (int) at, 4, StandardCharsets.US_ASCII);
            long size = le32(b, (int) at + 4);
            if (chunk.equals("fmt ") && at + 20 <= b.length) {
                byteRate = le32(b, (int) at + 16);
            } else if (chunk.equals("data") && byteRate > 0) {
                return size * 1000 / byteRate;
            }
            at += 8 + size + (size & 1);
        }
        return -1;
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }
}
