/*
 * Builds a new AlertDialog on every onCreateDialog call, with the wait text as its message and a
 * ProgressBar as its custom view, both created from the hosting activity.
 */
package com.fennolor.apps.musicplay.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

import com.fennolor.apps.xfiplayer.R;

/**
 * Dialog shown while playback is buffering: a wait message over an indeterminate progress bar.
 * The screen that shows it dismisses it when playback starts, pauses, stops or fails.
 */
public class WaitingDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setMessage( R.string.waiting_dialog_message );
        // Creating the progress bar in code means no layout resource is needed.
        builder.setView( new ProgressBar( getActivity() ) );

        return builder.create();
    }
}
