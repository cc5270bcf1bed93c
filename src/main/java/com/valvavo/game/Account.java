/*
 * Keeps a game client's login session against one server origin and wraps that server's JSON API.
 * Credentials persist through Host under keys prefixed by the origin. "refresh" holds
 * "accountId:refreshToken" and "guest" holds "accountId:guestToken". Sign-in paths (quick, login,
 * upgrade) pass the server reply to accept, which stores the tokens and sets id, token and
 * expiresAt. profile then loads the account fields and the resumed role, whose region most
 * endpoint queries append. Authenticated calls go through auth, sendJson or adventure, each of
 * which calls refresh once on code 11003 and retries; clear wipes the stored refresh value and all
 * in-memory state.
 */
package com.valvavo.game;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.SerializationException;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Session fields are plain mutable state; only token and the anti-addiction fields are volatile,
 * so only their latest writes are guaranteed visible across threads.
 */
final class Account {

    /**
     * Redirects are not followed, so a 3xx reply is handled as an unsuccessful response rather
     * than re-sent elsewhere; each call, including body transfer, is capped at 15 seconds.
     */
    final OkHttpClient http = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).followRedirects(false).build();
    /**
     * An empty origin means offline: request, sendJson and adventure then throw before any network
     * use. It also prefixes every storage key.
     */
    final String origin;
    private final Host host;

    /**
     * An empty id means no signed-in account; ownsGuestProof and refresh then have no identity to
     * compare against.
     */
    String id = "";
    String name = "";
    String role = "";
    String roleId = "";
    String region = "";
    /**
     * Read at request-build time, so a retry after refresh sends the new value.
     */
    volatile String token = "";
    boolean wechat, guest, hasRecovery;
    int level;
    /**
     * Epoch milliseconds at which the access token lapses; the value 0 set by clear makes
     * ensureFresh always refresh.
     */
    long expiresAt;

    Account(Host host, String origin) {
        this.host = host;
        if (!origin.isEmpty() && !origin.matches("http://127[.]0[.]0[.]1:[0-9]+")
                && !validOrigin(origin)) throw new IllegalArgumentException("需要 HTTPS 服务域名");
        this.origin = origin;
    }

    static boolean validOrigin(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed != null && parsed.isHttps() && parsed.username().isEmpty() && parsed.password().isEmpty()
                && parsed.toString().equals(url + "/") && parsed.encodedPath().equals("/")
                && parsed.query() == null && parsed.fragment() == null;
    }

    /** WebSocket URL derived from the HTTP origin by scheme substitution. */
    String socketUrl(String path) {
        return origin.replaceFirst("^http", "ws") + path;
    }

    private String key(String field) {
        return origin + "/" + field;
    }

    private String read(String field) {
        return host.read(key(field));
    }

    private void save(String field, String value) {
        host.save(key(field), value);
    }

    /**
     * Drops the local guest proof, and also the session when the stored refresh value belongs to
     * the same account, so no guest session is left without its proof.
     */
    void forgetGuest() {
        String proof = "";
        try {
            proof = read("guest");
        } catch (RuntimeException ignored) {
        }
        try {
            // With guest "42:ab…" and refresh "42:xyz" the prefix "42:" matches and the session is
            // cleared; a failure anywhere in this check clears it too.
            if (!proof.isEmpty() && read("refresh").startsWith(proof.split(":", 2)[0] + ":")) clear();
        } catch (RuntimeException ignored) {
            clear();
        }
        save("guest", "");
    }

    boolean hasGuest() {
        return !read("guest").isEmpty();
    }

    boolean hasSession() {
        return !read("refresh").isEmpty();
    }

    /** A guest whose stored guest proof belongs to this account. */
    boolean localGuest() {
        // Requires both the server's guest flag and a stored proof prefixed with this account's
        // id.
        return guest && ownsGuestProof();
    }

    private boolean ownsGuestProof() {
        // Without an id there is no account to match a proof against.
        if (id.isEmpty()) return false;
        try {
            return read("guest").startsWith(id + ":");
        } catch (RuntimeException unavailable) {
            // Storage errors count as not owning the proof.
            return false;
        }
    }

    /**
     * Server-reported error keeping its numeric code (0 when the body has none). Callers branch on
     * it: 11003 triggers a refresh retry, 11002/11003/11013 let quick fall back to the guest
     * proof, and feedback maps 10008.
     */
    static class Failure extends IOException {
        final int code;

        Failure(int code) {
            super(message(code));
            this.code = code;
        }

        static String message(int code) {
            return switch (code) {
                case 11001, 11002, 11003 -> "登录已失效，请重新登录";
                case 11004 -> "账号名已使用，原进度保留";
                case 11005 -> "账号限 4 至 20 位字母、数字或下划线";
                case 11006 -> "密码限 8 至 64 位，须包含字母和数字";
                case 11007 -> "凭据无效，请重新登录";
                case 11008 -> "账号受限";
                case 11013 -> "您的账号已在其他设备登录，当前连接已断开；如非本人操作请及时修改密码";
                case 11018, 11019 -> "大区暂不可用，请稍后再试";
                case 11020 -> "微信已关联其他进度";
                case 11021 -> "该玩家已绑定账号";
                case 11022 -> "换机码失效，请在原设备重新生成";
                case 11024 -> "找回密钥已失效";
                case 10002 -> "请检查输入的内容与长度";
                case 10004 -> "操作频繁，请稍后再试";
                case 10010 -> "该英雄尚未解锁，请换一位";
                case 14003 -> "未找到房间，请核对大区和房间号";
                case 14004 -> "位置已满，请换个位置";
                case 14005 -> "未达到当前赛季排位赛条件";
                case 14006 -> "你已被暂时禁止匹配，请稍后再试";
                case 14007 -> "信誉分不足，暂不可参与当前模式";
                case 14008 -> "请等待队长操作";
                case 14009 -> "该模式当前暂未开放";
                case 14010 -> "队伍成员段位差距过大，暂不可排位";
                case 14011 -> "可用英雄数量不足";
                case 14012 -> "账号等级未达到该模式要求";
                case 14013 -> "已有对局或操作进行中";
                case 14014 -> "队伍已解散或房号有误";
                case 14015 -> "当前不可执行此操作，请等待轮次";
                case 14016 -> "邀请已失效";
                case 14022, 16022 -> "请等待所有队友准备";
                case 16010 -> "尚未达到领取条件，请刷新进度";
                case 16011 -> "已在其他设备领取，请刷新余额";
                // Unknown codes fall here, and the number is embedded in the text so it still
                // reaches the user.
                default -> "操作未完成，请重试（" + code + "）";
            };
        }
    }

    /**
     * Sends one call with no retry, to origin + "/api/v1/" + path, where path may carry a query.
     * pairs alternate name and value and must have even length, or pairs[i + 1] overruns the
     * array; a null value drops that field, which issue uses to omit an empty password.
     */
    private JsonValue request(String path, boolean auth, boolean post, String... pairs) throws IOException {
        if (origin.isEmpty()) throw new IOException("当前版本仅开放本地演武");

        Request.Builder builder = new Request.Builder().url(origin + "/api/v1/" + path);
        if (auth) builder.header("Authorization", "Bearer " + token);

        // A GET when post is false; pairs are then ignored.
        if (post) {
            JsonValue body = new JsonValue(JsonValue.ValueType.object);
            // Sign-in bodies and account upgrade also carry the device class from host.device().
            if (path.startsWith("auth/") || path.equals("account/upgrade")) body.addChild("deviceClass", new JsonValue(host.device()));
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] == null) continue;
                // Some fields are numeric (revision, rating, target) or boolean; the rest are strings.
                boolean number = (path.startsWith("feedback/") && (pairs[i].equals("revision") || pairs[i].equals("rating")))
                        || (path.equals("ads/milestone") && pairs[i].equals("target"));
                boolean bool = pairs[i].equals("linkWechat") || pairs[i].equals("enter");
                // For example, welfare's target "3" is sent as the number 3 and "true" for enter
                // as a boolean. A non-numeric numeric field throws NumberFormatException, which is
                // not an IOException.
                body.addChild(pairs[i], number ? new JsonValue(Long.parseLong(pairs[i + 1])) : bool ? new JsonValue(Boolean.parseBoolean(pairs[i + 1])) : new JsonValue(pairs[i + 1]));
            }
            builder.post(RequestBody.create(MediaType.parse("application/json"), body.toJson(JsonWriter.OutputType.json)));
        }

        // try-with-resources closes the response; the body is read fully as a string before
        // parsing.
        try (Response res = http.newCall(builder.build()).execute()) {
            ResponseBody rb = res.body();
            JsonValue data = parseJson(rb == null ? "" : rb.string());
            // Both the HTTP status and the body's "ok" flag must succeed: a 200 with ok false and
            // a 4xx with a JSON code both become a Failure with the body's code.
            if (!res.isSuccessful() || !data.getBoolean("ok", false))
                throw new Failure(data.getInt("code", 0));
            return data;
        }
    }

    private static JsonValue parseJson(String raw) throws IOException {
        // Blank or unparsable bodies become IOException, so callers handle only one checked
        // exception type.
        if (raw == null || raw.trim().isEmpty()) throw new IOException("服务端返回空响应，请稍后重试");
        try {
            JsonValue parsed = new JsonReader().parse(raw);
            if (parsed == null) throw new IOException("服务端返回异常，请稍后重试");
            return parsed;
        } catch (SerializationException e) {
            throw new IOException("服务端返回格式异常，请稍后重试", e);
        }
    }

    /**
     * Validates a sign-in reply and installs it. An empty expected accepts any account (fresh
     * sign-in); otherwise the returned account must equal expected, so stored credentials never
     * switch the session to another player.
     */
    private void accept(JsonValue data, String expected) throws IOException {
        String player = data.getString("accountId");
        if (player.isEmpty() || data.getString("accessToken", "").isEmpty() || data.getString("refreshToken", "").isEmpty())
            throw new IOException("登录信息不完整，请重新登录");
        if (!expected.isEmpty() && !player.equals(expected))
            throw new IOException("玩家身份不匹配");

        String guestProof = data.getString("guestToken", "");
        // The guest proof is replaced only when the server sends one; otherwise the stored proof
        // stays.
        if (!guestProof.isEmpty()) save("guest", player + ":" + guestProof);
        save("refresh", player + ":" + data.getString("refreshToken"));
        id = player;
        token = data.getString("accessToken");
        // accessExpiresIn is in seconds with a default of 900, so a reply of 900 sets expiresAt to
        // now + 900000 ms and ensureFresh refreshes once fewer than 60 s remain.
        expiresAt = System.currentTimeMillis() + data.getLong("accessExpiresIn", 900) * 1000L;
    }

    private void refresh() throws IOException {
        // Limit 2 keeps any colon inside the token: "42:a:b" gives ["42", "a:b"]. A value of a
        // different signed-in account is refused, and the reply must again be for r[0].
        String[] r = read("refresh").split(":", 2);
        if (r.length != 2 || (!id.isEmpty() && !r[0].equals(id))) throw new IOException("请重新登录");
        accept(request("auth/refresh", false, true, "refreshToken", r[1]), r[0]);
    }

    /**
     * Retries exactly once and only on code 11003, after a refresh; other failures, a failing
     * refresh and a second failure all propagate.
     */
    private JsonValue auth(String path, boolean post, String... pairs) throws IOException {
        try {
            return request(path, true, post, pairs);
        } catch (Failure e) {
            if (e.code != 11003) throw e;
            refresh();
            return request(path, true, post, pairs);
        }
    }

    /** Generic authenticated GET into a server path, e.g. {@code get("modes")}. */
    JsonValue get(String path) throws IOException {
        return auth(path, false);
    }

    /** Generic authenticated JSON POST/PUT with a pre-serialised body. */
    JsonValue sendJson(String method, String path, String jsonBody) throws IOException {
        if (origin.isEmpty()) throw new IOException("当前版本仅开放本地演武");
        // Unlike auth, the 11003 check looks at the body code before the HTTP status or ok flag.
        // On a retry the same jsonBody is resent unchanged, so a body-borne requestId stays the
        // same. Any method other than "PUT" is sent as POST, and a null body becomes "{}".
        for (int attempt = 0; attempt < 2; attempt++) {
            Request.Builder b = new Request.Builder()
                    .url(origin + "/api/v1/" + (path.startsWith("/") ? path.substring(1) : path))
                    .header("Authorization", "Bearer " + token);
            RequestBody body = RequestBody
                .create(MediaType.parse("application/json"), jsonBody == null ? "{}" : jsonBody);
            if ("PUT".equals(method)) b.put(body); else b.post(body);
            try (Response res = http.newCall(b.build()).execute()) {
                ResponseBody rb = res.body();
                JsonValue data = parseJson(rb == null ? "" : rb.string());
                if (attempt == 0 && data.getInt("code", 0) == 11003) { refresh(); continue; }
                if (!res.isSuccessful() || !data.getBoolean("ok", false))
                    throw new Failure(data.getInt("code", 0));
                return data;
            }
        }
        throw new IOException("登录已失效，请重新登录");
    }

    /**
     * Authenticated adventure endpoint access. The caller may provide only a same-origin path
     * beneath {@code stage/} or {@code world/}; authentication and refresh remain owned here.
     */
    String adventure(String path, String body) throws IOException {
        // Accepts paths such as "stage/a1" or "/world/x/y?k=v"; characters like '.' or '#' in the
        // path part fail the pattern. The token is refreshed up front if near expiry.
        if (origin.isEmpty() || !path.matches("/?(stage|world)/[A-Za-z0-9_/-]+(\\?[^#]*)?")) throw new IOException("场景服务路径无效");
        ensureFresh();
        String endpoint = origin + "/api/v1/" + (path.startsWith("/") ? path.substring(1) : path);
        for (int attempt = 0; attempt < 2; attempt++) {
            Request.Builder b = new Request.Builder().url(endpoint).header("Authorization", "Bearer " + token);
            if (body != null) b.post(RequestBody.create(MediaType.parse("application/json"), body));
            try (Response response = http.newCall(b.build()).execute()) {
                ResponseBody rb = response.body();
                String result = rb == null ? "" : rb.string();
                // Returns the raw body without checking ok; the first reply must parse as JSON for
                // the 11003 check, while a second reply is returned as-is, even if empty.
                if (attempt > 0 || parseJson(result).getInt("code", 0) != 11003) return result;
            }
            refresh();
        }
        throw new IOException("登录已失效");
    }

    void ensureFresh() throws IOException {
        // Also true when the token is already past expiry or expiresAt is 0.
        if (expiresAt - System.currentTimeMillis() <= 60_000L) refresh();
    }

    /**
     * Tries the stored refresh session first unless onlyGuest is set. Then it signs in with the
     * stored guest proof, or creates a new guest when there is none, and always finishes with
     * profile.
     */
    void quick(boolean onlyGuest) throws IOException {
        if (!onlyGuest && !read("refresh").isEmpty()) {
            try {
                refresh();
                profile();
                return;
            } catch (Failure e) {
                // Codes 11002, 11003 and 11013 end the session but allow the guest fallback below;
                // any other Failure propagates.
                if (e.code != 11002 && e.code != 11003 && e.code != 11013) throw e;
                // Fall back to the guest proof only when it belongs to the same account.
                if (read("guest").isEmpty() || !read("guest").split(":")[0].equals(read("refresh").split(":")[0]))
                    throw new IOException("会话已失效，请重新登录");
            }
        }

        String old = read("guest");
        if (!old.isEmpty()) {
            String[] parts = old.split(":", 2);
            // A well-formed proof is "42:" followed by 64 lower-case hex characters; the server
            // reply must be for account 42.
            if (parts.length != 2 || parts[0].isEmpty() || !parts[1].matches("[a-f0-9]{64}"))
                throw new IOException("本机游客凭据损坏，请使用账号或换机码");
            accept(request("auth/guest", false, true, "guestToken", parts[1]), parts[0]);
        } else {
            if (onlyGuest) throw new IOException("没有本机游客存档");
            // A brand-new guest has no expected id.
            accept(request("auth/guest", false, true), "");
        }
        profile();
    }

    /**
     * method selects the endpoint under "auth/" and fields are name/value pairs; profile runs
     * afterwards so role and region are ready.
     */
    void login(String method, String... fields) throws IOException {
        accept(request("auth/" + method, false, true, fields), "");
        profile();
    }

    /**
     * Requires accept to have set id first; a mismatch with the returned account aborts.
     */
    void profile() throws IOException {
        JsonValue me = auth("account/me", false).get("account");
        if (!id.equals(me.getString("accountId"))) throw new IOException("玩家身份不匹配");
        name = me.getString("username", "");
        guest = me.getBoolean("isGuest");
        wechat = me.getBoolean("wechatLinked");
        level = me.getInt("level");
        hasRecovery = me.getBoolean("hasRecoveryKey");
        // Once the server reports a non-guest account, its stored guest proof is dropped.
        if (!guest && ownsGuestProof()) save("guest", "");
        // Resuming is a POST with an empty body; its role sets the region used by later
        // region-scoped calls.
        useRole(auth("roles/resume", true).get("role"));
    }

    private void useRole(JsonValue row) {
        role = row.getString("name");
        roleId = row.getString("roleId");
        region = row.getString("regionId");
    }

    JsonValue roles() throws IOException {
        return auth("roles", false).get("roles");
    }

    /** Anti-addiction state returned by the last presence keep-alive. */
    volatile String antiAddictionNotice = "";
    volatile boolean antiAddictionBlocked;

    /** Presence heartbeat: also carries the anti-addiction verdict for the current player. */
    void heartbeat() throws IOException {
        // Skipped until both a role and a token exist.
        if (region.isEmpty() || token.isEmpty()) return;
        JsonValue res = auth("presence/heartbeat", true, "regionId", region);
        String st = res.getString("antiAddictionState", "");
        JsonValue aa = res.get("antiAddiction");
        // Blocked when the state string is "blocked" or the antiAddiction object has canPlay
        // false; a missing canPlay counts as playable.
        boolean blocked = "blocked".equals(st) || (aa != null && !aa.isNull() && !aa.getBoolean("canPlay", true));
        antiAddictionBlocked = blocked;
        if (blocked) {
            antiAddictionNotice = aa != null && !aa.isNull()
                    ? aa.getString("noticeZh", "当前处于未成年人防沉迷受限时段，无法继续对局")
                    : "当前处于未成年人防沉迷受限时段，无法继续对局";
        }
    }

    /** Mode list; also refreshes the player level when the server reports it. */
    JsonValue modes() throws IOException {
        JsonValue data = get("modes");
        if (data.has("playerLevel") && !data.get("playerLevel").isNull()) {
            // The current level is kept when the field is absent or null.
            level = data.getInt("playerLevel", level);
        }
        return data;
    }

    /** Ranked progress for the current region. */
    JsonValue rankMe() throws IOException { return get("rank/me?regionId=" + region); }
    JsonValue rankLeaderboard() throws IOException { return get("rank/leaderboard?regionId=" + region + "&limit=30"); }
    JsonValue rankMilestones() throws IOException { return get("rank/milestones?regionId=" + region); }

    JsonValue claimRankMilestone(String milestoneId) throws IOException {
        JsonValue b = new JsonValue(JsonValue.ValueType.object);
        b.addChild("milestoneId", new JsonValue(milestoneId));
        return sendJson("POST", "rank/milestones/claim?regionId=" + region,
                b.toJson(JsonWriter.OutputType.json));
    }

    JsonValue friends() throws IOException { return get("friends?regionId=" + region); }

    /** Recommended parties in the current region, optionally for one mode. */
    JsonValue recommendedParties(String modeId) throws IOException {
        String q = "regionId=" + region;
        // modeId is appended as given, without encoding.
        if (modeId != null && !modeId.isEmpty()) q += "&modeId=" + modeId;
        return get("parties/recommended?" + q);
    }

    JsonValue searchPlayers(String q) throws IOException {
        // Built through HttpUrl so '&', '+', '#' and non-ASCII in the query are encoded.
        HttpUrl url = new HttpUrl.Builder().scheme("https").host("x")
            .addQueryParameter("regionId", region).addQueryParameter("q", q == null ? "" : q).build();
        return get("social/search?" + url.encodedQuery());
    }

    JsonValue friendOp(String op, String targetRoleId) throws IOException {
        JsonValue b = new JsonValue(JsonValue.ValueType.object);
        b.addChild("roleId", new JsonValue(targetRoleId));
        return sendJson("POST", "friends/" + op + "?regionId=" + region, b.toJson(JsonWriter.OutputType.json));
    }

    JsonValue sectMe() throws IOException { return get("social/sects/me?regionId=" + region); }
    JsonValue sectsList() throws IOException { return get("social/sects?regionId=" + region); }
    JsonValue sectCheckin() throws IOException {
        return sendJson("POST", "social/sects/checkin?regionId=" + region, "{}");
    }
    JsonValue sectJoin(String sectId) throws IOException {
        JsonValue b = new JsonValue(JsonValue.ValueType.object);
        b.addChild("sectId", new JsonValue(sectId));
        return sendJson("POST", "social/sects/join?regionId=" + region, b.toJson(JsonWriter.OutputType.json));
    }
    JsonValue sectCreate(String nameZh) throws IOException {
        JsonValue b = new JsonValue(JsonValue.ValueType.object);
        b.addChild("nameZh", new JsonValue(nameZh));
        b.addChild("autoApprove", new JsonValue(true));
        return sendJson("POST", "social/sects/create?regionId=" + region, b.toJson(JsonWriter.OutputType.json));
    }
    JsonValue sectLeave() throws IOException {
        return sendJson("POST", "social/sects/leave?regionId=" + region, "{}");
    }

    JsonValue mails() throws IOException { return get("mails?regionId=" + region); }
    JsonValue mailOp(String mailId, String op) throws IOException {
        // mailId and op become path segments exactly as given.
        return sendJson("POST", "mails/" + mailId + "/" + op, "{}");
    }

    JsonValue chatHistory(String channel) throws IOException {
        return get("social/chat/history?regionId=" + region + "&channel=" + channel + "&limit=30");
    }
    JsonValue chatSend(String channel, String text) throws IOException {
        JsonValue o = new JsonValue(JsonValue.ValueType.object);
        o.addChild("channel", new JsonValue(channel));
        o.addChild("text", new JsonValue(text));
        o.addChild("kind", new JsonValue("text"));
        return sendJson("POST", "social/chat/send?regionId=" + region, o.toJson(JsonWriter.OutputType.json));
    }

    /** Saved rune pages. */
    JsonValue runePages() throws IOException { return get("rune-pages"); }
    JsonValue saveRunePages(JsonValue pages, int activeIndex) throws IOException {
        JsonValue b = new JsonValue(JsonValue.ValueType.object);
        b.addChild("pages", pages);
        b.addChild("activeIndex", new JsonValue(activeIndex));
        return sendJson("PUT", "rune-pages", b.toJson(JsonWriter.OutputType.json));
    }
    /** Inscription progress. */
    JsonValue inscriptionsState() throws IOException { return get("inscriptions/state"); }
    /** Upgrade one inscription by one step. */
    JsonValue upgradeInscription(String inscriptionId) throws IOException {
        JsonValue b = new JsonValue(JsonValue.ValueType.object);
        b.addChild("id", new JsonValue(inscriptionId));
        b.addChild("mode", new JsonValue("step"));
        return sendJson("POST", "inscriptions/upgrade", b.toJson(JsonWriter.OutputType.json));
    }

    JsonValue storeCatalog() throws IOException { return get("store/catalog"); }
    JsonValue storeBuy(String kind, String itemId, String currency) throws IOException {
        JsonValue b = new JsonValue(JsonValue.ValueType.object);
        b.addChild("kind", new JsonValue(kind));
        b.addChild("id", new JsonValue(itemId));
        b.addChild("currency", new JsonValue(currency));
        // Each call makes a fresh id: "nat_" followed by 32 hex characters with the dashes
        // removed.
        b.addChild("requestId", new JsonValue("nat_" + UUID.randomUUID().toString().replace("-", "")));
        return sendJson("POST", "store/buy", b.toJson(JsonWriter.OutputType.json));
    }

    JsonValue eventsActive() throws IOException { return get("events/active"); }
    JsonValue eventCheckin() throws IOException {
        return sendJson("POST", "events/checkin", "{}");
    }
    JsonValue claimEventMission(String missionId) throws IOException {
        JsonValue b = new JsonValue(JsonValue.ValueType.object);
        b.addChild("missionId", new JsonValue(missionId));
        return sendJson("POST", "events/claim", b.toJson(JsonWriter.OutputType.json));
    }

    /** Task board. */
    JsonValue tasks() throws IOException { return get("tasks"); }
    JsonValue claimTask(String taskId) throws IOException {
        JsonValue b = new JsonValue(JsonValue.ValueType.object);
        b.addChild("taskId", new JsonValue(taskId));
        return sendJson("POST", "tasks/claim", b.toJson(JsonWriter.OutputType.json));
    }

    /** Use one bag item. */
    JsonValue useItem(String itemId) throws IOException {
        JsonValue b = new JsonValue(JsonValue.ValueType.object);
        b.addChild("itemId", new JsonValue(itemId));
        // Always one item per call.
        b.addChild("count", new JsonValue(1L));
        return sendJson("POST", "inventory/use", b.toJson(JsonWriter.OutputType.json));
    }

    JsonValue spectateLive() throws IOException { return get("spectate/live?regionId=" + region); }
    JsonValue replays() throws IOException { return get("replays?limit=20"); }
    JsonValue tribunal() throws IOException { return get("tribunal/me?regionId=" + region); }
    JsonValue matchmakingStats() throws IOException { return get("matchmaking/stats?regionId=" + region); }

    /** Enter the given role's region and make it the current role. */
    void selectRole(JsonValue row) throws IOException {
        // "enter" is sent as the boolean true. The role is switched locally only after the server
        // call succeeds, so a failure leaves the current role in place.
        auth("presence/heartbeat", true, "regionId", row.getString("regionId"), "enter", "true");
        useRole(row);
    }

    /** Best-effort switch onto the role in the preferred region, if one exists. */
    void switchRegionIfPresent(String preferredRegionId) {
        // Does nothing when there is no preference or it is already the current region; any
        // IOException is swallowed, keeping the current role.
        if (preferredRegionId == null || preferredRegionId.isEmpty() || preferredRegionId.equals(region)) return;
        try {
            JsonValue list = roles();
            if (list == null) return;
            for (JsonValue r : list) if (preferredRegionId.equals(r.getString("regionId", ""))) {
                selectRole(r);
                return;
            }
        } catch (IOException ignored) {
        }
    }

    JsonValue assets() throws IOException {
        return auth("assets", false);
    }

    Welfare welfare(int target) throws IOException {
        // Target 0 reads the status with a GET; any other value POSTs that milestone with target
        // as a number.
        JsonValue data = target == 0 ? auth("ads/status", false) : auth("ads/milestone", true, "target", Integer.toString(target));
        return new Welfare(data);
    }

    JsonValue history() throws IOException {
        return auth("history?limit=5", false).get("items");
    }

    /** Announcements, fetched without authentication. */
    JsonValue announcements() throws IOException {
        // Sent without a token, so no refresh applies; region may be empty.
        return request("announcements?locale=zh-CN&regionId=" + region, false, false).get("announcements");
    }

    /**
     * Feedback RPC. A stale ticket revision is reported as actionable state, not an unexplained
     * failure.
     */
    JsonValue feedback(String suffix, String... fields) throws IOException {
        // POST when fields are given, GET otherwise; code 10008 gets its own message, and other
        // failures propagate unchanged.
        try { return auth("feedback" + suffix, fields.length > 0, fields); }
        catch (Failure e) {
            if (e.code == 10008) throw new IOException("工单已更新，请刷新我的工单后再试");
            throw e;
        }
    }

    void upgrade(String[] input) throws IOException {
        // input[0] is the username and input[1] the password; the reply must be for the current
        // id, after which the guest proof is dropped.
        accept(auth("account/upgrade", true, "username", input[0], "password", input[1]), id);
        if (ownsGuestProof()) save("guest", "");
        profile();
    }

    String issue(boolean link, String password) throws IOException {
        // An empty password becomes null and is left out of the body; linkWechat is sent as a
        // boolean.
        return auth("account/transfer", true, "linkWechat", String.valueOf(link), "password", password.isEmpty() ? null : password).getString("transferCode");
    }

    String recovery(String password) throws IOException {
        String key = auth("account/recovery", true, "password", password).getString("recoveryKey");
        // Set only after the server returned a key.
        hasRecovery = true;
        return key;
    }

    void reset(String[] input) throws IOException {
        // No token is sent and local session state is untouched.
        request("auth/recover", false, true, "username", input[0], "recoveryKey", input[1], "newPassword", input[2]);
    }

    void change(String[] input) throws IOException {
        auth("account/password", true, "oldPassword", input[0], "newPassword", input[1]);
        // Drops the local session after a successful change, so the user must sign in again; the
        // guest proof is kept.
        clear();
    }

    void logout() {
        try {
            // Server errors are ignored; the finally block clears the local session regardless.
            auth("auth/logout", true);
        } catch (IOException ignored) {
        } finally {
            clear();
        }
    }

    void logoutAll() throws IOException {
        try {
            // Unlike logout, failures propagate to the caller, but the local session is still
            // cleared.
            sendJson("POST", "account/logout-all", "{}");
        } finally {
            clear();
        }
    }

    JsonValue sessions() throws IOException {
        return get("account/sessions");
    }

    void clearLocalSession() {
        clear();
    }

    /**
     * Only the stored refresh value is erased; the guest proof survives, so quick can resume as
     * guest.
     */
    private void clear() {
        save("refresh", "");
        region = "";
        roleId = "";
        role = "";
        token = "";
        name = "";
        id = "";
        hasRecovery = false;
        wechat = false;
        guest = false;
        expiresAt = 0;
        level = 0;
    }

    /** The active match to recover, if any. */
    JsonValue active() throws IOException {
        ensureFresh();
        JsonValue active = auth("battle/active", false).get("match");
        // null when there is no match or the server sends JSON null.
        return active != null && !active.isNull() ? active : null;
    }

    /** 5v5 practice against bots. Existing active matches take precedence. */
    JsonValue practice(String hero) throws IOException {
        return practice(hero, "5v5", "bot", "normal");
    }

    /**
     * Practice with explicit map mode, ruleset and AI tier. Existing active matches take
     * precedence.
     */
    JsonValue practice(String hero, String mapMode, String ruleset, String aiTier) throws IOException {
        // A running match is returned instead of starting a practice.
        JsonValue active = active();
        if (active != null) return active;
        return auth("battle/practice", true, "heroId", hero, "mapMode", mapMode,
                "ruleset", ruleset, "aiTier", aiTier, "roster", "native");
    }

    /**
     * Order matters: pending calls are cancelled before idle connections are evicted and the
     * dispatcher's executor is shut down.
     */
    void dispose() {
        // Cancel pending calls and release the client's connections and threads.
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        http.dispatcher().executorService().shutdown();
    }
}
