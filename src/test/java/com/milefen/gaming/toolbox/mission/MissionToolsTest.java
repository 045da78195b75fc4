/*
 * Exercises MissionTools against the SdkTestSupport server. Completing a mission by key pays for
 * it and lowers its local remaining count, and multiple pays the last reported mission again. The
 * server's list of today's completions is compared with the local mission list. The helpers wrap
 * each listener in an AtomicReference that ends up holding either the callback's values or the
 * exception, and then wait for it. Day changes are simulated in three ways: by rewinding the
 * stored login date, by rewriting the stored mission task through reflection, and by advancing the
 * server's clock.
 */
package com.milefen.gaming.toolbox.mission;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milefen.gaming.SdkTestSupport;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.toolbox.Toolbox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Runs in name order: the first test needs a player with no mission reported yet (the pending multiple id). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionToolsTest {

    /** [amount, balance] or the exception */
    private static Object complete(MissionTools tools, String key) {
        AtomicReference<Object> answer = new AtomicReference<>();
        tools.completeMission(key, new MissionTools.DailyListener() {
            @Override
            public void onDailySuccess(int nextCnt, int remainCnt) {
                // Stored in callback order. The assertions below read the pair as the amount paid
                // and the new balance.
                answer.set(List.of(nextCnt, remainCnt));
            }

            @Override
            public void onFailure(GalnovioException error) {
                answer.set(error);
            }
        });
        SdkTestSupport.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static Object multiple(MissionTools tools) {
        AtomicReference<Object> answer = new AtomicReference<>();
        tools.multiple(new MissionTools.MissionMultipleListener() {
            @Override
            public void onMultipleSuccess(int multiple, int curProcess) {
                // Kept in callback order. The assertions read the pair as the amount paid and the
                // new balance.
                answer.set(List.of(multiple, curProcess));
            }

            @Override
            public void onFailure(GalnovioException error) {
                answer.set(error);
            }
        });
        SdkTestSupport.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** key -> count of today's completed missions, from the server */
    private static Map<String, Integer> completed(MissionTools tools) {
        AtomicReference<Object> answer = new AtomicReference<>();
        tools.getCompletedMissions(new MissionTools.GetCompletedMissionsListener() {
            @Override
            public void onSuccess(List<MissionCompletedModel> missions) {
                // LinkedHashMap keeps the server's order. If a key repeats, only its last count is
                // kept.
                Map<String, Integer> counts = new LinkedHashMap<>();
                missions.forEach(m -> counts.put(m.getMissionKey(), m.getCount()));
                answer.set(counts);
            }

            @Override
            public void onFailure(GalnovioException error) {
                answer.set(error);
            }
        });
        SdkTestSupport.waitFor(() -> answer.get() != null);
        // If the call failed, the stored exception is not a Map, so this cast throws a
        // ClassCastException.
        return (Map<String, Integer>) answer.get();
    }

    /** key -> remaining count of the local mission list */
    private static Map<String, Integer> remaining(MissionTools tools) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Reads the mission list held locally, without a server call.
        tools.getMissionList().forEach(m -> counts.put(m.getMissionKey(), m.getCount()));
        return counts;
    }

    private static int balance() {
        return Toolbox.getInstance(SdkTestSupport.app()).getAccountBalance();
    }

    @Test
    public void a_completeMissionReportsItsStageAndTimeIndex() {
        GameServer server = SdkTestSupport.server();
        MissionTools tools = MissionTools.getInstance(SdkTestSupport.login());
        // No mission has been reported yet, so multiple has nothing to repeat.
        assertEquals(ErrorMessages.NO_MULTIPLE_PENDING, ((GalnovioException) multiple(tools)).getErrorCode());
        // Each remaining count starts at the mission's daily count from the login config.
        assertEquals(Map.of("watch_video", 3, "pass_level", 5), remaining(tools));

        // the server pays watch_video (20) only for its ti 101 and stage 1
        assertEquals(List.of(20, 20), complete(tools, "watch_video"));
        assertEquals(20, balance());
        // One completion lowers watch_video from 3 to 2 locally and shows as a count of 1 on the
        // server.
        assertEquals(Map.of("watch_video", 2, "pass_level", 5), remaining(tools));
        assertEquals(Map.of("watch_video", 1), completed(tools));
        SdkTestSupport.waitFor(() -> server.reportedEvents().containsAll(List.of("yl_mission_complete", "yl_first_red_open")));
    }

    @Test
    public void b_unknownKeyMultipleNewDayAndTheDailyLimit() {
        MissionTools tools = MissionTools.getInstance(SdkTestSupport.login());
        assertEquals(ErrorMessages.INVALID_TASK_KEY, ((GalnovioException) complete(tools, "no_such_task")).getErrorCode());

        // watch_video has multiple 2: its 20 once more, plus the 10 % newbie buff
        int before = balance();
        // The balance gains 20 + 2 = 22, the base pay plus the buff, while the callback reports
        // only the base 20.
        assertEquals(List.of(20, before + 22), multiple(tools));
        assertEquals(before + 22, balance());

        // logged in yesterday: the mission logs in again, then counts
        LocalConfigManager config = LocalConfigManager.getInstance();
        // Sets the stored login date 24 hours back, so completeMission sees that a new day has
        // started.
        config.setUserLoginDate(System.currentTimeMillis() - 24 * 3600 * 1000L);
        // pass_level pays 10, which brings the balance to before + 22 + 10. The renewed login also
        // sets the login date back to today.
        assertEquals(List.of(10, before + 32), complete(tools, "pass_level"));
        assertEquals(config.getTodayDate(), config.getUserLoginDate());
        // One completion out of 5 leaves 4.
        assertEquals(4, (int) remaining(tools).get("pass_level"));

        // Uses up what is left of watch_video (2 after a_), so the next completion hits the daily
        // limit.
        int left = remaining(tools).get("watch_video");
        for (int i = 0; i < left; i++) {
            complete(tools, "watch_video");
        }
        assertEquals("mission watch_video is done for today", ((Exception) complete(tools, "watch_video")).getMessage());
        assertEquals(Map.of("watch_video", 0, "pass_level", 4), remaining(tools));
        // The server counts three watch_video completions, the one from a_ plus the two in the
        // loop. The call refused by the daily limit is not counted.
        assertEquals(Map.of("watch_video", 3, "pass_level", 1), completed(tools));
    }

    @Test
    public void c_theNextDaysLoginStoresTheNewMissionsAfterAMissionOfThePreviousDay() throws Exception {
        MissionTools tools = MissionTools.getInstance(SdkTestSupport.login());
        // the stored missions are yesterday's
        Field field = LocalConfigManager.class.getDeclaredField("preferences");
        field.setAccessible(true);
        SharedPreferences preferences = (SharedPreferences) field.get(LocalConfigManager.getInstance());
        JsonObject stored = JsonParser.parseString(preferences.getString("mission_task", "{}")).getAsJsonObject();
        stored.addProperty("today", "2000-01-01");
        preferences.edit().putString("mission_task", stored.toString()).apply();

        // This completion runs against the old stored task. The server then moves a day forward,
        // and a new login stores fresh missions.
        complete(tools, "pass_level");
        SdkTestSupport.server().advanceDays(1);
        SdkTestSupport.login();
        // The counts are back to their full daily values, so the new day's missions replaced the
        // old ones.
        assertEquals(Map.of("watch_video", 3, "pass_level", 5), remaining(tools));

        // without a listener: nothing to answer, the mission is counted all the same
        tools.completeMission("no_such_task", null);
        tools.completeMission("pass_level", null);
        // No listener reports when the count drops from 5 to 4, so the test polls the local list.
        SdkTestSupport.waitFor(() -> remaining(tools).get("pass_level") == 4);
    }
}
