/*
 * Game-server stand-in: the route table. Each API file installs its handlers here by method and
 * path; "{}" in a path matches one segment, read back with Call.seg(n). A handler returns a map
 * (sent as {"ok":true,...map}) or a MockResponse (for instance a WebSocket upgrade for /ws/...), or
 * throws Fail(code) for {"ok":false,"code":code}.
 */
package com.valvavo.stub;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

public final class Routes {
    public interface Handler {
        Object handle(Call call) throws Fail;
    }

    /** A reply with an error code; the client maps the code to its message. */
    public static final class Fail extends Exception {
        public final int code;

        public Fail(int code) {
            super("code " + code, null, false, false);
            this.code = code;
        }
    }

    private record Route(String method, String[] parts, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();

    /** method is GET, POST, PUT or "*"; path is the full path, e.g. "/api/v1/mails/{}/claim". */
    public void add(String method, String path, Handler handler) {
        routes.add(new Route(method, path.substring(1).split("/"), handler));
    }

    /** Finds the handler for a request and the values of its "{}" segments, or null. */
    Handler find(String method, String path, List<String> segs) {
        String[] parts = path.substring(1).split("/");
        for (Route r : routes) {
            if (!r.method.equals("*") && !r.method.equals(method) || r.parts.length != parts.length) continue;
            segs.clear();
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                if (r.parts[i].equals("{}")) segs.add(parts[i]);
                else match = r.parts[i].equals(parts[i]);
            }
            if (match) return r.handler;
        }
        return null;
    }

    /** One request: its path pieces, query, JSON body and the caller's session. */
    public static final class Call {
        public final State state;
        public final RecordedRequest request;
        public final String method;
        public final JsonValue body;
        private final List<String> segs;
        private final Map<String, String> query = new HashMap<>();

        Call(State state, RecordedRequest request, List<String> segs) {
            this.state = state;
            this.request = request;
            this.method = request.getMethod();
            this.segs = segs;
            String raw = request.getRequestUrl() == null ? null : request.getRequestUrl().encodedQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            JsonValue parsed = null;
            String text = request.getBody().readUtf8();
            try {
                if (!text.isBlank()) parsed = new JsonReader().parse(text);
            } catch (RuntimeException ignored) {
            }
            body = parsed != null && parsed.isObject() ? parsed : new JsonValue(JsonValue.ValueType.object);
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        public String seg(int n) {
            return segs.get(n);
        }

        public String query(String name) {
            return query.getOrDefault(name, "");
        }

        public int queryInt(String name, int fallback) {
            try {
                return Integer.parseInt(query(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public String str(String field) {
            JsonValue v = body.get(field);
            return v == null || v.isNull() || v.isObject() || v.isArray() ? "" : v.asString();
        }

        public String bearer() {
            String h = request.getHeader("Authorization");
            return h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
        }

        /** The signed-in session of the Bearer token (11001 none, 11003 stale, 11013 ended elsewhere). */
        public State.Session session() throws Fail {
            return state.session(bearer());
        }

        public State.Player player() throws Fail {
            return session().player;
        }

        /** The caller's role in the query's regionId, or in its current region when none is given. */
        public State.Role role() throws Fail {
            State.Player p = player();
            String region = query("regionId");
            State.Role r = p.roles.get(region.isEmpty() ? p.region : region);
            if (r == null) throw new Fail(11018);
            r.lastSeen = state.now();
            return r;
        }
    }
}
