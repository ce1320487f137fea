/*
 * Stand-in for the app's own backend (REST under base_url + /api/..., websocket at websocket_url), which cannot be had
 * here. Everything lives in memory: users, followed pairs and alert types, alerts made from simulated price ticks, news
 * from seed.json, contact messages. Choices where the app's code left details open:
 * - Dates: alert createdDate, socket "date", lastAlert.alertDate and freeusage expireDate use the datetime_format pattern
 *   yyyy-MM-dd'T'HH:mm:ss in UTC (the adapters parse it in GMT); news "date" is yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC.
 * - Socket at /ws (websocket_url = ws://host:port/ws). The app's SocketUtils sends no user identity, so every socket gets
 *   every "AlertAllUsers" and "Alert"; a socket opened with ?userId=<id> gets "Alert" only for pairs and types that
 *   user follows.
 * - Alert lists (v1 and v2) are {"model":[AlertItem...],"alertsCountLast24Hours":n,...}; only the user's followed alert
 *   types; v1 and v2 with onlyFollowedSymbols=true also only the user's subscribed pairs. Newest first, pageNumber from 1.
 * - News items: title, body, date, url, twitter, result. User model: userID, username, invitationLink, userType
 *   (1 free, 3 premium, 4 referral days left), notifyNews, followedAlertTypeIds (new users: 1-5, as the app assumes).
 *   A Create with ref=<an existing userID> gives that user 7 premium days (type 4). Unknown user or pair: 404.
 * - Alert type ids 1 SqueezePattern, 2 GoingUp, 3 GoingDown, 4 BreakingUp, 5 BreakingDown, 6 Volume,
 *   7 DailyExtremeDown, 8 DailyExtremeUp. chartImageUrl serves a PNG drawn from the pair's prices up to the alert.
 */
package coinserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class CoinServer {
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String NEWS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern(DATETIME_FORMAT).withZone(ZoneOffset.UTC);
    static final DateTimeFormatter NEWS_DATE = DateTimeFormatter.ofPattern(NEWS_DATE_FORMAT).withZone(ZoneOffset.UTC);
    static final String[] TYPES = {null, "SqueezePattern", "GoingUp", "GoingDown", "BreakingUp", "BreakingDown",
            "Volume", "DailyExtremeDown", "DailyExtremeUp"};
    static final int HISTORY = 60, WINDOW = 20, TREND = 5, COOLDOWN = 10, CHART_POINTS = 30, REFERRAL_DAYS = 7;
    static final double STEP_PCT = 0.1, TREND_PCT = 0.7, BREAK_PCT = 0.25, SQUEEZE_PCT = 0.2, VOLUME_FACTOR = 3.5, EXTREME_PCT = 10;

    static final class Pair {
        int id; String symbol, name, base, quote; double price, lastClose; LocalDate day; int steps;
        final List<Double> prices = new ArrayList<>(), volumes = new ArrayList<>();
        final int[] lastFired = new int[TYPES.length];
    }
    static final class User {
        String id, username, fcmToken, ref; boolean premium, notifyNews; int earnedDays; Instant earnedUntil;
        final Set<Integer> types = new TreeSet<>(List.of(1, 2, 3, 4, 5)); final Set<Integer> pairs = new TreeSet<>();
    }
    static final class Alert { int id, type; Pair pair; double price, strength; Instant at; double[] chart; }
    static final class News { String title, body, url, result; boolean twitter; Instant at; }
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }
    record Sock(WsContext ctx, String userId) {}
    record Out(WsContext ctx, String text) {}

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final List<Pair> pairs = new ArrayList<>();
    private final List<News> news = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Alert> alerts = new ArrayList<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final Map<String, Sock> sockets = new ConcurrentHashMap<>();
    private final Random random;
    private Javalin app;
    private ScheduledExecutorService scheduler;

    private CoinServer(long seed) {
        random = new Random(seed);
        loadSeed();
    }

    public static CoinServer start(int port) {
        return start(port, Long.getLong("coinserver.tickMillis", 3000L));
    }

    /** tickMillis &lt;= 0 starts no scheduler: prices then move only through tick() calls. */
    public static CoinServer start(int port, long tickMillis) {
        System.setProperty("java.awt.headless", "true");
        CoinServer s = new CoinServer(Long.getLong("coinserver.seed", 42L));
        s.app = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.router.treatMultipleSlashesAsSingleSlash = true; // base_url may end in "/" -> "//api/..."
            cfg.router.ignoreTrailingSlashes = true;
            cfg.jetty.modifyWebSocketServletFactory(f -> f.setIdleTimeout(Duration.ofMinutes(30)));
        });
        s.routes(s.app);
        s.app.start(port);
        if (tickMillis > 0) {
            s.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "coinserver-tick");
                t.setDaemon(true);
                return t;
            });
            s.scheduler.scheduleAtFixedRate(() -> {
                try { s.tick(); } catch (RuntimeException e) { e.printStackTrace(); }
            }, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
        }
        return s;
    }

    public static void main(String[] args) throws InterruptedException {
        CoinServer s = start(Integer.getInteger("coinserver.port", 8787));
        System.out.println("coinserver: " + s.baseUrl() + "  socket: " + s.socketUrl());
        Thread.currentThread().join();
    }

    public int port() { return app.port(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public String socketUrl() { return "ws://127.0.0.1:" + port() + "/ws"; }

    public void stop() {
        if (scheduler != null) scheduler.shutdownNow();
        app.stop();
    }

    // ---- state seen by tests ----
    public synchronized double price(String pairSymbol) { return pair(pairSymbol).price; }
    public synchronized int alertCount() { return alerts.size(); }
    public synchronized int messageCount() { return messages.size(); }
    public int socketCount() { return sockets.size(); }
    public synchronized String fcmToken(String userId) { return users.get(userId).fcmToken; }
    /** Type names of the alerts made for that pair, oldest first. */
    public synchronized List<String> alertTypes(String pairSymbol) {
        Pair p = pair(pairSymbol);
        List<String> out = new ArrayList<>();
        for (Alert a : alerts) if (a.pair == p) out.add(TYPES[a.type]);
        return out;
    }

    /** Adds count news items, each older than all others, so the list's first items stay first. */
    public synchronized void addOlderNews(int count) {
        for (int i = 0; i < count; i++) {
            News n = new News();
            n.title = "Market note " + (news.size() + 1);
            n.body = n.url = n.result = "";
            n.at = news.get(news.size() - 1).at.minus(Duration.ofMinutes(1));
            news.add(n);
        }
    }

    // ---- prices and alerts ----
    /** One step for every pair: a random move of about STEP_PCT percent (seeded by coinserver.seed). */
    public void tick() {
        List<Out> out = new ArrayList<>();
        synchronized (this) {
            for (Pair p : pairs) step(p, random.nextGaussian() * STEP_PCT, out);
        }
        send(out);
    }

    /** One step for one pair only, by exactly percent (e.g. 12 = +12%); a big move makes alerts now. */
    public void tick(String pairSymbol, double percent) {
        List<Out> out = new ArrayList<>();
        synchronized (this) { step(pair(pairSymbol), percent, out); }
        send(out);
    }

    private void step(Pair p, double pct, List<Out> out) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        if (!today.equals(p.day)) { p.day = today; p.lastClose = p.price; }
        double before = p.price;
        double price = new BigDecimal(before * (1 + pct / 100)).round(new MathContext(6)).doubleValue();
        if (price <= 0) price = before / 2;
        double volume = 1 + 40 * Math.abs(pct) + random.nextDouble() * 0.5;
        List<Double> prev = new ArrayList<>(p.prices), prevVol = new ArrayList<>(p.volumes);
        p.price = price;
        p.steps++;
        add(p.prices, price);
        add(p.volumes, volume);
        for (Sock s : sockets.values()) out.add(new Out(s.ctx, message("SymbolPrice", symbolItem(p))));

        double trendFrom = prev.get(Math.max(0, prev.size() - TREND));
        double trend = (price / trendFrom - 1) * 100;
        if (trend >= TREND_PCT) fire(p, 2, trend, out);
        if (trend <= -TREND_PCT) fire(p, 3, -trend, out);
        if (prev.size() >= WINDOW) {
            List<Double> w = prev.subList(prev.size() - WINDOW, prev.size());
            double max = w.stream().max(Double::compare).get(), min = w.stream().min(Double::compare).get();
            if (before <= max && price > max * (1 + BREAK_PCT / 100)) fire(p, 4, (price / max - 1) * 100, out);
            if (before >= min && price < min * (1 - BREAK_PCT / 100)) fire(p, 5, (1 - price / min) * 100, out);
            double avgVol = prevVol.subList(prevVol.size() - WINDOW, prevVol.size()).stream()
                    .mapToDouble(Double::doubleValue).average().orElse(volume);
            if (volume > VOLUME_FACTOR * avgVol) fire(p, 6, volume / avgVol * 100, out);
        }
        if (p.prices.size() >= WINDOW) {
            List<Double> w = p.prices.subList(p.prices.size() - WINDOW, p.prices.size());
            double max = w.stream().max(Double::compare).get(), min = w.stream().min(Double::compare).get();
            double range = (max / min - 1) * 100;
            if (range < SQUEEZE_PCT) fire(p, 1, 100 * (1 - range / SQUEEZE_PCT), out);
        }
        double day = (price / p.lastClose - 1) * 100, dayBefore = (before / p.lastClose - 1) * 100;
        if (day >= EXTREME_PCT && dayBefore < EXTREME_PCT) fire(p, 8, day, out);
        if (day <= -EXTREME_PCT && dayBefore > -EXTREME_PCT) fire(p, 7, day, out);
    }

    private static void add(List<Double> list, double v) {
        list.add(v);
        if (list.size() > HISTORY) list.remove(0);
    }

    private void fire(Pair p, int type, double strength, List<Out> out) {
        if (p.lastFired[type] > 0 && p.steps - p.lastFired[type] < COOLDOWN) return;
        p.lastFired[type] = p.steps;
        Alert a = new Alert();
        a.id = alerts.size() + 1;
        a.type = type;
        a.pair = p;
        a.price = p.price;
        a.strength = Math.round(strength * 100) / 100.0;
        a.at = Instant.now();
        a.chart = p.prices.subList(Math.max(0, p.prices.size() - CHART_POINTS), p.prices.size())
                .stream().mapToDouble(Double::doubleValue).toArray();
        alerts.add(a);
        Map<String, Object> data = map("alertID", a.id, "title", p.symbol.replace("-", ""), "date", DATE.format(a.at),
                "alertType", TYPES[type], "baseSymbol", p.base, "name", p.name, "strength", a.strength,
                "data", map("strength", a.strength, "price", a.price));
        String all = message("AlertAllUsers", data), one = message("Alert", data);
        for (Sock s : sockets.values()) {
            out.add(new Out(s.ctx, all));
            User u = s.userId == null ? null : users.get(s.userId);
            if (s.userId == null || (u != null && u.types.contains(type) && u.pairs.contains(p.id))) {
                out.add(new Out(s.ctx, one));
            }
        }
    }

    private void send(List<Out> out) {
        for (Out o : out) {
            try {
                synchronized (o.ctx.session) { if (o.ctx.session.isOpen()) o.ctx.send(o.text); } // one writer a session
            } catch (RuntimeException e) {
                sockets.remove(o.ctx.sessionId());
            }
        }
    }

    private String message(String type, Object data) { return gson.toJson(map("messageType", type, "data", data)); }

    // ---- routes ----
    private void routes(Javalin app) {
        app.exception(Fail.class, (e, ctx) -> reply(ctx, e.status, null, e.getMessage()));
        app.exception(NumberFormatException.class, (e, ctx) -> reply(ctx, 400, null, "bad number: " + e.getMessage()));

        for (String v : List.of("v1", "v2")) {
            String u = "/api/users/" + v + "/";
            app.post(u + "Create", this::createUser);
            app.get(u + "userId/{userId}", ctx -> ok(ctx, userJson(ctx, user(ctx.pathParam("userId")))));
            app.get(u + "username/{username}", this::userByName);
            app.post(u + "AddFcmToken", this::addFcmToken);
            app.post(u + "SaveFolowedAlertTypes", this::saveFollowedTypes);
            app.get(u + "freeusage/{userId}", this::freeUsage);
            app.post(u + "updateusertopremiumuser/{userId}", this::setPremium);

            String t = "/api/tradingpairs/" + v + "/";
            app.get(t + "subscribed/{userId}", this::subscribed);
            app.post(t + "subscribetoallpairs/{userId}", ctx -> subscribe(ctx, null, true));
            app.post(t + "unsubscribefromallpairs/{userId}", ctx -> subscribe(ctx, null, false));
            app.post(t + "{pairSymbol}/subscribetopair/{userId}", ctx -> subscribe(ctx, ctx.pathParam("pairSymbol"), true));
            app.post(t + "{pairSymbol}/unsubscribefrompair/{userId}", ctx -> subscribe(ctx, ctx.pathParam("pairSymbol"), false));
        }
        app.get("/api/alerts/v1/alert/{alertId}", this::alertById);
        app.get("/api/alerts/v1/chart/{alertId}", this::chart);
        app.get("/api/alerts/v1/{userId}", ctx -> alertList(ctx, true));
        app.get("/api/alerts/v2/{userId}", ctx -> alertList(ctx, bool(ctx.queryParam("onlyFollowedSymbols"), false)));
        app.get("/api/news/v1/{userId}", this::newsList);
        app.post("/api/news/v1/{userId}/subscribe", ctx -> newsSubscribe(ctx, true));
        app.post("/api/news/v1/{userId}/unsubscribe", ctx -> newsSubscribe(ctx, false));
        app.post("/api/contactusmessages/v1/Save", this::saveMessage);
        // What the app's Remote Config stand-in fetches (its setting remoteconfig.url points here): this server's addresses.
        app.get("/remoteconfig", ctx -> ctx.contentType("application/json").result(gson.toJson(map("base_url", baseUrl(), "websocket_url", socketUrl()))));

        app.ws("/ws", ws -> {
            ws.onConnect(ctx -> {
                String uid = ctx.queryParam("userId");
                uid = uid == null || uid.isBlank() ? null : uid;
                send(List.of(new Out(ctx, message("Connected", map("connectionId", ctx.sessionId(), "userId", uid)))));
                sockets.put(ctx.sessionId(), new Sock(ctx, uid)); // after Connected, so it is the first message
            });
            ws.onMessage(ctx -> {
                JsonObject req;
                try { req = JsonParser.parseString(ctx.message()).getAsJsonObject(); } catch (RuntimeException e) { return; }
                JsonElement name = req.get("eventName");
                if (name != null && "GetSymbolsWithPrice".equals(name.getAsString())) {
                    List<Object> list = new ArrayList<>();
                    synchronized (this) { for (Pair p : pairs) list.add(symbolItem(p)); }
                    send(List.of(new Out(ctx, message("AllSymbolsWithPrice", list))));
                }
            });
            ws.onClose(ctx -> sockets.remove(ctx.sessionId()));
            ws.onError(ctx -> sockets.remove(ctx.sessionId()));
        });
    }

    private synchronized void createUser(Context ctx) {
        String name = need(ctx.formParam("username"), "username");
        User u = users.values().stream().filter(x -> x.username.equals(name)).findFirst().orElse(null);
        if (u == null) {
            u = new User();
            u.id = UUID.randomUUID().toString();
            u.username = name;
            u.ref = ctx.formParam("ref");
            users.put(u.id, u);
            User inviter = u.ref == null ? null : users.get(u.ref);
            if (inviter != null) {
                Instant from = inviter.earnedUntil != null && inviter.earnedUntil.isAfter(Instant.now())
                        ? inviter.earnedUntil : Instant.now();
                inviter.earnedUntil = from.plus(Duration.ofDays(REFERRAL_DAYS));
                inviter.earnedDays += REFERRAL_DAYS;
            }
        }
        ok(ctx, userJson(ctx, u));
    }

    private synchronized void userByName(Context ctx) {
        String name = ctx.pathParam("username");
        for (User u : users.values()) if (u.username.equals(name)) { ok(ctx, userJson(ctx, u)); return; }
        throw new Fail(404, "no user with username " + name);
    }

    private synchronized void addFcmToken(Context ctx) {
        User u = user(need(ctx.formParam("userID"), "userID"));
        u.fcmToken = need(ctx.formParam("token"), "token");
        ok(ctx, userJson(ctx, u));
    }

    private synchronized void saveFollowedTypes(Context ctx) {
        User u = user(need(ctx.formParam("userID"), "userID"));
        List<String> raw = new ArrayList<>(ctx.formParams("followedAlertTypeIds"));
        raw.addAll(ctx.formParams("followedAlertTypeIds[]"));
        Set<Integer> ids = new TreeSet<>();
        for (String s : raw) {
            int id = Integer.parseInt(s.trim());
            if (id < 1 || id >= TYPES.length) throw new Fail(400, "unknown alert type id " + id);
            ids.add(id);
        }
        u.types.clear();
        u.types.addAll(ids);
        String token = ctx.formParam("fcmToken");
        if (token != null && !token.isBlank()) u.fcmToken = token;
        ok(ctx, userJson(ctx, u));
    }

    private synchronized void freeUsage(Context ctx) {
        User u = user(ctx.pathParam("userId"));
        long left = u.earnedUntil == null ? 0 : Math.max(0, Duration.between(Instant.now(), u.earnedUntil).getSeconds());
        String remaining = String.format("%d.%02d:%02d:%02d", left / 86400, left / 3600 % 24, left / 60 % 60, left % 60);
        ok(ctx, map("earnedDays", u.earnedDays, "expireDate", u.earnedUntil == null ? null : DATE.format(u.earnedUntil),
                "remainingTime", remaining));
    }

    private synchronized void setPremium(Context ctx) {
        User u = user(ctx.pathParam("userId"));
        String formId = ctx.formParam("userID");
        if (formId != null && !formId.equals(u.id)) throw new Fail(400, "userID does not match the path");
        u.premium = bool(need(ctx.formParam("settoPremiumUser"), "settoPremiumUser"), false);
        ok(ctx, userJson(ctx, u));
    }

    private synchronized void subscribed(Context ctx) {
        User u = user(ctx.pathParam("userId"));
        List<Object> out = new ArrayList<>();
        for (Pair p : pairs) {
            Alert last = null;
            for (Alert a : alerts) if (a.pair == p) last = a;
            out.add(map("tradingPairID", p.id, "pairSymbol", p.symbol, "pairName", p.name, "quoteSymbol", p.quote,
                    "hasSubscribed", u.pairs.contains(p.id),
                    "lastAlert", last == null ? null : map("alertType", TYPES[last.type], "alertDate", DATE.format(last.at))));
        }
        ok(ctx, out);
    }

    private synchronized void subscribe(Context ctx, String pairSymbol, boolean on) {
        User u = user(ctx.pathParam("userId"));
        List<Integer> ids = new ArrayList<>();
        if (pairSymbol == null) for (Pair p : pairs) ids.add(p.id);
        else ids.add(pair(pairSymbol).id);
        if (on) u.pairs.addAll(ids); else u.pairs.removeAll(ids);
        String token = ctx.formParam("fcmToken");
        if (token != null && !token.isBlank()) u.fcmToken = token;
        ok(ctx, userJson(ctx, u));
    }

    private synchronized void alertList(Context ctx, boolean onlyFollowedSymbols) {
        User u = user(ctx.pathParam("userId"));
        int size = intQ(ctx, "pageSize", 20), page = intQ(ctx, "pageNumber", 1);
        if (size < 1 || page < 1) throw new Fail(400, "pageSize and pageNumber start at 1");
        List<Alert> hits = new ArrayList<>();
        for (int i = alerts.size() - 1; i >= 0; i--) {
            Alert a = alerts.get(i);
            if (u.types.contains(a.type) && (!onlyFollowedSymbols || u.pairs.contains(a.pair.id))) hits.add(a);
        }
        Instant dayAgo = Instant.now().minus(Duration.ofHours(24));
        long last24 = hits.stream().filter(a -> a.at.isAfter(dayAgo)).count();
        List<Object> model = new ArrayList<>();
        for (Alert a : page(hits, size, page)) model.add(alertJson(ctx, a));
        Map<String, Object> env = envelope(model, null);
        env.put("alertsCountLast24Hours", last24);
        json(ctx, 200, env);
    }

    private synchronized void alertById(Context ctx) { ok(ctx, alertJson(ctx, alert(ctx.pathParam("alertId")))); }

    private void chart(Context ctx) throws IOException {
        double[] prices;
        synchronized (this) { prices = alert(ctx.pathParam("alertId")).chart; }
        ctx.contentType("image/png").result(drawChart(prices, prices[prices.length - 1] >= prices[0]));
    }

    private synchronized void newsList(Context ctx) {
        user(ctx.pathParam("userId"));
        int size = intQ(ctx, "pageSize", 20), page = intQ(ctx, "pageNumber", 1);
        if (size < 1 || page < 1) throw new Fail(400, "pageSize and pageNumber start at 1");
        List<Object> model = new ArrayList<>();
        for (News n : page(news, size, page)) {
            model.add(map("title", n.title, "body", n.body, "date", NEWS_DATE.format(n.at), "url", n.url,
                    "twitter", n.twitter, "result", n.result));
        }
        ok(ctx, model);
    }

    private synchronized void newsSubscribe(Context ctx, boolean on) {
        User u = user(ctx.pathParam("userId"));
        u.notifyNews = on;
        ok(ctx, userJson(ctx, u));
    }

    private synchronized void saveMessage(Context ctx) {
        User u = user(need(ctx.formParam("userID"), "userID"));
        String text = need(ctx.formParam("message"), "message");
        Map<String, Object> m = map("id", messages.size() + 1, "userID", u.id, "message", text, "date", DATE.format(Instant.now()));
        messages.add(m);
        ok(ctx, m);
    }

    // ---- JSON shapes ----
    private Map<String, Object> userJson(Context ctx, User u) {
        int type = u.premium ? 3 : u.earnedUntil != null && u.earnedUntil.isAfter(Instant.now()) ? 4 : 1;
        return map("userID", u.id, "username", u.username, "invitationLink", base(ctx) + "/invite?ref=" + u.id,
                "userType", type, "notifyNews", u.notifyNews, "followedAlertTypeIds", new ArrayList<>(u.types));
    }

    private Map<String, Object> alertJson(Context ctx, Alert a) {
        String sym = a.pair.base;
        String body = switch (a.type) {
            case 1 -> sym + " imminent movement, strength " + (int) a.strength + "%";
            case 2 -> sym + " is going up: " + a.price;
            case 3 -> sym + " is going down: " + a.price;
            case 4 -> sym + " breaks up: " + a.price;
            case 5 -> sym + " breaks down: " + a.price;
            case 6 -> sym + " volume is increasing";
            case 7 -> sym + " extreme down: " + a.price + " " + (int) a.strength + "%";
            default -> sym + " extreme up: " + a.price + " +" + (int) a.strength + "%";
        };
        return map("alertId", a.id, "title", a.pair.symbol.replace("-", ""), "body", body,
                "chartImageUrl", base(ctx) + "/api/alerts/v1/chart/" + a.id, "createdDate", DATE.format(a.at),
                "strength", a.strength, "alertType", TYPES[a.type], "price", a.price);
    }

    private static Map<String, Object> symbolItem(Pair p) {
        return map("tradingPairID", p.id, "pairSymbol", p.symbol, "lastDayClosePrice", p.lastClose, "price", p.price, "name", p.name);
    }

    // ---- helpers ----
    private static String base(Context ctx) { return ctx.scheme() + "://" + ctx.host(); }

    private User user(String id) {
        User u = users.get(id);
        if (u == null) throw new Fail(404, "no user " + id);
        return u;
    }

    private Pair pair(String symbol) {
        String key = symbol.replace("-", "").toUpperCase();
        for (Pair p : pairs) if (p.symbol.replace("-", "").equals(key)) return p;
        throw new Fail(404, "no pair " + symbol);
    }

    private Alert alert(String id) {
        int n = Integer.parseInt(id);
        if (n < 1 || n > alerts.size()) throw new Fail(404, "no alert " + id);
        return alerts.get(n - 1);
    }

    private static <T> List<T> page(List<T> all, int size, int page) {
        long from = (long) (page - 1) * size;
        if (from >= all.size()) return List.of();
        return all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    private static int intQ(Context ctx, String name, int def) {
        String v = ctx.queryParam(name);
        return v == null || v.isBlank() ? def : Integer.parseInt(v.trim());
    }

    private static boolean bool(String v, boolean def) {
        if (v == null || v.isBlank()) return def;
        if (v.equalsIgnoreCase("true") || v.equals("1")) return true;
        if (v.equalsIgnoreCase("false") || v.equals("0")) return false;
        throw new Fail(400, "not a boolean: " + v);
    }

    private static String need(String v, String name) {
        if (v == null || v.isBlank()) throw new Fail(400, name + " is required");
        return v;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> envelope(Object model, String error) {
        return map("message", error == null ? "OK" : null, "errorMessage", error, "model", model, "didError", error != null);
    }

    private void ok(Context ctx, Object model) { json(ctx, 200, envelope(model, null)); }

    private void reply(Context ctx, int status, Object model, String error) { json(ctx, status, envelope(model, error)); }

    private void json(Context ctx, int status, Object body) {
        ctx.status(status).contentType("application/json; charset=utf-8").result(gson.toJson(body));
    }

    static byte[] drawChart(double[] prices, boolean up) throws IOException {
        int w = 320, h = 160, pad = 10;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x12, 0x16, 0x1c));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x2a, 0x31, 0x3a));
        for (int i = 1; i < 4; i++) g.drawLine(0, h * i / 4, w, h * i / 4);
        double min = Arrays.stream(prices).min().orElse(0), max = Arrays.stream(prices).max().orElse(1);
        if (max - min < 1e-12) { max += Math.abs(max) * 0.001 + 1e-9; min -= Math.abs(min) * 0.001 + 1e-9; }
        int n = prices.length;
        int[] xs = new int[n], ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = n == 1 ? w / 2 : pad + (w - 2 * pad) * i / (n - 1);
            ys[i] = (int) Math.round(h - pad - (h - 2 * pad) * (prices[i] - min) / (max - min));
        }
        g.setColor(up ? new Color(0x98, 0xd0, 0x49) : new Color(0xff, 0x5d, 0x5d));
        g.setStroke(new BasicStroke(2f));
        g.drawPolyline(xs, ys, n);
        g.fillOval(xs[n - 1] - 4, ys[n - 1] - 4, 8, 8);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    private void loadSeed() {
        try (InputStream in = CoinServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not on the classpath next to coinserver.CoinServer");
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : seed.getAsJsonArray("pairs")) {
                JsonObject o = e.getAsJsonObject();
                Pair p = new Pair();
                p.id = o.get("tradingPairID").getAsInt();
                p.symbol = o.get("pairSymbol").getAsString();
                p.name = o.get("name").getAsString();
                p.base = p.symbol.substring(0, p.symbol.indexOf('-'));
                p.quote = p.symbol.substring(p.symbol.indexOf('-') + 1);
                p.price = p.lastClose = o.get("price").getAsDouble();
                p.day = LocalDate.now(ZoneOffset.UTC);
                p.prices.add(p.price);
                p.volumes.add(1.0);
                pairs.add(p);
            }
            Instant now = Instant.now();
            JsonArray items = seed.getAsJsonArray("news");
            for (JsonElement e : items) {
                JsonObject o = e.getAsJsonObject();
                News n = new News();
                n.title = o.get("title").getAsString();
                n.body = o.get("body").getAsString();
                n.url = o.get("url").getAsString();
                n.result = o.get("result").getAsString();
                n.twitter = o.get("twitter").getAsBoolean();
                n.at = now.minus(Duration.ofMinutes(o.get("minutesAgo").getAsLong()));
                news.add(n);
            }
            news.sort((a, b) -> b.at.compareTo(a.at));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
