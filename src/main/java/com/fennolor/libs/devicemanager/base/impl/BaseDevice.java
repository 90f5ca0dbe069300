/*
 * Holds a device's address and two names and defines identity by address alone, ignoring case,
 * leaving connection and data handling of IDevice to subclasses.
 */
package com.fennolor.libs.devicemanager.base.impl;

import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.base.LibraryConfig;

import java.util.Locale;

public abstract class BaseDevice implements IDevice {
	private static final boolean DBG = LibraryConfig.COMMON;

	protected final String mAddress;
	protected final String mUpCaseName;
	protected final String mFriendlyName;

	public BaseDevice(String address, String upperCaseName, String friendlyName) {
		mAddress = address;
		mUpCaseName = upperCaseName;
		mFriendlyName = friendlyName;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BaseDevice)) {
			return false;
		}
		BaseDevice dev = (BaseDevice) obj;
		// Names are ignored: devices at "aa:bb" and "AA:BB" are equal even if their friendly names
		// differ, and a null or non-BaseDevice argument gives false.
		return dev.mAddress.equalsIgnoreCase(mAddress);
	}

	@Override
	public int hashCode() {
		// devices equal by address, whatever its case, hash alike
		return mAddress.toUpperCase(Locale.ENGLISH).hashCode();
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
	public String toString() {
		return mUpCaseName + " (" + mFriendlyName + ") @ " + mAddress;
	}
}
