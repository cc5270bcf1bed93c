/*
 * Draws the hero codex modal once per frame in an immediate-mode style: render lays out a top bar,
 * a role-filtered paged roster on the left, a stats and ratings card in the middle, and a tabbed
 * information column on the right, which it hands to one of four private tab renderers. Button
 * callbacks only change the four selection fields, so every click takes effect on the next render
 * pass. Hero data is read from GameClient's hero meta JSON and battle catalog, with a fixed
 * default used for every missing key. Modal geometry comes from the mobile or desktop branch at
 * the start of render, and all later positions are offsets from it.
 */
package com.valvavo.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only UI selection state between frames; all hero data is fetched again from the GameClient
 * on every render.
 */
final class PcHeroCodexView {

    /**
     * Order matches skill rows 0 to 3; each key is also joined to the hero id to form skill icon
     * ids such as hero + "_Q".
     */
    private static final String[] SKILL_KEYS = {"Q", "W", "E", "R"};
    /**
     * Index 0 disables filtering; every other entry is matched as a substring of the hero's role
     * text. render puts entries 0 to 3 on the first button row and 4 to 6 on the second.
     */
    private static final String[] ROLE_FILTERS = {"全部", "战士", "刺客", "法师", "射手", "坦克", "辅助"};
    /**
     * Order matches the rightTab dispatch in render; its last branch is a plain else, so any index
     * of 3 or more shows the lore tab.
     */
    private static final String[] RIGHT_TABS = {"技能情报", "备战出装", "实战连招", "神将传记"};
    /**
     * Overlay drawn over the portrait of every roster card that is not the selected hero.
     */
    private static final Color CARD_WASH = Color.valueOf("061e2664");

    /**
     * Index into ROLE_FILTERS; both filter rows set it and also reset rosterPage to 0.
     */
    private int roleFilter;
    private int rightTab;
    /**
     * Only controls which skin button is highlighted and which notice text appears; picking a hero
     * in the roster resets it to 0.
     */
    private int selectedSkinIdx;
    /**
     * Zero-based page of the filtered roster; render clamps it on every frame, so a smaller
     * filtered list can never leave it past the last page.
     */
    private int rosterPage;

    /**
     * Called every frame; the buttons it places register callbacks that run later, so state
     * changed in a callback shows up on the next call.
     */
    void render(GameClient gc) {
        float w = gc.width();
        float m = gc.margin();
        float modalW;
        float modalH;
        float modalX;
        float modalY;

        // On mobile the modal fills the safe-area width, at least 540 wide, and the full 720
        // logical height; the margin m only stretches the backdrop above and below.
        if (!gc.desktop()) {
            float safeLeft = gc.safeLeft();
            float safeRight = gc.safeRight();
            // Example: w=1000 with safe insets of 40 and 40 gives 920; w=560 with insets of 20 and
            // 20 gives 520, which is raised to 540.
            float mobileW = Math.max(540f, w - safeLeft - safeRight);
            Texture mbg = gc.mobileArt("lobby_hall_xianxia.jpg");
            if (mbg != null) {
                gc.drawTexCover(mbg, 0f, -m, w, 720f + m * 2f, 0.35f);
            }
            gc.rect(0f, -m, w, 720f + m * 2f, Color.valueOf("061f26e0"));
            gc.rect(0f, 666f, w, 54f + m, PcKit.PANEL_HEADER);
            modalW = mobileW;
            modalH = 720f;
            modalX = safeLeft;
            modalY = 0f;
        } else {
            // Desktop modal is centred and capped at 1260 by 664. Example: w=1100, m=0 gives
            // modalW=1072, modalH=min(664, 694)=664, modalX=14, modalY=28.
            modalW = Math.min(1260f, w - 28f);
            modalH = Math.min(664f, 720f + m - 26f);
            modalX = (w - modalW) * 0.5f;
            modalY = (720f - modalH) * 0.5f;
            gc.panel(modalX, modalY, modalW, modalH);
        }

        String heroId = gc.selectedHero();
        // meta is null when there is no hero meta table or no entry for heroId; every read below checks
        // for null and falls back to a default.
        JsonValue meta = gc.heroMeta() != null ? gc.heroMeta().get(heroId) : null;

        /* ===== 0. 顶栏 ===== */
        gc.buttonSized("← 返回大厅", modalX + 18f, modalY + modalH - 46f, 122f, 34f, false, gc::closeSubPage);
        gc.fitLeft("仙将与备战 (" + gc.heroIds().size() + ")", modalX + 148f, modalY + modalH - 20f, 0.60f, 240f, PcKit.GOLD_BRIGHT);
        gc.fitRight("当前出战：" + gc.heroName(heroId) + " · " + gc.heroInfo(heroId, "title", ""), modalX + modalW - 56f, modalY + modalH - 22f, 0.40f, 320f, UiCanvas.MINT);
        PcKit.closeCircleButton(gc, modalX + modalW - 28f, modalY + modalH - 28f, 14f, gc::closeSubPage);
        gc.rect(modalX + 16f, modalY + modalH - 54f, modalW - 32f, 1.2f, PcKit.GOLD_LINE);

        // The body starts 64 above the modal bottom to leave room for the action row, and ends 62
        // below the top so it sits under the header rule at -54.
        float bodyBot = modalY + 64f;
        float bodyTop = modalY + modalH - 62f;
        float bodyH = bodyTop - bodyBot;

        /* ===== 1. 左列：仙将名册（多页网格） ===== */
        float listW = Math.min(248f, modalW * 0.23f);
        float listX = modalX + 18f;
        PcKit.roundCard(gc, listX, bodyBot, listW, bodyH, PcKit.PANEL_INNER, PcKit.GOLD_LINE);

        /* 职能筛选 7 钮：两排（全部 战士 刺客 法师 / 射手 坦克 辅助） */
        float rfW1 = (listW - 16f - 9f) / 4f;
        float rfY = bodyTop - 30f;
        for (int i = 0; i < 4; i++) {
            int idx = i;
            PcKit.tabButton(gc, listX + 8f + i * (rfW1 + 3f), rfY, rfW1, 22f,
                    ROLE_FILTERS[i], roleFilter == i, () -> {
                        roleFilter = idx;
                        rosterPage = 0;
                    });
        }
        // The second row has three buttons and two gaps, so they come out wider than the first
        // row's.
        float rfW2 = (listW - 16f - 6f) / 3f;
        float rfY2 = rfY - 25f;
        for (int i = 4; i < ROLE_FILTERS.length; i++) {
            int idx = i;
            PcKit.tabButton(gc, listX + 8f + (i - 4) * (rfW2 + 3f), rfY2, rfW2, 22f,
                    ROLE_FILTERS[i], roleFilter == i, () -> {
                        roleFilter = idx;
                        rosterPage = 0;
                    });
        }

        // Matching uses contains, so a hero whose role text names several roles shows up under
        // each matching filter.
        List<String> ids = new ArrayList<>();
        for (String id : gc.heroIds()) {
            if (roleFilter != 0 && !gc.heroInfo(id, "role", "").contains(ROLE_FILTERS[roleFilter])) {
                continue;
            }
            ids.add(id);
        }
        // When a filter matches nobody, the full roster is shown instead so the grid is never
        // empty, even though the filter tab still looks active.
        if (ids.isEmpty()) {
            ids.addAll(gc.heroIds());
        }
        // More than 3 heroes gives 2 columns by 4 rows (8 per page); otherwise 1 column by 3 rows.
        // Example: 11 heroes gives perPage=8 and totalPages=(11+7)/8=2; an empty list still gives
        // 1 page.
        int cols = ids.size() > 3 ? 2 : 1;
        int rowsPerPage = cols == 2 ? 4 : 3;
        int perPage = cols * rowsPerPage;
        int totalPages = Math.max(1, (ids.size() + perPage - 1) / perPage);
        rosterPage = MathUtils.clamp(rosterPage, 0, totalPages - 1);
        // Space for the pager strip is reserved only when there is more than one page.
        float pagerH = totalPages > 1 ? 30f : 0f;
        float cardGap = 6f;
        float rosterTop = rfY2 - 8f;
        float rosterAvail = (rosterTop - (bodyBot + 10f + pagerH));
        float cw = (listW - 16f - cardGap * (cols - 1)) / cols;
        // Card height is capped at 116 for two columns or 138 for one, and otherwise shrinks so
        // rowsPerPage rows and their gaps fit in rosterAvail.
        float itemH = Math.min(cols == 2 ? 116f : 138f,
                (rosterAvail - cardGap * Math.max(0, rowsPerPage - 1)) / rowsPerPage);
        int start = rosterPage * perPage;
        int end = Math.min(ids.size(), start + perPage);
        for (int i = start; i < end; i++) {
            int local = i - start;
            int col = local % cols;
            int row = local / cols;
            String id = ids.get(i);
            boolean chosen = id.equals(heroId);
            float cx = listX + 8f + col * (cw + cardGap);
            // Rows stack downward from rosterTop, and each row steps by itemH plus cardGap.
            float yy = rosterTop - itemH - row * (itemH + cardGap);
            // Cards are visited in row order, so the first card that would cross into the pager
            // area ends the loop and the rest of the page is skipped.
            if (yy < bodyBot + pagerH + 4f) {
                break;
            }
            boolean hv = gc.hover(cx, yy, cw, itemH);
            /* 立绘作卡面：底部渐变压暗，未选中的卡面再叠一层深色 */
            Texture card = gc.tryHeroCard(id);
            if (card != null) {
                gc.drawTexCover(card, cx + 1f, yy + 1f, cw - 2f, itemH - 2f, 0.08f);
                if (!chosen) {
                    gc.rect(cx + 1f, yy + 1f, cw - 2f, itemH - 2f, CARD_WASH);
                }
                // The dark gradient covers the lower 58% of the card, where the name (yy+30) and
                // title (yy+13) are drawn.
                gc.drawGradV(cx + 1f, yy + 1f, cw - 2f, itemH * 0.58f, 0.94f, true);
            } else {
                // Cards without a portrait use a flat fill that shows selection and hover; hv
                // affects only this fill and the border.
                gc.drawRoundFill(cx, yy, cw, itemH, chosen ? PcKit.TAB_ACTIVE_BG : hv ? PcKit.GLASS_LIGHT : PcKit.GLASS_DEEP);
            }
            gc.drawRoundBorder(cx, yy, cw, itemH, chosen ? PcKit.GOLD_BRIGHT : hv ? UiCanvas.GOLD : PcKit.GOLD_LINE);
            if (chosen) {
                gc.rect(cx + 1f, yy + 8f, 3f, itemH - 16f, PcKit.GOLD_BRIGHT);
            }
            String rRole = gc.heroInfo(id, "role", "战士");
            PcKit.roundCard(gc, cx + 5f, yy + itemH - 21f, 34f, 16f, PcKit.ROLE_CINNABAR, PcKit.GOLD_LINE);
            gc.fit(rRole, cx + 22f, yy + itemH - 9.5f, 0.24f, 30f, PcKit.GOLD_BRIGHT);
            gc.fitLeft(gc.heroName(id), cx + 7f, yy + 30f, cols == 2 ? 0.38f : 0.48f, cw - 14f, chosen ? PcKit.GOLD_BRIGHT : Color.WHITE);
            gc.fitLeft(gc.heroInfo(id, "title", ""), cx + 7f, yy + 13f, cols == 2 ? 0.25f : 0.31f, cw - 14f, UiCanvas.MINT);
            // The whole card is one click target. The skin index is reset because skins belong to
            // the previously shown hero, and setHeroFromCodex gets false, unlike the bottom
            // action, which passes true.
            gc.addButton(cx, yy, cw, itemH, gc.heroName(id), () -> {
                selectedSkinIdx = 0;
                gc.setHeroFromCodex(id, false);
            });
        }
        // Both pager callbacks clamp the page against this frame's totalPages, which the lambda
        // captures.
        if (totalPages > 1) {
            float pyBot = bodyBot + 6f;
            PcKit.tabButton(gc, listX + 8f, pyBot, 54f, 24f, "上页", false, () -> rosterPage = Math.max(0, rosterPage - 1));
            gc.fit((rosterPage + 1) + " / " + totalPages, listX + listW * 0.5f, pyBot + 17f, 0.30f, 64f, PcKit.GOLD_SOFT);
            PcKit.tabButton(gc, listX + listW - 62f, pyBot, 54f, 24f, "下页", false, () -> rosterPage = Math.min(totalPages - 1, rosterPage + 1));
        }

        /* ===== 2. 中段：仙将图鉴卡片 ===== */
        float midX = listX + listW + 12f;
        // The middle column is at most 312 wide, or 36% of what is left after the roster and the
        // outer margins and gaps.
        float midW = Math.min(312f, (modalW - listW - 56f) * 0.36f);
        PcKit.roundCard(gc, midX, bodyBot, midW, bodyH, PcKit.GLASS_DEEP, UiCanvas.GOLD);

        Texture card = gc.tryHeroCard(heroId);
        // The portrait takes 44% of the body height and is anchored 8 below bodyTop; the name,
        // title and difficulty pill overlay its lower part.
        float cardH = bodyH * 0.44f;
        float cardY = bodyTop - cardH - 8f;
        if (card != null) {
            gc.drawTexCover(card, midX + 8f, cardY, midW - 16f, cardH, 0.10f);
            gc.drawGradV(midX + 8f, cardY, midW - 16f, cardH * 0.52f, 0.96f, true);
            gc.drawRoundBorder(midX + 8f, cardY, midW - 16f, cardH, PcKit.GOLD_LINE);
        } else {
            // Without card art, a 120-px avatar is centred in the column instead.
            gc.avatar(heroId, midX + (midW - 120f) * 0.5f, cardY + 24f, 120f);
        }

        // Difficulty is clamped to 1 to 5 with a default of 2, so a stored value of 7 shows as
        // 5/5.
        int diffStars = meta != null ? MathUtils.clamp(meta.getInt("difficulty", 2), 1, 5) : 2;
        gc.fitLeft(gc.heroName(heroId), midX + 16f, cardY + 46f, 0.58f, midW * 0.54f, PcKit.GOLD_BRIGHT);
        gc.fitLeft(gc.heroInfo(heroId, "title", "") + " · " + gc.heroInfo(heroId, "lanes", ""), midX + 16f,
                cardY + 21f, 0.30f, midW - 32f, UiCanvas.MINT);

        PcKit.pillCard(gc, midX + midW - 86f, cardY + 28f, 72f, 22f, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
        gc.fit("难度 " + diffStars + "/5", midX + midW - 50f, cardY + 43f, 0.29f, 64f, PcKit.GOLD_BRIGHT);

        float ry = cardY - 10f;
        JsonValue bs = meta != null ? meta.get("baseStats") : null;
        PcKit.roundCard(gc, midX + 10f, ry - 48f, midW - 20f, 48f, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        // Each stat falls back to its default when either the baseStats object or that single key
        // is missing.
        String[] bsLabels = {
            "生命 " + (bs != null ? bs.getInt("hp", 600) : 600),
            "攻击 " + (bs != null ? bs.getInt("ad", 60) : 60),
            "护甲 " + (bs != null ? bs.getInt("armor", 30) : 30),
            "魔抗 " + (bs != null ? bs.getInt("mr", 30) : 30),
            "移速 " + (bs != null ? bs.getInt("ms", 340) : 340),
            "射程 " + (bs != null ? bs.getInt("range", 175) : 175),
        };
        // The six labels form 3 columns by 2 rows: i % 3 picks the column and i / 3 picks the row,
        // 20 apart; the first row is white and the second mint.
        float bColW = (midW - 32f) / 3f;
        for (int i = 0; i < 6; i++) {
            float bx = midX + 16f + (i % 3) * bColW;
            float by = ry - 12f - (i / 3) * 20;
            gc.fitLeft(bsLabels[i], bx, by, 0.29f, bColW - 4f, i < 3 ? PcKit.WHITE_SOFT : UiCanvas.MINT);
        }
        // Moves the cursor past the 48-tall stats card plus a 14-px gap.
        ry -= 62f;

        JsonValue ratings = meta != null ? meta.get("ratings") : null;
        String[] rLabels = {"输出", "生存", "控制", "机动"};
        String[] rKeys = {"damage", "toughness", "control", "mobility"};
        Color[] rCols = {PcKit.GOLD_SOFT, PcKit.EMERALD_HP, PcKit.JADE_GLOW, PcKit.CRIMSON_SOFT};
        for (int i = 0; i < 4; i++) {
            // Each rating is clamped to 1 to 10 with a default of 6, and the bar fill is val/10 of
            // bw; for example 7 fills 70%.
            int val = ratings != null ? MathUtils.clamp(ratings.getInt(rKeys[i], 6), 1, 10) : 6;
            gc.fitLeft(rLabels[i], midX + 12f, ry, 0.31f, 34f, PcKit.WHITE_SOFT);
            float bx = midX + 48f;
            float bw = midW - 86f;
            gc.rect(bx, ry - 9f, bw, 8f, UiCanvas.INK);
            gc.rect(bx, ry - 9f, bw * (val / 10f), 8f, rCols[i]);
            gc.fitRight(val + "/10", midX + midW - 12f, ry, 0.28f, 32f, rCols[i]);
            ry -= 19f;
        }

        JsonValue skins = meta != null ? meta.get("skins") : null;
        float skinBtnY = bodyBot + 48f;
        if (skins != null && skins.size > 0) {
            // At most two skin buttons are shown however many skins exist; skin 0 is treated as
            // the one already selected and the others as previews.
            int n = Math.min(2, skins.size);
            float sw = (midW - 24f - (n - 1) * 6) / n;
            for (int i = 0; i < n; i++) {
                int sIdx = i;
                JsonValue sk = skins.get(i);
                String skName = sk.getString("name", "原皮");
                PcKit.tabButton(gc, midX + 12f + i * (sw + 6f), skinBtnY, sw, 26f,
                        "仙装 · " + skName, selectedSkinIdx == i, () -> {
                            selectedSkinIdx = sIdx;
                            // Preview notices add a different suffix depending on gc.online().
                            gc.notice(sIdx == 0 ? "已选仙装：" + skName
                                    : "已预览仙装：" + skName + (gc.online() ? "（可在商城获取）" : "（登录联网商城解锁）"));
                        });
            }
        }
        PcKit.tabButton(gc, midX + 12f, bodyBot + 10f, midW - 24f, 30f, "英雄试玩 · 进入训练营", false,
                () -> gc.startLocalMode("training", "novice"));

        /* ===== 3. 右侧：分页情报区 ===== */
        float rightX = midX + midW + 12f;
        // The right column takes all remaining width up to 18 inside the modal's right edge.
        float rightW = (modalX + modalW - 18f) - rightX;
        PcKit.roundCard(gc, rightX, bodyBot, rightW, bodyH, PcKit.GLASS_DEEP, PcKit.GOLD_LINE);

        // Tabs are capped at 96 wide and leave roughly 130 px for the weapon label drawn to their
        // right.
        float tabW = Math.min(96f, (rightW - 130f) / 4f);
        float tabY = bodyTop - 38f;
        for (int i = 0; i < RIGHT_TABS.length; i++) {
            int idx = i;
            PcKit.tabButton(gc, rightX + 14f + i * (tabW + 5f), tabY, tabW, 28f,
                    RIGHT_TABS[i], rightTab == i, () -> rightTab = idx);
        }
        // The weapon label gets whatever width the four tabs leave, but never less than 80.
        gc.fitRight("兵器：" + gc.heroInfo(heroId, "weapon", "昆仑仙器"), rightX + rightW - 14f, tabY + 20f, 0.30f,
                Math.max(80f, rightW - tabW * 4f - 50f), PcKit.GOLD_SOFT);
        gc.rect(rightX + 14f, tabY - 8f, rightW - 28f, 1f, PcKit.GOLD_LINE);

        float contentTop = tabY - 14f;
        if (rightTab == 0) {
            renderSkillsTab(gc, heroId, meta, rightX, bodyBot, rightW, contentTop);
        } else if (rightTab == 1) {
            renderBuildTab(gc, heroId, meta, rightX, bodyBot, rightW, contentTop);
        } else if (rightTab == 2) {
            renderComboTab(gc, heroId, meta, rightX, bodyBot, rightW, contentTop);
        } else {
            renderLoreTab(gc, heroId, meta, rightX, bodyBot, rightW, contentTop);
        }

        /* ===== 底部行动 ===== */
        gc.buttonSized("设为出战英雄 · " + gc.heroName(heroId), modalX + modalW - 304f, modalY + 14f, 286f, 40f, true, () -> gc.setHeroFromCodex(heroId, true));
        gc.fitLeft("已解锁全技能数值、实战连招与训练营试玩 · 点选左侧仙将可即时切换检视", modalX + 22f, modalY + 38f, 0.33f,
                modalW - 346f, PcKit.MUTED);
    }

    /**
     * Draws a passive card at the top, then four equal skill rows that fill the space down to
     * bodyBot + 10.
     */
    private void renderSkillsTab(GameClient gc, String heroId, JsonValue meta, float rightX, float bodyBot, float rightW,
            float topY) {
        float gap = 6f;
        float avail = (topY - (bodyBot + 10f));
        // The passive card takes 15.5% of the available height, capped at 72; for example
        // avail=400 gives 62.
        float passH = Math.min(72f, avail * 0.155f);
        float py = topY - passH;
        PcKit.roundCard(gc, rightX + 14f, py, rightW - 28f, passH, PcKit.PANEL_INNER, UiCanvas.GOLD);
        gc.drawAdventureIcon(heroId + "_P", rightX + 22f, py + (passH - 42f) * 0.5f, 42f, true);
        String pName = meta != null ? meta.getString("passiveName", "天生被动") : "天生被动";
        // The description falls back from passiveDesc to the passive key, then to an empty string.
        String pDesc = meta != null ? meta.getString("passiveDesc", meta.getString("passive", "")) : "";
        gc.fitLeft("[被动] " + pName, rightX + 74f, py + passH - 10f, 0.38f, rightW - 100f, PcKit.GOLD_BRIGHT);
        PcKit.drawWrapped(gc, pDesc, rightX + 74f, py + passH - 29f, rightW - 100f, 0.31f, 15f, 3, PcKit.WHITE_SOFT);

        JsonValue sks = meta != null ? meta.get("skills") : null;
        // The height left under the passive card is split into four rows, each with a gap above
        // it. Example: 340 left with gap 6 gives (340-24)/4 = 79.
        float rowH = (py - (bodyBot + 10f) - gap * 4f) / 4f;
        for (int i = 0; i < 4; i++) {
            // Row i's bottom edge is i+1 steps of rowH+gap below py, so row 0 sits one gap below
            // the passive card.
            float rySkill = py - (i + 1) * (rowH + gap);
            // The R row, index 3, gets the brighter border.
            PcKit.roundCard(gc, rightX + 14f, rySkill, rightW - 28f, rowH, PcKit.PANEL_INNER, i == 3 ? UiCanvas.GOLD : PcKit.GOLD_LINE);
            float icoSz = Math.min(46f, rowH - 16f);
            gc.drawAdventureIcon(heroId + "_" + SKILL_KEYS[i], rightX + 22f, rySkill + (rowH - icoSz) * 0.5f, icoSz, false);
            // When the skills array is missing or shorter than four, the row shows the bare key as
            // its name and no description.
            JsonValue sk = sks != null && i < sks.size ? sks.get(i) : null;
            String sName = sk != null ? sk.getString("name", SKILL_KEYS[i]) : SKILL_KEYS[i];
            String sDesc = sk != null ? sk.getString("desc", "") : "";
            StringBuilder hdr = new StringBuilder("[").append(SKILL_KEYS[i]).append("] ").append(sName);
            String cdStr = sk != null ? sk.getString("cd", "") : "";
            String costStr = sk != null ? sk.getString("cost", "") : "";
            // The cooldown is left out when empty or "0".
            if (!cdStr.isEmpty() && !"0".equals(cdStr)) {
                hdr.append(" · 冷却 ").append(cdStr).append("s");
            }
            // The cost is left out when empty or made only of zeros joined by slashes, such as
            // "0/0/0".
            if (!costStr.isEmpty() && !"0".equals(costStr) && !costStr.matches("0(/0)*")) {
                hdr.append(" · 消耗 ").append(costStr);
            }
            gc.fitLeft(hdr.toString(), rightX + 76f, rySkill + rowH - 9f, 0.36f, rightW - 100f, PcKit.JADE_GLOW);
            // Rows at least 90 tall allow a fourth description line.
            int maxLines = rowH >= 90f ? 4 : 3;
            PcKit.drawWrapped(gc, sDesc, rightX + 76f, rySkill + rowH - 27f, rightW - 100f, 0.30f, 14.5f, maxLines, PcKit.WHITE_SOFT);
        }
    }

    /**
     * Fills six item slots, then a text card below. Item ids come first from the catalog's builds
     * entry for the hero and are resolved to name and cost by scanning the catalog items; meta
     * buildItems is used as the fallback.
     */
    private void renderBuildTab(GameClient gc, String heroId, JsonValue meta, float rightX, float bodyBot, float rightW, float topY) {
        float x = rightX + 16f;
        float cw = rightW - 32f;
        JsonValue cat = gc.battleCatalog();
        JsonValue builds = cat != null ? cat.get("builds") : null;
        JsonValue order = builds != null ? builds.get(heroId) : null;
        JsonValue items = cat != null ? cat.get("items") : null;
        JsonValue metaBuild = meta != null ? meta.get("buildItems") : null;

        float stripH = 128f;
        float stripY = topY - stripH;
        PcKit.roundCard(gc, x, stripY, cw, stripH, PcKit.PANEL_INNER, UiCanvas.GOLD);
        gc.fitLeft("当前推荐备战六神装 · " + gc.heroName(heroId), x + 14f, stripY + stripH - 14f, 0.42f, cw - 28f, PcKit.GOLD_BRIGHT);
        float slotGap = 8f;
        float slotW = (cw - 28f - slotGap * 5f) / 6f;
        for (int i = 0; i < 6; i++) {
            float sx = x + 14f + i * (slotW + slotGap);
            // A slot past the end of the build order gets an empty id.
            String iid = order != null && i < order.size ? order.getString(i) : "";
            String iname = iid;
            int icost = 0;
            // Any item id in the catalog order is scanned for in the catalog items when those
            // exist. An id with no matching item keeps the raw id as its name and cost 0. The meta
            // fallback runs whenever the id is empty or the catalog has no items.
            if (!iid.isEmpty() && items != null) {
                for (JsonValue it : items) {
                    if (iid.equals(it.getString("id", ""))) {
                        iname = it.getString("name", iid);
                        icost = it.getInt("cost", 0);
                        break;
                    }
                }
            } else if (metaBuild != null && i < metaBuild.size) {
                JsonValue mb = metaBuild.get(i);
                iid = mb.getString("id", "");
                iname = mb.getString("name", iid);
                icost = mb.getInt("cost", 0);
            }
            PcKit.roundCard(gc, sx, stripY + 12f, slotW, 84f, PcKit.GLASS_DEEP, PcKit.GOLD_LINE);
            if (!iid.isEmpty()) {
                gc.drawAdventureIcon(iid, sx + (slotW - 40f) * 0.5f, stripY + 48f, 40f, false);
            }
            gc.fit(iname, sx + slotW * 0.5f, stripY + 42f, 0.27f, slotW - 6f, PcKit.WHITE_SOFT);
            // A cost label appears only for positive costs.
            if (icost > 0) {
                gc.fit(icost + "金", sx + slotW * 0.5f, stripY + 24f, 0.25f, slotW - 6f, PcKit.GOLD_SOFT);
            }
        }

        float tipY = bodyBot + 10f;
        // The tip card fills the space under the strip but is never shorter than 180.
        float tipH = Math.max(180f, stripY - 12f - tipY);
        PcKit.roundCard(gc, x, tipY, cw, tipH, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        float ty = tipY + tipH - 18f;
        gc.fitLeft("出装思路与局内节奏", x + 16f, ty, 0.42f, cw - 32f, PcKit.JADE_GLOW);
        ty -= 26f;
        String comboSeq = meta != null ? meta.getString("comboSeq", "Q → A → W → E → R") : "Q → A → W → E → R";
        // The y returned by drawWrapped is used as the next text cursor, with 10 more pixels
        // subtracted as a paragraph gap.
        ty = PcKit.drawWrapped(gc, "【前期对线】优先合成鞋履与核心散件，保证支援与对拼容错。", x + 16f, ty, cw - 32f, 0.34f, 19f, 2, PcKit.WHITE_SOFT) - 10f;
        ty = PcKit.drawWrapped(gc, "【中期成型】围绕主属性神装快速发力，配合招牌连招（" + comboSeq + "）接管小龙团战。",
                x + 16f, ty, cw - 32f, 0.34f, 19f, 3, UiCanvas.MINT) - 10f;
        PcKit.drawWrapped(gc, "【后期团战】根据敌方伤害构成在局内 104 件仙宝库灵活补足护甲、魔抗或穿透神装。",
                x + 16f, ty, cw - 32f, 0.34f, 19f, 3, PcKit.WHITE_SOFT);
    }

    /**
     * Stacks three cards: the signature combo, the skill level order, and the level-6 and counter
     * tips, with the last one filling the remaining height.
     */
    private void renderComboTab(GameClient gc, String heroId, JsonValue meta, float rightX, float bodyBot, float rightW, float topY) {
        float x = rightX + 16f;
        float cw = rightW - 32f;
        String comboName = meta != null ? meta.getString("comboName", "核心实战连招") : "核心实战连招";
        String comboSeq = meta != null ? meta.getString("comboSeq", "Q → A → W → E → R") : "Q → A → W → E → R";
        String comboDesc = meta != null ? meta.getString("comboDesc", "") : "";
        String orderTitle = meta != null ? meta.getString("orderTitle", "主Q副E · 有R点R") : "主Q副E · 有R点R";
        String lv6Tip = meta != null ? meta.getString("lv6Tip", "") : "";
        String counterTip = meta != null ? meta.getString("counterTip", "") : "";

        float c1H = 148f;
        float c1Y = topY - c1H;
        PcKit.roundCard(gc, x, c1Y, cw, c1H, PcKit.PANEL_INNER, UiCanvas.GOLD);
        gc.fitLeft("招牌实战连招 · " + comboName, x + 14f, c1Y + c1H - 14f, 0.44f, cw - 28f, PcKit.GOLD_BRIGHT);
        PcKit.pillCard(gc, x + 14f, c1Y + c1H - 64f, Math.min(cw - 28f, 300f), 30f, PcKit.TAB_ACTIVE_BG, PcKit.JADE_GLOW);
        gc.fitLeft(comboSeq, x + 28f, c1Y + c1H - 44f, 0.44f, 270f, PcKit.GOLD_BRIGHT);
        PcKit.drawWrapped(gc, comboDesc, x + 14f, c1Y + c1H - 76f, cw - 28f, 0.33f, 17f, 4, PcKit.WHITE_SOFT);

        float c2H = 112f;
        float c2Y = c1Y - 12f - c2H;
        PcKit.roundCard(gc, x, c2Y, cw, c2H, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        gc.fitLeft("功法加点推荐 · " + orderTitle, x + 14f, c2Y + c2H - 14f, 0.42f, cw - 28f, PcKit.JADE_GLOW);
        JsonValue order = meta != null ? meta.get("levelOrder") : null;
        if (order != null && order.size > 0) {
            // At most 18 level cells are shown; for example an inner width of 500 with 18 cells
            // gives (500-51)/18 ≈ 24.9 per cell.
            int n = Math.min(18, order.size);
            float cellW = (cw - 28f - (n - 1) * 3f) / n;
            for (int i = 0; i < n; i++) {
                float bx = x + 14f + i * (cellW + 3f);
                String k = order.getString(i);
                gc.fit(Integer.toString(i + 1), bx + cellW * 0.5f, c2Y + 62f, 0.25f, cellW, PcKit.MUTED);
                // Cells whose key is "R" get the cinnabar fill and a bright border and text.
                PcKit.roundCard(gc, bx, c2Y + 18f, cellW, 28f,
                        "R".equals(k) ? PcKit.ROLE_CINNABAR : PcKit.GLASS_JADE,
                        "R".equals(k) ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
                gc.fit(k, bx + cellW * 0.5f, c2Y + 37f, 0.32f, cellW - 2f, "R".equals(k) ? PcKit.GOLD_BRIGHT : PcKit.WHITE_SOFT);
            }
        }

        // The bottom card reaches bodyBot + 10 but is kept at least 120 tall.
        float c3H = Math.max(120f, c2Y - 12f - (bodyBot + 10f));
        float c3Y = bodyBot + 10f;
        PcKit.roundCard(gc, x, c3Y, cw, c3H, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        float ty = c3Y + c3H - 16f;
        gc.fitLeft("六级质变与对线心法", x + 14f, ty, 0.42f, cw - 28f, PcKit.GOLD_BRIGHT);
        ty -= 24f;
        ty = PcKit.drawWrapped(gc, "【六级质变】" + lv6Tip, x + 14f, ty, cw - 28f, 0.33f, 17f, 3, PcKit.WHITE_SOFT) - 10f;
        PcKit.drawWrapped(gc, "【对策要点】" + counterTip, x + 14f, ty, cw - 28f, 0.33f, 17f, 3, UiCanvas.MINT);
    }

    /**
     * Draws a single card with the hero's name and title, a faction, role and lane line, a
     * divider, and up to 10 wrapped lines of lore.
     */
    private void renderLoreTab(GameClient gc, String heroId, JsonValue meta, float rightX, float bodyBot, float rightW, float topY) {
        float x = rightX + 16f;
        float cw = rightW - 32f;
        PcKit.roundCard(gc, x, bodyBot + 10f, cw, topY - (bodyBot + 10f), PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        float y = topY - 22f;
        gc.fitLeft(gc.heroName(heroId) + " · " + gc.heroInfo(heroId, "title", "昆仑仙将"), x + 18f, y, 0.56f, cw - 36f, PcKit.GOLD_BRIGHT);
        y -= 28f;
        gc.fitLeft("阵营：" + gc.heroInfo(heroId, "faction", "昆仑仙域") + "  ·  定位：" + gc.heroInfo(heroId, "role", "战士")
                + "  ·  分路：" + gc.heroInfo(heroId, "lanes", "全能分路"), x + 18f, y, 0.36f, cw - 36f, PcKit.JADE_GLOW);
        y -= 26f;
        gc.rect(x + 18f, y, cw - 36f, 1f, PcKit.GOLD_LINE);
        y -= 20f;
        // The default lore text is used only when meta exists but has no lore key; when meta is
        // null the text is empty.
        String lore = meta != null ? meta.getString("lore", "昆仑仙域上古修士，秉天道正气镇守灵脉。") : "";
        PcKit.drawWrapped(gc, lore, x + 18f, y, cw - 36f, 0.38f, 22f, 10, PcKit.WHITE_SOFT);
    }
}
