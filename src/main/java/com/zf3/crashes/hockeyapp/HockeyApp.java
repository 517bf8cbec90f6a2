/*
 * Sets up HockeyApp crash reporting, metrics and log upload for the current activity. Crashes
 * upload automatically and are described by log text fetched from native code. The crash manager
 * is registered again on each game-activity resume event, so cleanup must be called to stop
 * receiving those events.
 */
package com.zf3.crashes.hockeyapp;

import android.app.Activity;

import com.zf3.core.ServiceLocator;
import com.zf3.core.events.GameActivityOnResumeCalled;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.metrics.MetricsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HockeyApp {
    private final String appId;
    private String userId;
    private CrashManagerListener crashListener;

    public HockeyApp(String appId, String userId){
        this.appId = appId;
        // A null or empty user id leaves the field null, so the listener reports no user until
        // setUserId is called.
        if ((userId != null) && (!userId.isEmpty())) {
            this.userId = userId;
        }
        this.crashListener = new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }

            @Override
            public String getUserID() {
                return HockeyApp.this.userId;
            }

            @Override
            public String getDescription() {
                return getLogMessages();
            }
        };

        // Needs ServiceLocator's current activity to be set first; with none, getApplication below
        // throws.
        Activity activity = ServiceLocator.getInstance().getCurrentActivity();
        CrashManager.register(activity, appId, this.crashListener);
        EventBus.getDefault().register(this);

        MetricsManager.register(activity.getApplication(), appId);
        HockeyAppLogs.register(activity, appId, this.userId, logFileName());
    }

    public void cleanup() {
        EventBus.getDefault().unregister(this);
    }

    private native String getLogMessages();

    @Subscribe
    public void onApplicationDidResume(GameActivityOnResumeCalled e) {
        CrashManager.register(ServiceLocator.getInstance().getCurrentActivity(), appId, this.crashListener);
    }

    public void setUserId(String userId) {
        // The listener reads this field each time it is asked, so a change applies to later crash
        // reports.
        this.userId = userId;
    }

    public String filesPath() {
        return Constants.FILES_PATH;
    }
    
    public String logFileName(){
    	return "description_log.txt";
    }
}
