/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.framework.SessionManager (not served by
 * Maven Central; a Chromecast is a device). It keeps its listeners and the current session; a caller starts a
 * session on a CastDevice (what picking a device in the Cast dialog does) or ends it, and plays the device's and
 * the network's part: a start that fails with a status code, a session suspended and resumed, one ended with an
 * error code.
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

    /**
     * No main-thread check here; the real SessionManager requires the main thread for this and for
     * the listener methods.
     */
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
     * is ended first. The listeners hear onSessionStarting, then onSessionStarted, and the receiver then reports
     * its status (its volume) to the session's Cast listeners.
     */
    public void startSession(CastDevice device) {
        startSession(device, CastStatusCodes.SUCCESS);
    }

    /**
     * Starts a session as startSession(device) does when statusCode is SUCCESS. Any other code is what the
     * start fails with (the device does not answer, the receiver application does not launch): the listeners
     * hear onSessionStarting, then onSessionStartFailed with the code, and no session is open.
     */
    public void startSession(CastDevice device, int statusCode) {
        if (currentSession != null) {
            endCurrentSession(true);
        }
        sessionCount++;
        CastSession session = new CastSession(castOptions.getReceiverApplicationId() + "-" + sessionCount, device);
        currentSession = session;
        // Listeners hear each callback before this returns; in the real framework a start runs
        // asynchronously and the callbacks come later.
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionStarting(session);
        }
        if (statusCode != CastStatusCodes.SUCCESS) {
            session.setState(Session.DISCONNECTED);
            currentSession = null;
            for (SessionManagerListener<Session> listener : listenersFor(session)) {
                listener.onSessionStartFailed(session, statusCode);
            }
            return;
        }
        session.setState(Session.CONNECTED);
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionStarted(session, session.getSessionId());
        }
        session.reportStatus();
    }

    /**
     * The current session loses its receiver for a while; the listeners hear onSessionSuspended with the reason
     * (2: the network was lost).
     */
    public void suspendCurrentSession(int reason) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        session.setState(Session.SUSPENDED);
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionSuspended(session, reason);
        }
    }

    /**
     * A suspended session reaches its receiver again: the listeners hear onSessionResuming, then
     * onSessionResumed, and the receiver reports its status.
     */
    public void resumeCurrentSession() {
        CastSession session = currentSession;
        if (session == null || !session.isSuspended()) {
            return;
        }
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionResuming(session, session.getSessionId());
        }
        session.setState(Session.CONNECTED);
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionResumed(session, true);
        }
        session.reportStatus();
    }

    /**
     * Ends the current session, stopping what the receiver plays when stopCasting is true. The listeners hear
     * onSessionEnding, then onSessionEnded.
     */
    public void endCurrentSession(boolean stopCasting) {
        endCurrentSession(stopCasting, CastStatusCodes.SUCCESS);
    }

    /**
     * Ends the current session as endCurrentSession(stopCasting) does; the listeners hear onSessionEnded with
     * the error code (a receiver that drops the session gives one, such as NETWORK_ERROR).
     */
    public void endCurrentSession(boolean stopCasting, int error) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        session.setState(Session.DISCONNECTING);
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionEnding(session);
        }
        // Only the loaded media is stopped here; in the real framework stopCasting true stops the
        // receiver application.
        if (stopCasting && session.getRemoteMediaClient().hasMediaSession()) {
            session.getRemoteMediaClient().stop();
        }
        session.setState(Session.DISCONNECTED);
        currentSession = null;
        for (SessionManagerListener<Session> listener : listenersFor(session)) {
            listener.onSessionEnded(session, error);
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
