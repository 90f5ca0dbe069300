package com.fennolor.apps.musicplay.imageloader;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews on a background thread, using an optional
 * cache and showing a placeholder image while loading.
 */
public abstract class ImageWorker {

    private static final String TAG = ImageWorker.class.getSimpleName();

    private boolean fadeEnabled = true;
    private Bitmap loadingBitmap;
    private volatile boolean exitTasksEarly = false;
    protected Activity activity;
    protected ImageCache cache;

    protected ImageWorker(Activity activity) {
        this.activity = activity;
    }

    abstract protected Bitmap decodeBitmap(Object data);

    abstract protected Bitmap decodeBitmapWithFallback(Object data, long fallbackId, CacheControl cacheControl);

    /**
     * Sets the image shown in the ImageView while its bitmap is being loaded.
     *
     * @param resId resource id of the placeholder image
     */
    public void setLoadingImageResource(int resId) {
        // Decoded once here and shared by every AsyncDrawable and fade that follows.
        loadingBitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
    }

    public void setCache(ImageCache cache) {
        this.cache = cache;
    }

    /**
     * Load an image into an ImageView.
     *
     * @param data Data key to be passed to decoding tasks
     * @param fallbackId Id to be passed to the fallback decoding, or 0 to disable fallback
     * @param view The ImageView to bind the loaded image into
     */
    public void loadImage(Object data, long fallbackId, ImageView view) {
        // The cache key is String.valueOf(data), so null data is looked up as "null".
        Bitmap bitmap = null;

        if (cache != null) {
            bitmap = cache.getBitmap(String.valueOf(data));
        }

        // A cache hit is shown at once on the calling thread, and no task is created.
        if (bitmap != null) {
            // Bitmap found in cache
            view.setImageBitmap(bitmap);

        } else if (cancelPotentialWork(data, view)) {
            // A fallbackId of 0 selects decodeBitmap, and any other value selects
            // decodeBitmapWithFallback.
            ImageTask task = createBitmapWorkerTask(view, data, fallbackId);

            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(activity.getResources(), loadingBitmap, task);
            // The placeholder drawable carries the task. A later loadImage on the same view can
            // then find it and cancel it.
            view.setImageDrawable(asyncDrawable);

            TaskRunner.submit(task);
        }
    }

    private ImageTask createBitmapWorkerTask(ImageView view, Object data, long fallbackId) {
        // The worker and ImageTask point at each other, so the back reference is set after both
        // exist. Until then the worker counts as cancelled.
        BitmapWorkerTask workerTask = new BitmapWorkerTask(view, data, fallbackId);
        ImageTask task = new ImageTask(workerTask, data);
        workerTask.setTask(task);
        return task;
    }

    /**
     * Returns true if the work bound to the image view has been cancelled or if
     * there was no work in progress on this image view.
     * Returns false if the work in progress deals with the same data. The
     * work is not stopped in that case.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final ImageTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.key;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(data)) {
                // cancel(false) does not interrupt a running decode. The worker sees the cancel at
                // its next isCancelled check.
                bitmapWorkerTask.cancel(false);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * @param data Search key
     * @param imageView Any imageView
     * @return True if imageView is already associated with the task for the specified key
     */
    public static boolean isTaskFor(Object data, ImageView imageView) {
        ImageTask task = getBitmapWorkerTask(imageView);
        return task != null && task.matchesKey(data);
    }

    // Helper function to retrieve ImageTask attached to ImageView
    static ImageTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Loads the bitmap for one ImageView in the background.
     */
    private class BitmapWorkerTask implements Runnable {
        private Object data;
        private long fallbackId;
        private final WeakReference<ImageView> imageViewRef;
        private ImageTask task;
        private CacheControl cacheControl = new CacheControl();

        private BitmapWorkerTask(ImageView imageView, Object data, long fallbackId) {
            imageViewRef = new WeakReference<ImageView>(imageView);
            this.data = data;
            this.fallbackId = fallbackId;
        }

        private boolean isCancelled() {
            // A worker with no task yet counts as cancelled.
            return task == null || task.isCancelled();
        }

        // Returns the ImageView only while it is still bound to this task,
        // otherwise null
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewRef.get();
            final ImageTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            // Compared by identity. A view that has been rebound to a newer task, or has been
            // collected, yields null.
            if (getTask() == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }

        public ImageTask getTask() {
            return task;
        }

        public void setTask(ImageTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;

            String key = String.valueOf(data);

            // Each costly step is skipped once the task is cancelled, the view has moved on, or
            // tasks are told to exit early.
            if (cache != null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                bitmap = cache.loadBitmap(key);
            }

            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                if (fallbackId == 0) {
                    bitmap = decodeBitmap(data);
                } else {
                    bitmap = decodeBitmapWithFallback(data, fallbackId, cacheControl);
                }
            }

            // A decoded bitmap is cached even if the task was cancelled meanwhile, so a later
            // request can reuse it. Fallback images clear cacheControl and are not cached.
            if (bitmap != null && cache != null && cacheControl.isCacheable()) {
                cache.putBitmap(key, bitmap);
            }

            // The cache write above is kept, but a cancelled result is never displayed.
            if (isCancelled() || exitTasksEarly) {
                bitmap = null;
            }

            if (bitmap != null) {
                DisplayTask displayTask;
                if (fadeEnabled) {
                    // getAttachedImageView may return null by now. DisplayTask checks for that on
                    // the UI thread.
                    displayTask = new FadeDisplayTask(data, bitmap, getAttachedImageView(), loadingBitmap);
                } else {
                    displayTask = new DisplayTask(data, bitmap, getAttachedImageView());
                }
                activity.runOnUiThread(displayTask);
            }
        }
    }

    /**
     * A PriorityTask that runs a BitmapWorkerTask for a given key.
     */
    private class ImageTask extends PriorityTask {
        Object key;

        private ImageTask(BitmapWorkerTask task, Object key) {
            super(task);
            this.key = key;
        }

        public boolean matchesKey(Object key) {
            if (this.key == null) {
                return false;
            }
            return this.key.equals(key);
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress. Contains a reference to
     * the actual worker task, so that it can be cancelled if a new binding is required, and makes sure that only the
     * last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private ImageTask bitmapWorkerTask;

        public AsyncDrawable(Resources res, Bitmap bitmap, ImageTask task) {
            super(res, bitmap);
            this.bitmapWorkerTask = task;
        }

        public ImageTask getBitmapWorkerTask() {
            return bitmapWorkerTask;
        }
    }

    private static class DisplayTask implements Runnable {

        protected Object data;
        protected Bitmap bitmap;
        protected ImageView imageView;

        private DisplayTask(Object data, Bitmap bitmap, ImageView view) {
            this.data = data;
            this.bitmap = bitmap;
            this.imageView = view;
        }

        protected void display() {
            imageView.setImageBitmap(bitmap);
        }

        @Override
        public void run() {
            // The check is repeated on the UI thread because the view may have been rebound after
            // the worker finished.
            if (imageView != null && bitmap != null && data != null && isTaskFor(data, imageView)) {
                display();
            }

            // References are dropped after running so a queued display task does not hold the view
            // or bitmap.
            imageView = null;
            bitmap = null;
            data = null;
        }
    }

    private static class FadeDisplayTask extends DisplayTask {

        protected Bitmap placeholder;

        private FadeDisplayTask(Object data, Bitmap bitmap, ImageView view, Bitmap placeholder) {
            super(data, bitmap, view);
            this.placeholder = placeholder;
        }

        @Override
        protected void display() {
            Resources resources = imageView.getContext().getResources();
            Drawable[] layers = new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(resources, bitmap)
            };
            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
            imageView.setImageDrawable(transitionDrawable);
            // Fades from transparent to the loaded bitmap over 200 ms.
            transitionDrawable.startTransition(200);
        }
    }

    /**
     * One instance per worker task. It starts cacheable, and decodeBitmapWithFallback may clear
     * it.
     */
    public static class CacheControl {
        private boolean cacheable = true;

        public void setCacheable(boolean value) {
            cacheable = value;
        }

        public boolean isCacheable() {
            return cacheable;
        }
    }
}
