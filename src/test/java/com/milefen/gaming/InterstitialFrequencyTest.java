package com.milefen.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvarel.common.GalnovioGamingSDKBridge;
import com.google.gson.JsonObject;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialFrequencyTest {

    @Test
    public void cloudConfigExpressionsDecideWithThePlayCounters() {
        // interstitial: default "g_stage_count >= 1", level_end "l_stage_count >= 1 && l_interstitial_triger >= 2",
        // pause "false", home "true"; heartbeats every second so that a changed config arrives
        GameServer server = SdkTestSupport.server();
        JsonObject config = server.config();
        config.getAsJsonObject("heartbeat").addProperty("interval", 1);
        server.loadConfig(config);
        SdkTestSupport.startSdk();
        GalnovioGamingSDKBridge bridge = GalnovioGamingSDKBridge.getInstance();

        // At this point no level is finished. "home" is "true" and "pause" is "false". "shop" has
        // no expression, so it falls back to the default "g_stage_count >= 1", which fails at a
        // count of 0.
        assertTrue(bridge.canShowInterstitial("home"));
        assertFalse(bridge.canShowInterstitial("pause"));
        assertFalse(bridge.canShowInterstitial("shop"));
        assertFalse(GameSDK.canShowInterstitial());
        assertFalse(bridge.canShowInterstitial("level_end"));

        // One finished level brings g_stage_count to 1, so the default expression now holds for
        // "shop" and for the no-argument call.
        bridge.finishLevel("1");
        assertTrue(bridge.canShowInterstitial("shop"));
        assertTrue(GameSDK.canShowInterstitial());
        // level_end counts its own triggers: two before this one
        List<Boolean> levelEnd = new ArrayList<>();
        // The refused level_end call above counts as a trigger too. The first call here sees one
        // earlier trigger and fails; the next ones see two or more.
        for (int i = 0; i < 3; i++) {
            levelEnd.add(GameSDK.canShowInterstitial("level_end"));
        }
        assertEquals(List.of(false, true, true), levelEnd);

        // no expression for the position nor a default: allowed; an expression that does not run: refused
        config.getAsJsonObject("cloud_config").add("interstitial", new JsonObject());
        config.getAsJsonObject("cloud_config").getAsJsonObject("interstitial").addProperty("broken", "g_stage_count >=");
        server.loadConfig(config);
        // The new config arrives with a later heartbeat (interval 1 s above), so this waits until
        // "pause" turns allowed.
        SdkTestSupport.waitFor(() -> bridge.canShowInterstitial("pause"));
        assertTrue(GameSDK.canShowInterstitial());
        // An expression that cannot be parsed refuses the position instead of allowing it.
        assertFalse(bridge.canShowInterstitial("broken"));
    }
}
