/*
 * Initializes the SDK while the server is down, queues an event, then starts a GameServer whose
 * heartbeat interval is not a number. It measures when the event reaches that server. The test
 * expects the event no sooner than 19 seconds after the start and within a 40-second deadline. The
 * 19000 ms bound fits heartbeat attempts ten seconds apart, with the third near 20 seconds. It
 * also expects the callback given to initialize not to have run.
 */
package com.milefen.gaming.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galvarel.common.GalnovioGamingSDKBridge;
import com.google.gson.JsonObject;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.SdkTestSupport;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatFailureTest {

    @Test
    public void failedHeartbeatsRetryEveryTenSecondsAndStartTheEventSenderAfterThree() throws Exception {
        // Takes the running server's config before stopping it, and writes a copy with the broken
        // interval to a temp file for the next server to load.
        JsonObject config = SdkTestSupport.server().config();
        config.getAsJsonObject("heartbeat").addProperty("interval", "not a number");
        Path broken = Files.createTempFile("game_config", ".json");
        Files.writeString(broken, config.toString());
        broken.toFile().deleteOnExit();
        // Stopped before initialize, so the first heartbeat finds no server.
        SdkTestSupport.server().stop();

        Application app = SdkTestSupport.app();
        SdkTestSupport.putMetaData(app, true);
        AtomicBoolean finished = new AtomicBoolean();
        long start = System.currentTimeMillis();
        // finished records whether the initialize callback ran, which the test expects not to
        // happen.
        GameSDK.initialize(app, () -> finished.set(true));
        GalnovioGamingSDKBridge.getInstance().event("offline_event");
        // 1st heartbeat: server down; it comes back, but its heartbeat answers an error status (2nd and 3rd)
        Thread.sleep(2000);
        GameServer server = GameServer.start(broken);
        try {
            long deadline = start + 40000;
            // Until the deadline, each round idles the main looper once and sleeps 50 ms.
            while (!server.reportedEvents().contains("offline_event") && System.currentTimeMillis() < deadline) {
                SdkTestSupport.waitFor(() -> true);
                Thread.sleep(50);
            }
            long elapsed = System.currentTimeMillis() - start;
            assertTrue("event sent after " + elapsed + " ms", server.reportedEvents().contains("offline_event"));
            assertTrue("event sent after " + elapsed + " ms", elapsed >= 19000);
            assertFalse(finished.get());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port taken.
            server.stop();
        }
    }
}
