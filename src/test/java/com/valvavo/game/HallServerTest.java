/*
 * Drives HallModule's data path for the ranked, runes, store, social and spectate pages without a
 * screen, against the shared server from StandInTest. canvas builds a dynamic proxy of UiCanvas
 * that reports online, returns the given Account, records notices, and runs async work and its
 * completion inline, so open and refresh fill rows before they return. tap finds a row by its
 * toString text and invokes its action, which is how tests press buttons. match seeds matches
 * straight into the server state, and stones reads the spirit_stone balance. Each test then checks
 * rows and status lines after a refresh or tap, and the server's answers through Account.
 */
package com.valvavo.game;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.utils.JsonValue;
import com.valvavo.stub.State;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The hall pages through HallModule's data path (refresh, populate, row actions) against the stand-in. */
class HallServerTest extends StandInTest {
    /**
     * Collects every notice the hall shows through the proxy.
     */
    final List<String> notices = new ArrayList<>();

    /** The menu host as far as the hall's data path uses it: online, the account, and work run at once. */
    UiCanvas canvas(Account account) {
        return (UiCanvas) Proxy.newProxyInstance(UiCanvas.class.getClassLoader(), new Class<?>[]{UiCanvas.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "online": return true;
                case "account": return account;
                // heroName echoes the id, so rows show ids such as vagner, which the store test
                // matches on.
                case "heroName": return args[0];
                case "heroIds": return List.of();
                case "notice": notices.add((String) args[0]); return null;
                // Runs the IO work and then its completion on the calling thread, so a refresh has
                // finished when open or refresh returns.
                case "runAsync": ((UiCanvas.IoWork) args[0]).run(); ((Runnable) args[1]).run(); return null;
                // Every other method returns false, 0f, 0 or null according to its return type.
                default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == float.class ? 0f : m.getReturnType() == int.class ? 0 : null;
            }
        });
    }

    HallModule open(Account a, HallModule.Kind kind, int tab) {
        HallModule hall = new HallModule();
        hall.open(canvas(a), kind, tab);
        return hall;
    }

    /** Runs the action of the first row whose text contains part and whose button reads label. */
    static void tap(HallModule hall, String part, String label) throws Exception {
        // Matches on the row's toString, which must contain part and "actionLabel=" + label + ",".
        // The trailing comma keeps a label from matching a longer one that begins the same way.
        for (Object row : hall.rows) {
            String text = row.toString();
            if (!text.contains(part) || !text.contains("actionLabel=" + label + ",")) continue;
            // action is looked up by reflection with setAccessible, so each row must declare a
            // no-argument action() returning a Runnable.
            Method action = row.getClass().getDeclaredMethod("action");
            action.setAccessible(true);
            ((Runnable) action.invoke(row)).run();
            return;
        }
        fail("no row " + part + " / " + label + " in " + hall.rows);
    }

    static String row(HallModule hall, int index) {
        return String.valueOf((Object) hall.rows.get(index));
    }

    static State.Match match(Account a, String mode, boolean win, boolean live) {
        // Holds the state's monitor while reading the clock, taking an id and adding the match.
        synchronized (server.state) {
            long now = server.state.now();
            // The match started 600000 ms (ten minutes) ago, so spectate shows it as 10分0秒. It
            // stays live unless endedAt is set, and this role sits in it with the given result and
            // hero.
            State.Match m = new State.Match("m" + server.state.nextId(), a.region, mode, "5v5", now - 600_000);
            if (!live) m.endedAt = now;
            State.Seat seat = new State.Seat();
            seat.win = win;
            seat.heroId = "pk_jianxian";
            m.seats.put(a.roleId, seat);
            server.state.matches.add(m);
            return m;
        }
    }

    static long stones(Account a) throws IOException {
        return a.assets().get("balances").getLong("spirit_stone");
    }

    @Test
    void rankedSeasonBoardAndMilestones() throws Exception {
        Account a = player();
        HallModule hall = open(a, HallModule.Kind.RANKED, 0);
        // A new player is refused ranked with LEVEL_TOO_LOW and is still in placement.
        assertFalse(hall.rankedModeEligible);
        assertEquals("LEVEL_TOO_LOW", hall.rankedIneligibleReason);
        assertTrue(hall.rankData.get("rank").getBoolean("placement"));
        // Five finished ranked matches with four wins end placement. The expected result is 筑基境 at
        // 1 star, with the first milestone reached and the second not.
        for (int i = 0; i < 5; i++) match(a, "ranked_5v5", i < 4, false);
        hall.refresh(canvas(a));
        JsonValue rank = hall.rankData.get("rank");
        assertFalse(rank.getBoolean("placement"));
        assertEquals("筑基境", rank.getString("tierName"));
        assertEquals(1, rank.getInt("stars"));
        assertTrue(hall.milestonesData.get("milestones").get(0).getBoolean("reached"));
        assertFalse(hall.milestonesData.get("milestones").get(1).getBoolean("reached"));

        long before = stones(a);
        // season_g5 pays 100 spirit stones once: a second claim gives 16011, and the unreached
        // season_g15 gives 16010.
        a.claimRankMilestone("season_g5");
        assertEquals(before + 100, stones(a));
        assertEquals(16011, ((Account.Failure) assertThrows(IOException.class, () -> a.claimRankMilestone("season_g5"))).code);
        assertEquals(16010, ((Account.Failure) assertThrows(IOException.class, () -> a.claimRankMilestone("season_g15"))).code);

        // Tab 1 is the season board, with this role expected in first place.
        hall.tab = 1;
        hall.refresh(canvas(a));
        assertTrue(row(hall, 0).contains("第 1 名  ·  " + a.role), hall.rows.toString());
    }

    @Test
    void runePagesAndInscriptions() throws Exception {
        Account a = player();
        HallModule hall = open(a, HallModule.Kind.RUNES, 0);
        // A player starts with three rune pages and the first active, and activating the third
        // moves the active mark to row 2.
        assertEquals(3, hall.rows.size());
        assertTrue(row(hall, 0).contains("当前启用"));
        tap(hall, "命符页三", "启用此页");
        assertTrue(row(hall, 2).contains("当前启用"), hall.rows.toString());
        assertFalse(row(hall, 0).contains("当前启用"));

        hall.tab = 1;
        hall.refresh(canvas(a));
        assertEquals("铭文碎片：300", hall.statusLine);
        // Upgrading insc_attack costs 100 shards, 300 down to 200, and its best level becomes 2.
        tap(hall, "insc_attack", "升级");
        assertEquals("铭文碎片：200", hall.statusLine);
        assertTrue(row(hall, 0).contains("最高 Lv.2"));
    }

    @Test
    void storeEventsTasksAndBag() throws Exception {
        Account a = player();
        HallModule hall = open(a, HallModule.Kind.STORE, 0);
        assertTrue(row(hall, 0).contains("本周限免"), hall.rows.toString());
        // Buying vagner marks it owned in the rows, and the status line then starts with 1000
        // stones.
        tap(hall, "vagner", "购买");
        assertTrue(hall.rows.toString().contains("vagner（已拥有）"));
        assertTrue(hall.statusLine.startsWith("灵石  1000"), hall.statusLine);
        // Buying skin lyra_lunar with jade is refused with 10010.
        assertEquals(10010, ((Account.Failure) assertThrows(IOException.class, () -> a.storeBuy("skin", "lyra_lunar", "jade"))).code);
        tap(hall, "vagner_lunar", "购买");
        assertTrue(a.assets().get("ownedSkins").toString().contains("vagner_lunar"));

        hall.tab = 1;
        hall.refresh(canvas(a));
        // Tab 1 holds check-in and event rewards: checking in starts a one-day streak, and the
        // 商城购入 reward shows 派对币 30.
        tap(hall, "每日仙途签到", "立即签到");
        assertTrue(hall.statusLine.contains("连续签到 1 天  ·  今日已签"), hall.statusLine);
        tap(hall, "商城购入", "领奖");
        assertTrue(hall.rows.toString().contains("派对币 30"), hall.rows.toString());

        hall.tab = 2;
        hall.refresh(canvas(a));
        int level = a.modes().getInt("playerLevel");
        // On tab 2, claiming the check-in task raises playerLevel by exactly one.
        tap(hall, "完成一次每日签到", "领奖");
        assertEquals(level + 1, a.modes().getInt("playerLevel"));

        hall.tab = 3;
        hall.refresh(canvas(a));
        long before = stones(a);
        // On tab 3, using stone_pouch adds 200 stones and removes it from the bag.
        tap(hall, "stone_pouch", "使用");
        assertEquals(before + 200, stones(a));
        assertFalse(hall.rows.toString().contains("stone_pouch"));
    }

    @Test
    void friendsSectsMailAndChat() throws Exception {
        Account a = player(), b = player();
        // b finds a by role name and sends a request, which a accepts from the social tab. Each
        // then sees the other as online.
        JsonValue found = b.searchPlayers(a.role).get("players");
        assertEquals(a.roleId, found.get(0).getString("roleId"));
        b.friendOp("request", a.roleId);
        HallModule hall = open(a, HallModule.Kind.SOCIAL, 0);
        tap(hall, "好友申请  ·  " + b.role, "同意");
        assertTrue(hall.rows.toString().contains("title=" + b.role + ", sub=在线"), hall.rows.toString());
        JsonValue row = b.friends().get("friends").get(0);
        assertEquals("online", row.getString("presence"));
        assertTrue(row.getBoolean("online"));

        // names is StandInTest's counter, reused here to keep the sect name unique on the shared
        // server.
        a.sectCreate("青云" + names);
        HallModule other = open(b, HallModule.Kind.SOCIAL, 1);
        tap(other, "青云" + names, "加入宗门");
        assertTrue(other.inMySect);
        // Sect check-in gives b 10 contribution, and sectMe then lists two members with b second
        // as 弟子.
        tap(other, "我的宗门", "宗门签到");
        assertTrue(row(other, 0).contains("个人贡献 10"), other.rows.toString());
        JsonValue mine = a.sectMe();
        assertEquals(2, mine.get("mySect").get("members").size);
        assertEquals(mine.get("sect").getString("sectId"), mine.get("mySect").getString("sectId"));
        assertEquals("弟子", mine.get("members").get(1).getString("role"));

        other.tab = 2;
        other.refresh(canvas(b));
        long before = stones(b);
        // The welcome mail's attachment pays 500 stones, and after the two other mails are marked
        // read no unread ● mark remains.
        tap(other, "欢迎来到", "领附件");
        assertEquals(before + 500, stones(b));
        tap(other, "仙友结缘", "已读");
        tap(other, "拜入", "已读");
        assertFalse(other.rows.toString().contains("● "), other.rows.toString());

        // b posts to every channel, a reads the sect channel, and once b leaves the sect a sect
        // post fails with 10002.
        for (String channel : new String[]{"world", "recruit", "sect"}) b.chatSend(channel, "hello " + channel);
        hall.tab = 3;
        hall.chatChannel = "sect";
        hall.refresh(canvas(a));
        assertTrue(row(hall, 0).contains("hello sect"), hall.rows.toString());
        b.sectLeave();
        assertEquals(10002, ((Account.Failure) assertThrows(IOException.class, () -> b.chatSend("sect", "gone"))).code);
    }

    @Test
    void spectateReplaysAndTribunal() throws Exception {
        Account a = player();
        // A live seeded match appears in spectate with both team names and ten minutes elapsed,
        // and searching this player reports in_battle.
        State.Match live = match(a, "match_5v5", true, true);
        HallModule hall = open(a, HallModule.Kind.SPECTATE, 0);
        assertTrue(row(hall, 0).contains("青霄 对阵 赤炎") && row(hall, 0).contains("10分0秒"), hall.rows.toString());
        assertEquals("in_battle", player().searchPlayers(a.role).get("players").get(0).getString("status"));
        synchronized (server.state) {
            // Ending the match under the state's lock turns it into a replay that tab 1 lists by
            // its id.
            live.endedAt = server.state.now();
        }
        hall.tab = 1;
        hall.refresh(canvas(a));
        assertTrue(row(hall, 0).contains("录像编号 " + live.id), hall.rows.toString());
        hall.tab = 2;
        hall.refresh(canvas(a));
        // Tab 2 shows a new player's tribunal line, with score 100 and no valid reports.
        assertEquals("天衡裁决庭  ·  信誉分 100  ·  有效举报 0 次", hall.statusLine);
    }
}
