/*
 * Measures how long one activity, picked by its canonical class name, has been in the foreground,
 * not counting time spent under an explicit hold. Android lifecycle callbacks move lastResume and
 * lastPause and add each finished interval to totalElapsedTime. pause and resume put a manual hold
 * on top of that, and while the hold is on the lifecycle callbacks record nothing.
 */
package com.talrator.common.antiaddiction;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class ActivityRunningTimeCounter implements Application.ActivityLifecycleCallbacks{
    /**
     * One counter per activity name, created on first request; later calls with the same name
     * return the same object, so its totals are shared by every caller.
     */
    private static final Map<String, ActivityRunningTimeCounter> instances = new HashMap<>();
    private final String activityName;
    private long lastResume;
    private long lastPause;
    private long totalElapsedTime;
    private boolean paused;

    private ActivityRunningTimeCounter(String activityName) {
        this.activityName = activityName;
    }

    public static ActivityRunningTimeCounter getInstance(String activityName) {
        if (!instances.containsKey(activityName)) {
            instances.put(activityName, new ActivityRunningTimeCounter(activityName));
        }
        return instances.get(activityName);
    }

    public long getRunningTimeMs() {
        // Returns zero until the first resume is recorded. While an interval is open, the open
        // part is added: with totalElapsedTime 5000, lastResume 1000 and the clock at 4000, the
        // result is 5000 + 3000 = 8000 ms.
        if (lastResume > 0) {
            if (!isActivityPaused()) {
                return totalElapsedTime + (SystemClock.elapsedRealtime() - lastResume);
            } else {
                return totalElapsedTime;
            }
        }
        return 0;
    }

    public void pause() {
        if (!paused) {
            paused = true;
            // An activity already paused by its lifecycle has banked its time.
            if (lastResume > 0 && !isActivityPaused()) {
                lastPause = SystemClock.elapsedRealtime();
                totalElapsedTime += SystemClock.elapsedRealtime() - lastResume;
            }
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            // Opens a new interval at once, so counting restarts from this moment.
            lastResume = SystemClock.elapsedRealtime();
        }
    }

    private boolean isActivityPaused() {
        // True when the latest pause came after the latest resume, meaning no interval is
        // currently open.
        return lastPause - lastResume > 0;
    }

    private boolean isTargetActivity(Activity activity) {
        return activityName.equals(activity.getClass().getCanonicalName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isTargetActivity(activity)) {
            // While the manual hold is on, lifecycle events are ignored, so no interval opens or
            // closes.
            if (!paused) {
                lastResume = SystemClock.elapsedRealtime();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isTargetActivity(activity)) {
            if (!paused) {
                lastPause = SystemClock.elapsedRealtime();
                totalElapsedTime += SystemClock.elapsedRealtime() - lastResume;
            }
        }
    }

    /* default */

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
