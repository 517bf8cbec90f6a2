package com.talrator.advertising;

/**
 * Events of an interstitial ad.
 */
public interface InterstitialAdListener
{
	void onClicked();

	void onClosed();

	void onError(String errorCode, String errorMessage);

	void onPrepared();

	void onShown();
}
