// Stand-in for the mediation SDK (not served by any registry): the base of a rewarded video adapter.
package com.anythink.rewardvideo.unitgroup.api;

import android.app.Activity;

import com.anythink.core.api.ATBaseAdAdapter;

public abstract class CustomRewardVideoAdapter extends ATBaseAdAdapter {

    public interface ImpressionListener {
        void onRewardedVideoAdPlayStart();

        void onRewardedVideoAdPlayEnd();

        void onRewardedVideoAdPlayClicked();

        void onRewardedVideoAdClosed();

        void onReward();
    }

    protected ImpressionListener mImpressionListener;

    public abstract boolean isAdReady();

    public abstract void show(Activity activity);

    /**
     * The host's show: it sets the impression listener, then shows.
     */
    public void internalShow(Activity activity, ImpressionListener impressionListener) {
        mImpressionListener = impressionListener;
        show(activity);
    }
}
