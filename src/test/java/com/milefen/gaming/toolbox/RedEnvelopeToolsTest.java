package com.milefen.gaming.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.SdkTestSupport;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.toolbox.ranking.RankingTools;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Red envelopes as a game calls them, against the game server stand-in. Tests run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RedEnvelopeToolsTest {

    /** Records whichever callback arrives; the UI listener's calls go to {@link #ui}. */
    private static class Result implements RedEnvelopeTools.OpenRedEnvelopeListener,
            RedEnvelopeTools.MultipleRedEnvelopeListener, RedEnvelopeTools.ClaimMultipleRedEnvelopeListener,
            RedEnvelopeTools.ClaimRedEnvelopeListener, RedEnvelopeTools.ApplyForWithdrawalListener,
            RedEnvelopeTools.WithdrawalInfoListener, RedEnvelopeTools.GetAllWithdrawalRecordsListener,
            RedEnvelopeTools.ReceiveRewardListener, RedEnvelopeTools.ClaimRedEnvelopeUIListener {
        /**
         * The success callback's arguments in order, null until one arrives. It is volatile
         * because callbacks may write it on another thread while waitFor reads it on the test
         * thread.
         */
        volatile List<Object> values;
        /**
         * Set by onFailure. await stops waiting when either this or values is set.
         */
        volatile GalnovioException error;
        /**
         * A copy-on-write list, so UI callbacks can append while the test reads it.
         */
        final List<String> ui = new CopyOnWriteArrayList<>();
        /** a callback that came on another thread than the main one, where the game may touch its views */
        volatile boolean offMain;

        /**
         * The thread is checked before values is published, so offMain is already set when await
         * sees the result.
         */
        private void done(Object... v) {
            onMain();
            values = Arrays.asList(v);
        }

        private void onMain() {
            // The or-assignment keeps offMain true once any callback has come off the main thread.
            offMain |= Looper.myLooper() != Looper.getMainLooper();
        }

        Result await() {
            SdkTestSupport.waitFor(() -> values != null || error != null);
            // An off-main callback fails the test even when its result is right.
            assertFalse("a callback came off the main thread", offMain);
            return this;
        }

        List<Object> ok() {
            await();
            // A failure becomes an AssertionError, with the GalnovioException as its cause.
            if (values == null) {
                throw new AssertionError("failed: " + error, error);
            }
            return values;
        }

        /**
         * Requires a failure and returns its message. Tests look in it for the server's code in
         * parentheses, such as "(-5)".
         */
        String failure() {
            await();
            assertNull(values);
            return error.getMessage();
        }

        /**
         * One Result serves every listener because the overloads differ in parameter types. Each
         * records its arguments in order. For example, the multiple-claim callback gives [has,
         * amount, doubleCount, inner, remaining].
         */
        public void onSuccess(Integer amount, Integer balance, Map<String, Integer> buff) { done(amount, balance, buff); }
        public void onSuccess(boolean has, int amount, int doubleCount, boolean inner, int remaining) {
            done(has, amount, doubleCount, inner, remaining);
        }
        public void onSuccess(boolean has, int amount, boolean inner, int remaining) { done(has, amount, inner, remaining); }
        public void onSuccess(String orderId) { done(orderId); }
        public void onSuccess(Integer balance, Integer rate, List<WithdrawalInfo> list) { done(balance, rate, list); }
        public void onSuccess(List<RedEnvelopeWithdrawalRecord> records) { done(records); }
        public void onSuccess(int amount, int balance) { done(amount, balance); }
        /**
         * onFailure leaves values null, so ok() throws and failure() succeeds.
         */
        public void onFailure(GalnovioException e) { onMain(); error = e; }
        public void shouldShowOpenRedEnvelopeUI(boolean innerClaimFlag) { onMain(); ui.add("show " + innerClaimFlag); }
        public void shouldPlayRedEnveloperCollapseAnimation() { onMain(); ui.add("collapse"); }
    }

    /**
     * Starts the SDK if needed, so every helper works in whichever test runs first.
     */
    private static Context context() {
        SdkTestSupport.startSdk();
        return GameSDK.getMainContext();
    }

    /**
     * Tests expect one instance per placement key and null for keys such as "" or "level end".
     */
    private static RedEnvelopeTools tools(String placement) {
        return RedEnvelopeTools.create(context(), placement);
    }

    /**
     * Tests pass null or a named unionId. Test f switches players on the same device by passing a
     * new name, and test h logs in a ranked player.
     */
    private static void login(String unionId) {
        AtomicBoolean done = new AtomicBoolean();
        Toolbox.getInstance(context()).login(unionId, new Toolbox.LoginListener() {
            public void onSuccess(boolean isFirst, int sessionNum, RedEnvelopeConfig config) { done.set(true); }
            public void onFailure(GalnovioException e) { throw new AssertionError(e); }
        });
        SdkTestSupport.waitFor(done::get);
    }

    /**
     * Edits a fresh copy of the server config and reloads it. Tests that change a setting restore
     * it, because later tests in name order share the server.
     */
    private static void serverConfig(Consumer<JsonObject> change) {
        JsonObject config = SdkTestSupport.server().config();
        change.accept(config);
        SdkTestSupport.server().loadConfig(config);
    }

    /**
     * Passes r as both the result listener and the UI listener, then waits for success.
     */
    private static Result claim(RedEnvelopeTools tools, int level, boolean forceFirst) {
        Result r = new Result();
        tools.claimMultipleRedEnvelope(level, forceFirst, "tag", r, r);
        r.ok();
        return r;
    }

    private static int balance() {
        // The balance as Toolbox holds it locally, compared with the amounts the server returns.
        return Toolbox.getInstance(context()).getAccountBalance();
    }

    private static void awaitEvents(String... names) {
        // Only presence is checked here, not order.
        SdkTestSupport.waitFor(() -> SdkTestSupport.server().reportedEvents().containsAll(List.of(names)));
    }

    @Test
    public void a_createGivesOneInstancePerKeyAndEverythingIsDisabledBeforeLogin() {
        Toolbox.getInstance(context());
        RedEnvelopeTools tools = tools("level_end");
        assertSame(tools, tools("level_end"));
        assertNotSame(tools, tools("bubble"));
        assertNull(tools("level end"));
        assertNull(tools(""));
        // Nothing is enabled until a login has happened.
        assertFalse(RedEnvelopeTools.isEnabled());

        List<Result> results = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            results.add(new Result());
        }
        // Each of the seven calls must fail through its listener with RED_ENVELOPE_DISABLED.
        tools.claimMultipleRedEnvelope(1, "tag", results.get(0));
        tools.claimRedEnvelope(1, "tag", results.get(1));
        tools.openRedEnvelope(results.get(2));
        tools.multipleRedEnvelope(results.get(3));
        tools.getWithdrawalInfo(results.get(4));
        tools.applyForWithdrawal(300, "wechat", results.get(5));
        tools.getAllWithdrawalRecords(1, 20, results.get(6));
        for (Result r : results) {
            assertEquals(ErrorMessages.RED_ENVELOPE_DISABLED, r.await().error.getErrorCode());
        }
    }

    @Test
    public void b_claimThenOpenCreditsTheEnvelopeAndReportsIt() {
        // The first login in name order starts from a zero balance.
        login(null);
        assertEquals(0, balance());
        RedEnvelopeTools tools = tools("level_end");
        assertTrue(RedEnvelopeTools.isEnabled());

        // level 5 is worth 200 coins, multipliable 3 times; 10 claims a day ("d_re_today_count < 5" holds)
        Result claimed = claim(tools, 5, false);
        // The result reads has, amount 200, doubleCount 3, inner true, and remaining 9, which is
        // 10 a day minus this claim.
        assertEquals(Arrays.asList(true, 200, 3, true, 9), claimed.values);
        // The UI callback may follow the success callback, so it is waited for separately.
        SdkTestSupport.waitFor(() -> !claimed.ui.isEmpty());
        assertEquals(List.of("show true"), claimed.ui);
        assertFalse(claimed.offMain);
        assertTrue(tools.hasUnopenedRedEnvelope());
        RedEnvelopeTools bubble = tools("bubble");
        // Level 1 at another placement is worth 60.
        assertEquals(60, claim(bubble, 1, false).values.get(1));

        // the first envelope opened: 200 plus the 10% newbie buff
        Result opened = new Result();
        tools.openRedEnvelope(opened);
        // 200 plus 10% is 220, credited to a zero balance.
        assertEquals(Arrays.asList(200, 220, Map.of("newbie", 10)), opened.ok());
        assertEquals(220, balance());
        assertFalse(tools.hasUnopenedRedEnvelope());
        // the second one, claimed before the first was opened
        opened = new Result();
        bubble.openRedEnvelope(opened);
        // 60 plus its 6 buff is 66, and 220 + 66 gives 286.
        assertEquals(Arrays.asList(60, 286, Map.of("newbie", 10)), opened.ok());
        assertEquals(286, balance());

        RedEnvelopeEvents.onOpenPageShown();
        RedEnvelopeEvents.onDoublePageClicked();
        // Claim, open and first-open events from this test, plus the two page events just called.
        awaitEvents("yl_re_claim", "yl_re_open", "yl_first_red_open", "yl_re_open_shown", "yl_re_double_clicked");
    }

    @Test
    public void c_multipleCreditsTheEnvelopeTimesItsMultipleOnce() {
        RedEnvelopeTools tools = tools("level_end");
        int before = balance();
        Result claimed = new Result();
        tools.claimRedEnvelope(1, "tag", claimed);
        // This claim has no double count: has, 60, inner, and remaining 7, which is 10 minus the
        // three claims made today.
        assertEquals(Arrays.asList(true, 60, true, 7), claimed.ok());

        // 60 x 3, plus the 10% buff
        Result multiplied = new Result();
        tools.multipleRedEnvelope(multiplied);
        // 180 plus its 18 buff gives 198 added to the balance.
        assertEquals(Arrays.asList(180, before + 198, Map.of("newbie", 10)), multiplied.ok());
        assertEquals(before + 198, balance());
        awaitEvents("yl_re_multiple");

        Result again = new Result();
        tools.multipleRedEnvelope(again);
        // A second multiple of the same envelope is refused with server code -6.
        assertTrue(again.failure().contains("(-6)"));
        // nothing left to open at this placement: the server's -5 answer
        Result opened = new Result();
        tools.openRedEnvelope(opened);
        assertTrue(opened.failure(), opened.failure().contains("(-5)"));
    }

    @Test
    public void d_withdrawalTakesCoinsFromTheBalanceAndIsRecorded() {
        RedEnvelopeTools tools = tools("level_end");
        Result info = new Result();
        tools.getWithdrawalInfo(info);
        int before = (Integer) info.ok().get(0);
        // After tests b and c the balance is 286 + 198 = 484, which covers only the 300 option, as
        // the enabled flags show.
        assertTrue(before >= 300 && before < 3000);
        assertEquals(10000, info.values.get(1));
        List<?> options = (List<?>) info.values.get(2);
        assertEquals(List.of(300, 3000, 30000), options.stream().map(o -> ((WithdrawalInfo) o).getAmount()).toList());
        assertEquals(List.of(true, false, false), options.stream().map(o -> ((WithdrawalInfo) o).isEnabled()).toList());

        Result applied = new Result();
        tools.applyForWithdrawal(300, "wechat", applied);
        String orderId = (String) applied.ok().get(0);
        // The day's first order is "WD", today's local date as yyyyMMdd, then 0001.
        assertEquals("WD" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "0001", orderId);
        Result tooMuch = new Result();
        tools.applyForWithdrawal(3000, "wechat", tooMuch);
        // 3000 is more than the balance left after the first withdrawal, so the server answers -3.
        assertTrue(tooMuch.failure().contains("(-3)"));
        awaitEvents("yl_withdrawal_record");

        info = new Result();
        tools.getWithdrawalInfo(info);
        assertEquals(before - 300, info.ok().get(0));
        assertEquals(before - 300, balance());

        Result records = new Result();
        tools.getAllWithdrawalRecords(1, 20, records);
        List<?> list = (List<?>) records.ok().get(0);
        assertEquals(1, list.size());
        assertEquals(orderId, ((RedEnvelopeWithdrawalRecord) list.get(0)).getOrderId());
        assertEquals(300, ((RedEnvelopeWithdrawalRecord) list.get(0)).getAmount());

        // coin records, newest first, two a page: the withdrawal, then the multiple and its buff
        List<List<CoinRecord>> pages = new CopyOnWriteArrayList<>();
        for (int page = 1; page <= 2; page++) {
            tools.getCoinRecord(0, page, 2, new RedEnvelopeTools.CoinRecordListener() {
                public void onSuccess(List<CoinRecord> coinRecords) { pages.add(coinRecords); }
                public void onFailure(GalnovioException e) { throw new AssertionError(e); }
            });
        }
        SdkTestSupport.waitFor(() -> pages.size() == 2);
        List<String> typeAndAmount = new ArrayList<>();
        pages.forEach(p -> p.forEach(record -> typeAndAmount.add(record.getType() + ":" + record.getAmount())));
        // Newest first: the 300 withdrawal, the 18 buff, the 180 multiple, then a 6 that matches
        // the buff of the bubble open in test b.
        assertEquals(List.of("7:-300", "2:18", "2:180", "1:6"), typeAndAmount);
    }

    @Test
    public void e_claimWithinTheSyncIntervalIsAnsweredFromTheCache() {
        // the login interval is the sync interval; one envelope was opened today, so "d_re_today_count < 1" fails
        serverConfig(c -> {
            c.getAsJsonObject("login").addProperty("interval", 600);
            c.getAsJsonObject("extras").addProperty("inner.claim", "d_re_today_count < 1");
        });
        login(null);
        RedEnvelopeTools tools = tools("chest");
        Result first = claim(tools, 2, true);
        // Index 3 is the inner flag, now false under the new expression.
        assertEquals(false, first.values.get(3));
        // Kept so the cached answer can be shown to leave remaining unchanged.
        int remaining = (Integer) first.values.get(4);

        // a server answer now would count against 50 claims a day; the cached one does not
        serverConfig(c -> c.getAsJsonObject("red_envelope").addProperty("daily_limit", 50));
        Result cached = claim(tools, 2, true);
        // Level 2 is worth 100. The same remaining comes back although the limit changed, so the
        // server was not asked.
        assertEquals(Arrays.asList(true, 100, 3, false, remaining), cached.values);
        SdkTestSupport.waitFor(() -> !cached.ui.isEmpty());
        assertEquals(List.of("show false"), cached.ui);
        // A repeat claim with forceFirst false asks for the collapse animation instead of the open
        // UI.
        Result collapsed = claim(tools, 2, false);
        SdkTestSupport.waitFor(() -> !collapsed.ui.isEmpty());
        assertEquals(List.of("collapse"), collapsed.ui);
        assertFalse(cached.offMain || collapsed.offMain);

        // Restores interval 0 and a limit of 10 for later tests, then logs in again so the SDK
        // takes them up.
        serverConfig(c -> {
            c.getAsJsonObject("login").addProperty("interval", 0);
            c.getAsJsonObject("red_envelope").addProperty("daily_limit", 10);
        });
        login(null);
    }

    @Test
    public void f_openRetriesTheClaimWhenTheServerHasNoEnvelope() {
        // With multiple 1 the claim reports a double count of 1, and multiplying is refused with
        // NO_DOUBLE_ENVELOPE.
        serverConfig(c -> c.getAsJsonObject("red_envelope").addProperty("multiple", 1));
        login(null);
        RedEnvelopeTools tools = tools("retry_spot");
        assertEquals(1, claim(tools, 5, false).values.get(2));
        Result multiplied = new Result();
        tools.multipleRedEnvelope(multiplied);
        multiplied.await();
        assertEquals(ErrorMessages.NO_DOUBLE_ENVELOPE, multiplied.error.getErrorCode());

        // another player on this device has no envelope there: the open fails (-5) and claims one for them
        login("second player");
        assertEquals(0, balance());
        Result opened = new Result();
        tools.openRedEnvelope(opened);
        assertTrue(opened.failure().contains("(-5)"));
        opened = new Result();
        // The second open credits a level-5 envelope, 200 + 20 = 220, to the new player's zero
        // balance.
        tools.openRedEnvelope(opened);
        assertEquals(Arrays.asList(200, 220, Map.of("newbie", 10)), opened.ok());
        // Puts back the multiple of 3 used by other tests.
        serverConfig(c -> c.getAsJsonObject("red_envelope").addProperty("multiple", 3));
    }

    @Test
    public void g_withSwitchOnTheToolsCreatedAfterLoginClaimOnRe() {
        // switch 1 makes the config read at the next login report isRe.
        serverConfig(c -> c.getAsJsonObject("red_envelope").getAsJsonObject("values").addProperty("switch", 1));
        login(null);
        assertTrue(RedEnvelopeTools.getConfig().isRe());
        Result opened = new Result();
        RedEnvelopeTools tools = tools("re_spot");
        claim(tools, 1, false);
        tools.openRedEnvelope(opened);
        // Index 0 is the level-1 amount 60, without the buff.
        assertEquals(60, opened.ok().get(0));
        serverConfig(c -> c.getAsJsonObject("red_envelope").getAsJsonObject("values").addProperty("switch", 0));
    }

    @Test
    public void h_receiveRewardCreditsYesterdaysRankingRewardOnce() {
        login("ranked player");
        AtomicBoolean submitted = new AtomicBoolean();
        RankingTools.getInstance(context()).submitScore(900, "daily_score", new RankingTools.MarkScoreListener() {
            public void onSuccess() { submitted.set(true); }
            public void onUpdateTheList(int rank, String rankKey) { }
            public void onFailure(GalnovioException e) { throw new AssertionError(e); }
        });
        SdkTestSupport.waitFor(submitted::get);
        // Moving the server a day ahead makes the submitted board yesterday's at this login. The
        // date is set back afterwards so later dates match.
        SdkTestSupport.server().advanceDays(1);
        login("ranked player");    // offers the reward for first place on yesterday's daily board (id 1)
        SdkTestSupport.server().advanceDays(-1);
        int before = balance();

        Result received = new Result();
        tools("level_end").receiveReward(1, received);
        // The 500 reward is credited once. A second receive is refused with -7.
        assertEquals(Arrays.asList(500, before + 500), received.ok());
        Result again = new Result();
        tools("level_end").receiveReward(1, again);
        assertTrue(again.failure().contains("(-7)"));
    }

    @Test
    public void i_openAfterARestartThatLostTheClaim() {
        Result claimed = claim(tools("restart_spot"), 1, false);
        // a new process: the tools of this placement hold no claim
        LocalConfigManager.getInstance().redEnvelopeTools.remove("restart_spot");
        Result opened = new Result();
        tools("restart_spot").openRedEnvelope(opened);
        // The server still holds the claim, so the open returns the amount the claim reported at
        // index 1.
        assertEquals(claimed.values.get(1), opened.ok().get(0));
    }
}
