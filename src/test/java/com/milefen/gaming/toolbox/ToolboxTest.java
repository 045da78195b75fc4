/*
 * Drives the Toolbox singleton through its asynchronous calls against the game server that
 * SdkTestSupport runs. Each call gets its own Result object, which collects whichever callback
 * fires. Each test starts the SDK through toolbox(), and most tests log a player in with login(),
 * which waits for the callback and then reads the new user id from LocalConfigManager. Server and
 * local state carry over from one test method to the next, so JUnit runs them in name order: a_
 * needs no player logged in yet, and later tests switch players by logging in again.
 */
package com.milefen.gaming.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.milefen.gaming.GameSDK;
import com.milefen.gaming.SdkTestSupport;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.toolbox.mission.MissionConfig;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The Toolbox as a game calls it, against the game server stand-in. Tests run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolboxTest {

    /** Records whichever Toolbox callback arrives. */
    private static class Result implements Toolbox.LoginListener, Toolbox.GetGameDataListener, Toolbox.WXLoginListener,
            Toolbox.LoadShareImgListener, Toolbox.LookatParentListener, Toolbox.StorageGameDataListener {
        /**
         * Stays null until a success callback fires. It is volatile because the test thread polls
         * it while the callback sets it.
         */
        volatile List<Object> values;
        volatile GalnovioException error;

        /**
         * Keeps the callback arguments in order, so get(0) is the first parameter. A success with
         * no arguments, such as onStorageGameDataSuccess, leaves an empty list rather than null,
         * so await still ends.
         */
        private void done(Object... v) {
            values = Arrays.asList(v);
        }

        /**
         * Blocks until either field is set, then returns this so calls chain as r.await().get(0).
         */
        Result await() {
            SdkTestSupport.waitFor(() -> values != null || error != null);
            return this;
        }

        /**
         * Turns a failure callback into an AssertionError that carries the exception, so a test
         * that expected success shows why it failed.
         */
        Object get(int i) {
            if (values == null) {
                throw new AssertionError("failed: " + error, error);
            }
            return values.get(i);
        }

        /**
         * The two onSuccess overloads differ only in their parameters, so one Result can serve
         * both the login listener and the share-image listener.
         */
        public void onSuccess(boolean isFirst, int sessionNum, RedEnvelopeConfig config) { done(isFirst, sessionNum, config); }
        public void onObtainGameData(Map<String, Object> data) { done(data); }
        public void onWxLoginSuccess(String nickname, int sex, String headUrl) { done(nickname, sex, headUrl); }
        public void onSuccess(Bitmap bitmap) { done(bitmap); }
        public void onLookatUserInfoSuccess(UserInfo parent) { done(parent); }
        public void onStorageGameDataSuccess() { done(); }
        /**
         * Every failure callback only sets error, so after await the values field stays null.
         */
        public void onFailure(GalnovioException e) { error = e; }
        public void onObtainGameDataFailure(GalnovioException e) { error = e; }
        public void onWxLoginFailure(GalnovioException e) { error = e; }
        public void onLookatFailure(GalnovioException e) { error = e; }
        public void onSorageGameDataFailure(GalnovioException e) { error = e; }
    }

    /**
     * Called at the start of every test, so the SDK is started before the Toolbox singleton is
     * fetched with its main context.
     */
    private static Toolbox toolbox() {
        SdkTestSupport.startSdk();
        return Toolbox.getInstance(GameSDK.getMainContext());
    }

    /**
     * Logs in under the given union id and returns the user id that LocalConfigManager holds
     * afterwards. If the login fails, get(0) rethrows the failure as an AssertionError. Logging in
     * again with an earlier union id switches back to that player, which d_ and f_ depend on.
     */
    private static int login(String unionId) {
        Result r = new Result();
        toolbox().login(unionId, r);
        r.await().get(0);
        return LocalConfigManager.getInstance().getReUserId();
    }

    @Test
    public void a_everyUserCallFailsBeforeLogin() {
        Toolbox toolbox = toolbox();
        List<Result> results = new ArrayList<>();
        // Five Results, one for each user call below, so each call waits on its own callback.
        for (int i = 0; i < 5; i++) {
            results.add(new Result());
        }
        toolbox.getGameData(results.get(0));
        toolbox.storageGameData(Map.of("level", 3), results.get(1));
        toolbox.wxLogin("code", results.get(2));
        toolbox.preLoadShareImg(results.get(3));
        toolbox.getInvitorUserInfo(results.get(4));
        // Every call must answer through its failure callback with NOT_LOGGED_IN. A success would
        // leave error null, and the dereference would then fail.
        for (Result r : results) {
            assertEquals(ErrorMessages.NOT_LOGGED_IN, r.await().error.getErrorCode());
        }
    }

    @Test
    public void b_loginHandsTheLoginConfigToLocalConfigManager() {
        Toolbox toolbox = toolbox();
        Result r = new Result();
        toolbox.login(r);
        r.await();
        // On this first login, isFirst is true and the session number is 0. P1 and forceFirst come
        // from the red-envelope section of the server's login config.
        assertEquals(true, r.get(0));
        assertEquals(0, r.get(1));
        assertEquals(85, ((RedEnvelopeConfig) r.get(2)).getInt("P1", 0));
        assertTrue(((RedEnvelopeConfig) r.get(2)).getBoolean("forceFirst", false));

        // The same login response is also parsed into LocalConfigManager, so every value below
        // comes from the server's configuration.
        LocalConfigManager config = LocalConfigManager.getInstance();
        int uid = config.getReUserId();
        assertTrue(uid > 0);
        // Before a WeChat login, the nickname is "player" followed by the user id.
        assertEquals("player" + uid, toolbox.getNickName());
        assertFalse(toolbox.isWxLogined());
        assertTrue(config.isLoaded());
        assertEquals(87, config.getSdkVersion());
        assertEquals("d_re_today_count < 5", config.extras.get("inner.claim"));
        assertEquals("newbie", config.getRedEnvelopeBuffs().get(0).getKey());
        assertEquals(10, config.getRedEnvelopeBuffs().get(0).getValue());
        assertEquals("daily_score", config.getRewardItems().get(1).getKey());
        assertEquals(2, config.getRewardItems().get(1).getRewardInfoList().size());
        assertEquals("level_10", config.getAchievements().get(1).getAchievementKey());
        assertTrue(config.getStateControl().containsKey("g_re_total_count"));
        // sign-in config and mission task (SigninTools and MissionTools read them)
        assertEquals(2, config.getSigninConfig().getMultiple());
        assertTrue(config.getSigninConfig().allowSign());
        assertEquals(List.of(10, 20, 30, 40, 50, 60, 100), config.getSigninConfig().getConfigList());
        List<MissionConfig> missions = config.getMissionTask().getMissions();
        assertEquals("watch_video", missions.get(0).getMissionKey());
        assertEquals(3, missions.get(0).getCount());
        assertEquals(Map.of("stage", 1.0, "ti", 102.0), config.getMissionTask().getMissionMap().get("pass_level"));
        // A new player starts with a balance of zero.
        assertEquals(Integer.valueOf(0), toolbox.getAccountBalance());
    }

    @Test
    public void c_getGameDataReturnsWhatWasStored() {
        login("keeper");
        Toolbox toolbox = toolbox();
        Result r = new Result();
        toolbox.getGameData(r);
        // A player with nothing stored gets an empty map, not null.
        assertEquals(Map.of(), r.await().get(0));

        r = new Result();
        toolbox.storageGameData(Map.of("level", 7, "name", "hero"), r);
        // A store that succeeds carries no arguments, so values is an empty list.
        assertEquals(List.of(), r.await().values);
        r = new Result();
        // The second store merges by key: level is overwritten and name is kept. The stored
        // integer comes back as the Double 8.0.
        toolbox.storageGameData(Map.of("level", 8), r);
        r.await();
        r = new Result();
        toolbox.getGameData(r);
        assertEquals(Map.of("level", 8.0, "name", "hero"), r.await().get(0));
    }

    @Test
    public void d_tryInvitedTakesTheInviterFromShareTrace() {
        // Keeps the inviter's id for the clipboard text. After the next call the current player is
        // the invitee.
        int inviter = login("inviter");
        login("invitee");
        Toolbox toolbox = toolbox();
        Result r = new Result();
        toolbox.getInvitorUserInfo(r);
        // With no inviter yet, the listener succeeds with null rather than failing.
        assertNull(r.await().get(0));

        Application app = SdkTestSupport.app();
        // Share tracing is configured with the application before the clipboard is given the
        // install text that tryInvited reads.
        GameSDK.configShareTrace(app);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("install", "from=wechat&userId=" + inviter));
        // tryInvited takes no listener, so the test polls LocalConfigManager until the parent id
        // equals the inviter's id.
        toolbox.tryInvited();
        SdkTestSupport.waitFor(() -> LocalConfigManager.getInstance().getParentUserId() == inviter);
        r = new Result();
        toolbox.getInvitorUserInfo(r);
        UserInfo parent = (UserInfo) r.await().get(0);
        assertEquals(Long.valueOf(inviter), parent.getUserId());
        assertEquals("player" + inviter, parent.getNickName());
    }

    /** the colour the stand-in paints a user's share picture with */
    private static int shareColour(int uid) {
        // Multiplies in long arithmetic, keeps the low 24 bits of the hash as RGB and sets alpha
        // to 0xff. For uid 1, the product 2654435761 is 0x9E3779B1; its high word is zero, so
        // Long.hashCode returns the same bits and the colour is 0xff3779b1.
        return 0xff000000 | Long.hashCode(uid * 2654435761L) & 0xffffff;
    }

    @Test
    public void e_preLoadShareImgDownloadsOnceThenServesTheFile() {
        int uid = login("sharer");
        Toolbox toolbox = toolbox();
        Result r = new Result();
        toolbox.preLoadShareImg(r);
        // The first call downloads a 96-pixel picture in the user's colour and writes it to
        // share/to_share.png under the files directory.
        Bitmap first = (Bitmap) r.await().get(0);
        assertEquals(96, first.getWidth());
        assertEquals(shareColour(uid), first.getPixel(20, 20));
        assertTrue(new File(GameSDK.getMainContext().getFilesDir(), "share/to_share.png").length() > 0);

        // another user: the stored picture is served, nothing is downloaded
        int other = login("other sharer");
        // Guards the check below: if the two colours were equal, the test could not tell a fresh
        // download from the stored file.
        assertTrue(shareColour(other) != shareColour(uid));
        r = new Result();
        toolbox.preLoadShareImg(r);
        Bitmap second = (Bitmap) r.await().get(0);
        assertEquals(96, second.getHeight());
        // The picture still has the first user's colour, which proves the stored file was served
        // rather than fetched for this user.
        assertEquals(shareColour(uid), second.getPixel(20, 20));
    }

    @Test
    public void f_wxLoginNamesTheUserFromNowOn() {
        int uid = login("wechat user");
        Toolbox toolbox = toolbox();
        Result r = new Result();
        toolbox.wxLogin("abc", r);
        r.await();
        // The server derives the WeChat profile from the code: the nickname is wx_ plus the code,
        // the sex is 1 or 2 from the code's hash, and the head url carries the user id.
        assertEquals("wx_abc", r.get(0));
        assertEquals(Math.abs("abc".hashCode()) % 2 + 1, r.get(1));
        assertEquals("http://127.0.0.1:8070/v1/user/share?uid=" + uid, r.get(2));
        assertEquals("wx_abc", toolbox.getNickName());
        assertTrue(toolbox.isWxLogined());

        // Switching players clears the WeChat state and switching back restores it, so the
        // nickname, sex and head url are kept for each player.
        login("someone else");
        assertFalse(toolbox.isWxLogined());
        login("wechat user");
        assertTrue(toolbox.isWxLogined());
        assertEquals("wx_abc", toolbox.getNickName());
        assertEquals(Math.abs("abc".hashCode()) % 2 + 1, toolbox.getSex());
        assertEquals("http://127.0.0.1:8070/v1/user/share?uid=" + uid, toolbox.getHeadUrl());
    }
}
