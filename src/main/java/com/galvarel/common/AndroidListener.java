/*
 * Single callback that hands ad results to the game as a type id, a result id and a message.
 */
package com.galvarel.common;

/**
 * Unity 侧实现的回调：广告、支付等结果回传给游戏
 */
public interface AndroidListener {
    void onCallbackAdToUnity(int adTypeId, int adResultId, String message);
}
