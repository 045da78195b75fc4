/*
 * Signs one player in across simulated days against the local GameServer: a first sign-in, then a
 * second day with a refused repeat and the multiple reward, then a sign-in with no listener. Each
 * helper turns one asynchronous SigninTools callback into a two-number list or the exception after
 * waiting with SdkTestSupport.waitFor. Expected amounts come from the server's signin.rewards
 * list, indexed by the number of days already signed in. balance() reads the account after each
 * step.
 */
package com.milefen.gaming.toolbox.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milefen.gaming.SdkTestSupport;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.toolbox.Toolbox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Runs in name order: the first test needs a player that has not signed in yet (the pending multiple id). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SigninToolsTest {

    /** [amount, balance] or the exception */
    private static Object signin(SigninTools tools) {
        AtomicReference<Object> answer = new AtomicReference<>();
        tools.completeSignin(new SigninTools.SigninListener() {
            @Override
            public void onFailure(GalnovioException e) {
                answer.set(e);
            }

            @Override
            public void onSigninSuccess(int id, int count) {
                answer.set(List.of(id, count));
            }
        });
        SdkTestSupport.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static Object multiple(SigninTools tools) {
        AtomicReference<Object> answer = new AtomicReference<>();
        tools.multiple(new SigninTools.SigninMultipleListener() {
            @Override
            public void onFailure(GalnovioException e) {
                answer.set(e);
            }

            @Override
            public void onMultipleSuccess(int id, int multiple) {
                answer.set(List.of(id, multiple));
            }
        });
        SdkTestSupport.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * The TypeToken keeps the List<Integer> element type that erasure would drop, so Gson yields
     * Integers that compare equal to the SDK's list.
     */
    private static List<Integer> rewards(GameServer server) {
        return new Gson().fromJson(server.config().getAsJsonObject("signin").get("rewards"),
                new TypeToken<List<Integer>>() { }.getType());
    }

    private static int balance() {
        return Toolbox.getInstance(SdkTestSupport.app()).getAccountBalance();
    }

    @Test
    public void a_completeSigninCountsTheDayAndSendsTheEvent() {
        GameServer server = SdkTestSupport.server();
        SigninTools tools = SigninTools.getInstance(SdkTestSupport.login());
        // Before the first sign-in no multiple is pending, so multiple() fails.
        assertEquals(ErrorMessages.NO_MULTIPLE_PENDING, ((GalnovioException) multiple(tools)).getErrorCode());

        assertTrue(tools.allowSign());
        assertTrue(tools.allowMultiple());
        assertEquals(0, tools.getSigninDays());
        assertEquals(rewards(server), tools.getSigninList());

        int reward = rewards(server).get(0);
        // Day one pays rewards(0), and the new player's balance starts at 0, so both values equal
        // the reward, e.g. [10, 10] for a reward of 10.
        assertEquals(List.of(reward, reward), signin(tools));
        assertEquals(reward, balance());
        assertFalse(tools.allowSign());
        assertEquals(1, tools.getSigninDays());
        // Events reach the server asynchronously, hence the wait.
        SdkTestSupport.waitFor(() -> server.reportedEvents().containsAll(List.of("yl_sign_in", "yl_first_red_open")));
    }

    @Test
    public void b_nextDayStreakSecondSigninAndMultiple() {
        GameServer server = SdkTestSupport.server();
        // The server day moves before login, so the login sees a new day and signing is allowed
        // again.
        server.advanceDays(1);
        SigninTools tools = SigninTools.getInstance(SdkTestSupport.login());
        int days = tools.getSigninDays();
        assertEquals(1, days);
        assertTrue(tools.allowSign());
        // One day is already signed, so the reward is rewards(1).
        int reward = rewards(server).get(days);
        int before = balance();
        assertEquals(List.of(reward, before + reward), signin(tools));

        // A second sign-in on the same day is refused and changes neither the day count nor the
        // balance.
        GalnovioException refused = (GalnovioException) signin(tools);
        assertEquals("already signed in today", refused.getMessage());
        assertEquals(days + 1, tools.getSigninDays());
        assertEquals(before + reward, balance());

        // signin.multiple 2 pays the reward once more, plus the 10 % newbie buff
        int extra = reward + reward * 10 / 100;
        // For example, a reward of 15 gives an extra of 15 + 150 / 100 = 16 with integer division,
        // so the balance becomes before + 15 + 16.
        assertEquals(List.of(reward, before + reward + extra), multiple(tools));
        assertEquals(before + reward + extra, balance());
        // A second multiple for the same sign-in is refused; only the "(-6)" in its message is
        // checked.
        assertTrue(((GalnovioException) multiple(tools)).getMessage().contains("(-6)"));
    }

    @Test
    public void c_signinWithoutAListenerIsCountedAllTheSame() {
        SdkTestSupport.server().advanceDays(1);
        SigninTools tools = SigninTools.getInstance(SdkTestSupport.login());
        int days = tools.getSigninDays();
        // A null listener is accepted; with no callback to wait on, the test waits for allowSign
        // to turn false.
        tools.completeSignin(null);
        SdkTestSupport.waitFor(() -> !tools.allowSign());
        assertEquals(days + 1, tools.getSigninDays());
    }
}
