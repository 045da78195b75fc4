/*
 * Calls the reward backend to claim, open, multiply and withdraw red envelopes, and reads
 * withdrawal, coin and receipt records. Each call builds RequestParams from the context, adds its
 * own fields and goes through execute. execute applies the injected app key and user id, signs
 * when asked, appends the key query parameter and sends either a JSON POST or a plain GET. The
 * claim, open, multiple and withdrawal endpoints sit under a reward path picked once in the
 * constructor from local configuration, while the read endpoints use fixed paths.
 */
package com.milefen.gaming.toolbox;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.utils.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RedEnvelopeClient {

  private static String defaultBaseUrl;

  static {
    // Dev targets the configured development host on port 8074, and all other environments use the
    // fixed production host.
    switch (SdkConfig.environment) {
      case Dev:
        defaultBaseUrl = "http://" + SdkConfig.devHost + ":8074";
        break;
      default:
        defaultBaseUrl = "https://rewards.example";
        break;
    }
  }

  private static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");
  private static String coinPath = "coin";
  private static String rePath = "re";
  private Logger logger = new Logger(RedEnvelopeClient.class.getSimpleName());
  private OkHttpClient httpClient = new OkHttpClient.Builder()
          .connectTimeout(3, TimeUnit.SECONDS)
          .readTimeout(3, TimeUnit.SECONDS)
          .build();
  private Gson gson = new GsonBuilder()
          .setPrettyPrinting()
          .create();
  private Context context;
  private final String baseUrl;
  private String appKey;
  private int userId;
  private String rewardPath = "";
  /**
   * Holds the parameters of the latest claim call; it is set before the request is sent, so it is
   * kept even if the call fails.
   */
  RequestParams lastRequest;

  RedEnvelopeClient(Context context) {
    this(context, defaultBaseUrl, null, 0);
  }

  RedEnvelopeClient(Context context, String baseUrl, String appKey, int userId) {
    this.context = context;
    this.baseUrl = baseUrl;
    this.appKey = appKey;
    this.userId = userId;

    // Read only once here, so a later change to the red envelope config does not affect an
    // existing client; true selects "re" and false selects "coin".
    boolean isRe = LocalConfigManager.getInstance().getRedEnvelopeConfig().isRe();
    rewardPath = isRe ? rePath : coinPath;
  }

  private ApiResponse post(String url, RequestParams params) throws IOException {
    return execute(url, params, true, true);
  }

  private ApiResponse execute(String url, RequestParams params, boolean signed, boolean post) throws IOException {
    if (appKey != null) {
      params.setAppKey(appKey);
    }
    if (userId > 0) {
      params.setUserId(userId);
    }
    if (signed) {
      params.sign();
    }
    // The separator depends on whether url already has a query, so "/coin/record?uid=5" becomes
    // "/coin/record?uid=5&key=K", while "/re/open" becomes "/re/open?key=K".
    String fullUrl = url + (url.contains("?") ? "&" : "?") + "key=" + params.getAppKey();
    String paramsJson = gson.toJson(params);

    final Request.Builder requestBuilder;
    // A GET sends no body, so only the query string reaches the server.
    if (post) {
      RequestBody body = RequestBody.create(jsonType, paramsJson);
      logger.debugLog("Request: %s, %s", fullUrl, paramsJson);
      requestBuilder = new Request.Builder().url(fullUrl).post(body);
    }
    else {
      logger.debugLog("Request: %s", fullUrl);
      requestBuilder = new Request.Builder().url(fullUrl).get();
    }

    Request request = requestBuilder.build();

    Response response = httpClient.newCall(request).execute();
    String body = response.body() != null ? response.body().string() : "";
    logger.debugLog("Response(raw): %s : %s", response.code(), body);
    ApiResponse apiResponse;
    // An empty 200 body also takes the failure branch, so a response is never parsed from nothing.
    if (response.code() == 200 && !body.isEmpty()) {
      // list payloads are moved to dataList so they map onto the response type
      Map result = new Gson().fromJson(body, Map.class);
      // A body such as {"code":0,"data":[a,b]} is rewritten to
      // {"code":0,"data":null,"dataList":[a,b]} before the final parse.
      if (result.containsKey("data")) {
        if (result.get("data") instanceof List) {
          result.put("dataList", result.get("data"));
          result.put("data", null);
          body = new Gson().toJson(result);
        }
      }
      apiResponse = new Gson().fromJson(body, ApiResponse.class);
    }
    else {
      assert response.body() != null;
      apiResponse = new ApiResponse(-100, "failure", String.format("Response not success. code: %s; message: %s; body: %s", response.code(), response.message(), body));
    }
    if (logger.isLoggable()) {
      logger.debugLog("Response: %s", gson.toJson(apiResponse));
    }
    return apiResponse;
  }

  ApiResponse getWithdrawalInfo() throws IOException {
    RequestParams params = new RequestParams(context);
    // The uid query value comes from the newly built params, before execute applies any user id
    // injected at construction.
    String url = baseUrl + "/coin/withdrawal/info?uid=" + params.getUserId();
    return execute(url, params, false, false);
  }

  ApiResponse getWithdrawalRecords(Integer pageNum, Integer limit) throws IOException {
    RequestParams params = new RequestParams(context);
    String url = baseUrl + "/withdrawal/record?uid=" + params.getUserId();
    // Paging values are appended only when non-null, so (2, 20) yields
    // "...record?uid=U&pageNum=2&limit=20" before execute adds the key.
    if (pageNum != null) {
      url += "&pageNum=" + pageNum;
    }
    if (limit != null) {
      url += "&limit=" + limit;
    }
    return execute(url, params, false, false);
  }

  ApiResponse getCoinRecords(Integer day, Integer pageNum, Integer limit) throws IOException {
    RequestParams params = new RequestParams(context);
    String url = baseUrl + "/coin/record?uid=" + params.getUserId();
    if (day != null) {
      url += "&day=" + day;
    }
    if (pageNum != null) {
      url += "&pageNum=" + pageNum;
    }
    if (limit != null) {
      url += "&limit=" + limit;
    }
    return execute(url, params, false, false);
  }

  ApiResponse multiple(Long redEnvelopeId) throws IOException {
    RequestParams params = new RequestParams(context);
    params.setRedEnvelopeId(redEnvelopeId);
    // Signed here, and signed again by post after execute has applied the app key and user id.
    params.sign();
    String url = baseUrl + "/" + rewardPath + "/multiple";
    return post(url, params);
  }

  ApiResponse open(String key) throws IOException {
    RequestParams params = new RequestParams(context);
    params.setPlaceKey(key);
    params.sign();
    String url = baseUrl + "/" + rewardPath + "/open";
    return post(url, params);
  }

  /**
   * Not signed beforehand; execute signs once, after the amount, channel name and account id are
   * set.
   */
  ApiResponse withdraw(String accountId, int amount, String channel) throws IOException {
    RequestParams params = new RequestParams(context);
    params.setAmount(amount);
    params.setName(channel);
    params.setKey(accountId);
    String url = baseUrl + "/" + rewardPath + "/withdrawal";
    return execute(url, params, true, true);
  }

  ApiResponse claim(String placeKey, Integer multiple, String level, String tag) throws IOException {
    RequestParams params = new RequestParams(context);
    // sign runs before the level, tag, place key and multiple are set, and post signs again once
    // all of them are in place.
    params.sign();
    params.setLevel(level);
    params.setDescription(tag);
    params.setPlaceKey(placeKey);
    // A null multiple leaves the params' own value as it was.
    if (multiple != null) {
      params.setMultiple(multiple);
    }

    lastRequest = params;
    String url = baseUrl + "/" + rewardPath + "/claim";
    return post(url, params);
  }

  ApiResponse getReceived(Long receiveId) throws IOException {
    RequestParams params = new RequestParams(context);
    // receiveId is joined into the URL as is, so a null id is sent as the text "null".
    String url = baseUrl + "/coin/received?ucid=" + receiveId + "&uid=" + params.getUserId();
    return execute(url, params, false, false);
  }

}
