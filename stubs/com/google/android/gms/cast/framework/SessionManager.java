/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.framework.SessionManager (not served by
 * Maven Central; a Chromecast is a device). It keeps its listeners and the current session; a caller starts a
 * session on a CastDevice (what picking a device in the Cast dialog does) or ends it.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final CastOptions castOptions;
    private final List<SessionManagerListener<?>> listeners = new ArrayList<>();
    private final List<Class<?>> listenerTypes = new ArrayList<>();
    private CastSession currentSession;
    private int sessionCount = 0;

    SessionManager(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            listenerTypes.add(sessionClass);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        int index = listeners.indexOf(listener);
        if (index >= 0) {
            listeners.remove(index);
            listenerTypes.remove(index);
        }
    }

    /**
     * Starts a session with the receiver application of the CastOptions on the device. A session already open
     * is ended first. The listeners hear onSessionStarting, then onSessionStarted.
     */
    public void startSession(CastDevice device) {
        if (currentSession != null) {
            endCurrentSession(true);
        }
        sessionCount++;
        CastSession session = new CastSession(castOptions.getReceiverApplicationId() + "-" + sessionCount, device);
        currentSession = session;
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionStarting(session);
        }
        session.setState(Session.CONNECTED);
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionStarted(session, session.getSessionId());
        }
    }

    /**
     * Ends the current session, stopping what the receiver plays when stopCasting is true. The listeners hear
     * onSessionEnding, then onSessionEnded.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        session.setState(Session.DISCONNECTING);
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionEnding(session);
        }
        if (stopCasting && session.getRemoteMediaClient().hasMediaSession()) {
            session.getRemoteMediaClient().stop();
        }
        session.setState(Session.DISCONNECTED);
        currentSession = null;
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionEnded(session, CastStatusCodes.SUCCESS);
        }
    }

    @SuppressWarnings("unchecked")
    private List<SessionManagerListener<Session>> listenersFor(Session session) {
        List<SessionManagerListener<Session>> matching = new ArrayList<>();
        for (int i = 0; i < listeners.size(); i++) {
            if (listenerTypes.get(i).isInstance(session)) {
                matching.add((SessionManagerListener<Session>) listeners.get(i));
            }
        }
        return matching;
    }
}
