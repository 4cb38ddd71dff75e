/*
 * Keeps one shared instance that starts the ad SDK once per app id and turns the mediation
 * platform's loss codes into the SDK's reason codes.
 */
package com.anythink.custom.adapter;

import android.content.Context;

import adsdk.FeatureFlags;

import java.util.HashSet;
import java.util.Set;

/**
 * 初始化 SDK，并把聚合平台的竞败原因转换为 SDK 的竞败原因
 */
public class BeiZiATInitManager {

    private static final BeiZiATInitManager sInstance = new BeiZiATInitManager();
    /**
     * App ids already passed to FeatureFlags.init; only the synchronized initSDK touches it.
     */
    private final Set<String> mInitedAppIds = new HashSet<>();

    public static BeiZiATInitManager getInstance() {
        return sInstance;
    }

    /**
     * The SDK is initialised once for each app id.
     */
    public synchronized void initSDK(Context context, String appId) {
        if (mInitedAppIds.add(appId)) {
            FeatureFlags.init(context.getApplicationContext(), appId);
        }
    }

    /**
     * "1" and "2" (outbid on price) give "1", "3" (bidding timeout) gives "2", anything else "10001".
     */
    public String getLossReason(String lossCode) {
        // The constant is the receiver, so a null code falls through to the default 10001.
        if ("1".equals(lossCode) || "2".equals(lossCode)) {
            return "1";
        }
        if ("3".equals(lossCode)) {
            return "2";
        }
        return "10001";
    }
}
