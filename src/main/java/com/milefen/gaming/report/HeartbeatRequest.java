package com.milefen.gaming.report;

import android.content.Context;

/**
 * A BaseReport<Object> whose only change is setting msgType to "heartbeat".
 */
public class HeartbeatRequest extends BaseReport<Object> {

    public HeartbeatRequest(Context context) {
        super(context);
        msgType = MessageType.HEARTBEAT.toString();
    }
}
