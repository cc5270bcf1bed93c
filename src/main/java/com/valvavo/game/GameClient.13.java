/*
 * Renders the game's head-up display each frame from the JSON snapshot held in frame. hud() picks
 * exactly one main view by the first matching condition: pause, shop, skill codex, scoreboard,
 * adventure sheet, spectator overlay, own-hero HUD, or a waiting screen. It then layers a ping
 * toast and any adventure message on top. Buttons are registered with callbacks that flip the
 * shared panel flags or fire actions, and those flags decide which view the next hud() call draws.
 * mobileBattleHud and battleHeader are two battle layouts built from the same frame fields (time,
 * kills, socketEpoch, rtt, barrier) and the hero object.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;

public final class GameClient extends ApplicationAdapter implements UiCanvas {
    private final PcBattleHud pcBattleHud = new PcBattleHud();
    private final boolean desktop;

    /**
     * Vertical offset that is added to top-anchored y values and subtracted from bottom-anchored
     * ones, so both screen edges shift together.
     */
    private float margin;
    /**
     * Snapshot read by every draw method; hud reads it with no null check, so it must be set
     * before hud runs.
     */
    private JsonValue frame;
    /**
     * Read only when the current frame's allies array is missing or JSON null, so the portraits
     * can still draw on a frame that omits it.
     */
    private JsonValue cachedAllies;
    private boolean showFps = true;
    private boolean battlePauseOpen;
    private boolean minimapExpanded;
    /**
     * Toast text and its expiry time; hud compares the expiry with clock, and a ping sets it to
     * clock plus 2.4.
     */
    private String pingToast = "";
    private float pingToastUntil;
    private GameAudio audio;
    private SpriteBatch batch;
    private Arena arena;
    private AdventureHost adventure;

    private static final Color DEEP_JADE = Color.valueOf("0d343ce6");
    private static final Color GOLD_LIGHT = Color.valueOf("fff0ba");
    private static final Color BLUE_TEAM = Color.valueOf("5df2f5");
    private static final Color RED_TEAM = Color.valueOf("ff6e6e");
    private static final Color CAP_DIV = Color.valueOf("efce8270");

    /**
     * Panel flags. The mobile panel buttons set one flag and clear the others, and hud checks
     * pause before shop, so if two were ever set, pause would win.
     */
    private boolean battleShopOpen;
    private boolean battleScoreOpen;

    private float width;
    private float clock;

    private static final Color GOLD = Color.valueOf("efce82");
    private static final Color JADE = Color.valueOf("103c42f2");
    private static final Color MINT = Color.valueOf("a8e7d4");
    private static final Color INK = Color.valueOf("123c3c");
    private static final Color PAPER = Color.valueOf("e8efe4");
    private static final Color RED = Color.valueOf("ef8367");
    private static final Color AZURE = Color.valueOf("61cfdf");

    /**
     * Only the first matching branch draws, so the order of conditions sets priority. The overlays
     * after the chain draw in every branch, the waiting screen included.
     */
    private void hud() {
        JsonValue me = frame.get("hero");
        JsonValue view = frame.get("adventure");
        boolean spectate = frame.getBoolean("spectate", false);
        // Pause, shop and codex sheets apply only when the player is in a battle, never in
        // adventure or spectate mode.
        if (battlePauseOpen && adventure == null && !spectate) {
            battlePauseSheet();
        } else if (battleShopOpen && adventure == null && !spectate) {
            battleShopSheet(me);
        } else if (pcBattleHud.skillCodexOpen() && adventure == null && !spectate && me != null && !me.isNull()) {
            pcBattleHud.renderSkillCodex(this, me);
        } else if (battleScoreOpen && adventure == null) {
            // With the scoreboard open on desktop, the world overlay and the PC HUD still draw
            // beneath the sheet; spectators and mobile players get the sheet alone.
            if (desktop && !spectate && me != null && !me.isNull()) {
                overhead();
                pcBattleHud.render(this, frame, me);
            }
            battleScoreSheet();
        } else if (view != null && view.has("cells")) {
            sheet(view);
        } else if (spectate) {
            overhead();
            minimap();
            // The time value is truncated and minutes are not padded: 125.7 becomes 125 seconds,
            // shown as "2:05".
            int seconds = (int) frame.getFloat("time");
            String time = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
            rect(width / 2f - 210, 646 + margin, 420, 56, JADE);
            outline(width / 2f - 210, 646 + margin, 420, 56, 1, GOLD);
            fit("实时观战   ·   青方 " + frame.getInt("blueKills", 0) + " : " + frame.getInt("redKills", 0) + " 赤方   ·   " + time, width / 2f, 684 + margin, 0.52f, 398, GOLD);
            button("退出观战", width - 122, 646 + margin, 108, false, this::leave);
            button(desktop ? "计分板 (Tab)" : "计分板", width - 258, 646 + margin, 126, false, () -> battleScoreOpen = !battleScoreOpen);
        } else if (me != null && !me.isNull()) {
            overhead();
            // An adventure view gets the adventure HUD with a keyboard dock or touch pad.
            // Otherwise desktop uses the PC HUD and mobile uses the touch layout with pad and
            // status.
            if (view != null) {
                adventureHud(me, view);
                if (desktop) keyboardDock(me); else pad(me);
                status(me);
            } else if (desktop) {
                pcBattleHud.render(this, frame, me);
            } else {
                mobileBattleHud(me);
                pad(me);
                status(me);
            }
        } else {
            label("正在接入战场…", width / 2f, 390, 0.9f, GOLD);
            button("离开", width - 121, 646 + margin, 99, false, this::askLeave);
        }
        // While a panel is open the toast is hidden, not cleared, so it reappears if the panel
        // closes before the expiry.
        if (clock < pingToastUntil && !pingToast.isEmpty() && !panelOpen()) {
            rect(width * 0.5f - 170, 560 + margin, 340, 42, DEEP_JADE);
            outline(width * 0.5f - 170, 560 + margin, 340, 42, 1, GOLD);
            fit(pingToast, width * 0.5f, 591 + margin, 0.48f, 320, GOLD_LIGHT);
        }
        if (view != null) {
            String note = view.getString("message", "");
            if (!note.isEmpty()) {
                // When a panel covers the centre, the message moves to the bottom; that y
                // subtracts margin, so it tracks the lower edge.
                float y = panelOpen() ? 13 - margin : 515;
                rect(width * 0.30f, y, width * 0.40f, 38, JADE);
                fit(note, width / 2f, y + 30, 0.57f, width * 0.39f, GOLD);
            }
        }
    }

    /**
     * Builds the touch battle HUD. Top-bar items form a right-to-left chain, each x derived from
     * its right neighbour, so changing the gear size or a gap moves everything to its left.
     */
    private void mobileBattleHud(JsonValue me) {
        float sl = safeLeft(), sr = width - safeRight();
        float topEdge = 720 + margin - 12;

        minimap();
        // An expanded minimap suppresses the ally portraits and the shop pouch, which would
        // otherwise overlap it.
        float mmSize = minimapExpanded ? 248f : 168f;

        // Ally portraits next to the minimap; falls back to the last known ally list.
        JsonValue allies = frame.get("allies");
        if (allies == null || allies.isNull()) allies = cachedAllies;
        if (!minimapExpanded && allies != null && allies.size > 0) {
            // Portraits start 14 past the minimap's right edge. With the 168 map, the first centre
            // is sl + 14 + 168 + 14 + 21 = sl + 217, and each later one is 48 further, up to four.
            float ax0 = sl + 14 + mmSize + 14;
            float ay = topEdge - 42;
            int aIdx = 0;
            for (JsonValue ally : allies) {
                if (aIdx >= 4) break;
                float cx = ax0 + 21 + aIdx * 48;
                boolean alive = ally.getBoolean("alive", true);
                boolean ultReady = ally.getBoolean("ultReady", false);
                String hid = ally.getString("heroId", "pk_jianxian");
                orb(cx, ay + 18, 19, alive ? GOLD : PcKit.CRIMSON);
                orb(cx, ay + 18, 17.2f, INK);
                circleAvatar(hid, cx, ay + 18, 16.2f);
                if (!alive) {
                    orb(cx, ay + 18, 16.2f, PcKit.COOLDOWN_MASK);
                    // The respawn count rounds up and never shows below 1: 2.3 gives 3, and a
                    // missing value (0) gives 1.
                    int resp = Math.max(1, (int) Math.ceil(ally.getFloat("respawn", 0)));
                    fit(Integer.toString(resp), cx, ay + 24, 0.34f, 24, PcKit.CRIMSON_SOFT);
                }
                orb(cx + 13, ay + 31, 5.4f, GOLD);
                orb(cx + 13, ay + 31, 3.8f, ultReady ? PcKit.EMERALD_HP : PcKit.PANEL_INNER);
                // The divisor is max(1, maxHp) and the result is clamped: hp 300 with maxHp 0
                // divides by 1 and clamps to a full bar.
                float hpPct = MathUtils.clamp(ally.getFloat("hp", 0) / Math.max(1f, ally.getFloat("maxHp", 1)), 0f, 1f);
                rect(cx - 16, ay - 5, 32, 4.5f, INK);
                rect(cx - 15.5f, ay - 4.5f, 31f * hpPct, 3.5f, alive ? PcKit.EMERALD_HP : PcKit.CRIMSON);
                // The position is copied when drawn, so a tap jumps the camera to where the ally
                // stood in this frame.
                final float tx = ally.getFloat("x", 0), ty = ally.getFloat("y", 0);
                addButton(cx - 20, ay - 6, 40, 46, "", () -> { if (arena != null) arena.jumpCamera(tx, ty); });
                aIdx++;
            }
            if (arena != null && arena.mobileCameraDetached()) {
                // The recentre pill takes the slot right after the last drawn portrait, so with
                // two allies it sits at ax0 + 100.
                float rcX = ax0 + aIdx * 48 + 4;
                PcKit.pillCard(this, rcX, ay + 4, 56, 28, PcKit.TAB_ACTIVE_BG, PcKit.JADE_GLOW);
                fit("回中", rcX + 28, ay + 23, 0.34f, 48, PcKit.GOLD_BRIGHT);
                addButton(rcX, ay + 4, 56, 28, "视角回中", () -> arena.centerCamera());
            }
        }

        if (!minimapExpanded) {
            float pouchX = sl + 14, pouchY = topEdge - mmSize - 12 - 74, pouchW = 84, pouchH = 74;
            JsonValue shop = me.get("shop");
            // A non-null shop entry both brightens the pouch and shows the quick-buy card beside
            // it.
            boolean canBuyNow = shop != null && !shop.isNull();
            PcKit.roundCard(this, pouchX, pouchY, pouchW, pouchH, canBuyNow ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_BASE, canBuyNow ? PcKit.GOLD_BRIGHT : GOLD);
            Texture pouchTex = mobileArt("shop_pouch.png");
            if (pouchTex != null) batch.draw(pouchTex, pouchX + 22, pouchY + 30, 40, 40);
            else fit("商店", pouchX + 42, pouchY + 56, 0.44f, 74, GOLD);
            fit(Integer.toString(me.getInt("gold", 0)), pouchX + 42, pouchY + 23, 0.46f, 76, PcKit.GOLD_BRIGHT);
            // Each panel-opening button clears the other panel flags and the codex, keeping at
            // most one panel set.
            addButton(pouchX, pouchY, pouchW, pouchH, "商店", () -> { battleShopOpen = true; battleScoreOpen = false; battlePauseOpen = false; pcBattleHud.setSkillCodexOpen(false); resetTouch(); });

            if (canBuyNow) {
                float qbX = pouchX + pouchW + 8, qbY = pouchY + 6, qbW = 196, qbH = 62;
                PcKit.roundCard(this, qbX, qbY, qbW, qbH, PcKit.PANEL_BASE, PcKit.GOLD_BRIGHT);
                String itemArt = shop.getString("itemId", "");
                if (!itemArt.isEmpty()) image(itemArt, qbX + 8, qbY + 9, 44, true);
                fit(shop.getString("name", "购买"), qbX + 58 + (qbW - 64) * 0.5f, qbY + 49, 0.42f, qbW - 66, PcKit.GOLD_BRIGHT);
                fit(shop.getInt("cost", 0) + " 金 · 轻触购", qbX + 58 + (qbW - 64) * 0.5f, qbY + 24, 0.35f, qbW - 66, MINT);
                // The id is captured at draw time, so the tap buys the item the card showed even
                // if a later frame changes the offer.
                final int buyId = shop.getInt("id");
                addButton(qbX, qbY, qbW, qbH, "快捷买装", () -> action("buy", buyId));
            }
        }

        // The chain is anchored at the safe right edge: the gear sits at sr - 62, the codex 56
        // further left, and the capsule 308 left of the codex.
        float gearSize = 48, gearX = sr - 14 - gearSize, topBarY = topEdge - 56;
        orb(gearX + gearSize * 0.5f, topBarY + 28, gearSize * 0.5f, GOLD);
        orb(gearX + gearSize * 0.5f, topBarY + 28, gearSize * 0.5f - 1.5f, PcKit.PANEL_BASE);
        Texture gearTex = mobileArt("icon_settings.png");
        if (gearTex != null) batch.draw(gearTex, gearX + 7, topBarY + 11, 34, 34);
        else fit("设置", gearX + gearSize * 0.5f, topBarY + 36, 0.38f, 40, PcKit.GOLD_BRIGHT);
        addButton(gearX, topBarY, gearSize, 56, "暂停设置", () -> { battlePauseOpen = true; battleShopOpen = false; battleScoreOpen = false; pcBattleHud.setSkillCodexOpen(false); resetTouch(); });

        float codexX = gearX - 8 - gearSize;
        orb(codexX + gearSize * 0.5f, topBarY + 28, gearSize * 0.5f, PcKit.JADE_GLOW);
        orb(codexX + gearSize * 0.5f, topBarY + 28, gearSize * 0.5f - 1.5f, PcKit.PANEL_BASE);
        fit("功法", codexX + gearSize * 0.5f, topBarY + 35, 0.36f, 40, PcKit.GOLD_BRIGHT);
        addButton(codexX, topBarY, gearSize, 56, "功法玉简", () -> { pcBattleHud.setSkillCodexOpen(true); battlePauseOpen = false; battleShopOpen = false; battleScoreOpen = false; resetTouch(); });

        float capW = 300, capH = 56, capX = codexX - 8 - capW;
        PcKit.roundCard(this, capX, topBarY, capW, capH, PcKit.PANEL_BASE, GOLD);
        float midX = capX + capW * 0.42f;
        rect(midX, topBarY + 8, 1, capH - 16, CAP_DIV);

        int seconds = (int) frame.getFloat("time");
        // Unlike hud, minutes are zero-padded here: 125 seconds shows "02:05".
        String time = (seconds / 60 < 10 ? "0" : "") + (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
        fit(time, capX + (midX - capX) * 0.5f, topBarY + capH - 8, 0.40f, midX - capX - 10, PAPER);
        String bKills = Integer.toString(frame.getInt("blueKills", 0)), rKills = Integer.toString(frame.getInt("redKills", 0));
        float killMid = capX + (midX - capX) * 0.5f;
        fit(bKills, killMid - 27, topBarY + 23, 0.52f, 42, BLUE_TEAM);
        fit("vs", killMid, topBarY + 21, 0.36f, 22, PAPER);
        fit(rKills, killMid + 27, topBarY + 23, 0.52f, 42, RED_TEAM);

        float rightMid = midX + (capX + capW - midX) * 0.5f;
        int fpsNow = displayFps();
        // Round-trip time is shown only when socketEpoch is positive; otherwise a fixed label is
        // shown instead.
        String netStr = frame.getInt("socketEpoch", 0) > 0 ? frame.getInt("rtt", 0) + "ms" : "本地";
        String topRight = (showFps ? "FPS " + fpsNow + "  ·  " : "") + netStr;
        // With FPS shown, below 25 uses RED, 25 to 44 bright gold, and 45 or more emerald. With
        // FPS hidden, the network text is always emerald.
        Color fpsCol = showFps && fpsNow < 45 ? (fpsNow >= 25 ? PcKit.GOLD_BRIGHT : RED) : PcKit.EMERALD_HP;
        fit(topRight, rightMid, topBarY + capH - 8, 0.38f, capX + capW - midX - 12, fpsCol);
        String kdaStr = me.getInt("k") + " / " + me.getInt("d") + " / " + me.getInt("a") + "  补" + me.getInt("cs", 0);
        fit(kdaStr, rightMid, topBarY + 23, 0.42f, capX + capW - midX - 12, PcKit.GOLD_BRIGHT);
        // Unlike the other panel buttons this one toggles, and it resets touch only when opening
        // the scoreboard.
        addButton(capX, topBarY, capW, capH, "计分板", () -> { battleScoreOpen = !battleScoreOpen; if (battleScoreOpen) resetTouch(); battleShopOpen = false; battlePauseOpen = false; pcBattleHud.setSkillCodexOpen(false); });

        // Signal buttons stacked under the settings gear: icon, label, toast text and ping code.
        String[][] pings = {{"ping_attack.png", "进攻", "全军发起进攻！"}, {"ping_retreat.png", "撤退", "注意安全，准备撤退！"}, {"ping_rally.png", "集合", "请求集合支援！"}};
        // Each code pairs with the pings row at the same index, so both arrays must keep the same
        // order and length.
        int[] pingCodes = {7, 6, 8};
        float pingCx = gearX + gearSize * 0.5f, pingR = 22f;
        for (int i = 0; i < pings.length; i++) {
            float py = topBarY - 34 - i * 54;
            orb(pingCx, py, pingR + 1f, GOLD);
            orb(pingCx, py, pingR - 1f, PcKit.PANEL_BASE);
            Texture pt = mobileArt(pings[i][0]);
            if (pt != null) batch.draw(pt, pingCx - 15, py - 15, 30, 30);
            else fit(pings[i][1], pingCx, py + 8, 0.36f, 36, PcKit.GOLD_BRIGHT);
            final String msg = "【信号】" + pings[i][2];
            final int pCode = pingCodes[i];
            // The ping action is sent at arena.x, arena.y only when an arena exists, but the toast
            // is set either way.
            addButton(pingCx - pingR - 4, py - pingR - 4, (pingR + 4) * 2, (pingR + 4) * 2, pings[i][1], () -> { if (arena != null) triggerAction("ping", arena.x, arena.y, pCode); pingToast = msg; pingToastUntil = clock + 2.4f; });
        }

        // Rounding up keeps any remaining fraction visible: 0.2 shows 1, and only 0 or less hides
        // the banner.
        int barrier = (int) Math.ceil(frame.getFloat("barrier", 0));
        if (barrier > 0) {
            PcKit.pillCard(this, width * 0.5f - 144, 648 + margin, 288, 38, PcKit.PANEL_BASE, GOLD);
            label("泉台结界  ·  " + barrier + " 秒后开放", width * 0.5f, 675 + margin, 0.44f, PcKit.GOLD_BRIGHT);
        }
    }

    /**
     * Alternate battle header. Leave, an optional mute button, scoreboard and shop are packed
     * leftward from the right edge, then level, gold, KDA, score and time, the HP and MP bars, and
     * the item list follow at fixed coordinates.
     */
    private void battleHeader(JsonValue me) {
        float rx = width - 14;
        buttonSized("离开", rx - 88, 650 + margin, 88, 48, false, this::askLeave);
        // Each button moves rx left by its width plus 6, so dropping the mute button on mobile
        // closes its gap rather than leaving a hole.
        rx -= 94;
        if (desktop) {
            buttonSized(audio.enabled() ? "静音" : "开声音", rx - 84, 650 + margin, 84, 48, false, audio::toggle);
            rx -= 90;
        }
        // These toggles clear only the shop or scoreboard counterpart, not pause or the codex.
        buttonSized(desktop ? "计分板 (Tab)" : "计分板", rx - 118, 650 + margin, 118, 48, false, () -> { battleScoreOpen = !battleScoreOpen; battleShopOpen = false; });
        rx -= 124;
        buttonSized(desktop ? "商店 (P)" : "商店", rx - 94, 650 + margin, 94, 48, false, () -> { battleShopOpen = !battleShopOpen; battleScoreOpen = false; });
        minimap();
        rect(188, 623 + margin, 424, 79, JADE);
        int seconds = (int) frame.getFloat("time");
        String time = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        String score = frame.getInt("blueKills", 0) + ":" + frame.getInt("redKills", 0);
        fit("Lv." + me.getInt("level") + "  " + me.getInt("gold") + "金  " + me.getInt("k") + "/" + me.getInt("d") + "/" + me.getInt("a") + "  [" + score + "]  " + time, 400, 687 + margin, 0.53f, 400, GOLD);
        // Bars scale the 389 width by the current-to-max ratio, with max floored at 1 against
        // division by zero; hp 50 of 200 gives 97.25.
        rect(202, 646 + margin, 389 * me.getFloat("hp") / Math.max(me.getFloat("max"), 1), 8, MINT);
        rect(202, 633 + margin, 389 * me.getFloat("mp", 0) / Math.max(me.getFloat("maxMp", 0), 1), 5, AZURE);
        JsonValue shop = me.get("shop");
        if (shop != null && !shop.isNull())
            button("购买  " + shop.getString("name") + "  " + shop.getInt("cost"), 18, 467 + margin, 237, true, () -> action("buy", shop.getInt("id")));
        if (me.get("items").size > 0) {
            StringBuilder items = new StringBuilder();
            for (JsonValue item : me.get("items")) items.append(item.asString()).append("  ");
            // The item strip is centred on desktop and pinned to x 20 otherwise; the text centre
            // at left + 289 is about half the 579 width.
            float left = desktop ? (width - 579) / 2f : 20;
            rect(left, 120 - margin, 579, 36, JADE);
            fit(items.toString(), left + 289, 147 - margin, 0.47f, 562, PAPER);
        }
        if (frame.getInt("socketEpoch") > 0) {
            rect(616, 656 + margin, 104, 46, JADE);
            fit(frame.getInt("rtt") + " ms", 668, 689 + margin, 0.53f, 98, MINT);
        }
        int barrier = (int) Math.ceil(frame.getFloat("barrier", 0));
        if (barrier > 0) {
            rect(188, 579 + margin, 298, 38, JADE);
            label("泉台结界    " + barrier + " 秒后开放", 337, 607 + margin, 0.50f, GOLD);
        }
    }
}
