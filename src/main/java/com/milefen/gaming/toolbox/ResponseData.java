/*
 * Payload object of an ApiResponse: one flat class for every endpoint, covering user and
 * red-envelope totals, withdrawal options, ranking, payment-order fields, WeChat user details and
 * a nested config block. Each reply fills only the keys its endpoint returns, so most getters can
 * return null. A few getters substitute defaults instead: 0 for amount and balance, false for
 * hasRe, and new empty collections or config objects. These fallbacks are fresh objects each time,
 * so changes made to them are not stored back. The two config getters wrap the same config values,
 * either in CommonConfig or in RedEnvelopeConfig.
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.toolbox.ranking.UnclaimedReward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * API 响应数据
 * 
 */
public class ResponseData<T> {
    @Expose
    @SerializedName("uid")
    private Integer uid;    // 用户 ID

    @Expose
    @SerializedName("yldid")
    private String deviceId;

    @Expose
    @SerializedName("reid")
    private Long redEnvelopeId;     // 红包 ID

    @Expose
    @SerializedName("retotal")
    private Long redEnvelopeTotal;  // 红包券总额

    @Expose
    @SerializedName("toremain")
    private Integer remainAmount;   // 离领取剩余

    @Expose
    @SerializedName("multiple")
    private Integer multiple;       // 倍数

    @Expose
    @SerializedName("isNew")
    private Boolean isNew;
    
    @Expose
    @SerializedName("hasRe")
    private Boolean hasRedEnvelope;

    @Expose
    @SerializedName("balance")
    private Integer balance;    // 余额

    @Expose
    @SerializedName("amount")
    private Integer amount;     // 数量

    @Expose
    @SerializedName("exchangeRate")
    private Integer exchangeRate;   // 兑换率

    /**
     * As a primitive long this reads 0 when the key is missing, not null.
     */
    @Expose
    @SerializedName("interval")
    private long interval;      // 间隔

    @Expose
    @SerializedName("amountList")
    private List<WithdrawalInfo> amountList;    // 可提现列表

    /**
     * Score, ranking, time and sex are primitives, so a missing key reads as 0 rather than null.
     */
    @Expose
    @SerializedName("score")
    private int score;      // 分数

    @Expose
    @SerializedName("ranking")
    private int ranking;    // 排名

    @Expose
    @SerializedName("buff")
    private Map<String, Integer> buff;  // buff

    @Expose
    @SerializedName("unclaimed")
    private UnclaimedReward unclaimed;  // 未领取奖励

    @Expose
    @SerializedName("ed")
    private String endDate; // 结束时间

    @Expose
    @SerializedName("sd")
    private String startDate;   // 开始时间

    /**
     * When this class is parsed through the raw ApiResponse class, as the requester does, Gson
     * cannot resolve T, so JSON objects in this list come back as generic maps.
     */
    @Expose
    @SerializedName("list")
    private List<T> list;   // 列表

    @Expose
    @SerializedName("num")
    private Integer number;     // 数量

    @Expose
    @SerializedName("todayNum")
    private Integer todayNumber;    // 今日数量

    @Expose
    @SerializedName("count")
    private Integer count;  // 数量

    @Expose
    @SerializedName("status")
    private Integer status; // 状态

    @Expose
    @SerializedName("data")
    private Map data;   // 其他数据
    
    @Expose
    @SerializedName("orderId")
    private String orderId;
    
    @Expose
    @SerializedName("recordId")
    private String recordId;

    @Expose
    @SerializedName("prepayid")
    private String prepayId;

    @Expose
    @SerializedName("appid")
    private String appId;

    @Expose
    @SerializedName("partnerid")
    private String partnerId;

    @Expose
    @SerializedName("package")
    private String packageName;

    @Expose
    @SerializedName("noncestr")
    private String nonceStr;

    /**
     * Kept as the String received, unlike the long ts sent in RequestParams.
     */
    @Expose
    @SerializedName("timestamp")
    private String timestamp;

    @Expose
    @SerializedName("sign")
    private String sign;

    @Expose
    @SerializedName("itemId")
    private Integer itemId;

    @Expose
    @SerializedName("time")
    private long time;

    @Expose
    @SerializedName("au")
    private String authCode;    // 授权码

    @Expose
    @SerializedName("cause")
    private String cause;

    @Expose
    @SerializedName("wxUserInfo")
    private UserInfo wxUserInfo;

    @Expose
    @SerializedName("sex")
    private int sex;

    @Expose
    @SerializedName("headimgurl")
    private String headImgUrl;

    @Expose
    @SerializedName("userId")
    private Long userId;

    @Expose
    @SerializedName("nickname")
    private String nickname;

    @Expose
    @SerializedName("record")
    private List<Object> records;

    @Expose
    @SerializedName("responseCode")
    private String responseCode;

    @Expose
    @SerializedName("orderNo")
    private String orderNo;

    @Expose
    @SerializedName("tn")
    private String tradeNo;

    @Expose
    @SerializedName("mhtOrderNo")
    private String merchantOrderNo;
    
    @Expose
    @SerializedName("conf")
    private ResponseConfig config;  // 配置


    public Integer getAmount() {
        // A missing amount reads as 0.
        return amount != null ? amount : 0;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<WithdrawalInfo> getAmountList() {
        // A new empty list is returned on each call when absent, so anything added to it is lost.
        return amountList != null ? amountList : new ArrayList<WithdrawalInfo>();
    }

    public ResponseConfig getConfig() {
        // When conf is absent, a new empty ResponseConfig is built on every call, so the wrapper
        // getters below still have an object to call getValues on.
        return (config != null ? config : new ResponseConfig());
    }
    public String getAppId() {
        return appId;
    }

    public Integer getBalance() {
        return balance != null ? balance : 0;
    }

    public String getCause() {
        return cause;
    }

    public CommonConfig getCommonConfig() {
        // Builds a new CommonConfig on each call, so repeated calls give separate wrappers over
        // the same values.
        return new CommonConfig(getConfig().getValues());
    }

    public String getEndDate() {
        return endDate;
    }

    public Boolean getHasRedEnvelope() {
        // A missing hasRe key reads as false.
        return hasRedEnvelope == null ? false : hasRedEnvelope;
    }

    public Integer getExchangeRate() {
        return exchangeRate;
    }

    public Map<String, Integer> getBuff() {
        // A new empty map is returned when buff is absent; writes to it are not kept.
        return buff != null ? buff : new HashMap<String, Integer>();
    }

    public Map getData() {
        return data;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public long getInterval() {
        return interval;
    }

    public Integer getItemId() {
        return itemId;
    }

    public List<T> getList() {
        return list;
    }

    public String getMerchantOrderNo() {
        return merchantOrderNo;
    }

    public Integer getMultiple() {
        return multiple;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getPrepayId() {
        return prepayId;
    }


    /**
     * Returns the same list as getList().
     */
    public List<T> getItems() {
        return list;
    }

    public int getRanking() {
        return ranking;
    }

    public RedEnvelopeConfig getRedEnvelopeConfig() {
        // Same pattern as getCommonConfig, with a new RedEnvelopeConfig built on each call.
        return new RedEnvelopeConfig(getConfig().getValues());
    }

    public String getRecordId() {
        return recordId;
    }

    public Long getRedEnvelopeId() {
        return redEnvelopeId;
    }

    public Long getRedEnvelopeTotal() {
        return redEnvelopeTotal;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public int getScore() {
        return score;
    }

    public int getSex() {
        return sex;
    }

    public String getSign() {
        return sign;
    }

    public String getStartDate() {
        return startDate;
    }

    public Integer getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public Integer getRemainAmount() {
        return remainAmount;
    }

    public UnclaimedReward getUnclaimed() {
        return unclaimed;
    }

    public Integer getUid() {
        return uid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public UserInfo getWxUserInfo() {
        return wxUserInfo;
    }
}
