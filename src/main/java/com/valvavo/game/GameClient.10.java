/*
 * Drives the battle side of a libGDX client: it starts online or spectated matches, shuts battles
 * down, and draws the mobile minimap, scoreboard rows and pause sheet. Both start paths build a
 * JSON config, prepare the arena and caches, create a Simulation, then switch the page to BATTLE.
 * Any throwable goes to failure, which logs and records it, then either rethrows or shows a notice
 * and calls leave. leave resets overlay flags and touch tracking and closes the simulation. It
 * then either reports the result to a hybrid host or returns to the lobby. Rendering reads the
 * latest frame snapshot.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

public final class GameClient extends ApplicationAdapter implements UiCanvas {
    private enum Page { HYBRID_IDLE, GATE, LOBBY, HALL, PARTY, ACCOUNT, HEROES, ROLES, PROFILE, WELFARE, ROOM, BATTLE, OVER, FEEDBACK }
    private static final Color GOLD_LIGHT = Color.valueOf("fff0ba");
    private static final Color BLUE_TEAM = Color.valueOf("5df2f5"), RED_TEAM = Color.valueOf("ff6e6e");
    private static final Color GOLD_LINE = Color.valueOf("dfb65866");
    private static final Color DEEP_JADE = Color.valueOf("0d343ce6"), MAP_TINT = Color.valueOf("08262e30");
    private final Host host;
    private final boolean desktop;
    private PcSettings pcSettings;
    private float margin, width;
    private Page page = Page.GATE;
    /**
     * Latest battle snapshot; minimap and panelOpen read it, and minimap dereferences it without a
     * null check, so it must hold a frame while in BATTLE.
     */
    private JsonValue frame;
    private static final Color SHADE = Color.valueOf("082f3677"), GOLD = Color.valueOf("efce82");
    private static final Color JADE = Color.valueOf("103c42f2"), MINT = Color.valueOf("a8e7d4"), RIM = Color.valueOf("6da99c");
    private String hero = "pk_jianxian";
    private boolean hybridFallback;
    /**
     * Match id reported to the hybrid host when leave runs; cleared there after use.
     */
    private String hybridMatchId = "";
    /**
     * Reused by the pause sheet's restart button to replay the same local mode and AI level.
     */
    private String lastLocalMode = "classic_5v5", lastLocalAi = "normal";
    private String lastOnlineMapMode = "5v5", lastOnlineRuleset = "bot";
    private static final Color SELECTED = Color.valueOf("25675f");
    private int qualityLevel = 1;
    private boolean showFps = true;
    private boolean floatingJoystick = true;
    private boolean battlePauseOpen, minimapExpanded;
    private boolean battleShopOpen, battleScoreOpen;
    private String end = "";
    private final PcBattleHud pcBattleHud = new PcBattleHud();
    private final PcBattleShop pcBattleShop = new PcBattleShop();
    private final PcBattleScoreboard pcBattleScoreboard = new PcBattleScoreboard();
    private Account account;
    private GameAudio audio;
    private Arena arena;
    private Simulation sim;
    private AdventureHost adventure;
    private JsonValue controlLayout;
    private static final Color PAPER = Color.valueOf("e8efe4"), INK = Color.valueOf("123c3c"), RED = Color.valueOf("ef8367");
    private SpriteBatch batch;
    /**
     * Touch pointer ids for joystick, drag and attack; -1 means no pointer is bound, and leave
     * resets all three.
     */
    private int stick = -1, drag = -1, attacking = -1;
    /**
     * Aim point passed with every sim.action call; both coordinates are reset to 1100 whenever a
     * battle starts.
     */
    private float stickDX, stickDY, aimX = 1100f, aimY = 1100f;
    private boolean stickFloatingActive;
    /**
     * Spectating sends no modeId and sets spectate true; the camera is reset unlocked on every
     * platform.
     */
    private void beginSpectate(JsonValue waiting) {
        try {
            String matchId = waiting.getString("matchId", "");
            // A missing matchId leaves the page unchanged and only shows a notice.
            if (matchId.isEmpty()) { notice("该对局暂不可观战"); return; }
            String socketUrl = account.socketUrl(waiting.getString("wsPath", "/ws/battle"));
            JsonValue config = new JsonValue(JsonValue.ValueType.object);
            config.addChild("hero", new JsonValue(hero));
            config.addChild("matchId", new JsonValue(matchId));
            config.addChild("token", new JsonValue(account.token));
            config.addChild("wsUrl", new JsonValue(socketUrl));
            config.addChild("spectate", new JsonValue(true));
            // The arena must exist before its camera is reset, and caches are cleared before the
            // new Simulation starts filling them.
            ensureArena(); prepareBattleMemory(); arena.resetCamera(false); clearBattleCaches();
            sim = new Simulation(config.toJson(JsonWriter.OutputType.json), account.http, socketUrl);
            page = Page.BATTLE; aimX = aimY = 1100f;
        } catch (Throwable e) { failure(e); }
    }
    /**
     * A null match falls back to a local classic 5v5 battle with normal AI.
     */
    private void begin(JsonValue matched) {
        if (matched == null) { beginLocal("classic_5v5", "normal"); return; }
        try {
            String wsPath = matched.getString("wsPath", "/ws/battle");
            // Only the default battle socket path is handled here; any other path returns to the
            // lobby without creating a simulation.
            if (!"/ws/battle".equals(wsPath)) {
                notice("请在原设备完成当前模式的对局");
                page = Page.LOBBY;
                return;
            }
            String socketUrl = account.socketUrl("/ws/battle");
            JsonValue config = new JsonValue(JsonValue.ValueType.object);
            config.addChild("hero", new JsonValue(hero));
            String modeId = matched.getString("modeId", "");
            String mapMode = matched.getString("mapMode", "5v5");
            String ruleset = matched.getString("ruleset", "standard");
            // The remembered ruleset maps "standard" to "bot"; for example, mapMode "3v3" with
            // ruleset "standard" stores "3v3" and "bot".
            lastOnlineMapMode = mapMode; lastOnlineRuleset = "standard".equals(ruleset) ? "bot" : ruleset;
            // Derives modeId when the server omits it: "aram" in either field wins, "urf" only
            // from the ruleset, otherwise mapMode decides. For example, ruleset "standard" with
            // mapMode "1v1" gives classic_1v1, and unknown values give classic_5v5.
            if (modeId.isEmpty()) {
                modeId = "aram".equals(ruleset) || "aram".equals(mapMode) ? "aram"
                    : "urf".equals(ruleset) ? "urf" : "3v3".equals(mapMode) ? "classic_3v3" : "1v1".equals(mapMode) ? "classic_1v1" : "classic_5v5";
            }
            config.addChild("modeId", new JsonValue(modeId));
            config.addChild("matchId", new JsonValue(matched.getString("matchId")));
            config.addChild("token", new JsonValue(account.token));
            config.addChild("wsUrl", new JsonValue(socketUrl));
            // Mobile always starts with the camera locked; desktop follows the PC setting.
            ensureArena(); prepareBattleMemory(); arena.resetCamera(!desktop || pcSettings.cameraLockDefault()); clearBattleCaches();
            sim = new Simulation(config.toJson(JsonWriter.OutputType.json), account.http, socketUrl);
            page = Page.BATTLE; aimX = aimY = 1100f;
        } catch (Throwable e) { failure(e); }
    }
    /**
     * In smoke mode or with the valvavo.failFast system property, Errors are rethrown unchanged
     * and other throwables are wrapped, so the notice and leave steps never run.
     */
    private void failure(Throwable e) {
        if (Gdx.app != null) Gdx.app.error("GameClient", "battle failure", e);
        host.recordError("battle", e);
        if (host.smoke() || Boolean.getBoolean("valvavo.failFast")) {
            if (e instanceof Error error) throw error;
            throw new IllegalStateException(e);
        }
        // OutOfMemoryError gets its own memory message; every other failure shows the generic
        // retry text.
        notice(e instanceof OutOfMemoryError ? "设备内存不足，请关闭后台应用后重试" : "未能进入对局，请重试");
        leave();
    }
    private void leave() {
        battleShopOpen = false;
        battleScoreOpen = false;
        battlePauseOpen = false;
        minimapExpanded = false;
        // With an adventure active, the scene is released on every platform. Without one, only
        // mobile releases it and desktop keeps the arena scene loaded.
        if (adventure != null) {
            adventure.close();
            adventure = null;
            if (arena != null) arena.releaseScene();
        } else if (!desktop && arena != null) arena.releaseScene();
        controlLayout = null;
        // Clears every bound pointer and the stick offset so a later battle does not start with
        // stale input.
        attacking = drag = stick = -1; stickDX = stickDY = 0f; stickFloatingActive = false;
        if (sim != null) sim.close();
        sim = null;
        // In hybrid web UI mode, the result goes to the host as JSON instead of returning to the
        // lobby. aborted is true when leave runs while the page is still BATTLE.
        if (host.hybridWebUi() && !hybridFallback) {
            JsonValue result = new JsonValue(JsonValue.ValueType.object);
            result.addChild("result", new JsonValue(end == null ? "" : end));
            result.addChild("aborted", new JsonValue(page == Page.BATTLE));
            result.addChild("matchId", new JsonValue(hybridMatchId == null ? "" : hybridMatchId));
            // Local state is cleared before the host callback runs.
            end = ""; hybridMatchId = ""; page = Page.HYBRID_IDLE;
            host.onHybridBattleEnded(result.toJson(JsonWriter.OutputType.json));
            return;
        }
        page = Page.LOBBY;
        refreshLobbyOnlineData();
    }
    /**
     * Adventures ask the simulation to leave instead of prompting. Otherwise the warning text
     * depends on whether socketEpoch marks an online battle.
     */
    private void askLeave() {
        if (adventure != null) { action("leave", 0); return; }
        Simulation owner = sim;
        String warning = frame != null && frame.getInt("socketEpoch") > 0 ? "离开后对局将继续，可从联网演武返回。确认离开？" : "离开会结束本地对局。确认离开？";
        // The captured simulation makes a late confirmation do nothing if a different battle, or
        // none, is active by then.
        prompt(warning, new String[0], labels -> { if (sim == owner) leave(); });
    }
    /**
     * Forwards with the current aim point; a failure inside the simulation goes through the same
     * failure path as battle start.
     */
    private void action(String action, int ability) {
        try { if (sim != null) sim.action(action, aimX, aimY, ability); }
        catch (Throwable e) { failure(e); }
    }
    /**
     * Unit world coordinates are divided by 14870 and scaled to the map size. For example, x =
     * 7435 on a 168 map gives 84, which is then clamped so the marker stays inside the frame.
     */
    private void minimap() {
        float left = desktop ? 18f : safeLeft() + 14f;
        float size = desktop ? 158f : (minimapExpanded ? 248 : 168);
        float bottom = desktop ? 544f + margin : 720f + margin - 12f - size;
        rect(left - 2, bottom - 2, size + 4, size + 4, GOLD);
        // Desktop never loads the map image and always draws the fallback: two diagonals of 39
        // small squares.
        Texture mapTexture = desktop ? null : mobileArt("rift_lane_map.jpg");
        if (mapTexture != null) { batch.draw(mapTexture, left, bottom, size, size); rect(left, bottom, size, size, MAP_TINT); }
        else {
            rect(left, bottom, size, size, JADE);
            for (int i = 0; i < 39; i++) { rect(left + i * 4, bottom + i * 4, 5, 5, SELECTED); rect(left + i * 4, bottom + 152 - i * 4, 5, 5, RIM); }
        }
        for (JsonValue unit : frame.get("units")) {
            // A unit is drawn only when the boolean flags at indices 11 and 19 are both true.
            if (!unit.getBoolean(11) || !unit.getBoolean(19)) continue;
            boolean self = unit.getInt(0) == frame.getInt("id"); String kind = unit.getString(1), team = unit.getString(2);
            float radiusHint = self ? 6.5f : kind.equals("hero") ? 5f : kind.equals("turret") || kind.equals("nexus") ? 3.5f : 1.5f;
            float edge = radiusHint + 2.5f;
            float x = MathUtils.clamp(unit.getFloat(3) / 14870f * size, edge, size - edge), y = MathUtils.clamp(unit.getFloat(4) / 14870f * size, edge, size - edge);
            Color tone = self ? GOLD : team.equals("neutral") ? RIM : team.equals(frame.getString("team")) ? BLUE_TEAM : RED_TEAM;
            // Non-hero units other than the player are drawn as squares: 3.5 half-size for turrets
            // and nexus, 1.5 for anything else.
            if (!self && !kind.equals("hero")) { rect(left + x - radiusHint, bottom + y - radiusHint, radiusHint * 2, radiusHint * 2, tone); continue; }
            float radius = desktop ? self ? 8.5f : 7.2f : self ? 11.5f : 9.5f;
            float avatarEdge = radius + 3.5f;
            // Heroes are re-clamped with the larger avatar radius. For example, the desktop self
            // marker has radius 8.5, so the edge is 12 and x stays within 12 to 146 on the 158
            // map.
            x = MathUtils.clamp(unit.getFloat(3) / 14870f * size, avatarEdge, size - avatarEdge);
            y = MathUtils.clamp(unit.getFloat(4) / 14870f * size, avatarEdge, size - avatarEdge);
            orb(left + x, bottom + y, radius + 1.8f, tone); orb(left + x, bottom + y, radius, INK);
            // The hero id at index 7 is optional; without it, a plain colored orb replaces the
            // avatar.
            String heroId = unit.size > 7 && !unit.get(7).isNull() ? unit.getString(7) : "";
            if (!heroId.isEmpty()) circleAvatar(heroId, left + x, bottom + y, radius - .8f); else orb(left + x, bottom + y, radius - .8f, tone);
        }
        // Mobile only: the button toggles the map between 168 and 248 pixels.
        if (!desktop) {
            float toggleX = left + size + 6f, toggleY = bottom;
            PcKit.roundCard(this, toggleX, toggleY, 38f, 38f, PcKit.PANEL_BASE, GOLD);
            fit(minimapExpanded ? "-" : "+", toggleX + 19f, toggleY + 28f, 0.6f, 30f, PcKit.GOLD_BRIGHT);
            addButton(toggleX - 4f, toggleY - 4f, 46f, 46f, "缩放地图", () -> minimapExpanded = !minimapExpanded);
        }
    }
    /**
     * Reports whether any overlay is showing, including an adventure frame that carries a cells
     * grid.
     */
    private boolean panelOpen() {
        return battleShopOpen || battleScoreOpen || battlePauseOpen || pcBattleHud.skillCodexOpen()
            || frame != null && adventure != null && frame.get("adventure").has("cells");
    }

    /**
     * Draws one 50 pixel row. Text is right-aligned from endX, which moves 34 pixels left for the
     * MVP row to leave room for the crown. Six item slots are always drawn and are filled from the
     * items array.
     */
    private void drawMobileScoreRow(JsonValue row, float rx, float ry, float rw, boolean isBlue, boolean isMvp, Texture crownTex) {
        boolean isSelfEntry = row.getBoolean("self", false), alive = row.getBoolean("alive", true);
        rect(rx, ry, rw, 50f, isSelfEntry ? SELECTED : DEEP_JADE);
        outline(rx, ry, rw, 50f, isSelfEntry ? 1.5f : 1f, isSelfEntry ? GOLD : isBlue ? RIM : RED);
        String hid = row.getString("heroId", "");
        if (!hid.isEmpty()) avatar(hid, rx + 5f, ry + 7f, 36f);
        Color nc = isSelfEntry ? GOLD_LIGHT : alive ? PAPER : RIM;
        float maxNameW = rw * 0.38f;
        float endX = rx + rw - (isMvp ? 34f : 8f);
        fitLeft("Lv." + row.getInt("level", 1) + " " + row.getString("hero", ""), rx + 46f, ry + 43f, 0.42f, maxNameW, nc);
        fitRight(row.getInt("gold", 0) + "金", endX, ry + 43f, 0.39f, 68f, GOLD_LIGHT);
        fitRight("补" + row.getInt("cs", 0), endX - 72f, ry + 43f, 0.39f, 48f, MINT);
        fit(row.getInt("k", 0) + "/" + row.getInt("d", 0) + "/" + row.getInt("a", 0), endX - 148f, ry + 43f, 0.42f, 66f, PAPER);
        JsonValue items = row.get("items");
        for (int s = 0; s < 6; s++) {
            float ix = rx + 46f + s * 22f;
            rect(ix, ry + 4f, 18f, 18f, SHADE);
            outline(ix, ry + 4f, 18f, 18f, 1f, GOLD_LINE);
            if (items != null && s < items.size) {
                JsonValue item = items.get(s);
                // Null or missing entries leave the slot empty.
                String iid = item != null && !item.isNull() ? item.asString() : "";
                if (!iid.isEmpty()) image(iid, ix + 1f, ry + 5f, 16f, false);
            }
        }
        if (isMvp && crownTex != null) batch.draw(crownTex, rx + rw - 31f, ry + 11f, 26f, 26f);
    }
    private void battleScoreSheet() { pcBattleScoreboard.render(this, frame); }
    private void battleShopSheet(JsonValue me) { pcBattleShop.render(this, me); }
    /**
     * Desktop delegates to the HUD's menu. Mobile centers a 540 by 466 panel within the width and
     * the 720 pixel design height.
     */
    private void battlePauseSheet() {
        if (desktop) { pcBattleHud.renderPauseMenu(this, frame); return; }
        float ox = 540f, oy = 466f, px = (width - ox) * 0.5f, py = (720f - oy) * 0.5f;
        rect(0f, -margin, width, 720f + 2f * margin, PcKit.MODAL_SCRIM);
        PcKit.scrimDismiss(this, px, py, ox, oy, () -> battlePauseOpen = false);
        panel(px, py, ox, oy);
        label("战局暂歇 · 系统设置", width * 0.5f, py + oy - 22f, 0.66f, PcKit.GOLD_BRIGHT);
        PcKit.closeCircleButton(this, px + ox - 28f, py + oy - 28f, 14f, () -> battlePauseOpen = false);
        float rowX = px + 28f, rowW = ox - 56f, halfW = (rowW - 12f) * 0.5f, rowY = py + oy - 104f;
        buttonSized("继续征战", rowX, rowY, rowW, 44f, true, () -> battlePauseOpen = false);
        rowY -= 52f;
        buttonSized("查看功法与技能详情", rowX, rowY, rowW, 40f, false, () -> { battlePauseOpen = false; pcBattleHud.setSkillCodexOpen(true); });
        rowY -= 60f;
        String[] qLabels = {"流畅", "均衡", "高清"};
        PcKit.toggleRow(this, rowX, rowY, halfW, 48f, "游戏音效", null, audio.enabled(), audio::toggle);
        // Each tap cycles quality through 0, 1 and 2, then back to 0.
        PcKit.optionRow(this, rowX + halfW + 12f, rowY, halfW, 48f, "3D 画质", null, qLabels[qualityLevel], () -> setQualityLevel((qualityLevel + 1) % 3));
        rowY -= 56f;
        PcKit.optionRow(this, rowX, rowY, halfW, 48f, "摇杆方式", null, floatingJoystick ? "跟随触控" : "固定中心", this::toggleFloatingJoystick);
        PcKit.toggleRow(this, rowX + halfW + 12f, rowY, halfW, 48f, "帧率显示", null, showFps, this::toggleShowFps);
        rowY -= 22f;
        float dividerW = rowW * 0.5f - 54f;
        rect(rowX, rowY, dividerW, 1f, PcKit.GOLD_LINE);
        rect(width * 0.5f + 54f, rowY, dividerW, 1f, PcKit.GOLD_LINE);
        fit("战局去留", width * 0.5f, rowY + 7f, 0.35f, 96f, PcKit.GOLD_SOFT);
        rowY -= 58f;
        // A positive socketEpoch marks an online match, which changes the restart, leave and
        // surrender behavior below.
        boolean isOnlineMatch = frame != null && frame.getInt("socketEpoch", 0) > 0;
        // Only local battles can restart, using the remembered local mode and AI; online battles
        // get a notice.
        buttonSized("重新开局", rowX, rowY, halfW, 44f, false, () -> { battlePauseOpen = false; if (!isOnlineMatch) beginLocal(lastLocalMode, lastLocalAi); else notice("联机对局暂不支持单人重开"); });
        buttonSized("返回大厅", rowX + halfW + 12f, rowY, halfW, 44f, false, () -> { battlePauseOpen = false; askLeave(); });
        rowY -= 56f;
        float battleTime = frame != null ? frame.getFloat("time", 0f) : 0f;
        // Online surrender is allowed only after 900 seconds (15:00); local battles can always end
        // early.
        boolean canSurrender = !isOnlineMatch || battleTime >= 900f;
        // When confirmed, a local battle ends as a defeat, while an online match submits a
        // surrender action and shows a notice.
        PcKit.dangerButton(this, rowX, rowY, rowW, 44f, canSurrender ? isOnlineMatch ? "发起投降" : "提前结算 / 投降" : "15:00 后可发起投降", () -> { battlePauseOpen = false; if (!canSurrender) { notice("联机对局满 15:00 后方可发起投降"); return; } prompt(isOnlineMatch ? "确认发起投降投票？" : "确认提前结束本场对局？", new String[0], labels -> { if (!isOnlineMatch) finishBattle("战败"); else { triggerAction("surrender", 1); notice("已提交投降投票"); } }); });
    }
}
