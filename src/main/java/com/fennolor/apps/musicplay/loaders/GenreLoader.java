package com.fennolor.apps.musicplay.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MediaQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every genre that has at least one track, as MusicData.Genre items.
 */
public class GenreLoader extends android.support.v4.content.AsyncTaskLoader {
    private static final String TAG = GenreLoader.class.getSimpleName();

    private Context context;
    private String tabTitle;
    private List<MusicData.Genre> result;

    public GenreLoader(Context context, String title) {
        super(context);

        this.context = context;
        this.tabTitle = title;
    }

    // Loader callback for a cancelled load
    @Override
    public void onCanceled(Object data) {
        cancelGenres((List) data);
    }

    /**
     * Caches data and passes it to super.deliverResult only while isStarted() is true. The old result is released
     * after the swap, never while it is still cached.
     */
    public void publishGenres(List<MusicData.Genre> data) {
        Logger.debug(TAG, "deliverResult>");

        // Even when data is released here, it still becomes the cached result below.
        if (isReset()) {
            // If we get a query back after the loader is reset, we can't rely on the loader
            // to clean up the result. So we should clean up the data ourselves.
            if (data != null) {
                releaseGenres(data);
            }
        }

        List<MusicData.Genre> oldData = result;
        result = data;

        if (isStarted()) {
            // If the Loader is started, immediately deliver the result
            super.deliverResult(data);
        }

        // Invalidate existing data if necessary
        if (oldData != null) {
            releaseGenres(oldData);
        }
    }

    // Loader callback delivering a result
    @Override
    public void deliverResult(Object data) {
        publishGenres((List) data);
    }

    /**
     * super.onCanceled runs first, then the list is released. releaseGenres only logs.
     */
    public void cancelGenres(List<MusicData.Genre> data) {
        super.onCanceled(data);

        Logger.debug(TAG, "onCanceled>");
        releaseGenres(data);
    }

    protected void releaseGenres(List<MusicData.Genre> data) {
        Logger.debug(TAG, "onReleaseResources>");
    }

    // Background load entry point
    @Override
    public Object loadInBackground() {
        return loadGenresInBackground();
    }

    // Start loading
    @Override
    protected void onStartLoading() {
        Logger.debug(TAG, "onStartLoading>");

        // Deliver a cached result at once so a restart shows data before any new query.
        if (result != null) {
            Logger.info(TAG, "onStartLoading> There is result currently");
            publishGenres(result);
        }

        // Reload when takeContentChanged() is true or nothing is cached yet.
        if (takeContentChanged() || (result == null)) {
            Logger.info(TAG, "onStartLoading> Content has changed or currently not available");
            forceLoad();
        }
    }

    // Stop loading
    @Override
    protected void onStopLoading() {
        Logger.debug(TAG, "onStopLoading>");

        // Called when the Loader is currently active.
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    // Reset
    @Override
    protected void onReset() {
        super.onReset();

        Logger.debug(TAG, "onReset>");

        // Ensure the loader is stopped
        onStopLoading();

        // Drop the cache so that the next onStartLoading() call starts a fresh load.
        if (result != null) {
            releaseGenres(result);
            result = null;
        }
    }

    /**
     * Always returns a list, which is empty when no genre has tracks.
     */
    public List<MusicData.Genre> loadGenresInBackground() {
        List<MusicData.Genre> allGenres = new ArrayList<>();

        Logger.debug(TAG, "loadInBackground> tabTitle: " + tabTitle);

        loadAllGenres(allGenres);

        return allGenres;
    }

    private void loadAllGenres(List<MusicData.Genre> genres) {
        Cursor cursor = MediaQueries.queryGenres(context);

        if (cursor != null && cursor.moveToFirst()) {
            final int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
            final int nameColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Genres.NAME);

            do {
                long id = cursor.getLong(idColumnIndex);
                String name = cursor.getString(nameColumnIndex);
                // One count query is made per genre row.
                int trackCount = MediaQueries.countGenreTracks(context, id);

                // Genres with zero tracks are left out of the list.
                if (trackCount != 0) {
                    genres.add(new MusicData.Genre(id, name, trackCount));
                }
            } while (cursor.moveToNext());
        }

        // Closed outside the if so that a cursor with no rows is closed too.
        if (cursor != null) {
            cursor.close();
        }

    }
}
