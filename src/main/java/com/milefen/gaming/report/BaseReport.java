/*
 * Common envelope for reports serialized to JSON. The Context constructor snapshots app, OS,
 * device, identifier, network and user fields, and subclasses set msgType and a data list of
 * payload objects. Only @Expose fields are serialized, under their short @SerializedName keys;
 * rowId, endpoint and cachedJson stay local. toJsonString returns a string set with setCachedJson
 * if there is one, otherwise serializes with Gson. fromJson rebuilds a report of a given class
 * using the same field filter.
 */
package com.milefen.gaming.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.umeng.commonsdk.UMConfigure;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.LifecycleTracker;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.config.UserIdProvider;
import com.milefen.gaming.oaid.OaidHelper;
import com.milefen.gaming.utils.AppUtils;
import com.milefen.gaming.utils.DeviceUtils;
import com.milefen.gaming.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

abstract public class BaseReport<T> {
    @Expose
    @SerializedName("ak")
    private String appKey;
    @Expose
    @SerializedName("svc")
    private int serviceVersion;
    @Expose
    @SerializedName("pkg")
    private String packageName;
    @Expose
    @SerializedName("dname")
    private String displayName;
    @Expose
    @SerializedName("vn")
    private String versionName;
    @Expose
    @SerializedName("vc")
    private int versionCode;
    @Expose
    @SerializedName("pf")
    private String platform;
    @Expose
    @SerializedName("osv")
    private String osVersion;
    @Expose
    @SerializedName("osvc")
    private int osVersionCode;
    @Expose
    @SerializedName("o")
    private String os;
    @Expose
    @SerializedName("tz")
    private String timeZone;
    @Expose
    @SerializedName("ts")
    private long timestamp;
    @Expose
    @SerializedName("lang")
    private String language;
    @Expose
    @SerializedName("dt")
    private String deviceType;
    @Expose
    @SerializedName("screen")
    private String screen;
    @Expose
    @SerializedName("density")
    private float density;
    @Expose
    @SerializedName("imei")
    private String imei;
    @Expose
    @SerializedName("imsi")
    private String imsi;
    @Expose
    @SerializedName("aid")
    private String androidId;
    @Expose
    @SerializedName("aaid")
    private String advertisingId;
    @Expose
    @SerializedName("idfa")
    private String idfa; // ios, android => imei
    @Expose
    @SerializedName("yldid")
    private String yldId;

    @Expose
    @SerializedName("ua")
    private String userAgent;
    @Expose
    @SerializedName("man")
    private String manufacturer;
    @Expose
    @SerializedName("model")
    private String model;
    @Expose
    @SerializedName("carrier")
    private String carrier;
    @Expose
    @SerializedName("lon")
    private String longitude;
    @Expose
    @SerializedName("lat")
    private String latitude;
    @Expose
    @SerializedName("nt")
    private String network;
    @Expose
    @SerializedName("u_gender")
    private String userGender;
    @Expose
    @SerializedName("u_age")
    private String userAge;
    @Expose
    @SerializedName("ug")
    private String userGroup;
    @Expose
    @SerializedName("pid")
    private String platformId;
    @Expose
    @SerializedName("channel")
    private String channel;
    @Expose
    @SerializedName("umid")
    private String umid;
    @Expose
    @SerializedName("at")
    private long accessTime;
    @Expose
    @SerializedName("uak")
    private String userAccessKey;

    @Expose
    @SerializedName("data")
    List<T> data;

    /**
     * When set, toJsonString returns this string unchanged instead of serializing the current
     * fields.
     */
    private String cachedJson = null;
    private String endpoint;
    @Expose
    @SerializedName("mt")
    String msgType;

    @Expose
    @SerializedName("uid")
    private Long userId;
    @Expose
    @SerializedName("iv")
    private String installVersion;
    @Expose
    @SerializedName("ic")
    private String installChannel;
    @Expose
    @SerializedName("puid")
    private Long parentUserId;
    @Expose
    @SerializedName("status")
    private Integer status;

    /**
     * Starts at 0, so the first nextSequence returns 1. As a static field it starts over in each
     * new process.
     */
    static long sequence = 0;

    /**
     * The class-level lock makes each increment and read atomic across threads.
     */
    public static long nextSequence() {
        synchronized (BaseReport.class) {
            return ++sequence;
        }
    }

    @Expose
    @SerializedName("bi")
    private String buildInfo;

    @Expose
    @SerializedName("oaid")
    private String oaid;

    /**
     * Excluded from Gson in both directions, so the local row number is kept out of the JSON.
     */
    @Expose(serialize = false, deserialize = false)
    private int rowId;

    public BaseReport() {
    }

    /**
     * Every value is read here, so a report reflects state when it was created rather than when it
     * is sent.
     */
    public BaseReport(Context context) {
        this.appKey = GameSDK.getAppKey();
        this.serviceVersion = 87;
        this.packageName = AppUtils.getPackageName(context);
        this.displayName = AppUtils.getAppName(context);
        this.versionName = AppUtils.getVersionName(context);
        this.versionCode = AppUtils.getVersionCode(context);
        this.platform = "android";
        this.osVersion = Build.VERSION.RELEASE;
        this.osVersionCode = Build.VERSION.SDK_INT;
        this.timeZone = TimeZone.getDefault().getID();
        this.timestamp = System.currentTimeMillis();
        this.language = DeviceUtils.getLanguage();
        // deviceType is "table" for a large layout and "phone" otherwise.
        this.deviceType = DeviceUtils.isLargeLayout(context) ? "table" : "phone";
        DisplayMetrics dm = DeviceUtils.getDisplayMetrics(context);
        this.screen = dm.widthPixels + "x" + dm.heightPixels;
        this.imei = DeviceUtils.getImei(context);
        this.imsi = DeviceUtils.getImsi(context);
        this.androidId = DeviceUtils.getAndroidId(context);
        this.advertisingId = DeviceUtils.getAdvertisingId(context);
        // idfa carries the IMEI, or the Android ID when the IMEI is null or empty.
        this.idfa = TextUtils.isEmpty(imei) ? DeviceUtils.getAndroidId(context) : imei;
        this.yldId = UserIdProvider.getInstance().getUid(context);
        // The user agent is gathered only before activation, using the SDK's main context. After
        // activation ua stays null and Gson omits it.
        if (!LifecycleTracker.isActivated()) {
            this.userAgent = DeviceUtils.getUserAgent(GameSDK.getMainContext());     // activation, 同步获取。
        }

        this.manufacturer = Build.MANUFACTURER;
        this.model = DeviceUtils.getDeviceModel(context);
        this.carrier = DeviceUtils.getOperatorName(context);
        this.network = NetworkUtils.getNetworkType(context);
        this.platformId = UserIdProvider.getInstance().getUid(context);
        this.channel = GameSDK.getChannel();
        this.umid = UMConfigure.getUMIDString(context);
        this.accessTime = LocalConfigManager.getInstance().getActTime();
        this.userAccessKey = LocalConfigManager.getInstance().getAccessToken();
        data = new ArrayList<>();

        // uid is set only for a non-null, non-zero id; otherwise it stays null and is left out of
        // the JSON.
        if (LocalConfigManager.getInstance().getReUserId() != null && 0 != LocalConfigManager.getInstance().getReUserId().intValue()) {
            this.userId = LocalConfigManager.getInstance().getReUserId().longValue();
        }

        this.installVersion = LocalConfigManager.getInstance().getInstallVersion();
        this.installChannel = LocalConfigManager.getInstance().getInstallChannel();

        // puid is likewise set only for positive values.
        if (LocalConfigManager.getInstance().getParentUserId() > 0) {
            this.parentUserId = LocalConfigManager.getInstance().getParentUserId();
        }

        this.status = LocalConfigManager.getInstance().getUserId();

        this.buildInfo = "Build/" + Build.ID;

        this.oaid = OaidHelper.getStoredOaid(context);
    }

    public static BaseReport fromJson(String value, Class type) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return (BaseReport) gson.fromJson(value, type);
    }

    public List<T> getData() {
        return data;
    }

    public void setRowId(int id) {
        rowId = id;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Replaces the list; the subclasses shown pass a one-element list holding their payload.
     */
    public void setData(List<T> list) {
        data = list;
    }

    public int getRowId() {
        return rowId;
    }

    public void setCachedJson(String json) {
        cachedJson = json;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getMsgType() {
        return msgType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * disableHtmlEscaping keeps characters such as <, >, & and = literal instead of Unicode
     * escapes.
     */
    public String toJsonString() {
        if (cachedJson != null) {
            return cachedJson;
        }
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        return gson.toJson(this);
    }
}
