/*
 * Checks whether a media-store change touched audio tracks and, if the play queue no longer
 * matches the store, clears the app caches and restarts loader 0 on the hosting activity. The
 * activity must be a MainActivity, because it is cast to that type and passed as the loader
 * callbacks. The application context must be a Common, which holds the play queue compared against
 * the store.
 */
package com.fennolor.apps.musicplay.loaders;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.fennolor.apps.musicplay.activities.MainActivity;
import com.fennolor.apps.musicplay.services.MusicData.Song;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.MediaQueries;

public class MediaStoreObserver extends ContentObserver {
    private Activity activity;
    private Common app;
    public MediaStoreObserver(Activity activity, Handler handler) {
        super(handler);
        this.activity = activity;
        this.app = (Common) this.activity.getApplicationContext();
    }

    @Override
    public void onChange(boolean selfChange) {
        // Passes a null uri, so under the check below a change reported without a uri never
        // triggers a reload.
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Matches any uri that contains the external audio uri as a substring, such as a single
        // track's uri ending in its id.
        if (uri == null || !uri.toString().contains(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            return;
        }

        // Reload when the track count changed or the newest track is not known yet
        String sortOrder = MediaStore.Audio.Media._ID + " DESC";
        // Sorting by id descending puts the highest id first, and the code takes that as the
        // newest track.
        Cursor cursor = MediaQueries.queryTracksSorted(activity.getApplicationContext(), sortOrder);
        if (cursor != null) {
            // For example, 120 tracks in the store against 119 in the queue means an add or
            // delete, so the list is reloaded without checking ids.
            if (cursor.getCount() != app.getPlayQueue().getAllSongs().size()) {
                app.clearCaches();
                activity.getLoaderManager().restartLoader(0, null, (MainActivity)activity);
            } else {
                if (cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    long id = cursor.getLong(idIndex);
                    // Equal counts can still hide a swap, such as one track deleted and one added,
                    // so the newest id is looked up in the queue.
                    Song item = app.getPlayQueue().findSongById(id, false);
                    if (item == null) {
                        app.clearCaches();
                        activity.getLoaderManager().restartLoader(0, null, (MainActivity)activity);
                    }
                }
            }
            cursor.close();
        }

    }
}
