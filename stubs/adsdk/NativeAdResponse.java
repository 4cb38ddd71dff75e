// Stand-in for the ad network SDK (an ad service, not rebuilt): a loaded self-render ad, its creative and container.
package adsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.config.AdAppDownloadInfo;

import java.util.List;

public class NativeAdResponse {

    private final AdFill mFill;
    private final NativeAdHandleListener mListener;
    private final FrameLayout mContainer;

    NativeAdResponse(Context context, AdFill fill, boolean hideDownloadInfo, NativeAdHandleListener listener) {
        mFill = fill;
        mListener = listener;
        mContainer = new FrameLayout(context);
        if (!hideDownloadInfo && fill.downloadInfo != null) {
            TextView info = new TextView(context);
            info.setText(fill.downloadInfo.getAppName() + " " + fill.downloadInfo.getAppVersion());
            mContainer.addView(info);
        }
        AdHandle.onFirstAttach(mContainer, listener::onAdShown);
    }

    public String getTitle() {
        return mFill.title;
    }

    public String getDescription() {
        return mFill.description;
    }

    public String getIconUrl() {
        return mFill.iconUrl;
    }

    public String getImageUrl() {
        return mFill.imageUrl;
    }

    public String getActionText() {
        return mFill.actionText;
    }

    public AdAppDownloadInfo getDownloadAppInfo() {
        return mFill.downloadInfo;
    }

    public ViewGroup getAdContainer() {
        return mContainer;
    }

    public void registerClickViews(List<View> views) {
        for (View view : views) {
            view.setOnClickListener(v -> mListener.onAdClick());
        }
    }
}
