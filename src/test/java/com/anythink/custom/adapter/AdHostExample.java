/*
 * The test method run turns -D properties into an AdFill entry and the two extra maps, then hands
 * results on through fields: loaded or bidCache picks the ad to render, and bidWon decides whether
 * a notice follows. Rendering drives impression, clicks and dislike by hand, showing advances the
 * clock by the play length, and each notice is checked by reading AdHandle.forUnit for the same
 * unit id. Every print line carries the [host] prefix, so the output reads as one host log.
 */
package com.anythink.custom.adapter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.core.api.ATAdAppInfo;
import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingNotice;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.BaseAd;
import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;

import adsdk.AdFill;
import adsdk.AdHandle;
import adsdk.RewardedVideoAd;
import app.config.AdAppDownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the mediation SDK for one ad per run, with the ad SDK stand-in's fill table as the ad server:
 * loads (or bids), renders or shows, sends a win or a loss notice when bidding, and prints all that
 * reaches the host. Input as -D properties, see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AdHostExample implements ATBaseAdAdapter.LoadListener, ATBiddingListener, CustomNativeAd.EventListener,
        CustomRewardVideoAdapter.ImpressionListener {

    /**
     * Set by a plain load; run renders its first ad.
     */
    private BaseAd[] loaded;
    /**
     * The ad from a successful bid; run renders this instead of loaded when bidding.
     */
    private BaseAd bidCache;
    /**
     * Gates sendNotice, so a failed bid sends no notice.
     */
    private boolean bidWon;

    /**
     * Every input has a default, so the example runs with no properties set.
     */
    private static String prop(String key, String fallback) {
        return System.getProperty(key, fallback);
    }

    private static void print(String line) {
        System.out.println("[host] " + line);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void onAdCacheLoaded(BaseAd... ads) { loaded = ads; print("onAdCacheLoaded: " + ads.length + " ad(s)"); }
    public void onAdLoadError(String code, String msg) { print("onAdLoadError: code=\"" + code + "\" msg=\"" + msg + "\""); }
    public void onAdClicked() { print("event: clicked"); }
    public void onAdImpressed() { print("event: impression"); }
    public void onAdDislikeButtonClick() { print("event: dislike (closed)"); }
    public void onRewardedVideoAdPlayStart() { print("event: play start"); }
    public void onRewardedVideoAdPlayEnd() { print("event: play end"); }
    public void onRewardedVideoAdPlayClicked() { print("event: play clicked"); }
    public void onRewardedVideoAdClosed() { print("event: closed"); }
    public void onReward() { print("event: reward"); }

    public void onC2SBiddingResultWithCache(ATBiddingResult result, BaseAd cache) {
        bidCache = cache;
        bidWon = result.isSuccess;
        // On failure the SDK's code is printed; on success the cache's class shows whether a
        // template or self-render ad came back.
        print(result.isSuccess ? "bid: price=" + result.price + " " + result.currency + " cache=" + (cache == null ? null : cache.getClass().getSimpleName())
                : "bid failed: " + result.errorMsg);
    }

    @Test
    public void run() {
        // template, selfrender or reward; any other value takes the native path with renderType 0.
        String format = prop("format", "template");
        // Only "true", in any letter case, turns bidding on.
        boolean bidding = Boolean.parseBoolean(prop("bidding", "false"));
        String unitid = prop("unitid", "demo-unit");
        String appName = prop("appName", null);
        // Download info is built only when appName is set; appSize must then parse as a long.
        AdAppDownloadInfo downloadInfo = appName == null ? null : new AdAppDownloadInfo(Long.parseLong(prop("appSize", "2048")),
                appName, prop("appPackage", "com.example.app"), prop("functionUrl", "https://example.com/function"),
                prop("publisher", "Example Studio"), prop("appVersion", "1.0"), prop("privacyUrl", "https://example.com/privacy"),
                prop("permissionUrl", "https://example.com/permission"), prop("downloadCount", "1000"));
        // The fill is stored under the unit id before loading, so loading this unit finds it; ecpm
        // must parse as an integer.
        AdFill.put(unitid, new AdFill(Integer.parseInt(prop("ecpm", "100")), prop("title", "Demo title"),
                prop("description", "Demo description"), prop("icon", "https://example.com/icon.png"),
                prop("image", "https://example.com/image.png"), prop("action", "Open"), downloadInfo));

        Map<String, Object> serverExtra = new HashMap<>();
        serverExtra.put("appid", prop("appid", "demo-app"));
        serverExtra.put("unitid", unitid);
        serverExtra.put("timeout", prop("timeout", "5000"));
        // -DrenderType overrides the value derived from format.
        serverExtra.put("renderType", prop("renderType", format.equals("selfrender") ? "1" : "0"));
        serverExtra.put("isHideDownloadInfo", prop("hideDownloadInfo", "0"));
        Map<String, Object> localExtra = new HashMap<>();
        localExtra.put("bz_ad_width", prop("width", "1080"));
        localExtra.put("bz_ad_height", prop("height", "600"));
        // Comma-separated integers, such as 40,0,40,20, become the int array the adapter reads as
        // padding.
        localExtra.put("key_beizi_padding", Arrays.stream(prop("padding", "0,0,0,0").split(",")).mapToInt(Integer::parseInt).toArray());
        localExtra.put("user_id", prop("userId", "user-1"));
        localExtra.put("user_custom_data", prop("userData", "demo-data"));

        ATBaseAdAdapter adapter = format.equals("reward") ? new BeiZiATRewardVideoAdapter() : new BeiZiATNativeAdapter();
        print("load " + format + (bidding ? " (bidding)" : "") + " appid=" + serverExtra.get("appid") + " unitid=" + unitid
                + " on " + adapter.getNetworkName() + " SDK " + adapter.getNetworkSDKVersion());
        adapter.internalLoad(RuntimeEnvironment.getApplication(), serverExtra, localExtra, this, bidding ? this : null);
        // Drains posted work so the callbacks have run before the fields are read.
        idle();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (adapter instanceof BeiZiATRewardVideoAdapter) {
            showReward((BeiZiATRewardVideoAdapter) adapter, activity, unitid);
        } else {
            // A failed load leaves the chosen ad null, and nothing is rendered.
            BaseAd ad = bidding ? bidCache : loaded == null ? null : loaded[0];
            if (ad != null) {
                renderNative((CustomNativeAd) ad, activity);
            }
        }
        // Rewarded bids get a notice too; the cast relies on both adapters implementing
        // ATBiddingNotice.
        if (bidding && bidWon) {
            sendNotice((ATBiddingNotice) adapter, unitid);
        }
    }

    private void renderNative(CustomNativeAd ad, Activity activity) {
        // Set before any view exists, so the impression and clicks below reach this host.
        ad.setNativeEventListener(this);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        if (ad.isNativeExpress()) {
            View view = ad.getAdMediaView();
            print("express view: " + view.getLayoutParams().width + "x" + view.getLayoutParams().height + " px");
            root.addView(view);
            // Idling after attaching lets the impression fire before the clicks.
            idle();
            view.performClick();
            ((ViewGroup) view).getChildAt(1).performClick();
            // Child 1 is the dislike control, whose click detaches the view, so this prints false.
            print("view still in the host: " + (view.getParent() != null));
        } else {
            print("title=" + ad.getTitle() + " description=" + ad.getDescriptionText() + " icon=" + ad.getIconImageUrl()
                    + " image=" + ad.getMainImageUrl() + " action=" + ad.getCallToActionText() + " from=" + ad.getAdFrom()
                    + " logo=" + ad.getAdLogo().getWidth() + "x" + ad.getAdLogo().getHeight());
            ATAdAppInfo app = ad.getAdAppInfo();
            if (app != null) {
                print("app: " + app.getAppName() + " " + app.getAppVersion() + " " + app.getAppPackageName() + " size=" + app.getAppSize()
                        + " publisher=" + app.getPublisher() + " downloads=" + app.getDownloadCount() + " privacy=" + app.getAppPrivacyUrl()
                        + " permissions=" + app.getAppPermissonUrl() + " function=" + app.getFunctionUrl());
            }
            TextView title = new TextView(activity);
            title.setText(ad.getTitle());
            Button button = new Button(activity);
            button.setText(ad.getCallToActionText());
            root.addView(title);
            root.addView(button);
            ATNativePrepareInfo info = new ATNativePrepareInfo();
            // Both views are listed as click views; only the button is clicked below.
            info.setClickViewList(Arrays.asList(title, button));
            // prepare moves title and button into an SDK container that becomes the root's child
            // 0.
            ad.prepare(root, info);
            idle();
            ViewGroup container = (ViewGroup) root.getChildAt(0);
            // Checks by parent that the host's own views were moved into the container.
            print("host views now in the SDK container: " + (title.getParent() == container && button.getParent() == container)
                    + ", container children: " + container.getChildCount());
            button.performClick();
        }
        // Both render paths end with destroy, after which isValid reads false.
        ad.destroy();
        print("destroyed, isValid=" + ad.isValid());
    }

    private void showReward(BeiZiATRewardVideoAdapter adapter, Activity activity, String unitid) {
        print("isAdReady=" + adapter.isAdReady());
        // A missing fill or failed load leaves the adapter unready, and nothing is shown.
        if (!adapter.isAdReady()) {
            return;
        }
        RewardedVideoAd sdkAd = (RewardedVideoAd) AdHandle.forUnit(unitid);
        // These are user_id and user_custom_data from localExtra, as the SDK side received them.
        print("SDK got userId=" + sdkAd.getUserId() + " customData=" + sdkAd.getUserCustomData());
        ViewGroup content = activity.findViewById(android.R.id.content);
        adapter.internalShow(activity, this);
        idle();
        // The show puts its view last in the content frame; clicking it gives the play-clicked
        // event.
        content.getChildAt(content.getChildCount() - 1).performClick();
        // Advancing by the play length finishes playback, which brings play end, reward and close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardedVideoAd.PLAY_MILLIS));
        print("isAdReady after show=" + adapter.isAdReady());
    }

    private void sendNotice(ATBiddingNotice notice, String unitid) {
        AdHandle sdkAd = AdHandle.forUnit(unitid);
        // Any -Dnotice other than win sends a loss.
        if (prop("notice", "win").equals("win")) {
            // winnerPrice and secondPrice must parse as doubles; as the tests show, the SDK gets
            // this ad's eCPM as winPrice, not winnerPrice.
            notice.notifyBidWin(Double.parseDouble(prop("winnerPrice", "120")), Double.parseDouble(prop("secondPrice", "50.6")), new HashMap<>());
            print("SDK got win notice: " + sdkAd.getWinNotification());
        } else {
            // The loss code is sent mapped, so 3 arrives as reason 2.
            notice.notifyBidLoss(prop("lossCode", "1"), Double.parseDouble(prop("winnerPrice", "120")), new HashMap<>());
            print("SDK got loss notice: " + sdkAd.getLossNotification());
        }
    }
}
