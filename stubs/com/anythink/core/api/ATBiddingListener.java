// Stand-in for the mediation SDK (not served by any registry): the host's listener for a bid.
package com.anythink.core.api;

public interface ATBiddingListener {

    void onC2SBiddingResultWithCache(ATBiddingResult result, BaseAd cachedAd);
}
