/*
 * Exercises AchievementTools against the SdkTestSupport server. achievementAccept pays an
 * achievement by key, multiple pays the last accepted one again, and the account balance read
 * through Toolbox reflects both. The accept and multiple helpers wrap each listener in an
 * AtomicReference, which ends up holding either [amount, balance] or the exception, and then wait
 * for it. Each test passes the context returned by SdkTestSupport.login to getInstance.
 */
package com.milefen.gaming.toolbox.achievement;

import static org.junit.Assert.assertEquals;

import com.milefen.gaming.SdkTestSupport;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.toolbox.RedEnvelopeConfig;
import com.milefen.gaming.toolbox.Toolbox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Runs in name order: the first test needs a player with no achievement accepted yet (the pending multiple id). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AchievementToolsTest {

    /** [amount, balance] or the exception */
    private static Object accept(AchievementTools tools, String key) {
        // Whichever callback fires sets the reference, and waitFor polls until it is non-null.
        AtomicReference<Object> answer = new AtomicReference<>();
        tools.achievementAccept(key, new AchievementTools.AchievementListener() {
            @Override
            public void onAcceptAchievement(int amount, int balance) {
                answer.set(List.of(amount, balance));
            }

            @Override
            public void onAchievementFailure(GalnovioException exception) {
                answer.set(exception);
            }
        });
        SdkTestSupport.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static Object multiple(AchievementTools tools) {
        AtomicReference<Object> answer = new AtomicReference<>();
        tools.multiple(new AchievementTools.AchievementMultipleListener() {
            @Override
            public void onFailure(GalnovioException exception) {
                answer.set(exception);
            }

            @Override
            public void onMultipleSuccess(int amount, int balance) {
                answer.set(List.of(amount, balance));
            }
        });
        SdkTestSupport.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static int balance() {
        return Toolbox.getInstance(SdkTestSupport.app()).getAccountBalance();
    }

    @Test
    public void a_achievementAcceptPaysTheAchievementOfTheKey() {
        GameServer server = SdkTestSupport.server();
        AchievementTools tools = AchievementTools.getInstance(SdkTestSupport.login());
        // Nothing has been accepted yet, so multiple fails with NO_MULTIPLE_PENDING.
        assertEquals(ErrorMessages.NO_MULTIPLE_PENDING, ((GalnovioException) multiple(tools)).getErrorCode());
        // Formats each entry as id, key and name, which pins the key-to-id mapping that
        // achievementAccept relies on.
        assertEquals(List.of("1 first_win 首次通关", "2 level_10 通过第十关"), tools.getAchievementList().stream()
                .map(a -> a.getAchievementId() + " " + a.getAchievementKey() + " " + a.getName()).collect(Collectors.toList()));

        // level_10 is id 2 on the server, which pays 200
        assertEquals(List.of(200, 200), accept(tools, "level_10"));
        // The player is new, so the first payout is the whole balance.
        assertEquals(200, balance());
        // Event reporting arrives asynchronously, so the test waits until both events are seen
        // rather than asserting once.
        SdkTestSupport.waitFor(() -> server.reportedEvents().containsAll(List.of("yl_achievement_accept", "yl_first_red_open")));
    }

    @Test
    public void b_unknownKeyServerCauseAndMultiple() {
        AchievementTools tools = AchievementTools.getInstance(SdkTestSupport.login());
        // An unknown key fails with INVALID_TASK_KEY and leaves the balance alone.
        assertEquals(ErrorMessages.INVALID_TASK_KEY, ((GalnovioException) accept(tools, "no_such_key")).getErrorCode());

        int before = balance();
        assertEquals(List.of(50, before + 50), accept(tools, "first_win"));
        // Accepting again fails with the server's message passed through, and the balance does not
        // change.
        assertEquals("achievement 1 was already accepted", ((Exception) accept(tools, "first_win")).getMessage());
        assertEquals(before + 50, balance());

        // first_win has multiple 2: its 50 once more, plus the 10 % newbie buff
        assertEquals(List.of(50, before + 105), multiple(tools));
        // The balance gains 50 + 5 = 55 on top of the accept's 50, yet the callback reports only
        // the base amount of 50.
        assertEquals(before + 105, balance());
    }

    @Test
    public void c_withoutAListener() {
        AchievementTools tools = AchievementTools.getInstance(SdkTestSupport.login());
        // A null listener has nothing to call, so the test only needs the call to return without
        // throwing.
        tools.achievementAccept("no_such_key", null);
        SdkTestSupport.waitFor(() -> true);

        // another player: the accepted achievement is credited all the same
        AtomicBoolean loggedIn = new AtomicBoolean();
        // Logs a new player in directly, so the balance starts at zero, and reaching exactly 50
        // proves the unanswered accept was credited.
        Toolbox.getInstance(SdkTestSupport.app()).login("no listener", new Toolbox.LoginListener() {
            public void onSuccess(boolean isFirst, int sessionNum, RedEnvelopeConfig config) { loggedIn.set(true); }
            public void onFailure(GalnovioException e) { throw new AssertionError(e); }
        });
        SdkTestSupport.waitFor(loggedIn::get);
        tools.achievementAccept("first_win", null);
        // Polls the balance, because no callback signals when the accept lands.
        SdkTestSupport.waitFor(() -> balance() == 50);
    }
}
