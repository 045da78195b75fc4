/*
 * Robolectric tests of the Unity-facing bridge for rewarded and interstitial ads and channel
 * calls. Results reach two places: Unity's listener, recorded in `unity` as "type:result", and the
 * Galnovio ad listener, recorded in `heard` as the method name plus the error code. `unityStarts`
 * clears the bridge's static singleton and ads, then wires both listeners and calls `initSDK`, so
 * each test begins with no ad. The main test plays both ad types offline, then reads the ad events
 * from the SQLite event store before going back online and waiting for the server to receive them.
 * The other tests cover empty placements, showing before any load, loading twice, a play failure
 * on a finishing activity and the logged channel calls.
 */
package com.galvarel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milefen.adsdk.GalnovioAdError;
import com.milefen.gaming.SdkTestSupport;
import com.milefen.gaming.config.SdkClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BridgeAdsTest {
    /**
     * Entries such as "1003:3": the bridge's type value for the ad, then its result value, in the
     * order they reach Unity.
     */
    private final List<String> unity = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private GalnovioGamingSDKBridge bridge;

    /** Unity's start: the bridge (its ads are static, so each test starts from none), its listeners, initSDK. */
    @Before
    public void unityStarts() {
        // These are static, so without the reset one test's loaded ad or singleton would carry
        // into the next.
        GalnovioGamingSDKBridge.instance = null;
        GalnovioGamingSDKBridge.rewardAd = null;
        GalnovioGamingSDKBridge.interstitialAd = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = GalnovioGamingSDKBridge.getInstance();
        bridge.setAndroidListener((type, result, message) -> unity.add(type + ":" + result));
        bridge.setAdListener((GalnovioAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GalnovioAdListener.class}, (proxy, method, args) -> {
                    // The first argument is read as a `GalnovioAdError`, so a failure such as
                    // "onRewardedVideoAdFailed:1002" carries its code, while calls with no
                    // arguments are recorded by name only.
                    heard.add(method.getName() + (args == null ? "" : ":" + ((GalnovioAdError) args[0]).getCode()));
                    return null;
                }));
        bridge.initSDK(activity, "topon_app_id", "topon_app_key");
    }

    /** The listener the TopOn ad behind a Galnovio ad reports to: used to play the user's tap on a playing ad. */
    private static Object topOnListener(Object adapter, String adField) throws Exception {
        // Reflection reaches the private TopOn ad held by the adapter, then that ad's `listener`
        // field, so the test can fire a click that only TopOn would normally send.
        Field ad = adapter.getClass().getDeclaredField(adField);
        ad.setAccessible(true);
        Field listener = ad.getType().getDeclaredField("listener");
        listener.setAccessible(true);
        return listener.get(ad.get(adapter));
    }

    /** The ad events in the event store, as event@position. */
    private static List<String> storedAdEvents(Application app) {
        List<String> events = new ArrayList<>();
        // Both the helper and the cursor are closed by try-with-resources; a separate `SdkClient`
        // reads the same `gamesdk_events.db` the SDK writes to.
        try (SdkClient store = new SdkClient(app);
             Cursor cursor = store.getReadableDatabase().rawQuery("SELECT json FROM events ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                // Each stored report keeps its event in `data[0]`; `et` is the event name and
                // `place` the placement given to show, so an entry reads like
                // "yl_ads_rewarded_imp@level_1_reward".
                JsonObject payload = JsonParser.parseString(cursor.getString(0)).getAsJsonObject()
                        .getAsJsonArray("data").get(0).getAsJsonObject();
                String name = payload.get("et").getAsString();
                if (name.startsWith("yl_ads_")) {
                    // An event without `place` is written as "name@null".
                    events.add(name + "@" + (payload.has("place") ? payload.get("place").getAsString() : null));
                }
            }
        }
        return events;
    }

    @Test
    public void videoAndInterstitialAsUnityPlaysThem() throws Exception {
        Application app = SdkTestSupport.startSdk();
        GalnovioGamingSDKBridge.setLogEnabled(true);
        // offline while the ads play, so that the ad events stay in the event store to be read
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no network the reports cannot be sent, so they remain as rows for `storedAdEvents`
        // to read.
        network.setActiveNetworkInfo(null);

        bridge.loadVideoAd("b_reward");
        // Loading is asynchronous; the result value 3 for type 1003 is the first thing Unity
        // receives.
        SdkTestSupport.waitFor(() -> unity.contains("1003:3"));
        assertTrue(bridge.videoIsReady());
        bridge.showVideo("level_1_reward");
        // the user taps the playing ad
        ((ATRewardVideoListener) topOnListener(GalnovioGamingSDKBridge.rewardAd.adapter, "rewardVideoAd"))
                .onRewardedVideoAdPlayClicked(new ATAdInfo("b_reward"));
        SdkTestSupport.waitFor(() -> unity.contains("1003:1"));
        // After the show and the click, Unity receives results 2, 4 and 1 in that order; the test
        // waits for the last one before comparing.
        assertEquals(List.of("1003:3", "1003:2", "1003:4", "1003:1"), unity);
        assertEquals(List.of("onRewardedVideoAdLoaded", "onRewardedVideoAdPlayClicked", "onRewardedVideoAdPlayStart",
                "onReward", "onRewardedVideoAdClosed"), heard);
        // The bridge starts a new load after the close, so the video becomes ready again without
        // another `loadVideoAd`.
        SdkTestSupport.waitFor(bridge::videoIsReady); // loaded again after the close
        // The loaded placement is logged under the "anythink" tag once logging is on.
        assertTrue(ShadowLog.getLogsForTag("anythink").stream().anyMatch(l -> l.msg.equals("rewarded video load: b_reward")));

        unity.clear();
        heard.clear();
        bridge.loadInterstitialAd("b_inter");
        SdkTestSupport.waitFor(() -> unity.contains("1002:3"));
        assertTrue(bridge.interstitialIsReady());
        bridge.showInterstitialAd("level_2_inter");
        ((ATInterstitialListener) topOnListener(GalnovioGamingSDKBridge.interstitialAd.adapter, "interstitialAd"))
                .onInterstitialAdClicked(new ATAdInfo("b_inter"));
        SdkTestSupport.waitFor(() -> unity.contains("1002:1"));
        assertEquals(List.of("1002:3", "1002:2", "1002:4", "1002:1"), unity);
        assertEquals(List.of("onInterstitialAdLoaded", "onInterstitialAdClicked", "onInterstitialAdShow",
                "onInterstitialAdClose"), heard);
        SdkTestSupport.waitFor(bridge::interstitialIsReady);

        // The stored order is clicked, impression, then reward. The place in each event is the
        // placement passed to show, not the load placement.
        assertEquals(List.of("yl_ads_rewarded_clicked@level_1_reward", "yl_ads_rewarded_imp@level_1_reward",
                "yl_ads_rewarded_reward@level_1_reward", "yl_ads_interstitial_clicked@level_2_inter",
                "yl_ads_interstitial_imp@level_2_inter"), storedAdEvents(app));
        // Once back online the stored events are sent; `containsAll` ignores order and any other
        // events.
        network.setActiveNetworkInfo(online);
        SdkTestSupport.waitFor(() -> SdkTestSupport.server().reportedEvents().containsAll(List.of(
                "yl_ads_rewarded_clicked", "yl_ads_rewarded_imp", "yl_ads_rewarded_reward",
                "yl_ads_interstitial_clicked", "yl_ads_interstitial_imp")));
    }

    @Test
    public void emptyPlacementThenShowBeforeTheAdIsReady() {
        // Empty placements fail at once: Unity gets -1 for both types, and the ad listener gets
        // error code 1002.
        bridge.loadVideoAd("");
        bridge.loadInterstitialAd("");
        SdkTestSupport.waitFor(() -> unity.size() == 2);
        assertEquals(List.of("1003:-1", "1002:-1"), unity);
        assertEquals(List.of("onRewardedVideoAdFailed:1002", "onInterstitialAdLoadFail:1002"), heard);
        assertFalse(bridge.videoIsReady());

        unity.clear();
        heard.clear();
        // Showing after a failed load gives result 5 to Unity and code -1 to the ad listener.
        bridge.showVideo("level_1_reward");
        bridge.showInterstitialAd("level_2_inter");
        SdkTestSupport.waitFor(() -> unity.size() == 2);
        assertEquals(List.of("1003:5", "1002:5"), unity);
        assertEquals(List.of("onRewardedVideoAdPlayFailed:-1", "onInterstitialAdVideoError:-1"), heard);
    }

    @Test
    public void showAndReadinessBeforeAnyLoad() {
        bridge.showVideo("level_1_reward");
        bridge.showInterstitialAd("level_2_inter");
        SdkTestSupport.waitFor(() -> unity.size() == 2);
        assertEquals(List.of("1003:5", "1002:5"), unity);
        assertEquals(List.of("onRewardedVideoAdPlayFailed:-1", "onInterstitialAdVideoError:-1"), heard);

        // no placement to load yet: the loads that follow use the game's ids
        assertFalse(bridge.videoIsReady());
        // Neither ad is ready after a failed show, so the loads below start fresh.
        assertFalse(bridge.interstitialIsReady());
        unity.clear();
        bridge.loadVideoAd("b_reward");
        bridge.loadInterstitialAd("b_inter");
        SdkTestSupport.waitFor(() -> unity.size() == 2);
        assertEquals(List.of("1003:3", "1002:3"), unity);
    }

    @Test
    public void loadingTwiceThenAPlayFailure() {
        bridge.loadVideoAd("b_reward");
        // A second load while the first is pending is rejected with -1. That happens
        // synchronously, which is why both -1 results come before the two successful loads in the
        // lists.
        bridge.loadVideoAd("b_reward");
        bridge.loadInterstitialAd("b_inter");
        bridge.loadInterstitialAd("b_inter");
        SdkTestSupport.waitFor(() -> unity.size() == 4);
        assertEquals(List.of("1003:-1", "1002:-1", "1003:3", "1002:3"), unity);
        assertEquals(List.of("onRewardedVideoAdFailed:-1", "onInterstitialAdLoadFail:-1", "onRewardedVideoAdLoaded",
                "onInterstitialAdLoaded"), heard);
        // loaded already: answered at once
        bridge.loadVideoAd("b_reward");
        bridge.loadInterstitialAd("b_inter");
        SdkTestSupport.waitFor(() -> unity.size() == 6);
        assertEquals(List.of("1003:3", "1002:3"), unity.subList(4, 6));

        // TopOn can't play on a finishing activity: play failed, then the video counts as closed without reward
        unity.clear();
        heard.clear();
        // A finishing activity makes the TopOn play fail with code 1003. Unity then gets 5
        // followed by 0, and the ad listener gets the play failure followed by the close.
        activity.finish();
        bridge.showVideo("level_1_reward");
        SdkTestSupport.waitFor(() -> unity.size() >= 2);
        assertEquals(List.of("1003:5", "1003:0"), unity.subList(0, 2));
        assertEquals(List.of("onRewardedVideoAdPlayFailed:1003", "onRewardedVideoAdClosed"), heard.subList(0, 2));
        bridge.showInterstitialAd("level_2_inter");
        SdkTestSupport.waitFor(() -> unity.contains("1002:5"));
        assertTrue(heard.contains("onInterstitialAdVideoError:1003"));
    }

    @Test
    public void channelCalls() {
        bridge.enterHomeScene();
        bridge.exitHomeScene();
        bridge.requstAuth();
        bridge.goGameCenter();
        bridge.exitGame();
        // The INFO logs under "GalnovioSDK:" include `initOVH` from `initSDK` in `unityStarts`,
        // then one entry per channel call in call order, showing how each bridge method is named
        // in the log.
        assertEquals(List.of("initOVH", "enterHomeScene", "exitHomeScene", "requestAuth", "goPlatformCenter", "exitGame"),
                ShadowLog.getLogsForTag("GalnovioSDK:").stream().filter(l -> l.type == Log.INFO)
                        .map(l -> l.msg).collect(Collectors.toList()));
    }
}
