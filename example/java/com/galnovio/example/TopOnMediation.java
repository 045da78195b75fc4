/*
 * Acts as the mediation layer for the Rewardad adapter. It builds a server-extras map, asks the
 * adapter to load, and calls internalShow only from the load listener's onAdCacheLoaded. Every
 * callback prints, and the close callback also sets onewayRewardClosed, which ExampleRun polls to
 * know the run has reached its end.
 */
package com.galnovio.example;

import android.app.Activity;

import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.rewardvideo.unitgroup.api.CustomRewardedVideoEventListener;
import com.galnovio.topono.onewayadapter.Rewardad;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays TopOn's part for the SDK's Oneway custom adapter: TopOn's mediation loads it with the server extras of its
 * Oneway network, and shows it once loaded.
 */
class TopOnMediation {
    /**
     * Written by the close callback and read by ExampleRun.runUntil; it stays false if loading or
     * playing fails, so the run then times out.
     */
    boolean onewayRewardClosed;

    void playOnewayRewardedVideo(Activity activity) {
        // Server extras keyed publish_id and reward_id are handed to internalLoad, and the third
        // argument is an empty map.
        Map<String, Object> serverExtra = new HashMap<>();
        serverExtra.put("publish_id", "example_publish_id");
        serverExtra.put("reward_id", "example_reward_id");
        Rewardad rewardad = new Rewardad();
        rewardad.internalLoad(activity, serverExtra, new HashMap<>(), new ATCustomLoadListener() {
            @Override
            public void onAdCacheLoaded() {
                System.out.println("[example] oneway rewarded video loaded");
                // Show is requested only inside the load-success callback, so it never runs before
                // the ad reports itself cached.
                rewardad.internalShow(activity, new CustomRewardedVideoEventListener() {
                    @Override
                    public void onRewardedVideoAdPlayStart() {
                        System.out.println("[example] oneway rewarded video play start");
                    }

                    @Override
                    public void onRewardedVideoAdPlayClicked() {
                        System.out.println("[example] oneway rewarded video clicked");
                    }

                    @Override
                    public void onRewardedVideoAdPlayEnd() {
                        System.out.println("[example] oneway rewarded video play end");
                    }

                    @Override
                    public void onRewardedVideoAdPlayFailed(String code, String message) {
                        System.out.println("[example] oneway rewarded video play failed " + code + " " + message);
                    }

                    @Override
                    public void onReward() {
                        System.out.println("[example] oneway rewarded video reward");
                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        System.out.println("[example] oneway rewarded video closed");
                        onewayRewardClosed = true;
                    }
                });
            }

            // After a load error nothing is shown and onewayRewardClosed stays false.
            @Override
            public void onAdLoadError(String code, String message) {
                System.out.println("[example] oneway rewarded video load error " + code + " " + message);
            }
        });
    }
}
