/*
 * Initializes the Xiaomi Mimo ad SDK once per process and reads ad settings from the application's
 * manifest meta-data. initializeSDK gets the app id, key and token, plus an optional
 * "xiaomi_debug" switch, through getValueFromManifest, then calls MimoSdk.init. The static
 * initialized flag is set right after that call returns, not in the success callback. So
 * isInitialized tells whether init was called, not whether it succeeded.
 */
package com.talrator.advertising;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;

public class XiaomiAdInit
{
    /**
     * Written only inside the synchronized initializeSDK.
     */
    private static boolean initialized = false;

    /**
     * Synchronized so two concurrent callers cannot both pass the initialized check and call
     * MimoSdk.init twice.
     */
    public static synchronized void initializeSDK(Application application)
    {
        if (initialized)
            return;

        Log.i("MySDK_Ads", "Initialize Xiaomi ads sdk");
        String appId = getValueFromManifest(application, "ads_app_id");
        String appKey = getValueFromManifest(application, "ads_app_key");
        String appToken = getValueFromManifest(application, "ads_app_token");

        boolean debugOn = false;
        // getValueFromManifest turns any meta-data value into text with String.valueOf, so a
        // boolean true in the manifest arrives as "true" and turns debug on; a missing key gives
        // null and leaves debug off.
        try { debugOn = "true".equals(getValueFromManifest(application, "xiaomi_debug")); }
        catch (Exception e) { Log.e("MySDK_Ads", "Failed to get Xiaomi debug setting from manifest, defaulting to false");  }

        if(debugOn)
        {
            Log.w("MySDK_Ads", "Turning Xiaomi ads debug & stage on");
            MimoSdk.setDebugOn();
            MimoSdk.setStageOn();
        }

        MimoSdk.init(application, appId, appKey, appToken, new IMimoSdkListener() {
            @Override
            public void onSdkInitSuccess() {
                Log.i("MySDK_Ads", "Xiaomi ad SDK is initialized successfully.");
            }

            @Override
            public void onSdkInitFailed() {
                Log.e("MySDK_Ads", "Xiaomi ad SDK initialization failed.");
            }
        });

        // Set even if the listener then reports failure; later calls return early and never retry
        // init.
        initialized = true;
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Retrieves a metadata value from the AndroidManifest.xml "application" tag.
     *
     * @param key Key to the value.
     * @return The value found in the meta-data. If the value is not found, returns null.
     */
    protected static String getValueFromManifest(Application application, String key) {
        Log.i("MySDK_Ads", "Xiaomi AdSystemWrapper: Get value from manifest for key " + key);
        String string = null;
        try {
            PackageManager packageManager = application.getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data; the resulting
            // NullPointerException is caught below, and the method returns null.
            Object o = app.metaData.get(key);
            if (o != null)
                string = String.valueOf(o);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MySDK_Channel", "Failed to load meta-data, NameNotFound: "+ e.getMessage());
            ExceptionHandler.HandleException(XiaomiAdInit.class.getName(), "getMetavalue", e, true);
        } catch (NullPointerException e) {
            Log.e("MySDK_Channel", "Failed to load meta-data, NullPointer: "+ e.getMessage());
            ExceptionHandler.HandleException(XiaomiAdInit.class.getName(), "getMetavalue", e, true);
        }
        // The value itself is not logged, since keys and tokens are read through here
        Log.i("MySDK_Ads", "Xiaomi AdSystemWrapper: Returning " + (string != null ? "a value" : "null") + " for key " + key);
        return string;
    }
}
