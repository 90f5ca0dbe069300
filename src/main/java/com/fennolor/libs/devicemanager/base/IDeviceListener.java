/*
 * Callbacks for a device's connection changes and for incoming data with its length.
 */
package com.fennolor.libs.devicemanager.base;

import android.support.annotation.Keep;

@Keep
public interface IDeviceListener {
	void onConnectStatus(boolean connected);

	void onReadData(byte[] data, int length);
}
