/*
 * Client-side ranking helper. Public calls look up a key in the locally stored RankingConfig list
 * to find its reward index and board type, then queue network work on a single-thread executor
 * that calls RankingApi and posts results back to the main looper. Board type 1 is handled as a
 * history (lifetime) board and any other type as a daily one; this decides which
 * LocalConfigManager accessors store and read scores and ranks. A score upload is skipped when a
 * history board already holds an equal or higher local best. A separately supplied UnclaimedReward
 * is held in memory and claimed through RedEnvelopeTools.
 */
package com.milefen.gaming.toolbox.ranking;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.report.PlacementEventReport;
import com.milefen.gaming.toolbox.ApiResponse;
import com.milefen.gaming.toolbox.CommonResponseDataRank;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.RankingConfig;
import com.milefen.gaming.toolbox.RedEnvelopeTools;
import com.milefen.gaming.toolbox.ResponseData;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RankingTools {
    /**
     * The queue is unbounded, so with one thread, tasks run one at a time in submission order and
     * execute never rejects.
     */
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private final RankingApi api;
    private final Handler mainHandler;
    private static final Logger logger = new Logger(RankingTools.class.getSimpleName());
    /**
     * Held only in memory on this singleton; set by setUnclaimedData and cleared after a
     * successful claim.
     */
    private UnclaimedReward unclaimedReward;
    /**
     * Static so receiveReward can create RedEnvelopeTools; set together with the singleton.
     */
    private static Context appContext;
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, taskQueue);
    private static RankingTools instance;

    /**
     * 获取 RankingTools 实例
     */
    public static RankingTools getInstance(Context context) {
        // Lazy creation is unsynchronized. Later calls ignore their context argument, and only the
        // application context is kept.
        if (null == instance) {
            instance = new RankingTools(context.getApplicationContext());
            appContext = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * 构造函数
     */
    private RankingTools(Context context) {
        // RankingApi captures the stored user id now, so score URLs carry the id present at the
        // first getInstance.
        this.api = new RankingApi(context);
        // Main-looper handler through which asynchronous callbacks reach listeners.
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * 从内部存储空间获取最大分数
     */
    private int getLocalMaxScore(String key) {
        return LocalConfigManager.getInstance().getHistoryScore(key);
    }

    /**
     * 保存排行榜名次到本地
     */
    private void saveRanking(int rank, String key) {
        // Only the first RankingConfig whose key matches is used; an unknown key saves nothing.
        List<RankingConfig> rewardItems = LocalConfigManager.getInstance().getRewardItems();
        for (RankingConfig rankingConfig : rewardItems) {
            // 判断判断本地是否已经存储过此类型key的上榜信息
            if (!key.equals(rankingConfig.getKey()))
                continue;
            //判断当前榜单是否为历史榜单
            int historyType = 1;
            if (rankingConfig.getType() == historyType)
                LocalConfigManager.getInstance().saveHistoryRanking(rank, key);
            else
                LocalConfigManager.getInstance().saveTodayRanking(rank, key);
            break;
        }
    }

    /**
     * Reports a fixed receive-failure error; used when no reward is held.
     */
    private static void failReceiveReward(RedEnvelopeTools.ReceiveRewardListener listener) {
        GalnovioException exception = new GalnovioException(ErrorMessages.RECEIVE_REWARD_FAILED);
        listener.onFailure(exception);
    }

    /**
     * 判断是否有必要更新积分到服务器
     */
    private boolean shouldUpdateScore(String key, int score) {
        // An unknown key or any exception leaves result false, which makes MarkScoreTask take its
        // local shortcut instead of uploading.
        boolean validKey = false;
        boolean result = false;
        try {
            List<RankingConfig> rewardItems = LocalConfigManager.getInstance().getRewardItems();
            for (RankingConfig rankingConfig : rewardItems) {
                // 判断判断本地是否已经存储过此类型key的上榜信息
                if (key.equals(rankingConfig.getKey())) {
                    validKey = true;
                    //判断当前榜单是否为历史榜单
                    int historyType = 1;
                    if (rankingConfig.getType() == historyType) {
                        int localMaxScore = getLocalMaxScore(key);
                        // The comparison is strict: a score of 500 against a stored 500 is not
                        // uploaded.
                        result = score > localMaxScore;
                    } else {
                        // Non-history boards upload every submitted score.
                        result = true;
                    }
                    break;
                }
            }
            if (!validKey) {
                Log.e("gamekit RankingTools", "rankingKey: " + key + " don't exist");
            }
        } catch (Exception e){
            Log.e("gamekit RankingTools", "error: " + e);
        }
        return result;
    }

    /**
     * 从内部存储空间获取最新的分数
     */
    private int getLocalLatestScore(String key) {
        return LocalConfigManager.getInstance().getTodayScore(key);
    }

    /**
     * 保存最新的分数到本地
     */
    private void saveLatestScore(int score, String key) {
        // First matching key only. On a history board this runs only after shouldUpdateScore saw a
        // score above the stored max, so the stored history score stays the maximum.
        List<RankingConfig> rewardItems = LocalConfigManager.getInstance().getRewardItems();
        for (RankingConfig rankingConfig : rewardItems) {
            // 判断判断本地是否已经存储过此类型key的上榜信息
            if (!key.equals(rankingConfig.getKey()))
                continue;
            //判断当前榜单是否为历史榜单
            int historyType = 1;
            if (rankingConfig.getType() == historyType)
                LocalConfigManager.getInstance().saveHistoryScore(score, key);
            else
                LocalConfigManager.getInstance().saveTodayScore(score, key);
            break;
        }
    }

    /**
     * 判断是否存在未领取的奖励
     *
     * @return 是否含有未领取的奖励
     */
    public boolean canReceiveReward() {
        // All three must hold: a reward object, a positive amount, and an end time still ahead.
        // With no reward, getRewardEndTimestamp returns a past time.
        return unclaimedReward != null && unclaimedReward.getAmount() > 0 && getRewardEndTimestamp() > System.currentTimeMillis();
    }

    /**
     * 获取未领取奖励的描述
     */
    public String getDesc() {
        // Returns an empty string rather than null when no reward is held.
        if (unclaimedReward == null)
            return "";
        return unclaimedReward.getDescription();
    }

    /**
     * 根据key获取分数
     * 如果本地存储的为历史榜单榜，返回整个生命周期的历史最高分
     * 如果本地存储的不是历史榜单，只返回最新分数
     */
    @Deprecated
    public int getMaxScoreWithKey(String key) {
        // Returns 0 for an unknown key or on any exception, which a caller cannot tell apart from
        // a real zero score.
        int score = 0;
        boolean validKey = false;
        try {
            List<RankingConfig> rewardItems = LocalConfigManager.getInstance().getRewardItems();
            for (RankingConfig rankingConfig : rewardItems) {
                // 判断判断本地是否已经存储过此类型key的上榜信息
                if (key.equals(rankingConfig.getKey())) {
                    validKey = true;
                    //判断当前榜单是否为历史榜单
                    int historyType = 1;
                    if (rankingConfig.getType() == historyType)
                        score = getLocalMaxScore(key);
                    else
                        score = getLocalLatestScore(key);
                    break;
                }
            }
            if (!validKey) {
                Log.e("gamekit RankingTools", "getMaxScoreWithKey: " + key + " don't exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return score;
    }

    /**
     * 得到本地的排行数据
     */
    @Deprecated
    public int getRankingWithKey(String key) {
        // Unlike getMaxScoreWithKey, this has no try, so a failure reading configs reaches the
        // caller.
        List<RankingConfig> rewardItems = LocalConfigManager.getInstance().getRewardItems();

        RankingConfig rewardItem = null;
        boolean validKey = false;
        // -1 is returned for an unknown key; otherwise the stored rank for the board's type is
        // returned.
        int ranking = -1;
        for (RankingConfig rankingConfig : rewardItems) {
            // 判断判断本地是否已经存储过此类型key的上榜信息
            if (key.equals(rankingConfig.getKey())) {
                validKey = true;
                rewardItem = rankingConfig;
                break;
            }
        }
        if (!validKey) {
            Log.e("gamekit RankingTools", "getRankingWithKey: " + key + " don't exist");
            return ranking;
        }
        //判断当前榜单是否为历史榜单
        int historyType = 1;
        if (rewardItem.getType() == historyType)
            ranking = LocalConfigManager.getInstance().getHistoryRanking(key);
        else
            ranking = LocalConfigManager.getInstance().getTodayRanking(key);
        return ranking;
    }

    /**
     * 得到未领取奖励的金额
     */
    public int getRewardAmount() {
        // 0 when no reward is held.
        if (unclaimedReward == null)
            return 0;
        return unclaimedReward.getAmount();
    }

    /**
     * 获取奖励的结束时间
     */
    public long getRewardEndTimestamp() {
        if (unclaimedReward == null)
            return System.currentTimeMillis() - 10000;
        return unclaimedReward.getEndTimestamp();
    }

    /**
     * Never returns null: an unknown key, or a config without reward info, gives a new empty list.
     * Configs with a null key are skipped.
     */
    public List<RankingRewardInfo> getRewardInfoList(String rankingKey) {
        List<RankingRewardInfo> rankingRewardInfoList = null;
        for (RankingConfig rankingConfig : LocalConfigManager.getInstance().getRewardItems()) {
            if (rankingConfig.getKey() != null && rankingConfig.getKey().equals(rankingKey)) {
                rankingRewardInfoList = rankingConfig.getRewardInfoList();
                break;
            }
        }
        if (rankingRewardInfoList == null)
            rankingRewardInfoList = new ArrayList<>();
        return rankingRewardInfoList;
    }

    /**
     * 领取排行榜奖励
     * 可以通过 {@link #getDesc()} 获取到奖励的描述
     * 可以通过 {@link #getRewardAmount()} 获取到奖励的额度
     *
     * @param listener 领取的回调
     */
    public void receiveReward(RedEnvelopeTools.ReceiveRewardListener listener) {
        // The claim uses the held claim id; both outcomes are re-posted to the main looper before
        // reaching the caller's listener.
        if (unclaimedReward != null) {
            RedEnvelopeTools.create(appContext, "inner_use").receiveReward(unclaimedReward.getClaimId(), new RedEnvelopeTools.ReceiveRewardListener() {
                @Override
                public void onSuccess(int amount, int balance) {
                    final HashMap<String, Object> map = new HashMap<>();
                    // The description is read before unclaimedReward is cleared below; reversing
                    // the order would read from null.
                    map.put("desc", unclaimedReward.getDescription());
                    GalnovioEvents.sendInnerEvent(PlacementEventReport.PlacementEvent.ReceiveRankingReward, map);

                    // Cleared only on success, so after a failed claim the same reward stays
                    // available.
                    unclaimedReward = null;
                    mainHandler.post(() -> dispatchSuccess(listener, amount, balance));
                }

                @Override
                public void onFailure(GalnovioException e) {
                    mainHandler.post(() -> dispatchFailure(listener, e));
                }

                private void dispatchSuccess(RedEnvelopeTools.ReceiveRewardListener listener, int amount, int balance) {
                    listener.onSuccess(amount, balance);
                }

                private void dispatchFailure(RedEnvelopeTools.ReceiveRewardListener listener, GalnovioException e) {
                    listener.onFailure(e);
                }
            });
        } else {
            // Posted rather than called directly, so this failure also arrives on the main thread.
            mainHandler.post(() -> RankingTools.failReceiveReward(listener));
        }
    }

    /**
     * 设置未领取的奖励信息
     */
    public void setUnclaimedData(UnclaimedReward data) {
        // The claim window starts when the client receives the data: receivedAt is stamped now,
        // and getEndTimestamp adds the reward's time to it. Passing null clears the held reward.
        this.unclaimedReward = data;
        if (unclaimedReward != null)
            unclaimedReward.setReceivedAt(System.currentTimeMillis());
    }

    /**
     * 将最新的得分提交到排行榜
     */
    public void submitScore(int score, String key, final MarkScoreListener listener) {
        // 0 doubles as "not found", so a config whose reward index is 0 is rejected like an
        // unknown key.
        int rewardIndex = 0;
        try {
            List<RankingConfig> rewardItems = LocalConfigManager.getInstance().getRewardItems();
            for (RankingConfig rankingConfig : rewardItems) {
                // 判断判断本地是否已经存储过此类型key的上榜信息
                if (key.equals(rankingConfig.getKey())) {
                    rewardIndex = rankingConfig.getRewardIndex();
                    break;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        if (rewardIndex == 0) {
            Log.e("gamekit RankingTools", "submitScore: " + key + ": 请传正确的key");
            // This failure is delivered synchronously on the caller's thread, not through
            // mainHandler.
            listener.onFailure(new GalnovioException(ErrorMessages.INVALID_TASK_KEY));
            return;
        }
        executor.execute(new MarkScoreTask(score, key, rewardIndex, listener));
    }

    /**
     * 获取排行榜列表
     */
    public void getRankingList(String key, RankListListener listener) {
        getRankingList(key, null, listener);
    }

    /**
     * 获取排行榜列表
     */
    public void getRankingList(String key, String date, RankListListener listener) {
        int rewardIndex = 0;
        // No try here, unlike the other lookups, so a failure reading configs reaches the caller.
        List<RankingConfig> rewardItems = LocalConfigManager.getInstance().getRewardItems();
        for (RankingConfig rankingConfig : rewardItems) {
            // 判断判断本地是否已经存储过此类型key的上榜信息
            if (key.equals(rankingConfig.getKey())) {
                rewardIndex = rankingConfig.getRewardIndex();
                break;
            }
        }
        if (rewardIndex == 0) {
            // An invalid key is reported synchronously on the calling thread.
            listener.onFailure(new GalnovioException(ErrorMessages.INVALID_TASK_KEY));
            return;
        }
        executor.execute(new RankListTask(key, rewardIndex, date, listener));
    }

    /**
     * 获取指定key的排名和积分
     */
    public void getRankingAndScoreWithKey(String key, GetRankingListener listener) {
        getRankingAndScoreWithKey(key, null, listener);
    }

    /**
     * 获取指定key的排名和积分
     */
    public void getRankingAndScoreWithKey(String key, String date, GetRankingListener listener) {
        int rewardIndex = 0;
        try {
            List<RankingConfig> rewardItems = LocalConfigManager.getInstance().getRewardItems();
            for (RankingConfig rankingConfig : rewardItems) {
                // 判断判断本地是否已经存储过此类型key的上榜信息
                if (key.equals(rankingConfig.getKey())) {
                    rewardIndex = rankingConfig.getRewardIndex();
                    break;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        if (rewardIndex == 0) {
            Log.e("gamekit RankingTools", "getRankingAndScoreWithKey: " + key + ": 请传正确的key");
            listener.onFailure(new GalnovioException(ErrorMessages.INVALID_TASK_KEY));
            return;
        }
        executor.execute(new GetRankingTask(key, rewardIndex, date, listener));
    }

    /**
     * Uploads one score, or answers from cached data when shouldUpdateScore says an upload is not
     * needed.
     */
    private class MarkScoreTask implements Runnable {
        private final int score;
        private final String key;
        private final int rankId;
        private final MarkScoreListener listener;

        MarkScoreTask(int score, String key, int rankId, MarkScoreListener listener) {
            this.score = score;
            this.key = key;
            this.rankId = rankId;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                //排行榜积分接口请求次数优化，如果本地的最高分不低于本次的积分，就直接使用本地的排行数据，避免多余的请求
                if (!shouldUpdateScore(key, score)) {
                    if (listener == null)
                        return;
                    // Both posts go to the same looper in order, so onSuccess arrives before
                    // onUpdateTheList.
                    mainHandler.post(listener::onSuccess);
                    // The cached rank is read on the worker thread; it is -1 when the key has no
                    // config.
                    int ranking = RankingTools.this.getRankingWithKey(key);
                    mainHandler.post(() -> updateList(ranking));
                    return;
                }

                // Blocks this worker; network errors and the not-logged-in exception land in the
                // catch below.
                ApiResponse<CommonResponseDataRank> response = api.postScore(score, key, rankId);
                if (response.getCode() == 0) {
                    //缓存最高分
                    saveLatestScore(score, key);
                    if (listener != null)
                        mainHandler.post(listener::onSuccess);
                    int ranking;
                    // A non-positive server rank becomes -1 and is not cached; for example, 0
                    // reaches the listener as -1.
                    if (response.getData().getRanking() > 0) {
                        ranking = response.getData().getRanking();
                    } else
                        ranking = -1;

                    //缓存历史排行榜最高的排名
                    if (ranking > 0)
                        saveRanking(ranking, key);

                    // onUpdateTheList follows onSuccess on the same looper.
                    if (listener != null)
                        mainHandler.post(() -> refreshList(ranking));
                } else if (listener != null)
                    mainHandler.post(() -> dispatchFailure(response));
            } catch (Exception e) {
                // Any exception from the upload or the local cache writes is wrapped and posted to
                // the listener, if there is one.
                if (listener != null) {
                    mainHandler.post(() -> listener.onFailure(new GalnovioException(e)));
                }
                e.printStackTrace();
            }
        }

        private void refreshList(int ranking) {
            listener.onUpdateTheList(ranking, key);
        }

        private void dispatchFailure(ApiResponse<CommonResponseDataRank> response) {
            listener.onFailure(new GalnovioException(response));
        }

        private void updateList(int ranking) {
            listener.onUpdateTheList(ranking, key);
        }
    }

    private class RankListTask implements Runnable {
        private final String rankKey;
        private final int rankId;
        private RankListListener listener;
        private final String date;

        RankListTask(String rankKey, int rankId, String date, RankListListener listener) {
            this.rankKey = rankKey;
            this.rankId = rankId;
            this.listener = listener;
            this.date = date;
        }

        @Override
        public void run() {
            try {
                ApiResponse<CommonResponseDataRank> response;
                response = api.fetchRankList(rankKey, rankId, date);
                if (response.getCode() == 0) {
                    List<CommonResponseDataRank> list = response.getData().getList();
                    List<RankingUserInfo> userInfos = new ArrayList<>();
                    // Stays -1 when the user is not in the list or the list is null; that value
                    // reaches the listener but is not cached.
                    int ranking = -1;
                    // The user's own row is found by matching the stored user id; its rank is its
                    // 1-based position in the returned list, so the third entry gives 3.
                    int userId = LocalConfigManager.getInstance().getReUserId();
                    if (list != null)
                        for (CommonResponseDataRank user : list) {
                            //用户本身
                            if (user.getUserId() == userId) {
                                ranking = list.indexOf(user) + 1;
                                // The own entry's nickname is replaced before it is wrapped in
                                // RankingUserInfo.
                                user.setNickname("我");
                            }
                            userInfos.add(new RankingUserInfo(user));
                        }
                    //缓存历史排行榜最高的排名
                    if (ranking > 0)
                        saveRanking(ranking, rankKey);
                    int finalRanking = ranking;
                    mainHandler.post(() -> dispatchSuccess(finalRanking, userInfos));
                } else
                    mainHandler.post(() -> dispatchResponseFailure(response));
            } catch (Exception e) {
                mainHandler.post(() -> dispatchException(e));
            }
        }

        private void dispatchSuccess(int ranking, List<RankingUserInfo> userInfos) {
            listener.onSuccess(ranking, userInfos);
        }

        private void dispatchResponseFailure(ApiResponse<CommonResponseDataRank> response) {
            listener.onFailure(new GalnovioException(response));
        }

        private void dispatchException(Exception e) {
            listener.onFailure(new GalnovioException(e));
        }
    }

    private class GetRankingTask implements Runnable {
        private final String rankKey;
        private final GetRankingListener listener;
        private final int rankId;
        private final String date;

        GetRankingTask(String rankKey, int rankId, String date, GetRankingListener listener) {
            this.rankKey = rankKey;
            this.listener = listener;
            this.rankId = rankId;
            this.date = date;
        }

        @Override
        public void run() {
            // With no listener the request is skipped, since this task only delivers its result
            // and caches nothing.
            if (listener == null)
                return;

            try {
                ApiResponse<CommonResponseDataRank> response = api.fetchRanking(rankKey, rankId, date);
                if (response.getCode() == 0) { //成功
                    ResponseData responseData = response.getData();
                    // Rank and score are reported as 0 when the response carries no data.
                    int ranking = 0;
                    int score = 0;
                    if (responseData != null) {
                        ranking = response.getData().getRanking();
                        score = response.getData().getScore();
                    }
                    int finalRanking = ranking;
                    int finalScore = score;
                    mainHandler.post(() -> dispatchSuccess(finalRanking, finalScore));
                } else
                    mainHandler.post(() -> dispatchFailure(response));
            } catch (Exception e) {
                mainHandler.post(() -> dispatchException(e));
            }
        }

        private void dispatchSuccess(int ranking, int score) {
            listener.onSuccess(ranking, score);
        }

        private void dispatchFailure(ApiResponse<CommonResponseDataRank> response) {
            listener.onFailure(new GalnovioException(response));
        }

        private void dispatchException(Exception e) {
            listener.onFailure(new GalnovioException(e));
        }
    }

    /**
     * Results arrive through mainHandler. onUpdateTheList receives -1 when no positive rank is
     * known.
     */
    public interface MarkScoreListener {
        void onSuccess();

        void onUpdateTheList(int rank, String rankKey);

        void onFailure(GalnovioException e);
    }

    /**
     * rank is the user's 1-based position in the list, or -1 if absent.
     */
    public interface RankListListener {
        void onSuccess(int rank, List<RankingUserInfo> userInfos);

        void onFailure(GalnovioException e);
    }

    /**
     * rank and score are 0 when the server returned no data.
     */
    public interface GetRankingListener {
        void onSuccess(int rank, int score);

        void onFailure(GalnovioException e);
    }

}
