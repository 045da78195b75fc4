// Stand-in for the AnyThink/TopOn mediation SDK: how a custom rewarded video adapter reports a show to the mediation.
package com.anythink.rewardvideo.unitgroup.api;

public interface CustomRewardedVideoEventListener {

    void onRewardedVideoAdPlayStart();

    void onRewardedVideoAdPlayClicked();

    void onRewardedVideoAdPlayEnd();

    void onRewardedVideoAdPlayFailed(String code, String message);

    void onReward();

    void onRewardedVideoAdClosed();
}
