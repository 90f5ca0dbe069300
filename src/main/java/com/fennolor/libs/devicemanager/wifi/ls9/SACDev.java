/*
 * A Wi-Fi device on top of BaseDevice that reports itself as always connected, not
 * single-connection, and with an unbounded MTU. Connect, disconnect and listener registration do
 * nothing, and both writeData overloads return false, so no data is sent through it. Only the
 * address and name getters return real stored values.
 */
package com.fennolor.libs.devicemanager.wifi.ls9;

import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.IDeviceListener;
import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.base.impl.BaseDevice;

@Keep
public class SACDev extends BaseDevice {
    private static final String TAG = "SACDev";
    private static final boolean DBG = LibraryConfig.WIFI_MANAGER_LS9;

    /**
     * The constructor is package-private, so instances are created only within this package. It
     * hands the three strings to BaseDevice, whose fields the getters read.
     */
    SACDev(String address, String upCaseName, String friendlyName) {
        super(address, upCaseName, friendlyName);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void connect() {

    }

    @Override
    public int getMtuSize() {
        // Integer.MAX_VALUE tells callers they never need to split data by MTU for this device.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean writeData(byte[] data) {
        return false;
    }

    @Override
    public boolean writeData(byte[] data, int offset, int length) {
        return false;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public String getFriendlyName() {
        return mFriendlyName;
    }

    @Override
    public String getUpCaseName() {
        return mUpCaseName;
    }

    @Override
    public boolean isSingleConnection() {
        return false;
    }

    @Override
    public void registerListener(IDeviceListener listener) {

    }

    @Override
    public void unRegisterListener(IDeviceListener listener) {

    }
}
