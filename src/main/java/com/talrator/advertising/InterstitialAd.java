package com.talrator.advertising;

/**
 * An interstitial ad of the ad system.
 */
public interface InterstitialAd
{
	void show();

	void setInterstitialAdListener(InterstitialAdListener listener);
}
