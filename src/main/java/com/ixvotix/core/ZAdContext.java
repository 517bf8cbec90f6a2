package com.ixvotix.core;

import com.talrator.common.MyPhoneInfo;
import com.zf3.core.ServiceLocator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Context of the ad providers: network state and the ad thread that requests run on.
 */
public class ZAdContext {
    private final ExecutorService adThread = Executors.newSingleThreadExecutor();

    public static void initialize() {
        ServiceLocator.getInstance().register(new ZAdContext());
    }

    public boolean hasInternetConnection() {
        return MyPhoneInfo.hasInternetConnection(ServiceLocator.getInstance().getAppContext());
    }

    public void runOnAdThread(Runnable runnable) {
        adThread.execute(runnable);
    }
}
