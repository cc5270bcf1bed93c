/*
 * Draws the end-of-match screen every frame from GameClient state. The result string picks win or
 * defeat styling. The current frame JSON supplies time, kills, towers, own team and winner.
 * Scoreboard rows come from the cached board or else the frame; they are split by team into two
 * columns of at most five, and each side's top scorer gets a badge. With no rows, one card shows
 * the selected hero's KDA or the team score. Buttons start a rematch or return to the lobby, and
 * online frames with a positive socketEpoch also offer the welfare page.
 */
package com.valvavo.game;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;

/** 凌霄 PC — 对局结算 · 胜负 + KDA/战绩表 + 微信视频号福利入口。 */
final class PcSettlementView {
    void render(GameClient gc) {
        JsonValue frame = gc.currentFrame();
        String result = gc.matchResult();
        // A result that is neither string is drawn as-is, in mint with neutral colours.
        boolean win = "胜利".equals(result);
        boolean defeat = "战败".equals(result);
        float w = gc.width(), m = gc.margin(), cx = w * 0.5f;
        // 桌面面板最宽 960px；非桌面按安全区自适应，最宽 1180px
        float mw = gc.desktop() ? Math.min(960f, w - 36f)
            : Math.min(1180f, w - gc.safeLeft() - gc.safeRight() - 24f);
        float mh = Math.min(540f, 720f + m - 84f);
        float left = (w - mw) * 0.5f;
        // Centres the panel in the 720-unit height, then shifts it 18 units down.
        float bottom = (720f - mh) * 0.5f - 18f;
        gc.panel(left, bottom, mw, mh);
        float topY = bottom + mh;
        // 胜负印记 + 装饰分隔线
        float ribW = 368f, ribH = 46f;
        float ribX = cx - ribW * 0.5f, ribY = topY - 42f;
        // Gold rules run left and right of the result ribbon, each stopping 18 units short of it,
        // and a diamond fills each gap.
        gc.rect(left + 26f, topY - 24f, ribX - (left + 44f), 1.4f, PcKit.GOLD_LINE);
        PcKit.diamond(gc, ribX - 16f, topY - 23.5f, 3.8f, win ? PcKit.GOLD_BRIGHT : PcKit.DANGER_RIM);
        gc.rect(ribX + ribW + 18f, topY - 24f, left + mw - 26f - (ribX + ribW + 18f), 1.4f, PcKit.GOLD_LINE);
        PcKit.diamond(gc, ribX + ribW + 16f, topY - 23.5f, 3.8f, win ? PcKit.GOLD_BRIGHT : PcKit.DANGER_RIM);
        gc.drawRoundFill(ribX - 3, ribY - 3, ribW + 6, ribH + 6, PcKit.MODAL_SCRIM);
        PcKit.roundCard(gc, ribX, ribY, ribW, ribH,
            win ? PcKit.TAB_ACTIVE_BG : defeat ? PcKit.RED_ROW_BG : PcKit.PANEL_INNER,
            win ? PcKit.GOLD_BRIGHT : defeat ? PcKit.DANGER_RIM : UiCanvas.MINT);
        // 胜负印记：太极金轮图示
        if (win || defeat) {
            // The orb is drawn only for a win or defeat, and only when the texture loads.
            Texture orb = gc.tryPcArt("orb_pc_v4_dragon_phoenix_taiji");
            if (orb != null) {
                gc.drawSoftGlow(cx, topY + 32f, 44f, 44f, win ? PcKit.GOLD_LINE : PcKit.DANGER_FILL);
                gc.drawTex(orb, cx - 30f, topY + 2f, 60f, 60f);
            }
        }
        gc.label(win ? "胜   利" : defeat ? "战   败" : result, cx, ribY + 35f, 0.86f,
            win ? PcKit.GOLD_BRIGHT : defeat ? PcKit.DANGER_RIM : UiCanvas.MINT);
        // Time is cut to whole seconds; with no frame, every count is 0.
        int sec = frame != null ? (int) frame.getFloat("time", 0) : 0;
        int bKills = frame != null ? frame.getInt("blueKills", 0) : 0;
        int rKills = frame != null ? frame.getInt("redKills", 0) : 0;
        int bTowers = frame != null ? frame.getInt("blueTowers", 0) : 0;
        int rTowers = frame != null ? frame.getInt("redTowers", 0) : 0;
        gc.label("天庭 " + bKills + " (" + bTowers + "塔)  VS  妖盟 " + rKills + " (" + rTowers + "塔) · 对局时长 "
            + PcKit.formatClock(sec), cx, topY - 62f, 0.42f, win ? PcKit.GOLD_SOFT : UiCanvas.MINT);
        // 全员战绩表（双方最佳 MVP/SVP 高亮）
        gc.rect(left + 20f, topY - 84f, mw - 40f, 1.2f, PcKit.GOLD_LINE);
        JsonValue rows = gc.cachedBoard();
        // The frame's scoreboard is used only when the cached board is missing or empty.
        if ((rows == null || rows.size == 0) && frame != null) rows = frame.get("scoreboard");
        if (rows != null && rows.size > 0) {
            // 按阵营分列：天庭(blue)左、妖盟(red)右
            ArrayList<JsonValue> blue = new ArrayList<>(), red = new ArrayList<>();
            // maxDmg starts at 1, so the damage ratio never divides by zero even when every row
            // has 0 damage.
            int blueBestId = -1, redBestId = -1, maxDmg = 1;
            // Starting at -999 lets the first row of each team become its best.
            float blueBest = -999f, redBest = -999f;
            for (JsonValue r : rows) {
                maxDmg = Math.max(maxDmg, r.getInt("dmg", 0));
                // Example: 5/2/7 with 150 CS scores 12.5+9.8-1.8+3 = 23.5. On a tie the earlier
                // row stays best, because the comparison is strict.
                float score = r.getInt("k", 0) * 2.5f + r.getInt("a", 0) * 1.4f - r.getInt("d", 0) * 0.9f
                    + r.getInt("cs", 0) * 0.02f;
                // A row with no team counts as blue.
                if ("blue".equals(r.getString("team", "blue"))) {
                    blue.add(r);
                    if (score > blueBest) { blueBest = score; blueBestId = r.getInt("id", -1); }
                } else {
                    red.add(r);
                    if (score > redBest) { redBest = score; redBestId = r.getInt("id", -1); }
                }
            }
            String myTeam = frame != null ? frame.getString("team", "blue") : "blue";
            String winnerTeam = frame != null ? frame.getString("winner", "") : "";
            // When the frame has no winner, a win means own team and a defeat means the other; a
            // red player's defeat gives blue.
            if (winnerTeam.isEmpty() && (win || defeat)) winnerTeam = win ? myTeam : ("blue".equals(myTeam) ? "red" : "blue");
            boolean blueWon = "blue".equals(winnerTeam), redWon = "red".equals(winnerTeam);
            // Two columns split the panel width minus 48 padding and a 14 gap; 960 gives
            // (960-48-14)/2 = 449.
            float colGap = 14f, colW = (mw - 48f - colGap) * 0.5f;
            float hdrY = topY - 104f;
            // 阵营小标题条
            PcKit.roundCard(gc, left + 24f, hdrY, colW, 22f, PcKit.BLUE_ROW_BG, PcKit.GOLD_LINE);
            gc.fitLeft("天庭阵营" + (blueWon ? " · 胜" : ""), left + 32f, hdrY + 16f, 0.37f, 200f, PcKit.JADE_GLOW);
            PcKit.roundCard(gc, left + 24f + colW + colGap, hdrY, colW, 22f, PcKit.RED_ROW_BG, PcKit.GOLD_LINE);
            gc.fitLeft("妖盟阵营" + (redWon ? " · 胜" : ""), left + 32f + colW + colGap, hdrY + 16f, 0.37f, 200f, PcKit.DANGER_RIM);
            // 双列战绩行
            float rowTop = hdrY - 62f, rowH = 56f, rowGap = 6f;
            // The winning side's best row gets MVP and the losing side's best gets SVP; with no
            // winner neither side has a badge.
            String blueBadge = blueWon ? "MVP" : (redWon ? "SVP" : ""), redBadge = redWon ? "MVP" : (blueWon ? "SVP" : "");
            drawFactionRows(gc, blue, left + 24f, rowTop, colW, rowH, rowGap, true, blueBestId, blueBadge, maxDmg);
            drawFactionRows(gc, red, left + 24f + colW + colGap, rowTop, colW, rowH, rowGap, false, redBestId, redBadge, maxDmg);
        } else {
            // 无战绩表时退回单人大卡片
            float cardW = 540f, cardH = 180f;
            // The fallback card is centred in the panel and dropped 10 units.
            float cardX = cx - cardW * 0.5f, cardY = bottom + (mh - cardH) * 0.5f - 10f;
            gc.rect(cardX, cardY, cardW, cardH, PcKit.PANEL_INNER);
            gc.outline(cardX, cardY, cardW, cardH, 1.2f, win ? UiCanvas.GOLD : PcKit.DANGER_RIM);
            gc.circleAvatar(gc.selectedHero(), cx, cardY + cardH - 42f, 26f);
            gc.label(gc.heroName(gc.selectedHero()) + " · 本局战报已归档", cx, cardY + 96f, 0.52f, PcKit.GOLD_BRIGHT);
            // Personal KDA appears only when the frame has a non-null hero; otherwise the line
            // shows team kills and duration.
            JsonValue me = frame != null && frame.has("hero") && !frame.get("hero").isNull()
                ? frame.get("hero") : null;
            String kdaLine = me != null
                ? "击败 / 阵亡 / 助攻  " + me.getInt("k") + " / " + me.getInt("d") + " / " + me.getInt("a")
                : "天庭 " + bKills + " : " + rKills + " 妖盟  ·  时长 " + PcKit.formatClock(sec);
            gc.label(kdaLine, cx, cardY + 54f, 0.46f, UiCanvas.MINT);
        }
        // 互动按钮：联机且帧内 socketEpoch > 0 时提供「微信视频号福利」入口
        boolean hasWelfare = gc.online() && frame != null && frame.getInt("socketEpoch", 0) > 0;
        float btnY = bottom + 20f;
        if (hasWelfare) {
            // Three equal buttons share the width after 24-unit side margins and two 18-unit gaps:
            // 24+18+18+24 = 84.
            float bw = (mw - 84f) / 3f;
            gc.buttonSized("微信视频号福利", left + 24f, btnY, bw, 46f, false, gc::openWelfarePage);
            gc.buttonSized("再来一局", left + 42f + bw, btnY, bw, 46f, false, gc::startRematch);
            gc.buttonSized("返回大厅", left + 60f + 2f * bw, btnY, bw, 46f, true, gc::leaveToLobby);
        } else {
            // Two buttons sit either side of the centre with a 24-unit gap, each at most 260 wide.
            float bw = Math.min(260f, (mw - 72f) * 0.5f);
            gc.buttonSized("再来一局", cx - bw - 12f, btnY, bw, 46f, false, gc::startRematch);
            gc.buttonSized("返回大厅", cx + 12f, btnY, bw, 46f, true, gc::leaveToLobby);
        }
    }

    /** 单阵营战绩行：头像 · 等级 · 英雄名 · KDA · 出装 · 输出条。 */
    private void drawFactionRows(GameClient gc, ArrayList<JsonValue> rows, float x, float topY, float w, float h,
            float gap, boolean isBlue, int bestId, String badge, int maxDmg) {
        // Draws at most five rows per side; extra rows are not drawn.
        for (int i = 0; i < Math.min(5, rows.size()); i++) {
            JsonValue row = rows.get(i);
            float ry = topY - i * (h + gap);
            boolean self = row.getBoolean("self", false);
            // A lone row is never badged. Rows without an id read -2 while bestId falls back to
            // -1, so id-less rows never match.
            boolean isBest = rows.size() > 1 && row.getInt("id", -2) == bestId;
            PcKit.roundCard(gc, x, ry, w, h,
                self ? PcKit.TAB_ACTIVE_BG : (isBlue ? PcKit.BLUE_ROW_BG : PcKit.RED_ROW_BG),
                self ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
            gc.rect(x + 1f, ry + 5f, 3f, h - 10f, isBlue ? PcKit.JADE_GLOW : PcKit.CRIMSON_SOFT);
            // 头像 + 等级徽章
            String hid = row.getString("heroId", "pk_jianxian");
            gc.circleAvatar(hid, x + 28f, ry + h * 0.5f, 20f);
            gc.orb(x + 42f, ry + 14f, 8.5f, UiCanvas.INK);
            gc.fit(Integer.toString(row.getInt("level", 1)), x + 42f, ry + 18f, 0.25f, 16f, PcKit.GOLD_BRIGHT);
            // 英雄名 + MVP/SVP 徽记
            String hero = row.getString("hero", hid);
            boolean showBadge = isBest && badge != null && !badge.isEmpty();
            // The name shrinks from 114 to 84 wide when a badge is shown, leaving room for the
            // badge at x+144.
            gc.fitLeft(hero, x + 56f, ry + h - 8f, 0.40f, showBadge ? 84f : 114f, self ? PcKit.GOLD_BRIGHT : PcKit.WHITE_SOFT);
            if (showBadge) {
                boolean isMvp = "MVP".equals(badge);
                gc.rect(x + 144f, ry + h - 22f, 38f, 16f, isMvp ? UiCanvas.GOLD : PcKit.JADE_SOFT);
                gc.fit(badge, x + 163f, ry + h - 10f, 0.27f, 34f, UiCanvas.INK);
            }
            // K/D/A · 补刀 · 金币
            gc.fitRight(row.getInt("k", 0) + "/" + row.getInt("d", 0) + "/" + row.getInt("a", 0)
                + " · 补" + row.getInt("cs", 0) + " · " + row.getInt("gold", 0) + "金",
                x + w - 10f, ry + h - 9f, 0.32f, Math.max(60f, w - 196f), UiCanvas.MINT);
            // 出装（6 槽）
            JsonValue items = row.get("items");
            // All six slots are drawn every time; an icon appears only for a non-empty id inside
            // the array.
            for (int k = 0; k < 6; k++) {
                // Slots are 21 apart (19 wide plus a 2 gap), spanning x+56 to x+180.
                float ix = x + 56f + k * 21;
                gc.rect(ix, ry + 8f, 19f, 19f, PcKit.GLASS_JADE);
                gc.outline(ix, ry + 8f, 19f, 19f, 0.8f, UiCanvas.RIM);
                if (items != null && k < items.size) {
                    String iid = PcKit.strAt(items, k, "");
                    if (!iid.isEmpty()) gc.drawAdventureIcon(iid, ix + 1f, ry + 9f, 17f, false);
                }
            }
            // 本局输出总伤害 + 条形（相对全场最高）
            int dmg = row.getInt("dmg", 0);
            // The bar starts at x+190, runs to 10 units before the right edge, and is never under
            // 46 wide.
            float barX = x + 190f, barW = Math.max(46f, x + w - 10f - barX);
            gc.fitRight("输出 " + dmg, x + w - 10f, ry + 32f, 0.26f, barW, PcKit.MUTED);
            gc.rect(barX, ry + 8f, barW, 6f, UiCanvas.INK);
            // The fill is dmg/maxDmg clamped to 0.04..1, so 3000 of 12000 fills 25%, and tiny
            // nonzero damage still shows a sliver.
            if (dmg > 0) gc.rect(barX, ry + 8f, barW * MathUtils.clamp(dmg / (float) Math.max(1, maxDmg), 0.04f, 1f), 6f,
                isBlue ? PcKit.JADE_GLOW : PcKit.CRIMSON_SOFT);
        }
    }

}
