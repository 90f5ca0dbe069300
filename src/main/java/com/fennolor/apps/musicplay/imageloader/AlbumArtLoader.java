/*
 * Decodes album art for ImageWorker when the load key is a Long album id, sampled toward the
 * requested width and height. Each load first checks the BitmapCache inside the shared ImageCache.
 * It then looks up the art file path, decodes it directly and, if that yields nothing, reads it
 * through the content resolver. Results are stored back under the id's string.
 */
package com.fennolor.apps.musicplay.imageloader;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.MediaQueries;
import com.fennolor.apps.musicplay.utils.MiscUtils;

public class AlbumArtLoader extends ImageWorker {

    private static final String TAG = AlbumArtLoader.class.getSimpleName();
    /**
     * Only its content resolver is used; the path lookup uses the application context instead.
     */
    private Context context;
    private int reqWidth;
    private int reqHeight;

    public AlbumArtLoader(Activity activity, int reqWidth, int reqHeight) {
        super(activity);
        setup(activity, reqWidth, reqHeight);
    }

    /**
     * Returns null when no art path exists, both decodes fail, or an exception is thrown, which is
     * printed and swallowed.
     */
    private Bitmap loadAlbumArt(Long id) {
        Bitmap bitmap = null;
        if (id != null) {
            // Without a BitmapCache, both lookup and storing are skipped, so each call decodes
            // from disk.
            BitmapCache bitmapCache = cache.getBitmapCache();
            if (bitmapCache != null) {
                bitmap = bitmapCache.getBitmap(id.toString(), 0, 0);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            String artPath = MediaQueries.getAlbumArtPath(Common.getAppContext(), id);
            if (artPath != null) {
                try {
                    Bitmap decoded = MiscUtils.decodeSampledFile(artPath, reqWidth, reqHeight);
                    if (decoded == null) {
                        // The file URI open can also return null, which leaves decoded null.
                        AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(Uri.parse("file://" + artPath), "r");
                        if (fd != null) {
                            decoded = MiscUtils.decodeSampledAssetFile(fd, reqWidth, reqHeight);
                            fd.close();
                        }
                    }
                    if (decoded != null) {
                        if (bitmapCache != null) {
                            bitmapCache.putBitmap(id.toString(), decoded);
                        }
                        bitmap = decoded;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Substitutes the default art for defArtId when no art path exists, decoding fails or an
     * exception is thrown. id needs no null check because decodeBitmapWithFallback passes it only
     * after an instanceof test, which is false for null.
     */
    private Bitmap loadAlbumArtWithFallback(Long id, long defArtId, CacheControl cacheControl) {
        Bitmap bitmap = null;
        BitmapCache bitmapCache = cache.getBitmapCache();
        if (bitmapCache != null) {
            bitmap = bitmapCache.getBitmap(id.toString(), 0, 0);
            if (bitmap != null) {
                return bitmap;
            }
        }
        String artPath = MediaQueries.getAlbumArtPath(Common.getAppContext(), id);
        try {
            if (artPath != null) {
                bitmap = MiscUtils.decodeSampledFile(artPath, reqWidth, reqHeight);
                if (bitmap == null) {
                    AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(Uri.parse("file://" + artPath), "r");
                    if (fd != null) {
                        bitmap = MiscUtils.decodeSampledAssetFile(fd, reqWidth, reqHeight);
                        fd.close();
                    }
                }
            }
            if (bitmap == null) {
                bitmap = MiscUtils.getDefaultAlbumArt(defArtId, reqWidth, reqHeight);
                // Marking the result uncacheable stops BitmapWorkerTask from storing the default
                // under this album's key, so a later load still tries the real art.
                cacheControl.setCacheable(false);
            } else if (bitmap != null && bitmapCache != null) {
                bitmapCache.putBitmap(id.toString(), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            cacheControl.setCacheable(false);
            bitmap = MiscUtils.getDefaultAlbumArt(defArtId, reqWidth, reqHeight);
        }
        return bitmap;
    }

    private void setup(Context context, int width, int height) {
        this.context = context;
        this.reqWidth = width;
        this.reqHeight = height;
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        // Non-Long keys, including null, yield null, and the worker then shows nothing new.
        return data instanceof Long ? loadAlbumArt((Long) data) : null;
    }

    @Override
    protected Bitmap decodeBitmapWithFallback(Object data, long fallbackId, CacheControl cacheControl) {
        return data instanceof Long ? loadAlbumArtWithFallback((Long) data, fallbackId, cacheControl) : null;
    }
}
