/*
 * Game-server stand-in: sign-in, session, account, roles, presence and the lobby's profile data.
 * Codes: 11001 no session, 11002 refresh token unknown, 11003 access token stale, 11004 name taken,
 * 11005 bad name, 11006 weak password, 11007 wrong credentials, 11013 signed in elsewhere, 11018 no
 * role in that region, 11021 already has a name, 11022 transfer code invalid, 11024 recovery key
 * invalid.
 */
package com.valvavo.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valvavo.stub.Routes.Call;
import com.valvavo.stub.Routes.Fail;
import com.valvavo.stub.State.Match;
import com.valvavo.stub.State.Player;
import com.valvavo.stub.State.Role;
import com.valvavo.stub.State.Session;

final class AccountApi {
    static final String[] TIERS = {"炼气境", "筑基境", "金丹境", "元婴境", "化神境", "炼虚境", "合体境", "大乘境", "渡劫境", "凌霄仙尊"};

    private AccountApi() {}

    static void install(Routes r) {
        String v = "/api/v1/";
        r.add("POST", v + "auth/guest", AccountApi::guest);
        r.add("POST", v + "auth/login", AccountApi::login);
        r.add("POST", v + "auth/register", AccountApi::register);
        r.add("POST", v + "auth/transfer", AccountApi::transfer);
        r.add("POST", v + "auth/refresh", AccountApi::refresh);
        r.add("POST", v + "auth/recover", AccountApi::recover);
        r.add("POST", v + "auth/logout", AccountApi::logout);
        r.add("GET", v + "account/me", AccountApi::me);
        r.add("POST", v + "account/upgrade", AccountApi::upgrade);
        r.add("POST", v + "account/transfer", AccountApi::issueTransfer);
        r.add("POST", v + "account/recovery", AccountApi::recovery);
        r.add("POST", v + "account/password", AccountApi::password);
        r.add("POST", v + "roles/resume", c -> Json.obj("role", roleRow(c.player().roles.get(c.player().region))));
        r.add("GET", v + "roles", AccountApi::roles);
        r.add("POST", v + "presence/heartbeat", AccountApi::heartbeat);
        r.add("GET", v + "assets", AccountApi::assets);
        r.add("GET", v + "history", AccountApi::history);
        r.add("GET", v + "rank/me", c -> Json.obj("rank", rank(c.state, c.role())));
        r.add("GET", v + "friends", AccountApi::friends);
    }

    // ---- sign-in ----

    private static Object guest(Call c) throws Fail {
        String token = c.str("guestToken");
        Player p = null;
        if (token.isEmpty()) p = c.state.newPlayer("", "", true);
        else for (Player x : c.state.players.values()) if (x.guest && x.guestToken.equals(token)) p = x;
        if (p == null) throw new Fail(11007);
        Map<String, Object> reply = c.state.signIn(p, c.str("deviceClass"), null);
        reply.put("guestToken", p.guestToken);
        return reply;
    }

    private static Object login(Call c) throws Fail {
        Player p = c.state.named(c.str("username"));
        if (p == null || p.password.isEmpty() || !p.password.equals(c.str("password"))) throw new Fail(11007);
        return c.state.signIn(p, c.str("deviceClass"), null);
    }

    private static Object register(Call c) throws Fail {
        String username = c.str("username"), password = c.str("password");
        checkName(c.state, username);
        checkPassword(password);
        return c.state.signIn(c.state.newPlayer(username, password, false), c.str("deviceClass"), null);
    }

    private static void checkName(State st, String username) throws Fail {
        if (!username.matches("[A-Za-z0-9_]{4,20}")) throw new Fail(11005);
        if (st.named(username) != null) throw new Fail(11004);
    }

    private static void checkPassword(String password) throws Fail {
        if (password.length() < 8 || password.length() > 64 || !password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*"))
            throw new Fail(11006);
    }

    /** A transfer code signs in once; a WeChat binding code only from the mini-game, and links it. */
    private static Object transfer(Call c) throws Fail {
        String device = c.str("deviceClass");
        State.Transfer t = c.state.transfers.get(State.typed(c.str("transferCode")));
        if (t == null || t.expiresAt() <= c.state.now() || t.wechat() != device.equals("wechat")) throw new Fail(11022);
        c.state.transfers.values().remove(t);
        if (t.wechat()) t.player().wechat = true;
        return c.state.signIn(t.player(), device, null);
    }

    private static Object refresh(Call c) throws Fail {
        Session s = c.state.refreshSession(c.str("refreshToken"));
        return c.state.signIn(s.player, s.device, s);
    }

    private static Object recover(Call c) throws Fail {
        Player p = c.state.named(c.str("username"));
        if (p == null || p.recoveryKey.isEmpty() || !p.recoveryKey.equals(State.typed(c.str("recoveryKey")))) throw new Fail(11024);
        checkPassword(c.str("newPassword"));
        p.password = c.str("newPassword");
        p.recoveryKey = "";
        c.state.endSessions(p, null, 11013);
        c.state.dropTransfers(p);
        return Json.obj();
    }

    private static Object logout(Call c) throws Fail {
        Session s = c.session();
        s.ended = 11001;
        c.state.dropTransfers(s.player);
        return Json.obj();
    }

    // ---- account page ----

    private static Object me(Call c) throws Fail {
        Player p = c.player();
        return Json.obj("account", Json.obj("accountId", p.id, "username", p.username, "isGuest", p.guest,
                "wechatLinked", p.wechat, "level", p.level(), "hasRecoveryKey", !p.recoveryKey.isEmpty()));
    }

    /** A guest takes a name and password; its roles and assets stay, and the guest token ends. */
    private static Object upgrade(Call c) throws Fail {
        Session s = c.session();
        Player p = s.player;
        if (!p.guest) throw new Fail(11021);
        checkName(c.state, c.str("username"));
        checkPassword(c.str("password"));
        c.state.rename(p, c.str("username"));
        p.password = c.str("password");
        p.guest = false;
        p.guestToken = "";
        return c.state.signIn(p, s.device, s);
    }

    private static void checkOwnPassword(Player p, String password) throws Fail {
        if (p.password.isEmpty() || !p.password.equals(password)) throw new Fail(11007);
    }

    private static Object issueTransfer(Call c) throws Fail {
        Player p = c.player();
        boolean wechat = c.body.getBoolean("linkWechat", false);
        if (wechat && p.wechat) throw new Fail(11020);
        if (wechat && !p.password.isEmpty()) checkOwnPassword(p, c.str("password"));
        return Json.obj("transferCode", c.state.issueTransfer(p, wechat));
    }

    private static Object recovery(Call c) throws Fail {
        Player p = c.player();
        checkOwnPassword(p, c.str("password"));
        p.recoveryKey = c.state.code(20);
        return Json.obj("recoveryKey", p.recoveryKey);
    }

    /** A new password ends every session of the account, this one included. */
    private static Object password(Call c) throws Fail {
        Player p = c.player();
        checkOwnPassword(p, c.str("oldPassword"));
        checkPassword(c.str("newPassword"));
        p.password = c.str("newPassword");
        c.state.endSessions(p, null, 11013);
        c.state.dropTransfers(p);
        return Json.obj();
    }

    // ---- roles and presence ----

    static Map<String, Object> roleRow(Role r) {
        return Json.obj("roleId", r.id, "regionId", r.regionId, "name", r.name, "level", r.player.level());
    }

    private static Object roles(Call c) throws Fail {
        List<Object> rows = new ArrayList<>();
        for (Role r : c.player().roles.values()) rows.add(roleRow(r));
        return Json.obj("roles", rows);
    }

    /** Keeps the role online; with enter it also makes that region's role the current one. */
    private static Object heartbeat(Call c) throws Fail {
        Player p = c.player();
        Role r = p.roles.get(c.str("regionId"));
        if (r == null) throw new Fail(11018);
        if (c.body.getBoolean("enter", false)) p.region = r.regionId;
        r.lastSeen = c.state.now();
        return Json.obj("antiAddictionState", "normal", "antiAddiction", Json.obj("canPlay", true, "noticeZh", ""));
    }

    // ---- profile and lobby data ----

    static Map<String, Object> assetsOf(Player p) {
        List<Object> items = new ArrayList<>();
        p.items.forEach((id, n) -> { if (n > 0) items.add(Json.obj("itemId", id, "quantity", n)); });
        return Json.obj("balances", p.balances, "heroes", p.heroes, "skins", p.skins,
                "ownedHeroes", p.heroes, "ownedSkins", p.skins, "items", items, "level", p.level(), "exp", p.exp);
    }

    private static Object assets(Call c) throws Fail {
        return assetsOf(c.player());
    }

    private static Object history(Call c) throws Fail {
        Role r = c.role();
        List<Match> done = c.state.finished(r, false);
        List<Object> items = new ArrayList<>();
        for (int i = done.size() - 1; i >= 0 && items.size() < c.queryInt("limit", 5); i--) {
            Match m = done.get(i);
            State.Seat s = m.seats.get(r.id);
            items.add(Json.obj("matchId", m.id, "win", s.win, "invalid", s.invalid, "heroId", s.heroId, "mapMode", m.mapMode,
                    "modeId", m.modeId, "kills", s.kills, "deaths", s.deaths, "assists", s.assists, "createdAt", c.state.iso(m.endedAt)));
        }
        return Json.obj("items", items);
    }

    /**
     * Ranked standing from the role's finished ranked matches: five placement games, whose wins
     * become the first stars; after them a win adds a star and a loss takes one. Three stars make
     * a tier.
     */
    static Map<String, Object> rank(State st, Role r) {
        List<Match> ranked = st.finished(r, true);
        int wins = 0, score = 0;
        for (int i = 0; i < ranked.size(); i++) {
            boolean win = ranked.get(i).seats.get(r.id).win;
            if (win) wins++;
            score = i < 5 ? score + (win ? 1 : 0) : Math.max(0, score + (win ? 1 : -1));
        }
        int games = ranked.size(), tier = Math.min(TIERS.length - 1, score / 3);
        return Json.obj("placement", games < 5, "placementLeft", Math.max(0, 5 - games), "tierName", TIERS[tier],
                "stars", Math.min(3, score - tier * 3), "maxStars", 3, "games", games, "wins", wins, "score", score);
    }

    /** A friend row under every name its readers use (status, presence, online; name, roleName). */
    static Map<String, Object> friendRow(State st, Role f) {
        String status = st.status(f);
        return Json.obj("roleId", f.id, "name", f.name, "roleName", f.name, "level", f.player.level(),
                "status", status, "presence", status, "online", !status.equals("offline"));
    }

    static Object friends(Call c) throws Fail {
        Role me = c.role();
        List<Object> requests = new ArrayList<>(), friends = new ArrayList<>();
        me.requests.forEach((from, message) -> {
            Role f = c.state.roles.get(from);
            requests.add(Json.obj("fromRoleId", f.id, "roleId", f.id, "name", f.name, "level", f.player.level(), "message", message));
        });
        for (String id : me.friends) friends.add(friendRow(c.state, c.state.roles.get(id)));
        return Json.obj("requests", requests, "friends", friends);
    }
}
