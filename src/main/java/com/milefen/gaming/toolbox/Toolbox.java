/*
 * Process-wide singleton that runs account and config requests through ToolboxRequester. Each
 * network operation is wrapped in a Runnable and handed to a single-thread executor, so requests
 * run one at a time, in submission order, off the caller's thread. A successful login copies the
 * server's config into the LocalConfigManager singleton and keeps the user's profile in public
 * fields that other calls read later. Login, WeChat login, share-image and invite results are
 * posted to the main thread; game-data, parent-lookup and storage listeners run on the worker
 * thread. For invitations, tryInvited pulls an inviter id from install-trace parameters, invited
 * sends the invite when the ids allow it, and the parent's info is cached for getInvitorUserInfo.
 */
package com.milefen.gaming.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import cn.net.shoot.sharetracesdk.AppData;
import cn.net.shoot.sharetracesdk.ShareTrace;
import cn.net.shoot.sharetracesdk.ShareTraceInstallListener;

import com.google.gson.Gson;
import com.milefen.gaming.GalnovioShare;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.toolbox.ranking.RankingTools;
import com.milefen.gaming.utils.CodeUtils;
import com.milefen.gaming.utils.FileUtils;
import com.milefen.gaming.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Toolbox {
    private static Logger LOG = new Logger(Toolbox.class.getSimpleName());
    /**
     * Replaced on every getInstance call, not only the first; the share-image file calls and
     * RankingTools use it.
     */
    private static Context appContext;
    private static Toolbox instance;

    private final ToolboxRequester requester;
    private final Handler mainHandler;
    /**
     * Set on the first successful login and never cleared here, unlike loggedIn, which
     * resetLoginState clears.
     */
    private boolean hasLoggedIn;
    // 已经获取到了登录信息
    private boolean loggedIn;
    // 已经通过微信授权登录了
    private boolean wxLogined;
    /**
     * Unbounded queue: submitted tasks wait here and are never rejected for lack of room.
     */
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * With one core thread and one maximum thread, every task runs serially on a single worker.
     * The one-second keep-alive does not apply to the core thread, because core-thread timeout is
     * not enabled.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue);

    /**
     * Public and writable from outside; the login tasks overwrite these profile fields on the
     * worker thread.
     */
    public int sex;
    public String headUrl;
    public String nickName;


    private Toolbox(Context context) {
        this.requester = new ToolboxRequester(context);
        this.mainHandler = new Handler(context.getMainLooper());
        // Resetting here puts an empty red-envelope config in LocalConfigManager before any login
        // finishes, so readers get defaults rather than nothing.
        resetLoginState();
    }
    private void setSex(int sex) {
        this.sex = sex;
    }
    private void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }
    public String getHeadUrl() {

        return headUrl;
    }
    public int getSex() {
        return sex;
    }

    private void setNickName(String nickName) {
        this.nickName = nickName;
    }
    public String getNickName() {
        return nickName;
    }
    public boolean isWxLogined() {

        return wxLogined;
    }
    private void resetLoginState() {
        this.loggedIn = false;
        // With an empty map, every RedEnvelopeConfig getter returns its default and isRe is false.
        LocalConfigManager.getInstance().setRedEnvelopeConfig(new RedEnvelopeConfig(new HashMap<String, Object>()));
    }

    /**
     * The method is synchronized so that concurrent first calls build only one instance. Only the
     * first context builds the requester and handler; later contexts only replace the static
     * appContext.
     */
    public static synchronized Toolbox getInstance(Context appContext) {
        Toolbox.appContext = appContext;
        if (instance == null) {
            instance = new Toolbox(appContext);
        }
        return instance;
    }

    public interface LoginListener {

        void onSuccess(boolean isFirst, int sessionNum, RedEnvelopeConfig redEnvelopeConfig);

        void onFailure(GalnovioException e);
    }

    public Integer getAccountBalance() {
        // Returns the value cached by the last successful login, not a fresh server read.
        return LocalConfigManager.getInstance().getAccountBalance();
    }



    /**
     * 获取所有游戏数据
     */
    public void getGameData(final GetGameDataListener listener) {
        // The task is queued behind any running request, and the listener is called on the worker
        // thread, not the main thread.
        executor.execute(new GetGameDataTask(listener));
    }

    private class GetGameDataTask implements Runnable{

        private final GetGameDataListener listener;

        GetGameDataTask(GetGameDataListener listener) {
            this.listener = listener;
        }
        @Override
        public void run() {
            try{
                ApiResponse response = requester.getUser();
                if(response.getCode() == 0) {
                    if (listener !=null){
                        @SuppressWarnings("unchecked")
                        Map<String, Object> data = response.getData().getData();
                        // A null payload becomes an empty map, so on success the listener always
                        // gets a non-null map.
                        if (data ==null){
                            data = new HashMap<>();
                        }
                        listener.onObtainGameData(data);
                    }
                } else {
                    if (listener != null) {
                        listener.onObtainGameDataFailure(new GalnovioException(response));
                    }
                }
            } catch (Exception e){
                if (listener != null) {
                    listener.onObtainGameDataFailure(new GalnovioException(e));
                }
            }
        }
    }

    public interface GetGameDataListener{

        void onObtainGameData(Map<String, Object> data);

        void onObtainGameDataFailure(GalnovioException e);
    }

    public void login(LoginListener listener) {
        // Passes a null unionId; how the requester treats null is decided there.
        login(null,listener);
    }

    public void login(String unionId,LoginListener listener) {
        executor.execute(new LoginTask(unionId,listener));
    }
    private class LoginTask implements Runnable {
        private final LoginListener listener;

        private final String unionId;

        LoginTask(String unionId,LoginListener listener) {
            this.listener = listener;
            this.unionId = unionId;
        }

        /**
         * The listener is called without a null check in both failure and success paths, so login
         * callers must pass one.
         */
        private void notifyFailure(final GalnovioException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(e);
                }
            });
        }

        private void notifySuccess() {
            // The first argument receives loggedIn: true after a success, false after an
            // unusable-status response. The second receives the cached account balance.
            listener.onSuccess(loggedIn, getAccountBalance(), LocalConfigManager.getInstance().getRedEnvelopeConfig());
        }

        private void postSuccess() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifySuccess();
                }
            });
        }

        @Override
        public void run() {
            try {
                ApiResponse response = requester.login(unionId);

                // An unusable status clears the login state but does not return, so control
                // reaches postSuccess. The listener then gets success with loggedIn false and an
                // empty red-envelope config.
                if (response.getCode() == ToolboxRequester.STATUS_CODE_UNUSABLE) {
                    resetLoginState();
                } else if (response.getCode() == ToolboxRequester.STATUS_CODE_SUCCESS) {
                    // The flags are set before the config is copied; if a later getter throws, say
                    // because getConfig returns null, the values already stored stay, and the
                    // catch reports failure.
                    loggedIn = true;
                    hasLoggedIn = true;
                    LocalConfigManager.getInstance().setLoaded(true);
                    LocalConfigManager.getInstance().setReUserId(response.getData().getUid());
                    LocalConfigManager.getInstance().setAccountBalance(response.getData().getBalance().intValue());
                    LocalConfigManager.getInstance().setRedEnvelopeConfig(response.getData().getRedEnvelopeConfig());
                    LocalConfigManager.getInstance().setRedEnvelopeBuffs(response.getData().getConfig().getRedEnvelopeBuffs());
                    LocalConfigManager.getInstance().setRewardItems(response.getData().getConfig().getRewardItems());
                    LocalConfigManager.getInstance().setAchievements(response.getData().getConfig().getAchievements());
                    LocalConfigManager.getInstance().setSigninConfig(response.getData().getConfig().getSigninConfig());
                    LocalConfigManager.getInstance().saveMissionTask(response.getData().getConfig().getMissionTask());
                    // lastSyncTime receives the response's interval value as is.
                    LocalConfigManager.getInstance().lastSyncTime = response.getData().getInterval();
                    LocalConfigManager.getInstance().extras = response.getData().getConfig().getExtras();
                    LocalConfigManager.getInstance().setStateControl(response.getData().getConfig().getStateControl());
                    LocalConfigManager.getInstance().setActTime(response.getData().getConfig().getActTime());
                    // Stores the current time in milliseconds since the epoch.
                    LocalConfigManager.getInstance().setUserLoginDate(new Date().getTime());
                    LocalConfigManager.getInstance().setSdkVersion(response.getData().getStatus());
                    // Unclaimed data is forwarded only when present; when it is absent,
                    // RankingTools is left untouched.
                    if (response.getData().getUnclaimed() != null) {
                        RankingTools.getInstance(appContext).setUnclaimedData(response.getData().getUnclaimed());
                    }
                    if(response.getData().getWxUserInfo()!=null){
                        UserInfo info = response.getData().getWxUserInfo();
                        // A null WeChat nickname falls back to the account's top-level nickname.
                        setNickName(info.getNickName() == null ? response.getData().getNickname() : info.getNickName());
                        setSex(info.getSex());
                        setHeadUrl(info.getHeadUrl());
                        wxLogined = true;
                    } else {
                        // Without WeChat info, the profile is reset to the account nickname, sex 0
                        // and an empty head URL, so values from an earlier WeChat login do not
                        // linger.
                        wxLogined = false;
                        setNickName(response.getData().getNickname());
                        setSex(0);
                        setHeadUrl("");
                    }
                } else {
                    // Any other code clears the state and reports failure; the return skips
                    // postSuccess so the listener is not called twice.
                    resetLoginState();
                    // 登录失败
                    notifyFailure(new GalnovioException(response));
                    return;
                }
                // 登录成功
                postSuccess();
            } catch (Exception e) {
                // A throw from the request or from any copy step is posted as a failure, then
                // logged.
                notifyFailure(new GalnovioException(e));
                LOG.errorLog("login exception. ", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * 微信授权登录
     */
    public void wxLogin(final String code, final WXLoginListener listener) {
        executor.execute(new WXLoginTask(code, listener));
    }

    private class WXLoginTask implements Runnable {

        private final WXLoginListener listener;
        private final String code;

        WXLoginTask(String code, WXLoginListener listener) {
            this.code = code;
            this.listener = listener;
        }

        /**
         * Rebuilds the callback from the response, using the same values already stored in the
         * profile fields.
         */
        private void handleSuccess(ApiResponse response) {
            listener.onWxLoginSuccess(response.getData().getNickname(), response.getData().getSex(), response.getData().getHeadImgUrl());
        }
        private void handleFailure(ApiResponse response) {
            listener.onWxLoginFailure(new GalnovioException(response));
        }
        private void handleError(Exception e) {
            listener.onWxLoginFailure(new GalnovioException(e));
        }

        @Override
        public void run() {
            try {
                final ApiResponse response = requester.wxLogin(code);
                if (response.getCode() == 0) {
                    // The profile fields and wxLogined are updated on the worker thread before the
                    // callback is posted, so the listener sees the new values.
                    setNickName(response.getData().getNickname());
                    setSex(response.getData().getSex());
                    setHeadUrl(response.getData().getHeadImgUrl());
                    wxLogined = true;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleSuccess(response);
                        }
                    });
                }else {
                    // Success and non-zero codes call the listener without a null check, while the
                    // exception path below skips a null listener.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleFailure(response);
                        }
                    });
                }
            } catch (Exception e) {
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleError(e);
                        }
                    });
                }
            }

        }
    }

    public interface WXLoginListener {
        void onWxLoginSuccess(String nickname, int sex, String headUrl);
        void onWxLoginFailure(GalnovioException e);

    }

    /**
     * 加载分享图 can run on non-main thread
     *
     * @param listener callback fun run on main thread
     */
    public void preLoadShareImg(LoadShareImgListener listener) {
        // If the share image file already exists, no download happens: the listener gets the
        // bitmap from GalnovioShare.getImgBitMap, posted to the main thread, and is skipped when
        // null.
        if (FileUtils.exists(appContext, "share", "to_share.png")) {
            if (listener != null)
                mainHandler.post(() -> deliverShareImg(listener));
        } else
            executor.execute(new LoadShareImgTask(listener));
    }

    /**
     * Static and called only from preLoadShareImg's cached branch, after the null check there.
     */
    private static void deliverShareImg(LoadShareImgListener listener) {
        listener.onSuccess(GalnovioShare.getImgBitMap());
    }

    private class LoadShareImgTask implements Runnable {
        private final LoadShareImgListener listener;

        LoadShareImgTask(LoadShareImgListener listener) {
            this.listener = listener;
        }

        private void deliverBitmap(Bitmap bitmap) {
            listener.onSuccess(bitmap);
        }

        private void deliverError(Exception e) {
            listener.onFailure(new GalnovioException(e));
        }

        @Override
        public void run() {
            try {
                // Downloads, encodes as PNG and writes the file before notifying, so the next
                // preLoadShareImg call takes the cached branch.
                final Bitmap bitmap = requester.getShareImage();
                byte[] pngData = toPngBytes(bitmap);
                FileUtils.writeBytes(appContext, "share", "to_share.png", pngData);

                if (listener != null) {
                    mainHandler.post(() -> deliverBitmap(bitmap));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    // Any failure, including a failed write, is posted as an error; the catch
                    // parameter is effectively final, so the lambda can capture it.
                    mainHandler.post(() -> deliverError(e));
                }
            }
        }
    }

    public interface LoadShareImgListener {
        void onSuccess(Bitmap bitmap);

        void onFailure(GalnovioException e);
    }

    private byte[] toPngBytes(Bitmap bitmap) {
        // A null bitmap gives null bytes rather than an exception.
        if (bitmap == null) return null;
        ByteArrayOutputStream bosOrigin = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bosOrigin);
        return bosOrigin.toByteArray();
    }

    public interface InviteListener {
        void onInviteSuccess(ResponseData parent);

        void onInviteFailure(GalnovioException e);
    }

    /**
     * 构造成员关系
     */
    private void sendInvite(int parentUserId, InviteListener listener) {
        // Private and reached only through invited; the result is delivered to the listener on the
        // main thread.
        executor.execute(new InviteTask(parentUserId, listener));
    }

    private class InviteTask implements Runnable {

        private final InviteListener listener;
        private final int parentUserId;

        InviteTask(int parentUserId, InviteListener listener) {
            this.parentUserId = parentUserId;
            this.listener = listener;
        }

        private void handleSuccess(ApiResponse response) {
            listener.onInviteSuccess(response.getData());
        }

        private void handleError(Exception e) {
            listener.onInviteFailure(new GalnovioException(e));
        }

        private void handleFailure(ApiResponse response) {
            listener.onInviteFailure(new GalnovioException(response));
        }

        private void handleUnknownFailure(ApiResponse response) {
            listener.onInviteFailure(new GalnovioException(response));
        }

        @Override
        public void run() {
            try {
                final ApiResponse response = requester.inviteUser(parentUserId);
                // Code 0 passes the response data to the listener as the parent. Code -17 and
                // every other non-zero code both end in onInviteFailure, built from the response,
                // so callers cannot tell them apart.
                if (response.getCode() == 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleSuccess(response);
                        }
                    });
                } else if (response.getCode() == -17) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleFailure(response);
                        }
                    });

                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleUnknownFailure(response);
                        }
                    });
                }
            } catch (final Exception e) {
                // A throw from the request is posted as a failure too; the listener is not
                // null-checked here.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleError(e);
                    }
                });
            }
        }
    }

    /**
     * 查询父用户
     */
    public void getInvitorUserInfo(LookatParentListener listener) {
        // The cache is checked first: cached parent JSON is parsed and returned right away on the
        // caller's thread, with no network request.
        String userInfo = LocalConfigManager.getInstance().getParentUserInfo();
        UserInfo parent = null;
        if (CodeUtils.isNotEmpty(userInfo)) {
            parent = new Gson().fromJson(userInfo, UserInfo.class);
            if (listener != null) {
                listener.onLookatUserInfoSuccess(parent);
            }
        } else {
            // With no cached info, a parent id of 0 or more triggers a server lookup, 0 included.
            // A negative id, such as the -1 stored after a -18 reply, returns null right away.
            if (LocalConfigManager.getInstance().getParentUserId() >= 0) {
                executor.execute(new LookatParentTask(listener));
            } else {
                if (listener != null) {
                    listener.onLookatUserInfoSuccess(parent);
                }
            }
        }
    }

    public interface LookatParentListener {
        void onLookatUserInfoSuccess(UserInfo parent);

        void onLookatFailure(GalnovioException e);
    }

    private class LookatParentTask implements Runnable {
        private final LookatParentListener listener;

        LookatParentTask(LookatParentListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                ApiResponse response = requester.getParent();
                if (response.getCode() == 0) {
                    // Converts ResponseData to UserInfo by a JSON round trip; that same JSON
                    // string is what gets cached.
                    Gson gson = new Gson();
                    String str = gson.toJson(response.getData(), ResponseData.class);
                    UserInfo parent = gson.fromJson(str, UserInfo.class);
                    // 先更新缓存
                    LocalConfigManager.getInstance().setParentUserId(parent.getUserId().longValue());
                    LocalConfigManager.getInstance().setParentUserInfo(str);
                    if (listener != null) {
                        listener.onLookatUserInfoSuccess(parent);
                    }
                } else if (response.getCode() == -18) {
                    if (LocalConfigManager.getInstance().getParentUserId() <= 0) {
                        LocalConfigManager.getInstance().setParentUserId(-1);
                    }
                    if (listener != null) {
                        listener.onLookatUserInfoSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onLookatFailure(new GalnovioException(response));
                    }
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onLookatFailure(new GalnovioException(e));
                }
            }
        }
    }

    /**
     * The data map is passed as a raw type to the requester as is; the listener is called on the
     * worker thread.
     */
    public void storageGameData(Map data, final StorageGameDataListener listener) {
        executor.execute(new StorageTask(data, listener));
    }

    private class StorageTask implements Runnable {
        private final StorageGameDataListener listener;
        private final Map data;

        StorageTask(Map data, StorageGameDataListener listener) {
            this.listener = listener;
            this.data = data;
        }

        @Override
        public void run() {
            try {
                ApiResponse response = requester.saveUser(data);
                if(listener != null){
                    // Only code 0 counts as success; every other code goes to the failure callback
                    // with the response.
                    if (response.getCode() == 0) {
                        listener.onStorageGameDataSuccess();
                    } else {
                        listener.onSorageGameDataFailure(new GalnovioException(response));
                    }
                }
            }catch (Exception e){
                if(listener!=null){
                    listener.onSorageGameDataFailure(new GalnovioException(e));
                }
            }
        }
    }

    public interface StorageGameDataListener {
        void onStorageGameDataSuccess();

        void onSorageGameDataFailure(GalnovioException e);
    }


    public void tryInvited() {
        // The install trace is checked only while no parent is known, that is when the id is 0 or
        // less, which includes the -1 set after a -18 reply.
        if (LocalConfigManager.getInstance().getParentUserId() <= 0) {
            // This local handler shadows the field; both target the main looper, so the
            // install-trace request starts on the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debugModeLog("before get installtrace");
                    ShareTrace.getInstallTrace(new ShareTraceInstallListener() {
                        @Override
                        public void onInstall(AppData appData) {
                            Logger.debugModeLog("paramsdata: " + appData.getParamsData());
                            String params = appData.getParamsData();
                            if (params != null && params.contains("=")) {
                                if (params.contains("userId=")) {
                                    // Takes the text after the first "userId=" up to the next "&".
                                    // For example, "a=1&userId=42&b=2" gives "42". A non-numeric
                                    // value throws NumberFormatException, which is caught and
                                    // logged.
                                    String userId = params.substring(params.indexOf("userId=") + "userId=".length()).split("&")[0];
                                    Logger.debugModeLog("invited: " + userId);
                                    try {
                                        invited(Integer.parseInt(userId));
                                    } catch (NumberFormatException e) {
                                        Logger.debugModeLog("invalid inviter: " + userId);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            //错误处理
                            Logger.debugModeLog("install error: " + code + " msg: " + message);
                        }
                    });
                }
            });
        }
        // Runs on every call, right away and before the trace callback, with a null listener, so
        // it only fills the parent cache.
        getInvitorUserInfo(null);
    }

    /**
     * * 当收到邀请提示时调这个方法
     */
    public void invited(final int userId) {
        int reUserId = LocalConfigManager.getInstance().getReUserId();
        // The invite is sent only when both ids are non-zero and the inviter's id is lower. For
        // example, with our id 500, inviter 42 is sent, while inviter 600 or inviter 0 is skipped.
        if (reUserId != 0 && userId != 0 && reUserId > userId) {
            sendInvite(userId, new InviteListener() {
                @Override
                public void onInviteSuccess(ResponseData parent) {
                    // 更新缓存
                    LocalConfigManager.getInstance().setParentUserId(userId);
                    String str = new Gson().toJson(parent, ResponseData.class);
                    LocalConfigManager.getInstance().setParentUserInfo(str);
                }

                @Override
                public void onInviteFailure(GalnovioException e) {
                    Logger.debugModeLog(e.toString());
                    e.printStackTrace();
                }
            });
        }
    }
}
