/*
 * Counts registered clients so that a manager initializes on its first client and tears down after
 * its last. When no clients remain, unRegisterClient calls destroy at once or from a Timer after
 * the timeout. A client that registers during that wait cancels the timer, so the manager is
 * reused without another init. init and destroy both run under the mClients lock.
 */
package com.fennolor.libs.devicemanager.base.impl;

import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.IManager;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

@Keep
public abstract class ManagerImpl implements IManager {
	public static final int DEFAULT_DESTROY_LAST_CLIENT_TIMER = 1000;
	/**
	 * A set, so registering the same client twice counts once and a single unregister removes it.
	 */
	private final HashSet<Object> mClients = new HashSet<Object>();
	/**
	 * Non-null only while a delayed destroy is pending.
	 */
	private Timer mDelayDestroyTimer;

	@Override
	public void registerClient(Object client) {
		synchronized (mClients) {
			final boolean isFirstClient = 0 == mClients.size();

			// A pending timer means destroy has not run, so the manager is still set up and init
			// is skipped even though the set is empty.
			if (null != mDelayDestroyTimer) {
				getTag();
				mDelayDestroyTimer.cancel();
				mDelayDestroyTimer.purge();
				mDelayDestroyTimer = null;
			} else if (isFirstClient) {
				init();
			}
			// Added only once init has not thrown, so a failed init leaves no client behind.
			if (!mClients.contains(client)) {
				mClients.add(client);
			}
		}
	}

	public int getClientCount() {
		synchronized (mClients) {
			return mClients.size();
		}
	}

	@Override
	public void unRegisterClient(Object client) {
		unRegisterClient(client, DEFAULT_DESTROY_LAST_CLIENT_TIMER);
	}

	@Override
	public void unRegisterClient(Object client, final int timeoutMilliseconds) {
		synchronized (mClients) {
			if (!mClients.contains(client)) {
				throw new IllegalStateException(getTag() + ": call registerClient first!");
			}

			mClients.remove(client);
			if (mClients.isEmpty()) {
				// Zero destroys synchronously while still holding the lock; any other value defers
				// destroy by that many milliseconds.
				if (0 == timeoutMilliseconds) {
					getTag();
					destroy();
				} else {
					getTag();
					final Timer timer = mDelayDestroyTimer = new Timer();
					mDelayDestroyTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Under the clients' lock, as registerClient: a client that came first
							// cancelled this timer, which is then no longer the pending one, and
							// keeps the manager as it is.
							synchronized (mClients) {
								if (mDelayDestroyTimer != timer) {
									return;
								}
								getTag();
								mDelayDestroyTimer = null;
								destroy();
							}
						}
					}, timeoutMilliseconds);
				}
			}
		}
	}

	protected void validateClient(Object client) {
		synchronized (mClients) {
			if (!mClients.contains(client)) {
				throw new IllegalStateException(getTag() + ": call registerClient first!");
			}
		}
	}

	/**
	 * Tied to the client count, so during the delay after the last unregister this reports false
	 * although destroy has not yet run.
	 */
	public boolean isInitialized() {
		return getClientCount() > 0;
	}

	protected abstract void init();

	protected abstract void destroy();

	protected abstract String getTag();

}
