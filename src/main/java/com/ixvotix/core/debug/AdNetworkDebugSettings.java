/*
 * Keeps two debug flags per ad format in synchronized maps, so several threads can read and set
 * them together. A format that was never set counts as enabled and as not loading.
 */
package com.ixvotix.core.debug;

import java.util.EnumMap;
import java.util.Map;

/**
 * Debug switches per ad format: whether the format is enabled and whether it is loading.
 */
public class AdNetworkDebugSettings {
    public enum AdFormat {
        INTERSTITIAL, REWARDED_VIDEO, BANNER;

        /**
         * Maps an id to a format by declaration order: 0 is INTERSTITIAL, 1 REWARDED_VIDEO and 2
         * BANNER. Any other id throws ArrayIndexOutOfBoundsException.
         */
        public static AdFormat fromInt(int id) {
            return values()[id];
        }
    }

    private final Map<AdFormat, Boolean> enabled = new EnumMap<>(AdFormat.class);
    private final Map<AdFormat, Boolean> loading = new EnumMap<>(AdFormat.class);

    public synchronized boolean isFormatEnabled(AdFormat format) {
        // Comparing against FALSE makes a missing entry read as enabled.
        return !Boolean.FALSE.equals(enabled.get(format));
    }

    public synchronized boolean isFormatLoading(AdFormat format) {
        // Comparing against TRUE makes a missing entry read as not loading.
        return Boolean.TRUE.equals(loading.get(format));
    }

    public synchronized void setFormatEnabled(AdFormat format, boolean formatEnabled) {
        enabled.put(format, formatEnabled);
    }

    public synchronized void setFormatLoading(AdFormat format, boolean formatLoading) {
        loading.put(format, formatLoading);
    }
}
