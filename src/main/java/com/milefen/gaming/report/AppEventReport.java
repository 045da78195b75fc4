/*
 * Builds one app lifecycle event report. The BaseReport constructor fills the device and app
 * envelope, msgType is set to the event message type, and a single EventPayload becomes the data
 * list. The payload carries the event name, creation time, a random event id, the current session
 * id, and a value map with duration, launch count and a sequence number from
 * BaseReport.nextSequence.
 */
package com.milefen.gaming.report;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.config.SessionTracker;
import com.milefen.gaming.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppEventReport extends BaseReport<AppEventReport.EventPayload> {
    private EventPayload payload;

    public AppEventReport(Context context, AppEvent e) {
        super(context);
        msgType = MessageType.EVENT.toString();
        payload = new AppEventReport.EventPayload(context, e);
        List<AppEventReport.EventPayload> list = new ArrayList<>();
        list.add(payload);
        setData(list);
    }

    /**
     * Changes the payload already in the data list; lt stays 0 until this is called.
     */
    public void setLaunchTs(long launchTs) {
        payload.setLaunchTs(launchTs);
    }

    static class EventPayload {
        @Expose
        @SerializedName("et")
        private String eventType;
        @Expose
        @SerializedName("ts")
        private long timestamp;
        @Expose
        @SerializedName("eid")
        private String eventId;
        @Expose
        @SerializedName("sid")
        private String sessionId;
        @Expose
        @SerializedName("ev")
        private Map eventValues;
        @Expose
        @SerializedName("lt")
        private long launchTs;

        EventPayload(Context context, AppEvent event) {
            this.eventType = event.toString();
            this.timestamp = System.currentTimeMillis();
            this.eventId = UUID.randomUUID().toString();
            this.sessionId = SessionTracker.getInstance().getSessionId(context);
            this.eventValues = buildValues(null);
        }

        /**
         * Copies attributes when given; the constructor passes null. Each call draws a new
         * event_sn from the sequence shared with other report types.
         */
        private Map<String, Object> buildValues(Map<String, ?> attributes) {
            Map<String, Object> values;
            if (attributes == null) {
                values = new HashMap<>();
            } else {
                values = new HashMap<>(attributes);
            }
            values.put("duration", CommonUtils.getDuration());
            values.put("launch_times", LocalConfigManager.getInstance().getLaunchTimes());
            values.put("event_sn", nextSequence());
            return values;
        }

        void setLaunchTs(long launchTs) {
            this.launchTs = launchTs;
        }
    }

    /**
     * toString returns the wire name that becomes et in the payload.
     */
    public enum AppEvent {
        Activation("app_activation"),
        Launch("app_launch"),
        Foreground("app_foreground"),
        Background("app_background"),
        Terminate("app_terminate"),
        ResignActive("app_resign_active"),
        BecomeActive("app_become_active"),
        HeartbeatFail("app_heartbeat_fail"),
        HeartbeatFirst("app_heartbeat_first"),
        ScenePresent("app_scene_present");

        private String eventName;

        AppEvent(String name) {
            this.eventName = name;
        }

        @Override
        public String toString() {
            return eventName;
        }
    }
}
