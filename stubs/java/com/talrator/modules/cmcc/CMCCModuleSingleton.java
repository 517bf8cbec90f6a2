/*
 * Stand-in for the China Mobile billing module (not part of this project): it takes no payment
 * and answers "not paid" (result code 2), after which the Xiaomi billing goes on.
 */
package com.talrator.modules.cmcc;

import android.app.Application;
import android.util.Log;

import com.talrator.billing.BillingPoint;
import com.talrator.billing.BillingResult;
import com.talrator.billing.ChinaBillingPayCallback;
import com.talrator.billing.PayInfo;

import java.util.Map;

public class CMCCModuleSingleton {
    private static final CMCCModuleSingleton module = new CMCCModuleSingleton();

    public static CMCCModuleSingleton getModule() {
        return module;
    }

    public void start(Application application) {
        Log.i("CMCCStandIn", "started");
    }

    public void doBilling(PayInfo payInfo, Map<String, BillingPoint> billingPoints, ChinaBillingPayCallback callback) {
        Log.i("CMCCStandIn", "not paid: " + payInfo.getBillingIndex());
        callback.launchResultReceived(new BillingResult(payInfo, 2, "China Mobile billing not available"));
    }
}
