/*
 * Builds JSON requests from RequestParams, sends them synchronously with OkHttp to a server chosen
 * by SdkConfig.environment, and turns each reply into an ApiResponse. Each endpoint method sets
 * its own fields and path and goes through sendRequest to executeRequest, which appends the key
 * query parameter, picks GET or POST and normalizes the reply. Calls block the calling thread, so
 * PayTools and PaymentExecutor invoke them from their worker executors.
 */
package com.milefen.gaming.toolbox.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataProduct;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.RequestParams;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Easy interactions with remote API via HTTP
 */
public class PaymentApiClient {

    /**
     * Fixed once at class load; the Dev environment uses devHost on port 8070.
     */
    private static String baseUrl;
    private int platformId;
    private static final MediaType jsonMediaType;
    private final String serverUrl;
    private Logger logger = new Logger(PaymentApiClient.class.getSimpleName());

    static {
        String baseDomain;
        switch (SdkConfig.environment){
            case Dev: baseDomain = "http://" + SdkConfig.devHost + ":8070"; break;
            default: baseDomain = "https://r.sdk.example/";
        }

        baseUrl = baseDomain;
        jsonMediaType = MediaType.get("application/json; charset=utf-8");
    }

    /**
     * Exceeding either timeout throws an IOException, which the calling tasks turn into failure
     * callbacks.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();

    /**
     * Pretty printing shapes both the request body and the debug logs.
     */
    private Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    private Context context;
    private String sessionToken;

    public PaymentApiClient(Context context) {
        // No session token and a platform id of 0, so executeRequest leaves appKey and userId as
        // RequestParams set them.
        this(context, baseUrl, null, 0);
    }

    public PaymentApiClient(Context context, String serverUrl, String sessionToken, int platformId) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.sessionToken = sessionToken;
        this.platformId = platformId;
    }

    /**
     * The flag selects POST when true and GET otherwise; needNonce is always false on this path,
     * so params.sign() is not called.
     */
    private ApiResponse sendRequest(String url, RequestParams params, boolean queryString) throws IOException {
        return executeRequest(url, params, false, queryString);
    }

    private ApiResponse executeRequest(String url, RequestParams params, boolean needNonce, boolean post) throws IOException {
        if (sessionToken != null) {
            params.setAppKey(sessionToken);
        }
        if (platformId > 0) {
            params.setUserId(platformId);
        }
        if (needNonce) {
            params.sign();
        }

        // ".../b/wx/check?id=R1" with app key K becomes ".../b/wx/check?id=R1&key=K"; a URL
        // without "?" gets "?key=K".
        String urlPath = url.contains("?") ? url + "&key="+ params.getAppKey() : url + "?key="+ params.getAppKey();

        String payload = gson.toJson(params);

        logger.debugLog("Request: %s, %s", urlPath, payload);

        Response response;
        // The body is built for both methods, but only POST attaches it; a GET sends just the URL.
        RequestBody body = RequestBody.create(jsonMediaType, payload);
        Request.Builder builder;
        if (post) {
            builder = new Request.Builder().url(urlPath)
                    .post(body);
        } else {
            builder = new Request.Builder().url(urlPath).get();
        }

        Request httpRequest = builder.build();
        // Synchronous call; Android rejects network access on the main thread, so this must run on
        // a worker.
        response = httpClient.newCall(httpRequest).execute();
        String responseContent = response.body() != null ? response.body().string() : "";

        logger.debugLog("Response(raw): %s : %s", response.code(), responseContent);

        ApiResponse apiResponse;
        if (response.code() == 200 && !responseContent.isEmpty()) {
            Type type;
            // Gson reads JSON numbers in an untyped Map as Double, so a numeric data such as
            // {"code":0,"data":2} is moved to intData as 2 and re-parsed; queryWxOrder's callers
            // read getIntData. Other replies are parsed with data as CommonResponseDataProduct.
            Map resMaps = new Gson().fromJson(responseContent, Map.class);
            if (resMaps.containsKey("data") && resMaps.get("data") instanceof Double) {
                String dataStr = "" + resMaps.get("data");
                resMaps.put("intData",(int) Double.parseDouble(dataStr));
                resMaps.remove("data");
                String payloadCheckOrder = new Gson().toJson(resMaps);
                apiResponse = new Gson().fromJson(payloadCheckOrder, ApiResponse.class);
            } else {
                type = new TypeToken<ApiResponse<CommonResponseDataProduct>>() {
                }.getType();
                apiResponse = new Gson().fromJson(responseContent, type);
            }
        } else {
            assert response.body() != null;
            // A non-200 status or empty body becomes code -100 with the status, reason and body in
            // the message, so callers' code 0 check treats it as a failure.
            apiResponse = new ApiResponse(-100, "failure", String.format("Response not success. code: %s; message: %s; body: %s", response.code(), response.message(), responseContent));
        }

        if (logger.isLoggable()) {
            logger.debugLog("Response: %s", gson.toJson(apiResponse));
        }

        return apiResponse;
    }

    /**
     * Throws before any network call when no user id is stored.
     */
    ApiResponse fetchItemList() throws GalnovioException, IOException {
        if (LocalConfigManager.getInstance().getReUserId() == 0){
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }

        if (LocalConfigManager.getInstance().getReUserId() == 0){
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }

        RequestParams requestParams = new RequestParams(this.context);

        return sendRequest(serverUrl + "/v1/item/list", requestParams, false);
    }

    ApiResponse createWxPrepayOrder(Integer goodsId) throws GalnovioException, IOException {
        if (LocalConfigManager.getInstance().getReUserId() == 0){
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }
        RequestParams params = new RequestParams(context);
        params.setItemId(goodsId);
        // POST; login is required first.
        return sendRequest(serverUrl + "/b/wx", params, true);
    }

    /**
     * Unlike the WeChat methods there is no login check; payExtra travels as the percent field.
     */
    ApiResponse createOrder(Integer goodsId, String payExtra) throws IOException {

        RequestParams params = new RequestParams(context);
        params.setItemId(goodsId);
        params.setPercent(payExtra);
        if (SdkConfig.environment == SdkConfig.Environment.Dev){
            params.setIp("192.168.106.205");
        }
        return sendRequest(serverUrl + "/b", params, true);
    }

    ApiResponse<Integer> queryWxOrder(String recordId) throws GalnovioException, IOException {
        if (LocalConfigManager.getInstance().getReUserId() == 0){
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }
        RequestParams params = new RequestParams(context);
        // GET with the record id as a query parameter, to which executeRequest adds the key.
        return sendRequest(serverUrl + "/b/wx/check" + "?id=" + recordId, params, false);
    }

    ApiResponse queryOrder(String orderNo) throws IOException {
        RequestParams params = new RequestParams(context);
        // GET by order number, without a login check; PaymentExecutor's polling task uses it.
        return sendRequest(serverUrl + "/b/check" + "?orderNo=" + orderNo, params,false);
    }

}
