/*
 * Robolectric tests of the two splash activities, run in name order. The `a_` test therefore runs
 * while TopOn is still uninitialised, and `b_` starts the SDK. Each start passes an optional
 * `splash_placement_id` extra and waits until the activity finishes. The static splash listener,
 * set again before every test, records "dismiss", "noAd:<code>" and "show" in `heard`. The tests
 * check that a missing or empty placement only dismisses, that no initialised ad SDK gives error
 * 1001, that an ad is shown and its impression reported once per start, and that `closeSplashAd`
 * sets the SDK flag.
 */
package com.milefen.adsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.galvarel.common.GalnovioGamingSDKBridge;
import com.milefen.adsdk.GalnovioAdError;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.SdkTestSupport;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** In name order: the first test runs before TopOn is initialized in this JVM. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * One list per test instance; the listener writes to the list of the test that set it.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        // The listener is static on the activity, so it is set again before each test to point at
        // that test's list.
        GalnovioSplashActivity.setListener(new GalnovioSplashActivity.SplashActivityListener() {
            @Override
            public void onActivityDismiss() {
                heard.add("dismiss");
            }

            @Override
            public void onActivityNoAdError(GalnovioAdError error) {
                heard.add("noAd:" + error.getCode());
            }

            @Override
            public void onActivityShowAd() {
                heard.add("show");
            }
        });
    }

    private static Activity start(Class<? extends Activity> splash, String placementId) {
        Intent intent = new Intent(SdkTestSupport.app(), splash);
        // A null placement leaves the extra out entirely, while an empty string is still passed
        // on.
        if (placementId != null) {
            intent.putExtra("splash_placement_id", placementId);
        }
        Activity activity = Robolectric.buildActivity(splash, intent).setup().get();
        // Each start returns only after the activity has finished, so the listener calls for that
        // start are already recorded.
        SdkTestSupport.waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void a_withoutPlacementOrAdTheSplashFinishes() {
        start(GalnovioSplashActivity.class, null);
        start(GalnovioLaunchActivity.class, "");
        // Across both starts with no usable placement, the listener records a single dismiss.
        assertEquals(List.of("dismiss"), heard);

        // TopOn not initialized: no ad
        heard.clear();
        start(GalnovioSplashActivity.class, "b_splash");
        start(GalnovioLaunchActivity.class, "b_splash");
        // Across both starts with a placement but no initialised TopOn, the listener records error
        // 1001 and then one dismiss.
        assertEquals(List.of("noAd:1001", "dismiss"), heard);
    }

    @Test
    public void b_splashShowsThenDismisses() {
        SdkTestSupport.startSdk();
        GalnovioGamingSDKBridge bridge = GalnovioGamingSDKBridge.getInstance();
        // TopOn is initialised through the bridge with the application context, before any splash
        // starts.
        bridge.initSDK(SdkTestSupport.app(), "topon_app_id", "topon_app_key");

        GalnovioSplashActivity splash = (GalnovioSplashActivity) start(GalnovioSplashActivity.class, "b_splash");
        assertTrue(splash.adShown);
        assertEquals(List.of("show", "dismiss"), heard);
        start(GalnovioLaunchActivity.class, "b_splash");
        // Each of the two starts must report one splash impression to the server, so the count
        // reaches exactly 2.
        SdkTestSupport.waitFor(() -> SdkTestSupport.server().reportedEvents().stream()
                .filter("yl_ads_splash_imp"::equals).count() == 2);

        // `closeSplashAd` sets the flag that `GameSDK.isCloseSplashAd` returns, in both
        // directions.
        bridge.closeSplashAd(true);
        assertTrue(GameSDK.isCloseSplashAd());
        bridge.closeSplashAd(false);
        assertFalse(GameSDK.isCloseSplashAd());
    }
}
