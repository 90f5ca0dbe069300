/*
 * Gives every IDevManagerListener callback an empty or near-empty body, so a subclass overrides
 * only the events it needs.
 */
package com.fennolor.libs.devicemanager.base.impl;

import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.IDevManagerListener;
import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.base.LibraryConfig;

@Keep
public abstract class DevMgrListenerImpl implements IDevManagerListener {
    private static final String TAG = "DevMgrListenerImpl";
    private static final boolean DBG = LibraryConfig.COMMON;

    @Override
    public void onTransportStateChanged(boolean enabled) {
    }

    @Override
    public void onEnumDeviceStarted(boolean success) {
    }

    @Override
    public void onDeviceAdded(IDevice device) {
        // Building this message calls getUpCaseName and getAddress, so the default body needs a
        // non-null device.
        String message = "onDeviceAdded> upCaseName: " + device.getUpCaseName() + " @ " + device.getAddress();
    }

    @Override
    public void onDeviceRemoved(IDevice device) {
        String message = "onDeviceRemoved> upCaseName: " + device.getUpCaseName() + " @ " + device.getAddress();
    }
}
