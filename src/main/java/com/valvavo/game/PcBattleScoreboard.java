/*
 * Draws a modal battle scoreboard from one JSON frame, putting each player row into a blue or red
 * column, then drawing a header with clock, objective timers, kills, towers and team gold, a
 * vertical tab rail with a surrender button, and up to five player cards per team. The `tab` and
 * `sortByGold` fields persist between `render` calls and change only through button callbacks
 * registered during a render, so a click shows up on the next frame. `reset` returns both to their
 * defaults. When the frame has no scoreboard, the rows come from `gc.cachedBoard()`.
 */
package com.valvavo.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * 桌面 Tab 总览 — 对称双列计分板。
 * 左天庭/蓝方 | 右妖盟/红方；4 页签切换列内信息，列头与各行同步变化。
 */
final class PcBattleScoreboard {

    /**
     * The position in this array is the tab index, and `drawTeamColumn` switches on it, so
     * reordering these labels changes which content each tab shows; index 3 and above reach the
     * default (output) case.
     */
    private static final String[] TABS = {"战绩", "属性", "经济", "输出"};

    // 计分板卡片底色
    private static final Color BOARD_BG = Color.valueOf("072027dc");

    /**
     * Written only by the rail tab callbacks; it picks both the column header labels and the
     * switch case used for every card.
     */
    private int tab;        // 0 战绩 1 属性 2 经济 3 输出 — 列内全员信息
    /**
     * While false, rows keep the order in which they appear in the scoreboard JSON.
     */
    private boolean sortByGold;

    /**
     * Puts the board back on the first tab with source ordering.
     */
    void reset() {
        tab = 0;
        sortByGold = false;
    }

    /**
     * Values under 1000 print as they are; larger values are rounded to the nearest hundred and
     * printed with one decimal, e.g. 12345 gives tenth 123 and "12.3k", and 9960 rounds up to 100
     * and gives "10.0k".
     */
    private static String fmtK(int gold) {
        if (gold < 1000) {
            return gold + "";
        }
        int tenth = Math.round(gold / 100f);
        return (tenth / 10) + "." + (tenth % 10) + "k";
    }

    /**
     * Buttons are cleared first so that only the buttons registered in this frame respond to
     * input.
     */
    void render(GameClient gc, JsonValue frame) {
        final float w = gc.width();
        gc.clearButtons();

        // ═══ 弹窗尺寸与位置 ═══
        float mw = Math.min(960f, w - 40f), mh = 436f;
        // Centres the card horizontally, capping its width at 960 and keeping at least 20 px free
        // on each side.
        float mx = (w - mw) * 0.5f;
        // 桌面使用固定底边；触屏维持严格居中
        float my = gc.desktop() ? 202f : (720f - mh) * 0.5f;
        // Registered before the card is drawn, so a tap outside the card area closes the overlay.
        PcKit.scrimDismiss(gc, mx, my, mw, mh, () -> gc.setBattleScoreOpen(false));
        gc.drawRoundFill(mx - 4f, my - 4f, mw + 8f, mh + 8f, PcKit.MODAL_SCRIM);        // 外缘衬底
        PcKit.roundCard(gc, mx, my, mw, mh, BOARD_BG, UiCanvas.GOLD);
        gc.rect(mx + 12f, my + mh - 2f, mw - 24f, 1.8f, PcKit.GOLD_BRIGHT);             // 顶缘金线

        // A missing key or a JSON null both fall back to the cached board; if that is also null,
        // both columns stay empty.
        JsonValue rows = frame.get("scoreboard");
        if (rows == null || rows.isNull()) {
            rows = gc.cachedBoard();
        }
        ArrayList<JsonValue> blue = new ArrayList<>();
        ArrayList<JsonValue> red = new ArrayList<>();
        int blueGold = 0;
        int redGold = 0;
        // Starts at 1 rather than 0 so the output bars always divide by at least 1, even when
        // nobody has dealt damage.
        int maxDmg = 1;
        if (rows != null) {
            for (JsonValue row : rows) {
                int g = row.getInt("gold", 0);
                maxDmg = Math.max(maxDmg, row.getInt("dmg", 0));
                // A row with no team counts as blue, and any value other than "blue" goes to the
                // red column.
                if ("blue".equals(row.getString("team", "blue"))) {
                    blue.add(row);
                    blueGold += g;
                } else {
                    red.add(row);
                    redGold += g;
                }
            }
        }
        // Sorts by gold, descending; `List.sort` is stable, so players with equal gold keep their
        // source order.
        if (sortByGold) {
            Comparator<JsonValue> cmp =
                    (a, b) -> Integer.compare(b.getInt("gold", 0), a.getInt("gold", 0));
            blue.sort(cmp);
            red.sort(cmp);
        }

        // Fractional seconds are truncated; this value drives both the clock text and the
        // 900-second surrender gate.
        int sec = (int) frame.getFloat("time", 0f);
        int blueKills = frame.getInt("blueKills", 0);
        int redKills = frame.getInt("redKills", 0);
        int blueTowers = frame.getInt("blueTowers", 0);
        int redTowers = frame.getInt("redTowers", 0);
        int dCd = frame.getInt("dragonCd", 0);
        int bCd = frame.getInt("baronCd", 0);

        // ═══ 顶栏：时钟 + VS 徽 + 击杀比分 ═══
        float cx = mx + mw * 0.5f;
        float top = my + mh;
        // A dragon or baron cooldown of zero or less shows "活" instead of a countdown.
        gc.fitLeft("时长 " + PcKit.formatClock(sec) + "  ·  龙 " + (dCd <= 0 ? "活" : PcKit.formatClock(dCd))
                        + "  ·  魔 " + (bCd <= 0 ? "活" : PcKit.formatClock(bCd)),
                mx + 18f, top - 19f, 0.32f, 240f, UiCanvas.MINT);
        gc.orb(cx, top - 27f, 17f, UiCanvas.GOLD);
        gc.orb(cx, top - 27f, 15.5f, PcKit.PANEL_INNER);
        gc.fit("VS", cx, top - 21f, 0.34f, 24f, PcKit.GOLD_BRIGHT);
        // Kill counts sit 26 px either side of the VS orb, and each team's tower and gold summary
        // sits further out at 64 px, right-aligned on the blue side and left-aligned on the red
        // side.
        gc.fitRight(Integer.toString(blueKills), cx - 26f, top - 15f, 0.60f, 44f, PcKit.JADE_GLOW);
        gc.fitRight("天庭  塔" + blueTowers + "  ·  " + fmtK(blueGold) + "金", cx - 64f, top - 18f, 0.33f,
                150f, PcKit.WHITE_SOFT);
        gc.fitLeft(Integer.toString(redKills), cx + 26f, top - 15f, 0.60f, 44f, PcKit.CRIMSON_SOFT);
        gc.fitLeft(fmtK(redGold) + "金  ·  塔" + redTowers + "  妖盟", cx + 64f, top - 18f, 0.33f, 150f,
                PcKit.DANGER_RIM);

        // 右上按钮：排序切换 + 关闭
        PcKit.tabButton(gc, mx + mw - 134f, top - 40f, 78f, 26f, sortByGold ? "按经济" : "默认阵位",
                sortByGold, () -> sortByGold = !sortByGold);
        PcKit.closeCircleButton(gc, mx + mw - 26f, top - 27f, 13f, () -> gc.setBattleScoreOpen(false));
        gc.rect(mx + 16f, top - 52f, mw - 32f, 1f, PcKit.GOLD_LINE);

        // ═══ 左侧竖式页签轨 + 投降按钮 ═══
        float tabW = 86f;
        float tabX = mx + 14f;
        float botY = my + 14f;
        float topY = top - 60f;
        PcKit.roundCard(gc, tabX, botY, tabW, topY - botY, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            // Tabs stack downward 42 px apart from the top of the rail; `idx` copies `i` because
            // the lambda needs an effectively final value.
            PcKit.railTab(gc, tabX + 4f, topY - 44f - i * 42, tabW - 8f, 36f, TABS[i], i == tab, () -> tab = idx);
        }
        // 900 seconds is 15:00; before that, the same button only shows a notice.
        boolean canSurrender = sec >= 900;  // 仅 15:00 后可投降；未满时点击只给提示
        if (canSurrender) {
            PcKit.dangerButton(gc, tabX + 5f, botY + 6f, tabW - 10f, 34f, "发起投降", () -> {
                gc.setBattleScoreOpen(false);
                // The overlay closes before the confirmation opens; the prompt gets an empty
                // option array, and its callback sends "surrender" with 1 whatever argument it
                // receives.
                gc.prompt("确认发起投降投票？", new String[0], a -> gc.triggerAction("surrender", 1));
            });
        } else {
            PcKit.dangerButton(gc, tabX + 5f, botY + 6f, tabW - 10f, 34f, "投降15:00", () ->
                    gc.notice("对局满 15:00 后方可发起投降"));
        }

        float contentX = tabX + tabW + 10f;
        float contentR = mx + mw - 14f;
        float contentW = contentR - contentX;
        float colGap = 10f;
        // Splits the content area into two equal columns; with mw 960, contentX is mx+110,
        // contentR is mx+946, contentW is 836 and colW is (836−10)/2 = 413.
        float colW = (contentW - colGap) * 0.5f;

        // 列头：左天庭 / 右妖盟（金线镶边 + 页签文字）
        float headerY = topY - 24f;
        PcKit.roundCard(gc, contentX, headerY, colW, 22f, PcKit.BLUE_ROW_BG, PcKit.GOLD_LINE);
        gc.fitLeft("天庭 · 仙盟", contentX + 10f, headerY + 16f, 0.32f, 100f, PcKit.JADE_GLOW);
        // On the record tab the three labels use the same offsets as the card values (w−116, w−70,
        // w−8), so header and rows line up.
        if (tab == 0) {
            gc.fitLeft("战绩", contentX + colW - 116f, headerY + 16f, 0.27f, 40f, UiCanvas.MINT);
            gc.fitLeft("补刀", contentX + colW - 70f, headerY + 16f, 0.27f, 34f, UiCanvas.MINT);
            gc.fitRight("经济", contentX + colW - 8f, headerY + 16f, 0.27f, 36f, PcKit.GOLD_SOFT);
        } else {
            gc.fitRight(TABS[tab] + "详情", contentX + colW - 10f, headerY + 16f, 0.27f, 120f, UiCanvas.MINT);
        }

        float rightX = contentX + colW + colGap;
        PcKit.roundCard(gc, rightX, headerY, colW, 22f, PcKit.RED_ROW_BG, PcKit.GOLD_LINE);
        gc.fitLeft("妖盟 · 魔域", rightX + 10f, headerY + 16f, 0.32f, 100f, PcKit.DANGER_RIM);
        if (tab == 0) {
            gc.fitLeft("战绩", rightX + colW - 116f, headerY + 16f, 0.27f, 40f, PcKit.DANGER_RIM);
            gc.fitLeft("补刀", rightX + colW - 70f, headerY + 16f, 0.27f, 34f, PcKit.DANGER_RIM);
            gc.fitRight("经济", rightX + colW - 8f, headerY + 16f, 0.27f, 36f, PcKit.GOLD_SOFT);
        } else {
            gc.fitRight(TABS[tab] + "详情", rightX + colW - 10f, headerY + 16f, 0.27f, 120f, PcKit.DANGER_RIM);
        }

        // 每队最多 5 行英雄卡 — 行高 60、行距 7，内容随页签变化
        float rowH = 60f;
        float rowGap = 7f;
        // The y axis points up, so this is the bottom edge of the first card; card i sits at
        // firstRowTop − i·67, and five cards span 5·60 + 4·7 = 331 px.
        float firstRowTop = headerY - 6f - rowH;
        drawTeamColumn(gc, blue, contentX, firstRowTop, colW, rowH, rowGap, true, maxDmg);
        drawTeamColumn(gc, red, contentX + colW + colGap, firstRowTop, colW, rowH, rowGap, false, maxDmg);
    }

    /**
     * Draws at most the first five rows of the list and ignores any extra; an empty list draws
     * nothing.
     */
    private void drawTeamColumn(GameClient gc, ArrayList<JsonValue> list, float x, float topY, float w,
                                float h, float gap, boolean isBlue, int maxDmg) {
        for (int i = 0; i < Math.min(5, list.size()); i++) {
            JsonValue r = list.get(i);
            float ry = topY - i * (h + gap);
            boolean self = r.getBoolean("self", false);
            boolean alive = r.getBoolean("alive", true);
            // The local player's card uses the active background and a bright rim whatever their
            // team, so it stands out in either column.
            PcKit.roundCard(gc, x, ry, w, h, self ? PcKit.TAB_ACTIVE_BG
                            : (isBlue ? PcKit.BLUE_ROW_BG : PcKit.RED_ROW_BG), self ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
            gc.rect(x + 1f, ry + 5f, 3f, h - 10f, isBlue ? PcKit.JADE_GLOW : PcKit.CRIMSON_SOFT);  // 队色内侧钉

            // 头像 + 死亡遮罩与复活倒计时 + 等级徽 + 两个召唤师技能图标
            String hid = r.getString("heroId", "pk_jianxian");
            float ax = x + 28f;
            float ay = ry + h * 0.5f;
            gc.circleAvatar(hid, ax, ay, 19f);
            if (!alive) {
                gc.orb(ax, ay, 19f, PcKit.COOLDOWN_MASK);
                // Respawn time is rounded up with a floor of 1, so a dead hero with 0.2 s left
                // shows 1 and never 0.
                int resp = Math.max(1, (int) Math.ceil(r.getFloat("respawn", 0f)));
                gc.fit(Integer.toString(resp), ax, ay + 6f, 0.34f, 28f, PcKit.CRIMSON_SOFT);
            }
            gc.orb(ax + 14f, ay - 14f, 8.5f, UiCanvas.INK);
            gc.fit(Integer.toString(r.getInt("level", 1)), ax + 14f, ay - 10f, 0.25f, 16f, PcKit.GOLD_BRIGHT);
            JsonValue sps = r.get("spells");
            // Both summoner icons are drawn only when at least two spell entries exist; `strAt`
            // falls back to a default id for each slot.
            if (sps != null && sps.size >= 2) {
                gc.drawAdventureIcon(PcKit.strAt(sps, 0, "s_flash"), x + 52f, ry + 32f, 18f, false);
                gc.drawAdventureIcon(PcKit.strAt(sps, 1, "s_ignite"), x + 52f, ry + 10f, 18f, false);
            }

            // 信息栏
            float infoX = x + 76f;
            String heroName = r.getString("hero", hid);
            String uname = r.getString("name", "");
            // The player name is appended only when it is non-empty and differs from the hero
            // name, so "hero · name" never repeats itself.
            String nameLine = (!uname.isEmpty() && !uname.equals(heroName)) ? heroName + " · " + uname : heroName;
            gc.fitLeft(nameLine, infoX, ry + h - 8f, 0.35f, w - 196f,
                    self ? PcKit.GOLD_BRIGHT : (alive ? PcKit.WHITE_SOFT : PcKit.MUTED));

            switch (tab) {
            case 0: {   // ★ 战绩 — KDA、补刀、经济 + 6 装备槽 + 眼位徽
                String kda = r.getInt("k", 0) + "/" + r.getInt("d", 0) + "/" + r.getInt("a", 0);
                gc.fitLeft(kda, x + w - 116f, ry + h - 9f, 0.31f, 44f, PcKit.WHITE_SOFT);
                gc.fitLeft(r.getInt("cs", 0) + "刀", x + w - 70f, ry + h - 9f, 0.29f, 30f, UiCanvas.MINT);
                gc.fitRight(r.getInt("gold", 0) + "", x + w - 8f, ry + h - 9f, 0.30f, 38f, PcKit.GOLD_BRIGHT);
                JsonValue items = r.get("items");
                float itemBaseX = infoX;
                // All six slots are always drawn 23 px apart; an icon appears only for an index
                // inside the items array whose id is non-empty.
                for (int k = 0; k < 6; k++) {
                    float ix = itemBaseX + k * 23;
                    gc.rect(ix, ry + 8f, 21f, 21f, PcKit.GLASS_JADE);
                    gc.outline(ix, ry + 8f, 21f, 21f, 0.8f, UiCanvas.RIM);
                    if (items != null && k < items.size) {
                        String iid = PcKit.strAt(items, k, "");
                        if (!iid.isEmpty()) {
                            gc.drawAdventureIcon(iid, ix + 1f, ry + 9f, 19f, false);
                        }
                    }
                }
                // 第 7 格：眼位徽，图标缺失时以文字代替
                float wardIx = itemBaseX + 6 * 23 + 4f;
                gc.orb(wardIx + 10f, ry + 18.5f, 10.5f, UiCanvas.GOLD);
                gc.orb(wardIx + 10f, ry + 18.5f, 9.2f, PcKit.PANEL_INNER);
                // When `drawAdventureIcon` returns false, the text "眼" is drawn in the badge
                // instead.
                if (!gc.drawAdventureIcon("act_ward", wardIx + 1f, ry + 9.5f, 18f, true)) {
                    gc.fit("眼", wardIx + 10f, ry + 23f, 0.24f, 14f, PcKit.GOLD_BRIGHT);
                }
                break;
            }
            case 1: {   // ★ 属性
                int hp = r.getInt("hp", 0);
                // Maximum HP and MP are clamped to at least 1, even when missing or zero, before
                // being passed to the bars.
                int mhp = Math.max(1, r.getInt("maxHp", 1));
                int mp = r.getInt("mp", 0);
                int mmp = Math.max(1, r.getInt("maxMp", 1));
                PcKit.resourceBar(gc, infoX, ry + 20f, w - 142f, 13f, hp, mhp, 0f,
                        PcKit.EMERALD_HP, PcKit.EMERALD_DARK, false, hp + "/" + mhp);
                PcKit.resourceBar(gc, infoX, ry + 6f, w - 142f, 10f, mp, mmp, 0f,
                        PcKit.MANA_AQUA, PcKit.MANA_DARK, false, null);
                gc.fitRight(alive ? "存活" : "阵亡", x + w - 10f, ry + 28f, 0.32f, 52f,
                        alive ? PcKit.EMERALD_HP : PcKit.CRIMSON_SOFT);
                break;
            }
            case 2: {   // ★ 经济
                int g = r.getInt("gold", 0);
                gc.fitLeft("经济 " + g + " 金   ·   补刀 " + r.getInt("cs", 0), infoX, ry + 26f, 0.33f,
                        w - 88f, PcKit.GOLD_BRIGHT);
                float barW = w - 88f;
                gc.rect(infoX, ry + 8f, barW, 8f, UiCanvas.INK);
                // Fill is gold divided by 15000, clamped to 2%–100%: 3000 gold fills 0.2 of barW,
                // and 0 gold still shows a 2% sliver.
                gc.rect(infoX, ry + 8f, barW * MathUtils.clamp(g / 15000f, 0.02f, 1f), 8f, UiCanvas.GOLD);
                break;
            }
            default: {  // ★ 输出
                int dmg = r.getInt("dmg", 0);
                gc.fitLeft("对英雄输出 " + dmg, infoX, ry + 26f, 0.33f, w - 88f, PcKit.CRIMSON_SOFT);
                float barW = w - 88f;
                gc.rect(infoX, ry + 8f, barW, 8f, UiCanvas.INK);
                // Scaled against the highest damage across both teams, so the top dealer's bar is
                // full; e.g. 5000 of a 20000 maximum fills 25%. Zero damage draws no fill, and any
                // positive damage gets at least 3%.
                if (dmg > 0) {
                    gc.rect(infoX, ry + 8f, barW * MathUtils.clamp((float) dmg / Math.max(1, maxDmg), 0.03f, 1f), 8f,
                            isBlue ? PcKit.JADE_GLOW : PcKit.CRIMSON_SOFT);
                }
                break;
            }
            }
        }
    }

}
