/*
 * Owns a broadcast receiver, registered on the playback service, that maps the app's notification
 * control actions onto AudioPlaybackService calls. The constructor registers it at once, and
 * unregister must be called once to remove it from the same service. Broadcasts come from the
 * notification's PendingIntents and from LockScreenControlReceiver.
 */
package com.fennolor.apps.musicplay.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fennolor.apps.musicplay.activities.NowPlayingActivity;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;

public class NotificationActionReceiver {

    public static final String TAG = NotificationActionReceiver.class.getSimpleName();
    private AudioPlaybackService playbackService;
    private PlayQueue playQueue;
    private Common context;
    /**
     * Runs on the service's main thread, so it calls the service directly and needs no locking.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("PlaybackControlReceiver.NOTIF_INTENT_CLOSE")) {
                // Stops playback first and then removes the notification that sent the close
                // action.
                playbackService.stopPlaybackFromNotif();
                playbackService.getPlaybackNotification().cancel();
            } else if (action.equals("PlaybackControlReceiver.NOTIF_INTENT_PLAYPAUSE")) {
                // Toggles on the service's current state, so repeated taps alternate between pause
                // and play.
                if (playbackService.isPlaying()) {
                    playbackService.pausePlayback();
                } else {
                    playbackService.play();
                }
            } else if (action.equals("PlaybackControlReceiver.NOTIF_INTENT_NEXT")) {
                // Next is skipped when there is no queue or the queue does not report itself
                // seekable.
                if ((playQueue != null) && playQueue.isSeekable()) {
                    playbackService.skipToNextTrack();
                }
            } else if (action.equals("PlaybackControlReceiver.NOTIF_INTENT_PREV")) {
                // Previous is gated on the queue's isPausable instead.
                if ((playQueue != null) && playQueue.isPausable()) {
                    playbackService.skipToPreviousTrack();
                }
            } else if (action.equals("PlaybackControlReceiver.NOTIF_INTENT_START_NOWPLAYING")) {
                Intent nowPlayingIntent = new Intent(NotificationActionReceiver.this.context, NowPlayingActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                nowPlayingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NotificationActionReceiver.this.context.startActivity(nowPlayingIntent);
            }
        }
    };

    public NotificationActionReceiver(AudioPlaybackService service, PlayQueue playQueue, Common context) {
        this.context = context;
        playbackService = service;
        this.playQueue = playQueue;

        IntentFilter filter = new IntentFilter();
        filter.addAction("PlaybackControlReceiver.NOTIF_INTENT_PLAYPAUSE");
        filter.addAction("PlaybackControlReceiver.NOTIF_INTENT_NEXT");
        filter.addAction("PlaybackControlReceiver.NOTIF_INTENT_PREV");
        filter.addAction("PlaybackControlReceiver.NOTIF_INTENT_CLOSE");
        filter.addAction("PlaybackControlReceiver.NOTIF_INTENT_START_NOWPLAYING");
        // Only the five actions added above reach actionReceiver.
        playbackService.registerReceiver(actionReceiver, filter);
    }

    public void unregister() {
        playbackService.unregisterReceiver(actionReceiver);
    }
}
