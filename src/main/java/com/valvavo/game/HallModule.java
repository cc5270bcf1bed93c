/*
 * Runs one lobby sub-page, whose current Kind and tab decide which account data is loaded and how
 * it is drawn. refresh() copies kind, tab and chat channel, then loads JSON through
 * UiCanvas.runAsync. Its completion hands the result to populate(), which turns it into Row
 * entries or cached ranked data, and replies whose kind or tab no longer match are dropped. Each
 * frame, render() picks a layout (full-screen mobile GameClient, GameClient panel, or plain
 * UiCanvas) and a renderer for the kind. renderRowList pages through the shared rows list. Buttons
 * and row actions run account calls asynchronously and most then call refresh() so the page shows
 * the new server state.
 */
package com.valvavo.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the state for the sub-page between frames: current kind and tab, paging position, user
 * choices for modes, lanes, AI tier and store view, and the last JSON fetched for ranked play.
 * render() is called every frame and reads this state; open() and refresh() are the only entry
 * points that reset it.
 */
final class HallModule {
    /**
     * The sub-page variants; render() picks its title and renderer from this, and refresh() picks
     * which account calls to make. MODES and SETTINGS are drawn from local data only.
     */
    enum Kind { RANKED, MODES, RUNES, STORE, SOCIAL, SPECTATE, SETTINGS }

    /**
     * One list entry drawn by renderRowList. A null action or an empty actionLabel means no button
     * is drawn for the row, so display-only rows pass "" and null.
     */
    private record Row(String title, String sub, String actionLabel, Runnable action) {}

    /**
     * Starts on MODES so a freshly created module shows the local mode grid without needing a
     * fetch.
     */
    Kind kind = Kind.MODES;
    /**
     * Tab index whose meaning depends on kind, e.g. for STORE 0 is catalog, 1 events, 2 tasks and
     * 3 backpack; refresh() and populate() branch on the same numbers, so they must stay in step
     * with the tab labels in renderTabbedRows.
     */
    int tab;
    /**
     * Index of the first row on the current page, stepped by perPage; open() and refresh() reset
     * it to 0, and renderRowList clamps it down when the row count shrinks.
     */
    int pageOffset;
    /**
     * Compared against each "modes" entry id in syncRankedGate and passed to openParty, so it must
     * use the server's ranked mode ids.
     */
    String selectedRankedMode = "ranked_5v5";
    /**
     * AI tier id from AI_TIERS, passed to startLocalMode by every local-play button.
     */
    String selectedAiTier = "normal";
    /**
     * Index into MOBILE_MODES of the card last tapped; renderMobileModes clamps it before use.
     */
    int selectedModeIdx;
    /**
     * Indexes into LANES; only read to label and highlight lane buttons in renderPcRanked. The two
     * start different (0 and 1) and the swap logic there keeps them different.
     */
    int primaryLaneIdx, secondaryLaneIdx = 1;
    /**
     * Only ever incremented; renderMobileStore reduces it with Math.floorMod over three heroes, so
     * any value maps to 0–2.
     */
    int storeSpotlightIdx;
    /**
     * The mobile store rail has two entries that both use tab 0; this flag tells the spotlight
     * view (false) from the purchasable catalog list (true).
     */
    boolean mobileStoreBuyMode;
    /**
     * Set while populating the sect tab and read by renderTabbedRows to offer either leave or
     * create, and by populate to hide join buttons on the sect list.
     */
    boolean inMySect;
    /**
     * Chat channel id sent to chatHistory and chatSend; switching it calls refresh() so the
     * history matches.
     */
    String chatChannel = "world";
    /**
     * Summary text shown above the row list; populate() clears it first and some tabs fill it,
     * e.g. wallet balances or inscription shards.
     */
    String statusLine = "";
    /**
     * Last ranked responses. leaderboardData is overwritten on every ranked populate, while
     * milestonesData is only replaced when a milestone fetch returned something.
     */
    JsonValue modesData, rankData, leaderboardData, milestonesData;
    /**
     * Ranked gate values recomputed by syncRankedGate; 15 is the level used when the server sends
     * no minLevel for the selected mode.
     */
    int rankedMinLevel = 15;
    boolean rankedModeEligible = true;
    String rankedIneligibleReason = "";
    /**
     * Rows shown by renderRowList; populate(), and the friend search in renderTabbedRows, clear
     * and rebuild it rather than updating entries.
     */
    final ArrayList<Row> rows = new ArrayList<>();

    /**
     * Each entry is {mode id, card title, subtitle}; the id goes straight to startLocalMode. Cards
     * are laid out three per row in order, and renderPcModes pairs entries by index with its own
     * art and badge arrays of the same length.
     */
    private static final String[][] LOCAL_MODES = {
        {"classic_5v5", "5V5 仙谷经典", "三路峡谷 · 完整对抗"},
        {"classic_3v3", "3V3 灵境小队", "紧凑团战 · 极速节奏"},
        {"classic_1v1", "1V1 单挑论剑", "单路对决 · 一决高下"},
        {"aram", "极地乱斗 ARAM", "单路团战 · 随机交锋"},
        {"urf", "无限火力 URF", "极速冷却 · 畅快施法"},
        {"training", "英雄训练营", "自由试招 · 练技测伤"},
    };

    /**
     * Each entry is {mode id, title, subtitle, art key, badge}. Several cards share a mode id
     * (three use classic_5v5), so they differ only in how they look and all start the same local
     * mode.
     */
    private static final String[][] MOBILE_MODES = {
        {"classic_5v5", "5v5 凌霄仙谷", "三路峡谷 · 经典对抗", "mode_5v5", "经典推荐"},
        {"classic_5v5", "10v10 神祈战场", "二十仙将 · 史诗团战", "mode_10v10", "热门"},
        {"classic_3v3", "3v3 仙盟三路战", "紧凑三界 · 极速团战", "mode_3v3", "快节奏"},
        {"classic_1v1", "1v1 凌霄问道台", "单挑论剑 · 一决高下", "mode_1v1", "单挑"},
        {"classic_5v5", "5v5 极速团战", "高额经济 · 畅爽节奏", "mode_quick5v5", "极速"},
        {"aram", "极地乱斗 ARAM", "单路团战 · 随机交锋", "mode_aram", "乱斗"},
        {"urf", "无限火力 URF", "极速冷却 · 畅快施法", "mode_urf", "减CD"},
        {"training", "英雄训练营", "自由试招 · 练技测伤", "mode_training", "练习"},
    };

    /**
     * Lane labels, indexed by primaryLaneIdx and secondaryLaneIdx.
     */
    private static final String[] LANES = {"对抗路", "打野", "中路", "发育路", "游走"};
    /**
     * {tier id, label} pairs; the id is stored in selectedAiTier and the label is shown on the
     * tier buttons.
     */
    private static final String[][] AI_TIERS = {
        {"novice", "入门"}, {"normal", "普通"}, {"hard", "困难"}, {"nightmare", "噩梦"}, {"doom", "末日"}
    };

    private final PcSettingsView pcSettingsView = new PcSettingsView();

    /**
     * Switches the page to a new kind and tab and clears per-page state. MODES and SETTINGS are
     * built from local data, so only the other kinds fetch. The flag, offset, status and rows are
     * reset first so no stale list from the previous kind flashes before the fetch returns.
     */
    void open(UiCanvas ui, Kind nextKind, int initialTab) {
        kind = nextKind;
        tab = initialTab;
        mobileStoreBuyMode = false;
        pageOffset = 0;
        statusLine = "";
        rows.clear();
        if (nextKind != Kind.MODES && nextKind != Kind.SETTINGS) {
            refresh(ui);
        }
    }

    /**
     * Starts a reload for the current kind and tab. Offline it only sets the status text and
     * leaves rows empty, so renderRowList shows its login hint.
     */
    void refresh(UiCanvas ui) {
        pageOffset = 0;
        rows.clear();
        if (!ui.online()) {
            statusLine = "当前为离线演武模式，连接官方服务并登录后可同步联机进度。";
            return;
        }
        Account acc = ui.account();
        // kind, tab and chatChannel are copied into locals so the background loader uses the
        // values from the moment of the request, even if the user switches tabs while it runs.
        Kind targetKind = kind;
        int targetTab = tab;
        String targetChannel = chatChannel;
        // Shared result slots filled by the loader and read by populate. For RANKED: 0 modes, 1
        // own rank, 2 leaderboard (tab 1), 3 milestones (tab 0). For other kinds, slot 0 holds the
        // main reply and slot 1 a second reply where a tab needs two calls (store catalog plus
        // assets, or own sect plus sect list).
        JsonValue[] box = new JsonValue[4];
        ui.runAsync(() -> {
            switch (targetKind) {
                case RANKED:
                    box[0] = acc.modes();
                    box[1] = acc.rankMe();
                    // Tab 1 loads the leaderboard and tab 0 the milestones; tab 2 (rules) gets
                    // neither, and its rows are static text.
                    if (targetTab == 1) box[2] = acc.rankLeaderboard();
                    else if (targetTab == 0) box[3] = acc.rankMilestones();
                    break;
                case RUNES:
                    box[0] = targetTab == 0 ? acc.runePages() : acc.inscriptionsState();
                    break;
                case STORE:
                    if (targetTab == 0) { box[0] = acc.storeCatalog(); box[1] = acc.assets(); }
                    else if (targetTab == 1) box[0] = acc.eventsActive();
                    else if (targetTab == 2) box[0] = acc.tasks();
                    else box[0] = acc.assets();
                    break;
                case SOCIAL:
                    if (targetTab == 0) box[0] = acc.friends();
                    else if (targetTab == 1) { box[0] = acc.sectMe(); box[1] = acc.sectsList(); }
                    else if (targetTab == 2) box[0] = acc.mails();
                    else box[0] = acc.chatHistory(targetChannel);
                    break;
                case SPECTATE:
                    if (targetTab == 0) box[0] = acc.spectateLive();
                    else if (targetTab == 1) box[0] = acc.replays();
                    else box[0] = acc.tribunal();
                    break;
                default: break;
            }
        }, () -> {
            // Drops the reply if the user has moved to another kind or tab since the request, so
            // an old reply cannot overwrite the list for the page now on screen.
            if (kind != targetKind || tab != targetTab) return;
            populate(ui, targetKind, targetTab, box);
        });
    }

    /**
     * Turns one fetch result into rows, status text or cached ranked fields for kind k and tab t.
     * Every branch checks the slot it reads, so a null reply leaves an empty list or keeps the
     * earlier cache. Row actions run account operations and then call refresh() to reload the same
     * tab.
     */
    private void populate(UiCanvas ui, Kind k, int t, JsonValue[] box) {
        rows.clear();
        statusLine = "";
        switch (k) {
            case RANKED:
                modesData = box[0]; rankData = box[1];
                leaderboardData = box[2];
                // Milestones are kept from an earlier fetch when this reply did not include them,
                // e.g. after viewing the leaderboard tab, so the tab 0 panel still has data.
                if (box[3] != null) milestonesData = box[3];
                // Recomputed here because modesData has just changed; the gate depends on the mode
                // list and the account level.
                syncRankedGate(ui);
                if (t == 1 && leaderboardData != null) {
                    JsonValue entries = leaderboardData.get("entries");
                    if (entries != null) for (JsonValue e : entries) {
                        JsonValue r = e.get("rank");
                        // A leaderboard entry may carry a null rank object; the tier text is then
                        // left blank rather than failing.
                        String tier = r != null && !r.isNull() ? r.getString("tierName", "") : "";
                        rows.add(new Row("第 " + e.getInt("pos", 0) + " 名  ·  " + e.getString("name", "道友"),
                            tier + "   ·   " + e.getInt("games", 0) + " 场   ·   胜 " + e.getInt("wins", 0) + " 场", "", null));
                    }
                } else if (t == 2) {
                    // Tab 2 shows fixed rule text and needs no server data.
                    rows.add(new Row("十境段位体系", "炼气 → 筑基 → 金丹 → 元婴 → 化神 → 炼虚 → 合体 → 大乘 → 渡劫 → 凌霄仙尊", "", null));
                    rows.add(new Row("准入门槛（R03）",
                        "账号等级达到 " + 15 + " 级解锁 5v5 / 3v3 / 1v1 问道排位，15 级前可浏览规则、榜单与赛季奖励", "", null));
                    rows.add(new Row("赛季里程碑",
                        "本赛季累计排位 5 / 15 / 30 场分别领取 100 / 200 / 400 灵玉（跨端统一口径）", "", null));
                    rows.add(new Row("组队限制",
                        "队伍中所有成员均须满 " + 15 + " 级且段位差距符合同段匹配规则；10v10 排位暂不开放", "", null));
                }
                break;
            case RUNES:
                if (t == 0 && box[0] != null) {
                    // Pages are a JSON array. The top-level activeIndex, when present, decides the
                    // active page; otherwise each page's own isActive flag does.
                    JsonValue pages = box[0].get("pages"); int activeIndex = box[0].getInt("activeIndex", 0);
                    if (pages != null) { int idx = 0; for (JsonValue p : pages) {
                        // pageIdx is copied before idx advances so the button lambda keeps this
                        // page's index and not the loop counter.
                        int pageIdx = idx++;
                        String pName = p.getString("name", "命符页"); boolean active = box[0].has("activeIndex") ? (pageIdx == activeIndex) : p.getBoolean("isActive", false); String key = p.getString("keystone", "");
                        // Only inactive pages get an action; activating sends the whole pages
                        // array with the new index.
                        rows.add(new Row(pName + (active ? "   ·   当前启用" : ""), "核心灵纹 " + key + "   ·   点右侧按钮切换启用", active ? "已启用" : "启用此页", active ? null : () -> activateRunePage(ui, pages, pageIdx)));
                    } }
                } else if (t == 1 && box[0] != null) {
                    // The shard balance is read from "dust" or, failing that, "shards"; a missing
                    // or null value shows 0.
                    JsonValue inv = box[0].get("inventory"); JsonValue dustVal = box[0].has("dust") ? box[0].get("dust") : box[0].get("shards");
                    statusLine = "铭文碎片：" + (dustVal != null && !dustVal.isNull() ? dustVal.asInt() : 0);
                    // Iterates inventory as an object whose child names are inscription ids,
                    // walking child/next links because each value may be an array, object or
                    // number.
                    if (inv != null) for (JsonValue entry = inv.child; entry != null; entry = entry.next) {
                        // maxLv starts at 1 and minLv at 5 so one pass over copy levels finds
                        // both. Example: levels [2, 5] give max 5 and min 2, so the entry still
                        // offers an upgrade.
                        String id = entry.name; int maxLv = 1; int minLv = 5;
                        if (entry.isArray()) {
                            int count = 0;
                            for (JsonValue c : entry) { int cv = c.asInt(); if (cv > maxLv) maxLv = cv; if (cv < minLv) minLv = cv; count++; }
                            // An empty copy array would leave minLv at 5 and read as fully
                            // upgraded; forcing 1 keeps the upgrade button.
                            if (count == 0) minLv = 1;
                        } else if (entry.isObject()) {
                            maxLv = minLv = entry.getInt("level", 1);
                        } else { maxLv = minLv = entry.asInt(); }
                        // Level 5 is treated as the cap: an entry is done only when every copy has
                        // reached it.
                        boolean allMax = minLv >= 5;
                        rows.add(new Row("铭文  " + id + "   ·   最高 Lv." + maxLv, allMax ? "全部副本已满级" : "消耗铭文碎片升阶强化属性", allMax ? "" : "升级", allMax ? null : () -> ui.runAsync(() -> ui.account().upgradeInscription(id), () -> { ui.notice("铭文升级成功"); refresh(ui); })));
                    }
                    // Added only when no inscription rows were produced, so the tab never looks
                    // blank.
                    if (rows.isEmpty()) rows.add(new Row("默认灵纹方案已就绪", "在命符页中即可直接切换启用对局灵纹组合", "", null));
                }
                break;
            case STORE:
                if (t == 0 && box[0] != null) {
                    // Owned hero and skin ids from the assets reply decide whether catalog rows
                    // say buy or owned; with no assets reply nothing counts as owned.
                    HashSet<String> ownedHeroes = new HashSet<>(); HashSet<String> ownedSkins = new HashSet<>();
                    if (box[1] != null) {
                        JsonValue oh = box[1].get("ownedHeroes"); if (oh != null) for (JsonValue x : oh) ownedHeroes.add(x.asString());
                        JsonValue os = box[1].get("ownedSkins"); if (os != null) for (JsonValue x : os) ownedSkins.add(x.asString());
                        JsonValue bal = box[1].get("balances"); if (bal != null) statusLine = Welfare.walletLabel(bal);
                    }
                    JsonValue wf = box[0].get("weeklyFree"); JsonValue ids = wf != null ? wf.get("heroIds") : null;
                    // Weekly free heroes come first and only switch the selected hero; nothing is
                    // bought.
                    if (ids != null && ids.size > 0) for (JsonValue h : ids) { String hid = h.asString();
                        rows.add(new Row("本周限免  ·  " + ui.heroName(hid), "点击直接切换为出战英雄", "出战", () -> { ui.selectHero(hid); ui.notice("已切换出战英雄：" + ui.heroName(hid)); }));
                    }
                    JsonValue catalogHeroes = box[0].get("heroes");
                    if (catalogHeroes != null) for (JsonValue ch : catalogHeroes) {
                        // Catalog heroes without an id or any offer are skipped, since there would
                        // be nothing to buy.
                        String hid = ch.getString("id", ""); JsonValue ofs = ch.get("offers"); if (hid.isEmpty() || ofs == null || ofs.size == 0) continue;
                        boolean owned = ownedHeroes.contains(hid);
                        // The chosen offer sets both displayed price and the currency passed to
                        // storeBuy; if none is chosen the row shows 0 spirit stone.
                        JsonValue pick = pickBestOffer(ofs); String cur = pick != null ? pick.getString("currency", "spirit_stone") : "spirit_stone"; int amt = pick != null ? pick.getInt("amount", 0) : 0;
                        String curLabel = currencyLabel(cur);
                        // Owned heroes get an action that selects them; others buy with the chosen
                        // currency. On a GameClient the lobby data is reloaded too, so balances
                        // elsewhere update, then this tab reloads.
                        rows.add(new Row("仙将  ·  " + ui.heroName(hid) + (owned ? "（已拥有）" : ""), owned ? "已解锁永久出战资格" : "售价 " + amt + " " + curLabel, owned ? "出战" : "购买", owned ? () -> { ui.selectHero(hid); ui.notice("已切换出战英雄：" + ui.heroName(hid)); } : () -> ui.runAsync(() -> ui.account().storeBuy("hero", hid, cur), () -> { ui.notice("已解锁仙将：" + ui.heroName(hid)); if (ui instanceof GameClient g) g.refreshLobbyOnlineData(); refresh(ui); })));
                    }
                    JsonValue catalogSkins = box[0].get("skins");
                    if (catalogSkins != null) for (JsonValue cs : catalogSkins) {
                        String sid = cs.getString("id", ""), hid = cs.getString("heroId", ""); JsonValue ofs = cs.get("offers"); if (sid.isEmpty() || ofs == null || ofs.size == 0) continue;
                        // Skins use the same offer choice, but fall back to jade when no offer is
                        // chosen.
                        boolean owned = ownedSkins.contains(sid); JsonValue pick = pickBestOffer(ofs); String cur = pick != null ? pick.getString("currency", "jade") : "jade"; int amt = pick != null ? pick.getInt("amount", 0) : 0;
                        String curLabel = currencyLabel(cur);
                        rows.add(new Row("仙装  ·  " + ui.heroName(hid) + " · " + sid, owned ? "已收藏至仙装库" : "售价 " + amt + " " + curLabel, owned ? "已拥有" : "购买", owned ? null : () -> ui.runAsync(() -> ui.account().storeBuy("skin", sid, cur), () -> { ui.notice("仙装购买成功：" + sid); if (ui instanceof GameClient g) g.refreshLobbyOnlineData(); refresh(ui); })));
                    }
                    // Fallback row when the catalog produced nothing at all; it reports the local
                    // hero count.
                    if (rows.isEmpty()) rows.add(new Row("全员免费畅玩", "当前 " + ui.heroIds().size() + " 位仙将支持 5v5 / 3v3 / 1v1 / ARAM / URF", "", null));
                } else if (t == 1 && box[0] != null) {
                    // Check-in state is read from a nested dailyCheckIn object when present and
                    // not null, otherwise from top-level fields. Inside the object the streak
                    // comes from "streak", falling back to "streakDays".
                    JsonValue daily = box[0].get("dailyCheckIn"); boolean checked = daily != null && !daily.isNull() ? daily.getBoolean("checkedInToday", false) : box[0].getBoolean("checkedInToday", false); int streak = daily != null && !daily.isNull() ? daily.getInt("streak", daily.getInt("streakDays", 0)) : box[0].getInt("streakDays", 0);
                    statusLine = "连续签到 " + streak + " 天" + (checked ? "  ·  今日已签" : "  ·  今日待签");
                    rows.add(new Row("每日仙途签到", checked ? "今日签到奖励已发放至灵石 / 灵玉账户" : "点击领取今日灵石与灵玉签到奖励", checked ? "已签到" : "立即签到", checked ? null : () -> ui.runAsync(() -> ui.account().eventCheckin(), () -> { ui.notice("签到成功，奖励已入账"); if (ui instanceof GameClient g) g.refreshLobbyOnlineData(); refresh(ui); })));
                    JsonValue evs = box[0].get("events");
                    if (evs != null) for (JsonValue e : evs) {
                        // Subtitle falls back through subtitle, summary, then description, so
                        // events without any still show an empty line.
                        String sub = e.getString("subtitle", e.getString("summary", e.getString("description", ""))); int tok = e.getInt("tokenBalance", 0);
                        rows.add(new Row(e.getString("title", "仙途活动") + (tok > 0 ? "  ·  派对币 " + tok : ""), sub, "", null));
                        JsonValue ms = e.get("missions"); if (ms != null) for (JsonValue m : ms) {
                            // target is clamped to at least 1 so the progress text never shows a
                            // zero goal.
                            String mid = m.getString("id", ""); boolean mClaimed = m.getBoolean("claimed", false), mReady = m.getBoolean("claimable", false); int prog = m.getInt("progress", 0), target = Math.max(1, m.getInt("target", 1)), tokens = m.getInt("tokens", 0);
                            // Only missions flagged claimable get a claim action; claimed ones
                            // show a label with no button, and other missions show neither.
                            rows.add(new Row(m.getString("title", mid) + " (" + prog + "/" + target + ")", mClaimed ? "已领取派对币 +" + tokens : m.getString("desc", "完成活动任务领取派对币 +" + tokens), mReady ? "领奖" : mClaimed ? "已领" : "", mReady ? () -> ui.runAsync(() -> ui.account().claimEventMission(mid), () -> { ui.notice("活动奖励已领取 (+" + tokens + " 派对币)"); if (ui instanceof GameClient g) g.refreshLobbyOnlineData(); refresh(ui); }) : null));
                        }
                    }
                } else if (t == 2 && box[0] != null) {
                    JsonValue list = box[0].get("tasks");
                    if (list != null) for (JsonValue task : list) {
                        // The task id falls back from taskId to id and the title to that id.
                        // Readiness is worked out here from progress: prog 3 with target 3 and not
                        // yet claimed is ready.
                        String tid = task.getString("taskId", task.getString("id", "")), title = task.getString("title", tid); int prog = task.getInt("progress", 0), target = Math.max(1, task.getInt("target", 1));
                        boolean claimed = task.getBoolean("claimed", false), ready = !claimed && prog >= target;
                        rows.add(new Row(title + "   (" + prog + "/" + target + ")", claimed ? "已领取奖励" : (ready ? "已达成，点击领取灵石/灵玉" : "进行中"), ready ? "领奖" : "", ready ? () -> ui.runAsync(() -> ui.account().claimTask(tid), () -> { ui.notice("任务奖励已领取"); refresh(ui); }) : null));
                    }
                } else if (t == 3 && box[0] != null) {
                    JsonValue bal = box[0].get("balances"); if (bal != null) statusLine = Welfare.walletLabel(bal);
                    JsonValue items = box[0].get("items");
                    if (items != null) for (JsonValue it : items) {
                        // Items with zero or negative quantity are left out, so only usable items
                        // are listed.
                        int qty = it.getInt("quantity", 0); if (qty <= 0) continue;
                        String itemId = it.getString("itemId", "");
                        rows.add(new Row(itemId + "  × " + qty, "乾坤袋消耗品 / 道具", "使用", () -> ui.runAsync(() -> ui.account().useItem(itemId), () -> { ui.notice("已使用道具：" + itemId); refresh(ui); })));
                    }
                    // When nothing is usable the row repeats the wallet text, or a plain message
                    // if there is none.
                    if (rows.isEmpty()) rows.add(new Row("背包资产", statusLine.isEmpty() ? "当前暂无可消耗道具" : statusLine, "", null));
                }
                break;
            case SOCIAL:
                if (t == 0 && box[0] != null) {
                    JsonValue reqs = box[0].get("requests");
                    // The sender id falls back from fromRoleId to roleId; the accept action sends
                    // it to friendOp.
                    if (reqs != null) for (JsonValue r : reqs) { String rid = r.getString("fromRoleId", r.getString("roleId", ""));
                        rows.add(new Row("好友申请  ·  " + r.getString("name", "道友"), r.getString("message", "请求添加你为仙友"), "同意", () -> ui.runAsync(() -> ui.account().friendOp("accept", rid), () -> { ui.notice("已同意好友申请"); refresh(ui); })));
                    }
                    JsonValue friends = box[0].get("friends");
                    if (friends != null) for (JsonValue f : friends) { String st = f.getString("status", "offline");
                        // Any status other than "offline" is shown as online. A remark, when set,
                        // replaces the friend's name.
                        rows.add(new Row(f.getString("remark", f.getString("name", "仙友")), ("offline".equals(st) ? "离线" : "在线") + "  ·  等级 " + f.getInt("level", 1), "", null));
                    }
                } else if (t == 1) {
                    // Runs even when the own-sect reply is missing; inMySect then becomes false
                    // and the sect list still renders from slot 1.
                    JsonValue mySect = box[0] != null ? box[0].get("mySect") : null;
                    inMySect = mySect != null && !mySect.isNull();
                    if (inMySect) {
                        boolean checked = box[0].getBoolean("checkedInToday", false);
                        rows.add(new Row("我的宗门  ·  " + mySect.getString("nameZh", "仙宗"), "个人贡献 " + box[0].getInt("myContribution", 0) + "  ·  " + mySect.getString("announcement", ""), checked ? "已签到" : "宗门签到", checked ? null : () -> ui.runAsync(() -> ui.account().sectCheckin(), () -> { ui.notice("宗门签到成功"); refresh(ui); })));
                    }
                    JsonValue sects = box[1] != null ? box[1].get("sects") : null;
                    // Join is offered only when the player has no sect and the listed sect has an
                    // id.
                    if (sects != null) for (JsonValue s : sects) { String sid = s.getString("sectId", ""), sName = s.getString("nameZh", "仙宗"); boolean canJoin = !inMySect && !sid.isEmpty();
                        rows.add(new Row(sName, "宗主 " + s.getString("leaderName", "") + "  ·  成员 " + s.getInt("memberCount", 0) + "/" + s.getInt("maxMembers", 30), canJoin ? "加入宗门" : "", canJoin ? () -> ui.runAsync(() -> ui.account().sectJoin(sid), () -> { ui.notice("已提交加入宗门：" + sName); refresh(ui); }) : null));
                    }
                } else if (t == 2 && box[0] != null) {
                    JsonValue mails = box[0].get("mails");
                    // claimed defaults to true, so attachments are offered only when the reply
                    // marks the mail explicitly unclaimed.
                    if (mails != null) for (JsonValue m : mails) { String mid = m.getString("mailId", ""); boolean claimed = m.getBoolean("claimed", true), read = m.getBoolean("read", false);
                        JsonValue att = m.get("attachments"); boolean hasAtt = att != null && att.size > 0 && !claimed;
                        // Claiming attachments takes priority over marking read; a read mail with
                        // nothing to claim has no button.
                        rows.add(new Row((read ? "" : "● ") + m.getString("title", "仙鸽传书"), m.getString("body", ""), hasAtt ? "领附件" : (read ? "" : "已读"), hasAtt ? () -> ui.runAsync(() -> ui.account().mailOp(mid, "claim"), () -> { ui.notice("邮件附件已领取"); refresh(ui); }) : (!read ? () -> ui.runAsync(() -> ui.account().mailOp(mid, "read"), () -> refresh(ui)) : null)));
                        }
                } else if (t == 3 && box[0] != null) {
                    JsonValue msgs = box[0].get("messages");
                    // Messages are added from the last array element to the first, so the list
                    // order is the reverse of the reply's order.
                    if (msgs != null) for (int i = msgs.size - 1; i >= 0; i--) { JsonValue m = msgs.get(i); rows.add(new Row(m.getString("fromName", "系统"), m.getString("text", ""), "", null)); }
                }
                break;
            case SPECTATE:
                if (t == 0 && box[0] != null) {
                    JsonValue matches = box[0].get("matches");
                    // Matches flagged allowed=false are left out; a missing flag counts as
                    // allowed.
                    if (matches != null) for (JsonValue m : matches) { if (!m.getBoolean("allowed", true)) continue;
                        String mid = m.getString("matchId", ""), title = m.getString("showcaseTitle", m.getString("blueTeamName", "青霄") + " 对阵 " + m.getString("redTeamName", "赤炎"));
                        int sec = m.getInt("elapsedSec", 0);
                        // Elapsed seconds are split into minutes and seconds, e.g. 125 gives 2分5秒.
                        // The join action builds the match object by hand and calls ensureFresh on
                        // the account before startSpectate.
                        rows.add(new Row(title, (sec / 60) + "分" + (sec % 60) + "秒  ·  观战 " + m.getInt("spectatorCount", 0) + " 人", "进入观战", () -> { JsonValue specObj = new JsonValue(JsonValue.ValueType.object); specObj.addChild("matchId", new JsonValue(mid)); specObj.addChild("wsPath", new JsonValue("/ws/battle")); ui.runAsync(() -> ui.account().ensureFresh(), () -> ui.startSpectate(specObj)); }));
                        }
                } else if (t == 1 && box[0] != null) {
                    JsonValue list = box[0].get("replays");
                    if (list != null) for (JsonValue r : list) {
                        int sec = r.getInt("durationSec", 0);
                        // Shows at most the first 10 characters of createdAt; Math.min keeps
                        // shorter or empty strings from throwing.
                        rows.add(new Row(r.getString("createdAt", "").substring(0, Math.min(10, r.getString("createdAt", "").length())) + "  ·  " + (sec / 60) + "分" + (sec % 60) + "秒", "录像编号 " + r.getString("matchId", "") + "  ·  帧数 " + r.getInt("frames", 0), "", null));
                    }
                } else if (t == 2 && box[0] != null) {
                    // Tribunal tab puts the summary in statusLine and lists each case as a
                    // display-only row.
                    statusLine = box[0].getString("systemName", "天衡裁决庭") + "  ·  信誉分 " + box[0].getInt("creditScore", 100) + "  ·  有效举报 " + box[0].getInt("validReportCount", 0) + " 次";
                    JsonValue cases = box[0].get("cases");
                    if (cases != null) for (JsonValue c : cases) rows.add(new Row(c.getString("categoryLabel", "裁决记录"), c.getString("verdictSummary", "等待裁定"), "", null));
                }
                break;
            default: break;
        }
    }

    /**
     * Picks the offer to show and charge: the first spirit_stone offer wins at once, else the
     * first jade offer, else the first offer of any kind. Returns null only for an empty array,
     * and callers check offers.size before calling.
     */
    private static JsonValue pickBestOffer(JsonValue offers) {
        JsonValue best = null;
        for (JsonValue o : offers) { String c = o.getString("currency", ""); if ("spirit_stone".equals(c)) return o; if ("jade".equals(c) && best == null) best = o; }
        return best != null ? best : (offers.size > 0 ? offers.get(0) : null);
    }

    /**
     * Maps known currency ids to display names; unknown ids are shown as they stand.
     */
    private static String currencyLabel(String cur) {
        return switch (cur) {
            case "spirit_stone" -> "灵石";
            case "jade" -> "灵玉";
            case "coupon" -> "点券";
            default -> cur;
        };
    }

    /**
     * Saves the full page list with the chosen active index, then reloads so the active marker
     * comes from the server.
     */
    private void activateRunePage(UiCanvas ui, JsonValue pages, int activeIndex) {
        ui.runAsync(() -> ui.account().saveRunePages(pages, activeIndex), () -> {
            ui.notice("命符页已保存并启用");
            refresh(ui);
        });
    }

    /**
     * Works out whether the selected ranked mode may be entered. It starts from local defaults
     * (level 15, eligible if account level ≥ 15) and then, if the mode list has an entry whose id
     * matches selectedRankedMode, takes its minLevel, its eligible flag when present and not null,
     * and its ineligibleReason (empty when absent). With no mode data, or no matching entry, the
     * local defaults stand.
     */
    private void syncRankedGate(UiCanvas ui) {
        rankedMinLevel = 15;
        rankedModeEligible = ui.account().level >= 15;
        rankedIneligibleReason = rankedModeEligible ? "" : "LEVEL_TOO_LOW";
        if (modesData == null) return;
        JsonValue list = modesData.get("modes");
        if (list == null) return;
        for (JsonValue m : list) {
            if (!selectedRankedMode.equals(m.getString("id", ""))) continue;
            rankedMinLevel = m.getInt("minLevel", 15);
            if (m.has("eligible") && !m.get("eligible").isNull())
                rankedModeEligible = m.getBoolean("eligible", false);
            rankedIneligibleReason = m.getString("ineligibleReason", "");
            break;
        }
    }

    /**
     * Draws the sub-page for the current kind each frame. The layout is chosen first and its
     * left/bottom/width/height are passed down, so every renderer places widgets relative to the
     * same box.
     */
    void render(UiCanvas ui) {
        boolean mob = !ui.desktop();
        float left;
        float bottom; float w;
        float h;
        // Mobile GameClient uses a full-width 720-high page inside the safe area, with the
        // background drawn past the margins. The width never goes below 540 even on narrow
        // screens.
        if (mob && ui instanceof GameClient gc) {
            float sl = gc.safeLeft(), sr = gc.safeRight(), fullW = gc.width(), m = gc.margin();
            Texture bg = gc.mobileArt("lobby_hall_xianxia.jpg");
            if (bg != null) gc.drawTexCover(bg, 0, -m, fullW, 720 + 2 * m, 0.35f);
            gc.rect(0, -m, fullW, 720 + 2 * m, Color.valueOf("061f26e0"));
            gc.rect(0, 666, fullW, 54 + m, PcKit.PANEL_HEADER);
            gc.rect(0, 665, fullW, 1.5f, PcKit.GOLD_LINE);
            left = sl; bottom = 0;
            w = Math.max(540, fullW - sl - sr);
            h = 720;
        } else {
            // Other layouts use a centred panel capped at 1252 (mobile) or 960 (desktop) wide.
            w = mob ? Math.min(1252, ui.width() - 28) : Math.min(960, ui.width() - 40);
            h = mob ? 668 : 650;
            left = (ui.width() - w) / 2f; bottom = mob ? 26 : 35;
            ui.panel(left, bottom, w, h);
        }
        String title = switch (kind) {
            case RANKED -> "问道排位 · 仙途争锋";
            case RUNES -> "灵纹与铭文工坊";
            case STORE -> "仙宝商城 · 九州典藏";
            case SOCIAL -> "仙友宗门 · 飞鸽传音";
            case SPECTATE -> "实时观战 · 天衡裁决";
            case MODES -> "万象演武 · 玩法大厅";
            case SETTINGS -> ui.desktop() ? "系统设置 · 键鼠操作指引" : "系统设置 · 画面与操控";
        };
        // Mobile GameClient shows back and close controls in the header; both call closeSubPage.
        if (mob && ui instanceof GameClient gc) {
            gc.buttonSized("← 返回大厅", left + 16, bottom + h - 46, 122, 34, false, ui::closeSubPage);
            gc.fit(title, left + w * 0.5f, bottom + h - 20f, 0.60f, w - 340, PcKit.GOLD_BRIGHT);
            PcKit.closeCircleButton(gc, left + w - 26, bottom + h - 28, 14, ui::closeSubPage);
        } else {
            ui.label(title, ui.width() / 2f, bottom + h - 26, 0.82f, UiCanvas.GOLD);
            ui.buttonSized("返回大厅", left + w - 134, bottom + h - 54, 114, 40, false, ui::closeSubPage);
        }
        switch (kind) {
            case RANKED -> renderRanked(ui, left, bottom, w, h);
            case STORE -> {
                // Only the mobile GameClient has the rail-and-spotlight store; other layouts use
                // the tabbed list.
                if (mob && ui instanceof GameClient gc) renderMobileStore(gc, left, bottom, w, h);
                else renderTabbedRows(ui, left, bottom, w, h);
            }
            case MODES -> renderModes(ui, left, bottom, w, h);
            case SETTINGS -> renderSettings(ui, left, bottom, w, h);
            default -> renderTabbedRows(ui, left, bottom, w, h);
        }
    }

    /**
     * Ranked page for a plain UiCanvas; a GameClient is sent to renderPcRanked instead. Tabs 1 and
     * 2 show the row list filled by populate. Tab 0 draws the tier box, milestone buttons and
     * entry buttons from rankData, milestonesData and the gate fields.
     */
    private void renderRanked(UiCanvas ui, float left, float bottom, float w, float h) {
        if (ui instanceof GameClient gc) {
            renderPcRanked(gc, left, bottom, w, h);
            return;
        }
        String[] tabs = {"赛季排位", "本区天榜", "十境规则"};
        for (int i = 0; i < tabs.length; i++) {
            int idx = i;
            // Changing tab calls refresh() so the data for that tab is loaded.
            ui.buttonSized(tabs[i], left + 22 + i * 136, bottom + h - 102, 126, 38, tab == i, () -> { tab = idx; refresh(ui); });
        }
        if (ui.online()) ui.buttonSized("刷新资格", left + w - 252, bottom + h - 102, 110, 38, false, () -> refresh(ui));
        if (tab != 0) {
            renderRowList(ui, left + 22, bottom + 74, w - 44, h - 196);
            return;
        }
        // Re-run each frame so changes to account level show without a new fetch.
        syncRankedGate(ui);
        String[][] rModes = {{ "ranked_5v5", "5v5 排位赛" }, { "ranked_3v3", "3v3 排位赛" }, { "ranked_1v1", "1v1 排位赛" }};
        for (int i = 0; i < rModes.length; i++) {
            String id = rModes[i][0];
            // Selecting a mode re-runs the gate at once, since minLevel and eligibility differ per
            // mode entry.
            ui.buttonSized(rModes[i][1], left + 22 + i * 162, bottom + h - 156, 152, 42, selectedRankedMode.equals(id), () -> {
                selectedRankedMode = id;
                syncRankedGate(ui);
            });
        }
        float boxY = bottom + 104, boxH = 336;
        ui.rect(left + 22, boxY, w - 44, boxH, UiCanvas.SHADE);
        ui.outline(left + 22, boxY, w - 44, boxH, 1, UiCanvas.GOLD);
        JsonValue rk = rankData != null ? rankData.get("rank") : null;
        // Priority of the tier text: offline message, then placement games left, then tier and
        // stars, then a syncing message while rank data is absent.
        String tierText = !ui.online() ? "登录联网账号查看段位" : (rk != null && !rk.isNull() ? (rk.getBoolean("placement", false) ? "定级赛 · 余 " + rk.getInt("placementLeft", 5) + " 场" : rk.getString("tierName", "炼气境") + " · " + rk.getInt("stars", 0) + " 星") : "正在同步本赛季段位…");
        int games = rk != null && !rk.isNull() ? rk.getInt("games", 0) : 0, wins = rk != null && !rk.isNull() ? rk.getInt("wins", 0) : 0;
        int dispLv = ui.online() ? Math.max(1, ui.account().level) : 1;
        ui.label(tierText, ui.width() / 2f, boxY + boxH - 46, 0.90f, UiCanvas.GOLD);
        ui.label("当前账号等级 Lv." + dispLv + "    ·    本赛季 " + games + " 场（胜 " + wins + " 场）", ui.width() / 2f, boxY + boxH - 104, 0.52f, UiCanvas.MINT);
        ui.rect(left + 44, boxY + 156, w - 88, 1, UiCanvas.RIM);
        ui.label("赛季排位里程碑奖励", ui.width() / 2f, boxY + 140, 0.46f, UiCanvas.PAPER);
        String[] mIds = {"season_g5", "season_g15", "season_g30"};
        int[] ms = {5, 15, 30};
        String[] labels = {"头像框·500灵石", "赛季皮·1200灵石", "仙尊印·2500灵石"};
        JsonValue mArr = milestonesData != null ? milestonesData.get("milestones") : null;
        float mw = (w - 92) / 3f;
        for (int i = 0; i < 3; i++) {
            // The milestone reply is used by position. When it is missing or shorter than three
            // entries the local ids, game counts and labels fill the gaps.
            JsonValue node = mArr != null && i < mArr.size ? mArr.get(i) : null;
            String mid = node != null ? node.getString("id", mIds[i]) : mIds[i];
            int req = node != null ? node.getInt("gamesRequired", ms[i]) : ms[i];
            String desc = node != null ? (node.getString("labelZh", "") + "·" + node.getInt("rewardSpiritStones", 0) + "灵石") : labels[i];
            boolean claimed = node != null && node.getBoolean("claimed", false);
            // A milestone can be claimed when online, not yet claimed, and either the server says
            // reached or the local game count meets the requirement. Example: 16 games against a
            // 15-game milestone counts as reached.
            boolean reached = ui.online() && !claimed && ((node != null && node.getBoolean("reached", false)) || games >= req);
            float mx = left + 34 + i * (mw + 12);
            String tag = claimed ? " (已领)" : (reached ? " (领取)" : "");
            // The button is highlighted only when claimable; other states click through to a
            // notice explaining why.
            ui.buttonSized(req + "场 " + desc + tag, mx, boxY + 38, mw, 64, reached, () -> {
                if (!ui.online()) ui.notice("请先登录联网账号");
                else if (claimed) ui.notice("该赛季里程碑奖励已领取");
                else if (!reached) ui.notice("本赛季完成 " + req + " 场排位即可领取 " + desc + "（当前 " + games + " 场）");
                else ui.runAsync(() -> ui.account().claimRankMilestone(mid),
                    () -> { ui.notice("已领取 " + req + " 场排位奖励：" + desc); refresh(ui); });
            });
        }
        // Locked when offline, when the server marks the mode ineligible, or when the account
        // level is below the mode's minimum.
        boolean locked = !ui.online() || !rankedModeEligible || ui.account().level < rankedMinLevel;
        // The label checks in the same order as the click handler: offline, youth-protection
        // block, level, mode unavailable, then the entry label.
        String ctaText = !ui.online() ? "需登录联网账号" : "ANTI_ADDICTION_BLOCKED".equals(rankedIneligibleReason) ? "成长守护受限" : ui.account().level < rankedMinLevel ? rankedMinLevel + "级解锁 · 当前" + ui.account().level + "级" : "MODE_UNAVAILABLE".equals(rankedIneligibleReason) ? "暂未开放" : "进入 " + (selectedRankedMode.equals("ranked_3v3") ? "3v3" : selectedRankedMode.equals("ranked_1v1") ? "1v1" : "5v5") + " 排位房间";
        // Players below the level threshold get a normal 5v5 match button in place of joining by
        // code.
        if (locked && ui.online() && ui.account().level < rankedMinLevel) {
            ui.buttonSized("前往普通匹配升级", left + 22, bottom + 24, 240, 56, false, () -> ui.openParty("match_5v5", ""));
        } else {
            ui.buttonSized("房号加入排位队", left + 22, bottom + 24, 240, 56, false, () -> {
                if (!ui.online()) { ui.notice("请先登录联网账号"); return; }
                // Codes must be 4 to 10 digits after trimming; anything else only shows a notice.
                ui.prompt("加入排位队伍", new String[]{"队伍房号"}, a -> { String code = a[0].trim(); if (code.matches("[0-9]{4,10}")) ui.openParty(selectedRankedMode, code); else ui.notice("请输入有效数字房号"); });
            });
        }
        // Clicking rechecks every condition instead of trusting the label, because level and
        // reason may have changed since the frame was drawn.
        ui.buttonSized(ctaText, left + w - 342, bottom + 24, 320, 56, !locked, () -> {
            if (!ui.online()) { ui.notice("排位赛需登录官方联网账号"); return; }
            if (ui.account().level < rankedMinLevel || "LEVEL_TOO_LOW".equals(rankedIneligibleReason)) {
                ui.notice("排位赛需达到 " + rankedMinLevel + " 级解锁（当前 " + ui.account().level + " 级），可先参与普通匹配升级"); return;
            }
            if ("ANTI_ADDICTION_BLOCKED".equals(rankedIneligibleReason)) { ui.notice("当前处于未成年人防沉迷受限时段"); return; }
            if ("MODE_UNAVAILABLE".equals(rankedIneligibleReason)) { ui.notice("当前排位模式暂未开放"); return; }
            ui.openParty(selectedRankedMode, "");
        });
    }

    /**
     * Mode grid for a plain UiCanvas; GameClient goes to the desktop or mobile variant.
     */
    private void renderModes(UiCanvas ui, float left, float bottom, float w, float h) {
        if (ui instanceof GameClient gc) {
            if (ui.desktop()) renderPcModes(gc, left, bottom, w, h);
            else renderMobileModes(gc, left, bottom, w, h);
            return;
        }
        ui.text("选择对战玩法（离线/联网全支持）", left + 24, bottom + h - 78, 0.50f, UiCanvas.MINT);
        for (int i = 0; i < AI_TIERS.length; i++) {
            String id = AI_TIERS[i][0];
            ui.buttonSized("人机:" + AI_TIERS[i][1], left + w - 472 + i * 90, bottom + h - 104, 84, 36, selectedAiTier.equals(id), () -> selectedAiTier = id);
        }
        float cw = (w - 72) / 3f;
        float cardH = 146;
        float rowStep = 160;
        for (int i = 0; i < LOCAL_MODES.length; i++) {
            String modeId = LOCAL_MODES[i][0], name = LOCAL_MODES[i][1], sub = LOCAL_MODES[i][2];
            // Cards fill three columns by i % 3 and move down one row every three entries (i / 3),
            // so the six local modes make two rows.
            float cx = left + 24 + (i % 3) * (cw + 12), cy = bottom + h - 266 - (i / 3) * rowStep;
            ui.rect(cx, cy, cw, cardH, UiCanvas.SHADE); ui.outline(cx, cy, cw, cardH, 1, UiCanvas.RIM);
            ui.fit(name, cx + cw / 2, cy + 124, 0.62f, cw - 18, UiCanvas.GOLD);
            ui.fit(sub, cx + cw / 2, cy + 88, 0.44f, cw - 18, UiCanvas.PAPER);
            ui.buttonSized("立即演武", cx + 14, cy + 14, cw - 28, 44, i == 0, () -> ui.startLocalMode(modeId, selectedAiTier));
        }
        // Five footer buttons share the width with 9 units between them, e.g. w 960 gives bw
        // 175.2.
        float bw = (w - 84) / 5f, by = bottom + 36;
        ui.buttonSized("联网匹配 5V5", left + 24, by, bw, 56, ui.online(), () -> { if (ui.online()) ui.openParty("match_5v5", ""); else ui.notice("请先登录联网账号"); });
        // Opening RANKED through open() starts a fetch, as that kind is not exempt there.
        ui.buttonSized("问道排位", left + 24 + (bw + 9), by, bw, 56, false, () -> open(ui, Kind.RANKED, 0));
        ui.buttonSized("自定义房间", left + 24 + 2 * (bw + 9), by, bw, 56, false, () -> { if (ui.online()) ui.openCustomRoom(""); else ui.notice("自定义联机房需登录联网账号"); });
        ui.buttonSized("渡劫闯关", left + 24 + 3 * (bw + 9), by, bw, 56, false, () -> ui.startAdventure("stage"));
        ui.buttonSized("九州世界", left + 24 + 4 * (bw + 9), by, bw, 56, false, () -> ui.startAdventure("world"));
    }

    /**
     * Desktop mode grid: same order and actions as renderModes, with art and badges taken from
     * parallel arrays indexed by the card position.
     */
    private void renderPcModes(GameClient gc, float left, float bottom, float w, float h) {
        gc.fitLeft("选择对战玩法 · 离线与联网全模式互通", left + 24, bottom + h - 76, 0.44f, 360, UiCanvas.MINT);
        for (int i = 0; i < AI_TIERS.length; i++) {
            String id = AI_TIERS[i][0];
            PcKit.tabButton(gc, left + w - 468 + i * 90, bottom + h - 102, 84, 32, "人机:" + AI_TIERS[i][1], selectedAiTier.equals(id), () -> selectedAiTier = id);
        }
        String[] modeArts = { "mode_5v5", "mode_3v3", "mode_1v1", "mode_aram", "mode_urf", "mode_training" };
        String[] modeBadges = { "经典推荐", "三界乱斗", "单挑论剑", "极速团战", "爽快减CD", "自由沙盒" };
        float cw = (w - 72) / 3f;
        float cardH = 196;
        float rowStep = 208;
        for (int i = 0; i < LOCAL_MODES.length; i++) {
            String modeId = LOCAL_MODES[i][0], name = LOCAL_MODES[i][1], sub = LOCAL_MODES[i][2];
            float cx = left + 24 + (i % 3) * (cw + 12), cy = bottom + h - 314 - (i / 3) * rowStep;
            boolean over = gc.hover(cx, cy, cw, cardH);
            gc.drawRoundFill(cx + 2, cy - 2, cw, cardH, PcKit.MODAL_SCRIM);
            // Cards without art fall back to a plain panel fill, so missing textures still leave a
            // usable button.
            Texture bg = gc.tryModeArt(modeArts[i]);
            if (bg != null) {
                gc.drawTex(bg, cx + 2, cy + 2, cw - 4, cardH - 4);
                gc.drawGradV(cx + 2, cy + 2, cw - 4, cardH * 0.78f, 0.92f, true);
                gc.rect(cx + 2, cy + 2, cw - 4, cardH - 4, over ? PcKit.VEIL_TOP_FADE : PcKit.MODAL_SCRIM);
            } else {
                gc.drawRoundFill(cx, cy, cw, cardH, PcKit.PANEL_INNER);
            }
            // The first card and any hovered card get the bright accent; the others use the normal
            // gold.
            gc.rect(cx + 10, cy + cardH - 2, cw - 20, 2, i != 0 && !over ? UiCanvas.GOLD : PcKit.GOLD_BRIGHT);
            gc.drawRoundBorder(cx, cy, cw, cardH, i != 0 && !over ? PcKit.GOLD_LINE : PcKit.GOLD_BRIGHT);
            PcKit.pillCard(gc, cx + 12, cy + cardH - 30, 74, 20, i == 0 ? PcKit.ROLE_CINNABAR : PcKit.PANEL_BASE, i == 0 ? PcKit.GOLD_BRIGHT : PcKit.JADE_GLOW);
            gc.fit(modeBadges[i], cx + 49, cy + cardH - 15.5f, 0.27f, 68, PcKit.GOLD_BRIGHT);
            gc.fitLeft(name, cx + 14, cy + 88, 0.54f, cw - 28, PcKit.GOLD_BRIGHT);
            gc.fitLeft(sub, cx + 14, cy + 62, 0.36f, cw - 28, PcKit.WHITE_SOFT);
            gc.buttonSized("立即演武", cx + 14, cy + 12, cw - 28, 36, i == 0, () -> gc.startLocalMode(modeId, selectedAiTier));
        }
        float bw = (w - 84) / 5f, by = bottom + 22;
        gc.buttonSized("联网匹配 5V5", left + 24, by, bw, 46, gc.online(), () -> {
            if (gc.online()) gc.openParty("match_5v5", "");
            else gc.notice("请先登录联网账号");
        });
        gc.buttonSized("问道排位", left + 24 + (bw + 9), by, bw, 46, false, () -> open(gc, Kind.RANKED, 0));
        gc.buttonSized("自定义房间", left + 24 + 2 * (bw + 9), by, bw, 46, false, () -> {
            if (gc.online()) gc.openCustomRoom("");
            else gc.notice("自定义联机房需登录联网账号");
        });
        gc.buttonSized("渡劫闯关", left + 24 + 3 * (bw + 9), by, bw, 46, false, () -> gc.startAdventure("stage"));
        gc.buttonSized("九州世界", left + 24 + 4 * (bw + 9), by, bw, 46, false, () -> gc.startAdventure("world"));
    }

    /**
     * Mobile mode picker: tapping a card only records selectedModeIdx, and the footer button
     * starts the chosen mode with the chosen AI tier.
     */
    private void renderMobileModes(GameClient gc, float left, float bottom, float w, float h) {
        gc.fitLeft("万象演武 · 选择玩法与 AI 强度（离线/联机全支持）", left + 22, bottom + h - 72, 0.40f, w - 436, UiCanvas.MINT);
        PcKit.tabButton(gc, left + w - 418, bottom + h - 92, 88, 28, "自定义房", false, () -> {
            if (gc.online()) gc.openCustomRoom("");
            else gc.notice("自定义联机房需登录联网账号");
        });
        PcKit.tabButton(gc, left + w - 322, bottom + h - 92, 92, 28, "问道排位", false, () -> open(gc, Kind.RANKED, 0));
        PcKit.tabButton(gc, left + w - 222, bottom + h - 92, 96, 28, "渡劫闯关", false, () -> gc.startAdventure("stage"));
        PcKit.tabButton(gc, left + w - 118, bottom + h - 92, 96, 28, "九州世界", false, () -> gc.startAdventure("world"));
        int cols = 4;
        float gapX = 12, gapY = 12;
        // Four columns with 12-unit gaps inside w − 44, so the eight MOBILE_MODES cards make two
        // rows.
        float cw = (w - 44 - (cols - 1) * gapX) / cols;
        float cardH = 228;
        float topRowY = bottom + h - 104 - cardH;
        for (int i = 0; i < MOBILE_MODES.length; i++) {
            int idx = i;
            String[] m = MOBILE_MODES[i];
            float cx = left + 22 + (i % cols) * (cw + gapX);
            float cy = topRowY - (i / cols) * (cardH + gapY);
            boolean sel = selectedModeIdx == i;
            boolean over = gc.hover(cx, cy, cw, cardH);
            gc.drawRoundFill(cx + 2, cy - 2, cw, cardH, PcKit.MODAL_SCRIM);
            Texture bg = gc.tryModeArt(m[3]);
            if (bg != null) {
                gc.drawTexCover(bg, cx + 2, cy + 2, cw - 4, cardH - 4, 0.35f);
                gc.drawGradV(cx + 2, cy + 2, cw - 4, cardH * 0.72f, 0.92f, true);
                if (!sel && !over) gc.rect(cx + 2, cy + 2, cw - 4, cardH - 4, PcKit.VEIL_TOP_FADE);
            } else {
                gc.drawRoundFill(cx, cy, cw, cardH, PcKit.PANEL_INNER);
            }
            gc.rect(cx + 10, cy + cardH - 2.5f, cw - 20, 2.5f, sel ? PcKit.GOLD_BRIGHT : (over ? UiCanvas.GOLD : PcKit.GOLD_LINE));
            gc.drawRoundBorder(cx, cy, cw, cardH, sel ? PcKit.GOLD_BRIGHT : (over ? UiCanvas.GOLD : PcKit.GOLD_LINE));
            PcKit.pillCard(gc, cx + 10, cy + cardH - 28, 68, 20, sel ? PcKit.CADPA_GOLD : PcKit.PANEL_BASE, sel ? PcKit.GOLD_BRIGHT : PcKit.JADE_GLOW);
            gc.fit(m[4], cx + 44, cy + cardH - 13.5f, 0.27f, 62, sel ? PcKit.CTA_INK : PcKit.GOLD_BRIGHT);
            if (sel) {
                PcKit.pillCard(gc, cx + cw - 58, cy + cardH - 28, 48, 20, PcKit.PANEL_BASE, PcKit.GOLD_BRIGHT);
                gc.fit("已选", cx + cw - 34, cy + cardH - 13.5f, 0.28f, 42, PcKit.GOLD_BRIGHT);
            }
            gc.fitLeft(m[1], cx + 12, cy + 54, 0.48f, cw - 24, sel ? PcKit.GOLD_BRIGHT : Color.WHITE);
            gc.fitLeft(m[2], cx + 12, cy + 28, 0.32f, cw - 24, UiCanvas.MINT);
            // The whole card is one hit area; its label is the mode title.
            gc.addButton(cx, cy, cw, cardH, m[1], () -> selectedModeIdx = idx);
        }
        float footY = bottom + 18;
        float footH = 54;
        PcKit.roundCard(gc, left + 22, footY, w - 44, footH, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        gc.fitLeft("AI 难度", left + 36, footY + 34, 0.36f, 70, PcKit.GOLD_SOFT);
        for (int i = 0; i < AI_TIERS.length; i++) {
            String id = AI_TIERS[i][0];
            PcKit.tabButton(gc, left + 112 + i * 74, footY + 11, 68, 32, AI_TIERS[i][1], selectedAiTier.equals(id), () -> selectedAiTier = id);
        }
        PcKit.tabButton(gc, left + 492, footY + 11, 78, 32, "观战", false, () -> open(gc, Kind.SPECTATE, 0));
        if (gc.online()) gc.buttonSized("联网匹配", left + w - 418, footY + 9, 114, 36, false, () -> gc.openParty("match_5v5", ""));
        // The index is clamped into the array so a bad stored value still picks a real card.
        String[] chosen = MOBILE_MODES[Math.max(0, Math.min(MOBILE_MODES.length - 1, selectedModeIdx))];
        gc.buttonSized("▶ 进入 · " + chosen[1], left + w - 294, footY + 7, 262, 40, true, () -> gc.startLocalMode(chosen[0], selectedAiTier));
    }

    /**
     * Ranked page for GameClient. The mode list, lane preference and selected hero sit on the
     * left; the tier crest, stars, progress bar, milestones and entry buttons sit on the right.
     * Offline on mobile it switches to a local preview whose main button starts a hard AI match.
     */
    private void renderPcRanked(GameClient gc, float left, float bottom, float w, float h) {
        String[] tabs = {"赛季排位", "本区天榜", "十境规则"};
        for (int i = 0; i < tabs.length; i++) {
            int idx = i;
            PcKit.tabButton(gc, left + 22 + i * 130, bottom + h - 100, 122, 34, tabs[i], tab == i, () -> { tab = idx; refresh(gc); });
        }
        if (gc.online()) PcKit.tabButton(gc, left + w - 246, bottom + h - 100, 104, 34, "刷新资格", false, () -> refresh(gc));
        if (tab != 0) {
            renderRowList(gc, left + 22, bottom + 70, w - 44, h - 190);
            return;
        }
        // Rerun every frame, as in renderRanked, so the entry button tracks the current account
        // level.
        syncRankedGate(gc);
        float stageBot = bottom + 86;
        float stageTop = bottom + h - 114;
        float stageH = stageTop - stageBot;
        Texture rBg = gc.tryRankedBg();
        if (rBg != null) {
            gc.drawTexCover(rBg, left + 22, stageBot, w - 44, stageH, 0.35f);
            gc.rect(left + 22, stageBot, w - 44, stageH, PcKit.VEIL_TOP_FADE);
        }
        gc.drawRoundBorder(left + 22, stageBot, w - 44, stageH, PcKit.GOLD_LINE);
        float qW = gc.desktop() ? 286 : 330;
        float qX = left + 38, qY = stageBot + 16, qH = stageH - 32;
        PcKit.roundCard(gc, qX, qY, qW, qH, PcKit.GLASS_JADE, UiCanvas.GOLD);
        gc.fitLeft("排位模式选择", qX + 16, qY + qH - 18, 0.44f, qW - 32, PcKit.GOLD_BRIGHT);
        String[][] rModes = {
            { "ranked_5v5", "5v5 排位赛", "预计 ~4s · 经典五人" },
            { "ranked_3v3", "3v3 排位赛", "预计 ~6s · 三界快战" },
            { "ranked_1v1", "1v1 排位赛", "预计 ~5s · 单挑定段" }
        };
        for (int i = 0; i < rModes.length; i++) {
            String id = rModes[i][0];
            boolean sel = selectedRankedMode.equals(id);
            float my = qY + qH - 96 - i * 62;
            PcKit.roundCard(gc, qX + 14, my, qW - 28, 54, sel ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_INNER, sel ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
            if (sel) gc.rect(qX + 15, my + 8, 3.2f, 38, PcKit.GOLD_BRIGHT);
            gc.fitLeft(rModes[i][1], qX + 26, my + 40, 0.42f, qW - 52, sel ? PcKit.GOLD_BRIGHT : PcKit.WHITE_SOFT);
            gc.fitLeft(rModes[i][2], qX + 26, my + 18, 0.30f, qW - 52, UiCanvas.MINT);
            // The whole mode card is clickable and recomputes the gate for the new mode.
            gc.addButton(qX + 14, my, qW - 28, 54, rModes[i][1], () -> { selectedRankedMode = id; syncRankedGate(gc); });
        }
        gc.rect(qX + 14, qY + 124, qW - 28, 1, PcKit.GOLD_LINE);
        gc.fitLeft("偏好分路（主：" + LANES[primaryLaneIdx] + " / 次：" + LANES[secondaryLaneIdx] + "）", qX + 16, qY + 112, 0.31f, qW - 32, PcKit.GOLD_SOFT);
        float laneGap = 4;
        float laneW = (qW - 32 - laneGap * (LANES.length - 1)) / LANES.length;
        for (int i = 0; i < LANES.length; i++) {
            int lIdx = i;
            boolean isPrim = i == primaryLaneIdx, isSec = i == secondaryLaneIdx;
            PcKit.tabButton(gc, qX + 16 + i * (laneW + laneGap), qY + 56, laneW, 30, LANES[i], isPrim || isSec, () -> {
                // Picking a lane other than the primary makes it primary and moves the old primary
                // to secondary. Example: primary 0, secondary 1, tap 3 gives primary 3, secondary
                // 0. Tapping the primary does nothing, so the two never match.
                if (lIdx != primaryLaneIdx) { secondaryLaneIdx = primaryLaneIdx; primaryLaneIdx = lIdx; }
            });
        }
        gc.circleAvatar(gc.selectedHero(), qX + 30, qY + 26, 15);
        gc.fitLeft("当前出战：" + gc.heroName(gc.selectedHero()), qX + 52, qY + 32, 0.35f, qW - 68, PcKit.GOLD_BRIGHT);
        float mX = qX + qW + 16, mW = left + w - 38 - mX;
        PcKit.roundCard(gc, mX, qY, mW, qH, PcKit.GLASS_JADE, UiCanvas.GOLD);
        JsonValue rk = rankData != null ? rankData.get("rank") : null;
        // Mobile and offline selects the preview. Desktop offline instead shows a locked placement
        // state.
        boolean offlineMobilePreview = !gc.desktop() && !gc.online();
        // Placement is assumed when no rank object arrived, so new or unsynced accounts see
        // placement progress.
        boolean placement = !offlineMobilePreview && (rk == null || rk.isNull() || rk.getBoolean("placement", false));
        String tierText = offlineMobilePreview ? "离线排位体验 · 困难人机演武" :
            (!gc.online() ? "定级赛 · 0 / 5 场" :
            (rk != null && !rk.isNull() ? (placement ? "定级赛 · 余 " + rk.getInt("placementLeft", 5) + " 场" : rk.getString("tierName", "炼气境") + " · " + rk.getInt("stars", 0) + " 星") : "正在同步本赛季段位…"));
        int games = offlineMobilePreview ? 0 : (rk != null && !rk.isNull() ? rk.getInt("games", 0) : 0);
        int wins = offlineMobilePreview ? 0 : (rk != null && !rk.isNull() ? rk.getInt("wins", 0) : 0);
        int stars = offlineMobilePreview ? 0 : (rk != null && !rk.isNull() ? rk.getInt("stars", 0) : 0);
        int dispLv = gc.online() ? Math.max(1, gc.account().level) : 1;
        float crestCx = mX + mW * 0.5f, crestCy = qY + qH - 102;
        gc.drawSoftGlow(crestCx, crestCy, 82, 82, PcKit.GOLD_LINE);
        Texture crestArt = gc.tryRankedCrest();
        if (crestArt != null) {
            gc.drawTex(crestArt, crestCx - 58, crestCy - 58, 116, 116);
        } else {
            gc.orb(crestCx, crestCy, 34, PcKit.PANEL_BASE);
            gc.orb(crestCx, crestCy, 31, PcKit.TAB_ACTIVE_BG);
            gc.fit(placement ? "定" : "尊", crestCx, crestCy + 14, 0.82f, 44, PcKit.GOLD_BRIGHT);
        }
        // maxStars is at least 1, so the star layout and the progress division below never divide
        // by zero.
        int maxStars = Math.max(1, (rk != null && !rk.isNull() ? rk.getInt("maxStars", 3) : 3));
        for (int s = 0; s < maxStars; s++) {
            // Stars are centred on the crest 28 units apart; with 3 stars the offsets are −28, 0
            // and +28.
            float sx = crestCx + (s - (maxStars - 1) * 0.5f) * 28;
            PcKit.starBadge(gc, sx, crestCy + 68, 7.2f, s < stars);
        }
        gc.fit(tierText, crestCx, crestCy - 62, 0.58f, mW - 40, PcKit.GOLD_BRIGHT);
        gc.fit("当前等级 Lv." + dispLv + "  ·  本赛季 " + games + " 场（胜 " + wins + " 场）" + (!gc.online() ? "  ·  离线排位演武就绪" : ""), crestCx, crestCy - 90, 0.35f, mW - 36, UiCanvas.MINT);
        float barW = mW - 64, barX = mX + 32, barY = qY + 178;
        // Placement progress is games out of 5 (3 games gives 0.6); otherwise it is stars out of
        // maxStars (2 of 3 gives 0.667, shown as 67 LP). Both are capped at 1.
        float prog = placement ? Math.min(1f, games / 5f) : Math.min(1f, (float) stars / maxStars);
        int lpVal = Math.round(prog * 100);
        gc.fitLeft(placement ? "定级进度：" + games + " / 5 场" : "当前胜点：" + lpVal + " / 100 LP", barX, barY + 34, 0.32f, barW * 0.55f, PcKit.GOLD_SOFT);
        gc.fitRight(placement ? "完成后定段" : "晋级还需 " + Math.max(0, maxStars - stars) + " 星", barX + barW, barY + 34, 0.31f, barW * 0.45f, PcKit.JADE_GLOW);
        PcKit.pillCard(gc, barX, barY, barW, 14, PcKit.SWITCH_OFF, PcKit.GOLD_LINE);
        // The fill is skipped below 1% so an empty bar draws no sliver.
        if (prog > 0.01f) gc.rect(barX + 4, barY + 3, (barW - 8) * prog, 8, PcKit.GOLD_SOFT);
        gc.rect(mX + 24, qY + 148, mW - 48, 1, PcKit.GOLD_LINE);
        gc.fit("赛季排位里程碑奖励", crestCx, qY + 136, 0.38f, 220, PcKit.GOLD_BRIGHT);
        String[] mIds = {"season_g5", "season_g15", "season_g30"};
        int[] ms = {5, 15, 30};
        String[] labels = {"头像框·500灵石", "赛季皮·1200灵石", "仙尊印·2500灵石"};
        JsonValue mArr = milestonesData != null ? milestonesData.get("milestones") : null;
        float mw = (mW - 56) / 3f;
        for (int i = 0; i < 3; i++) {
            JsonValue node = mArr != null && i < mArr.size ? mArr.get(i) : null;
            String mid = node != null ? node.getString("id", mIds[i]) : mIds[i];
            int req = node != null ? node.getInt("gamesRequired", ms[i]) : ms[i];
            String desc = node != null ? (node.getString("labelZh", "") + "·" + node.getInt("rewardSpiritStones", 0) + "灵石") : labels[i];
            boolean claimed = node != null && node.getBoolean("claimed", false);
            boolean reached = gc.online() && !claimed && ((node != null && node.getBoolean("reached", false)) || games >= req);
            float mx = mX + 18 + i * (mw + 10);
            String tag = claimed ? " (已领)" : (reached ? " (可领)" : "");
            PcKit.roundCard(gc, mx, qY + 20, mw, 68, reached ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_INNER, reached ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
            gc.fit(req + " 场" + tag, mx + mw * 0.5f, qY + 72, 0.38f, mw - 12, reached ? PcKit.GOLD_BRIGHT : PcKit.JADE_GLOW);
            gc.fit(desc, mx + mw * 0.5f, qY + 42, 0.29f, mw - 12, PcKit.WHITE_SOFT);
            gc.addButton(mx, qY + 20, mw, 68, req + "场 " + desc + tag, () -> {
                if (!gc.online()) gc.notice("请先登录联网账号");
                else if (claimed) gc.notice("该赛季里程碑奖励已领取");
                else if (!reached) gc.notice("本赛季完成 " + req + " 场排位即可领取 " + desc + "（当前 " + games + " 场）");
                else gc.runAsync(() -> gc.account().claimRankMilestone(mid),
                    () -> { gc.notice("已领取 " + req + " 场排位奖励：" + desc); refresh(gc); });
            });
        }
        String modeTag = selectedRankedMode.equals("ranked_3v3") ? "3v3" : selectedRankedMode.equals("ranked_1v1") ? "1v1" : "5v5";
        // The offline mobile preview is never locked, because its button starts a local match and
        // needs no account.
        boolean locked = !offlineMobilePreview && (!gc.online() || !rankedModeEligible || gc.account().level < rankedMinLevel);
        String ctaText = offlineMobilePreview ? "进入 " + modeTag + " 排位赛" :
            (!gc.online() ? "需登录联网账号 · 开启排位" :
            ("ANTI_ADDICTION_BLOCKED".equals(rankedIneligibleReason) ? "成长守护受限" :
            (gc.account().level < rankedMinLevel ? rankedMinLevel + "级解锁 · 当前" + gc.account().level + "级" :
            ("MODE_UNAVAILABLE".equals(rankedIneligibleReason) ? "暂未开放" : "进入 " + modeTag + " 排位房间"))));
        if (locked && gc.online() && gc.account().level < rankedMinLevel) {
            gc.buttonSized("前往普通匹配升级", left + 22, bottom + 20, 240, 48, false, () -> gc.openParty("match_5v5", ""));
        } else {
            gc.buttonSized("房号加入排位队", left + 22, bottom + 20, 240, 48, false, () -> {
                if (!gc.online()) { gc.notice("联机组队排位需先登录官方账号"); return; }
                gc.prompt("加入排位队伍", new String[] { "队伍房号" }, a -> {
                    String code = a[0].trim();
                    if (code.matches("[0-9]{4,10}")) gc.openParty(selectedRankedMode, code);
                    else gc.notice("请输入有效数字房号");
                });
            });
        }
        gc.buttonSized(ctaText, left + w - 342, bottom + 20, 320, 48, !locked, () -> {
            if (offlineMobilePreview) {
                // Maps the ranked id to the matching local mode; anything other than 3v3 or 1v1
                // maps to classic_5v5.
                String localMode = selectedRankedMode.equals("ranked_3v3") ? "classic_3v3" : selectedRankedMode.equals("ranked_1v1") ? "classic_1v1" : "classic_5v5";
                gc.startLocalMode(localMode, "hard");
                return;
            }
            if (!gc.online()) { gc.notice("排位赛需登录官方联网账号"); return; }
            if (gc.account().level < rankedMinLevel || "LEVEL_TOO_LOW".equals(rankedIneligibleReason)) {
                gc.notice("排位赛需达到 " + rankedMinLevel + " 级解锁（当前 " + gc.account().level + " 级），可先参与普通匹配升级"); return;
            }
            if ("ANTI_ADDICTION_BLOCKED".equals(rankedIneligibleReason)) { gc.notice("当前处于未成年人防沉迷受限时段"); return; }
            if ("MODE_UNAVAILABLE".equals(rankedIneligibleReason)) { gc.notice("当前排位模式暂未开放"); return; }
            gc.openParty(selectedRankedMode, "");
        });
    }

    /**
     * Settings for a plain UiCanvas; a GameClient hands the whole page to pcSettingsView. Up to
     * three rows of buttons depend on platform and login, followed by a control guide that fills
     * the space left.
     */
    private void renderSettings(UiCanvas ui, float left, float bottom, float w, float h) {
        if (ui instanceof GameClient gc) {
            pcSettingsView.render(gc, left, bottom, w, h);
            return;
        }
        float cx = ui.width() / 2f;
        float bw = (w - 80) / 3f;
        float row1Y = bottom + h - 134;
        ui.buttonSized(ui.audioEnabled() ? "游戏音效：开启" : "游戏音效：静音", left + 24, row1Y, bw, 52, ui.audioEnabled(), ui::toggleAudio);
        if (ui.desktop()) {
            ui.buttonSized(ui.fullscreen() ? "显示模式：全屏 (F11)" : "显示模式：窗口 (F11)", left + 40 + bw, row1Y, bw, 52, false, ui::toggleFullscreen);
        } else {
            String[] qNames = {"流畅", "均衡", "高清"};
            // The stored quality is clamped to 0–2 before it indexes the names.
            int q = Math.max(0, Math.min(2, ui.qualityLevel()));
            ui.buttonSized("画质档位：" + qNames[q], left + 40 + bw, row1Y, bw, 52, true, () -> {
                // Cycles through the three levels: 2 goes back to 0.
                int next = (q + 1) % 3;
                ui.setQualityLevel(next);
                ui.notice("画质已切换为：" + qNames[next]);
            });
        }
        ui.buttonSized("客服与反馈", left + 56 + 2 * bw, row1Y, bw, 52, false, () -> {
            if (ui.online()) ui.openFeedbackPage();
            else ui.notice("请先登录联网账号提交工单");
        });
        float row2Y = row1Y - 66;
        if (!ui.desktop()) {
            ui.buttonSized(ui.floatingJoystick() ? "移动摇杆：跟随触控" : "移动摇杆：固定中心", left + 24, row2Y, bw, 52, ui.floatingJoystick(), ui::toggleFloatingJoystick);
            ui.buttonSized(ui.showFps() ? "战场帧率：显示 FPS" : "战场帧率：隐藏", left + 40 + bw, row2Y, bw, 52, ui.showFps(), ui::toggleShowFps);
            ui.buttonSized(ui.online() ? "账号与绑定安全" : "横屏沉浸已锁定", left + 56 + 2 * bw, row2Y, bw, 52, false, () -> {
                if (ui.online()) ui.openAccountPage();
                else ui.notice("已自动适配刘海屏与横屏沉浸模式");
            });
        }
        // Desktop has no second row, so the online-only row sits where row 2 would be.
        float row3Y = ui.desktop() ? row2Y : (row2Y - 66);
        if (ui.online()) {
            ui.buttonSized("切换大区角色", left + 24, row3Y, bw, 52, false, ui::openRolesPage);
            if (ui.desktop()) {
                ui.buttonSized("账号与绑定安全", left + 40 + bw, row3Y, bw, 52, false, ui::openAccountPage);
            } else {
                ui.buttonSized("微信视频福利", left + 40 + bw, row3Y, bw, 52, false, ui::openWelfarePage);
            }
            ui.buttonSized("个人战绩与资产", left + 56 + 2 * bw, row3Y, bw, 52, false, ui::openProfilePage);
        }
        // The guide starts below the lowest row that was drawn, which depends on platform and
        // login.
        float guideTop = (ui.online() ? row3Y : (ui.desktop() ? row1Y : row2Y)) - 18;
        // At least 210 high even when the buttons leave less room.
        float guideH = Math.max(210, guideTop - (bottom + 28));
        ui.rect(left + 24, bottom + 28, w - 48, guideH, UiCanvas.SHADE);
        ui.outline(left + 24, bottom + 28, w - 48, guideH, 1, UiCanvas.RIM);
        ui.label(ui.desktop()
            ? "PC 端键鼠操作规范（与 PC 网页版一致）"
            : "手机端触屏操控与性能指引",
            cx, bottom + 28 + guideH - 22, 0.60f, UiCanvas.GOLD);
        String[] lines = ui.desktop() ? new String[]{
            "移动 / 普攻：鼠标右键点击地面移动或锁定敌方目标   ·   A 键攻击移动   ·   S 键急停",
            "技能施放：Q / W / E / R 英雄技能   ·   D / F 仙术   ·   Ctrl+Q/W/E/R 快捷升级",
            "战场辅助：Space 镜头回中   ·   B 键回城   ·   P 键装备商店   ·   Tab 实时计分板   ·   Esc 关闭/退出",
            "九州/闯关：1-6 物品栏   ·   T 闪避   ·   N 御剑   ·   V 交互   ·   M 地图   ·   F11 全屏切换"
        } : new String[]{
            "移动走位：左下角虚拟摇杆顺滑走位，支持跟随触控与多指同步施法",
            "战斗轮盘：右下角普攻 / 补兵 / 推塔 / 一二三大招技能轮盘，拖动瞄准并滑至上方取消",
            "战场信息：左上角实时小地图与金币商店，右上角战况栏轻触打开计分板与暂停设置",
            "适龄提示：《凌霄冲突》CADPA 16+ 适龄版本，合理安排时间，享受健康竞技"
        };
        // Line spacing shrinks to fit the guide but never goes above 46.
        float stepY = Math.min(46, (guideH - 64) / Math.max(1, lines.length));
        float startY = bottom + 28 + guideH - 64;
        for (int i = 0; i < lines.length; i++) {
            ui.fit(lines[i], cx, startY - i * stepY, 0.52f, w - 72, (i % 2 == 0) ? UiCanvas.PAPER : UiCanvas.MINT);
        }
    }

    /**
     * Mobile store. The top right shows three wallet pills; a left rail holds five entries; the
     * body is either a hero spotlight with promo cards, or the shared row list for the chosen tab.
     */
    private void renderMobileStore(GameClient gc, float left, float bottom, float w, float h) {
        float bodyTop = bottom + h - 68;
        float bodyBot = bottom + 22;
        float bodyH = bodyTop - bodyBot;
        boolean online = gc.online();
        Texture stIco = gc.mobileArt("currency_spirit_stone.png");
        Texture jdIco = gc.mobileArt("currency_immortal_jade.png");
        float c1x = left + w - 418, c2x = left + w - 294, c3x = left + w - 184, cyTop = bottom + h - 46;
        // Balances come from gc.currency rather than the fetched assets, so they show even before
        // the store reply arrives.
        String sStone = online ? Long.toString(gc.currency("spirit_stone")) + " +" : "离线";
        String sJade = online ? Long.toString(gc.currency("jade")) + " +" : "离线";
        String sCoupon = online ? Long.toString(gc.currency("coupon")) + " +" : "离线";
        PcKit.pillCard(gc, c1x, cyTop, 118, 30, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        if (stIco != null) gc.drawTex(stIco, c1x + 6, cyTop + 5, 20, 20);
        gc.fit(sStone, c1x + 71.0f, cyTop + 21.0f, 0.33f, 84, PcKit.GOLD_BRIGHT);
        PcKit.pillCard(gc, c2x, cyTop, 104, 30, PcKit.PANEL_INNER, PcKit.JADE_GLOW);
        if (jdIco != null) gc.drawTex(jdIco, c2x + 6, cyTop + 5, 20, 20);
        gc.fit(sJade, c2x + 64.0f, cyTop + 21.0f, 0.33f, 70, PcKit.JADE_GLOW);
        PcKit.pillCard(gc, c3x, cyTop, 118, 30, PcKit.PANEL_INNER, UiCanvas.GOLD);
        PcKit.roundCard(gc, c3x + 6, cyTop + 6, 20, 18, PcKit.CADPA_GOLD, null);
        gc.fit("券", c3x + 16.0f, cyTop + 20.0f, 0.28f, 16, PcKit.CTA_INK);
        gc.fit(sCoupon, c3x + 71.0f, cyTop + 21.0f, 0.33f, 84, PcKit.GOLD_BRIGHT);
        // All three wallet pills share this handler.
        Runnable tapWallet = () -> { if (online) gc.openWelfarePage(); else gc.notice("登录联网账号后查看实时灵石、灵玉与福利"); };
        gc.addButton(c1x, cyTop, 118, 30, "灵石", tapWallet);
        gc.addButton(c2x, cyTop, 104, 30, "灵玉", tapWallet);
        gc.addButton(c3x, cyTop, 118, 30, "点券", tapWallet);
        float railW = 154, railX = left + 20;
        PcKit.roundCard(gc, railX, bodyBot, railW, bodyH, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        gc.fitLeft("仙宝阁 · 分类", railX + 14, bodyTop - 16, 0.34f, railW - 24, PcKit.JADE_GLOW);
        String[] sTabs = { "仙阁典藏", "仙宝直购", "签到活动", "仙途任务", "乾坤背包" };
        for (int i = 0; i < sTabs.length; i++) {
            int idx = i;
            // Rail entry to state: 0 is tab 0 without buy mode (spotlight), 1 is tab 0 with buy
            // mode (catalog list), and entries 2–4 are tabs 1–3.
            boolean active = (idx == 0 && tab == 0 && !mobileStoreBuyMode) || (idx == 1 && tab == 0 && mobileStoreBuyMode) || (idx >= 2 && tab == idx - 1);
            PcKit.railTab(gc, railX + 8, bodyTop - 74 - i * 44, railW - 16, 38, sTabs[i], active, () -> {
                // The spotlight does not use rows, so entry 0 skips the fetch; the others reload
                // for their tab.
                if (idx == 0) { tab = 0; mobileStoreBuyMode = false; }
                else if (idx == 1) { tab = 0; mobileStoreBuyMode = true; refresh(gc); }
                else { tab = idx - 1; mobileStoreBuyMode = false; refresh(gc); }
            });
        }
        PcKit.roundCard(gc, railX + 10, bodyBot + 14, railW - 20, 88, PcKit.GLASS_JADE, PcKit.GOLD_LINE);
        gc.fit("IAA 公平竞技", railX + railW * 0.5f, bodyBot + 82, 0.34f, railW - 28, PcKit.GOLD_BRIGHT);
        gc.fit("全英雄可免费试玩", railX + railW * 0.5f, bodyBot + 56, 0.29f, railW - 28, UiCanvas.MINT);
        gc.fit("无数值付费加成", railX + railW * 0.5f, bodyBot + 34, 0.29f, railW - 28, PcKit.WHITE_SOFT);
        // Spotlight view. It needs no server data and works offline.
        if (!mobileStoreBuyMode && tab <= 0) {
            List<String> roster = gc.heroIds();
            // Missing roster entries fall back to the first hero, or to a fixed id when the roster
            // is empty.
            String h0 = roster.size() > 0 ? roster.get(0) : "pk_jianxian";
            String h1 = roster.size() > 1 ? roster.get(1) : h0;
            String h2 = roster.size() > 2 ? roster.get(2) : h0;
            String[] spotHeroes = { h0, h1, h2 };
            // floorMod keeps the index in 0–2 however many times the switch button is pressed.
            String spotId = spotHeroes[Math.floorMod(storeSpotlightIdx, spotHeroes.length)];
            float spotX = railX + railW + 14;
            float spotW = Math.min(430, (w - railW - 68) * 0.45f);
            PcKit.roundCard(gc, spotX, bodyBot, spotW, bodyH, PcKit.GLASS_DEEP, UiCanvas.GOLD);
            Texture splash = gc.tryHeroCard(spotId);
            if (splash != null) {
                gc.drawTexCover(splash, spotX + 2, bodyBot + 2, spotW - 4, bodyH - 4, 0.12f);
                gc.drawGradV(spotX + 2, bodyBot + 2, spotW - 4, bodyH * 0.56f, 0.96f, true);
            }
            gc.drawRoundBorder(spotX, bodyBot, spotW, bodyH, PcKit.GOLD_BRIGHT);
            PcKit.pillCard(gc, spotX + 14, bodyTop - 36, 94, 24, PcKit.CADPA_GOLD, PcKit.GOLD_BRIGHT);
            gc.fit("九州典藏", spotX + 61.0f, bodyTop - 19, 0.33f, 84, PcKit.CTA_INK);
            PcKit.pillCard(gc, spotX + spotW - 96, bodyTop - 36, 82, 24, PcKit.PANEL_BASE, PcKit.JADE_GLOW);
            gc.fit("限免试玩", spotX + spotW - 55.0f, bodyTop - 19, 0.30f, 74, PcKit.JADE_GLOW);
            gc.fitLeft(gc.heroName(spotId), spotX + 18, bodyBot + 162, 0.78f, spotW - 36, PcKit.GOLD_BRIGHT);
            gc.fitLeft(gc.heroInfo(spotId, "title", "昆仑仙将") + " · " + gc.heroInfo(spotId, "role", "战士") + " · " + gc.heroInfo(spotId, "weapon", "昆仑仙器"), spotX + 18, bodyBot + 122, 0.36f, spotW - 36, UiCanvas.MINT);
            gc.fitLeft("本期限免开放 · 训练营与 5v5 全模式均可免费体验", spotX + 18, bodyBot + 94, 0.32f, spotW - 36, PcKit.WHITE_SOFT);
            float bHalf = (spotW - 46) * 0.5f;
            gc.buttonSized("切换典藏仙将", spotX + 18, bodyBot + 18, bHalf, 44, false, () -> storeSpotlightIdx++);
            // Trial sets the spotlight hero and starts the training mode with novice AI.
            gc.buttonSized("免费试玩", spotX + 28 + bHalf, bodyBot + 18, bHalf, 44, true, () -> { gc.setHeroFromCodex(spotId, false); gc.startLocalMode("training", "novice"); });
            float gridX = spotX + spotW + 14;
            float gridW = left + w - 20 - gridX;
            // Two-by-two card grid filling the space right of the spotlight.
            float cGap = 12, cardW = (gridW - cGap) * 0.5f, cardH = (bodyH - cGap) * 0.5f;
            String[][] cards = {
                { gc.heroName(h1) + " · " + gc.heroInfo(h1, "title", "仙将"), gc.heroInfo(h1, "role", "辅助") + " · " + gc.heroInfo(h1, "weapon", "仙器"), "HERO:" + h1, "限免", "点击切换典藏试玩" },
                { gc.heroName(h2) + " · " + gc.heroInfo(h2, "title", "仙将"), gc.heroInfo(h2, "role", "法师") + " · " + gc.heroInfo(h2, "weapon", "仙器"), "HERO:" + h2, "限免", "点击切换典藏试玩" },
                { "每日签到与活动", "每日签到领灵石 · 完成派对领皮肤", "promo_events.jpg", "签到", "点击进入签到活动" },
                { "仙宝直购商城", "灵石 / 灵玉解锁永久仙将与仙装", "promo_store.jpg", "商城", "点击浏览全部直购商品" }
            };
            // Parallel to cards; only the first two entries are read, by the hero cards.
            String[] cardHeroIds = { h1, h2, h0, h0 };
            for (int i = 0; i < 4; i++) {
                final int ci = i;
                float cx = gridX + (i % 2) * (cardW + cGap);
                float cy = bodyTop - cardH - (i / 2) * (cardH + cGap);
                PcKit.roundCard(gc, cx, cy, cardW, cardH, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
                String artKey = cards[i][2];
                // Keys with the HERO: prefix load that hero's card art; other keys are mobile art
                // file names.
                Texture tex = artKey.startsWith("HERO:") ? gc.tryHeroCard(artKey.substring(5)) : gc.mobileArt(artKey);
                if (tex != null) {
                    gc.drawTexCover(tex, cx + 2, cy + 2, cardW - 4, cardH - 4, artKey.startsWith("HERO:") ? 0.12f : 0.30f);
                    gc.drawGradV(cx + 2, cy + 2, cardW - 4, cardH * 0.72f, 0.96f, true);
                }
                gc.drawRoundBorder(cx, cy, cardW, cardH, UiCanvas.GOLD);
                PcKit.pillCard(gc, cx + 10, cy + cardH - 28, 72, 20, i == 0 ? PcKit.TAB_ACTIVE_BG : PcKit.CADPA_GOLD, PcKit.GOLD_BRIGHT);
                gc.fit(cards[i][3], cx + 46.0f, cy + cardH - 13.5f, 0.28f, 66, i == 0 ? PcKit.JADE_GLOW : PcKit.CTA_INK);
                gc.fitLeft(cards[i][0], cx + 12, cy + 72, 0.44f, cardW - 24, PcKit.GOLD_BRIGHT);
                gc.fitLeft(cards[i][1], cx + 12, cy + 48, 0.31f, cardW - 24, PcKit.WHITE_SOFT);
                gc.fitLeft(cards[i][4], cx + 12, cy + 22, 0.30f, cardW - 24, PcKit.JADE_GLOW);
                gc.addButton(cx, cy, cardW, cardH, cards[i][0], () -> {
                    // Hero cards set the spotlight to their hero (index ci + 1 matches
                    // spotHeroes). The promo cards open the events tab or the buy-mode catalog.
                    if (ci < 2) { storeSpotlightIdx = ci + 1; gc.setHeroFromCodex(cardHeroIds[ci], false); gc.notice("已切换展示仙将：" + gc.heroName(cardHeroIds[ci])); }
                    else if (ci == 2) { tab = 1; mobileStoreBuyMode = false; refresh(gc); }
                    else { tab = 0; mobileStoreBuyMode = true; refresh(gc); }
                });
            }
            return;
        }
        // List view for buy mode and tabs 1–3, reusing renderRowList and statusLine from populate.
        float listX = railX + railW + 14, listW = left + w - 20 - listX;
        PcKit.roundCard(gc, listX, bodyBot, listW, bodyH, PcKit.GLASS_DEEP, PcKit.GOLD_LINE);
        String subTitle = mobileStoreBuyMode ? "仙宝直购 · 英雄与仙装商城" : (tab == 1 ? "每日签到与限时活动" : (tab == 2 ? "仙途日常与成长任务" : "乾坤背包 · 道具与资产"));
        gc.fitLeft(subTitle, listX + 16, bodyTop - 18, 0.44f, listW - 160, PcKit.GOLD_BRIGHT);
        if (!statusLine.isEmpty()) gc.fitLeft(statusLine, listX + 16, bodyTop - 44, 0.34f, listW - 160, UiCanvas.MINT);
        PcKit.tabButton(gc, listX + listW - 110, bodyTop - 44, 94, 30, "刷新", false, () -> refresh(gc));
        renderRowList(gc, listX + 14, bodyBot + 62, listW - 28, bodyH - 120);
        if (online) gc.buttonSized("查看微信视频福利", listX + listW - 224, bodyBot + 12, 208, 40, false, gc::openWelfarePage);
    }

    /**
     * Tab strip, refresh button, status line and paged rows for kinds without a custom page. Extra
     * bottom buttons depend on kind and tab and are shown only online.
     */
    private void renderTabbedRows(UiCanvas ui, float left, float bottom, float w, float h) {
        String[] tabs = switch (kind) {
            case RUNES -> new String[]{"命符页", "铭文养成"};
            case STORE -> new String[]{"仙宝限免", "每日签到", "仙途任务", "乾坤背包"};
            case SOCIAL -> new String[]{"仙友录", "宗门", "飞鸽邮件", "传音聊天"};
            case SPECTATE -> new String[]{"实时观战", "录像列表", "天衡裁决"};
            default -> new String[0];
        };
        for (int i = 0; i < tabs.length; i++) {
            int idx = i;
            if (ui instanceof GameClient gc) {
                // Every tab button sets tab and reloads.
                PcKit.tabButton(gc, left + 22 + i * 134, bottom + h - 102, 124, 36, tabs[i], tab == i, () -> { tab = idx; refresh(ui); });
            } else {
                ui.buttonSized(tabs[i], left + 22 + i * 134, bottom + h - 102, 124, 38, tab == i, () -> { tab = idx; refresh(ui); });
            }
        }
        if (ui instanceof GameClient gc) {
            PcKit.tabButton(gc, left + w - 122, bottom + h - 102, 100, 36, "↻ 刷新", false, () -> refresh(ui));
        } else {
            ui.buttonSized("刷新", left + w - 122, bottom + h - 102, 100, 38, false, () -> refresh(ui));
        }
        if (!statusLine.isEmpty()) {
            if (ui instanceof GameClient gc) {
                PcKit.pillCard(gc, left + 22, bottom + h - 138, w - 44, 28, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
                gc.fitLeft(statusLine, left + 36, bottom + h - 118, 0.36f, w - 72, UiCanvas.MINT);
            } else {
                ui.fit(statusLine, ui.width() / 2f, bottom + h - 126, 0.48f, w - 60, UiCanvas.MINT);
            }
        }
        renderRowList(ui, left + 22, bottom + 82, w - 44, h - 228);
        if (kind == Kind.SOCIAL && tab == 0 && ui.online()) {
            // Search results are written straight into rows here, not through refresh(), so they
            // replace the friend list until the next reload. pageOffset is not reset, but
            // renderRowList clamps it to the last page.
            ui.buttonSized("搜索添加仙友", left + w - 212, bottom + 20, 190, 44, true, () -> ui.prompt("搜索并添加仙友", new String[]{"输入道友角色名"}, a -> {
                // A blank query does nothing.
                String q = a[0].trim(); if (q.isEmpty()) return;
                JsonValue[] found = new JsonValue[1];
                ui.runAsync(() -> found[0] = ui.account().searchPlayers(q), () -> {
                    rows.clear();
                    JsonValue players = found[0] != null ? found[0].get("players") : null;
                    if (players != null) for (JsonValue p : players) {
                        // Adding is offered only for players who are not yet friends, not the
                        // current player, not already sent a request, and have a role id.
                        String rid = p.getString("roleId", ""); boolean canAdd = !p.getBoolean("isFriend", false) && !p.getBoolean("isSelf", false) && !p.getBoolean("requestSent", false) && !rid.isEmpty();
                        rows.add(new Row(p.getString("name", "道友"), "等级 " + p.getInt("level", 1), canAdd ? "加好友" : "", canAdd ? () -> ui.runAsync(() -> ui.account().friendOp("request", rid), () -> ui.notice("好友申请已发送")) : null));
                    }
                    if (rows.isEmpty()) ui.notice("未找到匹配道友：" + q);
                });
            }));
        } else if (kind == Kind.SOCIAL && tab == 1 && ui.online()) {
            // inMySect comes from the last sect-tab populate, so the button shows leave or create
            // to match.
            if (inMySect) ui.buttonSized("退出当前宗门", left + w - 182, bottom + 20, 160, 44, false, () -> ui.runAsync(() -> ui.account().sectLeave(), () -> { ui.notice("已退出当前宗门"); refresh(ui); }));
            else ui.buttonSized("创建新宗门", left + w - 182, bottom + 20, 160, 44, true, () -> ui.prompt("创建仙门宗派", new String[]{"宗门名称（2-16字）"}, a -> {
                // Only the 2-character minimum is checked here.
                String nm = a[0].trim(); if (nm.length() < 2) { ui.notice("宗门名称至少 2 个字"); return; }
                ui.runAsync(() -> ui.account().sectCreate(nm), () -> { ui.notice("宗门创建成功：" + nm); refresh(ui); });
            }));
        } else if (kind == Kind.SOCIAL && tab == 3 && ui.online()) {
            String[][] chs = {{"world", "综合"}, {"recruit", "招募"}, {"sect", "宗门"}};
            for (int i = 0; i < chs.length; i++) {
                String cid = chs[i][0];
                // Switching channel reloads so the list shows that channel's history.
                ui.buttonSized(chs[i][1], left + 22 + i * 94, bottom + 20, 86, 44, chatChannel.equals(cid), () -> { chatChannel = cid; refresh(ui); });
            }
            ui.buttonSized("发送传音", left + w - 182, bottom + 20, 160, 44, true, () -> ui.prompt("发送传音消息", new String[]{"消息内容"}, a -> {
                String txt = a[0].trim(); if (txt.isEmpty()) return;
                // Uses chatChannel as it is when the prompt returns.
                ui.runAsync(() -> ui.account().chatSend(chatChannel, txt), () -> { ui.notice("传音已发送"); refresh(ui); });
            }));
        } else if (kind == Kind.STORE && ui.online()) {
            ui.buttonSized("查看微信视频福利", left + w - 232, bottom + 20, 210, 44, false, ui::openWelfarePage);
        }
    }

    /**
     * Draws one page of rows and the pager. It also clamps pageOffset, which is the only check
     * after the row count changes.
     */
    private void renderRowList(UiCanvas ui, float x, float y, float w, float h) {
        int perPage = h >= 470 ? 6 : 5; // 根据可用高度决定每页行数
        // Empty list shows one message, chosen by login state.
        if (rows.isEmpty()) {
            if (ui instanceof GameClient gc) {
                PcKit.roundCard(gc, x, y + h * 0.34f, w, 120, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
                gc.fit(ui.online() ? "暂无数据记录" : "登录后查看完整联机数据", x + w * 0.5f, y + h * 0.34f + 72, 0.52f, w - 40, UiCanvas.MINT);
            } else {
                ui.label(ui.online() ? "暂无数据记录" : "登录后查看完整联机数据", x + w / 2f, y + h / 2f, 0.60f, UiCanvas.MINT);
            }
            return;
        }
        // maxOff is the start of the last page. Example: 13 rows at 5 per page gives (12 / 5) * 5
        // = 10.
        int maxOff = Math.max(0, ((rows.size() - 1) / perPage) * perPage);
        if (pageOffset > maxOff) pageOffset = maxOff;
        // Rows share the height after the gaps, capped at 72. Example: h 402 with 5 rows gives
        // (402 − 32) / 5 = 74, so 72.
        float gap = 8, rowH = Math.min(72, (h - (perPage - 1) * gap) / perPage);
        for (int i = 0; i < perPage && pageOffset + i < rows.size(); i++) {
            Row r = rows.get(pageOffset + i);
            // Rows are placed from the top of the area downward.
            float ry = y + h - rowH - i * (rowH + gap);
            if (ui instanceof GameClient gc) {
                boolean hov = gc.hover(x, ry, w, rowH);
                PcKit.roundCard(gc, x, ry, w, rowH, hov ? PcKit.GLASS_LIGHT : PcKit.PANEL_INNER, hov ? UiCanvas.GOLD : PcKit.GOLD_LINE);
                gc.rect(x + 1, ry + 8, 3, rowH - 16, r.action != null ? PcKit.JADE_GLOW : PcKit.GOLD_DIM);
                // Room is kept on the right for the button only when the row has an action.
                float textMax = r.action != null ? w - 186 : w - 34;
                gc.fitLeft(r.title, x + 16, ry + rowH - 14, 0.44f, textMax, PcKit.GOLD_BRIGHT);
                gc.fitLeft(r.sub, x + 16, ry + 24, 0.35f, textMax, UiCanvas.PAPER);
                // The button needs both an action and a label; a row with an action and an empty
                // label shows only the accent bar.
                if (r.action != null && !r.actionLabel.isEmpty()) {
                    float bx = x + w - 150, by = ry + (rowH - 40) * 0.5f;
                    PcKit.goldPlaque(gc, bx, by, 134, 40, gc.hover(bx, by, 134, 40));
                    gc.fit(r.actionLabel, bx + 67, by + 27, 0.36f, 122, PcKit.CTA_INK);
                    gc.addButton(bx, by, 134, 40, r.actionLabel, r.action);
                }
            } else {
                ui.rect(x, ry, w, rowH, UiCanvas.SHADE); ui.outline(x, ry, w, rowH, 1, UiCanvas.RIM);
                float textMax = r.action != null ? w - 190 : w - 32;
                ui.fit(r.title, x + 16 + textMax / 2f, ry + rowH - 18, 0.54f, textMax, UiCanvas.GOLD);
                ui.fit(r.sub, x + 16 + textMax / 2f, ry + 26, 0.44f, textMax, UiCanvas.PAPER);
                if (r.action != null && !r.actionLabel.isEmpty()) {
                    ui.buttonSized(r.actionLabel, x + w - 154, ry + 14, 138, 44, true, r.action);
                }
            }
        }
        // Pager shown only when rows exceed one page. The page count rounds up: 13 rows at 5 per
        // page is 3 pages.
        if (rows.size() > perPage) {
            // Buttons step pageOffset by perPage, so it stays a multiple of the page size.
            if (pageOffset > 0) ui.buttonSized("上一页", x, y - 56, 110, 42, false, () -> pageOffset -= perPage);
            ui.label((pageOffset / perPage + 1) + " / " + ((rows.size() + perPage - 1) / perPage), x + 160, y - 28, 0.48f, UiCanvas.MINT);
            if (pageOffset + perPage < rows.size()) ui.buttonSized("下一页", x + 210, y - 56, 110, 42, false, () -> pageOffset += perPage);
        }
    }
}
