package com.zf3.threads;

import android.app.Activity;
import android.opengl.GLSurfaceView;

/**
 * Runs work on the UI thread or on the game (GL) thread.
 */
public class ThreadDispatcher {
    private final Activity activity;
    private final GLSurfaceView view;

    public ThreadDispatcher(Activity activity, GLSurfaceView view) {
        this.activity = activity;
        this.view = view;
    }

    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    public void runOnGameThread(Runnable runnable) {
        view.queueEvent(runnable);
    }
}
