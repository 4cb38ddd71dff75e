/*
 * Wraps the SDK's template ad handle and its ready-made view as a framework native ad marked as
 * express, so the framework shows the SDK view as the media view. The adapter creates one on each
 * successful load and forwards click, impression and close events to it. destroy releases the
 * handle, and isValid defers to the handle while one is held.
 */
package com.anythink.custom.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;

import adsdk.TemplateNativeAdHandle;

/**
 * Custom N网络广告模板渲染适配 Adapter
 */
public class BeiZiATNativeExpressAd extends CustomNativeAd {

    private TemplateNativeAdHandle nativeAd;
    private View mExpressView;

    public BeiZiATNativeExpressAd(TemplateNativeAdHandle nativeAd, View expressView) {
        this.nativeAd = nativeAd;
        this.mExpressView = expressView;
    }

    @Override
    public void destroy() {
        super.destroy();

        // Clearing the field makes a second destroy do nothing and sends isValid to the superclass
        // afterwards.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public boolean isNativeExpress() {
        return true;
    }

    @Override
    public View getAdMediaView(Object... object) {
        return mExpressView;
    }

    @Override
    public boolean isValid() {
        if (nativeAd != null) {
            return nativeAd.isAdValid();
        }
        return super.isValid();
    }

    //将广告视图从父布局中移除
    public void onAdClose() {
        try {
            // Does nothing when the view has no parent or the parent is not a ViewGroup.
            if (mExpressView != null && mExpressView.getParent() != null) {
                ViewParent parent = mExpressView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(mExpressView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
