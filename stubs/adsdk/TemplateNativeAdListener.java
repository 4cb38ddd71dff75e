// Stand-in for the ad network SDK (an ad service, not rebuilt): the template ad's callbacks.
package adsdk;

import android.view.View;

public interface TemplateNativeAdListener {

    void onAdFailed(int code);

    void onAdLoaded(View view);

    void onAdClick();

    void onAdClosed();

    void onAdClosed(View view);

    void onAdShown();
}
