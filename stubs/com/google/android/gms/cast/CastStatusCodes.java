/*
 * Stand-in for Google Play Services Cast's com.google.android.gms.cast.CastStatusCodes (not served by Maven
 * Central). The codes the app handles, and their names.
 */
package com.google.android.gms.cast;

public final class CastStatusCodes {
    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int ERROR = 13;
    public static final int APPLICATION_NOT_RUNNING = 2005;

    private CastStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case NETWORK_ERROR:
                return "NETWORK_ERROR";
            case INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case ERROR:
                return "ERROR";
            case APPLICATION_NOT_RUNNING:
                return "APPLICATION_NOT_RUNNING";
            // Only five codes are named here; the real method also names others, such as CANCELED.
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
