/*
 * Thin static wrappers that pass the tag and message straight to android.util.Log; log and info
 * both write at the info level.
 */
package com.zf.util;

import android.util.Log;

/**
 * Logging to android.util.Log.
 */
public class Logger {
	public static void log(String tag, String message) {
		Log.i(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
