/*
 * Adapts a Xiaomi rewarded-video worker to the app's RewardedVideoAd interface and acts as that
 * worker's SDK listener itself. The constructor creates and loads the worker unless the ad id is
 * empty; isLoaded and show recreate it while it is still null. SDK callbacks are passed on to the
 * app listener: video start as onStarted, completion as onComplete with the rewards from
 * setRewards, and SDK failures as onError with code -1. show reports onCancel when no ready ad
 * exists, and onError with code -2 when the SDK throws.
 */
package com.talrator.advertising;

import android.app.Activity;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IRewardVideoAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.xiaomi.ad.common.pojo.AdType;

public class XiaomiVideoAd implements RewardedVideoAd, MimoRewardVideoListener {

    private Activity activity;
    private String adId;
    private RewardedVideoAdListener listener;
    private IRewardVideoAdWorker rewardVideoAd;
    /**
     * Passed unchanged to onComplete, and null until setRewards is called.
     */
    private Reward[] rewards;

    public XiaomiVideoAd(Activity _activity, String _adId) {
        activity = _activity;
        adId = _adId;

        // With no id the worker stays null, and later isLoaded or show calls retry creation with
        // this same id.
        if (adId == null || adId.isEmpty())
        {
            Log.i("MySDK_Ads", "Xiaomi Video Ad ID is empty. Video ads not initialized.");
            return;
        }

        initAndLoadXiaomiVideo();
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        Log.i("MySDK_Ads", "RewardedVideo setRewardedVideoAdListener() called.");
        this.listener = listener;
    }

    @Override
    public void setRewards(Reward[] rewards) {
        Log.i("MySDK_Ads", "RewardedVideo setRewards() called.");
        this.rewards = rewards;
    }

    @Override
    public boolean isLoaded() {

        // A null worker means creation failed or was skipped, so this starts a new attempt and
        // reports not loaded; the ad may be ready on a later call.
        if (rewardVideoAd == null) {
            Log.w("MySDK_Ads", "Trying to check if Xiaomi ad is loaded but rewardVideoAd is null!");
            initAndLoadXiaomiVideo();
            return false;
        }

        return rewardVideoAd.isReady();
    }

    @Override
    public void show() {
        if (rewardVideoAd == null) {
            Log.w("MySDK_Ads", "Trying to show Xiaomi video ad but rewardVideoAd is null!");
            this.initAndLoadXiaomiVideo();
            // The caller is told the ad was cancelled, so its flow goes on without a video.
            this.listener.onCancel();
            return;
        }
        if (!rewardVideoAd.isReady()) {
            Log.w("MySDK_Ads", "Trying to show Xiaomi video ad but rewardVideoAd is not ready!");
            this.listener.onCancel();
            return;
        }

        try {
            rewardVideoAd.show();
        } catch (Exception e) {
            Log.e("MySDK_Ads", "Exception when showing Xiaomi Rewarded Video. Unable to show.");
            ExceptionHandler.HandleException(this.getClass().getName(), "initAndLoadXiaomiVideo", e, true);
            this.listener.onError(-2, "Exception in Xiaomi system when trying to show video.");
        }
    }

    private void initAndLoadXiaomiVideo() {

        try {
            // Built on the application context rather than the activity. If this throws,
            // rewardVideoAd keeps its previous value, which is null on the first attempt, so the
            // load below is skipped.
            rewardVideoAd = AdWorkerFactory.getRewardVideoAdWorker(this.activity.getApplicationContext(), this.adId, AdType.AD_REWARDED_VIDEO);
            // This object receives the SDK callbacks and forwards them to the app listener.
            rewardVideoAd.setListener(this);
        } catch (Exception e) {
            Log.e("MySDK_Ads", "Exception when initialising Xiaomi Rewarded Video. Unable to initialize.");
            ExceptionHandler.HandleException(this.getClass().getName(), "initAndLoadXiaomiVideo", e, true);
        }

        Log.i("MySDK_Ads", "Start loading Xiaomi video ad");

        if (rewardVideoAd != null) {
            try {
                rewardVideoAd.load();
            } catch (Exception e) {
                Log.e("MySDK_Ads", "Exception when initialising Xiaomi Rewarded Video. Unable to initialize.");
                ExceptionHandler.HandleException(this.getClass().getName(), "initAndLoadXiaomiVideo", e, true);
            }
        }
    }

    // MIMO REWARDED VIDEO AD CALLBACKS

    @Override
    public void onVideoStart() {
        Log.i("MySDK_Ads", "Xiaomi rewarded video onVideoStart()");
        listener.onStarted();
    }

    @Override
    public void onVideoPause()
    {
        Log.i("MySDK_Ads", "Xiaomi rewarded video onVideoPause()");
    }

    @Override
    public void onVideoComplete()
    {
        Log.i("MySDK_Ads", "Xiaomi rewarded video onVideoComplete()");
        if (listener != null) {
            // Only completion hands out the rewards; a paused or dismissed video sends nothing to
            // the listener.
            listener.onComplete(rewards);
        }
    }

    @Override
    public void onAdPresent() {
        Log.i("MySDK_Ads", "Xiaomi rewarded video onAdPresent()");
    }

    @Override
    public void onAdClick() {
        Log.i("MySDK_Ads", "Xiaomi rewarded video onAdClick()");
    }

    @Override
    public void onAdDismissed() {
        Log.i("MySDK_Ads", "Xiaomi rewarded video onAdDismissed()");
    }

    @Override
    public void onAdFailed(String message) {
        Log.i("MySDK_Ads", "Xiaomi rewarded video onAdFailed(): " + message);
        if (listener != null) {
            // Code -1 marks an SDK-reported failure, while show uses -2 for an exception thrown
            // while showing.
            listener.onError(-1, message);
        }
    }

    @Override
    public void onAdLoaded(int i) {
        Log.i("MySDK_Ads", "Xiaomi rewarded video onAdLoaded()");
        Log.i("MySDK_Ads", "Xiaomi rewarded video loaded " + i + " videos");
    }

    @Override
    public void onStimulateSuccess() {
        Log.i("MySDK_Ads", "Xiaomi rewarded video onStimulateSuccess()");
    }

    /**
     * Releases the worker, and does nothing when no worker was created.
     */
    public void destroy() throws Exception
    {
        if (rewardVideoAd == null)
            return;

        rewardVideoAd.recycle();
    }
}
