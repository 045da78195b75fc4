/*
 * Eager singleton holding the current session id. startSession creates a new random UUID and
 * records the start in LocalConfigManager, and getSessionId starts a session lazily when none
 * exists.
 */
package com.milefen.gaming.config;

import android.content.Context;

import com.milefen.gaming.utils.Logger;

import java.util.UUID;

/**
 * 会话：应用回到前台时开始，进入后台时结束。
 */
public class SessionTracker {
    private static final SessionTracker INSTANCE = new SessionTracker();
    private Logger logger = new Logger(SessionTracker.class.getSimpleName());
    private String sessionId;

    private SessionTracker() {
    }

    public static SessionTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void startSession(Context context) {
        sessionId = UUID.randomUUID().toString();
        LocalConfigManager.getInstance().recordSessionStart();
        logger.debugLog("session started: " + sessionId);
    }

    /**
     * Only logs; sessionId stays set, so getSessionId keeps returning it until the next
     * startSession.
     */
    public synchronized void endSession() {
        logger.debugLog("session ended: " + sessionId);
    }

    public synchronized String getSessionId(Context context) {
        if (sessionId == null) {
            startSession(context);
        }
        return sessionId;
    }
}
