// Stand-in for the mediation SDK (not served by any registry): the base of a native ad, whose events reach the host's listener.
package com.anythink.nativead.unitgroup.api;

import android.graphics.Bitmap;
import android.view.View;

import com.anythink.core.api.ATAdAppInfo;
import com.anythink.core.api.BaseAd;
import com.anythink.nativead.api.ATNativePrepareInfo;

public class CustomNativeAd extends BaseAd {

    public interface EventListener {
        void onAdClicked();

        void onAdImpressed();

        void onAdDislikeButtonClick();
    }

    private EventListener mEventListener;
    private boolean mDestroyed;

    public void setNativeEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    public final void notifyAdClicked() {
        if (mEventListener != null) {
            mEventListener.onAdClicked();
        }
    }

    public final void notifyAdImpression() {
        if (mEventListener != null) {
            mEventListener.onAdImpressed();
        }
    }

    public final void notifyAdDislikeClick() {
        if (mEventListener != null) {
            mEventListener.onAdDislikeButtonClick();
        }
    }

    public void destroy() {
        mDestroyed = true;
    }

    public boolean isValid() {
        return !mDestroyed;
    }

    public boolean isNativeExpress() {
        return false;
    }

    public View getAdMediaView(Object... object) {
        return null;
    }

    public ATAdAppInfo getAdAppInfo() {
        return null;
    }

    public String getAdFrom() {
        return null;
    }

    public Bitmap getAdLogo() {
        return null;
    }

    public String getCallToActionText() {
        return null;
    }

    public String getDescriptionText() {
        return null;
    }

    public String getIconImageUrl() {
        return null;
    }

    public String getMainImageUrl() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public void clear(View view) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void prepare(View view, ATNativePrepareInfo nativePrepareInfo) {
    }
}
