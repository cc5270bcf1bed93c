/*
 * Plays battles and adventures over the sockets of the shared server inherited from StandInTest.
 * Account supplies HTTP calls, tokens and socket URLs, and Simulation runs the game and its link.
 * Each tick follows the game client's order: refresh access, then step a 0.1-second frame. Frames
 * are JsonValue objects polled until a condition holds; winner, socketEpoch and closeSocketEpoch
 * show how a match ended and which link closed it. Adventures go through an AdventureHost called
 * before and after each frame and given the shared worker thread. The last tests reach private
 * GameClient members by reflection and check which paths Account accepts for adventure requests.
 */
package com.valvavo.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Online play against the game-server stand-in: Account for the HTTP side, Simulation with battle.js on the links. */
class OnlineTest extends StandInTest {
    /**
     * One thread shared by every AdventureHost, shut down with the server after all tests.
     */
    static ExecutorService worker = Executors.newSingleThreadExecutor();

    @AfterAll
    static void stop() throws IOException {
        server.close();
        worker.shutdown();
    }

    /**
     * Builds a flat JSON object from name/value pairs. The string "true" becomes a boolean and
     * every other value stays a string, so json("a","1","b","true") gives {"a":"1","b":true}. An
     * odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static String json(String... pairs) {
        JsonValue c = new JsonValue(JsonValue.ValueType.object);
        for (int i = 0; i < pairs.length; i += 2) c.addChild(pairs[i], pairs[i + 1].equals("true") ? new JsonValue(true) : new JsonValue(pairs[i + 1]));
        return c.toJson(JsonWriter.OutputType.json);
    }

    /** The config and link begin() gives a seat: the lobby hero (玄霄); the seat's own comes in the welcome. */
    static Simulation begin(Account a, JsonValue seat) throws Exception {
        // The config and the Simulation are given the same battle URL.
        String url = a.socketUrl("/ws/battle");
        return new Simulation(json("hero", "pk_jianxian", "modeId", seat.getString("modeId"), "matchId", seat.getString("matchId"),
                "token", a.token, "wsUrl", url), a.http, url);
    }

    /** The config and link beginSpectate() gives a row of spectate/live. */
    static Simulation spectate(Account a, String matchId) throws Exception {
        String url = a.socketUrl("/ws/battle");
        return new Simulation(json("hero", "lyra", "matchId", matchId, "token", a.token, "wsUrl", url, "spectate", "true"), a.http, url);
    }

    /** Ticks as GameClient does (updateAccess, then frame) until the frame holds, giving the link time to answer. */
    static JsonValue until(Simulation sim, Account a, Predicate<JsonValue> done) throws Exception {
        // 800 tries with a 10 ms pause cap the wait at roughly eight seconds plus the time spent
        // on frames.
        for (int i = 0; i < 800; i++) {
            sim.updateAccess(a.token);
            JsonValue frame = sim.frame(0.1f);
            if (done.test(frame)) return frame;
            Thread.sleep(10);
        }
        throw new AssertionError("the frame never came");
    }

    static boolean ended(JsonValue f) {
        // Defaults make missing fields read as not ended. Either an ended flag or a non-empty
        // winner counts as ended.
        return f.getBoolean("ended", false) || !f.getString("winner", "").isEmpty();
    }

    @Test
    void practiceEndsThroughTheLinkIsListedAndRematchesWithTheSameSettings() throws Exception {
        Account a = player();
        JsonValue seat = a.practice("lyra", "1v1", "bot", "doom");      // 开始对战, as startOnlinePractice would send it
        assertEquals("classic_1v1", seat.getString("modeId"));
        try (Simulation sim = begin(a, seat)) {
            // rtt above zero means a ping round trip has completed.
            JsonValue f = until(sim, a, x -> x.getInt("rtt", 0) > 0);   // identified, and a ping came back
            assertEquals(1, f.getInt("socketEpoch"));
            assertEquals(2, f.getInt("roster"));
            for (int i = 0; i < 12000 && !ended(f); i++) f = sim.frame(0.1f);  // idle against doom: the blue nexus falls
            // The frame loop alone may stop before the link's answer arrives, so polling continues
            // with access updates.
            f = until(sim, a, OnlineTest::ended);
            assertEquals("red", f.getString("winner"));
            // Equal epochs show that the link closing was the current one.
            assertEquals(f.getInt("socketEpoch"), f.getInt("closeSocketEpoch"));
        }
        JsonValue last = a.history().get(0);                          // 角色与资产
        assertEquals(seat.getString("matchId"), last.getString("matchId"));
        // The finished match tops the history as a loss, with its hero and map mode, and no active
        // match remains.
        assertFalse(last.getBoolean("win"));
        assertEquals("lyra", last.getString("heroId"));
        assertEquals("1v1", last.getString("mapMode"));
        assertNull(a.active());
        JsonValue again = a.practice("lyra", "1v1", "bot", "doom");    // 再来一局
        // A new match id with the same mode and AI tier shows that the rematch kept the settings.
        assertNotEquals(seat.getString("matchId"), again.getString("matchId"));
        assertEquals("classic_1v1", again.getString("modeId"));
        assertEquals("doom", again.getString("aiTier"));
    }

    @Test
    void startingAgainWhileAMatchRunsRejoinsItWhereItWas() throws Exception {
        Account a = player();
        JsonValue seat = a.practice("lyra");
        float left;
        try (Simulation sim = begin(a, seat)) {
            JsonValue f = until(sim, a, x -> x.has("hero"));
            // 300 frames of 0.1 s move the match time forward, so the rejoin can be compared
            // against it.
            for (int i = 0; i < 300; i++) f = sim.frame(0.1f);
            left = f.getFloat("time");
            Thread.sleep(300);                                         // the last state reaches the server before 离开战场
        }
        // Asking for practice while the match still runs returns the same match id.
        JsonValue back = a.practice("lyra");
        assertEquals(seat.getString("matchId"), back.getString("matchId"));
        try (Simulation sim = begin(a, back)) {
            JsonValue f = until(sim, a, x -> x.has("hero"));
            // Up to one second behind is allowed, covering state the server had not yet received.
            assertTrue(f.getFloat("time") >= left - 1, f.getFloat("time") + " < " + left);
            sim.action("surrender", 0, 0, 1);                          // answered by the server
            f = until(sim, a, OnlineTest::ended);
            assertEquals("red", f.getString("winner"));
        }
        assertNull(a.active());
    }

    @Test
    void aSurrenderEndsTheMatchOnItsOtherSeatToo() throws Exception {
        Account a = player(), b = player();
        JsonValue seat = a.practice("lyra");
        server.state.joinMatch(server.state.match(seat.getString("matchId")), server.state.roles.get(b.roleId), "red");  // a second human
        try (Simulation sa = begin(a, seat); Simulation sb = begin(b, seat)) {
            until(sa, a, x -> x.has("hero"));
            until(sb, b, x -> x.has("hero"));
            sa.action("surrender", 0, 0, 1);
            // Ticking a's simulation inside b's predicate keeps both links served while waiting on
            // b.
            assertEquals("blue", until(sb, b, x -> { tick(sa, a); return ended(x); }).getString("winner"));   // b's side, red, won
        }
    }

    @Test
    void aSpectatorWatchesARunningMatchWithoutAHeroAndIsClosedByEpoch() throws Exception {
        Account a = player(), b = player();
        JsonValue seat = a.practice("vagner");
        String id = seat.getString("matchId");
        try (Simulation play = begin(a, seat)) {
            until(play, a, x -> x.has("hero"));
            JsonValue row = null;
            // Scans the live list for this match id. A row without an allowed flag counts as
            // allowed.
            for (JsonValue m : b.spectateLive().get("matches")) if (m.getString("matchId").equals(id)) row = m;
            assertTrue(row != null && row.getBoolean("allowed", true));
            try (Simulation watch = spectate(b, id)) {
                // Waits for units to appear, ticking the player's simulation on each poll so the
                // match keeps running.
                JsonValue f = until(watch, b, x -> { tick(play, a); return x.get("units").size > 0; });
                assertTrue(f.getBoolean("spectate"));
                assertFalse(f.has("hero"));
                assertEquals(1, server.state.match(id).spectators);
                for (JsonValue u : f.get("units")) assertNotEquals(f.getInt("id"), u.getInt(0));
                play.action("surrender", 0, 0, 1);
                f = until(watch, b, x -> { tick(play, a); return ended(x); });
                assertEquals("red", f.getString("winner"));
                assertEquals(f.getInt("socketEpoch"), f.getInt("closeSocketEpoch"));
                until(watch, b, x -> server.state.match(id).spectators == 0);   // closed by the epoch, not by close()
            }
        }
    }

    /**
     * Wraps checked exceptions, so it can be called inside a Predicate lambda, which cannot throw
     * them.
     */
    private static void tick(Simulation sim, Account a) {
        try {
            sim.updateAccess(a.token);
            sim.frame(0.1f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an adventure as beginAdventure does online; the host relays its requests to the stand-in. */
    static Simulation adventure(Account a, AdventureHost host, String mode) throws Exception {
        // Only world mode gets a socket URL. Other modes pass a null URL and leave wsUrl and token
        // out of the config.
        String url = mode.equals("world") ? a.socketUrl("/ws/world") : null;
        String config = url == null ? json("hero", "lyra", "adventure", mode, "online", "true", "name", a.role)
                : json("hero", "lyra", "adventure", mode, "online", "true", "name", a.role, "wsUrl", url, "token", a.token);
        return new Simulation(config, a.http, url);
    }

    /**
     * Per tick, the host runs before the frame, access is refreshed, the frame is stepped, and
     * then the host receives the frame's adventure view.
     */
    static JsonValue tick(Simulation sim, AdventureHost host, Account a) throws Exception {
        host.beforeFrame(sim);
        sim.updateAccess(a.token);
        JsonValue frame = sim.frame(0.1f);
        host.afterFrame(frame.get("adventure"));
        Thread.sleep(5);
        return frame;
    }

    static JsonValue synced(Simulation sim, AdventureHost host, Account a) throws Exception {
        for (int i = 0; i < 400; i++) {
            JsonValue view = tick(sim, host, a).get("adventure");
            // A view counts as synced once it has cells and its first title no longer contains the
            // sync marker.
            if (view.has("cells") && !view.get("cells").get(0).getString("title").contains("同步")) return view;
        }
        throw new AssertionError("progress never came");
    }

    @Test
    void stageProgressIsKeptByTheServerAndComesBack() throws Exception {
        Account a = player();
        MapHost storage = new MapHost();
        AdventureHost host = new AdventureHost(a, storage, worker, true, "stage");
        try (Simulation sim = adventure(a, host, "stage")) {
            JsonValue view = synced(sim, host, a);
            assertTrue(view.get("cells").get(0).getString("title").contains("已破 0 层"));
            int start = 0;
            while (!view.get("cells").get(start).getString("id").equals("start")) start++;
            sim.action("cell", 0, 0, start);
            // Up to 3000 ticks until the view shows cells again, attacking on every tenth tick.
            for (int i = 0; i < 3000 && !(view = tick(sim, host, a).get("adventure")).has("cells"); i++)
                if (i % 10 == 0) sim.action("attack", 0, 0, 0);
            // Keeps ticking, up to 100 times, until the server reports one floor.
            for (int i = 0; i < 100 && !a.adventure("stage/progress", null).contains("\"floors\":1"); i++) tick(sim, host, a);
        }
        assertTrue(a.adventure("stage/progress", null).contains("\"floors\":1"));
        AdventureHost next = new AdventureHost(a, new MapHost(), worker, true, "stage");   // another device, same role
        try (Simulation sim = adventure(a, next, "stage")) {
            assertTrue(synced(sim, next, a).get("cells").get(0).getString("title").contains("已破 1 层"));
        }
        // The server refuses a skipped floor.
        assertTrue(a.adventure("stage/progress", "{\"floors\":3,\"regions\":1,\"gold\":0,\"items\":[]}").contains("10002"));
    }

    @Test
    void worldShowsItsChannelAndTheOtherPlayerThere() throws Exception {
        Account a = player(), b = player();
        AdventureHost ha = new AdventureHost(a, new MapHost(), worker, true, "world"), hb = new AdventureHost(b, new MapHost(), worker, true, "world");
        try (Simulation sa = adventure(a, ha, "world"); Simulation sb = adventure(b, hb, "world")) {
            JsonValue seen = null;
            for (int i = 0; i < 400 && seen == null; i++) {
                tick(sb, hb, b);
                // Units with more than 20 values carry a name at index 20. Finding b's role name
                // there means a has seen b.
                for (JsonValue u : tick(sa, ha, a).get("units")) if (u.size > 20 && u.getString(20).equals(b.role)) seen = u;
            }
            assertTrue(seen != null, "a never saw " + b.role);
            JsonValue frame = tick(sa, ha, a);
            assertEquals(1, frame.getInt("socketEpoch"));
            assertTrue(frame.get("adventure").getString("title").endsWith("昆仑一区 · 一线"));
            // After the team action, b's role name appears in the second cell's detail.
            sa.action("team", 0, 0, 0);
            assertTrue(tick(sa, ha, a).get("adventure").get("cells").get(1).getString("detail").contains(b.role));
        }
    }

    @Test
    void theLinkOpensOnTheFirstEpochAndAgainWithAFreshToken() throws Exception {
        Account a = player();
        JsonValue seat = a.practice("lyra");
        server.state.advance(3_600_000);                               // the token is stale at the server
        try (Simulation sim = begin(a, seat)) {
            // The stale token makes the first link ask for a refresh before any hero arrives.
            JsonValue f = until(sim, a, x -> x.getBoolean("needTokenRefresh", false));
            assertEquals(1, f.getInt("socketEpoch"));
            assertFalse(f.has("hero"));
            a.quick(false);                                            // a refresh gives a new token
            f = until(sim, a, x -> x.has("hero") && x.getInt("rtt", 0) > 0);
            // The link reopens on epoch 2 with the new token and clears the refresh flag.
            assertEquals(2, f.getInt("socketEpoch"));
            assertFalse(f.has("needTokenRefresh"));
        }
    }

    @Test
    void beginRefusesAMatchOnAnotherSocketPath() throws Exception {
        GameClient client = new GameClient(new MapHost());
        // begin(JsonValue) is private, so it is reached by reflection. A match on /ws/lobby is
        // refused, the page stays LOBBY, and no simulation is made.
        Method begin = GameClient.class.getDeclaredMethod("begin", JsonValue.class);
        begin.setAccessible(true);
        begin.invoke(client, new JsonReader().parse("{\"matchId\":\"mt1\",\"wsPath\":\"/ws/lobby\"}"));
        assertEquals("请在原设备完成当前模式的对局", field(client, "message"));
        assertEquals("LOBBY", String.valueOf(field(client, "page")));
        assertNull(field(client, "sim"));
    }

    /**
     * Reads a private field declared on GameClient by name from the given object.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = GameClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void adventureRequestsStayUnderStageOrWorld() throws Exception {
        Account a = player();
        // A leading slash and a query string are accepted, so /world/progress?x=1 still reaches
        // world progress.
        assertTrue(a.adventure("/world/progress?x=1", null).contains("\"regions\":1"));
        // Each path is outside stage/ or world/, or uses dots, a fragment, an empty tail, a double
        // slash or a full URL, and each is refused with the same message.
        for (String path : new String[]{"battle/active", "stage/../battle/active", "stage/a.b", "stage/a#b", "stage/", "//stage/x", "http://x/stage/a"})
            assertEquals("场景服务路径无效", assertThrows(IOException.class, () -> a.adventure(path, null)).getMessage(), path);
        // An account with an empty origin fails on an adventure request.
        assertThrows(IOException.class, () -> new Account(new MapHost(), "").adventure("stage/progress", null));
    }
}
