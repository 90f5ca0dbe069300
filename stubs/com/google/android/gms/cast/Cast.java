/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.Cast (not served by Maven Central):
 * only its Listener, which a CastSession calls.
 */
package com.google.android.gms.cast;

public final class Cast {
    private Cast() {
    }

    /**
     * Receives changes of the receiver's state. The CastSession calls it on the main thread.
     */
    public static class Listener {
        /**
         * The real Listener has more callbacks.
         */
        public void onVolumeChanged() {
        }
    }
}
