/*
 * Turns ad SDK events, which may arrive on any thread, into calls to the subclass's notify methods
 * on the GL thread of the given view, by queueing each one through GLSurfaceView.queueEvent.
 * Subclasses implement the four notify methods, which therefore run only on that GL thread, in the
 * order the events were queued.
 */
package com.ixvotix.core.interstitial;

import android.opengl.GLSurfaceView;

/**
 * An ad shown over the game. Each event is handed to the engine on the GL thread.
 */
public abstract class AndroidInterstitial {
    /**
     * The view whose GL thread receives every event; each on method calls queueEvent on it.
     */
    protected final GLSurfaceView m_view;

    public AndroidInterstitial(GLSurfaceView view) {
        m_view = view;
    }

    protected abstract void notifyInterstitialError();

    protected abstract void notifyInterstitialWasClosed(boolean hasBeenRewarded);

    protected abstract void notifyInterstitialWasPressed();

    protected abstract void notifyInterstitialWillBeShown();

    /**
     * The reward flag is captured when the event arrives and is passed unchanged to the GL thread.
     */
    public void onInterstitialClosed(final boolean hasBeenRewarded) {
        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                notifyInterstitialWasClosed(hasBeenRewarded);
            }
        });
    }

    public void onInterstitialPressed() {
        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                notifyInterstitialWasPressed();
            }
        });
    }

    public void onInterstitialShowError() {
        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                notifyInterstitialError();
            }
        });
    }

    public void onInterstitialWillShow() {
        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                notifyInterstitialWillBeShown();
            }
        });
    }
}
