/*
 * Sends the toolbox HTTP calls. Each endpoint method checks the stored user id where required,
 * builds a RequestParams from the context and passes it to request(). request() applies the
 * instance's app key and user id overrides, signs if asked, serializes the params to JSON and
 * returns an ApiResponse. Non-200 replies become a local failure response with code -100 rather
 * than an exception, so callers must check getCode(), while network errors still surface as
 * IOException. Calls run on the calling thread, through a client with three-second connect and
 * read timeouts, against a base URL chosen once from the SDK environment when the class loads.
 */
package com.milefen.gaming.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 工具 API 请求控制
 *
 */
public class ToolboxRequester {
    /**
     * TurntableTools treats -200 as a reachable but disabled service, not as a failure.
     */
    public static final int STATUS_CODE_SUCCESS = 0;    // 正常
    public static final int STATUS_CODE_UNUSABLE = -200;    // 不可用
    private static String serverUrl;    // API 服务端地址

    static {
        String url;
        // Dev builds point at the configured dev host on port 8070; every other environment uses
        // the fixed production address.
        switch (SdkConfig.environment) {
            case Dev:
                url = "http://" + SdkConfig.devHost + ":8070/v1";
                break;
            default:
                url = "https://api.gamesdk.example/v1";
                break;
        }

        serverUrl = url;
    }

    private static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");

    private Logger logger = new Logger(ToolboxRequester.class.getSimpleName());
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();
    /**
     * The builder does not call excludeFieldsWithoutExposeAnnotation, so Expose has no effect here
     * and every non-transient field with a value is written, including multiple; pretty printing
     * changes only whitespace.
     */
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private Context context;
    /**
     * With the one-argument constructor, appKey stays null and userId stays 0, which request()
     * treats as "no override".
     */
    private final String baseUrl;
    private String appKey;
    private int userId;

    ToolboxRequester(Context context) {
        this(context, serverUrl, null, 0);
    }

    ToolboxRequester(Context context, String baseUrl, String appKey, int userId) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.appKey = appKey;
        this.userId = userId;
    }

    /**
     * 获取图片
     * @param url   图片地址
     * @param params    提交参数
     * @return  图片
     * @throws IOException  下载图片异常
     */
    private Bitmap fetchBitmap(String url, RequestParams params) throws GalnovioException, IOException {
        // Rejects the call before any network work when the stored user id is 0.
        if (LocalConfigManager.getInstance().getReUserId() == 0) {
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }
        params.sign();

        String finalUrl = url + "?key=" + params.getAppKey() + "&uid=" + params.getUserId();
        Request request = new Request.Builder()
                .url(finalUrl)
                .get()
                .build();

        // Try-with-resources closes the response once decoding ends; BitmapFactory.decodeStream
        // returns null when the body is not a decodable image.
        try (Response response = httpClient.newCall(request).execute()) {
            InputStream is = response.body().byteStream();
            return BitmapFactory.decodeStream(is);
        }
    }

    /**
     * 发送 API 请求
     * @param baseUrl   服务器地址
     * @param params    请求参数
     * @param sign 是否签名
     * @param usePost   是否使用 POST
     * @return  请求结果
     * @throws IOException  提交请求失败
     */
    private ApiResponse request(String baseUrl, RequestParams params, boolean sign, boolean usePost) throws IOException {
        // Overrides apply only when set: a null appKey or a userId of 0 or less keeps the values
        // the RequestParams constructor read.
        if (this.appKey != null) {
            params.setAppKey(this.appKey);
        }

        if (this.userId > 0) {
            params.setUserId(this.userId);
        }

        // Signing comes after the overrides so that the token covers the final appKey and userId.
        if (sign) {
            params.sign();
        }

        // The key is joined with & when the URL already has a query, so "/user/get?uid=5" becomes
        // "/user/get?uid=5&key=K", while "/login" becomes "/login?key=K".
        String url = baseUrl + (baseUrl.contains("?") ? "&" : "?") + "key=" + params.getAppKey();
        String json = gson.toJson(params);

        Request.Builder requestBuilder;
        if (usePost) {
            RequestBody body = RequestBody.create(jsonType, json);
            requestBuilder = new Request.Builder()
                    .url(url)
                    .post(body);
        } else {
            // For GET the JSON is only logged; the server sees just the query string.
            requestBuilder = new Request.Builder()
                    .url(url)
                    .get();
        }

        Request request = requestBuilder.build();

        logger.debugLog("Request: %s, %s", url, json);
        Response response = httpClient.newCall(request).execute();

        // The body can be read only once, so it is kept as a string for both logging and parsing;
        // no body gives "".
        String responseString = response.body() != null ? response.body().string() : "";
        logger.debugLog("Response(raw): %s : %s", response.code(), responseString);

        ApiResponse apiResponse;
        if (response.code() == 200) {
            // Parsed with a plain Gson into the raw class; an empty 200 body makes fromJson return
            // null.
            apiResponse = new Gson().fromJson(responseString, ApiResponse.class);
        } else {
            assert response.body() != null;
            // Code -100 with status "failure" marks an HTTP-level failure, and the message carries
            // the HTTP code, reason and body text.
            apiResponse = new ApiResponse(-100, "failure",
                    String.format(
                            "Response not success. code: %s; message: %s; body: %s",
                            response.code(),
                            response.message(),
                            responseString
                    ));
        }

        if (logger.isLoggable()) {
            logger.debugLog("Response: %s", gson.toJson(apiResponse));
        }

        return apiResponse;
    }

    /**
     * 获取分享图片地址
     * @return  图片地址
     */
    public static String getImgUrl() {
        // Static and unsigned, built from the class-wide serverUrl rather than an instance's
        // baseUrl.
        return serverUrl + "/user/share?key=" + GameSDK.getAppKey() + "&uid=" + LocalConfigManager.getInstance().getReUserId();
    }

    /**
     * 获取用户信息
     * @return  用户信息
     * @throws IOException  提交请求失败
     */
    ApiResponse getUser() throws GalnovioException, IOException {
        if (LocalConfigManager.getInstance().getReUserId() == 0) {
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }
        RequestParams params = new RequestParams(context);
        // The uid in the query comes from the params, which hold the stored id when it is
        // positive.
        return request(baseUrl + "/user/get?uid=" + params.getUserId(), params, true, false);
    }

    /**
     * 邀请
     * @return  邀请结果
     * @throws IOException  提交请求失败
     */
    ApiResponse inviteUser(int parentUserId) throws GalnovioException, IOException {
        if (LocalConfigManager.getInstance().getReUserId() == 0) {
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }
        RequestParams params = new RequestParams(context);
        // The promoter id given by the caller goes into the query as pid.
        return request(baseUrl + "/user/invite?uid=" + params.getUserId()+"&pid="+parentUserId, params, true, false);
    }

    /**
     * 登录
     * @param secretKey 用户标识
     * @return  登录结果
     * @throws IOException  提交请求失败
     */
    ApiResponse login(String secretKey) throws IOException {
        RequestParams params = new RequestParams(context);
        params.setSecretKey(secretKey);
        // The only call here with no login check and no signing; the secretKey travels in the POST
        // body.
        return request(baseUrl + "/login", params, false, true);
    }

    /**
     * 保存用户信息
     * @param data  用户信息
     * @return  保存结果
     * @throws IOException  提交请求失败
     */
    ApiResponse saveUser(Map data) throws GalnovioException, IOException {
        if (LocalConfigManager.getInstance().getReUserId() == 0) {
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }
        RequestParams params = new RequestParams(context);
        params.setData(data);
        return request(baseUrl + "/user/save", params, true, true);
    }

    /**
     * 获取分享图片
     * @return  分享图片
     * @throws IOException  提交请求失败
     */
    Bitmap getShareImage() throws GalnovioException, IOException {
        RequestParams params = new RequestParams(context);
        // Sets uid straight from local config, even when that value is 0; fetchBitmap then rejects
        // the 0 case.
        params.setUserId(LocalConfigManager.getInstance().getReUserId());
        return fetchBitmap(baseUrl + "/user/share", params);
    }

    /**
     * 微信登录
     * @param code  微信授权码
     * @return  登录结果
     * @throws IOException  提交请求失败
     */
    ApiResponse wxLogin(String code) throws GalnovioException, IOException {
        if (LocalConfigManager.getInstance().getReUserId() == 0) {
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }
        RequestParams params = new RequestParams(context);
        params.setCode(code);
        // Needs a stored user id first, then posts the authorization code as a signed request.
        return request(baseUrl + "/wxlogin", params, true, true);
    }

    /**
     *获取推广者信息
     * @return  请求结果
     * @throws IOException  提交请求失败
     */
    ApiResponse getParent() throws GalnovioException, IOException {
        if (LocalConfigManager.getInstance().getReUserId() == 0) {
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }
        RequestParams params = new RequestParams(context);
        return request(baseUrl + "/user/parent?uid=" + params.getUserId(), params, true, false);
    }


}
