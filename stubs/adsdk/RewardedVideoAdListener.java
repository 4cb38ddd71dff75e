// Stand-in for the ad network SDK (an ad service, not rebuilt): the rewarded video's callbacks.
package adsdk;

public interface RewardedVideoAdListener {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdShown();

    void onRewardedVideoAdClosed();

    void onRewardedVideoClick();

    void onRewardedVideoComplete();

    void onRewarded();

    void onRewardedVideoPlayError();

    void onRewardedVideoCacheSuccess();

    void onRewardedVideoAdFailedToLoad(int code);
}
