/*
 * Holds one shared tracker of each kind in public static fields, all created when the class is
 * first loaded, along with a global logging flag.
 */
package com.zf.startup;

import com.zaldelix.ctrm.common.analytics.trackers.EventLogger;
import com.zaldelix.ctrm.common.analytics.trackers.InstallTracker;
import com.zaldelix.ctrm.common.analytics.trackers.LevelTracker;
import com.zaldelix.ctrm.common.analytics.trackers.PurchaseTracker;
import com.zaldelix.ctrm.common.analytics.trackers.SessionTracker;
import com.zaldelix.ctrm.common.analytics.trackers.UserTracker;

public class Trackers {

    /**
     * A plain static field with no synchronization; it stays false until some caller sets it.
     */
    public static boolean loggingEnabled;

    /**
     * These fields are not final, so any caller can replace a shared tracker.
     */
    public static EventLogger eventLogger = new EventLogger();
    public static SessionTracker sessionTracker = new SessionTracker();
    public static InstallTracker installTracker = new InstallTracker();
    public static PurchaseTracker purchaseTracker = new PurchaseTracker();
    public static LevelTracker levelTracker = new LevelTracker();
    public static UserTracker userTracker = new UserTracker();

}
