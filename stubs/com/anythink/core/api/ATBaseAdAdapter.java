// Stand-in for the mediation SDK (not served by any registry): the part of an adapter that the host drives.
package com.anythink.core.api;

import android.content.Context;

import java.util.Map;

public abstract class ATBaseAdAdapter {

    public interface LoadListener {
        void onAdCacheLoaded(BaseAd... ads);

        void onAdLoadError(String errorCode, String errorMsg);
    }

    protected LoadListener mLoadListener;
    private Object mUserId;
    private Object mUserCustomData;

    public abstract void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra);

    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra,
                                       ATBiddingListener biddingListener) {
        return false;
    }

    public abstract void destory();

    public abstract String getNetworkPlacementId();

    public abstract String getNetworkSDKVersion();

    public abstract String getNetworkName();

    public String getUserId() {
        return mUserId == null ? null : mUserId.toString();
    }

    public String getUserCustomData() {
        return mUserCustomData == null ? null : mUserCustomData.toString();
    }

    /**
     * The host's load: it sets the listener, then asks for a bid when it holds a bidding listener and
     * for a plain load otherwise. Returns whether the adapter took the request.
     */
    public boolean internalLoad(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra,
                                LoadListener loadListener, ATBiddingListener biddingListener) {
        mLoadListener = loadListener;
        mUserId = localExtra.get("user_id");
        mUserCustomData = localExtra.get("user_custom_data");
        if (biddingListener != null) {
            return startBiddingRequest(context, serverExtra, localExtra, biddingListener);
        }
        loadCustomNetworkAd(context, serverExtra, localExtra);
        return true;
    }
}
