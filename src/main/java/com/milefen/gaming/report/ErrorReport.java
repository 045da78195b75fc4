/*
 * Builds an error report whose data is one ErrorPayload, sent with the event message type. The
 * payload starts as a logical error with a random id, creation time and session id. setEventType,
 * setException and setMessage then change it in place. setException and setMessage both write the
 * same message field, so the later call wins.
 */
package com.milefen.gaming.report;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.config.SessionTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ErrorReport extends BaseReport<ErrorReport.ErrorPayload> {
    private ErrorPayload payload;

    public ErrorReport(Context context) {
        super(context);
        msgType = MessageType.EVENT.toString();
        payload = new ErrorPayload(context);
        List<ErrorPayload> list = new ArrayList<>();
        list.add(payload);
        setData(list);
    }

    public void setEventType(ErrorType type) {
        payload.eventType = type.toString();
    }

    /**
     * Builds the throwable's toString followed directly by one tab-indented "at
     * Class.method(File:line)" entry per frame, each ending in a newline. Only this throwable's
     * own frames are included, not those of its causes.
     */
    public void setException(Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e);
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append("\tat " + element.getClassName() + "." + element.getMethodName()
                    + "(" + element.getFileName() + ":" + element.getLineNumber() + ")" + "\n");
        }

        payload.message = sb.toString();
    }

    public void setMessage(String msg) {
        payload.message = msg;
    }

    public String getMessage() {
        return payload.message;
    }

    static class ErrorPayload {
        @Expose
        @SerializedName("et")
        private String eventType;
        @Expose
        @SerializedName("ts")
        private long timestamp;
        @Expose
        @SerializedName("msg")
        private String message;
        @Expose
        @SerializedName("eid")
        private String eventId;
        @Expose
        @SerializedName("sid")
        private String sessionId;

        ErrorPayload(Context context) {
            this.eventType = ErrorType.LogicalError.toString();
            this.timestamp = System.currentTimeMillis();
            this.eventId = UUID.randomUUID().toString();
            this.sessionId = SessionTracker.getInstance().getSessionId(context);
        }
    }


    /**
     * toString maps each constant to its et wire name.
     */
    public enum ErrorType {
        LogicalError,
        Warning,
        Exception;

        @Override
        public String toString() {
            String name;
            switch (this) {
                case LogicalError:
                    name = "err_logical";
                    break;
                case Warning:
                    name = "err_warning";
                    break;
                case Exception:
                    name = "err_exception";
                    break;
                default:
                    name = "unknown";
            }
            return name;
        }
    }
}
