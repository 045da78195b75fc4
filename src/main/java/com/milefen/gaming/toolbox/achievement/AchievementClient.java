/*
 * Posts achievement acceptance requests to a task endpoint chosen by environment and maps each
 * reply to an AchievementResponse. acceptAchievement refuses to send anything until a reward user
 * id is stored locally. It then fills a stage-0 request, which post signs, tags with an appkey
 * query parameter and sends as a JSON body.
 */
package com.milefen.gaming.toolbox.achievement;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.utils.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AchievementClient {

  private static String baseUrl;

  static {
    // Dev uses the configured development host on port 8070, and any other environment uses the
    // fixed production address.
    switch (SdkConfig.environment) {
      case Dev:
        baseUrl = "http://" + SdkConfig.devHost + ":8070/v1/task/achieve";
        break;
      default:
        baseUrl = "https://rewards.example/v1/task/achieve";
        break;
    }
  }

  private static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");
  /**
   * The full URL that requests go to; no per-call subpath is appended.
   */
  private final String endpoint;
  private OkHttpClient httpClient = new OkHttpClient.Builder()
          .connectTimeout(3, TimeUnit.SECONDS)
          .readTimeout(3, TimeUnit.SECONDS)
          .build();
  private Logger logger = new Logger(AchievementClient.class.getSimpleName());
  private Gson gson = new GsonBuilder()
          .setPrettyPrinting()
          .create();
  private Context context;

  public AchievementClient(Context context) {
    this(context, baseUrl);
  }

  public AchievementClient(Context context, String endpoint) {
    this.endpoint = endpoint;
    this.context = context;
  }

  private AchievementResponse post(String url, AchievementRequest params) throws IOException {
    String fullUrl = url;
    // Signed before serialization, so the JSON body includes whatever sign sets; the query
    // parameter is named appkey, unlike the key parameter used by the other clients.
    params.sign();
    fullUrl += "?appkey=" + params.getAppKey();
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
    AchievementResponse taskResult;
    // Non-200 replies become code -100 with status "failure" and a message holding the HTTP code,
    // reason and raw body.
    if (response.code() == 200) {
      taskResult = new Gson().fromJson(result, AchievementResponse.class);
    }
    else {
      taskResult = new AchievementResponse(-100, "failure", String.format("Response not success. code: %s; message: %s; body: %s", response.code(), response.message(), result));
    }
    if (logger.isLoggable()) {
      logger.debugLog("Response: %s", gson.toJson(taskResult));
    }
    return taskResult;
  }

  AchievementResponse acceptAchievement(int taskId) throws GalnovioException, IOException {
    // A stored reward user id of 0 counts as not logged in, so a GalnovioException with
    // NOT_LOGGED_IN is thrown before any network call.
    if (LocalConfigManager.getInstance().getReUserId().intValue() == 0) {
      throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
    }
    AchievementRequest params = new AchievementRequest(context);
    params.setTaskId(taskId);
    params.setStage(0);
    return post(endpoint, params);
  }

}
