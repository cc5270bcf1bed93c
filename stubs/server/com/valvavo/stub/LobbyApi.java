/*
 * Game-server stand-in: the lobby socket /ws/lobby with its custom rooms, parties, matchmaking
 * queue, ready check, ranked ban/pick draft and the blind pick of other queues, and the public
 * party list GET parties/recommended.
 * The queue fills every empty seat with bots once -Dstub.queueDelay=SECONDS (5) have passed; bots
 * accept the ready check, ban and pick for themselves, and leave heroes for the humans while the
 * pool is small. Deadlines follow State.now(), checked four times a second while a lobby socket is
 * open; -Dstub.lobbyPace=N makes the ready check and draft deadlines N times longer (for a slow
 * machine run by hand). Codes: 10002 bad input, 10010 unknown hero, 11018 no role in that region,
 * 14003 no such room, 14004 seat taken or party full, 14008 owner or leader only, 14009 unknown
 * mode, 14011 too few heroes left to ban, 14012 a member below level 15 (ranked), 14013 busy
 * (queued, ready check or draft), 14014 no such party, 14015 not this seat's turn, 14022 not
 * everyone ready.
 */
package com.valvavo.stub;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.valvavo.stub.Routes.Call;
import com.valvavo.stub.Routes.Fail;
import com.valvavo.stub.State.Role;
import com.valvavo.stub.State.Session;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

final class LobbyApi {
    static final int RANKED_LEVEL = 15;
    /** Party modes: id, title and team size (also the party's largest size). */
    static final String[][] MODES = {{"match_5v5", "仙谷匹配 5V5", "5"}, {"ranked_5v5", "问道排位 5V5", "5"},
            {"ranked_3v3", "问道排位 3V3", "3"}, {"ranked_1v1", "问道排位 1V1", "1"}};
    static final Set<String> LANES = Set.of("top", "jungle", "mid", "bot", "support");
    static final Set<String> SPELLS = Set.of("s_flash", "s_ignite", "s_heal", "s_smite", "s_tp", "s_barrier", "s_exhaust", "s_cleanse", "s_ghost");
    static final String[] SIDES = {"blue", "red"};
    /** Seconds: ready check, intent, ban (whole phase), each pick turn, final confirmation. */
    static final long PACE = Long.getLong("stub.lobbyPace", 1),
            READY = 15 * PACE, INTENT = 10 * PACE, BAN = 20 * PACE, PICK = 20 * PACE, FINAL = 15 * PACE;

    final long queueDelay = Long.getLong("stub.queueDelay", 5) * 1000;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Room> rooms = new HashMap<>();
    final Map<String, Party> parties = new LinkedHashMap<>();
    final Set<Conn> conns = new LinkedHashSet<>();
    private Thread ticker;

    private LobbyApi() {}

    static void install(Routes r) {
        LobbyApi lobby = new LobbyApi();
        r.add("GET", "/ws/lobby", c -> new MockResponse().withWebSocketUpgrade(lobby.new Conn(c.state)));
        r.add("GET", "/api/v1/parties/recommended", lobby::recommended);
    }

    /** The mode row of a party mode id (14009 for any other id). */
    static String[] mode(String id) throws Fail {
        for (String[] m : MODES) if (m[0].equals(id)) return m;
        throw new Fail(14009);
    }

    /** Team size of a party's mode, which is always a known one. */
    static int size(Party p) {
        for (String[] m : MODES) if (m[0].equals(p.modeId)) return Integer.parseInt(m[2]);
        return 5;
    }

    /** Six digits, unused by any room or party, so it can be typed into the join prompts. */
    private String newCode() {
        String code;
        do code = Integer.toString(100000 + random.nextInt(900000));
        while (rooms.containsKey(code) || parties.containsKey(code));
        return code;
    }

    static String avatar(State st, Role r) {
        for (String h : r.player.heroes) if (st.heroes.containsKey(h)) return h;
        return st.heroes.keySet().iterator().next();
    }

    static Map<String, Object> rank(State st, Role r) {
        Map<String, Object> rank = AccountApi.rank(st, r);
        rank.put("divisionLabel", rank.get("stars") + "星");
        return rank;
    }

    static Map<String, Object> chatLine(State st, Role from, String channel, String text) {
        return Json.obj("fromRoleId", from.id, "fromName", from.name, "text", text, "kind", "text", "channel", channel,
                "sentAt", st.iso(st.now()), "at", st.now());
    }

    /** Adds a line to the region's recruit channel that the hall's chat page lists. */
    static void recruitLine(State st, Role from, String text) {
        List<Map<String, Object>> lines = st.chat.computeIfAbsent("recruit/" + from.regionId, k -> new ArrayList<>());
        lines.add(chatLine(st, from, "recruit", text));
        if (lines.size() > 200) lines.remove(0);
    }

    /** Open, idle parties of the caller's region that still have room, in the asked mode if any. */
    private Object recommended(Call c) throws Fail {
        Role me = c.role();
        List<Object> rows = new ArrayList<>();
        for (Party p : parties.values()) {
            int max = size(p);
            if (!p.openRecruit || p.busy() || p.members.size() >= max || !p.leader().regionId.equals(me.regionId)) continue;
            if (!c.query("modeId").isEmpty() && !c.query("modeId").equals(p.modeId)) continue;
            rows.add(Json.obj("code", p.code, "title", p.leader().name + " 的" + mode(p.modeId)[1] + "车队 · 缺 " + (max - p.members.size()) + " 人",
                    "leaderName", p.leader().name, "memberCount", p.members.size(), "maxSize", max, "modeId", p.modeId));
        }
        return Json.obj("parties", rows);
    }

    /** A human taking part in a match: the role, its team and its hero ("" for the client's own). */
    record Taker(Role role, String team, String heroId) {}

    /**
     * The match info each human of a finished room or draft is sent into, one matchId
     * for all of them.
     */
    static List<Map<String, Object>> startMatch(State st, List<Taker> humans, String modeId, String mapMode, String ruleset) {
        State.Match m = st.match((String) st.createMatch(humans.get(0).role(), modeId, mapMode, ruleset).get("matchId"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Taker t : humans) {
            out.add(st.joinMatch(m, t.role(), t.team()));
            m.seats.get(t.role().id).heroId = t.heroId();
        }
        return out;
    }

    // ---- the socket ----

    /** One lobby socket; after hello it speaks for one role. */
    final class Conn extends WebSocketListener {
        final State st;
        WebSocket socket;
        Session session;
        Role role;
        Party party;
        Room room;
        boolean gone;

        Conn(State st) {
            this.st = st;
        }

        void send(Object... pairs) {
            if (!gone) socket.send(Json.write(Json.obj(pairs)));
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            socket = ws;
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (st) {
                receive(text);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            synchronized (st) {
                drop();
            }
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            synchronized (st) {
                drop();
            }
        }

        /** The socket ended: the role leaves its room and party. */
        void drop() {
            if (gone) return;
            gone = true;
            conns.remove(this);
            leaveRoom(this);
            leaveParty(this);
        }

        /** Tells the client why, then ends the socket. */
        void kick(String reason) {
            send("t", "kicked", "reason", reason);
            drop();
            socket.close(1000, "kicked");
        }

        private void receive(String text) {
            if (gone) return;
            JsonValue m;
            try {
                m = new JsonReader().parse(text);
            } catch (RuntimeException e) {
                return;
            }
            if (m == null || !m.isObject()) return;
            String t = m.getString("t", "");
            int rid = m.getInt("rid", 0);
            if (t.equals("ping")) return;
            try {
                if (t.equals("hello")) {
                    hello(m);
                    return;
                }
                if (role == null) throw new Fail(11001);
                role.lastSeen = st.now();
                handle(this, t, m);
                send("t", "reply", "rid", rid, "ok", true);
            } catch (Fail f) {
                send("t", "reply", "rid", rid, "ok", false, "code", f.code);
                if (role == null) {
                    gone = true;
                    socket.close(1000, "hello");
                }
            }
        }

        private void hello(JsonValue m) throws Fail {
            if (role != null) throw new Fail(10002);
            Session s = st.session(m.getString("token", ""));
            Role r = s.player.roles.get(m.getString("regionId", s.player.region));
            if (r == null) throw new Fail(11018);
            session = s;
            role = r;
            r.lastSeen = st.now();
            conns.add(this);
            startTicker(st);
            send("t", "welcome", "roleId", r.id);
        }
    }

    private void handle(Conn c, String t, JsonValue m) throws Fail {
        State st = c.st;
        switch (t) {
            case "custom.create" -> createRoom(c, m);
            case "custom.join" -> joinRoom(c, rooms.get(State.typed(m.getString("code", ""))));
            case "custom.move", "custom.addBot", "custom.removeBot" -> roomSlot(c, t.substring(7), m);
            case "custom.update" -> updateRoom(c, m);
            case "custom.start" -> startRoom(c);
            case "party.create" -> {
                Party p = new Party(newCode(), mode(m.getString("modeId", "match_5v5"))[0]);
                joinParty(c, p);
                parties.put(p.code, p);
                sendParty(p);
            }
            case "party.join" -> {
                Party p = parties.get(m.getString("code", "").trim());
                if (p == null) throw new Fail(14014);
                if (p == c.party) return;
                if (p.busy()) throw new Fail(14013);
                if (p.members.size() >= size(p)) throw new Fail(14004);
                joinParty(c, p);
                sendParty(p);
            }
            case "party.mode" -> {
                Party p = leading(c);
                String[] mode = mode(m.getString("modeId", ""));
                if (p.members.size() > Integer.parseInt(mode[2])) throw new Fail(14004);
                p.modeId = mode[0];
                sendParty(p);
            }
            case "party.settings" -> {
                Party p = leading(c);
                p.openRecruit = m.getBoolean("openRecruit", p.openRecruit);
                sendParty(p);
            }
            case "party.lanes" -> {
                Member me = member(c);
                JsonValue lanes = m.get("lanes");
                if (lanes == null || !lanes.isArray() || lanes.size != 2 || !LANES.contains(lanes.getString(0)) || !LANES.contains(lanes.getString(1))
                        || lanes.getString(0).equals(lanes.getString(1))) throw new Fail(10002);
                me.lanes = List.of(lanes.getString(0), lanes.getString(1));
                sendParty(c.party);
            }
            case "party.ready" -> {
                Member me = member(c);
                if (c.party.busy()) throw new Fail(14013);
                me.ready = m.getBoolean("ready", true);
                sendParty(c.party);
            }
            case "party.remindReady" -> {
                member(c);
                Party p = c.party;
                int ready = 0;
                for (Member x : p.members) if (x.ready || x.conn.role == p.leader()) ready++;
                partyChat(p, c.role, "召集：请道友们尽快准备（已准备 " + ready + "/" + p.members.size() + "）");
            }
            case "party.recruit" -> {
                member(c);
                Party p = c.party;
                int max = size(p);
                if (p.members.size() >= max) throw new Fail(14004);
                recruitLine(st, c.role, "【组队招募】" + mode(p.modeId)[1] + " 房号 #" + p.code + "，还差 " + (max - p.members.size()) + " 人");
            }
            case "party.invite" -> invite(c, m.getString("roleId", ""));
            case "party.leave" -> leaveParty(c);
            case "queue.start" -> {
                Party p = leading(c);
                for (Member x : p.members) if (!x.ready && x.conn.role != p.leader()) throw new Fail(14022);
                if (p.modeId.startsWith("ranked_"))
                    for (Member x : p.members) if (x.conn.role.player.level() < RANKED_LEVEL) throw new Fail(14012);
                p.queuedAt = st.now();
                sendQueue(p);
            }
            case "queue.cancel" -> {
                member(c);
                if (c.party.queuedAt == 0) throw new Fail(14015);
                c.party.queuedAt = 0;
                sendQueue(c.party);
            }
            case "ready.accept", "ready.decline" -> {
                Seat s = seat(c, "ready");
                if (t.equals("ready.decline")) decline(c.party.game, s);
                else {
                    s.accepted = true;
                    if (c.party.game.allAccepted()) allAccepted(c.party.game);
                    else sendReady(c.party.game);
                }
            }
            case "draft.intent" -> {
                Seat s = seat(c, null);
                if (!s.game.phase.equals("intent") && !(s.game.phase.equals("pick") && !s.locked)) throw new Fail(14015);
                s.intent = hero(s.game, m, false);
                sendDraft(s.game);
            }
            case "draft.ban" -> {
                Seat s = seat(c, "ban");
                if (s.banned) throw new Fail(14015);
                String hero = hero(s.game, m, true);
                if (s.game.free() - 1 < s.game.humans()) throw new Fail(14011);
                s.game.ban(s, hero);
                if (s.game.humansToBan() == 0) pickPhase(s.game);
                else sendDraft(s.game);
            }
            case "draft.pick" -> {
                Seat s = seat(c, "pick");
                if (!s.game.picking(s)) throw new Fail(14015);
                s.heroId = hero(s.game, m, true);
                s.locked = true;
                if (s.game.ranked || s.game.humansToPick() == 0) nextTurn(s.game);
                else sendDraft(s.game);
            }
            case "draft.loadout" -> {
                Seat s = seat(c, null);
                JsonValue spells = m.get("loadout") == null ? null : m.get("loadout").get("spells");
                if (spells == null || !spells.isArray() || spells.size != 2 || !SPELLS.contains(spells.getString(0))
                        || !SPELLS.contains(spells.getString(1)) || spells.getString(0).equals(spells.getString(1))) throw new Fail(10002);
                s.spells = List.of(spells.getString(0), spells.getString(1));
                sendDraft(s.game);
            }
            case "draft.ready" -> {
                Seat s = seat(c, "final");
                s.ready = true;
                if (s.game.humansReady()) play(s.game);
                else sendDraft(s.game);
            }
            case "chat.send" -> {
                String text = m.getString("text", "").trim();
                if (text.isEmpty() || text.codePointCount(0, text.length()) > 120) throw new Fail(10002);
                switch (m.getString("channel", "")) {
                    case "party" -> {
                        member(c);
                        partyChat(c.party, c.role, text);
                    }
                    case "draft" -> {
                        Game g = seat(c, null).game;
                        Map<String, Object> line = Json.obj("channel", "draft", "fromName", c.role.name, "text", text);
                        for (Seat s : g.seats) if (s.member != null) s.member.conn.send("t", "chat", "line", line);
                    }
                    case "recruit" -> recruitLine(st, c.role, text);
                    default -> throw new Fail(10002);
                }
            }
            default -> throw new Fail(10002);
        }
    }

    // ---- custom rooms ----

    /** A five-a-side room; owner and humans hold seats, the rest are empty or bots. */
    static final class Room {
        final String code, ruleset;
        Conn owner;
        final Slot[][] slots = new Slot[2][5];

        Room(String code, String ruleset, Conn owner) {
            this.code = code;
            this.ruleset = ruleset;
            this.owner = owner;
            for (Slot[] side : slots) for (int i = 0; i < 5; i++) side[i] = new Slot();
        }

        Slot of(Conn c) {
            for (Slot[] side : slots) for (Slot s : side) if (s.conn == c) return s;
            return null;
        }
    }

    static final class Slot {
        String kind = "empty", heroId = "";
        Conn conn;
        boolean ready;

        void clear() {
            kind = "empty";
            heroId = "";
            conn = null;
            ready = false;
        }
    }

    private void createRoom(Conn c, JsonValue m) throws Fail {
        if (!"5v5".equals(m.getString("mapMode", "")) || !"native".equals(m.getString("roster", ""))) throw new Fail(10002);
        Room room = new Room(newCode(), m.getString("ruleset", "match"), c);
        rooms.put(room.code, room);
        joinRoom(c, room);
    }

    /** Takes the first empty seat, blue first; the role's other lobby socket in a room is ended. */
    private void joinRoom(Conn c, Room room) throws Fail {
        if (room == null) throw new Fail(14003);
        if (room.of(c) != null) return;
        Slot free = null;
        for (Slot[] side : room.slots) for (Slot s : side) if (free == null && s.kind.equals("empty")) free = s;
        if (free == null) throw new Fail(14004);
        for (Conn other : List.copyOf(conns)) if (other != c && other.role == c.role && other.room != null) other.kick("replaced");
        leaveRoom(c);
        free.kind = "player";
        free.conn = c;
        free.ready = room.owner == c;
        c.room = room;
        sendRoom(room);
    }

    private void roomSlot(Conn c, String action, JsonValue m) throws Fail {
        Room room = c.room;
        if (room == null) throw new Fail(14003);
        int side = List.of(SIDES).indexOf(m.getString("side", "")), slot = m.getInt("slot", -1);
        if (side < 0 || slot < 0 || slot > 4) throw new Fail(10002);
        Slot target = room.slots[side][slot];
        if (!action.equals("move") && room.owner != c) throw new Fail(14008);
        switch (action) {
            case "move" -> {
                if (!target.kind.equals("empty")) throw new Fail(14004);
                Slot mine = room.of(c);
                target.kind = "player";
                target.conn = c;
                target.heroId = mine.heroId;
                target.ready = mine.ready;
                mine.clear();
            }
            case "addBot" -> {
                if (!target.kind.equals("empty")) throw new Fail(14004);
                target.kind = "bot";
            }
            default -> {
                if (!target.kind.equals("bot")) throw new Fail(10002);
                target.clear();
            }
        }
        sendRoom(room);
    }

    /** Ready and hero; the owner starts the game and so stays ready. */
    private void updateRoom(Conn c, JsonValue m) throws Fail {
        if (c.room == null) throw new Fail(14003);
        Slot mine = c.room.of(c);
        if (m.has("heroId")) {
            String hero = m.getString("heroId", "");
            if (!c.st.heroes.containsKey(hero)) throw new Fail(10010);
            mine.heroId = hero;
        }
        if (m.has("ready")) mine.ready = c.room.owner == c || m.getBoolean("ready", false);
        sendRoom(c.room);
    }

    /** Owner only, once every human is ready; empty seats become bots and each human gets the match. */
    private void startRoom(Conn c) throws Fail {
        Room room = c.room;
        if (room == null) throw new Fail(14003);
        if (room.owner != c) throw new Fail(14008);
        List<Conn> humans = new ArrayList<>();
        List<Taker> takers = new ArrayList<>();
        for (int side = 0; side < 2; side++)
            for (Slot s : room.slots[side]) {
                if (s.kind.equals("player") && !s.ready) throw new Fail(14022);
                if (s.kind.equals("player")) {
                    humans.add(s.conn);
                    takers.add(new Taker(s.conn.role, SIDES[side], s.heroId));
                }
            }
        List<Map<String, Object>> matches = startMatch(c.st, takers, "custom_5v5", "5v5", room.ruleset);
        rooms.remove(room.code);
        for (int i = 0; i < humans.size(); i++) {
            humans.get(i).room = null;
            humans.get(i).send("t", "match.start", "match", matches.get(i));
        }
    }

    private void leaveRoom(Conn c) {
        Room room = c.room;
        if (room == null) return;
        c.room = null;
        room.of(c).clear();
        if (room.owner == c) {
            room.owner = null;
            for (Slot[] side : room.slots) for (Slot s : side) if (room.owner == null && s.kind.equals("player")) {
                room.owner = s.conn;
                s.ready = true;
            }
        }
        if (room.owner == null) rooms.remove(room.code);
        else sendRoom(room);
    }

    private void sendRoom(Room room) {
        List<List<Object>> sides = new ArrayList<>();
        for (Slot[] side : room.slots) {
            List<Object> rows = new ArrayList<>();
            for (Slot s : side)
                rows.add(s.kind.equals("player") ? Json.obj("kind", "player", "roleId", s.conn.role.id, "name", s.conn.role.name,
                        "heroId", s.heroId, "ready", s.ready) : s.kind.equals("bot") ? Json.obj("kind", "bot", "name", "人机") : Json.obj("kind", "empty"));
            sides.add(rows);
        }
        Map<String, Object> view = Json.obj("code", room.code, "ownerRoleId", room.owner.role.id, "mapMode", "5v5", "roster", "native",
                "ruleset", room.ruleset, "blue", sides.get(0), "red", sides.get(1));
        for (Slot[] side : room.slots) for (Slot s : side) if (s.conn != null) s.conn.send("t", "custom", "room", view);
    }

    // ---- parties ----

    final class Party {
        final String code;
        String modeId;
        boolean openRecruit = true;
        final List<Member> members = new ArrayList<>();
        /** When the leader started the queue; 0 while not queued. */
        long queuedAt;
        Game game;

        Party(String code, String modeId) {
            this.code = code;
            this.modeId = modeId;
        }

        Role leader() {
            return members.get(0).conn.role;
        }

        boolean busy() {
            return queuedAt != 0 || game != null;
        }
    }

    static final class Member {
        final Conn conn;
        boolean ready;
        List<String> lanes = List.of();

        Member(Conn conn) {
            this.conn = conn;
        }
    }

    private Member member(Conn c) throws Fail {
        if (c.party == null) throw new Fail(14014);
        for (Member x : c.party.members) if (x.conn == c) return x;
        throw new Fail(14014);
    }

    private Party leading(Conn c) throws Fail {
        member(c);
        if (c.party.leader() != c.role) throw new Fail(14008);
        if (c.party.busy()) throw new Fail(14013);
        return c.party;
    }

    /** Leaves the current party first; the role's other lobby socket in a party is ended. */
    private void joinParty(Conn c, Party p) {
        for (Conn other : List.copyOf(conns)) if (other != c && other.role == c.role && other.party != null) other.kick("replaced");
        leaveParty(c);
        p.members.add(new Member(c));
        c.party = p;
    }

    /** A member leaving ends the party's queue, ready check or draft; the next member leads. */
    private void leaveParty(Conn c) {
        Party p = c.party;
        if (p == null) return;
        if (p.game != null && p.game.phase.equals("ready")) decline(p.game, p.game.seatOf(c));
        else if (p.game != null) {
            p.game = null;
            for (Member x : p.members) if (x.conn != c) x.conn.send("t", "draft.end", "reason", "aborted");
        }
        if (p.queuedAt != 0) {
            p.queuedAt = 0;
            sendQueue(p);
        }
        p.members.removeIf(x -> x.conn == c);
        c.party = null;
        if (p.members.isEmpty()) parties.remove(p.code);
        else sendParty(p);
    }

    private void sendParty(Party p) {
        State st = p.members.get(0).conn.st;
        List<Object> members = new ArrayList<>();
        for (Member x : p.members) {
            Role r = x.conn.role;
            members.add(Json.obj("roleId", r.id, "name", r.name, "isLeader", r == p.leader(), "ready", x.ready,
                    "avatarHeroId", avatar(st, r), "lanes", x.lanes, "level", r.player.level(), "rank", rank(st, r)));
        }
        Map<String, Object> view = Json.obj("code", p.code, "modeId", p.modeId, "leaderRoleId", p.leader().id, "openRecruit", p.openRecruit,
                "maxSize", size(p), "members", members);
        for (Member x : p.members) x.conn.send("t", "party", "party", view);
    }

    private void sendQueue(Party p) {
        State st = p.members.get(0).conn.st;
        Object q = p.queuedAt == 0 ? null : Json.obj("since", p.queuedAt, "modeId", p.modeId, "serverTime", st.now());
        for (Member x : p.members) x.conn.send("t", "queue", "queue", q);
    }

    private void partyChat(Party p, Role from, String text) {
        Map<String, Object> line = Json.obj("channel", "party", "fromName", from.name, "text", text);
        for (Member x : p.members) x.conn.send("t", "chat", "line", line);
    }

    /** A friend or sect mate gets a mail with the code, and a party chat line where a party is open. */
    private void invite(Conn c, String roleId) throws Fail {
        member(c);
        Role to = c.st.roles.get(roleId);
        if (to == null || to == c.role || !(c.role.friends.contains(to.id) || !to.sectId.isEmpty() && to.sectId.equals(c.role.sectId)))
            throw new Fail(10002);
        for (Member x : c.party.members) if (x.conn.role == to) throw new Fail(14013);
        String text = c.role.name + " 邀请你加入" + mode(c.party.modeId)[1] + "队伍，房号 #" + c.party.code;
        to.mail("组队邀请", text + "，在组队大厅点「进房」输入房号即可加入。", List.of(), c.st.now());
        for (Conn other : conns)
            if (other.role == to && other.party != null)
                other.send("t", "chat", "line", Json.obj("channel", "party", "fromName", c.role.name, "text", text));
    }

    // ---- ready check and draft ----

    /** One matched lineup: the party's humans and bots on blue, bots on red. */
    final class Game {
        final Party party;
        final State st;
        final boolean ranked;
        final List<Seat> seats = new ArrayList<>();
        final List<Seat> order = new ArrayList<>();
        final Map<String, List<String>> bans = new LinkedHashMap<>();
        String phase = "ready";
        long deadline;
        int turn;

        Game(Party p, State st) {
            party = p;
            this.st = st;
            ranked = p.modeId.startsWith("ranked_");
            bans.put("blue", new ArrayList<>());
            bans.put("red", new ArrayList<>());
            int size = size(p);
            // Humans keep their first lane; bots take the lanes left, and red mirrors blue.
            List<String> spare = new ArrayList<>(List.of("top", "jungle", "mid", "bot", "support"));
            for (Member x : p.members) if (!x.lanes.isEmpty()) spare.remove(x.lanes.get(0));
            for (int side = 0; side < 2; side++)
                for (int i = 0; i < size; i++) {
                    Member x = side == 0 && i < p.members.size() ? p.members.get(i) : null;
                    Seat s = new Seat(this, SIDES[side], x == null ? "人机" + (side * size + i + 1) : x.conn.role.name, x);
                    s.avatar = x == null ? st.heroes.keySet().iterator().next() : avatar(st, x.conn.role);
                    s.rank = x == null ? Json.obj("placement", false, "tierName", "人机") : rank(st, x.conn.role);
                    s.lane = side == 1 ? seats.get(i).lane : x != null && !x.lanes.isEmpty() ? x.lanes.get(0) : spare.isEmpty() ? "mid" : spare.remove(0);
                    s.accepted = x == null;
                    seats.add(s);
                }
            // Snake order: blue 1, red 2, blue 2, ... until both sides have picked.
            int[] next = {0, size};
            for (int k = 0; order.size() < 2 * size; k++) {
                int side = (k + 1) / 2 % 2;
                if (next[side] < (side + 1) * size) order.add(seats.get(next[side]++));
            }
        }

        Seat seatOf(Conn c) {
            for (Seat s : seats) if (s.member != null && s.member.conn == c) return s;
            return null;
        }

        boolean allAccepted() {
            for (Seat s : seats) if (!s.accepted) return false;
            return true;
        }

        int humans() {
            int n = 0;
            for (Seat s : seats) if (s.member != null) n++;
            return n;
        }

        int humansToBan() {
            int n = 0;
            for (Seat s : seats) if (s.member != null && !s.banned) n++;
            return n;
        }

        int humansToPick() {
            int n = 0;
            for (Seat s : seats) if (s.member != null && !s.locked) n++;
            return n;
        }

        boolean humansReady() {
            for (Seat s : seats) if (s.member != null && !s.ready) return false;
            return true;
        }

        boolean taken(String hero) {
            if (bans.get("blue").contains(hero) || bans.get("red").contains(hero)) return true;
            for (Seat s : seats) if (s.heroId.equals(hero)) return true;
            return false;
        }

        int free() {
            int n = 0;
            for (String h : st.heroes.keySet()) if (!taken(h)) n++;
            return n;
        }

        /** The first free hero, past those unlocked humans intend when asked; "" when none. */
        String firstFree(boolean passIntents) {
            Set<String> wanted = new LinkedHashSet<>();
            for (Seat s : seats) if (passIntents && s.member != null && !s.locked) wanted.add(s.intent);
            for (String h : st.heroes.keySet()) if (!taken(h) && !wanted.contains(h)) return h;
            return "";
        }

        void ban(Seat s, String hero) {
            s.banned = true;
            if (!hero.isEmpty()) bans.get(s.side).add(hero);
        }

        Seat acting() {
            return phase.equals("pick") && turn < order.size() ? order.get(turn) : null;
        }

        /** Whether the seat picks now: the seat on its turn, or in a blind pick every human not locked. */
        boolean picking(Seat s) {
            return s == acting() || phase.equals("pick") && !ranked && s.member != null && !s.locked;
        }
    }

    static final class Seat {
        final Game game;
        final String side, name;
        final Member member;
        String heroId = "", intent = "", lane = "", avatar = "";
        Map<String, Object> rank;
        boolean accepted, banned, locked, ready;
        List<String> spells;

        Seat(Game game, String side, String name, Member member) {
            this.game = game;
            this.side = side;
            this.name = name;
            this.member = member;
            spells = member == null ? List.of("s_flash", "s_heal") : List.of("s_flash", "s_ignite");
        }
    }

    /** The caller's seat, in the given phase when one is named. */
    private Seat seat(Conn c, String phase) throws Fail {
        Game g = c.party == null ? null : c.party.game;
        if (g == null || phase == null && g.phase.equals("ready")) throw new Fail(14015);
        if (phase != null && !g.phase.equals(phase)) throw new Fail(14015);
        return g.seatOf(c);
    }

    /** A known hero, for bans and picks also one not banned or taken. */
    private static String hero(Game g, JsonValue m, boolean free) throws Fail {
        String hero = m.getString("heroId", "");
        if (!g.st.heroes.containsKey(hero)) throw new Fail(10010);
        if (free && g.taken(hero)) throw new Fail(10002);
        return hero;
    }

    private void popQueue(Party p, State st) {
        p.queuedAt = 0;
        p.game = new Game(p, st);
        p.game.deadline = st.now() + READY * 1000;
        sendReady(p.game);
    }

    private void sendReady(Game g) {
        int accepted = 0;
        List<Object> seats = new ArrayList<>();
        for (Seat s : g.seats) {
            if (s.accepted) accepted++;
            seats.add(Json.obj("side", s.side, "accepted", s.accepted, "name", s.name, "avatarHeroId", s.avatar, "rank", s.rank));
        }
        for (Seat s : g.seats)
            if (s.member != null)
                s.member.conn.send("t", "ready", "ready", Json.obj("deadline", g.deadline, "serverTime", g.st.now(), "accepted", accepted,
                        "total", g.seats.size(), "meAccepted", s.accepted, "modeId", g.party.modeId, "seats", seats));
    }

    /** The ready check fails: the party is back in its room, told who did not accept. */
    private void decline(Game g, Seat by) {
        Party p = g.party;
        p.game = null;
        for (Member x : p.members) x.conn.send("t", "ready", "ready", null);
        partyChat(p, by.member.conn.role, "未确认对局，已返回队伍");
    }

    /**
     * Ranked goes to the intent phase; other queues to a blind pick, where every human picks at
     * once with no turns (turn past the order) and bots keep no hero, so only blue holds heroes.
     */
    private void allAccepted(Game g) {
        if (!g.ranked) {
            g.phase = "pick";
            g.turn = g.order.size();
            g.deadline = g.st.now() + PICK * 1000;
            sendDraft(g);
            return;
        }
        g.phase = "intent";
        g.deadline = g.st.now() + INTENT * 1000;
        sendDraft(g);
    }

    /**
     * Bots ban first, while enough heroes stay free for each human to ban one and pick one; a
     * human's ban needs a hero left for each human to pick.
     */
    private void banPhase(Game g) {
        g.phase = "ban";
        g.deadline = g.st.now() + BAN * 1000;
        for (Seat s : g.seats)
            if (s.member == null) {
                String hero = g.free() - 1 >= g.humans() + g.humansToBan() ? g.firstFree(true) : "";
                g.ban(s, hero);
            }
        if (g.humansToBan() == 0) pickPhase(g);
        else sendDraft(g);
    }

    private void pickPhase(Game g) {
        g.phase = "pick";
        g.turn = -1;
        nextTurn(g);
    }

    /** Bots pick on their turn while a hero is left for every human still to pick. */
    private void nextTurn(Game g) {
        g.turn++;
        while (g.acting() != null && g.acting().member == null) {
            Seat bot = g.acting();
            bot.heroId = g.free() - 1 >= g.humansToPick() ? g.firstFree(true) : "";
            bot.locked = true;
            g.turn++;
        }
        if (g.acting() == null) {
            g.phase = "final";
            g.deadline = g.st.now() + FINAL * 1000;
            for (Seat s : g.seats) if (s.member == null) s.ready = true;
        } else g.deadline = g.st.now() + PICK * 1000;
        sendDraft(g);
    }

    private void sendDraft(Game g) {
        List<Object> meta = new ArrayList<>();
        for (Seat s : g.seats) meta.add(Json.obj("avatarHeroId", s.avatar, "rank", s.rank));
        for (int i = 0; i < g.seats.size(); i++) {
            Seat me = g.seats.get(i);
            if (me.member == null) continue;
            List<Object> seats = new ArrayList<>();
            for (Seat s : g.seats) {
                boolean acting = g.phase.equals("pick") ? g.picking(s) : g.phase.equals("ban") ? !s.banned
                        : g.phase.equals("intent") && s.member != null;
                seats.add(Json.obj("side", s.side, "name", s.name, "heroId", s.heroId, "intent", s.side.equals(me.side) ? s.intent : "",
                        "lane", s.lane, "locked", s.locked, "acting", acting, "ready", s.ready, "spells", s.spells));
            }
            me.member.conn.send("t", "draft", "draft", Json.obj("kind", g.ranked ? "ranked" : "blind", "phase", g.phase, "mySeat", i, "deadline", g.deadline,
                    "serverTime", g.st.now(), "bans", g.bans, "seats", seats), "seatsMeta", meta);
        }
    }

    /** Every human of the lineup gets the match; the party has done its work. */
    private void play(Game g) {
        Party p = g.party;
        List<Taker> humans = new ArrayList<>();
        for (Seat s : g.seats) if (s.member != null) humans.add(new Taker(s.member.conn.role, s.side, s.heroId));
        String mapMode = size(p) + "v" + size(p);
        List<Map<String, Object>> matches = startMatch(g.st, humans, p.modeId, mapMode, g.ranked ? "ranked" : "match");
        parties.remove(p.code);
        p.game = null;
        int i = 0;
        for (Seat s : g.seats)
            if (s.member != null) {
                s.member.conn.party = null;
                s.member.conn.send("t", "match.start", "match", matches.get(i++));
            }
    }

    // ---- deadlines ----

    private void startTicker(State st) {
        if (ticker != null) return;
        ticker = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (st) {
                    if (conns.isEmpty()) {
                        ticker = null;
                        return;
                    }
                    try {
                        tick(st);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "lobby-deadlines");
        ticker.setDaemon(true);
        ticker.start();
    }

    /** Ends sockets of ended sessions, pops queues and moves ready checks and drafts on at their deadlines. */
    private void tick(State st) {
        for (Conn c : List.copyOf(conns))
            if (c.session.ended != 0) c.kick(c.session.ended == 11013 ? "other_device_login" : "logout_all");
        long now = st.now();
        for (Party p : List.copyOf(parties.values())) {
            if (p.queuedAt != 0 && now >= p.queuedAt + queueDelay) popQueue(p, st);
            Game g = p.game;
            if (g == null || now < g.deadline) continue;
            switch (g.phase) {
                case "ready" -> {
                    for (Seat s : g.seats) if (!s.accepted) {
                        decline(g, s);
                        break;
                    }
                }
                case "intent" -> banPhase(g);
                case "ban" -> {
                    for (Seat s : g.seats) if (!s.banned) g.ban(s, "");
                    pickPhase(g);
                }
                case "pick" -> {
                    for (Seat s : g.seats)
                        if (g.picking(s)) {
                            s.heroId = !s.intent.isEmpty() && !g.taken(s.intent) ? s.intent : g.firstFree(false);
                            s.locked = true;
                        }
                    nextTurn(g);
                }
                default -> play(g);
            }
        }
    }
}
