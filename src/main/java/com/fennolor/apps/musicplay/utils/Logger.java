/*
 * Every method passes its tag and message unchanged to one android.util.Log level, so pairs such
 * as debug and d write the same entries. The private constructor keeps the class static-only.
 */
package com.fennolor.apps.musicplay.utils;

import android.util.Log;

/**
 * The app's log calls, each a thin wrapper over android.util.Log. trace and log are the most verbose levels,
 * d and i the short forms of debug and info.
 */
public final class Logger {

    private Logger() {
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
