package com.fennolor.apps.musicplay.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.fennolor.apps.musicplay.fragments.MiniPlayerFragment;
import com.fennolor.apps.musicplay.imageloader.ImageCache;
import com.fennolor.apps.musicplay.imageloader.MemoryInfo;
import com.fennolor.apps.xfiplayer.R;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Utility class
 *
 */
public class MiscUtils {

    /**
     * Each decode helper below doubles inSampleSize and retries only after an OutOfMemoryError;
     * success, a null result or any other exception ends its loop.
     */
    private static final String TAG = MiscUtils.class.getSimpleName();

    /**
     * Maps an arbitrary long number to an int between 0 and (modulus - 1),
     * also for negative input.
     *
     * @param input    the indefinite long number
     * @param modulus  the range of the result
     * @return Positive int between 0 and (modulus - 1)
     */
    private static int positiveModulo(final long input, final long modulus) {
        // The cast to int happens after the remainder, so it fits whenever modulus fits an int.
        // For example, input -7 with modulus 3 gives -1, which becomes 2. A modulus of zero throws
        // ArithmeticException.
        int result = (int) (input % modulus);
        return (result < 0) ? (int) (result + modulus) : result;
    }

    public static int randomInt(int bound) {
        return new Random().nextInt(bound);
    }


    @SuppressWarnings("SameParameterValue")
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // A requested size of 0, as from an unmeasured view, keeps doubling until the image is
        // about one pixel.
        if ((height > reqHeight) || (width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The Default AlbumArt
     *
     * @param albumId Album Id, used for randomization
     * @param reqWidth required width
     * @param reqHeight required height
     * @return Bitmap that can be set directly as ImageView's source
     */
    public static Bitmap getDefaultAlbumArt(long albumId, int reqWidth, int reqHeight) {

        // Without an app context no default art can be loaded, so callers may receive null here.
        if (Common.getAppContext() == null) {
            return null;
        }

        Resources resources = Common.getAppContext().getResources();
        // The array must be non-empty, because positiveModulo divides by its length. The same
        // albumId always picks the same entry.
        TypedArray appearances = resources.obtainTypedArray(R.array.default_album_art_large);
        int size = appearances.length();
        int rndAppearanceNum = positiveModulo(albumId, size);
        while (rndAppearanceNum >= size) {
            //Out of bounds, wrap into range
            rndAppearanceNum -= size;
        }
        while (rndAppearanceNum < 0) {
            //Out of bounds, wrap into range
            rndAppearanceNum += size;
        }

        // The resource id is read before recycle(), since the TypedArray can't be used afterwards.
        // An entry that isn't a resource falls back to the first default image.
        int albumArtResId = appearances.getResourceId(rndAppearanceNum,
                R.drawable.ic_music_default_album_art_large_1);
        Bitmap bitmap = decodeSampledResource(resources, albumArtResId, reqWidth, reqHeight);
        appearances.recycle();

        return bitmap;
    }

    public static Bitmap decodeSampledAssetFile(AssetFileDescriptor assetFileDescriptor, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels; the real
        // decode reuses the same options with the computed sample.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(
                assetFileDescriptor.getFileDescriptor(), null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        boolean outOfMemoryError;
        while (bitmap == null) {
            outOfMemoryError = false;

            try {
                bitmap = BitmapFactory.decodeFileDescriptor(
                        assetFileDescriptor.getFileDescriptor(), null, options);
            } catch (OutOfMemoryError e) {
                Logger.error(TAG, "MiscUtils> decodeSampledBitmapFromAssetFileDescriptor - OutOfMemoryError");
                e.printStackTrace();
                options.inSampleSize *= 2;
                outOfMemoryError = true;
            } catch (Exception e) {
                Logger.error(TAG, "MiscUtils> decodeSampledBitmapFromAssetFileDescriptor - Error");
                e.printStackTrace();
            }

            if (!outOfMemoryError) {
                break;
            }
        }

        return bitmap;
    }

    /**
     * Decodes a bitmap resource, subsampled towards the requested size.
     * If memory is insufficient, the sample size is doubled and decoding is retried.
     *
     * @param res Resource (likely be a drawable)
     * @param resId The resource Id (R.drawable.drawable_name)
     * @param reqWidth Requested decoded bitmap width
     * @param reqHeight Requested decoded bitmap height
     * @return Decoded bitmap or null if it cannot be decoded
     */
    public static Bitmap decodeSampledResource(Resources res, int resId,
                                               int reqWidth, int reqHeight) {

        // Calculate inSampleSize
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = null;

        boolean outOfMemoryError;
        while (bitmap == null) {
            outOfMemoryError = false;

            try {
                bitmap = BitmapFactory.decodeResource(res, resId, options);
            } catch (OutOfMemoryError e) {
                Logger.error(TAG, "MiscUtils> decodeResource - OutOfMemoryError");
                e.printStackTrace();
                options.inSampleSize *= 2;
                outOfMemoryError = true;
            } catch (Exception e) {
                Logger.error(TAG, "MiscUtils> decodeResource - Error");
                e.printStackTrace();
                bitmap = null;
                break;
            }

            if (!outOfMemoryError) {
                break;
            }
        }

        return bitmap;
    }

    public static Bitmap decodeSampledFileDescriptor(FileDescriptor fd, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        boolean outOfMemoryError;
        while (bitmap == null) {
            outOfMemoryError = false;

            try {
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
            } catch (OutOfMemoryError e) {
                Logger.error(TAG, "MiscUtils> decodeFileDescriptor - OutOfMemoryError");
                e.printStackTrace();
                options.inSampleSize *= 2;
                outOfMemoryError = true;
            } catch (Exception e) {
                Logger.error(TAG, "MiscUtils> decodeFileDescriptor - Error");
                e.printStackTrace();
                bitmap = null;
                break;
            }

            if (!outOfMemoryError) {
                break;
            }
        }

        return bitmap;
    }

    /**
     * If file exists, decode it according to required size or just (almost) the same size.
     * If specified smaller size than original, it would decode it into smaller size.
     * If decodable but memory is insufficient, the sample size is doubled and decoding
     * is retried until it succeeds or fails with another error.
     *
     * @param pathName File path
     * @param reqWidth Requested decoded bitmap width
     * @param reqHeight Requested decoded bitmap height
     * @return Decoded bitmap or null if file not found or cannot be decoded
     */
    public static Bitmap decodeSampledFile(String pathName, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds pass runs even for a missing path; it then leaves the sample at 1, and the
        // existence check below returns null.
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        File file = new File(pathName);
        if (file.exists()) {
            boolean outOfMemoryError;
            while (bitmap == null) {
                outOfMemoryError = false;

                try {
                    bitmap = BitmapFactory.decodeFile(pathName, options);
                } catch (OutOfMemoryError e ) {
                    Logger.error(TAG, "MiscUtils> decodeSampledBitmapFromResource - OutOfMemoryError");
                    e.printStackTrace();
                    options.inSampleSize *= 2;
                    outOfMemoryError = true;
                } catch (Exception e) {
                    Logger.error(TAG, "MiscUtils> decodeSampledBitmapFromResource - Error");
                    e.printStackTrace();
                    bitmap = null;
                    break;
                }

                if (!outOfMemoryError) {
                    break;
                }
            }

        }

        return bitmap;
    }

    public static Bitmap getAlbumArt(String filePath, long albumId, int reqWidth,
                                     int reqHeight, boolean tint) {
        Bitmap bitmap;
        // The file's art takes priority. A null path or a failed decode falls through to a default
        // picked by albumId, which can itself be null.
        if (filePath != null) {
            bitmap = decodeSampledFile(filePath, reqWidth, reqHeight);
            if (bitmap != null) {
                return bitmap;
            }
        }

        //Either album art does not exists or cannot be decode
        if(tint) {
            bitmap = getDefaultColoredAlbumArt(albumId, reqWidth, reqHeight);
        }  else {
            bitmap = getDefaultAlbumArt(albumId, reqWidth, reqHeight);
        }

        return bitmap;
    }

    public static ImageCache createThumbsCache(FragmentActivity context) {
        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams("thumbs");
        int memoryClass = MemoryInfo.getMemoryClass(context);
        // One tenth of memoryClass, scaled by 1024 * 1024. For example, 64 gives 6,710,886.
        cacheParams.memCacheSize = 1024 * 1024 * memoryClass / 10;

        Logger.info(TAG, "MiscUtils> memCacheSize: " + cacheParams.memCacheSize);

        return ImageCache.getInstance(context, cacheParams);
    }

    /**
     * Format the time to a minute:second pair
     *
     * @param milliseconds the milliseconds to be formatted
     * @return the formatted string
     */
    public static String formatTime(long milliseconds) {
        // Minutes are counted in full and seconds within the minute. For example, 3,725,000 ms
        // (1 h 2 min 5 s) becomes "62:05".
        return String.format(Locale.getDefault(),"%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    public static String getTrackTitleOrDefault(String trackTitle) {
        Resources res = Common.getAppContext().getResources();
        // Any value containing "unknown" in any letter case is replaced. The input must be
        // non-null, and an app context must exist.
        return trackTitle.toLowerCase(Locale.getDefault()).contains("unknown")
                ? res.getString(R.string.default_track_title) : trackTitle;
    }

    public static String getArtistOrDefault(String artistName) {
        Resources res = Common.getAppContext().getResources();
        return artistName.toLowerCase(Locale.getDefault()).contains("unknown")
                ? res.getString(R.string.default_artist_name) : artistName;
    }

    public static String getAlbumTitleOrDefault(String albumTitle) {
        Resources res = Common.getAppContext().getResources();
        return albumTitle.toLowerCase(Locale.getDefault()).contains("unknown")
                ? res.getString(R.string.default_album_title) : albumTitle;
    }

    public static String getGenreOrDefault(String genreName) {
        Resources res = Common.getAppContext().getResources();
        return genreName.toLowerCase(Locale.getDefault()).contains("unknown")
                ? res.getString(R.string.default_genre_name) : genreName;
    }

    public static void startViewAnimation(Context context, View view, int animationId) {
        view.startAnimation(AnimationUtils.loadAnimation(context, animationId));
    }

    public static void showToast(Context context, String text, boolean longLength) {
        Toast toast = Toast.makeText(context, text, longLength
                ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void loadAlbumArtInto(final ImageView imageView, final String filePath,
                                        final long albumId, final boolean tint) {
        // To get width and height, need to do below
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        // Measured width and height are only known once layout has run, so decoding waits for the
        // next pre-draw.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the decode runs once; otherwise every frame would decode again.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                int height = imageView.getMeasuredHeight();
                int width = imageView.getMeasuredWidth();

                Bitmap bitmap;
                if (filePath != null) {
                    // The decode runs on the UI thread during pre-draw, and the measured size
                    // becomes the requested size.
                    bitmap = decodeSampledFile(filePath, width, height);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        //Either album art does not exists or cannot be decode
                        if (tint) {
                            imageView.setImageBitmap(getDefaultColoredAlbumArt(albumId, width, height));
                        } else {
                            imageView.setImageBitmap(getDefaultAlbumArt(albumId, width, height));
                        }
                    }
                } else {
                    if (tint) {
                        imageView.setImageBitmap(getDefaultColoredAlbumArt(albumId, width, height));
                    } else {
                        imageView.setImageBitmap(getDefaultAlbumArt(albumId, width, height));
                    }
                }

                // Returning true lets the current frame draw.
                return true;
            }
        });
    }

    public static void showOrHideMiniPlayer(Common common, FrameLayout framelayout_mini_player,
                                            FragmentManager fragmentManager) {

        // With no playback service, the frame is always hidden.
        if (common.getPlaybackService() == null) {
            framelayout_mini_player.setVisibility(View.GONE);
            return;
        }

        // A value of -1 hides the frame; any other value shows it and adds or refreshes the
        // fragment.
        if (common.getPlaybackService().getTrackId() == -1) {
            framelayout_mini_player.setVisibility(View.GONE);
        } else {
            framelayout_mini_player.setVisibility(View.VISIBLE);

            try {
                // Looked up by MiniPlayerFragment.TAG, so a fragment already present is refreshed
                // rather than added a second time.
                Fragment fragment = fragmentManager.findFragmentByTag(MiniPlayerFragment.TAG);

                if (fragment == null) {
                    MiniPlayerFragment miniPlayerFragment = MiniPlayerFragment.newInstance();
                    fragmentManager.beginTransaction()
                            .add(framelayout_mini_player.getId(), miniPlayerFragment, MiniPlayerFragment.TAG)
                            .commit();
                } else {
                    // Just update it
                    MiniPlayerFragment miniPlayerFragment = (MiniPlayerFragment) fragment;
                    miniPlayerFragment.updateNowPlayingInfo();
                }
            } catch (java.lang.IllegalStateException e) {
                // The IllegalStateException is logged and ignored, and the frame stays visible.
                Logger.error(TAG, "MiscUtils> showOrHideMiniPlayer - Exception");
                e.printStackTrace();
            }

        }
    }

    public static void crossFade(boolean doFade, final View viewIn, final View viewOut) {

        // Falls back to 200 ms when no app context exists.
        int shortAnimTime = Common.getAppContext() == null
                ? 200 : Common.getAppContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        if (doFade) {
            // Set the incoming view to 0% opacity but visible, so that it is visible
            // (but fully transparent) during the animation.
            viewIn.setAlpha(0f);
            // Without this, a view left GONE by an earlier fade-out would animate its alpha while
            // staying invisible.
            viewIn.setVisibility(View.VISIBLE);

            // Animate the incoming view to 100% opacity, and clear any animation
            // listener set on the view.
            viewIn.animate()
                    .alpha(1f)
                    .setDuration(shortAnimTime)
                    .setListener(null);

            // Animate the outgoing view to 0% opacity. After the animation ends,
            // set its visibility to GONE.
            viewOut.animate()
                    .alpha(0f)
                    .setDuration(shortAnimTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewOut.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Without a fade, viewIn is hidden and viewOut is shown again at full opacity.
            viewIn.setVisibility(View.GONE);
            viewOut.setAlpha(1f);
            viewOut.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable = false;
        // A null context reports no network. A network that is still connecting counts as
        // available.
        if (context != null) {

            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            isNetworkAvailable = activeInfo != null && activeInfo.isConnectedOrConnecting();

        }
        return isNetworkAvailable;
    }

    /**
     * Same selection as getDefaultAlbumArt, but from the colored array, with its own fallback
     * image.
     */
    public static Bitmap getDefaultColoredAlbumArt(long albumId, int reqWidth, int reqHeight) {

        if (Common.getAppContext() == null) {
            return null;
        }

        Resources res = Common.getAppContext().getResources();
        TypedArray appearances = res.obtainTypedArray(R.array.default_album_art_large_colored);
        int mapSize = appearances.length();
        int rndAppearanceNum = positiveModulo(albumId, mapSize);
        while (rndAppearanceNum >= mapSize) {
            //Out of bounds, wrap into range
            rndAppearanceNum -= mapSize;
        }
        while (rndAppearanceNum < 0) {
            //Out of bounds, wrap into range
            rndAppearanceNum += mapSize;
        }
        int albumArtResId = appearances.getResourceId(rndAppearanceNum,
                R.drawable.ic_music_default_album_art_large_1c);

        Bitmap bitmap = decodeSampledResource(res, albumArtResId, reqWidth, reqHeight);
        appearances.recycle();

        return bitmap;
    }


}
