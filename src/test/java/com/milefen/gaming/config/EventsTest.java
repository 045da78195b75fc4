/*
 * Checks the SDK's event pipeline. Events are written to the local events table, sent to the
 * server, and deleted once the server accepts them. While uploads fail, they stay stored with a
 * newer last_update. lastUpdate reads the SDK's SQLite store directly, matching the event name
 * inside the stored JSON, and returns -1 once the row is gone. The retry test puts three things in
 * turn on the main port: a JDK HttpServer that answers 500, no listener at all, and a fresh
 * GameServer. Each time it waits for the stored row to change.
 */
package com.milefen.gaming.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.galvarel.common.GalnovioGamingSDKBridge;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.SdkTestSupport;
import com.milefen.gaming.toolbox.RedEnvelopeEvents;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * The server this class talks to. The retry test replaces it with a new GameServer after
     * stopping the shared one.
     */
    private static GameServer server;

    /**
     * Starts the SDK before taking the server, so both tests send events through an initialized
     * SDK.
     */
    private static GameServer server() {
        if (server == null) {
            SdkTestSupport.startSdk();
            server = SdkTestSupport.server();
        }
        return server;
    }

    /** last_update of the stored event named et, -1 when there is none */
    private static long lastUpdate(String et) {
        SdkClient store = new SdkClient(GameSDK.getMainContext());
        // The LIKE pattern includes the closing quote. For example, et "retry_event" matches
        // %"et":"retry_event"% but not a longer name that starts the same way. The cursor closes
        // first, then the helper in finally.
        try (Cursor c = store.getReadableDatabase().rawQuery(
                "SELECT last_update FROM events WHERE json LIKE ?", new String[]{"%\"et\":\"" + et + "\"%"})) {
            // When several rows match, as with the two yl_level_start events, only the first row's
            // value is returned.
            return c.moveToNext() ? c.getLong(0) : -1;
        } finally {
            store.close();
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The 20-second limit is twice waitFor's, leaving room for uploads that are retried.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            // A condition that is already true makes waitFor idle the main looper just once.
            SdkTestSupport.waitFor(() -> true);
            Thread.sleep(50);
        }
    }

    @Test
    public void gameEventsAreStoredThenUploadedAndRemoved() throws Exception {
        GameServer s = server();
        GalnovioGamingSDKBridge bridge = GalnovioGamingSDKBridge.getInstance();
        bridge.event("custom_event");
        bridge.eventMap("custom_map_event", "{\"coins\":3}");
        bridge.onEnterLaunchLoading();
        bridge.onEnterGame();
        bridge.startLevel("1");
        bridge.finishLevel("1");
        bridge.failLevel("2");
        bridge.startGameLevel("3");
        bridge.finishGameLevel("3");
        bridge.failGameLevel("4");
        bridge.setUserLevel(5);
        bridge.onUserGuideStep("tutorial_1");
        RedEnvelopeEvents.onOpenPageShown();
        ErrorReporter.reportError(new IllegalStateException("boom"), "Test");
        List<String> expected = List.of("custom_event", "custom_map_event", "yl_enter_loading", "yl_enter_game",
                "yl_level_start", "yl_level_complete", "yl_level_fail", "yl_level_start", "yl_level_complete",
                "yl_level_fail", "yl_user_level", "yl_user_guide_step", "yl_re_open_shown", "err_exception");
        assertTrue(lastUpdate("err_exception") > 0);   // stored, the sender takes the oldest first

        // err_exception was queued last, so once it has arrived the full expected order is
        // checked.
        waitUntil(() -> s.reportedEvents().contains("err_exception"));
        // the error goes out with its stack trace
        assertTrue(s.reports("err_exception").get(0).get("msg").getAsString()
                .contains("\tat com.milefen.gaming.config.EventsTest.gameEventsAreStoredThenUploadedAndRemoved("));
        assertEquals(expected, s.reportedEvents().stream().filter(expected::contains).collect(Collectors.toList()));
        for (String et : expected) {
            // Every uploaded event must be gone from the table, which lastUpdate reports as -1.
            assertEquals(et, -1, lastUpdate(et));
        }
        // The guide step is also kept locally by LocalConfigManager.
        assertEquals(List.of("tutorial_1"), LocalConfigManager.getInstance().getUserGuideSteps());
    }

    @Test
    public void eventsAreKeptAndRetriedWhileTheServerFails() throws Exception {
        // Stops the shared server so its port is free for the failing one.
        server().stop();
        // Binds the same host and main port the SDK sends to.
        HttpServer failing = HttpServer.create(new InetSocketAddress(GameServer.HOST, GameServer.MAIN_PORT), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        GalnovioGamingSDKBridge.getInstance().event("retry_event");
        long stored = lastUpdate("retry_event");
        waitUntil(() -> lastUpdate("retry_event") > stored);   // answered 500: kept for retry
        // With nothing listening the connection itself fails. This is the second case in which the
        // row must survive.
        failing.stop(0);
        long failed = lastUpdate("retry_event");
        waitUntil(() -> lastUpdate("retry_event") > failed);   // server down: kept for retry

        // Assigning the field makes later server() calls in this class return the new server.
        server = GameServer.start();
        waitUntil(() -> lastUpdate("retry_event") == -1);
        // Exactly one copy of the event reaches the new server.
        assertEquals(List.of("retry_event"), server.reportedEvents().stream()
                .filter("retry_event"::equals).collect(Collectors.toList()));
    }
}
