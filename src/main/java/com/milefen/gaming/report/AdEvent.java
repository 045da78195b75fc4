/*
 * Base for ad reports; it sets msgType to "event" after BaseReport's constructor runs.
 */
package com.milefen.gaming.report;

import android.content.Context;

/**
 * 广告事件的基类
 */
public abstract class AdEvent<T> extends BaseReport<T> {

    public AdEvent(Context context) {
        super(context);
        msgType = MessageType.EVENT.toString();
    }
}
