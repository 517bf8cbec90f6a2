package com.zaldelix.ctrm.common.analytics.trackers;

import com.zaldelix.ctrm.analytics.trackers.Tracking;

/**
 * Analytics tracker shared through com.zf.startup.Trackers.
 */
public class PurchaseTracker implements Tracking.PurchaseTracker {
}
