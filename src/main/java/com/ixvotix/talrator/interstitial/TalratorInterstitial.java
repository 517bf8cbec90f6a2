/*
 * Wraps one Talrator InterstitialAd for the AndroidInterstitial base, which is built with the
 * GLSurfaceView from the ServiceLocator. show posts the ad's show call to the UI thread, then
 * reports the will-show event, or reports a show error if the call throws. The notify hooks are
 * native methods here, and the overrides only pass events on to the base class. An instance is
 * valid until invalidate is called, and only while it holds a non-null ad.
 */
package com.ixvotix.talrator.interstitial;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.talrator.advertising.InterstitialAd;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import com.zf3.core.ZLog;
import com.zf3.core.ServiceLocator;
import com.zf3.threads.ThreadDispatcher;

public class TalratorInterstitial extends AndroidInterstitial {
	protected static final String TAG = "TalratorInterstitial";

	protected final ZAdContext m_zadContext;
	protected boolean m_isValid = true;
	protected InterstitialAd m_talratorInterstitialAd;

	public TalratorInterstitial(ZAdContext context, InterstitialAd interstitialAd) {
		super(ServiceLocator.getInstance().get(GLSurfaceView.class));
		m_talratorInterstitialAd = interstitialAd;
		m_zadContext = context;
	}

	public void invalidate() {
		m_isValid = false;
	}

	public boolean isValid() {
		return m_isValid && (m_talratorInterstitialAd != null);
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
	 * Warnings about a missing connection or an invalid ad are only logged and the show still goes
	 * ahead. Returns false only when no ThreadDispatcher is registered; true means the task was
	 * queued, not that the ad appeared.
	 */
	protected boolean show() {
		if (!m_zadContext.hasInternetConnection()) {
			Log.w(TAG, "Tried to show interstitial but there is no internet connection.");
		}
		if (!isValid()) {
			Log.w(TAG, "Tried to show interstitial but it is no longer valid.");
		}
		Log.i(TAG, "Showing interstitial...");
		ThreadDispatcher dispatcher = ServiceLocator.getInstance().get(
				ThreadDispatcher.class);
		if (dispatcher == null) {
			ZLog.debug(TAG, "Thread manager is not set.");
			return false;
		}
		dispatcher.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					m_talratorInterstitialAd.show();
					// Reached only if show() returns without throwing; any exception goes to
					// onInterstitialShowError instead.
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
