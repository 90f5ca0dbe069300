/*
 * Holds static debug flags for the managers and the library's fixed version code and name.
 */
package com.fennolor.libs.devicemanager.base;

import android.support.annotation.Keep;

@Keep
public class LibraryConfig {
	public static boolean WIFI_MANAGER_LS9 = false;
	public static boolean BLUETOOTH_MANAGER = false;
	public static boolean BLE_MANAGER = false;
	/**
	 * Evaluated once when the class loads, so setting a flag later leaves COMMON unchanged.
	 */
	public static boolean COMMON = WIFI_MANAGER_LS9 | BLUETOOTH_MANAGER | BLE_MANAGER;

	public static int getVersionCode() {
		return 9015;
	}

	public static String getVersionName() {
		return "0.90.15";
	}
}
