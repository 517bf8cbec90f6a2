/*
 * Wraps a Xiaomi interstitial ad worker behind the app's InterstitialAd interface and tracks its
 * load state in a small state machine. The constructor creates the worker on the activity's decor
 * view and starts the first load. SDK callbacks set the state to LOADED on load and back to
 * NOT_LOADED once the ad is shown or fails, and dismissal starts the next load. show() displays
 * only a loaded, ready ad; otherwise it reports onClosed at once so the caller's flow continues.
 */
package com.talrator.advertising;

import android.app.Activity;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.talrator.common.Log;
import com.xiaomi.ad.common.pojo.AdType;

public class XiaomiInterstitialAd implements InterstitialAd
{
	enum State
	{
		NOT_LOADED, LOADING, LOADED
	};

	private final String interstitialId;
	private IAdWorker interstitialAd;
	private InterstitialAdListener listener;
	/**
	 * Written by the SDK callbacks and read by show() and setInterstitialAdListener.
	 */
	private State state = State.NOT_LOADED;
	private final Activity activity;

	public XiaomiInterstitialAd(Activity _activity, String _interstitialId)
	{
		activity = _activity;
		interstitialId = _interstitialId;

		// This local listener shadows the field of the same name, so the callbacks reach the app
		// listener through XiaomiInterstitialAd.this.listener.
		MimoAdListener listener = new MimoAdListener()
		{
			@Override
			public void onAdPresent()
			{
				Log.i("MySDK_Ads", "Xiaomi interstitial onAdPresent()");
				// A presented ad is spent, so the state drops to NOT_LOADED until dismissal starts
				// the next load.
				state = State.NOT_LOADED;
				if (XiaomiInterstitialAd.this.listener != null)
				{
					XiaomiInterstitialAd.this.listener.onShown();
				}
			}

			@Override
			public void onAdClick()
			{
				Log.i("MySDK_Ads", "Xiaomi interstitial onAdClick()");
				if (XiaomiInterstitialAd.this.listener != null)
				{
					XiaomiInterstitialAd.this.listener.onClicked();
				}
			}

			@Override
			public void onAdDismissed()
			{
				Log.i("MySDK_Ads", "Xiaomi interstitial onAdClosed()");
				// The next ad is requested as soon as one is closed, so it can be ready for the
				// following show().
				state = State.LOADING;
				try
				{
					interstitialAd.load(interstitialId);
				}
				catch (Exception e)
				{
					// a failed reload leaves the ad not loaded, so show() loads it again
					state = State.NOT_LOADED;
				}

				if (XiaomiInterstitialAd.this.listener != null)
				{
					XiaomiInterstitialAd.this.listener.onClosed();
				}
			}

			@Override
			public void onAdFailed(String message)
			{
				Log.e("MySDK_Ads", "Xiaomi interstitial onAdFailed(), error: " + message);
				state = State.NOT_LOADED;
				if (XiaomiInterstitialAd.this.listener != null)
				{
					// The error code is always the string "1", and the SDK message is passed
					// through unchanged.
					XiaomiInterstitialAd.this.listener.onError("1", message);
				}
			}

			@Override
			public void onAdLoaded(int i)
			{
				Log.i("MySDK_Ads", "Xiaomi interstitial onAdLoaded(): " + i);
				state = State.LOADED;
				if (XiaomiInterstitialAd.this.listener != null)
				{
					XiaomiInterstitialAd.this.listener.onPrepared();
				}
			}

			@Override
			public void onStimulateSuccess()
			{

			}
		};

		try
		{
			// The window's decor view is passed as the container, so no layout of its own is
			// needed.
			interstitialAd = AdWorkerFactory.getAdWorker(activity, (ViewGroup) activity.getWindow().getDecorView(), listener, AdType.AD_INTERSTITIAL);
			state = State.LOADING;
			interstitialAd.load(interstitialId);
		}
		catch (Exception e)
		{
			state = State.NOT_LOADED;
			e.printStackTrace();
		}

	}

	@Override
	public void show()
	{
		Log.i("MySDK_Ads", "Xiaomi InterstitialAd show() called");

		try
		{
			if (state == State.LOADED && interstitialAd.isReady())
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							interstitialAd.show();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

				});
			}
			else
			{
				Log.e("MySDK_Ads", "Xiaomi interstitial not ready!");
				// Only NOT_LOADED starts a new load, on a worker that was created; a LOADING ad is
				// left to finish.
				if (state == State.NOT_LOADED && interstitialAd != null)
				{
					interstitialAd.load(interstitialId);
				}
				if (listener != null)
				{
					// The caller is told the ad closed, so a flow waiting for the ad to end
					// continues even though nothing was shown.
					listener.onClosed();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void setInterstitialAdListener(InterstitialAdListener listener)
	{
		this.listener = listener;
		// Replays onPrepared for a listener set after the ad has loaded, since onAdLoaded has
		// already fired.
		if (state == State.LOADED)
		{
			listener.onPrepared();
		}
	}

	public void destroy() throws Exception
	{
		if (interstitialAd == null)
			return;

		interstitialAd.recycle();
	}
}
