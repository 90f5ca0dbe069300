/*
 * Controls one networked speaker over a Netty socket that carries LUCI packets, and also keeps a
 * separate raw TCP tunnel to the same device. Device-sent packets enter through
 * mNettyClientHandlerListener.onPacket. They are decoded by parameter id, some values are cached
 * in the shared LuciDeviceInfo node or in fields, and each result is posted to mHandler so
 * listeners are called on that handler's thread. Outgoing requests are built as text and sent with
 * LuciCommandSender using a parameter id and GET or SET. connect() starts TunnelConnectThread,
 * which opens the tunnel socket and hands it to TunnelConnectedThread; that thread reads frames to
 * listeners and writes queued bytes through a SerializedWriteThread. The tunnel state field is
 * read and written only under the WiFiDev monitor, and setFriendlyName relies on the later SET
 * response to commit the pending name.
 */
package com.fennolor.libs.devicemanager.wifi.ls9;

import android.os.Handler;
import android.os.Process;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.fennolor.libs.devicemanager.base.IDeviceListener;
import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.base.impl.BaseDevice;
import com.fennolor.libs.devicemanager.ctcomm.CtDevice;
import com.fennolor.libs.devicemanager.logging.SerializedWriteThread;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.LuciCommandSender;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.LuciDeviceInfo;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.LuciPacket;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.Helpers;
import com.fennolor.libs.devicemanager.wifi.ls9.netty.DataPacket;
import com.fennolor.libs.devicemanager.wifi.ls9.netty.HeartbeatHandler;
import com.fennolor.libs.devicemanager.wifi.ls9.netty.NettyClient;
import com.fennolor.libs.devicemanager.wifi.ls9.netty.NettyClientHandler;

import io.netty.util.internal.ConcurrentSet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.fennolor.libs.devicemanager.logging.DeviceLog.logErrorIf;

@Keep
public class WiFiDev extends BaseDevice {

    private static final String TAG = "WiFiDev";
    /**
     * Each logErrorIf call in this class passes this flag first, so these log lines depend on the
     * library configuration switch.
     */
    private static final boolean DBG = LibraryConfig.WIFI_MANAGER_LS9;
    /**
     * Max number of listeners that can be registered
     */
    private static final int MAX_LISTENER = 20;
    /**
     * Flag to enable the tunnel connection
     */
    private static final boolean ENABLE_TUNNEL = true;
    /**
     * Carries every LUCI command sent by this class and delivers every device packet to onPacket;
     * its heartbeat, connected, connectTime and lastNotifiedTime fields are also read or written
     * directly here.
     */
    private final NettyClient mNettySocket;
    /**
     * The same instance is mutated by the MID 103 handling and by a successful MID 90 response,
     * and the public getters read their values from it.
     */
    private final LuciDeviceInfo mNode;
    /**
     * Being a set, a listener is stored at most once; registerListener limits its size to
     * MAX_LISTENER, and notify runnables iterate it on the handler thread when they run, not when
     * they are posted.
     */
    private final ConcurrentSet<IDeviceListener> mListeners = new ConcurrentSet<>();
    /**
     * Every notify method and checkAlive post to this handler, so listener callbacks never run on
     * the netty thread or on the tunnel threads.
     */
    private final Handler mHandler;
    /**
     * Cached scene name
     */
    private String mSceneName;
    /**
     * Pending device name, before we receive a setResult
     */
    private String mDeviceNamePending;
    /**
     * Non-null while a connection attempt may be running; the thread clears it itself, under the
     * WiFiDev lock, once its socket opens.
     */
    private TunnelConnectThread mTunnelConnectThread;
    /**
     * Created by tunnelConnected; connect() and disconnect() cancel it, and writeData reads it to
     * queue outgoing bytes.
     */
    private TunnelConnectedThread mTunnelConnectedThread;
    /**
     * Holds one of the TunnelState ints and is accessed only through the synchronized getter and
     * setter.
     */
    private int mTunnelConnectState = TunnelState.STATE_DISCONNECTED;
    /**
     * Listener for packets from the netty socket
     */
    private final NettyClientHandler.ClientListener mNettyClientHandlerListener =
            new NettyClientHandler.ClientListener() {
                // The body is empty, so a netty disconnect reaches no listener and does not change
                // the tunnel state.
                @Override
                public void onDisconnect(String ipAddress) {
                }

                @Override
                public void onPacket(DataPacket dataPacket) {

                    // Builds the packet fields used below (commandType, dataLength, parameterId,
                    // payload) from the raw bytes the netty handler delivered.
                    final LuciPacket packet = new LuciPacket(dataPacket.data);

                    // empty SET packets are command responses
                    if (packet.dataLength == 0
                            && LuciPacket.CommandType.SET == LuciPacket.toCommandType(packet.commandType)) {
                        onCommandResponse(packet);
                        return;
                    }

                    // Each case turns the payload into a String using the platform default
                    // charset; numeric payloads are decimal text, and any id without a case is
                    // only logged.
                    switch (packet.parameterId) {
                        // For example, a payload of "35" gives a volume of 35; text that is not a
                        // number is logged and no callback is sent.
                        case 64: // MID_VOLUME
                            try {
                                String data = new String(packet.payload);
                                int vol = Integer.parseInt(data);
                                notifyVolumeUpdate(vol);
                            } catch (NumberFormatException e) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_VOLUME (64), NumberFormatException: ");
                                e.printStackTrace();
                            }
                            break;
                        case 51: // MID_CURRENT_PLAY_STATE
                            try {
                                String data = new String(packet.payload);
                                // For example, a payload of "2" maps to PAUSED; a number with no
                                // matching constant yields UNDEFINED, which is still passed on to
                                // listeners.
                                PlayStateType playState = PlayStateType.find(Integer.parseInt(data));
                                if (PlayStateType.UNDEFINED == playState) {
                                    // unknown play state is still reported
                                }
                                notifyPlayStateUpdate(playState);
                            } catch (NumberFormatException e) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_CURRENT_PLAY_STATE (51), NumberFormatException: ");
                                e.printStackTrace();
                            }
                            break;
                        // For example, a payload of "12000" is passed on as 12000 to
                        // onCurrentTimeUpdate, whose parameter is named in milliseconds.
                        case 49: // MID_CURRENT_TIME
                            try {
                                String data = new String(packet.payload);
                                int currentTime = Integer.parseInt(data);
                                notifyCurrentTimeUpdate(currentTime);
                            } catch (NumberFormatException e) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_CURRENT_TIME (49), NumberFormatException: ");
                                e.printStackTrace();
                            }
                            break;
                        case 50: // MID_CURRENT_SOURCE
                            // Declared outside the try so the catch block can still inspect the
                            // text after Integer.parseInt fails.
                            String data = null;
                            try {
                                data = new String(packet.payload);
                                int id = Integer.parseInt(data);
                                // For example, "19" maps to BLUETOOTH, while an id with no
                                // constant, such as 11, is logged and still passed on as
                                // UNDEFINED.
                                SourceType sourceType = SourceType.find(id);
                                if (SourceType.UNDEFINED == sourceType) {
                                    logErrorIf(DBG, TAG, "onMessageReceived> unhandled source type: " + id);
                                }
                                notifyCurrentSourceUpdate(sourceType);
                            } catch (NumberFormatException e) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_CURRENT_SOURCE (50), NumberFormatException: ");
                                e.printStackTrace();
                                // special handle NO_SOURCE
                                if (!TextUtils.isEmpty(data) && data.compareTo("NO_SOURCE") == 0) {
                                    notifyCurrentSourceUpdate(SourceType.NO_SOURCE);
                                }
                            }
                            break;
                        case 53:
                            // payload not handled
                            String playlistData = new String(packet.payload);
                            break;
                        case 54:
                            String state = new String(packet.payload);
                            // The payload is matched exactly against each constant's text, for
                            // example "error_nonextsong" gives ERR_NO_NEXT_SONG; any other text
                            // gives UNDEFINED.
                            PlaylistStateType playlistState = PlaylistStateType.find(state);
                            if (playlistState == PlaylistStateType.UNDEFINED) {
                                // unknown playlist state is still reported
                            }
                            notifyPlaylistStateUpdate(playlistState);
                            break;
                        case 40:
                            // payload not handled
                            String playControlData = new String(packet.payload);
                            break;
                        case 42: // MID_GET_UI
                            try {
                                String getUIData = new String(packet.payload);
                                // Expected shape: {"CMD ID":3, "Title":..., "Window
                                // CONTENTS":{...}}. Each getInt, getString and getLong throws
                                // JSONException on a missing or mistyped key, so one bad field
                                // drops the whole update.
                                JSONObject root = new JSONObject(getUIData);
                                int cmdId = root.getInt("CMD ID");
                                String title = root.getString("Title");

                                // only CMD ID 3 is handled
                                if (cmdId != 3) {
                                    logErrorIf(DBG, TAG, "onMessageReceived> unhandled CMD ID in MID_GET_UI (42): " + cmdId);
                                    // This break exits the switch from inside the try, so any CMD
                                    // ID other than 3 produces no callback.
                                    break;
                                }
                                JSONObject playView = root.getJSONObject("Window CONTENTS");
                                PlayViewUI ui = new PlayViewUI();
                                ui.trackName = playView.getString("TrackName");
                                ui.artist = playView.getString("Artist");
                                ui.album = playView.getString("Album");
                                ui.genre = playView.getString("Genre");
                                ui.playURL = playView.getString("PlayUrl");
                                ui.coverArtURL = playView.getString("CoverArtUrl");
                                ui.totalTimeMS = playView.getLong("TotalTime");
                                ui.currentTimeMS = playView.getLong("Current_time");
                                ui.playState = PlayStateType.find(playView.getInt("PlayState"));
                                ui.repeatMode = RepeatMode.find(playView.getInt("Repeat"));
                                ui.shuffleMode = ShuffleMode.find(playView.getInt("Shuffle"));
                                ui.currentSource = SourceType.find(playView.getInt("Current Source"));

                                // Listeners all receive this same PlayViewUI instance, whose
                                // fields are public and mutable.
                                notifyPlayViewUIUpdate(ui);
                            } catch (JSONException e) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_GET_UI (42), JSONException: ");
                                e.printStackTrace();
                            }
                            break;
                        case 90: // MID_DEVNAME
                            // Listeners get the name straight from the packet; this case leaves
                            // the cached node.friendlyName untouched.
                            String friendlyName = new String(packet.payload);
                            notifyFriendlyNameUpdate(friendlyName);
                            break;
                        case 103: // MID_QUERY_DDMS_MODE
                            String modeData = new String(packet.payload);
                            logErrorIf(DBG, TAG, "onMessageReceived> MID_QUERY_DDMS_MODE (103) returns: " + modeData);
                            // The payload is comma-separated as device state, speaker type, then
                            // SSID or zone id. String.split drops trailing empty strings, so
                            // "a,b," has length 2 and fails this check, while "a,,c" has length 3
                            // and stops at the empty second field. Fields past the third are
                            // ignored.
                            String[] modeSplit = modeData.split(",");
                            // sanity check
                            if (modeSplit.length < 3) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_QUERY_DDMS_MODE returns invalid format: " + modeData);
                                break;
                            }
                            if (TextUtils.isEmpty(modeSplit[0])) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_QUERY_DDMS_MODE, 1st part of data is null! ignore: " + modeData);
                                break;
                            }
                            // The fields are processed in order, and a later invalid field stops
                            // processing without undoing updates already applied from earlier
                            // fields.
                            DeviceState devState = Helpers.getDeviceStateFromString(modeSplit[0]);
                            if (devState == DeviceState.UNDEFINED) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_QUERY_DDMS_MODE, unknown device type returned, ignore: " + modeData);
                                break;
                            }
                            // A notification is sent only when the parsed value differs from the
                            // cached one, so repeating the same report makes no callback.
                            if (getNode().deviceState != devState) {
                                getNode().deviceState = devState;
                                notifyDeviceStateChanged(devState);
                            }

                            if (TextUtils.isEmpty(modeSplit[1])) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_QUERY_DDMS_MODE, 2nd part of data is null! ignore: " + modeData);
                                break;
                            }
                            SpeakerType spkType = Helpers.getSpeakerTypeFromString(modeSplit[1]);
                            if (spkType == SpeakerType.UNDEFINED) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_QUERY_DDMS_MODE, unknown speaker type returned, ignore: " + modeData);
                                break;
                            }
                            if (getNode().speakerType != spkType) {
                                getNode().speakerType = spkType;
                                notifySpeakerTypeChanged(spkType);
                            }

                            if (TextUtils.isEmpty(modeSplit[2])) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_QUERY_DDMS_MODE, 3rd part of data is null! ignore: " + modeData);
                                break;
                            }
                            // How the third field is read depends on the cached network mode:
                            // HOME_AP stores it as the concurrent SSID, and any other mode,
                            // UNDEFINED included, stores it as the zone id.
                            final String ssidOrZoneId = modeSplit[2];
                            final boolean isHomeAP = (getNode().networkMode == NetworkMode.HOME_AP);
                            if (isHomeAP) {
                                if (getNode().concurrentSsid.compareTo(ssidOrZoneId) != 0) {
                                    getNode().concurrentSsid = ssidOrZoneId;
                                    notifyConcurrentSSIDChanged(ssidOrZoneId);
                                }
                            } else {
                                if (getNode().zoneId.compareTo(ssidOrZoneId) != 0) {
                                    getNode().zoneId = ssidOrZoneId;
                                    notifyZoneIDChanged(ssidOrZoneId);
                                }
                            }
                            break;
                        case 105:
                            // payload not handled
                            String networkModeData = new String(packet.payload);
                            break;
                        case 106:
                            // payload not handled
                            String spkTypeData = new String(packet.payload);
                            break;
                        case 107: // MID_SCENE_NAME
                            String sceneName = new String(packet.payload);
                            // An empty name is ignored and the cache stays as it was; a name equal
                            // to the cached one is also skipped, so listeners see each new name
                            // only once in a row.
                            if (TextUtils.isEmpty(sceneName)) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_SCENE_NAME returns empty string!");
                                break;
                            }
                            if (mSceneName != null && mSceneName.compareTo(sceneName) == 0) {
                                // no need to update
                                break;
                            }
                            mSceneName = sceneName;
                            notifySceneNameUpdate(sceneName);
                            break;
                        case 124:
                            // payload not handled
                            String confApData = new String(packet.payload);
                            break;
                        case 208:
                            // The payload is the key:value text that answers a READ_ request sent
                            // by one of the query methods on id 208.
                            String jsonNVValue = new String(packet.payload);
                            onNVValueReadResponse(jsonNVValue);
                            break;
                        case 219: // MID_ZONE_VOLUME
                            try {
                                String volData = new String(packet.payload);
                                // Parsed the same way as MID 64; for example "40" is passed to
                                // onZoneVolumeUpdate as 40.
                                int vol = Integer.parseInt(volData);
                                notifyZoneVolumeUpdate(vol);
                            } catch (NumberFormatException e) {
                                logErrorIf(DBG, TAG, "onMessageReceived> MID_ZONE_VOLUME (219), NumberFormatException: ");
                                e.printStackTrace();
                            }
                            break;
                        default:
                            logErrorIf(DBG, TAG, "onMessageReceived> Unhandled MID: " + packet.parameterId
                                    + ", Data: " + new String(packet.payload));
                            break;
                    }
                }
            };

    /**
     * Package-private; the caller supplies the node and the socket. Adding the listener here means
     * device packets are routed into onPacket from this point on.
     */
    WiFiDev(String address, String upCaseName, String friendlyName, Handler handler, LuciDeviceInfo node, NettyClient nodeSocket) {
        super(address, upCaseName, friendlyName);
        mNode = node;
        mNettySocket = nodeSocket;
        mNettySocket.addListener(mNettyClientHandlerListener);
        mHandler = handler;
    }

    /**
     * Runs once on the Handler after timeoutMillis; it does not repeat on its own. Nothing happens
     * when the socket has no heartbeat handler. Otherwise the connected flag is refreshed, and a dead
     * device is reported through the heartbeat listener's onDeviceUnresponsive.
     */
    private void checkAlive(long timeoutMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starts as false, so a heartbeat that has no remote address is treated as
                // unreachable.
                boolean alive = false;
                NettyClient nettySocket = mNettySocket;
                if (nettySocket.heartbeat != null) {
                    HeartbeatHandler heartbeat = nettySocket.heartbeat;
                    if (heartbeat.remoteAddress != null) {
                        if (HeartbeatHandler.isHostReachable(heartbeat.remoteAddress)) {
                            alive = true;
                        }
                    }
                    // The connected flag is overwritten on every run, whether the check succeeds
                    // or fails.
                    nettySocket.connected = alive;
                    if (!nettySocket.connected) {
                        // report the dead device to the heartbeat listener
                        HeartbeatHandler deadHeartbeat = nettySocket.heartbeat;
                        if (deadHeartbeat.remoteAddress != null && deadHeartbeat.listener != null) {
                            deadHeartbeat.listener.onDeviceUnresponsive(deadHeartbeat.remoteAddress);
                        }
                    }
                }
            }
        }, timeoutMillis);
    }

    /**
     * Synchronized on the same monitor as setTunnelConnectState and tunnelConnected, so reads made
     * from other threads see the last state those methods wrote.
     */
    private synchronized int getTunnelConnectState() {
        return mTunnelConnectState;
    }

    /**
     * Each notify method follows this pattern: the value is captured as final and posted to
     * mHandler, and at run time only listeners that implement WiFiDevListener get the callback,
     * while plain IDeviceListeners are skipped.
     */
    private void notifyConcurrentSSIDChanged(final String ssid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onConcurrentSSIDUpdate(ssid);
                    }
                }
            }
        });
    }

    private void notifyCurrentSourceUpdate(final SourceType sourceType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onCurrentSourceUpdate(sourceType);
                    }
                }
            }
        });
    }

    private void notifyCurrentTimeUpdate(final int ms) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onCurrentTimeUpdate(ms);
                    }
                }
            }
        });
    }

    private void notifyDefaultSceneNameUpdate(final String defaultSceneName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onDefaultSceneNameUpdate(defaultSceneName);
                    }
                }
            }
        });
    }

    /**
     * Called only after the node's deviceState has already been changed, so a listener that reads
     * getDeviceState during the callback sees the new value.
     */
    private void notifyDeviceStateChanged(final DeviceState deviceState) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onDeviceStateUpdate(deviceState);
                    }
                }
            }
        });
    }

    private void notifyFirmwareVerUpdate(final String fwVersion) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onFirmwareVerUpdate(fwVersion);
                    }
                }
            }
        });
    }

    private void notifyFriendlyNameUpdate(final String friendlyName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onFriendlyNameUpdate(friendlyName);
                    }
                }
            }
        });
    }

    private void notifyHardwareVerUpdate(final String hwVersion) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onHardwareVerUpdate(hwVersion);
                    }
                }
            }
        });
    }

    private void notifyManufacturerUpdate(final String manufacturer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onManufacturerUpdate(manufacturer);
                    }
                }
            }
        });
    }

    private void notifyModelNumUpdate(final String modelNum) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onModelNumUpdate(modelNum);
                    }
                }
            }
        });
    }

    private void notifyModelUpdate(final String model) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onModelUpdate(model);
                    }
                }
            }
        });
    }

    private void notifyPlayStateUpdate(final PlayStateType playState) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onPlayStateUpdate(playState);
                    }
                }
            }
        });
    }

    private void notifyPlayViewUIUpdate(final PlayViewUI ui) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onPlayViewUIUpdate(ui);
                    }
                }
            }
        });
    }

    private void notifyPlaylistStateUpdate(final PlaylistStateType state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onPlaylistStateUpdate(state);
                    }
                }
            }
        });
    }

    private void notifySACSSIDPrefixUpdate(final String ssidPrefix) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onSACSSIDPrefixUpdate(ssidPrefix);
                    }
                }
            }
        });
    }

    private void notifySceneNameUpdate(final String sceneName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onSceneNameUpdate(sceneName);
                    }
                }
            }
        });
    }

    private void notifySerialNumUpdate(final String serialNum) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onSerialNumUpdate(serialNum);
                    }
                }
            }
        });
    }

    /**
     * Driven only by the acknowledgement for id 125, which is the id setWiFiNetwork sends.
     */
    private void notifySetWiFiNetworkResult(final boolean succeeded) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onSetWiFiNetworkResult(succeeded);
                    }
                }
            }
        });
    }

    private void notifySpeakerTypeChanged(final SpeakerType spkType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onSpeakerTypeUpdate(spkType);
                    }
                }
            }
        });
    }

    private void notifyStandAloneSSIDPasskeyUpdate(final String ssidPasskey) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onStandAloneSSIDPasskeyUpdate(ssidPasskey);
                    }
                }
            }
        });
    }

    private void notifyStandAloneSSIDPrefixUpdate(final String ssidPrefix) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onStandAloneSSIDPrefixUpdate(ssidPrefix);
                    }
                }
            }
        });
    }

    /**
     * Unlike the property notifiers, this calls every registered listener, because onConnectStatus
     * is part of the base IDeviceListener.
     */
    private void notifyTunnelConnectStatus(final boolean connected) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    iListener.onConnectStatus(connected);
                }
            }
        });
    }

    /**
     * The array is handed over without copying, so each listener receives the same frame array;
     * len equals its length.
     */
    private void notifyTunnelReadData(final byte[] data, final int len) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    iListener.onReadData(data, len);
                }
            }
        });
    }

    private void notifyVolumeUpdate(final int volume) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onVolumeUpdate(volume);
                    }
                }
            }
        });
    }

    private void notifyZoneIDChanged(final String zoneID) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onZoneIDUpdate(zoneID);
                    }
                }
            }
        });
    }

    private void notifyZoneVolumeUpdate(final int volume) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDeviceListener iListener : mListeners) {
                    if (iListener instanceof WiFiDevListener) {
                        ((WiFiDevListener) iListener).onZoneVolumeUpdate(volume);
                    }
                }
            }
        });
    }

    /**
     * Receives only SET acknowledgements, which are zero-length SET packets split off in onPacket.
     */
    private void onCommandResponse(LuciPacket packet) {
        switch (packet.parameterId) {
            case 90: // MID_DEVNAME
                // A failed status keeps mDeviceNamePending, so the next successful id 90
                // acknowledgement commits whichever name is pending at that time.
                if (packet.getCommandStatus() == LuciPacket.CommandStatus.SUCCESS) {
                    if (mDeviceNamePending != null) {
                        getNode().friendlyName = mDeviceNamePending;
                        notifyFriendlyNameUpdate(mDeviceNamePending);
                        mDeviceNamePending = null;
                    }
                }
                break;
            case 125: // MID_CONF_NETWORK
                // SUCCESS is reported as true and any other status as false.
                notifySetWiFiNetworkResult(packet.getCommandStatus() == LuciPacket.CommandStatus.SUCCESS);
                break;
            default:
                logErrorIf(DBG, TAG, "onCommandResponse> MID: " + packet.parameterId + " returns commandStatus: " + packet.getCommandStatus());
                break;
        }
    }

    /**
     * For example, "Model_num:X2" notifies X2 to onModelNumUpdate. Because split cuts at every
     * colon, "ddms_password:ab:cd" passes only "ab". "Model:" has length 1 after split drops
     * trailing empty strings, so it is logged as invalid. Keys are matched case-sensitively.
     */
    private void onNVValueReadResponse(String response) {
        // data is key:value format
        String[] split = response.split(":");
        // sanity check
        if (split.length < 2) {
            logErrorIf(DBG, TAG, "onNVValueReadResponse> invalid response: " + response);
            return;
        }
        if (split[0].compareTo("ddms_SSID") == 0) {
            notifyStandAloneSSIDPrefixUpdate(split[1]);
        } else if (split[0].compareTo("ddms_password") == 0) {
            notifyStandAloneSSIDPasskeyUpdate(split[1]);
        } else if (split[0].compareTo("WAC_SSID") == 0) {
            notifySACSSIDPrefixUpdate(split[1]);
        } else if (split[0].compareTo("Model") == 0) {
            notifyModelUpdate(split[1]);
        } else if (split[0].compareTo("Model_num") == 0) {
            notifyModelNumUpdate(split[1]);
        } else if (split[0].compareTo("Serial_num") == 0) {
            notifySerialNumUpdate(split[1]);
        } else if (split[0].compareTo("Manufacturer") == 0) {
            notifyManufacturerUpdate(split[1]);
        } else if (split[0].compareTo("Hardware_version") == 0) {
            notifyHardwareVerUpdate(split[1]);
        } else if (split[0].compareTo("Firmware_version") == 0) {
            notifyFirmwareVerUpdate(split[1]);
        } else if (split[0].compareTo("Scene_Name") == 0) {
            notifyDefaultSceneNameUpdate(split[1]);
        } else {
            logErrorIf(DBG, TAG, "onNVValueReadResponse> Unhandled NV value response: " + response);
        }
    }

    /**
     * The answer comes back as a MID 107 packet, and onPacket caches and reports it.
     */
    private void querySceneName() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 107, null, LuciPacket.CommandType.GET);
    }

    /**
     * Shared by playUrl and queryCurrentUI, which differ only in the control text sent on id 41.
     */
    private void setBrowseControl(String controlString) {
        LuciCommandSender.sendCommand(mNettySocket, (short) 41, controlString, LuciPacket.CommandType.SET);
    }

    /**
     * Shared by seek, the PlayControlKey overload, setRepeatMode and setShuffleMode, each of which
     * sends plain control text on id 40.
     */
    private void setPlayControl(String controlString) {
        LuciCommandSender.sendCommand(mNettySocket, (short) 40, controlString, LuciPacket.CommandType.SET);
    }

    /**
     * Only the CONNECTED transition notifies here; the lost path notifies false itself,
     * disconnect() changes the state without any callback, and the failed path notifies without
     * changing the state.
     */
    private synchronized void setTunnelConnectState(final int state) {
        mTunnelConnectState = state;

        // notify if needed
        if (mTunnelConnectState == TunnelState.STATE_CONNECTED) {
            notifyTunnelConnectStatus(true);
        }
    }

    /**
     * Runs on the connect thread. The reader thread is started before the state becomes CONNECTED,
     * so writeData keeps returning false until that moment and never sees CONNECTED without a
     * reader thread.
     */
    private synchronized void tunnelConnected(Socket socket) {
        // Start the thread to manage the connection and perform transmissions
        mTunnelConnectedThread = new TunnelConnectedThread(socket);
        mTunnelConnectedThread.start();

        setTunnelConnectState(TunnelState.STATE_CONNECTED);
    }

    /**
     * The state stays CONNECTING after a failed attempt; listeners only get false, and isConnected
     * still returns false.
     */
    private void tunnelConnectionFailed() {
        notifyTunnelConnectStatus(false);
    }

    /**
     * Called from the reader thread when its read loop ends, whether through EOF or another
     * IOException.
     */
    private void tunnelConnectionLost() {
        setTunnelConnectState(TunnelState.STATE_DISCONNECTED);

        notifyTunnelConnectStatus(false);
    }

    /**
     * For example, "song.mp3" is sent as "ADDTRACK:LMCurrentPL#song.mp3" with SET on id 52.
     */
    public void appendToCurrentPlaylist(String playUrl) {
        String controlString = String.format("ADDTRACK:%1$s#%2$s", "LMCurrentPL", playUrl);
        LuciCommandSender.sendCommand(mNettySocket, (short) 52, controlString, LuciPacket.CommandType.SET);
    }

    /**
     * Sends "CLEAR:LMCurrentPL" on id 52, the same id the other playlist methods use.
     */
    public void clearUrlPlaylist() {
        String controlString = String.format("CLEAR:%1$s", "LMCurrentPL");
        LuciCommandSender.sendCommand(mNettySocket, (short) 52, controlString, LuciPacket.CommandType.SET);
    }

    @Override
    public void connect() {
        // Without a netty handler the method only logs and returns, so listeners get no connect
        // status at all.
        if (mNettySocket.handler == null) {
            logErrorIf(DBG, TAG, "connect> device disconnected...");
            return;
        }

        if (ENABLE_TUNNEL) {
            // Cancel any thread attempting to make a connection
            if (getTunnelConnectState() == TunnelState.STATE_CONNECTING) {
                if (mTunnelConnectThread != null) {
                    mTunnelConnectThread.cancel();
                    mTunnelConnectThread = null;
                }
            }

            // Cancel any thread currently running a connection
            if (mTunnelConnectedThread != null) {
                mTunnelConnectedThread.cancel();
                mTunnelConnectedThread = null;
            }

            // CONNECTING is set before the thread starts, so it cannot undo the thread's CONNECTED.
            setTunnelConnectState(TunnelState.STATE_CONNECTING);

            // Start the thread to connect with the given device
            mTunnelConnectThread = new TunnelConnectThread(getIP());
            // getIP supplies the host, so the tunnel goes to the same device address the node
            // describes.
            mTunnelConnectThread.start();
        }
    }

    @Override
    public void disconnect() {
        // Cancel any thread attempting to make a connection
        if (mTunnelConnectThread != null) {
            mTunnelConnectThread.cancel();
            mTunnelConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mTunnelConnectedThread != null) {
            mTunnelConnectedThread.cancel();
            mTunnelConnectedThread = null;
        }

        setTunnelConnectState(TunnelState.STATE_DISCONNECTED);
    }

    @Override
    public String getAddress() {
        // mAddress is the address passed to the BaseDevice constructor.
        return mAddress;
    }

    public String getConcurrentSSID() {
        return getNode().concurrentSsid;
    }

    /**
     * Reads the socket's connectTime field directly; nothing in this class sets that field.
     */
    long getCreationTime() {
        return mNettySocket.connectTime;
    }

    public DeviceState getDeviceState() {
        return getNode().deviceState;
    }

    @Override
    public String getFriendlyName() {
        // query the latest name; the cached one is returned meanwhile
        LuciCommandSender.sendCommand(mNettySocket, (short) 90, null, LuciPacket.CommandType.GET);

        return getNode().friendlyName;
    }

    public String getIP() {
        // The text form of the node's address; connect() uses it as the tunnel host.
        return getNode().nodeAddress.getHostAddress();
    }

    long getLastNotifiedTime() {
        return mNettySocket.lastNotifiedTime;
    }

    @Override
    public int getMtuSize() {
        // No size limit is set here, so writeData queues the whole range it is given in one call.
        return Integer.MAX_VALUE;
    }

    NettyClient getNettySocket() {
        return mNettySocket;
    }

    public NetworkMode getNetworkMode() {
        return getNode().networkMode;
    }

    /**
     * Returns the same mutable node that onPacket and onCommandResponse update.
     */
    LuciDeviceInfo getNode() {
        return mNode;
    }

    public String getPort() {
        return getNode().port;
    }

    /**
     * Get device's scene name.
     * If it has not been received yet, a query is issued and listeners get
     * notified once the device answers.
     *
     * @return device's cached scene name, null for unknown
     */
    public String getSceneName() {
        // Each call sends a new query until a non-empty name arrives, so callers polling before
        // the reply produce repeated GETs.
        if (mSceneName == null) {
            // if we never received it, issue a query
            querySceneName();
        }
        // return the cached scene name
        return mSceneName;
    }

    public SpeakerType getSpeakerType() {
        return getNode().speakerType;
    }

    public String getUSN() {
        return getNode().usn;
    }

    public WiFiBand getWiFiBand() {
        return getNode().wifiBand;
    }

    public String getWiFiFwVersion() {
        return getNode().firmwareVersion;
    }

    public String getZoneID() {
        return getNode().zoneId;
    }

    @Override
    public boolean isConnected() {
        return getTunnelConnectState() == TunnelState.STATE_CONNECTED;
    }

    /**
     * isFree, isMaster and isSlave all read the deviceState that the MID 103 handling writes;
     * while it is UNDEFINED all three return false.
     */
    public boolean isFree() {
        return getNode().deviceState == DeviceState.FREE;
    }

    public boolean isMaster() {
        return getNode().deviceState == DeviceState.MASTER;
    }

    @Override
    public boolean isSingleConnection() {
        return false;
    }

    public boolean isSlave() {
        return getNode().deviceState == DeviceState.SLAVE;
    }

    public void playUrl(String filePathUrl) {
        // For example, "song.mp3" becomes "PLAYITEM:DIRECT:song.mp3" on id 41.
        setBrowseControl(String.format("PLAYITEM:DIRECT:%1$s", filePathUrl));
    }

    /**
     * For index 1 and the URLs a and b, this sends
     * UPDATECURRENT:{"PlayIndex":1,"UrlList":[{"Url":"DIRECT:a"},{"Url":"DIRECT:b"}]} on id 52. An
     * empty array sends an empty UrlList, a null array throws NullPointerException in the loop,
     * and a JSONException is printed and nothing is sent.
     */
    public void playUrls(int playIndex, String[] filePathUrls) {
        try {
            JSONObject json = new JSONObject();
            json.put("PlayIndex", playIndex);

            JSONArray urlList = new JSONArray();
            for (String playUrl : filePathUrls) {
                JSONObject playUrlObj = new JSONObject();
                playUrlObj.put("Url"
                        , String.format("DIRECT:%1$s", playUrl));
                urlList.put(playUrlObj);
            }
            json.put("UrlList", urlList);

            String controlString = String.format("UPDATECURRENT:%1$s", json.toString());
            LuciCommandSender.sendCommand(mNettySocket, (short) 52, controlString, LuciPacket.CommandType.SET);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void queryCurrentPlayState() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 51, null, LuciPacket.CommandType.GET);
    }

    public void queryCurrentPlaylist() {
        // Sends "GETCONTENT:LMCurrentPL" as a SET on id 52, not as a GET.
        String controlString = String.format("GETCONTENT:%1$s", "LMCurrentPL");
        LuciCommandSender.sendCommand(mNettySocket, (short) 52, controlString, LuciPacket.CommandType.SET);
    }

    public void queryCurrentSource() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 50, null, LuciPacket.CommandType.GET);
    }

    public void queryCurrentUI() {
        // The request goes out as browse control text on id 41.
        setBrowseControl("GETUI:PLAY");
    }

    public void queryDDMSMode() {
        // The reply arrives as a MID 103 packet, whose three fields update the device state,
        // speaker type, and SSID or zone id.
        LuciCommandSender.sendCommand(mNettySocket, (short) 103, null, LuciPacket.CommandType.GET);
    }

    /**
     * Each READ_ query is sent as SET on id 208 with the key after READ_; the device's key:value
     * reply goes through onNVValueReadResponse, which picks the notifier by that same key.
     */
    public void queryDefaultSceneName() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 208
                , String.format("READ_%1$s", "Scene_Name"), LuciPacket.CommandType.SET);
    }

    public void queryFirmwareVersion() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 208
                , String.format("READ_%1$s", "Firmware_version"), LuciPacket.CommandType.SET);
    }

    public void queryHardwareVersion() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 208
                , String.format("READ_%1$s", "Hardware_version"), LuciPacket.CommandType.SET);
    }

    public void queryManufacturer() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 208
                , String.format("READ_%1$s", "Manufacturer"), LuciPacket.CommandType.SET);
    }

    public void queryModel() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 208
                , String.format("READ_%1$s", "Model"), LuciPacket.CommandType.SET);
    }

    public void queryModelNum() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 208
                , String.format("READ_%1$s", "Model_num"), LuciPacket.CommandType.SET);
    }

    public void querySACSSIDPrefix() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 208
                , String.format("READ_%1$s", "WAC_SSID"), LuciPacket.CommandType.SET);
    }

    public void querySerialNum() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 208
                , String.format("READ_%1$s", "Serial_num"), LuciPacket.CommandType.SET);
    }

    public void queryStandAloneSSIDPasskey() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 208
                , String.format("READ_%1$s", "ddms_password"), LuciPacket.CommandType.SET);
    }

    public void queryStandAloneSSIDPrefix() {
        LuciCommandSender.sendCommand(mNettySocket, (short) 208
                , String.format("READ_%1$s", "ddms_SSID"), LuciPacket.CommandType.SET);
    }

    public void queryVolume() {
        // The reply arrives as MID 64 and is reported through onVolumeUpdate.
        LuciCommandSender.sendCommand(mNettySocket, (short) 64, null, LuciPacket.CommandType.GET);
    }

    public void queryZoneVolume() {
        // The reply arrives as MID 219 and is reported through onZoneVolumeUpdate.
        LuciCommandSender.sendCommand(mNettySocket, (short) 219, null, LuciPacket.CommandType.GET);
    }

    @Override
    public void registerListener(IDeviceListener listener) {
        // sanity check
        if (mListeners.size() >= MAX_LISTENER) {
            throw new IllegalStateException("too many listeners! are you freeing unused listeners?");
        }

        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void seek(long milliseconds) {
        // For example, 5000 is sent as "SEEK:5000" on id 40.
        setPlayControl("SEEK" + ":" + String.valueOf(milliseconds));
    }

    public void setDefaultSceneName(String defaultSceneName) {
        // sanity check
        if (TextUtils.isEmpty(defaultSceneName)) {
            throw new IllegalArgumentException("sceneName can't be null/empty!");
        }
        defaultSceneName = defaultSceneName.trim();

        // just to be sure, truncate string to 128 length
        if (defaultSceneName.length() > 128) {
            defaultSceneName = defaultSceneName.substring(0, 128);
        }

        String controlString = String.format("WRITE_%1$s,%2$s", "Scene_Name", defaultSceneName);

        LuciCommandSender.sendCommand(mNettySocket, (short) 208, controlString, LuciPacket.CommandType.SET);
    }

    public void setFriendlyName(String friendlyName) {
        // A null name throws NullPointerException here; an empty name is not rejected and is sent
        // as it is.
        friendlyName = friendlyName.trim();

        // just to be sure, truncate string to 50 length
        final int maxLength = 50;
        if (friendlyName.length() > maxLength) {
            friendlyName = friendlyName.substring(0, maxLength);
        }

        // save this name, we will change it when we receive setResult
        mDeviceNamePending = friendlyName;

        LuciCommandSender.sendCommand(mNettySocket, (short) 90, friendlyName, LuciPacket.CommandType.SET);
    }

    void setLastNotifiedTime(long now) {
        // Writes straight into the socket's field, which getLastNotifiedTime reads back.
        mNettySocket.lastNotifiedTime = now;
    }

    void setModel(String model) {
        // sanity check
        if (TextUtils.isEmpty(model)) {
            throw new IllegalArgumentException("model can't be null/empty!");
        }
        model = model.trim();

        // just to be sure, truncate string to 63 length
        if (model.length() > 63) {
            model = model.substring(0, 63);
        }

        String controlString = String.format("WRITE_%1$s,%2$s", "Model", model);

        LuciCommandSender.sendCommand(mNettySocket, (short) 208, controlString, LuciPacket.CommandType.SET);
    }

    public void setNetworkMode(NetworkMode networkMode) {
        // Compares only with the cached mode; this method never updates the cache, so the same
        // request can be sent again until the cached mode changes.
        if (getNode().networkMode == networkMode) {
            // already in this network mode
            return;
        }

        // STAND_ALONE sends id 101 and HOME_AP sends id 142, the same id as setSACMode; UNDEFINED
        // sends nothing.
        if (networkMode == NetworkMode.STAND_ALONE) {
            LuciCommandSender.sendCommand(mNettySocket, (short) 101, null, LuciPacket.CommandType.SET);
        } else if (networkMode == NetworkMode.HOME_AP) {
            LuciCommandSender.sendCommand(mNettySocket, (short) 142, null, LuciPacket.CommandType.SET);
        }
    }

    public void setPlayControl(PlayControlKey key) {
        String controlString;
        // Every current constant has a case, and PREVIOUS is the one whose text differs from its
        // name ("PREV"); the default throws for any constant without a case.
        switch (key) {
            case PLAY:
                controlString = "PLAY";
                break;
            case PAUSE:
                controlString = "PAUSE";
                break;
            case STOP:
                controlString = "STOP";
                break;
            case RESUME:
                controlString = "RESUME";
                break;
            case NEXT:
                controlString = "NEXT";
                break;
            case PREVIOUS:
                controlString = "PREV";
                break;
            case MUTE:
                controlString = "MUTE";
                break;
            case UNMUTE:
                controlString = "UNMUTE";
                break;
            case TOGGLE_FAV_STATE:
                controlString = "TOGGLEFAV";
                break;
            case TOGGLE_SHUFFLE_AIRPLAY:
                controlString = "SHUFFLETOGGLE";
                break;
            case TOGGLE_REPEAT_AIRPLAY:
                controlString = "REPEATTOGGLE";
                break;
            case START_FAST_FORWARD_BLUETOOTH:
                controlString = "FFSTART";
                break;
            case STOP_FAST_FORWARD_BLUETOOTH:
                controlString = "FFRELEASE";
                break;
            case START_FAST_BACKWARD_BLUETOOTH:
                controlString = "FRSTART";
                break;
            case STOP_FAST_BACKWARD_BLUETOOTH:
                controlString = "FRRELEASE";
                break;
            default:
                throw new IllegalArgumentException("unhandled PlayControlKey: " + key);
        }
        setPlayControl(controlString);
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        String controlString;
        // UNDEFINED has no case, so it reaches the default and throws.
        switch (repeatMode) {
            case OFF:
                controlString = "REPEAT:OFF";
                break;
            case ONE:
                controlString = "REPEAT:ONE";
                break;
            case ALL:
                controlString = "REPEAT:ALL";
                break;
            default:
                throw new IllegalArgumentException("unhandled RepeatMode: " + repeatMode);
        }
        setPlayControl(controlString);
    }

    public void setSACMode() {
        // Sends the same id as setNetworkMode(HOME_AP), but without that method's check against
        // the cached mode.
        LuciCommandSender.sendCommand(mNettySocket, (short) 142, null, LuciPacket.CommandType.SET);
    }

    public void setSACSSIDPrefix(String ssidPrefix) {
        // sanity check
        if (TextUtils.isEmpty(ssidPrefix)) {
            throw new IllegalArgumentException("ssidPrefix can't be null/empty!");
        }

        String controlString = String.format("WRITE_%1$s,%2$s", "WAC_SSID", ssidPrefix);

        LuciCommandSender.sendCommand(mNettySocket, (short) 208, controlString, LuciPacket.CommandType.SET);
    }

    public void setSceneName(String sceneName) {
        // Neither trimmed nor checked for empty, and a null name throws NullPointerException.
        // mSceneName is not changed here; the cache follows the device's next MID 107 report.
        if (sceneName.length() > 128) {
            sceneName = sceneName.substring(0, 128);
        }
        LuciCommandSender.sendCommand(mNettySocket, (short) 107, sceneName, LuciPacket.CommandType.SET);
    }

    public void setShuffleMode(ShuffleMode shuffleMode) {
        String controlString;
        // UNDEFINED reaches the default and throws, so only OFF and ON are ever sent.
        switch (shuffleMode) {
            case OFF:
                controlString = "SHUFFLE:OFF";
                break;
            case ON:
                controlString = "SHUFFLE:ON";
                break;
            default:
                throw new IllegalArgumentException("unhandled ShuffleMode: " + shuffleMode);
        }
        setPlayControl(controlString);
    }

    public void setSpeakerType(SpeakerType speakerType) {
        String controlString;
        // UNDEFINED reaches the default and throws, so the speaker type can only be set to STEREO,
        // LEFT or RIGHT.
        switch (speakerType) {
            case STEREO:
                controlString = "SETSTEREO";
                break;
            case LEFT:
                controlString = "SETLEFT";
                break;
            case RIGHT:
                controlString = "SETRIGHT";
                break;
            default:
                throw new IllegalArgumentException("Unhandled speaker type");
        }
        LuciCommandSender.sendCommand(mNettySocket, (short) 106, controlString, LuciPacket.CommandType.SET);
    }

    public void setStandAloneSSIDPasskey(String ssidPasskey) {
        // sanity check
        if (TextUtils.isEmpty(ssidPasskey)) {
            throw new IllegalArgumentException("ssidPasskey can't be null/empty!");
        }

        // For example, a passkey of abc123 is sent as "WRITE_ddms_password,abc123" on id 208.
        String controlString = String.format("WRITE_%1$s,%2$s", "ddms_password", ssidPasskey);

        LuciCommandSender.sendCommand(mNettySocket, (short) 208, controlString, LuciPacket.CommandType.SET);
    }

    public void setStandAloneSSIDPrefix(String ssidPrefix) {
        // sanity check
        if (TextUtils.isEmpty(ssidPrefix)) {
            throw new IllegalArgumentException("ssidPrefix can't be null/empty!");
        }

        String controlString = String.format("WRITE_%1$s,%2$s", "ddms_SSID", ssidPrefix);

        LuciCommandSender.sendCommand(mNettySocket, (short) 208, controlString, LuciPacket.CommandType.SET);
    }

    public void setVolume(int volume) {
        // Both ends are allowed: 0 and 100 pass, while -1 and 101 throw.
        if (volume < 0 || volume > 100) {
            throw new IllegalArgumentException("volume should be: 0 >= Vol <= 100");
        }

        String data = String.valueOf(volume);
        LuciCommandSender.sendCommand(mNettySocket, (short) 64, data, LuciPacket.CommandType.SET);
    }

    public void setWiFiNetwork(String ssid, String ssidPassword) {
        // The two values are joined with a comma and no escaping, so a comma inside the SSID goes
        // out unchanged. The outcome arrives later through onSetWiFiNetworkResult.
        String controlString = String.format("%1$s,%2$s", ssid, ssidPassword);

        LuciCommandSender.sendCommand(mNettySocket, (short) 125, controlString, LuciPacket.CommandType.SET);
    }

    public void setZoneVolume(int volume) {
        // Same 0 to 100 inclusive range as setVolume, but sent on id 219.
        if (volume < 0 || volume > 100) {
            throw new IllegalArgumentException("volume should be: 0 >= Vol <= 100");
        }

        String data = String.valueOf(volume);
        LuciCommandSender.sendCommand(mNettySocket, (short) 219, data, LuciPacket.CommandType.SET);
    }

    @Override
    public void unRegisterListener(IDeviceListener listener) {
        // sanity check
        if (!mListeners.contains(listener)) {
            throw new IllegalStateException("call registerListener first!");
        }

        mListeners.remove(listener);
    }

    @Override
    public boolean writeData(byte[] data) {
        // A null array throws NullPointerException when its length is read.
        return writeData(data, 0, data.length);
    }

    @Override
    public boolean writeData(byte[] data, int offset, int len) {
        // Returns false whenever the tunnel is not CONNECTED, so bytes sent while connecting are
        // not queued.
        if (getTunnelConnectState() != TunnelState.STATE_CONNECTED) {
            return false;
        }

        // Local reference to the connected thread
        TunnelConnectedThread connectedThread;
        connectedThread = mTunnelConnectedThread;

        // The serialized writer performs the actual write
        connectedThread.serialWriter.writeRange(data, offset, len);

        // True only means the bytes were queued; the socket write happens later in onData on the
        // writer's thread, and any error there is only logged.
        return true;
    }

    @Keep
    public enum NetworkMode {
        UNDEFINED,
        /**
         * along with zone ID
         */
        STAND_ALONE,
        /**
         * along with concurrent SSID
         */
        HOME_AP
    }

    @Keep
    public enum SpeakerType {
        UNDEFINED,
        STEREO,
        LEFT,
        RIGHT
    }

    @Keep
    public enum PlayControlKey {
        PLAY,
        PAUSE,
        STOP,
        RESUME,
        NEXT,
        PREVIOUS,
        MUTE,
        UNMUTE,
        TOGGLE_FAV_STATE,
        TOGGLE_SHUFFLE_AIRPLAY,
        TOGGLE_REPEAT_AIRPLAY,
        START_FAST_FORWARD_BLUETOOTH,
        STOP_FAST_FORWARD_BLUETOOTH,
        START_FAST_BACKWARD_BLUETOOTH,
        STOP_FAST_BACKWARD_BLUETOOTH

    }

    @Keep
    public enum DeviceState {
        UNDEFINED,
        MASTER,
        SLAVE,
        FREE
    }

    @Keep
    public enum WiFiBand {
        UNDEFINED,
        BAND_2G,
        BAND_5G
    }

    @Keep
    public enum PlaylistStateType {
        UNDEFINED("-1"),
        SUCCESS("success"),
        ERR_PLAY_FAIL("error_playfail"),
        ERR_NO_NEXT_SONG("error_nonextsong"),
        ERR_NO_PREV_SONG("error_noprevsong"),
        ERR_PLAY_FAIL_TRY_NEXT("error_playfailtrynext");

        /**
         * The exact wire text that find compares against.
         */
        final String value;

        PlaylistStateType(String value) {
            this.value = value;
        }

        /**
         * A linear scan comparing exact text; the payload "-1" matches UNDEFINED itself, so it
         * gives the same result as unknown text.
         */
        static PlaylistStateType find(String id) {
            for (PlaylistStateType psType : values()) {
                if (psType.value.compareTo(id) == 0) {
                    return psType;
                }
            }
            return UNDEFINED;
        }
    }

    @Keep
    public enum PlayStateType {
        UNDEFINED(-1),
        PLAYING(0),
        STOPPED(1),
        PAUSED(2),
        CONNECTING(3),
        RECEIVING(4),
        BUFFERING(5);

        final int value;

        PlayStateType(int id) {
            this.value = id;
        }

        /**
         * A linear scan over the constants; -1 and any number without a constant both give
         * UNDEFINED.
         */
        static PlayStateType find(int id) {
            for (PlayStateType p : values()) {
                if (p.value == id) {
                    return p;
                }
            }
            return UNDEFINED;
        }
    }

    @Keep
    public static class PlayViewUI {
        public String trackName;
        public String artist;
        public String album;
        public String genre;
        public String playURL;
        public String coverArtURL;
        public long totalTimeMS;
        public long currentTimeMS;
        public PlayStateType playState;
        public RepeatMode repeatMode;
        public ShuffleMode shuffleMode;
        public SourceType currentSource;


        @Override
        public String toString() {
            // Only concatenates the fields, so null strings print as "null".
            return "TrackName: " + trackName
                    + ", Artist: " + artist
                    + ", Album: " + album
                    + ", Genre: " + genre
                    + ", PlayURL: " + playURL
                    + ", CoverArtURL: " + coverArtURL
                    + ", TotalTime(MS): " + totalTimeMS
                    + ", CurrentTime(MS): " + currentTimeMS
                    + ", PlayState: " + playState
                    + ", RepeatMode: " + repeatMode
                    + ", ShuffleMode: " + shuffleMode
                    + ", CurrentSource: " + currentSource;
        }
    }

    @Keep
    public enum RepeatMode {
        UNDEFINED(-1),
        OFF(0),
        ONE(1),
        ALL(2);
        final int value;

        RepeatMode(int value) {
            this.value = value;
        }

        /**
         * Same lookup as PlayStateType.find; for example 2 gives ALL and 3 gives UNDEFINED.
         */
        static RepeatMode find(int id) {
            for (RepeatMode mode : values()) {
                if (mode.value == id) {
                    return mode;
                }
            }
            return UNDEFINED;
        }
    }

    @Keep
    public enum ShuffleMode {
        UNDEFINED(-1),
        OFF(0),
        ON(1);

        final int value;

        ShuffleMode(int value) {
            this.value = value;
        }

        /**
         * For example 1 gives ON, while 2 or any other number gives UNDEFINED.
         */
        static ShuffleMode find(int id) {
            for (ShuffleMode shuffleMode : values()) {
                if (shuffleMode.value == id) {
                    return shuffleMode;
                }
            }
            return UNDEFINED;
        }
    }

    @Keep
    public enum SourceType {
        UNDEFINED(-1),
        NO_SOURCE(0),
        AIRPLAY(1),
        DMR(2),
        DMP(3),
        SPOTIFY(4),
        USB(5),
        SDCARD(6),
        MELON(7),
        VTUNER(8),
        TUNEIN(9),
        MIRACAST(10),
        DDMS_SLAVE(12),
        AUX_IN(14),
        APPLE_DEVICE_OVER_USB(16),
        DIRECT_URL(17),
        BLUETOOTH(19),
        DEEZER(21),
        TIDAL(22),
        CHROMECAST_AUDIO(24);

        final int value;

        SourceType(int value) {
            this.value = value;
        }

        /**
         * The ids skip some numbers, so 11, 13, 15, 18, 20 and 23 all give UNDEFINED, as do
         * negative numbers and numbers above 24.
         */
        static SourceType find(int id) {
            for (SourceType s : values()) {
                if (s.value == id) {
                    return s;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Listener for WiFiDev property updates.
     */
    public interface WiFiDevListener extends IDeviceListener {

        /**
         * These callbacks run on mHandler's thread and reach only listeners that implement this
         * interface; plain IDeviceListeners get only onConnectStatus and onReadData.
         */
        void onConcurrentSSIDUpdate(String ssid);

        void onCurrentSourceUpdate(SourceType sourceType);

        void onCurrentTimeUpdate(int ms);

        void onDefaultSceneNameUpdate(String sceneName);

        void onDeviceStateUpdate(DeviceState deviceState);

        void onFirmwareVerUpdate(String fwVersion);

        void onFriendlyNameUpdate(String friendlyName);

        void onHardwareVerUpdate(String hwVersion);

        void onManufacturerUpdate(String manufacturer);

        void onModelNumUpdate(String modelNum);

        void onModelUpdate(String model);

        void onPlayStateUpdate(PlayStateType playState);

        void onPlayViewUIUpdate(PlayViewUI ui);

        void onPlaylistStateUpdate(PlaylistStateType playlistState);

        void onSACSSIDPrefixUpdate(String ssidPrefix);

        void onSceneNameUpdate(String sceneName);

        void onSerialNumUpdate(String serialNum);

        void onSetWiFiNetworkResult(boolean succeeded);

        void onSpeakerTypeUpdate(SpeakerType spkType);

        void onStandAloneSSIDPasskeyUpdate(String ssidPasskey);

        void onStandAloneSSIDPrefixUpdate(String ssidPrefix);

        void onVolumeUpdate(int volume);

        void onZoneIDUpdate(String zoneID);

        void onZoneVolumeUpdate(int volume);
    }

    /**
     * Inner class representing tunnel connection thread (starting) to WiFiDev device.
     */
    @SuppressWarnings("VariableNotUsedInsideIf")
    private final class TunnelConnectThread extends Thread {
        /**
         * Assigned in run only after the connect succeeds; cancel closes it only when it is set.
         */
        private Socket socket;
        private String host;

        /**
         * Receives the host from getIP() at the time connect() runs.
         */
        TunnelConnectThread(String host) {
            this.host = host;
        }

        /**
         * Closing the socket is the only stop action; the thread is not interrupted.
         */
        public final void cancel() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    logErrorIf(DBG, "TunnelConnectThread", "cancel> IOException:");
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void run() {
            // Runs at background priority, so the blocking connect does not compete with the UI
            // thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // Make connection
            try {
                // A fixed port used for every device.
                int port = 8081;
                // Blocks until connected or failed; on failure listeners get false and the thread
                // ends without touching mTunnelConnectThread.
                socket = new Socket(host, port);
            } catch (IOException e) {
                logErrorIf(DBG, "TunnelConnectThread", "run> IOException:");
                e.printStackTrace();
                tunnelConnectionFailed();
                return;
            }

            // Reset
            synchronized (WiFiDev.this) {
                mTunnelConnectThread = null;
            }

            // Start the connected thread
            tunnelConnected(socket);
        }
    }

    /**
     * Inner class representing tunnel based connected thread to WiFiDev device.
     */
    private final class TunnelConnectedThread extends Thread implements SerializedWriteThread.DataCallback {
        /**
         * These are final and shared with cancel, which another thread can call while run is
         * blocked reading.
         */
        private final Socket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        final SerializedWriteThread serialWriter;

        TunnelConnectedThread(Socket socket) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the Socket input and output streams
            try {
                // If this throws, both streams stay null and the error is only logged; the writer
                // thread is still started.
                tmpIn = socket.getInputStream();

                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                logErrorIf(DBG, "TunnelConnectedThread", "TunnelConnectedThread> temp sockets not created:", e);
                e.printStackTrace();
            }

            inputStream = tmpIn;
            outputStream = tmpOut;

            // Started with this object as its callback, so each queued range from writeData ends
            // up in onData.
            serialWriter = new SerializedWriteThread("TunnelConnectedThread", DBG);
            serialWriter.begin(this);
        }

        public final void cancel() {
            // The writer is stopped first so that no queued write runs against the streams closed
            // below.
            if (serialWriter != null)
                serialWriter.end();

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                // This can run more than once, from connect, disconnect and the end of run;
                // closing an already closed socket has no effect.
                socket.close();
            } catch (IOException e) {
                logErrorIf(DBG, "TunnelConnectedThread", "cancel> close() of connect socket failed", e);
            }
        }

        @Override
        public final void onData(byte[] data, int offset, int len) {
            // After cancel, queued data is dropped here with a log line instead of reaching the
            // output stream.
            if (socket.isClosed()) {
                logErrorIf(DBG, "TunnelConnectedThread", "serializedWrite> socket has already closed.");
                return;
            }
            try {
                // Write to the connected OutStream
                outputStream.write(data, offset, len);
            } catch (IOException e) {
                // Write failures are only logged; they neither end the tunnel nor reach the
                // caller, who has already been told true.
                logErrorIf(DBG, "TunnelConnectedThread", "serializedWrite> Exception during write", e);
                e.printStackTrace();
            }
        }

        @Override
        public final void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // A stream keeps no packet bounds: it is read and handed on one CT frame at a time.
            DataInputStream frames = new DataInputStream(inputStream);
            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // Read from the InputStream
                    byte[] frame = CtDevice.readFrame(frames);

                    // Each frame is handed on as its own array, since listeners run later.
                    notifyTunnelReadData(frame, frame.length);
                } catch (EOFException e) {
                    // end of stream, the device closed the tunnel
                    tunnelConnectionLost();
                    break;
                } catch (IOException e) {
                    logErrorIf(DBG, "TunnelConnectedThread", "run> disconnected: ");
                    e.printStackTrace();
                    tunnelConnectionLost();
                    break;
                }
            }
            // Once the tunnel has ended, its socket and serial writer are closed too.
            cancel();
        }
    }

    /**
     * Tunnel connection states
     */
    private static final class TunnelState {
        /**
         * The three int states stored in mTunnelConnectState; connect, tunnelConnected and
         * disconnect move it between them.
         */
        public static final int STATE_DISCONNECTED = 1;
        public static final int STATE_CONNECTING = 2;
        public static final int STATE_CONNECTED = 3;
        private static final int[] STATES = new int[]{STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED};
    }

}
