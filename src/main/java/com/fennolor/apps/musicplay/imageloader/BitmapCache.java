/*
 * Maps string keys to soft references to bitmaps; every method is synchronized on the instance, so
 * worker threads can share one cache.
 */
package com.fennolor.apps.musicplay.imageloader;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Second cache level behind ImageCache's memory cache. Bitmaps are held through soft references,
 * so the system may reclaim them under memory pressure; a reclaimed entry reads as a miss.
 */
public class BitmapCache {

    /**
     * A plain HashMap, guarded only by the synchronized methods.
     */
    private final Map<String, SoftReference<Bitmap>> bitmaps = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Returns the bitmap stored under key when it is at least reqWidth by reqHeight, otherwise
     * null. A requested size of 0 accepts any size.
     */
    public synchronized Bitmap getBitmap(String key, int reqWidth, int reqHeight) {
        SoftReference<Bitmap> reference = bitmaps.get(key);
        Bitmap bitmap = reference != null ? reference.get() : null;
        // A missing key and a reclaimed bitmap are handled the same way; the emptied entry is
        // removed so the map does not fill with dead references.
        if (bitmap == null) {
            bitmaps.remove(key);
            return null;
        }
        // A bitmap that is too small stays in the map: a 100x100 entry asked for at 200x200
        // returns null but still serves a 50x50 request.
        if (bitmap.getWidth() < reqWidth || bitmap.getHeight() < reqHeight) {
            return null;
        }
        return bitmap;
    }

    public synchronized void putBitmap(String key, Bitmap bitmap) {
        // Replaces any earlier bitmap stored under the same key.
        bitmaps.put(key, new SoftReference<Bitmap>(bitmap));
    }
}
