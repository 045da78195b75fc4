/*
 * Routes SDK reports three ways: into local storage, onto one background thread for a send that
 * answers through a callback, or into a blocking send on the caller's thread. Both send paths
 * build an EventRequest, which picks the endpoint and headers. The async path runs that request on
 * the executor and reports outcomes through EventCallback. The sync path returns one
 * SyncEventSentResult per endpoint and is what EventSenderTask uses to upload stored reports.
 */
package com.milefen.gaming.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.report.BaseReport;
import com.milefen.gaming.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataStore {

    private Logger logger = new Logger(DataStore.class.getSimpleName());
    /**
     * Pretty-printing Gson used here only to render reports into log lines.
     */
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private SdkClient eventStore;
    private static final String eventEndpoint = SdkConfig.eventUrl;
    /**
     * Package-visible so EventRequest can route heartbeat reports here instead of to the
     * configured report URL.
     */
    static final String heartbeatEndpoint = SdkConfig.serverUrl + "/v1/heartbeat";
    /**
     * A single worker thread runs asynchronous sends one at a time, in the order they were
     * submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Static, so the map is shared by every DataStore instance rather than kept per instance.
     */
    private static Map<String, Integer> failureCounts = new HashMap<>();

    static {
        // Runs once, when the class is first used, so LocalConfigManager.getInstance() is touched
        // before any DataStore exists; the report URL starts at a count of zero.
        String endpoint = LocalConfigManager.getInstance().getReportUrl();
        failureCounts.put(endpoint, 0);
    }

    public DataStore(SdkClient eventStore) {
        this.eventStore = eventStore;
    }

    /**
     * Logs at debug level, then hands the report to SdkClient for storage; nothing goes over the
     * network here.
     */
    public void storeEvent(BaseReport report) {
        logger.debugLog(String.format("%s::%s", report.getMsgType(), gson.toJson(report)));

        eventStore.store(report);
    }

    /**
     * A null report is ignored and the callback is never invoked; otherwise this returns as soon
     * as the request is queued, before the send happens.
     */
    public void sendEvent(BaseReport report, EventCallback callback) {
        if (report != null) {
            logger.infoLog(String.format("%s::%s", report.getMsgType(), gson.toJson(report)));

            EventRequest request = new EventRequest(report, callback);
            executor.execute(request);
        }
    }

    /**
     * Blocks the caller until the request has run for each endpoint; returns null for a null
     * report, otherwise a list with one result per endpoint.
     */
    public List<SyncEventSentResult> sendEventSync(BaseReport report) {
        List<SyncEventSentResult> ret = null;
        if (report != null) {
            logger.infoLog(report.toJsonString());

            EventRequest request = new EventRequest(report);
            ret = request.send();
        }

        return ret;
    }

    /**
     * EventRequest.run treats a non-null throwable as a failure and otherwise passes the status
     * code and body to onResponse.
     */
    public static class SyncEventSentResult {

        private Integer statusCode;
        private String body;
        private Throwable throwable;

        public SyncEventSentResult(Integer statusCode, String body, Throwable throwable) {
            this.statusCode = statusCode;
            this.body = body;
            this.throwable = throwable;
        }

        public String getBody() {
            return body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        @Override
        public String toString() {
            return "SyncEventSentResult{" +
                    "statusCode=" + statusCode +
                    ", body='" + body + '\'' +
                    ", throwable=" + throwable +
                    '}';
        }
    }

    /**
     * Invoked on DataStore's executor thread, once per endpoint result.
     */
    public interface EventCallback {
        void onResponse(int statusCode, String data);

        void onFailure(Throwable throwable);
    }

    /**
     * Keys EventRequest puts into its header map, each carrying the header name string returned by
     * getHeaderName.
     */
    enum EventHeader {

        EVENT_BUCKET("X-GALNOVIO-EVENT-BUCKET"),
        EVENT_CATEGORY("X-GALNOVIO-EVENT-CATEGORY"),
        DEBUG_MODE("X-GALNOVIO-DEBUG-MODE");

        private String headerName;

        EventHeader(String headerName) {
            this.headerName = headerName;
        }

        public String getHeaderName() {
            return headerName;
        }
    }

}
