/*
 * Shows a dialog listing the Wi-Fi devices the playback service currently knows and hands the
 * tapped one to the service. onCreateDialog fetches the service from the application object,
 * copies the values of its device map into the devices list and binds that list through
 * WiFiDeviceAdapter. The item listener then indexes the same list by the tapped position, so rows
 * and positions always line up. Without a service the dialog shows only its title and the cancel
 * button.
 */
package com.fennolor.apps.musicplay.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.xfiplayer.R;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BroadcastDeviceListDialogFragment extends DialogFragment
{
    /**
     * Snapshot of the service's device map, in the map's iteration order; the adapter shows it and
     * itemClickListener indexes it, so position n in the list is row n on screen.
     */
    private final ArrayList<WiFiDev> devices = new ArrayList<WiFiDev>();
    private AudioPlaybackService playbackService;

    private DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            // Passes play mode 1, the device at the tapped position and false to the service; a
            // tap while no service was found does nothing.
            if ( playbackService != null )
                playbackService.setPlayMode( 1, devices.get( which ), false );
        }
    };

    /**
     * Intentionally empty: the dialog still closes on the negative button, since an AlertDialog
     * button click dismisses it after the listener runs.
     */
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
        playbackService = ((Common) Common.getAppContext()).getPlaybackService();
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( getString( R.string.broadcast_options_dialog_title ) );

        if ( playbackService != null )
        {
            ConcurrentHashMap<String, WiFiDev> devs = playbackService.getWiFiDevices();
            // Cleared first so that building the dialog again on this same fragment instance does
            // not append a second copy of every device.
            devices.clear();
            devices.addAll( devs.values() );
            builder.setAdapter( new WiFiDeviceAdapter( getContext(), R.layout.listview_broadcast_dialog, devices ), itemClickListener );
        }

        builder.setNegativeButton( R.string.broadcast_dialog_cancel, cancelListener );

        return builder.create();
    }

    class WiFiDeviceAdapter extends ArrayAdapter<WiFiDev>
    {
        WiFiDeviceAdapter( Context context, int resource, List<WiFiDev> items )
        {
            super( context, resource, items );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // A row is inflated only when there is no recycled view to reuse; otherwise the
            // recycled row is filled again below.
            if ( convertView == null )
                convertView = LayoutInflater.from( getContext() ).inflate( R.layout.listview_broadcast_dialog, null );

            // Set up the device item view elements.
            WiFiDev item = getItem( position );
            // A null item leaves the row as inflated or recycled, without an icon or name.
            if ( item != null )
            {
                ImageView icon = (ImageView) convertView.findViewById( R.id.device_icon );
                TextView name = (TextView) convertView.findViewById( R.id.device_name );

                icon.setImageResource( R.drawable.ic_speaker );
                name.setText( item.getFriendlyName() );
            }

            return convertView;
        }
    }
}
