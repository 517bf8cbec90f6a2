/*
 * Stand-in for the Xiaomi ads SDK (not part of this project): only the members the game shell
 * calls.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.util.Log;

import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

public class MimoSdk {
    private static boolean debug;
    private static boolean stage;

    public static void setDebugOn() {
        debug = true;
    }

    public static void setStageOn() {
        stage = true;
    }

    public static void init(Context context, String appId, String appKey, String appToken, IMimoSdkListener listener) {
        Log.i("MimoStandIn", "init app " + appId + (debug ? " debug" : "") + (stage ? " stage" : ""));
        listener.onSdkInitSuccess();
    }
}
