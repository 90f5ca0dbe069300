/*
 * Wraps ActivityManager.getMemoryClass in one static call that cache sizing can use; the private
 * constructor prevents instances.
 */
package com.fennolor.apps.musicplay.imageloader;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Memory figures of the device, used to size the image caches.
 */
public final class MemoryInfo {

    private MemoryInfo() {
    }

    /**
     * The per-application heap limit in megabytes, as ActivityManager reports it.
     */
    public static int getMemoryClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getMemoryClass();
    }
}
