/*
 * Speaks a request and response control protocol with an audio device over an IDevice link. Public
 * query and set methods check for a live SerialCommandThread, build a CtPacket and queue it. That
 * thread writes one command at a time and blocks on mAckObj until the matching reply or ack wakes
 * it, or until 3000 ms pass. Incoming bytes reach the IDeviceListener built in the constructor;
 * they are framed, dispatched by command ID in processPackets, cached where stable and passed to
 * CtDeviceListeners on the main looper. Each connect clears the caches and asks for the protocol
 * version and then the payload limit.
 */
package com.fennolor.libs.devicemanager.ctcomm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.base.IDeviceListener;
import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.ctcomm.CtPacket.*;
import com.fennolor.libs.devicemanager.ctcomm.CtResponse.*;
import com.fennolor.libs.devicemanager.logging.DeviceLog;
import com.fennolor.libs.devicemanager.wifi.ls9.luci.Helpers;

import io.netty.util.internal.ConcurrentSet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Four kinds of thread touch an instance. Callers queue commands. The thread on which IDevice
 * delivers reads runs onReadData and the process methods. The SerialCommandThread sends and waits.
 * The main looper runs every listener callback, because each notify method posts through mHandler.
 * Cached fields are written on the read path and read by callers and by posted runnables, so a
 * value seen by a listener is whatever the field holds when the runnable runs.
 */
@Keep
public class CtDevice {
    
    /**
     * Single-bit masks meant to be tested with &; a value of 3 contains both bits.
     */
    public static final int BATTERY_STATUS_MASK_CHARGING = 2;
    public static final int BATTERY_STATUS_MASK_LOW_BATTERY = 1;
    
    /**
     * Each mask equals 1 << (HardwareButtonID value - 1). MEGAPHONE has ID 18, and 1 << 17 gives
     * 131072; SPDIF_OPTICAL_IN has ID 24 and mask 8388608. A button's bit can therefore be derived
     * from its ID instead of being looked up in this list.
     */
    public static final int HARDWARE_BUTTON_MASK_BLUETOOTH_CONNECT = 32;
    public static final int HARDWARE_BUTTON_MASK_BLUETOOTH_PICKUP = 64;
    public static final int HARDWARE_BUTTON_MASK_DIALOG_PLUS = 4;
    public static final int HARDWARE_BUTTON_MASK_MASTER_MUTE = 128;
    public static final int HARDWARE_BUTTON_MASK_MEGAPHONE = 131072;
    public static final int HARDWARE_BUTTON_MASK_MEGAPHONE_VOICEFX_SHORTCUT = 1048576;
    public static final int HARDWARE_BUTTON_MASK_MIC_MUTE = 16;
    public static final int HARDWARE_BUTTON_MASK_MP3_NEXT_FOLDER = 8192;
    public static final int HARDWARE_BUTTON_MASK_MP3_NEXT_TRACK = 2048;
    public static final int HARDWARE_BUTTON_MASK_MP3_PLAY_PAUSE = 512;
    public static final int HARDWARE_BUTTON_MASK_MP3_PREV_FOLDER = 4096;
    public static final int HARDWARE_BUTTON_MASK_MP3_PREV_TRACK = 1024;
    public static final int HARDWARE_BUTTON_MASK_MP3_VOICE_PLAYBACK = 16384;
    public static final int HARDWARE_BUTTON_MASK_MP3_VOICE_RECORD = 32768;
    public static final int HARDWARE_BUTTON_MASK_NOISE_REDUCTION = 256;
    public static final int HARDWARE_BUTTON_MASK_ROAR = 262144;
    public static final int HARDWARE_BUTTON_MASK_SBX = 1;
    public static final int HARDWARE_BUTTON_MASK_SCOUT = 2;
    public static final int HARDWARE_BUTTON_MASK_VIP = 65536;
    public static final int HARDWARE_BUTTON_MASK_VOICE_FOCUS = 8;
    public static final int HARDWARE_BUTTON_MASK_XVOICE = 524288;
    public static final int HARDWARE_BUTTON_MASK_SCREAM = 2097152;
    public static final int HARDWARE_BUTTON_MASK_TERA_BASS = 4194304;
    public static final int HARDWARE_BUTTON_MASK_SPDIF_OPTICAL_IN = 8388608;

    /**
     * Single-bit flags from 1 to 128, so several fit in one int and each is tested with &. For
     * example, VOLUME_CONTROL | BUTTON_CONTROL is 3.
     */
    public static final int HARDWARE_CONTROL_BATTERY_CONTROL = 4;
    public static final int HARDWARE_CONTROL_BUTTON_CONTROL = 2;
    public static final int HARDWARE_CONTROL_MIXER_CONTROL = 16;
    public static final int HARDWARE_CONTROL_SPEAKER_CONFIGURATION = 8;
    public static final int HARDWARE_CONTROL_SPEAKER_MODEL_SELECTION_CONTROL = 32;
    public static final int HARDWARE_CONTROL_SPEAKER_OUTPUT_TARGET_SELECTION_CONTROL = 128;
    public static final int HARDWARE_CONTROL_SPEAKER_PRESET_SELECTION_CONTROL = 64;
    public static final int HARDWARE_CONTROL_VOLUME_CONTROL = 1;
    /**
     * One flag for each of bits 0 through 21, with no gaps and no overlaps, so all of them fit in
     * a 22-bit mask. SURROUND is bit 0 and SURROUND_V2 is bit 21.
     */
    public static final int MALCOLM_FEATURE_AEC = 1024;
    public static final int MALCOLM_FEATURE_BASS_MANAGEMENT = 16;
    public static final int MALCOLM_FEATURE_BT_FAREND_NOISE_REDUCTION = 32768;
    public static final int MALCOLM_FEATURE_CRYSTALIZER = 2;
    public static final int MALCOLM_FEATURE_DIALOG_PLUS = 32;
    public static final int MALCOLM_FEATURE_DOLBY_D = 8192;
    public static final int MALCOLM_FEATURE_DOLBY_D_DRC = 16384;
    public static final int MALCOLM_FEATURE_DUALMIC_END_FIRING = 65536;
    public static final int MALCOLM_FEATURE_GRAPHICS_EQ = 64;
    public static final int MALCOLM_FEATURE_MIC_EQ = 262144;
    public static final int MALCOLM_FEATURE_MIC_SVM = 256;
    public static final int MALCOLM_FEATURE_NOISE_CANCELLATION = 512;
    public static final int MALCOLM_FEATURE_OPTIONAL_SPK = 524288;
    public static final int MALCOLM_FEATURE_PROFILES = 4096;
    public static final int MALCOLM_FEATURE_SPK_CALIBRATION_SUPPORT = 131072;
    public static final int MALCOLM_FEATURE_SURROUND = 1;
    public static final int MALCOLM_FEATURE_SURROUND_V2 = 2097152;
    public static final int MALCOLM_FEATURE_SVM = 4;
    public static final int MALCOLM_FEATURE_SVM_PLUS = 1048576;
    public static final int MALCOLM_FEATURE_VOICE_FOCUS = 2048;
    public static final int MALCOLM_FEATURE_VOICE_FX = 128;
    public static final int MALCOLM_FEATURE_XBASS = 8;
    /**
     * ALL_RECORDING takes bit 0, and each single source takes a higher bit from 2 to 64.
     */
    public static final int RECORDING_SOURCE_ALL_RECORDING = 1;
    public static final int RECORDING_SOURCE_AUX_IN = 4;
    public static final int RECORDING_SOURCE_BLUETOOTH_IN = 8;
    public static final int RECORDING_SOURCE_MIC_IN = 2;
    public static final int RECORDING_SOURCE_SPDIF_IN = 16;
    public static final int RECORDING_SOURCE_USB_HOST = 32;
    public static final int RECORDING_SOURCE_WHAT_U_HEAR = 64;
    /**
     * ALL_MONITORING takes bit 0, and the individual sources take bits 2 to 64.
     */
    public static final int PLAYBACK_MONITORING_SOURCE_ALL_MONITORING = 1;
    public static final int PLAYBACK_MONITORING_SOURCE_AUX_IN = 8;
    public static final int PLAYBACK_MONITORING_SOURCE_BLUETOOTH_IN = 16;
    public static final int PLAYBACK_MONITORING_SOURCE_MIC_IN_ = 4;
    public static final int PLAYBACK_MONITORING_SOURCE_SPDIF_IN = 32;
    public static final int PLAYBACK_MONITORING_SOURCE_USB_HOST = 64;
    public static final int PLAYBACK_MONITORING_SOURCE_USB_PLAYBACK = 2;
    /**
     * Each mask equals 1 << (DeviceModeID value - 1). WIFI_PLAYBACK has ID 11 and mask 1 << 10 =
     * 1024; BLUETOOTH has ID 1 and mask 1.
     */
    public static final int DEVICE_MODE_AUX_PLAYBACK = 8;
    public static final int DEVICE_MODE_BLUETOOTH = 1;
    public static final int DEVICE_MODE_HDMI_ARC_PLAYBACK = 512;
    public static final int DEVICE_MODE_HDMI_PLAYBACK = 16;
    public static final int DEVICE_MODE_OPTICAL_PLAYBACK = 64;
    public static final int DEVICE_MODE_OTT_PLAYBACK = 128;
    public static final int DEVICE_MODE_RCA_PLAYBACK = 32;
    public static final int DEVICE_MODE_SDCARD_PLAYBACK = 2;
    public static final int DEVICE_MODE_SDCARD_PLAYBACK_RECORDING = 4;
    public static final int DEVICE_MODE_USB_FLASH_DRIVE_PLAYBACK = 256;
    public static final int DEVICE_MODE_WIFI_PLAYBACK = 1024;
    /**
     * Each mask equals 1 << (UnavailableFeatureType value - 1) for the types from MALCOLM (1) to
     * RECORDING_SOURCES (6); RECORDING_SOURCES gives 1 << 5 = 32. GENERAL_FEATURE has value 0 and
     * no bit of its own.
     */
    public static final int UNAVAILABLE_GENERAL_FEATURE_MASK_ADVANCED_CONTROL = 4;
    public static final int UNAVAILABLE_GENERAL_FEATURE_MASK_FEATURE_CONTROL = 8;
    public static final int UNAVAILABLE_GENERAL_FEATURE_MASK_HARDWARE_CONTROL = 2;
    public static final int UNAVAILABLE_GENERAL_FEATURE_MASK_MALCOLM = 1;
    public static final int UNAVAILABLE_GENERAL_FEATURE_MASK_PLAYBACK_MONITORING_SOURCES = 16;
    public static final int UNAVAILABLE_GENERAL_FEATURE_MASK_RECORDING_SOURCES = 32;
    /**
     * Eight single-bit flags, 1 through 128, one per advanced control.
     */
    public static final int ADVANCED_CONTROL_BLUETOOTH_AUTO_CONNECT = 1;
    public static final int ADVANCED_CONTROL_BLUETOOTH_MODULAR_SYSTEM_SETUP = 4;
    public static final int ADVANCED_CONTROL_DEVICE_DISPLAY_TIME = 64;
    public static final int ADVANCED_CONTROL_I2C_PASSTHROUGH = 8;
    public static final int ADVANCED_CONTROL_JACK_SELECTOR = 32;
    public static final int ADVANCED_CONTROL_LED = 16;
    public static final int ADVANCED_CONTROL_ROOM_CALIBRATION = 2;
    public static final int ADVANCED_CONTROL_WHITE_NOISE = 128;
    /**
     * Flags for the second advanced-control group, bits 1 through 1024. FILE_TRANSFER equals 1,
     * which is also the only sub-feature number whose answer queryAdvancedControl2SubFeature
     * caches.
     */
    public static final int ADVANCED_CONTROL_2_AUDIO_PRESET = 128;
    public static final int ADVANCED_CONTROL_2_AUDIO_PROMPT = 2;
    public static final int ADVANCED_CONTROL_2_DEVICE_MODE = 16;
    public static final int ADVANCED_CONTROL_2_DEVICE_NAME = 512;
    public static final int ADVANCED_CONTROL_2_FACTORY_RESET = 8;
    public static final int ADVANCED_CONTROL_2_FILE_TRANSFER = 1;
    public static final int ADVANCED_CONTROL_2_MEGAPHONE = 256;
    public static final int ADVANCED_CONTROL_2_SDCARD_MEMORY = 64;
    public static final int ADVANCED_CONTROL_2_SDCARD_PLAYBACK_AND_RECORDING = 32;
    public static final int ADVANCED_CONTROL_2_SPEAKER_ADD_ONS = 4;
    public static final int ADVANCED_CONTROL_2_RELAY_MESSAGE = 1024;
    /**
     * Two bits that may be combined: 3 means both ambient and dynamic.
     */
    public static final int LIGHTSTRIP_SUBFEATURE_AMBIENT = 1;
    public static final int LIGHTSTRIP_SUBFEATURE_DYNAMIC = 2;
    private static final boolean DEBUG_SEND_DATA = true;
    /**
     * Has the same value, 1, as ADVANCED_CONTROL_2_FILE_TRANSFER, so the two cannot be told apart
     * by value.
     */
    public static final int ADVANCED_CONTROL_2_FILE_TRANSFER_FOR_FIRMWARE = 1;
    /**
     * Gates every log call and debug string in the class. It is read from LibraryConfig.COMMON
     * once, when the class loads.
     */
    private static final boolean DBG = LibraryConfig.COMMON;
    /**
     * registerListener throws once this many distinct listeners are registered, so a 21st
     * registration fails until one is removed.
     */
    private static final int MAX_LISTENER = 20;
    /**
     * Milliseconds the sender waits for each reply or ack. Object.wait does not report whether it
     * was woken or timed out, so the sender measures elapsed time and treats 3000 ms or more as a
     * timeout.
     */
    private static final int RESPONSE_TIMEOUT = 3000;
    /**
     * Extra attempts allowed per chunk in sendMultiPacketCommand. With 1, a chunk is written at
     * most twice before the whole command is dropped. sendCommand has no retry at all.
     */
    private static final int SEND_RETRY_COUNT = 1;
    private static final String TAG = "CtDevice";
    /**
     * Holds the control list and its ranges, gathered across several reply packets. The object is
     * also the lock for its own state and infos, taken by the read path, by the query and set
     * methods and by reopenQuery.
     */
    private final AudioControlInfoQuery mAudioControlInfoQuery;
    /**
     * Bound to the main looper of the Context given at creation. Every notify method posts through
     * it, so listeners run on that thread.
     */
    private final Handler mHandler;
    /**
     * The link that carries the bytes. mDeviceListener is registered on it in connect, and every
     * packet leaves through its writeData.
     */
    private final IDevice mDevice;
    /**
     * Collects Malcolm parameter values across the packets of one reply. It is keyed by ParamID,
     * so a repeated ID keeps its last value. It is cleared after the final packet has been
     * reported.
     */
    private final ConcurrentHashMap<MalcolmParam.ParamID, Float> mMalcolmParamsQuery;
    /**
     * Registered callbacks. A concurrent set lets the main thread iterate over it while other
     * threads register or unregister.
     */
    private final ConcurrentSet<CtDeviceListener> mListeners;
    /**
     * Null whenever no connection is up. It is created on each connect event and dropped on
     * disconnect, so every public command method tests it first and only logs when it is null.
     */
    private CtDevice.SerialCommandThread mCommandThread;
    /**
     * Monitor on which the sender waits after each write, and which the read path notifies when
     * the expected answer arrives.
     */
    private final java.lang.Object mAckObj;
    /**
     * Stops connect from registering mDeviceListener twice, and stops disconnect from
     * unregistering it when it is not registered.
     */
    private boolean mDeviceListenerRegistered;
    /**
     * Start time of testSendTransfer. processAckPacket compares against it when the last test
     * packet is acknowledged.
     */
    private long mSendDataStartTime;
    /**
     * Largest payload the sender puts in one packet. It is null until the device answers the
     * payload-size query, and null again after resetCache. Once set, it is the smaller of the
     * device's figure and the link MTU minus 3. Package-private, unlike the other caches.
     */
    Integer mMaxPayloadSize;
    /**
     * Set from the version reply. The first payload-size reply refuses the connection if this is
     * still null or not above 0.
     */
    private Integer mProtocolVersion;
    private String mFirmwareVersion;
    /**
     * Firmware details keyed by the index the device reports. queryFirmwareInfo answers from here
     * whenever an entry exists.
     */
    private ConcurrentHashMap<Integer, CtDevice.FirmwareInfo> mFirmwareInfoMap;
    /**
     * Built from the first device-info reply. Later queryDeviceInfo calls are answered from it
     * until the next connect clears it.
     */
    private CtDevice.DeviceInfo mDeviceInfo;
    /**
     * This Integer cache and the ones below stay null until the matching reply arrives. Each
     * matching query method notifies from the cache when it is non-null, and otherwise sends a
     * command.
     */
    private Integer mNumChannelsControl;
    private Integer mHardwareControlFeature;
    private Integer mMalcolmFeatureSupportMask;
    private Integer mAdvancedControlFeature;
    private Integer mAdvancedControl2Feature;
    /**
     * Cached answer for sub-feature 1 only. Queries for other sub-feature numbers always go to the
     * device.
     */
    private Integer mAdvCtrl2FileTransferSubFeature;
    /**
     * Flags from the feature-group reply. notifyFeatureGroupSupport unpacks five booleans from it.
     */
    private FlagsResponse mFeatureGroupSupport;
    /**
     * Battery status support. Status replies are forwarded only after this is set.
     */
    private BatteryStatusResponse mBatteryStatusSupport;
    /**
     * Battery level support. Level replies are dropped while it is null. A rejected support query
     * fills it with a fixed fallback response.
     */
    private BatteryLevelSupportResponse mBatteryLevelSupport;
    /**
     * Button support mask from operation 2 replies.
     */
    private Integer mHardwareButtonSupportMask;
    /**
     * Status-support mask from operation 3 replies. It becomes 0 when the device rejects that
     * query.
     */
    private Integer mHardwareButtonStatusSupportMask;
    /**
     * Buffers that assemble SD card text answers. Each is null between answers, grows with each
     * piece and is reset to null after the last piece is reported.
     */
    private String mSDCardOpsPlaybackFolder;
    private String mSDCardOpsPlaybackFileInfo;
    private String mSDCardOpsRecordingFolder;
    private String mSDCardOpsRecordingFileInfo;
    /**
     * Voice effect ID lists gathered per preset type. Each object is the lock for its own state
     * and list.
     */
    private final CtDevice.AudioPresetIdList mAudioPresetIDListForRecording;
    private final CtDevice.AudioPresetIdList mAudioPresetIDListForMegaphone;
    /**
     * Transaction counter for multi-packet sends. resetCache sets it to -1, and
     * sendMultiPacketCommand advances it with MultiPacket.nextTransactionId before each such
     * command.
     */
    private int mTransactionID;
    /**
     * Expected packet count for testReceiveTransfer. processPackets logs the elapsed time when the
     * packet with ID count - 1 arrives.
     */
    private int mNumOfReceiveDataPackets;
    private long mReceiveDataStartTime;
    /**
     * Packet count of testSendTransfer, used to recognise the ack of its last packet.
     */
    private int mNumOfSendDataPackets;
    /**
     * Receives connection events and raw reads from mDevice. It is built once in the constructor,
     * so every connect registers the same instance.
     */
    private final IDeviceListener mDeviceListener;

    /**
     * Private; instances come from create. The Context serves only to reach its main looper, and
     * no connection is made until connect is called.
     */
    private CtDevice(final IDevice device, final Context context) {
        super();
        this.mAudioControlInfoQuery = new AudioControlInfoQuery();
        this.mMalcolmParamsQuery = new ConcurrentHashMap<>();
        this.mListeners = new ConcurrentSet<>();
        this.mAckObj = new Object();
        this.mFirmwareInfoMap = new ConcurrentHashMap<>();
        this.mAudioPresetIDListForRecording = new AudioPresetIdList();
        this.mAudioPresetIDListForMegaphone = new AudioPresetIdList();
        // Bridges the link to the protocol. Connection changes start or stop the sender, and each
        // read is routed by its first byte to the multi-packet ack check or to frame parsing.
        this.mDeviceListener = new IDeviceListener() {
            public void onConnectStatus(boolean connected) {
                if(connected) {
                    // A fresh sender is started for every connection, because the previous one was
                    // quit on disconnect and a thread cannot be started twice.
                    CtDevice.this.mCommandThread = new SerialCommandThread();
                    CtDevice.this.mCommandThread.begin();
                    // Caches are cleared after begin but before any command is queued, so replies
                    // on this connection never mix with values from the previous one. Clearing
                    // mMaxPayloadSize also makes the handler send the next two commands unsplit.
                    CtDevice.this.resetCache();
                    // The version query goes before the payload-limit query, and the sender
                    // handles one command at a time. The version is therefore in place when the
                    // first payload-size reply runs the acceptance checks in processPackets.
                    VersionCommand versionCommand = new VersionCommand();
                    CtDevice.this.mCommandThread.enqueueCommand(versionCommand, false, false);
                    MaxPayloadSizeCommand maxPayloadSizeCommand = new MaxPayloadSizeCommand();
                    CtDevice.this.mCommandThread.enqueueCommand(maxPayloadSizeCommand, false, false);
                }
                else {
                    if(CtDevice.this.mCommandThread != null) {
                        // Quitting interrupts a sender blocked in waitAck and stops its looper.
                        // Dropping the reference makes the public methods report that the device
                        // is not connected.
                        CtDevice.this.mCommandThread.quitThread();
                        CtDevice.this.mCommandThread = null;
                    }

                    // Disconnect is reported at once. Connected, in contrast, is reported only
                    // from the first payload-size reply.
                    CtDevice.this.notifyConnectStatus(false);
                }
            }

            // Each call is taken to start a frame at data[0]; length is handed to PacketFrame
            // together with the buffer.
            public void onReadData(byte[] data, int length) {
                if(CtDevice.DBG) {
                    new StringBuilder("onReadData> ").append(length).append(" bytes read: ").append(Helpers.bytesToHexString(data, length));
                }

                // Multi-packet acks carry their own header byte. They are matched against the last
                // chunk sent rather than parsed as frames.
                if(MultiPacket.isHeaderByte(data[0])) {
                    CtDevice.this.processAckMultiPacket(data);
                }
                else if(data[0] == 90) {
                    PacketFrame frame = new PacketFrame(data, length);
                    // With no sender there is no command to match, so frames that arrive after
                    // disconnect are dropped.
                    if(CtDevice.this.mCommandThread == null) {
                        return;
                    }

                    // The current command is read once, so parsing and the ack check below both
                    // see the same command even if the sender moves on in between.
                    CtPacket currentCommand = CtDevice.this.mCommandThread.getCurrentCommand();
                    // Parsing runs before the sender is woken because it may call setBusy(true)
                    // for a reply that continues in more packets. If the sender were woken first,
                    // it could see busy still false and start the next command before the rest
                    // arrived.
                    CtDevice.this.processPackets(frame, currentCommand);
                    // A frame whose command ID equals the pending command's ID is that command's
                    // reply and wakes the sender. Ack frames wake it from inside processAckPacket
                    // instead.
                    if(currentCommand != null && currentCommand.commandId == frame.getCommand()) {
                        if(CtDevice.DBG) {
                            new StringBuilder("onReadData> received response for the cmd: ").append(currentCommand.commandIdHex());
                        }

                        CtDevice.this.notifyAck();
                    }
                }
                else if(CtDevice.DBG) {
                    new StringBuilder("onReadData> ignoring unknown start ID received: ").append(data[0]);
                }
            }
        };
        this.mHandler = new Handler(context.getMainLooper());
        this.mDevice = device;
    }

    /**
     * Each call builds a separate instance with its own listener set, caches and sender. Nothing
     * is shared between instances.
     */
    public static CtDevice create(IDevice device, Context context) {
        return new CtDevice(device, context);
    }

    /**
     * Number of Malcolm parameters that fit in one command at the current payload limit. A limit
     * of 65 gives (65 - 5) / 6 = 10. The 16-byte floor checked on connect gives at least (16 - 5)
     * / 6 = 1. mMaxPayloadSize must already be set.
     */
    private int getMaxMalcolmParams() {
        return (this.mMaxPayloadSize.intValue() - 5) / 6;
    }

    /**
     * Wakes the sender, the only thread that waits on mAckObj. Holding the lock is required by
     * Object.notify.
     */
    private void notifyAck() {
        synchronized(this.mAckObj) {
            this.mAckObj.notify();
        }
    }

    /**
     * Every notify method follows this shape: it posts a runnable to the main looper, and the
     * runnable walks the listener set and calls one callback. Parameters are captured when the
     * method is called, so listeners see the values of that moment.
     */
    private void notifyActiveAudioPresetID(final AudioPresetType type, final VoiceFxType fxType) {
        this.mHandler.post(new Runnable() {
            public void run() {
                // The iterator is taken when the runnable runs, so a listener registered between
                // post and run is included. ConcurrentSet tolerates registration from other
                // threads during the walk.
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onActiveAudioPresetID(type, fxType);
                }

            }
        });
    }

    /**
     * Posted by processAckPacket after a set-preset command. success reflects the ack subcode, not
     * a fresh read of the device.
     */
    private void notifyActiveAudioPresetIDAck(final AudioPresetType type, final VoiceFxType fxType, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onActiveAudioPresetIDAck(type, fxType, success);
                }

            }
        });
    }

    /**
     * Posted only for profile replies whose type is MEGAPHONE.
     */
    private void notifyActiveMegaphoneProfile(final int index) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onActiveMegaphoneProfile(index);
                }

            }
        });
    }

    /**
     * Reads mAdvancedControl2Feature when the runnable runs, not when it is posted, so it reports
     * whatever the cache holds at that moment.
     */
    private void notifyAdvancedControl2Feature() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onAdvancedControl2Feature(CtDevice.this.mAdvancedControl2Feature.intValue());
                }

            }
        });
    }

    /**
     * Used both for fresh replies and for the cached answer to sub-feature 1.
     */
    private void notifyAdvancedControl2SubFeature(final int subFeature, final int value) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onAdvancedControl2SubFeature(subFeature, value);
                }

            }
        });
    }

    /**
     * Like the other cache-backed notify methods, this reads the field on the main thread after
     * posting.
     */
    private void notifyAdvancedControlFeature() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onAdvancedControlFeature(CtDevice.this.mAdvancedControlFeature.intValue());
                }

            }
        });
    }

    /**
     * Turns the index-keyed map into an array ordered by index. The copy is made under the query
     * lock and the listeners are called outside it, so a slow listener does not hold up the read
     * path.
     */
    private void notifyAudioControlInfos() {
        this.mHandler.post(new Runnable() {
            public void run() {
                ControlInfo[] infos;
                int index = 0;
                synchronized(CtDevice.this.mAudioControlInfoQuery) {
                    // Indexes 0 to size - 1 are walked. With keys {0, 1, 3}, size is 3: indexes 0
                    // and 1 are added, 2 is logged as missing, and 3 is never reached.
                    int size = CtDevice.this.mAudioControlInfoQuery.infos.size();
                    ArrayList<ControlInfo> list = new ArrayList<>(size);
                    while(index < size) {
                        if(!CtDevice.this.mAudioControlInfoQuery.infos.containsKey(Integer.valueOf(index))) {
                            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "notifyAudioControlInfos> can\'t find info @ index: " + index);
                        }
                        else {
                            list.add(CtDevice.this.mAudioControlInfoQuery.infos.get(Integer.valueOf(index)));
                        }

                        ++index;
                    }

                    infos = list.toArray(new ControlInfo[list.size()]);
                }

                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onAudioControlInfo(infos);
                }

            }
        });
    }

    /**
     * isdBLevel comes from the cached ControlInfo rather than from the reply. It tells listeners
     * whether value_dB or value carries the level.
     */
    private void notifyAudioLevel(final int index, final int channel, final boolean isdBLevel, final int value, final float value_dB) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onAudioLevel(index, channel, isdBLevel, value, value_dB);
                }

            }
        });
    }

    /**
     * Repeats the values of the level command that was acknowledged. Both the int and the float
     * are passed, and isdBLevel says which one was used.
     */
    private void notifyAudioLevelAck(final int index, final int channel, final boolean isdBLevel, final int value, final float value_dB, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onAudioLevelAck(index, channel, isdBLevel, value, value_dB, success);
                }

            }
        });
    }

    /**
     * mute has already been reduced to a boolean by processPackets.
     */
    private void notifyAudioMute(final int index, final boolean mute) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onAudioMute(index, mute);
                }

            }
        });
    }

    /**
     * Called only for acknowledged mute commands with operation 0, carrying the index and flag
     * that were sent.
     */
    private void notifyAudioMuteAck(final int index, final boolean mute, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onAudioMuteAck(index, mute, success);
                }

            }
        });
    }

    /**
     * Reports the prompt state decoded from a reply.
     */
    private void notifyAudioPromptState(final AudioPromptState state) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onAudioPromptState(state);
                }

            }
        });
    }

    /**
     * Carries the state that the acknowledged command asked for.
     */
    private void notifyAudioPromptStateAck(final AudioPromptState state, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onAudioPromptStateAck(state, success);
                }

            }
        });
    }

    /**
     * Called only after battery level support has been learned. Level replies that arrive earlier
     * are dropped.
     */
    private void notifyBatteryLevel(final int level) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onBatteryLevel(level);
                }

            }
        });
    }

    /**
     * Passes the three support fields of the cached BatteryLevelSupportResponse. This may be the
     * fallback set after a rejected support query.
     */
    private void notifyBatteryLevelSupport() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onBatteryLevelSupport(CtDevice.this.mBatteryLevelSupport.first, CtDevice.this.mBatteryLevelSupport.second, CtDevice.this.mBatteryLevelSupport.third);
                }

            }
        });
    }

    /**
     * Called only after battery status support has been learned.
     */
    private void notifyBatteryStatus(final int status) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onBatteryStatus(status);
                }

            }
        });
    }

    /**
     * Passes only the value field of the cached support response.
     */
    private void notifyBatteryStatusSupport() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onBatteryStatusSupport(CtDevice.this.mBatteryStatusSupport.value);
                }

            }
        });
    }

    /**
     * enabled is true only when the reply state was 1.
     */
    private void notifyBluetoothAutoConnect(final boolean enabled) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onBluetoothAutoConnect(enabled);
                }

            }
        });
    }

    /**
     * Called only for acknowledged commands with flag 0, carrying the onOrOff value that was sent.
     */
    private void notifyBluetoothAutoConnectAck(final boolean enabled, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onBluetoothAutoConnectAck(enabled, success);
                }

            }
        });
    }

    /**
     * Acks to commitSetting arrive here, with success taken from the ack subcode.
     */
    private void notifyCommitSettingAck(final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onCommitSettingAck(success);
                }

            }
        });
    }

    /**
     * Connected true comes only from the first payload-size reply after a connect. False comes
     * from a disconnect or from a failed version or payload check.
     */
    private void notifyConnectStatus(final boolean connected) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onConnectStatus(connected);
                }

            }
        });
    }

    /**
     * granted is ToggleCommand.isOn applied to a control byte, taken either from an unsolicited
     * report or from the command that was successfully acknowledged.
     */
    private void notifyControlRequest(final boolean granted) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onControlRequest(granted);
                }

            }
        });
    }

    /**
     * time is passed on exactly as read from the reply, without conversion.
     */
    private void notifyDeviceDisplayTime(final int time) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onDeviceDisplayTime(time);
                }

            }
        });
    }

    /**
     * Carries the time from the IntValueCommand that was acknowledged.
     */
    private void notifyDeviceDisplayTimeAck(final int time, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onDeviceDisplayTimeAck(time, success);
                }

            }
        });
    }

    /**
     * Sends the model, vendor, revision and subRevision of the cached DeviceInfo. vendor is
     * UNDEFINED when the device used the short info layout.
     */
    private void notifyDeviceInfo() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onDeviceInfo(CtDevice.this.mDeviceInfo.model, CtDevice.this.mDeviceInfo.vendor, CtDevice.this.mDeviceInfo.revision, CtDevice.this.mDeviceInfo.subRevision);
                }

            }
        });
    }

    /**
     * mode and duration are taken straight from the reply.
     */
    private void notifyDeviceMode(final DeviceModeID mode, final int duration) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onDeviceMode(mode, duration);
                }

            }
        });
    }

    /**
     * Called only for acknowledged commands with operation 0.
     */
    private void notifyDeviceModeAck(final DeviceModeID mode, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onDeviceModeAck(mode, success);
                }

            }
        });
    }

    /**
     * Called only when the acknowledged ResetCommand carried value 1.
     */
    private void notifyFactoryResetAck(final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onFactoryResetAck(success);
                }

            }
        });
    }

    /**
     * Unpacks the five flags of the cached FlagsResponse for each listener.
     */
    private void notifyFeatureGroupSupport() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    CtDeviceListener listener = iterator.next();
                    boolean enabled = CtDevice.this.mFeatureGroupSupport.enabled;
                    boolean active = CtDevice.this.mFeatureGroupSupport.active;
                    boolean locked = CtDevice.this.mFeatureGroupSupport.locked;
                    boolean muted = CtDevice.this.mFeatureGroupSupport.muted;
                    boolean pending = CtDevice.this.mFeatureGroupSupport.pending;
                    listener.onFeatureGroupSupport(enabled, active, locked, muted, pending);
                }

            }
        });
    }

    /**
     * Looks the entry up when the runnable runs. If it is missing by then, for example because a
     * reconnect cleared the map, the event is logged and no listener is called.
     */
    private void notifyFirmwareInfo(final int index) {
        this.mHandler.post(new Runnable() {
            public void run() {
                CtDevice.FirmwareInfo info = CtDevice.this.mFirmwareInfoMap.get(index);
                if(info == null) {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "notifyFirmwareInfo> mFirmwareInfoMap @ " + index + " returns null object!");
                }
                else {
                    Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                    while(true) {
                        if(!iterator.hasNext()) {
                            break;
                        }

                        iterator.next().onFirmwareInfo(index, info.major, info.minor, info.build, info.mcuType);
                    }
                }

            }
        });
    }

    /**
     * The version string is read from the cache when the runnable runs.
     */
    private void notifyFirmwareVersion() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onFirmwareVersion(CtDevice.this.mFirmwareVersion);
                }

            }
        });
    }

    /**
     * Called only for acknowledged button commands with operation 0.
     */
    private void notifyHardwareButtonAck(final HardwareButtonID id, final HardwareButtonState state, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onHardwareButtonAck(id, state, success);
                }

            }
        });
    }

    /**
     * Mask from operation 4 replies. It is not cached.
     */
    private void notifyHardwareButtonEnableState(final int mask) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onHardwareButtonEnableState(mask);
                }

            }
        });
    }

    /**
     * Mask from operation 1 replies. It is not cached.
     */
    private void notifyHardwareButtonStatus(final int mask) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onHardwareButtonStatus(mask);
                }

            }
        });
    }

    /**
     * Reports the cached status-support mask, which is 0 after a rejected query.
     */
    private void notifyHardwareButtonStatusSupport() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onHardwareButtonStatusSupport(CtDevice.this.mHardwareButtonStatusSupportMask.intValue());
                }

            }
        });
    }

    /**
     * Reports the cached support mask from an operation 2 reply.
     */
    private void notifyHardwareButtonSupport() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onHardwareButtonSupport(CtDevice.this.mHardwareButtonSupportMask.intValue());
                }

            }
        });
    }

    /**
     * Reads the cached hardware control feature value on the main thread.
     */
    private void notifyHardwareControlFeature() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onHardwareControlFeature(CtDevice.this.mHardwareControlFeature.intValue());
                }

            }
        });
    }

    /**
     * palette is the groups array from a LightStripPaletteResponse.
     */
    private void notifyLightStripAnimPatternPalette(final int pattern, final LightStripColor[] palette) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onLightStripAnimPatternPalette(pattern, palette);
                }

            }
        });
    }

    /**
     * Carries the pattern and entries of the palette command that was acknowledged.
     */
    private void notifyLightStripAnimPatternPaletteAck(final int pattern, final LightStripColor[] palette, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onLightStripAnimPatternPaletteAck(pattern, palette, success);
                }

            }
        });
    }

    /**
     * patterns are the animation IDs from an AnimationListResponse.
     */
    private void notifyLightStripPresetPatterns(final int[] patterns) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onLightStripPresetPatterns(patterns);
                }

            }
        });
    }

    /**
     * Carries the entries of the preview palette command that was acknowledged.
     */
    private void notifyLightStripPreviewPaletteAck(final LightStripColor[] palette, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onLightStripPreviewPaletteAck(palette, success);
                }

            }
        });
    }

    /**
     * Carries the pattern of the preview pattern command that was acknowledged.
     */
    private void notifyLightStripPreviewPatternAck(final int pattern, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onLightStripPreviewPatternAck(pattern, success);
                }

            }
        });
    }

    /**
     * Status from a LightStripSubFeatureStatusResponse; it may be tested with the
     * LIGHTSTRIP_SUBFEATURE bits.
     */
    private void notifyLightStripSubFeatureStatus(final int status) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onLightStripSubFeatureStatus(status);
                }

            }
        });
    }

    /**
     * Carries the status value of the acknowledged LightStripSubFeatureStatusCommand.
     */
    private void notifyLightStripSubFeatureStatusAck(final int status, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onLightStripSubFeatureStatusAck(status, success);
                }

            }
        });
    }

    /**
     * Support value from a LightStripSubFeatureSupportResponse. It is not cached.
     */
    private void notifyLightStripSubFeatureSupport(final int support) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onLightStripSubFeatureSupport(support);
                }

            }
        });
    }

    /**
     * Reports the cached Malcolm feature mask.
     */
    private void notifyMalcolmFeatureSupport() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onMalcolmFeatureSupport(CtDevice.this.mMalcolmFeatureSupportMask.intValue());
                }

            }
        });
    }

    /**
     * The list is a fresh ArrayList built by processPackets, so clearing mMalcolmParamsQuery right
     * after posting does not change what listeners receive.
     */
    private void notifyMalcolmParams(final List<MalcolmParam> paramList) {
        this.mHandler.post(new Runnable() {
            public void run() {
                MalcolmParam[] params = paramList.toArray(new MalcolmParam[paramList.size()]);
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onMalcolmParams(params);
                }

            }
        });
    }

    /**
     * Reports the cached channel count.
     */
    private void notifyNumChannelsControl() {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onNumChannelsControl(CtDevice.this.mNumChannelsControl.intValue());
                }

            }
        });
    }

    /**
     * The list is copied to an array before posting, on the calling thread and inside the caller's
     * lock. A later clear of voiceFxIds, on requery or reconnect, therefore cannot change the
     * array listeners get.
     */
    private void notifyPresetIDListForAudioPreset(final AudioPresetType type, final List<VoiceFxType> fxTypeList) {
        final VoiceFxType[] fxTypes = fxTypeList.toArray(new VoiceFxType[fxTypeList.size()]);
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onPresetIDListForAudioPreset(type, fxTypes);
                }

            }
        });
    }

    /**
     * The two values are passed on as the reply gives them.
     */
    private void notifySDCardMemoryInfo(final long first, final long second) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onSDCardMemoryInfo(first, second);
                }

            }
        });
    }

    /**
     * Seconds from a single-packet reply.
     */
    private void notifySDCardPlaybackElapseTime(final int seconds) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onSDCardPlaybackElapseTime(seconds);
                }

            }
        });
    }

    /**
     * The full text, after all pieces have been joined.
     */
    private void notifySDCardPlaybackFileInfo(final String info) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onSDCardPlaybackFileInfo(info);
                }

            }
        });
    }

    /**
     * The full folder name, after all pieces have been joined.
     */
    private void notifySDCardPlaybackFolderName(final String name) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onSDCardPlaybackFolderName(name);
                }

            }
        });
    }

    /**
     * Mode from a single-packet reply.
     */
    private void notifySDCardPlaybackMode(final SDCardPlaybackMode mode) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onSDCardPlaybackMode(mode);
                }

            }
        });
    }

    /**
     * Seconds from a single-packet reply.
     */
    private void notifySDCardRecordingElapseTime(final int seconds) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onSDCardRecordingElapseTime(seconds);
                }

            }
        });
    }

    /**
     * The full text, after all pieces have been joined.
     */
    private void notifySDCardRecordingFileInfo(final String info) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onSDCardRecordingFileInfo(info);
                }

            }
        });
    }

    /**
     * The full folder name, after all pieces have been joined.
     */
    private void notifySDCardRecordingFolderName(final String name) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onSDCardRecordingFolderName(name);
                }

            }
        });
    }

    /**
     * Seconds from a single-packet reply.
     */
    private void notifySDCardRecordingRemainingTime(final int seconds) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onSDCardRecordingRemainingTime(seconds);
                }

            }
        });
    }

    /**
     * Called only for acknowledged profile commands with operation 0.
     */
    private void notifySetActiveMegaphoneProfileAck(final int index, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onSetActiveMegaphoneProfileAck(index, success);
                }

            }
        });
    }

    /**
     * params is the array that the acknowledged ParamArrayCommand carried. When setMalcolmParams
     * splits a request, each chunk gets its own ack and its own callback.
     */
    private void notifySetMalcolmParamsAck(final MalcolmParam[] params, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onSetMalcolmParamsAck(params, success);
                }

            }
        });
    }

    /**
     * featureType and value come straight from the reply.
     */
    private void notifyUnavailableFeature(final UnavailableFeatureType featureType, final int value) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onUnavailableFeature(featureType, value);
                }

            }
        });
    }

    /**
     * Reports the preview flag from an EnabledFlagResponse.
     */
    private void notifyVoicePreviewStateForAudioPreset(final AudioPresetType type, final boolean enabled) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onVoicePreviewStateForAudioPreset(type, enabled);
                }

            }
        });
    }

    /**
     * Carries the preset and flag of the acknowledged preview command.
     */
    private void notifyVoicePreviewStateForAudioPresetAck(final AudioPresetType type, final boolean enabled, final boolean success) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Iterator<CtDeviceListener> iterator = CtDevice.this.mListeners.iterator();
                while(true) {
                    if(!iterator.hasNext()) {
                        break;
                    }

                    iterator.next().onVoicePreviewStateForAudioPresetAck(type, enabled, success);
                }

            }
        });
    }

    /**
     * A chunk counts as acknowledged when bytes 1 and 2 of the reply equal the index byte and
     * flag/length byte of the last chunk sent, and byte 3 is 0. On any mismatch the sender keeps
     * waiting and then retries or gives up on timeout.
     */
    private void processAckMultiPacket(byte[] data) {
        byte[] lastSent = this.mCommandThread.lastSentPacket;
        if(data[1] == lastSent[1] && data[2] == lastSent[2] && data[3] == 0) {
            this.notifyAck();
        }
    }

    /**
     * Ack frames carry the ID of the command they answer and a subcode. The sender is woken only
     * when that ID matches the pending command. Each case then turns the ack into a typed
     * callback, using the fields of the command that was sent.
     */
    private void processAckPacket(PacketFrame frame, CtPacket lastCommand) {
        CodeResponse ack = new CodeResponse(frame.payload);
        boolean success;
        // The top bit of the subcode marks failure: a subcode of 0x00 is success, and 0x81 is
        // failure.
        if((ack.subcode & 128) == 0) {
            success = true;
        }
        else {
            success = false;
        }

        if(!success) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "processAckPacket> received Failed ACK respond for cmd: " + ack.formatCode());
        }

        // An ack for any other command is logged and otherwise ignored. The casts below depend on
        // lastCommand being the command with that ID.
        if(lastCommand != null && lastCommand.commandId == ack.code) {
            if(CtDevice.DBG) {
                new StringBuilder("processAckPacket> received ACK respond for cmd: ").append(ack.formatCode());
            }

            // The sender is woken before the callbacks are posted. The callbacks use only fields
            // of lastCommand, a local reference that stays valid after the sender moves on.
            this.notifyAck();
            switch(ack.code) {
                case 8: {
                    this.notifyCommitSettingAck(success);
                    return;
                }
                case 100: {
                    // Only the ack for the last test packet, ID count - 1, ends the timing of
                    // testSendTransfer. With 10 packets, that is the ack for packet 9.
                    if(((PacketPayloadCommand)lastCommand).packetId == this.mNumOfSendDataPackets - 1) {
                        long elapsed = SystemClock.elapsedRealtime() - this.mSendDataStartTime;
                        if(CtDevice.DBG) {
                            new StringBuilder("processAckPacket> time taken for sending ").append(this.mNumOfSendDataPackets).append(" packets: ").append(elapsed).append(" ms");
                        }
                    }

                    return;
                }
                case 155: {
                    // The reset ack reaches listeners only when the command carried value 1.
                    if(((ResetCommand)lastCommand).value == 1) {
                        this.notifyFactoryResetAck(success);
                    }

                    return;
                }
                case 153: {
                    AudioPromptStateCommand promptCommand = (AudioPromptStateCommand)lastCommand;
                    // Only a command with operation 0 produces a callback, carrying the state it
                    // sent.
                    if(promptCommand.operation == 0) {
                        this.notifyAudioPromptStateAck(promptCommand.promptState, success);
                    }

                    return;
                }
                case 163: {
                    LightStripBaseCommand lightStripCommand = (LightStripBaseCommand)lastCommand;
                    // Each operation number is paired with the command class it is cast to: 1
                    // sub-feature status, 3 pattern palette, 5 preview palette, 6 preview pattern.
                    // Other operations get no callback.
                    if(lightStripCommand.operation == 1) {
                        LightStripSubFeatureStatusCommand statusCommand = (LightStripSubFeatureStatusCommand)lastCommand;
                        this.notifyLightStripSubFeatureStatusAck(statusCommand.value, success);
                    }
                    else if(lightStripCommand.operation == 3) {
                        LightStripPaletteCommand paletteCommand = (LightStripPaletteCommand)lastCommand;
                        this.notifyLightStripAnimPatternPaletteAck(paletteCommand.value, paletteCommand.entries, success);
                    }
                    else if(lightStripCommand.operation == 5) {
                        LightStripPreviewPaletteCommand previewPaletteCommand = (LightStripPreviewPaletteCommand)lastCommand;
                        this.notifyLightStripPreviewPaletteAck(previewPaletteCommand.entries, success);
                    }
                    else if(lightStripCommand.operation == 6) {
                        LightStripPreviewPatternCommand previewPatternCommand = (LightStripPreviewPatternCommand)lastCommand;
                        this.notifyLightStripPreviewPatternAck(previewPatternCommand.value, success);
                    }

                    return;
                }
                case 6: {
                    ToggleCommand toggleCommand = (ToggleCommand)lastCommand;
                    // A successful ack reports the control state that the sent toggle asked for. A
                    // failed one is only logged.
                    if(success) {
                        this.notifyControlRequest(ToggleCommand.isOn(toggleCommand.control));
                    }
                    else {
                        DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "processAckPacket> request control failed: 0x" + Integer.toHexString(ack.commandId));
                    }

                    return;
                }
                case 18: {
                    ParamArrayCommand paramCommand = (ParamArrayCommand)lastCommand;
                    // Reports the parameters of this chunk only, whether the ack succeeded or
                    // failed.
                    this.notifySetMalcolmParamsAck(paramCommand.params, success);
                    return;
                }
                case 59: {
                    // Display-time acks are reported only when the flag is 2, and the cast to
                    // IntValueCommand relies on that pairing.
                    if(((IntValueBaseCommand)lastCommand).flag == 2) {
                        this.notifyDeviceDisplayTimeAck(((IntValueCommand)lastCommand).value, success);
                    }

                    return;
                }
                case 49: {
                    BoolCommand autoConnectCommand = (BoolCommand)lastCommand;
                    // Flag 0 marks the set form, which carries onOrOff.
                    if(autoConnectCommand.flag == 0) {
                        this.notifyBluetoothAutoConnectAck(autoConnectCommand.onOrOff, success);
                    }

                    return;
                }
                case 39: {
                    BatteryLevelCommand batteryCommand = (BatteryLevelCommand)lastCommand;
                    // When the device rejects the support query (operation 2), a fallback support
                    // response built from a fixed payload is cached and reported. Level replies
                    // are forwarded from then on.
                    if(!success && batteryCommand.operation == 2) {
                        this.mBatteryLevelSupport = new BatteryLevelSupportResponse(new byte[]{2, 9, 0, 1});
                        this.notifyBatteryLevelSupport();
                    }

                    return;
                }
                case 36: {
                    AudioFlagCommand muteCommand = (AudioFlagCommand)lastCommand;
                    // Operation 0 commands get an ack callback with the index and flag they sent.
                    if(muteCommand.operation == 0) {
                        this.notifyAudioMuteAck(muteCommand.index, muteCommand.enabled, success);
                    }

                    return;
                }
                case 35: {
                    AudioValueCommand levelCommand = (AudioValueCommand)lastCommand;
                    // Operation 0 commands get an ack callback repeating the index, channel and
                    // both value forms they sent.
                    if(levelCommand.operation == 0) {
                        this.notifyAudioLevelAck(levelCommand.index, levelCommand.channel, levelCommand.useFloat, levelCommand.intValue, levelCommand.floatValue, success);
                    }

                    return;
                }
                case 38: {
                    HardwareButtonBaseCommand buttonBaseCommand = (HardwareButtonBaseCommand)lastCommand;
                    // A rejected status-support query (operation 3) is cached as mask 0.
                    // queryHardwareButtonStatusSupport then answers 0 from the cache instead of
                    // asking again.
                    if(!success && buttonBaseCommand.operation == 3) {
                        this.mHardwareButtonStatusSupportMask = 0;
                        this.notifyHardwareButtonStatusSupport();
                    }
                    else {
                        // Otherwise only operation 0, the set form, produces an ack callback.
                        if(buttonBaseCommand.operation != 0) {
                            return;
                        }

                        HardwareButtonCommand buttonCommand = (HardwareButtonCommand)lastCommand;
                        this.notifyHardwareButtonAck(buttonCommand.buttonId, buttonCommand.buttonState, success);
                    }

                    return;
                }
                case 159: {
                    AudioPresetBaseCommand presetBaseCommand = (AudioPresetBaseCommand)lastCommand;
                    // Operation 4 is answered with the preview flag and operation 0 with the
                    // chosen voice effect, each repeating what the command carried. Other
                    // operations get no callback.
                    if(presetBaseCommand.operation == 4) {
                        AudioPresetPreviewCommand previewCommand = (AudioPresetPreviewCommand)lastCommand;
                        this.notifyVoicePreviewStateForAudioPresetAck(previewCommand.preset, previewCommand.enabled, success);
                    }
                    else {
                        if(presetBaseCommand.operation != 0) {
                            return;
                        }

                        AudioPresetVoiceFxCommand voiceFxCommand = (AudioPresetVoiceFxCommand)lastCommand;
                        this.notifyActiveAudioPresetIDAck(voiceFxCommand.preset, voiceFxCommand.voiceFx, success);
                    }

                    return;
                }
                case 26: {
                    MalcolmProfileCommand profileCommand = (MalcolmProfileCommand)lastCommand;
                    // Only operation 0 reports the profile index that was sent.
                    if(profileCommand.operation == 0) {
                        this.notifySetActiveMegaphoneProfileAck(profileCommand.index, success);
                    }

                    return;
                }
                case 156: {
                    DeviceModeCommand modeCommand = (DeviceModeCommand)lastCommand;
                    // Only operation 0 reports the mode that was sent.
                    if(modeCommand.operation == 0) {
                        this.notifyDeviceModeAck(modeCommand.deviceMode, success);
                    }

                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * The subclass of the reply decides the event: the active voice effect, the preview flag, or
     * one piece of a preset ID list. Any other subclass is ignored.
     */
    private void processAudioPresetPackets(PacketFrame frame) {
        AudioPresetResponse response = AudioPresetResponse.fromPayload(frame.payload);
        if((response) instanceof VoiceFxResponse) {
            VoiceFxResponse voiceFxResponse = (VoiceFxResponse)response;
            this.notifyActiveAudioPresetID(voiceFxResponse.presetType, voiceFxResponse.fxType);
        }
        else if((response) instanceof EnabledFlagResponse) {
            EnabledFlagResponse flagResponse = (EnabledFlagResponse)response;
            this.notifyVoicePreviewStateForAudioPreset(flagResponse.presetType, flagResponse.enabled);
        }
        else {
            if(!(response instanceof PresetListResponse)) {
                return;
            }

            PresetListResponse listResponse = (PresetListResponse)response;
            // morePackets true means more list packets follow, and marking the sender busy keeps it
            // waiting for them.
            this.mCommandThread.setBusy(listResponse.morePackets);
            int count;
            int[] values;
            if(listResponse.presetType == AudioPresetType.VOICEFX_FOR_RECORDING) {
                synchronized(this.mAudioPresetIDListForRecording) {
                    values = listResponse.values;
                    count = values.length;
                    int index = 0;
                    while(index < count) {
                        int value = values[index];
                        // Values with no matching VoiceFxType are stored as UNDEFINED, so the list
                        // keeps one entry for each value received.
                        this.mAudioPresetIDListForRecording.voiceFxIds.add(VoiceFxType.find(value));
                        ++index;
                    }

                    // Listeners receive the list once, on the packet with morePackets false. The state
                    // then becomes DONE, and later queries are served from the cache until the
                    // next connect.
                    if(!listResponse.morePackets) {
                        this.mAudioPresetIDListForRecording.state = QueryState.STATE_DONE;
                        this.notifyPresetIDListForAudioPreset(listResponse.presetType, this.mAudioPresetIDListForRecording.voiceFxIds);
                    }

                    return;
                }
            }

            // Same accumulation as for recording, under the megaphone list's own lock.
            if(listResponse.presetType == AudioPresetType.VOICEFX_FOR_MEGAPHONE) {
                synchronized(this.mAudioPresetIDListForMegaphone) {
                    values = listResponse.values;
                    count = values.length;
                    int index = 0;
                    while(index < count) {
                        int value = values[index];
                        this.mAudioPresetIDListForMegaphone.voiceFxIds.add(VoiceFxType.find(value));
                        ++index;
                    }

                    if(!listResponse.morePackets) {
                        this.mAudioPresetIDListForMegaphone.state = QueryState.STATE_DONE;
                        this.notifyPresetIDListForAudioPreset(listResponse.presetType, this.mAudioPresetIDListForMegaphone.voiceFxIds);
                    }

                    return;
                }
            }
        }
    }

    /**
     * A device-info reply carries no marker of which question it answers, so the value of the
     * pending DeviceInfoBaseCommand decides: 0 means device info, 1 firmware info, 2 firmware
     * version. Without a pending command the frame is dropped.
     */
    private void processDeviceInfoPackets(PacketFrame frame, CtPacket lastCommand) {
        if(lastCommand == null) {
            return;
        }

        DeviceInfoBaseCommand infoCommand = (DeviceInfoBaseCommand)lastCommand;
        // Value 0 replies come in two layouts. The extended one adds an ID table and a vendor.
        if(infoCommand.value == 0) {
            DeviceInfoBaseResponse response = DeviceInfoBaseResponse.fromPayload(frame.payload);
            if((response) instanceof ExtendedDeviceInfoResponse) {
                ExtendedDeviceInfoResponse extendedResponse = (ExtendedDeviceInfoResponse)response;
                Model model = CtDevice.Model.UNDEFINED;
                // The model ID is looked up in the table the device names. Model.find adds the
                // table's value, so table 1 with ID 12 matches the model whose value is 13.
                IdTableType idTable = IdTableType.fromValue(extendedResponse.idTable);
                if(idTable != IdTableType.UNDEFINED) {
                    model = Model.find(idTable, extendedResponse.modelId);
                    if(model == Model.UNDEFINED) {
                        DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "processDeviceInfoPackets> unhandled model: " + extendedResponse.modelId);
                    }
                }
                else {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "processDeviceInfoPackets> unhandled IDTable: " + extendedResponse.idTable + ", unable to determine Model!");
                }

                // Vendor numbers other than the one listed map to UNDEFINED and are logged.
                Vendor vendor = Vendor.find(extendedResponse.vendorId);
                if(vendor == Vendor.UNDEFINED) {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "processDeviceInfoPackets> unhandled vendorID: " + extendedResponse.vendorId);
                }

                this.mDeviceInfo = new DeviceInfo(model, vendor, extendedResponse.revision, extendedResponse.subRevision);
                this.notifyDeviceInfo();
            }
            else {
                DeviceInfoResponse infoResponse = (DeviceInfoResponse)response;
                // The short layout names no table, so its model ID is looked up in the USB table
                // (offset 0), and the vendor stays UNDEFINED.
                Model model = Model.find(IdTableType.USB_DEVICE_ID, infoResponse.modelId);
                if(model == Model.UNDEFINED) {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "processDeviceInfoPackets> unhandled model: " + infoResponse.modelId);
                }

                this.mDeviceInfo = new DeviceInfo(model, Vendor.UNDEFINED, infoResponse.revision, infoResponse.subRevision);
                this.notifyDeviceInfo();
            }
        }
        else if(infoCommand.value == 1) {
            FirmwareInfoResponse firmwareResponse = new FirmwareInfoResponse(frame.payload);
            // Entries are keyed by the index the device reports, not the one that was requested.
            // Unknown MCU types map to MCUType.UNDEFINED.
            this.mFirmwareInfoMap.put(Integer.valueOf(firmwareResponse.index), new CtDevice.FirmwareInfo(firmwareResponse.major, firmwareResponse.minor, firmwareResponse.build, MCUType.find(firmwareResponse.mcuType)));
            this.notifyFirmwareInfo(firmwareResponse.index);
        }
        else if(infoCommand.value == 2) {
            // Replaces any cached version, then reports it.
            this.mFirmwareVersion = new FirmwareVersionResponse(frame.payload).version;
            this.notifyFirmwareVersion();
        }
        else {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "processDeviceInfoPackets> unhandled last command type: " + infoCommand.value);
        }
    }

    /**
     * Each reply subclass maps to one callback. Any other subclass is ignored.
     */
    private void processLightStripPackets(PacketFrame frame) {
        LightStripResponse response = LightStripResponse.fromPayload(frame.payload);
        if((response) instanceof LightStripSubFeatureSupportResponse) {
            this.notifyLightStripSubFeatureSupport(((LightStripSubFeatureSupportResponse)response).status);
        }
        else if((response) instanceof LightStripSubFeatureStatusResponse) {
            this.notifyLightStripSubFeatureStatus(((LightStripSubFeatureStatusResponse)response).status);
        }
        else if((response) instanceof LightStripPaletteResponse) {
            this.notifyLightStripAnimPatternPalette(((LightStripPaletteResponse)response).pattern, ((LightStripPaletteResponse)response).groups);
        }
        else if((response) instanceof AnimationListResponse) {
            this.notifyLightStripPresetPatterns(((AnimationListResponse)response).animationIds);
        }
    }

    /**
     * Dispatches one frame by command ID. Each branch either caches and reports a value or hands
     * the frame on. An exception while parsing is caught here and does not propagate into
     * onReadData.
     */
    private void processPackets(PacketFrame frame, CtPacket lastCommand) {
        try {
            switch(frame.getCommand()) {
                case 1: {
                    // Cached for the acceptance check that runs on the first payload-size reply.
                    this.mProtocolVersion = new VersionResponse(frame.payload).version;
                    if(CtDevice.DBG) {
                        new StringBuilder("onReadData> Device protocol version: ").append(this.mProtocolVersion);
                    }

                    return;
                }
                case 2: {
                    this.processAckPacket(frame, lastCommand);
                    return;
                }
                case 3: {
                    ShortResponse payloadResponse = new ShortResponse(frame.payload);
                    // Only the first reply after resetCache runs the acceptance checks below.
                    // Later replies just update the limit.
                    boolean firstTime = this.mMaxPayloadSize == null;
                    this.mMaxPayloadSize = payloadResponse.value;
                    if(CtDevice.DBG) {
                        new StringBuilder("onReadData> Device max payload: ").append(this.mMaxPayloadSize);
                    }

                    // The limit is capped at the link MTU minus 3. Example: the device reports 200
                    // and getMtuSize returns 23, so the limit becomes 20.
                    int mtuPayload = this.mDevice.getMtuSize() - 3;
                    if(mtuPayload < this.mMaxPayloadSize.intValue()) {
                        this.mMaxPayloadSize = Integer.valueOf(mtuPayload);
                    }

                    if(firstTime) {
                        // The connection is accepted only with a known positive protocol version
                        // and a limit of at least 16 bytes. Either failure reports disconnected to
                        // listeners.
                        if((this.mProtocolVersion == null) || this.mProtocolVersion.intValue() <= 0) {
                            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "onReadData> device protocol unknown or version is lower than us, not supporting...");
                            this.notifyConnectStatus(false);
                        }
                        else if(this.mMaxPayloadSize.intValue() >= 16) {
                            this.notifyConnectStatus(true);
                        }
                        else {
                            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "onReadData> device max payload size is smaller than 16 bytes : " + this.mMaxPayloadSize + ", not supporting...");
                            this.notifyConnectStatus(false);
                        }
                    }

                    return;
                }
                case 4: {
                    // Cached, so queryNumChannelsControl answers from here afterwards.
                    this.mNumChannelsControl = new ByteValueResponse(frame.payload).value;
                    this.notifyNumChannelsControl();
                    return;
                }
                case 5: {
                    this.mFeatureGroupSupport = new FlagsResponse(frame.payload);
                    this.notifyFeatureGroupSupport();
                    return;
                }
                case 6: {
                    // An unsolicited control-request reply produces the same callback as a
                    // successful ack to setControlRequest.
                    this.notifyControlRequest(ToggleCommand.isOn(new ControlRequestResponse(frame.payload).control));
                    return;
                }
                case 7: {
                    // The pending command is passed along because device-info replies are told
                    // apart by it.
                    this.processDeviceInfoPackets(frame, lastCommand);
                    return;
                }
                case 9: {
                    UnavailableFeatureResponse featureResponse = new UnavailableFeatureResponse(frame.payload);
                    this.notifyUnavailableFeature(featureResponse.feature, featureResponse.value);
                    return;
                }
                case 16: {
                    this.mMalcolmFeatureSupportMask = new IntValueResponse(frame.payload).value;
                    this.notifyMalcolmFeatureSupport();
                    return;
                }
                case 17: {
                    // Count and morePackets come from the reply header. The parameters are merged
                    // into mMalcolmParamsQuery below.
                    MalcolmParamsResponse paramsResponse = new MalcolmParamsResponse(frame.payload);
                    if(CtDevice.DBG) {
                        new StringBuilder("     count: ").append(paramsResponse.count);
                        new StringBuilder("     additionalPacket: ").append(paramsResponse.morePackets);
                    }

                    // morePackets true means more parameter packets follow. The sender keeps waiting
                    // and the values build up in mMalcolmParamsQuery.
                    this.mCommandThread.setBusy(paramsResponse.morePackets);
                    for(MalcolmParam param : paramsResponse.params) {
                        if(CtDevice.DBG) {
                            new StringBuilder("     ").append(param.ID).append(": ").append(param.value);
                        }

                        this.mMalcolmParamsQuery.put(param.ID, Float.valueOf(param.value));
                    }

                    if(!paramsResponse.morePackets) {
                        ArrayList<MalcolmParam> paramList = new ArrayList<>(this.mMalcolmParamsQuery.size());
                        // keySet() is called through AbstractMap so it does not bind to ConcurrentHashMap's own keySet() signature
                        for(MalcolmParam.ParamID id : ((AbstractMap<MalcolmParam.ParamID, Float>)this.mMalcolmParamsQuery).keySet()) {
                            paramList.add(new MalcolmParam(id, this.mMalcolmParamsQuery.get(id).floatValue()));
                        }

                        this.notifyMalcolmParams(paramList);
                        this.mMalcolmParamsQuery.clear();
                    }

                    return;
                }
                case 26: {
                    // The profile reply also reports whether the profile was modified; only the
                    // debug log uses that.
                    MalcolmProfileResponse profileResponse = new MalcolmProfileResponse(frame.payload);
                    if(profileResponse.type == CtDevice.MalcolmProfileType.MEGAPHONE) {
                        this.notifyActiveMegaphoneProfile(profileResponse.index);
                    }
                    else if(CtDevice.DBG) {
                        new StringBuilder("     MalcolmProfile: ").append(profileResponse.type).append(", index: ").append(profileResponse.index).append(", isModified: ").append(profileResponse.modified);
                    }

                    return;
                }
                case 32: {
                    // Cached, so queryHardwareControlFeature answers from here afterwards.
                    this.mHardwareControlFeature = new HardwareControlFeatureResponse(frame.payload).value;
                    this.notifyHardwareControlFeature();
                    return;
                }
                case 33: {
                    ControlListResponse listResponse = new ControlListResponse(frame.payload);
                    if(CtDevice.DBG) {
                        new StringBuilder("     total: ").append(listResponse.totalCount);
                        new StringBuilder("     count: ").append(listResponse.controlCount);
                        new StringBuilder("     additionalPacket: ").append(listResponse.morePackets);
                        new StringBuilder("     indexOfFirstControl: ").append(listResponse.firstIndex);
                    }

                    // Busy keeps the sender waiting for the rest of the list before it sends
                    // anything else.
                    this.mCommandThread.setBusy(listResponse.morePackets);
                    synchronized(this.mAudioControlInfoQuery) {
                        // firstIndex is the index of the first control in this packet, and the
                        // controls are stored at consecutive indexes from there. Example: firstIndex 8
                        // with 4 controls fills indexes 8 to 11.
                        int controlIndex = listResponse.firstIndex;
                        for(ControlInfo info : listResponse.controls) {
                            if(CtDevice.DBG) {
                                new StringBuilder("     ctrl #").append(controlIndex).append(": ").append(info);
                            }

                            this.mAudioControlInfoQuery.infos.put(Integer.valueOf(controlIndex), info);
                            ++controlIndex;
                        }

                        // After the last list packet, ranges are requested for indexes 0 to count
                        // - 1 in one command, queued at the front so they are sent before any
                        // command already waiting. With 12 controls the indexes are 0 to 11. The
                        // query stays PENDING until the ranges arrive.
                        if(!listResponse.morePackets) {
                            int[] indexes = new int[this.mAudioControlInfoQuery.infos.size()];
                            for(int i = 0; i < indexes.length; ++i) {
                                indexes[i] = i;
                            }

                            this.queryAudioLevelRange(indexes);
                        }

                        return;
                    }
                }
                case 34: {
                    VolumeRangesResponse rangesResponse = new VolumeRangesResponse(frame.payload);
                    if(CtDevice.DBG) {
                        new StringBuilder("     count: ").append(rangesResponse.count);
                        new StringBuilder("     additionalPacket: ").append(rangesResponse.morePackets);
                    }

                    this.mCommandThread.setBusy(rangesResponse.morePackets);
                    synchronized(this.mAudioControlInfoQuery) {
                        for(int i = 0; i < rangesResponse.entries.size(); ++i) {
                            // entries is a sparse array. Each range is matched to its control by
                            // index, and a range for an unknown index is skipped.
                            VolumeRangesResponse.VolumeRange range = rangesResponse.entries.valueAt(i);
                            ControlInfo info = this.mAudioControlInfoQuery.infos.get(Integer.valueOf(range.index));
                            if(info == null) {
                                if(CtDevice.DBG) {
                                    new StringBuilder("processPackets.AudioLevelRanges> can\'t find index in AudioControlInfoList: ").append(range.index);
                                }
                            }
                            else {
                                if(CtDevice.DBG) {
                                    new StringBuilder("     ctrl #: ").append(range);
                                }

                                // The ControlInfo is replaced by one that combines the listed
                                // control with its range, so min and max are filled in only after
                                // this reply.
                                this.mAudioControlInfoQuery.infos.put(Integer.valueOf(range.index), new ControlInfo(info, range));
                            }
                        }

                        if(!rangesResponse.morePackets) {
                            // DONE is set only here, after the ranges, so setAudioLevel never
                            // checks a value against a control that has no range yet.
                            this.mAudioControlInfoQuery.state = QueryState.STATE_DONE;
                            this.notifyAudioControlInfos();
                        }

                        return;
                    }
                }
                case 35: {
                    // A level is reported only for a control already in the cache, because
                    // isdBLevel comes from there. Level replies that arrive before
                    // queryAudioControlInfo has run are dropped.
                    AudioLevelResponse levelResponse = new AudioLevelResponse(frame.payload);
                    synchronized(this.mAudioControlInfoQuery) {
                        ControlInfo info = this.mAudioControlInfoQuery.infos.get(Integer.valueOf(levelResponse.index));
                        if(info == null) {
                            if(CtDevice.DBG) {
                                new StringBuilder("processPackets.AudioLevel> can\'t find index in AudioControlInfoList: ").append(levelResponse.index);
                            }

                            return;
                        }

                        this.notifyAudioLevel(levelResponse.index, levelResponse.channel, info.isdBLevel, levelResponse.value, levelResponse.floatValue);
                    }

                    return;
                }
                case 36: {
                    AudioMuteResponse muteResponse = new AudioMuteResponse(frame.payload);
                    // Only 1 counts as muted; any other value is reported as unmuted.
                    boolean mute = muteResponse.mute == 1 ? true : false;
                    this.notifyAudioMute(muteResponse.index, mute);
                    return;
                }
                case 38: {
                    HardwareButtonResponse buttonResponse = new HardwareButtonResponse(frame.payload);
                    // Operation 2 carries the support mask, 3 the status-support mask, 1 the status
                    // and 4 the enable state. Only the two support masks are cached, and any other
                    // operation is ignored.
                    if(buttonResponse.operation == 2) {
                        this.mHardwareButtonSupportMask = buttonResponse.value;
                        this.notifyHardwareButtonSupport();
                    }
                    else if(buttonResponse.operation == 3) {
                        this.mHardwareButtonStatusSupportMask = buttonResponse.value;
                        this.notifyHardwareButtonStatusSupport();
                    }
                    else if(buttonResponse.operation == 1) {
                        this.notifyHardwareButtonStatus(buttonResponse.value);
                    }
                    else {
                        if(buttonResponse.operation != 4) {
                            return;
                        }

                        this.notifyHardwareButtonEnableState(buttonResponse.value);
                    }

                    return;
                }
                case 39: {
                    // The payload decides between a level reply and a support reply. Any other
                    // subclass is ignored.
                    BatteryLevelBaseResponse batteryResponse = BatteryLevelBaseResponse.fromPayload(frame.payload);
                    if((batteryResponse) instanceof BatteryLevelResponse) {
                        // Levels are forwarded only once support is known, either from a reply or
                        // from the fallback set on a rejected support query.
                        if(this.mBatteryLevelSupport != null) {
                            this.notifyBatteryLevel(((BatteryLevelResponse)batteryResponse).value);
                        }
                    }
                    else if((batteryResponse) instanceof BatteryLevelSupportResponse) {
                        // A real support reply replaces any fallback set earlier.
                        this.mBatteryLevelSupport = (BatteryLevelSupportResponse)batteryResponse;
                        this.notifyBatteryLevelSupport();
                    }

                    return;
                }
                case 40: {
                    BatteryStatusResponse statusResponse = new BatteryStatusResponse(frame.payload);
                    // Operation 2 carries the support value and is cached. Operation 1 carries the
                    // status and is forwarded only once support is known. Other operations are
                    // ignored.
                    if(statusResponse.operation == 2) {
                        this.mBatteryStatusSupport = statusResponse;
                        this.notifyBatteryStatusSupport();
                    }
                    else if(statusResponse.operation == 1) {
                        if(this.mBatteryStatusSupport != null) {
                            this.notifyBatteryStatus(statusResponse.value);
                        }
                    }

                    return;
                }
                case 48: {
                    // Cached, so queryAdvancedControlFeature answers from here afterwards.
                    this.mAdvancedControlFeature = new ValueResponse(frame.payload).value;
                    this.notifyAdvancedControlFeature();
                    return;
                }
                case 49: {
                    // Only state 1 means enabled.
                    boolean autoConnect = new BluetoothAutoConnectResponse(frame.payload).state == 1 ? true : false;
                    this.notifyBluetoothAutoConnect(autoConnect);
                    return;
                }
                case 59: {
                    this.notifyDeviceDisplayTime(new DisplayTimeResponse(frame.payload).time);
                    return;
                }
                case 101: {
                    // Only the packet with ID count - 1 ends the timing of testReceiveTransfer.
                    // Earlier packets are ignored here.
                    if(new ShortValueResponse(frame.payload).value == this.mNumOfReceiveDataPackets - 1) {
                        long elapsed = SystemClock.elapsedRealtime() - this.mReceiveDataStartTime;
                        if(CtDevice.DBG) {
                            new StringBuilder("onReadData> time taken for receiving ").append(this.mNumOfReceiveDataPackets).append(" packets: ").append(elapsed).append(" ms");
                        }
                    }

                    return;
                }
                case 144: {
                    IndexValueResponse featureResponse = new IndexValueResponse(frame.payload);
                    // Operation 0 carries the feature mask, which is cached. Operation 1 carries a
                    // sub-feature answer and is re-read from the same payload in the longer
                    // layout. Only sub-feature 1 is cached; the others are just forwarded.
                    if(featureResponse.operation == 0) {
                        this.mAdvancedControl2Feature = featureResponse.value;
                        this.notifyAdvancedControl2Feature();
                    }
                    else if(featureResponse.operation == 1) {
                        ExtendedValueResponse subFeatureResponse = new ExtendedValueResponse(frame.payload);
                        if(subFeatureResponse.value == 1) {
                            this.mAdvCtrl2FileTransferSubFeature = subFeatureResponse.subFeatureValue;
                        }

                        this.notifyAdvancedControl2SubFeature(subFeatureResponse.value, subFeatureResponse.subFeatureValue);
                    }

                    return;
                }
                case 153: {
                    this.notifyAudioPromptState(new AudioPromptResponse(frame.payload).state);
                    return;
                }
                case 156: {
                    DeviceModeResponse modeResponse = new DeviceModeResponse(frame.payload);
                    this.notifyDeviceMode(modeResponse.deviceMode, modeResponse.duration);
                    return;
                }
                case 157: {
                    this.processSDCardOperationPackets(frame);
                    return;
                }
                case 158: {
                    SdCardMemoryInfoResponse memoryResponse = new SdCardMemoryInfoResponse(frame.payload);
                    this.notifySDCardMemoryInfo(memoryResponse.firstValue, memoryResponse.secondValue);
                    return;
                }
                case 159: {
                    this.processAudioPresetPackets(frame);
                    return;
                }
                case 163: {
                    this.processLightStripPackets(frame);
                    return;
                }
                default: {
                    // Unknown command IDs are logged in hex and otherwise ignored.
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "onReadData> unhandled command: 0x" + Integer.toHexString(frame.getCommand()));
                    return;
                }
            }
        }
        catch(Exception e) {
            // Parse failures from any branch end here, so the frame is simply dropped.
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "onReadData> Exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Text answers may arrive in pieces. Each piece is appended while morePackets is true, and the
     * joined text is sent on the piece with morePackets false, after which the buffer goes back to null.
     * Example: "Mus" with morePackets true, then "ic" with morePackets false, gives "Music". Times and mode
     * arrive as single packets.
     */
    private void processSDCardOperationPackets(PacketFrame frame) {
        SdCardOperationResponse response = SdCardOperationResponse.fromPayload(frame.payload);
        // morePackets true keeps the sender waiting for the next piece.
        this.mCommandThread.setBusy(response.morePackets);
        if((response) instanceof PlaybackFolderNameResponse) {
            if(this.mSDCardOpsPlaybackFolder == null) {
                this.mSDCardOpsPlaybackFolder = "";
            }

            this.mSDCardOpsPlaybackFolder += ((PlaybackFolderNameResponse)response).text;
            if(!response.morePackets) {
                this.notifySDCardPlaybackFolderName(this.mSDCardOpsPlaybackFolder);
                this.mSDCardOpsPlaybackFolder = null;
            }
        }
        else if((response) instanceof PlaybackFileInfoResponse) {
            if(this.mSDCardOpsPlaybackFileInfo == null) {
                this.mSDCardOpsPlaybackFileInfo = "";
            }

            this.mSDCardOpsPlaybackFileInfo += ((PlaybackFileInfoResponse)response).text;
            if(!response.morePackets) {
                this.notifySDCardPlaybackFileInfo(this.mSDCardOpsPlaybackFileInfo);
                this.mSDCardOpsPlaybackFileInfo = null;
            }
        }
        else if((response) instanceof PlaybackElapseTimeResponse) {
            this.notifySDCardPlaybackElapseTime(((PlaybackElapseTimeResponse)response).seconds);
        }
        else if((response) instanceof PlaybackModeResponse) {
            this.notifySDCardPlaybackMode(((PlaybackModeResponse)response).mode);
        }
        else if((response) instanceof RecordingFolderNameResponse) {
            if(this.mSDCardOpsRecordingFolder == null) {
                this.mSDCardOpsRecordingFolder = "";
            }

            this.mSDCardOpsRecordingFolder += ((RecordingFolderNameResponse)response).text;
            if(!response.morePackets) {
                this.notifySDCardRecordingFolderName(this.mSDCardOpsRecordingFolder);
                this.mSDCardOpsRecordingFolder = null;
            }
        }
        else if((response) instanceof RecordingFileInfoResponse) {
            if(this.mSDCardOpsRecordingFileInfo == null) {
                this.mSDCardOpsRecordingFileInfo = "";
            }

            this.mSDCardOpsRecordingFileInfo += ((RecordingFileInfoResponse)response).text;
            if(!response.morePackets) {
                this.notifySDCardRecordingFileInfo(this.mSDCardOpsRecordingFileInfo);
                this.mSDCardOpsRecordingFileInfo = null;
            }
        }
        else if((response) instanceof RecordingElapseTimeResponse) {
            this.notifySDCardRecordingElapseTime(((RecordingElapseTimeResponse)response).seconds);
        }
        else if((response) instanceof RecordingRemainingTimeResponse) {
            this.notifySDCardRecordingRemainingTime(((RecordingRemainingTimeResponse)response).seconds);
        }
    }

    /**
     * Private; only the deprecated megaphone wrapper calls it. The answer arrives through
     * processPackets, where only megaphone profiles reach listeners.
     */
    private void queryActiveMalcolmProfile(MalcolmProfileType type) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryActiveMalcolmProfile> device not connected!");
        }
        else {
            if(CtDevice.DBG) {
                new StringBuilder("queryActiveMalcolmProfile> type: ").append(type);
            }

            MalcolmProfileBaseCommand command = new MalcolmProfileBaseCommand(type);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * Called from processPackets after the control list completes. atFront true puts the range
     * request ahead of anything already queued, so the ranges follow the list directly.
     */
    private void queryAudioLevelRange(int[] indexes) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryAudioLevelRange> device not connected!");
        }
        else {
            if(CtDevice.DBG) {
                new StringBuilder("queryAudioLevelRange> indexes: ").append(Arrays.toString(indexes));
            }

            VolumeRangesCommand command = new VolumeRangesCommand(indexes);
            this.mCommandThread.enqueueCommand(command, false, true);
        }
    }

    private void queryBluetoothName() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryBluetoothName> device not connected!");
        }
        else {
            // Type 0 and type 1 select which name is asked for. processPackets has no dedicated
            // branch for the reply.
            TypeCommand command = new TypeCommand(0);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    private void queryProductName() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryProductName> device not connected!");
        }
        else {
            TypeCommand command = new TypeCommand(1);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * Returns every cache to its unknown state, so query methods ask the device again. The control
     * query and the two preset lists are reset under their own locks, because the read path and
     * the query methods lock them too.
     */
    private void resetCache() {
        // -1 is the value handed to MultiPacket.nextTransactionId for the first multi-packet
        // command of a connection.
        this.mTransactionID = -1;
        this.mProtocolVersion = null;
        this.mMaxPayloadSize = null;
        this.mNumChannelsControl = null;
        this.mFirmwareVersion = null;
        this.mFirmwareInfoMap.clear();
        this.mDeviceInfo = null;
        this.mHardwareControlFeature = null;
        this.mBatteryStatusSupport = null;
        this.mBatteryLevelSupport = null;
        this.mFeatureGroupSupport = null;
        this.mHardwareButtonSupportMask = null;
        this.mHardwareButtonStatusSupportMask = null;
        synchronized(this.mAudioControlInfoQuery) {
            this.mAudioControlInfoQuery.state = QueryState.STATE_NONE;
            this.mAudioControlInfoQuery.infos.clear();
        }

        this.mMalcolmFeatureSupportMask = null;
        this.mAdvancedControlFeature = null;
        this.mAdvancedControl2Feature = null;
        this.mAdvCtrl2FileTransferSubFeature = null;
        this.mSDCardOpsPlaybackFolder = null;
        this.mSDCardOpsPlaybackFileInfo = null;
        this.mSDCardOpsRecordingFolder = null;
        this.mSDCardOpsRecordingFileInfo = null;
        synchronized(this.mAudioPresetIDListForRecording) {
            this.mAudioPresetIDListForRecording.state = QueryState.STATE_NONE;
            this.mAudioPresetIDListForRecording.voiceFxIds.clear();
        }

        synchronized(this.mAudioPresetIDListForMegaphone) {
            this.mAudioPresetIDListForMegaphone.state = QueryState.STATE_NONE;
            this.mAudioPresetIDListForMegaphone.voiceFxIds.clear();
        }
    }

    /**
     * Private; only the deprecated megaphone wrapper calls it. The ack is reported through
     * onSetActiveMegaphoneProfileAck.
     */
    private void setActiveMalcolmProfile(MalcolmProfileType type, int index) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setActiveMalcolmProfile> device not connected!");
        }
        else {
            if(CtDevice.DBG) {
                new StringBuilder("setActiveMalcolmProfile> type: ").append(type).append(", index: ").append(index);
            }

            MalcolmProfileCommand command = new MalcolmProfileCommand(type, index);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * Blocks the sender for up to timeout ms or until notifyAck. The caller compares elapsed time
     * to tell a wake-up from a timeout. An interrupt, as sent by quitThread, ends the wait with
     * InterruptedException.
     */
    private void waitAck(long timeout) throws InterruptedException {
        synchronized(this.mAckObj) {
            this.mAckObj.wait(timeout);
        }
    }

    /**
     * Reads one CT frame whole from a stream, which keeps no packet bounds: its 3-byte header, then
     * the payload length its third byte gives; a multi-packet ack is 4 bytes. The end of the stream
     * throws EOFException.
     */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] frame = new byte[3];
        in.readFully(frame);
        // & 0xff reads the length byte as unsigned: a third byte of 0xC8 gives 3 + 200 = 203
        // bytes, not a negative size.
        int length = frame[0] == (byte) 0xDE ? 4 : 3 + (frame[2] & 0xff);
        frame = Arrays.copyOf(frame, length);
        // The header already read is kept, and readFully blocks until the rest is filled in.
        in.readFully(frame, 3, length - 3);
        return frame;
    }

    /**
     * A list query whose reply timed out leaves its cache PENDING, where every later query returns
     * at once and setAudioLevel refuses; it is set back to NONE so that the next query sends anew.
     */
    private void reopenQuery(CtPacket command) {
        if(command instanceof ControlListCommand || command instanceof VolumeRangesCommand) {
            synchronized(this.mAudioControlInfoQuery) {
                this.mAudioControlInfoQuery.state = QueryState.STATE_NONE;
            }
        }
        else if(command instanceof AudioPresetListCommand) {
            // Any list command whose preset is not for recording resets the megaphone list.
            AudioPresetIdList list = ((AudioPresetListCommand)command).preset == AudioPresetType.VOICEFX_FOR_RECORDING ? this.mAudioPresetIDListForRecording : this.mAudioPresetIDListForMegaphone;
            synchronized(list) {
                list.state = QueryState.STATE_NONE;
            }
        }
    }

    /**
     * The outcome arrives as onCommitSettingAck.
     */
    public void commitSetting() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "commitSetting> device not connected!");
        }
        else {
            CommitCommand command = new CommitCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * Registers once, then asks the link to connect. The sender is created only when the link
     * reports connected, so commands issued before then are only logged.
     */
    public void connect() {
        if(!this.mDeviceListenerRegistered) {
            this.mDevice.registerListener(this.mDeviceListener);
            this.mDeviceListenerRegistered = true;
        }

        this.mDevice.connect();
    }

    /**
     * No onConnectStatus(false) is posted here. Listeners hear of the disconnect only if the link
     * reports it while this object is still registered.
     */
    public void disconnect() {
        if(this.mCommandThread != null) {
            this.mCommandThread.quitThread();
            this.mCommandThread = null;
        }

        if(this.mDeviceListenerRegistered) {
            this.mDevice.unRegisterListener(this.mDeviceListener);
            this.mDeviceListenerRegistered = false;
        }

        this.mDevice.disconnect();
    }

    /**
     * The ack reaches listeners only when the ResetCommand carries value 1.
     */
    public void factoryReset() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "factoryReset> device not connected!");
        }
        else {
            ResetCommand command = new ResetCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * Returns -1 when not connected or when the limit is not known yet; otherwise returns the
     * limit after the MTU cap.
     */
    public int getMaxPayloadSize() {
        int size = -1;
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "getMaxPayloadSize> device not connected!");
        }
        else if(this.mMaxPayloadSize == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "getMaxPayloadSize> we are not ready as device has not responded with it\'s max payload size yet!");
        }
        else {
            size = this.mMaxPayloadSize.intValue();
        }

        return size;
    }

    /**
     * Returns -1 when not connected or when the version has not arrived yet.
     */
    public int getProtocolVersion() {
        int version = -1;
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "getProtocolVersion> device not connected!");
        }
        else if(this.mProtocolVersion == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "getProtocolVersion> we are not ready as device has not responded with it\'s protocol version yet!");
        }
        else {
            version = this.mProtocolVersion.intValue();
        }

        return version;
    }

    /**
     * True once the payload-size reply has arrived on a connected link. That field is set before
     * the acceptance checks run, so this can be true even when those checks failed.
     */
    public boolean isConnected() {
        return this.mDevice.isConnected() && this.mMaxPayloadSize != null;
    }

    public void queryActiveAudioPresetID(AudioPresetType type) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryActiveAudioPresetID> device not connected!");
        }
        else {
            AudioPresetVoiceFxQueryCommand command = new AudioPresetVoiceFxQueryCommand(type);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    @Deprecated
    public void queryActiveMegaphoneProfile() {
        // Delegates with the profile type fixed to MEGAPHONE.
        this.queryActiveMalcolmProfile(MalcolmProfileType.MEGAPHONE);
    }

    public void queryAdvancedControl2Feature() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryAdvancedControl2Feature> device not connected!");
        }
        else if(this.mAdvancedControl2Feature != null) {
            this.notifyAdvancedControl2Feature();
        }
        else {
            AdvancedControl2BaseCommand command = new AdvancedControl2BaseCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryAdvancedControl2SubFeature(int subFeature) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryAdvancedControl2SubFeature> device not connected!");
        }
        else if(subFeature == 1 && this.mAdvCtrl2FileTransferSubFeature != null) {
            this.notifyAdvancedControl2SubFeature(subFeature, this.mAdvCtrl2FileTransferSubFeature);
        }
        else {
            AdvancedControl2SubFeatureCommand command = new AdvancedControl2SubFeatureCommand(subFeature);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryAdvancedControlFeature() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryAdvancedControlFeature> device not connected!");
        }
        else if(this.mAdvancedControlFeature != null) {
            this.notifyAdvancedControlFeature();
        }
        else {
            AdvancedControlFeatureCommand command = new AdvancedControlFeatureCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * DONE answers from the cache. PENDING returns without action, because the request already in
     * flight will notify. NONE clears the map, marks the query PENDING and sends the list command.
     * The state changes under the lock, so two callers cannot both send.
     */
    public void queryAudioControlInfo() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryAudioControlInfo> device not connected!");
        }
        else {
            synchronized(this.mAudioControlInfoQuery) {
                if(this.mAudioControlInfoQuery.state == QueryState.STATE_DONE) {
                    this.notifyAudioControlInfos();
                    return;
                }

                if(this.mAudioControlInfoQuery.state == QueryState.STATE_PENDING) {
                    return;
                }

                this.mAudioControlInfoQuery.state = QueryState.STATE_PENDING;
                this.mAudioControlInfoQuery.infos.clear();
            }

            ControlListCommand command = new ControlListCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryAudioLevel(int index, int channel) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryAudioLevel> device not connected!");
        }
        else {
            if(CtDevice.DBG) {
                new StringBuilder("queryAudioLevel> index: ").append(index).append(", channel: ").append(channel);
            }

            // The reply is dropped unless the control list has been cached, because isdBLevel is
            // taken from it.
            AudioIndexCommand command = new AudioIndexCommand(index, channel);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryAudioMute(int index) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryAudioMute> device not connected!");
        }
        else {
            AudioQueryCommand command = new AudioQueryCommand(index);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryAudioPromptState() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryAudioPromptState> device not connected!");
        }
        else {
            AudioPromptBaseCommand command = new AudioPromptBaseCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryBatteryLevel() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryBatteryLevel> device not connected!");
        }
        else {
            // Operation 1 asks for the level itself. No cache is kept.
            BatteryLevelCommand command = new BatteryLevelCommand(1);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryBatteryLevelSupport() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryBatteryLevelSupport> device not connected!");
        }
        else if(this.mBatteryLevelSupport != null) {
            this.notifyBatteryLevelSupport();
        }
        else {
            // Operation 2 asks for support. A rejected query installs the fallback in
            // processAckPacket.
            BatteryLevelCommand command = new BatteryLevelCommand(2);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryBatteryStatus() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryBatteryStatus> device not connected!");
        }
        else {
            // Operation 1 asks for the status. It is forwarded only once support is known.
            BatteryStatusCommand command = new BatteryStatusCommand(1);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryBatteryStatusSupport() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryBatteryStatusSupport> device not connected!");
        }
        else if(this.mBatteryStatusSupport != null) {
            this.notifyBatteryStatusSupport();
        }
        else {
            // Operation 2 asks for support, and the reply is cached.
            BatteryStatusCommand command = new BatteryStatusCommand(2);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryBluetoothAutoConnect() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryBluetoothAutoConnect> device not connected!");
        }
        else {
            // The reply state is turned into a boolean, where only 1 means enabled.
            BoolBaseCommand command = new BoolBaseCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryDeviceDisplayTime() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryDeviceDisplayTime> device not connected!");
        }
        else {
            // The base command is the query form. Acks to it produce no callback, because only
            // flag 2 is reported.
            IntValueBaseCommand command = new IntValueBaseCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryDeviceInfo() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryDeviceInfo> device not connected!");
        }
        else if(this.mDeviceInfo != null) {
            this.notifyDeviceInfo();
        }
        else {
            // Which of the two reply layouts is used is decided by the device.
            DeviceInfoCommand command = new DeviceInfoCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryDeviceMode() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryDeviceMode> device not connected!");
        }
        else {
            ModeBaseCommand command = new ModeBaseCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryFeatureGroupSupport() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryFeatureGroupSupport> device not connected!");
        }
        else if(this.mFeatureGroupSupport != null) {
            this.notifyFeatureGroupSupport();
        }
        else {
            FeatureGroupSupportCommand command = new FeatureGroupSupportCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryFirmwareInfo(int index) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryFirmwareInfo> device not connected!");
        }
        else if(this.mFirmwareInfoMap.get(Integer.valueOf(index)) != null) {
            this.notifyFirmwareInfo(index);
        }
        else {
            FirmwareInfoCommand command = new FirmwareInfoCommand(index);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryFirmwareVersion() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryFirmwareVersion> device not connected!");
        }
        else if(this.mFirmwareVersion != null) {
            this.notifyFirmwareVersion();
        }
        else {
            FirmwareVersionCommand command = new FirmwareVersionCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryHardwareButtonEnableState() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryHardwareButtonEnableState> device not connected!");
        }
        else {
            // The operation numbers here match the operation field that processPackets branches
            // on: 4 is enable state, 1 status, 3 status support, 2 support.
            HardwareButtonBaseCommand command = new HardwareButtonBaseCommand(4);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryHardwareButtonStatus() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryHardwareButtonStatus> device not connected!");
        }
        else {
            HardwareButtonBaseCommand command = new HardwareButtonBaseCommand(1);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryHardwareButtonStatusSupport() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryHardwareButtonStatusSupport> device not connected!");
        }
        else if(this.mHardwareButtonStatusSupportMask != null) {
            this.notifyHardwareButtonStatusSupport();
        }
        else {
            HardwareButtonBaseCommand command = new HardwareButtonBaseCommand(3);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryHardwareButtonSupport() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryHardwareButtonSupport> device not connected!");
        }
        else if(this.mHardwareButtonSupportMask != null) {
            this.notifyHardwareButtonSupport();
        }
        else {
            HardwareButtonBaseCommand command = new HardwareButtonBaseCommand(2);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryHardwareControlFeature() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryHardwareControlFeature> device not connected!");
        }
        else if(this.mHardwareControlFeature != null) {
            this.notifyHardwareControlFeature();
        }
        else {
            HardwareControlFeatureCommand command = new HardwareControlFeatureCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryLightStripAnimPatternPalette(int pattern) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryLightStripAnimPatternPalette> device not connected!");
        }
        else {
            LightStripPaletteQueryCommand command = new LightStripPaletteQueryCommand(pattern);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryLightStripPresetPatterns() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryLightStripPresetPatterns> device not connected!");
        }
        else {
            LightStripPresetPatternsCommand command = new LightStripPresetPatternsCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryLightStripSubFeatureStatus() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryLightStripSubFeatureStatus> device not connected!");
        }
        else {
            LightStripSubFeatureStatusQueryCommand command = new LightStripSubFeatureStatusQueryCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryLightStripSubFeatureSupport() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryLightStripSubFeatureSupport> device not connected!");
        }
        else {
            LightStripSubFeatureSupportCommand command = new LightStripSubFeatureSupportCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryMalcolmFeatureSupport() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryMalcolmFeatureSupport> device not connected!");
        }
        else if(this.mMalcolmFeatureSupportMask != null) {
            this.notifyMalcolmFeatureSupport();
        }
        else {
            MalcolmFeatureSupportCommand command = new MalcolmFeatureSupportCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * A list that fits in getMaxMalcolmParams IDs goes out as one command. Longer lists are split
     * into chunks sent as separate commands, each answered by its own reply.
     */
    public void queryMalcolmParams(MalcolmParam.ParamID[] params) {
        if (mCommandThread == null) {
            DeviceLog.logErrorIf(DBG, TAG, "queryMalcolmParams> device not connected!");
        } else {
            if (DBG) {
                new StringBuilder("queryMalcolmParams> params: ").append(Arrays.toString(params));
            }

            final int maxParams = this.getMaxMalcolmParams();
            if (params.length <= maxParams) {
                ParamIdArrayCommand cmd = new ParamIdArrayCommand(params,
                        params.length);
                this.mCommandThread.enqueueCommand(cmd, false, false);
            } else {
                int next = 0;
                while (next < params.length) {
                    final int remain = params.length - next;
                    // Each chunk takes maxParams IDs or whatever remains: 25 IDs with a maximum of
                    // 10 give chunks of 10, 10 and 5.
                    final int size = remain > maxParams ? maxParams : remain;
                    MalcolmParam.ParamID[] sub = new MalcolmParam.ParamID[size];
                    int count = 0;
                    do {

                        // The do-while copies at least one ID, then stops at the chunk size or at
                        // the end of the list.
                        sub[count] = params[next++];
                    } while (++count < maxParams && next < params.length);
                    ParamIdArrayCommand cmd = new ParamIdArrayCommand(sub,
                            sub.length);
                    this.mCommandThread.enqueueCommand(cmd, false, false);
                }
            }
        }
    }
    public void queryNumChannelsControl() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryNumChannelsControl> device not connected!");
        }
        else if(this.mNumChannelsControl != null) {
            this.notifyNumChannelsControl();
        }
        else {
            NumChannelsControlCommand command = new NumChannelsControlCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * Uses the same state machine as queryAudioControlInfo, kept separately for each preset type,
     * so a pending recording query does not block a megaphone query.
     */
    public void queryPresetIDListForAudioPreset(AudioPresetType type) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryPresetIDListForAudioPreset> device not connected!");
        }
        else {
            if(type == AudioPresetType.VOICEFX_FOR_RECORDING) {
                synchronized(this.mAudioPresetIDListForRecording) {
                    if(this.mAudioPresetIDListForRecording.state == QueryState.STATE_DONE) {
                        if(CtDevice.DBG) {
                            new StringBuilder("queryPresetIDListForAudioPreset> type: ").append(type).append(", returning from cache...");
                        }

                        this.notifyPresetIDListForAudioPreset(type, this.mAudioPresetIDListForRecording.voiceFxIds);
                        return;
                    }

                    if(this.mAudioPresetIDListForRecording.state == QueryState.STATE_PENDING) {
                        if(CtDevice.DBG) {
                            new StringBuilder("queryPresetIDListForAudioPreset> type: ").append(type).append(", query pending...");
                        }

                        return;
                    }

                    this.mAudioPresetIDListForRecording.state = QueryState.STATE_PENDING;
                    this.mAudioPresetIDListForRecording.voiceFxIds.clear();
                }
            }
            else {
                if(type != AudioPresetType.VOICEFX_FOR_MEGAPHONE) {
                    // Only the two preset types have caches. Any other value throws.
                    throw new IllegalStateException("Unhandled type: " + type);
                }

                synchronized(this.mAudioPresetIDListForMegaphone) {
                    if(this.mAudioPresetIDListForMegaphone.state == QueryState.STATE_DONE) {
                        if(CtDevice.DBG) {
                            new StringBuilder("queryPresetIDListForAudioPreset> type: ").append(type).append(", returning from cache...");
                        }

                        this.notifyPresetIDListForAudioPreset(type, this.mAudioPresetIDListForMegaphone.voiceFxIds);
                        return;
                    }

                    if(this.mAudioPresetIDListForMegaphone.state == QueryState.STATE_PENDING) {
                        if(CtDevice.DBG) {
                            new StringBuilder("queryPresetIDListForAudioPreset> type: ").append(type).append(", query pending...");
                        }

                        return;
                    }

                    this.mAudioPresetIDListForMegaphone.state = QueryState.STATE_PENDING;
                    this.mAudioPresetIDListForMegaphone.voiceFxIds.clear();
                }
            }

            // Sent only after the state was set to PENDING above; a cached or pending answer
            // returns earlier.
            AudioPresetListCommand command = new AudioPresetListCommand(type);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void querySDCardMemoryInfo() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "querySDCardMemoryInfo> device not connected!");
        }
        else {
            SdCardMemoryInfoCommand command = new SdCardMemoryInfoCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void querySDCardOperation(SDCardOperation operation) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "querySDCardOperation> device not connected!");
        }
        else {
            // Text answers may span several packets, and busy keeps the sender on this command
            // until the last one arrives.
            SdCardOperationCommand command = new SdCardOperationCommand(operation);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryUnavailableFeature(UnavailableFeatureType type) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryUnavailableFeature> device not connected!");
        }
        else {
            if(CtDevice.DBG) {
                new StringBuilder("queryUnavailableFeature> type: ").append(type);
            }

            // The answer comes back through onUnavailableFeature. It is not cached.
            UnavailableFeatureCommand command = new UnavailableFeatureCommand(type);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void queryVoicePreviewStateForAudioPreset(AudioPresetType type) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryVoicePreviewStateForAudioPreset> device not connected!");
        }
        else {
            AudioPresetPreviewQueryCommand command = new AudioPresetPreviewQueryCommand(type);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * The size check runs before the add, even for a listener that is already present, and throws
     * only when MAX_LISTENER are already registered. A listener that is already present
     * is not added twice.
     */
    public void registerListener(CtDeviceListener listener) {
        if(this.mListeners.size() >= MAX_LISTENER) {
            throw new IllegalStateException("too many listeners! are you freeing unused listeners?");
        }

        if(!this.mListeners.contains(listener)) {
            this.mListeners.add(listener);
            if(CtDevice.DBG) {
                new StringBuilder("registerListener> ").append(listener);
            }
        }
        else if(CtDevice.DBG) {
            new StringBuilder("registerListener> ").append(listener).append(" already registered!");
        }
    }

    public void setActiveAudioPresetID(AudioPresetType type, VoiceFxType fxType) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setActiveAudioPresetID> device not connected!");
        }
        else {
            // The ack reports the preset and effect that were sent.
            AudioPresetVoiceFxCommand command = new AudioPresetVoiceFxCommand(type, fxType);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    @Deprecated
    public void setActiveMegaphoneProfile(int index) {
        this.setActiveMalcolmProfile(MalcolmProfileType.MEGAPHONE, index);
    }

    /**
     * Checks run against the cached control description: the list must be complete, the index
     * known, the control dB-based and the value within its dB range. Any failure is only logged.
     * replacePending true drops a level command with the same key that has not been sent yet, so a
     * burst of quick changes sends only the newest.
     */
    public void setAudioLevel(int index, int channel, float newValue_dB) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setAudioLevel> device not connected!");
        }
        else {
            synchronized(this.mAudioControlInfoQuery) {
                if(this.mAudioControlInfoQuery.state != QueryState.STATE_DONE) {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setAudioLevel> query not done yet, try again later...");
                    return;
                }

                ControlInfo info = this.mAudioControlInfoQuery.infos.get(Integer.valueOf(index));
                if(info == null) {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setAudioLevel> call queryAudioControlInfo first!");
                    return;
                }

                if(!info.isdBLevel) {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setAudioLevel> newVal should be in discrete, call the other method with a discrete!");
                    return;
                }

                // Bounds are inclusive: with a range of -60 to 0 dB, both -60 and 0 pass, while
                // 0.5 is refused.
                if((newValue_dB < info.minVolume_dB) || newValue_dB > info.maxVolume_dB) {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setAudioLevel> newVal out of range! should be from (dB): " + info.minVolume_dB + " to " + info.maxVolume_dB);
                    return;
                }
            }

            if(CtDevice.DBG) {
                new StringBuilder("setAudioLevel> index: ").append(index).append(", channel: ").append(channel).append(", newValue_dB: ").append(newValue_dB);
            }

            AudioValueCommand command = new AudioValueCommand(index, channel, true, 0, newValue_dB);
            this.mCommandThread.enqueueCommand(command, true, false);
        }
    }

    /**
     * Discrete counterpart of the method above. It refuses controls that are dB-based.
     */
    public void setAudioLevel(int index, int channel, int newVal) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setAudioLevel> device not connected!");
        }
        else {
            synchronized(this.mAudioControlInfoQuery) {
                if(this.mAudioControlInfoQuery.state != QueryState.STATE_DONE) {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setAudioLevel> query not done yet, try again later...");
                    return;
                }

                ControlInfo info = this.mAudioControlInfoQuery.infos.get(Integer.valueOf(index));
                if(info == null) {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setAudioLevel> call queryAudioControlInfo first!");
                    return;
                }

                if((info.isdBLevel)) {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setAudioLevel> newVal should be in dB, call the other method with a dB value!");
                    return;
                }

                // Inclusive bounds: with a range of 0 to 100, 100 passes and 101 is refused.
                if((newVal < info.minVolume) || newVal > info.maxVolume) {
                    DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setAudioLevel> newVal out of range! should be from: " + info.minVolume + " to " + info.maxVolume);
                    return;
                }
            }

            if(CtDevice.DBG) {
                new StringBuilder("setAudioLevel> index: ").append(index).append(", channel: ").append(channel).append(", newVal: ").append(newVal);
            }

            AudioValueCommand command = new AudioValueCommand(index, channel, false, newVal, 0.0F);
            this.mCommandThread.enqueueCommand(command, true, false);
        }
    }

    public void setAudioMute(int index, boolean mute) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setAudioMute> device not connected!");
        }
        else {
            if(CtDevice.DBG) {
                new StringBuilder("setAudioMute> index: ").append(index).append(", mute: ").append(mute);
            }

            // The ack and any later mute report both go through the same index.
            AudioFlagCommand command = new AudioFlagCommand(index, mute);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void setAudioPromptState(AudioPromptState state) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryAudioPromptState> device not connected!");
        }
        else {
            AudioPromptStateCommand command = new AudioPromptStateCommand(state);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void setBluetoothAutoConnect(boolean enabled) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setBluetoothAutoConnect> device not connected!");
        }
        else {
            BoolCommand command = new BoolCommand(enabled);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void setControlRequest(boolean request) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setControlRequest> device not connected!");
        }
        else {
            // Granted or released control is reported through onControlRequest once the ack
            // succeeds.
            ToggleCommand command = new ToggleCommand(request);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void setDeviceDisplayTime(int time) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setDeviceDisplayTime> device not connected!");
        }
        else {
            // The ack is reported only for flag 2, with this time value.
            IntValueCommand command = new IntValueCommand(time);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void setDeviceMode(DeviceModeID id) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setDeviceMode> device not connected!");
        }
        else {
            DeviceModeCommand command = new DeviceModeCommand(id);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void setHardwareButtonState(HardwareButtonID id, HardwareButtonState state) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setHardwareButtonState> device not connected!");
        }
        else {
            if(CtDevice.DBG) {
                new StringBuilder("setHardwareButtonState> buttonID: ").append(id).append(", state: ").append(state);
            }

            HardwareButtonCommand command = new HardwareButtonCommand(id, state);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void setLightStripAnimPatternPalette(int pattern, LightStripColor[] palette) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setLightStripAnimPatternPalette> device not connected!");
        }
        else {
            // A null palette selects the constructor that takes no palette.
            LightStripPaletteCommand command = palette != null ? new LightStripPaletteCommand(pattern, palette) : new LightStripPaletteCommand(pattern);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void setLightStripPreviewPalette(LightStripColor[] palette) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setLightStripPreviewPalette> device not connected!");
        }
        else {
            // The ack repeats these entries.
            LightStripPreviewPaletteCommand command = new LightStripPreviewPaletteCommand(palette);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void setLightStripPreviewPattern(int pattern) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setLightStripPreviewPattern> device not connected!");
        }
        else {
            LightStripPreviewPatternCommand command = new LightStripPreviewPatternCommand(pattern);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void setLightStripSubFeatureStatus(int status) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "setLightStripSubFeatureStatus> device not connected!");
        }
        else {
            LightStripSubFeatureStatusCommand command = new LightStripSubFeatureStatusCommand(status);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * Splits in the same way as queryMalcolmParams. Each chunk is acknowledged separately through
     * onSetMalcolmParamsAck with that chunk's parameters.
     */
    public void setMalcolmParams(MalcolmParam[] params) {
        if (mCommandThread == null) {
            DeviceLog.logErrorIf(DBG, TAG, "setMalcolmParams> device not connected!");
        } else {
            if (DBG) {
                new StringBuilder("setMalcolmParams> params: ").append(Arrays.toString(params));
            }

            final int maxParams = this.getMaxMalcolmParams();
            if (params.length <= maxParams) {
                ParamArrayCommand cmd = new ParamArrayCommand(params,
                        params.length);
                this.mCommandThread.enqueueCommand(cmd, false, false);
            } else {
                int next = 0;
                while (next < params.length) {
                    final int remain = params.length - next;
                    final int size = remain > maxParams ? maxParams : remain;
                    MalcolmParam[] sub = new MalcolmParam[size];
                    int count = 0;
                    do {

                        sub[count] = params[next++];
                    } while (++count < maxParams && next < params.length);
                    ParamArrayCommand cmd = new ParamArrayCommand(sub,
                            sub.length);
                    this.mCommandThread.enqueueCommand(cmd, false, false);
                }
            }
        }
    }


    public void setVoicePreviewStateForAudioPreset(AudioPresetType type, boolean enabled) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "queryVoicePreviewStateForAudioPreset> device not connected!");
        }
        else {
            // The ack repeats the preset and flag, through operation 4 in processAckPacket.
            AudioPresetPreviewCommand command = new AudioPresetPreviewCommand(type, enabled);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    public void testLargeCommand() {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "testLargeCommand> device not connected!");
        }
        else {
            // Whether this command is split depends on its payloadSize against the current limit,
            // as for every command.
            FixedPatternCommand command = new FixedPatternCommand();
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * Records the count and start time before sending. processPackets logs the elapsed time when
     * the packet with ID numOfPackets - 1 arrives.
     */
    public void testReceiveTransfer(int numOfPackets) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "testReceiveTransfer> device not connected!");
        }
        else {
            this.mNumOfReceiveDataPackets = numOfPackets;
            this.mReceiveDataStartTime = SystemClock.elapsedRealtime();
            PacketIdCommand command = new PacketIdCommand(numOfPackets);
            this.mCommandThread.enqueueCommand(command, false, false);
        }
    }

    /**
     * Queues numOfPackets commands in order and starts the clock before any is sent.
     * processAckPacket logs the elapsed time at the ack for packet numOfPackets - 1.
     */
    public void testSendTransfer(int payloadSize, int numOfPackets) {
        if(this.mCommandThread == null) {
            DeviceLog.logErrorIf(CtDevice.DBG, CtDevice.TAG, "testSendTransfer> device not connected!");
        }
        else {
            if(CtDevice.DBG) {
                new StringBuilder("testSendTransfer> payloadSize: ").append(payloadSize).append(", numOfPackets: ").append(numOfPackets);
            }

            this.mNumOfSendDataPackets = numOfPackets;
            this.mSendDataStartTime = SystemClock.elapsedRealtime();

            int packetId;
            for(packetId = 0; packetId < numOfPackets; ++packetId) {
                PacketPayloadCommand command = new PacketPayloadCommand(packetId, payloadSize);
                this.mCommandThread.enqueueCommand(command, false, false);
            }
        }
    }

    /**
     * Removing a listener that was never registered, or was already removed, throws.
     */
    public void unRegisterListener(CtDeviceListener listener) {
        if(!this.mListeners.contains(listener)) {
            throw new IllegalStateException("call registerListener first!");
        }

        this.mListeners.remove(listener);
        if(CtDevice.DBG) {
            new StringBuilder("unRegisterListener> ").append(listener);
        }
    }

    /**
     * Plain int states for the list caches: NONE means nothing has been asked, PENDING means a
     * request is in flight, and DONE means a complete answer is cached. STATES lists the three
     * values.
     */
    private static final class QueryState {
        public static final int STATE_DONE = 2;
        public static final int STATE_NONE = 1;
        public static final int STATE_PENDING = 3;
        private static final int[] STATES;

        static {
            STATES = new int[]{STATE_NONE, STATE_DONE, STATE_PENDING};
        }

        protected QueryState() {
        }
    }

    /**
     * code is the number sent on the wire. fromCode throws for any number outside 0 to 4.
     */
    enum MalcolmProfileType {
        PLAYBACK(0),
        RECORD(1),
        MEGAPHONE(2),
        SIREN(3),
        GRAPHIC_EQUALIZER(4);

        final int code;

        MalcolmProfileType(int code) {
            this.code = code;
        }

        static CtDevice.MalcolmProfileType fromCode(int code) {
            for(CtDevice.MalcolmProfileType type : values()) {
                if(type.code == code) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Unsupported type: " + code);
        }
    }

    /**
     * find maps unknown numbers to UNDEFINED, whose value 0xFFFF lies outside the defined range
     * 0x0 to 0x12.
     */
    @Keep
    public enum VoiceFxType {
        UNDEFINED(0xFFFF),
        NEUTRAL(0x0),
        MALE(0x1),
        FEMALE(0x2),
        KID(0x3),
        ELDERLY(0x4),
        DEEP_VOICE(0x5),
        FROM_UP_NORTH(0x6),
        UNSTABLE(0x7),
        EMO(0x8),
        ELF(0x9),
        DWARF(0xa),
        DEMON(0xb),
        INFILTRATOR(0xc),
        BRUTE(0xd),
        ORC(0xe),
        MARINE(0xf),
        CHIPMUNK(0x10),
        ROBOT(0x11),
        YELL(0x12);

        final int value;

        VoiceFxType(int value) {
            this.value = value;
        }

        static VoiceFxType find(int value) {
            VoiceFxType[] types = values();
            for(VoiceFxType type : types) {
                if(type.value == value) {
                    return type;
                }
            }

            return UNDEFINED;
        }
    }

    /**
     * Only two preset types exist. find throws for any other number.
     */
    @Keep
    public enum AudioPresetType {
        VOICEFX_FOR_RECORDING(1),
        VOICEFX_FOR_MEGAPHONE(2);

        final int value;

        AudioPresetType(int value) {
            this.value = value;
        }

        static AudioPresetType find(int value) {
            AudioPresetType[] types = AudioPresetType.values();
            for(AudioPresetType type : types) {
                if(type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unsupported type: " + value);
        }
    }

    /**
     * find maps any number other than 1 or 2 to UNDEFINED.
     */
    @Keep
    public enum SDCardPlaybackMode {
        UNDEFINED(0),
        SHUFFLE(1),
        REPEAT(2);

        final int value;

        SDCardPlaybackMode(int value) {
            this.value = value;
        }

        static SDCardPlaybackMode find(int value) {
            SDCardPlaybackMode[] modes = SDCardPlaybackMode.values();

            for(SDCardPlaybackMode mode : modes) {
                if(mode.value == value) {
                    return mode;
                }
            }

            return UNDEFINED;
        }
    }

    /**
     * The wire values are not in declaration order, so find matches by value, not by position.
     * Unknown numbers throw.
     */
    @Keep
    public enum SDCardOperation {
        GET_PLAYBACK_FOLDER_NAME(1),
        GET_PLAYBACK_FILE_INFO(2),
        GET_PLAYBACK_ELAPSE_TIME(5),
        GET_PLAYBACK_MODE(8),
        GET_RECORDING_FOLDER_NAME(7),
        GET_RECORDING_FILE_INFO(4),
        GET_RECORDING_ELAPSE_TIME(3),
        GET_RECORDING_REMAINING_TIME(6);

        final int value;

        SDCardOperation(int value) {
            this.value = value;
        }

        static SDCardOperation find(int value) {
            SDCardOperation[] operations = SDCardOperation.values();
            for(SDCardOperation operation : operations) {
                if(operation.value == value) {
                    return operation;
                }
            }
            throw new IllegalArgumentException("Unsupported operation: " + value);
        }
    }

    /**
     * ID n corresponds to the DEVICE_MODE mask 1 << (n - 1). find maps unknown numbers to
     * UNDEFINED.
     */
    @Keep
    public enum DeviceModeID {
        UNDEFINED(0),
        BLUETOOTH(1),
        SDCARD_PLAYBACK(2),
        SDCARD_PLAYBACK_RECORDING(3),
        AUX_PLAYBACK(4),
        HDMI_PLAYBACK(5),
        RCA_PLAYBACK(6),
        OPTICAL_PLAYBACK(7),
        OTT_PLAYBACK(8),
        USB_FLASH_DRIVE_PLAYBACK(9),
        HDMI_ARC_PLAYBACK(10),
        WIFI_PLAYBACK(11);

        final int value;

        DeviceModeID(int value) {
            this.value = value;
        }

        static DeviceModeID find(int value) {
            DeviceModeID[] ids = values();
            for(DeviceModeID id : ids) {
                if(id.value == value) {
                    return id;
                }
            }

            return UNDEFINED;
        }
    }

    /**
     * find throws for any number other than 0, 1 or 2.
     */
    @Keep
    public enum AudioPromptState {
        OFF(0),
        TONE_AND_VOICE(1),
        TONE_ONLY(2);

        final int value;

        AudioPromptState(int value) {
            this.value = value;
        }

        static AudioPromptState find(int value) {
            AudioPromptState[] states = values();
            for(AudioPromptState state : states) {
                if(state.value == value) {
                    return state;
                }
            }

            throw new IllegalArgumentException("Unsupported state: " + value);
        }
    }

    /**
     * find throws for numbers outside 0 to 6.
     */
    @Keep
    public enum UnavailableFeatureType {
        GENERAL_FEATURE(0),
        MALCOLM(1),
        HARDWARE_CONTROL(2),
        ADVANCED_CONTROL(3),
        FEATURE_CONTROL(4),
        PLAYBACK_MONITORING_SOURCES(5),
        RECORDING_SOURCES(6);

        final int value;

        UnavailableFeatureType(int value) {
            this.value = value;
        }

        static UnavailableFeatureType find(int value) {
            UnavailableFeatureType[] types = values();
            for(UnavailableFeatureType type : types) {
                if(type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unsupported type: " + value);
        }
    }

    /**
     * find throws for any number other than 0, 1 or 2.
     */
    @Keep
    public enum HardwareButtonState {
        OFF(0),
        ON_OR_PRESSED(1),
        DOUBLE_PRESSED(2);

        final int value;

        HardwareButtonState(int value) {
            this.value = value;
        }

        static HardwareButtonState find(int value) {
            HardwareButtonState[] states = values();
            for(HardwareButtonState state : states) {
                if(state.value == value) {
                    return state;
                }
            }
            throw new IllegalArgumentException("Unsupported state: " + value);
        }
    }

    /**
     * Value n corresponds to the HARDWARE_BUTTON mask 1 << (n - 1). find throws for 0 or for
     * anything above 24.
     */
    @Keep
    public enum HardwareButtonID {
        SBX(1),
        SCOUT(2),
        DIALOG_PLUS(3),
        VOICE_FOCUS(4),
        ID_MIC_MUTE(5),
        BLUETOOTH_CONNECT(6),
        BLUETOOTH_PICKUP(7),
        MASTER_MUTE(8),
        NOISE_REDUCTION(9),
        MP3_PLAY_PAUSE(10),
        MP3_PREV_TRACK(11),
        MP3_NEXT_TRACK(12),
        MP3_PREV_FOLDER(13),
        MP3_NEXT_FOLDER(14),
        MP3_VOICE_PLAYBACK(15),
        MP3_VOICE_RECORD(16),
        VIP(17),
        MEGAPHONE(18),
        ROAR(19),
        XVOICE(20),
        MEGAPHONE_VOICEFX_SHORTCUT(21),
        SCREAM(22),
        TERA_BASS(23),
        SPDIF_OPTICAL_IN(24);

        final int value;

        HardwareButtonID(int value) {
            this.value = value;
        }

        static HardwareButtonID find(int value) {
            HardwareButtonID[] ids = values();
            for(HardwareButtonID id : ids) {
                if(id.value == value) {
                    return id;
                }
            }
            throw new IllegalArgumentException("Unsupported ID: " + value);
        }
    }

    /**
     * Every callback runs on the main looper. Ack callbacks carry the values of the command that
     * was sent plus success from the ack; the rest carry values read from the device or from the
     * caches.
     */
    public interface CtDeviceListener {
        void onActiveAudioPresetID(AudioPresetType type, VoiceFxType fxType);
        void onActiveAudioPresetIDAck(AudioPresetType type, VoiceFxType fxType, boolean success);
        void onActiveMegaphoneProfile(int index);
        void onAdvancedControl2Feature(int feature);
        void onAdvancedControl2SubFeature(int sub, int value);
        void onAdvancedControlFeature(int info);
        void onAudioControlInfo(ControlInfo[] infos);
        void onAudioLevel(int index, int channel, boolean isdBLevel, int value, float value_dB);
        void onAudioLevelAck(int index, int channel, boolean isdBLevel, int value, float value_dB, boolean success);
        void onAudioMute(int index, boolean mute);
        void onAudioMuteAck(int index, boolean mute, boolean success);
        void onAudioPromptState(AudioPromptState state);
        void onAudioPromptStateAck(AudioPromptState state, boolean success);
        void onBatteryLevel(int level);
        void onBatteryLevelSupport(int first, int second, int third);
        void onBatteryStatus(int status);
        void onBatteryStatusSupport(int support);
        void onBluetoothAutoConnect(boolean enabled);
        void onBluetoothAutoConnectAck(boolean enabled, boolean success);
        void onCommitSettingAck(boolean success);
        void onConnectStatus(boolean connected);
        void onControlRequest(boolean granted);
        void onDeviceDisplayTime(int time);
        void onDeviceDisplayTimeAck(int time, boolean success);
        void onDeviceInfo(Model model, Vendor vendor, int revision, int subRevision);
        void onDeviceMode(DeviceModeID mode, int duration);
        void onDeviceModeAck(DeviceModeID mode, boolean success);
        void onFactoryResetAck(boolean success);
        void onFeatureGroupSupport(boolean enabled, boolean active, boolean locked, boolean muted, boolean pending);
        void onFirmwareInfo(int index, int major, int minor, int build, MCUType mcuType);
        void onFirmwareVersion(String version);
        void onHardwareButtonAck(HardwareButtonID id, HardwareButtonState state, boolean success);
        void onHardwareButtonEnableState(int mask);
        void onHardwareButtonStatus(int mask);
        void onHardwareButtonStatusSupport(int mask);
        void onHardwareButtonSupport(int mask);
        void onHardwareControlFeature(int feature);
        void onLightStripAnimPatternPalette(int pattern, LightStripColor[] palette);
        void onLightStripAnimPatternPaletteAck(int pattern, LightStripColor[] palette, boolean success);
        void onLightStripPresetPatterns(int[] patterns);
        void onLightStripPreviewPaletteAck(LightStripColor[] palette, boolean success);
        void onLightStripPreviewPatternAck(int pattern, boolean success);
        void onLightStripSubFeatureStatus(int status);
        void onLightStripSubFeatureStatusAck(int status, boolean success);
        void onLightStripSubFeatureSupport(int support);
        void onMalcolmFeatureSupport(int malcom);
        void onMalcolmParams(MalcolmParam[] params);
        void onNumChannelsControl(int numChannels);
        void onPresetIDListForAudioPreset(AudioPresetType type, VoiceFxType[] fxType);
        void onSDCardMemoryInfo(long first, long second);
        void onSDCardPlaybackElapseTime(int seconds);
        void onSDCardPlaybackFileInfo(String info);
        void onSDCardPlaybackFolderName(String name);
        void onSDCardPlaybackMode(SDCardPlaybackMode mode);
        void onSDCardRecordingElapseTime(int seconds);
        void onSDCardRecordingFileInfo(String info);
        void onSDCardRecordingFolderName(String name);
        void onSDCardRecordingRemainingTime(int seconds);
        void onSetActiveMegaphoneProfileAck(int index, boolean success);
        void onSetMalcolmParamsAck(MalcolmParam[] params, boolean success);
        void onUnavailableFeature(UnavailableFeatureType featureType, int value);
        void onVoicePreviewStateForAudioPreset(AudioPresetType type, boolean enabled);
        void onVoicePreviewStateForAudioPresetAck(AudioPresetType type, boolean enabled, boolean success);
    }

    /**
     * Serializes all traffic. Its looper takes one queued command at a time, and the handler
     * callback blocks in sendCommand or sendMultiPacketCommand until the answer arrives, so the
     * next message is not taken before then. busy and currentCommand are shared with the read path
     * and guarded by this object's monitor.
     */
    final class SerialCommandThread extends HandlerThread {
        private Handler handler;
        private CtPacket currentCommand;
        private boolean busy;
        /**
         * Holds the 3-byte header of the chunk awaiting an ack. processAckMultiPacket compares
         * bytes 1 and 2 of the ack against it.
         */
        byte[] lastSentPacket = new byte[3];

        SerialCommandThread() {
            // Runs at background priority under a fixed thread name.
            super("CtDevice.SerialCmdThrd", Process.THREAD_PRIORITY_BACKGROUND);
        }

        /**
         * Writes the whole command, then waits, possibly several times: each reply packet that
         * sets busy true sends the loop back into waitAck for the next one. A timeout on any wait
         * ends the command, and an unfinished list query is reopened.
         */
        private void sendCommand(CtPacket command) {
            if(CtDevice.DBG) {
                new StringBuilder("sendCommand> send cmd: ").append(command.commandIdHex());
            }

            // Busy left over from an earlier command must not carry over, or the first wake-up
            // would keep the loop waiting for packets that belong to nothing.
            this.setBusy(false);
            // The command is made current before writing, so a reply that arrives at once is
            // already matched.
            this.setCurrentCommand(command);
            if(CtDevice.this.mDevice.writeData(command.toBytes())) {
                do {
                    byte[] data = command.toBytes();
                    if(CtDevice.DBG) {
                        new StringBuilder("sendCommand> data: ").append(Helpers.bytesToHexString(data, data.length));
                    }

                    long startTime = SystemClock.elapsedRealtime();
                    try {
                        CtDevice.this.waitAck(RESPONSE_TIMEOUT);
                    }
                    catch(InterruptedException e) {
                        DeviceLog.logErrorIf(CtDevice.DBG, "CtDevice.SerialCmdThrd", "sendCommand> Exception @ waitAck:");
                        e.printStackTrace();
                        break;
                    }

                    long elapsed = SystemClock.elapsedRealtime() - startTime;
                    if(CtDevice.DBG) {
                        new StringBuilder("sendCommand> resume from wait after: ").append(String.valueOf(elapsed)).append(" ms...");
                    }

                    // Elapsed time, not the return of wait, tells a timeout from a wake-up.
                    if(elapsed >= RESPONSE_TIMEOUT) {
                        DeviceLog.logErrorIf(CtDevice.DBG, "CtDevice.SerialCmdThrd", "sendCommand> timeout waiting for response for last cmd: " + command.commandIdHex());
                        // A list query cut short by a timeout would stay PENDING and block later
                        // queries; reopening lets the next call send again.
                        CtDevice.this.reopenQuery(command);
                        break;
                    }
                } while(this.isBusy());
            }
            else {
                DeviceLog.logErrorIf(CtDevice.DBG, "CtDevice.SerialCmdThrd", "sendCommand> write failed!");
            }

            // Clearing the current command means late replies to it go unmatched, though they are
            // still parsed.
            this.setCurrentCommand(null);
        }

        /**
         * Wraps the command with MultiPacket and writes it as consecutive chunks of up to
         * mPacketLen bytes. Each chunk waits for its own ack before the next one is written.
         */
        private void sendMultiPacketCommand(CtPacket command) {
            if(CtDevice.DBG) {
                new StringBuilder("sendMultiPacketCommand> send cmd: ").append(command.commandIdHex());
            }

            this.setCurrentCommand(command);
            // Only the low 2 bits of the ID reach the header, so IDs that differ by 4 give the
            // same header value.
            CtDevice.this.mTransactionID = MultiPacket.nextTransactionId(CtDevice.this.mTransactionID);
            MultiPacket multiPacket = MultiPacket.create(command, CtDevice.this.mMaxPayloadSize.intValue(), CtDevice.this.mTransactionID);
            int retries = 0;
            int index = 0;
            while(index < multiPacket.mPacketCount) {
                int offset = index * multiPacket.mPacketLen;
                int length;
                // The wrapped command is payloadSize + 3 bytes long. Every chunk is mPacketLen
                // bytes except the last, which takes what remains. With payloadSize 100 and
                // mPacketLen 40, offsets 0, 40 and 80 carry 40, 40 and 23 bytes.
                if(multiPacket.mPacketLen + offset <= multiPacket.mPacket.payloadSize + 3) {
                    length = multiPacket.mPacketLen;
                }
                else {
                    length = multiPacket.mPacket.payloadSize + 3 - offset;
                }

                // 3-byte header: start byte, transaction id with packet index, last-packet flag with chunk length
                byte[] packet = new byte[length + 3];
                packet[0] = -35;
                // Transaction ID in bits 6 and 7, chunk index in bits 0 to 5: transaction 1 with
                // index 2 gives 0x42. Indexes above 63 wrap within this field.
                packet[1] = (byte)((multiPacket.transactionID & 0xff) << 6 | index & 0x3f);
                // Bit 7 flags the last chunk and bits 0 to 6 hold the chunk length. A last chunk
                // of 23 bytes gives 0x80 | 23 = 0x97.
                packet[2] = (byte)((index == multiPacket.mPacketCount - 1 ? 128 : 0) | length & 0x7f);
                System.arraycopy(multiPacket.mPacket.toBytes(), offset, packet, 3, length);
                if(CtDevice.DBG) {
                    new StringBuilder("sendMultiPacketCommand> data: ").append(Helpers.bytesToHexString(packet));
                }

                // The header is recorded before writing, so an ack that arrives during the write
                // can already be matched.
                System.arraycopy(packet, 0, this.lastSentPacket, 0, this.lastSentPacket.length);
                if(CtDevice.this.mDevice.writeData(packet)) {
                    long startTime = SystemClock.elapsedRealtime();
                    try {
                        CtDevice.this.waitAck(RESPONSE_TIMEOUT);
                    }
                    catch(InterruptedException e) {
                        DeviceLog.logErrorIf(CtDevice.DBG, "CtDevice.SerialCmdThrd", "sendMultiPacketCommand> Exception @ waitAck:");
                        e.printStackTrace();
                        break;
                    }

                    long elapsed = SystemClock.elapsedRealtime() - startTime;
                    if(CtDevice.DBG) {
                        new StringBuilder("sendMultiPacketCommand> resume from wait after: ").append(String.valueOf(elapsed)).append(" ms...");
                    }

                    // An ack in time clears the recorded header, moves on to the next chunk and
                    // resets the retry count.
                    if(elapsed < RESPONSE_TIMEOUT) {
                        Arrays.fill(this.lastSentPacket, (byte)0);
                        ++index;
                        retries = 0;
                        continue;
                    }

                    // A timed-out chunk is written once more. The index is unchanged, so the same
                    // chunk is rebuilt and resent.
                    if(retries < SEND_RETRY_COUNT) {
                        DeviceLog.logErrorIf(CtDevice.DBG, "CtDevice.SerialCmdThrd", "sendMultiPacketCommand> Ack timeout for last packet, retry...");
                        Arrays.fill(this.lastSentPacket, (byte)0);
                        ++retries;
                        continue;
                    }

                    // A second timeout for the same chunk falls through to the break below and
                    // drops the rest of the command.
                    ++retries;
                    DeviceLog.logErrorIf(CtDevice.DBG, "CtDevice.SerialCmdThrd", "sendMultiPacketCommand> failed after " + retries + " tries, bail...");
                }
                else {
                    DeviceLog.logErrorIf(CtDevice.DBG, "CtDevice.SerialCmdThrd", "sendMultiPacketCommand> write failed!");
                    // A failed write gets the same single retry as a timeout.
                    if(retries < SEND_RETRY_COUNT) {
                        DeviceLog.logErrorIf(CtDevice.DBG, "CtDevice.SerialCmdThrd", "sendMultiPacketCommand> failed to send last packet, retry...");
                        Arrays.fill(this.lastSentPacket, (byte)0);
                        ++retries;
                        continue;
                    }

                    ++retries;
                    DeviceLog.logErrorIf(CtDevice.DBG, "CtDevice.SerialCmdThrd", "sendMultiPacketCommand> failed after " + retries + " tries, bail...");
                }

                // Reached only after a chunk has failed twice. The remaining chunks are not sent.
                break;
            }

            this.setCurrentCommand(null);
        }

        private synchronized void setCurrentCommand(CtPacket command) {
            this.currentCommand = command;
        }

        final synchronized boolean isBusy() {
            return this.busy;
        }

        /**
         * Starts the thread and builds the handler on its looper; getLooper waits until that
         * looper exists. Must run before enqueueCommand or quitThread, which both throw otherwise.
         */
        final synchronized void begin() {
            this.start();
            this.handler = new Handler(this.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    CtPacket command = (CtPacket)msg.obj;
                    // commands that do not fit into the device's payload size are split into several packets
                    // A null mMaxPayloadSize means no limit is known, so every packet goes out whole; a
                    // payload exactly at the limit is also sent unfragmented.
                    if(CtDevice.this.mMaxPayloadSize != null && command.payloadSize > CtDevice.this.mMaxPayloadSize.intValue()) {
                        SerialCommandThread.this.sendMultiPacketCommand(command);
                    }
                    else {
                        SerialCommandThread.this.sendCommand(command);
                    }

                    return true;
                }
            });
        }

        /**
         * The message's what is the command's commandKey, which is also what replacePending
         * removes by. atFront puts the command ahead of everything queued, but never ahead of a
         * command already being sent.
         */
        final synchronized void enqueueCommand(CtPacket command, boolean replacePending, boolean atFront) {
            if(this.handler == null) {
                throw new IllegalStateException("call begin first!");
            }

            if(replacePending) {
                this.handler.removeMessages(command.commandKey());
            }

            if(atFront) {
                this.handler.sendMessageAtFrontOfQueue(this.handler.obtainMessage(command.commandKey(), command));
            }
            else {
                this.handler.obtainMessage(command.commandKey(), command).sendToTarget();
            }
        }

        final synchronized void setBusy(boolean busy) {
            this.busy = busy;
        }

        /**
         * Read by onReadData to match replies. It is null between commands.
         */
        final synchronized CtPacket getCurrentCommand() {
            return this.currentCommand;
        }

        /**
         * interrupt wakes a sender blocked in waitAck. quit stops the looper and drops commands
         * not yet taken. The null handler makes later enqueueCommand and quitThread calls throw.
         */
        public final synchronized void quitThread() {
            if(this.handler == null) {
                throw new IllegalStateException("call begin first!");
            }

            this.interrupt();
            this.quit();
            this.handler = null;
        }

    }

    /**
     * One palette colour as three bytes. Java bytes are signed, so a channel stored as (byte) 255
     * reads back as -1.
     */
    public static final class LightStripColor {
        public byte blue;
        public byte green;
        public byte red;
    }

    /**
     * Starts in state NONE with an empty list. The object is its own lock.
     */
    private static final class AudioPresetIdList {
        final ArrayList<VoiceFxType> voiceFxIds;
        int state;

        private AudioPresetIdList() {
            this.voiceFxIds = new ArrayList<>();
            this.state = QueryState.STATE_NONE;
        }
    }

    /**
     * find maps unknown numbers to UNDEFINED. Values 20 to 31 have no entry, so they also yield
     * UNDEFINED.
     */
    @Keep
    public enum MCUType {
        UNDEFINED(0),
        GILROY(1),
        NXP_PNX0103(2),
        P89LPC930(3),
        P89LPC931(4),
        P89LPC936(5),
        VIA_VT1728(6),
        LPC1111_102(7),
        MALCOLM(8),
        AVNERA_AV7300(9),
        MALCOLM_PROFILE_VIRTUAL(10),
        LPC1113_302(11),
        LPC1114_302(12),
        CSR_BC05(13),
        LPC1347(14),
        STS_DWAM83(15),
        TAS3308(16),
        CONEXANT_CX20774(17),
        CONEXANT_CX20562(18),
        CSR_BC08(19),
        PIC32MX250(32),
        PIC32MX450(33),
        LPC1830(34),
        LPC1830_RECOVERY(35),
        LPC1830_HARDWARE_CONFIG(36),
        BQ27510_BATTERY(37);

        final int value;

        MCUType(int value) {
            this.value = value;
        }

        static MCUType find(int value) {
            MCUType[] types = values();
            for(MCUType type : types) {
                if(type.value == value) {
                    return type;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * A single known vendor. Every other number yields UNDEFINED, and the short device-info layout
     * always uses UNDEFINED.
     */
    @Keep
    public enum Vendor {
        UNDEFINED(-1),
        CREATIVE(1054);

        final int value;

        Vendor(int value) {
            this.value = value;
        }

        static Vendor find(int value) {
            Vendor[] vendors = values();
            for(Vendor vendor : vendors) {
                if(vendor.value == value) {
                    return vendor;
                }
            }

            return UNDEFINED;
        }
    }

    /**
     * revision and subRevision are filled from the reply's revision and subRevision fields.
     */
    private static final class DeviceInfo {
        final Model model;
        final Vendor vendor;
        final int revision;
        final int subRevision;

        DeviceInfo(Model model, Vendor vendor, int revision, int subRevision) {
            super();
            this.model = model;
            this.vendor = vendor;
            this.revision = revision;
            this.subRevision = subRevision;
        }
    }

    /**
     * value is the table offset plus the device's model ID, as computed in find.
     */
    @Keep
    public enum Model {
        UNDEFINED(-1),
        D5XM(12),
        DSXM(13),
        D3XM(14),
        SBX_20(12482),
        SBX_10(12485),
        SBX_15(12486),
        SBX_12(12487),
        LPC_BOOTLOADER(199927),
        SB_EVO_ZXR(12841),
        SB_EVO_ZX(12842),
        SB_X7(12858),
        SB_E5(12860),
        SB_G5(12867),
        CREATIVE_IROAR(24581),
        CREATIVE_IROAR_RESCUE_MODE(24582),
        AVATAR(65537);

        final int value;

        Model(int v) {
            value = v;
        }

        /**
         * Matches on idTableType.value + id. With the USB table (0), ID 12 matches value 12; with
         * the other table (1), the same ID matches value 13. No match gives UNDEFINED.
         */
        static Model find(IdTableType idTableType, int id) {
            Model[] models = values();

            for(Model model : models) {
                if(model.value == idTableType.value + id) {
                    return model;
                }
            }

            return UNDEFINED;
        }
    }

    /**
     * value is added to a model ID in Model.find. An unknown table number gives UNDEFINED (-1),
     * which processDeviceInfoPackets filters out before calling find.
     */
    private enum IdTableType {
        UNDEFINED(-1),
        USB_DEVICE_ID(0),
        NON_USB_DEVICE_ID(1);

        final int value;

        IdTableType(int value) {
            this.value = value;
        }

        static IdTableType fromValue(int value) {
            IdTableType[] types = values();

            for(IdTableType type : types) {
                if(type.value == value) {
                    return type;
                }
            }

            return UNDEFINED;
        }
    }

    /**
     * Starts in state NONE with an empty map. The object is its own lock for state and infos.
     */
    private static final class AudioControlInfoQuery {
        int state;
        final ConcurrentHashMap<Integer, ControlInfo> infos;

        private AudioControlInfoQuery() {
            this.infos = new ConcurrentHashMap<>();
            this.state = QueryState.STATE_NONE;
        }
    }

    /**
     * Immutable firmware record for one index, built from a FirmwareInfoResponse. An unknown MCU
     * number is held as MCUType.UNDEFINED.
     */
    private static final class FirmwareInfo {
        final int major;
        final int minor;
        final int build;
        final MCUType mcuType;

        FirmwareInfo(int major, int minor, int build, MCUType mcu) {
            super();
            this.major = major;
            this.minor = minor;
            this.build = build;
            this.mcuType = mcu;
        }
    }
}
