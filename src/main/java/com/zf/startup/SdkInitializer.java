/*
 * Runs three startup steps in a fixed order: SdkBootstrap, then ZAdContext, then the ZSystemInfo
 * service instance.
 */
package com.zf.startup;

import sdk.bridge.SdkBootstrap;

import com.ixvotix.core.ZAdContext;
import com.zf.modules.device.ZSystemInfo;

public class SdkInitializer {
    public static void initialize() {
        SdkBootstrap.init();
        ZAdContext.initialize();
        ZSystemInfo.createServiceInstance();
    }
}
