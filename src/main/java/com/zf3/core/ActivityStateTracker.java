/*
 * Keeps a resumed flag in step with the game activity's resume and pause events from the default
 * event bus. It subscribes on construction and unsubscribes when the activity is destroyed.
 */
package com.zf3.core;

import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.Subscribe;

public class ActivityStateTracker {
    private boolean resumed = false;

    public ActivityStateTracker() {
        ServiceLocator.getInstance().getEventBus().register(this);
    }

    @Subscribe
    public void gameActivityOnDestroy(GameActivityOnDestroyCalled event) {
        // After this no further events arrive, so resumed keeps its last value.
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    @Subscribe
    public void gameActivityOnResume(GameActivityOnResumeCalled event) {
        resumed = true;
    }

    @Subscribe
    public void gameActivityOnPause(GameActivityOnPauseCalled event) {
        resumed = false;
    }
}
