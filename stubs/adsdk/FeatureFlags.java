// Stand-in for the ad network SDK (an ad service, not rebuilt): its initialisation.
package adsdk;

import android.content.Context;

public class FeatureFlags {

    private static volatile String sAppId;

    public static void init(Context context, String appId) {
        sAppId = appId;
    }

    static boolean isInitialized() {
        return sAppId != null;
    }

    public static String getSdkVersion() {
        return "1.0.0-standin";
    }
}
