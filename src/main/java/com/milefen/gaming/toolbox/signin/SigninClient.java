/*
 * Builds the sign-in call as an HTTP GET and turns the reply into a SigninResponse. requestSignin
 * fills a SigninRequest with the caller's key, and executeRequest applies any overrides, signs,
 * builds the query string and sends it. It uses OkHttp with 3-second connect and read timeouts. A
 * non-200 status becomes a failure response rather than an exception, so only I/O and parsing
 * errors reach the caller.
 */
package com.milefen.gaming.toolbox.signin;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.utils.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SigninClient {

    private Logger logger = new Logger(SigninClient.class.getSimpleName());

    private static String defaultUrl;

    private Context context;
    private OkHttpClient httpClient;
    /**
     * Pretty-printing instance that only formats the parsed result for the debug log; parsing uses
     * a fresh plain Gson.
     */
    private Gson gson;

    private final String baseUrl;

    private final static MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    private String appKey;
    private int userId;

    static {
        // Chosen once when the class loads: the Dev environment gets the dev host on port 8070,
        // and every other environment gets the fixed production URL.
        switch (SdkConfig.environment) {
            case Dev:
                defaultUrl = "http://" + SdkConfig.devHost + ":8070/v1/task/sign";
                break;
            default:
                defaultUrl = "https://r.sdk.example/v1/task/sign";
                break;
        }
    }

    public SigninClient(Context context) {
        this(context, defaultUrl);
    }

    public SigninClient(Context context, String baseUrl) {
        // A null app key and user id 0 mean no override, because executeRequest applies appKey
        // only when non-null and userId only when above 0.
        this(context, baseUrl, null, 0);
    }

    SigninClient(Context context, String baseUrl, String appKey, int userId) {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
        gson = new GsonBuilder().setPrettyPrinting().create();
        this.baseUrl = baseUrl;
        this.context = context;
        this.userId = userId;
        this.appKey = appKey;
    }

    SigninResponse requestSignin(String key) throws IOException {
        SigninRequest request = new SigninRequest(context);
        request.setSecretKey(key);
        return executeRequest(baseUrl, request, true);
    }

    private SigninResponse executeRequest(String baseUrl, SigninRequest req, boolean needSign) throws IOException {
        // Overrides are applied before sign() so that signing runs on the final field values.
        if (appKey != null) {
            req.setAppKey(appKey);
        }
        if (userId > 0) {
            req.setUserId(userId);
        }
        if (needSign) {
            req.sign();
        }

        // uid comes from LocalConfigManager, not from the request; sk is read back from the
        // request after signing.
        String url = baseUrl
                + "?key=" + req.getAppKey()
                + "&uid=" + LocalConfigManager.getInstance().getReUserId()
                + "&sk=" + req.getSecretKey();
        logger.debugLog("Request: %s", url);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Response response = httpClient.newCall(request).execute();

        SigninResponse result;
        // A missing body is treated as empty text, so the log line and the JSON parse never see
        // null.
        String body = (response.body() != null) ? response.body().string() : "";
        logger.debugLog("Response(raw): %s : %s", response.code(), body);
        if (response.code() == 200) {
            result = new Gson().fromJson(body, SigninResponse.class);
        } else {
            // Any non-200 reply, such as a 503, becomes code -100 with status "failure", and the
            // HTTP code, message and body go into the message.
            result = new SigninResponse(-100, "failure",
                    String.format("Response not success. code: %s; message: %s; body: %s", response.code(), response.message(), body)
            );
        }

        // Skips the JSON serialization entirely when logging is off.
        if (logger.isLoggable()) {
            logger.debugLog("Response: %s", gson.toJson(result));
        }

        return result;
    }

}
