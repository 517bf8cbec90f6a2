package com.talrator.advertising;

/**
 * Events of a rewarded video ad.
 */
public interface RewardedVideoAdListener
{
	void onCancel();

	void onComplete(Reward[] rewards);

	void onError(int errorCode, String errorMessage);

	void onStarted();
}
