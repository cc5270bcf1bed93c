/*
 * A libGDX client that draws one screen per frame, chosen by the Page enum, for welfare rewards,
 * role choice, profile, feedback tickets, rooms and party matchmaking. Each screen method calls
 * the panel, label, fit, text and button helpers, and the buttons list holds the tap areas for
 * that screen. Network work goes through task(call, then), where the call fills a one-element
 * array or field and the follow-up applies it, usually switching page or posting a notice. Shared
 * state such as account, welfare, feedback, room and partySession outlives a single screen, so
 * opening or closing a screen means replacing or nulling these fields.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.util.ArrayList;

public final class GameClient extends ApplicationAdapter implements UiCanvas {
    /**
     * The current page picks which screen method draws; screens change only by assigning page,
     * often inside a task follow-up or a button action.
     */
    private enum Page {
        HYBRID_IDLE, GATE, LOBBY, HALL, PARTY, ACCOUNT, HEROES, ROLES, PROFILE, WELFARE,
        ROOM, BATTLE, OVER, FEEDBACK
    }
    /**
     * Non-null only while a party is open; pollParty dereferences it without a check, so it must
     * only run while a session exists.
     */
    private PartySession partySession;
    /**
     * When false, openWelfare returns at once and no welfare request is made.
     */
    private boolean online;
    private final PcHeroCodexView pcHeroCodex = new PcHeroCodexView();
    private float width;
    /**
     * On desktop, rows get hover highlights and the role panel shrinks to fit short role lists.
     */
    private final boolean desktop;
    private Page page = Page.GATE;
    private Feedback feedback;
    private Welfare welfare;
    private final Host host;
    /**
     * Hit areas built while drawing; profile adds label-less Buttons straight to it so a whole
     * match row can be tapped.
     */
    private final ArrayList<Button> buttons = new ArrayList<>();

    /**
     * A tap target: a fixed rectangle plus a label and action that stay mutable after
     * construction.
     */
    private static final class Button {
        final Rectangle area;
        String label;
        Runnable tap;

        Button(Rectangle area, String label, Runnable tap) {
            this.area = area;
            this.label = label;
            this.tap = tap;
        }

        /**
         * Builds an invisible hit zone with an empty label, as used for profile match rows.
         */
        Button(Rectangle area, Runnable tap) {
            this(area, "", tap);
        }

        Rectangle area() {
            return area;
        }

        String label() {
            return label;
        }

        Runnable tap() {
            return tap;
        }
    }
    /**
     * Maps hero id to display name; profile falls back to a generic name when an id is missing.
     */
    private JsonValue names;
    private JsonValue roles;
    private JsonValue assets;
    /**
     * List of recent online matches; each entry must have heroId, mapMode, kills, deaths, assists
     * and createdAt.
     */
    private JsonValue history;
    /**
     * Set by openRoom from account.active(); when non-null the player already holds a seat and
     * goes straight to it.
     */
    private JsonValue seat;
    private Account account;
    private Room room;
    /**
     * Prompt callbacks check busy and closed, so results arriving mid-task or after shutdown are
     * dropped.
     */
    private boolean busy;
    private boolean closed;
    private static final Color GOLD = Color.valueOf("efce82");
    private static final Color MINT = Color.valueOf("a8e7d4");
    private static final Color RIM = Color.valueOf("6da99c");
    private static final Color PAPER = Color.valueOf("e8efe4");
    /**
     * Eight hex digits, so this colour carries alpha and gives a see-through row background.
     */
    private static final Color SHADE = Color.valueOf("082f3677");
    private static final Color SELECTED = Color.valueOf("25675f");

    /**
     * A claim of 0 only refreshes; a positive claim is a chest target. For example, tapping a
     * chest with target 10 calls account.welfare(10), then says the reward was claimed and shows
     * the WELFARE page.
     */
    private void openWelfare(int claim) {
        if (!online || page != Page.LOBBY && page != Page.HALL && page != Page.WELFARE
                && page != Page.OVER) return;
        // A one-element array lets the background lambda hand its result to the follow-up lambda.
        Welfare[] result = new Welfare[1];
        task(() -> result[0] = account.welfare(claim), () -> {
            welfare = result[0];
            // A first open from the lobby is silent; only a refresh from the welfare page itself
            // confirms the sync.
            if (claim > 0) notice("奖励已领取，余额已更新");
            else if (page == Page.WELFARE) notice("已同步本账号的微信视频福利");
            page = Page.WELFARE;
        });
    }

    private void openMiniGame() {
        if (welfare.link.isEmpty()) return;
        try {
            // If openURI returns false or throws, control falls through to a notice telling the
            // player to search for the mini game inside WeChat.
            if (Gdx.net.openURI(welfare.link)) return;
        } catch (RuntimeException ignored) {}
        notice("请在微信中搜索小游戏《凌霄冲突》");
    }

    private void welfarePage() {
        float cx = width / 2f;
        // Content spans 848 units centred on the screen; the panel adds a 28-unit margin on each
        // side.
        float x = cx - 424;
        panel(x - 28, 28, 904, 664);
        label("微信视频福利", cx, 662, 0.86f, GOLD);
        fit("玩家 ID  " + account.id + "       " + welfare.wallet, cx, 612, 0.53f, 836, PAPER);
        ornament(cx, 573, 415);
        label(welfare.ready ? "在微信打开小游戏《凌霄冲突》，用同一账号进入大厅「视频福利」" : "微信视频福利暂未开放",
                cx, 552, 0.56f, PAPER);
        label(!welfare.ready ? "正常对局和原有奖励不受影响，可在此查看已获得的累计奖励。"
                : welfare.adFree ? "免广告权益生效中，可在小游戏直接领取。战后补给限联网结算后 1 小时内。"
                : "自愿完整观看后到账，提前关闭无奖励。战后补给限联网结算后 1 小时内。", cx, 516, 0.51f, MINT);
        text("单次奖励", x + 12, 460, 0.6f, GOLD);
        text("今日累计    " + welfare.today + " 次", x + 466, 460, 0.6f, GOLD);
        int index = 0;
        for (Welfare.Offer offer : welfare.offers) {
            // Offer rows step down 42 units, so row 0 sits at y 382 and row 1 at 340.
            float y = 382 - 42 * index++;
            rect(x, y, 434, 38, SHADE);
            fit(offer.reward(), x + 146, y + 28, 0.5f, 273, PAPER);
            fit(offer.availability(), x + 366, y + 28, 0.48f, 121, MINT);
        }
        if (welfare.offers.isEmpty()) label("暂无可用的视频福利", x + 217, 324, 0.57f, MINT);
        index = 0;
        for (Welfare.Chest chest : welfare.chests) {
            // Chest rows step down 80 units from y 361, in a second column at x + 466.
            float y = 361 - 80 * index++;
            text(chest.target() + " 次", x + 466, y + 53, 0.53f, GOLD);
            fit(chest.reward(), x + 586, y + 25, 0.47f, 240, PAPER);
            // The claim button appears only for chests that are reached but not yet claimed;
            // tapping it claims with the chest's target.
            if (chest.reached() && !chest.claimed())
                button("领取", x + 726, y, 122, true, () -> openWelfare(chest.target()));
            else label(chest.claimed() ? "已领取" : "未达成", x + 787, y + 36, 0.5f, MINT);
        }
        label(account.wechat ? "已绑定微信，请确认两端玩家 ID 一致"
                : "未绑定微信？在「账号与进度」生成绑定码，保留当前进度。", cx, 150, 0.5f, MINT);
        button("返回大厅", x, 64, 186, false, this::back);
        button("账号与进度", x + 199, 64, 186, false, () -> {
            // back() runs first and sets its own page, so the ACCOUNT assignment after it decides
            // the final screen.
            back();
            page = Page.ACCOUNT;
        });
        if (!welfare.link.isEmpty())
            button("打开微信小游戏", x + 398, 64, 225, false, this::openMiniGame);
        // With no link, the refresh button moves to x + 398 and widens to 450, taking the space of
        // the missing open button.
        button("刷新进度与余额", welfare.link.isEmpty() ? x + 398 : x + 636, 64,
                welfare.link.isEmpty() ? 450 : 212, true, () -> openWelfare(0));
    }

    private void heroSelect() {
        pcHeroCodex.render(this);
    }

    private void roleSelect() {
        float x = width / 2f - 340;
        // With fewer than five roles on desktop, the panel shrinks by 34 units per missing role,
        // up to 4 roles' worth: 2 roles give an inset of 102, a panel at y 176 and a height of
        // 368.
        float inset = desktop ? MathUtils.clamp(5 - roles.size, 0, 4) * 34 : 0;
        panel(x - 32, 74 + inset, 744, 572 - 2 * inset);
        label("选择已有角色", width / 2f, 601 - inset, 0.89f, GOLD);
        label("其他设备登录时将优先进入最近使用的大区", width / 2f, 555 - inset, 0.52f, MINT);
        int i = 0;
        // Role buttons step down 68 units; the current role is highlighted, and a tap selects that
        // role, then enters.
        for (JsonValue r : roles)
            button(areaName(r.getString("regionId")) + "     ·     " + r.getString("name"),
                    x, 465 - inset - 68 * i++, 680, r.getString("roleId").equals(account.roleId),
                    () -> task(() -> account.selectRole(r), this::enter));
        button("返回大厅", x, 110 + inset, 680, false, this::back);
    }

    private void profile() {
        float x = width / 2f - 360;
        panel(x - 36, 63, 792, 594);
        label(account.role + "    ·    " + areaName(account.region), width / 2f, 612, 0.78f, GOLD);
        label("玩家 ID  " + account.id + "     角色 ID  " + account.roleId, width / 2f, 563, 0.5f, MINT);
        JsonValue money = assets.get("balances");
        fit(Welfare.walletLabel(money) + "       英雄  " + assets.get("heroes").size
                        + "        外观  " + assets.get("skins").size,
                width / 2f, 508, 0.62f, 712, PAPER);
        rect(x, 454, 720, 1, RIM);
        label("近期联网战绩    ·    点选对局反馈", width / 2f, 429, 0.62f, GOLD);
        if (history.size == 0) label("尚无联网战绩", width / 2f, 326, 0.57f, MINT);
        int i = 0;
        for (JsonValue match : history) {
            boolean win = match.getBoolean("win", false);
            // Match rows step down 40 units from y 383.
            float y = 383 - i++ * 40;
            if (desktop)
                rect(x, y - 26, 720, 38, hover(x, y - 26, 720, 40) ? SELECTED : SHADE);
            // An invalid match shows as invalid even when the win flag is set; colour still
            // follows the win flag.
            text(match.getBoolean("invalid") ? "无效" : win ? "胜利" : "战败", x + 24, y, 0.52f,
                    win ? GOLD : MINT);
            text(names.getString(match.getString("heroId"), "英雄"), x + 145, y, 0.52f, PAPER);
            fit(match.getString("mapMode"), x + 294, y, 0.51f, 95, MINT);
            text(match.getInt("kills") + " / " + match.getInt("deaths") + " / "
                    + match.getInt("assists"), x + 355, y, 0.52f, PAPER);
            // Shows the first ten characters of createdAt, so the value must be at least that
            // long.
            text(match.getString("createdAt").substring(0, 10), x + 537, y, 0.51f, MINT);
            // The full-row hit area opens feedback linked to that match, or unlinked when matchId
            // is absent.
            buttons.add(new Button(new Rectangle(x, y - 26, 720, 40),
                    () -> openFeedback(match.getString("matchId", ""))));
        }
        button("账号与进度", x, 109, 352, false, () -> page = Page.ACCOUNT);
        button("返回大厅", x + 368, 109, 352, true, this::back);
    }

    private void openFeedback(String logId) {
        // Each open replaces the previous record, so any late callback still holding the old one
        // is ignored.
        feedback = new Feedback(account, host.device(), logId);
        page = Page.FEEDBACK;
    }

    private void fetchFeedback(boolean notices, int skip) {
        // The record is captured now so results land in the record that asked, even if feedback
        // has changed since.
        Feedback record = feedback;
        JsonValue[] result = new JsonValue[1];
        // Announcements ignore the record's fetch; both paths hand skip on so the record can keep
        // its page offset.
        task(() -> result[0] = notices ? account.announcements() : record.fetch(skip), () -> {
            if (notices) record.notices(result[0], skip);
            else record.show(result[0], skip);
        });
    }

    private void sendFeedback(Feedback record) {
        String[] id = new String[1];
        // The ticket id from submit is shown to the player only after record.submitted() has run.
        task(() -> id[0] = record.submit(), () -> {
            record.submitted();
            notice("已提交  " + id[0] + "    ·    可在我的工单查看");
        });
    }

    private void composeFeedback(String[] kind) {
        Feedback record = feedback;
        // A bound record already knows its match, so the prompt drops the match-number field and
        // values holds two entries, not three.
        boolean bound = !record.matchId.isEmpty();
        String contact = "回访联系方式（选填）";
        String[] labels = bound ? new String[]{kind[2], contact}
                : new String[]{kind[2], "对局编号（选填）", contact};
        prompt(kind[1] + "    ·    4 至 1000 字", labels, values -> {
            if (feedback != record || busy || closed) return;
            try {
                // The contact is always the last value: with an unbound record, values are text,
                // match number, contact.
                record.prepare(kind[0], values[0], bound ? record.matchId : values[1],
                        values[values.length - 1]);
                sendFeedback(record);
            } catch (IOException error) {
                // Validation failures from prepare show their message, and nothing is sent.
                notice(error.getMessage());
            }
        });
    }

    private void updateTicket(JsonValue row, String action, String text, int rating) {
        Feedback record = feedback;
        // Proceeds only if the row is still the selected one, so an update for a ticket the player
        // has left does nothing.
        if (record == null || record.selected < 0 || record.rows.get(record.selected) != row
                || busy || closed) return;
        JsonValue[] result = new JsonValue[1];
        task(() -> result[0] = record.update(row, action, text, rating), () -> {
            // The server's row replaces the old one, and re-selecting it rebuilds the shown lines.
            record.rows.set(record.selected, result[0]);
            record.select(record.selected);
            notice("工单已更新");
        });
    }

    private void feedbackPage() {
        Feedback record = feedback;
        float cx = width / 2f;
        float x = cx - 400;
        panel(x - 30, 35, 860, 614);
        fit(account.role + "    ·    " + areaName(account.region), cx, 627, 0.59f, 790, GOLD);
        // New ticket is highlighted whenever the form is showing; tapping resets offset and
        // selection to show it.
        button("新建反馈", x, 528, 254, record.offset < 0, () -> {
            record.offset = -1;
            record.selected = -1;
        });
        button("我的工单", x + 273, 528, 254, record.offset >= 0 && !record.news,
                () -> fetchFeedback(false, 0));
        button("系统公告", x + 546, 528, 254, record.offset >= 0 && record.news,
                () -> fetchFeedback(true, 0));
        button(record.selected >= 0 ? "返回列表" : "返回", x, 65, 165, false, this::back);
        // A negative offset shows the new-ticket form instead of a list.
        if (record.offset < 0) {
            label(record.matchId.isEmpty() ? "请选择问题类型" : "已关联对局    " + record.matchId,
                    cx, 489, 0.59f, MINT);
            for (int i = 0; i < Feedback.KINDS.length; i++) {
                String[] kind = Feedback.KINDS[i];
                button(kind[1], x + i % 2 * 411, 390 - i / 2 * 82, 389, false,
                        () -> composeFeedback(kind));
            }
            label("请勿填写密码、验证码或身份证号。回复可在我的工单查看。", cx, 187, 0.52f, PAPER);
            if (record.retryable()) button("重试上次提交", x + 515, 65, 285, true,
                    () -> sendFeedback(record));
        } else if (record.selected < 0) {
            if (record.rows.isEmpty())
                label(record.news ? "当前没有生效的公告" : "暂无工单", cx, 343, 0.64f, MINT);
            for (int i = 0; i < record.rows.size(); i++) {
                int ticket = i;
                JsonValue row = record.rows.get(i);
                String summary = record.news ? row.getString("title")
                        : Feedback.title(row) + "    " + Feedback.preview(row.getString("content"));
                button(summary, x, 446 - i * 68, 800, false, () -> record.select(ticket));
            }
            // Pages hold five entries: from offset 5, previous fetches 0 and next fetches 10.
            if (record.offset > 0)
                button("上一页", x + 211, 65, 175, false,
                        () -> fetchFeedback(record.news, record.offset - 5));
            button("刷新", x + 418, 65, 175, false,
                    () -> fetchFeedback(record.news, record.offset));
            if (record.more)
                button("下一页", x + 625, 65, 175, false,
                        () -> fetchFeedback(record.news, record.offset + 5));
        } else {
            JsonValue row = record.rows.get(record.selected);
            String heading = record.news ? "系统公告"
                    : Feedback.title(row) + "    " + row.getString("id") + "    "
                    + row.getString("matchId", "");
            fit(heading, cx, 493, 0.57f, 795, GOLD);
            // Detail text pages by 8 lines from first. With 17 lines there are (17+7)/8 = 3 pages,
            // and first = 8 shows 2 / 3.
            for (int i = 0; i < 8 && i + record.first < record.lines.size(); i++)
                text(record.lines.get(i + record.first), x, 451 - i * 30, 0.55f, PAPER);
            if (record.first > 0)
                button("上一段", x + 200, 65, 173, false, () -> record.first -= 8);
            label((1 + record.first / 8) + " / "
                            + Math.max(1, (record.lines.size() + 8 - 1) / 8),
                    x + 476, 105, 0.55f, MINT);
            if (record.first + 8 < record.lines.size())
                button("下一段", x + 627, 65, 173, false, () -> record.first += 8);
            if (record.news) return;
            // This local closed means the ticket is resolved; it hides the client's closed field
            // for the rest of the block.
            boolean closed = row.getString("status").equals("resolved");
            String action = closed ? "重新打开" : "补充说明";
            // Reply or reopen is offered only while the thread has fewer than 80 messages.
            if (row.get("messages").size < 80)
                button(action, x, 151, 225, true,
                        () -> prompt(action, new String[]{"请填写 2 至 1000 字"},
                                values -> updateTicket(row, closed ? "reopen" : "append",
                                        values[0], 0)));
            else fit("会话已满，请新建工单", x + 113, 190, 0.5f, 220, GOLD);
            if (closed) {
                // A rating of 0 or none means unrated, so five star buttons appear; each asks for
                // confirmation with no input fields.
                int score = row.getInt("rating", 0);
                if (score > 0) label("已评价    " + score + " 星", x + 531, 190, 0.56f, MINT);
                else for (int i = 1; i <= 5; i++) {
                    int value = i;
                    button(i + " 星", x + 264 + (i - 1) * 109, 151, 100, false,
                            () -> prompt("确认评价 " + value + " 星？", new String[0], values ->
                                    updateTicket(row, "rate", "", value)));
                }
            }
        }
    }

    private void openRoom(String code) {
        // An existing active seat wins over the room code, so a player already matched rejoins
        // instead of opening a new room.
        task(() -> seat = account.active(), () -> {
            if (seat != null) {
                begin(seat);
                return;
            }
            room = new Room(account, code);
            page = Page.ROOM;
        });
    }

    private void closeRoom() {
        // The field is nulled after closing, so repeated calls do nothing.
        if (room != null) room.close();
        room = null;
    }

    private void closeParty() {
        if (partySession != null) partySession.close();
        partySession = null;
    }

    /**
     * Each call advances the session, shows any pending notice once by clearing it, and on a match
     * hands off to begin.
     */
    private void pollParty() {
        try {
            partySession.update();
            if (!partySession.notice.isEmpty()) {
                notice(partySession.notice);
                partySession.notice = "";
            }
            if (partySession.match != null) {
                JsonValue match = partySession.match;
                // The session is closed before the task starts, so later polls cannot start the
                // same match twice.
                closeParty();
                task(account::ensureFresh, () -> begin(match));
            }
        } catch (Exception error) {
            // Any failure ends the session; only the 11013 case skips the return to the lobby.
            closeParty();
            // 11013: the account was signed in on another device.
            if (error instanceof Account.Failure
                    && ((Account.Failure) error).code == 11013) {
                handleKickedByOtherLogin(error.getMessage());
                return;
            }
            page = Page.LOBBY;
            // IOException messages are shown as they are; other errors get a generic
            // lost-connection notice.
            notice(error instanceof IOException ? error.getMessage() : "组队大厅连接中断，请重试");
        }
    }

}
