/*
 * Runs a background loop that drains stored reports and uploads them. On each pass, about once per
 * second, it checks connectivity, takes a batch from SdkClient.dequeue and sends each report
 * synchronously through DataStore. A report is removed from the store only on HTTP 200. Any other
 * status or a thrown error bumps its last update time, so it stays stored for a later pass.
 * HeartbeatTask starts this on its own thread.
 */
package com.milefen.gaming.config;

import android.content.Context;

import com.milefen.gaming.report.BaseReport;
import com.milefen.gaming.utils.Logger;
import com.milefen.gaming.utils.NetworkUtils;

import java.util.List;

public class EventSenderTask implements Runnable {
    private Context context;
    private SdkClient eventStore;
    private DataStore eventSender;
    private Logger logger = new Logger(EventSenderTask.class.getSimpleName());
    /**
     * Set by the first run(); nothing in this class sets it back to false, so a later run() on the
     * same instance returns at once and the loop lasts for the life of its thread.
     */
    private boolean running;

    public EventSenderTask(Context context, SdkClient eventStore, DataStore sender) {
        this.eventStore = eventStore;
        this.eventSender = sender;
        this.context = context;
    }

    @Override
    public void run() {
        logger.debugLog("Start event sender service");
        if(running) return;
        running = true;

        for (; running; ) {
            try {
                boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(context);
                if (isNetworkAvailable) {
                    // Requests a batch of stored reports, passing 3 to dequeue.
                    final List<BaseReport> eventList = eventStore.dequeue(3);
                    if (eventList.size() > 0) {
                        logger.infoLog("Dequeue: " + eventList.size());
                    }
                    for (final BaseReport ev : eventList) {
                        List<DataStore.SyncEventSentResult> results = eventSender.sendEventSync(ev);
                        for (DataStore.SyncEventSentResult result : results) {
                            if (result.getThrowable() == null) {
                                // Only an exact 200 counts as delivered; a 204 or 500, for
                                // example, leaves the row stored with a fresh last update time.
                                if (result.getStatusCode() == 200) {
                                    // Remove event on success
                                    int removeResult = eventStore.removeEvent(ev.getRowId());
                                    logger.debugLog("Event sent success. Remove result: " + removeResult);

                                    if (LocalConfigManager.getInstance().isDebugMode()) {
                                        String key = ev.getData() != null ? String.valueOf(ev.getData().get(0)) : "null";
                                    }
                                } else {
                                    // Update on failure
                                    int updateResult = eventStore.updateLastUpdateTime(ev.getRowId());
                                    logger.warnLog("Event sent failed, response: " + result.getStatusCode()
                                            + ". Update last update time, result: " + updateResult);
                                }
                            } else {
                                logger.printStackTrace(result.getThrowable());
                                // Update last_update_time for retry
                                int updateResult = eventStore.updateLastUpdateTime(ev.getRowId());
                                logger.warnLog("Event sent failed. Update last update time, result: " + updateResult);
                            }
                        }
                    }
                } else {
                    logger.warnLog("network not available");
                }
            } catch (Throwable ex) {
                ErrorReporter.reportError(ex, "SenderService");
            }
            // Waits one second between passes, also when the network is down; an interrupt is
            // swallowed and does not end the loop.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {

            }
        }
    }
}
