/*
 * Base for a rewards and interstitial bridge between an activity, the game surface and native
 * code. Here events are only logged, and no interstitial is offered unless readyToShow becomes
 * true. The native declarations let subclasses pass failures, finished events, challenge starts,
 * content and interstitial show or hide back to native code.
 */
package com.zf.rewards;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.zf.GameSurfaceView;
import com.zf.Lifecycle;
import com.zf.util.Logger;

public class Rewards implements Lifecycle {
    static final String TAG = "REWARDS";
    /**
     * Static, so the application stored once by onApplicationCreate is shared by every instance,
     * including instances built before that call.
     */
    protected static Application app;
    protected FragmentActivity activity;
    protected GameSurfaceView view;
    protected boolean readyToShow = false;

    public Rewards(FragmentActivity activity, GameSurfaceView view) {
        this.activity = activity;
        this.view = view;
    }

    public static void onApplicationCreate(Application app) {
        Rewards.app = app;
    }

    @Override
    public void zOnResume() {

    }

    @Override
    public void zOnPause() {

    }

    @Override
    public void zOnDestroy() {

    }

    public void event(String event, boolean headsUp) {
        Logger.debug(TAG, "EVENT " + event);
    }

    public void eventWithValue(String event, int count, boolean headsUp) {
        Logger.debug(TAG, "EVENT " + event + " VALUE " + count);
    }

    /**
     * Returns readyToShow, which starts false, so this class reports no interstitial until a
     * subclass sets it.
     */
    public boolean canShowInterstitial() {
        return readyToShow;
    }
    public void showInterstitial() {
    }

    protected native void nativeRewardsEventFailed(String event);

    protected native void nativeRewardsEventFinished(String event, boolean canStartNewChallenge);

    protected native void nativeRewardsStartChallenge(
            String challengeStart,
            int challengeLength,
            int currentChallengeIndex,
            int totalChallengers);

    protected native void nativeRewardsOnContent(String tagName, int value);

    protected native void nativeRewardsOnHideInterstitial();

    protected native void nativeRewardsOnShowInterstitial();
}
