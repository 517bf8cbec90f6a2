package com.zf;

import android.support.multidex.MultiDexApplication;

import com.zf.util.Logger;
import com.zf.billing.talrator.ZTalratorHelper;

/**
 * Multidex application. The talrator billing helper is initialised once per process at startup.
 */
public class ZApplication extends MultiDexApplication {
    protected String tag = "Application";

    @Override
    public void onCreate() {
        super.onCreate();
        ZTalratorHelper.onCreate(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.log("ZApplication", "WARNING: MEMORY IS LOW");
    }
}
