/*
 * Runs the red envelope flow for one placement key: claiming an envelope, opening it, multiplying
 * a claimed reward, withdrawal, withdrawal and coin history, and reward receipt. create keeps one
 * instance per placement in LocalConfigManager.redEnvelopeTools, so callers that use the same key
 * share its executor and fields. Each request becomes a Runnable on a single-thread executor, so
 * requests run off the main thread one at a time in the order they were submitted, and results go
 * to listeners through a main-looper Handler. Claims record the unopened flag in featureFlags and
 * the response in toolboxItems, both keyed by placement; successful opens and multiplies clear
 * those entries. Most entry points fail at once when isEnabled is false, but getCoinRecord and
 * receiveReward queue their work without that check.
 */
package com.milefen.gaming.toolbox;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.milefen.gaming.PlayStats;
import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.report.PlacementEventReport;
import com.milefen.gaming.utils.CodeUtils;
import com.milefen.gaming.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RedEnvelopeTools {
    private static final Logger logger = new Logger(RedEnvelopeTools.class.getSimpleName());
    /**
     * Config key read in ClaimTask; when getConfig() gives true, a claim with forceFirst set may
     * show the open UI even though an envelope is already unopened. Absent means true.
     */
    private static String forceFirstKey = "forceFirst";
    /**
     * Config key read in ClaimTask; when false, no claim asks for the open UI and only the
     * collapse animation can play. Absent means true.
     */
    private static String allowRedSceneKey = "allowRedScene";
    /**
     * One HTTP client per instance. ClaimTask reads its lastRequest right after a successful
     * claim, which relies on the single worker thread so that no other request runs in between.
     */
    private final RedEnvelopeClient api;
    @SuppressWarnings("FieldCanBeLocal")
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    @SuppressWarnings("FieldCanBeLocal")
    private final Handler mainHandler;
    /**
     * Core and maximum size are both 1. The keep-alive only applies to threads above the core
     * count, so the single worker is kept between tasks.
     */
    private ThreadPoolExecutor executor;
    /**
     * Written by ClaimTask: the claimed envelope id when its multiple count is above 1, otherwise
     * null. The one-argument multipleRedEnvelope reads it at call time, so a claim still waiting
     * in the queue has not updated it yet.
     */
    private Long multipleRedEnvelopeId = 0L;
    /**
     * Holds, for each placement, the client's last request from a successful claim. OpenTask uses
     * its level for event data, and on code -5 it uses the level and description to claim again.
     */
    private Map<String, RequestParams> placementCache = new HashMap<>();
    @SuppressWarnings("FieldCanBeLocal")
    private Context context;
    /**
     * Set from the balance returned by a successful open.
     */
    private Integer balance;
    /**
     * Result of the "inner.claim" expression from the last claim that went to the server. Claims
     * answered from the cache report this stored value, which is false until one network claim has
     * succeeded.
     */
    private boolean innerClaimFlag;
    /**
     * Key for every per-placement entry this class reads or writes in featureFlags, toolboxItems,
     * placementCache and PlayStats.
     */
    String placement;

    /**
     * Returns the stored flag, or defaultValue when there is no entry or the entry is null.
     * Because it is called with the placement as the key, it reads the per-placement
     * unopened-envelope state.
     */
    private boolean getFlag(String flag, boolean defaultValue) {
        Boolean enabled = LocalConfigManager.getInstance().featureFlags.get(flag);
        return enabled != null ? enabled : defaultValue;
    }

    private RedEnvelopeTools(Context context, String placement) {
        this(context);
        this.placement = placement;
    }

    /**
     * Builds everything the tasks need. context.getMainLooper() ties the handler to the main
     * thread whichever thread calls create.
     */
    private RedEnvelopeTools(Context context) {
        this.context = context;
        this.api = new RedEnvelopeClient(context);
        this.executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue);
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Returns the cached instance when the key already has one, so the context and placement from
     * the first call are kept. An invalid key logs an error and returns null, which callers must
     * handle.
     */
    public static RedEnvelopeTools create(Context context, String placement) {
        if (CodeUtils.isValidKey(placement)) {
            RedEnvelopeTools instance;
            if (LocalConfigManager.getInstance().redEnvelopeTools.containsKey(placement)) {
                instance = LocalConfigManager.getInstance().redEnvelopeTools.get(placement);
            } else {
                instance = new RedEnvelopeTools(context, placement);
                LocalConfigManager.getInstance().redEnvelopeTools.put(placement, instance);
            }
            return instance;
        }

        Log.e("GalnovioSDK", "please use correct placement key");
        return null;
    }

    public static RedEnvelopeConfig getConfig() {
        return LocalConfigManager.getInstance().getRedEnvelopeConfig();
    }

    /**
     * True once LocalConfigManager has loaded. Operations that check it call onFailure with
     * RED_ENVELOPE_DISABLED directly on the caller's thread, not through mainHandler.
     */
    public static boolean isEnabled() {
        return LocalConfigManager.getInstance().isLoaded();
    }

    /**
     * Same as the four-argument form with a null accountId, which is passed to the withdraw call
     * unchanged.
     */
    public void applyForWithdrawal(int point, String channel, final ApplyForWithdrawalListener listener) {
        applyForWithdrawal(null, point, channel, listener);
    }

    /**
     * Apply for withdrawal
     *
     * @param point    Points you want to use for withdrawal.
     * @param listener listener to get the response.
     */
    @SuppressWarnings("unused")
    public void applyForWithdrawal(String accountId, int point, String channel, final ApplyForWithdrawalListener listener) {
        if (isEnabled()) {
            executor.execute(new ApplyForWithdrawalTask(accountId, point, channel, listener));
        } else {
            listener.onFailure(new GalnovioException(ErrorMessages.RED_ENVELOPE_DISABLED));
        }
    }

    public interface ApplyForWithdrawalListener {
        void onSuccess(String orderId);

        void onFailure(GalnovioException error);
    }

    /**
     * Calls withdraw on the worker; code 0 counts as success and any other code becomes a
     * GalnovioException built from the response.
     */
    class ApplyForWithdrawalTask implements Runnable {
        private String accountId;
        private int amount;
        private String channel;
        private ApplyForWithdrawalListener listener;

        ApplyForWithdrawalTask(String accountId, int amount, String channel, final ApplyForWithdrawalListener listener) {
            this.amount = amount;
            this.listener = listener;
            this.channel = channel;
            this.accountId = accountId;
        }

        @Override
        public void run() {
            try {
                // The lambdas below capture response and e, which are effectively final, and run
                // later on the main thread.
                ApiResponse response = api.withdraw(accountId, amount, channel);
                if (response.getCode() == 0) {
                    mainHandler.post(() -> reportSuccess(response));
                } else {
                    mainHandler.post(() -> reportFailure(response));
                }
            } catch (Exception e) {
                mainHandler.post(() -> reportException(e));
            }
        }

        private void reportException(Exception e) {
            listener.onFailure(new GalnovioException(e));
        }

        private void reportFailure(ApiResponse response) {
            listener.onFailure(new GalnovioException(response));
        }

        /**
         * Runs on the main thread. It sends the WithDrawalRecord inner event with the requested
         * amount before the listener receives the order id.
         */
        private void reportSuccess(ApiResponse response) {
            String orderId = response.getData().getOrderId();
            Map<String, Object> payload = new HashMap<>();
            payload.put("amount", amount);
            GalnovioEvents.sendInnerEvent(PlacementEventReport.PlacementEvent.WithDrawalRecord, payload);
            listener.onSuccess(orderId);
        }
    }

    /**
     * Multiple the coin you have got to the points you can withdraw.
     *
     * @param listener listener for result
     */
    public void multipleRedEnvelope(final MultipleRedEnvelopeListener listener) {
        // Uses the id stored by the last finished claim: 0 before any claim, the envelope id after
        // a claim with multiple above 1, and null after one with multiple 1.
        multipleRedEnvelope(multipleRedEnvelopeId, listener);
    }

    /**
     * A null id still queues the task, which then reports NO_DOUBLE_ENVELOPE through the main
     * thread.
     */
    public void multipleRedEnvelope(Long id, final MultipleRedEnvelopeListener listener) {
        if (isEnabled()) {
            executor.execute(new MultipleTask(id, listener));
        } else {
            listener.onFailure(new GalnovioException(ErrorMessages.RED_ENVELOPE_DISABLED));
        }
    }

    /**
     * To check if this placement has a claimed red envelope that has not been opened yet.
     *
     * @return true if there is an unopened red envelope.
     */
    public boolean hasUnopenedRedEnvelope() {
        // True only after a claim stored a true hasRedEnvelope for this placement and no open or
        // multiply has cleared it since. Defaults to false.
        return getFlag(placement, false);
    }

    /**
     * Open the red envelope to get point you have won.
     *
     * @param listener listener for response
     */
    public void openRedEnvelope(final OpenRedEnvelopeListener listener) {
        if (isEnabled()) {
            executor.execute(new OpenTask(listener));
        } else {
            listener.onFailure(new GalnovioException(ErrorMessages.RED_ENVELOPE_DISABLED));
        }
    }

    public interface OpenRedEnvelopeListener {
        /**
         * red envelope opened
         *
         * @param amount  amount of coins
         * @param balance account balance after multiplied
         * @param buff    buffs infomation
         */
        void onSuccess(Integer amount, Integer balance, Map<String, Integer> buff);

        /**
         * An error occurred while opening red envelope
         *
         * @param error error info to diagnose the problem.
         */
        void onFailure(GalnovioException error);
    }

    public interface MultipleRedEnvelopeListener {
        /**
         * multiple completed
         *
         * @param amount  amount of coins
         * @param balance account balance after multiplied
         * @param buff    buffs infomation
         */
        void onSuccess(Integer amount, Integer balance, Map<String, Integer> buff);

        /**
         * An error occurred while multiplying red envelope
         *
         * @param error error info to diagnose the problem.
         */
        void onFailure(GalnovioException error);
    }

    /**
     * Calls the multiply endpoint with the stored id. On success it updates play stats, clears
     * this placement's claim state, reports the event and saves the new balance before the
     * listener is told.
     */
    private class MultipleTask implements Runnable {
        private final MultipleRedEnvelopeListener listener;
        private final Long multipleId;

        private MultipleTask(Long id, MultipleRedEnvelopeListener listener) {
            this.multipleId = id;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                if (multipleId != null) {
                    ApiResponse response = api.multiple(multipleId);
                    if (response.getCode() == 0) {
                       // Read before the flag is cleared below. Reading it afterwards would always
                       // give false, and the play stats would never count this envelope.
                       boolean hasRed = getFlag(placement, false);
                        if (hasRed){
                            PlayStats.getInstance(context).incPlacementTotalCount(placement);
                            PlayStats.getInstance(context).incTodayShowCount();
                            PlayStats.getInstance(context).incPlacementTodayCount(placement);
                            PlayStats.getInstance(context).updateSerialOpen(false);
                            PlayStats.getInstance(context).updateSerialGiveup(true);
                        }
                        // Setting the flag to false and the cached claim to null makes the next
                        // claim call the server, since ClaimTask only uses the cache when the
                        // entry is not null.
                        LocalConfigManager.getInstance().featureFlags.put(placement, false);
                        LocalConfigManager.getInstance().toolboxItems.put(placement, null);
                        Map<String,Object> data = new HashMap<>();
                        data.put("uid", LocalConfigManager.getInstance().getReUserId());
                        data.put("amount", response.getData().getAmount());
                        data.put("balance", response.getData().getBalance());
                        RedEnvelopeEvents.reportMultiple(data);

                        // Balance is saved on the worker before the callback is posted, so the
                        // listener sees it already stored.
                        LocalConfigManager.getInstance().setAccountBalance(response.getData().getBalance());
                        mainHandler.post(() -> reportSuccess(response));
                    } else {
                        mainHandler.post(() -> reportFailure(response));
                    }
                } else {
                    mainHandler.post(this::reportMissingId);
                }
            } catch (Exception e) {
                mainHandler.post(() -> reportException(e));
            }
        }

        private void reportException(Exception e) {
            listener.onFailure(new GalnovioException(e));
        }

        private void reportFailure(ApiResponse response) {
            listener.onFailure(new GalnovioException(response));
        }

        private void reportSuccess(ApiResponse response) {
            listener.onSuccess(response.getData().getAmount(), response.getData().getBalance(), response.getData().getBuff());
        }

        private void reportMissingId() {
            listener.onFailure(new GalnovioException(ErrorMessages.NO_DOUBLE_ENVELOPE));
        }
    }

    /**
     * Opens the placement's envelope. Code 0 is success, code -5 clears the claim and may queue a
     * retry claim, and any other code is reported as a failure.
     */
    private class OpenTask implements Runnable {
        private final OpenRedEnvelopeListener listener;

        public OpenTask(OpenRedEnvelopeListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                // Runs before the request, so the reopen stat is reset even when the open fails or
                // throws.
                PlayStats.getInstance(context).updateReOpen(false);
                ApiResponse response = api.open(placement);
                // Read before any branch changes toolboxItems; the success branch uses it for the
                // first-envelope check and the -5 branch for the multiple check.
                ResponseData data = LocalConfigManager.getInstance().toolboxItems.get(placement);
                if (response.getCode() == 0) {
                    balance = response.getData().getBalance();
                    LocalConfigManager.getInstance().setAccountBalance(response.getData().getBalance());
                    // the first red envelope was opened: reset the cached state and report it
                    if(data != null && data.getRedEnvelopeTotal()!=null &&data.getRedEnvelopeTotal()==1) {
                        // Clears the entries for every placement, not only this one. The two lines
                        // after the event put back this placement's own false and null entries.
                        LocalConfigManager.getInstance().featureFlags.clear();
                        LocalConfigManager.getInstance().toolboxItems.clear();
                        GalnovioEvents.onFirstBonusOpen();
                    }
                    // May be null when no claim has succeeded for this placement, in which case
                    // the event records a null level.
                    RequestParams params = placementCache.get(placement);
                    Map<String,Object> eventData = new HashMap<>();
                    eventData.put("uid", LocalConfigManager.getInstance().getReUserId());
                    eventData.put("level", params != null ? params.getLevel() : null);
                    eventData.put("amount", response.getData().getAmount());
                    eventData.put("balance", response.getData().getBalance());
                    RedEnvelopeEvents.reportOpen(eventData);

                    LocalConfigManager.getInstance().featureFlags.put(placement, false);
                    LocalConfigManager.getInstance().toolboxItems.put(placement, null);
                    // Same stat updates as a successful multiply of an unopened envelope; an open
                    // always counts, because it needs no flag check.
                    PlayStats.getInstance(context).incPlacementTotalCount(placement);
                    PlayStats.getInstance(context).incTodayShowCount();
                    PlayStats.getInstance(context).incPlacementTodayCount(placement);
                    PlayStats.getInstance(context).updateSerialOpen(false);
                    PlayStats.getInstance(context).updateSerialGiveup(true);
                    mainHandler.post(() -> reportSuccess(response));
                } else if (response.getCode() == -5) {
                    LocalConfigManager.getInstance().featureFlags.put(placement, false);
                    LocalConfigManager.getInstance().toolboxItems.put(placement, null);
                    RequestParams params = placementCache.get(placement);
                    // The retry needs earlier request params and cached data whose multiple count
                    // is 1. Integer.parseInt throws for a non-numeric level, and the catch below
                    // turns that into an exception failure.
                    if (params != null && data != null && data.getMultiple()==1) {
                        // Queued on the same single-thread executor, so this retry runs after the
                        // current OpenTask returns. Its tag is the earlier description with
                        // "_retry" added, and it has no UI listener.
                        claimMultipleRedEnvelope(Integer.parseInt(params.getLevel()), params.getDescription() + "_retry", new ClaimMultipleRedEnvelopeListener() {
                            @Override
                            public void onSuccess(boolean hasUnopenedRedEnvelope, int amount, int remainingDoubleCount, boolean innerClaimFlag, int remainAmount) {
                                // Even when the retry claim succeeds, the open listener gets
                                // onFailure carrying the -5 response.
                                mainHandler.post(() -> reportRetryNotice(response));
                            }

                            @Override
                            public void onFailure(GalnovioException error) {
                                mainHandler.post(() -> reportRetryFailure(response));
                            }
                        });
                    } else {
                        mainHandler.post(() -> reportFailure(response));
                    }
                } else {
                    // Any code other than 0 or -5.
                    mainHandler.post(() -> reportUnexpectedFailure(response));
                }
            } catch (Exception e) {
                mainHandler.post(() -> reportException(e));
            }
        }

        private void reportException(Exception e) {
            listener.onFailure(new GalnovioException(e));
        }

        private void reportFailure(ApiResponse response) {
            listener.onFailure(new GalnovioException(response));
        }

        /**
         * Like the other failure helpers, this wraps the response in a GalnovioException; the
         * helpers differ only in which branch calls them.
         */
        private void reportUnexpectedFailure(ApiResponse response) {
            listener.onFailure(new GalnovioException(response));
        }

        private void reportSuccess(ApiResponse response) {
            listener.onSuccess(response.getData().getAmount(), response.getData().getBalance(), response.getData().getBuff());
        }

        private void reportRetryFailure(ApiResponse response) {
            listener.onFailure(new GalnovioException(response));
        }
        /**
         * Reached when the retry claim succeeded. The open itself still failed, so the listener
         * gets onFailure rather than onSuccess.
         */
        private void reportRetryNotice(ApiResponse response) {
            listener.onFailure(new GalnovioException(response));
        }
    }

    public void getWithdrawalInfo(final WithdrawalInfoListener listener) {
        if (isEnabled()) {
            executor.execute(new WithdrawalInfoTask(listener));
        } else {
            listener.onFailure(new GalnovioException(ErrorMessages.RED_ENVELOPE_DISABLED));
        }
    }

    public interface WithdrawalInfoListener {
        /**
         * withdrawal info obtained successfully
         *
         * @param accountBalance 账户余额
         * @param exchangeRate 兑换比例
         * @param amountList list of withdrawal info
         */
        void onSuccess(Integer accountBalance, Integer exchangeRate, List<WithdrawalInfo> amountList);

        /**
         * Failed to get withdrawal info for user
         *
         * @param error error info to diagnose the problem.
         */
        void onFailure(GalnovioException error);
    }

    /**
     * Fetches balance, exchange rate and withdrawal amounts, saves the balance on the worker, and
     * passes the three values to the listener on the main thread.
     */
    private class WithdrawalInfoTask implements Runnable {
        private final WithdrawalInfoListener listener;

        WithdrawalInfoTask(final WithdrawalInfoListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                ApiResponse response = api.getWithdrawalInfo();
                if (response.getCode() == 0) {
                    Logger.debugModeLog(response.toString());
                    Integer accountBalance = response.getData().getBalance();
                    Integer exchangeRate = response.getData().getExchangeRate();
                    List<WithdrawalInfo> amountList = response.getData().getAmountList();
                    LocalConfigManager.getInstance().setAccountBalance(response.getData().getBalance());
                    mainHandler.post(() -> reportSuccess(accountBalance, exchangeRate, amountList));
                } else {
                    mainHandler.post(() -> reportFailure(response));
                }
            } catch (Exception e) {
                mainHandler.post(() -> reportException(e));
            }
        }

        private void reportException(Exception e) {
            listener.onFailure(new GalnovioException(e));
        }

        private void reportFailure(ApiResponse response) {
            listener.onFailure(new GalnovioException(response));
        }

        /**
         * The raw List reaches the typed listener through an unchecked conversion; its elements
         * are whatever getAmountList returned.
         */
        private void reportSuccess(Integer accountBalance, Integer exchangeRate, List amountList) {
            listener.onSuccess(accountBalance, exchangeRate, amountList);
        }
    }

    /**
     * offset and limit go to the request as given, nulls included, because the task stores them as
     * Integer.
     */
    public void getAllWithdrawalRecords(Integer offset, Integer limit, final GetAllWithdrawalRecordsListener listener) {
        if (isEnabled()) {
            executor.execute(new GetWithdrawalRecordsTask(offset, limit, listener));
        } else {
            listener.onFailure(new GalnovioException(ErrorMessages.RED_ENVELOPE_DISABLED));
        }
    }

    public interface GetAllWithdrawalRecordsListener {
        void onSuccess(List<RedEnvelopeWithdrawalRecord> recordList);

        void onFailure(GalnovioException error);
    }

    class GetWithdrawalRecordsTask implements Runnable {
        private final Integer offset;
        private final Integer limit;

        private final GetAllWithdrawalRecordsListener listener;

        GetWithdrawalRecordsTask(Integer offset, Integer limit, final GetAllWithdrawalRecordsListener listener) {
            this.listener = listener;
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        public void run() {
            try {
                ApiResponse response = api.getWithdrawalRecords(offset, limit);
                if (response.getCode() == 0) {
                    ArrayList<RedEnvelopeWithdrawalRecord> recordList = new ArrayList<>();
                    // Each element is written to JSON and read back as RedEnvelopeWithdrawalRecord
                    // to turn the generic parsed object into the typed record. An empty list gives
                    // an empty result, and a null list throws, which the catch reports as an
                    // exception failure.
                    List list = response.getDataList();
                    Gson gson = new Gson();
                    for (Object obj : list) {
                        String json = gson.toJson(obj);
                        recordList.add(gson.fromJson(json, RedEnvelopeWithdrawalRecord.class));
                    }
                    mainHandler.post(() -> reportSuccess(recordList));
                } else {
                    mainHandler.post(() -> reportFailure(response));
                }
            } catch (Exception e) {
                mainHandler.post(() -> reportException(e));
            }
        }

        private void reportException(Exception e) {
            listener.onFailure(new GalnovioException(e));
        }

        private void reportFailure(ApiResponse response) {
            listener.onFailure(new GalnovioException(response));
        }

        private void reportSuccess(ArrayList recordList) {
            listener.onSuccess(recordList);
        }
    }

    /**
     * No isEnabled check, so this queues even before the config is loaded.
     */
    public void getCoinRecord(Integer recordType, int page, int pageSize, CoinRecordListener listener) {
        executor.execute(new CoinRecordTask(recordType, page, pageSize, listener));
    }

    public interface CoinRecordListener {
        void onSuccess(List<CoinRecord> coinRecordList);

        void onFailure(GalnovioException error);
    }

    private class CoinRecordTask implements Runnable {
        private CoinRecordListener listener;
        private int recordType;
        private int page;
        private int pageSize;

        /**
         * The Integer arguments are unboxed into int fields, so a null recordType throws
         * NullPointerException on the caller's thread before anything is queued.
         */
        CoinRecordTask(Integer recordType, Integer page, Integer pageSize, CoinRecordListener listener) {
            this.recordType = recordType;
            this.page = page;
            this.pageSize = pageSize;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                ApiResponse response = api.getCoinRecords(recordType, page, pageSize);
                if (response.getCode() == 0) {
                    // Same JSON round trip as for withdrawal records, here producing CoinRecord
                    // objects.
                    List list = response.getDataList();
                    Gson gson = new Gson();
                    List<CoinRecord> results = new ArrayList<>();
                    for (Object obj : list) {
                        String json = gson.toJson(obj);
                        results.add(gson.fromJson(json, CoinRecord.class));
                    }
                    mainHandler.post(() -> reportSuccess(results));
                } else {
                    mainHandler.post(() -> reportFailure(response));
                }
            } catch (Exception e) {
                mainHandler.post(() -> reportException(e));
            }
        }

        private void reportException(Exception e) {
            listener.onFailure(new GalnovioException(e));
        }

        private void reportFailure(ApiResponse response) {
            listener.onFailure(new GalnovioException(response));
        }

        private void reportSuccess(List results) {
            listener.onSuccess(results);
        }
    }

    public interface ClaimMultipleRedEnvelopeListener {
        void onSuccess(boolean hasUnopenedRedEnvelope, int amount, int remainingDoubleCount, boolean innerClaimFlag, int remainAmount);

        void onFailure(GalnovioException error);
    }

    /**
     * claim the multiple red envelope
     *
     * @param level    level of red envelope
     * @param listener listener
     * @param tag      标签
     */

    public void claimMultipleRedEnvelope(Integer level, String tag, final ClaimMultipleRedEnvelopeListener listener) {
        // No forced first display, no UI listener and no batch id.
        claimMultipleRedEnvelope(level, false, tag, listener, null);
    }

    /**
     * claim the multiple red envelope
     *
     * @param level    关卡level
     * @param tag      标签
     * @param listener listener
     */
    public void claimMultipleRedEnvelope(Integer level, boolean forceFirst, String tag, final ClaimMultipleRedEnvelopeListener listener, final ClaimRedEnvelopeUIListener uiListener) {
        claimMultipleRedEnvelope(null, level, forceFirst,  tag,  listener, uiListener);
    }
    /**
     * claim the multiple red envelope
     *
     * @param batchId  batch id sent with the claim
     * @param level    关卡level
     * @param tag      标签
     * @param listener listener
     */
    public void claimMultipleRedEnvelope(Integer batchId, Integer level, boolean forceFirst, String tag, final ClaimMultipleRedEnvelopeListener listener, final ClaimRedEnvelopeUIListener uiListener) {
        if (isEnabled()) {
            executor.execute(new ClaimTask(batchId, level, tag, forceFirst, listener, uiListener));
        } else {
            listener.onFailure(new GalnovioException(ErrorMessages.RED_ENVELOPE_DISABLED));
        }
    }

    /**
     * Claims an envelope for the placement. A recent cached claim is answered from toolboxItems
     * without a request; otherwise it calls the server and stores flags, cache, the multiply id
     * and innerClaimFlag. Either way the UI listener is told whether to show the open screen or
     * play the collapse animation.
     */
    private class ClaimTask implements Runnable {
        private final ClaimMultipleRedEnvelopeListener listener;
        private final ClaimRedEnvelopeUIListener uiListener;
        private final Integer level;
        private final String tag;
        private final boolean forceFirst;

        private final Integer batchId;

        ClaimTask(Integer batchId, Integer level, String tag, boolean forceFirst, final ClaimMultipleRedEnvelopeListener listener, ClaimRedEnvelopeUIListener uiListener) {
            // the level of current red envelope
            this.level = level;
            // Tag normalization: null becomes "", and anything over 60 characters keeps only its
            // first 60; a 75-character tag is sent as 60 characters.
            this.tag = tag == null ? "" : (tag.length() > 60 ? tag.substring(0, 60) : tag);
            this.listener = listener;
            this.uiListener = uiListener;
            this.forceFirst = forceFirst;

            this.batchId = batchId;
        }

        @Override
        public void run() {
            try {
                // Reset before the cache check, so it happens on both the cached and the network
                // path.
                PlayStats.getInstance(context).updateReTrigger(false);
                // Captured before this claim changes anything, so the UI decision below depends on
                // whether an envelope was already unopened before the claim.
                boolean hasUnopenedRedEnvelope = hasUnopenedRedEnvelope();
                ResponseData data = LocalConfigManager.getInstance().toolboxItems.get(placement);
                // a claim cached within the sync interval is answered without a request
                boolean withinSyncInterval = data!= null && (new Date().getTime() - data.getTime()) < LocalConfigManager.getInstance().lastSyncTime * 1000L;
                if (withinSyncInterval) {
                    if (listener != null) {
                        // For cached values, a null remaining amount becomes 0, a null multiple 1,
                        // a null hasRedEnvelope false and a null amount 0.
                        int amount = data.getRemainAmount() == null ? 0 : data.getRemainAmount();
                        int doubleCount = data.getMultiple() == null ? 1 : data.getMultiple();
                        mainHandler.post(() -> {
                            listener.onSuccess(data.getHasRedEnvelope()==null?false: data.getHasRedEnvelope(), data.getAmount() != null ? (data.getAmount()) : 0, doubleCount, innerClaimFlag, amount);
                        });
                    }
                    if (uiListener != null) {
                        boolean shouldShow;
                        // With the scene allowed, a new envelope is shown if none was unopened
                        // before. If one was already unopened, it is shown only when both the
                        // forceFirst config and the forceFirst argument are true.
                        if (getConfig().getBoolean(allowRedSceneKey, true)) {

                            if (!hasUnopenedRedEnvelope) {
                                shouldShow = data.getHasRedEnvelope();
                            } else {
                                shouldShow = getConfig().getBoolean(forceFirstKey, true) && forceFirst;
                            }
                        } else {
                            shouldShow = false;
                        }


                        mainHandler.post(() -> {
                            if (shouldShow) {
                                uiListener.shouldShowOpenRedEnvelopeUI(innerClaimFlag);
                            } else {
                                // claimed but not shown: collapse the envelope
                                if(data.getHasRedEnvelope()) {
                                    uiListener.shouldPlayRedEnveloperCollapseAnimation();
                                }
                            }
                        });

                    }
                } else {
                    // String.valueOf turns a null level into the text "null" for the request.
                    ApiResponse response = api.claim(placement, batchId,String.valueOf(level), tag);
                    if (response.getCode() == 0) {
                        // Saved only on success; OpenTask later reads these params for the event
                        // level and for the -5 retry.
                        placementCache.put(placement, api.lastRequest);
                        // whether this placement now has an unopened red envelope
                        LocalConfigManager.getInstance().featureFlags.put(placement, response.getData().getHasRedEnvelope());
                        Integer doubleCount = response.getData().getMultiple();
                        Long redEnvelopeId = response.getData().getRedEnvelopeId();

                        Long redEnvelopeTotal = response.getData().getRedEnvelopeTotal();
                        // A null total is stored as 0. The event data below still gets the raw
                        // value, null included.
                        PlayStats.getInstance(context).setReTotalCount(redEnvelopeTotal == null ? 0L : redEnvelopeTotal);
                        String expression = LocalConfigManager.getInstance().extras.get("inner.claim");
                        // Evaluates the configured "inner.claim" expression for this placement
                        // with a default of false, and casts the result to boolean.
                        innerClaimFlag = (boolean) PlayStats.getInstance(context).runExpression(placement, expression, false);
                        Integer remainAmount = response.getData().getRemainAmount();
                        long multipleId = redEnvelopeId == null ? 0L : redEnvelopeId;
                        doubleCount = doubleCount == null ? 1 : doubleCount;
                        int remaining = remainAmount == null ? 0 : remainAmount;
                        int amount = response.getData().getAmount() == null ? 0 : response.getData().getAmount();
                        // Only a multiple above 1 stores an id for multiplying: multiple 2 with id
                        // 123 stores 123, multiple 2 with a null id stores 0, and a null or 1
                        // multiple stores null.
                        if (doubleCount > 1) {
                            multipleRedEnvelopeId = multipleId;
                        } else {
                            multipleRedEnvelopeId = null;
                        }

                        // Only claims that produced an envelope are cached, stamped with the
                        // current time for the sync-interval check; other claims leave the earlier
                        // entry in place.
                        if (response.getData().getHasRedEnvelope()) {
                            ResponseData responseData = response.getData();
                            responseData.setTime(new Date().getTime());
                            //保存到缓存
                            LocalConfigManager.getInstance().toolboxItems.put(placement, responseData);
                        }

                        int finalDoubleCount = doubleCount;
                        mainHandler.post(() -> {
                            // getFlag runs when the posted lambda runs on the main thread, so it
                            // returns the flag stored above (false if the response had null)
                            // unless a later task has changed it by then.
                            listener.onSuccess(getFlag(placement, false), amount, finalDoubleCount, innerClaimFlag, remaining);
                        });


                        // Same display rules as the cached path, but applied to this response. The
                        // collapse animation plays only when an envelope was claimed and the open
                        // UI is not shown.
                        if (uiListener != null) {
                            boolean shouldShow = false;
                            if (RedEnvelopeTools.getConfig().getBoolean(allowRedSceneKey, true)) {

                                if (hasUnopenedRedEnvelope) {
                                    if (RedEnvelopeTools.getConfig().getBoolean(forceFirstKey, true) && forceFirst) {
                                        shouldShow = true;
                                    }
                                } else {
                                    shouldShow = response.getData().getHasRedEnvelope();
                                }
                            }

                            boolean finalShouldShow = shouldShow;
                            mainHandler.post(() -> {
                                if (finalShouldShow) {
                                    uiListener.shouldShowOpenRedEnvelopeUI(innerClaimFlag);
                                } else if (response.getData().getHasRedEnvelope()) {
                                    uiListener.shouldPlayRedEnveloperCollapseAnimation();
                                }
                            });

                        }
                        // Built after the callbacks are posted. The level is sent as text and left
                        // out when null.
                        Map<String,Object> eventData = new HashMap<>();
                        eventData.put("balance", response.getData().getBalance());
                        eventData.put("total_no", redEnvelopeTotal);
                        eventData.put("today_remaining", remaining);
                        eventData.put("uid", LocalConfigManager.getInstance().getReUserId());
                        if (level != null) {
                            eventData.put("level", level+"");
                        }
                        RedEnvelopeEvents.reportClaim(eventData);

                    } else {
                        mainHandler.post(() -> reportFailure(response));
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> reportException(e));
            }
        }

        private void reportFailure(ApiResponse response) {
            listener.onFailure(new GalnovioException(response));
        }

        private void reportException(Exception e) {
            listener.onFailure(new GalnovioException(e));
        }
    }

    public interface ClaimRedEnvelopeUIListener {
        void shouldShowOpenRedEnvelopeUI(boolean innerClaimFlag);

        void shouldPlayRedEnveloperCollapseAnimation();
    }

    public interface ClaimRedEnvelopeListener {
        void onSuccess(boolean hasUnopenedRedEnvelope, int amount, boolean innerClaimFlag, int maxAmount);

        void onFailure(GalnovioException error);
    }

    /**
     * Wraps the multiple-claim call. remainingDoubleCount is dropped, and the remaining amount is
     * passed as maxAmount. Calls run on the main thread because ClaimTask posts them there.
     */
    public void claimRedEnvelope(Integer level, String tag, final ClaimRedEnvelopeListener listener) {
        claimMultipleRedEnvelope(level, false, tag, new ClaimMultipleRedEnvelopeListener() {
             @Override
             public void onSuccess(boolean hasUnopenedRedEnvelope, int amount, int remainingDoubleCount, boolean innerClaimFlag, int maxAmount) {
                 listener.onSuccess(hasUnopenedRedEnvelope, amount, innerClaimFlag, maxAmount);
             }

             @Override
             public void onFailure(GalnovioException error) {
                 listener.onFailure(error);
             }
         }, null);
    }

    /**
     * No isEnabled check. The task builds its own RedEnvelopeClient rather than using api, so it
     * does not touch api.lastRequest.
     */
    public void receiveReward(long rewardId, ReceiveRewardListener listener) {
        executor.execute(new ReceiveRewardTask(rewardId, listener));
    }

    public interface ReceiveRewardListener {
        void onSuccess(int amount, int balance);

        void onFailure(GalnovioException error);
    }
    public class ReceiveRewardTask implements Runnable{
        private final long rewardId;
        private final ReceiveRewardListener listener;

        ReceiveRewardTask(long rewardId, ReceiveRewardListener listener){
            this.rewardId=rewardId;
            this.listener=listener;
        }
        @Override
        public void run() {
            try {
                ApiResponse response = new RedEnvelopeClient(context).getReceived(rewardId);
                if (response.getCode() == 0) {
                    // A success code with no data is reported as an INVALID_TASK_KEY failure, not
                    // as a success.
                    if(response.getData()!=null){
                        mainHandler.post(() -> listener.onSuccess(response.getData().getAmount(),response.getData().getBalance()));
                    }else {
                        mainHandler.post(() -> listener.onFailure(new GalnovioException(ErrorMessages.INVALID_TASK_KEY)));
                    }
                } else {
                    mainHandler.post(() -> listener.onFailure(new GalnovioException(response)));
                }
            } catch (Exception e) {
                mainHandler.post(() -> listener.onFailure(new GalnovioException(e)));
            }
        }
    }
}
