/*
 * Stand-in for the game's server (not part of the SDK, never packaged).
 *
 * A plain HTTP server on the JDK's com.sun.net.httpserver that tests and the example start on 127.0.0.1,
 * ports 8070 (heartbeat, report, user, tasks, billing), 8072 (ranking) and 8074 (red envelopes and coins),
 * with -Dgalnovio.env=Dev -Dgalnovio.dev.host=127.0.0.1 pointing the SDK at it. It keeps users, balances,
 * scores, saved game data, invitations and orders in memory and answers from what each request carries,
 * in the reply shapes the SDK's clients parse. Its game configuration is game_config.json beside this file
 * (classpath resource /gameserver/game_config.json); a test or the example may load another one.
 * Billing answers unpaid until a test marks the order paid with markPaid(orderNo).
 */
package gameserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class GameServer {

    public static final String HOST = "127.0.0.1";
    public static final int MAIN_PORT = 8070;
    public static final int RANKING_PORT = 8072;
    public static final int REWARD_PORT = 8074;
    private static final String CONFIG_RESOURCE = "/gameserver/game_config.json";
    /** the SDK signs requests with md5(ak + ts + uid + yldid + salt) */
    private static final String SALT = "galnovio-gaming-sdk";

    // reply codes (ApiResponse.code); 0 is success
    private static final int UNKNOWN_USER = -1;
    private static final int BAD_TOKEN = -2;
    private static final int LOW_BALANCE = -3;
    private static final int BAD_PARAMS = -4;
    private static final int NOTHING_TO_OPEN = -5;
    private static final int NOTHING_TO_MULTIPLY = -6;
    private static final int NO_SUCH_REWARD = -7;
    private static final int NO_SUCH_ORDER = -8;
    private static final int INVITE_REFUSED = -17;
    private static final int NO_PARENT = -18;
    private static final int UNUSABLE = -200;

    // coin record types
    private static final int COIN_RED_ENVELOPE = 1;
    private static final int COIN_MULTIPLE = 2;
    private static final int COIN_SIGNIN = 3;
    private static final int COIN_MISSION = 4;
    private static final int COIN_ACHIEVEMENT = 5;
    private static final int COIN_RANKING = 6;
    private static final int COIN_WITHDRAWAL = 7;

    private static final int HISTORY_BOARD = 1;
    private static final long DAY_MS = 24L * 3600 * 1000;
    private static final DateTimeFormatter COMPACT_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "gameserver");
        thread.setDaemon(true);
        return thread;
    });

    private JsonObject config;
    private int dayOffset;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> accounts = new HashMap<>();       // "sk:<key>" or "dev:<yldid>" -> uid
    private final Map<String, Long> activations = new HashMap<>();       // yldid -> activation time
    private final Map<String, Integer> levelsPassed = new HashMap<>();   // yldid -> yl_level_complete events
    private final List<JsonObject> reports = new ArrayList<>();
    private final Map<Long, Reward> rewards = new LinkedHashMap<>();     // reid -> red envelope or other grant
    private final Map<Long, RankReward> rankRewards = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Score>> boards = new HashMap<>(); // "key" or "key@date" -> uid -> score
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int nextUserId = 10001;
    private long nextRewardId = 1;
    private long nextRankRewardId = 1;
    private int nextOrderNo = 1;

    private GameServer(JsonObject config) {
        this.config = config;
    }

    /** Starts on 127.0.0.1:8070, 8072 and 8074 with the bundled game_config.json. */
    public static GameServer start() {
        return start(readBundledConfig());
    }

    /** Starts with the game configuration in the given file. */
    public static GameServer start(Path configFile) {
        return start(readConfig(configFile));
    }

    private static GameServer start(JsonObject config) {
        GameServer server = new GameServer(config);
        try {
            for (int port : new int[]{MAIN_PORT, RANKING_PORT, REWARD_PORT}) {
                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
                http.createContext("/", exchange -> server.handle(exchange, port));
                http.setExecutor(server.executor);
                http.start();
                server.servers.add(http);
            }
        } catch (IOException e) {
            server.stop();
            throw new UncheckedIOException("game server: cannot bind " + HOST, e);
        }
        return server;
    }

    /** Frees the three ports. */
    public void stop() {
        for (HttpServer http : servers) {
            http.stop(0);
        }
        servers.clear();
        executor.shutdownNow();
    }

    /** Replaces the game configuration with the one in the given file; kept state stays. */
    public void loadConfig(Path configFile) {
        loadConfig(readConfig(configFile));
    }

    /** Replaces the game configuration (for example a changed copy of {@link #config()}). */
    public synchronized void loadConfig(JsonObject newConfig) {
        config = newConfig.deepCopy();
    }

    /** A copy of the current game configuration. */
    public synchronized JsonObject config() {
        return config.deepCopy();
    }

    /** Marks an order paid, by its WeChat record id (/b/wx) or merchant order number (/b). */
    public synchronized boolean markPaid(String orderNo) {
        Order order = orders.get(orderNo);
        if (order == null) {
            return false;
        }
        order.paid = true;
        return true;
    }

    /** Numbers of the orders placed so far, oldest first. */
    public synchronized List<String> orderNos() {
        return new ArrayList<>(orders.keySet());
    }

    /** Names (et) of the events received on /v1/report, in order. */
    public synchronized List<String> reportedEvents() {
        return reports.stream().map(report -> report.get("et").getAsString()).collect(Collectors.toList());
    }

    /** The events received on /v1/report with this name (et), in order, each with the fields of its report. */
    public synchronized List<JsonObject> reports(String name) {
        return reports.stream().filter(report -> report.get("et").getAsString().equals(name))
                .collect(Collectors.toList());
    }

    /** Moves the server's calendar on by whole days (sign-in streaks, daily missions, daily boards). */
    public synchronized void advanceDays(int days) {
        dayOffset += days;
    }

    public static void main(String[] args) throws InterruptedException {
        GameServer server = args.length > 0 ? start(Path.of(args[0])) : start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("game server on " + HOST + ":" + MAIN_PORT + ", " + RANKING_PORT + ", " + REWARD_PORT
                + " (stop with Ctrl-C)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange, int port) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            Call call = new Call(exchange, port);
            synchronized (this) {
                reply = route(call);
            }
        } catch (Refused e) {
            reply = Reply.json(e.status, failure(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            reply = Reply.json(500, failure(-100, String.valueOf(e)));
            e.printStackTrace();
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length);
            out.write(reply.body());
        } catch (IOException e) {
            System.out.println("game server: reply not sent: " + e);
        } finally {
            exchange.close();
        }
        System.out.println("game server " + method + " :" + port + path + " " + reply.status());
    }

    private Reply route(Call c) {
        checkToken(c);
        switch (c.port + c.path) {
            case "8070/v1/heartbeat": c.require("POST"); return heartbeat(c);
            case "8070/v1/report": c.require("POST"); return report(c);
            case "8070/v1/login": c.require("POST"); return login(c);
            case "8070/v1/wl/login": c.require("POST"); return turntableLogin(c);
            case "8070/v1/wxlogin": c.require("POST"); return wxLogin(c);
            case "8070/v1/user/get": c.require("GET"); return getGameData(c);
            case "8070/v1/user/save": c.require("POST"); return saveGameData(c);
            case "8070/v1/user/invite": c.require("GET"); return invite(c);
            case "8070/v1/user/parent": c.require("GET"); return parent(c);
            case "8070/v1/user/share": c.require("GET"); return shareImage(c);
            case "8070/v1/task/achieve": c.require("POST"); return acceptAchievement(c);
            case "8070/v1/task/sign": c.require("GET"); return signin(c);
            case "8070/v1/task/report": c.require("POST"); return completeMission(c);
            case "8070/v1/task/complete": c.require("GET"); return completedMissions(c);
            case "8070/v1/item/list": c.require("GET"); return products();
            case "8070/b/wx": c.require("POST"); return createWxOrder(c);
            case "8070/b": c.require("POST"); return createOrder(c);
            case "8070/b/wx/check": c.require("GET"); return checkWxOrder(c);
            case "8070/b/check": c.require("GET"); return checkOrder(c);
            case "8072/v2/rank/score": c.require("POST"); return submitScore(c);
            case "8072/v2/rank/ranking": c.require("GET"); return ranking(c);
            case "8072/v2/rank/list": c.require("GET"); return rankList(c);
            case "8074/coin/withdrawal/info": c.require("GET"); return withdrawalInfo(c);
            case "8074/withdrawal/record": c.require("GET"); return withdrawalRecords(c);
            case "8074/coin/record": c.require("GET"); return coinRecords(c);
            case "8074/coin/received": c.require("GET"); return receiveRankReward(c);
            default:
                break;
        }
        String[] parts = c.path.split("/");
        if (c.port == REWARD_PORT && parts.length == 3 && (parts[1].equals("coin") || parts[1].equals("re"))) {
            boolean reOn = intOf(section("red_envelope").getAsJsonObject("values"), "switch", 0) == 1;
            String active = reOn ? "re" : "coin";
            if (!parts[1].equals(active)) {
                return Reply.json(404, failure(BAD_PARAMS, "/" + parts[1] + " is off, red envelopes are served on /" + active));
            }
            switch (parts[2]) {
                case "claim": c.require("POST"); return claim(c);
                case "open": c.require("POST"); return open(c);
                case "multiple": c.require("POST"); return multiple(c);
                case "withdrawal": c.require("POST"); return withdraw(c);
                default: break;
            }
        }
        return Reply.json(404, failure(BAD_PARAMS, "no route " + c.path + " on port " + c.port));
    }

    // ---------------------------------------------------------------- 8070: heartbeat and report

    private Reply heartbeat(Call c) {
        JsonObject beat = section("heartbeat");
        String device = c.str("yldid");
        return ok(obj(
                "interval", intOf(beat, "interval", 60),
                "debug", beat.has("debug") && beat.get("debug").getAsBoolean(),
                "atime", device == null ? 0L : activations.getOrDefault(device, 0L),
                "ad_networks", config.has("ad_networks") ? config.get("ad_networks") : new JsonArray(),
                "ad_units", section("ad_units"),
                "cloud_config", section("cloud_config"),
                "endpoints", obj("event", "http://" + c.host() + "/v1/report"),
                "stime", System.currentTimeMillis()));
    }

    private Reply report(Call c) {
        String device = c.str("yldid");
        JsonArray payloads = c.body.has("data") && c.body.get("data").isJsonArray()
                ? c.body.getAsJsonArray("data") : new JsonArray();
        for (JsonElement element : payloads) {
            if (!element.isJsonObject() || !element.getAsJsonObject().has("et")) {
                continue;
            }
            JsonObject payload = element.getAsJsonObject();
            String name = payload.get("et").getAsString();
            JsonObject event = c.body.deepCopy(); // the report's fields (device, oaid ...), then the event's own
            event.remove("data");
            payload.entrySet().forEach(field -> event.add(field.getKey(), field.getValue()));
            reports.add(event);
            if (device != null && name.equals("app_activation")) {
                long ts = payload.has("ts") ? payload.get("ts").getAsLong() : System.currentTimeMillis();
                activations.putIfAbsent(device, ts);
            }
            if (device != null && name.equals("yl_level_complete")) {
                levelsPassed.merge(device, 1, Integer::sum);
            }
        }
        return ok(obj("count", payloads.size()));
    }

    // ---------------------------------------------------------------- 8070: users

    private Reply login(Call c) {
        String device = c.str("yldid");
        if (device == null) {
            return fail(BAD_PARAMS, "yldid missing");
        }
        String secretKey = c.str("sk");
        String account = secretKey != null ? "sk:" + secretKey : "dev:" + device;
        boolean isNew = !accounts.containsKey(account);
        User user;
        if (isNew) {
            user = new User(nextUserId++, device);
            users.put(user.id, user);
            accounts.put(account, user.id);
        } else {
            user = users.get(accounts.get(account));
        }
        user.device = device;

        Map<String, Object> conf = obj(
                "values", section("red_envelope").getAsJsonObject("values"),
                "red_envelope_buffs", array(config, "red_envelope_buffs"),
                "rankings", array(config, "rankings"),
                "achievements", array(config, "achievements"),
                "extras", section("extras"),
                "state_control", stateControl(user),
                "act_time", activations.getOrDefault(device, 0L),
                "signin", signinConfig(user),
                "mission_task", missionTask(user));

        Map<String, Object> data = obj(
                "uid", user.id,
                "yldid", device,
                "isNew", isNew,
                "balance", user.balance,
                "interval", intOf(section("login"), "interval", 0),
                "status", c.integer("sv", 0),
                "nickname", user.nickname());
        if (user.wxCode != null) {
            data.put("wxUserInfo", userInfo(user));
        }
        RankReward unclaimed = unclaimedRankReward(user);
        if (unclaimed != null) {
            data.put("unclaimed", obj("ucid", unclaimed.id, "amount", unclaimed.amount, "desc", unclaimed.desc,
                    "time", Math.max(0, unclaimed.expires - System.currentTimeMillis())));
        }
        data.put("conf", conf);
        return ok(data);
    }

    private Reply turntableLogin(Call c) {
        JsonObject turntable = section("turntable");
        if (!turntable.has("enabled") || !turntable.get("enabled").getAsBoolean()) {
            return fail(UNUSABLE, "turntable is off");
        }
        return ok(obj(
                "conf", obj("values", turntable.has("values") ? turntable.get("values") : new JsonObject()),
                "sd", strOf(turntable, "start_date", ""),
                "ed", strOf(turntable, "end_date", "")));
    }

    private Reply wxLogin(Call c) {
        User user = user(c);
        String code = c.str("code");
        if (code == null || code.isEmpty()) {
            return fail(BAD_PARAMS, "WeChat authorization code missing");
        }
        // no WeChat here: the profile is derived from the authorization code the client sends
        user.wxCode = code;
        return ok(userInfo(user));
    }

    private Reply getGameData(Call c) {
        User user = user(c);
        return ok(obj("uid", user.id, "data", user.gameData));
    }

    private Reply saveGameData(Call c) {
        User user = user(c);
        if (!c.body.has("data") || !c.body.get("data").isJsonObject()) {
            return fail(BAD_PARAMS, "data missing");
        }
        for (Map.Entry<String, JsonElement> entry : c.body.getAsJsonObject("data").entrySet()) {
            user.gameData.add(entry.getKey(), entry.getValue());
        }
        return ok(obj("uid", user.id));
    }

    private Reply invite(Call c) {
        User user = user(c);
        Integer parentId = c.integerOrNull("pid");
        User parent = parentId == null ? null : users.get(parentId);
        if (parent == null) {
            return fail(INVITE_REFUSED, "no inviting user " + c.str("pid"));
        }
        if (user.parentId != null) {
            return fail(INVITE_REFUSED, "user " + user.id + " was already invited by " + user.parentId);
        }
        for (User p = parent; p != null; p = p.parentId == null ? null : users.get(p.parentId)) {
            if (p.id == user.id) {
                return fail(INVITE_REFUSED, "user " + user.id + " cannot be invited by " + parent.id);
            }
        }
        user.parentId = parent.id;
        return ok(userInfo(parent));
    }

    private Reply parent(Call c) {
        User user = user(c);
        if (user.parentId == null) {
            return fail(NO_PARENT, "user " + user.id + " has no inviting user");
        }
        return ok(userInfo(users.get(user.parentId)));
    }

    private Reply shareImage(Call c) {
        Integer uid = c.integerOrNull("uid");
        User user = uid == null ? null : users.get(uid);
        if (user == null) {
            throw new Refused(404, UNKNOWN_USER, "unknown user " + c.str("uid"));
        }
        return new Reply(200, "image/png", sharePng(user.id));
    }

    private Map<String, Object> userInfo(User user) {
        return obj(
                "userId", (long) user.id,
                "nickname", user.nickname(),
                "sex", user.wxCode != null ? Math.abs(user.wxCode.hashCode()) % 2 + 1 : 0,
                "headimgurl", user.wxCode != null ? "http://" + HOST + ":" + MAIN_PORT + "/v1/user/share?uid=" + user.id : "");
    }

    private Map<String, Object> stateControl(User user) {
        return obj(
                "g_re_total_count", user.envelopesClaimed,
                today().format(COMPACT_DATE) + "d_re_today_count", user.opensOn(today()),
                "g_stage_count", levelsPassed.getOrDefault(user.device, 0));
    }

    // ---------------------------------------------------------------- 8070: sign-in, missions, achievements

    private Map<String, Object> signinConfig(User user) {
        JsonObject signin = section("signin");
        return obj(
                "multiple", intOf(signin, "multiple", 1),
                "allow_sign", !today().equals(user.signDate),
                "count", signinStreak(user),
                "rewards", array(signin, "rewards"));
    }

    /** days signed in a row up to yesterday or today; 0 once a day was missed */
    private int signinStreak(User user) {
        if (user.signDate == null || user.signDate.isBefore(today().minusDays(1))) {
            return 0;
        }
        return user.signStreak;
    }

    private Reply signin(Call c) {
        User user = user(c);
        if (today().equals(user.signDate)) {
            return ok(obj("cause", "already signed in today"));
        }
        JsonObject signin = section("signin");
        JsonArray amounts = array(signin, "rewards");
        if (amounts.isEmpty()) {
            return ok(obj("cause", "sign-in is not configured"));
        }
        int streak = signinStreak(user);
        int amount = amounts.get(streak % amounts.size()).getAsInt();
        user.signStreak = streak + 1;
        user.signDate = today();
        credit(user, amount, COIN_SIGNIN, "sign-in day " + user.signStreak);
        Reward reward = grant(user, amount, intOf(signin, "multiple", 1), "signin");
        return ok(obj(
                "amount", amount,
                "multiple", user.balance,    // SigninTools keeps this number as the account balance
                "balance", user.balance,
                "reid", reward.id,
                "count", user.signStreak));
    }

    private Map<String, Object> missionTask(User user) {
        List<Map<String, Object>> missions = new ArrayList<>();
        Map<String, Object> stages = new LinkedHashMap<>();
        for (JsonElement element : array(config, "missions")) {
            JsonObject mission = element.getAsJsonObject();
            String key = strOf(mission, "key", "");
            missions.add(obj(
                    "key", key,
                    "name", strOf(mission, "name", key),
                    "count", Math.max(0, intOf(mission, "count", 1) - user.missionsDone(today(), key))));
            stages.put(key, obj("stage", intOf(mission, "stage", 1), "ti", intOf(mission, "ti", 0)));
        }
        return obj("missions", missions, "mission_map", stages);
    }

    private Reply completeMission(Call c) {
        User user = user(c);
        int taskId = c.integer("ti", 0);
        int stage = c.integer("stage", 0);
        JsonObject mission = null;
        for (JsonElement element : array(config, "missions")) {
            JsonObject candidate = element.getAsJsonObject();
            if (intOf(candidate, "ti", 0) == taskId && intOf(candidate, "stage", 1) == stage) {
                mission = candidate;
            }
        }
        if (mission == null) {
            return ok(obj("cause", "unknown task ti=" + taskId + " stage=" + stage));
        }
        String key = strOf(mission, "key", "");
        int done = user.missionsDone(today(), key);
        if (done >= intOf(mission, "count", 1)) {
            return ok(obj("cause", "mission " + key + " is done for today"));
        }
        user.missions.put(today() + "/" + key, done + 1);
        int amount = intOf(mission, "amount", 0);
        credit(user, amount, COIN_MISSION, "mission " + key);
        Reward reward = grant(user, amount, intOf(mission, "multiple", 1), "mission " + key);
        return ok(obj(
                "amount", amount,
                "balance", user.balance,
                "reid", reward.id));
    }

    private Reply completedMissions(Call c) {
        User user = user(c);
        List<Map<String, Object>> done = new ArrayList<>();
        for (JsonElement element : array(config, "missions")) {
            String key = strOf(element.getAsJsonObject(), "key", "");
            int count = user.missionsDone(today(), key);
            if (count > 0) {
                done.add(obj("key", key, "count", count));
            }
        }
        return ok(done);
    }

    private Reply acceptAchievement(Call c) {
        User user = user(c);
        int id = c.integer("ti", 0);
        JsonObject achievement = null;
        for (JsonElement element : array(config, "achievements")) {
            if (intOf(element.getAsJsonObject(), "id", 0) == id) {
                achievement = element.getAsJsonObject();
            }
        }
        if (achievement == null) {
            return ok(obj("cause", "unknown achievement " + id));
        }
        if (!user.achievements.add(id)) {
            return ok(obj("cause", "achievement " + id + " was already accepted"));
        }
        int amount = intOf(achievement, "amount", 0);
        String key = strOf(achievement, "key", String.valueOf(id));
        credit(user, amount, COIN_ACHIEVEMENT, "achievement " + key);
        Reward reward = grant(user, amount, intOf(achievement, "multiple", 1), "achievement " + key);
        return ok(obj(
                "amount", amount,
                "balance", user.balance,
                "reid", reward.id));
    }

    // ---------------------------------------------------------------- 8070: billing

    private Reply products() {
        return ok(obj("list", array(config, "products")));
    }

    private JsonObject product(int productId) {
        for (JsonElement element : array(config, "products")) {
            if (intOf(element.getAsJsonObject(), "product_id", -1) == productId) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private Reply createWxOrder(Call c) {
        user(c);
        int productId = c.integer("ii", -1);
        if (product(productId) == null) {
            return fail(NO_SUCH_ORDER, "unknown product " + productId);
        }
        Order order = newOrder("WX", productId);
        String appId = strOf(section("payment"), "wechat_app_id", "");
        String partnerId = strOf(section("payment"), "partner_id", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = md5(order.no + timestamp).substring(0, 16);
        // The sign is an md5 of the fields run together, not WeChat Pay's signature over sorted
        // key=value pairs with the merchant key, so WeChat would reject this order.
        return ok(obj(
                "recordId", order.no,
                "appid", appId,
                "partnerid", partnerId,
                "prepayid", "prepay_" + order.no,
                "package", "Sign=WXPay",
                "noncestr", nonce,
                "timestamp", timestamp,
                "sign", md5(appId + partnerId + "prepay_" + order.no + nonce + timestamp)));
    }

    private Reply createOrder(Call c) {
        int productId = c.integer("ii", -1);
        if (product(productId) == null) {
            return fail(NO_SUCH_ORDER, "unknown product " + productId);
        }
        Order order = newOrder("MHT", productId);
        return ok(obj(
                "responseCode", "A001",
                "mhtOrderNo", order.no,
                "orderNo", order.no,
                "tn", "weixin://wxpay/bizpayurl?pr=" + order.no));
    }

    private Reply checkWxOrder(Call c) {
        Order order = orders.get(String.valueOf(c.str("id")));
        if (order == null) {
            return fail(NO_SUCH_ORDER, "unknown order " + c.str("id"));
        }
        return ok(order.paid ? 1 : 0);
    }

    private Reply checkOrder(Call c) {
        Order order = orders.get(String.valueOf(c.str("orderNo")));
        if (order == null) {
            return fail(NO_SUCH_ORDER, "unknown order " + c.str("orderNo"));
        }
        return ok(obj(
                "status", order.paid ? 1 : 0,
                "orderNo", order.no,
                "mhtOrderNo", order.no,
                "itemId", order.productId));
    }

    private Order newOrder(String prefix, int productId) {
        Order order = new Order(prefix + today().format(COMPACT_DATE) + String.format("%04d", nextOrderNo++), productId);
        orders.put(order.no, order);
        return order;
    }

    // ---------------------------------------------------------------- 8072: ranking

    private JsonObject rankingConfig(String key) {
        for (JsonElement element : array(config, "rankings")) {
            if (strOf(element.getAsJsonObject(), "key", "").equals(key)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private String boardId(JsonObject ranking, LocalDate date) {
        String key = strOf(ranking, "key", "");
        return intOf(ranking, "type", 0) == HISTORY_BOARD ? key : key + "@" + date;
    }

    private List<Map.Entry<Integer, Score>> standings(String boardId) {
        List<Map.Entry<Integer, Score>> entries = new ArrayList<>(boards.getOrDefault(boardId, Map.of()).entrySet());
        entries.sort(Comparator.<Map.Entry<Integer, Score>>comparingInt(e -> -e.getValue().score)
                .thenComparingLong(e -> e.getValue().time));
        return entries;
    }

    private int rankOf(String boardId, int userId) {
        List<Map.Entry<Integer, Score>> entries = standings(boardId);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getKey() == userId) {
                return i + 1;
            }
        }
        return 0;
    }

    private Reply submitScore(Call c) {
        User user = user(c);
        JsonObject ranking = rankingConfig(c.str("rk"));
        if (ranking == null) {
            return fail(BAD_PARAMS, "unknown ranking " + c.str("rk"));
        }
        int score = c.integer("score", 0);
        String boardId = boardId(ranking, today());
        Map<Integer, Score> board = boards.computeIfAbsent(boardId, k -> new HashMap<>());
        Score best = board.get(user.id);
        if (best == null || score > best.score) {
            board.put(user.id, new Score(score, System.currentTimeMillis()));
        }
        return ok(obj("ranking", rankOf(boardId, user.id), "score", board.get(user.id).score));
    }

    private Reply ranking(Call c) {
        User user = user(c);
        JsonObject ranking = rankingConfig(c.str("rk"));
        if (ranking == null) {
            return fail(BAD_PARAMS, "unknown ranking " + c.str("rk"));
        }
        String boardId = boardId(ranking, c.date("date", today()));
        Score score = boards.getOrDefault(boardId, Map.of()).get(user.id);
        return ok(obj("ranking", rankOf(boardId, user.id), "score", score == null ? 0 : score.score));
    }

    private Reply rankList(Call c) {
        JsonObject ranking = rankingConfig(c.str("rk"));
        if (ranking == null) {
            return fail(BAD_PARAMS, "unknown ranking " + c.str("rk"));
        }
        int size = intOf(ranking, "size", 50);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<Integer, Score> entry : standings(boardId(ranking, c.date("date", today())))) {
            if (list.size() == size) {
                break;
            }
            User user = users.get(entry.getKey());
            list.add(obj("uid", entry.getKey(), "nickname", user.nickname(), "score", entry.getValue().score));
        }
        return ok(obj("list", list));
    }

    /** yesterday's daily boards pay their configured rewards once; the first one not received is offered */
    private RankReward unclaimedRankReward(User user) {
        LocalDate yesterday = today().minusDays(1);
        long now = System.currentTimeMillis();
        for (JsonElement element : array(config, "rankings")) {
            JsonObject ranking = element.getAsJsonObject();
            if (intOf(ranking, "type", 0) == HISTORY_BOARD) {
                continue;
            }
            String boardId = boardId(ranking, yesterday);
            int rank = rankOf(boardId, user.id);
            if (rank == 0 || !user.rankRewardsGiven.add(boardId)) {
                continue;
            }
            for (JsonElement rewardElement : array(ranking, "rewards")) {
                JsonObject reward = rewardElement.getAsJsonObject();
                if (rank >= intOf(reward, "start_rank", 0) && rank <= intOf(reward, "end_rank", 0)) {
                    RankReward given = new RankReward(nextRankRewardId++, user.id, intOf(reward, "amount", 0),
                            strOf(reward, "desc", boardId + " #" + rank),
                            now + intOf(config, "rank_reward_hours", 24) * 3600_000L);
                    rankRewards.put(given.id, given);
                    break;
                }
            }
        }
        for (RankReward reward : rankRewards.values()) {
            if (reward.userId == user.id && !reward.received && reward.expires > now) {
                return reward;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- 8074: red envelopes and coins

    private Reply claim(Call c) {
        User user = user(c);
        String placement = c.str("placekey");
        if (placement == null) {
            return fail(BAD_PARAMS, "placekey missing");
        }
        JsonObject redEnvelope = section("red_envelope");
        int dailyLimit = intOf(redEnvelope, "daily_limit", 10);
        Reward envelope = unopened(user, placement);
        if (envelope == null && user.claimsOn(today()) < dailyLimit) {
            String level = c.str("level");
            JsonObject amounts = redEnvelope.has("amounts") ? redEnvelope.getAsJsonObject("amounts") : new JsonObject();
            int amount = intOf(amounts, level == null ? "default" : level, intOf(amounts, "default", 100));
            String source = "red envelope " + placement + (level == null ? "" : " level " + level);
            envelope = new Reward(nextRewardId++, user.id, amount, intOf(redEnvelope, "multiple", 1), source);
            envelope.placement = placement;
            envelope.opened = false;
            rewards.put(envelope.id, envelope);
            user.claims.merge(today(), 1, Integer::sum);
            user.envelopesClaimed++;
        }
        return ok(obj(
                "hasRe", envelope != null,
                "reid", envelope == null ? null : envelope.id,
                "amount", envelope == null ? 0 : envelope.amount,
                "multiple", envelope == null ? 1 : envelope.multiple,
                "retotal", user.envelopesClaimed,
                "toremain", Math.max(0, dailyLimit - user.claimsOn(today())),
                "balance", user.balance));
    }

    private Reward unopened(User user, String placement) {
        for (Reward reward : rewards.values()) {
            if (reward.userId == user.id && !reward.opened && placement.equals(reward.placement)) {
                return reward;
            }
        }
        return null;
    }

    private Reply open(Call c) {
        User user = user(c);
        String placement = c.str("placekey");
        Reward envelope = placement == null ? null : unopened(user, placement);
        if (envelope == null) {
            return fail(NOTHING_TO_OPEN, "no claimed red envelope to open at " + placement);
        }
        envelope.opened = true;
        user.opens.merge(today(), 1, Integer::sum);
        return creditWithBuffs(user, envelope.amount, COIN_RED_ENVELOPE, envelope.source);
    }

    private Reply multiple(Call c) {
        User user = user(c);
        Reward reward = rewards.get(c.longOrNull("reid"));
        if (reward == null || reward.userId != user.id) {
            return fail(NOTHING_TO_MULTIPLY, "no reward " + c.str("reid") + " for user " + user.id);
        }
        if (reward.multiple <= 1 || reward.multiplied) {
            return fail(NOTHING_TO_MULTIPLY, "reward " + reward.id + " cannot be multiplied");
        }
        reward.multiplied = true;
        int amount;
        if (reward.opened) {
            amount = reward.amount * (reward.multiple - 1);
        } else {
            reward.opened = true;
            user.opens.merge(today(), 1, Integer::sum);
            amount = reward.amount * reward.multiple;
        }
        return creditWithBuffs(user, amount, COIN_MULTIPLE, reward.source + " x" + reward.multiple);
    }

    /** credits the amount, plus value percent of it for each red envelope buff; answers buff key -> value */
    private Reply creditWithBuffs(User user, int amount, int type, String desc) {
        credit(user, amount, type, desc);
        Map<String, Integer> buff = new LinkedHashMap<>();
        for (JsonElement element : array(config, "red_envelope_buffs")) {
            JsonObject item = element.getAsJsonObject();
            String key = strOf(item, "key", "buff");
            int value = intOf(item, "value", 0);
            buff.put(key, value);
            if (amount * value / 100 > 0) {
                credit(user, amount * value / 100, type, desc + " buff " + key);
            }
        }
        return ok(obj(
                "amount", amount,
                "balance", user.balance,
                "buff", buff));
    }

    private Reply withdraw(Call c) {
        User user = user(c);
        int amount = c.integer("amount", 0);
        boolean offered = false;
        for (JsonElement element : array(section("red_envelope"), "withdrawals")) {
            JsonObject option = element.getAsJsonObject();
            offered |= intOf(option, "amount", -1) == amount && (!option.has("enabled") || option.get("enabled").getAsBoolean());
        }
        if (amount <= 0 || !offered) {
            return fail(BAD_PARAMS, "no withdrawal of " + amount + " is offered");
        }
        if (user.balance < amount) {
            return fail(LOW_BALANCE, "balance " + user.balance + " is below " + amount);
        }
        credit(user, -amount, COIN_WITHDRAWAL, "withdrawal to " + c.str("name"));
        String orderId = "WD" + today().format(COMPACT_DATE) + String.format("%04d", nextOrderNo++);
        user.withdrawals.add(0, obj("order_id", orderId, "amount", amount, "status", 0, "time", System.currentTimeMillis()));
        return ok(obj("orderId", orderId, "balance", user.balance));
    }

    private Reply withdrawalInfo(Call c) {
        User user = user(c);
        JsonObject redEnvelope = section("red_envelope");
        List<Map<String, Object>> options = new ArrayList<>();
        for (JsonElement element : array(redEnvelope, "withdrawals")) {
            JsonObject option = element.getAsJsonObject();
            int amount = intOf(option, "amount", 0);
            boolean enabled = !option.has("enabled") || option.get("enabled").getAsBoolean();
            options.add(obj("amount", amount, "enabled", enabled && user.balance >= amount));
        }
        return ok(obj(
                "balance", user.balance,
                "exchangeRate", intOf(redEnvelope, "exchange_rate", 10000),
                "amountList", options));
    }

    private Reply withdrawalRecords(Call c) {
        User user = user(c);
        return ok(page(user.withdrawals, c));
    }

    private Reply coinRecords(Call c) {
        User user = user(c);
        int days = c.integer("day", 0);
        long since = days > 0 ? System.currentTimeMillis() - days * DAY_MS : 0;
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> record : user.coinRecords) {
            if ((long) record.get("time") >= since) {
                records.add(record);
            }
        }
        return ok(page(records, c));
    }

    /** pageNum counts from 1, limit defaults to 20 */
    private static List<Map<String, Object>> page(List<Map<String, Object>> all, Call c) {
        int limit = Math.max(1, c.integer("limit", 20));
        int from = (Math.max(1, c.integer("pageNum", 1)) - 1) * limit;
        return from >= all.size() ? List.of() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    private Reply receiveRankReward(Call c) {
        User user = user(c);
        RankReward reward = rankRewards.get(c.longOrNull("ucid"));
        if (reward == null || reward.userId != user.id || reward.received) {
            return fail(NO_SUCH_REWARD, "no reward " + c.str("ucid") + " to receive for user " + user.id);
        }
        if (reward.expires <= System.currentTimeMillis()) {
            return fail(NO_SUCH_REWARD, "reward " + reward.id + " has expired");
        }
        reward.received = true;
        credit(user, reward.amount, COIN_RANKING, reward.desc);
        return ok(obj("amount", reward.amount, "balance", user.balance));
    }

    // ---------------------------------------------------------------- state helpers

    private LocalDate today() {
        return LocalDate.now().plusDays(dayOffset);
    }

    /** the user the request names by uid (query, else body) */
    private User user(Call c) {
        Integer uid = c.integerOrNull("uid");
        User user = uid == null ? null : users.get(uid);
        if (user == null) {
            throw new Refused(200, UNKNOWN_USER, "unknown user " + c.str("uid") + ", log in first");
        }
        return user;
    }

    private void credit(User user, int amount, int type, String desc) {
        user.balance += amount;
        user.coinRecords.add(0, obj("type", type, "amount", amount, "desc", desc, "time", System.currentTimeMillis()));
    }

    /** a reward already credited that /multiple may multiply */
    private Reward grant(User user, int amount, int multiple, String source) {
        Reward reward = new Reward(nextRewardId++, user.id, amount, multiple, source);
        rewards.put(reward.id, reward);
        return reward;
    }

    /** a request that carries a token must carry the right one */
    private static void checkToken(Call c) {
        if (c.body.has("token")
                && !md5(c.raw("ak") + c.raw("ts") + c.raw("uid") + c.raw("yldid") + SALT).equals(c.str("token"))) {
            throw new Refused(200, BAD_TOKEN, "token does not match the request");
        }
    }

    // ---------------------------------------------------------------- configuration

    private static JsonObject readBundledConfig() {
        InputStream in = GameServer.class.getResourceAsStream(CONFIG_RESOURCE);
        if (in == null) {
            throw new IllegalStateException("game server: " + CONFIG_RESOURCE + " is not on the classpath");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject readConfig(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("game server: cannot read " + file, e);
        }
    }

    private JsonObject section(String name) {
        return config.has(name) && config.get(name).isJsonObject() ? config.getAsJsonObject(name) : new JsonObject();
    }

    private static JsonArray array(JsonObject object, String name) {
        return object != null && object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name) : new JsonArray();
    }

    private static int intOf(JsonObject object, String name, int def) {
        return object != null && object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsInt() : def;
    }

    private static String strOf(JsonObject object, String name, String def) {
        return object != null && object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : def;
    }

    // ---------------------------------------------------------------- replies

    /** an object with the given name, value pairs in order */
    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static Map<String, Object> failure(int code, String message) {
        return obj("code", code, "status", "failure", "msg", message);
    }

    private static Reply fail(int code, String message) {
        return Reply.json(200, failure(code, message));
    }

    private static Reply ok(Object data) {
        return Reply.json(200, obj("code", 0, "status", "success", "msg", "ok", "data", data));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** a 96x96 PNG whose colours come from the user id (the share picture) */
    static byte[] sharePng(int userId) {
        int size = 96;
        int rgb = Long.hashCode(userId * 2654435761L) & 0xffffff;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean border = x < 8 || y < 8 || x >= size - 8 || y >= size - 8;
                int color = border ? 0xffffff : rgb ^ ((x / 16 + y / 16) % 2 == 0 ? 0 : 0x303030);
                raw.write(color >> 16);
                raw.write(color >> 8);
                raw.write(color);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            zipped.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        pngChunk(png, "IDAT", zipped.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- small types

    private record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** a request refused: an HTTP status, and the reply code and message */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        Refused(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** one request: method, port, path, query parameters and JSON body (empty for GET) */
    private static final class Call {
        final String method;
        final int port;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final JsonObject body;
        final String hostHeader;

        Call(HttpExchange exchange, int port) {
            this.method = exchange.getRequestMethod();
            this.port = port;
            this.path = exchange.getRequestURI().getPath();
            this.hostHeader = exchange.getRequestHeaders().getFirst("Host");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    query.putIfAbsent(name, value);
                }
            }
            String text;
            try (InputStream in = exchange.getRequestBody()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                throw new Refused(400, BAD_PARAMS, "unreadable body: " + e);
            }
            if (text.isEmpty()) {
                body = new JsonObject();
            } else {
                try {
                    body = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Refused(400, BAD_PARAMS, "body is not a JSON object");
                }
            }
        }

        void require(String expected) {
            if (!method.equals(expected)) {
                throw new Refused(405, BAD_PARAMS, path + " takes " + expected + ", not " + method);
            }
        }

        String host() {
            return hostHeader != null ? hostHeader : HOST + ":" + port;
        }

        /** a parameter from the query, else from the body; null when absent or "null" */
        String str(String name) {
            String value = query.get(name);
            if (value == null && body.has(name) && body.get(name).isJsonPrimitive()) {
                value = body.get(name).getAsString();
            }
            return value == null || value.equals("null") ? null : value;
        }

        /** a body field as the SDK's String.format("%s") would write it */
        String raw(String name) {
            return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "null";
        }

        Long longOrNull(String name) {
            String value = str(name);
            try {
                return value == null ? null : Long.valueOf(value);
            } catch (NumberFormatException e) {
                throw new Refused(400, BAD_PARAMS, name + " is not a number: " + value);
            }
        }

        Integer integerOrNull(String name) {
            Long value = longOrNull(name);
            return value == null ? null : value.intValue();
        }

        int integer(String name, int def) {
            Integer value = integerOrNull(name);
            return value == null ? def : value;
        }

        LocalDate date(String name, LocalDate def) {
            String value = str(name);
            if (value == null || value.isEmpty()) {
                return def;
            }
            try {
                return value.contains("-") ? LocalDate.parse(value) : LocalDate.parse(value, COMPACT_DATE);
            } catch (DateTimeParseException e) {
                throw new Refused(400, BAD_PARAMS, name + " is not a date: " + value);
            }
        }
    }

    private static final class User {
        final int id;
        String device;
        int balance;
        final JsonObject gameData = new JsonObject();
        Integer parentId;
        String wxCode;
        LocalDate signDate;
        int signStreak;
        int envelopesClaimed;
        final Map<LocalDate, Integer> claims = new HashMap<>();
        final Map<LocalDate, Integer> opens = new HashMap<>();
        final Map<String, Integer> missions = new HashMap<>();   // "date/key" -> completions
        final Set<Integer> achievements = new HashSet<>();
        final Set<String> rankRewardsGiven = new HashSet<>();
        final List<Map<String, Object>> coinRecords = new ArrayList<>();   // newest first
        final List<Map<String, Object>> withdrawals = new ArrayList<>();   // newest first

        User(int id, String device) {
            this.id = id;
            this.device = device;
        }

        String nickname() {
            return wxCode != null ? "wx_" + wxCode : "player" + id;
        }

        int claimsOn(LocalDate day) {
            return claims.getOrDefault(day, 0);
        }

        int opensOn(LocalDate day) {
            return opens.getOrDefault(day, 0);
        }

        int missionsDone(LocalDate day, String key) {
            return missions.getOrDefault(day + "/" + key, 0);
        }
    }

    /** a red envelope (claimed, then opened) or a reward already credited; both may be multiplied once */
    private static final class Reward {
        final long id;
        final int userId;
        final int amount;
        final int multiple;
        final String source;
        String placement;
        boolean opened = true;
        boolean multiplied;

        Reward(long id, int userId, int amount, int multiple, String source) {
            this.id = id;
            this.userId = userId;
            this.amount = amount;
            this.multiple = multiple;
            this.source = source;
        }
    }

    private static final class RankReward {
        final long id;
        final int userId;
        final int amount;
        final String desc;
        final long expires;
        boolean received;

        RankReward(long id, int userId, int amount, String desc, long expires) {
            this.id = id;
            this.userId = userId;
            this.amount = amount;
            this.desc = desc;
            this.expires = expires;
        }
    }

    private record Score(int score, long time) {
    }

    private static final class Order {
        final String no;
        final int productId;
        boolean paid;

        Order(String no, int productId) {
            this.no = no;
            this.productId = productId;
        }
    }
}
