/*
 * Application entry point: it registers a server-time listener, then starts the SDK and sets
 * sdkReady once the SDK's finish callback reports the first heartbeat done.
 */
package com.galnovio.example;

import android.app.Application;
import android.util.Log;

import com.milefen.gaming.GameSDK;

/**
 * The game's Application: starts the SDK in onCreate.
 */
public class ExampleApplication extends Application {
    static final String TAG = "GalnovioExample";
    /**
     * Volatile so that ExampleRun's polling loop sees the write made in the finish callback,
     * whichever thread runs that callback.
     */
    static volatile boolean sdkReady;

    @Override
    public void onCreate() {
        super.onCreate();
        GameSDK.setTimestampListerner(timestamp ->
                System.out.println("[example] server time: " + timestamp));
        GameSDK.initialize(this, () -> {
            sdkReady = true;
            Log.i(TAG, "GameSDK onFinished: first heartbeat done");
            System.out.println("[example] GameSDK onFinished: first heartbeat done");
        });
    }
}
