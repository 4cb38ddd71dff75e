package com.anythink.custom.adapter;

import com.anythink.core.api.ATAdAppInfo;

import app.config.AdAppDownloadInfo;

/**
 * Pairs a native ad with the SDK's AdAppDownloadInfo. Both references are final and set only in
 * the constructor.
 */
class BeiZiATNativeUnifiedAdAppInfo extends ATAdAppInfo {

    public final AdAppDownloadInfo unifiedAdDownloadAppInfo;
    public final BeiZiATNativeUnifiedAd outer;

    public BeiZiATNativeUnifiedAdAppInfo(BeiZiATNativeUnifiedAd atNativeUnifiedAd, AdAppDownloadInfo downloadAppInfo) {
        this.outer = atNativeUnifiedAd;
        this.unifiedAdDownloadAppInfo = downloadAppInfo;
    }

    @Override
    public long getAppSize() {
        return 0;
    }

    @Override
    public String getAppName() {
        return null;
    }

    @Override
    public String getAppPackageName() {
        return null;
    }

    @Override
    public String getFunctionUrl() {
        return null;
    }

    @Override
    public String getPublisher() {
        return null;
    }

    @Override
    public String getAppVersion() {
        return null;
    }

    @Override
    public String getAppPrivacyUrl() {
        return null;
    }

    @Override
    public String getAppPermissonUrl() {
        return null;
    }

    @Override
    public String getDownloadCount() {
        return null;
    }
}
