/*
 * Builds one JSON POST for a report, sends it with OkHttp and packs the outcome into a
 * DataStore.SyncEventSentResult. The constructor captures the endpoint, the report and optional
 * headers. send() performs the whole request synchronously on the calling thread. run() just calls
 * send() so the object can be handed to a thread or executor, and there the result is dropped.
 * Each send() builds its own client with 3-second connect and read timeouts.
 */
package com.milefen.gaming.config;

import com.milefen.gaming.utils.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Internal event reporter.
 */
class EventReporter implements Runnable {
    /**
     * Attached to every request body so the payload is declared as UTF-8 JSON.
     */
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    private Logger logger = new Logger(EventReporter.class.getSimpleName());

    private Map<DataStore.EventHeader, Object> headers;
    private String endpoint;
    private com.milefen.gaming.report.BaseReport eventData;

    EventReporter(String endpoint, com.milefen.gaming.report.BaseReport eventData, Map<DataStore.EventHeader, Object> headers) {
        this.endpoint = endpoint;
        this.eventData = eventData;
        this.headers = headers;
    }

    /**
     * Blocks until the response body has been read or the call fails. Any Throwable is caught
     * here, so callers always get a result object rather than an exception.
     */
    DataStore.SyncEventSentResult send() {

        // Values reported if the call fails before any response arrives: the code stays 0 and
        // error carries the cause.
        int responseHttpCode = 0;
        String responseBody = "";
        Throwable error = null;

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();

        Headers.Builder headerBuilder = new Headers.Builder();
        // A null map sends no extra headers; a null value still sends its header, with an empty
        // string as the value.
        if (headers != null) {
            for (Map.Entry<DataStore.EventHeader, Object> entry : headers.entrySet()) {
                headerBuilder.add(entry.getKey().getHeaderName(), entry.getValue() != null ? entry.getValue().toString() : "");
            }
        }

        Headers builtHeaders = headerBuilder.build();
        RequestBody reqBody = RequestBody.create(jsonMediaType, eventData.toJsonString());

        logger.debugLog("Request\n" + "endpoint: %s\n" + "headers: %s\n" + "body: %s",
                endpoint, builtHeaders, eventData.toJsonString());

        Request req = new Request.Builder()
                .url(endpoint)
                .post(reqBody)
                .headers(builtHeaders)
                .build();

        try {
            Response resp = httpClient.newCall(req).execute();
            responseHttpCode = resp.code();

            if (resp.body() != null) {
                responseBody = resp.body().string();
            }

        } catch (Throwable t) {
            error = t;
            // A failed call reports a null body and a non-null error, while a successful call with
            // no body reports "", so the two cases can be told apart.
            responseBody = null;
            logger.errorLog(String.format("fail to send event, response http status code: %s", responseHttpCode));
            logger.printStackTrace(t);

        }

        // HTTP error statuses such as 500 do not throw; they return their code and body with a
        // null error.
        return new DataStore.SyncEventSentResult(responseHttpCode, responseBody, error);
    }

    @Override
    public void run() {
        send();
    }
}
