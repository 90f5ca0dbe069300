/*
 * Writes info and error lines to the Android log, with variants that log only when a condition
 * holds.
 */
package com.fennolor.libs.devicemanager.logging;

import android.util.Log;

public final class DeviceLog {
	/**
	 * Public and mutable. Setting it to false silences every logInfo and logError call.
	 */
	public static boolean enabled = true;

	public static void logInfoIf(boolean condition, String tag, String message, Object... params) {
		if (condition)
			logInfo(tag, message, params);
	}

	public static void logInfo(String tag, String message, Object... params) {
		if (true == enabled)
			Log.i(tag, 0 == params.length ? message : String.format(message, params));
	}

	public static void logErrorIf(boolean condition, String tag, String message, Object... params) {
		if (condition)
			logError(tag, message, params);
	}

	public static void logError(String tag, String message, Object... params) {
		if (true == enabled)
			Log.e(tag, 0 == params.length ? message : String.format(message, params));
	}
}
