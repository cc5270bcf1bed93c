/*
 * Draws a modal in-battle item shop on every render call and turns clicks into "buy", "sell" and
 * "undo" actions sent through GameClient. render first indexes the catalog into an id map and a
 * reverse recipe map. It then rebuilds the filtered list from the current tab and stat filter and
 * lays out the tab rail, quick-recommend bar, filter chips, paged grid, a detail panel with recipe
 * tree and upgrades, and the six-slot bag bar. Button callbacks only change fields such as tab,
 * statFilter, scrollRow and the selections, and the next render reads them. Prices are lowered by
 * components already in the bag, and drag or wheel input moves scrollRow, which render clamps.
 */
package com.valvavo.game;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 对局装备商店：含推荐页、合成表、底部总览栏。
 */
final class PcBattleShop {
    /**
     * Index order is relied on: 0 takes the hero-build path in rebuildFilter, matchesTab lets 0
     * and 1 accept every item, and 2 to 7 match its switch cases.
     */
    private static final String[] TABS = {"推荐出装", "全部装备", "攻击输出", "法术灵力", "防御坦度", "移速附魔", "辅助打野", "消耗视野"};
    /**
     * Each index matches a case in matchesStatFilter, where 0 passes everything, and the array
     * length sets how wide the chips are.
     */
    private static final String[] STAT_FILTERS = {"全部属性", "攻击", "法强", "防御", "攻速暴击", "移速冷却"};
    private int tab;
    private int statFilter;
    /**
     * First visible grid row. scroll can push it past the last page; render clamps it to maxScroll
     * before any cell is drawn.
     */
    private int scrollRow;
    /**
     * Anchor v of the current drag step, moved forward each time a step fires, so long drags
     * scroll several rows.
     */
    private float dragStartV;
    private boolean draggingGrid;
    /**
     * Grid rectangle from the last render. Its width stays 0 until the first render, so earlier
     * touches never start a grid drag.
     */
    private final Rectangle gridBounds = new Rectangle();
    /**
     * Empty means nothing is selected; render then picks an item automatically when the filtered
     * list is not empty.
     */
    private String selectedItemId = "";
    /**
     * Bag slot index used by the sell button, or -1 for none. It is cleared when a grid cell is
     * picked or after a sell.
     */
    private int selectedBagSlot = -1;
    /**
     * Id and clock time of the last single click on a grid cell, used to detect a double click.
     */
    private String lastClickId = "";
    private float lastClickAt;

    /**
     * Catalog items keyed by their "id". With duplicate ids the later item wins, and items without
     * an id share the key "".
     */
    private final HashMap<String, JsonValue> byId = new HashMap<>();
    /**
     * Reverse recipe map from a component id to the direct-buy items whose "from" list names it.
     * Items flagged notDirect are never added.
     */
    private final HashMap<String, ArrayList<JsonValue>> buildsInto = new HashMap<>();
    /**
     * Catalog instance that the two maps were built from. Only a different instance triggers a
     * rebuild, so edits made inside the same JsonValue are not picked up.
     */
    private JsonValue indexedCatalog;
    /**
     * Items shown in the grid, cleared and refilled by rebuildFilter on every render.
     */
    private final ArrayList<JsonValue> filtered = new ArrayList<>();

    /**
     * Resets tab, filter, paging and selections only; the index, the drag state and the
     * double-click memory are kept.
     */
    void reset() {
        tab = 0;
        statFilter = 0;
        scrollRow = 0;
        selectedItemId = "";
        selectedBagSlot = -1;
    }

    /**
     * Moves exactly one row whatever the size: a positive amount goes down a row, and zero or
     * negative goes up. Only the lower bound is applied here.
     */
    void scroll(float amountY) {
        scrollRow = Math.max(0, scrollRow + (amountY > 0 ? 1 : -1));
    }

    /**
     * A drag scrolls only if it starts inside the grid drawn last frame. The anchor is recorded
     * either way.
     */
    void beginTouchDrag(float u, float v) {
        draggingGrid = gridBounds.width > 0 && gridBounds.contains(u, v);
        dragStartV = v;
    }

    /**
     * Returns true only when a step fires. Example: anchor 100, v reaches 150, delta 50 ≥ 48, so
     * scroll(1) adds one row and the anchor becomes 150. Another 48 units is then needed for the
     * next row.
     */
    boolean touchDrag(float v) {
        if (!draggingGrid) {
            return false;
        }
        float delta = v - dragStartV;
        if (Math.abs(delta) >= 48f) {
            scroll(delta > 0 ? 1 : -1);
            dragStartV = v;
            return true;
        }
        return false;
    }

    void endTouchDrag() {
        draggingGrid = false;
    }

    private void ensureIndex(JsonValue catalog) {
        // A null catalog keeps the previous index untouched rather than clearing it.
        if (catalog == null || catalog == indexedCatalog) {
            return;
        }
        // The instance is recorded before the maps are cleared, so a catalog with no "items" still
        // counts as indexed and leaves both maps empty.
        indexedCatalog = catalog;
        byId.clear();
        buildsInto.clear();
        JsonValue items = catalog.get("items");
        if (items == null) {
            return;
        }
        for (JsonValue it : items) {
            byId.put(it.getString("id", ""), it);
        }
        // This second pass fills buildsInto. Component ids are taken as written and not checked
        // against byId.
        for (JsonValue it : items) {
            if (it.getBoolean("notDirect", false)) {
                continue;
            }
            JsonValue from = it.get("from");
            if (from == null) {
                continue;
            }
            for (JsonValue comp : from) {
                String cid = comp.asString();
                ArrayList<JsonValue> list = buildsInto.computeIfAbsent(cid, k -> new ArrayList<>());
                // Skips the same parent twice when its recipe names one component more than once.
                if (!list.contains(it)) {
                    list.add(it);
                }
            }
        }
    }

    /**
     * Tab 0 starts with the hero's build order and then tops up with boots, consumables and
     * legendaries. If nothing survives, it falls through to the general loop, where matchesTab
     * accepts every item for tab 0. Other tabs go straight to the general loop.
     */
    private void rebuildFilter(JsonValue catalog, String heroId) {
        filtered.clear();
        if (catalog == null) {
            return;
        }
        if (tab == 0) {
            JsonValue builds = catalog.get("builds");
            // Builds are looked up by hero id; a hero with no entry just skips to the top-up loop.
            JsonValue order = builds != null ? builds.get(heroId) : null;
            if (order != null) {
                for (JsonValue k : order) {
                    JsonValue it = byId.get(k.asString());
                    if (it != null && !it.getBoolean("notDirect", false) && matchesStatFilter(it, statFilter)) {
                        filtered.add(it);
                    }
                }
            }
            JsonValue items = catalog.get("items");
            if (items != null) {
                for (JsonValue it : items) {
                    // The cap is checked before each top-up item only, so a hero build list longer
                    // than 16 is kept whole and gets no extras.
                    if (filtered.size() >= 16) {
                        break;
                    }
                    // contains keeps items already added from the build order from being added
                    // twice.
                    if (it.getBoolean("notDirect", false) || filtered.contains(it)) {
                        continue;
                    }
                    String cat = it.getString("category", "");
                    if (cat.equals("boots") || cat.equals("consumable") || cat.equals("legendary")) {
                        if (matchesStatFilter(it, statFilter)) {
                            filtered.add(it);
                        }
                    }
                }
            }
            // Returning here keeps the general loop from appending every item after the
            // recommendation list.
            if (!filtered.isEmpty()) {
                return;
            }
        }
        JsonValue items = catalog.get("items");
        if (items == null) {
            return;
        }
        for (JsonValue it : items) {
            if (it.getBoolean("notDirect", false)) {
                continue;
            }
            if (!matchesTab(it, tab)) {
                continue;
            }
            if (!matchesStatFilter(it, statFilter)) {
                continue;
            }
            filtered.add(it);
        }
    }

    /**
     * Non-zero filters need at least one listed tag, so an item with no "tags" fails them all. An
     * out-of-range index passes everything.
     */
    private static boolean matchesStatFilter(JsonValue it, int filter) {
        if (filter == 0) {
            return true;
        }
        JsonValue tags = it.get("tags");
        return switch (filter) {
            case 1 -> hasAnyTag(tags, "ad", "armor_pen", "lifesteal", "onhit");
            case 2 -> hasAnyTag(tags, "ap", "magic_pen", "mana");
            case 3 -> hasAnyTag(tags, "hp", "armor", "mr", "tenacity");
            case 4 -> hasAnyTag(tags, "as", "crit");
            case 5 -> hasAnyTag(tags, "ms", "cdr");
            default -> true;
        };
    }

    /**
     * Tabs 5 to 7 also accept items by category, so untagged boots, enchants, support, jungle,
     * consumable and trinket items still appear there.
     */
    private static boolean matchesTab(JsonValue it, int tabIdx) {
        if (tabIdx <= 1) {
            return true;
        }
        String cat = it.getString("category", "");
        JsonValue tags = it.get("tags");
        return switch (tabIdx) {
            case 2 -> hasAnyTag(tags, "ad", "as", "crit", "lifesteal", "armor_pen", "onhit");
            case 3 -> hasAnyTag(tags, "ap", "mana", "magic_pen", "cdr");
            case 4 -> hasAnyTag(tags, "hp", "armor", "mr", "tenacity");
            case 5 -> cat.equals("boots") || cat.equals("enchant") || hasAnyTag(tags, "ms");
            case 6 -> cat.equals("support") || cat.equals("jungle") || hasAnyTag(tags, "support", "jungle", "heal_shield");
            case 7 -> cat.equals("consumable") || cat.equals("trinket") || hasAnyTag(tags, "vision");
            default -> true;
        };
    }

    /**
     * Linear scan over every tag and every wanted value; a missing tags array never matches.
     */
    private static boolean hasAnyTag(JsonValue tags, String... wanted) {
        if (tags == null) {
            return false;
        }
        for (JsonValue t : tags) {
            String s = t.asString();
            for (String w : wanted) {
                if (w.equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Price after crediting components already owned. Example: cost 3000 built from A (1100) and B
     * (900) with A in the bag gives 3000 - 1100 = 1900. If B instead came from C (400) and only C
     * is owned, the recursion credits 400 for 2600.
     */
    private int effectiveCost(JsonValue item, List<String> bagIds) {
        if (item == null) {
            return 0;
        }
        int base = item.getInt("cost", 0);
        JsonValue from = item.get("from");
        // Skips the copy and the recursion for items with no recipe or an empty bag.
        if (from == null || from.size == 0 || bagIds.isEmpty()) {
            return base;
        }
        // The bag is copied into a pool so each owned copy is used up once and the caller's list
        // stays unchanged across the grid's many calls.
        ArrayList<String> pool = new ArrayList<>(bagIds);
        return Math.max(0, base - subtractComponents(item, pool));
    }

    /**
     * Adds up the costs of components found in the pool, removing each one it finds. Missing
     * components are searched one level deeper through their own recipes. A recipe that names the
     * same component twice needs two copies in the bag to save twice.
     */
    private int subtractComponents(JsonValue item, List<String> pool) {
        JsonValue from = item.get("from");
        if (from == null || from.size == 0) {
            return 0;
        }
        int saved = 0;
        for (JsonValue comp : from) {
            String cid = comp.asString();
            int idx = pool.indexOf(cid);
            JsonValue cDef = byId.get(cid);
            // An id missing from byId saves nothing, even when it is in the bag.
            if (idx >= 0 && cDef != null) {
                pool.remove(idx);
                saved += cDef.getInt("cost", 0);
            } else if (cDef != null) {
                saved += subtractComponents(cDef, pool);
            }
        }
        return saved;
    }

    /**
     * Runs once per frame. ensureIndex must come before anything reads byId, and clearButtons
     * before any addButton, so only this frame's buttons stay active. Values such as gold, inShop
     * and effective costs are captured by the callbacks as they were when this frame was drawn.
     */
    void render(GameClient gc, JsonValue me) {
        JsonValue catalog = gc.battleCatalog();
        ensureIndex(catalog);
        float w = gc.width();
        float m = gc.margin();
        gc.clearButtons();
        // Scrim covers the full 720 height plus the margin above and below.
        gc.rect(0, -m, w, 720 + 2 * m, PcKit.MODAL_SCRIM);
        // Example: width 1280 gives a 960-wide modal with left at 160; narrow screens keep an
        // 18-unit gap on each side.
        float mw = Math.min(960, w - 36);
        float mh = Math.min(620, 720 + m - 46);
        float left = (w - mw) * 0.5f;
        float bottom = (720 - mh) * 0.5f;
        PcKit.scrimDismiss(gc, left, bottom, mw, mh, () -> gc.setBattleShopOpen(false));
        gc.panel(left, bottom, mw, mh);
        // me may be null or a JSON null. Then the player is treated as out of the shop zone with 0
        // gold, 0 undo depth and the client's selected hero.
        boolean inShop = me != null && !me.isNull() && me.getBoolean("inShopZone", false);
        int gold = me != null && !me.isNull() ? me.getInt("gold", 0) : 0;
        int undoDepth = me != null && !me.isNull() ? me.getInt("undo", 0) : 0;
        String heroId = me != null && !me.isNull() ? me.getString("heroId", gc.selectedHero()) : gc.selectedHero();
        // Only the first six slots are read and empty slots are skipped, so positions in bagIds do
        // not match slot numbers. The bag bar below reads itemIds again for that reason.
        ArrayList<String> bagIds = new ArrayList<>();
        if (me != null && me.has("itemIds")) {
            JsonValue owned = me.get("itemIds");
            for (int i = 0; i < Math.min(6, owned.size); i++) {
                if (!owned.get(i).isNull()) {
                    bagIds.add(owned.getString(i));
                }
            }
        }

        gc.fitLeft("仙宝装备库 (" + byId.size() + ")", left + 24, bottom + mh - 18, 0.58f, 230, PcKit.GOLD_BRIGHT);
        float pillW = 314;
        float pillX = left + mw * 0.5f - pillW * 0.5f;
        float pillY = bottom + mh - 45;
        PcKit.jadePill(gc, pillX, pillY, pillW, 30, inShop);
        gc.drawAdventureIcon("shop_pouch", pillX + 8, pillY + 4, 22, false);
        gc.fit("金币 " + gold + " · " + (inShop ? "泉水可买" : "回城泉台后可购买"),
                pillX + 18 + (pillW - 24) * 0.5f, pillY + 21, 0.38f, pillW - 36, inShop ? PcKit.GOLD_BRIGHT : PcKit.CRIMSON_SOFT);
        PcKit.closeCircleButton(gc, left + mw - 28, bottom + mh - 28, 14, () -> gc.setBattleShopOpen(false));
        gc.rect(left + 18, bottom + mh - 56, mw - 36, 1.2f, PcKit.GOLD_LINE);

        float bodyBot = bottom + 78;
        float bodyTop = bottom + mh - 64;
        float bodyH = bodyTop - bodyBot;
        float railW = 104;
        float railX = left + 18;
        PcKit.roundCard(gc, railX, bodyBot, railW, bodyH, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        // Each tab step is at most 44 units, shrinking so all eight tabs fit in the body height
        // less 12.
        float rStep = Math.min(44, (bodyH - 12) / TABS.length);
        for (int i = 0; i < TABS.length; i++) {
            int idx = i;
            // Changing tab returns the grid to its first row so the old offset doesn't land past
            // the new list.
            PcKit.railTab(gc, railX + 4, bodyTop - 6 - (i + 1) * rStep + 4, railW - 8, rStep - 5, TABS[i], i == tab, () -> {
                tab = idx;
                scrollRow = 0;
            });
        }

        float centerX = railX + railW + 10;
        // Detail panel takes 40% of the width left after the rail, up to 324. Example: mw 960
        // gives 320, so gridW is 960 - 18 - 132 - 320 - 10 = 480.
        float detailW = Math.min(324, (mw - railW - 56) * 0.40f);
        float gridW = left + mw - 18 - centerX - detailW - 10;
        float detailX = centerX + gridW + 10;

        float qBarH = 44;
        float qBarY = bodyTop - qBarH;
        PcKit.roundCard(gc, centerX, qBarY, gridW, qBarH, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        gc.fitLeft("快捷推荐", centerX + 10, qBarY + 29, 0.31f, 64, PcKit.GOLD_BRIGHT);
        gc.fitLeft(gc.heroName(heroId), centerX + 10, qBarY + 13, 0.25f, 64, UiCanvas.MINT);
        // Quick picks come from the client, not the catalog. Each entry gives "itemId" for the
        // icon, a numeric "id" for buying and its own "canBuy" flag.
        JsonValue recList = gc.heroShopItems(me);
        int recCount = recList != null ? Math.min(4, recList.size) : 0;
        float rCardX = centerX + 76;
        // Example: four picks in a 480 grid gives (480 - 84 - 15) / 4 = 95.25 per card, under the
        // 106 cap.
        float rCardW = recCount > 0 ? Math.min(106, (gridW - 84 - (recCount - 1) * 5) / recCount) : 96;
        for (int i = 0; i < recCount; i++) {
            JsonValue ri = recList.get(i);
            String rid = ri.getString("itemId", "");
            int rNum = ri.getInt("id", 0);
            int rCost = ri.getInt("cost", 0);
            boolean rCan = ri.getBoolean("canBuy", false);
            float rx = rCardX + i * (rCardW + 5);
            PcKit.roundCard(gc, rx, qBarY + 5, rCardW, 34, rCan ? PcKit.TAB_ACTIVE_BG : PcKit.GLASS_DEEP, rCan ? PcKit.EMERALD_HP : PcKit.GOLD_LINE);
            if (!rid.isEmpty()) {
                gc.drawAdventureIcon(rid, rx + 4, qBarY + 8, 28, false);
            }
            gc.fitLeft(ri.getString("name", ""), rx + 35, qBarY + 32, 0.26f, rCardW - 38, PcKit.WHITE_SOFT);
            gc.fitLeft(rCost + "金", rx + 35, qBarY + 17, 0.25f, rCardW - 38, rCan ? PcKit.GOLD_BRIGHT : PcKit.MUTED);
            // Click always selects. It buys only when the pick's own flag allows, and attemptBuy
            // still checks the zone and this frame's gold.
            gc.addButton(rx, qBarY + 5, rCardW, 34, "", () -> {
                selectedItemId = rid;
                if (rCan) {
                    attemptBuy(gc, rNum, rCost, gold, inShop);
                }
            });
        }

        float chipY = qBarY - 32;
        float chipGap = 5;
        // Six chips share the grid width less five gaps; 480 gives about 75.8 each.
        float chipW = (gridW - (STAT_FILTERS.length - 1) * chipGap) / STAT_FILTERS.length;
        for (int i = 0; i < STAT_FILTERS.length; i++) {
            int fIdx = i;
            PcKit.tabButton(gc, centerX + i * (chipW + chipGap), chipY, chipW, 26, STAT_FILTERS[i], statFilter == i, () -> {
                statFilter = fIdx;
                scrollRow = 0;
            });
        }

        // The list is rebuilt every frame, so tab or filter changes from the last frame's
        // callbacks show now.
        rebuildFilter(catalog, heroId);
        // Auto-selection prefers the first listed item that has a recipe or feeds into one, so the
        // detail panel opens on a crafting route. Otherwise it takes the first item.
        if ((selectedItemId.isEmpty() || !byId.containsKey(selectedItemId)) && !filtered.isEmpty()) {
            String pick = filtered.get(0).getString("id", "");
            for (JsonValue cand : filtered) {
                String cid = cand.getString("id", "");
                JsonValue f = cand.get("from");
                if ((f != null && f.size > 0) || buildsInto.containsKey(cid)) {
                    pick = cid;
                    break;
                }
            }
            selectedItemId = pick;
        }

        float gridTop = chipY - 8;
        float gridH = gridTop - bodyBot;
        // Stored for beginTouchDrag, which has no layout of its own.
        gridBounds.set(centerX, bodyBot, gridW, gridH);
        PcKit.roundCard(gc, centerX, bodyBot, gridW, gridH, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        // Example: gridW 480 gives 3 columns and cell width (480 - 20 - 12 - 14) / 3 ≈ 144.7.
        int cols = gridW >= 430 ? 3 : 2;
        float cellGap = 7;
        float scrollBarSpace = 12;
        float cellW = (gridW - 20 - scrollBarSpace - (cols - 1) * cellGap) / cols;
        float cellH = 58;
        // Rows are 58 tall plus 6 gap, with 36 kept for the footer. A grid height of 394 gives
        // (394 - 36) / 64 = 5 rows, and never fewer than 1.
        int visibleRows = Math.max(1, (int) ((gridH - 36) / (cellH + 6)));
        // Ceiling division: 40 items in 3 columns gives 14 rows, so maxScroll is 14 - 5 = 9.
        int totalRows = (filtered.size() + cols - 1) / cols;
        int maxScroll = Math.max(0, totalRows - visibleRows);
        // This clamp keeps the unbounded values set by scroll or drag within the list.
        scrollRow = MathUtils.clamp(scrollRow, 0, maxScroll);
        int startIdx = scrollRow * cols;
        int endIdx = Math.min(filtered.size(), startIdx + visibleRows * cols);
        for (int idx = startIdx; idx < endIdx; idx++) {
            JsonValue it = filtered.get(idx);
            int local = idx - startIdx;
            int c = local % cols;
            int r = local / cols;
            float cx = centerX + 10 + c * (cellW + cellGap);
            float cy = gridTop - 10 - cellH - r * (cellH + 6);
            String iid = it.getString("id", "");
            int numId = it.getInt("numId", 0);
            // Per-cell discounted price; each call copies the bag, so cost grows with the number
            // of visible cells.
            int effCost = effectiveCost(it, bagIds);
            boolean canBuy = inShop && effCost <= gold;
            boolean selected = iid.equals(selectedItemId);
            boolean over = gc.hover(cx, cy, cellW, cellH);
            PcKit.roundCard(gc, cx, cy, cellW, cellH,
                    selected ? PcKit.TAB_ACTIVE_BG : over ? PcKit.GLASS_LIGHT : PcKit.GLASS_DEEP,
                    selected ? PcKit.GOLD_BRIGHT : canBuy ? PcKit.EMERALD_HP : PcKit.GOLD_LINE);
            gc.drawAdventureIcon(iid, cx + 6, cy + 7, 44, false);
            gc.fitLeft(it.getString("name", iid), cx + 55, cy + 44, 0.35f, cellW - 60, selected ? PcKit.GOLD_BRIGHT : PcKit.WHITE_SOFT);
            gc.fitLeft(effCost + " 金", cx + 55, cy + 21, 0.33f, cellW - 60, canBuy ? PcKit.GOLD_BRIGHT : PcKit.MUTED);
            // A second click on the same cell within 0.42 s buys it and clears lastClickId, so a
            // third click starts a new pair. A first click selects the item and drops any bag-slot
            // selection.
            gc.addButton(cx, cy, cellW, cellH, it.getString("name", ""), () -> {
                float now = gc.clock();
                if (iid.equals(lastClickId) && now - lastClickAt < 0.42f) {
                    attemptBuy(gc, numId, effCost, gold, inShop);
                    lastClickId = "";
                } else {
                    selectedItemId = iid;
                    selectedBagSlot = -1;
                    lastClickId = iid;
                    lastClickAt = now;
                }
            });
        }
        if (maxScroll > 0) {
            float trackX = centerX + gridW - 10;
            float trackY = bodyBot + 32;
            float trackH = gridH - 42;
            gc.rect(trackX, trackY, 4, trackH, PcKit.SWITCH_OFF);
            // Thumb size is the share of visible rows, at least 24. Example: track 352 with 5 of
            // 14 rows gives about 125.7.
            float thumbH = Math.max(24, trackH * ((float) visibleRows / Math.max(1, totalRows)));
            // y grows upward, so row 0 puts the thumb at the top of the track and maxScroll at the
            // bottom.
            float thumbY = trackY + (trackH - thumbH) * (1f - (float) scrollRow / maxScroll);
            gc.rect(trackX, thumbY, 4, thumbH, PcKit.GOLD_SOFT);
        }
        gc.fitLeft("共 " + filtered.size() + " 件装备 · 双击快买" + (gc.desktop() ? " · 滚轮翻页" : " · 上下翻页"),
                centerX + 10, bodyBot + 18, 0.29f, gridW - 122, PcKit.MUTED);
        if (maxScroll > 0) {
            // Page buttons move one row. The lower one uses this frame's maxScroll as its limit.
            PcKit.tabButton(gc, centerX + gridW - 104, bodyBot + 5, 46, 22, "上页", false, () -> scrollRow = Math.max(0, scrollRow - 1));
            PcKit.tabButton(gc, centerX + gridW - 52, bodyBot + 5, 46, 22, "下页", false, () -> scrollRow = Math.min(maxScroll, scrollRow + 1));
        }

        PcKit.roundCard(gc, detailX, bodyBot, detailW, bodyH, PcKit.GLASS_DEEP, UiCanvas.GOLD);
        // No detail is drawn when the selection is not in the index, for example when the filtered
        // list is empty.
        JsonValue sel = byId.get(selectedItemId);
        if (sel != null) {
            int numId = sel.getInt("numId", 0);
            int baseCost = sel.getInt("cost", 0);
            int effCost = effectiveCost(sel, bagIds);
            boolean canBuy = inShop && effCost <= gold;
            gc.drawAdventureIcon(selectedItemId, detailX + 14, bodyTop - 64, 52, false);
            gc.outline(detailX + 14, bodyTop - 64, 52, 52, 1.4f, UiCanvas.GOLD);
            gc.fitLeft(sel.getString("name", ""), detailX + 76, bodyTop - 20, 0.49f, detailW - 88, PcKit.GOLD_BRIGHT);
            // The original price is shown only when owned components lowered the cost.
            String costLine = effCost < baseCost ? "折后 " + effCost + " 金 (原价 " + baseCost + ")" : "总价 " + effCost + " 金";
            gc.fitLeft(costLine, detailX + 76, bodyTop - 44, 0.35f, detailW - 88, canBuy ? PcKit.EMERALD_HP : UiCanvas.GOLD);
            String limitLbl = sel.getString("limitLabel", "");
            if (!limitLbl.isEmpty()) {
                gc.fitLeft(limitLbl, detailX + 76, bodyTop - 60, 0.25f, detailW - 88, PcKit.CRIMSON_SOFT);
            }
            float sy = bodyTop - 78;
            String statsLine = formatStats(sel.get("stats"));
            if (!statsLine.isEmpty()) {
                sy = PcKit.drawWrapped(gc, statsLine, detailX + 14, sy, detailW - 28, 0.33f, 16, 2, PcKit.JADE_GLOW) - 2;
            }
            String desc = sel.getString("desc", "");
            if (!desc.isEmpty()) {
                sy = PcKit.drawWrapped(gc, desc, detailX + 14, sy, detailW - 28, 0.30f, 15, 2, UiCanvas.MINT) - 4;
            }
            JsonValue passives = sel.get("passives");
            JsonValue activeMeta = sel.get("activeMeta");
            if ((passives != null && passives.size > 0) || (activeMeta != null && !activeMeta.isNull())) {
                float boxTop = sy;
                StringBuilder pb = new StringBuilder();
                if (passives != null) {
                    for (JsonValue p : passives) {
                        if (pb.length() > 0) {
                            pb.append("\n");
                        }
                        // A passive missing "unique" is labelled as unique.
                        pb.append(p.getBoolean("unique", true) ? "【唯一被动·" : "【被动·")
                                .append(p.getString("name", "")).append("】")
                                .append(p.getString("desc", ""));
                    }
                }
                if (activeMeta != null && !activeMeta.isNull()) {
                    if (pb.length() > 0) {
                        pb.append("\n");
                    }
                    pb.append("【主动·").append(activeMeta.getString("name", "")).append(" ")
                            .append(activeMeta.getInt("cd", 0)).append("s】")
                            .append(activeMeta.getString("desc", ""));
                }
                // Resolves to 72 when the combined text is longer than 42 characters and 52
                // otherwise.
                float boxH = Math.min(82, Math.max(48, pb.length() > 42 ? 72 : 52));
                PcKit.roundCard(gc, detailX + 12, boxTop - boxH, detailW - 24, boxH, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
                PcKit.drawWrapped(gc, pb.toString(), detailX + 18, boxTop - 10, detailW - 36, 0.28f, 14, 4, PcKit.WHITE_SOFT);
                sy = boxTop - boxH - 8;
            }
            // 合成路线：子件节点 → 合成费 → 父装备
            JsonValue from = sel.get("from");
            // The route is drawn only with at least 146 units left above the body bottom, which
            // keeps it clear of the buy button.
            if (from != null && from.size > 0 && sy > bodyBot + 146) {
                int compSum = 0;
                for (int i = 0; i < from.size; i++) {
                    JsonValue cd = byId.get(from.getString(i));
                    if (cd != null) {
                        compSum += cd.getInt("cost", 0);
                    }
                }
                // Fee is the price minus the listed components' base costs, never below 0; unknown
                // components count as 0. Example: 3000 - (1100 + 900) = 1000.
                int combineFee = Math.max(0, baseCost - compSum);
                gc.rect(detailX + 12, sy, detailW - 24, 1, PcKit.GOLD_LINE);
                sy -= 8;
                gc.fitLeft("合成路线", detailX + 14, sy, 0.32f, 90, PcKit.GOLD_BRIGHT);
                gc.fitRight("合成费 " + combineFee + " 金", detailX + detailW - 14, sy, 0.29f, 130, UiCanvas.MINT);
                sy -= 20;
                // 父装备节点顶部 + 合成费桥接线
                float parentCx = detailX + detailW * 0.5f;
                gc.rect(parentCx - 0.8f, sy - 10, 1.6f, 12, PcKit.GOLD_SOFT);

                // Only four component nodes fit, but the fee above counts every listed component.
                int n = Math.min(4, from.size);
                // Example: detailW 320 with two components gives 143, capped to 84, so totalW is
                // 174 and the row starts 73 units in.
                float cw = Math.min(84, (detailW - 28 - (n - 1) * 6) / n);
                float totalW = n * cw + (n - 1) * 6;
                float startX = detailX + (detailW - totalW) * 0.5f;
                // 子件横向总线
                if (n > 1) {
                    float firstCx = startX + cw * 0.5f;
                    float lastCx = startX + (n - 1) * (cw + 6) + cw * 0.5f;
                    gc.rect(firstCx, sy - 10, lastCx - firstCx, 1.4f, PcKit.GOLD_SOFT);
                }
                sy -= 78;
                for (int i = 0; i < n; i++) {
                    String cid = from.getString(i);
                    JsonValue cDef = byId.get(cid);
                    if (cDef == null) {
                        continue;
                    }
                    float cpx = startX + i * (cw + 6);
                    // 子件向父件的竖线接入
                    gc.rect(cpx + cw * 0.5f - 0.8f, sy + 60, 1.6f, 8, PcKit.GOLD_SOFT);
                    // Owned components are highlighted and labelled as owned instead of showing
                    // their price.
                    boolean ownedComp = bagIds.contains(cid);
                    PcKit.roundCard(gc, cpx, sy, cw, 60,
                            ownedComp ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_INNER,
                            ownedComp ? PcKit.EMERALD_HP : PcKit.GOLD_LINE);
                    gc.drawAdventureIcon(cid, cpx + (cw - 24) * 0.5f, sy + 32, 24, false);
                    gc.fit(cDef.getString("name", ""), cpx + cw * 0.5f, sy + 27, 0.26f, cw - 6, PcKit.WHITE_SOFT);
                    gc.fit(ownedComp ? "已拥有" : cDef.getInt("cost", 0) + "金", cpx + cw * 0.5f, sy + 12, 0.26f, cw - 6,
                            ownedComp ? PcKit.EMERALD_HP : PcKit.GOLD_BRIGHT);
                    // Clicking a component moves the detail panel to that item.
                    gc.addButton(cpx, sy, cw, 60, "", () -> selectedItemId = cid);
                }
                sy -= 8;
            }
            // 可进阶合成（本装备作为子件）
            ArrayList<JsonValue> upgrades = buildsInto.get(selectedItemId);
            // Up to four parent items are shown, only with 120 units to spare; their prices
            // include the bag discount.
            if (upgrades != null && !upgrades.isEmpty() && sy > bodyBot + 120) {
                gc.rect(detailX + 12, sy, detailW - 24, 1, PcKit.GOLD_LINE);
                sy -= 8;
                gc.fitLeft("可进阶合成 (点击查看)：", detailX + 14, sy, 0.30f, detailW - 28, PcKit.GOLD_SOFT);
                sy -= 66;
                int n = Math.min(4, upgrades.size());
                float cw = Math.min(72, (detailW - 28 - (n - 1) * 5) / n);
                for (int i = 0; i < n; i++) {
                    JsonValue up = upgrades.get(i);
                    String uid = up.getString("id", "");
                    float upx = detailX + 14 + i * (cw + 5);
                    PcKit.roundCard(gc, upx, sy, cw, 56, PcKit.PANEL_INNER, UiCanvas.GOLD);
                    gc.drawAdventureIcon(uid, upx + (cw - 22) * 0.5f, sy + 30, 22, false);
                    gc.fit(up.getString("name", ""), upx + cw * 0.5f, sy + 25, 0.25f, cw - 6, PcKit.WHITE_SOFT);
                    gc.fit(effectiveCost(up, bagIds) + "金", upx + cw * 0.5f, sy + 11, 0.25f, cw - 6, PcKit.GOLD_BRIGHT);
                    gc.addButton(upx, sy, cw, 56, "", () -> selectedItemId = uid);
                }
            }
            // The shortfall is used in the label only when the player is in the zone but can't
            // afford the item.
            int missing = Math.max(0, effCost - gold);
            String ctaLabel = canBuy ? "购买装备 (" + effCost + " 金)" : inShop ? "还差 " + missing + " 金" : "需回城泉台购买 (" + effCost + " 金)";
            // The enabled flag mirrors canBuy, but attemptBuy checks the zone and gold again on
            // click.
            gc.buttonSized(ctaLabel, detailX + 14, bodyBot + 12, detailW - 28, 42, canBuy, () -> attemptBuy(gc, numId, effCost, gold, inShop));
        }

        float bagY = bottom + 18;
        gc.text("装备栏：", left + 22, bagY + 32, 0.4f, UiCanvas.MINT);
        // Raw slot array, so positions match the server's slot numbers, which the sell action
        // needs.
        JsonValue owned = me != null && me.has("itemIds") ? me.get("itemIds") : null;
        for (int i = 0; i < 6; i++) {
            int slot = i;
            float sx = left + 98 + i * 54;
            String iid = owned != null && i < owned.size && !owned.get(i).isNull() ? owned.getString(i) : "";
            boolean selSlot = slot == selectedBagSlot && !iid.isEmpty();
            gc.rect(sx, bagY, 46, 46, selSlot ? UiCanvas.SELECTED : PcKit.GLASS_JADE);
            gc.outline(sx, bagY, 46, 46, selSlot ? 1.8f : 1f, selSlot ? PcKit.GOLD_BRIGHT : UiCanvas.RIM);
            if (!iid.isEmpty()) {
                gc.drawAdventureIcon(iid, sx + 3, bagY + 3, 40, false);
                // Only filled slots get a button; picking one also shows that item in the detail
                // panel.
                gc.addButton(sx, bagY, 46, 46, "", () -> {
                    selectedBagSlot = slot;
                    selectedItemId = iid;
                });
            }
        }
        String sellLabel = "出售装备";
        boolean canSell = false;
        // A price appears only for sellable items, which is the default. canSell only controls the
        // slot caption below.
        if (selectedBagSlot >= 0 && owned != null && selectedBagSlot < owned.size && !owned.get(selectedBagSlot).isNull()) {
            JsonValue def = byId.get(owned.getString(selectedBagSlot));
            if (def != null && def.getBoolean("sellable", true)) {
                canSell = inShop;
                sellLabel = "出售 (+" + def.getInt("sellPrice", 0) + "金)";
            }
        }
        // The callback sends the slot index with "sell" only when a slot is picked and the player
        // is in the zone, then clears the selection.
        gc.buttonSized(sellLabel, left + 440, bagY + 4, 146, 38, false, () -> {
            if (selectedBagSlot < 0) {
                gc.notice("请先点选下方装备栏中要出售的装备");
                return;
            }
            if (!inShop) {
                gc.notice("请在泉台商店区域出售装备");
                return;
            }
            gc.triggerAction("sell", selectedBagSlot);
            selectedBagSlot = -1;
        });
        // Undo depth comes from the player's "undo" count; the label also changes between desktop
        // and touch.
        gc.buttonSized(undoDepth > 0 ? gc.desktop() ? "撤销 (Ctrl+Z)" : "撤销购买" : "无可撤销", left + 596, bagY + 4, 134, 38, undoDepth > 0, () -> {
            if (undoDepth > 0) {
                gc.triggerAction("undo", 0);
            } else {
                gc.notice("当前无可撤销的商店操作");
            }
        });
        if (canSell) {
            gc.fitRight("选中栏位 #" + (selectedBagSlot + 1), left + mw - 22, bagY + 28, 0.34f, 140, PcKit.GOLD_SOFT);
        }
    }

    /**
     * Order of checks: zone first, then gold, with gold as it stood when the frame was drawn. A
     * numId of 0 or less sends nothing and gives no notice.
     */
    private void attemptBuy(GameClient gc, int numId, int effCost, int gold, boolean inShop) {
        if (!inShop) {
            gc.notice("请在泉台商店区域购买装备");
            return;
        }
        if (effCost > gold) {
            gc.notice("金币不足，还差 " + (effCost - gold) + " 金");
            return;
        }
        if (numId > 0) {
            gc.triggerAction("buy", numId);
        }
    }

    /**
     * Keys are read in a fixed order. Paired keys such as hp and maxHp both print when both are
     * present; trim removes leading space.
     */
    private static String formatStats(JsonValue stats) {
        if (stats == null || stats.isNull()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        appendStat(sb, stats, "ad", "攻击", "", 1f);
        appendStat(sb, stats, "ap", "法强", "", 1f);
        appendStat(sb, stats, "hp", "生命", "", 1f);
        appendStat(sb, stats, "maxHp", "生命", "", 1f);
        appendStat(sb, stats, "armor", "护甲", "", 1f);
        appendStat(sb, stats, "mr", "魔抗", "", 1f);
        appendStat(sb, stats, "ms", "移速", "", 1f);
        appendStat(sb, stats, "moveSpeed", "移速", "", 1f);
        appendStat(sb, stats, "msPct", "移速", "%", 100f);
        appendStat(sb, stats, "as", "攻速", "%", 100f);
        appendStat(sb, stats, "attackSpeedPct", "攻速", "%", 1f);
        appendStat(sb, stats, "crit", "暴击", "%", 100f);
        appendStat(sb, stats, "critPct", "暴击", "%", 1f);
        appendStat(sb, stats, "cdr", "技能急速", "", 1f);
        appendStat(sb, stats, "cdrPct", "冷却", "%", 1f);
        appendStat(sb, stats, "ls", "生命偷取", "%", 100f);
        appendStat(sb, stats, "omnivamp", "全能吸血", "%", 100f);
        appendStat(sb, stats, "armorPenFlat", "穿甲", "", 1f);
        appendStat(sb, stats, "armorPenPct", "穿甲", "%", 100f);
        appendStat(sb, stats, "magicPenFlat", "法穿", "", 1f);
        appendStat(sb, stats, "magicPenPct", "法穿", "%", 100f);
        appendStat(sb, stats, "tenacity", "韧性", "%", 100f);
        appendStat(sb, stats, "mp", "法力", "", 1f);
        appendStat(sb, stats, "maxMp", "法力", "", 1f);
        return sb.toString().trim();
    }

    /**
     * Skips keys that are missing or near zero. Example: "as" 0.35 with multiplier 100 prints
     * "+35%", while "as" 40 is above 2.5 and prints "+40%" unscaled.
     */
    private static void appendStat(StringBuilder sb, JsonValue stats, String key, String label, String unit, float mult) {
        if (!stats.has(key)) {
            return;
        }
        float v = stats.getFloat(key, 0);
        if (Math.abs(v) < 0.001f) {
            return;
        }
        // 小数形式的比例值按倍率换算为百分数
        float scaled = (mult > 1f && Math.abs(v) <= 2.5f) ? v * mult : v;
        if (sb.length() > 0) {
            sb.append("  ");
        }
        // Math.round rounds halves up: a crit of 0.255 becomes 25.5 and prints 26.
        sb.append("+").append(Math.round(scaled)).append(unit).append(" ").append(label);
    }
}
