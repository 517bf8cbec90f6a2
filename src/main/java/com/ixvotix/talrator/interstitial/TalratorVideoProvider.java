/*
 * Requests one Talrator rewarded video at a time, polls with a Timer until it loads, and reports
 * the outcome to native code on the game thread. request moves to the ad thread and runs
 * internalRequest. internalRequest checks server permission, gets an ad instance for the current
 * activity, attaches a listener bound to a new TalratorVideo, and schedules a CheckForLoadingTask.
 * Each check either reports success or schedules itself again while the request is active. cleanUp
 * cancels the timer and clears the flag and ad, so success, failure and cancel all stop the
 * polling.
 */
package com.ixvotix.talrator.interstitial;

import android.util.Log;

import com.talrator.advertising.MyAdSystem;
import com.talrator.advertising.Reward;
import com.talrator.advertising.RewardedVideoAd;
import com.talrator.advertising.RewardedVideoAdListener;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;
import com.zf3.core.ServiceLocator;
import com.zf3.threads.ThreadDispatcher;

import java.util.Timer;
import java.util.TimerTask;

public class TalratorVideoProvider {
	/**
	 * Polling interval in milliseconds: for an ad that loads after 1.2 s, the checks at 0.5 s and
	 * 1.0 s reschedule, and the check at 1.5 s reports success.
	 */
	protected static final long TIMER_DELAY = 500;
	protected static final String TAG = "TalratorVideoPrv";

	protected final ZAdContext m_zadContext;

	private TalratorVideoProvider(ZAdContext context) {
		m_zadContext = context;
	}

	public static TalratorVideoProvider create() {
		ZAdContext context = ServiceLocator.getInstance().get(ZAdContext.class);
		if (context != null) {
			return new TalratorVideoProvider(context);
		}
		return null;
	}
	
	/**
	 * onCancel reports an unrewarded close and onComplete a rewarded one; the rewards array itself
	 * is not used, and onStarted does nothing.
	 */
	private RewardedVideoAdListener createRewardedVideoCallback(final TalratorVideo newVideo) {
		return new RewardedVideoAdListener() {
			@Override
			public void onCancel() {
				newVideo.onInterstitialClosed(false);
			}

			@Override
			public void onComplete(Reward[] rewards) {
				newVideo.onInterstitialClosed(true);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				// A loaded ad means the error happened while showing, so it is reported as an
				// unrewarded close; otherwise the load failed and the request is failed.
				if (newVideo.isLoaded()) {
					Log.e(TAG, "Failed to show an interstitial.");
					Log.e(TAG, "----> errorCode:    " + errorCode);
					Log.e(TAG, "----> errorReason:  " + errorMessage);
					newVideo.onInterstitialClosed(false);
				} else {
					Log.e(TAG, "Failed to receive an interstitial.");
					Log.e(TAG, "----> errorCode:    " + errorCode);
					Log.e(TAG, "----> errorReason:  " + errorMessage);
					onInterstitialRequestFailed();
				}
			}

			@Override
			public void onStarted() {
			}
		};
	}

	
	public void cancel() {
		if (m_requestIsActive) {
			onInterstitialRequestFailed();
		}
		cleanUp();
	}

	/**
	 * Timer.cancel drops any scheduled check, which ends the polling loop; the reference is then
	 * cleared so the next request creates a new timer.
	 */
	protected void cleanUp() {
		if (m_timer != null) {
			m_timer.cancel();
		}
		m_timer = null;
		m_requestIsActive = false;
		m_talratorVideoAd = null;
	}
	
	protected RewardedVideoAd m_talratorVideoAd = null;
	protected boolean m_requestIsActive = false;
	protected Timer m_timer = null;

	public void internalRequest() {
		if (m_requestIsActive) {
			Log.w(TAG, "Tried to request new video, but it already being requested.");
			return;
		}
		// Set before the permission check so that onInterstitialRequestFailed passes its guard and
		// notifies native code.
		m_requestIsActive = true;
		if (!MyAdSystem.isRewardedVideoAllowed()) {
			Log.w(TAG, "Tried to request new video, but it is not allowed from TalraTor server!");
			onInterstitialRequestFailed();
			return;
		}
		m_talratorVideoAd = MyAdSystem.getRewardedVideoAdInstance(ServiceLocator.getInstance().getCurrentActivity());
		final TalratorVideo newVideo = new TalratorVideo(m_zadContext, m_talratorVideoAd);
		RewardedVideoAdListener rewardedVideoAdListener = createRewardedVideoCallback(newVideo);
		m_talratorVideoAd.setRewardedVideoAdListener(rewardedVideoAdListener);
		// Each request gets its own Timer with its own background thread; the checks, and so
		// onInterstitialRequestSucceeded, run on that thread rather than on the ad thread.
		m_timer = new Timer();
		m_timer.schedule(new CheckForLoadingTask(newVideo), TIMER_DELAY);
	}
	
	protected native void notifyInterstitialRequestFailed();
	protected native void notifyInterstitialRequestSucceeded(TalratorVideo newVideo);

	/**
	 * Ignored when no request is pending. With no dispatcher it returns before cleanUp, which
	 * leaves the request active and the timer running.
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

		// Resetting first cancels the polling and makes later callbacks for this request find no
		// active request.
		cleanUp();

		dispatcher.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				notifyInterstitialRequestFailed();
			}
		});
	}
	
	public void onInterstitialRequestSucceeded(final TalratorVideo newVideo) {
		if (!m_requestIsActive) {
			Log.w(TAG, "Received successful response from Talrator, but wasn't waiting for it.");
			return;
		}
		
		ThreadDispatcher dispatcher = ServiceLocator.getInstance().get(ThreadDispatcher.class);
		if (dispatcher == null) {
			ZLog.debug(TAG, "Thread manager is not set.");
			return;
		}
		
		// Cancels the timer before notifying, so no further load checks run once success is
		// reported.
		cleanUp();
		
		dispatcher.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				try {
					// If the native success handler throws, native code gets a failure
					// notification instead.
					notifyInterstitialRequestSucceeded(newVideo);
				} catch (Exception exception) {
					exception.printStackTrace();
					notifyInterstitialRequestFailed();
				}
			}
		});
	}

	/**
	 * Returns at once; internalRequest runs later on the ad thread.
	 */
	public void request() {
		m_zadContext.runOnAdThread(new Runnable() {
			@Override
			public void run() {
					internalRequest();
			}
		});
	}

	/**
	 * An inner class, so each run reads the provider's current ad, active flag and timer rather
	 * than copies made when it was scheduled.
	 */
	class CheckForLoadingTask extends TimerTask {
		
		private final TalratorVideo m_newVideo;
		
		CheckForLoadingTask(TalratorVideo newVideo) {
			m_newVideo = newVideo;
		}
		
		@Override
		public void run() {
			if (m_talratorVideoAd.isLoaded()) {
				onInterstitialRequestSucceeded(m_newVideo);
			} else if(m_requestIsActive) {
				// A fresh task is scheduled each time because a java.util.TimerTask cannot be
				// scheduled twice; once the request is no longer active, no task is scheduled and
				// polling stops.
				m_timer.schedule(new CheckForLoadingTask(m_newVideo), TIMER_DELAY);
			}
		}
		
	}
}
