/*
 * Drives the full-screen player by reading state from the app's shared AudioPlaybackService and
 * PlayQueue and showing it in a two-page pager with transport controls. Taps, seek-bar drags and
 * volume keys go back to the service. While the activity is resumed, the service calls back
 * through PlayStateListener and WiFiDevicesListener; those callbacks and onResume refresh the
 * toolbar, seek bar, time labels and both pages. A main-thread Handler ticks the seek bar every
 * 500 ms during playback and hides the volume bar 3 s after it was last shown or released. Both
 * bars share a 0..500 scale that is mapped linearly onto the service's duration and volume.
 */
package com.fennolor.apps.musicplay.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.apps.musicplay.fragments.BroadcastDeviceListDialogFragment;
import com.fennolor.apps.musicplay.fragments.ConnectedDeviceDialogFragment;
import com.fennolor.apps.musicplay.fragments.NowPlayingFragment;
import com.fennolor.apps.musicplay.fragments.UpNextFragment;
import com.fennolor.apps.musicplay.fragments.WaitingDialogFragment;
import com.fennolor.apps.musicplay.services.AudioPlaybackService;
import com.fennolor.apps.musicplay.services.MusicData;
import com.fennolor.apps.musicplay.services.PlayQueue;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MediaQueries;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.musicplay.utils.ScalePageTransformer;
import com.fennolor.apps.musicplay.widgets.VerticalSeekBar;
import com.fennolor.apps.xfiplayer.R;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Listeners are registered only between onResume and onPause, so every callback runs after
 * onCreate has bound the views.
 */
public class NowPlayingActivity extends AppCompatActivity implements AudioPlaybackService.PlayStateListener, AudioPlaybackService.WiFiDevicesListener {

    final String logTag = NowPlayingActivity.class.getSimpleName();
    final String activityName = "NowPlayingActivity";
    /**
     * Application object cast to Common; it supplies the shared service and queue and is the
     * context for the volume-bar animations.
     */
    private Common app;
    private AudioPlaybackService playbackService;
    /**
     * Queue shared through Common; its checks decide whether prev/next are enabled and whether the
     * button stays playing after completion.
     */
    private PlayQueue playlist;
    private NowPlayingPagerAdapter pagerAdapter;
    /**
     * Filled from a string array in onCreate; its size is the adapter's page count, and entry i is
     * page i's title.
     */
    private ArrayList<String> pageTitles = new ArrayList<>();
    /**
     * Page dots in page order; onPageSelected selects only the dot matching the shown page.
     */
    private ArrayList<ImageView> pageIndicators = new ArrayList<>();
    private ImageView page1Indicator, page2Indicator,
            albumArt, playQueueButton, prevButton, nextButton, volumeButton;
    private TextView timestampText, timeLeftText;
    private ToggleButton playPauseButton;
    private LinearLayout volumeBarLayout;
    private VerticalSeekBar volumeBar;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private MenuItem broadcastMenuItem;
    private SeekBar progressBar;
    /**
     * Volume chosen by the current drag, in the service's units; it is sent to the service only
     * when the finger lifts.
     */
    private int volumeLevel;
    /**
     * Non-null only while a buffering dialog is shown; every dismissal resets it to null so that
     * the next onBuffering can show a new dialog.
     */
    private WaitingDialogFragment waitingDialog;
    /**
     * Shared scale for both seek bars: 0..500 maps linearly to 0..duration for the track bar and
     * to 0..max volume for the volume bar.
     */
    private final int maxProgress = 500;
    /**
     * Created together with the activity on the main thread, so the runnables posted to it run
     * there and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * True while progressUpdater is scheduled; checked before every post so that two loops never
     * run at once, which would double the tick rate.
     */
    private boolean progressRunning = false;
    /**
     * Self-rescheduling tick: each run moves the bar, re-posts itself 500 ms later and updates the
     * labels, until removeCallbacks stops it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try
            {
                updateProgressBar();
                handler.postDelayed(progressUpdater, 500);
                updateTimeLabels();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    /**
     * Posted 3000 ms after the bar is shown or released; it slides the bar away only if it is
     * still visible, so a run after a manual hide does nothing.
     */
    private Runnable hideVolumeBarTask = new Runnable() {
        @Override
        public void run() {
            try
            {
                if (volumeBarLayout.getVisibility() == View.VISIBLE)
                {
                    MiscUtils.startViewAnimation(app, volumeBarLayout, R.anim.volumebar_slide_down);
                    volumeBarLayout.setVisibility(View.GONE);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    /**
     * The play-queue button flips between page 0 (the up-next list) and page 1 (the now-playing
     * page).
     */
    private View.OnClickListener pageToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (viewPager.getCurrentItem() == 0)
                viewPager.setCurrentItem(1, true);
            else
                viewPager.setCurrentItem(0, true);
        }
    };
    /**
     * Asks the service, not the button, whether it is playing, so a button out of step with
     * playback still yields the right action.
     */
    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (playbackService.isPlaying())
                pause();
            else
                play();
        }
    };
    private View.OnClickListener prevListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Skips only when the queue allows it, and checks the button at once instead of
            // waiting for the play-state callback.
            if (playlist != null && playlist.isPausable())
            {
                playbackService.skipToPreviousTrack();
                playPauseButton.setChecked(true);
            }
        }
    };
    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same pattern as prev, but gated by isSeekable.
            if (playlist != null && playlist.isSeekable())
            {
                playbackService.skipToNextTrack();
                playPauseButton.setChecked(true);
            }
        }
    };
    private View.OnClickListener volumeBarToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (volumeBarLayout.getVisibility() == View.GONE)
                setVolumeBarVisible(true);
            else
                setVolumeBarVisible(false);
        }
    };
    private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser)
            {
                // Maps bar to time: for a 240000 ms track, progress 125 gives 240000 * 125 / 500 =
                // 60000 ms. It runs on every drag step, so the labels follow the finger.
                playbackService.setPosition((playbackService.getDuration() * progress) / maxProgress);
                updateTimeLabels();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Paired with setPositionTracking(true) on release, so ticking resumes once the drag
            // ends.
            playbackService.setPositionTracking(false);
            timestampText.setPressed(true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Recomputes the final position from the released thumb with the same mapping; seekTo
            // commits it before position tracking resumes.
            long seek = (playbackService.getDuration() * seekBar.getProgress()) / maxProgress;
            playbackService.seekTo(seek);
            playbackService.setPositionTracking(true);
            timestampText.setPressed(false);
        }
    };
    private SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Example: max volume 15 and progress 250 give 15 * 250 / 500 = 7 after integer
            // division.
            volumeLevel = (playbackService.getMaxVolume() * progress) / maxProgress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels the pending hide so the bar stays up while the user drags.
            handler.removeCallbacks(hideVolumeBarTask);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Applies the last value picked, then restarts the 3 s hide timer.
            playbackService.setVolume((float) volumeLevel);
            handler.postDelayed(hideVolumeBarTask, 3000);
        }
    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Position is below getCount, which is pageTitles' size, so the lookup stays in range.
            setTitle(pageTitles.get(position));
            for (int i = 0; i < pageIndicators.size(); i++) {
                if (i == position)
                    pageIndicators.get(i).setSelected(true);
                else
                    pageIndicators.get(i).setSelected(false);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onWiFiDevicesChanged(ConcurrentHashMap<String, WiFiDev> discoveredDevices) {
        Logger.log(logTag, "onDeviceListChanged> ");
        // Null until onCreateOptionsMenu has run; that method then reads the device list itself.
        if (broadcastMenuItem != null)
        {
            // The broadcast item is shown only while at least one WiFi device is known.
            if (discoveredDevices.isEmpty())
                broadcastMenuItem.setVisible(false);
            else
                broadcastMenuItem.setVisible(true);
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {

        switch (playState)
        {
            case 1:
                // State 1 starts the ticker unless it is already running, shows the button as
                // playing, starts the up-next animation and closes any buffering dialog.
                if (!progressRunning)
                {
                    handler.post(progressUpdater);
                    progressRunning = true;
                }
                playPauseButton.setChecked(true);

                // instantiateItem yields page 0's fragment even before the pager has laid it out;
                // the instanceof test also rejects null.
                Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 0);
                if (fragment != null && fragment instanceof UpNextFragment)
                    ((UpNextFragment) fragment).startPlayingAnimation();

                if (waitingDialog != null)
                {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }
                break;

            case 2:
                // State 2 stops the ticker and animation and shows the button as paused; the bar
                // keeps its last position.
                handler.removeCallbacks(progressUpdater);
                progressRunning = false;
                playPauseButton.setChecked(false);

                fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 0);
                if (fragment != null && fragment instanceof UpNextFragment)
                    ((UpNextFragment) fragment).stopPlayingAnimation();

                if (waitingDialog != null)
                {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }
                break;

            case 3:
                // State 3 is like state 2, but the bar and labels are refreshed once more because
                // the stopped ticker will no longer do it.
                handler.removeCallbacks(progressUpdater);
                progressRunning = false;
                playPauseButton.setChecked(false);
                updateProgressBar();
                updateTimeLabels();

                fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 0);
                if (fragment != null && fragment instanceof UpNextFragment)
                    ((UpNextFragment) fragment).stopPlayingAnimation();

                if (waitingDialog != null)
                {
                    waitingDialog.dismiss();
                    waitingDialog = null;
                }
                break;

            // Any other state value is ignored.
            default:
                break;
        }
    }

    @Override
    public void onPlayModeChanged(int playMode) {
        Logger.log(logTag, "onPlayModeChanged> "+playMode);
        // Mode 0 also closes a pending buffering dialog.
        if (playMode == 0)
        {
            if (waitingDialog != null)
            {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
        }

        // The icon is switched only while the item is visible, with mode 1 showing the connected
        // icon; onCreateOptionsMenu sets it again whenever the menu is rebuilt.
        if (broadcastMenuItem != null && broadcastMenuItem.isVisible())
        {
            if (playMode == 1)
                broadcastMenuItem.setIcon(R.drawable.ic_music_cast_connected);
            else
                broadcastMenuItem.setIcon(R.drawable.ic_music_cast_disconnected);
        }

        // After a mode switch, track info and play state are read again from the service.
        refreshTrackInfo();
        updatePlayPauseState();
    }

    @Override
    public void onRepeatChanged(boolean repeatOn) {
        // Reset all UI fragments/state if necessary.
        Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 1);
        // Only page 1 is refreshed here; shuffle changes also reload page 0.
        if (fragment != null && fragment instanceof NowPlayingFragment)
            ((NowPlayingFragment) fragment).updateTrackInfo();
    }

    @Override
    public void onError(int errorType) {
        // An error only closes the buffering dialog here.
        if (waitingDialog != null)
        {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    @Override
    public void onShuffleChanged(boolean shuffleOn) {
        // Reset all UI fragments/state if necessary.
        Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 1);
        if (fragment != null && fragment instanceof NowPlayingFragment)
            ((NowPlayingFragment) fragment).updateTrackInfo();

        // Page 0 reloads its whole queue here, whereas refreshTrackInfo only refreshes its current
        // row.
        fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 0);
        if (fragment != null && fragment instanceof UpNextFragment)
            ((UpNextFragment) fragment).reloadQueue();
    }

    @Override
    public void onBuffering() {
        // Only show dialog if not already shown.
        if (waitingDialog == null)
        {
            waitingDialog = new WaitingDialogFragment();
            waitingDialog.show(getSupportFragmentManager(), "WaitingDialogFragment");
        }
    }

    /**
     * Reads the current track by the service's id, loads its art and labels, enables prev/next
     * from the queue and then refreshes both pages. It is called from onResume, onTrackChanged and
     * onPlayModeChanged.
     */
    private void refreshTrackInfo() {
        long currentTrackId = playbackService.getTrackId();
        MusicData.Song currentTrackItem = playlist.findSongById(currentTrackId);
        String timeLabel;

        // When no song matches the id, the art and labels are skipped, but the buttons and pages
        // are still updated.
        if (currentTrackItem != null)
        {
            String albumArtFile = MediaQueries.getAlbumArtPath(this, currentTrackItem.getAlbumId());
            MiscUtils.loadAlbumArtInto(albumArt, albumArtFile, currentTrackItem.getId(), true);

            long duration = currentTrackItem.getDuration();
            // Minutes in full and seconds within the minute. Example: 3725000 ms is 62 min 5 s,
            // giving "62:05".
            timeLabel = String.format(Locale.getDefault(), "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                            (TimeUnit.MILLISECONDS.toSeconds(duration) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)))
            );
            timestampText.setText(getResources().getString(R.string.default_timestamp));
            timeLeftText.setText("-"+timeLabel);
            // These two calls then fill in the live position reported by the service.
            updateTimeLabels();
            updateProgressBar();
        }
        if (playlist != null)
        {
            // Prev follows isPausable and next follows isSeekable, the same checks the click
            // listeners make.
            if (playlist.isPausable())
                prevButton.setEnabled(true);
            else
                prevButton.setEnabled(false);
            if (playlist.isSeekable())
                nextButton.setEnabled(true);
            else
                nextButton.setEnabled(false);
        }

        // Reset all UI fragments/state if necessary.
        Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 1);
        // Page 1's fragment reloads its track details.
        if (fragment != null && fragment instanceof NowPlayingFragment)
            ((NowPlayingFragment) fragment).updateTrackInfo();

        fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, 0);
        if (fragment != null && fragment instanceof UpNextFragment)
            ((UpNextFragment) fragment).refreshNowPlaying();
    }

    /**
     * Sets the button from the service and, if playing, starts the ticker unless it is already
     * running; when not playing it leaves a running ticker alone.
     */
    private void updatePlayPauseState() {
        if (playbackService.isPlaying())
        {
            playPauseButton.setChecked(true);
            if (!progressRunning)
            {
                handler.post(progressUpdater);
                progressRunning = true;
            }
        }
        else
        {
            playPauseButton.setChecked(false);
        }
    }

    private void updateTimeLabels() {
        long currentPos = playbackService.getPosition();
        // Remaining time is clamped at 0, so a position past the reported duration never shows a
        // negative value.
        long duration = playbackService.getDuration() - currentPos;
        duration = duration >= 0 ? duration : 0;
        timestampText.setText(MiscUtils.formatTime(currentPos));
        timeLeftText.setText("-" + MiscUtils.formatTime(duration));
    }

    /**
     * Showing refreshes the level and restarts the 3 s hide timer even when the bar is already
     * visible, so repeated key presses keep it up; the slide-in runs only when the bar was hidden.
     */
    public void setVolumeBarVisible(boolean setVisible) {
        if (setVisible)
        {
            updateVolumeBar();
            handler.removeCallbacks(hideVolumeBarTask);
            handler.postDelayed(hideVolumeBarTask, 3000);  // Timeout
            if (volumeBarLayout.getVisibility() == View.GONE)
            {
                volumeBarLayout.setVisibility(View.VISIBLE);
                MiscUtils.startViewAnimation(app, volumeBarLayout, R.anim.volumebar_slide_up);
            }
        }
        else
        {
            // Hiding also cancels the pending timer.
            if (volumeBarLayout.getVisibility() == View.VISIBLE)
            {
                MiscUtils.startViewAnimation(app, volumeBarLayout, R.anim.volumebar_slide_down);
                volumeBarLayout.setVisibility(View.GONE);
                handler.removeCallbacks(hideVolumeBarTask);
            }
        }
    }

    @Override
    public void onCompletion()
    {
        // If music is set to repeat.
        if (playlist != null && (playlist.isLoopEnabled() || playlist.getNextIndex() != 0))
            playPauseButton.setChecked(true);
    }

    @Override
    public void onTrackChanged()
    {
        refreshTrackInfo();
    }

    @Override
    public void onVolumeChanged()
    {
        updateVolumeBar();
    }

    @Override
    public void onStopRequested()
    {
        // Stops the ticker, resets the bar to the start and reads the labels from the service
        // again.
        handler.removeCallbacks(progressUpdater);
        progressRunning = false;
        playPauseButton.setChecked(false);
        progressBar.setProgress(0);
        updateTimeLabels();
    }

    private void play() {
        // The button is set immediately rather than waiting for onPlayStateChanged; pause below
        // does the same.
        playbackService.play();
        playPauseButton.setChecked(true);
    }

    private void pause() {
        playbackService.pausePlayback();
        playPauseButton.setChecked(false);
    }

    private void updateVolumeBar() {
        if (volumeBar != null)
            volumeBar.setProgress((playbackService.getVolume() * maxProgress) / playbackService.getMaxVolume());
    }

    private void updateProgressBar() {
        long currentPos;

        if (progressBar != null)
        {
            // Skipped when the duration is 0 or less, which avoids a division by zero; for
            // example, position 60000 of 240000 ms gives 125.
            if (playbackService.getDuration() > 0)
            {
                currentPos = playbackService.getPosition();
                progressBar.setProgress((int) ((currentPos * maxProgress) / playbackService.getDuration()));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] pageStrings;

        setContentView(R.layout.activity_now_playing);
        toolbar = findViewById(R.id.nowplaying_toolbar);
        setSupportActionBar(toolbar);

        // Set up toolbar.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_music_minimize_black_normal);
        }

        // The service and queue are fetched once here and kept for the activity's lifetime.
        app = (Common) getApplicationContext();
        playbackService = app.getPlaybackService();
        playlist = app.getPlayQueue();

        pageStrings = getResources().getStringArray(R.array.now_playing_pages);
        // Each title becomes one page, so the array's length sets the page count.
        for (String s : pageStrings)
        {
            pageTitles.add(s);
        }

        viewPager = findViewById(R.id.viewPager);

        // Set the transition property.
        viewPager.setPageTransformer(true, new ScalePageTransformer());
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Setup page indicators for current fragment page.
        page1Indicator = findViewById(R.id.page1);
        pageIndicators.add(page1Indicator);
        page2Indicator = findViewById(R.id.page2);
        pageIndicators.add(page2Indicator);

        // The adapter must be set before setCurrentItem so the pager has pages to select.
        pagerAdapter = new NowPlayingPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Opens on page 1, the now-playing page, and selects its dot to match.
        viewPager.setCurrentItem(1);
        page2Indicator.setSelected(true);

        // UI Components
        albumArt = findViewById(R.id.nowplaying_albumart_img);
        timestampText = findViewById(R.id.nowplaying_track_timestamp_text);
        timeLeftText = findViewById(R.id.nowplaying_track_timeleft_text);

        playQueueButton = findViewById(R.id.thumb_playqueue);
        prevButton = findViewById(R.id.thumb_prev);
        playPauseButton = findViewById(R.id.thumb_playpause);
        nextButton = findViewById(R.id.thumb_next);
        volumeButton = findViewById(R.id.thumb_volume);
        progressBar = findViewById(R.id.nowplaying_seekbar);
        volumeBarLayout = findViewById(R.id.nowplaying_volumebar_layout);
        volumeBar = findViewById(R.id.volumebar);

        playQueueButton.setOnClickListener(pageToggleListener);
        prevButton.setOnClickListener(prevListener);
        playPauseButton.setOnClickListener(playPauseListener);
        nextButton.setOnClickListener(nextListener);
        volumeButton.setOnClickListener(volumeBarToggleListener);
        // Both bars use the same 0..500 range that the mapping code assumes.
        progressBar.setMax(maxProgress);
        progressBar.setOnSeekBarChangeListener(progressListener);
        volumeBar.setMax(maxProgress);
        volumeBar.setOnSeekBarChangeListener(volumeListener);
        // Initial volume position, using the same scale as updateVolumeBar.
        volumeBar.setProgress((playbackService.getVolume() * maxProgress) / playbackService.getMaxVolume());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.nowplaying, menu);

        // Configure the casting feature.
        broadcastMenuItem = menu.findItem(R.id.menu_broadcast);
        // The item is visible when the service is missing or has devices; onWiFiDevicesChanged
        // toggles it later.
        if ((playbackService != null) && playbackService.getWiFiDevices().isEmpty())
            broadcastMenuItem.setVisible(false);
        else
            broadcastMenuItem.setVisible(true);

        if (playbackService != null && broadcastMenuItem.isVisible())
        {
            if (playbackService.getPlayMode() == 1)
                broadcastMenuItem.setIcon(R.drawable.ic_music_cast_connected);
            else
                broadcastMenuItem.setIcon(R.drawable.ic_music_cast_disconnected);
        }

        // Google Cast's factory wires the media-route button into its menu item.
        com.google.android.gms.cast.framework.CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the tick loop leaves no progress runnable on the handler after the views are
        // gone; clearing the art releases its drawable.
        handler.removeCallbacks(progressUpdater);
        progressRunning = false;
        if (albumArt != null)
            albumArt.setImageDrawable(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys step the service volume only within 0..max and show the bar; returning
        // true reports every key as handled, after super has already run.
        super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (playbackService.getVolume() > 0)
            {
                playbackService.volumeDown();
                setVolumeBarVisible(true);
            }
        }
        else
        {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                if (playbackService.getVolume() < playbackService.getMaxVolume())
                {
                    playbackService.volumeUp();
                    setVolumeBarVisible(true);
                }
            }
        }

        return true;  // Consume the event.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            // The toolbar's up arrow behaves like back.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_broadcast:
                // Mode 1 opens the connected-device dialog and any other mode opens the device
                // list; both then continue to super.
                if (playbackService.getPlayMode() == 1)
                {
                    ConnectedDeviceDialogFragment dialog = new ConnectedDeviceDialogFragment();
                    dialog.show(getSupportFragmentManager(), "BroadcastDeviceDialogFragment");
                }
                else  // launch broadcasting options.
                {
                    BroadcastDeviceListDialogFragment dialog = new BroadcastDeviceListDialogFragment();
                    dialog.show(getSupportFragmentManager(), "BroadcastOptionsDialogFragment");
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (playbackService != null)
        {
            // Pairs with the registration in onResume, so service callbacks arrive only while the
            // activity is resumed.
            playbackService.unregisterPlayStateListener(this);
            playbackService.unregisterWiFiDeviceListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (playbackService != null)
        {
            playbackService.registerPlayStateListener(this);
            playbackService.registerWiFiDeviceListener(this);
        }
        // Callbacks are missed while paused, so the UI is rebuilt from the service here;
        // invalidateOptionsMenu re-runs onCreateOptionsMenu for the broadcast item.
        refreshTrackInfo();
        updatePlayPauseState();
        invalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown title under a fixed key.
        outState.putString("NowPlayingActivity.CurrentPageTitle", getTitle().toString());
    }

    /**
     * NowPlayingPagerAdapter class.
     * Adapter for current "now playing" pages.
     */
    private class NowPlayingPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        /**
         * <ul>
         *      <li><code>public NowPlayingPagerAdapter(FragmentManager manager)
         * </ul>
         *
         * Constructor.
         *
         * @param manager  Fragment manager.
         */
        public NowPlayingPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * <ul>
         *      <li><code>public Fragment getItem(int position)
         * </ul>
         *
         * Retrieve fragment with position number in view pager.
         *
         * @param position  Fragment's position number.
         * @return Fragment object.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            FragmentManager fm = NowPlayingActivity.this.getSupportFragmentManager();
            // Reuses a fragment the manager already holds under the page's tag before creating
            // one; positions other than 0 and 1 return null.
            if (position == 1)
            {
                fragment = fm.findFragmentByTag(NowPlayingFragment.TAG);
                if (fragment == null)
                    fragment = NowPlayingFragment.newInstance();
            }
            else
            {
                if (position == 0)
                {
                    fragment = fm.findFragmentByTag(UpNextFragment.TAG);
                    if (fragment == null)
                        fragment = UpNextFragment.newInstance();
                }
            }
            return fragment;
        }

        /**
         * <ul>
         *      <li><code>public CharSequence getPageTitle(int position)
         * </ul>
         *
         * Returns the title of the page.
         *
         * @param position  Title's position number.
         * @return Title string.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the same list that getCount uses.
            return pageTitles.get(position);
        }

        /**
         * <ul>
         *      <li><code>public int getCount()
         * </ul>
         *
         * Returns the number pages this adapter is handling.
         *
         * @return Total number of pages.
         */
        @Override
        public int getCount() {
            return pageTitles.size();
        }

        /**
         * The activity also reaches its pages through this outside a pager update (onResume comes
         * before the pager's first layout): the page is committed at once, so that it is the one
         * the pager later finds and shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            finishUpdate(container);
            return page;
        }
    }

}
