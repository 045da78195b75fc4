/*
 * Activity that acts for the Unity side. On create it registers itself as the bridge's
 * AndroidListener and initializes the SDK. play() reads a cloud config value, sends an event,
 * starts level "1" and loads a rewarded video. The ad callback then drives showing and closing.
 */
package com.galnovio.example;

import android.app.Activity;
import android.os.Bundle;

import com.galvarel.common.AndroidListener;
import com.galvarel.common.GalnovioGamingSDKBridge;

/**
 * Plays Unity's part: the C# side calls the bridge and receives its callbacks.
 */
public class UnityPlayerActivity extends Activity implements AndroidListener {
    static final String REWARD_PLACEMENT = "b_reward_demo";
    boolean videoClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalnovioGamingSDKBridge bridge = GalnovioGamingSDKBridge.getInstance();
        bridge.setAndroidListener(this);
        bridge.initSDK(this, "topon_app_id", "topon_app_key");
    }

    /** What the game does once the SDK is ready. */
    void play() {
        GalnovioGamingSDKBridge bridge = GalnovioGamingSDKBridge.getInstance();
        System.out.println("[example] cloud config game.name = " + bridge.getCloudConfig("game.name", "(none)"));
        bridge.event("example_started");
        bridge.startLevel("1");
        bridge.loadVideoAd(REWARD_PLACEMENT);
    }

    @Override
    public void onCallbackAdToUnity(int adTypeId, int adResultId, String message) {
        System.out.println("[example] callback " + adTypeId + " result " + adResultId + " " + message);
        // For ad type 1003, result 3 leads to showVideo("level_1_reward"), and result 0 or 1 sets
        // videoClosed, which ExampleRun waits for; any other pair is only printed.
        if (adTypeId == 1003 && adResultId == 3) {
            GalnovioGamingSDKBridge.getInstance().showVideo("level_1_reward");
        } else if (adTypeId == 1003 && (adResultId == 0 || adResultId == 1)) {
            videoClosed = true;
        }
    }
}
