/*
 * Process-wide singleton that holds services keyed by class, the current activity and the
 * application context. The context is taken once, from the first non-null activity set.
 */
package com.zf3.core;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ServiceLocator {
    private static final ServiceLocator instance = new ServiceLocator();

    private final Map<Class, Object> services = new HashMap<Class, Object>();
    private Activity currentActivity = null;
    private Context appContext = null;

    private ServiceLocator() { }

    public static ServiceLocator getInstance() {
        return instance;
    }
    
    /**
     * Returns null if nothing is registered under that exact class. Because register(T) keys by
     * runtime class, an ArrayList registered that way isn't found by get(List.class).
     */
    public <T> T get(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
        if (appContext == null && activity != null) {
            appContext = activity.getApplicationContext();
        }
    }

    public <T> void register(Class<T> serviceClass, T serviceInstance) {
        if (serviceClass != null) {
            services.put(serviceClass, serviceInstance);
        }
    }

    public <T> void register(T serviceInstance) {
        // A null instance throws here on getClass, unlike the two-argument form, which ignores a
        // null class.
        services.put(serviceInstance.getClass(), serviceInstance);
    }

    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    public Activity getCurrentActivity() { return currentActivity; }

    public Context getAppContext() { return appContext; }

    public void reset() {
        services.clear();
        currentActivity = null;
        appContext = null;
    }
}
