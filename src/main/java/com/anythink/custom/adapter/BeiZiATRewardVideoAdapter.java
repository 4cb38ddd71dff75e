/*
 * Loads and shows rewarded video ads from the ad SDK for AnyThink, either as a plain load or as a
 * client-side bid. Both entry points read appid and unitid from serverExtra into fields and call
 * startLoad. On the UI thread, startLoad initialises the SDK, creates the ad once and calls
 * loadAd. The SDK callbacks send a load result to the bidding listener if the latest request had
 * one, and otherwise to the load listener. They also turn show events into impression callbacks.
 * After a bid, notifyBidWin and notifyBidLoss report the outcome back to the SDK through the same
 * ad object.
 */
package com.anythink.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingNotice;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.custom.adapter.util.LogUtil;
import com.anythink.custom.adapter.util.ThreadUtils;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;

import adsdk.FeatureFlags;
import adsdk.RewardedVideoAd;
import adsdk.RewardedVideoAdListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 *     激励视频  适配器
 */
public class BeiZiATRewardVideoAdapter extends CustomRewardVideoAdapter implements ATBiddingNotice {
	
	/**
	 * These three fields are replaced by each request that supplies them; the values from the
	 * latest request are used on the UI thread when the ad is created and loaded.
	 */
	private String appId = "" ;
	private String unitid = "" ;
	/**
	 * Kept from earlier loads when a later serverExtra has no timeout, and only used when the ad
	 * object is created.
	 */
	private int timeout = 5000;

	/**
	 * False until an ad object exists; after that the SDK's loaded state decides.
	 */
	@Override
	public boolean isAdReady() {
		if (mRewardedVideoAd != null ){
			return mRewardedVideoAd.isLoaded();
		}
		return false;
	}
	
	private RewardedVideoAd mRewardedVideoAd;
	/** The bidding listener of the latest load, null for a plain load. */
	private ATBiddingListener mBiddingListener;
	@Override
	public void loadCustomNetworkAd(final Context context, Map<String, Object> serverExtra, Map<String, Object> localExtras) {
		try {
			// 从服务端配置中读取参数
			if (serverExtra.containsKey("appid") && serverExtra.containsKey("unitid") ) {
				appId = (String) serverExtra.get("appid");
				unitid = (String) serverExtra.get("unitid");
				LogUtil.i("BeiZisAdapter", "loadCustomNetworkAd appId : " + appId + " , unitid : " + unitid ) ;
				if ( serverExtra.containsKey("timeout") && !TextUtils.isEmpty((String)serverExtra.get("timeout"))){
					// The value must parse as a decimal int, e.g. "3000". Otherwise the exception
					// is caught below, and the load fails.
					timeout = Integer.parseInt((String)serverExtra.get("timeout"));
				}
			}else{
				if ( mLoadListener != null ){
					mLoadListener.onAdLoadError("" , "appid or unitid is empty!");
				}
				return;
			}
			// A null bidding listener marks this as a plain load, so the result goes to
			// mLoadListener.
			startLoad( context, localExtras, null );
		} catch (Exception e) {
			e.printStackTrace();
			if ( mLoadListener != null ){
				mLoadListener.onAdLoadError("" , "e : " + e);
			}
		}
	}

	/**
	 * Setting the field to null makes the next load build a new ad and a new SDK listener.
	 */
	@Override
	public void destory() {
		if (mRewardedVideoAd != null){
			mRewardedVideoAd.destroy();
		}
		mRewardedVideoAd = null;
	}
	
	@Override
	public String getNetworkPlacementId() {
		return unitid;
	}
	
	@Override
	public String getNetworkSDKVersion() {
		return FeatureFlags.getSdkVersion() ;
	}
	
	@Override
	public String getNetworkName() {
		return "BeiZi";
	}

	/**
	 * Returns true even when the keys are missing; in that case the failure is reported through
	 * the bidding listener, or through the load listener if there is none. The timeout is not read
	 * here, so the bid uses the previous or default value.
	 */
	@Override
	public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtras, ATBiddingListener biddingListener) {
		// 从服务端配置中读取参数
		if (serverExtra.containsKey("appid") && serverExtra.containsKey("unitid") ) {
			appId = (String) serverExtra.get("appid");
			unitid = (String) serverExtra.get("unitid");
			LogUtil.i("BeiZisAdapter", "startBiddingRequest appId : " + appId + " , unitid : " + unitid ) ;
		}else{
			if ( biddingListener != null ){
				biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail("appid or unitid is empty!"), null);
			}else if ( mLoadListener != null ){
				mLoadListener.onAdLoadError("" , "appid or unitid is empty!");
			}
			return true;
		}
		startLoad( context, localExtras, biddingListener );
		return true;
	}

	/**
	 * The listener is stored before the task is posted, so if a later request runs first, its
	 * listener receives this load's result.
	 */
	private void startLoad(final Context context,final  Map<String, Object> localExtras, final ATBiddingListener biddingListener) {
		mBiddingListener = biddingListener;

		ThreadUtils.runOnUIThreadByThreadPool(new Runnable() {
			@Override
			public void run() {
				// The SDK is initialised on every load with the current appId.
				BeiZiATInitManager.getInstance().initSDK( context, appId);		
				// The ad and its listener are created on the first load only. Later loads reuse
				// them, and their results go to the latest load's bidding listener.
				if (mRewardedVideoAd == null) {
					// Created on the UI thread with the unitid and timeout current at that moment;
					// later changes to them do not reach an existing ad.
					mRewardedVideoAd = new RewardedVideoAd(context, unitid, new RewardedVideoAdListener() {
							@Override
							public void onRewardedVideoAdLoaded() {
								LogUtil.i("BeiZisAdapter", "RewardedVideoAd onAdLoaded()");
								if (mBiddingListener != null) {
									double price = mRewardedVideoAd.getEcpm() ;
									LogUtil.i("BeiZisAdapter", "RewardedVideoAd  ecpm : " + price);

									// A negative eCPM is reported as 0; for example, -1 becomes 0.
									if (price < 0) {
										price = 0;
									}
									// Bids the SDK eCPM in RMB cents with a new random token,
									// passing this adapter as the object that holds the cached ad.
									mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.success(price, UUID.randomUUID().toString(), BeiZiATRewardVideoAdapter.this, ATAdConst.CURRENCY.RMB_CENT), null);
								} else {
									if (mLoadListener != null) {
										mLoadListener.onAdCacheLoaded();
									}
								}
							}
						
							public void onRewardedVideoAdShown() {
								LogUtil.i("BeiZisAdapter", "RewardedVideoAd onRewardedVideoAdShown()");
								if (mImpressionListener != null) {
									mImpressionListener.onRewardedVideoAdPlayStart();
								}
							}
						
							@Override
							public void onRewardedVideoAdClosed() {
								LogUtil.i("BeiZisAdapter", "RewardedVideoAd onRewardedVideoAdClosed()");
								if (mImpressionListener != null) {
									mImpressionListener.onRewardedVideoAdClosed();
								}
							}
						
							public void onRewardedVideoClick() {
								LogUtil.i("BeiZisAdapter", "RewardedVideoAd onRewardedVideoClick()");
								if (mImpressionListener != null) {
									mImpressionListener.onRewardedVideoAdPlayClicked();
								}
							}
						
							public void onRewardedVideoComplete() {
								LogUtil.i("BeiZisAdapter", "RewardedVideoAd onRewardedVideoComplete()");
								if (mImpressionListener != null) {
									mImpressionListener.onRewardedVideoAdPlayEnd();
								}
							}
						
							public void onRewarded() {
								if (mImpressionListener != null) {
									mImpressionListener.onReward();
								}
							}
						
							public void onRewardedVideoPlayError() {
								
							}
						
							public void onRewardedVideoCacheSuccess() {
								
							}
						
							@Override
							public void onRewardedVideoAdFailedToLoad(int code) {
								LogUtil.i("BeiZisAdapter", "RewardedVideoAd onAdFailedToLoad() code : " + code);
								if (mBiddingListener != null) {
									mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail("" + code), null);
								} else {
									if (mLoadListener != null) {
										mLoadListener.onAdLoadError("" + code, "");
									}
								}
							}
							
						}
						, timeout
						, 1
					);

		
				}

		// The user ID and custom data are set on each load before loadAd, and only when they are
		// non-empty, so an empty value keeps whatever was set before.
		String localParamsUserId = getUserId();
		String localParamsUserCustomData = getUserCustomData();
		if (!TextUtils.isEmpty(localParamsUserId)){
			mRewardedVideoAd.setUserId(localParamsUserId);
		}
		if (!TextUtils.isEmpty(localParamsUserCustomData)){
			mRewardedVideoAd.setUserCustomData(localParamsUserCustomData);
		}

				mRewardedVideoAd.loadAd();
			}
		});


	}

	
	@Override
	public void show(final Activity activity) {
		// Runs on the UI thread and does nothing if the ad was destroyed or never created.
		ThreadUtils.runOnUIThreadByThreadPool(new Runnable() {
			@Override
			public void run() {
				if (mRewardedVideoAd != null) {
					mRewardedVideoAd.showAd(activity);
				}
			}
		});
	}
	
	@Override
	public void notifyBidWin(double winnerPrice, double loserPrice, Map<String, Object> serverExtras) { // serverExtras 自定义扩展参数
	try{
		// With no ad there is nothing to notify, so win and loss reports are dropped.
		if (mRewardedVideoAd == null){
			return;
		}
        
		// 从广告平台得到 真实的 竞胜价格
        
        		double winPrice = mRewardedVideoAd.getEcpm();
        // 通知广告平台, 出价结果, 竞价成功
        Map<String, String> statisticMetrics = new HashMap<>() ;
        // The win price is the ad's own eCPM, not the winnerPrice argument.
        statisticMetrics.put("winPrice", String.valueOf(winPrice)) ; // 竞胜价格
        // The loss price is rounded to an int, and values of 0 or below become 0; for example,
        // 12.6 is sent as "13" and -1 as "0".
        statisticMetrics.put("highestLossPrice", String.valueOf(loserPrice>0 ? (int) Math.round(loserPrice) : 0)) ;// 最高失败价格，取整
        statisticMetrics.put("adnId", "9999") ; // 广告源

        mRewardedVideoAd.sendWinNotification(statisticMetrics);
	}catch(Exception e){
		e.printStackTrace();
	}
	}
	
	@Override
	public void notifyBidDisplay(boolean isWinnerBid, double winnerPrice) {
	}

	@Override
	public void notifyBidLoss(String lossCode, double winnerPrice, Map<String, Object> serverExtras) { // serverExtras 自定义扩展参数
	try{

		if (mRewardedVideoAd == null){
			return;
		}
		
		Map<String, String> statisticMetrics = new HashMap<>() ;
        // Here the winnerPrice argument is sent as given, without rounding.
        statisticMetrics.put("winPrice", String.valueOf(winnerPrice)) ; // 竞胜价格
        statisticMetrics.put("adnId", "9999") ; // 广告源
        // The loss code is mapped to a reason through BeiZiATInitManager before sending.
        statisticMetrics.put("lossReason", BeiZiATInitManager.getInstance().getLossReason(lossCode)) ;// 失败原因
        mRewardedVideoAd.sendLossNotification(statisticMetrics) ;   
		
	}catch(Exception e){
		e.printStackTrace();
	}
	}
	
	@Override
    public ATAdConst.CURRENCY getNoticePriceCurrency() {
        // Matches the RMB-cent currency used in the bid success result, so prices passed to the
        // notify methods are in the same unit.
        return ATAdConst.CURRENCY.RMB_CENT;
    }
}
