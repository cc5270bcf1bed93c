package com.valvavo.game;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 组队 + 排队 + 准备确认 + 选将的大厅 WebSocket 会话，收到 match.start 即进入对局。
 */
final class PartySession extends WebSocketListener implements AutoCloseable {
    private final Account account;
    private final String initialModeId;
    private final String joinCode;
    private final WebSocket socket;
    /**
     * Bounded hand-off between threads: the socket listener offers raw frames here and update()
     * drains them on the caller's thread; 192 frames left unread at once count as a dead link.
     */
    private final ArrayBlockingQueue<String> messages = new ArrayBlockingQueue<>(192);
    private final JsonReader parser = new JsonReader();
    /**
     * Fixed when the session is built: update() tolerates a missing welcome for 15 seconds, then
     * throws the disconnect error.
     */
    private final long connectDeadline = System.currentTimeMillis() + 15_000L;
    /**
     * Pings start only after welcome and then repeat every 12 seconds, measured from the update()
     * that sent the last one.
     */
    private long nextPingAt = System.currentTimeMillis() + 12_000L;
    /**
     * Incremented before use in encode(), so the first outgoing message, the hello, carries rid 1
     * and every later message a higher one.
     */
    private int serial;
    private boolean welcomed;
    /**
     * Volatile because the listener callbacks set it on the socket thread while update() and
     * close() read it on the caller's thread.
     */
    private volatile boolean disconnected;

    JsonValue party;        // null 已退队                ← party
    JsonValue queue;        //                           ← queue（null=未排队）
    JsonValue ready;        //                           ← ready（null=不在准备中）
    JsonValue draft;        //                           ← draft（null=不在选将中）
    JsonValue match;        // match.start 后填充
    // 准备/选将阶段最近一次非空的座位信息快照
    JsonValue readySeatsSnapshot;
    String lastChat = "";     // "昵称：内容"        ← chat 队伍频道
    String lastDraftChat = ""; // 选将阶段专属 chat，与队伍 lastChat 各自独立不互覆盖
    String notice = "";     // 最近一条提示文案
    /**
     * Server time minus local time, taken from the latest serverTime seen; for example, serverTime
     * 10_000 with a local clock of 9_700 gives +300.
     */
    private long clockOffsetMs;

    /**
     * The socket opens right away with this object as its listener, so the hello goes out from
     * onOpen without any further call.
     */
    PartySession(Account account, String modeId, String joinCode) {
        this.account = account;
        this.initialModeId = modeId == null || modeId.isEmpty() ? "match_5v5" : modeId;
        this.joinCode = joinCode == null ? "" : joinCode;
        this.socket = account.http.newWebSocket(new Request.Builder().url(account.socketUrl("/ws/lobby")).build(), this);
    }

    /**
     * Fields are alternating key/value pairs. Null values are dropped, Integer is widened to long,
     * and unknown types are stringified. For example, encode("ping", "at", 5L) yields
     * {"t":"ping","rid":n,"at":5}.
     */
    private String encode(String type, Object... fields) {
        JsonValue data = new JsonValue(JsonValue.ValueType.object);
        data.addChild("t", new JsonValue(type));
        data.addChild("rid", new JsonValue(++serial));
        for (int i = 0; i < fields.length; i += 2) {
            String k = (String) fields[i];
            Object v = fields[i + 1];
            if (v instanceof Boolean) data.addChild(k, new JsonValue((boolean) v));
            else if (v instanceof Integer) data.addChild(k, new JsonValue(((Integer) v).longValue()));
            else if (v instanceof Long) data.addChild(k, new JsonValue((long) v));
            else if (v instanceof JsonValue) data.addChild(k, (JsonValue) v);
            else if (v instanceof String[]) {
                JsonValue arr = new JsonValue(JsonValue.ValueType.array);
                for (String item : (String[]) v) arr.addChild(new JsonValue(item));
                data.addChild(k, arr);
            } else if (v != null) data.addChild(k, new JsonValue(String.valueOf(v)));
        }
        return data.toJson(JsonWriter.OutputType.json);
    }

    void send(String type, Object... fields) {
        // A false return from the socket marks the session dead, so the next update() throws
        // instead of waiting for a reply that will not come.
        if (!socket.send(encode(type, fields))) disconnected = true;
    }

    void sendLoadoutSpells(String dSpell, String fSpell) {
        // The order in the spells array is D first, then F.
        JsonValue loadout = new JsonValue(JsonValue.ValueType.object);
        JsonValue spells = new JsonValue(JsonValue.ValueType.array);
        spells.addChild(new JsonValue(dSpell));
        spells.addChild(new JsonValue(fSpell));
        loadout.addChild("spells", spells);
        send("draft.loadout", "loadout", loadout);
    }

    long serverNow() { return System.currentTimeMillis() + clockOffsetMs; }
    /**
     * Seconds left until obj.deadline on the server clock, rounded up: 2_500 ms ahead gives
     * (2_500+999)/1000 = 3. A missing deadline or a passed one gives 0.
     */
    int remainingSec(JsonValue obj) {
        if (obj == null || obj.isNull()) return 0;
        long dl = obj.getLong("deadline", 0L);
        if (dl <= 0L) return 0;
        return (int) Math.max(0L, (dl - serverNow() + 999L) / 1000L);
    }
    private void syncClock(JsonValue obj) {
        if (obj == null || obj.isNull()) return;
        long st = obj.getLong("serverTime", 0L);
        if (st > 0L) clockOffsetMs = st - System.currentTimeMillis();
    }

    boolean isLeader() { return party != null && account.roleId.equals(party.getString("leaderRoleId", "")); }
    /**
     * Finds the member whose roleId matches this account; returns null before any party arrives,
     * after leaving, or when members are absent.
     */
    JsonValue me() {
        if (party == null) return null;
        JsonValue members = party.get("members");
        if (members == null) return null;
        for (JsonValue.JsonIterator m = members.iterator(); m.hasNext(); ) {
            JsonValue entry = m.next();
            if (account.roleId.equals(entry.getString("roleId", ""))) return entry;
        }
        return null;
    }
    /**
     * Falls back to the constructor's mode until a party snapshot arrives or when it lacks modeId.
     */
    String modeId() { return party != null ? party.getString("modeId", initialModeId) : initialModeId; }

    boolean isRankedMode() { return modeId().startsWith("ranked_"); }

    /** 若为天梯模式且房内有人未满15级，返回可拼进提示的昵称+等级串，否则返回空串 */
    String underLevelMembers() {
        if (!isRankedMode() || party == null) return "";
        StringBuilder sb = new StringBuilder();
        JsonValue members = party.get("members");
        if (members == null) return "";
        for (JsonValue.JsonIterator m = members.iterator(); m.hasNext(); ) {
            JsonValue entry = m.next();
            // A member without a level counts as level 1 and so is always listed.
            int lv = entry.getInt("level", 1);
            if (lv < 15) {
                if (sb.length() > 0) sb.append("、");
                sb.append(entry.getString("name", "道友")).append("(").append(lv).append("级)");
            }
        }
        return sb.toString();
    }

    @Override
    public void onOpen(WebSocket ws, Response response) {
        // The token and region go out in the first frame; welcomed stays false until the server
        // answers with a matching roleId.
        ws.send(encode("hello", "token", account.token, "regionId", account.region));
    }

    @Override
    public void onMessage(WebSocket ws, String value) {
        // offer() never blocks the socket thread; when the queue is full the connection is
        // dropped.
        if (!messages.offer(value)) { disconnected = true; ws.cancel(); }
    }

    @Override
    public void onFailure(WebSocket ws, Throwable e, Response response) { disconnected = true; }

    /**
     * Answers the server's close with a normal close code so the handshake completes.
     */
    @Override
    public void onClosing(WebSocket ws, int code, String reason) { disconnected = true; ws.close(1000, null); }

    /**
     * Meant to be called repeatedly. Each call may ping, then applies every queued event in
     * arrival order, and returns or throws depending on link state.
     */
    void update() throws IOException {
        long now = System.currentTimeMillis();
        if (welcomed && now >= nextPingAt) {
            nextPingAt = now + 12_000L;
            send("ping", "at", now);
        }
        String raw;
        while ((raw = messages.poll()) != null) {
            JsonValue ev = parser.parse(raw);
            switch (ev.getString("t", "")) {
                case "welcome":
                    // A welcome for another role means the socket is bound to the wrong character,
                    // which is fatal.
                    if (!account.roleId.equals(ev.getString("roleId", ""))) {
                        throw new IOException("大区角色不一致，请重新登录");
                    }
                    welcomed = true;
                    // A non-empty code joins an existing party; otherwise a new party is created
                    // with the initial mode.
                    if (!joinCode.isEmpty()) send("party.join", "code", joinCode);
                    else send("party.create", "modeId", initialModeId);
                    break;
                case "party":
                    party = ev.get("party");
                    if (party != null && party.isNull()) party = null;
                    // Losing the party is fatal only outside draft and match, where the server may
                    // dissolve the party on its own.
                    if (party == null && draft == null && match == null) {
                        throw new IOException("已退出队伍");
                    }
                    break;
                case "queue":
                    queue = ev.get("queue");
                    if (queue != null && queue.isNull()) queue = null;
                    syncClock(queue);
                    break;
                case "ready":
                    ready = ev.get("ready");
                    if (ready != null && ready.isNull()) ready = null;
                    if (ready != null) { // 进入准备阶段即不再处于排队
                        queue = null;
                        syncClock(ready);
                        JsonValue rs = ready.get("seats");
                        // An empty seats list keeps the earlier snapshot, so the UI still has seat
                        // data between updates.
                        if (rs != null && rs.size > 0) readySeatsSnapshot = rs;
                    }
                    break;
                case "draft":
                    draft = ev.get("draft");
                    if (draft != null && draft.isNull()) draft = null;
                    if (draft != null) { // 进入选将阶段清空排队与准备状态
                        queue = null;
                        ready = null;
                        syncClock(draft);
                        JsonValue meta = ev.get("seatsMeta");
                        // Draft seat metadata replaces the ready snapshot when present, with the
                        // same keep-if-empty rule.
                        if (meta != null && meta.size > 0) readySeatsSnapshot = meta;
                    }
                    break;
                case "draft.end":
                    draft = null;
                    // Every draft end clears the draft, but only an aborted one leaves a notice
                    // for the player.
                    if ("aborted".equals(ev.getString("reason", ""))) notice = "本次选将已中止，请重新匹配";
                    break;
                case "chat":
                    JsonValue line = ev.get("line");
                    if (line != null) {
                        String ch = line.getString("channel", "");
                        // Stored as "name：text"; lines from channels other than party and draft
                        // are ignored.
                        String msg = line.getString("fromName", "") + "：" + line.getString("text", "");
                        if ("party".equals(ch)) lastChat = msg;
                        else if ("draft".equals(ch)) lastDraftChat = msg;
                    }
                    break;
                case "reply":
                    // A reply without ok counts as success. A failure sets the notice; before
                    // welcome it means the hello was rejected, so the session ends.
                    if (!ev.getBoolean("ok", true)) {
                        notice = Account.Failure.message(ev.getInt("code", 0));
                        if (!welcomed) throw new IOException("组队鉴权失败，请重新登录");
                    }
                    break;
                case "match.start":
                    match = ev.get("match");
                    // Returns at once, leaving any later frames queued and skipping the link check
                    // below, so the caller can switch to the match.
                    return;
                case "kicked":
                    // A missing reason is treated as other_device_login, so it takes the
                    // Failure(11013) path; any other reason becomes a plain IOException.
                    String reason = ev.getString("reason", "other_device_login");
                    if ("other_device_login".equals(reason) || "logout_all".equals(reason)
                            || "password_changed".equals(reason) || "reuse_detected".equals(reason)) {
                        throw new Account.Failure(11013);
                    }
                    throw new IOException("当前角色已在其他设备连接");
            }
        }
        // Stays alive while connected and either welcomed or still inside the connect window;
        // otherwise it throws.
        if (!disconnected && (welcomed || now <= connectDeadline)) return;
        throw new IOException("组队匹配连接已断开，请重试");
    }

    @Override
    public void close() {
        // Leave messages are sent only over a live, welcomed link. A pending ready check is
        // declined and the queue is cancelled before the party is left, and the party is kept once
        // a draft or match exists.
        if (welcomed && !disconnected) {
            if (ready != null) send("ready.decline");
            if (queue != null) send("queue.cancel");
            if (draft == null && match == null) send("party.leave");
        }
        // Always runs, so the socket is released even when nothing could be sent.
        socket.close(1000, "leave");
    }
}
