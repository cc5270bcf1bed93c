/*
 * Renders the party lobby, the draft (ban and pick) room and the match-found overlay from a
 * PartySession, and turns clicks into messages sent through that session. render uses the rich
 * path when the canvas is a GameClient and a bare panel otherwise. renderRich then shows a
 * connecting card, the draft screen, or the party room with a ready overlay or a queue ribbon on
 * top. Drawing is immediate-mode: every frame redraws and re-registers buttons whose callbacks
 * capture that frame's values. The fields keep UI toggles, the highlighted hero, the spell
 * loadout, and sidebar data that background fetches fill in.
 */
package com.valvavo.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 组队大厅 / BP 选将 / 匹配就绪浮层 UI 模块。
 */
final class PartyModule {
    /**
     * Each row is {mode id, title, description}. modeTitle and modeDesc look rows up by id and
     * fall back to the first row's text. The mode picker lists the rows top to bottom in this
     * order, and its height grows by 52 per row.
     */
    private static final String[][] MODES = {
            {"match_5v5", "仙谷匹配 5V5", "经典峡谷 · 同段位极速匹配"},
            {"ranked_5v5", "问道排位 5V5", "禁选 BP · 巅峰段位冲星"},
            {"ranked_3v3", "问道排位 3V3", "灵山快节奏 · 三人成阵"},
            {"ranked_1v1", "问道排位 1V1", "单挑决斗 · 剑指凌霄"}};
    /**
     * Each pair is {lane id, display name}. laneName falls back to the mid lane's name for an
     * unknown id. The lane picker divides its width by five, so the layout assumes exactly these
     * five entries.
     */
    private static final String[][] LANES = {{"top", "对抗路"}, {"jungle", "打野"}, {"mid", "中路"}, {"bot", "发育路"}, {"support", "游走"}};
    /**
     * Index 0 means no filter. Every other entry is matched as a substring of a hero's "role"
     * info, so this text must match what heroInfo returns.
     */
    private static final String[] ROLE_FILTERS = {"全部", "战士", "刺客", "法师", "射手", "坦克", "辅助"};
    /**
     * Each row is {spell id, display name}, and spellName falls back to the first name. The spell
     * popover lays these out five per row, so nine entries need two rows inside its fixed 152 px
     * height.
     */
    private static final String[][] SPELL_POOL = {
            {"s_flash", "闪现"}, {"s_ignite", "引燃"}, {"s_heal", "治疗"}, {"s_smite", "惩击"},
            {"s_tp", "传送"}, {"s_barrier", "屏障"}, {"s_exhaust", "虚弱"}, {"s_cleanse", "净化"}, {"s_ghost", "疾跑"}};
    /**
     * These phrases are sent unchanged on the "draft" chat channel. The quick-chat popover grows
     * 36 px taller for each phrase.
     */
    private static final String[] QUICK_PHRASES = {
            "请先预选想玩的英雄", "我补位都行，大家选拿手的", "注意阵容补充控制与前排",
            "稳住发育别浪，能赢！", "帮我抢一下，谢谢！", "大家冲鸭，拿下这局！"
    };

    /**
     * Palette built once with Color.valueOf from RGBA hex strings, shared by every frame and only
     * read in this class.
     */
    private static final Color STAGE_WASH = Color.valueOf("07222c4c");
    private static final Color BP_WASH = Color.valueOf("061e2758");
    private static final Color SIDEBAR_BG = Color.valueOf("082e35ec");
    private static final Color SIDEBAR_DIV = Color.valueOf("38c6ba55");
    private static final Color SEAT_EMPTY_BG = Color.valueOf("134d55c8");
    private static final Color SEAT_EMPTY_RIM = Color.valueOf("66d9cf66");
    private static final Color PILL_TEAL = Color.valueOf("103e46d8");
    private static final Color PILL_TEAL_RIM = Color.valueOf("4bd8ce78");
    private static final Color WING_BLUE = Color.valueOf("0b3c46e8");
    private static final Color WING_BLUE_RIM = Color.valueOf("4de6e299");
    private static final Color WING_RED = Color.valueOf("4f1524e8");
    private static final Color WING_RED_RIM = Color.valueOf("ef6b7c99");
    private static final Color READY_SCRIM = Color.valueOf("04131ad6");
    private static final Color TILE_DIM = Color.valueOf("061920aa");
    private static final Color BLUE_SEAT_BG = Color.valueOf("0c3a45dc");
    private static final Color BLUE_SEAT_MY = Color.valueOf("165963eb");
    private static final Color RED_SEAT_BG = Color.valueOf("431922dc");
    private static final Color RED_SEAT_MY = Color.valueOf("632230eb");
    private static final Color CYAN_SELECT = Color.valueOf("7cf7ff");
    private static final Color HORIZON_GOLD = Color.valueOf("e5c2685a");
    private static final Color TAG_GOLD_BG = Color.valueOf("7a5818d8");
    private static final Color TAG_TEAL_BG = Color.valueOf("124c50e0");
    private static final Color DARK_PILL = Color.valueOf("061a20e6");

    /**
     * The hero highlighted in the draft grid; empty means none. Each draft frame seeds it from my
     * seat's heroId only while it is still empty, so a local click is not overwritten by server
     * state. A grid click sets it directly.
     */
    private String selectedDraftHero = "";
    /**
     * Choosing tab 1 or 2 zeroes the matching fetch timestamp, which forces maybeLoadSidebarData
     * to refetch. The sect fetch only runs while tab 1 is active.
     */
    private int sidebarTab; // 0 好友, 1 宗门, 2 附近/推荐
    /**
     * The mode picker and the lane picker close each other: opening either one sets the other to
     * false.
     */
    private boolean modePickerOpen;
    private boolean lanePickerOpen;
    private int roleFilter;
    private boolean onlyAvailable;
    /**
     * showSkills, quickChatOpen and spellPickerSlot are the draft popovers. Each toggle closes the
     * other two. renderRich resets all three whenever the party room is drawn, so they start
     * closed when the next draft begins.
     */
    private boolean showSkills;
    private boolean quickChatOpen;
    /**
     * -1 means the spell picker is closed. 0 edits spellD (first slot) and 1 edits spellF (second
     * slot).
     */
    private int spellPickerSlot = -1;
    /**
     * Local spell loadout. Each draft frame overwrites it from my seat's "spells" array when that
     * array has at least two entries, keeping each non-empty value.
     */
    private String spellD = "s_flash";
    private String spellF = "s_ignite";
    /**
     * Rotation offset into cachedRecParties for the bottom recommendation card. It only increments
     * and is reduced modulo the list size where it is used.
     */
    private int recIndex;
    /**
     * Results of the background fetches, with their start timestamps and in-flight flags.
     * lastRecMode is the mode the cached list was requested for, so switching modes triggers a
     * refetch.
     */
    private JsonValue cachedRecParties;
    private JsonValue cachedSect;
    private long lastRecFetchMs;
    private long lastSectFetchMs;
    private String lastRecMode = "";
    private boolean recFetching;
    private boolean sectFetching;

    /**
     * Only a GameClient gets the full layout. Any other UiCanvas gets renderFallback, which offers
     * just the connect or exit button.
     */
    void render(UiCanvas ui, PartySession session) {
        if (ui instanceof GameClient gc) {
            renderRich(gc, session);
            return;
        }
        renderFallback(ui, session);
    }

    private void renderRich(GameClient gc, PartySession session) {
        float w = gc.width();
        float m = gc.margin();
        // With neither a party nor a draft yet, a connecting card is shown. The scrim spans from
        // -m to 720+m so it also covers the margins above and below the 720-unit reference height.
        if (session == null || (session.party == null && session.draft == null)) {
            drawStageBackdrop(gc, false);
            gc.rect(0, -m, w, 720f + 2 * m, READY_SCRIM);
            float bx = w * 0.5f - 220f;
            PcKit.roundCard(gc, bx, 270f, 440f, 180f, PcKit.PANEL_BASE,
                    UiCanvas.GOLD);
            gc.label("正在连接跨端组队匹配大厅…", w * 0.5f, 398f, 0.66f, PcKit.GOLD_BRIGHT);
            gc.fit("实时同步大区队列与好友状态", w * 0.5f, 352f, 0.38f, 380f, UiCanvas.MINT);
            gc.buttonSized("取消返回", w * 0.5f - 105f, 294f, 210f, 44f, false, gc::closeSubPage);
            return;
        }
        // The draft screen takes precedence. While a draft exists, the party room is not drawn
        // even if party data is also present.
        if (session.draft != null) {
            renderRichDraft(gc, session);
            return;
        }
        // Closes the draft popovers so a later draft opens with none of them showing.
        showSkills = false;
        quickChatOpen = false;
        spellPickerSlot = -1;
        // Runs the throttled sidebar refresh before drawing, so the sidebar reads the current
        // in-flight flags for its loading text.
        maybeLoadSidebarData(gc, session);
        renderRichPartyRoom(gc, session);
        // The ready overlay wins over the queue ribbon. It also clears the buttons the party room
        // just registered, so only the overlay stays clickable.
        if (session.ready != null) {
            renderRichReadyOverlay(gc, session);
        } else if (session.queue != null) {
            renderRichQueueRibbon(gc, session);
        }
    }

    /**
     * Throttles the sidebar fetches. It is called every party-room frame and from tab and footer
     * buttons, and does nothing while offline. Recommended parties are refetched when none are
     * cached, the mode changed, or the last request started over 30 s ago. Sect data is fetched
     * only while tab 1 is active, when none is cached or 45 s have passed. Callers force a refresh
     * by zeroing the timestamp first.
     */
    private void maybeLoadSidebarData(GameClient gc, PartySession session) {
        if (!gc.online()) return;
        long now = System.currentTimeMillis();
        String modeId = session.modeId();
        // The in-flight flag stops a new request every frame while one is pending. Timestamp and
        // mode are stored when the request starts. A failure that leaves the cache null is retried
        // on the next frame after completion. A failure with an older list cached keeps that list
        // until 30 s have passed.
        if (!recFetching && (cachedRecParties == null || !modeId.equals(lastRecMode) || now - lastRecFetchMs > 30_000)) {
            recFetching = true;
            lastRecMode = modeId;
            lastRecFetchMs = now;
            // The one-slot array carries the result from the background lambda to the completion
            // lambda, since both may only capture effectively final locals. A swallowed exception
            // leaves the slot null, so completion only clears the flag.
            JsonValue[] box = new JsonValue[1];
            gc.runAsync(() -> {
                try {
                    box[0] = gc.account().recommendedParties(modeId);
                } catch (Exception ignored) {
                }
            }, () -> {
                // The flag is cleared whatever the outcome, so the next frame's checks decide
                // whether to fetch again.
                recFetching = false;
                if (box[0] != null) {
                    // Only the "parties" child is kept. If the response lacks it, the cache
                    // becomes null and the next online frame requests again.
                    cachedRecParties = box[0].get("parties");
                }
            });
        }
        // Sect data is fetched only while the sect tab is shown, so other tabs never trigger this
        // request.
        if (sidebarTab == 1 && !sectFetching && (cachedSect == null || now - lastSectFetchMs > 45_000)) {
            sectFetching = true;
            lastSectFetchMs = now;
            JsonValue[] box = new JsonValue[1];
            gc.runAsync(() -> {
                try {
                    box[0] = gc.account().sectMe();
                } catch (Exception ignored) {
                }
            }, () -> {
                sectFetching = false;
                if (box[0] != null) {
                    // The whole response is kept; the sect tab later reads its "sect" and
                    // "members" children.
                    cachedSect = box[0];
                }
            });
        }
    }

    /**
     * Picks desktop art or mobile art by platform. In draft mode a missing draft texture falls
     * back to the lobby image; if still nothing loads, a flat panel fill is drawn. A colour wash
     * and the top and bottom veils then go over it, in that order, so text stays over a darkened
     * background.
     */
    private void drawStageBackdrop(GameClient gc, boolean isDraft) {
        float w = gc.width();
        float m = gc.margin();
        float h = 720f + 2 * m;
        Texture bg;
        if (isDraft) {
            bg = gc.desktop() ? gc.tryPcArt("bg_pc_draft_hall") : gc.mobileArt("stage_bp_xianxia.jpg");
            if (bg == null) bg = gc.mobileArt("lobby_hall_xianxia.jpg");
        } else {
            bg = gc.desktop() ? gc.tryPcArt("bg_pc_lobby_kunlun") : gc.mobileArt("lobby_hall_xianxia.jpg");
        }
        if (bg != null) {
            // Draft and lobby pass different final arguments to drawTexCover (0.45 and 0.32). Both
            // cover the full height including margins.
            gc.drawTexCover(bg, 0, -m, w, h, isDraft ? 0.45f : 0.32f);
        } else {
            gc.rect(0, -m, w, h, PcKit.PANEL_INNER);
        }
        gc.rect(0, -m, w, h, isDraft ? BP_WASH : STAGE_WASH);
        PcKit.topVeil(gc, 96f, 0.56f);
        PcKit.bottomVeil(gc, 118f);
    }

    /** 组队等待大厅主面板。 */
    private void renderRichPartyRoom(GameClient gc, PartySession session) {
        // Missing party fields fall back to defaults. maxSize is clamped to 1..5, which bounds the
        // seat row. memberCount counts as 1 when the members array is absent.
        drawStageBackdrop(gc, false);
        JsonValue party = session.party;
        String modeId = party.getString("modeId", "match_5v5");
        String code = party.getString("code", "");
        boolean leader = session.isLeader();
        boolean openRecruit = party.getBoolean("openRecruit", true);
        int maxSize = MathUtils.clamp(party.getInt("maxSize", 5), 1, 5);
        JsonValue members = party.get("members");
        int memberCount = members != null ? members.size : 1;

        float w = gc.width();
        float sl = gc.safeLeft();
        float sr = gc.safeRight();
        // The sidebar takes 27.2% of the safe width, clamped to 250..368. For example, a safe
        // width of 1280 gives 348.16. The stage fills what is left of the sidebar's left edge but
        // never drops below 460.
        float sideW = MathUtils.clamp((w - sl - sr) * 0.272f, 250f, 368f);
        float edgeX = w - sr - sideW;
        float stageX = sl;
        float stageW = Math.max(460f, edgeX - stageX);

        // —— 顶栏 Header ——
        float topY = 666f;
        // The hover highlight is drawn before the arrow glyph so the glyph sits on top. The button
        // uses the same rectangle.
        boolean backHover = gc.hover(stageX + 14f, topY, 38f, 36f);
        if (backHover) gc.drawRoundFill(stageX + 14f, topY, 38f, 36f, PILL_TEAL);
        gc.fit("←", stageX + 33f, topY + 27f, 0.58f, 32f, backHover ? PcKit.GOLD_BRIGHT : Color.WHITE);
        gc.addButton(stageX + 14f, topY, 38f, 36f, "退出队伍", gc::closeSubPage);

        String modeTitle = modeTitle(modeId);
        float mtX = stageX + 58f;
        // The title pill is sized from the measured title plus the arrow glyph plus 20, clamped to
        // 150..204. Because the arrow is always included in the measurement, the width does not
        // change with leadership.
        float mtW = Math.min(204f, Math.max(150f, gc.measureWidth(modeTitle + " ⌄", 0.54f) + 20f));
        boolean mtHover = gc.hover(mtX, topY, mtW, 36f);
        if (mtHover || modePickerOpen) PcKit.roundCard(gc, mtX - 6f, topY, mtW + 6f, 36f, PILL_TEAL, PcKit.GOLD_LINE);
        gc.fitLeft(modeTitle + (leader ? " ⌄" : ""), mtX, topY + 26f, 0.54f, mtW, Color.WHITE);
        // Everyone gets the button, but `leader` is captured from this frame. A non-leader gets a
        // notice and the picker never opens.
        gc.addButton(mtX - 6f, topY, mtW + 6f, 36f, modeTitle, () -> {
            if (!leader) {
                gc.notice("仅队长可切换模式");
                return;
            }
            modePickerOpen = !modePickerOpen;
            lanePickerOpen = false;
        });

        float pillX = mtX + mtW + 8f;
        float codeW = 114f;
        PcKit.roundCard(gc, pillX, topY + 2f, codeW, 32f, PILL_TEAL, PILL_TEAL_RIM);
        gc.fitLeft("#", pillX + 10f, topY + 24f, 0.40f, 16f, PcKit.GOLD_BRIGHT);
        gc.fitLeft(code, pillX + 26f, topY + 24f, 0.38f, codeW - 34f, Color.WHITE);
        // Tapping the room-code pill copies the code to the clipboard; the pill is 114 wide,
        // leaving 80 px for the code text after the "#".
        gc.addButton(pillX, topY + 2f, codeW, 32f, "复制房号", () -> {
            gc.copyClipboard(code);
            gc.notice("房间号 " + code + " 已复制，发给道友即可加入开黑");
        });
        float joinX = pillX + codeW + 8f;
        float joinW = 62f;
        boolean joinHov = gc.hover(joinX, topY + 2f, joinW, 32f);
        PcKit.roundCard(gc, joinX, topY + 2f, joinW, 32f, joinHov ? PcKit.GLASS_LIGHT : PILL_TEAL, PILL_TEAL_RIM);
        gc.fit("进房", joinX + joinW * 0.5f, topY + 24f, 0.36f, joinW - 8f, Color.WHITE);
        // The entered code is trimmed and must be 4 to 10 digits. For example, " 123456 " sends
        // party.join with "123456", while "12ab" only shows a format notice.
        gc.addButton(joinX, topY + 2f, joinW, 32f, "输入房号入队", () -> gc.prompt("加入好友队伍", new String[] {"队伍房号"}, a -> {
            String c = a[0].trim();
            if (c.matches("[0-9]{4,10}")) session.send("party.join", "code", c);
            else gc.notice("房号格式有误");
        }));
        float pubX = joinX + joinW + 8f;
        float pubW = 74f;
        boolean pubHov = gc.hover(pubX, topY + 2f, pubW, 32f);
        PcKit.roundCard(gc, pubX, topY + 2f, pubW, 32f,
                pubHov ? PcKit.GLASS_LIGHT : (openRecruit ? TAG_TEAL_BG : PcKit.PANEL_INNER),
                openRecruit ? PcKit.JADE_GLOW : UiCanvas.RIM);
        gc.fit(openRecruit ? "◎ 公开" : "🔒 私密", pubX + pubW * 0.5f, topY + 24f, 0.34f, pubW - 8f,
                openRecruit ? Color.WHITE : UiCanvas.MINT);
        // `openRecruit` is this frame's value, so the leader sends its negation and the notice
        // describes the requested new state. No local field changes; the pill updates only when
        // the server's party data does.
        gc.addButton(pubX, topY + 2f, pubW, 32f, openRecruit ? "公开" : "私密", () -> {
            if (!leader) {
                gc.notice("仅队长可切换公开招募状态");
                return;
            }
            session.send("party.settings", "openRecruit", !openRecruit);
            gc.notice(!openRecruit ? "已开启公开招募" : "已切换为仅房号可见");
        });
        // The decorative seal is drawn only when more than 108 px remain between the public pill
        // and the sidebar edge; it needs 94 plus a 16 margin.
        if (edgeX - (pubX + pubW) > 108f) {
            float sealW = 94f;
            float sealX = edgeX - sealW - 16f;
            PcKit.roundCard(gc, sealX, topY + 4f, sealW, 28f, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
            gc.fit("凌霄仙阵", sealX + sealW * 0.5f, topY + 23f, 0.34f, sealW - 10f, PcKit.GOLD_BRIGHT);
        }

        // The default comes from the account's role field when online, or a placeholder otherwise.
        // The first member flagged isLeader then replaces it.
        String leaderName = gc.online() ? gc.account().role : "道友";
        if (members != null) {
            for (JsonValue mem : members) {
                if (mem.getBoolean("isLeader", false)) {
                    leaderName = mem.getString("name", leaderName);
                    break;
                }
            }
        }
        String subtitle = leaderName + " 的仙阵车队  ·  " + modeDesc(modeId) + "  ·  当前 " + memberCount + "/" + maxSize + " 人";
        gc.fitLeft(subtitle, mtX, topY - 16f, 0.33f, stageW - 84f, UiCanvas.MINT);

        // —— 地平线金色弧线 ——
        float arcMidX = stageX + stageW * 0.5f;
        float arcHalf = stageW * 0.49f;
        int segs = 28;
        for (int i = 0; i < segs; i++) {
            float t0 = ((float) i / segs) * 2f - 1f;
            float t1 = ((float) (i + 1) / segs) * 2f - 1f;
            float ax0 = arcMidX + t0 * arcHalf;
            float ax1 = arcMidX + t1 * arcHalf;
            float ay0 = 266f - t0 * t0 * 144f;
            float ay1 = 266f - t1 * t1 * 144f;
            gc.rect(ax0, (ay0 + ay1) * 0.5f, Math.max(2f, ax1 - ax0 + 1f), 1.4f, HORIZON_GOLD);
        }

        // —— 座位 Seats ——
        float seatSz = MathUtils.clamp((stageW - 110f) / Math.max(5.35f, maxSize + 0.8f), 78f, 102f);
        // With a single seat the gap is fixed at 0, which avoids dividing by maxSize − 1 = 0.
        float seatGap = maxSize > 1 ? Math.min(68f, (stageW - 96f - maxSize * seatSz) / (maxSize - 1)) : 0f;
        float totalSeatsW = maxSize * seatSz + (maxSize - 1) * seatGap;
        float seatStartX = stageX + (stageW - totalSeatsW) * 0.5f;
        float seatY = 368f;
        Texture goldFrame = gc.trySharedArt("avatar_frame_gold", ".png");

        for (int i = 0; i < maxSize; i++) {
            float sx = seatStartX + i * (seatSz + seatGap);
            // Slots past the member list become invite tiles. Members past maxSize are not drawn.
            JsonValue mem = (members != null && i < members.size) ? members.get(i) : null;
            if (mem == null) {
                boolean hov = gc.hover(sx, seatY, seatSz, seatSz);
                gc.drawRoundFill(sx, seatY, seatSz, seatSz, hov ? PcKit.GLASS_LIGHT : SEAT_EMPTY_BG);
                gc.drawRoundBorder(sx, seatY, seatSz, seatSz, hov ? PcKit.JADE_GLOW : SEAT_EMPTY_RIM);
                gc.fit("?", sx + seatSz * 0.5f, seatY + seatSz * 0.5f + 16f, 0.86f, seatSz * 0.6f, Color.WHITE);
                // An empty seat's button only copies the room code and shows a notice; it sends
                // nothing to the session.
                gc.addButton(sx, seatY, seatSz, seatSz, "邀请空位", () -> {
                    gc.copyClipboard(code);
                    gc.notice("已复制房号 #" + code + "，发给好友即可快速入队");
                });
                continue;
            }
            boolean isLead = mem.getBoolean("isLeader", false);
            boolean isReady = mem.getBoolean("ready", false);
            String name = mem.getString("name", "道友");
            String av = mem.getString("avatarHeroId", "pk_jianxian");
            // The avatar id must be a known hero. Otherwise the first known id is used, or the
            // literal default when the list is empty.
            if (!gc.heroIds().contains(av)) av = gc.heroIds().isEmpty() ? "pk_jianxian" : gc.heroIds().get(0);
            JsonValue lanesArr = mem.get("lanes");
            // Up to two lane icons, plus a leader diamond, sit in a strip just above the portrait
            // (y grows upward), each 22 px wide and centred on the seat. A leader with two lanes
            // needs 66 px, so tx = sx + (seatSz − 66)/2.
            int laneCount = lanesArr != null ? Math.min(2, lanesArr.size) : 0;
            float topStripW = (isLead ? 22f : 0f) + laneCount * 22f;
            float tx = sx + (seatSz - topStripW) * 0.5f;
            float ty = seatY + seatSz + 8f;
            if (isLead) {
                PcKit.diamond(gc, tx + 9f, ty + 9f, 6.5f, PcKit.GOLD_BRIGHT);
                PcKit.diamond(gc, tx + 9f, ty + 9f, 3.2f, PcKit.CTA_INK);
                tx += 22f;
            }
            for (int li = 0; li < laneCount; li++) {
                String lid = strAt(lanesArr, li, "");
                PcKit.roundCard(gc, tx, ty, 18f, 18f, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
                Texture liTex = gc.tryLaneIcon(lid);
                if (liTex != null) gc.drawTex(liTex, tx + 2f, ty + 2f, 14f, 14f);
                tx += 22f;
            }
            // The glow marks the leader in gold and a ready member in teal; other members get
            // none.
            if (isLead || isReady) gc.drawSoftGlow(sx + seatSz * 0.5f, seatY + seatSz * 0.5f, seatSz * 0.66f, seatSz * 0.66f, isLead ? PcKit.GOLD_LINE : PILL_TEAL_RIM);
            Texture card = gc.tryHeroCard(av);
            if (card != null) {
                gc.drawTexCover(card, sx + 4f, seatY + 4f, seatSz - 8f, seatSz - 8f, 0.08f);
            } else {
                gc.avatar(av, sx + 4f, seatY + 4f, seatSz - 8f);
            }
            if (goldFrame != null) {
                gc.drawTex(goldFrame, sx - 3f, seatY - 3f, seatSz + 6f, seatSz + 6f);
            } else {
                gc.drawRoundBorder(sx, seatY, seatSz, seatSz, isLead ? PcKit.GOLD_BRIGHT : PcKit.JADE_GLOW);
            }
            gc.fit(name, sx + seatSz * 0.5f, seatY - 12f, 0.42f, seatSz + 44f, Color.WHITE);
            String rkStr = formatRankShort(mem.get("rank"));
            int lv = mem.getInt("level", 1);
            // In ranked modes, a member below level 15 shows a red level warning instead of rank
            // text. Otherwise formatRankShort supplies the rank.
            boolean lvWarn = lv < 15 && session.isRankedMode();
            String subMeta = lvWarn ? ("Lv." + lv + " (需15级)") : rkStr;
            // The diamond is placed left of the centred text using its measured half-width at the
            // same 0.32 scale, 9 px clear. The text itself is nudged 4 px right.
            PcKit.diamond(gc, sx + seatSz * 0.5f - gc.measureWidth(subMeta, 0.32f) * 0.5f - 9f, seatY - 39f, 4.5f, lvWarn ? UiCanvas.RED : PcKit.GOLD_SOFT);
            gc.fit(subMeta, sx + seatSz * 0.5f + 4f, seatY - 33f, 0.32f, seatSz + 44f, lvWarn ? UiCanvas.RED : PcKit.GOLD_SOFT);
            // The ready pill is shown only for non-leaders. The leader starts matchmaking instead
            // of readying.
            if (!isLead && isReady) {
                PcKit.pillCard(gc, sx + seatSz * 0.5f - 28f, seatY - 64f, 56f, 20f, PcKit.EMERALD_DARK, PcKit.EMERALD_HP);
                gc.fit("已准备", sx + seatSz * 0.5f, seatY - 50f, 0.27f, 48f, Color.WHITE);
            }
        }

        // —— 分路偏好 ——
        JsonValue me = session.me();
        // Defaults are mid then top when there is no data. When only one lane is given, the second
        // comes from defaultSecondLane, so ["jungle"] gives jungle / mid and ["mid"] gives mid /
        // top.
        String lane1 = "mid", lane2 = "top";
        if (me != null) {
            JsonValue ml = me.get("lanes");
            if (ml != null && ml.size > 0) {
                lane1 = strAt(ml, 0, "mid");
                lane2 = ml.size > 1 ? strAt(ml, 1, defaultSecondLane(lane1)) : defaultSecondLane(lane1);
            }
        }
        float lpW = 248f;
        float lpH = 40f;
        float lpX = stageX + (stageW - lpW) * 0.5f;
        float lpY = 204f;
        boolean lpHov = gc.hover(lpX, lpY, lpW, lpH);
        PcKit.pillCard(gc, lpX, lpY, lpW, lpH, (lpHov || lanePickerOpen) ? PcKit.GLASS_LIGHT : PILL_TEAL, (lpHov || lanePickerOpen) ? PcKit.JADE_GLOW : PILL_TEAL_RIM);
        Texture l1Tex = gc.tryLaneIcon(lane1);
        Texture l2Tex = gc.tryLaneIcon(lane2);
        if (l1Tex != null) gc.drawTex(l1Tex, lpX + 20f, lpY + 10f, 20f, 20f);
        gc.fitLeft(laneName(lane1), lpX + 46f, lpY + 27f, 0.38f, 64f, Color.WHITE);
        gc.fit("/", lpX + 114f, lpY + 27f, 0.38f, 14f, UiCanvas.MINT);
        if (l2Tex != null) gc.drawTex(l2Tex, lpX + 126f, lpY + 10f, 20f, 20f);
        gc.fitLeft(laneName(lane2), lpX + 152f, lpY + 27f, 0.38f, 64f, Color.WHITE);
        gc.fit("⚙", lpX + lpW - 22f, lpY + 27f, 0.38f, 22f, PcKit.JADE_GLOW);
        gc.addButton(lpX, lpY, lpW, lpH, "分路偏好", () -> {
            lanePickerOpen = !lanePickerOpen;
            modePickerOpen = false;
        });

        // —— 警告与提示 ——
        String underLv = session.underLevelMembers();
        if (!underLv.isEmpty()) {
            PcKit.pillCard(gc, stageX + stageW * 0.5f - 220f, 90f, 440f, 28f, PcKit.DANGER_FILL, PcKit.DANGER_RIM);
            gc.fit("排位需 15 级解锁 · 未达标：" + underLv, stageX + stageW * 0.5f, 110f, 0.33f, 416f, Color.WHITE);
        } else if (!session.lastChat.isEmpty()) {
            gc.fitLeft("【队伍】" + session.lastChat, stageX + 20f, 102f, 0.33f, stageW - 40f, UiCanvas.MINT);
        }

        // —— 底部操作区 Dock ——
        float dockY = 18f;
        float dockH = 54f;
        // The main button takes 21% of the stage, clamped to 168..214. The buddy button takes
        // 13.5%, clamped to 108..142.
        float ctaW = MathUtils.clamp(stageW * 0.21f, 168f, 214f);
        float buddyW = MathUtils.clamp(stageW * 0.135f, 108f, 142f);
        float ctaX = edgeX - 16f - ctaW;
        float buddyX = ctaX - 10f - buddyW;

        float chatX = stageX + 14f;
        float chatW = MathUtils.clamp(stageW * 0.23f, 152f, 226f);
        boolean chatHov = gc.hover(chatX, dockY + 4f, chatW, 44f);
        PcKit.roundCard(gc, chatX, dockY + 4f, chatW, 44f, chatHov ? PcKit.GLASS_LIGHT : PcKit.PANEL_INNER, PILL_TEAL_RIM);
        PcKit.roundCard(gc, chatX + 8f, dockY + 14f, 42f, 24f, TAG_TEAL_BG, PILL_TEAL_RIM);
        gc.fit("队伍", chatX + 29f, dockY + 32f, 0.30f, 36f, PcKit.JADE_GLOW);
        gc.fitLeft("点击输入…", chatX + 58f, dockY + 33f, 0.34f, chatW - 66f, UiCanvas.MINT);
        // The prompt's text is trimmed, and an empty message is not sent.
        gc.addButton(chatX, dockY + 4f, chatW, 44f, "队内发言", () -> gc.prompt("队内传音", new String[] {"聊天内容"}, a -> {
            String txt = a[0].trim();
            if (!txt.isEmpty()) session.send("chat.send", "channel", "party", "text", txt);
        }));

        float utilStart = chatX + chatW + 10f;
        float utilAvail = Math.max(0f, buddyX - 10f - utilStart);
        String[] uLabels = {"召集", "招募", "频道"};
        // Actions by index, parallel to uLabels: remind members to ready, post a recruit, and
        // prompt for a message on the recruit channel.
        Runnable[] uRuns = {
                () -> {
                    session.send("party.remindReady");
                    gc.notice("已向队内道友发送集合提醒");
                },
                () -> {
                    session.send("party.recruit");
                    gc.notice("已向全服招募频道发送组队邀请");
                },
                () -> gc.prompt("发送招募频道喊话", new String[] {"消息内容"}, a -> {
                    String txt = a[0].trim();
                    if (!txt.isEmpty()) session.send("chat.send", "channel", "recruit", "text", txt);
                })
        };
        // The utility row appears only when at least 132 px are free. Each button is (free − 12)/3
        // wide, capped at 78. With 200 px free each is about 62.7, and three plus two 6 px gaps
        // fill exactly 200.
        if (utilAvail >= 132f) {
            float uw = Math.min(78f, (utilAvail - 12f) / 3f);
            for (int i = 0; i < 3; i++) {
                float ux = utilStart + i * (uw + 6f);
                boolean uh = gc.hover(ux, dockY + 8f, uw, 38f);
                PcKit.roundCard(gc, ux, dockY + 8f, uw, 38f, uh ? PcKit.GLASS_LIGHT : PILL_TEAL, PILL_TEAL_RIM);
                gc.fit(uLabels[i], ux + uw * 0.5f, dockY + 33f, 0.34f, uw - 8f, Color.WHITE);
                gc.addButton(ux, dockY + 8f, uw, 38f, uLabels[i], uRuns[i]);
            }
        }

        boolean buddyHov = gc.hover(buddyX, dockY + 2f, buddyW, dockH - 2f);
        PcKit.roundCard(gc, buddyX, dockY + 2f, buddyW, dockH - 2f, buddyHov ? PcKit.TAB_ACTIVE_BG : TAG_TEAL_BG, buddyHov ? PcKit.GOLD_BRIGHT : PILL_TEAL_RIM);
        gc.fit("✦ 找搭子", buddyX + buddyW * 0.5f, dockY + 36f, 0.42f, buddyW - 12f, Color.WHITE);
        // Switches to the recommendations tab, zeroes its timestamp and calls the loader at once.
        // That request still waits if one is in flight or the client is offline.
        gc.addButton(buddyX, dockY + 2f, buddyW, dockH - 2f, "找搭子", () -> {
            sidebarTab = 2;
            lastRecFetchMs = 0;
            maybeLoadSidebarData(gc, session);
            gc.notice("已切换到附近公开车队推荐");
        });

        // The leader's button captures this frame's state. In queue it cancels. If someone is
        // under level it only shows a notice naming them. Otherwise it starts the queue.
        boolean inQueue = session.queue != null;
        if (leader) {
            boolean blockedLv = !underLv.isEmpty();
            String mainTxt = inQueue ? "匹配中…" : (blockedLv ? "需15级解锁" : "开始匹配");
            boolean hov = !inQueue && !blockedLv && gc.hover(ctaX, dockY, ctaW, dockH);
            if (!inQueue && !blockedLv) {
                PcKit.goldPlaque(gc, ctaX, dockY, ctaW, dockH, hov);
                gc.fit(mainTxt, ctaX + ctaW * 0.5f, dockY + 37f, 0.50f, ctaW - 14f, PcKit.CTA_INK);
            } else {
                PcKit.roundCard(gc, ctaX, dockY, ctaW, dockH, PcKit.PANEL_INNER, UiCanvas.RIM);
                gc.fit(mainTxt, ctaX + ctaW * 0.5f, dockY + 37f, 0.48f, ctaW - 14f, UiCanvas.MINT);
            }
            gc.addButton(ctaX, dockY, ctaW, dockH, mainTxt, () -> {
                if (inQueue) session.send("queue.cancel");
                else if (blockedLv) gc.notice("队伍存在未满 15 级成员：" + underLv);
                else session.send("queue.start");
            });
        } else {
            // A member sends the negation of the server's current ready flag, so each click
            // requests the opposite state.
            boolean readyNow = me != null && me.getBoolean("ready", false);
            String mainTxt = readyNow ? "取消准备" : "准备就绪";
            boolean hov = gc.hover(ctaX, dockY, ctaW, dockH);
            if (readyNow) {
                PcKit.roundCard(gc, ctaX, dockY, ctaW, dockH, PcKit.TAB_ACTIVE_BG, PcKit.JADE_GLOW);
                gc.fit(mainTxt, ctaX + ctaW * 0.5f, dockY + 37f, 0.48f, ctaW - 14f, PcKit.GOLD_BRIGHT);
            } else {
                PcKit.goldPlaque(gc, ctaX, dockY, ctaW, dockH, hov);
                gc.fit(mainTxt, ctaX + ctaW * 0.5f, dockY + 37f, 0.50f, ctaW - 14f, PcKit.CTA_INK);
            }
            gc.addButton(ctaX, dockY, ctaW, dockH, mainTxt, () -> session.send("party.ready", "ready", !readyNow));
        }

        // The sidebar is drawn after the stage so it paints over any overlap. It is passed sideW +
        // sr so it runs through the right safe inset to the screen edge.
        renderPartySidebar(gc, session, edgeX, sideW + sr, code);

        // —— Popups ——
        if (modePickerOpen) {
            float pw = 256f;
            // The picker grows downward from the header: its height is 52 per mode plus 16. With
            // four modes ph = 224 and py = 666 − 230 = 436. Row i sits at py + ph − 58 − 52·i, so
            // the first mode is on top.
            float ph = MODES.length * 52f + 16f;
            float px = mtX - 6f;
            float py = topY - ph - 6f;
            PcKit.roundCard(gc, px - 2f, py - 2f, pw + 4f, ph + 4f, PcKit.MODAL_SCRIM, null);
            PcKit.roundCard(gc, px, py, pw, ph, PcKit.PANEL_BASE, PcKit.GOLD_BRIGHT);
            for (int i = 0; i < MODES.length; i++) {
                String id = MODES[i][0];
                boolean sel = id.equals(modeId);
                float ry = py + ph - 58f - i * 52f;
                boolean hov = gc.hover(px + 8f, ry, pw - 16f, 46f);
                PcKit.roundCard(gc, px + 8f, ry, pw - 16f, 46f, sel ? PcKit.TAB_ACTIVE_BG : (hov ? PcKit.GLASS_LIGHT : PcKit.PANEL_INNER), sel ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
                gc.fitLeft(MODES[i][1], px + 18f, ry + 34f, 0.40f, pw - 36f, sel ? PcKit.GOLD_BRIGHT : Color.WHITE);
                gc.fitLeft(MODES[i][2], px + 18f, ry + 15f, 0.28f, pw - 36f, UiCanvas.MINT);
                // Each row's callback captures its own id, sends party.mode and closes the picker.
                // The row matching the current mode is only highlighted, and it stays clickable.
                gc.addButton(px + 8f, ry, pw - 16f, 46f, MODES[i][1], () -> {
                    session.send("party.mode", "modeId", id);
                    modePickerOpen = false;
                });
            }
        }
        if (lanePickerOpen) {
            float pw = 456f;
            float ph = 128f;
            // The 456-wide panel is centred under the lane pill, then clamped to stay 12 px inside
            // the stage. Each of the five buttons is (456 − 28 − 32)/5 = 79.2 wide with 8 px gaps.
            float px = MathUtils.clamp(lpX + (lpW - pw) * 0.5f, stageX + 12f, edgeX - pw - 12f);
            float py = lpY + lpH + 8f;
            PcKit.roundCard(gc, px - 2f, py - 2f, pw + 4f, ph + 4f, PcKit.MODAL_SCRIM, null);
            PcKit.roundCard(gc, px, py, pw, ph, PcKit.PANEL_BASE, PcKit.JADE_GLOW);
            gc.fitLeft("选择首选分路（次选将自动互补）", px + 14f, py + ph - 14f, 0.34f, pw - 66f, PcKit.GOLD_BRIGHT);
            PcKit.closeCircleButton(gc, px + pw - 20f, py + ph - 20f, 12f, () -> lanePickerOpen = false);

            // Effectively final copies so the button lambdas can capture this frame's lanes.
            String curLane1 = lane1;
            String curLane2 = lane2;
            float bw = (pw - 28f - 32f) / 5f;
            for (int i = 0; i < LANES.length; i++) {
                String lid = LANES[i][0];
                String lname = LANES[i][1];
                boolean sel = lid.equals(curLane1);
                float bx = px + 14f + i * (bw + 8f);
                float by = py + 16f;
                boolean hov = gc.hover(bx, by, bw, 72f);
                PcKit.roundCard(gc, bx, by, bw, 72f, sel ? PcKit.TAB_ACTIVE_BG : (hov ? PcKit.GLASS_LIGHT : PcKit.PANEL_INNER), sel ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
                Texture tex = gc.tryLaneIcon(lid);
                if (tex != null) gc.drawTex(tex, bx + (bw - 28f) * 0.5f, by + 34f, 28f, 28f);
                gc.fit(lname, bx + bw * 0.5f, by + 23f, 0.33f, bw - 8f, sel ? PcKit.GOLD_BRIGHT : Color.WHITE);
                gc.addButton(bx, by, bw, 72f, "首选:" + lname, () -> {
                    // Clicking the current first lane keeps the current second. Any other lane
                    // demotes the old first to second. If that would duplicate the pick,
                    // defaultSecondLane replaces it. From mid/top: clicking top sends [top, mid],
                    // and clicking jungle sends [jungle, mid].
                    String second = lid.equals(curLane1) ? curLane2 : curLane1;
                    if (second.equals(lid)) second = defaultSecondLane(lid);
                    session.send("party.lanes", "lanes", new String[] {lid, second});
                    gc.notice("分路偏好已更新：" + lname + " / " + laneName(second));
                    lanePickerOpen = false;
                });
            }
        }
    }

    /**
     * Draws the social sidebar: three tabs, a status line, the tab's list, a rotating
     * recommendation card and a two-button footer. It uses sideX as its left edge and sideW as its
     * full width, including the right safe inset.
     */
    private void renderPartySidebar(GameClient gc, PartySession session, float sideX, float sideW, String code) {
        float m = gc.margin();
        gc.rect(sideX, -m, sideW, 720f + 2 * m, SIDEBAR_BG);
        gc.rect(sideX, -m, 1.5f, 720f + 2 * m, SIDEBAR_DIV);
        float pad = 14f;
        float usableW = sideW - pad * 2f;

        String[] tabs = {"好友", "宗门", "附近"};
        // Tabs split the width equally. Choosing sect or nearby also zeroes that tab's timestamp
        // and calls the loader, so the data refreshes on selection.
        float tabW = sideW / 3f;
        float tabY = 662f;
        for (int i = 0; i < 3; i++) {
            int idx = i;
            float tx = sideX + i * tabW;
            boolean active = sidebarTab == i;
            boolean hov = gc.hover(tx, tabY, tabW, 48f);
            gc.fit(tabs[i], tx + tabW * 0.5f, tabY + 32f, 0.44f, tabW - 8f, active ? Color.WHITE : (hov ? PcKit.GOLD_BRIGHT : UiCanvas.MINT));
            if (active) gc.rect(tx + 18f, tabY + 2f, tabW - 36f, 3f, PcKit.JADE_GLOW);
            gc.addButton(tx, tabY, tabW, 48f, tabs[i], () -> {
                sidebarTab = idx;
                if (idx == 1) lastSectFetchMs = 0;
                if (idx == 2) lastRecFetchMs = 0;
                maybeLoadSidebarData(gc, session);
            });
        }
        gc.rect(sideX, tabY, sideW, 1f, SIDEBAR_DIV);

        // Friends come from the client's lobby cache. The count uses "presence", then "status",
        // and treats a friend with neither as offline.
        JsonValue friendsRoot = gc.cachedLobbyFriends();
        JsonValue friendsArr = (friendsRoot != null) ? friendsRoot.get("friends") : null;
        int onlineFriends = 0;
        if (friendsArr != null) {
            for (JsonValue f : friendsArr) {
                String st = f.getString("presence", f.getString("status", "offline"));
                if (!"offline".equals(st)) onlineFriends++;
            }
        }
        float subY = 626f;
        gc.fitLeft("和道友分享此刻状态吧~", sideX + pad, subY + 22f, 0.30f, usableW - 82f, UiCanvas.MINT);
        gc.fitRight("真人在线 " + onlineFriends, sideX + sideW - pad, subY + 22f, 0.30f, 82f, PcKit.GOLD_SOFT);
        gc.rect(sideX, subY, sideW, 1f, SIDEBAR_DIV);

        // The list fills the band from y 616 down to 178. Row i sits at 616 − (i+1)·62, so the
        // seventh row lands at 182 and still fits. The loop stops at the first row that would fall
        // below 178.
        float listTop = 616f;
        float listBot = 178f;
        if (sidebarTab == 0) {
            ArrayList<JsonValue> list = new ArrayList<>();
            if (friendsArr != null) for (JsonValue f : friendsArr) list.add(f);
            if (!list.isEmpty()) {
                int shown = Math.min(7, list.size());
                float rh = 56f;
                for (int i = 0; i < shown; i++) {
                    JsonValue f = list.get(i);
                    float ry = listTop - (i + 1) * (rh + 6f);
                    if (ry < listBot) break;
                    String rid = f.getString("roleId", "");
                    String fn = f.getString("name", "道友");
                    // For drawing rows, a friend with neither key counts as online.
                    String st = f.getString("presence", f.getString("status", "online"));
                    boolean on = !"offline".equals(st);
                    PcKit.roundCard(gc, sideX + pad, ry, usableW, rh, PcKit.PANEL_INNER, SIDEBAR_DIV);
                    gc.orb(sideX + pad + 14f, ry + rh * 0.5f, 4.5f, on ? PcKit.EMERALD_HP : UiCanvas.RIM);
                    gc.fitLeft(fn, sideX + pad + 26f, ry + rh - 12f, 0.36f, usableW - 96f, Color.WHITE);
                    gc.fitLeft(on ? ("在线 · Lv." + f.getInt("level", 1)) : "离线", sideX + pad + 26f, ry + 19f, 0.28f, usableW - 96f, UiCanvas.MINT);
                    // Only online friends with a role id get an invite button; it sends
                    // party.invite with that id.
                    if (on && !rid.isEmpty()) {
                        PcKit.goldPlaque(gc, sideX + sideW - pad - 60f, ry + 13f, 54f, 30f, gc.hover(sideX + sideW - pad - 60f, ry + 13f, 54f, 30f));
                        gc.fit("邀请", sideX + sideW - pad - 33f, ry + 34f, 0.32f, 46f, PcKit.CTA_INK);
                        gc.addButton(sideX + sideW - pad - 60f, ry + 13f, 54f, 30f, "邀请" + fn, () -> {
                            session.send("party.invite", "roleId", rid);
                            gc.notice("已向 " + fn + " 发送组队邀请");
                        });
                    }
                }
            } else {
                // With no friends listed, the sidebar offers copying the room code instead.
                float midY = (listTop + listBot) * 0.5f + 22f;
                gc.orb(sideX + sideW * 0.5f - 8f, midY + 56f, 8f, UiCanvas.MINT);
                gc.orb(sideX + sideW * 0.5f + 10f, midY + 54f, 6.5f, PcKit.JADE_SOFT);
                gc.fit("暂无在线好友", sideX + sideW * 0.5f, midY + 26f, 0.38f, usableW, UiCanvas.MINT);
                float bw = Math.min(204f, usableW - 12f);
                float bx = sideX + (sideW - bw) * 0.5f;
                float by = midY - 38f;
                boolean bh = gc.hover(bx, by, bw, 42f);
                PcKit.roundCard(gc, bx, by, bw, 42f, bh ? PcKit.TAB_ACTIVE_BG : TAG_TEAL_BG, PILL_TEAL_RIM);
                gc.fit("复制房号 " + code + " 邀请", bx + bw * 0.5f, by + 28f, 0.35f, bw - 12f, Color.WHITE);
                gc.addButton(bx, by, bw, 42f, "复制房号邀请", () -> {
                    gc.copyClipboard(code);
                    gc.notice("已复制房号 #" + code + "，发给好友即可入队");
                });
            }
        } else if (sidebarTab == 1) {
            // The list needs a non-null, non-JSON-null "sect" and at least one member. Otherwise
            // it shows a loading text while a fetch is in flight, or a not-joined text.
            JsonValue sect = (cachedSect != null) ? cachedSect.get("sect") : null;
            JsonValue members = (cachedSect != null) ? cachedSect.get("members") : null;
            if (sect == null || sect.isNull() || members == null || members.size == 0) {
                float midY = (listTop + listBot) * 0.5f + 16f;
                gc.fit(sectFetching ? "正在查询宗门成员…" : "暂未加入仙门宗派", sideX + sideW * 0.5f, midY + 20f, 0.38f, usableW, UiCanvas.MINT);
                gc.fit("在大厅「宗门」加入宗门后可一键拉人", sideX + sideW * 0.5f, midY - 12f, 0.29f, usableW, PcKit.MUTED);
            } else {
                int shown = Math.min(7, members.size);
                float rh = 54f;
                for (int i = 0; i < shown; i++) {
                    JsonValue sm = members.get(i);
                    // With 54-high rows and 6 px gaps, row i sits at 616 − (i+1)·60; the seventh
                    // row at 196 still fits.
                    float ry = listTop - (i + 1) * (rh + 6f);
                    if (ry < listBot) break;
                    String rid = sm.getString("roleId", "");
                    String nm = sm.getString("name", "同门");
                    // My own row gets no invite button. While offline isMe is false, but a row
                    // without a role id still gets none.
                    boolean isMe = gc.online() && rid.equals(gc.account().roleId);
                    PcKit.roundCard(gc, sideX + pad, ry, usableW, rh, PcKit.PANEL_INNER, SIDEBAR_DIV);
                    gc.fitLeft(nm, sideX + pad + 12f, ry + rh - 11f, 0.36f, usableW - 84f, Color.WHITE);
                    gc.fitLeft(sm.getString("role", "弟子"), sideX + pad + 12f, ry + 18f, 0.28f, usableW - 84f, UiCanvas.MINT);
                    if (!isMe && !rid.isEmpty()) {
                        PcKit.tabButton(gc, sideX + sideW - pad - 58f, ry + 12f, 52f, 30f, "邀请", false, () -> {
                            session.send("party.invite", "roleId", rid);
                            gc.notice("已邀请同门 " + nm);
                        });
                    }
                }
            }
        } else {
            // The nearby tab shows up to six cached parties in 64-high rows. The sixth sits at 616
            // − 6·70 = 196. An empty cache shows a loading text or a recruit button.
            int count = (cachedRecParties != null) ? cachedRecParties.size : 0;
            if (count == 0) {
                float midY = (listTop + listBot) * 0.5f + 18f;
                gc.fit(recFetching ? "正在搜寻公开仙阵车队…" : "当前暂无其他公开车队", sideX + sideW * 0.5f, midY + 20f, 0.37f, usableW, UiCanvas.MINT);
                float bw = Math.min(186f, usableW - 12f);
                float bx = sideX + (sideW - bw) * 0.5f;
                float by = midY - 36f;
                PcKit.tabButton(gc, bx, by, bw, 38f, "发布全服招募", true, () -> {
                    session.send("party.recruit");
                    gc.notice("已发布公开招募，欢迎周边道友加入！");
                });
            } else {
                int shown = Math.min(6, count);
                float rh = 64f;
                for (int i = 0; i < shown; i++) {
                    JsonValue rp = cachedRecParties.get(i);
                    float ry = listTop - (i + 1) * (rh + 6f);
                    if (ry < listBot) break;
                    String rCode = rp.getString("code", "");
                    String rTitle = rp.getString("title", "");
                    if (rTitle.isEmpty()) {
                        // A party without a title is labelled from its leader's name.
                        rTitle = rp.getString("leaderName", "道友") + " 的车队";
                    }
                    int cur = rp.getInt("memberCount", 1);
                    int mx = rp.getInt("maxSize", 5);
                    PcKit.roundCard(gc, sideX + pad, ry, usableW, rh, PcKit.PANEL_INNER, SIDEBAR_DIV);
                    gc.fitLeft(rTitle, sideX + pad + 10f, ry + rh - 10f, 0.35f, usableW - 80f, Color.WHITE);
                    gc.fitLeft(cur + "/" + mx + "人 · 房号 #" + rCode, sideX + pad + 10f, ry + 20f, 0.28f, usableW - 80f, UiCanvas.MINT);
                    // The join button is hidden for parties without a code and for our own party.
                    if (!rCode.isEmpty() && !rCode.equals(code)) {
                        PcKit.goldPlaque(gc, sideX + sideW - pad - 60f, ry + 16f, 54f, 32f, gc.hover(sideX + sideW - pad - 60f, ry + 16f, 54f, 32f));
                        gc.fit("加入", sideX + sideW - pad - 33f, ry + 38f, 0.33f, 46f, PcKit.CTA_INK);
                        gc.addButton(sideX + sideW - pad - 60f, ry + 16f, 54f, 32f, "加入" + rCode, () -> session.send("party.join", "code", rCode));
                    }
                }
            }
        }

        // —— 队伍推荐卡片 ——
        float recY = 60f;
        float recH = 112f;
        gc.rect(sideX, recY + recH, sideW, 1f, SIDEBAR_DIV);
        gc.fitLeft("队伍推荐", sideX + pad, recY + recH - 10f, 0.36f, 96f, Color.WHITE);
        boolean swHov = gc.hover(sideX + sideW - pad - 72f, recY + recH - 30f, 72f, 24f);
        gc.fitRight("↻ 换一批", sideX + sideW - pad, recY + recH - 11f, 0.31f, 76f, swHov ? PcKit.GOLD_BRIGHT : UiCanvas.MINT);
        // Advances the rotation and forces a refetch, so "next batch" may show a new list or just
        // the next entry of the old one.
        gc.addButton(sideX + sideW - pad - 74f, recY + recH - 30f, 74f, 24f, "换一批", () -> {
            recIndex++;
            lastRecFetchMs = 0;
            maybeLoadSidebarData(gc, session);
        });

        // Scans from recIndex, wrapping, for the first cached party whose code differs from ours.
        // With three parties and recIndex 4 it tries index 1, then 2, then 0. If none qualifies,
        // pickRec stays null and the card shows placeholder text.
        JsonValue pickRec = null;
        if (cachedRecParties != null && cachedRecParties.size > 0) {
            for (int k = 0; k < cachedRecParties.size; k++) {
                JsonValue cand = cachedRecParties.get((recIndex + k) % cachedRecParties.size);
                if (!code.equals(cand.getString("code", ""))) {
                    pickRec = cand;
                    break;
                }
            }
        }
        String recTitle = (pickRec != null)
                ? (pickRec.getString("title", "").isEmpty() ? pickRec.getString("leaderName", "道友") + " 的5v5开黑车队…" : pickRec.getString("title"))
                : "5v5 峡谷轻松开黑 · 秒开不等人…";
        String recCode = (pickRec != null) ? pickRec.getString("code", "") : "";
        gc.fitLeft(recTitle, sideX + pad, recY + 66f, 0.34f, usableW - 68f, Color.WHITE);

        float jbx = sideX + sideW - pad - 56f;
        float jby = recY + 42f;
        PcKit.goldPlaque(gc, jbx, jby, 56f, 30f, gc.hover(jbx, jby, 56f, 30f));
        gc.fit("加入", jbx + 28f, jby + 21f, 0.33f, 48f, PcKit.CTA_INK);
        // With no recommended code, the join button falls back to the same 4 to 10 digit code
        // prompt as the header.
        gc.addButton(jbx, jby, 56f, 30f, "加入推荐队伍", () -> {
            if (!recCode.isEmpty()) {
                session.send("party.join", "code", recCode);
            } else {
                gc.prompt("加入好友队伍", new String[] {"队伍房号"}, a -> {
                    String c = a[0].trim();
                    if (c.matches("[0-9]{4,10}")) session.send("party.join", "code", c);
                    else gc.notice("房号格式有误");
                });
            }
        });

        // These lane icons and the two tags are fixed decoration, not taken from pickRec.
        String[] sampleLanes = {"top", "mid", "support"};
        for (int i = 0; i < 3; i++) {
            Texture lt = gc.tryLaneIcon(sampleLanes[i]);
            float lx = sideX + pad + i * 24f;
            PcKit.roundCard(gc, lx, recY + 14f, 20f, 20f, PcKit.PANEL_INNER, SIDEBAR_DIV);
            if (lt != null) gc.drawTex(lt, lx + 2f, recY + 16f, 16f, 16f);
        }
        PcKit.roundCard(gc, sideX + sideW - pad - 134f, recY + 13f, 64f, 22f, TAG_GOLD_BG, PcKit.GOLD_LINE);
        gc.fit("稳步上分", sideX + sideW - pad - 102f, recY + 29f, 0.27f, 58f, PcKit.GOLD_BRIGHT);
        PcKit.roundCard(gc, sideX + sideW - pad - 64f, recY + 13f, 64f, 22f, TAG_TEAL_BG, PILL_TEAL_RIM);
        gc.fit("极速开黑", sideX + sideW - pad - 32f, recY + 29f, 0.27f, 58f, PcKit.JADE_GLOW);

        // —— 侧边栏底部快捷菜单 ——
        gc.rect(sideX, 56f, sideW, 1f, SIDEBAR_DIV);
        float fw = sideW * 0.5f;
        boolean f1Hov = gc.hover(sideX, 0f, fw, 56f);
        if (f1Hov) gc.rect(sideX, 0f, fw, 56f, PcKit.GLASS_LIGHT);
        gc.fit("开黑车队", sideX + fw * 0.5f, 36f, 0.36f, fw - 12f, Color.WHITE);
        gc.addButton(sideX, 0f, fw, 56f, "开黑车队", () -> {
            sidebarTab = 2;
            lastRecFetchMs = 0;
            maybeLoadSidebarData(gc, session);
        });
        gc.rect(sideX + fw, 10f, 1f, 36f, SIDEBAR_DIV);
        boolean f2Hov = gc.hover(sideX + fw, 0f, fw, 56f);
        if (f2Hov) gc.rect(sideX + fw, 0f, fw, 56f, PcKit.GLASS_LIGHT);
        gc.fit("邀请好友", sideX + fw * 1.5f, 36f, 0.36f, fw - 12f, PcKit.GOLD_BRIGHT);
        gc.addButton(sideX + fw, 0f, fw, 56f, "邀请好友", () -> {
            gc.copyClipboard(code);
            gc.notice("房间号 " + code + " 已复制，发送给好友即可加入！");
        });
    }

    /**
     * Elapsed time is server now minus the queue's "since" in whole seconds, clamped at 0. A
     * missing "since" gives 0. The time is formatted as minutes:seconds, so 125 s shows "02:05".
     */
    private void renderRichQueueRibbon(GameClient gc, PartySession session) {
        long since = session.queue.getLong("since", session.serverNow());
        long elapsed = Math.max(0, (session.serverNow() - since) / 1000L);
        String dur = String.format("%02d:%02d", elapsed / 60, elapsed % 60);
        String mTitle = modeTitle(session.queue.getString("modeId", session.modeId()));

        float rw = 408f;
        float rh = 46f;
        // The ribbon is centred on the full screen width at the same height as the header, so it
        // covers the header's centre while queued.
        float rx = (gc.width() - rw) * 0.5f;
        float ry = 662f;

        PcKit.pillCard(gc, rx - 2f, ry - 2f, rw + 4f, rh + 4f, PcKit.MODAL_SCRIM, null);
        PcKit.pillCard(gc, rx, ry, rw, rh, PcKit.PANEL_BASE, PcKit.GOLD_BRIGHT);

        PcKit.diamond(gc, rx + 24f, ry + rh * 0.5f, 7.5f, PcKit.JADE_GLOW);
        PcKit.diamond(gc, rx + 24f, ry + rh * 0.5f, 3.8f, Color.WHITE);

        gc.fitLeft("正在匹配 · " + mTitle, rx + 42f, ry + 32f, 0.38f, 206f, PcKit.GOLD_BRIGHT);
        gc.fit(dur, rx + 278f, ry + 32f, 0.42f, 64f, PcKit.JADE_GLOW);

        float cx = rx + rw - 82f;
        float cy = ry + 8f;
        boolean hov = gc.hover(cx, cy, 72f, 30f);
        PcKit.pillCard(gc, cx, cy, 72f, 30f, hov ? PcKit.DANGER_HOVER : PcKit.DANGER_FILL, PcKit.DANGER_RIM);
        gc.fit("✕ 取消", cx + 36f, cy + 21f, 0.32f, 62f, Color.WHITE);
        // Cancelling sends queue.cancel. Leaving the queue is left to the server, and the ribbon
        // disappears once session.queue is null.
        gc.addButton(cx, cy, 72f, 30f, "取消匹配", () -> session.send("queue.cancel"));
    }

    /**
     * clearButtons first removes every button the party room and sidebar registered this frame, so
     * only the overlay's confirm and decline remain clickable.
     */
    private void renderRichReadyOverlay(GameClient gc, PartySession session) {
        gc.clearButtons();
        JsonValue ready = session.ready;
        float w = gc.width();
        float m = gc.margin();
        float cx = w * 0.5f;
        float sl = gc.safeLeft();
        float sr = gc.safeRight();
        float usableW = w - sl - sr;

        gc.rect(0, -m, w, 720f + 2 * m, READY_SCRIM);

        int remSec = session.remainingSec(ready);
        int accepted = ready.getInt("accepted", 0);
        // The total defaults to 10 and is at least 2, keeping total/2 at least 1 for the seat
        // count.
        int total = Math.max(2, ready.getInt("total", 10));
        boolean meAccepted = ready.getBoolean("meAccepted", false);
        String mTitle = modeTitle(ready.getString("modeId", session.modeId()));

        gc.fit(mTitle, cx, 594f, 0.40f, 300f, PcKit.GOLD_BRIGHT);

        float capW = 276f;
        float capH = 54f;
        float capX = cx - capW * 0.5f;
        float capY = 516f;
        PcKit.pillCard(gc, capX, capY, capW, capH, DARK_PILL, PcKit.GOLD_BRIGHT);
        gc.fit("匹配成功", capX + 106f, capY + 38f, 0.64f, 170f, PcKit.GOLD_BRIGHT);
        float diaX = capX + capW - 44f;
        float diaY = capY + capH * 0.5f;
        gc.drawSoftGlow(diaX, diaY, 40f, 40f, PcKit.GOLD_LINE);
        gc.drawDiamond(diaX, diaY, 27f, PcKit.GOLD_BRIGHT);
        gc.drawDiamond(diaX, diaY, 23.5f, DARK_PILL);
        gc.fit(Integer.toString(remSec), diaX, diaY + 12f, 0.56f, 40f, PcKit.GOLD_BRIGHT);

        ArrayList<JsonValue> blueSeats = new ArrayList<>();
        ArrayList<JsonValue> redSeats = new ArrayList<>();
        JsonValue seats = ready.get("seats");
        if (seats != null) {
            for (JsonValue s : seats) {
                // A seat with side "red" goes right; anything else, including a missing side, goes
                // to blue.
                if ("red".equals(s.getString("side", "blue"))) redSeats.add(s);
                else blueSeats.add(s);
            }
        }
        // Seats per side is the larger side's count or half the total, at least 1. With total 10,
        // four blue seats and five red it is 5, and missing blue slots draw as placeholders.
        int perSide = Math.max(1, Math.max(blueSeats.size(), Math.max(redSeats.size(), total / 2)));

        // 蓝红阵营框
        float wingW = Math.min(usableW - 32f, 1240f);
        float halfWing = wingW * 0.5f;
        float wingLeft = cx - halfWing;
        float wingY = 334f;
        float wingH = 128f;
        float wingMidY = wingY + wingH * 0.5f;
        gc.drawRoundFill(wingLeft, wingY, halfWing + 8f, wingH, WING_BLUE);
        gc.drawRoundBorder(wingLeft, wingY, halfWing + 8f, wingH, WING_BLUE_RIM);
        gc.drawRoundFill(cx - 8f, wingY, halfWing + 8f, wingH, WING_RED);
        gc.drawRoundBorder(cx - 8f, wingY, halfWing + 8f, wingH, WING_RED_RIM);

        Texture goldFrame = gc.trySharedArt("avatar_frame_gold", ".png");
        float centerClear = 78f;
        // Each side spans halfWing − 78 − 18. Avatar size is (span − 12·(n−1))/n, clamped to
        // 48..70, and the gap takes the leftover (at least 6). With wingW 1240, span 524, five
        // seats: 95.2 → 70, gap (524 − 350)/4 = 43.5.
        float sideSpan = halfWing - centerClear - 18f;
        float avSz = MathUtils.clamp((sideSpan - (perSide - 1) * 12f) / perSide, 48f, 70f);
        float avGap = perSide > 1 ? Math.max(6f, (sideSpan - perSide * avSz) / (perSide - 1)) : 0f;
        float avY = wingY + 42f;
        for (int i = 0; i < perSide; i++) {
            JsonValue s = i < blueSeats.size() ? blueSeats.get(i) : null;
            float sx = wingLeft + 16f + i * (avSz + avGap);
            drawReadySeat(gc, s, sx, avY, avSz, true, goldFrame);
        }
        // Blue avatars start 16 px inside the left wing. Red ones start 80 px right of centre,
        // leaving the portal clear.
        float redStart = cx + centerClear + 2f;
        for (int i = 0; i < perSide; i++) {
            JsonValue s = i < redSeats.size() ? redSeats.get(i) : null;
            float sx = redStart + i * (avSz + avGap);
            drawReadySeat(gc, s, sx, avY, avSz, false, goldFrame);
        }

        // The centre portal is a glow and two nested diamonds. If the minimap texture loads it is
        // drawn inside and darkened, and "VS" plus the accepted/total count go on top.
        float portalR = 72f;
        gc.drawSoftGlow(cx, wingMidY, portalR * 1.25f, portalR * 1.25f, PcKit.GOLD_LINE);
        gc.drawDiamond(cx, wingMidY, portalR, PcKit.GOLD_BRIGHT);
        gc.drawDiamond(cx, wingMidY, portalR - 4f, DARK_PILL);
        Texture rift = gc.desktop() ? gc.tryPcArt("minimap_rift") : gc.mobileArt("rift_lane_map.jpg");
        if (rift != null) {
            float mapSz = portalR * 1.18f;
            gc.drawTexCover(rift, cx - mapSz * 0.5f, wingMidY - mapSz * 0.5f, mapSz, mapSz, 0.50f);
            gc.rect(cx - mapSz * 0.5f, wingMidY - mapSz * 0.5f, mapSz, mapSz, Color.valueOf("051c2266"));
        }
        gc.fit("VS", cx, wingMidY + 26f, 0.62f, 68f, PcKit.GOLD_BRIGHT);
        PcKit.pillCard(gc, cx - 28f, wingMidY - 26f, 56f, 22f, DARK_PILL, PcKit.GOLD_LINE);
        gc.fit(accepted + "/" + total, cx, wingMidY - 10f, 0.31f, 50f, Color.WHITE);

        String statusTxt = meAccepted
                ? (accepted + "/" + total + " 已就绪 · 您已确认，等待其余仙将…")
                : (accepted + "/" + total + " 已就绪 · 请尽快点击确认进入选将");
        float spW = 368f;
        float spH = 34f;
        PcKit.pillCard(gc, cx - spW * 0.5f, 268f, spW, spH, DARK_PILL, PcKit.GOLD_LINE);
        gc.fit(statusTxt, cx, 291f, 0.35f, spW - 20f, meAccepted ? PcKit.JADE_GLOW : Color.WHITE);

        // The confirm bar is at most 540 wide and 120 narrower than the safe width. Its button
        // extends 18 px past each side so the end diamonds are clickable too.
        float ctaW = Math.min(540f, usableW - 120f);
        float ctaH = 72f;
        float ctaX = cx - ctaW * 0.5f;
        float ctaY = 172f;
        boolean hov = !meAccepted && gc.hover(ctaX, ctaY, ctaW, ctaH);
        if (meAccepted) {
            PcKit.roundCard(gc, ctaX, ctaY, ctaW, ctaH, PcKit.EMERALD_DARK, PcKit.EMERALD_HP);
            gc.fit("✓ 已确认应战", cx, ctaY + 48f, 0.62f, ctaW - 36f, Color.WHITE);
        } else {
            gc.drawDiamond(ctaX + 4f, ctaY + ctaH * 0.5f, ctaH * 0.47f, PcKit.GOLD_BTN_BOT);
            gc.drawDiamond(ctaX + ctaW - 4f, ctaY + ctaH * 0.5f, ctaH * 0.47f, PcKit.GOLD_BTN_BOT);
            PcKit.goldPlaque(gc, ctaX, ctaY, ctaW, ctaH, hov);
            gc.fit("✦ 确认", cx, ctaY + 49f, 0.64f, ctaW - 40f, PcKit.CTA_INK);
            gc.addButton(ctaX - 18f, ctaY, ctaW + 36f, ctaH, "确认应战", () -> session.send("ready.accept"));
        }

        // Decline is offered only before this player has accepted; after accepting, no button is
        // registered here.
        if (!meAccepted) {
            boolean decHov = gc.hover(cx - 100f, 114f, 200f, 36f);
            gc.fit("暂不进入（拒绝）", cx, 139f, 0.38f, 200f, decHov ? PcKit.DANGER_RIM : PcKit.WHITE_SOFT);
            gc.addButton(cx - 100f, 114f, 200f, 36f, "拒绝", () -> session.send("ready.decline"));
        }
    }

    /**
     * Draws one ready-check avatar. A null seat shows the placeholder name and fallback avatar and
     * is dimmed as not accepted. An accepted seat gets a side-coloured glow and a check badge.
     */
    private void drawReadySeat(GameClient gc, JsonValue s, float x, float y, float sz, boolean blue, Texture goldFrame) {
        boolean accepted = (s != null) && s.getBoolean("accepted", false);
        String name = (s != null) ? s.getString("name", "仙将") : "仙将";
        String av = (s != null) ? s.getString("avatarHeroId", "pk_jianxian") : "pk_jianxian";
        // Unknown avatar ids fall back to the first known hero, or the literal default when no
        // heroes are known.
        if (!gc.heroIds().contains(av)) av = gc.heroIds().isEmpty() ? "pk_jianxian" : gc.heroIds().get(0);
        if (accepted) gc.drawSoftGlow(x + sz * 0.5f, y + sz * 0.5f, sz * 0.68f, sz * 0.68f, blue ? WING_BLUE_RIM : WING_RED_RIM);

        Texture card = gc.tryHeroCard(av);
        if (card != null) gc.drawTexCover(card, x + 3f, y + 3f, sz - 6f, sz - 6f, 0.08f);
        else gc.avatar(av, x + 3f, y + 3f, sz - 6f);
        if (!accepted) gc.rect(x + 2f, y + 2f, sz - 4f, sz - 4f, TILE_DIM);

        if (goldFrame != null) gc.drawTex(goldFrame, x - 2f, y - 2f, sz + 4f, sz + 4f);
        else gc.drawRoundBorder(x, y, sz, sz, accepted ? (blue ? PcKit.JADE_GLOW : PcKit.DANGER_RIM) : UiCanvas.RIM);

        if (accepted) {
            float bx = x + sz - 8f;
            float by = y + 8f;
            gc.orb(bx, by, 10f, PcKit.EMERALD_HP);
            gc.orb(bx, by, 8.5f, PcKit.EMERALD_DARK);
            gc.fit("✓", bx, by + 6.5f, 0.32f, 16f, Color.WHITE);
        }
        gc.fit(name, x + sz * 0.5f, y - 10f, 0.31f, sz + 16f, accepted ? Color.WHITE : UiCanvas.MINT);
    }

    /** BP / 盲选房间：左右席位栏与中央选将网格。 */
    private void renderRichDraft(GameClient gc, PartySession session) {
        // Missing draft fields default to a blind draft in the pick phase. Phases "final" and
        // "swap" both count as final confirmation. In a blind draft, enemy picks never block a
        // hero.
        drawStageBackdrop(gc, true);
        JsonValue draft = session.draft;
        float w = gc.width();
        float m = gc.margin();
        float sl = gc.safeLeft();
        float sr = gc.safeRight();
        float usableW = w - sl - sr;

        String kind = draft.getString("kind", "blind");
        String phase = draft.getString("phase", "pick");
        boolean isBan = "ban".equals(phase);
        boolean isIntent = "intent".equals(phase);
        boolean isFinal = "final".equals(phase) || "swap".equals(phase);
        boolean isBlind = "blind".equals(kind);

        int mySeatIdx = draft.getInt("mySeat", 0);
        int remSec = session.remainingSec(draft);

        JsonValue seats = draft.get("seats");
        JsonValue mySeat = (seats != null && mySeatIdx >= 0 && mySeatIdx < seats.size) ? seats.get(mySeatIdx) : null;
        String mySide = (mySeat != null) ? mySeat.getString("side", mySeat.getString("team", "blue")) : "blue";
        boolean myLocked = (mySeat != null) && mySeat.getBoolean("locked", false);
        boolean myReady = (mySeat != null) && mySeat.getBoolean("ready", false);
        // When the server omits "acting", a seat counts as acting until it is locked.
        boolean myActing = mySeat == null || mySeat.getBoolean("acting", !myLocked);

        // Syncs the local spells from my seat and seeds the highlighted hero from my pick, leaving
        // a local selection untouched.
        if (mySeat != null) {
            JsonValue sp = mySeat.get("spells");
            if (sp != null && sp.size >= 2) {
                String s0 = strAt(sp, 0, "");
                String s1 = strAt(sp, 1, "");
                if (!s0.isEmpty()) spellD = s0;
                if (!s1.isEmpty()) spellF = s1;
            }
            String myPicked = mySeat.getString("heroId", "");
            if (selectedDraftHero.isEmpty() && !myPicked.isEmpty()) selectedDraftHero = myPicked;
        }

        // Bans may be a flat list or grouped per side; see collectBannedHeroes.
        HashSet<String> banned = new HashSet<>();
        collectBannedHeroes(draft.get("bans"), banned);
        HashSet<String> allyTaken = new HashSet<>();
        HashSet<String> enemyTaken = new HashSet<>();
        ArrayList<JsonValue> blueSeats = new ArrayList<>();
        ArrayList<JsonValue> redSeats = new ArrayList<>();
        ArrayList<Integer> blueIndices = new ArrayList<>();
        ArrayList<Integer> redIndices = new ArrayList<>();
        // Seats are split by "side", falling back to "team", with their original indices kept for
        // the row renderer. allyTaken skips my own seat so my pick stays selectable. Enemy picks
        // go to enemyTaken.
        if (seats != null) {
            for (int i = 0; i < seats.size; i++) {
                JsonValue s = seats.get(i);
                String sd = s.getString("side", s.getString("team", "blue"));
                if ("red".equals(sd)) {
                    redSeats.add(s);
                    redIndices.add(i);
                } else {
                    blueSeats.add(s);
                    blueIndices.add(i);
                }
                String hid = s.getString("heroId", "");
                if (!hid.isEmpty()) {
                    if (sd.equals(mySide)) {
                        if (i != mySeatIdx) allyTaken.add(hid);
                    } else {
                        enemyTaken.add(hid);
                    }
                }
            }
        }
        // A selection that has since been banned or taken is dropped, as its tile is now disabled.
        if (banned.contains(selectedDraftHero) || (!isBan && (allyTaken.contains(selectedDraftHero) || (!isBlind && enemyTaken.contains(selectedDraftHero))))) selectedDraftHero = "";

        // —— Top Bar ——
        float topBarY = 666f;
        float topBarH = 54f;
        gc.rect(0, topBarY, w, topBarH + m, DARK_PILL);
        gc.rect(0, topBarY, w, 1.5f, PcKit.GOLD_LINE);

        // The phase badge priority is ban, intent, final, lanes, then blind or ranked pick. The
        // prompt adds a locked-waiting message in the pick phases.
        String phaseBadge = isBan ? "禁用阶段" : (isIntent ? "预选意向" : (isFinal ? "阵容确认" : ("lanes".equals(phase) ? "分路分配" : (isBlind ? "自由选将" : "排位选将"))));
        String headerPrompt = isBan ? "请选择需要禁用的英雄" : (isIntent ? "预选意向英雄（队友可见）" : (isFinal ? "调整仙术并确认就绪" : (myLocked ? "已锁定英雄 · 等待开局" : "请选择英雄")));
        PcKit.roundCard(gc, sl + 14f, topBarY + 11f, 92f, 32f, TAG_TEAL_BG, PcKit.JADE_GLOW);
        gc.fit(phaseBadge, sl + 60f, topBarY + 33f, 0.35f, 84f, PcKit.JADE_GLOW);

        String centerText = phaseBadge + "  ·  " + headerPrompt;
        float titleW = gc.measureWidth(centerText, 0.48f);
        // The countdown sits right of the centred title, using the title's measured half-width
        // plus 16. It turns red at 5 seconds or less.
        gc.fit(centerText, w * 0.5f - 24f, topBarY + 36f, 0.48f, Math.min(540f, usableW - 360f), PcKit.GOLD_BRIGHT);
        gc.fit(Integer.toString(remSec), w * 0.5f + (titleW * 0.5f + 16f), topBarY + 39f, 0.64f, 64f, remSec <= 5 ? PcKit.DANGER_RIM : PcKit.JADE_GLOW);

        // At most six bans are shown. They come from a HashSet, so which six appear and in what
        // order is not defined.
        if (!banned.isEmpty()) {
            float bx = sl + 116f;
            gc.fitLeft("禁:", bx, topBarY + 33f, 0.31f, 24f, PcKit.DANGER_RIM);
            bx += 24f;
            int bi = 0;
            for (String bid : banned) {
                if (bi++ >= 6) break;
                Texture bt = gc.tryHeroCard(bid);
                if (bt != null) gc.drawTexCover(bt, bx, topBarY + 11f, 30f, 30f, 0.08f);
                gc.rect(bx, topBarY + 11f, 30f, 30f, Color.valueOf("7c181878"));
                gc.drawRoundBorder(bx, topBarY + 11f, 30f, 30f, PcKit.DANGER_RIM);
                bx += 34f;
            }
        }

        float exitX = w - sr - 50f;
        boolean exitHov = gc.hover(exitX, topBarY + 10f, 38f, 34f);
        PcKit.roundCard(gc, exitX, topBarY + 10f, 38f, 34f, exitHov ? PcKit.DANGER_FILL : PILL_TEAL, exitHov ? PcKit.DANGER_RIM : PILL_TEAL_RIM);
        gc.fit("✕", exitX + 19f, topBarY + 33f, 0.42f, 30f, Color.WHITE);
        gc.addButton(exitX, topBarY + 10f, 38f, 34f, "退出队伍", gc::closeSubPage);

        float skillX = exitX - 84f;
        boolean skHov = gc.hover(skillX, topBarY + 10f, 76f, 34f);
        PcKit.roundCard(gc, skillX, topBarY + 10f, 76f, 34f, showSkills ? PcKit.TAB_ACTIVE_BG : (skHov ? PcKit.GLASS_LIGHT : PILL_TEAL), showSkills ? PcKit.GOLD_BRIGHT : PILL_TEAL_RIM);
        gc.fit("技能", skillX + 38f, topBarY + 33f, 0.36f, 66f, showSkills ? PcKit.GOLD_BRIGHT : Color.WHITE);
        gc.addButton(skillX, topBarY + 10f, 76f, 34f, "技能详情", () -> {
            showSkills = !showSkills;
            quickChatOpen = false;
            spellPickerSlot = -1;
        });

        // —— 左右侧边名单 Seat List ——
        float colW = MathUtils.clamp(usableW * 0.178f, 174f, 242f);
        float leftColX = sl + 10f;
        float rightColX = w - sr - 10f - colW;
        float colTop = 648f;
        float colBot = 18f;
        int maxRows = Math.max(1, Math.max(blueSeats.size(), Math.max(redSeats.size(), 5)));
        float rowGap = 10f;
        float rowH = Math.min(104f, (colTop - colBot - (maxRows - 1) * rowGap) / maxRows);
        Texture goldFrame = gc.trySharedArt("avatar_frame_gold", ".png");

        for (int i = 0; i < blueSeats.size() && i < 5; i++) {
            float ry = colTop - rowH - i * (rowH + rowGap);
            drawDraftSeatRow(gc, session, blueSeats.get(i), blueIndices.get(i), blueIndices.get(i) == mySeatIdx, true, leftColX, ry, colW, rowH, goldFrame);
        }
        for (int i = 0; i < redSeats.size() && i < 5; i++) {
            float ry = colTop - rowH - i * (rowH + rowGap);
            drawDraftSeatRow(gc, session, redSeats.get(i), redIndices.get(i), redIndices.get(i) == mySeatIdx, false, rightColX, ry, colW, rowH, goldFrame);
        }

        // —— 中央选将网格 Center Grid ——
        float centerX = leftColX + colW + 14f;
        float centerW = Math.max(360f, rightColX - 14f - centerX);
        float filterY = 618f;
        // Filter tabs are (centerW − 104)/7 wide, capped at 62, which leaves room at the right for
        // the 86-wide "available only" toggle.
        float fTabW = Math.min(62f, (centerW - 104f) / ROLE_FILTERS.length);
        for (int i = 0; i < ROLE_FILTERS.length; i++) {
            int idx = i;
            float fx = centerX + i * (fTabW + 2f);
            boolean active = roleFilter == i;
            boolean hov = gc.hover(fx, filterY, fTabW, 32f);
            gc.fit(ROLE_FILTERS[i], fx + fTabW * 0.5f, filterY + 23f, 0.36f, fTabW - 4f, active ? PcKit.GOLD_BRIGHT : (hov ? Color.WHITE : UiCanvas.MINT));
            if (active) gc.rect(fx + 6f, filterY + 2f, fTabW - 12f, 2.5f, PcKit.GOLD_BRIGHT);
            gc.addButton(fx, filterY, fTabW, 32f, ROLE_FILTERS[i], () -> roleFilter = idx);
        }
        float availW = 86f;
        float availX = centerX + centerW - availW;
        boolean avHov = gc.hover(availX, filterY + 3f, availW, 26f);
        PcKit.roundCard(gc, availX, filterY + 3f, availW, 26f, onlyAvailable ? PcKit.TAB_ACTIVE_BG : (avHov ? PcKit.GLASS_LIGHT : PILL_TEAL), onlyAvailable ? PcKit.JADE_GLOW : PILL_TEAL_RIM);
        gc.fit("仅看可用", availX + availW * 0.5f, filterY + 21f, 0.30f, availW - 8f, onlyAvailable ? PcKit.GOLD_BRIGHT : Color.WHITE);
        gc.addButton(availX, filterY + 3f, availW, 26f, "仅看可用", () -> onlyAvailable = !onlyAvailable);
        gc.rect(centerX, filterY, centerW, 1f, SIDEBAR_DIV);

        // The grid pool is the known heroes filtered by role substring. With "available only" on,
        // banned and taken heroes are dropped (enemy picks only outside blind drafts). If the
        // filter leaves nothing and that toggle is off, every hero is shown.
        List<String> pool = new ArrayList<>();
        for (String hid : gc.heroIds()) {
            if (roleFilter != 0 && !gc.heroInfo(hid, "role", "").contains(ROLE_FILTERS[roleFilter])) continue;
            boolean unavail = banned.contains(hid) || allyTaken.contains(hid) || (!isBlind && enemyTaken.contains(hid));
            if (onlyAvailable && unavail) continue;
            pool.add(hid);
        }
        if (pool.isEmpty() && !onlyAvailable) pool.addAll(gc.heroIds());

        // The grid uses 7 columns when the centre is at least 580 wide, otherwise 5, with tiles up
        // to 116. Rows below y 104 are cut off, as the grid does not scroll.
        int cols = centerW >= 580f ? 7 : 5;
        float gap = 8f;
        float tileSz = Math.min(116f, (centerW - (cols - 1) * gap) / cols);
        float gridTop = filterY - 12f;
        float gridMinY = 104f;

        for (int i = 0; i < pool.size(); i++) {
            String hid = pool.get(i);
            int col = i % cols;
            int row = i / cols;
            float tx = centerX + col * (tileSz + gap);
            float ty = gridTop - tileSz - row * (tileSz + gap);
            if (ty < gridMinY) break;

            boolean sel = hid.equals(selectedDraftHero);
            boolean isBanned = banned.contains(hid);
            boolean isAlly = allyTaken.contains(hid);
            boolean isEnemy = !isBlind && enemyTaken.contains(hid);
            // Banned heroes are always disabled. Ally and enemy picks disable a tile only outside
            // the ban phase, so taken heroes stay clickable while banning.
            boolean disabled = isBanned || (!isBan && (isAlly || isEnemy));
            boolean hov = !disabled && gc.hover(tx, ty, tileSz, tileSz);

            Texture portrait = gc.tryHeroCard(hid);
            if (portrait != null) gc.drawTexCover(portrait, tx + 1f, ty + 1f, tileSz - 2f, tileSz - 2f, 0.08f);
            else gc.avatar(hid, tx + 1f, ty + 1f, tileSz - 2f);

            gc.drawGradV(tx + 1f, ty + 1f, tileSz - 2f, tileSz * 0.48f, 0.9f, true);
            if (disabled) {
                gc.rect(tx + 1f, ty + 1f, tileSz - 2f, tileSz - 2f, TILE_DIM);
                String tag = isBanned ? "已禁" : (isAlly ? "友选" : "敌选");
                PcKit.roundCard(gc, tx + tileSz * 0.5f - 24f, ty + tileSz * 0.5f - 8f, 48f, 22f, isBanned ? PcKit.DANGER_FILL : DARK_PILL, isBanned ? PcKit.DANGER_RIM : UiCanvas.RIM);
                gc.fit(tag, tx + tileSz * 0.5f, ty + tileSz * 0.5f + 9f, 0.29f, 42f, Color.WHITE);
            }

            if (sel) {
                gc.outline(tx - 1.5f, ty - 1.5f, tileSz + 3f, tileSz + 3f, 2.5f, CYAN_SELECT);
                gc.rect(tx + 4f, ty + tileSz - 2.5f, tileSz - 8f, 2.5f, Color.WHITE);
            } else {
                gc.drawRoundBorder(tx, ty, tileSz, tileSz, hov ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
            }
            gc.fit(gc.heroName(hid), tx + tileSz * 0.5f, ty + 20f, 0.33f, tileSz - 8f, disabled ? UiCanvas.RIM : (sel ? PcKit.GOLD_BRIGHT : Color.WHITE));

            if (!disabled) {
                // Disabled tiles get no button. A click highlights the hero; in the intent phase,
                // or in a blind draft before locking, it also sends draft.intent at once (never
                // while banning).
                gc.addButton(tx, ty, tileSz, tileSz, gc.heroName(hid), () -> {
                    selectedDraftHero = hid;
                    if ((isIntent || (isBlind && !myLocked)) && !isBan) session.send("draft.intent", "heroId", hid);
                });
            }
        }

        if (!session.lastDraftChat.isEmpty()) {
            gc.fitLeft("【选将】" + session.lastDraftChat, centerX + 6f, 108f, 0.31f, centerW - 12f, PcKit.JADE_GLOW);
        }

        // —— BP Dock ——
        float dockY = 16f;
        float dockH = 74f;
        PcKit.roundCard(gc, centerX, dockY, centerW, dockH, DARK_PILL, PcKit.GOLD_LINE);

        float insW = Math.min(138f, centerW * 0.21f);
        float insX = centerX + 10f;
        float insY = dockY + 13f;
        PcKit.roundCard(gc, insX, insY, insW, 48f, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        gc.orb(insX + 22f, insY + 24f, 16f, PcKit.GOLD_BTN_BOT);
        gc.orb(insX + 22f, insY + 24f, 14f, DARK_PILL);
        gc.fit("150", insX + 22f, insY + 30f, 0.29f, 26f, PcKit.GOLD_BRIGHT);
        // The inscription label follows the highlighted hero's role through inscriptionLabelFor.
        gc.fitLeft(inscriptionLabelFor(gc, selectedDraftHero), insX + 44f, insY + 32f, 0.33f, insW - 50f, Color.WHITE);

        float spStartX = insX + insW + 10f;
        // Two spell buttons sit 56 px apart. Tapping one toggles its picker slot and closes the
        // chat and skills popovers.
        drawDraftSpellButton(gc, spStartX, dockY + 13f, 48f, spellD, spellPickerSlot == 0, () -> {
            spellPickerSlot = spellPickerSlot == 0 ? -1 : 0;
            quickChatOpen = false;
            showSkills = false;
        });
        drawDraftSpellButton(gc, spStartX + 56f, dockY + 13f, 48f, spellF, spellPickerSlot == 1, () -> {
            spellPickerSlot = spellPickerSlot == 1 ? -1 : 1;
            quickChatOpen = false;
            showSkills = false;
        });

        float qcW = Math.min(106f, centerW * 0.16f);
        float qcX = centerX + centerW - qcW - 10f;
        boolean qcHov = gc.hover(qcX, dockY + 16f, qcW, 42f);
        PcKit.roundCard(gc, qcX, dockY + 16f, qcW, 42f, quickChatOpen ? PcKit.TAB_ACTIVE_BG : (qcHov ? PcKit.GLASS_LIGHT : PILL_TEAL), quickChatOpen ? PcKit.GOLD_BRIGHT : PILL_TEAL_RIM);
        gc.fit("快捷交流", qcX + qcW * 0.5f, dockY + 43f, 0.33f, qcW - 10f, Color.WHITE);
        gc.addButton(qcX, dockY + 16f, qcW, 42f, "快捷交流", () -> {
            quickChatOpen = !quickChatOpen;
            spellPickerSlot = -1;
            showSkills = false;
        });

        // The main button sits between the spell buttons and quick chat. Two 48 px buttons plus 8
        // and 12 px gaps give the 116 offset. Width is 120..220, centred in that span.
        float ctaLeft = spStartX + 116f;
        float ctaRight = qcX - 12f;
        float ctaW = Math.min(220f, Math.max(120f, ctaRight - ctaLeft));
        float ctaX = ctaLeft + (ctaRight - ctaLeft - ctaW) * 0.5f;
        float ctaY = dockY + 11f;
        float ctaH = 52f;
        boolean ctaEnabled = isFinal ? !myReady : (!selectedDraftHero.isEmpty() && myActing && !myLocked);
        String heroLabel = selectedDraftHero.isEmpty() ? "" : (" " + gc.heroName(selectedDraftHero));
        String ctaLabel = isFinal ? (myReady ? "已就绪" : "准备就绪") : ((myLocked && !isBan) ? ("已锁定" + heroLabel) : (isBan ? (selectedDraftHero.isEmpty() ? "选择禁用" : ("禁用" + heroLabel)) : (isIntent ? "确认意向" : (selectedDraftHero.isEmpty() ? "锁定出战" : ("锁定" + heroLabel)))));
        boolean ctaHov = ctaEnabled && gc.hover(ctaX, ctaY, ctaW, ctaH);

        if (ctaEnabled) {
            PcKit.goldPlaque(gc, ctaX, ctaY, ctaW, ctaH, ctaHov);
            gc.fit(ctaLabel, ctaX + ctaW * 0.5f, ctaY + 35f, 0.44f, ctaW - 16f, PcKit.CTA_INK);
        } else {
            PcKit.roundCard(gc, ctaX, ctaY, ctaW, ctaH, PcKit.PANEL_INNER, UiCanvas.RIM);
            gc.fit(ctaLabel, ctaX + ctaW * 0.5f, ctaY + 35f, 0.42f, ctaW - 16f, UiCanvas.MINT);
        }
        // The button is registered even when drawn disabled, and the callback re-checks in order:
        // final → ready; no hero → notice; not my turn → notice; then ban, intent or pick. Once
        // locked in the pick phase nothing is sent.
        gc.addButton(ctaX, ctaY, ctaW, ctaH, ctaLabel, () -> {
            if (isFinal) {
                if (!myReady) session.send("draft.ready");
            } else if (selectedDraftHero.isEmpty()) {
                gc.notice("请先在英雄列表中选择一位英雄");
            } else if (!myActing) {
                gc.notice("当前非己方操作顺位，请稍候");
            } else if (isBan) {
                session.send("draft.ban", "heroId", selectedDraftHero);
            } else if (isIntent) {
                session.send("draft.intent", "heroId", selectedDraftHero);
            } else if (!myLocked) {
                session.send("draft.pick", "heroId", selectedDraftHero);
            }
        });

        // —— Popovers ——
        if (spellPickerSlot >= 0) {
            float pw = Math.min(460f, centerW);
            float ph = 152f;
            // The spell popover starts at the spell buttons but is clamped to stay inside the
            // centre column.
            float px = MathUtils.clamp(spStartX, centerX, centerX + centerW - pw);
            float py = dockY + dockH + 8f;
            PcKit.roundCard(gc, px, py, pw, ph, PcKit.PANEL_BASE, PcKit.GOLD_BRIGHT);
            gc.fitLeft("更换仙术技能（" + (spellPickerSlot == 0 ? "技能位 1" : "技能位 2") + "）", px + 14f, py + ph - 14f, 0.34f, pw - 56f, PcKit.GOLD_BRIGHT);
            PcKit.closeCircleButton(gc, px + pw - 20f, py + ph - 20f, 12f, () -> spellPickerSlot = -1);
            int spCols = 5;
            float sw = (pw - 24f - (spCols - 1) * 6f) / spCols;
            for (int i = 0; i < SPELL_POOL.length; i++) {
                String sid = SPELL_POOL[i][0];
                String sname = SPELL_POOL[i][1];
                float sx = px + 12f + (i % spCols) * (sw + 6f);
                float sy = py + ph - 84f - (i / spCols) * 52f;
                boolean chosen = sid.equals(spellPickerSlot == 0 ? spellD : spellF);
                PcKit.roundCard(gc, sx, sy, sw, 46f, chosen ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_INNER, chosen ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
                gc.drawAdventureIcon(sid, sx + 6f, sy + 9f, 28f, true);
                gc.fitLeft(sname, sx + 38f, sy + 29f, 0.31f, sw - 42f, chosen ? PcKit.GOLD_BRIGHT : Color.WHITE);
                gc.addButton(sx, sy, sw, 46f, sname, () -> {
                    // Choosing the spell held by the other slot swaps the two, so the slots do not
                    // end up equal when they started different. With D = flash and F = ignite,
                    // choosing ignite for slot 0 gives D = ignite and F = flash.
                    if (spellPickerSlot == 0) {
                        if (sid.equals(spellF)) spellF = spellD;
                        spellD = sid;
                    } else {
                        if (sid.equals(spellD)) spellD = spellF;
                        spellF = sid;
                    }
                    // Both slots are sent together after every change, so the server receives the
                    // full loadout, not just the edited slot.
                    session.sendLoadoutSpells(spellD, spellF);
                    gc.notice("已装配仙术：" + spellName(spellD) + " / " + spellName(spellF));
                    spellPickerSlot = -1;
                });
            }
        } else if (quickChatOpen) {
            float pw = Math.min(340f, centerW);
            // The height fits every phrase at 36 px plus room for the title and the custom-input
            // button; with six phrases that is 278.
            float ph = QUICK_PHRASES.length * 36f + 62f;
            float px = centerX + centerW - pw;
            float py = dockY + dockH + 8f;
            PcKit.roundCard(gc, px, py, pw, ph, PcKit.PANEL_BASE, PcKit.JADE_GLOW);
            gc.fitLeft("快捷战术交流", px + 14f, py + ph - 14f, 0.35f, pw - 56f, PcKit.GOLD_BRIGHT);
            PcKit.closeCircleButton(gc, px + pw - 20f, py + ph - 20f, 12f, () -> quickChatOpen = false);
            for (int i = 0; i < QUICK_PHRASES.length; i++) {
                String phrase = QUICK_PHRASES[i];
                float ry = py + ph - 72f - i * 36f;
                boolean hov = gc.hover(px + 10f, ry, pw - 20f, 32f);
                PcKit.roundCard(gc, px + 10f, ry, pw - 20f, 32f, hov ? PcKit.GLASS_LIGHT : PcKit.PANEL_INNER, SIDEBAR_DIV);
                gc.fitLeft(phrase, px + 18f, ry + 22f, 0.32f, pw - 36f, Color.WHITE);
                gc.addButton(px + 10f, ry, pw - 20f, 32f, phrase, () -> {
                    session.send("chat.send", "channel", "draft", "text", phrase);
                    quickChatOpen = false;
                });
            }
            PcKit.tabButton(gc, px + 10f, py + 10f, pw - 20f, 30f, "自定义输入发言…", true, () -> {
                quickChatOpen = false;
                gc.prompt("选将频道发言", new String[] {"战术沟通内容"}, a -> {
                    String txt = a[0].trim();
                    if (!txt.isEmpty()) session.send("chat.send", "channel", "draft", "text", txt);
                });
            });
        } else if (showSkills) {
            // Shows the highlighted hero, or the client's selected hero when nothing is
            // highlighted. Metadata comes from heroMeta by id, and without it only the title line
            // is drawn.
            String hid = selectedDraftHero.isEmpty() ? gc.selectedHero() : selectedDraftHero;
            JsonValue meta = (gc.heroMeta() != null) ? gc.heroMeta().get(hid) : null;
            float pw = Math.min(580f, centerW);
            float ph = 248f;
            float px = centerX + (centerW - pw) * 0.5f;
            float py = dockY + dockH + 10f;
            PcKit.roundCard(gc, px, py, pw, ph, PcKit.PANEL_BASE, PcKit.GOLD_BRIGHT);
            gc.fitLeft(gc.heroName(hid) + " · " + gc.heroInfo(hid, "title", "技能情报"), px + 16f, py + ph - 14f, 0.42f, pw - 60f, PcKit.GOLD_BRIGHT);
            PcKit.closeCircleButton(gc, px + pw - 20f, py + ph - 20f, 12f, () -> showSkills = false);

            if (meta != null) {
                float sy = py + ph - 66f;
                // Icon ids are the hero id plus "_P" for the passive, and plus "_" and the slot
                // for each of up to four skills stacked 40 px apart.
                gc.drawAdventureIcon(hid + "_P", px + 14f, sy, 32f, true);
                gc.fitLeft("被动 · " + meta.getString("passiveName", "天生被动"), px + 54f, sy + 30f, 0.33f, pw - 70f, PcKit.JADE_GLOW);
                gc.fitLeft(meta.getString("passiveDesc", ""), px + 54f, sy + 13f, 0.27f, pw - 70f, UiCanvas.PAPER);

                JsonValue skills = meta.get("skills");
                if (skills != null) {
                    for (int i = 0; i < Math.min(4, skills.size); i++) {
                        JsonValue sk = skills.get(i);
                        float ky = sy - (i + 1) * 40f;
                        String slot = sk.getString("slot", "Q");
                        gc.drawAdventureIcon(hid + "_" + slot, px + 14f, ky, 32f, true);
                        gc.fitLeft(slot + " · " + sk.getString("name", slot), px + 54f, ky + 30f, 0.33f, pw - 70f, PcKit.GOLD_BRIGHT);
                        gc.fitLeft(sk.getString("desc", ""), px + 54f, ky + 13f, 0.27f, pw - 70f, UiCanvas.PAPER);
                    }
                }
            }
        }
    }

    /**
     * Draws one seat row, mirrored by side. Portrait, lane badge and text sit on the outer side
     * for blue and are right-aligned for red. My seat and the acting seat get a brighter fill.
     */
    private void drawDraftSeatRow(GameClient gc, PartySession session, JsonValue s, int seatIdx, boolean isMe, boolean isBlue, float x, float y, float w, float h, Texture goldFrame) {
        String name = s.getString("name", "玩家");
        String hid = s.getString("heroId", "");
        String intent = s.getString("intent", "");
        String lane = s.getString("lane", "");
        boolean locked = s.getBoolean("locked", false);
        boolean acting = s.getBoolean("acting", false);

        // readySeatsSnapshot is indexed by the same seat index as the draft. When present, it
        // supplies a fallback avatar and the rank text.
        JsonValue metaSeat = (session.readySeatsSnapshot != null && seatIdx >= 0 && seatIdx < session.readySeatsSnapshot.size) ? session.readySeatsSnapshot.get(seatIdx) : null;
        String fallbackAv = (metaSeat != null) ? metaSeat.getString("avatarHeroId", "") : "";
        String rankText = (metaSeat != null) ? formatRankShort(metaSeat.get("rank")) : "";

        Color bg = isBlue ? (isMe || acting ? BLUE_SEAT_MY : BLUE_SEAT_BG) : (isMe || acting ? RED_SEAT_MY : RED_SEAT_BG);
        // The rim is gold for my own seat, a side-coloured glow for the acting seat, and the plain
        // wing rim otherwise.
        Color rim = isMe ? PcKit.GOLD_BRIGHT : (acting ? (isBlue ? PcKit.JADE_GLOW : PcKit.DANGER_RIM) : (isBlue ? WING_BLUE_RIM : WING_RED_RIM));
        PcKit.roundCard(gc, x, y, w, h, bg, rim);
        gc.rect(isBlue ? x + 1f : x + w - 4f, y + 8f, 3f, h - 16f, isBlue ? PcKit.JADE_GLOW : PcKit.DANGER_RIM);

        float avSz = Math.min(h - 18f, 64f);
        float avX = isBlue ? x + 10f : x + w - 10f - avSz;
        float avY = y + (h - avSz) * 0.5f;

        // Portrait priority is the picked hero, then the intent, then the snapshot avatar.
        // Anything but a real pick is dimmed. An empty or unknown id draws a "?" tile.
        String drawHero = !hid.isEmpty() ? hid : (!intent.isEmpty() ? intent : fallbackAv);
        if (!drawHero.isEmpty() && gc.heroIds().contains(drawHero)) {
            Texture card = gc.tryHeroCard(drawHero);
            if (card != null) gc.drawTexCover(card, avX + 2f, avY + 2f, avSz - 4f, avSz - 4f, 0.08f);
            else gc.avatar(drawHero, avX + 2f, avY + 2f, avSz - 4f);
            if (hid.isEmpty()) gc.rect(avX + 2f, avY + 2f, avSz - 4f, avSz - 4f, TILE_DIM);
        } else {
            gc.drawRoundFill(avX + 2f, avY + 2f, avSz - 4f, avSz - 4f, PcKit.PANEL_INNER);
            gc.fit("?", avX + avSz * 0.5f, avY + avSz * 0.5f + 10f, 0.52f, avSz * 0.6f, UiCanvas.MINT);
        }

        if (goldFrame != null) gc.drawTex(goldFrame, avX - 2f, avY - 2f, avSz + 4f, avSz + 4f);
        else gc.drawRoundBorder(avX, avY, avSz, avSz, locked ? PcKit.GOLD_BRIGHT : rim);

        if (!lane.isEmpty()) {
            float lx = isBlue ? avX + avSz - 10f : avX + 10f;
            float ly = avY + 8f;
            gc.orb(lx, ly, 10.5f, DARK_PILL);
            gc.orb(lx, ly, 9.2f, PcKit.GOLD_LINE);
            gc.orb(lx, ly, 8.2f, PcKit.PANEL_INNER);
            Texture lt = gc.tryLaneIcon(lane);
            if (lt != null) gc.drawTex(lt, lx - 6.5f, ly - 6.5f, 13f, 13f);
        }

        // Status priority is the picked hero (with a check once locked), then the intent, then
        // "choosing" while acting, then the rank, then the lane name or a waiting text.
        String statusLine;
        Color statusColor;
        if (!hid.isEmpty()) {
            statusLine = gc.heroName(hid) + (locked ? " ✓" : "");
            statusColor = locked ? PcKit.EMERALD_HP : PcKit.GOLD_BRIGHT;
        } else if (!intent.isEmpty()) {
            statusLine = "预选 · " + gc.heroName(intent);
            statusColor = PcKit.JADE_GLOW;
        } else if (acting) {
            statusLine = "正在选择…";
            statusColor = PcKit.JADE_GLOW;
        } else if (!rankText.isEmpty()) {
            statusLine = rankText;
            statusColor = PcKit.GOLD_SOFT;
        } else {
            statusLine = lane.isEmpty() ? "等待中…" : laneName(lane);
            statusColor = UiCanvas.MINT;
        }

        // Text width leaves room for the avatar and margins. Blue rows also draw a lock marker at
        // the right edge that brightens once locked; red rows have none.
        float textW = w - avSz - 44f;
        if (isBlue) {
            float tx = avX + avSz + 10f;
            gc.fitLeft(name, tx, y + h - 18f, 0.36f, textW, isMe ? PcKit.GOLD_BRIGHT : Color.WHITE);
            gc.fitLeft(statusLine, tx, y + 32f, 0.32f, textW, statusColor);

            float mx = x + w - 18f;
            float my = y + h * 0.5f;
            gc.orb(mx, my, 10.5f, PcKit.GOLD_BTN_BOT);
            gc.orb(mx, my, 8.5f, DARK_PILL);
            PcKit.diamond(gc, mx, my, 4.2f, locked ? PcKit.GOLD_BRIGHT : PcKit.GOLD_SOFT);
        } else {
            float tx = avX - 10f;
            gc.fitRight(name, tx, y + h - 18f, 0.36f, textW, isMe ? PcKit.GOLD_BRIGHT : Color.WHITE);
            gc.fitRight(statusLine, tx, y + 32f, 0.32f, textW, statusColor);
        }
    }

    /**
     * Draws a round spell slot and registers its tap. If drawAdventureIcon reports no icon for the
     * id, the spell's name is drawn in its place.
     */
    private void drawDraftSpellButton(GameClient gc, float x, float y, float sz, String spellId, boolean active, Runnable tap) {
        float cx = x + sz * 0.5f;
        float cy = y + sz * 0.5f;
        float r = sz * 0.5f;
        boolean hov = gc.hover(x, y, sz, sz);
        gc.orb(cx, cy, r + 1.5f, (active || hov) ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
        gc.orb(cx, cy, r - 1f, PcKit.PANEL_INNER);
        if (!gc.drawAdventureIcon(spellId, x + 4f, y + 4f, sz - 8f, true)) {
            gc.fit(spellName(spellId), cx, cy + 7f, 0.30f, sz - 8f, PcKit.GOLD_BRIGHT);
        }
        gc.addButton(x, y, sz, sz, spellName(spellId), tap);
    }

    /**
     * The label comes from role substrings, checked in order: mage or support first, then tank,
     * then marksman, else the physical default. A role text containing both mage and tank
     * therefore gets the mage label, and an empty hero id gets the default.
     */
    private static String inscriptionLabelFor(GameClient gc, String heroId) {
        if (heroId == null || heroId.isEmpty()) return "物理百穿";
        String role = gc.heroInfo(heroId, "role", "");
        if (role.contains("法师") || role.contains("辅助")) return "法术灵穿";
        if (role.contains("坦克")) return "坦克宿命";
        if (role.contains("射手")) return "无双狩猎";
        return "物理百穿";
    }

    private static String modeTitle(String modeId) {
        for (String[] m : MODES) if (m[0].equals(modeId)) return m[1];
        return "仙谷匹配 5V5";
    }

    private static String modeDesc(String modeId) {
        for (String[] m : MODES) if (m[0].equals(modeId)) return m[2];
        return "经典峡谷 · 同段位极速匹配";
    }

    private static String laneName(String lid) {
        for (String[] l : LANES) if (l[0].equals(lid)) return l[1];
        return "中路";
    }

    /**
     * For a first lane of mid this returns top; for any other lane it returns mid, so the result
     * differs from the first lane except when that lane is already mid... never, since mid maps to
     * top.
     */
    private static String defaultSecondLane(String first) {
        return "mid".equals(first) ? "top" : "mid";
    }

    private static String spellName(String sid) {
        for (String[] sp : SPELL_POOL) if (sp[0].equals(sid)) return sp[1];
        return "闪现";
    }

    /**
     * Returns the fallback for a null array, an out-of-range index, a JSON null element, or a null
     * or empty string; otherwise the element as a string.
     */
    private static String strAt(JsonValue arr, int idx, String fallback) {
        if (arr == null || idx < 0 || idx >= arr.size) return fallback;
        JsonValue item = arr.get(idx);
        if (item == null || item.isNull()) return fallback;
        String s = item.asString();
        return (s == null || s.isEmpty()) ? fallback : s;
    }

    /**
     * No rank at all counts as placement with 5 games left. A placement rank shows its remaining
     * count. Otherwise the tier name is shown, followed by the division label when there is one.
     */
    private static String formatRankShort(JsonValue rk) {
        if (rk == null || rk.isNull()) return "定级(5)";
        if (rk.getBoolean("placement", false)) return "定级(" + rk.getInt("placementLeft", 5) + ")";
        String tier = rk.getString("tierName", "炼气");
        String div = rk.getString("divisionLabel", "");
        return div.isEmpty() ? tier : tier + " " + div;
    }

    /**
     * Accepts either a flat array of hero ids or an object whose children are arrays, such as one
     * list per side. Non-string and null entries are skipped, and duplicates collapse in the set.
     */
    static void collectBannedHeroes(JsonValue bans, HashSet<String> out) {
        if (bans == null || bans.isNull()) return;
        if (bans.isArray()) {
            for (JsonValue b : bans) {
                if (b != null && !b.isNull() && b.isString()) out.add(b.asString());
            }
            return;
        }
        if (bans.isObject()) {
            for (JsonValue sideArr : bans) {
                if (sideArr != null && sideArr.isArray()) {
                    for (JsonValue b : sideArr) {
                        if (b != null && !b.isNull() && b.isString()) out.add(b.asString());
                    }
                }
            }
        }
    }

    /**
     * Minimal layout for a canvas that is not a GameClient: a centred panel up to 960 wide, with
     * either the connecting label and cancel button or just an exit button.
     */
    private void renderFallback(UiCanvas ui, PartySession session) {
        float w = Math.min(960f, ui.width() - 40f);
        float h = 650f;
        float left = (ui.width() - w) / 2f;
        float bottom = 35f;
        ui.panel(left, bottom, w, h);
        if (session == null || (session.party == null && session.draft == null)) {
            ui.label("正在连接跨端组队匹配大厅…", ui.width() / 2f, bottom + 380f, 0.82f, UiCanvas.GOLD);
            ui.buttonSized("取消返回", ui.width() / 2f - 120f, bottom + 150f, 240f, 52f, false, ui::closeSubPage);
            return;
        }
        ui.buttonSized("退出队伍", left + 22f, bottom + h - 54f, 120f, 40f, false, ui::closeSubPage);
    }
}
