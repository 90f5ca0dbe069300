/*
 * Gives default bodies for the IWiFiDevManagerListener and base manager callbacks, so a subclass
 * overrides only what it needs. The config mode, enumeration and transport callbacks have empty
 * bodies. The add and remove callbacks only read the device's name and address.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.base.impl;

import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.wifi.ls9.SACDev;
import com.fennolor.libs.devicemanager.wifi.ls9.base.IWiFiDevManagerListener;

@Keep
public abstract class WiFiDevMgrListenerImpl implements IWiFiDevManagerListener {

    private static final String TAG = "WiFiDevMgrListenerImpl";
    private static final boolean DBG = LibraryConfig.WIFI_MANAGER_LS9;

    @Override
    public void onSACConfigModeChanged(boolean onConfigMode) {
    }

    @Override
    public void onSACDeviceAdded(final SACDev dev) {
        // Calls getUpCaseName and getAddress on dev, so dev must be non-null. A null dev throws
        // NullPointerException, and the same applies to device in the two generic callbacks below.
        new StringBuilder("onSACDeviceAdded> upCaseName: ").append(dev.getUpCaseName()).append(" @ ").append(dev.getAddress());
    }

    @Override
    public void onSACDeviceRemoved(final SACDev dev) {
        new StringBuilder("onSACDeviceRemoved> upCaseName: ").append(dev.getUpCaseName()).append(" @ ").append(dev.getAddress());
    }

    @Override
    public void onDeviceAdded(IDevice device) {
        new StringBuilder("onDeviceAdded> upCaseName: ").append(device.getUpCaseName()).append(" @ ").append(device.getAddress());
    }

    @Override
    public void onDeviceRemoved(IDevice device) {
        new StringBuilder("onDeviceRemoved> upCaseName: ").append(device.getUpCaseName()).append(" @ ").append(device.getAddress());
    }

    @Override
    public void onEnumDeviceStarted(final boolean success) {
    }

    @Override
    public void onTransportStateChanged(boolean isEnabled) {
    }

}
