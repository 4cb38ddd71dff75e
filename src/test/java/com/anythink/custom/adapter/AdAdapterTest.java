/*
 * Tests the native and rewarded-video adapters under Robolectric by seeding AdFill with an eCPM
 * and creative per unit id, loading through internalLoad with one shared Host as every listener,
 * then draining the main looper before asserting. Host's ordered event strings prove which
 * callbacks fire and in what order, while AdHandle.forUnit exposes what the SDK side received: win
 * and loss notices and rewarded user data. Bidding runs pass Host as bidding listener too, so a
 * successful load shows up as "bid" instead of "loaded".
 */
package com.anythink.custom.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBaseAdAdapter;
import com.anythink.core.api.ATBiddingListener;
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
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Drives both adapters as the mediation SDK does, against the ad SDK stand-in's fill table. */
@RunWith(RobolectricTestRunner.class)
public class AdAdapterTest {

    /** What reaches the host: load results, bids and ad events, in order. */
    private static class Host implements ATBaseAdAdapter.LoadListener, ATBiddingListener, CustomNativeAd.EventListener,
            CustomRewardVideoAdapter.ImpressionListener {
        /**
         * Each callback appends one fixed string; error entries embed code and message, so an
         * empty code shows as a double space.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Set only by onAdCacheLoaded, so a bidding load leaves it untouched.
         */
        BaseAd[] ads;
        ATBiddingResult bid;
        /**
         * Null when a bid fails, as the no-fill case checks.
         */
        BaseAd bidCache;

        public void onAdCacheLoaded(BaseAd... loaded) { ads = loaded; events.add("loaded"); }
        public void onAdLoadError(String code, String msg) { events.add("error " + code + " " + msg); }
        public void onC2SBiddingResultWithCache(ATBiddingResult result, BaseAd cache) { bid = result; bidCache = cache; events.add("bid"); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdImpressed() { events.add("impression"); }
        public void onAdDislikeButtonClick() { events.add("dislike"); }
        public void onRewardedVideoAdPlayStart() { events.add("play start"); }
        public void onRewardedVideoAdPlayEnd() { events.add("play end"); }
        public void onRewardedVideoAdPlayClicked() { events.add("play clicked"); }
        public void onRewardedVideoAdClosed() { events.add("closed"); }
        public void onReward() { events.add("reward"); }
    }

    private final Host host = new Host();

    /**
     * Builds a map from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> extra(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Registers a fill under the unit id so a later load of that id succeeds; units never filled,
     * such as no-fill, make the load fail.
     */
    private static void fill(String unitId, int ecpm, AdAppDownloadInfo downloadInfo) {
        AdFill.put(unitId, new AdFill(ecpm, "Title " + unitId, "Description", "https://cdn.test/icon.png",
                "https://cdn.test/image.png", "Install", downloadInfo));
    }

    private void load(ATBaseAdAdapter adapter, Map<String, Object> serverExtra, Map<String, Object> localExtra, boolean bidding) {
        // A null bidding listener makes this a plain load; passing host makes it a bid.
        adapter.internalLoad(RuntimeEnvironment.getApplication(), serverExtra, localExtra, host, bidding ? host : null);
        // Draining the main looper here lets posted callbacks land before the caller asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity activity() {
        // setup takes the activity through create, start and resume, so views can attach to a live
        // window.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void templateAdIsLoadedAtTheHostSizeLessPaddingInDp() {
        fill("tpl-size", 50, null);
        // bz_ad_width 1080 is used over key_width 500: less 80 px of horizontal padding it gives
        // the 1000 px checked below; key_height comes as a string.
        load(new BeiZiATNativeAdapter(), extra("appid", "app", "unitid", "tpl-size", "timeout", "3000", "templateType", "2"),
                extra("bz_ad_width", 1080, "key_width", 500, "key_height", "600", "key_beizi_padding", new int[]{40, 0, 40, 20}), false);

        assertEquals(Arrays.asList("loaded"), host.events);
        CustomNativeAd ad = (CustomNativeAd) host.ads[0];
        // No renderType in serverExtra gives a template ad.
        assertTrue(ad.isNativeExpress());
        View view = ad.getAdMediaView();
        // (1080 - 80) px and (600 - 20) px at density 2 are 500 dp and 290 dp, drawn back at 1000 x 580 px.
        assertEquals(1000, view.getLayoutParams().width);
        assertEquals(580, view.getLayoutParams().height);
    }

    @Test
    public void selfRenderAdGivesItsCreativeAndMovesTheHostViewsIntoTheSdkContainer() {
        // Download info is filled, so the app info getters below have data even though its line is
        // hidden in the view.
        fill("unified", 50, new AdAppDownloadInfo(1024, "Game", "com.test.game", "https://f", "Studio", "2.1",
                "https://privacy", "https://permission", "10k"));
        // renderType 1 picks self-render; isHideDownloadInfo 1 keeps the download line out of the
        // container.
        load(new BeiZiATNativeAdapter(), extra("appid", "app", "unitid", "unified", "renderType", "1", "isHideDownloadInfo", "1"),
                extra(), false);

        CustomNativeAd ad = (CustomNativeAd) host.ads[0];
        ad.setNativeEventListener(host);
        assertFalse(ad.isNativeExpress());
        assertEquals("Title unified", ad.getTitle());
        assertEquals("Description", ad.getDescriptionText());
        assertEquals("https://cdn.test/icon.png", ad.getIconImageUrl());
        assertEquals("https://cdn.test/image.png", ad.getMainImageUrl());
        assertEquals("Install", ad.getCallToActionText());
        assertEquals("BeiZi", ad.getAdFrom());
        assertEquals(42, ad.getAdLogo().getWidth());
        assertEquals("Game", ad.getAdAppInfo().getAppName());
        assertEquals("com.test.game", ad.getAdAppInfo().getAppPackageName());
        assertEquals(1024, ad.getAdAppInfo().getAppSize());

        Activity activity = activity();
        FrameLayout root = new FrameLayout(activity);
        TextView title = new TextView(activity);
        Button button = new Button(activity);
        root.addView(title);
        root.addView(button);
        activity.setContentView(root);
        ATNativePrepareInfo info = new ATNativePrepareInfo();
        info.setClickViewList(Arrays.asList(button));
        // prepare wraps the root's children, in order, in one SDK container that becomes the
        // root's only child.
        ad.prepare(root, info);
        idle();

        assertEquals(1, root.getChildCount());
        ViewGroup container = (ViewGroup) root.getChildAt(0);
        // The download info line is hidden, so the container holds just the host's two views.
        assertEquals(2, container.getChildCount());
        assertSame(title, container.getChildAt(0));
        assertSame(button, container.getChildAt(1));
        button.performClick();
        // The impression comes from prepare plus idling, before any click; the button, listed as a
        // click view, reports the click.
        assertEquals(Arrays.asList("loaded", "impression", "clicked"), host.events);
    }

    @Test
    public void nativeBidReportsAClampedEcpmInCentsWithTheAdAsCacheOrTheSdkCode() {
        // A negative eCPM shows that the reported price is clamped at zero.
        fill("bid-negative", -5, null);
        BeiZiATNativeAdapter adapter = new BeiZiATNativeAdapter();
        load(adapter, extra("appid", "app", "unitid", "bid-negative"), extra(), true);

        assertEquals(Arrays.asList("bid"), host.events);
        assertTrue(host.bid.isSuccess);
        assertEquals(0, host.bid.price, 0);
        assertEquals(ATAdConst.CURRENCY.RMB_CENT, host.bid.currency);
        // The adapter itself is the bidding notice, so later win and loss notices go through it.
        assertSame(adapter, host.bid.biddingNotice);
        // Without renderType the cached ad is the template type.
        assertTrue(host.bidCache instanceof BeiZiATNativeExpressAd);

        // A plain load on the same adapter reports to its own load listener, not to the earlier bidder.
        Host plain = new Host();
        // Same adapter, a new load listener and no bidding listener: only plain receives loaded.
        adapter.internalLoad(RuntimeEnvironment.getApplication(), extra("appid", "app", "unitid", "bid-negative"), extra(), plain, null);
        idle();
        assertEquals(Arrays.asList("loaded"), plain.events);
        assertEquals(Arrays.asList("bid"), host.events);

        load(new BeiZiATNativeAdapter(), extra("appid", "app", "unitid", "no-fill", "renderType", "1"), extra(), true);
        assertFalse(host.bid.isSuccess);
        // The failed bid carries the SDK's error code 2 as its message.
        assertEquals("2", host.bid.errorMsg);
        assertNull(host.bidCache);
    }

    @Test
    public void nativeWinAndLossNoticesReachTheSdk() {
        // eCPM 120 is what the win notice later reports as winPrice.
        fill("bid-notice", 120, null);
        BeiZiATNativeAdapter adapter = new BeiZiATNativeAdapter();
        load(adapter, extra("appid", "app", "unitid", "bid-notice"), extra(), true);
        AdHandle handle = AdHandle.forUnit("bid-notice");

        adapter.notifyBidWin(130, 12.6, extra());
        // The winner's 130 is not sent: winPrice is this ad's own 120, and the second price 12.6
        // rounds to 13.
        assertEquals(Map.of("winPrice", "120", "highestLossPrice", "13", "adnId", "9999"), handle.getWinNotification());
        // A negative second price is reported as 0.
        adapter.notifyBidWin(130, -3, extra());
        assertEquals("0", handle.getWinNotification().get("highestLossPrice"));

        adapter.notifyBidLoss("3", 150.5, extra());
        // A loss passes the winner's 150.5 as given and loss code 3 as reason 2.
        assertEquals(Map.of("winPrice", "150.5", "adnId", "9999", "lossReason", "2"), handle.getLossNotification());
    }

    @Test
    public void lossCodesMapToTheSdkReasons() {
        BeiZiATInitManager manager = BeiZiATInitManager.getInstance();
        assertEquals("1", manager.getLossReason("1"));
        assertEquals("1", manager.getLossReason("2"));
        assertEquals("2", manager.getLossReason("3"));
        assertEquals("10001", manager.getLossReason("4"));
        // A null code falls to the default reason.
        assertEquals("10001", manager.getLossReason(null));
    }

    @Test
    public void templateAdReportsImpressionClickAndCloseThenIsInvalidOnceDestroyed() {
        fill("tpl-events", 50, null);
        load(new BeiZiATNativeAdapter(), extra("appid", "app", "unitid", "tpl-events"), extra("key_width", 600, "key_height", 300), false);
        CustomNativeAd ad = (CustomNativeAd) host.ads[0];
        ad.setNativeEventListener(host);
        View view = ad.getAdMediaView();
        Activity activity = activity();
        FrameLayout root = new FrameLayout(activity);
        root.addView(view);
        activity.setContentView(root);
        // Idling after the view joins a resumed activity's content lets the impression fire.
        idle();

        view.performClick();
        ((ViewGroup) view).getChildAt(1).performClick();
        // Child 1 of the template view is its dislike control; clicking it reports dislike and
        // detaches the view, as the next line checks.
        assertEquals(Arrays.asList("loaded", "impression", "clicked", "dislike"), host.events);
        assertNull(view.getParent());

        assertTrue(ad.isValid());
        ad.destroy();
        // Only destroy turns isValid false here; showing and clicking leave it true.
        assertFalse(ad.isValid());
    }

    @Test
    public void rewardedVideoLoadsAndIsReadyOrReportsTheSdkCode() {
        fill("reward-load", 70, null);
        BeiZiATRewardVideoAdapter adapter = new BeiZiATRewardVideoAdapter();
        // Not ready before any load.
        assertFalse(adapter.isAdReady());
        load(adapter, extra("appid", "app", "unitid", "reward-load", "timeout", "3000"), extra(), false);
        // A rewarded load succeeds with an empty ad array, so readiness is read from the adapter
        // instead.
        assertEquals(0, host.ads.length);
        assertTrue(adapter.isAdReady());

        load(new BeiZiATRewardVideoAdapter(), extra("appid", "app", "unitid", "no-fill"), extra(), false);
        // The first entry is left from the earlier load; the unfilled unit reports code 2 with an
        // empty message.
        assertEquals(Arrays.asList("loaded", "error 2 "), host.events);
    }

    @Test
    public void rewardedVideoBidsAndSendsItsNotices() {
        fill("reward-bid", 88, null);
        BeiZiATRewardVideoAdapter adapter = new BeiZiATRewardVideoAdapter();
        load(adapter, extra("appid", "app", "unitid", "reward-bid"), extra(), true);
        assertEquals(Arrays.asList("bid"), host.events);
        assertEquals(88, host.bid.price, 0);
        assertEquals(ATAdConst.CURRENCY.RMB_CENT, host.bid.currency);
        // Unlike native bids, a rewarded bid carries no cached ad.
        assertNull(host.bidCache);

        AdHandle handle = AdHandle.forUnit("reward-bid");
        adapter.notifyBidWin(100, 0, extra());
        // Here winPrice is the eCPM written as a double, 88.0, and a zero second price stays 0.
        assertEquals(Map.of("winPrice", "88.0", "highestLossPrice", "0", "adnId", "9999"), handle.getWinNotification());
        adapter.notifyBidLoss("1", 99.5, extra());
        // Loss code 1 maps to reason 1, and the winner's 99.5 is passed on.
        assertEquals(Map.of("winPrice", "99.5", "adnId", "9999", "lossReason", "1"), handle.getLossNotification());

        // A second bid on the same adapter goes to the second bidder only.
        Host second = new Host();
        // second is both load and bidding listener, so this load is a bid.
        adapter.internalLoad(RuntimeEnvironment.getApplication(), extra("appid", "app", "unitid", "reward-bid"), extra(), second, second);
        idle();
        assertEquals(Arrays.asList("bid"), second.events);
        // host still holds only its first bid.
        assertEquals(Arrays.asList("bid"), host.events);
    }

    @Test
    public void rewardedVideoShowPlaysClicksRewardsAndClosesWithTheUserData() {
        fill("reward-show", 70, null);
        BeiZiATRewardVideoAdapter adapter = new BeiZiATRewardVideoAdapter();
        // user_id and user_custom_data from localExtra reach the SDK's ad handle, as the next
        // checks show.
        load(adapter, extra("appid", "app", "unitid", "reward-show"), extra("user_id", "user-7", "user_custom_data", "level=3"), false);
        RewardedVideoAd handle = (RewardedVideoAd) AdHandle.forUnit("reward-show");
        assertEquals("user-7", handle.getUserId());
        assertEquals("level=3", handle.getUserCustomData());

        Activity activity = activity();
        ViewGroup content = activity.findViewById(android.R.id.content);
        adapter.internalShow(activity, host);
        idle();
        // The show adds its view last in the content frame; clicking it reports play clicked.
        content.getChildAt(content.getChildCount() - 1).performClick();
        // Advancing the clock by PLAY_MILLIS plays the ad out, bringing play end, reward and
        // close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardedVideoAd.PLAY_MILLIS));

        assertEquals(Arrays.asList("loaded", "play start", "play clicked", "play end", "reward", "closed"), host.events);
        // A shown ad is used up, so the adapter is no longer ready.
        assertFalse(adapter.isAdReady());
    }

    @Test
    public void emptyOrMissingIdsAreALoadError() {
        // An empty unitid fails the same way as a missing appid.
        load(new BeiZiATNativeAdapter(), extra("appid", "app", "unitid", ""), extra(), false);
        load(new BeiZiATRewardVideoAdapter(), extra("unitid", "reward-load"), extra(), false);
        // Both adapters report an empty code with the same message, hence the two spaces after
        // error.
        assertEquals(Arrays.asList("error  appid or unitid is empty!", "error  appid or unitid is empty!"), host.events);
    }
}
