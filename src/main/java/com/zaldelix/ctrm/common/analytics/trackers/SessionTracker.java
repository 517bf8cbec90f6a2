package com.zaldelix.ctrm.common.analytics.trackers;

/**
 * Analytics tracker shared through com.zf.startup.Trackers.
 */
public class SessionTracker {
}
