/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.framework.Session (not served by Maven
 * Central): a session's connection state, which its SessionManager moves along.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
    static final int CONNECTING = 0, CONNECTED = 1, DISCONNECTING = 2, DISCONNECTED = 3, SUSPENDED = 4;

    private final String sessionId;
    private int state = CONNECTING;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Public in the real class, as is isSuspended; package-private here.
     */
    String getSessionId() {
        return sessionId;
    }

    void setState(int state) {
        this.state = state;
    }

    public boolean isDisconnecting() {
        return state == DISCONNECTING;
    }

    public boolean isDisconnected() {
        return state == DISCONNECTED;
    }

    boolean isSuspended() {
        return state == SUSPENDED;
    }
}
