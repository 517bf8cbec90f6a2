/*
 * Static logging front end that hands tag and message to a native function for each level. The
 * exception variants append the throwable's stack trace after a newline and log it at debug or
 * error level.
 */
package com.zf3.core;

import android.util.Log;

public class ZLog {
    public static void verbose(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    public static void warning(String tag, String message) {
        logWarning(tag, message);
    }

    public static void error(String tag, String message) {
        logError(tag, message);
    }

    public static void debugWithException(String tag, String message, Throwable exception) {
        // For example, the message "load failed" becomes "load failed", a newline, then the trace
        // lines from Log.getStackTraceString.
        logDebug(tag, String.format("%s\n%s", message, Log.getStackTraceString(exception)));
    }

    public static void errorWithException(String tag, String message, Throwable exception) {
        logError(tag, String.format("%s\n%s", message, Log.getStackTraceString(exception)));
    }

    private static native void logVerbose(String tag, String message);

    private static native void logDebug(String tag, String message);

    private static native void logWarning(String tag, String message);

    private static native void logError(String tag, String message);
}
