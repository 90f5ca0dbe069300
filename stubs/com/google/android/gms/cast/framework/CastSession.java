/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.framework.CastSession (not served by Maven
 * Central; a Chromecast is a device): a session with one receiver, its media client and its volume, which the
 * receiver reports once connected and after each change.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CastSession extends Session {
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private final List<Cast.Listener> castListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 1.0 here and changes only through setVolume; the real getVolume gives the volume
     * the receiver reports.
     */
    private double volume = 1.0;

    CastSession(String sessionId, CastDevice castDevice) {
        super(sessionId);
        this.castDevice = castDevice;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public void addCastListener(Cast.Listener listener) {
        if (!castListeners.contains(listener)) {
            castListeners.add(listener);
        }
    }

    public void removeCastListener(Cast.Listener listener) {
        castListeners.remove(listener);
    }

    /**
     * Sets the receiver's volume (0.0 to 1.0). The receiver reports the change back, so the listeners hear it
     * after this returns. Fails once the session is ending or ended.
     */
    public void setVolume(double volume) throws IOException {
        if (isDisconnecting() || isDisconnected()) {
            throw new IOException("The Cast session is not connected");
        }
        this.volume = Math.max(0.0, Math.min(1.0, volume));
        reportStatus();
    }

    /**
     * The receiver's status message, volume included, as it sends one once connected and after each change:
     * the listeners hear it after this returns.
     */
    void reportStatus() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Cast.Listener listener : new ArrayList<>(castListeners)) {
                    listener.onVolumeChanged();
                }
            }
        });
    }

    public double getVolume() {
        return volume;
    }
}
