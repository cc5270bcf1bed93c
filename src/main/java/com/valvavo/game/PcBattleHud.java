/*
 * Draws the PC in-match heads-up display from one frame's JSON on each render call, and keeps the
 * little HUD-local UI state that must survive between frames: selected unit, armed cast slot,
 * attack-move, ping wheel, skill codex and expanded stats. render first clears the per-frame hit
 * rectangles and the queued tooltip. It then paints the score plaque, top-right ribbon, target
 * panel, ally strip, kill feed, bottom console, minimap and status banners, and finally the
 * tooltip, ping wheel and codex so they sit on top. Drawing and input registration happen
 * together: each renderer draws through the GameClient and registers click areas whose callbacks
 * send actions, move the camera or flip this object's state. Outside input code queries the same
 * state through containsHudChrome, containsMinimap, minimapWorldX/Y and the ping-wheel methods,
 * which depend on rectangles recorded during the last render.
 */
package com.valvavo.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonValue;

/**
 * PC 端战斗 HUD：
 * 顶部比分牌与苍龙/魔尊计时；队友栏与击杀播报；
 * 底部指挥控制台（属性、头像、技能、装备、器物、商店）；
 * 小地图；选中目标面板；状态提示；信号轮盘；功法玉简。
 */
final class PcBattleHud {

    /**
     * World side length used to scale between world coordinates and the square minimap. Positions
     * are divided by it to plot units and multiplied back in minimapWorldX/Y, with results clamped
     * to 0..MAP.
     */
    private static final float MAP = 14870f;
    /**
     * Key captions for skill slots 0..3. Index i also builds the icon id heroId + "_" + key, so
     * the order must match the slot numbers sent with the cast and learn actions.
     */
    private static final String[] SKILL_KEYS = {"Q", "W", "E", "R"};
    /**
     * Captions for the six inventory slots in grid order: top row 1, 2, 3 and bottom row 5, 6, 7.
     * Key 4 is drawn on the ward slot beside the grid.
     */
    private static final String[] ITEM_KEYS = {"1", "2", "3", "5", "6", "7"};
    /**
     * Wheel labels indexed clockwise from straight up in 45° steps. renderPingWheel places label i
     * at that angle and finishPingWheel picks the index the same way, so reordering this array
     * moves both together.
     */
    private static final String[] PING_LABELS = {"常规", "危险", "敌人失踪", "正在路上", "请求协助", "撤退", "集火", "集合"};
    /**
     * Parallel to PING_LABELS: the code sent for wheel index i is i + 1. renderMinimap colours
     * ping ripples by these codes: 2, 6 and 7 crimson, 3 gold, the rest jade.
     */
    private static final int[] PING_CODES = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Shared scratch colour whose components are overwritten right before each use (low-health
     * border, ping ripples), so nothing may keep it across calls. Being static, it is shared by
     * every instance.
     */
    private static final Color TMP_COL = new Color();
    /** 法力不足时技能笼罩的冰霜蓝纱（与 CD 灰分层，避免误判） */
    private static final Color NO_MANA_MASK = new Color(0.08f, 0.22f, 0.48f, 0.58f);
    /** 墨玉学习按钮底（非推荐技能的加点按钮） */
    private static final Color JADE_LEARN_BG = Color.valueOf("1d6f68");

    /** 本帧排队的悬停提示，在 render 末尾统一绘制 */
    private boolean hasHoverTip;
    /**
     * Position and text of the single tooltip queued this frame. A later queueTooltip call in the
     * same frame overwrites an earlier one.
     */
    private float hoverAnchorX, hoverAnchorY;
    private String hoverTitle, hoverSub;
    /**
     * Always four entries, padded with empty strings by queueTooltip, and reused every frame
     * rather than reallocated.
     */
    private final String[] tooltipLines = new String[4];

    /**
     * Reused builder for the KDA, CS, ward and latency line; it is cleared with setLength(0)
     * before each use.
     */
    private final StringBuilder tmpSb = new StringBuilder(48);

    /**
     * When true, the console draws an extra attribute card above the stat panel. The C tab button
     * flips it through toggleStats.
     */
    private boolean statsExpanded;
    /** 功法玉简面板是否打开 */
    private boolean skillCodexOpen;
    /**
     * Attack-move flag. It is cleared by closeSubOverlay, by arming a cast slot, and on every
     * frame in which the player is dead.
     */
    private boolean attackMoveArmed;
    /**
     * Holds 0..3 for Q/W/E/R and 4..5 for D/F while a cast is being aimed, and -1 otherwise. The
     * status banner maps it back to a key through "QWERDF".
     */
    private int armedCastSlot = -1;
    /** -1 未选中；≥0 为单位 id */
    private int selectedUnitId = -1;

    private boolean pingWheelOpen;
    /** 由按钮打开轮盘时，吞掉随后的第一次松开事件 */
    private boolean pingWheelSuppressFirstUp;
    /**
     * Screen point where the wheel was opened. The wheel is drawn centred here and the release
     * direction is measured from it.
     */
    private float pingScreenU, pingScreenV;
    /**
     * World position captured when the wheel opens. The chosen ping is sent for this point, not
     * for where the pointer ends up.
     */
    private float pingWorldX, pingWorldY;

    /**
     * Set only by renderMinimap and never zeroed per frame, so minimap hit tests use the last
     * drawn placement. Its width stays 0 until the first draw.
     */
    private final Rectangle minimapRect = new Rectangle();
    /**
     * Per-frame hit areas for the console, score plaque and target panel. render zeroes them
     * first, so a panel not drawn this frame cannot capture clicks.
     */
    private final Rectangle consoleRect = new Rectangle();
    private final Rectangle plaqueRect = new Rectangle();
    private final Rectangle targetRect = new Rectangle();

    /**
     * Restores HUD-local state to defaults: closes overlays, disarms inputs, deselects, drops the
     * queued tooltip and zeroes the three hit rectangles. The minimap rectangle and stored ping
     * positions are left alone because they are rewritten on the next draw or open.
     */
    void resetMatchState() {
        statsExpanded = false;
        skillCodexOpen = false;
        attackMoveArmed = false;
        armedCastSlot = -1;
        selectedUnitId = -1;
        pingWheelOpen = false;
        pingWheelSuppressFirstUp = false;
        hasHoverTip = false;
        consoleRect.set(0, 0, 0, 0);
        plaqueRect.set(0, 0, 0, 0);
        targetRect.set(0, 0, 0, 0);
    }

    /** 信号轮盘或功法玉简是否打开 */
    boolean hasSubOverlay() {
        return skillCodexOpen || pingWheelOpen;
    }

    /** 逐层关闭：信号轮盘 → 功法玉简 → 预备施法 → 攻击移动 */
    boolean closeSubOverlay() {
        // Closes exactly one layer per call, innermost first, and reports whether anything closed.
        // Repeated calls peel the wheel, codex, cast aim and attack-move in that order. The
        // suppress flag is cleared along with the wheel so a later open starts fresh.
        if (pingWheelOpen) {
            pingWheelOpen = false;
            pingWheelSuppressFirstUp = false;
            return true;
        }
        if (skillCodexOpen) {
            skillCodexOpen = false;
            return true;
        }
        if (armedCastSlot >= 0) {
            armedCastSlot = -1;
            return true;
        }
        if (attackMoveArmed) {
            attackMoveArmed = false;
            return true;
        }
        return false;
    }

    int armedCastSlot() {
        return armedCastSlot;
    }

    /** 设置预备施法槽；-1 取消，≥0 时同时解除攻击移动 */
    void setArmedCastSlot(int slot) {
        // Arming a cast cancels attack-move, so at most one targeting banner shows from this path.
        // setAttackMoveArmed does not clear the cast slot in return.
        armedCastSlot = slot;
        if (slot >= 0) {
            attackMoveArmed = false;
        }
    }

    boolean containsHudChrome(float u, float v) {
        // True when the point lies over the console, plaque or target panel as drawn in the last
        // render. The width checks matter: a cleared rectangle is still anchored at the origin,
        // and Rectangle.contains includes its edges, so a zero-size rectangle would otherwise
        // match the point (0, 0).
        return (consoleRect.width > 0 && consoleRect.contains(u, v))
            || (plaqueRect.width > 0 && plaqueRect.contains(u, v))
            || (targetRect.width > 0 && targetRect.contains(u, v));
    }

    void toggleStats() {
        statsExpanded = !statsExpanded;
    }

    boolean skillCodexOpen() {
        return skillCodexOpen;
    }

    void setSkillCodexOpen(boolean open) {
        skillCodexOpen = open;
    }

    void toggleSkillCodex() {
        skillCodexOpen = !skillCodexOpen;
    }

    boolean attackMoveArmed() {
        return attackMoveArmed;
    }

    void setAttackMoveArmed(boolean armed) {
        this.attackMoveArmed = armed;
    }

    int selectedUnitId() {
        return selectedUnitId;
    }

    void setSelectedUnitId(int id) {
        this.selectedUnitId = id;
    }

    void openPingWheel(float u, float v, float worldX, float worldY) {
        openPingWheel(u, v, worldX, worldY, false);
    }

    void openPingWheel(float u, float v, float worldX, float worldY, boolean suppressReleaseEvents) {
        // Opens the wheel at screen (u, v) for world point (worldX, worldY). Pass
        // suppressReleaseEvents as true when the open comes from a click, so the release of that
        // same click does not immediately choose a ping.
        pingWheelOpen = true;
        pingWheelSuppressFirstUp = suppressReleaseEvents;
        pingScreenU = u;
        pingScreenV = v;
        pingWorldX = worldX;
        pingWorldY = worldY;
    }

    boolean pingWheelOpen() {
        return pingWheelOpen;
    }

    /** 松开时结算信号轮盘；由按钮打开的轮盘先吞掉第一次松开。 */
    boolean consumePingWheelUp(GameClient gc, float u, float v) {
        // Returns true whenever the wheel was open, so the caller can treat the release as
        // consumed. The first release after a button open only clears the suppress flag and leaves
        // the wheel open for the next release.
        if (!pingWheelOpen) {
            return false;
        }
        if (pingWheelSuppressFirstUp) {
            pingWheelSuppressFirstUp = false;
            return true;
        }
        return finishPingWheel(gc, u, v);
    }

    boolean finishPingWheel(GameClient gc, float u, float v) {
        if (!pingWheelOpen) {
            return false;
        }
        // The wheel closes before anything is sent, so a release of any length ends it.
        pingWheelOpen = false;
        pingWheelSuppressFirstUp = false;
        float dx = u - pingScreenU;
        float dy = v - pingScreenV;
        float dist = (float) Math.hypot(dx, dy);
        int idx = 0;
        // Releases within 18 units of the centre keep index 0 (常规), so a click without a drag
        // sends the default ping.
        if (dist > 18f) {
            float ang = MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees;
            if (ang < 0) {
                ang += 360f;
            }
            // 转屏幕顺时针方位（上=0°）
            float cwFromNorth = (450f - ang) % 360f;
            // Adding 22.5° centres each 45° sector on its label, and & 7 folds 8 back to 0.
            // Example: a drag to the right gives ang 0, cwFromNorth (450 − 0) % 360 = 90, (90 +
            // 22.5) / 45 = 2.5, which floors to index 2 (敌人失踪). A drag at ang 100 gives 350, then
            // 372.5 / 45 = 8.27, and 8 & 7 = 0 (常规).
            idx = (int) Math.floor((cwFromNorth + 22.5f) / 45f) & 7;
        }
        // Sends the code at the chosen index for the stored world point, then shows a toast with
        // the matching label.
        gc.triggerAction("ping", pingWorldX, pingWorldY, PING_CODES[idx]);
        gc.showPingToast("【战术信号】" + PING_LABELS[idx]);
        return true;
    }

    Rectangle minimapRect() {
        return minimapRect;
    }

    boolean containsMinimap(float u, float v) {
        return minimapRect.width > 0 && minimapRect.contains(u, v);
    }

    /** 小地图屏幕坐标 → 世界坐标 */
    float minimapWorldX(float u) {
        // Inverts the minimap drawing transform: the pointer's offset inside the rectangle, as a
        // fraction of its width, times MAP, clamped to 0..MAP. Example: rectangle x 1082, width
        // 186, u 1175 gives 93 / 186 × 14870 = 7435. Math.max(1, ...) avoids a division by zero
        // before the minimap has been drawn.
        return MathUtils.clamp((u - minimapRect.x) / Math.max(1, minimapRect.width) * MAP, 0, MAP);
    }

    /**
     * Same mapping on the vertical axis, matching the bottom + y / MAP × s placement that
     * renderMinimap uses for units.
     */
    float minimapWorldY(float v) {
        return MathUtils.clamp((v - minimapRect.y) / Math.max(1, minimapRect.height) * MAP, 0, MAP);
    }

    void render(GameClient gc, JsonValue frame, JsonValue me) {
        // Per-frame resets. The tooltip must be queued again by whatever is hovered this frame,
        // and the three hit rectangles only regain a size if their panel is drawn.
        hasHoverTip = false;
        consoleRect.set(0, 0, 0, 0);
        plaqueRect.set(0, 0, 0, 0);
        targetRect.set(0, 0, 0, 0);

        float w = gc.width();
        float m = gc.margin();
        // Layout works on a 720-unit-high canvas extended by the margin above and below, with y
        // growing upward. top and bot are the outer edges including that margin.
        float top = 720f + m;
        float bot = -m;
        float time = frame.getFloat("time", 0f);

        if (me != null && !me.isNull()) {
            float hp = me.getFloat("hp", 1f);
            float maxHp = Math.max(1f, me.getFloat("max", 1f));
            // Low-health warning: when the hero is alive and below 25% of max health, four 16-unit
            // strips along the screen edges pulse with alpha 0.18 ± 0.14 (0.04 to 0.32), driven by
            // the client clock. Example: 300 of 1500 is 0.2, so the border shows. At 0 hp it does
            // not, because hp > 0 is required.
            if (hp > 0 && hp / maxHp < 0.25f) {
                float pulse = 0.18f + 0.14f * MathUtils.sin(gc.clock() * 6f);
                TMP_COL.set(0.75f, 0.12f, 0.10f, pulse);
                gc.rect(0, bot, w, 16, TMP_COL);
                gc.rect(0, top - 16, w, 16, TMP_COL);
                gc.rect(0, bot, 16, 720f + 2 * m, TMP_COL);
                gc.rect(w - 16, bot, 16, 720f + 2 * m, TMP_COL);
            }
        }

        // Draw order sets layering, since later calls paint over earlier ones. The target panel
        // comes before the ally strip, which reads selectedUnitId to shift down.
        // renderSelectedTarget clears that id when the unit is gone, so the strip already uses its
        // upper position in that same frame.
        renderTopScorePlaque(gc, frame, w, top);
        renderTopRightRibbon(gc, frame, me, w, top);
        if (selectedUnitId >= 0) {
            renderSelectedTarget(gc, frame, top);
        }
        renderAllyStrip(gc, frame, top);
        renderKillFeed(gc, frame, w, top, time);
        if (me != null && !me.isNull()) {
            renderCommandConsole(gc, frame, me, w, bot);
        }
        renderMinimap(gc, frame, w, bot, time);
        if (me != null && !me.isNull()) {
            renderStatusOverlays(gc, me, w, bot);
        }
        // The queued tooltip is drawn after every panel so it sits on top. It is dropped while the
        // wheel or codex covers the screen.
        if (hasHoverTip && !pingWheelOpen && !skillCodexOpen) {
            PcKit.tooltip(gc, hoverAnchorX, hoverAnchorY, hoverTitle, hoverSub, tooltipLines);
        }
        // Wheel and codex are drawn last. The codex also clears the registered buttons, so while
        // it is open only its own buttons respond.
        if (pingWheelOpen) {
            renderPingWheel(gc);
        }
        if (skillCodexOpen && me != null && !me.isNull()) {
            renderSkillCodex(gc, me);
        }
    }

    // ================= 战局菜单（Esc） =================

    void renderPauseMenu(GameClient gc, JsonValue frame) {
        float w = gc.width();
        float h = 720f;
        float m = gc.margin();
        // Clearing buttons first removes click areas registered earlier in the frame, so only this
        // modal's buttons respond. The scrim covers the whole canvas including the margins.
        gc.clearButtons();
        gc.rect(0, -m, w, h + 2 * m, PcKit.MODAL_SCRIM);
        float mw = 600;
        float mh = 456;
        float mx = (w - mw) * 0.5f;
        float my = (h - mh) * 0.5f;
        // Registers the click-outside dismissal, which closes the menu the same way as the close
        // and continue buttons.
        PcKit.scrimDismiss(gc, mx, my, mw, mh, () -> gc.setBattlePauseOpen(false));
        gc.panel(mx, my, mw, mh);
        gc.label("战局菜单 (ESC)", w * 0.5f, my + mh - 20, 0.64f, PcKit.GOLD_BRIGHT);
        PcKit.closeCircleButton(gc, mx + mw - 28, my + mh - 28, 14, () -> gc.setBattlePauseOpen(false));
        gc.buttonSized("继续征战", mx + 28, my + mh - 108, mw - 56, 42, true, () -> gc.setBattlePauseOpen(false));

        PcSettings ps = gc.pcSettings();
        String[] qNames = {"流畅", "均衡", "高清"};
        // Two equal columns with 28 units of padding on each side and 12 between, so each is (600
        // − 68) / 2 = 266 wide. Each row steps down by the row height plus the gap.
        float hw = (mw - 68) * 0.5f;
        float rowH = 50;
        float gap = 8;
        float r1 = my + mh - 170;
        PcKit.optionRow(gc, mx + 28, r1, hw, rowH, "帧率上限", null,
            ps.fpsLabel(), () -> ps.cycleFpsCap(gc.host()));
        // The quality index is clamped to 0..2 for the label and advanced modulo 3, so clicks
        // cycle 0 → 1 → 2 → 0.
        PcKit.optionRow(gc, mx + 40 + hw, r1, hw, rowH, "3D 画质", null,
            qNames[MathUtils.clamp(gc.qualityLevel(), 0, 2)],
            () -> gc.setQualityLevel((gc.qualityLevel() + 1) % 3));
        float r2 = r1 - (rowH + gap);
        PcKit.toggleRow(gc, mx + 28, r2, hw, rowH, "垂直同步", null,
            ps.vsync(), () -> ps.toggleVsync(gc.host()));
        PcKit.toggleRow(gc, mx + 40 + hw, r2, hw, rowH, "边缘滚屏", null,
            ps.edgePan(), ps::toggleEdgePan);
        float r3 = r2 - (rowH + gap);
        PcKit.optionRow(gc, mx + 28, r3, hw, rowH, "小地图", null,
            ps.minimapLeft() ? "左下角" : "右下角", ps::toggleMinimapLeft);
        PcKit.toggleRow(gc, mx + 40 + hw, r3, hw, rowH, "游戏声音", null,
            gc.audioEnabled(), gc::toggleAudio);
        float r4 = r3 - (rowH + gap);
        PcKit.toggleRow(gc, mx + 28, r4, hw, rowH, "帧率监控", null,
            gc.showFps(), gc::toggleShowFps);
        PcKit.toggleRow(gc, mx + 40 + hw, r4, hw, rowH, "全屏模式", null,
            gc.fullscreen(), gc::toggleFullscreen);

        // 底部一行：投降 / 离开战场
        float matchSec = frame != null ? frame.getFloat("time", 0f) : 0f;
        // Match time is in seconds; with no frame it counts as 0, which keeps surrender
        // unavailable. Before the threshold, the left slot is a plain button that only shows a
        // notice.
        boolean canSurrender = matchSec >= 900f; // 15:00 后才可投降
        float botY = my + 20;
        if (canSurrender) {
            PcKit.dangerButton(gc, mx + 28, botY, hw, 42, "发起投降", () -> {
                gc.setBattlePauseOpen(false);
                // The menu closes before the confirmation prompt opens. The prompt's callback
                // sends the surrender action with value 1 and shows a notice.
                gc.prompt("确认发起投降投票？", new String[0], confirmed -> {
                    gc.triggerAction("surrender", 1);
                    gc.notice("已提交投降投票");
                });
            });
        } else {
            gc.buttonSized("15:00 后可投降", mx + 28, botY, hw, 42, false,
                () -> gc.notice("对局满 15:00 后方可发起投降"));
        }
        PcKit.dangerButton(gc, mx + 40 + hw, botY, hw, 42, "离开战场", () -> {
            gc.setBattlePauseOpen(false);
            gc.openBattleLeavePrompt();
        });
    }

    private static String formatClockPad(int totalSeconds) {
        // Formats whole seconds as zero-padded mm:ss, with negative values clamped to 0. Example:
        // 125 gives "02:05". 3725 gives "62:05", because minutes are not wrapped into hours.
        int s = Math.max(0, totalSeconds);
        int m = s / 60;
        int sec = s % 60;
        return (m < 10 ? "0" : "") + m + ":" + (sec < 10 ? "0" : "") + sec;
    }

    // ================= 顶部比分牌 =================

    private void renderTopScorePlaque(GameClient gc, JsonValue frame, float w, float top) {
        float cx = w * 0.5f;
        // Layouts under 1100 units wide shrink the plaque and the timer pills. plaqueRect records
        // only the plaque itself, not the pills beside it.
        float pw = w < 1100 ? 320f : 368f;
        float ph = 72f;
        float px = cx - pw * 0.5f;
        float py = top - ph - 2;
        plaqueRect.set(px, py, pw, ph);

        // 左：苍龙计时；右：魔尊计时（点击跳转镜头）
        int dCd = frame.getInt("dragonCd", 0);
        float medW = w < 1100 ? 70 : 80;
        float medH = 32;
        float medY = top - medH - 12;
        float dX = px - medW - (w < 1100 ? 6 : 10);
        // Timer pills sit just outside the plaque on each side. A countdown of 0 or less lights
        // the pill and shows the name instead of mm:ss.
        PcKit.jadePill(gc, dX, medY, medW, medH, dCd <= 0);
        Texture dTex = gc.tryPcArt("dragon_buff");
        if (dTex != null) {
            gc.drawTex(dTex, dX + 6, medY + 4, 24, 24);
        }
        gc.fit(dCd <= 0 ? "苍龙" : formatClockPad(dCd),
            dX + 54, medY + 21.5f, 0.32f, 44, dCd <= 0 ? PcKit.JADE_GLOW : PcKit.WHITE_SOFT);
        // Clicking the pill moves the camera to a fixed world point through jumpTo, which does
        // nothing when there is no arena.
        gc.addButton(dX, medY, medW, medH, "", () -> jumpTo(gc, 9820f, 4280f));

        int bCd = frame.getInt("baronCd", 0);
        float bX = px + pw + (w < 1100 ? 6 : 10);
        PcKit.jadePill(gc, bX, medY, medW, medH, bCd <= 0);
        Texture bTex = gc.tryPcArt("baron_buff");
        if (bTex != null) {
            gc.drawTex(bTex, bX + 6, medY + 4, 24, 24);
        }
        gc.fit(bCd <= 0 ? "魔尊" : formatClockPad(bCd),
            bX + 54, medY + 21.5f, 0.32f, 44, bCd <= 0 ? PcKit.GOLD_BRIGHT : PcKit.WHITE_SOFT);
        gc.addButton(bX, medY, medW, medH, "", () -> jumpTo(gc, 5080f, 10540f));

        // 比分牌底图（缺失时退化为玉色底牌）
        Texture plaque = gc.tryPcArt("hud_pc_v4_score_dragon_phoenix");
        // Plaque art is optional; without it, a lit jade pill fills the same rectangle. The art is
        // drawn 14 units wider on each side and 10 below to fit its frame.
        if (plaque != null) {
            gc.drawTex(plaque, px - 14, py - 10, pw + 28, ph + 16);
        } else {
            PcKit.jadePill(gc, px, py, pw, ph, true);
        }

        // 天庭（左）
        Texture blueCrest = gc.tryPcArt("crest_celestial_jade");
        if (blueCrest != null) {
            gc.drawTex(blueCrest, px + 14, py + 24, 26, 26);
        }
        gc.orb(px + 124, py + 39, 17, PcKit.PANEL_INNER);
        gc.fit(Integer.toString(frame.getInt("blueKills", 0)),
            px + 124, py + 49, 0.62f, 32, Color.WHITE);
        gc.fit("天庭", px + 73, py + 50, 0.31f, 52, PcKit.JADE_GLOW);
        String bObj = "塔" + frame.getInt("blueTowers", 0) + " 龙" + frame.getInt("blueDragons", 0);
        // Objective text is drawn twice, first in ink offset by one unit and then in white, which
        // gives it a drop shadow. The right side uses the same trick.
        gc.fit(bObj, px + 74, py + 30, 0.27f, 56, UiCanvas.INK);
        gc.fit(bObj, px + 73, py + 31, 0.27f, 56, Color.WHITE);

        // 中央对局时钟
        int sec = (int) frame.getFloat("time", 0f);
        gc.orb(cx, py + 38, 26, PcKit.PANEL_INNER);
        gc.fit(formatClockPad(sec), cx, py + 45, 0.42f, 48, PcKit.GOLD_BRIGHT);
        float barrier = frame.getFloat("barrier", 0f);
        // The barrier countdown appears only above 0.1 s and is rounded up, so 2.3 s shows as
        // "3s".
        if (barrier > 0.1f) {
            PcKit.pillCard(gc, cx - 44, py - 14, 88, 19, PcKit.PANEL_BASE, PcKit.JADE_GLOW);
            gc.fit("结界 " + (int) Math.ceil(barrier) + "s", cx, py + 0.5f, 0.28f,
                78, PcKit.JADE_GLOW);
        }

        // 妖盟（右）
        Texture redCrest = gc.tryPcArt("crest_demon_cinnabar");
        if (redCrest != null) {
            gc.drawTex(redCrest, px + pw - 40, py + 24, 26, 26);
        }
        gc.orb(px + pw - 124, py + 39, 17, PcKit.PANEL_INNER);
        gc.fit(Integer.toString(frame.getInt("redKills", 0)),
            px + pw - 124, py + 49, 0.62f, 32, Color.WHITE);
        gc.fit("妖盟", px + pw - 73, py + 50, 0.31f, 52, PcKit.GOLD_BRIGHT);
        String rObj = "塔" + frame.getInt("redTowers", 0) + " 龙" + frame.getInt("redDragons", 0);
        gc.fit(rObj, px + pw - 72, py + 30, 0.27f, 56, UiCanvas.INK);
        gc.fit(rObj, px + pw - 73, py + 31, 0.27f, 56, Color.WHITE);
    }

    private void renderTopRightRibbon(GameClient gc, JsonValue frame, JsonValue me, float w, float top) {
        float row1Y = top - 34;
        float btnH = 26;
        // Buttons are laid out right to left from rx, which moves left by each control's width
        // plus spacing before the next one is placed.
        float rx = w - 12;
        PcKit.sealButton(gc, rx - 13, row1Y + 13, 13, "icon_settings", null, gc.battlePauseOpen(),
            () -> gc.setBattlePauseOpen(true));
        rx -= 32;
        PcKit.sealButton(gc, rx - 13, row1Y + 13, 13, "icon_audio", null, !gc.audioEnabled(), gc::toggleAudio);
        rx -= 34;
        PcKit.tabButton(gc, rx - 66, row1Y, 66, btnH, "战绩 Tab", gc.battleScoreOpen(),
            () -> gc.setBattleScoreOpen(!gc.battleScoreOpen()));
        rx -= 72;
        PcKit.tabButton(gc, rx - 58, row1Y, 58, btnH, "功法 K", skillCodexOpen,
            this::toggleSkillCodex);

        if (me != null && !me.isNull()) {
            // Stat line: kills/deaths/assists, creep score and wards, plus latency when the frame
            // reports a positive rtt, plus FPS when the client has FPS display on.
            tmpSb.setLength(0);
            tmpSb.append(me.getInt("k", 0)).append('/').append(me.getInt("d", 0)).append('/').append(me.getInt("a", 0))
                .append("  ·  补 ").append(me.getInt("cs", 0))
                .append("  ·  眼 ").append(me.getInt("wards", 0));
            int rtt = frame.getInt("rtt", 0);
            if (rtt > 0) {
                tmpSb.append("  ·  ").append(rtt).append("ms");
            }
            if (gc.showFps()) {
                tmpSb.append("  ·  ").append(gc.displayFps()).append("FPS");
            }
            String text = tmpSb.toString();
            // Pill width follows the measured text plus 22 of padding but stays between 168 and
            // 256. Longer text is squeezed by fit into pillW − 12.
            float pillW = MathUtils.clamp(gc.measureWidth(text, 0.31f) + 22f, 168f, 256f);
            float row2Y = row1Y - 28f;
            PcKit.jadePill(gc, w - 12 - pillW, row2Y, pillW, 23, false);
            gc.fit(text, w - 12 - pillW * 0.5f, row2Y + 16.5f, 0.31f, pillW - 12, PcKit.WHITE_SOFT);
        }
    }

    // ================= 选中目标面板（左上） =================

    private void renderSelectedTarget(GameClient gc, JsonValue frame, float top) {
        // Finds the selection by unit id in column 0 of each positional unit array; the first
        // match wins.
        JsonValue target = null;
        for (JsonValue u : frame.get("units")) {
            if (u.getInt(0) == selectedUnitId) {
                target = u;
                break;
            }
        }
        // The panel stays only while a matching unit exists with flag 19 set. Otherwise the
        // selection is cleared here, which also lets the ally strip move back to its upper
        // position in this frame.
        if (target == null || !target.getBoolean(19)) {
            // 目标不存在或已失效：清空选择
            selectedUnitId = -1;
            return;
        }
        // Positional fields read below: 1 kind, 2 team, 5 and 6 current and max health, 7 hero id,
        // and 10 level, read through PcKit.intAt.
        String kind = target.getString(1);
        String team = target.getString(2);
        boolean isAlly = team.equals(frame.getString("team", "blue"));
        float tx = 14;
        // Narrow layouts place the panel 38 units lower than wide ones.
        float ty = gc.width() < 1100 ? top - 134 : top - 96;
        float tw = 246;
        float th = 84;
        targetRect.set(tx, ty, tw, th);
        gc.rect(tx, ty, tw, th, PcKit.GLASS_DEEP);
        gc.outline(tx, ty, tw, th, 1.3f, isAlly ? PcKit.JADE_GLOW : PcKit.CRIMSON_SOFT);
        gc.rect(tx, ty + th - 2, tw, 2, isAlly ? PcKit.JADE_GLOW : PcKit.CRIMSON_SOFT);
        String hid = target.getString(7);
        // Heroes with an id get their portrait. Other kinds, or a hero with an empty id, get a
        // one-character badge: 塔 for turret, 野 for monster, 核 for nexus and 兵 for anything else.
        if (kind.equals("hero") && !hid.isEmpty()) {
            gc.circleAvatar(hid, tx + 30, ty + 42, 22);
        } else {
            gc.orb(tx + 30, ty + 42, 21, PcKit.GLASS_JADE);
            gc.fit(kind.equals("turret") ? "塔" : kind.equals("monster") ? "野"
                : kind.equals("nexus") ? "核" : "兵", tx + 30, ty + 49, 0.46f, 32, UiCanvas.GOLD);
        }
        gc.orb(tx + 46, ty + 22, 10, UiCanvas.INK);
        gc.fit(Integer.toString(PcKit.intAt(target, 10, 1)), tx + 46, ty + 27, 0.30f, 18, PcKit.GOLD_BRIGHT);
        String label = kind.equals("hero") ? gc.heroName(hid)
            : kind.equals("turret") ? "仙域防御塔"
            : kind.equals("nexus") ? "仙宫枢纽"
            : kind.equals("monster") ? "灵兽野怪" : "阵营仙兵";
        gc.fitLeft(label, tx + 60, ty + th - 10, 0.42f, 152, PcKit.WHITE_SOFT);
        float hp = target.getFloat(5);
        float maxHp = Math.max(1f, target.getFloat(6));
        PcKit.resourceBar(gc, tx + 60, ty + 34, tw - 70, 16, hp, maxHp, 0,
            isAlly ? PcKit.EMERALD_HP : PcKit.CRIMSON, PcKit.EMERALD_DARK, true,
            (int) hp + " / " + (int) maxHp);
        // Kills, deaths, assists, CS and items come from the cached scoreboard row with the same
        // id. When no board or row matches, that part is simply left out.
        JsonValue board = gc.cachedBoard();
        if (kind.equals("hero") && board != null) {
            for (JsonValue row : board) {
                if (row.getInt("id", -1) == selectedUnitId) {
                    gc.fitLeft(row.getInt("k", 0) + "/" + row.getInt("d", 0)
                            + "/" + row.getInt("a", 0) + "  补" + row.getInt("cs", 0),
                        tx + 60, ty + 23, 0.32f, 104, UiCanvas.MINT);
                    JsonValue items = row.get("items");
                    if (items != null) {
                        // At most six item icons, spaced 15 units apart. Empty ids draw only the
                        // dark square.
                        for (int i = 0; i < Math.min(6, items.size); i++) {
                            String iid = PcKit.strAt(items, i, "");
                            float ix = tx + 152 + i * 15;
                            gc.rect(ix, ty + 8, 13, 13, UiCanvas.INK);
                            if (!iid.isEmpty()) {
                                gc.drawAdventureIcon(iid, ix, ty + 8, 13, false);
                            }
                        }
                    }
                    break;
                }
            }
        }
        // The close box clears the selection, and the panel is gone from the next frame.
        gc.buttonSized("×", tx + tw - 22, ty + th - 22, 18, 18, false, () -> selectedUnitId = -1);
    }

    // ================= 队友栏 =================

    private void renderAllyStrip(GameClient gc, JsonValue frame, float top) {
        // Allies come from the frame when it has them, otherwise from the client's cache, so the
        // strip still shows on frames that omit the list.
        JsonValue allies = frame.get("allies");
        if (allies == null || allies.isNull()) {
            allies = gc.cachedAllies();
        }
        if (allies == null || allies.size == 0) {
            return;
        }
        // The strip starts 80 units lower while a target panel is shown, so the two do not
        // overlap.
        float startY = selectedUnitId >= 0 ? top - 154 : top - 74;
        int idx = 0;
        for (JsonValue ally : allies) {
            // At most four allies are shown, 52 units apart, labelled with hotkeys F2 to F5 by
            // position.
            if (idx >= 4) {
                break;
            }
            float wingX = 12;
            float wingW = 126;
            float wingH = 44;
            float wingY = startY - idx * 52;
            float cx = wingX + 36;
            float cy = wingY + wingH * 0.5f;
            boolean alive = ally.getBoolean("alive", true);
            boolean ultReady = ally.getBoolean("ultReady", false);
            String hid = ally.getString("heroId", "pk_jianxian");
            float ax = ally.getFloat("x", 0), ay = ally.getFloat("y", 0);
            PcKit.roundCard(gc, wingX, wingY, wingW, wingH, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
            gc.rect(wingX + 1, wingY + 5, 2.6f, wingH - 10, alive ? PcKit.JADE_GLOW : PcKit.CRIMSON);
            gc.fit("F" + (idx + 2), wingX + 11, wingY + wingH * 0.5f + 5, 0.23f, 15, PcKit.GOLD_SOFT);
            gc.orb(cx, cy, 17.5f, alive ? UiCanvas.GOLD : PcKit.CRIMSON);
            gc.orb(cx, cy, 16f, UiCanvas.INK);
            gc.circleAvatar(hid, cx, cy, 15);
            if (!alive) {
                gc.orb(cx, cy, 15, PcKit.COOLDOWN_MASK);
                // Dead allies get a dark mask and the respawn time rounded up, never below 1, so
                // 0.2 s shows as 1.
                int resp = Math.max(1, (int) Math.ceil(ally.getFloat("respawn", 0f)));
                gc.fit(Integer.toString(resp), cx, cy + 6.0f, 0.34f, 24, PcKit.CRIMSON_SOFT);
            }
            gc.orb(cx + 12, cy - 12, 7.2f, UiCanvas.INK);
            gc.fit(Integer.toString(ally.getInt("level", 1)), cx + 12, cy - 8.5f, 0.22f, 13, PcKit.GOLD_BRIGHT);
            gc.orb(wingX + wingW - 9, wingY + wingH - 9, 4.2f,
                ultReady ? PcKit.EMERALD_HP : PcKit.MUTED);
            gc.fitLeft(gc.heroName(hid), wingX + 58, wingY + wingH - 7, 0.30f, wingW - 72,
                alive ? PcKit.WHITE_SOFT : PcKit.MUTED);
            PcKit.resourceBar(gc, wingX + 58, wingY + 13, wingW - 64, 6,
                ally.getFloat("hp", 0f), Math.max(1f, ally.getFloat("maxHp", 1f)), 0,
                PcKit.EMERALD_HP, PcKit.EMERALD_DARK, false, null);
            PcKit.resourceBar(gc, wingX + 58, wingY + 6, wingW - 64, 4,
                ally.getFloat("mp", 0f), Math.max(1f, ally.getFloat("maxMp", 1f)), 0,
                PcKit.MANA_AQUA, PcKit.MANA_DARK, false, null);
            // ax and ay are captured per iteration, so each card's click jumps the camera to that
            // ally's position as of this frame.
            gc.addButton(wingX, wingY, wingW, wingH, "", () -> jumpTo(gc, ax, ay));
            idx++;
        }
    }

    // ================= 击杀播报 =================

    private void renderKillFeed(GameClient gc, JsonValue frame, float w, float top, float time) {
        // Shows at most four entries, newest at the top. Rows are placed by loop index, 35 units
        // apart.
        JsonValue feed = frame.get("killFeed");
        if (feed == null || feed.size == 0) {
            return;
        }
        int count = Math.min(4, feed.size);
        float startY = top - 88;
        for (int i = 0; i < count; i++) {
            // Entries are read from the end of the array, so the last element is treated as the
            // newest.
            JsonValue entry = feed.get(feed.size - 1 - i);
            // Age is measured against the frame time. An entry with no time counts as brand new,
            // and entries older than 8.5 s are skipped.
            float age = time - entry.getFloat("time", time);
            if (age > 8.5f) {
                continue;
            }
            boolean blueKiller = "blue".equals(entry.getString("killerTeam", "blue"));
            float fw = 212;
            float fh = 30;
            float fx = w - fw - 12;
            float fy = startY - i * 35;
            gc.rect(fx, fy, fw, fh, PcKit.GLASS_DEEP);
            gc.rect(fx, fy, 3, fh, blueKiller ? PcKit.JADE_GLOW : PcKit.CRIMSON_SOFT);
            gc.outline(fx, fy, fw, fh, 1, PcKit.GOLD_LINE);
            String kHero = entry.getString("killerHeroId", "");
            String vHero = entry.getString("victimHeroId", "");
            if (!kHero.isEmpty()) {
                gc.circleAvatar(kHero, fx + 18, fy + 15, 11);
            }
            if (!vHero.isEmpty()) {
                gc.circleAvatar(vHero, fx + fw - 18, fy + 15, 11);
            }
            String kind = entry.getString("kind", "kill");
            String mid = kind.equals("tower") ? "破塔" : kind.equals("dragon") ? "斩龙"
                : kind.equals("baron") ? "降魔" : "击败";
            String line = entry.getString("killerName", "") + " " + mid + " "
                + entry.getString("victimName", "");
            gc.fit(line, fx + fw * 0.5f, fy + 20, 0.31f, fw - 60, PcKit.WHITE_SOFT);
            // Only the newest entry can raise the centred headline banner, and only during its
            // first 3.2 s.
            if (i == 0 && age < 3.2f) {
                int multi = entry.getInt("multiKill", 0);
                boolean fb = entry.getBoolean("firstBlood", false);
                boolean sd = entry.getBoolean("shutdown", false);
                String headline = null;
                // Headline priority: first blood, then multi-kills from 5 down to 2, then
                // shutdown, then a tower destroyed, then a dragon or baron kill. Plain kills with
                // none of these get no banner.
                if (fb) {
                    headline = "第一滴血  ·  " + entry.getString("killerName", "");
                } else if (multi >= 5) {
                    headline = "五连绝世  ·  " + entry.getString("killerName", "");
                } else if (multi == 4) {
                    headline = "四连超凡  ·  " + entry.getString("killerName", "");
                } else if (multi == 3) {
                    headline = "三连决胜  ·  " + entry.getString("killerName", "");
                } else if (multi == 2) {
                    headline = "双杀  ·  " + entry.getString("killerName", "");
                } else if (sd) {
                    headline = "终结连杀  ·  " + entry.getString("killerName", "");
                } else if (kind.equals("tower")) {
                    headline = entry.getString("victimName", "") + " 已被摧毁";
                } else if (kind.equals("dragon") || kind.equals("baron")) {
                    headline = entry.getString("killerName", "") + " 击杀 "
                        + entry.getString("victimName", "");
                }
                if (headline != null) {
                    float bw = 340;
                    float bh = 42;
                    float bx = w * 0.5f - bw * 0.5f;
                    float by = top - 118;
                    gc.rect(bx, by, bw, bh, PcKit.GLASS_DEEP);
                    gc.outline(bx, by, bw, bh, 1.5f, blueKiller ? PcKit.JADE_GLOW : PcKit.GOLD_BRIGHT);
                    gc.fit(headline, w * 0.5f, by + 29, 0.50f, bw - 24, PcKit.GOLD_BRIGHT);
                }
            }
        }
    }

    // ================= 底部指挥控制台 =================

    private void renderCommandConsole(GameClient gc, JsonValue frame, JsonValue me,
                                       float w, float bot) {
        // The console is sized around the minimap: its width is capped at 620 and at the space
        // left after the minimap and 44 units of margins.
        float mmW = w < 1060 ? 158 : 186;
        boolean mmLeft = gc.pcSettings().minimapLeft();
        float consoleW = Math.min(620f, w - mmW - 44f);
        float consoleH = 114;
        // The centre is the screen middle, clamped so the console keeps clear of the minimap side.
        // Example with the minimap on the right: w 1280 gives mmW 186, width 620, bounds 326..760
        // and centre 640. w 1000 gives mmW 158, width 620 and upper bound 1000 − 158 − 24 − 310 =
        // 508, so the console shifts left to a centre of 508.
        float cx = MathUtils.clamp(w * 0.5f,
            (mmLeft ? mmW + 24f : 16f) + consoleW * 0.5f,
            (mmLeft ? w - 16f : w - mmW - 24f) - consoleW * 0.5f);
        float left = cx - consoleW * 0.5f;
        float bottom = bot + 8;
        // consoleRect covers only the card. The 3-unit shadow around it and the expanded attribute
        // card above it are not part of the hit area.
        consoleRect.set(left, bottom, consoleW, consoleH);
        // 外圈暗影 → 面板 → 顶缘金线
        gc.drawRoundFill(left - 3, bottom - 3, consoleW + 6, consoleH + 6, PcKit.MODAL_SCRIM);
        PcKit.roundCard(gc, left, bottom, consoleW, consoleH, PcKit.PANEL_BASE, UiCanvas.GOLD);
        gc.rect(left + 12, bottom + consoleH - 2, consoleW - 24, 1.8f, PcKit.GOLD_BRIGHT);

        // 信号轮盘按钮：小地图在右侧且左侧留有空间时显示于左下角
        if (!mmLeft && left > 128) {
            float commY = bot + 10;
            PcKit.jadePill(gc, 14, commY, 108, 28, false);
            gc.fit("信号轮盘 [G]", 68, commY + 19, 0.30f, 96, PcKit.GOLD_SOFT);
            // Opens the wheel at the canvas centre (w/2, 360) aimed at the camera position, with
            // release suppression so the click that opened it does not pick a ping. Nothing
            // happens without an arena.
            gc.addButton(14, commY, 108, 28, "", () -> {
                if (gc.arena() != null) {
                    openPingWheel(w * 0.5f, 360f, gc.arena().camX, gc.arena().camY, true);
                }
            });
        }

        // === 英雄属性面板 ===
        float statW = Math.min(112f, consoleW * 0.185f);
        // The stat panel takes at most 112 units or 18.5% of the console width. Its two stat
        // columns start at its left edge and at 52% of its width.
        float statX = left + 6;
        PcKit.roundCard(gc, statX, bottom + 6, statW, consoleH - 12, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        String heroId = me.getString("heroId", gc.selectedHero());
        gc.fitLeft(gc.heroName(heroId), statX + 6, bottom + consoleH - 11, 0.34f, statW - 28, PcKit.GOLD_BRIGHT);
        PcKit.tabButton(gc, statX + statW - 22, bottom + consoleH - 26, 18, 17,
            "C", statsExpanded, this::toggleStats);
        float col1 = statX + 6, col2 = statX + statW * 0.52f;
        gc.fitLeft("攻 " + me.getInt("ad", 0), col1, bottom + 79, 0.28f, statW * 0.46f, PcKit.GOLD_SOFT);
        gc.fitLeft("法 " + me.getInt("ap", 0), col2, bottom + 79, 0.28f, statW * 0.44f, PcKit.JADE_GLOW);
        gc.fitLeft("甲 " + me.getInt("armor", 0), col1, bottom + 60, 0.28f, statW * 0.46f, PcKit.WHITE_SOFT);
        gc.fitLeft("抗 " + me.getInt("mr", 0), col2, bottom + 60, 0.28f, statW * 0.44f, UiCanvas.MINT);
        // Attack speed is shown with two decimals using integer maths: round to hundredths, then
        // split. Example: 0.725 gives 73 and "0.73"; 1.05 gives "1.05"; the default 0.7 gives
        // "0.70".
        int asInt = Math.round(me.getFloat("as", 0.7f) * 100);
        String asStr = (asInt / 100) + "." + (asInt % 100 < 10 ? "0" : "") + (asInt % 100);
        gc.fitLeft("速 " + asStr, col1, bottom + 41, 0.27f, statW * 0.46f, PcKit.WHITE_SOFT);
        gc.fitLeft("移 " + me.getInt("ms", 335), col2, bottom + 41, 0.27f, statW * 0.44f, PcKit.WHITE_SOFT);
        gc.fitLeft("暴 " + me.getInt("crit", 0) + "%", col1, bottom + 24, 0.27f, statW * 0.46f, UiCanvas.MINT);
        gc.fitLeft("冷 " + me.getInt("cdr", 0) + "%", col2, bottom + 24, 0.27f, statW * 0.44f, PcKit.JADE_GLOW);
        // The expanded card sits 8 units above the console and repeats the same values with fuller
        // labels, plus attack range and wards out of 3.
        if (statsExpanded) {
            float dw = 186;
            float dh = 104;
            float dx = statX;
            float dy = bottom + consoleH + 8;
            PcKit.roundCard(gc, dx, dy, dw, dh, PcKit.GLASS_DEEP, UiCanvas.GOLD);
            gc.fitLeft("详尽仙将属性 [C]", dx + 10, dy + dh - 10, 0.35f, dw - 20, PcKit.GOLD_BRIGHT);
            gc.fitLeft("攻击力 " + me.getInt("ad", 0) + "   法强 " + me.getInt("ap", 0),
                dx + 10, dy + 68, 0.31f, dw - 20, PcKit.WHITE_SOFT);
            gc.fitLeft("护甲 " + me.getInt("armor", 0) + "   魔抗 " + me.getInt("mr", 0),
                dx + 10, dy + 48, 0.31f, dw - 20, PcKit.WHITE_SOFT);
            gc.fitLeft("暴击 " + me.getInt("crit", 0) + "%   冷却 " + me.getInt("cdr", 0) + "%",
                dx + 10, dy + 28, 0.31f, dw - 20, UiCanvas.MINT);
            gc.fitLeft("射程 " + me.getInt("atkRange", 175) + "   守卫 " + me.getInt("wards", 0) + "/3",
                dx + 10, dy + 10, 0.31f, dw - 20, PcKit.JADE_GLOW);
        }

        // === 头像座：24 段经验环 + 金环 + Lv 徽 ===
        float portR = 37f;
        // The portrait sits to the right of the stat panel, centred 82 units up so the level pill
        // fits below it.
        float portCx = statX + statW + portR + 9f;
        float portCy = bottom + 82f;
        float xp = MathUtils.clamp(me.getFloat("xp", 0f), 0, 1);
        gc.orb(portCx, portCy, portR + 5, PcKit.PANEL_BASE);
        // 24 dots at 15° steps clockwise from the top. Dot a is lit when a / 24 ≤ xp, with xp
        // clamped to 0..1. Example: xp 0.5 lights dots 0 through 12.
        for (int a = 0; a < 24; a++) {
            float ang = (90f - a * 15f) * MathUtils.degreesToRadians;
            float rx = portCx + MathUtils.cos(ang) * (portR + 2.8f);
            float ry = portCy + MathUtils.sin(ang) * (portR + 2.8f);
            gc.orb(rx, ry, 2.2f, (a / 24f) <= xp ? PcKit.JADE_GLOW : PcKit.SWITCH_OFF);
        }
        gc.orb(portCx, portCy, portR + 1.5f, PcKit.GOLD_BRIGHT);
        gc.orb(portCx, portCy, portR - 0.5f, UiCanvas.INK);
        gc.circleAvatar(heroId, portCx, portCy, portR - 2);
        float respawn = me.getFloat("respawn", 0f);
        // While the hero is respawning, the portrait is masked and shows the remaining seconds
        // rounded up.
        if (respawn > 0.05f) {
            gc.orb(portCx, portCy, portR - 2, PcKit.COOLDOWN_MASK);
            gc.fit(Integer.toString((int) Math.ceil(respawn)), portCx, portCy + 10.0f, 0.62f, 44, PcKit.CRIMSON_SOFT);
        }
        PcKit.pillCard(gc, portCx - 22, bottom + 22, 44, 18, PcKit.PANEL_INNER, PcKit.GOLD_BRIGHT);
        gc.fit("Lv." + me.getInt("level", 1), portCx, bottom + 36, 0.30f, 38, PcKit.GOLD_BRIGHT);
        // Clicking the portrait centres the camera; nothing happens without an arena.
        gc.addButton(portCx - portR, portCy - portR, portR * 2, portR * 2, "", () -> {
            if (gc.arena() != null) {
                gc.arena().centerCamera();
            }
        });

        // === 中央：被动与 Q/W/E/R 技能槽 ===
        float centerLeft = portCx + portR + 12f;
        // The right wing for items, trinkets and shop takes at most 168 units or 27.5% of the
        // console. The centre strip for passive, skills and spells gets the space left between the
        // portrait and that wing.
        float rightWingW = Math.min(168f, consoleW * 0.275f);
        float centerW = (left + consoleW - rightWingW - 10f) - centerLeft;
        float skillY = bottom + 52;
        float pSize = 30;
        // Skill slots are capped at 44. Otherwise they fill the centre width left after the
        // passive and 88 units kept for the D/F slots, divided by 4.2 to cover four slots plus
        // spacing.
        float qSize = Math.min(44f, (centerW - pSize - 88f) / 4.2f);
        float qGap = 5;
        float dfSize = 30;

        float px = centerLeft;
        // The passive is vertically centred on the skill row. If its icon is missing, a jade disc
        // with P is drawn instead.
        float py = skillY + (qSize - pSize) * 0.5f;
        gc.orb(px + pSize * 0.5f, py + pSize * 0.5f, pSize * 0.5f + 1.5f, UiCanvas.GOLD);
        if (!gc.drawAdventureIcon(heroId + "_P", px, py, pSize, true)) {
            gc.orb(px + pSize * 0.5f, py + pSize * 0.5f, pSize * 0.5f, PcKit.GLASS_JADE);
            gc.fit("P", px + pSize * 0.5f, py + pSize * 0.5f + 6, 0.36f, 22, PcKit.GOLD_BRIGHT);
        }
        gc.orb(px + pSize * 0.5f, py - 1, 7.5f, UiCanvas.GOLD);
        gc.orb(px + pSize * 0.5f, py - 1, 6.2f, UiCanvas.INK);
        gc.fit("P", px + pSize * 0.5f, py + 3.2f, 0.22f, 12, PcKit.GOLD_BRIGHT);
        // Hero metadata may be absent, and every read below falls back to a default in that case.
        JsonValue meta = gc.heroMeta() != null ? gc.heroMeta().get(heroId) : null;
        // Tooltips are anchored 14 units above the console top. The passive description falls back
        // to the passive field, then to an empty string.
        if (gc.hover(px, py, pSize, pSize)) {
            String pName = meta != null ? meta.getString("passiveName", "天生被动") : "天生被动";
            String pDesc = meta != null ? meta.getString("passiveDesc", meta.getString("passive", "")) : "";
            queueTooltip(px, bottom + consoleH + 14, "[被动] " + pName, gc.heroName(heroId), wrapDesc(pDesc));
        }

        JsonValue cdArr = me.get("cd");
        JsonValue lvlArr = me.get("levels");
        JsonValue learnArr = me.get("canLearn");
        JsonValue costArr = gc.heroSkillCosts(me);
        JsonValue nameArr = gc.heroSkills(me);
        float mp = me.getFloat("mp", 0f);
        // The codex computes the recommended slot the same way, so both highlight the same skill.
        int recSlot = recommendedLearnSlot(meta, lvlArr, learnArr);
        float qx = centerLeft + pSize + 8;
        for (int i = 0; i < 4; i++) {
            int slot = i;
            float sx = qx + i * (qSize + qGap);
            // Each per-slot array may be missing or shorter than four. Missing entries count as
            // rank 0, no cooldown, no cost and not learnable.
            int rank = lvlArr != null && i < lvlArr.size ? lvlArr.getInt(i) : 0;
            float cd = cdArr != null && i < cdArr.size ? cdArr.getFloat(i) : 0f;
            int cost = costArr != null && i < costArr.size ? costArr.getInt(i) : 0;
            boolean learnable = learnArr != null && i < learnArr.size && learnArr.getBoolean(i);
            boolean isRec = learnable && i == recSlot;
            // A skill counts as short on mana when it is learned and its cost exceeds current mana
            // by more than 0.5. Example: cost 60 with 59.6 mana passes, while 59.4 mana does not.
            boolean noMana = rank > 0 && cost > mp + 0.5f;
            boolean over = gc.hover(sx, skillY, qSize, qSize);
            // 可学习时在槽上方显示加点按钮，推荐槽用金牌
            if (learnable) {
                // The learn button floats 4 units above the slot, with the gold plaque only on the
                // recommended slot. Its click sends learn with the index captured in slot rather
                // than the loop variable.
                float ly = skillY + qSize + 4;
                if (isRec) {
                    PcKit.goldPlaque(gc, sx + 4, ly, qSize - 8, 18, over);
                    gc.fit("+", sx + qSize * 0.5f, ly + 15, 0.46f, qSize - 10, PcKit.CTA_INK);
                } else {
                    PcKit.pillCard(gc, sx + 4, ly, qSize - 8, 18, JADE_LEARN_BG, PcKit.JADE_GLOW);
                    gc.fit("+", sx + qSize * 0.5f, ly + 15, 0.46f, qSize - 10, Color.WHITE);
                }
                gc.addButton(sx + 2, ly, qSize - 4, 20, "", () -> gc.triggerAction("learn", slot));
            }
            // 技能图标（缺失时显示键位字母）→ 冷却 / 缺蓝遮罩
            gc.rect(sx, skillY, qSize, qSize, UiCanvas.INK);
            // Skill icons use ids such as heroId_Q. When one is missing, a jade tile with the key
            // letter is drawn.
            if (!gc.drawAdventureIcon(heroId + "_" + SKILL_KEYS[i], sx, skillY, qSize, false)) {
                gc.rect(sx, skillY, qSize, qSize, PcKit.GLASS_JADE);
                gc.fit(SKILL_KEYS[i], sx + qSize * 0.5f, skillY + qSize * 0.5f + 7, 0.48f,
                    qSize - 8, PcKit.GOLD_BRIGHT);
            }
            // One mask covers skills that are unlearned, cooling down or unaffordable. The blue
            // no-mana tint applies only when the skill is not cooling down, so cooldown grey wins
            // when both hold.
            if (rank == 0 || cd > 0.05f || noMana) {
                gc.rect(sx, skillY, qSize, qSize, noMana && cd <= 0.05f ? NO_MANA_MASK : PcKit.COOLDOWN_MASK);
            }
            // Cooldowns of 10 s or more show whole seconds rounded up; shorter ones show tenths.
            // Example: 3.46 becomes 35 tenths and "3.5"; 12.2 becomes "13".
            if (cd > 0.05f) {
                String cdStr;
                if (cd >= 10f) {
                    cdStr = Integer.toString((int) Math.ceil(cd));
                } else {
                    int d10 = Math.round(cd * 10f);
                    cdStr = (d10 / 10) + "." + (d10 % 10);
                }
                gc.fit(cdStr, sx + qSize * 0.5f, skillY + qSize * 0.5f + 7, 0.42f, qSize - 6, PcKit.GOLD_BRIGHT);
            }
            // The cost appears in the corner only for learned skills that have a cost. It turns
            // red when the skill cannot be paid for.
            if (cost > 0 && rank > 0) {
                gc.fitRight(Integer.toString(cost), sx + qSize - 2, skillY + qSize - 2,
                    0.25f, qSize * 0.6f, noMana ? PcKit.CRIMSON_SOFT : PcKit.MANA_AQUA);
            }
            // 键帽（已学亮金 / 推荐玉色 / 未学哑灰）+ 等级点（R 为 3 级，其余 5 级）
            gc.orb(sx + 8, skillY + 6, 7.2f, isRec ? PcKit.JADE_GLOW : rank > 0 ? UiCanvas.GOLD : UiCanvas.RIM);
            gc.orb(sx + 8, skillY + 6, 6f, UiCanvas.INK);
            gc.fit(SKILL_KEYS[i], sx + 8, skillY + 10, 0.25f, 11,
                isRec ? PcKit.JADE_GLOW : rank > 0 ? PcKit.GOLD_BRIGHT : PcKit.MUTED);
            // R has 3 ranks and the others 5. Pips are spread evenly over the slot width minus 8,
            // each 4.5 wide, centred in its step and placed just above the slot.
            int maxRank = i == 3 ? 3 : 5;
            float pipSpan = qSize - 8;
            float pipStep = pipSpan / maxRank;
            for (int p = 0; p < maxRank; p++) {
                float pxDot = sx + 4 + p * pipStep + (pipStep - 4.5f) * 0.5f;
                gc.rect(pxDot, skillY - 5.5f, 4.5f, 4, p < rank ? PcKit.GOLD_BRIGHT : PcKit.SWITCH_OFF);
                gc.outline(pxDot, skillY - 5.5f, 4.5f, 4, 0.6f, p < rank ? UiCanvas.GOLD : UiCanvas.RIM);
            }
            // Border priority: white on hover, then jade if recommended, then bright gold for a
            // learned R, gold for other learned skills and dim for unlearned ones. Hover or
            // recommendation also thickens the line.
            Color borderCol = over ? Color.WHITE
                : isRec ? PcKit.JADE_GLOW
                : (i == 3 && rank > 0) ? PcKit.GOLD_BRIGHT : rank > 0 ? UiCanvas.GOLD : PcKit.GOLD_DIM;
            gc.outline(sx, skillY, qSize, qSize, over || isRec ? 1.8f : rank > 0 ? 1.3f : 1.0f, borderCol);
            // The HUD sends the cast action for the slot without checking rank, cooldown or mana
            // itself.
            gc.addButton(sx, skillY, qSize, qSize, "", () -> gc.triggerAction("cast", slot));
            if (over) {
                // The name comes from the client's skill list and falls back to the key. The
                // description comes from hero metadata, cut into 19-character lines by wrapDesc.
                String sName = nameArr != null && i < nameArr.size ? nameArr.getString(i) : SKILL_KEYS[i];
                JsonValue sk = meta != null && meta.has("skills") && i < meta.get("skills").size
                    ? meta.get("skills").get(i) : null;
                String desc = sk != null ? sk.getString("desc", "") : "";
                String sub = "[" + SKILL_KEYS[i] + "] 等级 " + rank + "/" + maxRank
                    + (cost > 0 ? "  ·  灵力 " + cost : "  ·  无消耗");
                queueTooltip(sx, bottom + consoleH + 14, sName, sub, wrapDesc(desc));
            }
        }

        JsonValue spellArr = gc.heroSpells(me);
        // D and F follow the four skill slots. They use slots 4 and 5 for the cooldown lookup,
        // cast and name, which matches the QWERDF order in the armed-cast banner.
        float dfX = qx + 4 * (qSize + qGap) + 4;
        String[] dfKeys = {"D", "F"};
        for (int i = 0; i < 2; i++) {
            int slot = 4 + i;
            float sx = dfX + i * (dfSize + 5);
            float sy = skillY + (qSize - dfSize) * 0.5f;
            // Spell ids are read by position with s_flash as the default. A missing icon shows the
            // key letter instead.
            String spId = PcKit.strAt(spellArr, i, "s_flash");
            float cd = cdArr != null && slot < cdArr.size ? cdArr.getFloat(slot) : 0f;
            boolean over = gc.hover(sx, sy, dfSize, dfSize);
            gc.rect(sx, sy, dfSize, dfSize, UiCanvas.INK);
            if (!gc.drawAdventureIcon(spId, sx, sy, dfSize, false)) {
                gc.fit(dfKeys[i], sx + dfSize * 0.5f, sy + dfSize * 0.5f + 6, 0.4f, dfSize - 4, PcKit.JADE_GLOW);
            }
            if (cd > 0.05f) {
                gc.rect(sx, sy, dfSize, dfSize, PcKit.COOLDOWN_MASK);
                gc.fit(Integer.toString((int) Math.ceil(cd)), sx + dfSize * 0.5f, sy + dfSize * 0.5f + 6,
                    0.35f, dfSize - 4, PcKit.GOLD_BRIGHT);
            }
            gc.orb(sx + 6.5f, sy + 5.5f, 6.2f, UiCanvas.RIM);
            gc.orb(sx + 6.5f, sy + 5.5f, 5.2f, UiCanvas.INK);
            gc.fit(dfKeys[i], sx + 6.5f, sy + 9, 0.22f, 10, PcKit.JADE_GLOW);
            gc.outline(sx, sy, dfSize, dfSize, over ? 1.5f : 1.0f, over ? Color.WHITE : UiCanvas.RIM);
            gc.addButton(sx, sy, dfSize, dfSize, "", () -> gc.triggerAction("cast", slot));
            if (over) {
                String sName = nameArr != null && slot < nameArr.size ? nameArr.getString(slot) : dfKeys[i];
                queueTooltip(sx, bottom + consoleH + 14, "[" + dfKeys[i] + "] " + sName,
                    "仙术召唤师技能", new String[]{"点击或按 " + dfKeys[i] + " 键施放", "", "", ""});
            }
        }

        // === 血蓝资源条 ===
        float barW = Math.max(180f, (dfX + 2 * dfSize + 5) - centerLeft);
        // The bars run from the centre strip's left edge to the end of the F slot, and are at
        // least 180 wide.
        int hp = me.getInt("hp", 0);
        int maxHp = Math.max(1, me.getInt("max", 1));
        int shield = me.getInt("shield", 0);
        String hpTxt = hp + " / " + maxHp + (shield > 0 ? " (+" + shield + ")" : "");
        int mpInt = me.getInt("mp", 0);
        int maxMp = me.getInt("maxMp", 0);
        // Heroes with a max mana above 1 get a health bar and a mana bar; others get a single
        // taller health bar. Shield is passed with health and appended to the text as (+shield).
        if (maxMp > 1) {
            PcKit.resourceBar(gc, centerLeft, bottom + 25, barW, 18, hp, maxHp, shield,
                PcKit.EMERALD_HP, PcKit.EMERALD_DARK, true, hpTxt);
            PcKit.resourceBar(gc, centerLeft, bottom + 8, barW, 14, mpInt, maxMp, 0,
                PcKit.MANA_AQUA, PcKit.MANA_DARK, false, mpInt + " / " + maxMp);
        } else {
            PcKit.resourceBar(gc, centerLeft, bottom + 13, barW, 24, hp, maxHp, shield,
                PcKit.EMERALD_HP, PcKit.EMERALD_DARK, true, hpTxt);
        }

        // === 右翼：装备槽（3 列 2 排）+ 器物列（守卫/回城）+ 商店/镜头锁按钮 ===
        float invX = left + consoleW - rightWingW - 4f;
        // Six item slots in a 3 × 2 grid with a 34-unit pitch. Slot i sits at column i % 3 and row
        // i / 3, with row 0 at bottom + 74 and row 1 one pitch lower.
        float slotSz = 30;
        float slotGap = 4;
        JsonValue itemIds = me.get("itemIds");
        JsonValue itemCds = me.get("itemCd");
        for (int i = 0; i < 6; i++) {
            int slot = i;
            int col = i % 3;
            int row = i / 3;
            float ix = invX + col * (slotSz + slotGap);
            float iy = bottom + 74 - row * (slotSz + slotGap);
            // A null entry counts as an empty slot. Empty slots draw no icon and register no
            // button.
            String iid = itemIds != null && i < itemIds.size && !itemIds.get(i).isNull()
                ? itemIds.getString(i) : "";
            float icd = itemCds != null && i < itemCds.size ? itemCds.getFloat(i) : 0f;
            boolean over = gc.hover(ix, iy, slotSz, slotSz);
            gc.rect(ix, iy, slotSz, slotSz, PcKit.GLASS_JADE);
            if (!iid.isEmpty()) {
                gc.drawAdventureIcon(iid, ix + 1, iy + 1, slotSz - 2, false);
            }
            if (icd > 0.05f) {
                gc.rect(ix, iy, slotSz, slotSz, PcKit.COOLDOWN_MASK);
                gc.fit(Integer.toString((int) Math.ceil(icd)), ix + slotSz * 0.5f, iy + slotSz * 0.5f + 5,
                    0.33f, slotSz - 4, PcKit.GOLD_BRIGHT);
            }
            gc.rect(ix, iy + slotSz - 11, 11, 11, UiCanvas.INK);
            gc.fit(ITEM_KEYS[i], ix + 5.5f, iy + slotSz - 2, 0.23f, 10, PcKit.GOLD_BRIGHT);
            gc.outline(ix, iy, slotSz, slotSz, over ? 1.5f : 1.0f,
                over ? Color.WHITE : !iid.isEmpty() ? UiCanvas.GOLD : UiCanvas.RIM);
            if (!iid.isEmpty()) {
                gc.addButton(ix, iy, slotSz, slotSz, "", () -> gc.triggerAction("item", slot));
            }
        }
        // 器物列：视野守卫 / 回城
        float utilX = invX + 3 * (slotSz + slotGap) + 4;
        // The utility column sits right of the grid: the ward slot at the top row height with key
        // 4, and recall one row lower with key B.
        float wardY = bottom + 74;
        String trinket = me.getString("trinketId", "t_ward");
        float wardCd = me.getFloat("wardCd", 0f);
        gc.rect(utilX, wardY, slotSz, slotSz, PcKit.GLASS_JADE);
        // The ward icon falls back from the trinket id to act_ward, then to the 眼 glyph.
        if (!gc.drawAdventureIcon(trinket, utilX + 1, wardY + 1, slotSz - 2, false)
                && !gc.drawAdventureIcon("act_ward", utilX + 1, wardY + 1, slotSz - 2, false)) {
            gc.fit("眼", utilX + slotSz * 0.5f, wardY + 20, 0.36f, 24, UiCanvas.GOLD);
        }
        if (wardCd > 0.05f) {
            gc.rect(utilX, wardY, slotSz, slotSz, PcKit.COOLDOWN_MASK);
            gc.fit(Integer.toString((int) Math.ceil(wardCd)), utilX + slotSz * 0.5f, wardY + 20,
                0.32f, 26, PcKit.GOLD_BRIGHT);
        }
        gc.rect(utilX, wardY + slotSz - 11, 11, 11, UiCanvas.INK);
        gc.fit("4", utilX + 5.5f, wardY + slotSz - 2, 0.23f, 10, PcKit.GOLD_BRIGHT);
        gc.outline(utilX, wardY, slotSz, slotSz, 1, UiCanvas.GOLD);
        gc.addButton(utilX, wardY, slotSz, slotSz, "", () -> gc.triggerAction("ward", 0));

        float recY = bottom + 40;
        gc.rect(utilX, recY, slotSz, slotSz, PcKit.GLASS_JADE);
        if (!gc.drawAdventureIcon("act_recall", utilX + 1, recY + 1, slotSz - 2, false)) {
            gc.fit("回", utilX + slotSz * 0.5f, recY + 20, 0.36f, 24, PcKit.JADE_GLOW);
        }
        gc.rect(utilX, recY + slotSz - 11, 11, 11, UiCanvas.INK);
        gc.fit("B", utilX + 5.5f, recY + slotSz - 2, 0.23f, 10, PcKit.JADE_GLOW);
        gc.outline(utilX, recY, slotSz, slotSz, 1, UiCanvas.RIM);
        gc.addButton(utilX, recY, slotSz, slotSz, "", () -> gc.triggerAction("recall", 0));

        // 商店按钮（装备栏下方）+ 镜头锁按钮（器物列下方）
        boolean inShop = me.getBoolean("inShopZone", false);
        // The shop pill spans the three item columns and is coloured by inShopZone. Its click
        // toggles the shop whether or not the player is in the zone.
        float shopW = 3 * (slotSz + slotGap) - slotGap;
        float shopY = bottom + 8;
        PcKit.pillCard(gc, invX, shopY, shopW, 26, inShop ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_INNER,
            inShop ? PcKit.GOLD_BRIGHT : UiCanvas.GOLD);
        gc.drawAdventureIcon("shop_pouch", invX + 5, shopY + 3, 20, false);
        gc.fit(me.getInt("gold", 0) + " [P]", invX + 24 + (shopW - 26) * 0.5f, shopY + 18,
            0.34f, shopW - 28, inShop ? PcKit.GOLD_BRIGHT : UiCanvas.GOLD);
        gc.addButton(invX, shopY, shopW, 26, "商店", () -> gc.setBattleShopOpen(!gc.battleShopOpen()));
        // With no arena, the lock button shows the locked state; its click toggles the lock only
        // when an arena exists.
        boolean locked = gc.arena() == null || gc.arena().cameraLocked();
        PcKit.roundCard(gc, utilX, shopY, slotSz, 26,
            locked ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_INNER, locked ? PcKit.JADE_GLOW : UiCanvas.RIM);
        gc.fit(locked ? "锁Y" : "自Y", utilX + slotSz * 0.5f, shopY + 18, 0.29f, slotSz - 4,
            locked ? PcKit.JADE_GLOW : PcKit.WHITE_SOFT);
        gc.addButton(utilX, shopY, slotSz, 26, "", () -> {
            if (gc.arena() != null) {
                gc.arena().toggleCameraLock();
            }
        });
    }

    // ================= 小地图（单位、野怪计时、信号波纹、镜头视野框） =================

    private void renderMinimap(GameClient gc, JsonValue frame, float w, float bot, float time) {
        // The minimap is square, 186 wide or 156 on narrow layouts, and sits in the corner chosen
        // in settings. minimapRect records where it went for input mapping.
        float s = w < 1060 ? 156 : 186;
        boolean mmLeft = gc.pcSettings().minimapLeft();
        float left = mmLeft ? 12 : w - s - 12;
        float bottom = bot + 10;
        minimapRect.set(left, bottom, s, s);
        gc.rect(left - 3, bottom - 3, s + 6, s + 6, PcKit.MODAL_SCRIM);
        Texture mapTex = gc.tryPcArt("minimap_rift");
        if (mapTex != null) {
            gc.drawTex(mapTex, left, bottom, s, s);
        } else {
            gc.rect(left, bottom, s, s, UiCanvas.JADE);
        }
        gc.outline(left - 1, bottom - 1, s + 2, s + 2, 1.6f, UiCanvas.GOLD);

        String myTeam = frame.getString("team", "blue");
        int mineId = frame.getInt("id", -1);
        for (JsonValue u : frame.get("units")) {
            // The first pass draws non-hero units that have flags 11 and 19 set. Heroes are left
            // for a later pass so their pins cover the other dots.
            if (!u.getBoolean(11) || !u.getBoolean(19)) {
                continue;
            }
            String kind = u.getString(1);
            if (kind.equals("hero")) {
                continue;
            }
            // World coordinates map linearly: the fraction of MAP times the minimap size. These
            // dots are not clamped, so they can sit right on the edge.
            float ux = left + u.getFloat(3) / MAP * s;
            float uy = bottom + u.getFloat(4) / MAP * s;
            String team = u.getString(2);
            boolean structure = kind.equals("turret") || kind.equals("nexus") || kind.equals("inhibitor");
            // Dot radius by kind: nexus 4.2, turret or inhibitor 2.8 with an ink ring, monster
            // 2.4, anything else 1.5. Colour is gold for neutral units, jade for the own team and
            // crimson otherwise.
            float r = kind.equals("nexus") ? 4.2f : structure ? 2.8f : kind.equals("monster") ? 2.4f : 1.5f;
            Color c = team.equals("neutral") ? PcKit.GOLD_SOFT
                : team.equals(myTeam) ? PcKit.JADE_GLOW : PcKit.CRIMSON_SOFT;
            if (structure) {
                gc.orb(ux, uy, r + 1f, UiCanvas.INK);
                gc.orb(ux, uy, r, c);
            } else {
                gc.orb(ux, uy, r, c);
            }
        }
        // 苍龙·魔尊刷新计时
        int dCd = frame.getInt("dragonCd", 0);
        // Countdown labels are drawn only while a timer is positive, at fixed fractions of the
        // minimap size so they scale with it. They use PcKit.formatClock rather than
        // formatClockPad.
        int bCd = frame.getInt("baronCd", 0);
        if (dCd > 0) {
            float dx = left + 0.6603900f * s, dy = bottom + 0.28782785f * s;
            gc.rect(dx - 16, dy - 7, 32, 13, PcKit.PANEL_BASE);
            gc.fit(PcKit.formatClock(dCd), dx, dy + 3.5f, 0.22f, 30, PcKit.JADE_GLOW);
        }
        if (bCd > 0) {
            float bx = left + 0.34162745f * s, by = bottom + 0.7088097f * s;
            gc.rect(bx - 16, by - 7, 32, 13, PcKit.PANEL_BASE);
            gc.fit(PcKit.formatClock(bCd), bx, by + 3.5f, 0.22f, 30, PcKit.GOLD_BRIGHT);
        }

        // 英雄头像图钉（含自身金环）
        for (JsonValue u : frame.get("units")) {
            // Hero pins are clamped inward by their radius plus 2.5 so a portrait never spills
            // past the edge. The player's own hero, matched by the frame's id, gets a larger pin
            // with a bright gold ring.
            if (!u.getBoolean(11) || !u.getBoolean(19) || !u.getString(1).equals("hero")) {
                continue;
            }
            boolean mine = u.getInt(0) == mineId;
            boolean ally = u.getString(2).equals(myTeam);
            float r = mine ? 8.5f : 7.2f;
            float pad = r + 2.5f;
            float ux = MathUtils.clamp(left + u.getFloat(3) / MAP * s, left + pad, left + s - pad);
            float uy = MathUtils.clamp(bottom + u.getFloat(4) / MAP * s, bottom + pad, bottom + s - pad);
            gc.orb(ux, uy, r + 1.5f, mine ? PcKit.GOLD_BRIGHT : ally ? PcKit.JADE_GLOW : PcKit.CRIMSON_SOFT);
            gc.circleAvatar(PcKit.strAt(u, 7, "pk_jianxian"), ux, uy, r);
        }
        // 信号水波扩散
        JsonValue pings = frame.get("pings");
        // Each ping ripples outward on repeat: (age × 1.8) mod 1 restarts about every 0.56 s,
        // growing the radius from 3 to 14 while alpha falls from 0.75 to 0. Example: age 0.25 s
        // gives 0.45, a radius of about 8 and an alpha of about 0.41.
        if (pings != null && pings.size > 0) {
            for (JsonValue p : pings) {
                float px = left + p.getFloat("x", 0) / MAP * s;
                float py = bottom + p.getFloat("y", 0) / MAP * s;
                float wave = ((time - p.getFloat("time", time)) * 1.8f) % 1f;
                int pt = p.getInt("type", 1);
                Color pc = pt == 2 || pt == 6 || pt == 7 ? PcKit.CRIMSON_SOFT
                    : pt == 3 ? UiCanvas.GOLD : PcKit.JADE_GLOW;
                TMP_COL.set(pc.r, pc.g, pc.b, (1f - wave) * 0.75f);
                gc.orb(px, py, 3f + 11f * wave, TMP_COL);
            }
        }
        // 当前镜头视野框
        Arena arena = gc.arena();
        // The camera frame converts the view size to minimap units and centres it on the camera,
        // clamped to stay inside the map. The outline is capped at the minimap size.
        if (arena != null) {
            float vw = arena.viewWorldWidth() / MAP * s;
            float vh = arena.viewWorldHeight() / MAP * s;
            float vx = MathUtils.clamp(left + arena.camX / MAP * s - vw * 0.5f, left, left + s - vw);
            float vy = MathUtils.clamp(bottom + arena.camY / MAP * s - vh * 0.5f, bottom, bottom + s - vh);
            gc.outline(vx, vy, Math.min(vw, s), Math.min(vh, s), 1.4f, Color.WHITE);
        }
    }

    // ================= 状态提示浮层 =================

    private void renderStatusOverlays(GameClient gc, JsonValue me, float w, float bot) {
        float cx = w * 0.5f;
        // Banners stack upward from 134 units above the bottom edge, and each one raises the next.
        float stackY = bot + 134;
        float resp = me.getFloat("respawn", 0f);
        if (resp > 0.1f) {
            // While the hero is dead, cast aim and attack-move are cleared every frame, so neither
            // carries into respawn.
            attackMoveArmed = false;
            armedCastSlot = -1;
            gc.rect(cx - 134, stackY, 268, 34, PcKit.GLASS_DEEP);
            gc.outline(cx - 134, stackY, 268, 34, 1.4f, PcKit.CRIMSON_SOFT);
            gc.fit("已阵亡 · " + (int) Math.ceil(resp) + " 秒后重聚仙躯", cx, stackY + 23, 0.44f, 250, PcKit.CRIMSON_SOFT);
            stackY += 40;
        }
        float rec = me.getFloat("recall", 0f);
        if (rec > 0.05f) {
            float max = Math.max(1f, me.getFloat("recallMax", 8f));
            // Recall progress fills as the remaining time drops. Example: 6 s left of 8 gives 1 −
            // 6/8 = 0.25 filled. recallMax defaults to 8 and is floored at 1.
            float prog = MathUtils.clamp(1f - rec / max, 0, 1);
            float bw = 240;
            float bh = 22;
            float bx = cx - bw * 0.5f;
            gc.rect(bx, stackY, bw, bh, PcKit.GLASS_DEEP);
            gc.rect(bx + 2, stackY + 2, (bw - 4) * prog, bh - 4, PcKit.JADE_GLOW);
            gc.outline(bx, stackY, bw, bh, 1.2f, UiCanvas.GOLD);
            gc.fit("御剑回城中  " + String.format("%.1fs", rec), cx, stackY + 16, 0.36f, bw - 12, UiCanvas.INK);
            stackY += 28;
        }
        if (armedCastSlot >= 0) {
            // Slots 0–5 map to Q, W, E, R, D and F; any higher slot shows ?.
            String key = armedCastSlot < 6 ? "QWERDF".substring(armedCastSlot, armedCastSlot + 1) : "?";
            gc.rect(cx - 118, stackY, 236, 24, PcKit.GLASS_DEEP);
            gc.outline(cx - 118, stackY, 236, 24, 1, PcKit.JADE_GLOW);
            gc.fit("常规施法 [" + key + "] · 左键施放 / 右键取消", cx, stackY + 17, 0.33f, 226, PcKit.GOLD_BRIGHT);
            stackY += 28;
        }
        if (attackMoveArmed) {
            gc.rect(cx - 110, stackY, 220, 24, PcKit.GLASS_DEEP);
            gc.outline(cx - 110, stackY, 220, 24, 1, PcKit.CRIMSON_SOFT);
            gc.fit("攻击移动 [A] · 左键确认 / 右键取消", cx, stackY + 17, 0.33f, 210, PcKit.GOLD_BRIGHT);
        }
    }

    // ================= 信号轮盘（八向） =================

    private void renderPingWheel(GameClient gc) {
        // Draws the eight options and highlights the sector the pointer is in, using the same
        // 18-unit dead zone and sector maths as finishPingWheel so the highlight matches what a
        // release would send. The centre label marks the dead-zone choice.
        float cx = pingScreenU;
        float cy = pingScreenV;
        float outerR = 92f;
        float innerR = 26f;
        gc.orb(cx, cy, outerR + 3, UiCanvas.GOLD);
        gc.orb(cx, cy, outerR, PcKit.GLASS_DEEP);
        gc.orb(cx, cy, innerR, PcKit.GLASS_JADE);
        gc.fit("常规", cx, cy + 6, 0.34f, 44, PcKit.GOLD_BRIGHT);
        float dx = gc.mouseU() - cx;
        float dy = gc.mouseV() - cy;
        int hovered = -1;
        if (Math.hypot(dx, dy) > 18) {
            float ang = MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees;
            if (ang < 0) {
                ang += 360f;
            }
            hovered = (int) Math.floor(((450f - ang) % 360f + 22.5f) / 45f) & 7;
        }
        for (int i = 0; i < 8; i++) {
            // Option i sits at 90° − 45° × i on a ring of radius 62, so index 0 is at the top and
            // indices run clockwise.
            float rad = (90f - i * 45f) * MathUtils.degreesToRadians;
            float px = cx + MathUtils.cos(rad) * 62;
            float py = cy + MathUtils.sin(rad) * 62;
            boolean active = i == hovered;
            gc.orb(px, py, active ? 22 : 18, active ? UiCanvas.SELECTED : PcKit.BRONZE_FILL);
            gc.fit(PING_LABELS[i], px, py + 5, 0.28f, 40, active ? PcKit.GOLD_BRIGHT : PcKit.WHITE_SOFT);
        }
    }

    /** 推荐加点键位：先按 levelOrder 中下一级，再 R（可学时），再 Q→W→E。 */
    private static int recommendedLearnSlot(JsonValue meta, JsonValue lvlArr, JsonValue learnArr) {
        // Without a canLearn array, no slot is recommended.
        if (learnArr == null) {
            return -1;
        }
        // The sum of the Q–R ranks is the number of points already spent, and it indexes
        // levelOrder. Example: ranks 1, 0, 1, 0 sum to 2, so the third entry of levelOrder is the
        // next pick.
        int totalRanks = 0;
        if (lvlArr != null) {
            for (int i = 0; i < Math.min(4, lvlArr.size); i++) {
                totalRanks += lvlArr.getInt(i);
            }
        }
        JsonValue order = meta != null ? meta.get("levelOrder") : null;
        // The levelOrder pick is used only if that skill can be learned now. Otherwise, or when
        // the order is missing, used up or names an unknown key, R wins if learnable, then the
        // first learnable slot from Q.
        if (order != null && totalRanks < order.size) {
            String want = order.getString(totalRanks);
            int idx = "Q".equals(want) ? 0 : "W".equals(want) ? 1 : "E".equals(want) ? 2 : "R".equals(want) ? 3 : -1;
            if (idx >= 0 && idx < learnArr.size && learnArr.getBoolean(idx)) {
                return idx;
            }
        }
        if (learnArr.size > 3 && learnArr.getBoolean(3)) {
            return 3;
        }
        for (int i = 0; i < Math.min(4, learnArr.size); i++) {
            if (learnArr.getBoolean(i)) {
                return i;
            }
        }
        return -1;
    }

    // ================= 功法玉简（Q/W/E/R 专精） =================
    // 左列：被动 + 四个技能行；右列：属性卡、加点推荐、实战连招

    void renderSkillCodex(GameClient gc, JsonValue me) {
        float w = gc.width();
        float h = 720f;
        float m = gc.margin();
        // Clears buttons registered earlier this frame, so while the codex is open only its close,
        // dismiss and learn buttons respond.
        gc.clearButtons();
        gc.rect(0, -m, w, h + 2 * m, PcKit.MODAL_SCRIM);

        // The panel is at most 1040 × 626, shrinking to the canvas width minus 32 and the height
        // plus margin minus 36, and is centred on the 720-unit canvas.
        float mw = Math.min(1040f, w - 32);
        float mh = Math.min(626f, h + m - 36);
        float mx = (w - mw) * 0.5f;
        float my = (h - mh) * 0.5f;
        // A click outside the panel closes it, the same as the corner and bottom close buttons.
        PcKit.scrimDismiss(gc, mx, my, mw, mh, () -> skillCodexOpen = false);
        gc.panel(mx, my, mw, mh);

        String heroId = me.getString("heroId", gc.selectedHero());
        JsonValue meta = gc.heroMeta() != null ? gc.heroMeta().get(heroId) : null;
        int heroLv = me.getInt("level", 1);
        int skillPts = me.getInt("points", 0);

        // 标题行：英雄头像 + 称号/定位/兵器 + 可升级技能点提示
        gc.circleAvatar(heroId, mx + 42, my + mh - 28, 20);
        // The (K) hint is added only on desktop. The subtitle turns jade and mentions spare points
        // when the points field is positive.
        gc.fitLeft(gc.heroName(heroId) + (gc.desktop() ? " · 功法玉简 (K)" : " · 功法玉简"),
            mx + 70, my + mh - 13, 0.56f, mw - 240, PcKit.GOLD_BRIGHT);
        gc.fitLeft(gc.heroInfo(heroId, "title", "") + " · " + gc.heroInfo(heroId, "role", "")
                + " · 兵器：" + gc.heroInfo(heroId, "weapon", "昆仑仙器")
                + " · Lv." + heroLv + (skillPts > 0 ? " · 可升级技能点 +" + skillPts : ""),
            mx + 70, my + mh - 36, 0.33f, mw - 180,
            skillPts > 0 ? PcKit.JADE_GLOW : UiCanvas.MINT);
        PcKit.closeCircleButton(gc, mx + mw - 28, my + mh - 28, 14, () -> skillCodexOpen = false);

        float bodyBot = my + 66;
        float bodyTop = my + mh - 60;
        // The left column takes 62% of the width after 52 units of padding. The right column gets
        // the rest after a 12-unit gap.
        float leftW = (mw - 52) * 0.62f;
        float rightX = mx + 20 + leftW + 12;
        float rightW = mx + mw - 20 - rightX;

        // === 被动 ===
        float passH = 72;
        float py = bodyTop - passH;
        PcKit.roundCard(gc, mx + 20, py, leftW, passH, PcKit.PANEL_INNER, UiCanvas.GOLD);
        gc.drawAdventureIcon(heroId + "_P", mx + 28, py + (passH - 42) * 0.5f, 42, true);
        String pName = meta != null ? meta.getString("passiveName", "天生被动") : "天生被动";
        String pDesc = meta != null ? meta.getString("passiveDesc", meta.getString("passive", "")) : "";
        gc.fitLeft("[被动] " + pName, mx + 80, py + passH - 10, 0.38f, 180, PcKit.GOLD_BRIGHT);
        PcKit.pillCard(gc, mx + 240, py + passH - 25, 62, 18, PcKit.TAB_ACTIVE_BG, UiCanvas.GOLD);
        gc.fit("天生被动", mx + 271, py + passH - 11.5f, 0.24f, 56, PcKit.GOLD_BRIGHT);
        PcKit.drawWrapped(gc, pDesc, mx + 80, py + passH - 29, leftW - 92, 0.31f, 15.5f, 3, PcKit.WHITE_SOFT);

        // === Q/W/E/R 四行 ===
        JsonValue sks = meta != null ? meta.get("skills") : null;
        JsonValue lvlArr = me.get("levels");
        JsonValue learnArr = me.get("canLearn");
        int recSlot = recommendedLearnSlot(meta, lvlArr, learnArr);
        float rowGap = 6;
        // The four skill rows share the height between the passive card and the body bottom, minus
        // four gaps, and are drawn from the top down.
        float rowH = (py - bodyBot - rowGap * 4) / 4;
        for (int i = 0; i < 4; i++) {
            int slot = i;
            float ry = py - (i + 1) * (rowH + rowGap);
            boolean learnable = learnArr != null && i < learnArr.size && learnArr.getBoolean(i);
            boolean isRec = learnable && i == recSlot;
            PcKit.roundCard(gc, mx + 20, ry, leftW, rowH,
                isRec ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_INNER,
                isRec ? PcKit.JADE_GLOW : i == 3 ? UiCanvas.GOLD : PcKit.GOLD_LINE);
            // Icon size is the row height minus 22, capped at 46. The rank pips sit 7 units below
            // the icon.
            float icoSz = Math.min(46f, rowH - 22);
            float icoY = ry + (rowH - icoSz) * 0.5f + 4;
            gc.drawAdventureIcon(heroId + "_" + SKILL_KEYS[i], mx + 28, icoY, icoSz, false);
            // 图标下方等级点：亮金即已修学
            int rank = lvlArr != null && i < lvlArr.size ? lvlArr.getInt(i) : 0;
            int maxRank = i == 3 ? 3 : 5;
            float pipStep = (icoSz - 4) / maxRank;
            for (int p = 0; p < maxRank; p++) {
                gc.rect(mx + 30 + p * pipStep, icoY - 7, Math.max(3.5f, pipStep - 2), 4,
                    p < rank ? PcKit.GOLD_BRIGHT : PcKit.SWITCH_OFF);
            }
            JsonValue sk = sks != null && i < sks.size ? sks.get(i) : null;
            String sName = sk != null ? sk.getString("name", SKILL_KEYS[i]) : SKILL_KEYS[i];
            String sDesc = sk != null ? sk.getString("desc", "") : "";
            String cdStr = sk != null ? sk.getString("cd", "") : "";
            String costStr = sk != null ? sk.getString("cost", "") : "";
            int rangeVal = sk != null ? sk.getInt("range", 0) : 0;
            // 标题行右缘：加点按钮或解锁标签占位后向左收缩
            float headerRight = mx + 20 + leftW - 10;
            // The title's right edge moves left for whatever occupies the row's top-right corner:
            // a learn button (88 wide if recommended, 68 otherwise) or, for R below level 6, a
            // 64-wide unlock tag.
            if (learnable) {
                float ubW = isRec ? 88 : 68;
                float ubX = headerRight - ubW;
                if (isRec) {
                    PcKit.goldPlaque(gc, ubX, ry + rowH - 26, ubW, 22, gc.hover(ubX, ry + rowH - 26, ubW, 22));
                    gc.fit("+ 推荐升级", ubX + ubW * 0.5f, ry + rowH - 10.5f, 0.28f, ubW - 8, PcKit.CTA_INK);
                    gc.addButton(ubX, ry + rowH - 26, ubW, 22, "", () -> gc.triggerAction("learn", slot));
                } else {
                    PcKit.tabButton(gc, ubX, ry + rowH - 26, ubW, 22, "+ 升级",
                        false, () -> gc.triggerAction("learn", slot));
                }
                headerRight = ubX - 6;
            } else if (i == 3 && heroLv < 6) {
                PcKit.pillCard(gc, headerRight - 64, ry + rowH - 24, 64, 18,
                    PcKit.SWITCH_OFF, PcKit.GOLD_DIM);
                gc.fit("Lv.6 解锁", headerRight - 32, ry + rowH - 10.5f, 0.24f, 58, PcKit.MUTED);
                headerRight -= 70;
            }
            JsonValue tags = sk != null ? sk.get("tags") : null;
            String tag0 = tags != null && tags.size > 0 ? tags.getString(0) : "";
            String titleLine = "[" + SKILL_KEYS[i] + "] " + sName + "  " + rank + "/" + maxRank;
            // 72 units are kept for the first tag when there is one. The tag then sits just after
            // the measured title, but never past headerRight − 64.
            gc.fitLeft(titleLine, mx + 82, ry + rowH - 9, 0.37f,
                headerRight - (mx + 82) - (tag0.isEmpty() ? 0 : 72), PcKit.JADE_GLOW);
            if (!tag0.isEmpty()) {
                float tagX = Math.min(headerRight - 64, mx + 86 + gc.measureWidth(titleLine, 0.37f) + 6);
                PcKit.pillCard(gc, tagX, ry + rowH - 24, 62, 18, PcKit.GLASS_JADE, PcKit.GOLD_LINE);
                gc.fit(tag0, tagX + 31, ry + rowH - 10.5f, 0.24f, 56, PcKit.GOLD_SOFT);
            }
            StringBuilder metaSb = new StringBuilder();
            // Cooldown is listed only when it is non-empty and not "0".
            if (!cdStr.isEmpty() && !"0".equals(cdStr)) {
                metaSb.append("冷却 ").append(cdStr).append("s");
            }
            // Cost strings made of zeros, such as "0" or "0/0/0", count as no cost and show 无消耗.
            // Range is appended only when positive.
            if (!costStr.isEmpty() && !"0".equals(costStr) && !costStr.matches("0(/0)*")) {
                if (metaSb.length() > 0) {
                    metaSb.append("  ·  ");
                }
                metaSb.append("消耗 ").append(costStr);
            } else {
                if (metaSb.length() > 0) {
                    metaSb.append("  ·  ");
                }
                metaSb.append("无消耗");
            }
            if (rangeVal > 0) {
                metaSb.append("  ·  距离 ").append(rangeVal);
            }
            gc.fitLeft(metaSb.toString(), mx + 82, ry + rowH - 27, 0.27f, leftW - 92, PcKit.GOLD_SOFT);
            PcKit.drawWrapped(gc, sDesc, mx + 82, ry + rowH - 42, leftW - 92, 0.29f, 13.5f, 4,
                PcKit.WHITE_SOFT);
        }

        // === 右列：当前属性 ===
        float c1H = 114;
        // Attribute card: eight cells in two columns, 19 units per row, with health in emerald and
        // attack and ability power in soft gold. Attack speed uses the same two-decimal formatting
        // as the console.
        float c1Y = bodyTop - c1H;
        PcKit.roundCard(gc, rightX, c1Y, rightW, c1H, PcKit.PANEL_INNER, UiCanvas.GOLD);
        gc.fitLeft("当前道体属性", rightX + 12, c1Y + c1H - 12, 0.39f, 140, PcKit.GOLD_BRIGHT);
        gc.fitRight("射程 " + me.getInt("atkRange", 175)
                + (me.getBoolean("ranged", false) ? " · 远程" : " · 近战"),
            rightX + rightW - 12, c1Y + c1H - 12, 0.28f, 140, UiCanvas.MINT);
        int asInt = Math.round(me.getFloat("as", 0.7f) * 100);
        String asStr = (asInt / 100) + "." + (asInt % 100 < 10 ? "0" : "") + (asInt % 100);
        String[] statCells = {"生命 " + me.getInt("hp", 0) + "/" + me.getInt("max", 0),
            "攻击 " + me.getInt("ad", 0), "法强 " + me.getInt("ap", 0),
            "护甲 " + me.getInt("armor", 0), "魔抗 " + me.getInt("mr", 0), "攻速 " + asStr,
            "移速 " + me.getInt("ms", 340), "冷却 " + me.getInt("cdr", 0) + "%"};
        float scW = (rightW - 24) / 2;
        for (int i = 0; i < statCells.length; i++) {
            float sx = rightX + 12 + i % 2 * scW;
            float sy = c1Y + c1H - 36 - i / 2 * 19;
            gc.fitLeft(statCells[i], sx, sy, 0.30f, scW - 6,
                i == 0 ? PcKit.EMERALD_HP : i < 3 ? PcKit.GOLD_SOFT : PcKit.WHITE_SOFT);
        }

        // === 右列：加点推荐（每行 9 级，最多 18 级，当前等级高亮） ===
        float c2H = 128;
        float c2Y = c1Y - 10 - c2H;
        PcKit.roundCard(gc, rightX, c2Y, rightW, c2H, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        String orderTitle = meta != null ? meta.getString("orderTitle", "主E副Q · 有R点R")
            : "主E副Q · 有R点R";
        gc.fitLeft("功法加点推荐", rightX + 12, c2Y + c2H - 11, 0.38f, 130, PcKit.JADE_GLOW);
        gc.fitRight(orderTitle, rightX + rightW - 12, c2Y + c2H - 11, 0.29f, rightW - 144, PcKit.GOLD_BRIGHT);
        JsonValue order = meta != null ? meta.get("levelOrder") : null;
        if (order != null && order.size > 0) {
            // Level order grid: nine cells per row and up to 18 levels. The cell for the current
            // level is highlighted, and R cells use cinnabar.
            float cellW = (rightW - 24 - 32) / 9;
            for (int i = 0; i < Math.min(18, order.size); i++) {
                int row = i / 9;
                int col = i % 9;
                float bx = rightX + 12 + col * (cellW + 4);
                float by = c2Y + c2H - 64 - row * 40;
                String k = order.getString(i);
                // Cell i stands for level i + 1, so at level 7 the seventh cell (index 6) lights
                // up.
                boolean curLv = i + 1 == heroLv;
                gc.fit(Integer.toString(i + 1), bx + cellW * 0.5f, by + 31, 0.21f, cellW,
                    curLv ? PcKit.GOLD_BRIGHT : PcKit.MUTED);
                PcKit.roundCard(gc, bx, by, cellW, 21,
                    curLv ? PcKit.GOLD_BTN_TOP : "R".equals(k) ? PcKit.ROLE_CINNABAR : PcKit.GLASS_JADE,
                    curLv ? Color.WHITE : "R".equals(k) ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
                gc.fit(k, bx + cellW * 0.5f, by + 15.5f, 0.28f, cellW - 2, curLv ? PcKit.CTA_INK : PcKit.WHITE_SOFT);
            }
        }

        // === 右列：实战连招 ===
        float c3H = Math.max(150f, c2Y - 10 - bodyBot);
        // The combo card takes the rest of the right column down to the body bottom, and is at
        // least 150 tall.
        PcKit.roundCard(gc, rightX, bodyBot, rightW, c3H, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        float ty = bodyBot + c3H - 12;
        String comboName = meta != null ? meta.getString("comboName", "招牌连招") : "招牌连招";
        String comboSeq = meta != null ? meta.getString("comboSeq", "Q → A → W → E → R")
            : "Q → A → W → E → R";
        String comboDesc = meta != null ? meta.getString("comboDesc", "") : "";
        String lv6Tip = meta != null ? meta.getString("lv6Tip", "") : "";
        gc.fitLeft("实战连招心法 · " + comboName, rightX + 12, ty, 0.37f, rightW - 24, PcKit.GOLD_BRIGHT);
        ty -= 24;
        PcKit.pillCard(gc, rightX + 12, ty - 20, rightW - 24, 24, PcKit.TAB_ACTIVE_BG, PcKit.JADE_GLOW);
        gc.fit(comboSeq, rightX + rightW * 0.5f, ty - 3.5f, 0.36f, rightW - 36, PcKit.GOLD_BRIGHT);
        ty -= 30;
        // drawWrapped returns the y below its text, which becomes the next cursor after 6 units of
        // spacing. The level-6 tip is drawn only if more than 24 units remain above the card
        // bottom.
        ty = PcKit.drawWrapped(gc, comboDesc, rightX + 12, ty, rightW - 24, 0.29f, 14.5f, 4, PcKit.WHITE_SOFT) - 6;
        if (!lv6Tip.isEmpty() && ty > bodyBot + 24) {
            gc.rect(rightX + 12, ty + 6, rightW - 24, 1, PcKit.GOLD_LINE);
            PcKit.drawWrapped(gc, "【六级质变】" + lv6Tip, rightX + 12, ty - 4,
                rightW - 24, 0.28f, 14f, 3, UiCanvas.MINT);
        }

        // On desktop the close button also shows the K / ESC hint.
        gc.buttonSized(gc.desktop() ? "关闭 (K / ESC)" : "关闭功法玉简",
            w * 0.5f - 104, my + 20, 208, 36, false, () -> skillCodexOpen = false);
    }

    private void jumpTo(GameClient gc, float wx, float wy) {
        // Camera jumps need an arena; without one the click does nothing.
        if (gc.arena() != null) {
            gc.arena().jumpCamera(wx, wy);
        }
    }

    private void queueTooltip(float x, float y, String title, String sub, String[] lines) {
        // Stores one tooltip for the end of render. Lines beyond four are ignored, and missing
        // ones become empty strings.
        hasHoverTip = true;
        hoverAnchorX = x;
        hoverAnchorY = y;
        hoverTitle = title;
        hoverSub = sub;
        for (int i = 0; i < tooltipLines.length; i++) {
            tooltipLines[i] = lines != null && i < lines.length ? lines[i] : "";
        }
    }

    /**
     * Splits text into fixed 19-character chunks, ignoring word boundaries, for at most four
     * lines, and drops the rest. Example: 50 characters give chunks of 19, 19 and 12 plus one
     * empty line. Null or empty text gives four empty lines.
     */
    private static String[] wrapDesc(String text) {
        String[] out = {"", "", "", ""};
        if (text == null || text.isEmpty()) {
            return out;
        }
        int maxChars = 19;
        int line = 0;
        for (int pos = 0; pos < text.length() && line < out.length; ) {
            int end = Math.min(text.length(), pos + maxChars);
            out[line++] = text.substring(pos, end);
            pos = end;
        }
        return out;
    }
}
