/*
 * Builds a report for one named gameplay, ad or user event, tied to an optional placement name.
 * All constructors lead to the String form, which lets BaseReport gather the envelope, sets the
 * event message type and stores a single PlacementEventPayload as data. addValues merges extra
 * entries into the payload's ev map, overwriting same-named keys such as duration or event_sn. It
 * extends the raw BaseReport type, so getData is untyped.
 */
package com.milefen.gaming.report;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.config.SessionTracker;
import com.milefen.gaming.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlacementEventReport extends BaseReport {
    private PlacementEventPayload payload;

    public PlacementEventReport(Context context, PlacementEvent event) {
        // place defaults to null, which Gson leaves out of the JSON.
        this(context, event, null);
    }

    /**
     * Passes the enum's wire name; the String constructor also accepts names outside
     * PlacementEvent.
     */
    public PlacementEventReport(Context context, PlacementEvent event, String place) {
        this(context, event.toString(), place);
    }

    public PlacementEventReport(Context context, String eventName, String place) {
        super(context);
        msgType = MessageType.EVENT.toString();
        payload = new PlacementEventPayload(context, eventName);
        payload.setPlacement(place);
        List<PlacementEventPayload> list = new ArrayList<>();
        list.add(payload);
        setData(list);
    }

    /**
     * Merges into the existing ev map; a null map makes putAll throw NullPointerException.
     */
    public void addValues(Map values) {
        payload.addValues(values);
    }

    public void setPlacement(String placement) {
        payload.setPlacement(placement);
    }

    static class PlacementEventPayload {
        @Expose
        @SerializedName("et")
        private String eventType;
        @Expose
        @SerializedName("ts")
        private long timestamp;
        @Expose
        @SerializedName("eid")
        private String eventId;
        @Expose
        @SerializedName("sid")
        private String sessionId;
        @Expose
        @SerializedName("place")
        private String placement;
        @Expose
        @SerializedName("ev")
        private Map eventValues;

        PlacementEventPayload(Context context, String eventName) {
            this.eventType = eventName;
            this.timestamp = System.currentTimeMillis();
            this.eventId = UUID.randomUUID().toString();
            this.sessionId = SessionTracker.getInstance().getSessionId(context);
            this.eventValues = buildValues(null);
        }

        /**
         * The constructor always passes null, so event_sn is drawn from the shared BaseReport
         * sequence. duration and launch_times are then written over any same-named attributes.
         */
        private Map<String, Object> buildValues(Map<String, ?> attributes) {
            Map<String, Object> values;
            if (attributes == null) {
                values = new HashMap<>();
                values.put("event_sn", BaseReport.nextSequence());
            } else {
                values = new HashMap<>(attributes);
            }

            values.put("duration", CommonUtils.getDuration());
            values.put("launch_times", LocalConfigManager.getInstance().getLaunchTimes());

            return values;
        }

        public void setPlacement(String placement) {
            this.placement = placement;
        }

        public void addValues(Map values) {
            eventValues.putAll(values);
        }
    }

    /**
     * Each constant's toString is the wire name sent as et.
     */
    public enum PlacementEvent {
        BonusShown("yl_re_bonus_shown"),   // 红包展示成功
        GiveUpBonus("yl_user_give_up_bonus"),   // 用户放弃红包
        EnterLoading("yl_enter_loading"),     // 进入加载页
        EnterGame("yl_enter_game"),          // 进入游戏页
        FirstBonusShown("yl_first_red_shown"),  // 首次红包展示
        FirstBonusOpen("yl_first_red_open"),     // 首次红包打开
        LevelStart("yl_level_start"),
        LevelComplete("yl_level_complete"),
        LevelFail("yl_level_fail"),
        AdInterstitialImp("yl_ads_interstitial_imp"),
        AdRewardImp("yl_ads_rewarded_imp"),
        AdRewardAchieve("yl_ads_rewarded_reward"),
        MissionComplete("yl_mission_complete"),
        AchievementAccept("yl_achievement_accept"),       // 成就接受
        SigninComplete("yl_sign_in"),                     // 签到完成
        WechatLogin("yl_wechat_login"),                   // 微信登录
        ShareToWechat("yl_share_to_wechat"),              // 分享一次
        ReceiveRankingReward("yl_receive_ranking_reward"), // 排行榜奖励
        WithDrawalRecord("yl_withdrawal_record"),           // 提现记录
        UserRegister("yl_user_register"),                 // 用户注册事件
        StartPay("yl_user_pay_start"),
        CompletePay("yl_user_pay_complete"),              // 支付成功
        UserLevel("yl_user_level"),                         // 用户等级

        AdRewardClicked("yl_ads_rewarded_clicked"), // 激励广告点击
        AdInterstitialClicked("yl_ads_interstitial_clicked"), // 插屏广告点击

        AdSplashShown("yl_ads_splash_imp"), // 开屏广告展示
        AdSplashClick("yl_ads_splash_clicked"), // 开屏广告点击

        UserGuideStep("yl_user_guide_step"); // 用户指导新手引导

        private String eventName;

        PlacementEvent(String name) {
            this.eventName = name;
        }

        @Override
        public String toString() {
            return eventName;
        }
    }
}
