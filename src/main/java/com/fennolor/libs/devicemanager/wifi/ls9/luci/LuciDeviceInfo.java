/*
 * Parsing happens in the constructor, which turns the mode, state, speaker-type and band strings
 * into WiFiDev enums through Helpers. It throws IllegalArgumentException when any of the first
 * three maps to UNDEFINED, so no instance holds those values undefined. The band is kept as
 * returned, without a check. firmwareVersion, gCastVersion and firstNotification are not set by
 * the constructor and stay null until assigned. The constructor is package-private, so instances
 * are made only inside this package.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.luci;

import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.wifi.ls9.WiFiDev;

import java.net.InetAddress;

// State that a client keeps about a LUCI node: address, identity, modes and versions.

public final class LuciDeviceInfo
{
    private static final boolean wifiManagerEnabled = LibraryConfig.WIFI_MANAGER_LS9;

    public String friendlyName;
    public InetAddress nodeAddress;
    public String port;
    public String usn;
    public String zoneId;
    public String concurrentSsid;

    public WiFiDev.NetworkMode networkMode;

    public String firmwareVersion;
    String gCastVersion;
    public String firstNotification;
    public WiFiDev.WiFiBand wifiBand;
    public WiFiDev.DeviceState deviceState;
    public WiFiDev.SpeakerType speakerType;

    /**
     * Checks run in the order mode, state, speaker type, so when several inputs are bad only the
     * first is reported. Address, name, port, USN, zone and SSID are stored without checks.
     */
    LuciDeviceInfo(InetAddress nodeAddr, String friendlyName, String port, String state, String speakerType, String usn, String zoneId, String concurrentSsid, String networkMode, String wifiBand)
    {
        this.nodeAddress = nodeAddr;
        this.friendlyName = friendlyName;
        this.port = port;
        this.usn = usn;
        this.zoneId = zoneId;
        this.concurrentSsid = concurrentSsid;

        this.networkMode = Helpers.getNetworkModeFromString(networkMode);
        if(this.networkMode == WiFiDev.NetworkMode.UNDEFINED)
        {
            throw new IllegalArgumentException("Unhandled network mode: " + networkMode);
        }

        this.deviceState = Helpers.getDeviceStateFromString(state);
        if(deviceState == WiFiDev.DeviceState.UNDEFINED)
        {
            throw new IllegalArgumentException("Unhandled Device state: " + state);
        }

        this.speakerType = Helpers.getSpeakerTypeFromString(speakerType);
        if(this.speakerType == WiFiDev.SpeakerType.UNDEFINED)
        {
            throw new IllegalArgumentException("Unhandled Speaker type: " + speakerType);
        }

        this.wifiBand = Helpers.getWiFiBandFromString(wifiBand);
    }

    public final boolean isStandAlone()
    {
        return networkMode == WiFiDev.NetworkMode.STAND_ALONE;
    }

    @Override
    public final String toString()
    {
        // Port and speaker type are left out of this text.
        return "{ " + "FriendlyName: " + friendlyName + ", "
                + "NodeAddress: " + nodeAddress + ", "
                + "DeviceState: " + deviceState + ", "
                + "USN: " + usn + ", "
                + "ConcurrentSSID: " + concurrentSsid + ", "
                + "ZoneID: " + zoneId + ", "
                + "NetMode: " + networkMode + ", "
                + "mFwVersion: " + firmwareVersion + ", "
                + "mGCastVersion: " + gCastVersion + ", "
                + "mFirstNotification: " + firstNotification + ", "
                + "WiFi band: " + wifiBand
                + " }";
    }
}
