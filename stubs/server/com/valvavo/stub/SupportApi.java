/*
 * Game-server stand-in: WeChat video welfare, support tickets and announcements. Videos are watched
 * in the WeChat mini-game, which reports them on ads/watch (the desktop client never calls it) for
 * a player whose account has a WeChat binding. The support desk answers by itself: deskDelay
 * seconds after the player's last word it accepts a ticket, after as long again it resolves it;
 * each step is a staff message and a new revision. Codes: 10002 bad input, 10004 too many tickets,
 * 10008 stale revision, 16010 not reached, 16011 already claimed.
 */
package com.valvavo.stub;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.valvavo.stub.Routes.Call;
import com.valvavo.stub.Routes.Fail;
import com.valvavo.stub.State.Match;
import com.valvavo.stub.State.Player;
import com.valvavo.stub.State.Role;
import com.valvavo.stub.State.Ticket;

/**
 * Registers seven HTTP handlers on the Routes table that serve the video-welfare, ticket and
 * announcement endpoints from the in-memory State. welfare recomputes each placement's remaining
 * count, cooldown and canWatch flag, and the chest list, from the player's watch log on every
 * call. watch and claimChest check their request against that result, change the player, then
 * return a freshly computed copy. Tickets advance lazily: within this class desk runs from list
 * and update, catching a ticket up on every desk step that fell due since the later of the last
 * player message and the last desk step, so update runs it before comparing the revision.
 * Announcements are built from the current heroes, regions, roles, sects and matches on each
 * request.
 */
final class SupportApi {
    private SupportApi() {}

    static void install(Routes r) {
        String v = "/api/v1/";
        r.add("GET", v + "ads/status", c -> welfare(c.state, c.role()));
        r.add("POST", v + "ads/milestone", SupportApi::claimChest);
        r.add("POST", v + "ads/watch", SupportApi::watch);
        r.add("POST", v + "feedback", SupportApi::submit);
        r.add("GET", v + "feedback", SupportApi::list);
        r.add("POST", v + "feedback/{}", SupportApi::update);
        r.add("GET", v + "announcements", SupportApi::announcements);
    }

    // ---- welfare ----

    /** Placement id, daily limit, cooldown seconds and reward. */
    static final Object[][] PLACEMENTS = {
            {"daily_gold_supply", 5, 60, HallApi.reward("spirit_stone", 100)},
            {"daily_diamond_supply", 3, 120, HallApi.reward("jade", 10)},
            {"daily_coupon_welfare", 2, 300, HallApi.reward("coupon", 5)},
            {"daily_fragment_box", 2, 300, List.of(Json.obj("id", "hero_fragment", "amount", 1))},
            {"hero_trial_unlock", 1, 0, List.of(Json.obj("id", "hero_trial_pk_jianxian", "amount", 1))},
            {"match_double_reward", 3, 0, List.of(Json.obj("id", "double_stone_card", "amount", 1))}};
    /** Chests: videos watched today, reward. */
    static final Object[][] CHESTS = {{1, HallApi.reward("jade", 10)}, {3, HallApi.reward("spirit_stone", 300)}, {6, HallApi.reward("coupon", 10)}};

    private static boolean today(State st, long at) {
        return st.iso(at).startsWith(st.today().toString());
    }

    /** The role's last match, if it ended within the hour (the post-match offer's match). */
    private static String lastMatch(State st, Role r) {
        List<Match> done = st.finished(r, false);
        Match m = done.isEmpty() ? null : done.get(done.size() - 1);
        return m != null && st.now() - m.endedAt < 3_600_000 ? m.id : "";
    }

    static Map<String, Object> welfare(State st, Role r) {
        Player p = r.player;
        int total = 0;
        for (Map.Entry<String, Long> w : p.watches) if (today(st, w.getValue())) total++;
        String match = lastMatch(st, r);
        List<Object> placements = new ArrayList<>(), chests = new ArrayList<>();
        for (Object[] pl : PLACEMENTS) {
            int watched = 0;
            long last = 0;
            for (Map.Entry<String, Long> w : p.watches)
                if (w.getKey().equals(pl[0])) {
                    if (today(st, w.getValue())) watched++;
                    last = Math.max(last, w.getValue());
                }
            int remaining = Math.max(0, (int) pl[1] - watched);
            long cooldown = Math.max(0, (last + (int) pl[2] * 1000L - st.now() + 999) / 1000);
            boolean canWatch = remaining > 0 && cooldown == 0 && (!pl[0].equals("match_double_reward") || !match.isEmpty());
            placements.add(Json.obj("id", pl[0], "dailyLimit", pl[1], "remainingToday", remaining, "paused", false,
                    "cooldownRemainingSec", cooldown, "canWatch", canWatch, "rewards", pl[3]));
        }
        for (Object[] ch : CHESTS)
            chests.add(Json.obj("target", ch[0], "rewards", ch[1], "reached", total >= (int) ch[0],
                    "claimed", p.claimedChests.contains(st.today() + "/" + ch[0])));
        return Json.obj("balances", p.balances, "totalToday", total, "adFreeActive", false, "wechatReady", p.wechat,
                "wechatUrl", "https://wxaurl.cn/lx" + p.id, "matchId", match, "placements", placements, "milestones", chests);
    }

    private static Object claimChest(Call c) throws Fail {
        Role r = c.role();
        int target = c.body.getInt("target", 0);
        for (Object[] ch : CHESTS) {
            if ((int) ch[0] != target) continue;
            String key = c.state.today() + "/" + target;
            if (r.player.claimedChests.contains(key)) throw new Fail(16011);
            if ((int) welfare(c.state, r).get("totalToday") < target) throw new Fail(16010);
            r.player.claimedChests.add(key);
            @SuppressWarnings("unchecked") List<Map<String, Object>> reward = (List<Map<String, Object>>) ch[1];
            c.state.pay(r.player, reward);
            return welfare(c.state, r);
        }
        throw new Fail(10002);
    }

    /** The mini-game's report of one watched video: pays the placement's reward. */
    private static Object watch(Call c) throws Fail {
        Role r = c.role();
        if (!r.player.wechat) throw new Fail(16010);
        String id = c.str("placementId");
        for (Object o : (List<?>) welfare(c.state, r).get("placements")) {
            Map<?, ?> pl = (Map<?, ?>) o;
            if (!pl.get("id").equals(id)) continue;
            if (!(boolean) pl.get("canWatch")) throw new Fail(16010);
            r.player.watches.add(Map.entry(id, c.state.now()));
            @SuppressWarnings("unchecked") List<Map<String, Object>> reward = (List<Map<String, Object>>) pl.get("rewards");
            c.state.pay(r.player, reward);
            return welfare(c.state, r);
        }
        throw new Fail(10002);
    }

    // ---- support tickets ----

    static final Set<String> CATEGORIES = Set.of("bug", "complaint", "suggestion", "support", "partnership", "other");

    private static String kind(String category) {
        return switch (category) {
            case "bug" -> "BUG 反馈";
            case "complaint" -> "投诉举报";
            case "suggestion" -> "产品建议";
            case "support" -> "问题咨询";
            case "partnership" -> "商务合作";
            default -> "其他问题";
        };
    }

    /** Lets the desk take its steps that are due by now. */
    static void desk(State st, Ticket t) {
        long step = st.deskDelay * 1000;
        while (!t.status.equals("resolved") && st.now() - Math.max(t.lastUserAt, t.deskAt) >= step) {
            t.deskAt = Math.max(t.lastUserAt, t.deskAt) + step;
            String last = t.content;
            for (Map<String, Object> m : t.messages) if (!"staff".equals(m.get("by"))) last = (String) m.get("text");
            String brief = HallApi.codePoints(last) > 12 ? last.substring(0, last.offsetByCodePoints(0, 12)) + "…" : last;
            if (t.status.equals("assigned")) {
                t.status = "resolved";
                t.messages.add(Json.obj("by", "staff", "text", "关于「" + brief + "」已处理完毕。如仍有问题，可重新打开此工单。", "at", st.iso(t.deskAt)));
            } else {
                t.status = "assigned";
                t.messages.add(Json.obj("by", "staff", "text", "已受理您的" + kind(t.category) + "（" + brief + "），客服正在核实。", "at", st.iso(t.deskAt)));
            }
            t.revision++;
        }
    }

    static Map<String, Object> ticketRow(State st, Ticket t) {
        return Json.obj("id", t.id, "category", t.category, "status", t.status, "content", t.content, "contact", t.contact,
                "matchId", t.matchId, "regionId", t.regionId, "messages", t.messages, "revision", t.revision, "rating", t.rating,
                "createdAt", st.iso(t.createdAt));
    }

    private static Object submit(Call c) throws Fail {
        Role r = c.role();
        Player p = r.player;
        String request = c.str("requestId"), category = c.str("category"), content = c.str("content").trim();
        String contact = c.str("contact").trim(), match = c.str("matchId").trim();
        if (!request.isEmpty() && p.feedbackRequests.containsKey(request)) return Json.obj("ticketId", p.feedbackRequests.get(request));
        if (!CATEGORIES.contains(category) || HallApi.codePoints(content) < 4 || HallApi.codePoints(content) > 1000
                || contact.length() > 64 || !match.isEmpty() && !match.matches("[A-Za-z0-9_-]{1,64}")) throw new Fail(10002);
        int recent = 0;
        for (Ticket t : c.state.tickets.values()) if (t.player == p && c.state.now() - t.createdAt < 600_000) recent++;
        if (recent >= 10) throw new Fail(10004);
        String id = "TK-" + c.state.today().format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + c.state.nextId();
        Ticket t = new Ticket(id, p, r.id, category, content, contact, match, c.str("regionId"), c.str("platform"));
        t.createdAt = t.lastUserAt = c.state.now();
        c.state.tickets.put(id, t);
        if (!request.isEmpty()) p.feedbackRequests.put(request, id);
        return Json.obj("ticketId", id);
    }

    /** Five tickets a page, newest first, from offset. */
    private static Object list(Call c) throws Fail {
        Player p = c.player();
        List<Ticket> mine = new ArrayList<>();
        for (Ticket t : c.state.tickets.values()) if (t.player == p) mine.add(0, t);
        int offset = Math.max(0, c.queryInt("offset", 0));
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < Math.min(mine.size(), offset + 5); i++) {
            desk(c.state, mine.get(i));
            items.add(ticketRow(c.state, mine.get(i)));
        }
        return Json.obj("items", items, "more", offset + 5 < mine.size(), "total", mine.size());
    }

    private static Object update(Call c) throws Fail {
        Player p = c.player();
        Ticket t = c.state.tickets.get(c.seg(0));
        if (t == null || t.player != p) throw new Fail(10002);
        desk(c.state, t);
        if (c.body.getLong("revision", -1) != t.revision) throw new Fail(10008);
        String action = c.str("action"), text = c.str("text").trim();
        boolean resolved = t.status.equals("resolved");
        switch (action) {
            case "append", "reopen" -> {
                if (resolved != action.equals("reopen") || HallApi.codePoints(text) < 2 || HallApi.codePoints(text) > 1000
                        || t.messages.size() >= 80) throw new Fail(10002);
                Map<String, Object> m = Json.obj("by", "player", "text", text, "at", c.state.iso(c.state.now()));
                if (resolved) {
                    m.put("reopened", true);
                    t.status = "open";
                    t.rating = 0;
                    t.deskAt = 0;
                }
                t.messages.add(m);
                t.lastUserAt = c.state.now();
            }
            case "rate" -> {
                int rating = c.body.getInt("rating", 0);
                if (!resolved || t.rating != 0 || rating < 1 || rating > 5) throw new Fail(10002);
                t.rating = rating;
            }
            default -> throw new Fail(10002);
        }
        t.revision++;
        return Json.obj("ticket", ticketRow(c.state, t));
    }

    // ---- announcements ----

    /** Notices computed from the regions' state; no sign-in needed. */
    private static Object announcements(Call c) {
        State st = c.state;
        String only = c.query("regionId");
        List<Object> out = new ArrayList<>();
        String free = HallApi.weeklyFree(st);
        out.add(Json.obj("title", "本周限免仙将：" + st.heroes.get(free), "body", "本周 " + st.heroes.get(free) + " 限时免费出战，可在商城「本周限免」直接选用。"));
        for (Map.Entry<String, String> region : st.regions.entrySet()) {
            if (!only.isEmpty() && !only.equals(region.getKey())) continue;
            int roles = 0, sects = 0, live = 0;
            for (Role r : st.roles.values()) if (r.regionId.equals(region.getKey())) roles++;
            for (State.Sect s : st.sects.values()) if (s.regionId.equals(region.getKey())) {
                sects++;
                out.add(Json.obj("title", "新宗门「" + s.nameZh + "」开山立派", "body",
                        st.roles.get(s.leaderRoleId).name + " 于 " + st.iso(s.createdAt).substring(0, 10) + " 在" + region.getValue() + "立宗，欢迎同道加入。"));
            }
            for (Match m : st.matches) if (m.endedAt == 0 && m.regionId.equals(region.getKey())) live++;
            out.add(Json.obj("title", region.getValue() + " · 开放中", "body",
                    region.getValue() + "现有 " + roles + " 位道友、" + sects + " 个宗门，" + live + " 场对局正在进行。"));
        }
        return Json.obj("announcements", out);
    }
}
