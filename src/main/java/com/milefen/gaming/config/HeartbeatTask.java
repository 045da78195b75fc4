/*
 * Runs a repeating heartbeat that pulls server configuration and decides when to start the event
 * uploader. run() sends the first heartbeat. Each response callback works out the next interval,
 * may start EventSenderTask on a new thread, and reschedules sendHeartbeat on the Timer, so the
 * chain continues only through those callbacks. A 200 response is parsed into LocalConfigManager
 * and passed to the listener. While no activation time is stored, failures retry every 10 seconds
 * and start the uploader after the third failure.
 */
package com.milefen.gaming.config;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milefen.gaming.report.HeartbeatRequest;
import com.milefen.gaming.report.HeartbeatResponse;
import com.milefen.gaming.report.ServerResponse;
import com.milefen.gaming.utils.Logger;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatTask implements Runnable {
    private HeartbeatListener listener;
    private Logger logger = new Logger(HeartbeatTask.class.getSimpleName());
    private DataStore eventSender = null;
    private Context context = null;
    private EventSenderTask senderTask = null;
    /**
     * The Timer fires each scheduled heartbeat on its own thread; the send itself then moves to
     * DataStore's executor.
     */
    private Timer timer;
    private boolean firstSuccess = false;
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private boolean senderStarted = false;
    /**
     * Static, so the failure count is shared by every HeartbeatTask instance, and nothing here
     * resets it after a success.
     */
    static int consecutiveFailures;

    public HeartbeatTask(Context context, SdkClient eventStore, DataStore sender) {
        this.context = context;
        this.eventSender = sender;
        this.timer = new Timer();
        this.senderTask = new EventSenderTask(context, eventStore, sender);
    }

    /**
     * Both callbacks run on DataStore's executor thread, and each ends by scheduling the next
     * heartbeat.
     */
    private void sendHeartbeat() {
        HeartbeatRequest report = new HeartbeatRequest(context);
        eventSender.sendEvent(report, new DataStore.EventCallback() {
            @Override
            public void onResponse(int statusCode, String body) {
                // The configured interval is the default; it is read again after handleResponse so
                // that an interval sent by the server applies to the next tick.
                int interval = LocalConfigManager.getInstance().getHeartbeatInterval();
                if (statusCode == 200) {
                    try {
                        // Read before handleResponse, so the check below uses the activation time
                        // stored before this response updated the config.
                        Long activateTime = LocalConfigManager.getInstance().getActTime();
                        // parse received configs
                        handleResponse(body);
                        interval = LocalConfigManager.getInstance().getHeartbeatInterval();
                        // Start event sender service after the first success if the user has no activation time
                        if (!firstSuccess) {
                            if ((activateTime == null || activateTime == 0)
                                    && !senderStarted) {
                                senderStarted = true;
                                new Thread(senderTask).start();
                            }
                            listener.onFirstHeartbeatSuccess();
                            firstSuccess = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logger.printStackTrace(ex);
                        ErrorReporter.reportError(ex, "Bootstrap");
                    }
                } else {
                    logger.errorLog("Response error. StatusCode: " + statusCode + "; Body: " + body);
                    Long atime = LocalConfigManager.getInstance().getActTime();
                    // With no activation time, non-200 responses and onFailure calls count
                    // together: each retry comes after 10 seconds, and the third failure starts
                    // the sender. With an activation time, the configured interval stays and
                    // nothing is counted.
                    if (atime == null || atime == 0) {
                        interval = 10;
                        // Try upload events after 3 failed calls
                        if (!senderStarted && ++consecutiveFailures >= 3) {
                            senderStarted = true;
                            new Thread(senderTask).start();
                        }
                    }
                }

                // Schedule next heartbeat task
                scheduleHeartbeat(interval);
            }

            @Override
            public void onFailure(Throwable e) {
                logger.errorLog("Fail to send heartbeat event. " + e);
                int interval = LocalConfigManager.getInstance().getHeartbeatInterval();
                Long atime = LocalConfigManager.getInstance().getActTime();
                if (atime == null || atime == 0) {
                    interval = 10;
                    // Try upload events after failing to access the server 3 times
                    if (!senderStarted && ++consecutiveFailures >= 3) {
                        senderStarted = true;
                        new Thread(senderTask).start();
                    }
                }

                // Schedule next heartbeat task
                scheduleHeartbeat(interval);
            }
        });
    }

    /**
     * Converts seconds to milliseconds, so 10 gives 10000 ms. Each schedule is one-shot; the
     * following tick comes only from the response callbacks.
     */
    private void scheduleHeartbeat(int delaySeconds) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, delaySeconds * 1000);
    }

    /**
     * LocalConfigManager receives the parsed result even when it is null; the listener hears about
     * it only when both the response and its data are present. The debug flag can only turn
     * logging on here, never off.
     */
    private void handleResponse(String data) {
        logger.debugLog(String.format(Locale.CHINESE, "raw heartbeat resp: %s", data));
        HeartbeatResponse response = HeartbeatResponse.parse(data);
        logger.debugLog(String.format(Locale.CHINESE, "heartbeat resp: %s", gson.toJson(response)));
        LocalConfigManager.getInstance().handleConfigResponse(response);
        if (response != null && response.getData() != null && listener != null) {
            listener.onHeartbeatSuccess(response.getData());
        }

        if (response != null && response.isDebugMode()) {
            Logger.setLoggable(true);
        }
    }

    public void setListener(HeartbeatListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            sendHeartbeat();

            // Start sender service when restart heartbeat task with an activated user
            if (LocalConfigManager.getInstance().getActTime() != null
                    && LocalConfigManager.getInstance().getActTime() != 0) {
                senderStarted = true;
                new Thread(senderTask).start();
            }
        } catch (Throwable t) {
            logger.printStackTrace(t);
            ErrorReporter.reportError(t, "Bootstrap");
        }
    }

    /**
     * onHeartbeatSuccess fires for each 200 response that carries data; onFirstHeartbeatSuccess
     * fires after the first 200 seen by this instance.
     */
    public interface HeartbeatListener {
        public void onHeartbeatSuccess(ServerResponse res);

        public void onFirstHeartbeatSuccess();
    }

}
