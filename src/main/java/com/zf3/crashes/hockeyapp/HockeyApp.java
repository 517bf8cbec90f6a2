package com.zf3.crashes.hockeyapp;

import android.app.Activity;

import com.zf3.core.ServiceLocator;
import com.zf3.core.events.GameActivityOnResumeCalled;

import net.hockeyapp.android.a_2;
import net.hockeyapp.android.b_2;
import net.hockeyapp.android.c.d;
import net.hockeyapp.android.c_2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HockeyApp {
    private final String appId;
    private String userId;
    private c_2 crashListener;

    public HockeyApp(String appId, String userId){
        this.appId = appId;
        // A null or empty userId leaves the field null.
        if ((userId != null) && (!userId.isEmpty())) {
            this.userId = userId;
        }
        // userId is read when the listener is called, so later setUserId calls are reflected.
        this.crashListener = new c_2() {
            @Override
            public boolean a() {
                return true;
            }

            @Override
            public String b() {
                return HockeyApp.this.userId;
            }

            @Override
            public String c() {
                return getLogMessages();
            }
        };

        // Precondition: a current activity must be set, because getApplication below is called on
        // it.
        Activity activity = ServiceLocator.getInstance().getCurrentActivity();
        b_2.a(activity, appId, this.crashListener);
        // Keeps this object registered for resume events until cleanup is called.
        EventBus.getDefault().register(this);

        d.a(activity.getApplication(), appId);
        // this.userId may still be null here.
        HockeyAppLogs.register(activity, appId, this.userId, logFileName());
    }

    public void cleanup() {
        EventBus.getDefault().unregister(this);
    }

    private native String getLogMessages();

    @Subscribe
    public void onApplicationDidResume(GameActivityOnResumeCalled e) {
        // Uses whichever activity is current at resume time.
        b_2.a(ServiceLocator.getInstance().getCurrentActivity(), appId, this.crashListener);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String filesPath() {
        return a_2.a;
    }
    
    public String logFileName(){
    	return "description_log.txt";
    }
}
