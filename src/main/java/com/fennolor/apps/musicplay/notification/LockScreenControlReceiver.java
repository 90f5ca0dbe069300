/*
 * Turns hardware media-button key events into the app's playback-control broadcasts. Only the key
 * release is acted on, so a single press sends one broadcast and not two. The play/pause, next and
 * previous actions it sends are the ones that NotificationActionReceiver registers for, so a
 * lock-screen button press takes the same path as a tap on the notification.
 */
package com.fennolor.apps.musicplay.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class LockScreenControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Events with no KeyEvent extra are ignored.
        if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            int keycode = event.getKeyCode();
            int keyAction = event.getAction();

            // ACTION_DOWN and key repeats arrive as well but are ignored here.
            if (keyAction == KeyEvent.ACTION_UP) {
                Intent controlIntent = new Intent();
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        controlIntent.setAction("PlaybackControlReceiver.NOTIF_INTENT_PLAYPAUSE");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        controlIntent.setAction("PlaybackControlReceiver.NOTIF_INTENT_NEXT");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        controlIntent.setAction("PlaybackControlReceiver.NOTIF_INTENT_PREV");
                        break;
                    default:
                        break;
                }
                context.sendBroadcast(controlIntent);
            }
        }
    }

}
