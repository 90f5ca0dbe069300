/*
 * Declares a device manager for registered clients: enumerate watched device names, look a device
 * up by address, check the transport, and add or remove listeners.
 */
package com.fennolor.libs.devicemanager.base;

import android.support.annotation.Keep;

@Keep
public interface IDevManager extends IManager {
	void enumDevices(Object client, String[] watchedDeviceNames, IDevManagerListener listener);

	IDevice getDevice(Object client, String address);

	boolean isTransportEnabled(Object client);

	void registerListener(Object client, IDevManagerListener listener);

	void unRegisterListener(Object client, IDevManagerListener listener);

}
