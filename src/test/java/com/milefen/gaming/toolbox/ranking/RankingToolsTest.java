/*
 * Checks RankingTools against the local GameServer: submitting scores, reading the board, the
 * player's own rank and best score, reward tiers and claiming yesterday's daily reward. Each
 * helper starts one asynchronous RankingTools call and waits with SdkTestSupport.waitFor. It then
 * returns the outcome as a plain list or the exception, so tests compare values with assertEquals.
 * rivalScores puts a second player's score straight on the server over HTTP, which gives the
 * player under test a known neighbour on the board. The boards used are "daily_score" and
 * "best_level", and any other key is expected to be refused.
 */
package com.milefen.gaming.toolbox.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.gson.JsonParser;
import com.milefen.gaming.SdkTestSupport;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.toolbox.ErrorMessages;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.toolbox.RedEnvelopeTools;
import com.milefen.gaming.toolbox.Toolbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RankingToolsTest {

    /** another player, on another device, scores on the server */
    private static String rivalScores(String key, int score) throws Exception {
        // Logs in as a second device by posting its yldid to the main port and reads data.uid. It
        // then posts the score for that uid to the ranking port. HttpClient.send blocks, so the
        // score is on the server when this returns; the answer to the score post is not read.
        HttpClient http = HttpClient.newHttpClient();
        String login = http.send(HttpRequest.newBuilder(URI.create("http://" + GameServer.HOST + ":" + GameServer.MAIN_PORT + "/v1/login"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"yldid\":\"rival\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        int uid = JsonParser.parseString(login).getAsJsonObject().getAsJsonObject("data").get("uid").getAsInt();
        http.send(HttpRequest.newBuilder(URI.create("http://" + GameServer.HOST + ":" + GameServer.RANKING_PORT + "/v2/rank/score?rk=" + key
                + "&score=" + score + "&uid=" + uid)).POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.ofString());
        // This is the name the board shows for that uid, which the list() entries are compared
        // with.
        return "player" + uid;
    }

    /** ["ok", rank] or [exception] */
    private static List<Object> submit(RankingTools tools, int score, String key) {
        // Callbacks add to this list while the waitFor condition reads it, hence a copy-on-write
        // list.
        List<Object> answer = new CopyOnWriteArrayList<>();
        tools.submitScore(score, key, new RankingTools.MarkScoreListener() {
            @Override
            public void onSuccess() {
                answer.add("ok");
            }

            @Override
            public void onUpdateTheList(int rank, String rankKey) {
                // An update for a different board records that board's key instead of a rank, so
                // it fails the comparison.
                answer.add(rankKey.equals(key) ? rank : rankKey);
            }

            @Override
            public void onFailure(GalnovioException e) {
                // A failure delivered off the main looper is recorded as a marker string, so a
                // test expecting the exception fails.
                answer.add(Looper.myLooper() == Looper.getMainLooper() ? e : "failure off the main thread");
            }
        });
        // A success alone does not end the call: the wait lasts until an entry after "ok" arrives,
        // e.g. ["ok"] keeps waiting and ["ok", 2] returns. A failure alone, [e], also ends the
        // wait.
        SdkTestSupport.waitFor(() -> !answer.isEmpty() && !"ok".equals(answer.get(answer.size() - 1)));
        // Returns a copy, so callbacks arriving later do not change what the test compares.
        return new ArrayList<>(answer);
    }

    /** [rank, "nickname score", ...] or the exception */
    private static Object list(RankingTools tools, String key) {
        AtomicReference<Object> answer = new AtomicReference<>();
        tools.getRankingList(key, new RankingTools.RankListListener() {
            @Override
            public void onSuccess(int rank, List<RankingUserInfo> users) {
                // The player's own rank comes first, then one "nickname score" entry per user in
                // the order delivered.
                List<Object> result = new ArrayList<>(List.of(rank));
                users.forEach(u -> result.add(u.getNickname() + " " + u.getScore()));
                answer.set(result);
            }

            @Override
            public void onFailure(GalnovioException e) {
                answer.set(e);
            }
        });
        SdkTestSupport.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** [rank, score] or the exception */
    private static Object rankAndScore(RankingTools tools, String key, String date) {
        AtomicReference<Object> answer = new AtomicReference<>();
        tools.getRankingAndScoreWithKey(key, date, new RankingTools.GetRankingListener() {
            @Override
            public void onSuccess(int rank, int score) {
                answer.set(List.of(rank, score));
            }

            @Override
            public void onFailure(GalnovioException e) {
                answer.set(e);
            }
        });
        SdkTestSupport.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** [amount, balance] or the exception */
    private static Object receive(RankingTools tools) {
        AtomicReference<Object> answer = new AtomicReference<>();
        tools.receiveReward(new RedEnvelopeTools.ReceiveRewardListener() {
            @Override
            public void onSuccess(int amount, int balance) {
                answer.set(List.of(amount, balance));
            }

            @Override
            public void onFailure(GalnovioException error) {
                answer.set(error);
            }
        });
        SdkTestSupport.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static int code(Object exception) {
        return ((GalnovioException) exception).getErrorCode();
    }

    /**
     * Rival 300 and player 100 put the player second. The board lists the rival first and the
     * player as "我". The synchronous getters return the stored best score and rank.
     */
    @Test
    public void submitScoreThenTheListMarksThePlayer() throws Exception {
        RankingTools tools = RankingTools.getInstance(SdkTestSupport.login());
        String rival = rivalScores("daily_score", 300);

        assertEquals(List.of("ok", 2), submit(tools, 100, "daily_score"));
        assertEquals(List.of(2, rival + " 300", "我 100"), list(tools, "daily_score"));
        assertEquals(List.of(2, 100), rankAndScore(tools, "daily_score", null));
        assertEquals(100, tools.getMaxScoreWithKey("daily_score"));
        assertEquals(2, tools.getRankingWithKey("daily_score"));
    }

    @Test
    public void historyBoardSkipsALowerScoreAndKeysAreChecked() throws Exception {
        RankingTools tools = RankingTools.getInstance(SdkTestSupport.login());
        assertEquals(List.of("ok", 1), submit(tools, 100, "best_level"));
        rivalScores("best_level", 200);
        // not sent: the server would answer rank 2, the SDK answers its stored rank
        assertEquals(List.of("ok", 1), submit(tools, 50, "best_level"));
        assertEquals(100, tools.getMaxScoreWithKey("best_level"));
        assertEquals(2, ((List<?>) list(tools, "best_level")).get(0));
        assertEquals(2, tools.getRankingWithKey("best_level"));
        assertEquals(List.of("ok", 1), submit(tools, 250, "best_level"));
        assertEquals(250, tools.getMaxScoreWithKey("best_level"));
        assertEquals(1, tools.getRankingWithKey("best_level"));

        assertEquals(ErrorMessages.INVALID_TASK_KEY.intValue(), code(submit(tools, 10, "no_such_board").get(0)));
        assertEquals(ErrorMessages.INVALID_TASK_KEY.intValue(), code(list(tools, "no_such_board")));
        assertEquals(ErrorMessages.INVALID_TASK_KEY.intValue(), code(rankAndScore(tools, "no_such_board", null)));
        assertEquals(0, tools.getMaxScoreWithKey("no_such_board"));
        assertEquals(-1, tools.getRankingWithKey("no_such_board"));
    }

    @Test
    public void aPostThatThrowsFailsOnTheMainThread() {
        RankingTools tools = RankingTools.getInstance(SdkTestSupport.login());
        LocalConfigManager config = LocalConfigManager.getInstance();
        Integer uid = config.getReUserId();
        config.setReUserId(0);   // logged out: the post is refused before it is sent
        // The user id is restored even if the assertion fails, so later tests that reuse this
        // login still find it.
        try {
            assertEquals(ErrorMessages.NOT_LOGGED_IN.intValue(), code(submit(tools, 100000, "daily_score").get(0)));
        } finally {
            config.setReUserId(uid);
        }
    }

    @Test
    public void yesterdaysDailyRankPaysItsRewardOnce() throws Exception {
        GameServer server = SdkTestSupport.server();
        RankingTools tools = RankingTools.getInstance(SdkTestSupport.login());
        rivalScores("daily_score", 300);
        assertEquals(List.of("ok", 2), submit(tools, 100, "daily_score"));
        // The date is read before the server day moves, so after advanceDays(1) it names the day
        // the score was posted.
        String yesterday = LocalDate.now().toString();
        server.advanceDays(1);
        // Logs in again so the SDK picks up the new day's reward state.
        SdkTestSupport.login();

        // Rank 2 falls in the 2-10 tier, which pays 100.
        assertTrue(tools.canReceiveReward());
        assertEquals("日榜前十名", tools.getDesc());
        assertEquals(100, tools.getRewardAmount());
        int before = Toolbox.getInstance(SdkTestSupport.app()).getAccountBalance();
        // Claiming adds 100 to the account, so [amount, balance] is [100, before + 100].
        // Afterwards nothing is left to claim, and a second claim fails with
        // RECEIVE_REWARD_FAILED.
        assertEquals(List.of(100, before + 100), receive(tools));
        assertFalse(tools.canReceiveReward());
        assertEquals(0, tools.getRewardAmount());
        assertEquals(ErrorMessages.RECEIVE_REWARD_FAILED.intValue(), code(receive(tools)));
        SdkTestSupport.waitFor(() -> server.reportedEvents().contains("yl_receive_ranking_reward"));

        // With yesterday's date the old result comes back, rank 2 with score 100. With no date,
        // today's board has nothing for the player, giving 0 and 0.
        assertEquals(List.of(2, 100), rankAndScore(tools, "daily_score", yesterday));
        assertEquals(List.of(0, 0), rankAndScore(tools, "daily_score", null));
        // Tiers are formatted as "start-end amount description"; an unknown key gives an empty
        // list rather than an error.
        assertEquals(List.of("1-1 500 日榜第一名", "2-10 100 日榜前十名"), tools.getRewardInfoList("daily_score").stream()
                .map(r -> r.getStartRank() + "-" + r.getEndRank() + " " + r.getAmount() + " " + r.getDescription())
                .collect(Collectors.toList()));
        assertTrue(tools.getRewardInfoList("no_such_board").isEmpty());
    }
}
