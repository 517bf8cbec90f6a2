/*
 * Stand-in for the Flurry analytics SDK (not part of this project), under the SDK's obfuscated
 * names: keeps the session state and the logged events in memory and logs each call.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class b {
    private static final String TAG = "FlurryStandIn";

    public static boolean logEnabled;
    public static boolean reportLocation;
    public static boolean captureExceptions;
    public static String apiKey;
    public static boolean sessionOpen;
    /** Each logged event: its name, then its parameters when it has some. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void a(boolean enabled) {
        logEnabled = enabled;
        Log.i(TAG, "log enabled " + enabled);
    }

    public static void b(boolean enabled) {
        reportLocation = enabled;
        Log.i(TAG, "report location " + enabled);
    }

    public static void c(boolean enabled) {
        captureExceptions = enabled;
        Log.i(TAG, "capture exceptions " + enabled);
    }

    public static void a(Context context, String key) {
        apiKey = key;
        Log.i(TAG, "init " + key);
    }

    public static void b(Context context, String key) {
        sessionOpen = true;
        Log.i(TAG, "session started");
    }

    public static void b(Context context) {
        sessionOpen = false;
        Log.i(TAG, "session ended");
    }

    public static void a(String event) {
        events.add(event);
        Log.i(TAG, "event " + event);
    }

    public static void a(String event, Map<String, String> params) {
        events.add(event + " " + params);
        Log.i(TAG, "event " + event + " " + params);
    }
}
