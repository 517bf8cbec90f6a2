/*
 * Wraps one Talrator RewardedVideoAd for the AndroidInterstitial base, which is built with the
 * GLSurfaceView from the ServiceLocator. show returns false and does nothing when there is no
 * internet connection, the wrapper is invalid, or no dispatcher is registered. Otherwise it posts
 * the ad's show call to the UI thread, followed by the will-show event, or by a show error if the
 * call throws. isLoaded asks the ad directly, and the provider's error listener uses it to tell a
 * show failure from a load failure.
 */
package com.ixvotix.talrator.interstitial;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.talrator.advertising.RewardedVideoAd;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import com.zf3.core.ZLog;
import com.zf3.core.ServiceLocator;
import com.zf3.threads.ThreadDispatcher;

public class TalratorVideo extends AndroidInterstitial {
    private static final String TAG = "TalratorVideo";

    private final ZAdContext m_zadContext;
    private boolean m_isValid = true;
    protected RewardedVideoAd m_talratorVideoAd;

    /**
     * Package-private, so it is built from inside this package, as TalratorVideoProvider does with
     * each requested ad.
     */
    TalratorVideo(ZAdContext context, RewardedVideoAd videoAd) {
        super(ServiceLocator.getInstance().get(GLSurfaceView.class));
        m_talratorVideoAd = videoAd;
        m_zadContext = context;
    }

    public void invalidate() {
        m_isValid = false;
    }

    /**
     * Needs a non-null ad; unlike isValid, it does not check for one.
     */
    public boolean isLoaded() {
        return m_talratorVideoAd.isLoaded();
    }

    public boolean isValid() {
        return m_isValid && (m_talratorVideoAd != null);
    }

    @Override
    protected native void notifyInterstitialError();

    @Override
    protected native void notifyInterstitialWasClosed(boolean hasBeenRewarded);

    @Override
    protected native void notifyInterstitialWasPressed();

    @Override
    protected native void notifyInterstitialWillBeShown();

    @Override
    public void onInterstitialClosed(boolean hasBeenRewarded) {
        super.onInterstitialClosed(hasBeenRewarded);
    }

    @Override
    public void onInterstitialPressed() {
        super.onInterstitialPressed();
    }

    @Override
    public void onInterstitialShowError() {
        super.onInterstitialShowError();
    }

    /**
     * Returns false on any refused case, checked in the order connection, validity, dispatcher.
     * Returns true once the UI task is queued, before the video is actually shown.
     */
    protected boolean show() {
        if (!m_zadContext.hasInternetConnection()) {
            Log.w(TAG, "Tried to show video, but there is no internet connection.");
            return false;
        } else if (!isValid()) {
            Log.w(TAG, "Tried to show video, but it is no longer valid.");
            return false;
        }

        ThreadDispatcher dispatcher = ServiceLocator.getInstance().get(ThreadDispatcher.class);
        if (dispatcher == null) {
            ZLog.debug(TAG, "Thread manager is not set.");
            return false;
        }
        
        Log.i(TAG, "Showing video...");

        dispatcher.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    m_talratorVideoAd.show();
                    // Reached only if show() returns without throwing; an exception is reported
                    // through onInterstitialShowError instead.
                    onInterstitialWillShow();
                } catch (Exception exception) {
                    onInterstitialShowError();
                    exception.printStackTrace();
                }
            }
        });
        return true;
    }
}
