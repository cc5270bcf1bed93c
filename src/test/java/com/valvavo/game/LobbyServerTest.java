/*
 * Drives the lobby clients, Room for custom rooms and PartySession for parties, queue, ready check
 * and draft, first against the shared server inherited from StandInTest and then against scripted
 * MockWebServer sockets. Each client is polled through until(), which runs the given update steps,
 * tests a condition and sleeps 20 ms, failing after five seconds. The server clock is pushed
 * forward with server.state.advance, so queue fill, ready-check and draft deadlines fire without
 * real waiting. In the scripted half, Script answers the client's hello with fixed frames and
 * records the message types the client sends back, so error outcomes and close behaviour can be
 * checked exactly.
 */
package com.valvavo.game;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;

/** Custom rooms, parties, queue, ready check and draft through Room and PartySession against the stand-in. */
class LobbyServerTest extends StandInTest {

    /**
     * A client update that may throw IOException, which a plain Runnable cannot. until() lets such
     * an exception escape, and that is how tests assert that a socket ended with a given reason.
     */
    interface Step {
        void run() throws IOException;
    }

    /**
     * Each call makes a fresh account with its own MapHost and signs it in with quick(false), so
     * every test player has a distinct role on the shared server.
     */
    static Account guest() throws IOException {
        Account a = new Account(new MapHost(), server.origin());
        a.quick(false);
        return a;
    }

    /** Runs the client loops (update()) until done holds; five seconds at most. */
    static void until(BooleanSupplier done, Step... updates) throws Exception {
        // The deadline is fixed before the loop, so the five seconds cover all passes together
        // rather than each update.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Updates run before the check, so each pass sees the newest frames. An update that
            // throws ends the wait with that exception.
            for (Step u : updates) u.run();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // The pause gives the socket threads time to deliver frames between polls.
            Thread.sleep(20);
        }
    }

    /** Queues a lone member's party, lets the bots fill the match and accepts it, up to the draft. */
    static void queueAndAccept(PartySession s) throws Exception {
        s.send("queue.start");
        until(() -> s.queue != null, s::update);
        // The queue only fills once time passes on the server clock. Six seconds is enough here
        // for the lone member's match to be completed and a ready check to be sent.
        server.state.advance(6_000);
        until(() -> s.ready != null, s::update);
        // The draft frame arrives only after this member accepts, which is why the next wait is on
        // s.draft.
        s.send("ready.accept");
        until(() -> s.draft != null, s::update);
    }

    /**
     * r.room must already hold a snapshot. side is "blue" or "red", and i is a slot index within
     * that side's list.
     */
    static JsonValue slot(Room r, String side, int i) {
        return r.room.get(side).get(i);
    }

    @Test
    void customRoom() throws Exception {
        // a creates the room with an empty code and becomes its owner. b joins later by the
        // six-digit code.
        Account a = guest(), b = guest();
        try (Room owner = new Room(a, "")) {
            until(() -> owner.room != null, owner::update);
            String code = owner.room.getString("code");
            assertTrue(code.matches("[0-9]{6}"));
            assertTrue(owner.owner());
            // The owner is ready from the start, and the later start attempt relies on this.
            assertTrue(owner.me().getBoolean("ready"));
            // The move is confirmed through the snapshot, after which blue slot 0 is expected to
            // be empty.
            owner.send("move", "side", "red", "slot", 2);
            until(() -> slot(owner, "red", 2).getString("kind").equals("player"), owner::update);
            assertEquals("empty", slot(owner, "blue", 0).getString("kind"));
            // Bots are added and removed by side and slot. Each change is awaited so that the next
            // command acts on the updated snapshot.
            owner.send("addBot", "side", "blue", "slot", 1);
            until(() -> slot(owner, "blue", 1).getString("kind").equals("bot"), owner::update);
            owner.send("removeBot", "side", "blue", "slot", 1);
            until(() -> slot(owner, "blue", 1).getString("kind").equals("empty"), owner::update);

            Room left = new Room(b, code);                  // joins, then 退出房间
            until(() -> left.room != null, left::update);
            // Closing this first join must free the place so that b can join again on the next
            // line.
            left.close();
            Room guest = new Room(b, code);
            // !guest.owner() confirms that ownership stayed with a after b joined.
            until(() -> guest.room != null && !guest.owner(), guest::update);
            // Both clients send ready false along with their hero, yet the owner's flag stays
            // true, as the assertion below shows.
            owner.send("update", "heroId", "lyra", "ready", false);
            guest.send("update", "heroId", "vagner", "ready", false);
            until(() -> owner.me().getString("heroId").equals("lyra") && guest.me().getString("heroId").equals("vagner"),
                    owner::update, guest::update);
            assertTrue(owner.me().getBoolean("ready"));     // the owner starts, so stays ready
            owner.send("start");
            // Starting while the guest is not ready is refused with a message instead of a match.
            until(() -> !owner.message.isEmpty(), owner::update);
            assertEquals("请等待所有队友准备", owner.message);
            guest.send("update", "ready", true);
            until(() -> guest.me().getBoolean("ready"), guest::update);
            owner.send("start");
            until(() -> owner.match != null && guest.match != null, owner::update, guest::update);
            // The match player id is the role id prefixed by r_, so role 42 would give r_42.
            assertEquals("r_" + a.roleId, owner.match.getString("playerId"));
            assertEquals(owner.match.getString("matchId"), guest.match.getString("matchId"));
            assertEquals("/ws/battle", guest.match.getString("wsPath"));
        }
    }

    @Test
    void partyQueueReadyCheckAndMatch() throws Exception {
        // friend is added to a's friend list directly in the server state, so the invite below
        // reaches that role. The resulting mail is checked after the sessions close.
        Account a = guest(), b = guest(), friend = guest();
        server.state.roles.get(a.roleId).friends.add(friend.roleId);
        try (PartySession lead = new PartySession(a, "match_5v5", "")) {
            until(() -> lead.party != null, lead::update);
            String code = lead.party.getString("code");
            assertTrue(lead.isLeader());
            // Four commands are sent back to back and one wait checks their combined effect:
            // ranked_3v3 gives maxSize 3, recruiting is off, the leader's lanes are jungle then
            // mid, and the party chat line ends with the sent text.
            lead.send("party.mode", "modeId", "ranked_3v3");
            lead.send("party.settings", "openRecruit", false);
            lead.send("party.lanes", "lanes", new String[]{"jungle", "mid"});
            lead.send("chat.send", "channel", "party", "text", "来开黑");
            until(() -> lead.party.getInt("maxSize") == 3 && !lead.party.getBoolean("openRecruit")
                    && lead.me().get("lanes").size == 2 && lead.me().get("lanes").getString(0).equals("jungle") && lead.lastChat.endsWith("：来开黑"), lead::update);
            // Switching back to match_5v5 raises maxSize to 5 again. The recruit post and the
            // invite are checked at the end from the server state.
            lead.send("party.mode", "modeId", "match_5v5");
            lead.send("party.recruit");
            lead.send("party.invite", "roleId", friend.roleId);
            until(() -> lead.party.getInt("maxSize") == 5, lead::update);

            try (PartySession mate = new PartySession(b, "match_5v5", code)) {     // 进房
                // The wait updates both clients, so the leader's snapshot also shows two members.
                until(() -> mate.party != null && lead.party.get("members").size == 2, lead::update, mate::update);
                assertFalse(mate.isLeader());
                // The leader's reminder reaches the mate as a chat line.
                lead.send("party.remindReady");
                until(() -> mate.lastChat.contains("召集"), mate::update);
                // Queueing with a mate who is not ready is refused with a notice.
                lead.send("queue.start");
                until(() -> !lead.notice.isEmpty(), lead::update);
                assertEquals("请等待所有队友准备", lead.notice);
                mate.send("party.ready", "ready", true);
                until(() -> mate.me().getBoolean("ready"), mate::update);
                lead.send("queue.start");
                until(() -> lead.queue != null && mate.queue != null, lead::update, mate::update);
                // The leader's cancel clears the queue for both members.
                lead.send("queue.cancel");
                until(() -> lead.queue == null && mate.queue == null, lead::update, mate::update);
                lead.send("queue.start");
                until(() -> mate.queue != null, mate::update);
                server.state.advance(6_000);
                until(() -> lead.ready != null && mate.ready != null, lead::update, mate::update);
                // Once the ready check begins, the client clears its queue field.
                assertNull(lead.queue);
                // Ten seats with two humans, so the other eight are bots that accept at once.
                assertEquals(10, lead.ready.getInt("total"));
                assertEquals(8, lead.ready.getInt("accepted"));             // the bots
                lead.send("ready.accept");
                mate.send("ready.accept");
                until(() -> lead.draft != null && mate.draft != null, lead::update, mate::update);
                assertNull(lead.ready);
                assertEquals("blind", mate.draft.getString("kind"));
                // In the blind draft both human seats act at the same time.
                assertTrue(lead.draft.get("seats").get(0).getBoolean("acting") && lead.draft.get("seats").get(1).getBoolean("acting"));
                lead.send("draft.pick", "heroId", "lyra");
                // The mate sees the leader's seat locked, which means the leader's pick was
                // accepted.
                until(() -> mate.draft.get("seats").get(0).getBoolean("locked"), mate::update);
                mate.send("draft.pick", "heroId", "lyra");                  // the mate's: refused
                // lyra is already locked by the leader, so the mate gets a notice instead of a
                // lock.
                until(() -> !mate.notice.isEmpty(), mate::update);
                assertEquals("请检查输入的内容与长度", mate.notice);
                mate.send("draft.pick", "heroId", "vagner");
                // With both picks locked, the draft moves to its final phase, where each member
                // marks ready.
                until(() -> lead.draft.getString("phase").equals("final"), lead::update);
                lead.send("draft.ready");
                mate.send("draft.ready");
                until(() -> lead.match != null && mate.match != null, lead::update, mate::update);
                assertEquals(lead.match.getString("matchId"), mate.match.getString("matchId"));
                assertEquals("match_5v5", mate.match.getString("modeId"));
                // OnlineTest.begin starts the battle with its default lobby hero, but the battle
                // frames carry the drafted hero, vagner.
                try (Simulation sim = OnlineTest.begin(b, mate.match)) {
                    assertEquals("vagner", OnlineTest.until(sim, b, f -> f.has("hero")).get("hero").getString("heroId"));
                }
            }
        }
        // Read after both sessions close: the invite left a mail on the friend's role, and the
        // recruit post is the first entry in the leader's regional recruit channel.
        var mails = server.state.roles.get(friend.roleId).mails;
        assertEquals("组队邀请", mails.get(mails.size() - 1).title);
        assertTrue(server.state.chat.get("recruit/" + a.region).get(0).get("text").toString().contains("仙谷匹配"));
    }

    @Test
    void blindPickDeadlineLocksTheIntent() throws Exception {
        Account a = guest();
        try (PartySession s = new PartySession(a, "match_5v5", "")) {
            until(() -> s.party != null, s::update);
            queueAndAccept(s);
            // Only an intent is sent. No pick is ever made in this test.
            s.send("draft.intent", "heroId", "vagner");
            until(() -> s.draft.get("seats").get(0).getString("intent").equals("vagner"), s::update);
            // Moving the clock 21 seconds passes the blind-pick deadline, so the server locks the
            // intended hero as the pick.
            server.state.advance(21_000);
            until(() -> s.draft.getString("phase").equals("final"), s::update);
            assertEquals("vagner", s.draft.get("seats").get(0).getString("heroId"));
        }
    }

    @Test
    void rankedDraft() throws Exception {
        Account a = guest();
        server.state.players.get(a.id).exp = 1400;      // level 15
        try (PartySession s = new PartySession(a, "ranked_5v5", "")) {
            until(() -> s.party != null, s::update);
            // An empty string means no member is below the mode's level.
            assertEquals("", s.underLevelMembers());
            queueAndAccept(s);
            // Ranked starts with an intent phase, and readySeatsSnapshot keeps the ten seats from
            // the ready check.
            assertEquals("intent", s.draft.getString("phase"));
            assertEquals(10, s.readySeatsSnapshot.size);
            s.send("draft.intent", "heroId", "lyra");
            until(() -> s.draft.get("seats").get(0).getString("intent").equals("lyra"), s::update);
            // Eleven seconds ends the intent phase, and the ban phase begins.
            server.state.advance(11_000);
            until(() -> s.draft.getString("phase").equals("ban"), s::update);
            assertArrayEquals(new String[]{"pk_jianxian"}, s.draft.get("bans").get("blue").asStringArray());   // a bot's
            // The player's ban completes the ban phase in this flow, and picking starts with seat
            // 0 acting.
            s.send("draft.ban", "heroId", "vagner");
            until(() -> s.draft.getString("phase").equals("pick"), s::update);
            assertTrue(s.draft.get("seats").get(0).getBoolean("acting"));
            s.send("draft.pick", "heroId", "lyra");
            until(() -> s.draft.getString("phase").equals("final"), s::update);
            // Spells are set in the final phase. The wait checks the second spell and the draft
            // chat line together.
            s.sendLoadoutSpells("s_flash", "s_smite");
            s.send("chat.send", "channel", "draft", "text", "稳住");
            until(() -> s.draft.get("seats").get(0).get("spells").getString(1).equals("s_smite") && s.lastDraftChat.endsWith("稳住"), s::update);
            s.send("draft.ready");
            until(() -> s.match != null, s::update);
            assertEquals("ranked_5v5", s.match.getString("modeId"));
            try (Simulation sim = OnlineTest.begin(a, s.match)) {     // begun with the lobby hero, banned here
                assertEquals("lyra", OnlineTest.until(sim, a, f -> f.has("hero")).get("hero").getString("heroId"));
            }
        }
        Account low = guest();                            // level 1: its reason, not a queue
        try (PartySession s = new PartySession(low, "ranked_1v1", "")) {
            until(() -> s.party != null, s::update);
            assertFalse(s.underLevelMembers().isEmpty());
            // Queueing below the level gives the notice and leaves the queue unset.
            s.send("queue.start");
            until(() -> !s.notice.isEmpty(), s::update);
            assertEquals("账号等级未达到该模式要求", s.notice);
            assertNull(s.queue);
        }
    }

    @Test
    void kickedEndsTheSocketWithItsReason() throws Exception {
        // Unlike guest(), this account registers a user through AccountServerTest.newUser, so the
        // same user can log in again below from another Account.
        Account a = new Account(new MapHost(), server.origin());
        String[] user = AccountServerTest.newUser(a);
        PartySession first = new PartySession(a, "match_5v5", "");
        Room room = new Room(a, "");
        until(() -> first.party != null && room.room != null, first::update, room::update);
        // A second party and a second room on the same role end the first ones. Each old client's
        // update throws with its own reason, while the new ones keep working.
        try (PartySession second = new PartySession(a, "match_5v5", ""); Room again = new Room(a, "")) {
            IOException party = assertThrows(IOException.class, () -> until(() -> false, second::update, first::update));
            assertEquals("当前角色已在其他设备连接", party.getMessage());
            IOException custom = assertThrows(IOException.class, () -> until(() -> false, again::update, room::update));
            assertEquals("房间连接已结束，请重新登录", custom.getMessage());
            until(() -> second.party != null && again.room != null, second::update, again::update);

            // A password login from a fresh Account on the same user then ends both new sockets as
            // well. Each is reported as an Account.Failure with code 11013.
            new Account(new MapHost(), server.origin()).login("login", "username", user[0], "password", user[1]);
            IOException elsewhere = assertThrows(IOException.class, () -> until(() -> false, second::update));
            assertEquals(11013, ((Account.Failure) elsewhere).code);
            assertEquals(11013, ((Account.Failure) assertThrows(IOException.class, () -> until(() -> false, again::update))).code);
        }
    }

    // ---- the client's own rules, against a scripted lobby socket ----

    /** Answers hello with the given frames and records what the client sends ("close" for its close). */
    static final class Script extends WebSocketListener {
        /**
         * Filled on the socket thread and drained on the test thread by sent(), which is why a
         * blocking queue is used.
         */
        final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        /**
         * Sent in order, once, in reply to the client's hello.
         */
        final String[] frames;

        Script(String... frames) {
            this.frames = frames;
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // Other messages are reduced to their "t" value by the regex, so {"t":"queue.cancel"}
            // becomes queue.cancel. A message without a quoted t is recorded whole, because
            // replaceAll leaves text it does not match unchanged.
            if (text.contains("\"t\":\"hello\"")) for (String f : frames) ws.send(f);
            else got.add(text.replaceAll(".*\"t\":\"([^\"]+)\".*", "$1"));
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // Records the close and answers with a normal close code, 1000, so the client's close
            // can complete.
            got.add("close");
            ws.close(1000, null);
        }

        /** The types the client sent, up to its close. */
        List<String> sent() throws InterruptedException {
            List<String> out = new ArrayList<>();
            // Stops at the recorded close, or when five seconds pass with nothing new, so a client
            // that never closes still returns what it sent.
            for (String t = got.poll(5, TimeUnit.SECONDS); t != null && !t.equals("close"); t = got.poll(5, TimeUnit.SECONDS)) out.add(t);
            return out;
        }
    }

    /**
     * One WebSocket upgrade is queued per call, so each Room or PartySession built on the returned
     * account meets its own Script. The token, role 7 and region are set directly instead of
     * signing in.
     */
    static Account scripted(MockWebServer lobby, Script script) {
        lobby.enqueue(new MockResponse().withWebSocketUpgrade(script));
        Account a = new Account(new MapHost(), "http://127.0.0.1:" + lobby.getPort());
        a.token = "at_1";
        a.roleId = "7";
        a.region = "kunlun_1";
        return a;
    }

    /**
     * Role 7 matches the roleId that scripted() sets, so this welcome passes the role check.
     */
    static final String WELCOME = "{\"t\":\"welcome\",\"roleId\":\"7\"}";

    /**
     * Builds a room snapshot owned by role 7, with 5v5 and native roster. blue0 fills blue slot 0,
     * red slot 0 holds a bot, and every other slot is empty.
     */
    static String room(String blue0) {
        return "{\"t\":\"custom\",\"room\":{\"code\":\"123456\",\"ownerRoleId\":\"7\",\"mapMode\":\"5v5\",\"roster\":\"native\",\"blue\":["
                + blue0 + ",{\"kind\":\"empty\"},{\"kind\":\"empty\"},{\"kind\":\"empty\"},{\"kind\":\"empty\"}],\"red\":["
                + "{\"kind\":\"bot\"},{\"kind\":\"empty\"},{\"kind\":\"empty\"},{\"kind\":\"empty\"},{\"kind\":\"empty\"}]}}";
    }

    /** Runs a Room against the frames; its error, or "match" once a match is taken. */
    static String roomOutcome(MockWebServer lobby, String... frames) throws Exception {
        // An IOException from the constructor or update becomes the returned message. The Room is
        // closed by try-with-resources on both paths.
        try (Room r = new Room(scripted(lobby, new Script(frames)), "")) {
            until(() -> r.match != null, r::update);
            return "match";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    void roomChecksTheSnapshotAndTheMatchSeat() throws Exception {
        String me = "{\"kind\":\"player\",\"roleId\":\"7\",\"name\":\"甲\",\"ready\":true}";
        String start = "{\"t\":\"match.start\",\"match\":{\"matchId\":\"m1\",\"playerId\":\"r_7\"}}";
        try (MockWebServer lobby = new MockWebServer()) {
            // The successful path: a matching welcome, a room in which role 7 sits, and a seat for
            // r_7.
            assertEquals("match", roomOutcome(lobby, WELCOME, room(me), start));
            // Each case below changes one thing: welcome for role 8, a refused join reply, a 3v3
            // room, blue slot 0 held by role 8 so role 7 has no seat, the room withdrawn, a seat
            // for r_8, and a spectate seat.
            assertEquals("角色不一致，请重新登录", roomOutcome(lobby, "{\"t\":\"welcome\",\"roleId\":\"8\"}"));
            assertEquals("未找到房间，请核对大区和房间号", roomOutcome(lobby, WELCOME, "{\"t\":\"reply\",\"ok\":false,\"code\":14003}"));
            assertEquals("请加入原生客户端创建的五人房间", roomOutcome(lobby, WELCOME, room(me).replace("5v5", "3v3")));
            assertEquals("房间已满，请更换房间", roomOutcome(lobby, WELCOME, room(me.replace("\"7\"", "\"8\""))));
            assertEquals("已离开房间", roomOutcome(lobby, WELCOME, room(me), "{\"t\":\"custom\",\"room\":null}"));
            assertEquals("未获得有效的对局位置", roomOutcome(lobby, WELCOME, room(me), start.replace("r_7", "r_8")));
            assertEquals("未获得有效的对局位置", roomOutcome(lobby, WELCOME, room(me), start.replace("}}", ",\"spectate\":true}}")));
        }
    }

    @Test
    void partyCloseLeavesWhatItIsIn() throws Exception {
        String party = "{\"t\":\"party\",\"party\":{\"code\":\"123456\",\"leaderRoleId\":\"7\",\"members\":[]}}";
        // Each case stops at a deeper stage: party, queue, ready check, then draft.
        String[][] cases = {
                {party},
                {party, "{\"t\":\"queue\",\"queue\":{\"since\":1}}"},
                {party, "{\"t\":\"queue\",\"queue\":{\"since\":1}}", "{\"t\":\"ready\",\"ready\":{\"deadline\":1}}"},
                {party, "{\"t\":\"draft\",\"draft\":{\"phase\":\"ban\"}}"}};
        // Closing in a party sends party.leave. Closing in a queue sends queue.cancel first, and
        // closing in a ready check sends ready.decline first. Closing in a draft sends nothing
        // after party.create.
        String[] expected = {"[party.create, party.leave]", "[party.create, queue.cancel, party.leave]",
                "[party.create, ready.decline, party.leave]", "[party.create]"};
        try (MockWebServer lobby = new MockWebServer()) {
            for (int i = 0; i < cases.length; i++) {
                // WELCOME is put first, so each case only lists the frames that follow it.
                String[] frames = new String[cases[i].length + 1];
                frames[0] = WELCOME;
                System.arraycopy(cases[i], 0, frames, 1, cases[i].length);
                Script script = new Script(frames);
                // With an empty code the session creates a party, which is why party.create leads
                // every expected list.
                PartySession s = new PartySession(scripted(lobby, script), "", "");
                String last = cases[i][cases[i].length - 1];
                // Waits for the field that matches the case's last frame, so the close happens in
                // that stage.
                until(() -> last.contains("draft") ? s.draft != null : last.contains("ready") ? s.ready != null
                        : last.contains("queue") ? s.queue != null : s.party != null, s::update);
                s.close();
                assertEquals(expected[i], script.sent().toString());
            }
            // A party frame holding null ends the session, and the next update throws with its
            // reason.
            PartySession dropped = new PartySession(scripted(lobby, new Script(WELCOME, "{\"t\":\"party\",\"party\":null}")), "", "");
            assertEquals("已退出队伍", assertThrows(IOException.class, () -> until(() -> false, dropped::update)).getMessage());
            dropped.close();
        }
    }
}
