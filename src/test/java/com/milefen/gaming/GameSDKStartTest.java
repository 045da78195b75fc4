/*
 * Robolectric tests of starting `GameSDK`, run in name order so that the first test performs the
 * real initialisation. It checks that `initialize` refuses to run off the main thread and without
 * the manifest meta-data, logging an error each time. With both in place it stores the app key,
 * channel and launch count. It then runs the finish callback after the first heartbeat and sends
 * the OAID derived from the Android id with the activation. It also reports foreground and
 * background to the app listener. The second test resets the `LocalConfigManager` singleton to
 * imitate a new process and checks that stored values survive it.
 */
package com.milefen.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.JsonPrimitive;
import com.milefen.gaming.config.LocalConfigManager;

import gameserver.GameServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** In name order: the first test starts the SDK. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class GameSDKStartTest {

    /**
     * True only for an ERROR-level entry under the "GalnovioSDK" tag whose message contains the
     * text.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("GalnovioSDK").stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.contains(text));
    }

    @Test
    public void initializeNeedsTheMainThreadAndTheManifestMetaData() throws Exception {
        GameServer server = SdkTestSupport.server();
        Application app = SdkTestSupport.app();

        SdkTestSupport.putMetaData(app, true);
        // `join` waits for the worker to end, so the refusal and its log entry exist before the
        // assertions.
        Thread worker = new Thread(() -> GameSDK.initialize(app));
        worker.start();
        worker.join();
        assertFalse(GameSDK.isInitialized());
        assertTrue(logged("can only be initialized on the main thread"));

        // Without the meta-data, initialisation stops and logs an error naming `UMENG_APPKEY`.
        SdkTestSupport.putMetaData(app, false);
        GameSDK.initialize(app);
        assertFalse(GameSDK.isInitialized());
        assertTrue(logged("UMENG_APPKEY"));

        SdkTestSupport.putMetaData(app, true);
        // A fixed Android id makes the expected OAID reproducible; the test support computes the
        // same value from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2b7e4a61");
        AtomicBoolean finished = new AtomicBoolean();
        // Initialisation is synchronous up to this point; the callback only sets `finished`, which
        // comes true later, after the first heartbeat.
        GameSDK.initialize(app, () -> finished.set(true));
        assertTrue(GameSDK.isInitialized());
        assertEquals("demo_app_key", GameSDK.getAppKey());
        assertEquals("test", GameSDK.getChannel());
        // This is the first successful start in the JVM, so the launch count is 1, and the install
        // channel is the same "test" channel.
        assertEquals(1, LocalConfigManager.getInstance().getLaunchTimes());
        assertEquals("test", LocalConfigManager.getInstance().getInstallChannel());

        SdkTestSupport.waitFor(finished::get);
        assertTrue(GameSDK.isFirstHeartBeatSuccess());
        // the OAID that initialize fetched goes out with the activation
        SdkTestSupport.waitFor(() -> !server.reports("app_activation").isEmpty());
        assertEquals(new JsonPrimitive(SdkTestSupport.msaOaid("5f3a9c0d2b7e4a61")),
                server.reports("app_activation").get(0).get("oaid"));

        List<String> states = new ArrayList<>();
        GameSDK.setAppListener(new GameSDK.GalnovioAppListener() {
            @Override
            public void inForeground() {
                states.add("foreground");
            }

            @Override
            public void inBackground() {
                states.add("background");
            }
        });
        // Setting the activity up and then stopping it brings the app to the foreground and back,
        // in that order.
        Robolectric.buildActivity(Activity.class).setup().stop();
        assertEquals(List.of("foreground", "background"), states);
    }

    @Test
    public void restartStartsFromWhatTheLastRunStored() throws Exception {
        SdkTestSupport.startSdk();
        long firstOpen = LocalConfigManager.getInstance().getFirstOpenTime();
        assertTrue(firstOpen > 0);
        // the process ends; the next start reads what this one stored, before any heartbeat
        Field instance = LocalConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The pause makes the new current time later than `firstOpen`, so the check below fails if
        // `setFirstOpenTime` overwrites a stored time.
        Thread.sleep(5);
        LocalConfigManager.init(GameSDK.getMainContext());
        LocalConfigManager.getInstance().setFirstOpenTime(System.currentTimeMillis());
        // The first-open time from the earlier start is kept, even though a later time was just
        // set.
        assertEquals(firstOpen, LocalConfigManager.getInstance().getFirstOpenTime());
        // The game name is read through `GalnovioConfig`; "none" would mean the key was not found.
        assertEquals("Galnovio Demo", GalnovioConfig.getString("game.name", "none"));
    }
}
