/*
 * Sends mission requests to the task endpoint over HTTP and turns the JSON replies into
 * MissionResponse objects. requestCompleted and requestReport each check that LocalConfigManager
 * holds a user id. Each then builds a MissionRequest and hands it to send. send fills in the app
 * key and user id, optionally signs the request, builds the query string, makes a blocking OkHttp
 * call and parses the body. Every call is synchronous and throws IOException, and MissionTools
 * runs them on its worker thread.
 */
package com.milefen.gaming.toolbox.mission;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.GalnovioException;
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

public class MissionClient {

    /**
     * Chosen once when the class loads, from SdkConfig.environment: Dev targets the dev host on
     * port 8070, and every other environment uses the fixed HTTPS address.
     */
    private final static String defaultBaseUrl;

    static {
        String url;
        switch (SdkConfig.environment) {
            case Dev:
                url = "http://" + SdkConfig.devHost + ":8070/v1/task";
                break;
            default:
                url = "https://r.sdk.example/v1/task";
                break;
        }
        defaultBaseUrl = url;
    }

    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
	private final String baseUrl;
	/**
	 * Connect and read each time out after 3 seconds, and a timeout surfaces as an IOException
	 * thrown from send.
	 */
	private OkHttpClient httpClient = new OkHttpClient.Builder()
			.connectTimeout(3, TimeUnit.SECONDS)
			.readTimeout(3, TimeUnit.SECONDS)
			.build();
	private Logger logger = new Logger(MissionClient.class.getSimpleName());
	/**
	 * Pretty-printing Gson used for request bodies and debug logs; parsing in send uses separate
	 * plain Gson instances.
	 */
	private Gson gson = new GsonBuilder()
			.setPrettyPrinting()
			.create();

	private Context context;

	private int userId;
	private String appKey;

	public MissionClient(Context context) {
		this(context, defaultBaseUrl);
	}

	public MissionClient(Context context, String baseUrl) {
		this(context, baseUrl, null, 0);
	}

	/**
	 * Lets a fixed app key and user id override what the request carries; the public constructors
	 * pass null and 0, which send treats as leaving the request's own values in place.
	 */
	MissionClient(Context context, String baseUrl, String appKey, int userId) {
		this.baseUrl = baseUrl;
		this.context = context;
		this.userId = userId;
		this.appKey = appKey;
	}

	private MissionResponse send(String url, MissionRequest request, boolean sign, boolean post) throws IOException {
		if (appKey != null) {
			request.setAppKey(appKey);
		}
		if (userId > 0) {
			request.setUserId(userId);
		}
		// Signing comes after the app key and user id are filled in, so the signature covers the
		// final values.
		if (sign) {
			request.sign();
		}
		String urlKey = "?key=";
		String urlUid = "&uid=";
		String urlAppKey = "&appkey=";

		// The uid query value comes from LocalConfigManager rather than from the request's user
		// id, and the request's app key fills both the key and appkey parameters.
		String reqUrl = url + urlKey + request.getAppKey() + urlUid + LocalConfigManager.getInstance().getReUserId() + urlAppKey + request.getAppKey();
		Request req;
		if (post) {
			String body = gson.toJson(request);
			logger.debugLog("Request: %s, %s", reqUrl, body);
			req = new Request.Builder().url(reqUrl).post(RequestBody.create(jsonMediaType, body)).build();
			logger.debugLog("Request: %s, %s", reqUrl, body);
		} else {
			logger.debugLog("Request: %s", reqUrl);
			req = new Request.Builder().url(reqUrl).get().build();
			logger.debugLog("Request: %s", reqUrl);
		}

		Response res = httpClient.newCall(req).execute();
		final String responseBody;
		if (res.body() != null) {
			responseBody = res.body().string();
		} else {
			responseBody = "";
		}
		logger.debugLog("Response(raw): %s : %s", res.code(), responseBody);
		MissionResponse response;
		// Only a 200 reply with a non-empty body is parsed; any other reply becomes a local code
		// -100 response instead of an exception, with the HTTP code, reason and body in its
		// message.
		if (res.code() == 200 && !responseBody.isEmpty()) {
			Map resultObj = new Gson().fromJson(responseBody, Map.class);
			// A JSON array under data is moved to dataList and data is set to null, so Gson maps
			// it to the list field; e.g. {"code":0,"data":[{...}]} becomes
			// {"code":0,"data":null,"dataList":[{...}]}.
			if (resultObj.containsKey("data") && resultObj.get("data") instanceof List) {
				resultObj.put("dataList", resultObj.get("data"));
				resultObj.put("data", null);
				String newData = new Gson().toJson(resultObj);
				response = new Gson().fromJson(newData, MissionResponse.class);
			} else {
				response = new Gson().fromJson(responseBody, MissionResponse.class);
			}
		} else {
			response = new MissionResponse(-100, "failure", String.format("Response not success. code: %s; message: %s; body: %s", res.code(), res.message(), responseBody));
		}
		// Skips serializing the parsed response when debug logging is off.
		if (logger.isLoggable()) {
			logger.debugLog("Response: %s", gson.toJson(response));
		}

		return response;
	}


    /**
     * Fails fast with NOT_LOGGED_IN when no user id is stored; otherwise sends an unsigned GET to
     * /complete.
     */
    MissionResponse requestCompleted() throws GalnovioException, IOException {
		if (LocalConfigManager.getInstance().getReUserId() == 0) {
			throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
        }
		MissionRequest request = new MissionRequest(this.context);
		return send(this.baseUrl + "/complete", request, false, false);
    }


	/**
	 * Reports progress at the given stage and time index as a signed POST to /report, after the
	 * same login check.
	 */
	MissionResponse requestReport(int stage, int timeIndex) throws GalnovioException, IOException {

		if (LocalConfigManager.getInstance().getReUserId() == 0) {
			throw new GalnovioException(ErrorMessages.NOT_LOGGED_IN);
		}


		MissionRequest request = new MissionRequest(this.context);
		request.setStage(stage);
		request.setTimeIndex(timeIndex);

    	return send(this.baseUrl + "/report", request , true , true);
	}
}
