/*
 * Builds one outbound send of a report. The constructor stamps the report with its endpoint,
 * records that endpoint and fills a header map with the bucket, category and debug flag. send()
 * posts the report to each endpoint through EventReporter and collects the results. run() does the
 * same on DataStore's executor and forwards each result to the callback. DataStore uses this class
 * for both its synchronous and asynchronous paths.
 */
package com.milefen.gaming.config;

import com.milefen.gaming.GameSDK;
import com.milefen.gaming.report.AdEvent;
import com.milefen.gaming.report.AppEventReport;
import com.milefen.gaming.report.BaseReport;
import com.milefen.gaming.report.ErrorReport;
import com.milefen.gaming.report.EventCategory;
import com.milefen.gaming.report.MessageType;
import com.milefen.gaming.report.PlacementEventReport;
import com.milefen.gaming.utils.Logger;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EventRequest implements Runnable {
    /**
     * Tagged with DataStore's name, so its log lines appear under that class.
     */
    private Logger logger = new Logger(DataStore.class.getSimpleName());
    private BaseReport event;
    /**
     * Filled in the constructor with the one URL that prepareEvent stored on the report.
     */
    private List<String> endpoints = new ArrayList<>();
    private Map<DataStore.EventHeader, Object> headers;
    private DataStore.EventCallback callback;

    /**
     * Synchronous path: no callback, and the header map is created inside the main constructor.
     */
    EventRequest(BaseReport event) {
        this(event, null, null);
    }

    EventRequest(BaseReport event, DataStore.EventCallback callback) {
        this(event, new HashMap<DataStore.EventHeader, Object>(), callback);
    }

    private EventRequest(BaseReport event, Map<DataStore.EventHeader, Object> headers, DataStore.EventCallback callback) {
        // Must run before getEndpoint is read, because prepareEvent is what sets the endpoint on
        // the report.
        prepareEvent(event);

        endpoints.add(event.getEndpoint());
        if (endpoints.size() == 0) {
            throw new InvalidParameterException("Endpoint not set");
        }
        this.event = event;
        this.callback = callback;
        this.headers = headers;

        // The one-argument constructor passes null here, so the map is created before any header
        // is added.
        if (headers == null) {
            this.headers = new HashMap<>();
        }
        // Set event bucket
        this.headers.put(DataStore.EventHeader.EVENT_BUCKET, "publisher");

        // Non-heartbeat reports get a category chosen by concrete type, checked in this order, and
        // a report matching none of these types carries no category header. Heartbeat reports get
        // one only when they are AppEventReports.
        if (!MessageType.HEARTBEAT.matches(event.getMsgType())) {
            if (event instanceof ErrorReport) {
                this.headers.put(DataStore.EventHeader.EVENT_CATEGORY, EventCategory.ErrorEvent.toString());
            } else if (event instanceof AppEventReport) {
                this.headers.put(DataStore.EventHeader.EVENT_CATEGORY, EventCategory.AppEvent.toString());
            } else if (event instanceof AdEvent) {
                this.headers.put(DataStore.EventHeader.EVENT_CATEGORY, EventCategory.AdEvent.toString());
            } else if (event instanceof PlacementEventReport) {
                this.headers.put(DataStore.EventHeader.EVENT_CATEGORY, EventCategory.GameEvent.toString());
            }
        } else if (event instanceof AppEventReport) {
            this.headers.put(DataStore.EventHeader.EVENT_CATEGORY, EventCategory.AppEvent.toString());
        }

        // The debug header is 1 when any of the three debug sources is on, else 0.
        if (LocalConfigManager.getInstance().isDebugMode() || GameSDK.isLoggable() || GameSDK.isdebugApk()) {
            this.headers.put(DataStore.EventHeader.DEBUG_MODE, 1);
        } else {
            this.headers.put(DataStore.EventHeader.DEBUG_MODE, 0);
        }
    }

    /**
     * Heartbeat messages go to the fixed heartbeat URL; all others go to the report URL read from
     * LocalConfigManager when the request is built. A null message type is only logged here, not
     * rejected.
     */
    private void prepareEvent(BaseReport event) {
        if (event.getMsgType() == null) {
            logger.warnLog("MessageType not found for " + event);
        }

        String endpoint = MessageType.HEARTBEAT.matches(event.getMsgType())
                ? DataStore.heartbeatEndpoint
                : LocalConfigManager.getInstance().getReportUrl();

        event.setEndpoint(endpoint);
    }

    /**
     * Uses a new EventReporter per endpoint and keeps the results in endpoint order.
     */
    List<DataStore.SyncEventSentResult> send() {
        List<DataStore.SyncEventSentResult> ret = new ArrayList<>();
        for (String url : endpoints) {
            EventReporter sender = new EventReporter(url, event, headers);
            ret.add(sender.send());
        }
        return ret;
    }

    @Override
    public void run() {
        try {
            List<DataStore.SyncEventSentResult> results = send();
            for (DataStore.SyncEventSentResult res : results) {
                if (callback != null) {
                    if (res.getThrowable() == null) {
                        callback.onResponse(res.getStatusCode(), res.getBody());
                    } else {
                        callback.onFailure(res.getThrowable());
                    }
                }
            }
        } catch (Throwable t) {
            ErrorReporter.reportError(t, "JSONSender");
        }
    }
    
}
