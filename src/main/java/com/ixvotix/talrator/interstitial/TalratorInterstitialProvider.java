/*
 * Requests one Talrator interstitial at a time and reports the outcome to native code on the game
 * thread. request moves to the ad thread through ZAdContext and runs internalRequest.
 * internalRequest marks a request active, checks server permission, gets an ad instance for the
 * current activity from MyAdSystem, and attaches a listener bound to a new TalratorInterstitial.
 * The listener's onPrepared becomes onInterstitialRequestSucceeded, and an error before that
 * becomes onInterstitialRequestFailed; both reset the provider before notifying. After
 * preparation, the listener sends clicks, closes and errors to the TalratorInterstitial.
 */
package com.ixvotix.talrator.interstitial;

import android.util.Log;

import com.talrator.advertising.InterstitialAd;
import com.talrator.advertising.InterstitialAdListener;
import com.talrator.advertising.MyAdSystem;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;
import com.zf3.core.ServiceLocator;
import com.zf3.threads.ThreadDispatcher;

public class TalratorInterstitialProvider {
	protected static final String TAG = "TalratorStaticPrv";

	protected final ZAdContext m_zadContext;

	private TalratorInterstitialProvider(ZAdContext context) {
		m_zadContext = context;
	}

	/**
	 * Returns null when no ZAdContext is registered, so callers must check the result.
	 */
	public static TalratorInterstitialProvider create() {
		ZAdContext context = ServiceLocator.getInstance().get(ZAdContext.class);
		if (context != null) {
			return new TalratorInterstitialProvider(context);
		}
		return null;
	}
	
	private InterstitialAdListener createInterstitialAdListener(final TalratorInterstitial newInterstitial) {
		return new InterstitialAdListener() {
			// Separates load errors from show errors: until onPrepared sets it, onError fails the
			// request; after that, onError is reported to the interstitial as a show error
			// followed by a rewarded close.
			boolean isPrepared = false;
			@Override
			public void onClicked() {
				Log.i(TAG, "Interstitial has been clicked.");
				newInterstitial.onInterstitialPressed();
				// A click is reported as both a press and a rewarded close.
				newInterstitial.onInterstitialClosed(true);
			}

			@Override
			public void onClosed() {
				Log.i(TAG, "Interstitial was closed.");
				newInterstitial.onInterstitialClosed(true);
			}

			@Override
			public void onError(String errorCode, String errorMessage) {
				Log.e(TAG, "Failed to process an interstitial.");
				Log.e(TAG, "----> errorCode:    " + errorCode);
				Log.e(TAG, "----> errorReason:  " + errorMessage);
				if (!isPrepared) {
					onInterstitialRequestFailed();
				} else {
					newInterstitial.onInterstitialShowError();
					newInterstitial.onInterstitialClosed(true);
				}
			}

			@Override
			public void onPrepared() {
				Log.i(TAG, "Interstitial has been fetched successfully.");
				isPrepared = true;
				onInterstitialRequestSucceeded(newInterstitial);
			}

			@Override
			public void onShown() {
				Log.i(TAG, "Interstitial showed.");
			}
		};
	}

	
	/**
	 * Notifies failure only if a request is pending, then resets the state in every case; when a
	 * failure was sent, this repeats the reset that onInterstitialRequestFailed already did.
	 */
	public void cancel() {
		if (m_requestIsActive) {
			onInterstitialRequestFailed();
		}
		cleanUp();
	}

	protected void cleanUp() {
		m_requestIsActive = false;
		m_talratorInterstitialAd = null;
	}
	
	/**
	 * Holds the ad only while a request is pending; cleanUp clears it, and the
	 * TalratorInterstitial keeps its own reference.
	 */
	protected InterstitialAd m_talratorInterstitialAd = null;
	protected boolean m_requestIsActive = false;
	
	public void internalRequest() {
		if (m_requestIsActive) {
			Log.w(TAG, "Tried to request new interstitial, but it already being requested.");
			return;
		}
		// Set before the permission check so that onInterstitialRequestFailed passes its
		// active-request guard and still notifies native code.
		m_requestIsActive = true;
		if (!MyAdSystem.isInterstitialAllowed()) {
			Log.w(TAG, "Tried to request new interstitial, but it is not allowed from TalraTor server!");
			onInterstitialRequestFailed();
			return;
		}
		m_talratorInterstitialAd = MyAdSystem.getInterstitialAdInstance(ServiceLocator.getInstance().getCurrentActivity());
		final TalratorInterstitial newInterstitial = new TalratorInterstitial(m_zadContext, m_talratorInterstitialAd);
		InterstitialAdListener interstitialAdListener = createInterstitialAdListener(newInterstitial);
		// The request ends only through this listener; until onPrepared or onError arrives,
		// m_requestIsActive stays true and new requests are refused.
		m_talratorInterstitialAd.setInterstitialAdListener(interstitialAdListener);
	}
	
	protected native void notifyInterstitialRequestFailed();
	protected native void notifyInterstitialRequestSucceeded(TalratorInterstitial newInterstitial);

	/**
	 * Ignored when no request is pending. If no dispatcher is registered, it returns before
	 * cleanUp, so the request stays marked active.
	 */
	public void onInterstitialRequestFailed() {
		if (!m_requestIsActive) {
			Log.w(TAG, "Received successful response from Talrator, but wasn't waiting for it.");
			return;
		}
		
		ThreadDispatcher dispatcher = ServiceLocator.getInstance().get(ThreadDispatcher.class);
		if (dispatcher == null) {
			ZLog.debug(TAG, "Thread manager is not set.");
			return;
		}
		
		// Resets before posting, so a callback that arrives while the game-thread task is waiting
		// finds no active request and is dropped.
		cleanUp();

		dispatcher.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				notifyInterstitialRequestFailed();
			}
		});
	}
	
	public void onInterstitialRequestSucceeded(final TalratorInterstitial newInterstitial) {
		if (!m_requestIsActive) {
			Log.w(TAG, "Received successful response from Talrator, but wasn't waiting for it.");
			return;
		}
		
		ThreadDispatcher dispatcher = ServiceLocator.getInstance().get(ThreadDispatcher.class);
		if (dispatcher == null) {
			ZLog.debug(TAG, "Thread manager is not set.");
			return;
		}
		
		cleanUp();
		
		dispatcher.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				// If the native success handler throws, native code gets a failure notification
				// instead.
				try {
					notifyInterstitialRequestSucceeded(newInterstitial);
				} catch (Exception exception) {
					exception.printStackTrace();
					notifyInterstitialRequestFailed();
				}
			}
		});
	}

	/**
	 * Returns at once; the request runs later on the ad thread, so checks and state changes stay
	 * on that thread.
	 */
	public void request() {
		m_zadContext.runOnAdThread(new Runnable() {
			@Override
			public void run() {
					internalRequest();
			}
		});
	}
}
