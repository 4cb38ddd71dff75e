// Stand-in for the ad network SDK (an ad service, not rebuilt): a native ad that the app renders itself.
package adsdk;

import android.content.Context;

public class NativeAdHandle extends AdHandle {

    private final NativeAdHandleListener mListener;
    private boolean mHideDownloadInfo;

    public NativeAdHandle(Context context, String unitId, NativeAdHandleListener listener, long timeout, int adType) {
        super(context, unitId);
        mListener = listener;
    }

    /**
     * This stand-in serves every handle; the call is accepted and changes nothing.
     */
    public void setEnabled(boolean enabled) {
    }

    public void setHideDownloadInfo(boolean hideDownloadInfo) {
        mHideDownloadInfo = hideDownloadInfo;
    }

    public void loadAd() {
        load(mListener::onAdFailed, () -> mListener.onAdLoaded(new NativeAdResponse(mContext, mFill, mHideDownloadInfo, mListener)));
    }

    /**
     * Nothing is paused in this stand-in, so there is nothing to resume.
     */
    public void resume() {
    }
}
