package com.talrator.billing;

import android.app.Activity;
import android.app.Application;

/**
 * A channel's biller: the channel's hooks and the billing SDK that runs its payments.
 */
public abstract class AbstractBiller {
    protected AbstractMqttBillingWrapper actualBillingSDK;

    public abstract void initializeChannel(Activity context);

    public abstract void deinitializeChannel();

    public abstract void onActivityLifeCycle(int lifeCycle);

    public abstract boolean isInitialized();

    public abstract boolean hasExitDialog();

    public abstract boolean exitOnDeinit();

    protected abstract void setBillingSDK();

    protected abstract void onApplicationCreate(Application application);

    public abstract String getOrderId();

    /**
     * Sets up the billing SDK once, then the channel for this activity.
     */
    public void init(Activity activity) {
        if (actualBillingSDK == null) {
            setBillingSDK();
            actualBillingSDK.init(activity);
        }
        initializeChannel(activity);
    }
}
