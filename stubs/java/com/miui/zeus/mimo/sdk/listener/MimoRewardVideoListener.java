/*
 * Stand-in for the Xiaomi ads SDK (not part of this project): only the members the game shell
 * calls.
 */
package com.miui.zeus.mimo.sdk.listener;

public interface MimoRewardVideoListener extends MimoAdListener {
    void onVideoStart();

    void onVideoPause();

    void onVideoComplete();
}
