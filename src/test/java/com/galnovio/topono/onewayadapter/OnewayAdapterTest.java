/*
 * Robolectric tests that drive the Oneway rewarded and interstitial adapters the way TopOn would.
 * Each test loads through `internalLoad` and shows through `internalShow`, checking the exact
 * order of listener calls. The listeners are dynamic proxies that write each call into the shared
 * `heard` list, so an assertion compares the whole sequence. The tests cover init failing without
 * network or `publish_id`, loads with no placement, a show before the load answers, destroying
 * during a load, and the two feed delegate modes. `setUp` clears the init flag and returns to
 * delegate mode 1, so each test starts uninitialised.
 */
package com.galnovio.topono.onewayadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.interstitial.unitgroup.api.CustomInterstitialEventListener;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardedVideoEventListener;
import com.milefen.gaming.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.oneway.export.AdListener.feed.OWFeedAdListener;
import mobi.oneway.export.core.AdConfig;
import mobi.oneway.export.loader.FeedAdWrapper;

@RunWith(RobolectricTestRunner.class)
public class OnewayAdapterTest {
    /**
     * Server extras as TopOn passes them: `publish_id` is needed for init, and `reward_id` or
     * `inter_id` names the placement.
     */
    private static final Map<String, Object> REWARD = Map.of("publish_id", "pub_demo", "reward_id", "rw_demo");
    private static final Map<String, Object> INTER = Map.of("publish_id", "pub_demo", "inter_id", "in_demo");
    /**
     * Filled in call order by every recorder proxy in a test, so a single `assertEquals` checks
     * the order of events across listeners.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // The init flag is static; without clearing it, a test that initialised the SDK would let
        // later tests skip the init path.
        OnewayInitManager.isInited = false;
        AdConfig.getInstance().setDelegateMode(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A listener that notes each call as name[:first argument]. */
    private <T> T recorder(Class<T> type) {
        // Every interface method records its name plus its first argument, if any, and returns
        // null. For example `onAdLoadError(-1, …)` is recorded as "onAdLoadError:-1".
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    heard.add(method.getName() + (args == null ? "" : ":" + args[0]));
                    return null;
                }));
    }

    @Test
    public void rewardedAndInterstitialAsTopOnDrivesThem() {
        Rewardad reward = new Rewardad();
        reward.internalLoad(activity, REWARD, Map.of(), recorder(ATCustomLoadListener.class));
        // The load completes asynchronously, so the test polls until the adapter reports ready.
        SdkTestSupport.waitFor(reward::isAdReady);
        reward.internalShow(activity, recorder(CustomRewardedVideoEventListener.class));
        SdkTestSupport.waitFor(() -> heard.contains("onRewardedVideoAdClosed"));
        assertEquals(List.of("onAdCacheLoaded", "onRewardedVideoAdPlayStart", "onRewardedVideoAdPlayEnd", "onReward",
                "onRewardedVideoAdClosed"), heard);
        // A shown ad is used up, so the adapter is not ready again until a new load.
        assertFalse(reward.isAdReady());

        heard.clear();
        Interstitialad inter = new Interstitialad();
        inter.internalLoad(activity, INTER, Map.of(), recorder(ATCustomLoadListener.class));
        SdkTestSupport.waitFor(inter::isAdReady);
        inter.internalShow(activity, recorder(CustomInterstitialEventListener.class));
        SdkTestSupport.waitFor(() -> heard.contains("onInterstitialAdClose"));
        assertEquals(List.of("onAdCacheLoaded", "onInterstitialAdShow", "onInterstitialAdVideoEnd",
                "onInterstitialAdClose"), heard);

        // destroyed while loading: the load is not reported and the ad is never ready
        heard.clear();
        reward.internalLoad(activity, REWARD, Map.of(), recorder(ATCustomLoadListener.class));
        // Destroying right after `internalLoad` must suppress the pending load result for both ad
        // types.
        reward.destory();
        inter.internalLoad(activity, INTER, Map.of(), recorder(ATCustomLoadListener.class));
        inter.destory();
        // Runs every task posted to the main looper, so any late load callback would already have
        // reached `heard` before the empty-list check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), heard);
        assertFalse(reward.isAdReady() || inter.isAdReady());
    }

    @Test
    public void initNeedsTheNetworkAndTheServerExtras() {
        ShadowConnectivityManager network = shadowOf(activity.getSystemService(ConnectivityManager.class));
        NetworkInfo online = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, init is refused and the rewarded load fails with code -1.
        network.setActiveNetworkInfo(null);
        new Rewardad().internalLoad(activity, REWARD, Map.of(), recorder(ATCustomLoadListener.class));
        assertFalse(OnewayInitManager.sdkIsInited());

        network.setActiveNetworkInfo(online);
        // Back online, but the extras lack `publish_id`, so init fails again and the second load
        // also reports -1.
        new Interstitialad().internalLoad(activity, Map.of("inter_id", "in_demo"), Map.of(),
                recorder(ATCustomLoadListener.class));
        assertFalse(OnewayInitManager.sdkIsInited());
        assertEquals(List.of("onAdLoadError:-1", "onAdLoadError:-1"), heard);

        // With `publish_id` present and online, calling `initSDK` directly marks the SDK
        // initialised.
        OnewayInitManager.getInstance().initSDK(activity, Map.of("publish_id", "pub_demo"), true);
        assertTrue(OnewayInitManager.sdkIsInited());
    }

    @Test
    public void emptyPlacementAndShowBeforeReady() {
        // no reward_id / inter_id: AdWrapper has no platform and reports LOAD_ERROR (ordinal 1)
        new Rewardad().internalLoad(activity, Map.of("publish_id", "pub_demo", "inter_id", "in_demo"), Map.of(),
                recorder(ATCustomLoadListener.class));
        new Interstitialad().internalLoad(activity, REWARD, Map.of(), recorder(ATCustomLoadListener.class));
        assertEquals(List.of("onAdLoadError:1", "onAdLoadError:1"), heard);

        // shown before the load answered: VIDEO_PLAYER_ERROR (ordinal 2) to the impression listener
        heard.clear();
        Rewardad reward = new Rewardad();
        reward.internalLoad(activity, REWARD, Map.of(), recorder(ATCustomLoadListener.class));
        // Both shows come before either load answers, so both fail with code 2 first; the loads
        // still finish later, giving two `onAdCacheLoaded` calls.
        reward.internalShow(activity, recorder(CustomRewardedVideoEventListener.class));
        Interstitialad inter = new Interstitialad();
        inter.internalLoad(activity, INTER, Map.of(), recorder(ATCustomLoadListener.class));
        inter.internalShow(activity, recorder(CustomInterstitialEventListener.class));
        SdkTestSupport.waitFor(inter::isAdReady);
        assertEquals(List.of("onRewardedVideoAdPlayFailed:2", "onInterstitialAdVideoError:2", "onAdCacheLoaded",
                "onAdCacheLoaded"), heard);
    }

    @Test
    public void feedAdWrapperAndTheDelegateModes() {
        // Init through the two-argument `initSDK`, after which a feed load with an empty placement
        // fails with INITIALIZE_FAILED.
        OnewayInitManager.getInstance().initSDK(activity, REWARD);
        new FeedAdWrapper(activity, "").loadFeed(recorder(OWFeedAdListener.class));
        assertEquals(List.of("onError:INITIALIZE_FAILED"), heard);

        heard.clear();
        new FeedAdWrapper(activity, "feed_demo").loadFeed(recorder(OWFeedAdListener.class));
        // The first feed load runs in mode 1 and the second in mode 2. Both must reach
        // `onAdReady`, alongside the rewarded load, before `heard` holds three calls.
        AdConfig.getInstance().setDelegateMode(2);
        new FeedAdWrapper(activity, "feed_demo").loadFeed(recorder(OWFeedAdListener.class));
        Rewardad reward = new Rewardad();
        reward.internalLoad(activity, REWARD, Map.of(), recorder(ATCustomLoadListener.class));
        SdkTestSupport.waitFor(() -> heard.size() == 3);
        assertEquals(List.of("onAdReady", "onAdReady", "onAdCacheLoaded"), heard);
        assertTrue(reward.isAdReady());
    }
}
