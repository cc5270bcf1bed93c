/*
 * Game-server stand-in: everything the stand-in knows, in memory. Players (accounts) with their
 * sessions and codes, one role per region of regions.json, and what the hall keeps per account or
 * role; matches are recorded here by the battle side. Every handler runs while holding this
 * object's lock (GameServer.dispatch), so plain collections suffice; code that touches it from
 * elsewhere (e.g. a WebSocket listener) must synchronize on it too.
 */
package com.valvavo.stub;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.valvavo.stub.Routes.Fail;

public final class State {
    public static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    /** Region ids and names, and hero ids and names, as the client bundles them. */
    public final Map<String, String> regions = new LinkedHashMap<>();
    public final Map<String, String> heroes = new LinkedHashMap<>();
    /** Access-token lifetime and the support desk's answer delay, in seconds. */
    public long accessTtl = 900, deskDelay = 60;

    public final Map<String, Player> players = new LinkedHashMap<>();
    final Map<String, Player> byName = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Session> refreshes = new HashMap<>();
    final Map<String, Transfer> transfers = new HashMap<>();
    public final Map<String, Role> roles = new LinkedHashMap<>();
    public final Map<String, Sect> sects = new LinkedHashMap<>();
    /** Chat lines per channel key: "world/REGION", "recruit/REGION" or "sect/SECTID". */
    public final Map<String, List<Map<String, Object>>> chat = new HashMap<>();
    public final List<Match> matches = new ArrayList<>();
    public final Map<String, Ticket> tickets = new LinkedHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private long skew;
    private long serial = 100000;

    State() {
        for (JsonValue r : resource("/regions.json")) regions.put(r.getString("id"), r.getString("name", r.getString("id")));
        for (JsonValue h = resource("/heroes.json").child; h != null; h = h.next) heroes.put(h.name, h.asString());
    }

    private static JsonValue resource(String name) {
        try (InputStream in = State.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException(name + " is not on the classpath");
            return new JsonReader().parse(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- clock and ids ----

    public long now() {
        return System.currentTimeMillis() + skew;
    }

    /** Moves the stand-in's clock forward, so tokens expire and the support desk answers. */
    public synchronized void advance(long millis) {
        skew += millis;
    }

    public LocalDate today() {
        return Instant.ofEpochMilli(now()).atZone(ZONE).toLocalDate();
    }

    public String iso(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).toOffsetDateTime().toString();
    }

    public String nextId() {
        return Long.toString(++serial);
    }

    public String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** A code to type by hand: capitals and digits without look-alikes. */
    String code(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    /** Typed codes may carry the spaces the client shows between groups, and lower case. */
    static String typed(String code) {
        return code.replaceAll("[\\s-]", "").toUpperCase();
    }

    // ---- accounts, sessions and tokens ----

    public static final class Player {
        public final String id;
        public String username = "", password = "", guestToken = "", recoveryKey = "", region;
        public boolean guest, wechat;
        public long createdAt;
        public int exp;
        public final Map<String, Long> balances = new LinkedHashMap<>();
        public final Set<String> heroes = new LinkedHashSet<>(), skins = new LinkedHashSet<>();
        public final Map<String, Integer> items = new LinkedHashMap<>();
        /** Roles by region id. */
        public final Map<String, Role> roles = new LinkedHashMap<>();
        // Hall state kept per account.
        public final Set<String> storeRequests = new HashSet<>(), claimedTasks = new HashSet<>(),
                claimedMissions = new HashSet<>(), claimedChests = new HashSet<>();
        public final List<LocalDate> checkins = new ArrayList<>();
        public int purchases, eventTokens, dust, runeActive, upgrades;
        public final List<Map<String, Object>> runePages = new ArrayList<>();
        public final Map<String, List<Integer>> inscriptions = new LinkedHashMap<>();
        /** Videos watched in the WeChat mini-game: placement id and time. */
        public final List<Map.Entry<String, Long>> watches = new ArrayList<>();
        public final Map<String, String> feedbackRequests = new HashMap<>();

        Player(String id) {
            this.id = id;
        }

        public int level() {
            return 1 + exp / 100;
        }

        public String roleName() {
            return guest && username.isEmpty() ? "游客" + id.substring(id.length() - 4) : username;
        }
    }

    public static final class Session {
        public final Player player;
        public final String device, refresh;
        /** 0 while live; otherwise the code its tokens now get (11013 ended elsewhere, 11001 logged out). */
        public int ended;
        String access = "";

        Session(Player player, String device, String refresh) {
            this.player = player;
            this.device = device;
            this.refresh = refresh;
        }
    }

    static final class Token {
        final Session session;
        long expiresAt;

        Token(Session session, long expiresAt) {
            this.session = session;
            this.expiresAt = expiresAt;
        }
    }

    record Transfer(Player player, boolean wechat, long expiresAt) {}

    public Player newPlayer(String username, String password, boolean guest) {
        Player p = new Player(nextId());
        p.username = username;
        p.password = password;
        p.guest = guest;
        p.guestToken = guest ? hex(32) : "";
        p.createdAt = now();
        p.region = regions.keySet().iterator().next();
        p.balances.put("spirit_stone", 3000L);
        p.balances.put("jade", 120L);
        p.balances.put("coupon", 0L);
        p.heroes.add(heroes.keySet().iterator().next());
        p.dust = 300;
        p.exp = Integer.getInteger("stub.startExp", 0);   // e.g. 1400 starts new players at level 15 (ranked)
        String[][] pages = {{"命符页一", "青锋剑意"}, {"命符页二", "玄冰护体"}, {"命符页三", "烈焰灼心"}};
        for (String[] page : pages) p.runePages.add(Json.obj("name", page[0], "keystone", page[1]));
        p.inscriptions.put("insc_attack", new ArrayList<>(List.of(1, 1)));
        p.inscriptions.put("insc_guard", new ArrayList<>(List.of(2)));
        p.inscriptions.put("insc_swift", new ArrayList<>(List.of(1)));
        players.put(p.id, p);
        if (!username.isEmpty()) byName.put(username.toLowerCase(), p);
        for (String region : regions.keySet()) {
            Role r = new Role(nextId(), region, p);
            p.roles.put(region, r);
            roles.put(r.id, r);
            r.mail("欢迎来到" + regions.get(region), "道友 " + r.name + " 初入" + regions.get(region) + "，附上灵石与灵石袋，祝仙途顺遂。",
                    List.of(Json.obj("currency", "spirit_stone", "amount", 500), Json.obj("id", "stone_pouch", "amount", 1)), now());
        }
        return p;
    }

    Player named(String username) {
        return byName.get(username.toLowerCase());
    }

    void rename(Player p, String username) {
        p.username = username;
        byName.put(username.toLowerCase(), p);
    }

    /**
     * The sign-in reply. A new session ends the account's other live sessions from the same kind
     * of device (11013 on their next call); an existing session gets a fresh access token and
     * keeps its refresh token.
     */
    Map<String, Object> signIn(Player p, String device, Session keep) {
        Session s = keep;
        if (s == null) {
            endSessions(p, device, 11013);
            s = new Session(p, device.isEmpty() ? "pc" : device, "rt_" + hex(24));
            refreshes.put(s.refresh, s);
        }
        Token old = tokens.get(s.access);
        if (old != null) old.expiresAt = Math.min(old.expiresAt, now());
        s.access = "at_" + hex(16);
        tokens.put(s.access, new Token(s, now() + accessTtl * 1000));
        return Json.obj("accountId", p.id, "accessToken", s.access, "refreshToken", s.refresh, "accessExpiresIn", accessTtl);
    }

    /** Ends the player's live sessions (of one device class, or all when device is null). */
    void endSessions(Player p, String device, int code) {
        for (Session s : refreshes.values())
            if (s.player == p && s.ended == 0 && (device == null || s.device.equals(device))) s.ended = code;
    }

    Session session(String access) throws Fail {
        Token t = tokens.get(access);
        if (t == null) throw new Fail(11001);
        if (t.session.ended != 0) throw new Fail(t.session.ended);
        if (now() >= t.expiresAt) throw new Fail(11003);
        Role current = t.session.player.roles.get(t.session.player.region);
        if (current != null) current.lastSeen = now();
        return t.session;
    }

    /** A refresh token's session: 11002 when unknown or logged out, 11013 when ended elsewhere. */
    Session refreshSession(String refresh) throws Fail {
        Session s = refreshes.get(refresh);
        if (s == null || s.ended == 11001) throw new Fail(11002);
        if (s.ended != 0) throw new Fail(s.ended);
        return s;
    }

    /** A new one-time code replaces the account's earlier one; it lasts five minutes. */
    String issueTransfer(Player p, boolean wechat) {
        transfers.values().removeIf(t -> t.player() == p);
        String code = code(12);
        transfers.put(code, new Transfer(p, wechat, now() + 300_000));
        return code;
    }

    void dropTransfers(Player p) {
        transfers.values().removeIf(t -> t.player() == p);
    }

    // ---- roles and what they hold ----

    public static final class Role {
        public final String id, regionId, name;
        public final Player player;
        public long lastSeen;
        public String sectId = "";
        /** Friends' role ids; open requests as sender role id to message. */
        public final Set<String> friends = new LinkedHashSet<>();
        public final Map<String, String> requests = new LinkedHashMap<>();
        public final List<Mail> mails = new ArrayList<>();
        public final Set<String> claimedMilestones = new HashSet<>();
        public int chatSent;

        Role(String id, String regionId, Player player) {
            this.id = id;
            this.regionId = regionId;
            this.player = player;
            name = player.roleName();
        }

        public Mail mail(String title, String body, List<Map<String, Object>> attachments, long at) {
            Mail m = new Mail("m" + id + "_" + (mails.size() + 1), title, body, attachments, at);
            mails.add(m);
            return m;
        }
    }

    public static final class Mail {
        public final String id, title, body;
        public final List<Map<String, Object>> attachments;
        public final long sentAt;
        public boolean read, claimed;

        Mail(String id, String title, String body, List<Map<String, Object>> attachments, long sentAt) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.attachments = attachments;
            this.sentAt = sentAt;
            claimed = attachments.isEmpty();
        }
    }

    /**
     * Pays rewards {currency|id, amount}: spirit_stone, jade and coupon to the wallet, exp and
     * dust to their counters, anything else into the bag.
     */
    public void pay(Player p, List<Map<String, Object>> rewards) {
        for (Map<String, Object> r : rewards) {
            String what = (String) (r.containsKey("currency") ? r.get("currency") : r.get("id"));
            int amount = ((Number) r.get("amount")).intValue();
            if (p.balances.containsKey(what)) p.balances.merge(what, (long) amount, Long::sum);
            else if (what.equals("exp")) p.exp += amount;
            else if (what.equals("dust")) p.dust += amount;
            else p.items.merge(what, amount, Integer::sum);
        }
    }

    /** Online while its client was heard from in the last minute, in battle while in a live match. */
    public String status(Role r) {
        for (Match m : matches) if (m.endedAt == 0 && m.seats.containsKey(r.id)) return "in_battle";
        return now() - r.lastSeen < 60_000 ? "online" : "offline";
    }

    public static final class Sect {
        public final String id, regionId, nameZh;
        public String leaderRoleId;
        public final long createdAt;
        /** Member role ids to contribution, in joining order. */
        public final Map<String, Integer> members = new LinkedHashMap<>();
        public final Map<String, LocalDate> checkins = new HashMap<>();

        Sect(String id, String regionId, String nameZh, String leaderRoleId, long createdAt) {
            this.id = id;
            this.regionId = regionId;
            this.nameZh = nameZh;
            this.leaderRoleId = leaderRoleId;
            this.createdAt = createdAt;
            members.put(leaderRoleId, 0);
        }
    }

    // ---- matches (filled in by the battle side) ----

    /**
     * One online match; endedAt 0 while it runs. seats holds each taking part role's line. Each
     * seat's client streams a compact state over /ws/battle: the last one from the first seat still
     * linked is kept for spectators (watchers) and for a client that rejoins.
     */
    public static final class Match {
        public final String id, regionId, modeId, mapMode;
        public final long startedAt;
        public long endedAt;
        public int frames, spectators;
        public String blueName = "青霄", redName = "赤炎";
        public String ruleset = "bot", aiTier = "normal", winner = "", state = "";
        public final Map<String, Seat> seats = new LinkedHashMap<>();
        /** Spectators' links; each gets every streamed state and the result. */
        public final List<okhttp3.WebSocket> watchers = new ArrayList<>();
        /** The seats' links, oldest first; each gets the result. */
        public final List<okhttp3.WebSocket> links = new ArrayList<>();

        public Match(String id, String regionId, String modeId, String mapMode, long startedAt) {
            this.id = id;
            this.regionId = regionId;
            this.modeId = modeId;
            this.mapMode = mapMode;
            this.startedAt = startedAt;
        }
    }

    public static final class Seat {
        public String heroId = "", team = "blue";
        public boolean win, invalid;
        public int kills, deaths, assists;
    }

    /**
     * Starts a match in the role's region and seats the role on blue; returns the match info that
     * the client's begin() reads. A party or room match seats its other roles
     * with joinMatch; each seat's client identifies on /ws/battle with matchId and its token.
     */
    public Map<String, Object> createMatch(Role role, String modeId, String mapMode, String ruleset) {
        Match m = new Match("mt" + nextId(), role.regionId, modeId, mapMode, now());
        m.ruleset = ruleset;
        matches.add(m);
        return joinMatch(m, role, "blue");
    }

    public Map<String, Object> joinMatch(Match m, Role role, String team) {
        m.seats.computeIfAbsent(role.id, k -> new Seat()).team = team;
        return matchInfo(m, role);
    }

    public Map<String, Object> matchInfo(Match m, Role role) {
        return Json.obj("matchId", m.id, "wsPath", "/ws/battle", "modeId", m.modeId, "mapMode", m.mapMode, "ruleset", m.ruleset,
                "aiTier", m.aiTier, "playerId", "r_" + role.id, "team", m.seats.get(role.id).team, "spectate", false);
    }

    public Match match(String id) {
        for (Match m : matches) if (m.id.equals(id)) return m;
        return null;
    }

    /** The unfinished match the role holds a seat in, or null. */
    public Match running(Role role) {
        for (Match m : matches) if (m.endedAt == 0 && m.seats.containsKey(role.id)) return m;
        return null;
    }

    /** Ends a running match: every seat wins or loses by its team. */
    public void finish(Match m, String winner) {
        if (m.endedAt != 0) return;
        m.endedAt = now();
        m.winner = winner;
        for (Seat s : m.seats.values()) s.win = s.team.equals(winner);
    }

    /** Finished matches of a role, oldest first; ranked only when asked. */
    public List<Match> finished(Role r, boolean rankedOnly) {
        List<Match> out = new ArrayList<>();
        for (Match m : matches)
            if (m.endedAt != 0 && m.seats.containsKey(r.id) && (!rankedOnly || m.modeId.startsWith("ranked_"))) out.add(m);
        return out;
    }

    // ---- online adventures ----

    /** Online adventure progress per "roleId/mode" (mode stage or world), as BattleApi keeps it. */
    public final Map<String, Map<String, Object>> progress = new HashMap<>();
    /** Players on /ws/world by role id: region, place, position and when they were last heard from. */
    public final Map<String, Map<String, Object>> travellers = new LinkedHashMap<>();

    // ---- support tickets ----

    public static final class Ticket {
        public final String id, category, content, contact, matchId, regionId, platform;
        public final Player player;
        public final String roleId;
        public String status = "open";
        public final List<Map<String, Object>> messages = new ArrayList<>();
        public long revision = 1, createdAt, lastUserAt, deskAt;
        public int rating;

        Ticket(String id, Player player, String roleId, String category, String content, String contact,
               String matchId, String regionId, String platform) {
            this.id = id;
            this.player = player;
            this.roleId = roleId;
            this.category = category;
            this.content = content;
            this.contact = contact;
            this.matchId = matchId;
            this.regionId = regionId;
            this.platform = platform;
        }
    }
}
