/*
 * Stand-in for the Xiaomi game-center SDK (not part of this project): only the members the
 * game shell calls.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
    horizontal, vertical
}
