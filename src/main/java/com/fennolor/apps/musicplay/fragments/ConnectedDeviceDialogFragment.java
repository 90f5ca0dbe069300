/*
 * Shows the Wi-Fi device playback is connected to, with its friendly name as the title. The
 * message depends on whether the service is playing. The positive button disconnects through
 * setPlayMode(0, null, false). When no playback service is found, the dialog is created with no
 * title, message or buttons.
 */
package com.fennolor.apps.musicplay.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.xfiplayer.R;

public class ConnectedDeviceDialogFragment extends DialogFragment
{
    private Common common;
    private AudioPlaybackService playbackService;

    private DialogInterface.OnClickListener disconnectListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            // Play mode 0 with no device and false; nothing happens if the service was missing
            // when the dialog was built.
            if ( playbackService != null )
                playbackService.setPlayMode( 0, null, false );
        }
    };
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick( DialogInterface dialog, int which )
        {

        }
    };

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        common = (Common) Common.getAppContext();
        playbackService = common.getPlaybackService();

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        if ( playbackService != null )
        {
            // A connected device must exist here, because its friendly name is read with no null
            // check.
            builder.setTitle( playbackService.getConnectedWiFiDevice().getFriendlyName() );
            builder.setIcon( R.drawable.ic_speaker );

            // When playing, the message is the play string, a space and the current song's title
            // from the play queue, for example "Now playing" + " " + "Song A".
            if ( playbackService.isPlaying() )
                builder.setMessage( getString( R.string.broadcast_device_dialog_msg_play ).concat( " " + common.getPlayQueue().getCurrentSong().getTitle() ) );
            else
                builder.setMessage( getString( R.string.broadcast_device_dialog_msg_idle ) );

            builder.setPositiveButton( R.string.broadcast_dialog_disconnect, disconnectListener );
            builder.setNegativeButton( R.string.broadcast_dialog_cancel, cancelListener );
        }

        return builder.create();
    }
}
