/*
 * Shows a compact player bar with the current track's art, title and artist, a play/pause toggle,
 * a seek bar, and a strip for cast or WiFi broadcast devices. The playback service and play queue
 * are fetched from the application object when the view is built, and every listener and callback
 * uses those same two references. While resumed, the fragment is registered with the service for
 * play-state, cast-device and WiFi-device events, and those events drive updateNowPlayingInfo,
 * updateDeviceStatus and the progress loop. Progress is polled by a Runnable that reposts itself
 * on a Handler, and progressUpdating ensures only one such chain is scheduled at a time.
 */
package com.fennolor.apps.musicplay.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.apps.musicplay.activities.NowPlayingActivity;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MediaQueries;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev;
import com.google.android.gms.cast.CastDevice;

import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Fragment housing the mini player, which shows the Now Playing metadata
 * and the status of available or connected devices
 */
public class MiniPlayerFragment extends Fragment
        implements AudioPlaybackService.PlayStateListener, AudioPlaybackService.CastDevicesListener, AudioPlaybackService.WiFiDevicesListener {

    /////////////////
    // Static Fields
    /////////////////

    private static final String LOG_TAG = MiniPlayerFragment.class.getSimpleName();
    public static final String TAG = LOG_TAG;

    private Common common;

    private RelativeLayout miniPlayerLayout;
    private ImageView albumArtThumb;

    private TextView trackDescText;
    private SeekBar seekBar;
    private ToggleButton playPauseButton;
    
    private LinearLayout deviceStatusLayout;
    private ImageView gcastIcon;
    private ImageView broadcastIcon;
    private TextView deviceStatusText;
    
    private AudioPlaybackService playbackService;
    private PlayQueue playQueue;

    /**
     * True while a progressRunnable chain is scheduled. Every start checks it first, so repeated
     * play events cannot start parallel chains that would each repost on every interval.
     */
    private boolean progressUpdating = false;
    /**
     * Bound to the looper of the thread that constructs the fragment. progressRunnable is posted
     * and removed only through this handler, so removeCallbacks here ends the whole chain.
     */
    private Handler handler = new Handler();

    final String fragmentTag = "MiniPlayerFragment";

    //Updated every 500ms
    private final int UPDATE_INTERVAL_MS = 500;

    /**
     * Maps the service position onto the seek bar's 0..UPDATE_INTERVAL_MS scale and reposts itself
     * after UPDATE_INTERVAL_MS. For example, position 60000 with duration 240000 gives
     * 60000*500/240000 = 125, a quarter of the bar. The duration check avoids dividing by zero
     * before a length is known. The chain ends when callbacks are removed, when playbackService is
     * null at run time, or when the body throws, since the catch does not repost.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if(playbackService != null) {
                    long currentSeekPosition = playbackService.getPosition();
                    if(playbackService.getDuration() > 0)
                        seekBar.setProgress((int)(currentSeekPosition * UPDATE_INTERVAL_MS / playbackService.getDuration()));
                    handler.postDelayed(progressRunnable, UPDATE_INTERVAL_MS);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    //////////
    // Listeners
    //////////

    private View.OnClickListener openNowPlayingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an Activity.
            Intent nowPlayingIntent = new Intent(common, NowPlayingActivity.class);
            nowPlayingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            common.startActivity(nowPlayingIntent);
        }
    };

    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Chooses the action from the service's actual playing state rather than the button's
            // checked state, then forces the button to match. Progress polling is not started
            // here; it starts from updatePlayPauseState or onPlayStateChanged.
            if (playbackService.isPlaying()) {
                playbackService.pausePlayback();
                playPauseButton.setChecked(false);
            } else {
                playbackService.play();
                playPauseButton.setChecked(true);
            }
        }
    };


    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags move playback. The polling loop's setProgress calls arrive with
            // fromUser false and are ignored. Progress is scaled back to milliseconds: progress
            // 250 on a 180000 ms track gives 180000*250/500 = 90000.
            if (fromUser) {
                if (playbackService != null)
                    playbackService.setPosition(playbackService.getDuration() * progress / UPDATE_INTERVAL_MS);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Position tracking is switched off for the length of the drag and switched back on in
            // onStopTrackingTouch, so these two calls must stay paired.
            if (playbackService != null) {
                playbackService.setPositionTracking(false);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (playbackService != null) {
                // On release, the final progress is converted with the same scaling as
                // onProgressChanged and applied with seekTo before tracking is re-enabled.
                playbackService.seekTo(playbackService.getDuration() * seekBar.getProgress() / UPDATE_INTERVAL_MS);
                playbackService.setPositionTracking(true);
            }
        }
    };


    //////
    // Lifecycle Callbacks
    //////
    public MiniPlayerFragment() {
        // Required empty public constructor
    }

    public static MiniPlayerFragment newInstance(){
        Logger.i(LOG_TAG, "newInstance>");
        return new MiniPlayerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i(LOG_TAG, "onCreateView>");

        // The service and queue are read only once, here. If the service is null at this point,
        // onResume registers no listeners and the refresh methods do nothing until the view is
        // recreated.
        common = (Common) getActivity().getApplicationContext();
        playbackService = common.getPlaybackService();
        playQueue = common.getPlayQueue();

        View rootView = inflater.inflate(R.layout.fragment_miniplayer, container, false);

        miniPlayerLayout = (RelativeLayout) rootView.findViewById(R.id.miniplayer_layout);
        albumArtThumb = (ImageView) rootView.findViewById(R.id.miniplayer_album_art_thumb);
        trackDescText = (TextView) rootView.findViewById(R.id.miniplayer_track_desc);
        seekBar = (SeekBar) rootView.findViewById(R.id.miniplayer_seekbar);
        playPauseButton = (ToggleButton) rootView.findViewById(R.id.miniplayer_playpause_thumb);

        deviceStatusLayout = (LinearLayout) rootView.findViewById(R.id.miniplayer_device_status_layout);
        gcastIcon = (ImageView) rootView.findViewById(R.id.miniplayer_gcast_icon);
        broadcastIcon = (ImageView) rootView.findViewById(R.id.miniplayer_broadcast_icon);
        deviceStatusText = (TextView) rootView.findViewById(R.id.miniplayer_device_status);

        // Set up the mini player controller bar
        miniPlayerLayout.setOnClickListener(openNowPlayingListener);
        playPauseButton.setOnClickListener(playPauseListener);
        // The bar's range is 0..UPDATE_INTERVAL_MS, so 500 serves both as the polling period and
        // as the progress resolution. Every position conversion in this class multiplies or
        // divides by it.
        seekBar.setMax(UPDATE_INTERVAL_MS);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.i(LOG_TAG, "onAttach>");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners exist only between onResume and onPause, so service events cannot reach the
        // views while the fragment is in the background. The updateNowPlayingInfo call then
        // catches up on anything missed while paused.
        if (playbackService!= null) {
            playbackService.registerPlayStateListener(this);
            playbackService.registerGCastDeviceListener(this);
            playbackService.registerWiFiDeviceListener(this);
        }
        updateNowPlayingInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(LOG_TAG, "onPause>");
        // The progress loop is not stopped here. Because callbacks are unregistered, the pause and
        // stop events that would cancel it no longer arrive, so only onDetach ends it while the
        // fragment is paused.
        if (playbackService!= null) {
            playbackService.unregisterPlayStateListener(this);
            playbackService.unregisterGCastDeviceListener(this);
            playbackService.unregisterWiFiDeviceListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.i(LOG_TAG, "onDetach>");
        if(albumArtThumb != null) {
            albumArtThumb.setImageDrawable(null);
        }
        // Removing the callbacks and clearing the flag together keep the two consistent, so a
        // later updatePlayPauseState can start a fresh chain.
        handler.removeCallbacks(progressRunnable);
        progressUpdating = false;
    }


    /////////////////////////
    //
    // Private Methods
    //
    /////////////////////////

    /**
     * Update player controls based on the current play state of the media
     */
    private void updatePlayPauseState (){
        // Starts polling only when the service reports playing. When it is not playing, the method
        // only unchecks the button and leaves any running chain alone.
        if (playbackService!= null) {
            if (playbackService.isPlaying()) {
                playPauseButton.setChecked(true);
                if (!progressUpdating) {
                    handler.post(progressRunnable);
                    progressUpdating = true;
                }
            } else {
                playPauseButton.setChecked(false);
            }
        }
    }

    
    private void updateDeviceStatus () {
        if (playbackService != null) {
            // Mode 1 shows the broadcast icon with the connected WiFi device's name, mode 2 shows
            // the cast icon with the cast device's name, and mode 0 shows whichever device kinds
            // have been discovered. Any other value leaves the views unchanged. Icons are disabled
            // while connected and enabled while merely available.
            switch (playbackService.getPlayMode()) {
                case 1:
                    Logger.d(LOG_TAG, "updateDeviceStatus> PLAYMODE_BROADCAST");
                    gcastIcon.setVisibility(View.GONE);
                    broadcastIcon.setVisibility(View.VISIBLE);
                    broadcastIcon.setEnabled(false);

                    // If the service reports no connected device, the status text keeps whatever
                    // it showed before.
                    if (playbackService.getConnectedWiFiDevice() != null) {
                        deviceStatusText.setText(playbackService.getConnectedWiFiDevice().getFriendlyName());
                    }
                        
                    deviceStatusLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    Logger.d(LOG_TAG, "updateDeviceStatus> PLAYMODE_GCAST");
                    broadcastIcon.setVisibility(View.GONE);
                    gcastIcon.setVisibility(View.VISIBLE);
                    gcastIcon.setEnabled(false);
                    
                    if (playbackService.getCastDevice() != null) {
                        deviceStatusText.setText(playbackService.getCastDevice().getFriendlyName());
                    }
                    deviceStatusLayout.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    Logger.d(LOG_TAG, "updateDeviceStatus> PLAYMODE_LOCAL");
                    ConcurrentHashMap<String, CastDevice> castDevices = playbackService.getCastDevices();
                    ConcurrentHashMap<String, WiFiDev> wifiDevices = playbackService.getWiFiDevices();
                    // isEmpty is called on both maps directly, so the service must return non-null
                    // maps here. When neither kind of device is present, the whole strip is hidden
                    // rather than showing empty icons.
                    if (castDevices.isEmpty() && wifiDevices.isEmpty()) {
                        deviceStatusLayout.setVisibility(View.GONE);
                    } else {
                        if (!castDevices.isEmpty()) {
                            gcastIcon.setVisibility(View.VISIBLE);
                            gcastIcon.setEnabled(true);
                        } else {
                            gcastIcon.setVisibility(View.GONE);
                        }
                        
                        if (!wifiDevices.isEmpty()) {
                            broadcastIcon.setVisibility(View.VISIBLE);
                            broadcastIcon.setEnabled(true);
                        } else {
                            broadcastIcon.setVisibility(View.GONE);
                        }
                        
                        deviceStatusText.setText(getString(R.string.miniplayer_device_status_available));
                        deviceStatusLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /////////////////////////////
    //
    // notification callbacks
    //
    ////////////////////////

    @Override
    public void onPlayStateChanged(int playState) {
        // Play-state values other than these three are ignored. Playing starts the polling chain
        // only if none is scheduled, while paused and stopped both cancel the chain and clear the
        // flag.
        switch (playState) {
            // playing
            case 1:
                if (!progressUpdating) {
                    handler.post(progressRunnable);
                    progressUpdating = true;
                }
                playPauseButton.setChecked(true);
                break;
            // paused
            case 2:
                handler.removeCallbacks(progressRunnable);
                progressUpdating = false;
                playPauseButton.setChecked(false);
                break;
            // stopped
            case 3:
                handler.removeCallbacks(progressRunnable);
                progressUpdating = false;

                // After a stop, the button and bar are reset only when looping is off and the
                // queue's next index is 0. Otherwise the controls are left as they are, and
                // onCompletion keeps the button checked.
                if (playbackService!= null && playQueue!= null){
                    if (!playQueue.isLoopEnabled() && (playQueue.getNextIndex() == 0)) {
                        playPauseButton.setChecked(false);
                        seekBar.setProgress(0);
                    }
                }

                break;
        }
    }

    @Override
    public void onPlayModeChanged(int mode) {
        updateNowPlayingInfo();
    }

    @Override
    public void onCastDevicesChanged(ConcurrentHashMap<String, CastDevice> castDevices) {
        updateDeviceStatus();
    }

    @Override
    public void onWiFiDevicesChanged(ConcurrentHashMap<String, WiFiDev> wiFiDevices) {
        updateDeviceStatus();
    }

    @Override
    public void onCompletion() {
        if (playbackService!= null && playQueue!= null) {
            // Counterpart of the stopped case: the button stays checked when looping is on or the
            // next index is non-zero.
            if (playQueue.isLoopEnabled() || (playQueue.getNextIndex() != 0)) {
                playPauseButton.setChecked(true);
            }
        }
    }

    @Override
    public void onTrackChanged() {
        updateNowPlayingInfo();
    }
    @Override
    public void onVolumeChanged() {
        // Do nothing.
    }
    @Override
    public void onStopRequested() {
        // Unlike the stopped state, a stop request resets the controls regardless of loop setting
        // or queue position, provided the service exists.
        handler.removeCallbacks(progressRunnable);
        progressUpdating = false;

        if (playbackService!= null){
            playPauseButton.setChecked(false);
            seekBar.setProgress(0);
        }
    }

    @Override
    public void onBuffering() {

    }

    @Override
    public void onError(int error) {
        
    }

    @Override
    public void onRepeatChanged(boolean repeat) {
        
    }

    @Override
    public void onShuffleChanged(boolean shuffle) {
        
    }



    /**
     * Refreshes art, text and seek position for the current track. It then resyncs the play button
     * and the device strip whenever the service exists, even if there is no current track or the
     * song is not in the queue.
     */
    public void updateNowPlayingInfo(){

        if (playbackService != null) {
            // -1 means no current track
            if (playbackService.getTrackId() != -1L) {

                long currentId = playbackService.getTrackId();
                // A null result leaves the art, text and seek bar with their previous content.
                // Only the marquee flag and the play and device syncs below still run.
                MusicData.Song currentSong = playQueue.findSongById(currentId);

                String artistName = null ;
                String trackTitle = null;

                if (currentSong != null) {

                    //Load album art
                    String currentAlbumArtPath = MediaQueries.getAlbumArtPath(common, currentSong.getAlbumId());
                    MiscUtils.loadAlbumArtInto(
                            albumArtThumb,
                            currentAlbumArtPath,
                            currentSong.getId(),
                            false);

                    //Get track details
                    trackTitle = currentSong.getTitle();
                    artistName = currentSong.getArtist();

                    if (trackTitle == null) {
                        trackTitle = getString(R.string.default_track_title);
                    } else {
                        trackTitle = MiscUtils.getTrackTitleOrDefault(trackTitle);
                    }

                    
                    // The artist part gets the separator plus two spaces as a prefix, and the
                    // concat below adds two more spaces after the title, giving "Title
                    // <separator>  Artist".
                    String separator = getString(R.string.center_dot);
                    if (artistName == null) {
                        artistName = separator + "  " + getString(R.string.default_artist_name);
                    } else {
                        artistName = separator + "  " + MiscUtils.getArtistOrDefault(artistName);
                    }
                    
                    int trackTitleTextSize = getResources().getDimensionPixelSize(R.dimen.miniplayer_track_title_size);
                    int artistNameTextSize = getResources().getDimensionPixelSize(R.dimen.miniplayer_artist_name_size);

                    // Build spannable for track title
                    SpannableStringBuilder ssbTrackTitle = new SpannableStringBuilder(trackTitle);
                    // Each part gets a size span, a light typeface span and a color span over its
                    // full length, so the title and artist keep different sizes and colors in one
                    // TextView.
                    ssbTrackTitle.setSpan(new AbsoluteSizeSpan(trackTitleTextSize), 0, trackTitle.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    ssbTrackTitle.setSpan(new TypefaceSpan("sans-serif-light"), 0, trackTitle.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    ssbTrackTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.miniplayer_track_title_color)),
                            0, trackTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    // Build spannable for artist name
                    SpannableStringBuilder ssbArtistName = new SpannableStringBuilder(artistName);
                    ssbArtistName.setSpan(new AbsoluteSizeSpan(artistNameTextSize), 0, artistName.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    ssbArtistName.setSpan(new TypefaceSpan("sans-serif-light"), 0, artistName.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    ssbArtistName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.miniplayer_artist_name_color)),
                            0, artistName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    // Concatenate both spannables and assign to the mini player track description
                    CharSequence ssbTrackDesc = TextUtils.concat(ssbTrackTitle, "  ", ssbArtistName);

                    trackDescText.setText(ssbTrackDesc);

                    // Uses the same scaling as progressRunnable, so the bar is correct straight
                    // after a track change or resume even when polling is not running.
                    if(playbackService != null) {
                        long currentSeekPosition = playbackService.getPosition();
                        if(playbackService.getDuration() > 0)
                            seekBar.setProgress((int)(currentSeekPosition * UPDATE_INTERVAL_MS / playbackService.getDuration()));
                    }

                }

                // TextView needs the selected state before it scrolls a marquee-ellipsized line.
                // It is set even when the song lookup failed.
                trackDescText.setSelected(true);

            }

            // Sync play/pause button and device status
            updatePlayPauseState();
            updateDeviceStatus();
        }
    }



}
