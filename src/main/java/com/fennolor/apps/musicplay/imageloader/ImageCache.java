/*
 * Keeps an image loader's bitmaps in an LruCache weighted by each bitmap's byte count, with a
 * BitmapCache of soft references behind it. getInstance finds the instance in the activity's
 * RetainedFragment or creates it there. getBitmap and putBitmap work on the LRU only. loadBitmap
 * and getBitmapCache reach the second level.
 */
package com.fennolor.apps.musicplay.imageloader;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

/**
 * Two-level bitmap cache of an ImageWorker: a memory LRU sized by CacheParams.memCacheSize (in
 * bytes), read on the UI thread, and a BitmapCache behind it, read on the worker threads. The
 * instance is kept in the activity's RetainedFragment, so it outlives a recreation of the activity.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> memoryCache;
    private final BitmapCache bitmapCache;

    private ImageCache(CacheParams cacheParams) {
        // Because sizeOf counts bytes, the maximum is in bytes as well. With memCacheSize 4194304,
        // four 512x512 ARGB_8888 bitmaps fit (1048576 bytes each) before the least recently used
        // one is evicted. memCacheSize must be positive, since LruCache rejects a maxSize of 0 or
        // less.
        memoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        bitmapCache = new BitmapCache();
    }

    /**
     * Returns the cache held by the activity's RetainedFragment, creating it with cacheParams when
     * there is none yet.
     */
    public static ImageCache getInstance(FragmentActivity activity, CacheParams cacheParams) {
        RetainedFragment retainedFragment = RetainedFragment.getInstance(activity.getSupportFragmentManager());
        // The retained data is held as an Object and cast back here; the first caller's
        // cacheParams decide the size, and later calls ignore their own.
        ImageCache imageCache = (ImageCache) retainedFragment.getData();
        if (imageCache == null) {
            imageCache = new ImageCache(cacheParams);
            retainedFragment.setData(imageCache);
        }
        return imageCache;
    }

    /**
     * Memory cache lookup.
     */
    public Bitmap getBitmap(String key) {
        return memoryCache.get(key);
    }

    /**
     * Second-level lookup, for the worker threads.
     */
    public Bitmap loadBitmap(String key) {
        // Sizes 0 and 0 accept any stored bitmap that has not been reclaimed.
        return bitmapCache.getBitmap(key, 0, 0);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    /**
     * Settings of one cache. uniqueName names it; memCacheSize is the memory cache size in bytes.
     */
    public static class CacheParams {
        public final String uniqueName;
        /**
         * The constructor does not set it, so it stays 0 unless assigned before getInstance
         * creates the cache.
         */
        public int memCacheSize;

        public CacheParams(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }
}
