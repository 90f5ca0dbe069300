/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.framework.SessionProvider (not served by
 * Maven Central). The app only names the type; this stand-in offers Cast sessions alone.
 */
package com.google.android.gms.cast.framework;

/**
 * Empty here; the real class creates sessions.
 */
public abstract class SessionProvider {
}
