/*
 * Sends ranking HTTP calls. postScore, fetchRanking and fetchRankList each build a RequestParams
 * and an endpoint URL, then pass both to sendRequest. sendRequest applies this instance's app key
 * and user id, appends the key to the query string, runs the call synchronously on the caller's
 * thread, and turns the reply into an ApiResponse. The default base URL is picked once per class
 * load from SdkConfig.environment, unless a caller passes its own. Because execute() blocks,
 * callers run these methods off the main thread; RankingTools does so through its executor.
 */
package com.milefen.gaming.toolbox.ranking;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataRank;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.RequestParams;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.utils.CodeUtils;
import com.milefen.gaming.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 排行榜接口请求的方法
 */
public class RankingApi {

    private static String defaultBaseUrl;

    static {
        // This runs once when the class loads, so a later change to SdkConfig.environment does not
        // affect instances made afterwards with the short constructor.
        switch (SdkConfig.environment) {
            // Dev uses the configured dev host on port 8072; every other environment falls through
            // to the fixed remote host.
            case Dev:
                defaultBaseUrl = "http://" + SdkConfig.devHost + ":8072/v2/rank";
                break;
            default:
                defaultBaseUrl = "https://r.sdk.gamekit.example/v2/rank";
                break;
        }
    }

    private final static MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    private Logger logger = new Logger(RankingApi.class.getSimpleName());
    private final String baseUrl;
    /**
     * With three-second connect and read timeouts, a slow server surfaces as an IOException from
     * sendRequest.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();
    /**
     * Pretty printing only shapes the POST body and log output; parsing in sendRequest uses a
     * separate plain Gson.
     */
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private String appKey;
    private int userId;
    private Context context;

    /**
     * appKey overrides the params only when non-null, and userId only when positive; see
     * sendRequest.
     */
    public RankingApi(Context context, String baseUrl, String appKey, int userId) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.appKey = appKey;
        this.userId = userId;
    }

    public RankingApi(Context context) {
        // No app key override. The user id is read once here, so a login after construction does
        // not change this.userId.
        this(context, defaultBaseUrl, null, LocalConfigManager.getInstance().getReUserId());
    }

    /**
     * Every url passed in already carries a '?' query, because the key is appended with '&'. A
     * non-200 status is not thrown: it becomes an ApiResponse with code -100 that carries the
     * status, message and body. Network failures propagate as IOException.
     */
    private ApiResponse sendRequest(String url, RequestParams rp, boolean isPost) throws IOException {
        if (appKey != null) {
            rp.setAppKey(appKey);
        }
        if (userId > 0) {
            rp.setUserId(userId);
        }
        Request request;
        Request.Builder requestBuilder;
        // The key is read from rp after the override above, so an appKey set on this instance wins
        // over the one RequestParams started with.
        url += "&key=" + rp.getAppKey();
        if (isPost) {
            String json = gson.toJson(rp);
            logger.debugLog("Request: %s, %s", url, json);
            RequestBody body = RequestBody.create(jsonMediaType, json);
            requestBuilder = new Request.Builder()
                    .url(url)
                    .post(body);
        } else {
            logger.debugLog("Request: %s", url);
            requestBuilder = new Request.Builder()
                    .url(url)
                    .get();
        }

        request = requestBuilder.build();
        Response response = httpClient.newCall(request).execute();

        ApiResponse apiResponse;
        String responseBody;
        // A missing body becomes an empty string, so the log and the error text below still
        // format.
        if (response.body() != null) {
            responseBody = response.body().string();
        } else {
            responseBody = "";
        }
        logger.debugLog("Response(raw): %s : %s", response.code(), responseBody);
        // Only 200 is parsed. The TypeToken makes getData() deserialize into
        // CommonResponseDataRank rather than a generic map.
        if (response.code() == 200) {
            Type type = new TypeToken<ApiResponse<CommonResponseDataRank>>() {
            }.getType();
            apiResponse = new Gson().fromJson(responseBody, type);
        } else {
            assert response.body() != null;
            apiResponse = new ApiResponse(-100, "failure",
                    String.format("Response not success. code: %s; message: %s; body: %s", response.code(), response.message(), responseBody));
        }

        // Checked first so the pretty re-serialization is skipped when logging is off.
        if (logger.isLoggable()) {
            logger.debugLog("Response: %s", gson.toJson(apiResponse));
        }
        return apiResponse;
    }

    /**
     * 上传最新的积分到服务器
     */
    public ApiResponse postScore(int score, String key, int rankId) throws GalnovioException, IOException {
        // Login is judged by the stored user id, not this.userId, and fails before any network
        // work.
        if (LocalConfigManager.getInstance().getReUserId() == 0) {
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }
        RequestParams rp = new RequestParams(context);
        rp.sign();
        rp.setScore(score);
        rp.setRankKey(key);
        rp.setRewardIndex(rankId);
        // The score and this instance's user id also travel in the query string; the score is in
        // the JSON body as well.
        String url = baseUrl + "/score?userId=" + this.userId + "&score=" + score;
        return sendRequest(url, rp, true);
    }

    /**
     * 获取当前的排行和积分
     */
    ApiResponse fetchRanking(String rankKey, int rankId, String date) throws GalnovioException, IOException {
        if (LocalConfigManager.getInstance().getReUserId() == 0) {
            throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }
        RequestParams rp = new RequestParams(context);
        rp.setRankKey(rankKey);
        rp.setRewardIndex(rankId);
        // uid is whatever RequestParams holds before sendRequest applies the userId override.
        String url = baseUrl + "/ranking?uid=" + rp.getUserId()
                + "&rk=" + rankKey + "&ri=" + rankId;
        if (CodeUtils.isNotEmpty(date))
            url += "&date=" + date;
        return sendRequest(url, rp, false);
    }

    /**
     * 获取当前key的排行榜
     */
    public ApiResponse fetchRankList(String rankKey, int rankId, String date) throws IOException {
        // Unlike the other two calls, there is no login check, so the list can be fetched without
        // a stored user id.
        RequestParams rp = new RequestParams(context);
        String url = baseUrl + "/list?rk=" + rankKey + "&ri=" + rankId;
        if (CodeUtils.isNotEmpty(date))
            url += "&date=" + date;
        return sendRequest(url, rp, false);
    }
}
