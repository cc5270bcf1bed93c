/*
 * Hosts the battle script in a Javet V8 runtime and acts as its network and frame bridge. The
 * constructor loads the script, finds the global Battle object and calls start with the config.
 * Each call to frame() does the following in order. It feeds queued socket events to
 * Battle.incoming and awaits pending script jobs. It calls Battle.frame and parses the returned
 * JSON. It uses the frame's epoch numbers to close or open the single live WebSocket, and then
 * sends the frame's adventure text packets and binary outgoing packets on it. The script alone
 * decides when sockets open and close; Java only follows its epoch numbers.
 */
package com.valvavo.game;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.caoccao.javet.interop.V8Host;
import com.caoccao.javet.interop.V8Runtime;
import com.caoccao.javet.interop.options.V8RuntimeOptions;
import com.caoccao.javet.utils.JavetOSUtils;
import com.caoccao.javet.values.reference.V8ValueObject;

import java.util.concurrent.ArrayBlockingQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Runs the battle script in a V8 runtime, relays its socket traffic and
 * returns each frame as parsed JSON.
 */
final class Simulation implements AutoCloseable {
    static {
        // V8 flags take effect only before the first runtime seals them, so this sets the heap
        // limit (128 on Android, 256 elsewhere) and stack size once per class load when still
        // possible.
        if (!V8RuntimeOptions.V8_FLAGS.isSealed()) {
            V8RuntimeOptions.V8_FLAGS.setMaxOldSpaceSize(JavetOSUtils.IS_ANDROID ? 128 : 256)
                    .setCustomFlags("--stack-size=384");
        }
    }

    /**
     * Diagnostic text showing whether the flags were already sealed and their current values.
     */
    static String v8FlagsSummary() {
        return (V8RuntimeOptions.V8_FLAGS.isSealed() ? "sealed:" : "open:") + V8RuntimeOptions.V8_FLAGS.toString();
    }

    private final V8Runtime vm;
    private final V8ValueObject battle;
    private final JsonReader json = new JsonReader();
    private final OkHttpClient client;
    private final String wsUrl;
    /**
     * Null until the first connect; a fresh queue replaces it on every connection.
     */
    private ArrayBlockingQueue<Event> inbox;
    /**
     * The type is one of "open", "data" or "close", which is passed to the script's incoming
     * handler unchanged.
     */
    private record Event(String type, String payload) {}
    /**
     * The connection number the script last asked for; it starts at 0, so socketEpoch must be at
     * least 1 to open a socket.
     */
    private int epoch;
    /**
     * Starts empty, so updateAccess with an empty token does nothing.
     */
    private String currentToken = "";
    private WebSocket socket;
    private JsonValue cachedCatalog;
    /**
     * Shared by all instances; concurrent first loads may each read the script, and the last write
     * wins.
     */
    private static volatile String cachedScript;
    /**
     * Length in chars of the most recent frame JSON, exposed for diagnostics.
     */
    private int lastPayloadChars;

    int lastPayloadChars() { return lastPayloadChars; }

    /** The script is cached across matches, except on Android. */
    private static String loadScript() throws Exception {
        String source = cachedScript;
        if (source != null) return source;
        try (java.io.InputStream input = Simulation.class.getResourceAsStream("/battle.js")) {
            // Prefers the classpath resource and falls back to the libGDX internal file when the
            // resource is absent.
            source = input != null
                    ? com.badlogic.gdx.utils.StreamUtils.copyStreamToString(input, 65536, "UTF-8")
                    : com.badlogic.gdx.Gdx.files.internal("battle.js").readString("UTF-8");
        }
        if (!JavetOSUtils.IS_ANDROID) cachedScript = source;
        return source;
    }

    Simulation(String battleConfig, OkHttpClient httpClient, String liveUrl) throws Exception {
        client = httpClient;
        wsUrl = liveUrl;
        vm = V8Host.getV8Instance().createV8Runtime();
        try {
            // Executes the script, which must define a global Battle object for the next line.
            vm.getExecutor(loadScript()).executeVoid();
            battle = vm.getGlobalObject().get("Battle");
            battle.invokeVoid("start", battleConfig);
            // Runs pending promise jobs so that any asynchronous start work completes before the
            // first frame.
            vm.await();
        } catch (Throwable failure) {
            // The runtime would otherwise leak because battle is never assigned; the failure is
            // rethrown with its original type.
            try { vm.close(); } catch (Throwable ignored) {}
            if (failure instanceof Exception exception) throw exception;
            if (failure instanceof Error error) throw error;
            throw new RuntimeException(failure);
        }
    }

    private void connect(int nextEpoch) {
        // Cancelled rather than closed, so the old link drops at once without a handshake.
        if (socket != null) socket.cancel();
        epoch = nextEpoch;
        // The listener captures this queue, not the field, so events from a replaced socket land
        // in a discarded queue and never reach the script.
        ArrayBlockingQueue<Event> queue = new ArrayBlockingQueue<>(128);
        inbox = queue;
        socket = client.newWebSocket(new Request.Builder().url(wsUrl).build(), new WebSocketListener() {
            private boolean stopped;
            // Synchronized because OkHttp callbacks may run on different threads. After a "close"
            // event nothing more is queued, so the script sees at most one close per connection.
            private synchronized void emit(WebSocket activeSocket, String type, String payload) {
                if (stopped) return;
                if (!queue.offer(new Event(type, payload))) {
                    // On overflow drop the pending events and close the link.
                    queue.clear();
                    // Always succeeds because the queue was just emptied, so the script still
                    // learns the link ended.
                    queue.offer(new Event("close", ""));
                    stopped = true;
                    activeSocket.cancel();
                } else if (type.equals("close")) {
                    stopped = true;
                }
            }
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                emit(webSocket, "open", "");
            }
            @Override
            public void onMessage(WebSocket webSocket, String payload) {
                emit(webSocket, "data", payload);
            }
            @Override
            public void onMessage(WebSocket webSocket, ByteString payload) {
                // ISO-8859-1 maps each byte to one char from 0 to 255, so binary frames reach the
                // script without loss.
                emit(webSocket, "data", payload.string(java.nio.charset.StandardCharsets.ISO_8859_1));
            }
            @Override
            public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                emit(webSocket, "close", "");
            }
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                emit(webSocket, "close", "");
            }
        });
    }

    /** Cancels the live socket. */
    void suspendNetwork() {
        if (socket != null) socket.cancel();
    }

    /** Passes a changed access token to the script when a live link is configured. */
    void updateAccess(String token) throws Exception {
        // Nothing is sent when there is no live URL or the token has not changed since the last
        // accepted one.
        if (wsUrl == null || currentToken.equals(token)) return;
        battle.invokeVoid("updateAccess", token);
        currentToken = token;
    }

    /** Parsed once and cached. */
    JsonValue catalog() throws Exception {
        // Cached per instance; later changes inside the script are not seen.
        if (cachedCatalog == null) cachedCatalog = json.parse(battle.invokeString("catalog"));
        return cachedCatalog;
    }

    void action(String cmd, float x, float y, int slot) throws Exception {
        battle.invokeVoid("action", cmd, (double) x, (double) y, slot);
    }

    JsonValue controls(int width, int height, String scene, int left, int right, int bottom) throws Exception {
        return json.parse(battle.invokeString("controlLayout", width, height, scene, left, right, bottom));
    }

    void adventureResponse(int requestId, String payload) throws Exception {
        battle.invokeVoid("adventureResponse", requestId, payload);
    }

    /** Feeds queued socket events to the script, then advances it by one frame. */
    JsonValue frame(float delta) throws Exception {
        Event event;
        // Events are delivered before the frame so the script processes network input in the same
        // step.
        if (inbox != null) while ((event = inbox.poll()) != null) {
            battle.invokeVoid("incoming", event.type, event.payload);
        }
        vm.await();
        String payload = battle.invokeString("frame", (double) delta);
        lastPayloadChars = payload.length();
        JsonValue frame = json.parse(payload);
        // Missing fields read as 0, which never triggers a close or a reconnect.
        int nextEpoch = frame.getInt("socketEpoch", 0), closeEpoch = frame.getInt("closeSocketEpoch", 0);
        // A close request for an older epoch is ignored. With epoch 2, a closeSocketEpoch of 1
        // does nothing and 2 closes the current socket.
        if (wsUrl != null && closeEpoch >= epoch && closeEpoch > 0 && socket != null) {
            socket.close(1000, "client");
            socket = null;
        }
        // Runs after the close check, so a single frame can close epoch 2 and open epoch 3.
        if (wsUrl != null && nextEpoch > epoch) connect(nextEpoch);
        JsonValue adventure = frame.get("adventure");
        // Adventure packets are sent as text frames and are dropped when no socket is open.
        if (socket != null && adventure != null && adventure.has("packets")) for (JsonValue packet : adventure.get("packets")) socket.send(packet.asString());
        if (socket != null && frame.has("outgoing")) for (JsonValue packet : frame.get("outgoing")) {
            // Each outgoing packet is a JSON array of ints; the byte cast keeps the low 8 bits, so
            // 200 is sent as the byte 0xC8.
            byte[] bytes = new byte[packet.size];
            int index = 0;
            for (JsonValue value : packet) bytes[index++] = (byte) value.asInt();
            socket.send(ByteString.of(bytes));
        }
        return frame;
    }

    @Override
    public void close() {
        // Each step is guarded separately so that a failure releasing battle still lets the
        // runtime close.
        if (socket != null) socket.cancel();
        try {
            battle.close();
        } catch (Throwable ignored) {
        }
        try {
            vm.close();
        } catch (Throwable ignored) {
        }
    }
}
