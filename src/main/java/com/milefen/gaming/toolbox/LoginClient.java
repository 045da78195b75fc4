/*
 * Sends a login request to a backend whose base address is fixed at class load by the configured
 * environment. login builds request parameters from the context. execute fills in any app key and
 * user id given at construction, serializes the parameters as a JSON POST body and turns the reply
 * into an ApiResponse, building a failure response for any non-200 status.
 */
package com.milefen.gaming.toolbox;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.utils.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * client for the login endpoint.
 */
public class LoginClient {

  private static String defaultBaseUrl;

  static {
    // Dev points at the configured development host on port 8070, and every other environment uses
    // the fixed production address.
    switch (SdkConfig.environment) {
      case Dev:
        defaultBaseUrl = "http://" + SdkConfig.devHost + ":8070/v1/wl";
        break;
      default:
        defaultBaseUrl = "https://rewards.example/v1/wl";
        break;
    }
  }

  private static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");
  private Logger logger = new Logger(LoginClient.class.getSimpleName());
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

  public LoginClient(Context context) {
    // A null app key and a user id of 0 make execute keep whatever values RequestParams set by
    // itself.
    this(context, defaultBaseUrl, null, 0);
  }

  /**
   * Package-visible so that another base URL, app key or user id can be injected.
   */
  LoginClient(Context context, String baseUrl, String appKey, int userId) {
    this.context = context;
    this.baseUrl = baseUrl;
    this.appKey = appKey;
    this.userId = userId;
  }

  private ApiResponse post(String url, RequestParams params) throws IOException {
    return execute(url, params, false);
  }

  /**
   * The overrides are applied before signing, so sign sees the final app key and user id; login
   * goes through post, which passes signed as false.
   */
  private ApiResponse execute(String url, RequestParams params, boolean signed) throws IOException {
    if (appKey != null) {
      params.setAppKey(appKey);
    }
    if (userId > 0) {
      params.setUserId(userId);
    }
    if (signed) {
      params.sign();
    }
    String fullUrl = url + "?key=" + params.getAppKey();
    String paramsJson = gson.toJson(params);
    logger.debugLog("Request: %s, %s", fullUrl, paramsJson);
    RequestBody body = RequestBody.create(jsonType, paramsJson);

    Request request = new Request.Builder()
            .url(fullUrl)
            .post(body)
            .build();

    Response response = httpClient.newCall(request).execute();
    String result = response.body() != null ? response.body().string() : "";
    logger.debugLog("Response(raw): %s : %s", response.code(), result);
    ApiResponse apiResponse;
    // Only status 200 is parsed as JSON. Any other status becomes code -100 with status "failure"
    // and a message carrying the HTTP code, reason and raw body, so a 503 yields "Response not
    // success. code: 503; ...".
    if (response.code() == 200) {
      apiResponse = new Gson().fromJson(result, ApiResponse.class);
    }
    else {
      assert response.body() != null;
      apiResponse = new ApiResponse(-100, "failure", String.format("Response not success. code: %s; message: %s; body: %s", response.code(), response.message(), result));
    }
    if (logger.isLoggable()) {
      logger.debugLog("Response: %s", gson.toJson(apiResponse));
    }
    return apiResponse;
  }

  public ApiResponse login() throws IOException {
    return post(baseUrl + "/login", new RequestParams(context));
  }

}
