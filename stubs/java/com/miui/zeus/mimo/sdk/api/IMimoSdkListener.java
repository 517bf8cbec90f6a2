/*
 * Stand-in for the Xiaomi ads SDK (not part of this project): only the members the game shell
 * calls.
 */
package com.miui.zeus.mimo.sdk.api;

public interface IMimoSdkListener {
    void onSdkInitSuccess();

    void onSdkInitFailed();
}
