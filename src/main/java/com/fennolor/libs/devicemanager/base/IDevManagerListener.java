/*
 * Callbacks from a device manager for transport state, enumeration start, and devices appearing or
 * disappearing.
 */
package com.fennolor.libs.devicemanager.base;

import android.support.annotation.Keep;

@Keep
public interface IDevManagerListener {
	void onTransportStateChanged(boolean enabled);

	void onEnumDeviceStarted(boolean success);

	void onDeviceAdded(IDevice device);

	void onDeviceRemoved(IDevice device);

}
