/*
 * Stand-in for the Xiaomi game-center SDK (not part of this project): only the members the
 * game shell calls.
 */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
