// Stand-in for the ad network SDK (an ad service, not rebuilt): a rewarded video. The "video" is a view
// over the activity showing the title; a click on it is a click on the ad, and it plays for PLAY_MILLIS.
package adsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

public class RewardedVideoAd extends AdHandle {

    public static final long PLAY_MILLIS = 1000;

    private final RewardedVideoAdListener mListener;
    private boolean mLoaded;
    private String mUserId;
    private String mUserCustomData;

    public RewardedVideoAd(Context context, String unitId, RewardedVideoAdListener listener, long timeout, int adType) {
        super(context, unitId);
        mListener = listener;
    }

    public void loadAd() {
        load(mListener::onRewardedVideoAdFailedToLoad, () -> {
            mLoaded = true;
            mListener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded && isValid();
    }

    /**
     * Shown, then after PLAY_MILLIS complete, rewarded and closed; the ad is no longer loaded.
     */
    public void showAd(Activity activity) {
        if (!isLoaded()) {
            mListener.onRewardedVideoPlayError();
            return;
        }
        mLoaded = false;
        TextView player = new TextView(activity);
        player.setText(mFill.title);
        player.setOnClickListener(v -> mListener.onRewardedVideoClick());
        activity.addContentView(player, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mListener.onRewardedVideoAdShown();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            mListener.onRewardedVideoComplete();
            mListener.onRewarded();
            ((ViewGroup) player.getParent()).removeView(player);
            mListener.onRewardedVideoAdClosed();
        }, PLAY_MILLIS);
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setUserCustomData(String userCustomData) {
        mUserCustomData = userCustomData;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserCustomData() {
        return mUserCustomData;
    }
}
