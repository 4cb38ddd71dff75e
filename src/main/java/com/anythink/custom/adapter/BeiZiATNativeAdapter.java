/*
 * Connects the ad-mediation framework's native ad slot to an ad SDK, loading a template ad with a
 * ready-made view unless renderType is 1, in which case it loads a self-rendered ad. A plain load
 * and a client-side bidding request both parse the server extras into fields and then call
 * startLoad. startLoad checks the ids, works out the template size and posts SDK init plus the
 * matching load to the UI thread. SDK callbacks wrap each loaded ad and report it either to the
 * stored bidding listener, priced in RMB cents, or to mLoadListener. The SDK handles are kept
 * across loads, so later bid notices and destory reach the same objects, and renderType picks
 * which pair of fields each method uses.
 */
package com.anythink.custom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingNotice;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.custom.adapter.util.LogUtil;
import com.anythink.custom.adapter.util.ThreadUtils;
import com.anythink.custom.adapter.util.UIUtil;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.anythink.nativead.unitgroup.api.CustomNativeAdapter;

import adsdk.FeatureFlags;
import adsdk.TemplateNativeAdHandle;
import adsdk.TemplateNativeAdListener;
import adsdk.NativeAdHandle;
import adsdk.NativeAdHandleListener;
import adsdk.NativeAdResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Custom N网络广告加载适配器
 */
public class BeiZiATNativeAdapter extends CustomNativeAdapter implements ATBiddingNotice {

    private TemplateNativeAdHandle mNativeAd;//原生模板广告示例
    private BeiZiATNativeExpressAd mBeiZiATNativeExpressAd;
    private String appId = "";
    private String unitid = "";
    /**
     * Passed to the template handle only when that handle is first created; the self-rendered
     * handle is built with a fixed 5000 instead.
     */
    private long timeout = 5000;
    /**
     * Read from localExtra in pixels, then overwritten with the dip value after padding is
     * removed, so it holds dip by the time the template loadAd reads it.
     */
    private int width = 0;
    private int height = 0;
    private int templateType = 1;
    /**
     * Defaults to 0, so any value other than RENDER_TYPE_UNIFIED selects the template path in
     * every method below.
     */
    private int renderType;
    private static final int RENDER_TYPE_UNIFIED = 1;//自渲染类型
    //自渲染参数
    private BeiZiATNativeUnifiedAd mBeiZiATNativeUnifiedAd;
    private NativeAdHandle mNativeUnifiedAd;
    /** The bidding listener of the latest load, null for a plain load. */
    private ATBiddingListener mBiddingListener;
    /**
     * Set only by parseServerExtraData, and only ever to true.
     */
    private boolean isHideDownloadInfo;//是否隐藏广告自定义下载信息

    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        // A bad number or a non-String value in the extras is printed here and reported as a
        // load error.
        try {
            parseServerExtraData(serverExtra);
            // A null bidding listener sends every result of this load to mLoadListener.
            startLoad(context, localExtra, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", "e : " + e);
            }
        }
    }

    @Override
    public boolean startBiddingRequest(final Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, final ATBiddingListener biddingListener) {
        // Unlike the plain load, a parse exception here is not caught and goes to the caller;
        // returning true only means the request started, and the result arrives later through
        // biddingListener.
        parseServerExtraData(serverExtra);
        startLoad(context, localExtra, biddingListener);
        return true;
    }

    /**
     * Reads each key only when it is present, so an absent key keeps the field's current value,
     * including one left from an earlier call; numbers arrive as strings, e.g. "3000" sets timeout
     * to 3000, while an empty string leaves it unchanged.
     */
    private void parseServerExtraData(Map<String, Object> serverExtra) {
        if (serverExtra.containsKey("appid")) {
            appId = (String) serverExtra.get("appid");
        }
        if (serverExtra.containsKey("unitid")) {
            unitid = (String) serverExtra.get("unitid");
        }

        if (serverExtra.containsKey("timeout")) {
            String timeoutStr = (String) serverExtra.get("timeout");
            if (!TextUtils.isEmpty(timeoutStr)) {
                timeout = Integer.parseInt(timeoutStr);
            }
        }

        if (serverExtra.containsKey("templateType")) {
            String templateTypeStr = (String) serverExtra.get("templateType");
            if (!TextUtils.isEmpty(templateTypeStr)) {
                templateType = Integer.parseInt(templateTypeStr);
            }
        }

        if (serverExtra.containsKey("renderType")) {
            String renderTypeStr = (String) serverExtra.get("renderType");
            if (!TextUtils.isEmpty(renderTypeStr)) {
                renderType = Integer.parseInt(renderTypeStr);
            }
        }

        // Must run after renderType is parsed because the flag applies only to self-rendered ads,
        // e.g. renderType "1" with isHideDownloadInfo "1" sets it, while renderType "0" ignores
        // the key.
        if (renderType == RENDER_TYPE_UNIFIED && serverExtra.containsKey("isHideDownloadInfo")) {
            String isHideDownloadInfoStr = (String) serverExtra.get("isHideDownloadInfo");

            if (!TextUtils.isEmpty(isHideDownloadInfoStr) && Integer.parseInt(isHideDownloadInfoStr) == 1) {
                isHideDownloadInfo = true;
            }
        }
    }

    /**
     * Results reach the listeners later, from the SDK callbacks set up in the load methods, not
     * from this method.
     */
    private void startLoad(final Context context, Map<String, Object> localExtra, final ATBiddingListener biddingListener) {
        // A waiting biddingListener hears about this failure, otherwise mLoadListener does.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(unitid)) {
            if (biddingListener != null) {
                biddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail("appid or unitid is empty!"), null);
            } else if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", "appid or unitid is empty!");
            }
            return;
        }

        LogUtil.i("BeiZisAdapter", "loadCustomNetworkAd appId : " + appId + " , unitid : " + unitid);

        // Size matters only for template ads; the bz_ad_* keys take priority over the key_* keys,
        // and toString lets an Integer or a String value parse alike.
        if (renderType != RENDER_TYPE_UNIFIED) {
            try {
                if (localExtra.containsKey("bz_ad_width")) {
                    width = Integer.parseInt(localExtra.get("bz_ad_width").toString());
                } else if (localExtra.containsKey("key_width")) {
                    width = Integer.parseInt(localExtra.get("key_width").toString());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (localExtra.containsKey("bz_ad_height")) {
                    height = Integer.parseInt(localExtra.get("bz_ad_height").toString());
                } else if (localExtra.containsKey("key_height")) {
                    height = Integer.parseInt(localExtra.get("key_height").toString());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The padding is read as left, top, right, bottom: indexes 0 and 2 come off the width,
            // 1 and 3 off the height, e.g. width 1080 with padding {20,0,20,0} leaves 1040 px
            // before conversion to dip.
            int[] padding = new int[]{0, 0, 0, 0};
            try {
                if (localExtra.containsKey("key_beizi_padding")) {
                    padding = (int[]) localExtra.get("key_beizi_padding");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            width = UIUtil.px2dip(context, width - padding[0] - padding[2]);
            height = UIUtil.px2dip(context, height - padding[1] - padding[3]);
        }

        try {
            ThreadUtils.runOnUIThreadByThreadPool(new Runnable() {
                @Override
                public void run() {
                    // The SDK is initialised with appId before each load; the chosen load method
                    // checks renderType again on its own.
                    BeiZiATInitManager.getInstance().initSDK(context, appId);
                    if (renderType != RENDER_TYPE_UNIFIED ) {
                        loadNativeTemplateAd(context, biddingListener);
                    } else {
                        loadNativeUnifiedAd(context, biddingListener);
                    }
                }
            });


        } catch (Exception e) {
            // A failure to schedule the work is reported only to mLoadListener, even for a bidding
            // request.
            if (mLoadListener != null) {
                mLoadListener.onAdLoadError("", "e : " + e);
            }
        }

    }


    @Override
    public void destory() {
        // Destroys only the wrapper that matches renderType; the template wrapper also destroys
        // the SDK handle it was given.
        if (renderType != RENDER_TYPE_UNIFIED) {
            if (mBeiZiATNativeExpressAd != null) {
                mBeiZiATNativeExpressAd.destroy();
            }
        } else {
            if (mBeiZiATNativeUnifiedAd != null) {
                mBeiZiATNativeUnifiedAd.destroy();
            }
        }
    }

    @Override
    public String getNetworkPlacementId() {
        return unitid;
    }

    @Override
    public String getNetworkSDKVersion() {
        return FeatureFlags.getSdkVersion();
    }

    @Override
    public String getNetworkName() {
        return "BeiZi";
    }

    /**
     * 加载信息流模板广告
     *
     * @param context
     * @param biddingListener 用于竞价结果回调，如果非竞价类型，可忽略
     */
    private void loadNativeTemplateAd(Context context, final ATBiddingListener biddingListener) {

        // Guard so that only template loads run here.
        if (renderType == RENDER_TYPE_UNIFIED) {
            return;
        }

        // Created only on the first call. The timeout and templateType captured then serve every
        // later loadAd, whose results go to the latest load's bidding listener.
        if (mNativeAd == null) {
            mNativeAd = new TemplateNativeAdHandle(context, unitid, new TemplateNativeAdListener() {
                @Override
                public void onAdFailed(int code) {
                    LogUtil.i("BeiZisAdapter", "NativeAd onAdFailed() i : " + code);
                    // In a bidding load the failure goes only to the bidding listener and the
                    // method returns, so mLoadListener is not told as well.
                    if (mBiddingListener != null) {
                        mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(code + ""), null);
                        return;
                    }

                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadError("", "i : " + code);
                    }
                }

                @Override
                public void onAdLoaded(View view) {
                    LogUtil.i("BeiZisAdapter", "NativeAd onAdLoaded() biddingListener ");

                    List<CustomNativeAd> nativeAds = new ArrayList<>();
                    // Each successful load replaces the previous wrapper, so later click, show and
                    // close callbacks reach only the newest one.
                    mBeiZiATNativeExpressAd = new BeiZiATNativeExpressAd(mNativeAd, view);

                    if (mBiddingListener != null) {
                        int ecpm = mNativeAd.getEcpm();
                        LogUtil.i("BeiZisAdapter", "NativeAd ecpm : " + ecpm);

                        // A negative ecpm is bid as 0, e.g. -1 becomes 0 cents.
                        if (ecpm < 0) {
                            ecpm = 0;
                        }

                        // A random id tags the bid, and the wrapper goes along as the cached ad;
                        // returning here keeps mLoadListener silent for bidding loads.
                        mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.success(ecpm, UUID.randomUUID().toString(), BeiZiATNativeAdapter.this, ATAdConst.CURRENCY.RMB_CENT), mBeiZiATNativeExpressAd);
                        return;
                    }

                    nativeAds.add(mBeiZiATNativeExpressAd);

                    if (mLoadListener != null) {
                        // The framework takes an array, here always of one ad.
                        CustomNativeAd[] customNativeAds = nativeAds.toArray(new CustomNativeAd[nativeAds.size()]);
                        mLoadListener.onAdCacheLoaded(customNativeAds);
                    }

                }

                @Override
                public void onAdClick() {
                    LogUtil.i("BeiZisAdapter", "NativeAd onAdClick() ");
                    if (mBeiZiATNativeExpressAd != null) {
                        mBeiZiATNativeExpressAd.notifyAdClicked();
                    }
                }

                // This variant only logs; the View variant below detaches the ad and reports it as
                // closed.
                @Override
                public void onAdClosed() {
                    LogUtil.i("BeiZisAdapter", "NativeAd onAdClosed() ");

                }

                @Override
                public void onAdClosed(View view) {
                    LogUtil.i("BeiZisAdapter", "NativeAd onAdClosed() ");
                    // First removes the ad view from its parent, then reports the close to the
                    // framework as a dislike click.
                    if (mBeiZiATNativeExpressAd != null) {
                        mBeiZiATNativeExpressAd.onAdClose();
                    }

                    if (mBeiZiATNativeExpressAd != null) {
                        mBeiZiATNativeExpressAd.notifyAdDislikeClick();
                    }
                }

                @Override
                public void onAdShown() {
                    LogUtil.i("BeiZisAdapter", "NativeAd onAdShown() ");
                    if (mBeiZiATNativeExpressAd != null) {
                        mBeiZiATNativeExpressAd.notifyAdImpression();
                    }
                }

            }, timeout, templateType);
        }
        // Assigned on every call, null included, so a plain load after a bid stops callbacks from
        // reaching the old bidding listener.
        mBiddingListener = biddingListener;
        // Width and height are in dip here, after the padding was removed in startLoad.
        mNativeAd.loadAd(width, height);
    }

    /**
     * 加载信息流自渲染广告
     * @param context context
     * @param biddingListener 用于竞价结果回调，如果非竞价类型，可忽略
     */
    private void loadNativeUnifiedAd(Context context, final ATBiddingListener biddingListener) {

        if (renderType != RENDER_TYPE_UNIFIED) {
            return;
        }

        if (mNativeUnifiedAd == null) {
            // Created once with a fixed 5000 and 1, not with the parsed timeout or templateType.
            mNativeUnifiedAd = new NativeAdHandle(context, unitid, new NativeAdHandleListener() {
                @Override
                public void onAdFailed(int code) {
                    LogUtil.i("BeiZisAdapter", "NativeUnifiedAd onAdFailed() i : " + code);
                    // Same routing as the template path: a bidding load hears only through the
                    // bidding listener.
                    if (mBiddingListener != null) {
                        mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.fail(code + ""), null);
                        return;
                    }

                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadError("", "i : " + code);
                    }
                }

                @Override
                public void onAdLoaded(NativeAdResponse nativeAdResponse) {
                    LogUtil.i("BeiZisAdapter", "NativeUnifiedAd onAdLoaded() biddingListener ");
                    List<CustomNativeAd> nativeAds = new ArrayList<>();

                    mBeiZiATNativeUnifiedAd = new BeiZiATNativeUnifiedAd(mNativeUnifiedAd, nativeAdResponse);

                    if (mBiddingListener != null) {
                        int ecpm = mNativeUnifiedAd.getEcpm();
                        LogUtil.i("BeiZisAdapter", "NativeUnifiedAd ecpm : " + ecpm);
                        // Negative ecpm is clamped to 0 before bidding, as on the template path.
                        if (ecpm < 0) {
                            ecpm = 0;
                        }
                        mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.success(ecpm, UUID.randomUUID().toString(), BeiZiATNativeAdapter.this, ATAdConst.CURRENCY.RMB_CENT), mBeiZiATNativeUnifiedAd);
                        return;
                    }

                    nativeAds.add(mBeiZiATNativeUnifiedAd);

                    if (mLoadListener != null) {
                        CustomNativeAd[] customNativeAds = nativeAds.toArray(new CustomNativeAd[nativeAds.size()]);
                        mLoadListener.onAdCacheLoaded(customNativeAds);
                    }

                }

                @Override
                public void onAdClick() {
                    LogUtil.i("BeiZisAdapter", "NativeUnifiedAd onAdClick() ");
                    if (mBeiZiATNativeUnifiedAd != null) {
                        mBeiZiATNativeUnifiedAd.notifyAdClicked();
                    }
                }

                @Override
                public void onAdShown() {
                    LogUtil.i("BeiZisAdapter", "NativeUnifiedAd onAdShown() ");
                    if (mBeiZiATNativeUnifiedAd != null) {
                        mBeiZiATNativeUnifiedAd.notifyAdImpression();
                    }
                }
            }, 5000, 1);
        }
        // Enabled again before every load on the reused handle.
        mNativeUnifiedAd.setEnabled(true);
        // Only switches hiding on; when the flag is false no call is made, so the handle keeps
        // whatever setting it already had.
        if (isHideDownloadInfo) {
            mNativeUnifiedAd.setHideDownloadInfo(true);
        }
        // Set just before loadAd so that the callbacks of this load report to this call's
        // listener.
        mBiddingListener = biddingListener;
        mNativeUnifiedAd.loadAd();

    }


    /**
     * 在竞价类型下，需要将竞价结果返回给adx平台。因此需要在此方法进行通知，开发者无需关注。
     */

    @Override
    public ATAdConst.CURRENCY getNoticePriceCurrency() {
        // Tells the framework that bid prices in the notices below are in RMB cents, the same unit
        // used in the bid results.
        return ATAdConst.CURRENCY.RMB_CENT;
    }

    @Override
    public void notifyBidLoss(String lossCode, double winnerPrice, Map<String, Object> serverExtras) {
        try {
            Map<String, String> map = new HashMap<>();
            // The winner price is sent as its plain double text, e.g. 150.0 becomes "150.0",
            // unlike notifyBidWin, which rounds.
            map.put("winPrice", String.valueOf(winnerPrice));
            map.put("adnId", "9999");
            // The loss reason is looked up by the loss code.
            map.put("lossReason", BeiZiATInitManager.getInstance().getLossReason(lossCode));

            // Goes to the handle that matches renderType; if no load has created that handle,
            // nothing is sent.
            if (renderType != RENDER_TYPE_UNIFIED) {
                if (mNativeAd != null) {
                    mNativeAd.sendLossNotification(map);
                }
            }  else {
                if (mNativeUnifiedAd != null) {
                    mNativeUnifiedAd.sendLossNotification(map);
                }
            }
        } catch (Exception e) {
            // Errors while notifying are printed and not passed on to the framework.
            e.printStackTrace();
        }
    }

    @Override
    public void notifyBidWin(double winnerPrice, double loserPrice, Map<String, Object> serverExtras) {
        try {

            // The reported win price is this handle's own ecpm, not winnerPrice, and stays 0 when
            // no handle exists.
            int winPrice = 0;
            if (renderType != RENDER_TYPE_UNIFIED) {
                if (mNativeAd != null) {
                    winPrice = mNativeAd.getEcpm();
                }
            } else {
                if (mNativeUnifiedAd != null) {
                    winPrice = mNativeUnifiedAd.getEcpm();
                }
            }

            Map<String, String> winmap = new HashMap<>();
            winmap.put("winPrice", String.valueOf(winPrice));
            // The loser price is rounded to a whole number and anything not above 0 becomes 0,
            // e.g. 123.6 gives "124" and -1 gives "0".
            winmap.put("highestLossPrice", String.valueOf(loserPrice > 0 ? (int) Math.round(loserPrice) : 0));
            winmap.put("adnId", "9999");

            if (renderType != RENDER_TYPE_UNIFIED) {
                if (mNativeAd != null) {
                    mNativeAd.sendWinNotification(winmap);
                }
            }  else {
                if (mNativeUnifiedAd != null) {
                    mNativeUnifiedAd.sendWinNotification(winmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No display notice is sent to the SDK.
     */
    @Override
    public void notifyBidDisplay(boolean isWinnerBid, double winnerPrice) {

    }
}
