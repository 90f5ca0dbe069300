/*
 * Gives default bodies for the WiFiDev.WiFiDevListener callbacks, so a concrete subclass overrides
 * only the events it handles. None of the bodies here changes any state or calls out. The
 * callbacks fall into four groups: advertisement field updates, event data updates, a play view UI
 * switch, and responses to connect and set-network requests.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.base.impl;

import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev;

@Keep
public abstract class WiFiDevListenerImpl implements WiFiDev.WiFiDevListener {

    private static final String TAG = "WiFiDevListenerImpl";
    /**
     * Tied to the library-wide LibraryConfig flag for this Wi-Fi manager, so one switch controls
     * this class and the other ls9 classes that read it.
     */
    private static final boolean DBG = LibraryConfig.WIFI_MANAGER_LS9;

    /**
     * The default ignores the raw bytes. A subclass that parses device data must override this
     * method and treat length as the count of valid bytes in data.
     */
    @Override
    public void onReadData(byte[] data, int length) {
    }

    // advertisement data change events
    @Override
    public void onModelNumUpdate(String modelNum) {
    }

    @Override
    public void onModelUpdate(String model) {
    }

    @Override
    public void onManufacturerUpdate(String mfr) {
    }

    @Override
    public void onFriendlyNameUpdate(String friendlyName) {
    }

    @Override
    public void onHardwareVerUpdate(String hwVer) {
    }

    @Override
    public void onSerialNumUpdate(String serialNum) {
    }

    @Override
    public void onFirmwareVerUpdate(String fwVer) {
    }

    @Override
    public void onDefaultSceneNameUpdate(String defaultSceneName) {
    }

    @Override
    public void onSACSSIDPrefixUpdate(String sacSSIDPrefix) {
    }

    @Override
    public void onStandAloneSSIDPrefixUpdate(String standAloneSSIDPrefix) {
    }

    @Override
    public void onStandAloneSSIDPasskeyUpdate(String standAloneSSIDPasskey) {
    }

    // event data change events
    @Override
    public void onSpeakerTypeUpdate(WiFiDev.SpeakerType speakerType) {
        // StringBuilder.append(Object) goes through String.valueOf, so a null speakerType builds
        // "null" instead of throwing. The same holds for the other enum callbacks below.
        new StringBuilder("onSpeakerTypeUpdate> speakerType: ").append(speakerType);
    }

    @Override
    public void onPlayStateUpdate(WiFiDev.PlayStateType playStateType) {
        new StringBuilder("onPlayStateUpdate> playState: ").append(playStateType);
    }

    @Override
    public void onConcurrentSSIDUpdate(String concurrentSSID) {
    }

    @Override
    public void onZoneIDUpdate(String zoneID) {
    }

    @Override
    public void onVolumeUpdate(int volume) {
    }

    @Override
    public void onZoneVolumeUpdate(int volume) {
    }

    @Override
    public void onDeviceStateUpdate(WiFiDev.DeviceState deviceState) {
        new StringBuilder("onDeviceStateUpdate> deviceState: ").append(deviceState);
    }

    @Override
    public void onSceneNameUpdate(String sceneName) {
    }

    @Override
    public void onPlaylistStateUpdate(WiFiDev.PlaylistStateType playlistState) {
        new StringBuilder("onPlaylistStateUpdate> playlistState: ").append(playlistState);
    }

    @Override
    public void onCurrentTimeUpdate(int currentTime) {
    }

    @Override
    public void onCurrentSourceUpdate(WiFiDev.SourceType sourceType) {
        new StringBuilder("onCurrentSourceUpdate> currentSource: ").append(sourceType);
    }

    // UI switching event
    @Override
    public void onPlayViewUIUpdate(WiFiDev.PlayViewUI ui) {
        new StringBuilder("onPlayViewUIUpdate> PlayViewUI: ").append(ui);
    }

    // responses' events'
    @Override
    public void onConnectStatus(boolean connected) {
    }

    @Override
    public void onSetWiFiNetworkResult(boolean isSuccess) {
    }

}
