package com.fennolor.apps.musicplay.services;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.fennolor.apps.musicplay.server.HttpLocalServerManager;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.libs.devicemanager.ctcomm.ControlInfo;
import com.fennolor.libs.devicemanager.ctcomm.CtDevice;
import com.fennolor.libs.devicemanager.ctcomm.base.impl.CtDeviceListenerImpl;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev.PlayControlKey;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev.PlayStateType;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev.PlayViewUI;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev.PlaylistStateType;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev.RepeatMode;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev.ShuffleMode;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev.SourceType;
import com.fennolor.libs.devicemanager.wifi.ls9.base.impl.WiFiDevListenerImpl;

import java.util.Arrays;
import java.util.List;

/**
 * A media player for playing broadcast media. It is mainly a WiFi player and
 * use {@link HttpLocalServerManager} to start a local server to make the live streaming to WiFi speakers compatible.
 * Optionally {@link CtDevice} if registered, wired device is controller by this class.
 */
public class BroadcastWiFiPlayer {

    private static final String TAG = "BroadcastWiFiPlayer";

    /**
     * Callback listener for BroadcastWiFiPlayer
     */
    public interface BroadcastPlayerCallback {
        void onCompletion();

        void onVolumeChanged(int volume);

        void onPlayStateChanged(PlayStateType playState);

        void onRepeatModeChanged(RepeatMode repeatMode);

        void onShuffleModeChanged(ShuffleMode shuffleMode);

        void onLostControl();

        void onCurrentTimeChanged(int currentTime);

        void onError(int errorType);
    }

    private Context context;
    private BroadcastPlayerCallback listener;
    private WiFiDev wifiDev;
    private CtDevice ctDevice;
    private HttpLocalServerManager httpServer;

    // source to play
    private Uri sourceUri;
    // source duration
    private long sourceDuration;
    // seek position
    private long seekPosition;

    // media player state
    private PlayStateType playState = PlayStateType.UNDEFINED;

    // repeat mode
    private RepeatMode repeatMode = RepeatMode.UNDEFINED;

    // shuffle mode
    private ShuffleMode shuffleMode = ShuffleMode.UNDEFINED;

    // current tick of playback
    private int currentTime;

    // pending seek
    private boolean pendingSeek = false;

    // speaker's volume level
    private int volume = 0;

    // is the speaker a wired speaker? True: wired. False: wireless
    private boolean ctDeviceMode = false;

    // current playback will be tracked if true
    private boolean trackingPlayback = false;

    // is playback started once.
    private boolean playedOnce = false;

    // current IP address of target playback task
    private String currentIp;

    // flag if report currentTime to listener
    private boolean reportCurrentTime = false;

    // flag if current source is DIRECT_URL
    private boolean directUrlSource = true;

    // stalled tick count (check is the player stuck)
    private int stalledTicks = 0;

    // list of CtDevice controls
    private List<ControlInfo> controlInfos;

    // Handler
    private final Handler handler = new Handler();

    // is control granted?
    private boolean controlGranted = false;

    // audio config (CT cast)
    private int audioIndex = 0;
    private int audioChannels = 0;
    private int audioQueryMode = 0;
    private boolean useDecibels = false;
    private int minVolume = 0;
    /**
     * Defaults until onAudioControlInfo reports the real range. A CtDevice volume set before then
     * is clamped to 0..1 (or 0..1 dB), and getMaxVolume returns 1.
     */
    private int maxVolume = 1;
    private int volumeStep = 0;
    private float minVolumeDb = 0f;
    private float maxVolumeDb = 1f;
    private float volumeStepDb = 0f;

    /**
     * Default constructor
     */
    public BroadcastWiFiPlayer(Context context) {
        this.context = context;
    }

    private String getIpAddress(final String url) {
        Logger.info(TAG, "getIPAddressFromURL> url: " + url);
        int i = url.indexOf("//");
        String ipAddress = url.substring(i < 0 ? 0 : i + 2).split("[:/]")[0];
        Logger.info(TAG, "getIPAddressFromURL> ipAddr: " + ipAddress);
        return ipAddress;
    }

    /**
     * Retrieves WiFi device
     */
    public WiFiDev getWiFiDev() {
        return wifiDev;
    }

    /**
     * Sets the speaker volume. The command is sent after a short delay.
     */
    public void setVolume(final int volume) {
        if (wifiDev == null) {
            Logger.warn(TAG, "setPlayerVolume> device is null!");
            return;
        }

        // The raw value is kept here unclamped. setVolumeTask clamps it to the active range and,
        // in the linear modes, writes the clamped value back.
        this.volume = volume;

        // Each call cancels the pending send, so a burst of calls (such as a slider drag) sends
        // only the last value, 200 ms after the final call.
        handler.removeCallbacks(setVolumeTask);
        handler.postDelayed(setVolumeTask, 200); // delay to prevent multiple repetitive tasks
    }

    /**
     * Plays a new source, or resumes playback if it is paused.
     *
     * @param seekPosition position to seek to once playback starts, 0 for none
     */
    public void play(long seekPosition) {
        // This method also relies on setWiFiDevice having run first, because wifiDev and
        // httpServer are dereferenced directly.
        if (sourceUri == null) {
            Logger.warn(TAG, "play> source path is null!");
            return;
        }

        // Resuming sends PLAY only. The seekPosition argument is ignored, and the server and the
        // URL are left as they are.
        if (playState == PlayStateType.PAUSED) {
            Logger.info(TAG, "play> resuming playback...");

            // play
            wifiDev.setPlayControl(PlayControlKey.PLAY);
        } else {
            // check if server is still running
            if (!httpServer.isRunning()) {
                Logger.info(TAG, "play> HTTP Server is not started yet. Starting it again...");
                httpServer.startServer(context);
            }

            // New playback sends STOP now and runs startPlayTask 1 s later. Calls repeated within
            // that second replace the pending task, so only one start runs.
            Logger.info(TAG, "play> new playback...");

            // save seek position for later
            if (seekPosition != 0) {
                // This position is applied in onPlayStateUpdate when the device first reports
                // PLAYING.
                this.seekPosition = seekPosition;
                pendingSeek = true;
            } else {
                pendingSeek = false;
            }

            // stop first
            wifiDev.setPlayControl(PlayControlKey.STOP);

            // disable current playback tracking
            trackingPlayback = false;

            // reset flags
            playedOnce = false;
            // Together with trackingPlayback = false above, this keeps the STOP and any updates
            // from the old URL from reporting times, stopping on a source change or sending
            // onLostControl. Both flags come back on at the next PLAYING.
            reportCurrentTime = false;
            // This re-enables onPlayStateUpdate handling in case an earlier non-DIRECT_URL source
            // had disabled it.
            directUrlSource = true;
            stalledTicks = 0;

            // remove any pending task
            handler.removeCallbacks(startPlayTask);

            // post startPlayTask
            handler.postDelayed(startPlayTask, 1000);
        }

        // Runs on both paths. If PLAYING is not reported within 3 s, bufferingTask reports
        // BUFFERING and arms a 30 s timeout, so onError(-101) fires about 33 s after play() unless
        // PLAYING, pause, stop or seek cancels it first.
        handler.removeCallbacks(bufferingTask);
        handler.removeCallbacks(bufferingTimeoutTask);

        // start buffering task
        handler.postDelayed(bufferingTask, 3000);
    }

    /**
     * Sets media file to play
     */
    public void setSource(Uri source, long duration) {
        this.sourceUri = source;
        this.sourceDuration = duration;
    }

    /**
     * Sets listener for this class
     */
    public void setListener(BroadcastPlayerCallback listener) {
        this.listener = listener;
    }

    /**
     * Sets device
     */
    public void setWiFiDevice(WiFiDev dev) {
        if (dev == null) {
            throw new NullPointerException("Device can not be null!");
        }

        // ini httpServer
        if (httpServer == null) {
            // The server is created and started only for the first device; later calls reuse it,
            // and play() restarts it if it is no longer running.
            httpServer = new HttpLocalServerManager();
            httpServer.startServer(context);
        }

        // register, leaving a previous device
        if (wifiDev != null) wifiDev.unRegisterListener(wifiListener);
        wifiDev = dev;
        wifiDev.registerListener(wifiListener);

        // check if ctDevice is enabled
        if (ctDeviceMode) {
            // register CtDevice
            ctDevice = CtDevice.create(wifiDev, context);
            // connect() starts a chain: onConnectStatus, then setControlRequest, then
            // onControlRequest, then queryAudioControlInfo, then onAudioControlInfo, then
            // queryAudioLevel. Only after that are the CtDevice volume ranges known.
            ctDevice.registerListener(ctDeviceListener);
            ctDevice.connect();
        }
    }

    /**
     * Sets repeat mode
     */
    public void setRepeat(boolean repeat) {
        // The cached mode changes before the device confirms it, and onPlayViewUIUpdate later
        // overwrites it with what the device reports. Turning repeat on acts only from OFF;
        // UNDEFINED or any other non-OFF mode is left as is and nothing is sent.
        if (repeat) {
            if (repeatMode == RepeatMode.OFF) {
                repeatMode = RepeatMode.ALL;
                wifiDev.setRepeatMode(repeatMode);
            }
        } else {
            if (repeatMode != RepeatMode.OFF) {
                repeatMode = RepeatMode.OFF;
                wifiDev.setRepeatMode(repeatMode);
            }
        }
    }

    /**
     * Sets shuffle mode
     */
    public void setShuffle(boolean shuffle) {
        // A command is sent only when the cached mode differs, so starting from UNDEFINED either
        // request is sent once.
        if (shuffle) {
            if (shuffleMode != ShuffleMode.ON) {
                shuffleMode = ShuffleMode.ON;
                wifiDev.setShuffleMode(shuffleMode);
            }
        } else {
            if (shuffleMode != ShuffleMode.OFF) {
                shuffleMode = ShuffleMode.OFF;
                wifiDev.setShuffleMode(shuffleMode);
            }
        }
    }

    /**
     * Retrieves current PlayStateType
     */
    public PlayStateType getPlayState() {
        return playState;
    }

    /**
     * Retrieves the volume step size
     */
    public int getVolumeStep() {
        // Returns a step size: a fixed 10 in WiFi mode, otherwise the CtDevice step. dB steps are
        // truncated toward zero, so 1.5 dB gives 1.
        if (!ctDeviceMode) {
            return 10;
        }

        return useDecibels ? (int) volumeStepDb : volumeStep;
    }

    /**
     * Retrieves max volume
     */
    public int getMaxVolume() {
        // 100 matches the clamp in setVolumeTask. In CtDevice dB mode the maximum is truncated
        // toward zero, so 6.5 gives 6.
        if (!ctDeviceMode) {
            return 100;
        }

        return useDecibels ? (int) maxVolumeDb : maxVolume;
    }

    /**
     * Pauses current playback. Call {@link #play(long)} to resume it.
     */
    public void pause() {
        // Only PLAYING sends PAUSE. The buffering tasks are cancelled in every case, so no
        // BUFFERING report or -101 error follows a pause.
        if (playState == PlayStateType.PLAYING) {
            wifiDev.setPlayControl(PlayControlKey.PAUSE);
        } else if (playState == PlayStateType.PAUSED) {
            Logger.info(TAG, "pause> Already paused. Do nothing.");
        } else {
            Logger.warn(TAG, "pause> Unhandled state. Do nothing.");
        }

        handler.removeCallbacks(bufferingTask);
        handler.removeCallbacks(bufferingTimeoutTask);
    }

    /**
     * Stops current playback
     */
    public void stop() {
        // Any active or transitional state sends STOP and counts as stopped at once, so a play()
        // right after it (next, previous or another song while paused) starts the new source
        // instead of resuming the old one. UNDEFINED, as before the first report or after a play
        // failure, sends nothing.
        if (playState == PlayStateType.PLAYING || playState == PlayStateType.PAUSED || playState == PlayStateType.CONNECTING
                || playState == PlayStateType.RECEIVING || playState == PlayStateType.BUFFERING) {
            wifiDev.setPlayControl(PlayControlKey.STOP);
            playState = PlayStateType.STOPPED;
        } else if (playState == PlayStateType.STOPPED) {
            Logger.info(TAG, "stop> Already stopped. Do nothing.");
        } else {
            Logger.warn(TAG, "stop> Unhandled state. Do nothing.");
        }

        handler.removeCallbacks(bufferingTask);
        handler.removeCallbacks(bufferingTimeoutTask);
    }

    /**
     * Destroys WiFi device and other related resources
     */
    public void release() {
        Logger.info(TAG, "destroyPlayer> ");

        // release handler
        handler.removeCallbacks(bufferingTask);
        handler.removeCallbacks(bufferingTimeoutTask);
        handler.removeCallbacks(startPlayTask);
        handler.removeCallbacks(setVolumeTask);

        // destroy CtDevice
        if (ctDevice != null) {
            ctDevice.unRegisterListener(ctDeviceListener);
            ctDevice.disconnect();
            ctDevice = null;
        }

        // destroy WiFiDev
        if (wifiDev != null) {
            wifiDev.unRegisterListener(wifiListener);
            wifiDev = null;

            // Resetting the cached modes to UNDEFINED makes the next device's first view update
            // report repeat and shuffle as changes.
            playState = PlayStateType.UNDEFINED;
            repeatMode = RepeatMode.UNDEFINED;
            shuffleMode = ShuffleMode.UNDEFINED;
            trackingPlayback = false;
        }

        // destroy http server
        if (httpServer != null) httpServer.stopServer();
        // A later setWiFiDevice creates and starts a new server.
        httpServer = null;
    }

    /**
     * Seeks media player to specified time position in milliseconds
     */
    public void seek(long msec) {
        // CONNECTING, RECEIVING and BUFFERING are accepted too, so a seek can be sent before
        // playback is confirmed.
        if (playState == PlayStateType.PLAYING || playState == PlayStateType.PAUSED || playState == PlayStateType.CONNECTING
                || playState == PlayStateType.RECEIVING || playState == PlayStateType.BUFFERING) {
            wifiDev.seek(msec);
        } else if (playState == PlayStateType.STOPPED) {
            Logger.info(TAG, "seek> Player is stopped. Do nothing.");
        } else {
            Logger.warn(TAG, "seek> Unhandled state: " + playState.toString() + ". Do nothing.");
        }

        // Cancelled whatever the state, including when called from onPlayStateUpdate for a pending
        // seek.
        handler.removeCallbacks(bufferingTask);
        handler.removeCallbacks(bufferingTimeoutTask);
    }

    /**
     * Task to start a new playback
     */
    private Runnable startPlayTask = new Runnable() {
        @Override
        public void run() {
            // Runs 1 s after play()'s STOP and clears the device playlist before the new URL is
            // sent. currentIp records the server host so that onPlayViewUIUpdate can tell when
            // another sender has taken over.
            Logger.info(TAG, "mStartPlayURL> playing a new file...");

            // clear existing playlist (WiFi Device Api)
            wifiDev.clearUrlPlaylist();

            // parse uri and fetch served media file
            String servedUrl = httpServer.getUrl(sourceUri);

            // store
            currentIp = getIpAddress(servedUrl);

            // play
            wifiDev.playUrl(servedUrl);
        }
    };

    /**
     * Task to send set volume command
     */
    private Runnable setVolumeTask = new Runnable() {
        @Override
        public void run() {
            // WiFi mode clamps to 0..100; CtDevice mode uses the range from onAudioControlInfo.
            Logger.info(TAG, "mSendSetVolume> sending set volume: " + volume);

            if (!ctDeviceMode) {
                if (volume < 0) {
                    Logger.warn(TAG, "setPlayerVolume> volume cannot be negative! Fallback to 0.");
                    volume = 0;
                } else if (volume > 100) {
                    Logger.warn(TAG, "setPlayerVolume> maximum volume is 100! Fallback to 100.");
                    volume = 100;
                }

                wifiDev.setVolume(volume);
            } else {
                if (ctDevice == null) {
                    Logger.warn(TAG, "setPlayerVolume> CtDevice is null!");
                } else if (!useDecibels) {
                    if (volume < minVolume) {
                        Logger.warn(TAG, "setPlayerVolume> volume cannot be less than " + minVolume + "! Fallback to " + minVolume + ".");
                        volume = minVolume;
                    } else if (volume > maxVolume) {
                        Logger.warn(TAG, "setPlayerVolume> volume cannot be more than " + maxVolume + "! Fallback to " + maxVolume + ".");
                        volume = maxVolume;
                    }

                    ctDevice.setAudioLevel(audioIndex, audioQueryMode, volume);
                } else {
                    // In dB mode the integer volume is taken directly as dB, so setVolume(-20)
                    // requests -20 dB. The dB clamp is not written back to volume.
                    float volumeDb = (float) volume;
                    if (volumeDb < minVolumeDb) {
                        Logger.warn(TAG, "setPlayerVolume> volume cannot be less than " + minVolumeDb + "! Fallback to " + minVolumeDb + ".");
                        volumeDb = minVolumeDb;
                    } else if (volumeDb > maxVolumeDb) {
                        Logger.warn(TAG, "setPlayerVolume> volume cannot be more than " + maxVolumeDb + "! Fallback to " + maxVolumeDb + ".");
                        volumeDb = maxVolumeDb;
                    }

                    ctDevice.setAudioLevel(audioIndex, audioQueryMode, volumeDb);
                }
            }
        }
    };

    /**
     * WiFi device listener
     */
    private WiFiDevListenerImpl wifiListener = new WiFiDevListenerImpl() {
        @Override
        public void onCurrentSourceUpdate(SourceType currentSource) {
            Logger.info(TAG, "onCurrentSourceUpdate> " + currentSource);

            // Checked only while tracking, so source changes caused by play()'s own STOP and
            // restart are ignored.
            if (listener != null && trackingPlayback) {
                // check current source type
                if (currentSource != SourceType.DIRECT_URL) {
                    Logger.info(TAG, "onCurrentSourceUpdate> source is no longer DIRECT_URL, stop if not yet");
                    // Once this is cleared, onPlayStateUpdate ignores every state report until the
                    // next play(). The cached playState therefore keeps its value from before this
                    // stop.
                    directUrlSource = false;
                    // stop
                    stop();
                }
            }
        }

        @Override
        public void onCurrentTimeUpdate(int currTime) {
            Logger.info(TAG, "onCurrentTimeUpdate> " + currTime);

            // reportCurrentTime is off from play() until the first PLAYING, so ticks left over
            // from the previous URL neither reach the listener nor update currentTime.
            if (reportCurrentTime) {
                // store
                currentTime = currTime;
                // report to interface
                if (listener != null) {
                    listener.onCurrentTimeChanged(currentTime);
                }
            } else {
                Logger.info(TAG, "onCurrentTimeUpdate> skip callback to listener.");
            }

            // check if player is actually playing while display is PLAYING.
            if (playState == PlayStateType.PLAYING && currentTime == 0) {
                // Counts only PLAYING updates whose stored time is 0. The stored time changes only
                // while reporting is on.
                stalledTicks++;
            } else {
                stalledTicks = 0;
            }

            // restart if stalled for more than 3 ticks
            if (playState == PlayStateType.PLAYING && stalledTicks > 3) {
                // This is the fourth consecutive zero tick while PLAYING. play(0) takes the
                // new-playback path because playState is not PAUSED, and the original seek
                // position is dropped, so playback restarts from 0.
                Logger.warn(TAG, "onCurrentTimeUpdate> State is playing but it is actually not!");

                // stop
                stop();

                // play from 00:00
                play(0);
            }
        }

        @Override
        public void onPlayStateUpdate(PlayStateType state) {
            Logger.info(TAG, "onPlayStateUpdate> " + state.toString());

            // only handle callback if source is DIRECT_URL
            if (!directUrlSource) {
                Logger.info(TAG, "onPlayStateUpdate> current source is not DIRECT_URL, skip.");

            } else {
                // store
                playState = state;

                // report to interface
                if (listener != null) {
                    // These steps run only when a listener is attached; without one, tracking
                    // stays off after play() and a pending seek is never applied. playState was
                    // stored first so that seek() sees PLAYING and sends the command.
                    if (state == PlayStateType.PLAYING) {
                        // check if we have seek to do
                        if (pendingSeek) {
                            // seek to specified
                            seek(seekPosition);

                            // reset flag
                            pendingSeek = false;
                        }

                        // remove any pending buffering task
                        handler.removeCallbacks(bufferingTask);
                        handler.removeCallbacks(bufferingTimeoutTask);

                        // start playback tracking
                        trackingPlayback = true;

                        // enable playedOnce flag
                        playedOnce = true;

                        // enable reporting of currentTime to interface
                        reportCurrentTime = true;
                    } else if (state == PlayStateType.STOPPED) {
                        // a stop within 1100 ms of the end of the source counts as completion
                        if ((sourceDuration - currentTime) < 1100L) {
                            // check if played once
                            if (playedOnce) {
                                // set source state
                                Logger.info(TAG, "onPlayStateUpdate> send onCompletion.");

                                // report to interface
                                listener.onCompletion();
                            }
                        }
                    }

                    // Sent after onCompletion, so the listener sees completion before STOPPED. For
                    // example, with a duration of 180000 and a last time of 179200, the gap is 800
                    // < 1100, so the stop counts as completion. playedOnce keeps play()'s own STOP
                    // from counting.
                    listener.onPlayStateChanged(state);
                }
            }
        }

        @Override
        public void onPlayViewUIUpdate(PlayViewUI playView) {
            // With tracking on (after each PLAYING of our own URL), a playURL whose host differs
            // from currentIp triggers onLostControl and skips the repeat and shuffle sync.
            Logger.info(TAG, "onPlayViewUIUpdate> " + playView.toString());

            if (listener != null) {
                // check if lost control
                if (trackingPlayback) {
                    // get current play URL from WiFiDev
                    String playUrl = playView.playURL;

                    // Check if control is lost!
                    if (!getIpAddress(playUrl).equals(currentIp)) {
                        // set source state
                        Logger.info(TAG, "onPlayViewUIUpdate> send onLostControl.");

                        // report to interface
                        listener.onLostControl();
                        return;
                    }
                }

                // check repeat mode
                RepeatMode rm = playView.repeatMode;
                // Device-reported modes overwrite the cached ones, including values set through
                // setRepeat and setShuffle. The listener is told only about actual changes.
                if (repeatMode != rm) {
                    Logger.info(TAG, "onPlayViewUIUpdate> send onRepeatModeChange.");

                    // store
                    repeatMode = rm;

                    // report to interface
                    listener.onRepeatModeChanged(rm);
                }

                // check shuffle mode
                ShuffleMode sm = playView.shuffleMode;
                if (shuffleMode != sm) {
                    Logger.info(TAG, "onPlayViewUIUpdate> send onShuffleModeChange.");

                    // store
                    shuffleMode = sm;

                    // report to interface
                    listener.onShuffleModeChanged(sm);
                }
            }
        }

        @Override
        public void onPlaylistStateUpdate(PlaylistStateType playlistState) {
            Logger.info(TAG, "onPlaylistStateUpdate> " + playlistState.toString());

            // Setting UNDEFINED makes later stop, pause and seek send nothing. -100 means play
            // failure here and -101 means buffering timeout.
            if (listener != null && (playlistState == PlaylistStateType.ERR_PLAY_FAIL || playlistState == PlaylistStateType.ERR_PLAY_FAIL_TRY_NEXT)) {
                // set source state
                playState = PlayStateType.UNDEFINED;

                // report play failure to interface
                listener.onError(-100);
            }
        }

        @Override
        public void onVolumeUpdate(int level) {
            Logger.info(TAG, "onVolumeUpdate> " + level);

            // In CtDevice mode volume is reported through onAudioLevel instead, so these reports
            // are dropped.
            if (!ctDeviceMode && listener != null) {
                // report to interface (onVolumeChanged)
                listener.onVolumeChanged(level);
            }
        }
    };

    /**
     * Handler for buffering playback
     */
    private Runnable bufferingTask = new Runnable() {
        @Override
        public void run() {
            // BUFFERING is cached even with no listener, but the 30 s timeout is armed only when a
            // listener is attached.
            playState = PlayStateType.BUFFERING;

            if (listener != null) {
                listener.onPlayStateChanged(playState);

                // start timeout task
                handler.postDelayed(bufferingTimeoutTask, 30000);
            }
        }
    };

    /**
     * Handler for timeout on buffering
     */
    private Runnable bufferingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The timeout only reports the error; it changes neither the state nor the device.
            if (listener != null) {
                // report buffering timeout
                listener.onError(-101);
            }
        }
    };

    /**
     * CtDevice listener
     */
    private CtDeviceListenerImpl ctDeviceListener = new CtDeviceListenerImpl() {
        @Override
        public void onAudioControlInfo(ControlInfo[] info) {
            super.onAudioControlInfo(info);

            // store
            controlInfos = Arrays.asList(info);
            // An empty array keeps the previous audio settings and sends no level query.
            int count = controlInfos.size();
            if (count == 0) {
                Logger.warn(TAG, "CtDevice> onAudioControlInfo> control count is zero!");
            } else {
                // get the audio control device
                for (int ctr = 0; ctr < count; ctr++) {
                    // The first matching control wins. If none matches, audioIndex and the ranges
                    // keep their earlier values (index 0 by default), and the level is still
                    // queried for that index.
                    ControlInfo c = controlInfos.get(ctr);

                    // check if controlInfos[ctr] is speaker level and has volume, and is current source of audio
                    if (c.type == ControlInfo.Type.SPEAKER_LEVEL && c.hasVolume && c.isSource) {
                        // get control index of audio source
                        audioIndex = ctr;

                        // check the controlInfos[ctr].numChannels
                        audioChannels = c.numChannels;
                        // check if audioChannel > 0
                        if (audioChannels != 0) {
                            // Any non-zero channel count selects mode 1, otherwise 0. The same
                            // mode is used for both queryAudioLevel and setAudioLevel.
                            audioQueryMode = 1;
                        } else {
                            audioQueryMode = 0;
                        }

                        // set the volume levels (min, max, step size)
                        useDecibels = c.isdBLevel;
                        // Only the active unit's range is updated; the other keeps its previous or
                        // default values.
                        if (useDecibels) {
                            minVolumeDb = c.minVolume_dB;
                            maxVolumeDb = c.maxVolume_dB;
                            volumeStepDb = c.volumeStepSize_dB;
                        } else {
                            minVolume = c.minVolume;
                            maxVolume = c.maxVolume;
                            volumeStep = c.volumeStepSize;
                        }

                        break;
                    }
                }

                // now get the current Audio Level
                ctDevice.queryAudioLevel(audioIndex, audioQueryMode);
            }
        }

        @Override
        public void onAudioLevel(int index, int channel, boolean isdBLevel, int volumeLevel, float volumeLevel_dB) {
            super.onAudioLevel(index, channel, isdBLevel, volumeLevel, volumeLevel_dB);

            // check if we are using decibel value
            if (!isdBLevel) {
                Logger.info(TAG, "onAudioLevel> index: " + index + ", channel: " + channel + ", value: " + volumeLevel);

                // report to interface (onVolumeChanged)
                if (listener != null) {
                    listener.onVolumeChanged(volumeLevel);
                }
            } else {
                Logger.info(TAG, "onAudioLevel> index: " + index + ", channel: " + channel + ", value_dB: " + volumeLevel_dB);

                // report to interface (onVolumeChanged)
                if (listener != null) {
                    // dB levels are truncated toward zero for the int callback, so -12.7 dB is
                    // reported as -12.
                    listener.onVolumeChanged((int) volumeLevel_dB);
                }
            }
        }

        @Override
        public void onAudioLevelAck(int index, int channel, boolean isdBLevel, int volumeLevel, float volumeLevel_dB, boolean result) {
            super.onAudioLevelAck(index, channel, isdBLevel, volumeLevel, volumeLevel_dB, result);

            // check if we are using decibel value
            if (!isdBLevel) {
                Logger.info(TAG, "onAudioLevelAck> index: " + index + ", channel: " + channel + ", value: " + volumeLevel + ", success: " + result);
            } else {
                Logger.info(TAG, "onAudioLevelAck> index: " + index + ", channel: " + channel + ", value_dB: " + volumeLevel_dB + ", success: " + result);
            }
        }

        @Override
        public void onConnectStatus(boolean connected) {
            super.onConnectStatus(connected);
            Logger.info(TAG, "CtDevice> onConnectStatus> " + connected);

            // Control must be granted before audio info is queried. A failed connection ends the
            // chain with no volume range loaded.
            if (connected) {
                // send control request
                ctDevice.setControlRequest(true);
            } else {
                Logger.warn(TAG, "CtDevice> onConnectStatus> connection failed!");
            }
        }

        @Override
        public void onControlRequest(boolean result) {
            super.onControlRequest(result);
            Logger.info(TAG, "CtDevice> onControlRequest> " + result);

            // store
            controlGranted = result;

            // A denied request keeps the default ranges, so CtDevice volumes clamp to 0..1.
            if (controlGranted) {
                // get the audio control info
                ctDevice.queryAudioControlInfo();
            } else {
                Logger.warn(TAG, "CtDevice> onControlRequest> device control is not granted!");
            }
        }
    };
}
