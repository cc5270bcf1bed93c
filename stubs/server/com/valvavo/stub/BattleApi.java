/*
 * Game-server stand-in: online play. battle/active and battle/practice hand out matches
 * (State.createMatch). /ws/battle is the match link battle.js speaks (JSON messages; the client
 * sends them as UTF-8 binary frames, this side answers in text): a seat or a spectator identifies
 * with matchId and token, pings are answered, the state the first linked seat streams is kept and
 * passed on to spectators, and the match ends for all its seats on a surrender or a reported nexus,
 * with each seat's result recorded (history) and its hero kept as the server holds it.
 * stage/progress and world/progress keep the online adventures' progress per role; /ws/world shows
 * each traveller the others in the same world place of its server region.
 * Codes: 10002 bad input, 10003 no such match (or it has ended), 11018 no seat in that match.
 */
package com.valvavo.stub;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valvavo.stub.Routes.Call;
import com.valvavo.stub.Routes.Fail;
import com.valvavo.stub.State.Match;
import com.valvavo.stub.State.Role;
import com.valvavo.stub.State.Seat;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

final class BattleApi {
    static final List<String> TIERS = List.of("novice", "normal", "hard", "nightmare", "doom");

    private BattleApi() {}

    static void install(Routes r) {
        String v = "/api/v1/";
        r.add("GET", v + "battle/active", c -> {
            Role role = c.role();
            Match m = c.state.running(role);
            return Json.obj("match", m == null ? null : c.state.matchInfo(m, role));
        });
        r.add("POST", v + "battle/practice", BattleApi::practice);
        for (String mode : new String[]{"stage", "world"}) {
            r.add("GET", v + mode + "/progress", c -> Json.obj("progress", progress(c.state, c.role(), mode)));
            r.add("POST", v + mode + "/progress", c -> saveProgress(c, mode));
        }
        r.add("GET", "/ws/battle", c -> new MockResponse().withWebSocketUpgrade(new BattleLink(c.state)));
        r.add("GET", "/ws/world", c -> new MockResponse().withWebSocketUpgrade(new WorldLink(c.state)));
    }

    /** A practice match against bots for the caller's role; a running one is returned instead. */
    private static Object practice(Call c) throws Fail {
        Role role = c.role();
        Match m = c.state.running(role);
        if (m != null) return c.state.matchInfo(m, role);
        String hero = c.str("heroId"), mapMode = c.str("mapMode"), ruleset = c.str("ruleset");
        if (!c.state.heroes.containsKey(hero) || !mapMode.matches("5v5|3v3|1v1|aram")) throw new Fail(10002);
        String modeId = mapMode.equals("aram") || ruleset.equals("aram") ? "aram" : ruleset.equals("urf") ? "urf" : "classic_" + mapMode;
        m = c.state.match((String) c.state.createMatch(role, modeId, mapMode, ruleset.isEmpty() ? "bot" : ruleset).get("matchId"));
        m.aiTier = TIERS.contains(c.str("aiTier")) ? c.str("aiTier") : "normal";
        m.seats.get(role.id).heroId = hero;
        return c.state.matchInfo(m, role);
    }

    // ---- online adventures: progress ----

    static Map<String, Object> progress(State st, Role role, String mode) {
        return st.progress.computeIfAbsent(role.id + "/" + mode,
                k -> Json.obj("floors", 0, "regions", 1, "quest", 0, "gold", 0, "items", new ArrayList<String>()));
    }

    /** Floors and regions grow by at most one per save and never shrink; gold and a bag of up to six items are kept. */
    private static Object saveProgress(Call c, String mode) throws Fail {
        Map<String, Object> p = progress(c.state, c.role(), mode);
        int floors = c.body.getInt("floors", 0), regions = c.body.getInt("regions", 1), gold = c.body.getInt("gold", 0);
        JsonValue items = c.body.get("items");
        if (floors > (int) p.get("floors") + 1 || regions > (int) p.get("regions") + 1 || gold < 0
                || items == null || !items.isArray() || items.size > 6) throw new Fail(10002);
        List<String> bag = new ArrayList<>();
        for (JsonValue item : items) bag.add(item.asString());
        p.put("floors", Math.max(floors, (int) p.get("floors")));
        p.put("regions", Math.max(regions, (int) p.get("regions")));
        p.put("quest", c.body.getInt("quest", 0));
        p.put("gold", gold);
        p.put("items", bag);
        return Json.obj("progress", p);
    }

    // ---- links ----

    private static JsonValue parse(String text) {
        try {
            JsonValue m = new JsonReader().parse(text);
            return m != null && m.isObject() ? m : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Json.write of the object with one more member whose value is JSON text already. */
    private static String withRaw(Map<String, Object> obj, String name, String raw) {
        String text = Json.write(obj);
        return raw.isEmpty() ? text : text.substring(0, text.length() - 1) + ",\"" + name + "\":" + raw + "}";
    }

    /** One client's /ws/battle link: a seat of a match, or a spectator of it. */
    private static final class BattleLink extends WebSocketListener {
        private final State st;
        private Match match;
        private Seat seat;

        BattleLink(State st) {
            this.st = st;
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            onMessage(ws, bytes.utf8());
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            JsonValue m = parse(text);
            if (m == null) return;
            synchronized (st) {
                try {
                    handle(ws, m, m.getString("t", ""));
                } catch (Fail f) {
                    ws.send(Json.write(Json.obj("t", "error", "code", f.code)));
                    ws.close(1000, "refused");
                }
            }
        }

        private void handle(WebSocket ws, JsonValue m, String t) throws Fail {
            if (t.equals("hello")) {
                hello(ws, m);
                return;
            }
            if (match == null) throw new Fail(11001);
            if (t.equals("ping")) ws.send(Json.write(Json.obj("t", "pong", "at", m.getLong("at", 0))));
            if (seat == null) return;                      // spectators only watch
            if (t.equals("state") && match.endedAt == 0 && m.has("s") && match.links.indexOf(ws) == 0) {
                match.state = m.get("s").toJson(JsonWriter.OutputType.json);
                match.frames++;
                String pass = "{\"t\":\"state\",\"s\":" + match.state + "}";
                for (WebSocket w : match.watchers) w.send(pass);
            } else if (t.equals("surrender") || t.equals("end")) {
                JsonValue me = m.get("me");
                if (me != null && match.endedAt == 0) {
                    seat.kills = me.getInt("k", 0);
                    seat.deaths = me.getInt("d", 0);
                    seat.assists = me.getInt("a", 0);
                    if (seat.heroId.isEmpty()) seat.heroId = me.getString("heroId", "");   // "" stood for the client's own
                }
                String other = seat.team.equals("blue") ? "red" : "blue", winner = m.getString("winner", "");
                if (t.equals("surrender")) st.finish(match, other);
                else if (winner.equals("blue") || winner.equals("red")) st.finish(match, winner);
                else throw new Fail(10002);
                String result = Json.write(Json.obj("t", "result", "matchId", match.id, "winner", match.winner, "reason", t));
                for (WebSocket w : match.links) w.send(result);
                for (WebSocket w : match.watchers) w.send(result);
            }
        }

        /** Checks the token and the match: a seat gets its match back, a spectator joins its watchers. */
        private void hello(WebSocket ws, JsonValue m) throws Fail {
            State.Player p = st.session(m.getString("token", "")).player;
            Role role = p.roles.get(p.region);
            Match found = st.match(m.getString("matchId", ""));
            boolean spectate = m.getBoolean("spectate", false);
            if (found == null || spectate && found.endedAt != 0) throw new Fail(10003);
            if (!spectate && !found.seats.containsKey(role.id)) throw new Fail(11018);
            match = found;
            seat = spectate ? null : found.seats.get(role.id);
            List<WebSocket> to = spectate ? found.watchers : found.links;
            if (!to.contains(ws)) to.add(ws);
            found.spectators = found.watchers.size();
            Map<String, Object> welcome = Json.obj("t", "welcome", "matchId", found.id, "modeId", found.modeId, "aiTier", found.aiTier,
                    "spectate", spectate, "name", role.name, "team", seat == null ? "blue" : seat.team,
                    "heroId", seat == null ? "" : seat.heroId, "blueName", found.blueName, "redName", found.redName);
            ws.send(withRaw(welcome, "state", found.state));
            if (found.endedAt != 0)
                ws.send(Json.write(Json.obj("t", "result", "matchId", found.id, "winner", found.winner, "reason", "ended")));
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            onFailure(ws, null, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            synchronized (st) {
                if (match == null) return;
                match.links.remove(ws);
                if (match.watchers.remove(ws)) match.spectators = match.watchers.size();
            }
        }
    }

    /** One traveller's /ws/world link (text messages): hello, then its position, answered with the others nearby. */
    private static final class WorldLink extends WebSocketListener {
        private final State st;
        private Role role;

        WorldLink(State st) {
            this.st = st;
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            JsonValue m = parse(text);
            if (m == null) return;
            synchronized (st) {
                String t = m.getString("t", "");
                if (t.equals("hello")) {
                    try {
                        State.Player p = st.session(m.getString("token", "")).player;
                        role = p.roles.get(p.region);
                    } catch (Fail f) {
                        ws.send(Json.write(Json.obj("t", "error", "code", f.code)));
                        ws.close(1000, "refused");
                        return;
                    }
                    ws.send(Json.write(Json.obj("t", "welcome", "name", role.name, "channel", channel(role))));
                } else if (t.equals("pos") && role != null) {
                    Map<String, Object> me = Json.obj("roleId", role.id, "name", role.name, "regionId", role.regionId,
                            "place", m.getInt("place", 0), "hero", m.getString("hero", ""), "level", m.getInt("level", 1),
                            "x", m.getFloat("x", 0), "y", m.getFloat("y", 0), "face", m.getFloat("face", 0),
                            "flying", m.getBoolean("flying", false), "seenAt", st.now());
                    st.travellers.put(role.id, me);
                    List<Object> others = new ArrayList<>();
                    for (Map<String, Object> o : st.travellers.values())
                        if (o != me && o.get("regionId").equals(role.regionId) && o.get("place").equals(me.get("place"))
                                && st.now() - (long) o.get("seenAt") < 5000) others.add(o);
                    ws.send(Json.write(Json.obj("t", "players", "channel", channel(role), "list", others)));
                }
            }
        }

        private String channel(Role r) {
            return st.regions.get(r.regionId) + " · 一线";
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            onFailure(ws, null, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            synchronized (st) {
                if (role != null) st.travellers.remove(role.id);
            }
        }
    }
}
