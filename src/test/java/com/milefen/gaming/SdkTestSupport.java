/*
 * Shared helpers that start a GameServer once, fill in the manifest meta-data the SDK reads,
 * initialize GameSDK once, and wait on conditions while running Robolectric's main looper.
 * startSdk and login call initialize only while GameSDK reports it is not initialized, but always
 * wait for the first heartbeat, so tests can call them repeatedly in any order. Callbacks posted
 * to the main thread run only when the looper is idled, which is why tests wait through waitFor
 * instead of plain sleeps.
 */
package com.milefen.gaming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.toolbox.RedEnvelopeConfig;
import com.milefen.gaming.toolbox.Toolbox;

import gameserver.GameServer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Starts the game server stand-in and the SDK the way a game's Application does.
 */
public final class SdkTestSupport {
    /**
     * Started lazily and kept for the JVM. Tests that stop this server do not clear the field.
     */
    private static GameServer server;

    private SdkTestSupport() {
    }

    /**
     * synchronized so that two first calls from different threads start only one server.
     */
    public static synchronized GameServer server() {
        if (server == null) {
            server = GameServer.start();
        }
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The game's manifest meta-data. */
    public static void putMetaData(Application app, boolean complete) {
        Bundle meta = new Bundle();
        meta.putString("GALNOVIO_APPKEY", "demo_app_key");
        meta.putString("GALNOVIO_CHANNEL", "test");
        meta.putString("UMENG_CHANNEL", "test");
        meta.putString("WECHAT_APPID", "wx_demo");
        // With complete set to false, UMENG_APPKEY is left out, so a caller can build meta-data
        // that lacks it.
        if (complete) {
            meta.putString("UMENG_APPKEY", "umeng_demo_key");
        }
        // Writes into Robolectric's package record, so the SDK sees these values when it reads
        // application meta-data through the package manager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
    }

    /** The OAID that the MSA stand-in answers for a device with this ANDROID_ID. */
    public static String msaOaid(String androidId) {
        // A name-based UUID of "oaid:" plus the id. It is deterministic, so tests can compute the
        // expected OAID for any ANDROID_ID they set.
        return UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** GameSDK.initialize against the server stand-in, then waits for the first heartbeat. */
    public static Application startSdk() {
        server();
        Application app = app();
        // Only the first start writes meta-data and initializes. Every call still waits until the
        // first heartbeat has succeeded.
        if (!GameSDK.isInitialized()) {
            putMetaData(app, true);
            GameSDK.initialize(app);
        }
        waitFor(GameSDK::isFirstHeartBeatSuccess);
        return app;
    }

    /** startSdk, then Toolbox's login as a game calls it. */
    public static Application login() {
        Application app = startSdk();
        AtomicBoolean done = new AtomicBoolean();
        // The login result arrives by callback, so done is polled through waitFor. A failure is
        // turned into an AssertionError inside the callback.
        Toolbox.getInstance(app).login(new Toolbox.LoginListener() {
            @Override
            public void onSuccess(boolean isFirst, int sessionNum, RedEnvelopeConfig config) {
                done.set(true);
            }

            @Override
            public void onFailure(GalnovioException e) {
                throw new AssertionError(e);
            }
        });
        waitFor(done::get);
        return app;
    }

    /** Runs the main looper until the condition holds, at most 10 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses nanoTime, which is not moved by wall-clock changes.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            // Each round runs the tasks posted to the main looper, then sleeps 20 ms so background
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle, so tasks posted just as the condition became true have run before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
