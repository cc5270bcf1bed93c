package com.valvavo.game;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The welfare page and support tickets through Welfare, Feedback and Account against the stand-in. */
class SupportServerTest extends StandInTest {

    /**
     * Returns the server's error code when the exception is an Account.Failure. Any other
     * IOException gives -1, so the assertEquals that follows fails and shows the unexpected
     * exception kind.
     */
    static int code(IOException e) {
        return e instanceof Account.Failure f ? f.code : -1;
    }

    @Test
    void welfareOffersChestsAndClaim() throws IOException {
        Account a = player();
        Welfare w = a.welfare(0);
        assertFalse(w.ready);
        assertEquals(6, w.offers.size());
        assertEquals("暂停开放", w.offers.get(0).availability());
        assertEquals("", w.link);

        MapHost miniGame = new MapHost();                // the WeChat mini-game signs in with the binding code
        miniGame.device = "wechat";
        Account mini = new Account(miniGame, server.origin());
        mini.login("transfer", "transferCode", a.issue(true, "passw0rd1"));
        // Each placement is watched once, so three views count toward today's total. The first
        // placement, daily_gold_supply, then goes into cooldown.
        for (String p : new String[]{"daily_gold_supply", "daily_diamond_supply", "daily_coupon_welfare"})
            mini.sendJson("POST", "ads/watch", "{\"placementId\":\"" + p + "\"}");

        w = a.welfare(0);
        assertTrue(w.ready);
        assertEquals("https://wxaurl.cn/lx" + a.id, w.link);
        assertEquals(3, w.today);
        assertEquals("冷却中", w.offers.get(0).availability());
        assertEquals("剩 2 / 2 次", w.offers.get(3).availability());
        assertEquals("战后 双倍灵石卡 × 1", w.offers.get(5).reward());
        assertEquals("暂无对局", w.offers.get(5).availability());
        assertEquals(new Welfare.Chest(3, "灵石 × 300", true, false), w.chests.get(1));
        assertFalse(w.chests.get(2).reached());

        // Passing 3 claims the chest with target 3, which is the second chest. The returned page
        // already shows it as claimed and shows the updated balances.
        Welfare claimed = a.welfare(3);
        assertTrue(claimed.chests.get(1).claimed());
        assertTrue(claimed.wallet.startsWith("灵石  3400"), claimed.wallet);
        // Claiming the same chest a second time fails with 16011. Asking for target 6 fails with
        // 16010.
        assertEquals(16011, code(assertThrows(IOException.class, () -> a.welfare(3))));
        assertEquals(16010, code(assertThrows(IOException.class, () -> a.welfare(6))));
    }

    @Test
    void ticketsPagingDetailAppendRateReopenAndStaleRevision() throws IOException {
        Account a = player();
        Feedback f = new Feedback(a, "pc", "");
        // Submits one ticket for each kind, six in all. submitted() is called between submissions
        // so that each prepare starts a new request.
        for (String[] kind : Feedback.KINDS) {
            f.prepare(kind[0], "问题描述 " + kind[0], "", "");
            assertTrue(f.submit().matches("TK-[0-9]{8}-[0-9]+"));
            f.submitted();
        }
        // The page size is five. Offset 0 returns five rows with more set, and offset 5 returns
        // the last row with more cleared. The newest ticket comes first, so the last kind
        // submitted leads page 0 and the first kind ("bug") is alone on page 5.
        f.show(f.fetch(0), 0);
        assertEquals(5, f.rows.size());
        assertTrue(f.more);
        assertEquals("其他问题  ·  待受理", Feedback.title(f.rows.get(0)));
        f.show(f.fetch(5), 5);
        assertEquals(1, f.rows.size());
        assertFalse(f.more);

        f.select(0);
        assertEquals("我    问题描述 bug", f.lines.get(0));
        JsonValue row = f.rows.get(0);
        JsonValue appended = f.update(row, "append", "补充一些细节", 0);
        assertEquals(1, appended.get("messages").size);
        // The same row object is reused here, so the request still carries the revision from
        // before the append. The server rejects it as stale, and the client shows the refresh
        // message.
        IOException stale = assertThrows(IOException.class, () -> f.update(row, "append", "再补充", 0));
        assertEquals("工单已更新，请刷新我的工单后再试", stale.getMessage());

        // deskDelay is in seconds while advance takes milliseconds. With a 30-second delay, for
        // example, this moves the clock by 61,000 ms: one delay for accepting, one for resolving,
        // and one extra second.
        server.state.advance(2 * server.state.deskDelay * 1000 + 1000);   // the desk accepts, then resolves
        f.show(f.fetch(5), 5);
        JsonValue resolved = f.rows.get(0);
        assertEquals("BUG 反馈  ·  已解决", Feedback.title(resolved));
        f.select(0);
        assertTrue(String.join("", f.lines).contains("客服    关于「补充一些细节」已处理完毕"), f.lines.toString());
        // Each update takes the row returned by the previous update, because only that row carries
        // the current revision.
        JsonValue rated = f.update(resolved, "rate", "", 5);
        assertEquals(5, rated.getInt("rating"));
        JsonValue reopened = f.update(rated, "reopen", "还是不行", 0);
        assertEquals("BUG 反馈  ·  待受理", Feedback.title(reopened));
        // The new row replaces the old one before select, so the lines are built from the reopened
        // ticket.
        f.rows.set(0, reopened);
        f.select(0);
        assertEquals("我申请重开    还是不行", f.lines.get(f.lines.size() - 1));
    }

    @Test
    void announcementsNeedNoSignIn() throws IOException {
        player();
        // A new client with no sign-in still gets the announcement list.
        JsonValue notices = new Account(new MapHost(), server.origin()).announcements();
        assertTrue(notices.size >= 4, notices.toString());
        assertTrue(notices.get(0).getString("title").startsWith("本周限免仙将："));
        Feedback f = new Feedback(player(), "pc", "");
        // Loads the announcements as rows starting at offset 0. Selecting the first row then shows
        // its title on the first line.
        f.notices(notices, 0);
        f.select(0);
        assertEquals(notices.get(0).getString("title"), f.lines.get(0));
    }

    static Welfare welfare(String json) throws IOException {
        return new Welfare(new JsonReader().parse(json));
    }

    @Test
    void welfareParsing() throws IOException {
        // A reply without placements is rejected with the "not synced" message rather than showing
        // an empty page.
        assertEquals("福利信息未同步，请稍后刷新",
                assertThrows(IOException.class, () -> welfare("{\"balances\":{},\"milestones\":[]}")).getMessage());
        String stone = "\"rewards\":[{\"currency\":\"spirit_stone\",\"amount\":100},{\"id\":\"mystery\",\"amount\":1}]";
        // There are seven placements, but the unknown id is dropped, leaving six offers. Their
        // texts follow the order of the checks: paused, none left today, a match-only offer,
        // cooldown, canWatch not set, and finally remainingToday / dailyLimit.
        Welfare w = welfare("{\"balances\":{\"jade\":7},\"wechatReady\":true,\"wechatUrl\":\"https://WXAURL.cn/abc\",\"placements\":["
                + "{\"id\":\"unknown_offer\"," + stone + "},"
                + "{\"id\":\"daily_gold_supply\",\"paused\":true,\"remainingToday\":2," + stone + "},"
                + "{\"id\":\"daily_gold_supply\",\"remainingToday\":0," + stone + "},"
                + "{\"id\":\"match_double_reward\",\"remainingToday\":1,\"canWatch\":true," + stone + "},"
                + "{\"id\":\"daily_gold_supply\",\"remainingToday\":2,\"cooldownRemainingSec\":5," + stone + "},"
                + "{\"id\":\"daily_gold_supply\",\"remainingToday\":2," + stone + "},"
                + "{\"id\":\"daily_gold_supply\",\"remainingToday\":2,\"canWatch\":true,\"dailyLimit\":5," + stone + "}],"
                + "\"milestones\":[{\"target\":1,\"rewards\":[]},{\"target\":2,\"rewards\":[],\"reached\":true},{\"target\":3,\"rewards\":[]},{\"target\":4,\"rewards\":[]}]}");
        // Balances missing from the reply show as 0, and the three currencies are always in this
        // fixed order. The host of the link is lowercased.
        assertEquals("灵石  0       灵玉  7       点券  0", w.wallet);
        assertEquals("https://wxaurl.cn/abc", w.link);
        String[] expected = {"暂停开放", "今日已领完", "暂无对局", "冷却中", "暂不可领", "剩 2 / 5 次"};
        assertEquals(expected.length, w.offers.size());
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], w.offers.get(i).availability());
        assertEquals("灵石 × 100  +  道具 × 1", w.offers.get(0).reward());
        // Four milestones give three chests. The second chest keeps reached = true from the
        // milestone with target 2.
        assertEquals(3, w.chests.size());
        assertTrue(w.chests.get(1).reached());
        // Without wechatReady the link stays empty, even when the URL is valid.
        assertEquals("", welfare("{\"balances\":{},\"placements\":[],\"milestones\":[],\"wechatUrl\":\"https://wxaurl.cn/abc\"}").link);
        // Each of these is refused: plain http, an empty path, another host, an explicit port,
        // user info, and a path starting with a double slash.
        for (String bad : new String[]{"http://wxaurl.cn/abc", "https://wxaurl.cn/", "https://evil.example/abc",
                "https://wxaurl.cn:8443/abc", "https://u@wxaurl.cn/abc", "https://wxaurl.cn//x"})
            assertEquals("", Welfare.miniGameLink(bad), bad);
    }

    @Test
    void feedbackChecks() throws IOException {
        Account a = player();
        Feedback f = new Feedback(a, "pc", "");
        // The description is trimmed first, so " abc " counts as three characters and falls below
        // the minimum of 4.
        assertEquals("请填写 4 至 1000 字的问题描述", assertThrows(IOException.class, () -> f.prepare("bug", " abc ", "", "")).getMessage());
        assertThrows(IOException.class, () -> f.prepare("bug", "x".repeat(1001), "", ""));
        // A match id containing a space is rejected, while "m_1-A" below is accepted.
        assertEquals("请检查对局编号", assertThrows(IOException.class, () -> f.prepare("bug", "四个字呢", "m 1", "")).getMessage());
        assertEquals("联系方式不能超过 64 字", assertThrows(IOException.class, () -> f.prepare("bug", "四个字呢", "", "q".repeat(65))).getMessage());
        // Validation failures leave nothing to retry.
        assertFalse(f.retryable());
        f.prepare("bug", "\uD840\uDC00".repeat(4), "m_1-A", "q".repeat(64));   // four code points outside the BMP
        String id = f.submit();
        assertEquals(id, f.submit());                                       // a retry keeps its request id
        assertEquals("m_1-A", a.feedback("?offset=0").get("items").get(0).getString("matchId"));

        // The "/" in the ticket id is refused by the client before any request is sent.
        JsonValue bad = new JsonReader().parse("{\"id\":\"TK-1/x\",\"revision\":1}"), row = new JsonReader().parse("{\"id\":\"TK-1\",\"revision\":1}");
        assertEquals("工单编号无效", assertThrows(IOException.class, () -> f.update(bad, "append", "两个字", 0)).getMessage());
        assertEquals("请选择 1 至 5 星", assertThrows(IOException.class, () -> f.update(row, "rate", "", 6)).getMessage());
        // The appended text is trimmed too, leaving one character, which is below the minimum of
        // 2.
        assertEquals("请填写 2 至 1000 字的补充说明", assertThrows(IOException.class, () -> f.update(row, "append", " 字 ", 0)).getMessage());

        // Switching the current role after the Feedback was created makes its next prepare refuse
        // to run.
        for (JsonValue r : a.roles()) if (r.getString("regionId").equals("penglai_1")) a.selectRole(r);
        assertEquals("账号或角色已切换，请重新打开客服与反馈",
                assertThrows(IOException.class, () -> f.prepare("bug", "四个字呢", "", "")).getMessage());
    }
}
