/*
 * Gives every callback of CtDevice.CtDeviceListener an empty body, so a listener can extend this
 * abstract class and override only the events it needs. None of the bodies keeps state or passes
 * the call on, so any event without an override is dropped.
 */
package com.fennolor.libs.devicemanager.ctcomm.base.impl;

import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.ctcomm.ControlInfo;
import com.fennolor.libs.devicemanager.ctcomm.CtDevice;
import com.fennolor.libs.devicemanager.ctcomm.MalcolmParam;

@Keep
public abstract class CtDeviceListenerImpl implements CtDevice.CtDeviceListener {
    private static final String TAG = "CtDeviceListenerImpl";
    private static final boolean DBG = LibraryConfig.COMMON;

    /**
     * Empty default. A subclass overrides it to learn which feature type was reported unavailable,
     * together with the extra int flag.
     */
    @Override
    public void onUnavailableFeature(CtDevice.UnavailableFeatureType type, int flag) {
    }

    /**
     * The recording callbacks that follow (folder name, remaining and elapsed time, file info) and
     * the playback ones after them are all no-ops here. Times come as whole seconds in an int.
     */
    @Override
    public void onSDCardRecordingFolderName(String path) {
    }

    @Override
    public void onSDCardRecordingRemainingTime(int seconds) {
    }

    @Override
    public void onSDCardRecordingElapseTime(int seconds) {
    }

    @Override
    public void onSDCardRecordingFileInfo(String fileInfo) {
    }

    @Override
    public void onSDCardPlaybackFolderName(String path) {
    }

    @Override
    public void onSDCardPlaybackElapseTime(int seconds) {
    }

    @Override
    public void onSDCardPlaybackFileInfo(String fileInfo) {
    }

    @Override
    public void onSDCardPlaybackMode(CtDevice.SDCardPlaybackMode playbackMode) {
    }

    /**
     * Empty default. This adapter records no connection state, so a subclass that needs to track
     * connection changes must override this method.
     */
    @Override
    public void onConnectStatus(boolean isConnected) {
    }

    @Override
    public void onDeviceInfo(CtDevice.Model model, CtDevice.Vendor vendor, int revision, int subRevision) {
    }

    @Override
    public void onFirmwareVersion(String version) {
    }

    @Override
    public void onControlRequest(boolean isGranted) {
    }

    /**
     * This and the other callbacks ending in Ack carry the value that was requested plus an
     * isSuccess flag. The adapter ignores both, so a subclass that must know whether a set command
     * took effect has to override the matching Ack method.
     */
    @Override
    public void onFactoryResetAck(boolean isSuccess) {
    }

    /**
     * Five independent flags describe the feature group state, and none is decoded or stored here.
     */
    @Override
    public void onFeatureGroupSupport(boolean enabled, boolean active, boolean locked, boolean muted, boolean pending) {
    }

    /**
     * Several callbacks here pass a packed int bit field, among them Malcolm features, hardware
     * buttons, light strip sub-features and control features. This adapter decodes none of them,
     * so an override must interpret the bits itself.
     */
    @Override
    public void onMalcolmFeatureSupport(int bitField) {
    }

    @Override
    public void onMalcolmParams(MalcolmParam[] malcolmParams) {
    }

    @Override
    public void onSetMalcolmParamsAck(MalcolmParam[] malcolmParams, boolean isSuccess) {
    }

    @Override
    public void onDeviceModeAck(CtDevice.DeviceModeID modeID, boolean isSuccess) {
    }

    @Override
    public void onDeviceMode(CtDevice.DeviceModeID modeID, int duration) {
    }

    @Override
    public void onNumChannelsControl(int numChannels) {
    }

    @Override
    public void onBatteryLevel(int batteryLevel) {
    }

    @Override
    public void onBatteryStatus(int batteryStatus) {
    }

    @Override
    public void onBatteryLevelSupport(int numOfLevels, int minLevel, int maxLevel) {
    }

    @Override
    public void onBatteryStatusSupport(int support) {
    }

    @Override
    public void onAudioMute(int index, boolean isMute) {
    }

    @Override
    public void onAudioMuteAck(int index, boolean isMute, boolean isSuccess) {
    }

    /**
     * Each audio level comes with an index, a channel, an int value, a float dB value and the
     * isdBLevel flag. The default ignores all of them.
     */
    @Override
    public void onAudioLevel(int index, int channel, boolean isdBLevel, int value, float value_dB) {
    }

    @Override
    public void onAudioLevelAck(int index, int channel, boolean isdBLevel, int value, float value_dB, boolean isSuccess) {
    }

    @Override
    public void onHardwareButtonSupport(int hardwareButtonChannelBitField) {
    }

    @Override
    public void onHardwareButtonEnableState(int hardwareButtonChannelBitField) {
    }

    @Override
    public void onHardwareButtonStatusSupport(int hardwareButtonChannelBitField) {
    }

    @Override
    public void onHardwareButtonStatus(int hardwareButtonChannelBitField) {
    }

    @Override
    public void onHardwareButtonAck(CtDevice.HardwareButtonID hardwareButtonID, CtDevice.HardwareButtonState hardwareButtonState, boolean isSuccess) {
    }

    @Override
    public void onBluetoothAutoConnect(boolean isEnable) {
    }

    @Override
    public void onBluetoothAutoConnectAck(boolean isEnable, boolean isSuccess) {
    }

    /**
     * The audio preset callbacks pair an AudioPresetType with VoiceFxType ids: the active id, the
     * list of ids for that preset, and the voice preview state. None of these is kept here.
     */
    @Override
    public void onActiveAudioPresetID(CtDevice.AudioPresetType preset, CtDevice.VoiceFxType id) {
    }

    @Override
    public void onPresetIDListForAudioPreset(CtDevice.AudioPresetType preset, CtDevice.VoiceFxType[] fxTypes) {
    }

    @Override
    public void onVoicePreviewStateForAudioPreset(CtDevice.AudioPresetType preset, boolean isEnable) {
    }

    @Override
    public void onActiveAudioPresetIDAck(CtDevice.AudioPresetType preset, CtDevice.VoiceFxType id, boolean isSuccess) {
    }

    @Override
    public void onVoicePreviewStateForAudioPresetAck(CtDevice.AudioPresetType preset, boolean enable, boolean isSuccess) {
    }

    @Override
    public void onHardwareControlFeature(int hardwareControlFeature) {
    }

    @Override
    public void onAdvancedControlFeature(int advancedControlFeature) {
    }
    
    @Override
    public void onAdvancedControl2Feature(int advancedControl2Feature) {
    }
    
    @Override
    public void onAdvancedControl2SubFeature(int subFeature, int value) {
    }

    @Override
    public void onLightStripSubFeatureSupport(int bitField) {
    }

    @Override
    public void onLightStripSubFeatureStatus(int bitField) {
    }

    @Override
    public void onLightStripSubFeatureStatusAck(int bitField, boolean isSuccess) {
    }

    /**
     * Light strip callbacks report preset patterns as an int array and palettes as LightStripColor
     * arrays keyed by pattern index. The defaults discard them.
     */
    @Override
    public void onLightStripPresetPatterns(int[] presetPatterns) {
    }

    @Override
    public void onLightStripAnimPatternPalette(int patternIndex, CtDevice.LightStripColor[] colors) {
    }

    /**
     * Firmware details come per index as major, minor and build numbers plus an MCU type. The
     * default ignores them, just as onFirmwareVersion ignores the string form.
     */
    @Override
    public void onFirmwareInfo(int index, int major, int minor, int build, CtDevice.MCUType type) {
    }

    @Override
    public void onLightStripAnimPatternPaletteAck(int patternIndex, CtDevice.LightStripColor[] colors, boolean isSuccess) {
    }

    @Override
    public void onLightStripPreviewPatternAck(int patternIndex, boolean isSuccess) {
    }

    @Override
    public void onLightStripPreviewPaletteAck(CtDevice.LightStripColor[] colors, boolean isSuccess) {
    }

    @Override
    public void onCommitSettingAck(boolean isSuccess) {
    }

    /**
     * Memory sizes are longs, so totals beyond the int range pass through unchanged to an
     * override.
     */
    @Override
    public void onSDCardMemoryInfo(long totalMemory, long usedMemory) {
    }

    @Override
    public void onActiveMegaphoneProfile(int activeMegaphoneProfile) {
    }

    @Override
    public void onSetActiveMegaphoneProfileAck(int activeMegaphoneProfile, boolean isSuccess) {
    }

    @Override
    public void onDeviceDisplayTime(int minute) {
    }

    @Override
    public void onDeviceDisplayTimeAck(int minute, boolean isSuccess) {
    }

    @Override
    public void onAudioPromptState(CtDevice.AudioPromptState state) {
    }

    @Override
    public void onAudioPromptStateAck(CtDevice.AudioPromptState state, boolean isSuccess) {
    }

    /**
     * Last callback. The ControlInfo array is neither read nor kept, so a subclass must copy
     * anything it needs before returning.
     */
    @Override
    public void onAudioControlInfo(ControlInfo[] audioControlInformation) {
    }
}
