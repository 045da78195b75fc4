/*
 * Gathers the fields sent with each API call. The constructor reads device, app, install and
 * account details from platform helpers and local config, callers then set per-endpoint extras,
 * and sign() derives a token from four of the fields. Gson turns the object into JSON, with keys
 * taken from the SerializedName values. Under Gson's default settings, boxed fields left null are
 * omitted. Primitive fields such as score, rankType, rewardIndex and payType are always written,
 * as 0 when unset. Any setAppKey or setUserId call must come before sign(), because both values
 * feed the token.
 */
package com.milefen.gaming.toolbox;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.umeng.commonsdk.UMConfigure;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.LifecycleTracker;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.config.UserIdProvider;
import com.milefen.gaming.oaid.OaidHelper;
import com.milefen.gaming.utils.AppUtils;
import com.milefen.gaming.utils.CommonUtils;
import com.milefen.gaming.utils.DeviceUtils;
import com.milefen.gaming.utils.EmulatorUtils;

import java.util.Map;

/**
 * 请求参数
 * 
 */
public class RequestParams {
    @Expose
    @SerializedName("ak")
    private String appKey = GameSDK.getAppKey();  // App key

    @Expose
    @SerializedName("uid")
    private Integer userId; // 用户 ID

    @Expose
    @SerializedName("yldid")
    private String deviceId;     // 设备 ID

    /**
     * Fixed at construction, so reusing one instance for several requests reuses the same ts and
     * the same token input.
     */
    @Expose
    @SerializedName("ts")
    private long timestamp;  // 时间戳

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("sv")
    private Integer sdkVersion; // SDK 版本号

    @Expose
    @SerializedName("av")
    private String appVersion;  // App 版本号

    @Expose
    @SerializedName("avc")
    private Integer appVersionCode; // App 版本号

    @Expose
    @SerializedName("pid")
    private Integer productId;  // 产品 ID

    @Expose
    @SerializedName("platform")
    private String platform;    // 平台

    @Expose
    @SerializedName("dt")
    private String deviceType;  // 设备类型

    @Expose
    @SerializedName("sk")
    private String secretKey;   // 用户标识

    @Expose
    @SerializedName("umid")
    private String umId;        // UM ID

    @Expose
    @SerializedName("imei")
    private String imei;        // IMEI

    @Expose
    @SerializedName("aid")
    private String androidId;       // Android ID

    @Expose
    @SerializedName("aaid")
    private String advertisingId;       // 广告标识符

    @Expose
    @SerializedName("channel")
    private String channel;     // 渠道

    @Expose
    @SerializedName("pct")
    private String percent;     // 百分比

    @Expose
    @SerializedName("ie")
    private Boolean isEmulator; // 是否模拟器

    /* 额外数据 */
    @Expose
    @SerializedName("ii")
    private Integer itemId;

    @Expose
    @SerializedName("amount")
    private Integer amount;

    @Expose
    @SerializedName("level")
    private String level;

    @Expose
    @SerializedName("uak")
    private String userAppKey;  // 用户 AppKey

    @Expose
    @SerializedName("score")
    private int score;          // 分数

    @Expose
    @SerializedName("rankType")
    private int rankType;

    @Expose
    @SerializedName("rk")
    private String rankKey;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("au")
    private String authCode;    // 授权码

    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("data")
    private Map data;

    @Expose
    @SerializedName("placekey")
    private String placeKey;

    @Expose
    @SerializedName("desc")
    private String description;

    @Expose
    @SerializedName("reid")
    private Long redEnvelopeId;

    @Expose
    @SerializedName("ri")
    private int rewardIndex;    // 奖励序号

    /**
     * Unlike its neighbours this field has no Expose annotation and is public; it is still written
     * whenever the Gson in use does not restrict output to exposed fields.
     */
    @SerializedName("multiple")
    public Integer multiple;    // 倍数

    @Expose
    @SerializedName("iv")
    private String installVersion;  // 安装版本

    @Expose
    @SerializedName("ic")
    private String installChannel;  // 安装渠道

    @Expose
    @SerializedName("at")
    private long actTime;    // 激活时间
    @Expose
    @SerializedName("puid")
    private Long parentUserId;  // 推广人ID

    @Expose
    @SerializedName("pt")
    private int payType;        // 付款类型

    @Expose
    @SerializedName("code")
    private String code;        // 授权码

    @Expose
    @SerializedName("type")
    private Integer type;       // 类型

    @Expose
    @SerializedName("mhtOrderNo")
    private String merchantOrderNo; // 商户订单号

    @Expose
    @SerializedName("ip")
    private String ip;              // 用户IP

    @Expose
    @SerializedName("debug")
    private boolean debug;          // 是否调试模式

    @Expose
    @SerializedName("bi")
    private String buildInfo;       // 编译信息

    @Expose
    @SerializedName("oaid")
    private String oaid;            // Open Advertising Identifier

    @Expose
    @SerializedName("ua")
    private String userAgent;       // User-Agent

    public RequestParams(Context context) {
        this.isEmulator = EmulatorUtils.isEmulator(context);    // 模拟器标识
        this.appVersion = AppUtils.getVersionName(context);     // App版本
        this.appVersionCode = AppUtils.getVersionCode(context); // App版本代码
        // Fixed SDK version value sent as sv on every request.
        this.sdkVersion = 87; // SDK版本
        this.platform = "android";  // 平台
        // A large layout gives the value "table", otherwise "phone"; the server receives these
        // strings exactly as written.
        this.deviceType = DeviceUtils.isLargeLayout(context) ? "table" : "phone";    // 设备类型
        this.imei = DeviceUtils.getImei(context);   // IMEI
        this.androidId = DeviceUtils.getAndroidId(context);     // Android ID
        this.advertisingId = DeviceUtils.getAdvertisingId(context); // 广告ID
        // This device id is one of the four token inputs used by sign().
        this.deviceId = UserIdProvider.getInstance().getUid(context);      // 设备 ID
        Integer userId = LocalConfigManager.getInstance().getReUserId();    // 用户ID
        // A missing, zero or negative stored id becomes null, so Gson omits uid and sign() formats
        // it as the text "null"; for example, a stored 0 gives null here.
        this.userId = (userId != null && userId > 0) ? userId : null;   // 用户ID验证
        this.timestamp = System.currentTimeMillis();    // 时间戳
        this.actTime = LocalConfigManager.getInstance().getActTime();    // 激活时间
        this.umId = UMConfigure.getUMIDString(context);     // UM ID
        this.channel = GameSDK.getChannel();    // 分发渠道
        this.userAppKey = LocalConfigManager.getInstance().getAccessToken();    // 用户 AppKey
        this.productId = LocalConfigManager.getInstance().getUserRank();    // 用户 分级
        this.installVersion = LocalConfigManager.getInstance().getInstallVersion(); // 安装 版本号
        this.installChannel = LocalConfigManager.getInstance().getInstallChannel(); // 安装渠道
        long parentUserId = LocalConfigManager.getInstance().getParentUserId(); // 推广人 ID
        // Left null, and so omitted, when the stored promoter id is 0 or negative; otherwise the
        // same value is read a second time and boxed.
        if (parentUserId > 0) {
            this.parentUserId = LocalConfigManager.getInstance().getParentUserId();
        }
        // True when both the debug-APK and debuggable flags hold, or whenever logging is enabled
        // on its own.
        this.debug = (GameSDK.isdebugApk() && GameSDK.isDebugable()) || GameSDK.isLoggable();

        this.buildInfo = "Build/" + Build.ID;
        this.oaid = OaidHelper.getStoredOaid(context);

        // The user agent is collected only while LifecycleTracker reports not activated, and it is
        // read from the SDK's main context rather than the context passed in.
        if (!LifecycleTracker.isActivated()) {
            this.userAgent = DeviceUtils.getUserAgent(GameSDK.getMainContext());
        }
    }

    /**
     * The token is CommonUtils.md5 over appKey, timestamp, userId and deviceId joined with no
     * separator, with the SdkConfig key bytes as the second argument; for example appKey "k", ts
     * 1000, userId 5, deviceId "d" give the input "k10005d", and a null userId gives "k1000nulld".
     */
    public void sign() {
        this.token = CommonUtils.md5(
                String.format("%s%s%s%s",
                        this.appKey,
                        this.timestamp,
                        this.userId,
                        this.deviceId),
                new String(SdkConfig.keyBytes)
        );
    }

    public void setRewardIndex(int index) {
        this.rewardIndex = index;
    }

    public void setMultiple(Integer multiple) {
        this.multiple = multiple;
    }

    public void setRedEnvelopeId(Long redEnvelopeId) {
        this.redEnvelopeId = redEnvelopeId;
    }

    public void setData(Map data) {
        this.data = data;
    }

    /**
     * Must be called before sign(), because the app key is part of the token.
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setScore(int score) { this.score = score;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Like setAppKey, this must run before sign() for the token to cover the new id.
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLevel() {
        return this.level;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setPlaceKey(String placeKey) {
        this.placeKey = placeKey;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public void setRankKey(String rankKey) {
        this.rankKey = rankKey;
    }

    /**
     * In the requester shown, only login() sets this, and it travels as sk in the POST body.
     */
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sent under the JSON key code; wxLogin uses it for the WeChat authorization code.
     */
    public void setCode(String code) {
        this.code = code;
    }
}
