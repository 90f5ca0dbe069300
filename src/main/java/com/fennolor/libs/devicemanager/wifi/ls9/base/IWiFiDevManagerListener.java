/*
 * Declares the extra callbacks a Wi-Fi device manager listener receives beyond
 * IDevManagerListener: SAC config mode switches, and SACDev arrivals and removals.
 */
package com.fennolor.libs.devicemanager.wifi.ls9.base;

import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.IDevManagerListener;
import com.fennolor.libs.devicemanager.wifi.ls9.SACDev;

@Keep
public interface IWiFiDevManagerListener extends IDevManagerListener {

    // functions
    void onSACConfigModeChanged(final boolean onConfigMode);

    void onSACDeviceAdded(final SACDev dev);

    void onSACDeviceRemoved(final SACDev dev);

}
