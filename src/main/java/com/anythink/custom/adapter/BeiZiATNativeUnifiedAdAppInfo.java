/*
 * Exposes the download details of a native ad's app through AnyThink's ATAdAppInfo. Each getter
 * passes the matching field of the SDK's download info straight through, with no conversion.
 */
package com.anythink.custom.adapter;

import com.anythink.core.api.ATAdAppInfo;

import app.config.AdAppDownloadInfo;

class BeiZiATNativeUnifiedAdAppInfo extends ATAdAppInfo {

    /**
     * Dereferenced by every getter with no null check; getAdAppInfo only builds this wrapper when
     * the info is non-null.
     */
    public final AdAppDownloadInfo unifiedAdDownloadAppInfo;
    public final BeiZiATNativeUnifiedAd nativeUnifiedAd;

    public BeiZiATNativeUnifiedAdAppInfo(BeiZiATNativeUnifiedAd atNativeUnifiedAd, AdAppDownloadInfo downloadAppInfo) {
        this.nativeUnifiedAd = atNativeUnifiedAd;
        this.unifiedAdDownloadAppInfo = downloadAppInfo;
    }

    @Override
    public long getAppSize() {
        return unifiedAdDownloadAppInfo.getAppSize();
    }

    @Override
    public String getAppName() {
        return unifiedAdDownloadAppInfo.getAppName();
    }

    @Override
    public String getAppPackageName() {
        return unifiedAdDownloadAppInfo.getPackageName();
    }

    @Override
    public String getFunctionUrl() {
        return unifiedAdDownloadAppInfo.getFunctionUrl();
    }

    @Override
    public String getPublisher() {
        return unifiedAdDownloadAppInfo.getPublisher();
    }

    @Override
    public String getAppVersion() {
        return unifiedAdDownloadAppInfo.getAppVersion();
    }

    @Override
    public String getAppPrivacyUrl() {
        return unifiedAdDownloadAppInfo.getPrivacyUrl();
    }

    @Override
    public String getAppPermissonUrl() {
        return unifiedAdDownloadAppInfo.getPermissionUrl();
    }

    @Override
    public String getDownloadCount() {
        return unifiedAdDownloadAppInfo.getDownloadCount();
    }
}
