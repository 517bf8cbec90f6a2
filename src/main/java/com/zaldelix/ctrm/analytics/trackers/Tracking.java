package com.zaldelix.ctrm.analytics.trackers;

/**
 * Tracker roles shared by the analytics trackers.
 */
public interface Tracking {
    interface PurchaseTracker {
    }

    interface InstallTracker {
    }
}
