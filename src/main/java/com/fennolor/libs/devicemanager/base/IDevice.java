/*
 * Declares one device: connect, disconnect, names and address, writes of a whole array or a range,
 * listeners, connection state, MTU size and single-connection mode.
 */
package com.fennolor.libs.devicemanager.base;

import android.support.annotation.Keep;

@Keep
public interface IDevice {
	void connect();

	void disconnect();

	String getFriendlyName();

	String getAddress();

	String getUpCaseName();

	boolean writeData(byte[] data);

	boolean writeData(byte[] data,int offset,int length);

	void registerListener(IDeviceListener listener);

	void unRegisterListener(IDeviceListener listener);

	boolean isConnected();

	int getMtuSize();

	boolean isSingleConnection();
}
