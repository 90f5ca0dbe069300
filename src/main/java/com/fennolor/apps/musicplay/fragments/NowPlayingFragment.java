/*
 * Shows the current track's title and artist and lets the user toggle repeat and shuffle. Both
 * modes are read from the shared play queue and changed through the playback service fetched from
 * the application object. updateTrackInfo does all the display work; it runs once when the view is
 * built and is public so the host activity can call it again. The click listeners only ask the
 * service to change modes and never update the icons themselves.
 */
package com.fennolor.apps.musicplay.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.musicplay.activities.NowPlayingActivity;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;

/**
 *
 * Fragment housing the Now Playing metadata (track name, artist name) and the loop and shuffle controls
 */
public class NowPlayingFragment extends Fragment {

    /////////////////
    // Static Fields
    /////////////////

    private static final String LOG_TAG = NowPlayingFragment.class.getSimpleName();
    public static final String TAG = LOG_TAG;

    private Common app;

    private ImageView albumArtOverlay;
    private TextView trackTitleText;
    private TextView artistNameText;
    private ImageView loopIcon;
    private ImageView shuffleIcon;

    private AudioPlaybackService playbackService;
    private PlayQueue playQueue;

    final String fragmentTag = "NowPlayingActivityFragment";

    //////////
    // Listeners
    //////////

    private View.OnClickListener loopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toggle reads the current loop state from the queue rather than from the icon.
            // The icon's selected state changes only on the next updateTrackInfo call.
            if(playbackService != null && playQueue != null) {
                if (playQueue.isLoopEnabled()) {
                    playbackService.setRepeatMode(false);
                } else {
                    playbackService.setRepeatMode(true);
                }
            }
        }
    };

    private View.OnClickListener shuffleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(playbackService != null && playQueue != null) {
                if (playQueue.isShuffleEnabled()) {
                    playbackService.setShuffleMode(false);
                } else {
                    playbackService.setShuffleMode(true);
                }
            }
        }
    };

    private View.OnClickListener albumArtListener = new View.OnClickListener() {
        // Casts the host to NowPlayingActivity, so a click throws ClassCastException if the
        // fragment is hosted by any other activity.
        @Override
        public void onClick(View v) {
            ((NowPlayingActivity)getActivity()).setVolumeBarVisible(false);
        }
    };

    //////
    // Lifecycle Callbacks
    //////

    public NowPlayingFragment() {
        // Required empty public constructor
    }

    public static NowPlayingFragment newInstance(){
        Logger.i(LOG_TAG, "newInstance>");
        return new NowPlayingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The service and queue are captured once here. A null service leaves both the display and
        // the toggles inert for this view.
        app = (Common) getActivity().getApplicationContext();
        playbackService = app.getPlaybackService();
        playQueue = app.getPlayQueue();
        View rootView = inflater.inflate(R.layout.fragment_now_playing, container, false);
        albumArtOverlay = (ImageView) rootView.findViewById(R.id.nowplaying_albumart_img_overlay);
        trackTitleText = (TextView) rootView.findViewById(R.id.nowplaying_track_title_text);
        artistNameText = (TextView) rootView.findViewById(R.id.nowplaying_artist_name_text);
        loopIcon = (ImageView) rootView.findViewById(R.id.nowplaying_loop_ic);
        shuffleIcon = (ImageView) rootView.findViewById(R.id.nowplaying_shuffle_ic);

        albumArtOverlay.setOnClickListener(albumArtListener);
        loopIcon.setOnClickListener(loopListener);
        shuffleIcon.setOnClickListener(shuffleListener);

        // Fills the views immediately, since this fragment registers no listener of its own for
        // track changes.
        updateTrackInfo();
        return rootView;
    }


    /////////////////////////
    //
    // Public Methods
    //
    /////////////////////////

    /**
     *
     * Update the title, artist, and loop and shuffle icons to reflect the current track
     */
    public void updateTrackInfo(){
        if (playbackService != null) {
            long currentTrackId = playbackService.getTrackId();
            // A song missing from the queue, or a null title or artist, leaves the matching
            // TextView with its previous text rather than a default.
            MusicData.Song currentSong = playQueue.findSongById(currentTrackId);

            if (currentSong != null) {
                String title = currentSong.getTitle();
                String artist = currentSong.getArtist();

                if (title != null) {
                    //Set Title TextView
                    trackTitleText.setText(MiscUtils.getTrackTitleOrDefault(title));
                }


                if (artist != null) {  //Also check if the artist is null
                    // Set Artist Name TextView
                    artistNameText.setText(MiscUtils.getArtistOrDefault(artist));
                }
            }

            // Each icon's selected flag mirrors its mode exactly, so calling this again after a
            // toggle brings the icons back in line with the queue.
            if (playQueue != null) {
                if (playQueue.isLoopEnabled()) {
                    loopIcon.setSelected(true);
                } else {
                    loopIcon.setSelected(false);
                }

                if (playQueue.isShuffleEnabled()) {
                    shuffleIcon.setSelected(true);
                } else {
                    shuffleIcon.setSelected(false);
                }
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

}
