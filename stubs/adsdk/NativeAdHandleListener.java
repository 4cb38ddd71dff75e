// Stand-in for the ad network SDK (an ad service, not rebuilt): the self-render ad's callbacks.
package adsdk;

public interface NativeAdHandleListener {

    void onAdFailed(int code);

    void onAdLoaded(NativeAdResponse response);

    void onAdClick();

    void onAdShown();
}
