package com.talrator.advertising;

/**
 * A rewarded video ad of the ad system.
 */
public interface RewardedVideoAd
{
	void setRewardedVideoAdListener(RewardedVideoAdListener listener);

	void setRewards(Reward[] rewards);

	boolean isLoaded();

	void show();
}
