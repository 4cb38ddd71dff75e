// Stand-in for the ad network SDK (an ad service, not rebuilt): a native ad that the SDK renders itself.
package adsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TemplateNativeAdHandle extends AdHandle {

    private final TemplateNativeAdListener mListener;

    public TemplateNativeAdHandle(Context context, String unitId, TemplateNativeAdListener listener, long timeout, int templateType) {
        super(context, unitId);
        mListener = listener;
    }

    public void loadAd(int widthDp, int heightDp) {
        load(mListener::onAdFailed, () -> mListener.onAdLoaded(render(widthDp, heightDp)));
    }

    public boolean isAdValid() {
        return isValid();
    }

    /**
     * A view of the given size showing the title, clickable, with a close control in its top corner.
     */
    private View render(int widthDp, int heightDp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        FrameLayout view = new FrameLayout(mContext);
        view.setLayoutParams(new ViewGroup.LayoutParams(Math.round(widthDp * density), Math.round(heightDp * density)));
        TextView title = new TextView(mContext);
        title.setText(mFill.title);
        view.addView(title);
        TextView close = new TextView(mContext);
        close.setText("×");
        view.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        view.setOnClickListener(v -> mListener.onAdClick());
        close.setOnClickListener(v -> mListener.onAdClosed(view));
        onFirstAttach(view, mListener::onAdShown);
        return view;
    }
}
