/*
 * Lets a client object register with a manager and unregister, optionally with a timeout.
 */
package com.fennolor.libs.devicemanager.base;

import android.support.annotation.Keep;

@Keep
public interface IManager {
	void registerClient(Object client);

	void unRegisterClient(Object client);

	void unRegisterClient(Object client, int timeoutMilliseconds);
}
