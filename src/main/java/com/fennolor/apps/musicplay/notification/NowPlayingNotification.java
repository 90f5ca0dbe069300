/*
 * Builds and posts the playback notification, with custom small views for album art, title, artist
 * and play/pause, next and previous buttons. The notification object is built once in the
 * constructor. show fills in its click intent, content view and flags and then posts it, while
 * refresh only updates the play/pause icon and flags on the view that show already set. The
 * constructor also creates a NotificationActionReceiver that handles the button broadcasts, and
 * stopReceiver must be called to unregister it. Every post and cancel uses notification id 1, so
 * there is at most one playback notification.
 */
package com.fennolor.apps.musicplay.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData.Song;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.MediaQueries;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

public class NowPlayingNotification {

    private NotificationCompat.Builder builder;
    private Context context;
    private Common app;
    private Notification notification;
    private NotificationActionReceiver actionReceiver;
    private PlayQueue playQueue;
    private AudioPlaybackService playbackService;

    /**
     * Created on first use and cached; each wraps a broadcast whose action
     * NotificationActionReceiver listens for.
     */
    private PendingIntent playPauseIntent, nextIntent, prevIntent, startActivityIntent;

    public NowPlayingNotification(Common app, AudioPlaybackService service) {
        this.app = app;
        this.context = this.app.getApplicationContext();
        playbackService = service;
        playQueue = this.app.getPlayQueue();

        builder = new NotificationCompat.Builder(context);
        actionReceiver = new NotificationActionReceiver(playbackService, playQueue, this.app);

        builder
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.stat_sys_musicplay);

        notification = builder.build();

        // Posts straight away only if playback is already running; otherwise the owner calls show
        // later.
        if (playbackService.isPlaying()) {
            show();
        }
    }

    /**
     * Shows the pause icon while the service is playing, and the play icon when it is not playing
     * or when there is no service.
     */
    private void updatePlayPauseIcon(RemoteViews views, int id) {
        // Play pause button on notification
        if ((playbackService != null) && playbackService.isPlaying()) {
            views.setImageViewResource(id, R.drawable.btn_music_pause_normal);
        } else {
            views.setImageViewResource(id, R.drawable.btn_music_play_normal);
        }
    }

    /**
     * Returns null when the queue has no current song, which leaves the notification without a
     * content view.
     */
    private RemoteViews buildRemoteViews() {
        RemoteViews notificationView = null;
        Song item = playQueue.getCurrentSong();

        if (item != null) {
            notificationView = new RemoteViews(context.getPackageName(), R.layout.notification_small);
            // Art is scaled to a square whose side is the small notification height in pixels.
            int size = context.getResources().getDimensionPixelSize(R.dimen.notif_small_height);
            Bitmap albumArt = MiscUtils.getAlbumArt(MediaQueries.getAlbumArtPath(context, item.getAlbumId()),
                    item.getId(), size, size, false);

            notificationView.setImageViewBitmap(R.id.notif_album_art, albumArt);
            notificationView.setTextViewText(R.id.notif_title, MiscUtils.getTrackTitleOrDefault(item.getTitle()));
            notificationView.setTextViewText(R.id.notif_content, MiscUtils.getArtistOrDefault(item.getArtist()));

            notificationView.setOnClickPendingIntent(R.id.notif_playpause, this.getPlayPauseIntent());
            notificationView.setOnClickPendingIntent(R.id.notif_next, this.getNextIntent());
            notificationView.setOnClickPendingIntent(R.id.notif_prev, this.getPrevIntent());

            updatePlayPauseIcon(notificationView, R.id.notif_playpause);
        }

        return notificationView;
    }

    private PendingIntent getStartActivityIntent() {
        if (startActivityIntent == null) {
            Intent intent = new Intent();
            intent.setAction("PlaybackControlReceiver.NOTIF_INTENT_START_NOWPLAYING");
            // Request code 0 is shared by all four PendingIntents; they stay distinct because each
            // Intent has its own action, and FLAG_UPDATE_CURRENT keeps one PendingIntent per
            // action.
            startActivityIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return startActivityIntent;
    }

    private PendingIntent getPlayPauseIntent() {
        if (playPauseIntent == null) {
            Intent intent = new Intent();
            intent.setAction("PlaybackControlReceiver.NOTIF_INTENT_PLAYPAUSE");
            playPauseIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return playPauseIntent;
    }

    private PendingIntent getNextIntent() {
        if (nextIntent == null) {
            Intent nextIntent = new Intent();
            nextIntent.setAction("PlaybackControlReceiver.NOTIF_INTENT_NEXT");
            this.nextIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return this.nextIntent;
    }

    private PendingIntent getPrevIntent() {
        if (this.prevIntent == null) {
            Intent prevIntent = new Intent();
            prevIntent.setAction("PlaybackControlReceiver.NOTIF_INTENT_PREV");
            this.prevIntent = PendingIntent.getBroadcast(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return this.prevIntent;
    }

    /**
     * An ongoing notification cannot be swiped away, so the flag is set while playing and cleared
     * when paused; for example, flags 0x02 with the bit cleared becomes 0.
     */
    private void updateNotificationFlags() {
        if (notification != null) {
            if ((playbackService != null) && playbackService.isPlaying()) {
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
            } else {
                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
            }
        }
    }

    public void stopReceiver() {
        actionReceiver.unregister();
    }

    public void show() {
        // The whole notification body opens the now-playing screen through the START_NOWPLAYING
        // broadcast.
        notification.contentIntent = getStartActivityIntent();
        notification.contentView = buildRemoteViews();
        updateNotificationFlags();
        postNotification();
    }

    /**
     * Changes only the icon and flags and does not rebuild the views, so the title and art stay
     * those set by the last call to show.
     */
    public void refresh() {
        updatePlayPauseIcon(notification.contentView, R.id.notif_playpause);
        updateNotificationFlags();
        postNotification();
    }

    public void postNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is shared with cancel, and each post replaces the one already shown.
        manager.notify(1, notification);
    }

    /**
     * Removes the notification posted under id 1, the id postNotification uses.
     */
    public void cancel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1);
    }
}
