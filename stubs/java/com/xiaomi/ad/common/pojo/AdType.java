/*
 * Stand-in for the Xiaomi ads SDK (not part of this project): only the members the game shell
 * calls.
 */
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_SPLASH, AD_INTERSTITIAL, AD_REWARDED_VIDEO
}
