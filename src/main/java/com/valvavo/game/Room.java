/*
 * Runs one lobby WebSocket that creates or joins a custom room and then waits for the match to
 * start. The OkHttp listener callbacks only queue raw text or set the disconnected flag. The owner
 * calls update() repeatedly on its own thread, which parses and handles the queued packets in
 * order. After the server's welcome, update() sends a create request when code is empty and a join
 * request otherwise. Custom packets then replace room, and match.start fills match. Every ending
 * condition surfaces as an exception from update(), so the caller only needs to check match after
 * each call and close() when done.
 */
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

/** Lobby socket for creating or joining a custom five-player room. */
final class Room extends WebSocketListener implements AutoCloseable {
    private final Account account;
    private final String code;
    private final WebSocket socket;
    /**
     * Bounded to 128 packets; onMessage treats a full queue as a lost connection rather than
     * blocking the network thread.
     */
    private final ArrayBlockingQueue<String> messages = new ArrayBlockingQueue<>(128);
    private final JsonReader parser = new JsonReader();
    /**
     * Fixed at construction and checked only while room is still null, so the room must arrive
     * within 15 seconds of creating the socket.
     */
    private final long deadline = System.currentTimeMillis() + 15_000L;
    private long nextPingAt = System.currentTimeMillis() + 12_000L;
    /**
     * Pre-incremented in encode, so the hello sent from onOpen normally carries rid 1 and later
     * requests count up.
     */
    private int serial;
    private boolean welcomed;
    /**
     * Written from OkHttp callback threads and read by update(), hence volatile.
     */
    private volatile boolean disconnected;

    JsonValue room;
    JsonValue match;
    String message = "";

    Room(Account account, String code) {
        this.account = account;
        this.code = code;
        socket = account.http.newWebSocket(new Request.Builder().url(account.socketUrl("/ws/lobby")).build(), this);
    }

    /**
     * Builds a request as JSON from alternating key, value arguments; Booleans become JSON
     * booleans, Integers become longs, and anything else is cast to String. For example,
     * encode("custom.join", "code", "AB") yields {"t":"custom.join","rid":n,"code":"AB"}.
     */
    private String encode(String type, Object... pairs) {
        JsonValue value = new JsonValue(JsonValue.ValueType.object);
        value.addChild("t", new JsonValue(type));
        value.addChild("rid", new JsonValue(++serial));
        for (int i = 0; i < pairs.length; i += 2) {
            Object item = pairs[i + 1];
            JsonValue child = item instanceof Boolean ? new JsonValue((boolean) item)
                    : item instanceof Integer ? new JsonValue(((Integer) item).longValue())
                    : new JsonValue((String) item);
            value.addChild((String) pairs[i], child);
        }
        return value.toJson(JsonWriter.OutputType.json);
    }

    void send(String type, Object... pairs) {
        // WebSocket.send returns false once the socket is closing or its outgoing buffer is full;
        // the flag makes the next update() throw.
        if (!socket.send(encode("custom." + type, pairs))) disconnected = true;
    }

    @Override
    public void onOpen(WebSocket websocket, Response response) {
        // The handshake type is not prefixed with "custom.", unlike every request that goes
        // through send().
        websocket.send(encode("hello", "token", account.token, "regionId", account.region));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // offer never blocks, so an overflow cancels the socket and is reported by update() as a
        // disconnect.
        if (!messages.offer(text)) {
            disconnected = true;
            webSocket.cancel();
        }
    }

    @Override
    public void onFailure(WebSocket ignored, Throwable error, Response response) {
        disconnected = true;
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        disconnected = true;
        // Answers the peer's close handshake with a normal close code.
        webSocket.close(1000, null);
    }

    boolean owner() {
        // The room must contain ownerRoleId, because getString without a default throws when the
        // key is absent.
        return room != null && room.getString("ownerRoleId").equals(account.roleId);
    }

    /**
     * Searches the blue array and then the red one for this account's role; both arrays are
     * expected to be present.
     */
    JsonValue me() {
        if (room == null) return null;
        for (String side : new String[]{"blue", "red"}) {
            for (JsonValue player : room.get(side)) {
                if (player.getString("roleId", "").equals(account.roleId)) return player;
            }
        }
        return null;
    }

    void update() throws IOException {
        long now = System.currentTimeMillis();
        // Pings start only after the welcome and then repeat every 12 seconds, timed from when
        // update() actually runs.
        if (welcomed && now >= nextPingAt) {
            nextPingAt = now + 12_000L;
            if (!socket.send(encode("ping", "at", String.valueOf(now)))) disconnected = true;
        }
        String text;
        while ((text = messages.poll()) != null) {
            JsonValue packet = parser.parse(text);
            switch (packet.getString("t")) {
                case "welcome" -> {
                    // A welcome for a different role ends the session before any room request is
                    // sent.
                    if (!account.roleId.equals(packet.getString("roleId")))
                        throw new IOException("角色不一致，请重新登录");
                    welcomed = true;
                    if (code.isEmpty()) send("create", "mapMode", "5v5", "ruleset", "match", "roster", "native");
                    else send("join", "code", code);
                }
                case "custom" -> {
                    room = packet.get("room");
                    if (room == null || room.isNull()) throw new IOException("已离开房间");
                    if (!"5v5".equals(room.getString("mapMode")) || !"native".equals(room.getString("roster", "")))
                        throw new IOException("请加入原生客户端创建的五人房间");
                    // The room arrived but this account holds no seat in either team.
                    if (me() == null) throw new IOException("房间已满，请更换房间");
                }
                case "reply" -> {
                    if (!packet.getBoolean("ok")) {
                        message = Account.Failure.message(packet.getInt("code"));
                        // A failed reply before any room exists is fatal; once in a room, the text
                        // is only kept in message for display.
                        if (room == null) throw new IOException(message);
                    }
                }
                case "match.start" -> {
                    match = packet.get("match");
                    if (match.getBoolean("spectate", false) ||
                            !match.getString("playerId").equals("r_" + account.roleId)) {
                        throw new IOException("未获得有效的对局位置");
                    }
                    // Returns immediately and leaves any later queued packets unread; the caller
                    // is expected to act on match.
                    return;
                }
                case "kicked" -> {
                    String reason = packet.getString("reason", "other_device_login");
                    if ("other_device_login".equals(reason) || "logout_all".equals(reason) ||
                            "password_changed".equals(reason) || "reuse_detected".equals(reason)) {
                        // These reasons map to one Account.Failure code; every other reason ends
                        // with a generic IOException.
                        throw new Account.Failure(11013);
                    }
                    throw new IOException("房间连接已结束，请重新登录");
                }
            }
        }
        // Checked after draining, so packets that arrived just before a disconnect are still
        // handled first.
        if (disconnected || (room == null && System.currentTimeMillis() > deadline))
            throw new IOException("房间连接中断，请重试");
    }

    @Override
    public void close() {
        socket.close(1000, "leave");
    }
}
