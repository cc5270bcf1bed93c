/*
 * Game-server stand-in: the lobby's hall pages: ranked, runes and inscriptions, store, events,
 * tasks and bag, friends, sects, mail, chat, spectate lists and tribunal. Codes: 10002 bad input,
 * 10004 too fast, 10010 hero not owned, 14004 sect full, 15001 balance short, 15002 already owned,
 * 16010 not reached yet, 16011 already claimed.
 */
package com.valvavo.stub;

import com.badlogic.gdx.utils.JsonValue;

import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.valvavo.stub.Routes.Call;
import com.valvavo.stub.Routes.Fail;
import com.valvavo.stub.State.Mail;
import com.valvavo.stub.State.Match;
import com.valvavo.stub.State.Player;
import com.valvavo.stub.State.Role;
import com.valvavo.stub.State.Sect;

final class HallApi {
    private HallApi() {}

    static void install(Routes r) {
        String v = "/api/v1/";
        r.add("GET", v + "modes", HallApi::modes);
        r.add("GET", v + "rank/leaderboard", HallApi::leaderboard);
        r.add("GET", v + "rank/milestones", c -> Json.obj("milestones", milestones(c.state, c.role())));
        r.add("POST", v + "rank/milestones/claim", HallApi::claimMilestone);
        r.add("GET", v + "rune-pages", HallApi::runePages);
        r.add("PUT", v + "rune-pages", HallApi::saveRunePages);
        r.add("GET", v + "inscriptions/state", HallApi::inscriptions);
        r.add("POST", v + "inscriptions/upgrade", HallApi::upgradeInscription);
        r.add("GET", v + "store/catalog", HallApi::catalog);
        r.add("POST", v + "store/buy", HallApi::buy);
        r.add("GET", v + "events/active", HallApi::events);
        r.add("POST", v + "events/checkin", HallApi::checkin);
        r.add("POST", v + "events/claim", HallApi::claimMission);
        r.add("GET", v + "tasks", c -> Json.obj("tasks", tasks(c.state, c.player())));
        r.add("POST", v + "tasks/claim", HallApi::claimTask);
        r.add("POST", v + "inventory/use", HallApi::useItem);
        r.add("POST", v + "friends/accept", HallApi::accept);
        r.add("POST", v + "friends/request", HallApi::request);
        r.add("GET", v + "social/search", HallApi::search);
        r.add("GET", v + "social/sects/me", HallApi::mySect);
        r.add("GET", v + "social/sects", HallApi::sects);
        r.add("POST", v + "social/sects/checkin", HallApi::sectCheckin);
        r.add("POST", v + "social/sects/join", HallApi::sectJoin);
        r.add("POST", v + "social/sects/create", HallApi::sectCreate);
        r.add("POST", v + "social/sects/leave", HallApi::sectLeave);
        r.add("GET", v + "mails", HallApi::mails);
        r.add("POST", v + "mails/{}/{}", HallApi::mailOp);
        r.add("GET", v + "social/chat/history", HallApi::chatHistory);
        r.add("POST", v + "social/chat/send", HallApi::chatSend);
        r.add("GET", v + "spectate/live", HallApi::live);
        r.add("GET", v + "replays", HallApi::replays);
        r.add("GET", v + "tribunal/me", HallApi::tribunal);
    }

    static List<Map<String, Object>> reward(Object... currencyAmount) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < currencyAmount.length; i += 2) out.add(Json.obj("currency", currencyAmount[i], "amount", currencyAmount[i + 1]));
        return out;
    }

    static int codePoints(String s) {
        return s.codePointCount(0, s.length());
    }

    // ---- ranked ----

    private static Object modes(Call c) throws Fail {
        Player p = c.player();
        List<Object> modes = new ArrayList<>();
        String[][] all = {{"match_5v5", "1"}, {"ranked_5v5", "15"}, {"ranked_3v3", "15"}, {"ranked_1v1", "15"}};
        for (String[] m : all) {
            int min = Integer.parseInt(m[1]);
            Map<String, Object> row = Json.obj("id", m[0], "minLevel", min, "eligible", p.level() >= min);
            if (p.level() < min) row.put("ineligibleReason", "LEVEL_TOO_LOW");
            modes.add(row);
        }
        return Json.obj("playerLevel", p.level(), "modes", modes);
    }

    private static Object leaderboard(Call c) throws Fail {
        Role me = c.role();
        List<Role> board = new ArrayList<>();
        for (Role r : c.state.roles.values()) if (r.regionId.equals(me.regionId)) board.add(r);
        List<Map<String, Object>> ranks = new ArrayList<>();
        for (Role r : board) ranks.add(AccountApi.rank(c.state, r));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < board.size(); i++) order.add(i);
        order.sort(Comparator.comparingInt((Integer i) -> -(int) ranks.get(i).get("score"))
                .thenComparingInt(i -> -(int) ranks.get(i).get("wins")).thenComparingInt(i -> -(int) ranks.get(i).get("games")));
        List<Object> entries = new ArrayList<>();
        for (int i : order) {
            if (entries.size() >= c.queryInt("limit", 30)) break;
            Map<String, Object> rk = ranks.get(i);
            entries.add(Json.obj("pos", entries.size() + 1, "roleId", board.get(i).id, "name", board.get(i).name,
                    "rank", (boolean) rk.get("placement") ? null : rk, "games", rk.get("games"), "wins", rk.get("wins")));
        }
        return Json.obj("entries", entries);
    }

    static List<Object> milestones(State st, Role r) {
        int games = st.finished(r, true).size();
        List<Object> out = new ArrayList<>();
        int[][] steps = {{5, 100}, {15, 200}, {30, 400}};
        for (int[] s : steps) {
            String id = "season_g" + s[0];
            out.add(Json.obj("id", id, "gamesRequired", s[0], "labelZh", "本赛季排位 " + s[0] + " 场", "rewardSpiritStones", s[1],
                    "reached", games >= s[0], "claimed", r.claimedMilestones.contains(id)));
        }
        return out;
    }

    private static Object claimMilestone(Call c) throws Fail {
        Role r = c.role();
        String id = c.str("milestoneId");
        for (Object o : milestones(c.state, r)) {
            Map<?, ?> m = (Map<?, ?>) o;
            if (!m.get("id").equals(id)) continue;
            if ((boolean) m.get("claimed")) throw new Fail(16011);
            if (!(boolean) m.get("reached")) throw new Fail(16010);
            r.claimedMilestones.add(id);
            c.state.pay(r.player, reward("spirit_stone", m.get("rewardSpiritStones")));
            return Json.obj();
        }
        throw new Fail(10002);
    }

    // ---- runes and inscriptions ----

    private static Object runePages(Call c) throws Fail {
        Player p = c.player();
        List<Object> pages = new ArrayList<>();
        for (int i = 0; i < p.runePages.size(); i++) {
            Map<String, Object> page = Json.obj();
            page.putAll(p.runePages.get(i));
            page.put("isActive", i == p.runeActive);
            pages.add(page);
        }
        return Json.obj("pages", pages, "activeIndex", p.runeActive);
    }

    private static Object saveRunePages(Call c) throws Fail {
        Player p = c.player();
        JsonValue pages = c.body.get("pages");
        int active = c.body.getInt("activeIndex", -1);
        if (pages == null || !pages.isArray() || pages.size < 1 || pages.size > 10 || active < 0 || active >= pages.size) throw new Fail(10002);
        List<Map<String, Object>> saved = new ArrayList<>();
        for (JsonValue page : pages) {
            if (!page.isObject()) throw new Fail(10002);
            saved.add(Json.obj("name", page.getString("name", "命符页"), "keystone", page.getString("keystone", "")));
        }
        p.runePages.clear();
        p.runePages.addAll(saved);
        p.runeActive = active;
        return Json.obj();
    }

    private static Object inscriptions(Call c) throws Fail {
        Player p = c.player();
        return Json.obj("inventory", p.inscriptions, "dust", p.dust);
    }

    /** Raises the lowest copy below level 5 by one, for 50 dust per level reached. */
    private static Object upgradeInscription(Call c) throws Fail {
        Player p = c.player();
        List<Integer> copies = p.inscriptions.get(c.str("id"));
        if (copies == null) throw new Fail(10002);
        int lowest = -1;
        for (int i = 0; i < copies.size(); i++) if (copies.get(i) < 5 && (lowest < 0 || copies.get(i) < copies.get(lowest))) lowest = i;
        if (lowest < 0) throw new Fail(16011);
        int cost = 50 * (copies.get(lowest) + 1);
        if (p.dust < cost) throw new Fail(15001);
        p.dust -= cost;
        copies.set(lowest, copies.get(lowest) + 1);
        p.upgrades++;
        return Json.obj("dust", p.dust);
    }

    // ---- store, events, tasks and bag ----

    static String weeklyFree(State st) {
        List<String> ids = new ArrayList<>(st.heroes.keySet());
        return ids.get(st.today().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) % ids.size());
    }

    /** Hero prices rise with their place in heroes.json; each hero has one skin. */
    static List<Map<String, Object>> catalogRows(State st, boolean skins) {
        List<Map<String, Object>> out = new ArrayList<>();
        int i = 0;
        for (String hero : st.heroes.keySet()) {
            if (skins) out.add(Json.obj("id", hero + "_lunar", "heroId", hero, "offers", reward("jade", 88, "coupon", 30)));
            else out.add(Json.obj("id", hero, "name", st.heroes.get(hero), "offers", reward("spirit_stone", 1500 + 500 * i, "jade", 60 + 20 * i)));
            i++;
        }
        return out;
    }

    private static Object catalog(Call c) throws Fail {
        c.player();
        return Json.obj("weeklyFree", Json.obj("heroIds", List.of(weeklyFree(c.state))),
                "heroes", catalogRows(c.state, false), "skins", catalogRows(c.state, true));
    }

    /** Takes the price from the balance and adds the item; a repeated requestId is not charged twice. */
    private static Object buy(Call c) throws Fail {
        Player p = c.player();
        String kind = c.str("kind"), id = c.str("id"), currency = c.str("currency"), request = c.str("requestId");
        if (!request.isEmpty() && p.storeRequests.contains(request)) return Json.obj();
        Map<String, Object> item = null;
        for (Map<String, Object> row : catalogRows(c.state, kind.equals("skin"))) if (row.get("id").equals(id)) item = row;
        if (item == null || !kind.equals("hero") && !kind.equals("skin")) throw new Fail(10002);
        Map<String, Object> offer = null;
        for (Object o : (List<?>) item.get("offers")) if (((Map<?, ?>) o).get("currency").equals(currency)) offer = Json.obj("currency", currency, "amount", ((Map<?, ?>) o).get("amount"));
        if (offer == null) throw new Fail(10002);
        if ((kind.equals("hero") ? p.heroes : p.skins).contains(id)) throw new Fail(15002);
        if (kind.equals("skin") && !p.heroes.contains((String) item.get("heroId"))) throw new Fail(10010);
        long price = ((Number) offer.get("amount")).longValue();
        if (p.balances.get(currency) < price) throw new Fail(15001);
        p.balances.merge(currency, -price, Long::sum);
        (kind.equals("hero") ? p.heroes : p.skins).add(id);
        p.storeRequests.add(request);
        p.purchases++;
        return Json.obj("balances", p.balances);
    }

    /** Days checked in without a gap, up to today (or yesterday while today is open). */
    static int streak(State st, Player p) {
        java.time.LocalDate d = st.today();
        if (!p.checkins.contains(d)) d = d.minusDays(1);
        int n = 0;
        for (; p.checkins.contains(d); d = d.minusDays(1)) n++;
        return n;
    }

    private static int chatSent(Player p) {
        int n = 0;
        for (Role r : p.roles.values()) n += r.chatSent;
        return n;
    }

    private static int matchesPlayed(State st, Player p) {
        int n = 0;
        for (Role r : p.roles.values()) n += st.finished(r, false).size();
        return n;
    }

    /** Event missions: id, title, progress, target, tokens. */
    static List<Object[]> missions(State st, Player p) {
        return List.of(new Object[]{"m_checkin", "完成每日签到", p.checkins.size(), 1, 10},
                new Object[]{"m_chat", "世界传音 3 次", chatSent(p), 3, 20},
                new Object[]{"m_buy", "商城购入 1 件", p.purchases, 1, 30},
                new Object[]{"m_match", "联网对局 3 场", matchesPlayed(st, p), 3, 50});
    }

    private static Object events(Call c) throws Fail {
        Player p = c.player();
        boolean today = p.checkins.contains(c.state.today());
        int streak = streak(c.state, p);
        List<Object> missions = new ArrayList<>();
        for (Object[] m : missions(c.state, p)) {
            boolean claimed = p.claimedMissions.contains((String) m[0]);
            int progress = Math.min((int) m[2], (int) m[3]);
            missions.add(Json.obj("id", m[0], "title", m[1], "desc", "达成后领取派对币 +" + m[4], "progress", progress, "target", m[3],
                    "tokens", m[4], "claimed", claimed, "claimable", !claimed && progress >= (int) m[3]));
        }
        String sub = "完成活动任务领取派对币，已领取 " + p.claimedMissions.size() + " / " + missions.size();
        return Json.obj("dailyCheckIn", Json.obj("checkedInToday", today, "streak", streak, "streakDays", streak),
                "checkedInToday", today, "streakDays", streak,
                "events", List.of(Json.obj("eventId", "ev_xiantu", "title", "仙途庆典", "subtitle", sub, "summary", sub, "description", sub,
                        "tokenBalance", p.eventTokens, "missions", missions)));
    }

    static final String[] CHECKIN_ITEMS = {"stone_pouch", "dust_pouch", "exp_card"};

    private static Object checkin(Call c) throws Fail {
        Player p = c.player();
        if (p.checkins.contains(c.state.today())) throw new Fail(16011);
        p.checkins.add(c.state.today());
        List<Map<String, Object>> reward = reward("spirit_stone", 100, "jade", 10);
        reward.add(Json.obj("id", CHECKIN_ITEMS[(streak(c.state, p) - 1) % CHECKIN_ITEMS.length], "amount", 1));
        c.state.pay(p, reward);
        return Json.obj("rewards", reward);
    }

    private static Object claimMission(Call c) throws Fail {
        Player p = c.player();
        for (Object[] m : missions(c.state, p)) {
            if (!m[0].equals(c.str("missionId"))) continue;
            if (p.claimedMissions.contains((String) m[0])) throw new Fail(16011);
            if ((int) m[2] < (int) m[3]) throw new Fail(16010);
            p.claimedMissions.add((String) m[0]);
            p.eventTokens += (int) m[4];
            return Json.obj("tokenBalance", p.eventTokens);
        }
        throw new Fail(10002);
    }

    static List<Object> tasks(State st, Player p) {
        int friends = 0;
        boolean sect = false;
        for (Role r : p.roles.values()) {
            friends += r.friends.size();
            sect |= !r.sectId.isEmpty();
        }
        Object[][] all = {{"t_checkin", "完成一次每日签到", p.checkins.size(), 1}, {"t_friend", "结识一位仙友", friends, 1},
                {"t_sect", "加入或创建宗门", sect ? 1 : 0, 1}, {"t_inscription", "升级一次铭文", p.upgrades, 1},
                {"t_match", "完成 3 场联网对局", matchesPlayed(st, p), 3}};
        List<Object> out = new ArrayList<>();
        for (Object[] t : all)
            out.add(Json.obj("taskId", t[0], "id", t[0], "title", t[1], "progress", Math.min((int) t[2], (int) t[3]), "target", t[3],
                    "claimed", p.claimedTasks.contains((String) t[0]), "rewards", reward("spirit_stone", 200, "exp", 100)));
        return out;
    }

    private static Object claimTask(Call c) throws Fail {
        Player p = c.player();
        for (Object o : tasks(c.state, p)) {
            Map<?, ?> t = (Map<?, ?>) o;
            if (!t.get("taskId").equals(c.str("taskId"))) continue;
            if ((boolean) t.get("claimed")) throw new Fail(16011);
            if ((int) t.get("progress") < (int) t.get("target")) throw new Fail(16010);
            p.claimedTasks.add(c.str("taskId"));
            c.state.pay(p, reward("spirit_stone", 200, "exp", 100));
            return Json.obj("level", p.level());
        }
        throw new Fail(10002);
    }

    /** What one of each bag item gives when used. */
    static final Map<String, List<Map<String, Object>>> ITEMS = Map.of(
            "stone_pouch", reward("spirit_stone", 200), "jade_pouch", reward("jade", 20), "exp_card", reward("exp", 100),
            "dust_pouch", reward("dust", 100), "hero_fragment", reward("dust", 20), "skin_fragment", reward("dust", 20),
            "double_stone_card", reward("spirit_stone", 100), "hero_trial_pk_jianxian", reward("exp", 50));

    private static Object useItem(Call c) throws Fail {
        Player p = c.player();
        String id = c.str("itemId");
        int count = c.body.getInt("count", 1);
        if (count < 1 || p.items.getOrDefault(id, 0) < count || !ITEMS.containsKey(id)) throw new Fail(10002);
        p.items.merge(id, -count, Integer::sum);
        for (int i = 0; i < count; i++) c.state.pay(p, ITEMS.get(id));
        return AccountApi.assetsOf(p);
    }

    // ---- friends ----

    private static Role sameRegion(Call c, Role me, String roleId) throws Fail {
        Role other = c.state.roles.get(roleId);
        if (other == null || other == me || !other.regionId.equals(me.regionId)) throw new Fail(10002);
        return other;
    }

    private static void befriend(State st, Role a, Role b) {
        a.requests.remove(b.id);
        b.requests.remove(a.id);
        a.friends.add(b.id);
        b.friends.add(a.id);
        b.mail("仙友结缘", a.name + " 已与你结为仙友。", List.of(), st.now());
    }

    private static Object accept(Call c) throws Fail {
        Role me = c.role();
        Role from = sameRegion(c, me, c.str("roleId"));
        if (!me.requests.containsKey(from.id)) throw new Fail(10002);
        befriend(c.state, me, from);
        return Json.obj();
    }

    /** A request to someone who already asked me makes us friends at once. */
    private static Object request(Call c) throws Fail {
        Role me = c.role();
        Role to = sameRegion(c, me, c.str("roleId"));
        if (me.friends.contains(to.id)) throw new Fail(10002);
        if (me.requests.containsKey(to.id)) befriend(c.state, me, to);
        else to.requests.put(me.id, "请求添加你为仙友");
        return Json.obj();
    }

    private static Object search(Call c) throws Fail {
        Role me = c.role();
        String q = c.query("q").trim().toLowerCase();
        List<Object> players = new ArrayList<>();
        for (Role r : c.state.roles.values()) {
            if (players.size() >= 20) break;
            if (!r.regionId.equals(me.regionId) || !r.name.toLowerCase().contains(q) && !r.id.equals(q)) continue;
            players.add(Json.obj("roleId", r.id, "name", r.name, "level", r.player.level(), "isFriend", me.friends.contains(r.id),
                    "isSelf", r == me, "requestSent", r.requests.containsKey(me.id), "status", c.state.status(r)));
        }
        return Json.obj("players", players);
    }

    // ---- sects ----

    static Map<String, Object> sectRow(State st, Sect s) {
        List<Object> members = new ArrayList<>();
        s.members.forEach((id, contribution) -> {
            Role r = st.roles.get(id);
            String label = id.equals(s.leaderRoleId) ? "宗主" : "弟子", status = st.status(r);
            members.add(Json.obj("roleId", id, "name", r.name, "roleLabelZh", label, "role", label, "level", r.player.level(),
                    "status", status, "presence", status, "online", !status.equals("offline"), "contribution", contribution));
        });
        String leader = st.roles.get(s.leaderRoleId).name;
        return Json.obj("sectId", s.id, "nameZh", s.nameZh, "leaderName", leader, "leaderRoleId", s.leaderRoleId,
                "announcement", "宗主 " + leader + " 立宗于 " + st.iso(s.createdAt).substring(0, 10) + "，同门 " + members.size() + " 人",
                "memberCount", members.size(), "maxMembers", 30, "members", members);
    }

    /** My sect under every shape its readers use: mySect, sect and top-level members. */
    private static Object mySect(Call c) throws Fail {
        Role me = c.role();
        Sect s = c.state.sects.get(me.sectId);
        Map<String, Object> row = s == null ? null : sectRow(c.state, s);
        return Json.obj("mySect", row, "sect", row, "members", row == null ? List.of() : row.get("members"),
                "checkedInToday", s != null && c.state.today().equals(s.checkins.get(me.id)),
                "myContribution", s == null ? 0 : s.members.get(me.id));
    }

    private static Object sects(Call c) throws Fail {
        Role me = c.role();
        List<Object> rows = new ArrayList<>();
        for (Sect s : c.state.sects.values()) if (s.regionId.equals(me.regionId)) rows.add(sectRow(c.state, s));
        rows.sort(Comparator.comparingInt(o -> -(int) ((Map<?, ?>) o).get("memberCount")));
        return Json.obj("sects", rows);
    }

    private static Sect mine(Call c, Role me) throws Fail {
        Sect s = c.state.sects.get(me.sectId);
        if (s == null) throw new Fail(10002);
        return s;
    }

    private static Object sectCheckin(Call c) throws Fail {
        Role me = c.role();
        Sect s = mine(c, me);
        if (c.state.today().equals(s.checkins.get(me.id))) throw new Fail(16011);
        s.checkins.put(me.id, c.state.today());
        s.members.merge(me.id, 10, Integer::sum);
        c.state.pay(me.player, reward("spirit_stone", 50));
        return Json.obj();
    }

    private static Object sectJoin(Call c) throws Fail {
        Role me = c.role();
        Sect s = c.state.sects.get(c.str("sectId"));
        if (s == null || !s.regionId.equals(me.regionId) || !me.sectId.isEmpty()) throw new Fail(10002);
        if (s.members.size() >= 30) throw new Fail(14004);
        s.members.put(me.id, 0);
        me.sectId = s.id;
        me.mail("拜入「" + s.nameZh + "」", "你已成为「" + s.nameZh + "」弟子，每日宗门签到可积累贡献。", List.of(), c.state.now());
        return Json.obj();
    }

    private static Object sectCreate(Call c) throws Fail {
        Role me = c.role();
        String name = c.str("nameZh").trim();
        if (!me.sectId.isEmpty() || codePoints(name) < 2 || codePoints(name) > 16) throw new Fail(10002);
        for (Sect s : c.state.sects.values()) if (s.regionId.equals(me.regionId) && s.nameZh.equals(name)) throw new Fail(10002);
        Sect s = new Sect("s" + c.state.nextId(), me.regionId, name, me.id, c.state.now());
        c.state.sects.put(s.id, s);
        me.sectId = s.id;
        return Json.obj("sectId", s.id);
    }

    /** The eldest member takes over from a leaving leader; the last one out closes the sect. */
    private static Object sectLeave(Call c) throws Fail {
        Role me = c.role();
        Sect s = mine(c, me);
        s.members.remove(me.id);
        me.sectId = "";
        if (s.members.isEmpty()) {
            c.state.sects.remove(s.id);
            c.state.chat.remove("sect/" + s.id);
        } else if (s.leaderRoleId.equals(me.id)) s.leaderRoleId = s.members.keySet().iterator().next();
        return Json.obj();
    }

    // ---- mail ----

    private static Object mails(Call c) throws Fail {
        Role me = c.role();
        List<Object> rows = new ArrayList<>();
        for (int i = me.mails.size() - 1; i >= 0; i--) {
            Mail m = me.mails.get(i);
            rows.add(Json.obj("mailId", m.id, "title", m.title, "body", m.body, "read", m.read, "claimed", m.claimed,
                    "attachments", m.attachments, "sentAt", c.state.iso(m.sentAt)));
        }
        return Json.obj("mails", rows);
    }

    private static Object mailOp(Call c) throws Fail {
        Player p = c.player();
        Mail mail = null;
        for (Role r : p.roles.values()) for (Mail m : r.mails) if (m.id.equals(c.seg(0))) mail = m;
        if (mail == null) throw new Fail(10002);
        switch (c.seg(1)) {
            case "read" -> mail.read = true;
            case "claim" -> {
                if (mail.claimed) throw new Fail(16011);
                c.state.pay(p, mail.attachments);
                mail.claimed = mail.read = true;
            }
            default -> throw new Fail(10002);
        }
        return Json.obj();
    }

    // ---- chat ----

    private static String channel(Call c, Role me, String channel) throws Fail {
        return switch (channel) {
            case "world", "recruit" -> channel + "/" + me.regionId;
            case "sect" -> me.sectId.isEmpty() ? "" : "sect/" + me.sectId;
            default -> throw new Fail(10002);
        };
    }

    private static Object chatHistory(Call c) throws Fail {
        Role me = c.role();
        List<Map<String, Object>> lines = c.state.chat.getOrDefault(channel(c, me, c.query("channel")), List.of());
        int limit = Math.max(1, c.queryInt("limit", 30));
        return Json.obj("messages", lines.subList(Math.max(0, lines.size() - limit), lines.size()));
    }

    /** Adds a line to its channel; more than five lines in ten seconds from one role get 10004. */
    private static Object chatSend(Call c) throws Fail {
        Role me = c.role();
        String key = channel(c, me, c.str("channel")), text = c.str("text").trim();
        if (key.isEmpty() || codePoints(text) < 1 || codePoints(text) > 120) throw new Fail(10002);
        List<Map<String, Object>> lines = c.state.chat.computeIfAbsent(key, k -> new ArrayList<>());
        int recent = 0;
        for (Map<String, Object> l : lines) if (l.get("fromRoleId").equals(me.id) && c.state.now() - (long) l.get("at") < 10_000) recent++;
        if (recent >= 5) throw new Fail(10004);
        lines.add(Json.obj("fromRoleId", me.id, "fromName", me.name, "text", text, "kind", "text",
                "channel", c.str("channel"), "sentAt", c.state.iso(c.state.now()), "at", c.state.now()));
        if (lines.size() > 200) lines.remove(0);
        me.chatSent++;
        return Json.obj();
    }

    // ---- spectate, replays, tribunal ----

    private static Object live(Call c) throws Fail {
        Role me = c.role();
        List<Object> rows = new ArrayList<>();
        for (Match m : c.state.matches)
            if (m.endedAt == 0 && m.regionId.equals(me.regionId))
                rows.add(Json.obj("matchId", m.id, "allowed", true, "blueTeamName", m.blueName, "redTeamName", m.redName,
                        "modeId", m.modeId, "mapMode", m.mapMode, "elapsedSec", (c.state.now() - m.startedAt) / 1000, "spectatorCount", m.spectators));
        return Json.obj("matches", rows);
    }

    private static Object replays(Call c) throws Fail {
        Player p = c.player();
        List<Object> rows = new ArrayList<>();
        for (int i = c.state.matches.size() - 1; i >= 0 && rows.size() < c.queryInt("limit", 20); i--) {
            Match m = c.state.matches.get(i);
            boolean mine = false;
            for (Role r : p.roles.values()) mine |= m.seats.containsKey(r.id);
            if (mine && m.endedAt != 0)
                rows.add(Json.obj("matchId", m.id, "createdAt", c.state.iso(m.endedAt), "durationSec", (m.endedAt - m.startedAt) / 1000,
                        "frames", m.frames, "mapMode", m.mapMode));
        }
        return Json.obj("replays", rows);
    }

    /** Credit falls by 5 for each invalid match; cases are the player's complaint tickets. */
    private static Object tribunal(Call c) throws Fail {
        Role me = c.role();
        int invalid = 0, valid = 0;
        for (Match m : c.state.finished(me, false)) if (m.seats.get(me.id).invalid) invalid++;
        List<Object> cases = new ArrayList<>();
        for (State.Ticket t : c.state.tickets.values()) {
            if (t.player != me.player || !t.category.equals("complaint")) continue;
            SupportApi.desk(c.state, t);
            if (t.status.equals("resolved")) valid++;
            cases.add(Json.obj("caseId", t.id, "categoryLabel", "投诉举报 · " + t.id, "verdictSummary",
                    t.status.equals("resolved") ? "举报属实，已依规处理" : t.status.equals("assigned") ? "审理中" : "等待裁定"));
        }
        return Json.obj("systemName", "天衡裁决庭", "creditScore", Math.max(0, 100 - 5 * invalid), "validReportCount", valid, "cases", cases);
    }
}
