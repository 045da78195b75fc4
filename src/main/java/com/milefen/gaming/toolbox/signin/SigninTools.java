/*
 * Coordinates sign-in for the app as a process-wide singleton. completeSignin queues a SigninTask
 * on a one-thread executor, so sign-ins run one at a time off the calling thread. Each task calls
 * SigninClient, updates the shared sign-in and balance state in LocalConfigManager and sends
 * events. It then posts the listener callback to the main thread through mainHandler. A successful
 * sign-in can leave a red envelope id in pendingMultipleId, which a later multiple() call hands to
 * RedEnvelopeTools.
 */
package com.milefen.gaming.toolbox.signin;

import android.content.Context;
import android.os.Handler;

import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.report.PlacementEventReport;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.RedEnvelopeTools;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SigninTools {

    private static Logger logger = new Logger(SigninTools.class.getSimpleName());
    private static SigninTools instance = null;

    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * One core and one maximum thread over an unbounded queue, so tasks run strictly in submission
     * order and queue capacity never rejects them.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue);
    private final Context context;
    private final SigninClient client;
    private final Handler mainHandler;

    /**
     * -1 means no red envelope is waiting; SigninTask sets it on the worker thread and multiple()
     * reads it on the caller's thread.
     */
    private int pendingMultipleId = -1;

    private SigninTools(Context context) {
        this.context = context;
        client = new SigninClient(context);
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Synchronized so that concurrent first calls create one instance; the Context from the first
     * call is kept and later ones are ignored.
     */
    public synchronized static SigninTools getInstance(Context context) {
        if (instance == null) {
            instance = new SigninTools(context);
        }
        return instance;
    }

    public boolean allowMultiple() {
        // Multiplying is allowed only above 1: a configured multiple of 1 gives false, 2 gives
        // true.
        return (LocalConfigManager.getInstance().getSigninConfig().getMultiple() > 1);
    }

    public boolean allowSign() {
        return LocalConfigManager.getInstance().getSigninConfig().allowSign();
    }

    public interface SigninListener {
        void onFailure(GalnovioException exception);

        void onSigninSuccess(int id, int count);
    }

    public interface SigninMultipleListener {
        void onFailure(GalnovioException exception);
        void onMultipleSuccess(int id, int multiple);
    }

    public void completeSignin(SigninListener listener) {
        this.completeSignin(null, listener);
    }

    /**
     * key may be null, and listener may be null; in that case the task still updates state but
     * posts nothing.
     */
    public void completeSignin(String key, SigninListener listener) {
        executor.execute(new SigninTask(key, listener));
    }

    public int getSigninDays() {
        return LocalConfigManager.getInstance().getSigninConfig().getCount();
    }

    public List<Integer> getSigninList() {
        return LocalConfigManager.getInstance().getSigninConfig().getConfigList();
    }

    public void multiple(final SigninMultipleListener listener) {
        // With no pending envelope, the failure is reported at once on the caller's thread and no
        // request is made.
        if (pendingMultipleId == -1) {
            listener.onFailure(new GalnovioException(ErrorMessages.NO_MULTIPLE_PENDING));
            return;
        }
        Long id = Long.valueOf(pendingMultipleId);

        RedEnvelopeTools
                .create(context, "inner")
                .multipleRedEnvelope(id, new RedEnvelopeTools.MultipleRedEnvelopeListener() {
                    @Override
                    public void onFailure(GalnovioException exception) {
                        listener.onFailure(exception);
                    }

                    @Override
                    public void onSuccess(Integer amount, Integer balance, Map<String, Integer> buff) {
                        // The returned balance is stored before the listener hears of it, then
                        // amount and balance are passed as its two arguments.
                        LocalConfigManager.getInstance().setAccountBalance(balance);
                        listener.onMultipleSuccess(amount, balance);
                    }
                });
    }

    private class SigninTask implements Runnable {

        private final String key;
        private final SigninListener listener;

        SigninTask(String key, SigninListener listener) {
            this.listener = listener;
            this.key = key;
        }

        private void notifySuccess(int amount, int multiple) {
            listener.onSigninSuccess(amount, multiple);
        }

        /**
         * Used when the server answers code 0 but its data carries a cause; that cause text
         * becomes the exception.
         */
        private void notifyServerError(SigninResponse response) {
            listener.onFailure(new GalnovioException(response.getData().getCause()));
        }

        private void notifyException(Exception e) {
            listener.onFailure(new GalnovioException(e));
        }

        /**
         * Used for any non-zero response code; the whole response is wrapped in the exception.
         */
        private void notifyFailure(SigninResponse response) {
            listener.onFailure(new GalnovioException(response));
        }

        @Override
        public void run() {
            try {
                // Read before the request so that the first-bonus event fires only if the balance
                // was 0 before this sign-in.
                int accountBalance = LocalConfigManager.getInstance().getAccountBalance();
                SigninResponse response = client.requestSignin(key);
                Runnable runnable;
                // Only code 0 counts as handled by the server, and a non-null cause inside it
                // still marks a failure.
                if (response.getCode() == 0) {
                    if (response.getData().getCause() != null) {
                        // Server errors.
                        runnable = () -> notifyServerError(response);
                    } else {
                        int amount = response.getData().getAmount();
                        int multiple = response.getData().getMultiple();
                        if (response.getData().getRedEnvelopeId() != null) {
                            // Only an envelope id present in the reply replaces the pending one;
                            // otherwise the previous value stays.
                            pendingMultipleId = response.getData().getRedEnvelopeId().intValue();
                        }
                        if (multiple > 0) {
                            // A positive multiple is written as the account balance; 0 or less
                            // leaves the stored balance untouched.
                            LocalConfigManager.getInstance().setAccountBalance(multiple);
                        }

                        if (accountBalance == 0) {
                            GalnovioEvents.onFirstBonusOpen();
                        }

                        // Sign-in is closed for now and the count is incremented before the event,
                        // so the "key" entry reports the new count, e.g. 3 becomes 4.
                        LocalConfigManager.getInstance().getSigninConfig().setAllowSign(false);
                        LocalConfigManager.getInstance().getSigninConfig().updateCount();

                        Map<String, Object> eventMap = new HashMap<>();
                        eventMap.put("key", LocalConfigManager.getInstance().getSigninConfig().getCount());
                        if (key != null) eventMap.put("sign_key", key);
                        GalnovioEvents.sendInnerEvent(PlacementEventReport.PlacementEvent.SigninComplete, eventMap);

                        runnable = () -> notifySuccess(amount, multiple);
                    }
                } else {
                    runnable = () -> notifyFailure(response);
                }
                // Every branch above has assigned runnable, so posting it delivers exactly one
                // callback on the main thread.
                if (listener != null) {
                    mainHandler.post(runnable);
                }
            } catch (Exception e) {
                if (listener != null) {
                    mainHandler.post(() -> notifyException(e));
                }
                e.printStackTrace();
            }
        }
    }
}
