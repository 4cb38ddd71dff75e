// Stand-in for the mediation SDK (not served by any registry): how the host tells an adapter the auction's outcome.
package com.anythink.core.api;

import java.util.Map;

public interface ATBiddingNotice {

    void notifyBidWin(double winnerPrice, double secondPrice, Map<String, Object> extra);

    void notifyBidLoss(String lossCode, double winnerPrice, Map<String, Object> extra);

    void notifyBidDisplay(boolean isWinner, double displayPrice);

    ATAdConst.CURRENCY getNoticePriceCurrency();
}
