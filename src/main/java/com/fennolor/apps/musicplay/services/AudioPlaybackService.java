/*
 * Runs the app's background audio playback and sends the current track to one of three players:
 * the on-device player, a Wi-Fi broadcast speaker or a Cast receiver, chosen by playMode (0, 1 or
 * 2). onCreate starts discovery for both remote kinds, builds all three players and loads the
 * queue's current song; control calls such as startPlayback, pausePlayback, seekTo and setVolume
 * then dispatch on playMode to the active player. Each player reports state, time, volume,
 * completion and errors through callbacks that update the shared position and volume fields,
 * refresh the notifications and fan out to registered PlayStateListener objects. Track completion
 * is routed through VolumeFadeHandler, which advances or stops the queue, while losing a remote
 * device or session drops back to local mode through setPlayMode. Discovery keeps wifiDevices and
 * castDevices keyed by address and blacklists any broadcast device whose address is also seen as a
 * Cast device.
 */
package com.fennolor.apps.musicplay.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.media.MediaRouter;
import android.widget.Toast;

import com.fennolor.apps.musicplay.notification.NowPlayingNotification;
import com.fennolor.apps.musicplay.notification.RemoteControlHelper;
import com.fennolor.apps.musicplay.services.gcast.CastPlayer;
import com.fennolor.apps.musicplay.utils.Common;
import com.fennolor.apps.musicplay.utils.Logger;
import com.fennolor.apps.musicplay.utils.MediaQueries;
import com.fennolor.apps.musicplay.utils.MiscUtils;
import com.fennolor.apps.xfiplayer.R;
import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.base.impl.DevMgrListenerImpl;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDevManager;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every control method assumes onCreate has run, since the players, audioManager, appCommon and
 * the notifications are only created there.
 */
public class AudioPlaybackService extends Service {
	private static final String logTag = AudioPlaybackService.class.getSimpleName();
	/**
	 * Passed to enumDevices both at setup and whenever the Wi-Fi transport comes back, so both
	 * discoveries use the same filter.
	 */
	private static final String[] deviceFilter = new String[]{
		"X-Fi_Sonic_Carrier"
	}; // only receive supported Broadcast devices

	
	/**
	 * Every control method branches on these three values; for any other value isPlaying reports
	 * false and no player is called.
	 */
	private int playMode = 0; // 0 - internal, 1 - broadcasting, 2 - Chromecast
	private String currentSource;
	/**
	 * currentTrackId stays -1 until the first setDataSource. position is in milliseconds and is
	 * advanced by positionTicker in local mode or overwritten by the remote players' time reports;
	 * duration comes from the queue's song entry.
	 */
	private long currentTrackId = -1L, seekBase, duration, position;
	/**
	 * savedVolume holds the stream volume from before ducking, and 0 means there is nothing to
	 * restore. wifiVolume and castVolume cache the last known remote volume, because getVolume
	 * returns these caches instead of querying the device.
	 */
	private int savedVolume, localVolume, wifiVolume, castVolume;
	/**
	 * hasAudioFocus is only requested and checked in local mode; remote modes play without audio
	 * focus.
	 */
	private boolean hasAudioFocus, ducked;
	
	private AudioManager audioManager;
	private LocalMediaPlayer localPlayer = null;
	private BroadcastWiFiPlayer wifiPlayer = null;
	private CastPlayer castPlayer = null;
	
	private Common appCommon;
	private Context context;
	private Service service;
	
	private NowPlayingNotification playbackNotification;
	private RemoteControlHelper sessionNotification;
	private VolumeFadeHandler mediaHandler;
	
	/**
	 * Set only when a focus loss paused active playback, so that a later focus gain resumes with a
	 * fade-in only in that case and not after a pause the user made.
	 */
	private boolean pausedByFocusLoss = false;
	
	/**
	 * Listeners are stored as Object and filtered by instanceof on each notification, so one
	 * client can implement several listener interfaces and register in several sets.
	 */
	private final HashSet<Object> playStateListeners = new HashSet<Object>();// what will listen to our playback changes
	
	private WiFiDevManager wifiDevManager;
	/**
	 * Keyed by the device address string; addCastDevice builds its keys in the same form so the
	 * two maps can be cross-checked for a device that shows up as both kinds.
	 */
	private final ConcurrentHashMap<String, WiFiDev> wifiDevices = new ConcurrentHashMap<String, WiFiDev>(); //flatten out the devices
	private final HashSet<Object> wifiDeviceListeners = new HashSet<Object>(); // what will listen to our devices changes
	
	private SessionManagerListener<CastSession> castSessionCallback;
	private final ConcurrentHashMap<String, CastDevice> castDevices = new ConcurrentHashMap<String, CastDevice>();
	private final HashSet<Object> castDeviceListeners = new HashSet<Object>();
	
	/**
	 * These flags coordinate Cast teardown between setPlayMode and CastSessionListener: endedByUs
	 * makes the next onSessionEnded be ignored, and castSessionEndedRemotely or castSuspended tell
	 * setPlayMode the session is already gone so it must not end it again. Each flag is cleared by
	 * the code that consumes it.
	 */
	private boolean endedByUs = false, castSessionEndedRemotely = false, castSuspended = false;
	private PlayQueue playlist;
	
	/**
	 * A Handler made with no Looper argument binds to the thread that constructs the service, so
	 * the ticker and the delayed skip run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * In local mode this means positionTicker is posted; in the remote modes it only allows the
	 * players' time reports to overwrite position.
	 */
	private boolean positionTicking = false;
	
	/**
	 * Assumes real-time playback and adds 1000 ms per tick: starting from 0, three ticks give
	 * 3000. It reposts itself until setPositionTracking(false) removes it.
	 */
	private Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			try {
				position += 1000;
				handler.postDelayed(positionTicker, 1000); // this is a 1 sec ticker since we won't get updates from local player
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Posted 3 s after a player error; startPlayback removes it, so any manual start inside that
	 * window cancels the automatic skip.
	 */
	private Runnable skipToNextRunnable = new Runnable() {
		@Override
		public void run() {
			skipToNextTrack();
		}
	};
	
	/**
	 * Focus is only requested by startPlayback in local mode, so these callbacks act on local
	 * playback and the music stream volume.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				Logger.debug(logTag, "AudioManager.AUDIOFOCUS_GAIN");
				// A gain after a focus-loss pause resumes through the fade-in handler; otherwise,
				// if the stream was ducked, the remembered volume is put back and the duck state
				// cleared.
				if (!isPlaying() && pausedByFocusLoss) { // application had paused playback when gets focus
					pausedByFocusLoss = false;
					startFadeIn();
					
				} else if (isPlaying() && ducked && savedVolume > 0) { // congrats, you have got your volume back
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_VIBRATE);
					setSavedVolume(0);
					setDucked(false);
				}
				
				break;
				
			// Transient and permanent loss are treated alike; clearing hasAudioFocus makes the
			// next local startPlayback request focus again.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				Logger.debug(logTag, "AudioManager.AUDIOFOCUS_LOSS");
				if (isPlaying()) { // pause playback if it is playing
					pausedByFocusLoss = true;
					pausePlayback();
				}
				
				hasAudioFocus = false;
				
				break;
				
			// Ducks to 20% of the maximum only when the current volume is above that level.
			// Example: max 15 gives a threshold of 3.0; a volume of 10 is remembered and the
			// stream set to ceil(3.0) = 3, while a volume of 2 is left alone and savedVolume is
			// cleared.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: // put into duck mode
				Logger.debug(logTag, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				
				if (savedVolume > getMaxVolume() * 0.2) {
					ducked = true;
					Logger.debug(logTag, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK!!!");
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.ceil(getMaxVolume() * 0.2), AudioManager.FLAG_VIBRATE);
				} else {
					setSavedVolume(0);
					setDucked(false);
				}
				
				break;
				
			// Restores the ducked volume like a focus gain does, but never resumes playback.
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				Logger.debug(logTag, "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
				if (ducked && savedVolume > 0) { // congrats, you have got your volume back
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_VIBRATE);
					setSavedVolume(0);
					setDucked(false);
				}
				
				break;
				
			default:
				Logger.error(logTag, "Unknown audio focus change code");
			}
		}
	};
	
	/**
	 * Receives device events from wifiDevManager; it is registered and used for enumeration in
	 * setupWiFiDevManager and reused when the transport returns.
	 */
	private DevMgrListenerImpl devMgrListener = new DevMgrListenerImpl() {
		@Override
		public void onDeviceAdded(IDevice dev) {
			super.onDeviceAdded(dev);
			Logger.debug(logTag, "onDeviceAdded> upCaseName: " + dev.getUpCaseName() + " @ " + dev.getAddress());
			
			//verify whether device added is already in our list
			if ((dev instanceof WiFiDev) && !wifiDevices.contains(dev)) {
				List<String> deviceBlacklist = appCommon.getDeviceBlacklist();
				
				// A broadcast device at an address already known as a Cast device is kept out of
				// wifiDevices, and its concurrent SSID is persisted in the blacklist so later
				// discoveries reject it even before its Cast route appears.
				if (castDevices.containsKey(dev.getAddress())) {
					Logger.debug(logTag, "onDeviceAdded> also a chromecast device. Do not add as Broadcast device!");
					
					if (!deviceBlacklist.contains(((WiFiDev) dev).getConcurrentSSID())) {
						// add to the blacklist
						Logger.debug(logTag, "onDeviceAdded> adding the device to our blacklist");
						deviceBlacklist.add(((WiFiDev) dev).getConcurrentSSID());
						appCommon.saveDeviceBlacklist(deviceBlacklist);
					} else {
						Logger.debug(logTag, "onDeviceAdded> device has been blacklisted previously");
					}
				} else {
					// The blacklist is matched by concurrent SSID rather than address, so a device
					// blacklisted earlier stays rejected even when no Cast device is currently
					// listed.
					if (deviceBlacklist.contains(((WiFiDev) dev).getConcurrentSSID())) {
						Logger.debug(logTag, "onDeviceAdded> device is blacklisted. Do not add as Broadcast device!");
					} else {
						Logger.debug(logTag, "onDeviceAdded> device added to our list...");
						// Listeners receive the live map itself, so they see later changes to it
						// too.
						wifiDevices.put(dev.getAddress(), (WiFiDev) dev);
						for (Object inst : wifiDeviceListeners) {
							if (inst instanceof WiFiDevicesListener) {
								((WiFiDevicesListener) inst).onWiFiDevicesChanged(wifiDevices);
							}
						}
					}
				}
			} else {
				Logger.error(logTag, "onDeviceAdded> device is already in our list.");
			}
		}
		
		@Override
		public void onDeviceRemoved(IDevice dev) {
			super.onDeviceRemoved(dev);
			Logger.debug(logTag, "onDeviceRemoved>");
			
			// Presence is tested on the values, but removal goes by the address key.
			if ((dev instanceof WiFiDev) && wifiDevices.contains(dev)) {
				Logger.debug(logTag, "onDeviceRemoved> device removed from our list...");
				wifiDevices.remove(dev.getAddress());
				
				// Only when the lost device is the speaker the broadcast player is targeting while
				// broadcasting does playback fall back to local; the old player is stopped first,
				// and since the new mode is 0, playback does not resume.
				if ((playMode == 1) && dev.equals(wifiPlayer.getWiFiDev())) {
					Logger.debug(logTag, "onDeviceRemoved> our active WiFi player is removed/lost... fallback to local playback.");
					setPlayMode(0, null, false);
					
					// The toast is shown only while at least one play state listener is
					// registered.
					if (!playStateListeners.isEmpty()) {
						MiscUtils.showToast(context, getString(R.string.broadcast_device_lost), false);
					}
				}

				for (Object inst : wifiDeviceListeners) {
					if (inst instanceof WiFiDevicesListener) {
						((WiFiDevicesListener) inst).onWiFiDevicesChanged(wifiDevices);
					}
				}
			} else {
				Logger.error(logTag, "onDeviceRemoved> device not found in our list.");
			}
		}
		
		@Override
		public void onEnumDeviceStarted(boolean success) {
			super.onEnumDeviceStarted(success);
			Logger.debug(logTag, "onEnumDeviceStarted>");
		}
		
		@Override
		public void onTransportStateChanged(boolean isActive) {
			super.onTransportStateChanged(isActive);
			Logger.debug(logTag, "onTransportStateChanged>");
			
			// Losing the transport falls back to local while in broadcast mode and clears the list
			// (the manager drops its devices without onDeviceRemoved). When the transport returns,
			// discovery restarts.
			if (!isActive) {
				if (playMode == 1) {
					setPlayMode(0, null, false);
					
					if (!playStateListeners.isEmpty()) {
						MiscUtils.showToast(context, getString(R.string.broadcast_device_lost), false);
					}
				}
				
				wifiDevices.clear();
				for (Object inst : wifiDeviceListeners) {
					if (inst instanceof WiFiDevicesListener) {
						((WiFiDevicesListener) inst).onWiFiDevicesChanged(wifiDevices);
					}
				}
			} else {
				// Enumeration restarts with the same filter and listener that setupWiFiDevManager
				// uses.
				wifiDevManager.enumDevices(appCommon, deviceFilter, devMgrListener); // restart the devicemanager
			}
		}
	};
	
	/**
	 * Turns MediaRouter route events into Cast device entries; a route whose extras hold no
	 * CastDevice yields null, which addCastDevice skips.
	 */
	private MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteAdded(router, route);
			Logger.debug(logTag, "onRouteAdded> " + route.toString());
			addCastDevice(CastDevice.getFromBundle(route.getExtras()));
		}
		
		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteRemoved(router, route);
			Logger.debug(logTag, "onRouteRemoved> " + route.toString());
			removeCastDevice(CastDevice.getFromBundle(route.getExtras()));
		}
		
		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteChanged(router, route);
			Logger.debug(logTag, "onRouteChanged> " + route.toString());
			// A changed route goes through addCastDevice, which only logs when an equal device is
			// already stored.
			addCastDevice(CastDevice.getFromBundle(route.getExtras()));
		}
	};
	
	
	public AudioPlaybackService() {
		
	}
	
	/**
	 * Only sets context; onCreate later replaces it with the application context.
	 */
	public AudioPlaybackService(Context context) {
		this.context = context;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.info(logTag, "Enter onCreate()");
		
		// context and appCommon must be set before the setup calls below, because discovery, the
		// players and the blacklist all use them.
		context = getApplicationContext();
		service = this;
		appCommon = (Common) getApplicationContext();
		
		// Cast discovery runs before Wi-Fi discovery, so Cast devices already present are in
		// castDevices when the first broadcast devices are checked against it.
		setupGCastSessionManager();
		setupWiFiDevManager();
		
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		playlist = appCommon.getPlayQueue();
		
		// setup the players
		setupLocalPlayer();
		setupWiFiPlayer();
		setupCastPlayer();
		
		// Restores the queue's current song without starting playback; the stored position is
		// taken as a valid index into a non-empty queue.
		if (!playlist.getQueue().isEmpty()) {
			MusicData.Song song = playlist.getQueue().get(playlist.getPosition());
			setDataSource(song.getId(), song.getDuration());
		}
		
		playbackNotification = new NowPlayingNotification(appCommon, this);
		sessionNotification = new RemoteControlHelper(appCommon, this);
		
		mediaHandler = new VolumeFadeHandler(this, playlist, audioManager);
		
		// The service is published to the rest of the app only after all its parts are built.
		appCommon.setPlaybackService(this);
		
		Logger.info(logTag, "Exit onCreate()");
	}
	
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY tells the system not to recreate the service after it is killed.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Logger.info(logTag, "Enter onDestroy()");
		// Pending ticks, delayed skips and fade or next-song messages are dropped first so none of
		// them runs against the players nulled below.
		handler.removeCallbacksAndMessages(null);
		mediaHandler.removeCallbacksAndMessages(null);
		
		// The local player is stopped and released whatever the current mode is.
		localPlayer.stop();
		localPlayer.release();
		localPlayer = null;
		
		// Before the WiFi player goes: the device listeners they notify read the connected speaker through it.
		cleanupWiFiDevManager();
		cleanupGCastSessionManager();
		
		wifiPlayer.stop();
		wifiPlayer.release();
		wifiPlayer = null;
		
		// Only in Cast mode does the Cast player hold a session's listeners and its HTTP server.
		if (playMode == 2) {
			castPlayer.destroy();
		}
		castPlayer = null;
		
		playbackNotification.cancel();
		playbackNotification.stopReceiver();
		playbackNotification = null;
		sessionNotification.release();
		sessionNotification = null;
		
		// Focus is abandoned even if it was never held.
		hasAudioFocus = false;
		audioManager.abandonAudioFocus(audioFocusListener);
		audioManager = null;
		
		appCommon.setPlaybackService(null);
		appCommon = null;
		
		Logger.info(logTag, "Exit onDestroy()");
	}
	
	private void setSavedVolume(int volume) {
		this.savedVolume = volume;
	}
	
	/**
	 * A duplicate registration is logged and not added again.
	 */
	public void registerPlayStateListener(Object listener) {
		synchronized (playStateListeners) {
			if (!playStateListeners.contains(listener)) {
				playStateListeners.add(listener);
			} else {
				Logger.error(logTag, "registerPlayStateListener> client is already registered before.");
			}
		}
	}
	
	/**
	 * trackId is the MediaStore track id. The same track goes to all three players whatever the
	 * mode, so a mode switch needs no reload. Fields are updated before the
	 * players; if a player throws, the error is logged and listeners are not told.
	 */
	public void setDataSource(long trackId, long duration) {
		Logger.debug(logTag, "setDataSource> trackId: " + trackId);
		// Builds the MediaStore content URI from the track id; id 42 becomes the external audio
		// media URI with 42 appended.
		Uri trackUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackId);
		
		// The file path goes to the local and Cast players, while the broadcast player gets the
		// content URI plus duration.
		String fileName = MediaQueries.getDataPath(this, trackUri);
		
		try {
			this.currentSource = fileName;
			this.currentTrackId = trackId;
			// Position goes back to 0 so the new track starts from its beginning.
			resetPosition();
			this.duration = duration;
			
			localPlayer.setSourcePath(fileName);
			wifiPlayer.setSource(trackUri, this.duration);
			castPlayer.setSource(trackId, fileName, trackUri);
			
			for (Object inst : playStateListeners) {
				if (inst instanceof PlayStateListener) {
					((PlayStateListener) inst).onTrackChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(logTag, "setUriSource> Exception setting a source file.");
		}
	}
	
	/**
	 * volume is in the active mode's units: music-stream steps locally, device steps when
	 * broadcasting, and stream steps when casting, which are converted to a ratio. The int casts
	 * truncate, so 4.7 becomes 4.
	 */
	public void setVolume(float volume) {
		if (playMode == 0) {
			if (audioManager != null) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume, AudioManager.FLAG_PLAY_SOUND);
			}
			
		} else if (playMode == 1) {
			wifiPlayer.setVolume((int) volume);
			
		} else if (playMode == 2) { // Chromecast sets player to a value between 0.0 ~ 1.0, so calculate based on max level
			// Example: with a stream maximum of 15, a volume of 6 becomes a Cast ratio of 0.4.
			double ratio = volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			castPlayer.setVolume(ratio);
		}
	}
	
	/**
	 * The target is checked and handed to the new mode's player before anything else, so an
	 * invalid target returns with the mode unchanged. When the mode really changes, the old player
	 * is stopped (unless noNotify), tracking is stopped, and the old player is released or
	 * destroyed; a Cast session is also ended unless it already ended or was suspended. Listeners
	 * are told the mode every time, even when it did not change.
	 */
	public void setPlayMode(int playMode, Object targetDevice, boolean noNotify) {
		Logger.debug(logTag, "setPlayMode> mode: " + playMode);
		boolean wasPlaying = false;
		
		if (playMode == 1) {
			if (targetDevice == null) {
				Logger.error(logTag, "setPlayMode> device cannot be null when playing with broadcast mode!");
				return;
			}
			
			if (!(targetDevice instanceof WiFiDev)) {
				Logger.error(logTag, "setPlayMode> device is not a WiFiDev instance!");
				return;
			}
			
			wifiPlayer.setWiFiDevice((WiFiDev) targetDevice);
			
		} else if (playMode == 2) {
			if (targetDevice == null) {
				Logger.error(logTag, "setPlayMode> device cannot be null when playing with gcast mode!");
				return;
			}
			
			if (!(targetDevice instanceof CastSession)) {
				Logger.error(logTag, "setPlayMode> device is not a CastSession instance!");
				return;
			}
			castPlayer.setCastSession((CastSession) targetDevice);
		}
		
		// With an unchanged mode only the target update and the listener notification happen.
		if (this.playMode != playMode) {
			if (!noNotify) {
				// remember whether the old mode player was playing, then stop it
				wasPlaying = isPlaying();
				stopPlayback(true);
			}
			
			// this.playMode still holds the old mode here, so this removes the local ticker when
			// leaving local mode.
			setPositionTracking(false);
			
			if (this.playMode == 0) {
				localPlayer.release();
				
			} else if (this.playMode == 1) {
				wifiPlayer.release();
				
			} else if (this.playMode == 2) {
				castPlayer.destroy();
				
				// A session that ended remotely or was suspended is already gone, so the flag is
				// cleared and nothing more is ended.
				if (castSessionEndedRemotely) {
					castSessionEndedRemotely = false;
					
				} else {
					if (castSuspended) {
						castSuspended = false;
					} else {
						// ensure the Cast session is fully ended!
						CastSession castSession = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
						if (castSession != null) {
							if (!castSession.isDisconnecting() || !castSession.isDisconnected()) {
								// endedByUs makes CastSessionListener ignore the onSessionEnded
								// that this end call triggers, so it does not switch modes a
								// second time.
								endedByUs = true;
								CastContext.getSharedInstance(context).getSessionManager().endCurrentSession(true);
							}
						}
						
					}
				}
			}
		}
		
		// The mode is set only after teardown so that the stop, tracking and release calls above
		// address the old player.
		this.playMode = playMode;
		
		for (Object inst : playStateListeners) {
			if (inst instanceof PlayStateListener) {
				((PlayStateListener) inst).onPlayModeChanged(playMode);
			}
		}
		
		// allow our service client to resume
		if (this.playMode != 0 && wasPlaying) {
			// resume playing under same seek position
			play();
		}
		
	}
	
	@Deprecated
	public boolean play() {
		// Starts the active player from the current position field.
		return startPlayback(position);
	}
	
	/**
	 * Cancels any pending error skip first. In local mode focus is requested once and kept; on
	 * denial false is returned and nothing plays. Otherwise true is returned without waiting for
	 * the player's state report.
	 */
	public boolean startPlayback(long startFrom) {
		boolean isStarted = true;
		Logger.debug(logTag, "startPlayback at " + startFrom);
		handler.removeCallbacks(skipToNextRunnable);
		
		if (playMode == 0) {
			if (!hasAudioFocus) {
				hasAudioFocus = requestAudioFocus();
				
				if (!hasAudioFocus) {
					return false;
				}
			}
			
			localPlayer.play(startFrom);
			
		} else if (playMode == 1) {
			wifiPlayer.play(startFrom);
			
		} else if (playMode == 2) {
			castPlayer.play(startFrom);
		}
		
		// Starts the local ticker if it is not already running, or lets remote time reports update
		// position.
		setPositionTracking(true);
		return isStarted;
	}
	
	/**
	 * With keepSeekPosition true, position and the tracking state are left untouched, so the local
	 * ticker keeps running until the caller stops it, as setPlayMode does right after. With false,
	 * position goes to 0 and tracking stops.
	 */
	public boolean stopPlayback(boolean keepSeekPosition) {
		Logger.debug(logTag, "stopPlayback");
		
		if (playMode == 0) {
			localPlayer.stop();
			
		} else if (playMode == 1) {
			wifiPlayer.stop();
			
		} else if (playMode == 2) {
			castPlayer.stop();
		}
		
		if (!keepSeekPosition) {
			resetPosition();
			
			setPositionTracking(false);
		}
		
		return true;
	}
	
	/**
	 * Unlike registration, which only logs duplicates, removing an unknown listener throws
	 * IllegalStateException.
	 */
	public void unregisterPlayStateListener(Object listener) {
		synchronized (playStateListeners) {
			if (!playStateListeners.contains(listener)) {
				throw new IllegalStateException("Clients is never registered!");
			}
			
			playStateListeners.remove(listener);
		}
	}
	
	/**
	 * Updates and persists the queue's loop setting, tells listeners, and when broadcasting pushes
	 * the setting to the speaker. The speaker's own repeat reports also come through here.
	 */
	public void setRepeatMode(boolean repeatMode) {
		if (playlist != null) {
			playlist.setLoopEnabled(repeatMode);
			appCommon.saveLoopEnabled(playlist.isLoopEnabled());
		}
		
		for (Object inst : playStateListeners) {
			if (inst instanceof PlayStateListener) {
				((PlayStateListener) inst).onRepeatChanged(repeatMode);
			}
		}
		
		if (playMode == 1) {
			wifiPlayer.setRepeat(repeatMode);
		}
	}
	
	/**
	 * The players report the new state asynchronously through their callbacks; stopping tracking
	 * freezes position at the pause point.
	 */
	public boolean pausePlayback() {
		Logger.debug(logTag, "pausePlayback");
		
		if (playMode == 0) {
			localPlayer.pause(); //report player state at async listener later
			
		} else if (playMode == 1) {
			wifiPlayer.pause(); //report player state at async listener later
			
		} else if (playMode == 2) {
			castPlayer.pause();
		}
		
		setPositionTracking(false);
		return true;
	}
	
	/**
	 * Returns false only when the active mode's player is null. The target is clamped: negative
	 * becomes 0, and anything at or past the duration becomes duration - 10. Example: with a
	 * duration of 200000, a seek to 250000 goes to 199990; with a duration of 0 the result -10 is
	 * raised to 0.
	 */
	public boolean seekTo(long position) {
		boolean success = true;
		
		// Player is not ready for seek at moment
		if (((localPlayer == null) && (playMode == 0)) ||
			((wifiPlayer == null) && (playMode == 1)) ||
			((castPlayer == null) && (playMode == 2))) {
			success = false;
		} else {
			
			if (position < 0) {
				position = 0;
			}
			
			long nextPlace = (position < getDuration())? position : getDuration() - 10;
			
			if (nextPlace < 0) {
				nextPlace = 0;
			}
			
			// Display our seek place instantly & at next 1 sec update later from player
			seekBase = nextPlace;
			this.position = nextPlace;
			
			if (playMode == 0) {
				// The local player takes an int, so positions beyond Integer.MAX_VALUE ms would
				// wrap.
				localPlayer.seekTo((int) nextPlace);
				
			} else if (playMode == 1) {
				wifiPlayer.seek(nextPlace);
				
			} else if (playMode == 2) {
				castPlayer.seek(nextPlace);
			}
			
		}
		
		return success;
	}
	
	/**
	 * Stores the value as given, with no clamping against the duration.
	 */
	public void setPosition(long position) {
		this.position = position;
	}
	
	/**
	 * A duplicate registration is logged and not added again.
	 */
	public void registerWiFiDeviceListener(Object listener) {
		synchronized (wifiDeviceListeners) {
			if (!wifiDeviceListeners.contains(listener)) {
				wifiDeviceListeners.add(listener);
			} else {
				Logger.error(logTag, "registerWiFiDeviceListener> client is already registered before.");
			}
		}
	}
	
	/**
	 * Same flow as setRepeatMode: queue and saved setting, listeners, then the speaker when
	 * broadcasting; the speaker's shuffle reports also come back through here.
	 */
	public void setShuffleMode(boolean shuffleMode) {
		if (playlist != null) {
			playlist.setShuffleEnabled(shuffleMode);
			appCommon.saveShuffleEnabled(playlist.isShuffleEnabled());
		}
		
		for (Object inst : playStateListeners) {
			if (inst instanceof PlayStateListener) {
				((PlayStateListener) inst).onShuffleChanged(shuffleMode);
			}
		}
		
		if (playMode == 1) {
			wifiPlayer.setShuffle(shuffleMode);
		}
	}
	
	@Deprecated
	public boolean stop() {
		return stopPlayback(false);
	}
	
	public void unregisterWiFiDeviceListener(Object listener) {
		synchronized (wifiDeviceListeners) {
			if (!wifiDeviceListeners.contains(listener)) {
				throw new IllegalStateException("Clients is never registered!");
			}
			
			wifiDeviceListeners.remove(listener);
		}
	}
	
	/**
	 * Only local mode uses the 1 s ticker. In broadcast and Cast modes the flag only decides
	 * whether the players' time reports may overwrite position.
	 */
	public void setPositionTracking(boolean isAuto) {
		if (playMode == 0) {
			if (isAuto) {
				// The guard keeps the ticker from being posted twice, which would advance position
				// by 2000 ms each second.
				if (!positionTicking) {
					handler.postDelayed(positionTicker, 1000);
					positionTicking = true;
				}
			} else {
				handler.removeCallbacks(positionTicker);
				positionTicking = false;
			}
			
		} else if (playMode == 1) {
			if (isAuto) {
				positionTicking = true;
			} else {
				positionTicking = false;
			}
			
		} else if (playMode == 2) {
			if (isAuto) {
				positionTicking = true;
			} else {
				positionTicking = false;
			}
		}
		
	}
	
	/**
	 * Stops fully, then asks listeners through onStopRequested to react to a stop that came from
	 * the notification.
	 */
	public boolean stopPlaybackFromNotif() {
		Logger.debug(logTag, "stopPlaybackFromNotif");
		stop();
		
		for (Object inst : playStateListeners) {
			if (inst instanceof PlayStateListener) {
				((PlayStateListener) inst).onStopRequested();
			}
		}
		
		return true;
	}
	
	private void setDucked(boolean duck) {
		this.ducked = duck;
	}
	
	/**
	 * A duplicate registration is logged and not added again.
	 */
	public void registerGCastDeviceListener(Object listener) {
		synchronized (castDeviceListeners) {
			if (!castDeviceListeners.contains(listener)) {
				castDeviceListeners.add(listener);
			} else {
				Logger.error(logTag, "registerGCastDeviceListener> client is already registered before.");
			}
		}
	}
	
	/**
	 * An empty queue has no next track (getNextIndex() gives 0). Playback is still stopped in that
	 * case and false is returned.
	 */
	public boolean skipToNextTrack() {
		Logger.debug(logTag, "skipToNextTrack>");
		stop();
		// The index must be below the queue size; the song is loaded before the queue position is
		// moved, and play() starts at 0 because stop() reset position.
		int pos = playlist.getNextIndex();
		boolean next = false;
		
		if (pos < playlist.getQueue().size()) {
			MusicData.Song song = playlist.getQueue().get(pos);
			setDataSource(song.getId(), song.getDuration());
			playlist.setPosition(pos);
			play();
			
			next = true;
		}
		
		return next;
	}
	
	public void unregisterGCastDeviceListener(Object listener) {
		synchronized (castDeviceListeners) {
			if (!castDeviceListeners.contains(listener)) {
				throw new IllegalStateException("Clients is never registered!");
			}
			
			castDeviceListeners.remove(listener);
		}
	}
	
	/**
	 * Within the first 4 s this goes to the previous track; after that it restarts the current
	 * one. Example: at 5000 ms it restarts, at 3000 ms it goes back. stop() resets
	 * position to 0, so play() begins at the start.
	 */
	public boolean skipToPreviousTrack() {
		Logger.debug(logTag, "skipToPreviousTrack>");
		boolean prev = false;
		
		// position is in milliseconds, so 4000 is the 4 s limit.
		if (getPosition() >= 4000) { // restart back current track
			stop();
			play();
			
			prev = true;
		} else {
			stop();
			int pos = playlist.getPreviousIndex();
			
			// -1 means there is no previous track; playback then stays stopped and false is
			// returned.
			if (pos != -1) {
				MusicData.Song song = playlist.getQueue().get(pos);
				setDataSource(song.getId(), song.getDuration());
				playlist.setPosition(pos);
				play();
				
				prev = true;
			}
		}
		
		return prev;
	}
	
	/**
	 * Each player uses its own state code for playing: 1 for the local player, PLAYING for the
	 * broadcast player and 3 for the Cast player, as the callback mappings below show. A nulled
	 * player reads as not playing.
	 */
	public boolean isPlaying() {
		boolean isPlaying = true;
		
		if (playMode == 0) {
			if ((localPlayer != null) && (localPlayer.getState() == 1)) {
				isPlaying = true;
			} else {
				isPlaying = false;
			}
		} else if (playMode == 1) {
			if ((wifiPlayer != null) && (wifiPlayer.getPlayState() == WiFiDev.PlayStateType.PLAYING)) {
				isPlaying = true;
			} else {
				isPlaying = false;
			}
		} else if (playMode == 2) {
			if ((castPlayer != null) && (castPlayer.getState() == 3)) {
				isPlaying = true;
			} else {
				isPlaying = false;
			}
		} else {
			isPlaying = false;
		}
		
		return isPlaying;
	}
	
	/**
	 * Local and Cast modes step by 1 stream step and broadcast mode by the speaker's step, with no
	 * range check here. The broadcast and Cast caches are updated before the device confirms;
	 * their volume callbacks overwrite them later. Example Cast: 7 of 15 becomes 8, sent as 8 /
	 * 15, about 0.533.
	 */
	public void volumeUp() {
		if (playMode == 0) {
			setVolume(getVolume() + 1);
			
		} else if (playMode == 1) {
			wifiVolume = getVolume() + wifiPlayer.getVolumeStep();
			setVolume(wifiVolume);
			
		} else if (playMode == 2) {
			castVolume = getVolume() + 1;
			setVolume(castVolume);
		}
	}
	
	public void volumeDown() {
		if (playMode == 0) {
			setVolume(getVolume() - 1);
			
		} else if (playMode == 1) {
			wifiVolume = getVolume() - wifiPlayer.getVolumeStep();
			setVolume(wifiVolume);
			
		} else if (playMode == 2) {
			castVolume = getVolume() - 1;
			setVolume(castVolume);
		}
	}
	
	/**
	 * Only local mode reads a live value; the remote modes return the cache set by volumeUp,
	 * volumeDown or the players' volume callbacks.
	 */
	public int getVolume() {
		int volume; // ranges from 0 to getMaxVolume()
		
		if (playMode == 0) {
			this.localVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volume = this.localVolume;
			
		} else if (playMode == 1) {
			volume = wifiVolume;
			
		} else if (playMode == 2) {
			volume = castVolume;
			
		} else {
			volume = this.localVolume;
		}
		
		return volume;
	}
	
	/**
	 * Cast volume is kept on the music stream's scale, so Cast mode reports the stream maximum
	 * just like local mode.
	 */
	public int getMaxVolume() {
		int maxVolume;
		
		if (playMode == 0) {
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
		} else if (playMode == 1) {
			maxVolume = wifiPlayer.getMaxVolume();
			
		} else if (playMode == 2) {
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
		} else {
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		
		return maxVolume;
	}
	
	public long getDuration() {
		return this.duration;
	}
	
	public long getPosition() {
		return this.position;
	}
	
	public long getTrackId() {
		return currentTrackId;
	}
	
	public WiFiDev getConnectedWiFiDevice() {
		// Returns whatever device the broadcast player currently holds.
		return wifiPlayer.getWiFiDev();
	}
	
	public CastDevice getCastDevice() {
		// Needs a session handed over through setPlayMode(2, ...) first.
		return castPlayer.getCastSession().getCastDevice();
	}
	
	public int getPlayMode() {
		return playMode;
	}
	
	public NowPlayingNotification getPlaybackNotification() {
		return playbackNotification;
	}
	
	public RemoteControlHelper getSessionNotification() {
		return sessionNotification;
	}
	
	public HashSet<Object> getPlayStateListeners() {
		// Returns the live set, which VolumeFadeHandler iterates to send onCompletion.
		return playStateListeners;
	}
	
	public ConcurrentHashMap<String, WiFiDev> getWiFiDevices() {
		return wifiDevices;
	}
	
	public ConcurrentHashMap<String, CastDevice> getCastDevices() {
		return castDevices;
	}
	
	private void resetPosition() {
		seekBase = 0;
		setPosition(0);
	}
	
	/**
	 * Builds the local player and maps its callbacks to the shared position, the notifications,
	 * the queue and the listeners.
	 */
	private void setupLocalPlayer() {
		localPlayer = new LocalMediaPlayer(this.context);
		
		localPlayer.setListener(new LocalMediaPlayer.LocalPlayerCallback() {
			@Override
			public void onCompletion() {
				Logger.debug(logTag, "MediaPlayer> onCompletion>");
				
				// The advance is posted as GO_NEXT_SONG so the queue moves in a later handler
				// message rather than inside the player's own callback.
				resetPosition();
				mediaHandler.sendEmptyMessage(VolumeFadeHandler.GO_NEXT_SONG);
			}
			
			@Override
			public void onStateChanged(int state) {
				Logger.debug(logTag, "MediaPlayer> onPlayStateChange> state: " + state);

				switch (state) {
				case 1: // playing
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onPlayStateChanged(1);
						}
					}
					
					playbackNotification.show();
					sessionNotification.updateMetadata();
					
					break;
					
				case 2: // paused
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onPlayStateChanged(2);
						}
					}
					
					playbackNotification.show();
					sessionNotification.updatePlaybackState();
					
					break;
					
				case 3: // stopped
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onPlayStateChanged(3);
						}
					}
					
					if (playlist != null) {
						// The stopped state shows in the notification only when the queue has
						// ended (no loop and the next index wraps to 0), the same test
						// VolumeFadeHandler uses to stop instead of advancing.
						if (!playlist.isLoopEnabled() && playlist.getNextIndex() == 0) {
							playbackNotification.show();
							sessionNotification.setStopped();
						}
					}
					break;
					
				default:
					break;
				}
			}
			
			@Override
			public void onError(int error) {
				Logger.error(logTag, "MediaPlayer> onError> " + error);
			
				resetPosition(); //reset our player position
				
				// Error code from OS
				// 1 - MediaPlayer.MEDIA_ERROR_UNKNOWN
				// 100 - MediaPlayer.MEDIA_ERROR_SERVER_DIED
				
				// -1004 - MediaPlayer.MEDIA_ERROR_IO
				// -1007 - MediaPlayer.MEDIA_ERROR_MALFORMED
				// -1010 - MediaPlayer.MEDIA_ERROR_UNSUPPORTED
				// -110 - MediaPlayer.MEDIA_ERROR_TIMED_OUT
				
				switch (error) {
				// Only codes 1 and 100 show a toast; every error, toasted or not, schedules the
				// skip and is passed to listeners.
				case 1:
				case 100:
					if (!playStateListeners.isEmpty()) {
						MiscUtils.showToast(context, getString(R.string.err_media_player_unknown), false);
					}
					
					break;
					
				default:
					Logger.error(logTag, "MediaPlayer Uncaught error. Error code: " + error);
				}
				
				// A failed track is skipped after 3 s. startPlayback(long) removes this callback, so a
				// manual start within that window cancels the skip.
				handler.postDelayed(skipToNextRunnable, 3000);
				for (Object inst : playStateListeners) {
					if (inst instanceof PlayStateListener) {
						((PlayStateListener) inst).onError(error);
					}
				}
			}
		});
	}
	
	/**
	 * Builds the broadcast player and maps its callbacks onto the same listener codes the local
	 * player uses.
	 */
	private void setupWiFiPlayer() {
		wifiPlayer = new BroadcastWiFiPlayer(context);
		
		wifiPlayer.setListener(new BroadcastWiFiPlayer.BroadcastPlayerCallback() {
			@Override
			public void onCompletion() {
				Logger.debug(logTag, "WiFiPlayer> onCompletion>");
				
				resetPosition();
				mediaHandler.sendEmptyMessage(VolumeFadeHandler.GO_NEXT_SONG);
			}
			
			@Override
			public void onCurrentTimeChanged(int timeStamp) {
				Logger.debug(logTag, "WiFiPlayer> onCurrentTimeUpdate> " + timeStamp);
				
				// Reports are taken only while tracking is on, so a late report after a pause or
				// stop cannot move position; they replace position instead of adding to it.
				if (positionTicking) {
					position = timeStamp;
				}
			}
			
			@Override
			public void onRepeatModeChanged(WiFiDev.RepeatMode mode) {
				Logger.debug(logTag, "onRepeatModeChange> " + mode);
				
				// OFF and UNDEFINED count as repeat off, and any other mode as on.
				if ((mode == WiFiDev.RepeatMode.OFF) || (mode == WiFiDev.RepeatMode.UNDEFINED)) {
					setRepeatMode(false);
				} else {
					setRepeatMode(true);
				}
			}
			
			@Override
			public void onShuffleModeChanged(WiFiDev.ShuffleMode mode) {
				Logger.debug(logTag, "onShuffleModeChange> " + mode);
				
				// OFF and UNDEFINED count as shuffle off, and any other mode as on.
				if ((mode == WiFiDev.ShuffleMode.OFF) || (mode == WiFiDev.ShuffleMode.UNDEFINED)) {
					setShuffleMode(false);
				} else {
					setShuffleMode(true);
				}
			}
			
			@Override
			public void onPlayStateChanged(WiFiDev.PlayStateType type) {
				Logger.debug(logTag, "WiFiPlayer> onPlayStateChange> " + type.toString());
				
				if (type == WiFiDev.PlayStateType.PLAYING) {
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onPlayStateChanged(1);
						}
					}
					
					playbackNotification.show();
					sessionNotification.updateMetadata();
					
				} else if (type == WiFiDev.PlayStateType.PAUSED) {
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onPlayStateChanged(2);
						}
					}
					
					playbackNotification.show();
					sessionNotification.updatePlaybackState();
					
				} else if (type == WiFiDev.PlayStateType.STOPPED) {
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onPlayStateChanged(3);
						}
					}
					
					if (playlist != null) {
						if (!playlist.isLoopEnabled() && playlist.getNextIndex() == 0) {
							playbackNotification.show();
							sessionNotification.setStopped();
						}
					}
					
				} else if (type == WiFiDev.PlayStateType.BUFFERING) {
					Logger.debug(logTag, "onPlayStateChange> BUFFERING");
					
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onBuffering();
						}
					}
				}
				
			}
			
			@Override
			public void onVolumeChanged(int volume) {
				Logger.debug(logTag, "WiFiPlayer> onVolumeUpdate> " + volume);
				
				// The device's reported volume replaces the cached value that volumeUp or
				// volumeDown set.
				wifiVolume = volume;
				
				for (Object inst : playStateListeners) {
					if (inst instanceof PlayStateListener) {
						((PlayStateListener) inst).onVolumeChanged();
					}
				}
			}
			
			@Override
			public void onLostControl() {
				Logger.debug(logTag, "WiFiPlayer> onLostControl> playback control is lost... fallback to local.");
				// noNotify true skips stopping the broadcast player, whose control is already
				// gone, and skips any resume; the player is still released.
				setPlayMode(0, null, true); // hand over play control first!
				
				if (!playStateListeners.isEmpty()) {
					MiscUtils.showToast(context, getString(R.string.broadcast_device_taken), false);
				}
			}
			
			@Override
			public void onError(int error) {
				Logger.error(logTag, "WiFiPlayer> onError> " + error);
				
				resetPosition();
				
				// Code -101 falls back to local with a toast and no onError. Unlisted codes
				// schedule the 3 s skip and fall through to notify listeners, while -100 only
				// notifies listeners, with no skip.
				switch (error) {
				case -101:
					setPlayMode(0, null, false); // switch back to local for fallback
					
					if (!playStateListeners.isEmpty()) {
						MiscUtils.showToast(context, getString(R.string.err_broadcast_respond_too_long), false);
					}
					
					break;
					
				default:
					Logger.error(logTag, "WiFiPlayer Uncaught error. Error code: " + error);
					handler.postDelayed(skipToNextRunnable, 3000);
					// fall through to notify the listeners
				case -100:
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onError(error);
						}
					}
					
					break;
				}
			}
		});
	}
	
	/**
	 * Builds the Cast player and maps its numeric states onto the listener codes: 3 to 1
	 * (playing), 2 to 2 (paused), 1 to 3 (stopped) and 6 to onBuffering.
	 */
	private void setupCastPlayer() {
		castPlayer = new CastPlayer(appCommon, context);
		
		castPlayer.setListener(new CastPlayer.PlayerListener() {
			@Override
			public void onProgress(int timeStamp) {
				Logger.debug(logTag, "GCastPlayer> onCurrentTimeUpdate> " + timeStamp);
			
				if (positionTicking) {
					position = timeStamp;
				}
			}
			
			@Override
			public void onCompletion() {
				Logger.debug(logTag, "GCastPlayer> onCompletion>");
			
				resetPosition();
				mediaHandler.sendEmptyMessage(VolumeFadeHandler.GO_NEXT_SONG);
			}
			
			@Override
			public void onStateChanged(int type) {
				Logger.debug(logTag, "GCastPlayer> onPlayStateChange> " + type);
			
				switch (type) {
				case 2: // PAUSED
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onPlayStateChanged(2);
						}
					}
				
					playbackNotification.show();
					sessionNotification.updatePlaybackState();
					break;
				
				case 1: // STOPPED
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onPlayStateChanged(3);
						}
					}
				
					if (playlist != null) {
						// Same end-of-queue test as the other players before showing the stopped
						// state.
						if (!playlist.isLoopEnabled() && playlist.getNextIndex() == 0) {
							playbackNotification.show();
							sessionNotification.setStopped();
						}
					}
					break;
				
				case 3: // PLAYING
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onPlayStateChanged(1);
						}
					}
				
					playbackNotification.show();
					sessionNotification.updateMetadata();
				
					break;
				
				case 6: // BUFFERING
					Logger.debug(logTag, "onPlayStateChange> BUFFERING");
				
					for (Object inst : playStateListeners) {
						if (inst instanceof PlayStateListener) {
							((PlayStateListener) inst).onBuffering();
						}
					}
					break;
				
				default:
					break;
				}
			}
			
			@Override
			public void onVolumeChanged(double volume) {
				Logger.debug(logTag, "GCastPlayer> onVolumeUpdate> " + volume);
			
				// The receiver's 0.0 to 1.0 volume goes back onto the stream scale with
				// truncation: 0.5 times 15 gives 7, which setVolume would send back as 7 / 15,
				// about 0.467.
				castVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume);
				for (Object inst : playStateListeners) {
					if (inst instanceof PlayStateListener) {
						((PlayStateListener) inst).onVolumeChanged();
					}
				}
			}
		});
	}
	
	/**
	 * Asks for permanent music-stream focus; on denial the service stops itself and the user is
	 * told to close other audio apps, so a denied local start also ends the service.
	 */
	private boolean requestAudioFocus() {
		boolean granted = true;
		
		int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { // failure to get the audio focus
			service.stopSelf();
			Toast.makeText(context, R.string.close_other_audio_apps, Toast.LENGTH_LONG).show();
			granted = false;
		}
		
		return granted;
	}
	
	private void startFadeIn() {
		// The 10 ms delay matches the fade handler's step interval.
		mediaHandler.sendEmptyMessageDelayed(VolumeFadeHandler.GO_FADE_IN, 10);
	}
	
	private boolean isDucked() {
		return ducked;
	}
	
	private int getSavedVolume() {
		return savedVolume;
	}
	
	/**
	 * Uses the shared manager from Common; old entries are cleared, then the client and listener
	 * are registered before enumeration starts with the supported-device filter.
	 */
	private void setupWiFiDevManager() {
		Logger.debug(logTag, "setupWiFiDevManager>");
		
		wifiDevManager = Common.getWifiManager();

		wifiDevices.clear(); // ensure we have no old device entries
		wifiDevManager.registerClient(appCommon);

		wifiDevManager.registerListener(appCommon, devMgrListener);
		wifiDevManager.enumDevices(appCommon, deviceFilter, devMgrListener);
	}
	
	
	/**
	 * Listeners get one last call with the emptied map so they can clear what they show.
	 */
	private void cleanupWiFiDevManager() {
		Logger.debug(logTag, "cleanupWiFiDevManager>");
		
		if (wifiDevManager != null) {
			wifiDevManager.unRegisterListener(appCommon, devMgrListener);
			wifiDevManager.unRegisterClient(appCommon);
		}
		
		wifiDevices.clear();
		for (Object inst : wifiDeviceListeners) {
			if (inst instanceof WiFiDevicesListener) {
				((WiFiDevicesListener) inst).onWiFiDevicesChanged(wifiDevices);
			}
		}
	}
	
	/**
	 * Seeds castDevices from the current routes and subscribes to route changes, then adds the
	 * session listener, created only once and reused.
	 */
	private void setupGCastSessionManager() {
		Logger.debug(logTag, "setupGCastSessionManager>");
		prepareMediaRouter();
		
		if (castSessionCallback == null) {
			castSessionCallback = new CastSessionListener();
		}
		
		CastContext.getSharedInstance(context).getSessionManager().addSessionManagerListener(castSessionCallback, CastSession.class);
	}
	
	/**
	 * Removes both subscriptions made in setupGCastSessionManager, then clears the map and tells
	 * listeners.
	 */
	private void cleanupGCastSessionManager() {
		Logger.debug(logTag, "cleanupGCastSessionManager>");
		MediaRouter.getInstance(context).removeCallback(routeCallback);
		
		if(castSessionCallback != null) {
			CastContext.getSharedInstance(context).getSessionManager().removeSessionManagerListener(castSessionCallback, CastSession.class);
		}
		
		castDevices.clear();
		for (Object inst : castDeviceListeners) {
			if (inst instanceof CastDevicesListener) {
				((CastDevicesListener) inst).onCastDevicesChanged(castDevices);
			}
		}
	}
	
	private void prepareMediaRouter() {
		// Starts empty, so only currently known routes are listed before the callback takes over.
		castDevices.clear();
		
		MediaRouter router = MediaRouter.getInstance(context);
		List<MediaRouter.RouteInfo> routes = router.getRoutes();
		
		Logger.debug(logTag, "prepareMediaRouter> no of routes: " + routes.size());
		for (MediaRouter.RouteInfo routeInfo : routes) {
			Logger.debug(logTag, "prepareMediaRouter> " + routeInfo.toString());
			addCastDevice(CastDevice.getFromBundle(routeInfo.getExtras()));
		}
		
		// Registering with the selector from CastContext makes later route events for that
		// selector arrive in routeCallback.
		router.addCallback(CastContext.getSharedInstance(context).getMergedSelector(), routeCallback);
	}
	
	private void addCastDevice(CastDevice castDevice) {
		// As in onDeviceAdded, contains tests the stored values, so an equal device is not added
		// twice.
		if ((castDevice != null) && !castDevices.contains(castDevice)) {
			// The key is the string form of getIpAddress() without its first character. It has to equal the
			// address string that keys wifiDevices, or the dual-device check below never matches.
			String castDevAddr = castDevice.getIpAddress().toString().substring(1); // should match
			Logger.debug(logTag, "addCastDevice> added Name: " + castDevice.getFriendlyName() + " @ " + castDevAddr);
			
			castDevices.put(castDevAddr, castDevice);
			for (Object inst : castDeviceListeners) {
				if (inst instanceof CastDevicesListener) {
					((CastDevicesListener) inst).onCastDevicesChanged(castDevices);
				}
			}
			
			// Requires special check of GCast device to broadcast device!
				// Exclude as Broadcast device if the Cast device IP is added in as dual devices
			if (wifiDevices.containsKey(castDevAddr)) {
				Logger.debug(logTag, "addCastDevice> cast device is in our broadcast device list!");
				List<String> deviceBlacklist = appCommon.getDeviceBlacklist();
				WiFiDev dev = wifiDevices.get(castDevAddr);
				
				if (!deviceBlacklist.contains(dev.getConcurrentSSID())) {
					Logger.debug(logTag, "addCastDevice> adding the broadcast device to our blacklist");
					deviceBlacklist.add(dev.getConcurrentSSID());
					appCommon.saveDeviceBlacklist(deviceBlacklist);
				}
				
				wifiDevices.remove(castDevAddr);
				for (Object inst : wifiDeviceListeners) { // remove from our counting
					if (inst instanceof WiFiDevicesListener) {
						((WiFiDevicesListener) inst).onWiFiDevicesChanged(wifiDevices);
					}
				}
			} else {
				Logger.debug(logTag, "addCastDevice> cast device is not in our broadcast device. Ignore.");
			}
		} else {
			Logger.debug(logTag, "addCastDevice> not CastDevice or device is already in our list");
		}
	}
	
	private void removeCastDevice(CastDevice castDevice) {
		// Only the Cast entry goes; a broadcast device blacklisted because of it stays blacklisted
		// and is not put back into wifiDevices.
		if ((castDevice != null) && castDevices.contains(castDevice)) {
			String castDevAddr = castDevice.getIpAddress().toString().substring(1); // should match 
			Logger.debug(logTag, "removeCastDevice> removed Name: " + castDevice.getFriendlyName() + " @ " + castDevAddr);
			
			castDevices.remove(castDevAddr);
			for (Object inst : castDeviceListeners) {
				if (inst instanceof CastDevicesListener) {
					((CastDevicesListener) inst).onCastDevicesChanged(castDevices);
				}
			}
		} else {
			Logger.debug(logTag, "removeCastDevice> not CastDevice or device is not in our list");
		}
	}
	
	/**
	 * Translates Cast session lifecycle events into mode switches and toasts, working with
	 * setPlayMode through the three teardown flags.
	 */
	private class CastSessionListener implements SessionManagerListener<CastSession> {
		@Override
		public void onSessionStarting(CastSession castSession) {
			Logger.debug(logTag, "GCast> onSessionStarting> ");
		}
		
		@Override
		public void onSessionEnded(CastSession castSession, int errorCode) {
			Logger.debug(logTag, "GCast> onSessionEnded> error_code: " + CastStatusCodes.getStatusCodeString(errorCode));
			
			// This end was caused by setPlayMode or onSessionResumed, which already handled the
			// mode, so the flag is only consumed.
			if (endedByUs) {
				Logger.debug(logTag, "GCast> onSessionEnded> ended by ownself. Ignore!");
				endedByUs = false;
			} else {
				// Marks the session as already gone so setPlayMode does not try to end it. The
				// error code only picks the toast; each case falls back to local.
				castSessionEndedRemotely = true;

				switch (errorCode) {
				case CastStatusCodes.INTERNAL_ERROR:
				case CastStatusCodes.ERROR:
					if (!playStateListeners.isEmpty()) {
						MiscUtils.showToast(context, getString(R.string.gcast_unable_to_connect), false);
					}
					
					setPlayMode(0, null, false);	
					
					break;
					
				case CastStatusCodes.NETWORK_ERROR:
					if (!playStateListeners.isEmpty()) {
						MiscUtils.showToast(context, getString(R.string.gcast_network_error), false);
					}
					
					setPlayMode(0, null, false);
					
					break;
					
				case CastStatusCodes.APPLICATION_NOT_RUNNING:
					if (!playStateListeners.isEmpty()) {
						MiscUtils.showToast(context, getString(R.string.gcast_device_not_running), false);
					}
					
					// noNotify true makes setPlayMode skip stopping the Cast player and skip any
					// resume.
					setPlayMode(0, null, true);
					
					break;
					
				default:
					setPlayMode(0, null, false);
					break;	
				}	
			}
		}
		
		@Override
		public void onSessionStarted(CastSession castSession, String sessionId) {
			Logger.debug(logTag, "GCast> onSessionStarted> sessionId: " + sessionId);
			
			// If something was playing, setPlayMode stops the old player and continues on the
			// receiver from the same position.
			setPlayMode(2, castSession, false);
		}
		
		@Override
		public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
			Logger.debug(logTag, "GCast> onSessionResumed> wasSuspended: " + wasSuspended);
			
			// A suspension already dropped playback to local in onSessionSuspended, so a resumed
			// session is ended rather than reused; endedByUs makes its end event be ignored.
			if (wasSuspended) {
				// ensure the Cast session is fully ended!
				if (castSession != null) {
					if (!castSession.isDisconnecting() || !castSession.isDisconnected()) {
						endedByUs = true;
						CastContext.getSharedInstance(context).getSessionManager().endCurrentSession(true);
					}
				}
			}
		}
		
		@Override
		public void onSessionEnding(CastSession castSession) {
			Logger.debug(logTag, "GCast> onSessionEnding> ");
		}
		
		@Override
		public void onSessionStartFailed(CastSession castSession, int errorCode) {
			Logger.error(logTag, "GCast> onSessionStartFailed> error_code: " + CastStatusCodes.getStatusCodeString(errorCode));
			
			// A failed start only shows a toast; the play mode is left unchanged.
			switch (errorCode) {
			case CastStatusCodes.INTERNAL_ERROR:
			case CastStatusCodes.ERROR:
				if (!playStateListeners.isEmpty()) {
					MiscUtils.showToast(context, getString(R.string.gcast_unable_to_connect), false);
				}
				break;
				
			case CastStatusCodes.NETWORK_ERROR:
				if (!playStateListeners.isEmpty()) {
					MiscUtils.showToast(context, getString(R.string.gcast_network_error), false);
				}
				break;
				
			default:
				break;	
			}
		}
		
		@Override
		public void onSessionResuming(CastSession castSession, String sessionId) {
			Logger.debug(logTag, "GCast> onSessionResuming> sessionId: " + sessionId);
		}
		
		@Override
		public void onSessionResumeFailed(CastSession castSession, int errorCode) {
			Logger.error(logTag, "GCast> onSessionResumeFailed> error_code: " + CastStatusCodes.getStatusCodeString(errorCode));
		}
		
		@Override
		public void onSessionSuspended(CastSession castSession, int reason) {
			Logger.debug(logTag, "GCast> onSessionSuspended> reason: " + reason);
			
			switch (reason) {
			// Only reason 2 shows a toast; every suspension sets castSuspended and falls back to
			// local.
			case 2: // CAUSE_NETWORK_LOST
				if (!playStateListeners.isEmpty()) {
					MiscUtils.showToast(context, getString(R.string.gcast_network_lost), false);
				}
				break;
			default:
				
				break;
			}
			
			castSuspended = true; // setPlayMode then skips ending the Cast session
			setPlayMode(0, null, false);
		}
	}
	
	/**
	 * Runs two jobs on its thread: advancing the queue after a track completes, and the fade-in
	 * resume that a focus gain triggers. Its volume field is a 0.0 to 1.0 factor applied to
	 * targetVolume.
	 */
	private static class VolumeFadeHandler extends Handler {
		static final int GO_NEXT_SONG = 1;
		static final int GO_FADE_IN = 2;
		private float volume = 1.0f;
		private int targetVolume;
		
		private final WeakReference<AudioPlaybackService> serviceRef;
		private final WeakReference<PlayQueue> playlistRef;
		private final WeakReference<AudioManager> audioManagerRef;
		
		private AudioPlaybackService service;
		
		VolumeFadeHandler(AudioPlaybackService serviceInst, PlayQueue playlistInst, AudioManager audioManager) {
			this.serviceRef = new WeakReference<AudioPlaybackService>(serviceInst);
			this.playlistRef = new WeakReference<PlayQueue>(playlistInst);
			this.audioManagerRef = new WeakReference<AudioManager>(audioManager);
			this.service = serviceRef.get();
		}
		
		@Override
		public void handleMessage(Message msg) {
			Logger.debug(logTag, "mMediaplayerHandler.handleMessage> " + msg.what);
			
			switch (msg.what) {
			case GO_NEXT_SONG:
				// At the end of a non-looping queue playback stops with position 0; otherwise the
				// next track loads and plays. Listeners get onCompletion after either branch.
				if (!playlistRef.get().isLoopEnabled() && playlistRef.get().getNextIndex() == 0) {
					service.stop();
				} else {
					service.skipToNextTrack();
				}
				
				for (Object inst : service.getPlayStateListeners()) {
					if (inst instanceof PlayStateListener) {
						((PlayStateListener) inst).onCompletion();
					}
				}
				
				break;
				
			case GO_FADE_IN:
				// The first message, while nothing plays, picks the target: the pre-duck volume if
				// ducked, else the current volume. A ducked stream gets its volume back at once;
				// otherwise volume starts at 0. Playback then starts and the handler keeps posting
				// itself every 10 ms.
				if (!service.isPlaying()) { // start playback from zero volume
					volume = 0.0f;					
					targetVolume = (service.isDucked() && service.getSavedVolume() > 0) ? service.getSavedVolume() : service.getVolume();
					
					if ( service.isDucked() && service.getSavedVolume() > 0 ) {
						// congrats, you have got your volume back
						audioManagerRef.get().setStreamVolume(AudioManager.STREAM_MUSIC, service.getSavedVolume(), AudioManager.FLAG_VIBRATE);
						service.setSavedVolume(0);
						service.setDucked(false);
						
					} else {
						service.setVolume(volume * targetVolume);
					}
					
					service.play();
					
					sendEmptyMessageDelayed(GO_FADE_IN, 10);
					
				} else { // Fading in to play
					// Once playing, each step raises the factor by 0.01, so the ramp takes about
					// 100 steps, or roughly 1 s. Example: target 10 at a factor of 0.5 sets volume
					// 5.
					volume += 0.01f;
					
					if (volume < 1.0f) {
						sendEmptyMessageDelayed(GO_FADE_IN, 10);
					} else {
						// Clamping to exactly 1.0 makes the last step land on the full target even
						// if adding 0.01 overshoots.
						volume = 1.0f;
					}
					
					service.setVolume(volume * targetVolume);
				}
				
				break;
			}
			
		}
	}
	
	public interface PlayStateListener {
		/**
		 * The state codes are the same whatever player is active, since each player's callbacks
		 * map their own states onto 1, 2 and 3.
		 */
		void onPlayStateChanged(int state); // 1 - playing, 2 - paused, 3 - stopped
		void onBuffering(); // buffering
		void onCompletion(); // eof
		void onTrackChanged(); // new playback track
		void onVolumeChanged(); // volume change
		void onStopRequested(); // stopped from notification
		void onPlayModeChanged(int mode); // change play mode
		void onRepeatChanged(boolean repeat); // change repeat mode
		void onShuffleChanged(boolean shuffle); // change shuffle mode
		void onError(int error); // error from player
	}
	
	public interface WiFiDevicesListener {
		/**
		 * Receives the service's live map, not a copy, on every add, remove or clear.
		 */
		void onWiFiDevicesChanged(ConcurrentHashMap<String, WiFiDev> wifiDevices);
	}
	
	public interface CastDevicesListener {
		/**
		 * Receives the service's live map, not a copy, on every add, remove or clear.
		 */
		void onCastDevicesChanged(ConcurrentHashMap<String, CastDevice> castDevices);
	}
}
