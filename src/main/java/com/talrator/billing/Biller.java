/*
 * Configures and starts the Xiaomi game SDK when the application is created, starts the optional
 * CMCC module if its class is on the classpath, and installs BillingWrapperXiaomi as the billing
 * implementation. Its channel lifecycle hooks do nothing, and its status queries all return false.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.Application;

import com.talrator.common.Log;
import com.talrator.common.Settings;
import com.talrator.modules.cmcc.CMCCModuleSingleton;
import com.talrator.services.utils;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.util.List;
import java.util.UUID;

public class Biller extends AbstractBiller {
    /**
     * Channel setup is done once in onApplicationCreate, so these per-activity hooks are left
     * empty.
     */
    @Override
    public void initializeChannel(Activity context) {
    }

    @Override
    public void deinitializeChannel() {

    }

    @Override
    public void onActivityLifeCycle(int lifeCycle) {

    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public boolean hasExitDialog() {
        return false;
    }

    @Override
    public boolean exitOnDeinit() {
        return false;
    }

    @Override
    protected void setBillingSDK() {
        actualBillingSDK = new BillingWrapperXiaomi();
    }

    @Override
    protected void onApplicationCreate(Application application){
        MiCommplatform.setNeedCheckPayment(false);

        MiAppInfo appInfo = new MiAppInfo();
        // The app ID read here under XIAOMI_APP_ID is the same meta-data key that the wrapper
        // sends as appid in its payment initialisation payload.
        appInfo.setAppId(utils.getMetaData(application, "XIAOMI_APP_ID"));
        appInfo.setAppKey(utils.getMetaData(application, "XIAOMI_APP_KEY"));
        appInfo.setOrientation(Settings.Instance.isGameLandscape() ? ScreenOrientation.horizontal : ScreenOrientation.vertical);

        // The listener ignores the returned list and code and only logs.
        MiCommplatform.Init(application, appInfo, new OnInitProcessListener() {
            @Override 
            public void finishInitProcess(List<String> list, int code) {
                Log.i("MySDK_Billing", "Xiaomi billing init success.");
            }
        });

        try {
            // Class.forName throws before the module class is touched when it is absent, so a
            // build without the module only logs an error and carries on.
            Class.forName("com.talrator.modules.cmcc.CMCCModuleSingleton");
			CMCCModuleSingleton.getModule().start(application);
        } catch (ClassNotFoundException e) {
            Log.e("MySDK_Billing", "CMCC Module not present.");
        }
    }

    @Override
    public String getOrderId() {
        // A random UUID has 36 characters including four hyphens, so this yields 32 hex digits;
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
        return String.valueOf(UUID.randomUUID()).replaceAll("-", "");
    }
}
