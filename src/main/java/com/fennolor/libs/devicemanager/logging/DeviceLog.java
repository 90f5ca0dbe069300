package com.fennolor.libs.devicemanager.logging;

import android.util.Log;

public final class DeviceLog {
	/**
	 * Public and mutable. Setting it to false silences every logError call.
	 */
	public static boolean enabled = true;

	public static void logErrorIf(boolean condition, String tag, String message, Object... params) {
		if (condition)
			logError(tag, message, params);
	}

	public static void logError(String tag, String message, Object... params) {
		// With no params the message is logged verbatim, so a '%' in it is never parsed as a
		// format specifier.
		if (true == enabled)
			Log.e(tag, 0 == params.length ? message : String.format(message, params));
	}
}
