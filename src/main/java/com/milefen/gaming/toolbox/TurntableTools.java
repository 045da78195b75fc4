/*
 * Process-wide holder of the toolbox login state. login() queues a LoginTask on a single worker
 * thread; the task calls LoginClient, updates the enabled and loggedIn flags and the CommonConfig,
 * and then the listener is called on the main looper. A reply with code -200 counts as a success
 * with the tool disabled, and code 0 enables it. Any other code, or any exception, reports
 * failure; other codes also reset the state first.
 */
package com.milefen.gaming.toolbox;

import android.content.Context;
import android.os.Handler;

import com.milefen.gaming.utils.Logger;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 小工具管理
 * 
 */
public class TurntableTools {
    private final LoginClient requester;

    private static Logger logger = new Logger(TurntableTools.class.getSimpleName());

    private static TurntableTools instance;

    private boolean enabled;    // 是否启用

    private boolean loggedIn;   // 是否登录

    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private final Handler mainHandler;

    /**
     * One core and one maximum thread over an unbounded queue, so login tasks run one at a time in
     * the order they were submitted.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue);

    private CommonConfig config = new CommonConfig(new HashMap());  // 公共配置

    private TurntableTools(Context context) {
        // Callbacks are posted through this handler so that listeners always run on the main
        // thread.
        mainHandler = new Handler(context.getMainLooper());

        requester = new LoginClient(context);

        reset();
    }

    /**
     * 重置
     */
    private void reset() {
        loggedIn = false;
        enabled = false;
        config = new CommonConfig(new HashMap());
    }

    public static synchronized TurntableTools getInstance(Context context) {
        // The context is used only on the first call; later contexts are ignored.
        if (instance == null) {
            instance = new TurntableTools(context);
        }

        return instance;
    }

    /**
     * 是否启用
     */
    public boolean isEnabled() {
        // Both flags must be true; a -200 reply clears both through reset().
        return this.enabled && this.loggedIn;
    }

    /**
     * 以异步的方式登录，并获取基础配置
     * @param listener  登录回调
     */
    public void login(LoginListener listener) {
        executor.execute(new LoginTask(listener));
    }

    /**
     * 登录线程
     */
    private class LoginTask implements Runnable {
        private final LoginListener listener;

        LoginTask(LoginListener listener) {
            this.listener = listener;
        }

        private void handleResponse(ApiResponse response) {
            // Dates fall back to empty strings when the reply carries no data.
            String startDate = (response.getData() != null) ? response.getData().getStartDate() : "";
            String endDate = (response.getData() != null) ? response.getData().getEndDate() : "";

            mainHandler.post(() -> notifySuccess(startDate, endDate));
        }

        private void notifyFailure(Exception e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(e);
                }
            });
        }

        private void notifySuccess(String startDate, String endDate) {
            // Reads enabled and config at the moment the main thread runs the callback, not when
            // the task finished.
            listener.onSuccess(enabled, startDate, endDate, config);
        }

        @Override
        public void run() {
            try {
                ApiResponse response = requester.login();
                // After reset, this case falls through to handleResponse, so the listener gets
                // onSuccess with enabled false and an empty config.
                if (response.getCode() == ToolboxRequester.STATUS_CODE_UNUSABLE) {
                    reset();
                } else if (response.getCode() == ToolboxRequester.STATUS_CODE_SUCCESS) {
                    enabled = true;
                    loggedIn = true;
                    // A code-0 reply without data throws here and reaches the catch block, where
                    // it is reported as a failure.
                    config = response.getData().getCommonConfig();
                } else {
                    reset();
                    // The wrapped exception's message carries the server status, code and message
                    // text.
                    notifyFailure(new GalnovioException(response));
                    return;
                }

                handleResponse(response);
            } catch (Exception e) {
                notifyFailure(e);
                logger.errorLog("login exception. ", e);
            }
        }
    }

    public interface LoginListener {
        void onSuccess(boolean enabled, String startDate, String endDate, CommonConfig config);
        void onFailure(Exception e);
    }
}
