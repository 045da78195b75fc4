/*
 * Runs the example end to end under Robolectric, with one GameServer started before the class's
 * tests and stopped after them. The test waits for three flags in order: SDK readiness, the
 * activity's rewarded video closing, and the Oneway rewarded video closing. Each wait pumps the
 * main looper so that posted callbacks run.
 */
package com.galnovio.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * Runs the example under Robolectric (the Android host) against the game server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private static GameServer server;

    @BeforeClass
    public static void startServer() {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so its onCreate has
        // registered with the bridge and called initSDK before any wait begins.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // play() is called only after the SDK's finish callback has set sdkReady.
        runUntil(() -> ExampleApplication.sdkReady);
        activity.play();
        runUntil(() -> activity.videoClosed);
        TopOnMediation topOn = new TopOnMediation();
        topOn.playOnewayRewardedVideo(activity);
        runUntil(() -> topOn.onewayRewardClosed);
        // let the event sender upload what the game did
        Thread.sleep(3000);
        // Idle once more so that anything posted to the main thread during the pause runs before
        // the test ends.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[example] done");
    }

    /**
     * Polls for at most 15000 ms, idling the main looper and sleeping 20 ms each round, which is
     * at most about 750 rounds; the check after the loop turns a timeout into an AssertionError.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the example did not get there in time");
        }
    }
}
