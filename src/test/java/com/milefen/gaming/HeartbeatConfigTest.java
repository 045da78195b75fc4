/*
 * Checks that the SDK's heartbeat keeps delivering the server's time and carries cloud config
 * changes, and how GalnovioConfig resolves dotted paths into typed values. The start helper sets a
 * one-second heartbeat interval and registers the timestamp listener only while GameSDK is not yet
 * initialized, because the SDK and the static serverTimes list outlive a single test in this
 * class. Later calls reuse the running SDK. The first test waits for three timestamps and for an
 * edited config to arrive by heartbeat. The second reads hits, misses and type mismatches from the
 * server's cloud_config.
 */
package com.milefen.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvarel.common.GalnovioGamingSDKBridge;
import com.google.gson.JsonObject;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatConfigTest {
    /**
     * Every server timestamp the listener delivers. It is static because the listener is
     * registered once and must still feed whichever test runs second.
     */
    private static final List<Long> serverTimes = new ArrayList<>();
    /**
     * Wall-clock time just before the first initialization. It is the lower bound for the first
     * server time received.
     */
    private static long startedAt;

    /** The stand-in answers heartbeats with a 1 s interval; the game listens for the server time, then starts. */
    private static GameServer start() {
        GameServer server = SdkTestSupport.server();
        // Only the first call configures the server and the listener. This keeps startedAt as the
        // time of the one real start.
        if (!GameSDK.isInitialized()) {
            JsonObject config = server.config();
            // A one-second interval lets three heartbeats arrive well inside waitFor's 10-second
            // limit.
            config.getAsJsonObject("heartbeat").addProperty("interval", 1);
            server.loadConfig(config);
            GameSDK.setTimestampListerner(serverTimes::add);
            startedAt = System.currentTimeMillis();
        }
        SdkTestSupport.startSdk();
        return server;
    }

    @Test
    public void heartbeatsRepeatAtTheServersIntervalWithItsTimeAndCloudConfig() {
        GameServer server = start();
        // The first timestamp must not be older than the start. The third must be later than the
        // first and not ahead of this machine's clock.
        SdkTestSupport.waitFor(() -> serverTimes.size() >= 3);
        assertTrue(serverTimes.get(0) >= startedAt);
        assertTrue(serverTimes.get(2) > serverTimes.get(0));
        assertTrue(serverTimes.get(2) <= System.currentTimeMillis());

        GalnovioGamingSDKBridge bridge = GalnovioGamingSDKBridge.getInstance();
        // game.name exists in the cloud config. game.motd is absent at first, so the default
        // "none" comes back.
        assertEquals("Galnovio Demo", bridge.getCloudConfig("game.name", "none"));
        assertEquals("none", bridge.getCloudConfig("game.motd", "none"));
        JsonObject config = server.config();
        // The added motd reaches the SDK only with a later heartbeat, so the test waits for it
        // instead of asserting at once.
        config.getAsJsonObject("cloud_config").getAsJsonObject("game").addProperty("motd", "Hello");
        server.loadConfig(config);
        SdkTestSupport.waitFor(() -> "Hello".equals(bridge.getCloudConfig("game.motd", "none")));
    }

    @Test
    public void configPathsTypesAndMisses() {
        start();
        // Values are read by dotted path from the "game" object of the server's cloud_config: an
        // integer, a double and a boolean.
        assertEquals(50, GalnovioConfig.getInt("game.daily_bonus", 0));
        assertEquals(0.8, GalnovioConfig.getDouble("game.shop.discount", 0), 1e-9);
        assertTrue(GalnovioConfig.getBoolean("game.shop.enabled", false));
        // getString on a number gives its text form "0.8" rather than the default.
        assertEquals("0.8", GalnovioConfig.getString("game.shop.discount", "none"));
        assertEquals(Map.of("enabled", true, "discount", 0.8), GalnovioConfig.getMap("game.shop", null));
        // The interstitial object holds expression strings, so "home" maps to the string "true",
        // not a Boolean.
        assertEquals("true", GalnovioConfig.getMap("interstitial", null).get("home"));

        // misses: an absent key, an absent parent, a path through a plain value
        assertEquals("none", GalnovioConfig.getString("game.title", "none"));
        // There is no top-level "shop", so the parent is missing and the default 7 is returned.
        assertEquals(7, GalnovioConfig.getInt("shop.daily_bonus", 7));
        assertEquals("none", GalnovioConfig.getString("game.name.first", "none"));
        // getMap on a boolean leaf and on a missing parent both return the given default, here
        // null.
        assertNull(GalnovioConfig.getMap("game.shop.enabled", null));
        assertNull(GalnovioConfig.getMap("missing.game", null));
        assertEquals(Map.of(), GalnovioConfig.getMap("missing.game.shop", Map.of()));

        // a value of another type gives the default
        assertEquals(7, GalnovioConfig.getInt("game.name", 7));
        assertEquals(1.5, GalnovioConfig.getDouble("game.shop.enabled", 1.5), 1e-9);
        // The integer 50 under daily_bonus is not read as true.
        assertFalse(GalnovioConfig.getBoolean("game.daily_bonus", false));
        assertNull(GalnovioConfig.getMap("game.name", null));
    }
}
