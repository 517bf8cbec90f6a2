package com.talrator.advertising;

import android.app.Activity;

import com.talrator.common.Settings;

/**
 * Entry point of the ad system: what the server allows, and the Xiaomi ads with the ids from the
 * manifest meta-data.
 */
public class MyAdSystem
{
	public static boolean isInterstitialAllowed()
	{
		return Settings.Instance.isInterstitialAllowed();
	}

	public static boolean isRewardedVideoAllowed()
	{
		return Settings.Instance.isRewardedVideoAllowed();
	}

	public static InterstitialAd getInterstitialAdInstance(Activity activity)
	{
		XiaomiAdInit.initializeSDK(activity.getApplication());
		return new XiaomiInterstitialAd(activity, XiaomiAdInit.getValueFromManifest(activity.getApplication(), "ads_interstitial_id"));
	}

	public static RewardedVideoAd getRewardedVideoAdInstance(Activity activity)
	{
		XiaomiAdInit.initializeSDK(activity.getApplication());
		return new XiaomiVideoAd(activity, XiaomiAdInit.getValueFromManifest(activity.getApplication(), "ads_video_id"));
	}
}
