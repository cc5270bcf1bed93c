/*
 * Draws two touch-UI screens onto the shared SpriteBatch: an adventure sheet of cards described by
 * a JSON "cells" array, and a control pad whose buttons come from the named entries of
 * controlLayout. Both paths append tap rectangles to the shared buttons list, each holding a
 * Runnable for that element. Adventure icons are loaded from internal PNG files on first use and
 * cached in art, with square and circle-masked versions kept under separate keys. Pad positions
 * are stored in a design space 390 units tall and mapped to screen space by scale, cx, cy and
 * radius, while the stick and drag fields carry touch state into the pad drawing.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;
import java.util.ArrayList;
import java.util.HashMap;

public final class GameClient extends ApplicationAdapter implements UiCanvas
{
    private static final Color PAD = Color.valueOf("103c429e");
    private static final Color COOLDOWN_DIM = Color.valueOf("061d297a");
    private static final Color RED_TEAM = Color.valueOf("ff6e6e");
    private static final Color ORB_AURA = Color.valueOf("f5c96a48");
    private static final Color GOLD = Color.valueOf("efce82");
    private static final Color JADE = Color.valueOf("103c42f2");
    private static final Color MINT = Color.valueOf("a8e7d4");
    private static final Color RIM = Color.valueOf("6da99c");
    private static final Color PAPER = Color.valueOf("e8efe4");
    private static final Color RED = Color.valueOf("ef8367");
    private static final Color SHADE = Color.valueOf("082f3677");
    private static final Color SELECTED = Color.valueOf("25675f");

    /**
     * Chooses the sizing and card style branches in sheet.
     */
    private final boolean desktop;
    /**
     * Keys are "adventure/<id>", plus "/round" for the circle-masked copy, so one PNG can be
     * cached twice.
     */
    private final HashMap<String, Texture> art = new HashMap<>();
    private final ArrayList<Button> buttons = new ArrayList<>();
    private SpriteBatch batch;
    private float margin;
    private float width;
    private float clock;
    private JsonValue names;
    private String hero = "pk_jianxian";
    private AdventureHost adventure;
    private JsonValue controlLayout;
    /**
     * -1 means no pointer; drag >= 0 turns on the cancel orb and aim preview in pad, and skill
     * names the aimed slot, with 12 standing for the ward.
     */
    private int stick = -1, drag = -1, skill = -1;
    /**
     * Read only while stickFloatingActive is set; otherwise the stick sits at its layout position.
     */
    private float stickOriginU, stickOriginV;
    /**
     * Knob offset as a fraction of the pad radius, scaled by 0.64, so a value of 1 puts the knob
     * 64% of the radius from the center.
     */
    private float stickDX, stickDY;
    private boolean stickFloatingActive;
    /**
     * Drag point in screen coordinates, measured against button centers for the cancel and aim
     * checks.
     */
    private float dragU, dragV;

    /**
     * The label defaults to empty for icon-only buttons.
     */
    private static final class Button {
        final Rectangle area; String label; Runnable tap;
        Button(Rectangle area, String label, Runnable tap) { this.area = area; this.label = label; this.tap = tap; }
        Button(Rectangle area, Runnable tap) { this(area, "", tap); }
        Rectangle area() { return area; }
        String label() { return label; }
        Runnable tap() { return tap; }
    }

    // 冒险面板排版：按屏幕把整组卡片（680x316 设计尺寸）等比缩放并居中。
    private void sheet(JsonValue v) {
        float l = safeLeft(), r = safeRight();
        // Worked case for mobile, width 1280 with no insets: kw = 1264, kh = 700, ks = min(1.859,
        // 2.215) = 1.859, so width limits the scale, cw = 1264 and left = 8.
        float kw = desktop ? (width - 42f) : (width - l - r - 16f);
        float kh = desktop ? (686f + 2f * margin) : 700f;
        float ks = Math.min(kw / 680f, kh / 316f);
        float cw = 680f * ks, ch = 316f * ks;
        float left = l + (width - l - r - cw) * 0.5f;
        // Centers the sheet on y = 360, half the 720 design height, and top is the sheet's upper
        // edge.
        float top = 360f + ch * 0.5f;
        float bottom = top - ch;

        // The backdrop is stretched from -margin to 720 + margin so it also covers the margin
        // bands; without the art a flat shade is used.
        String sheetArt = (adventure != null && "world".equals(adventure.mode)) ? "bg_adv_world" : "bg_adv_stage";
        Texture sheetImg = trySharedArt(sheetArt, ".jpg");
        if (sheetImg != null) {
            drawTexCover(sheetImg, 0f, -margin, width, 720f + 2f * margin, 0.45f);
            rect(0f, -margin, width, 720f + 2f * margin, Color.valueOf("051c22cc"));
        } else {
            rect(0f, -margin, width, 720f + 2f * margin, SHADE);
        }

        if (desktop) {
            panel(left, bottom, cw, ch);
        } else {
            PcKit.roundCard(this, left - 4f, bottom - 4f, cw + 8f, ch + 8f, Color.valueOf("07232ad8"), PcKit.GOLD_LINE);
        }
        float hdr = 44f * ks;
        rect(left, top - hdr, cw, hdr, PcKit.PANEL_HEADER);
        rect(left + 8f, top - hdr, cw - 16f, 1.5f, PcKit.GOLD_LINE);

        int cellIndex = 0;
        // Cell x, y, w and h are in the 680x316 design units with y measured down from the top
        // edge.
        for (JsonValue c : v.get("cells")) {
            // Copied into a final local so each lambda reports this cell's position in the array,
            // not its id.
            final int index = cellIndex++;
            String cid = c.getString("id", "");
            float x = left + c.getFloat("x") * ks, h = c.getFloat("h") * ks, wd = c.getFloat("w") * ks;
            // Flips to y-up bottom-left corners: with ks = 2, y = 20 and h = 40 give a bottom edge
            // 120 below top.
            float y = top - c.getFloat("y") * ks - h;
            // "disabled" marks a greyed cell, "tap" a clickable one, and "active" the selected
            // highlight.
            boolean active = !c.getBoolean("disabled", false);
            boolean clickable = c.getBoolean("tap", false), selected = c.getBoolean("active", false);
            // Hero cells draw their card art at alpha 0.10 instead of 0.42.
            boolean heroCell = names != null && names.has(cid);
            Texture pic = clickable ? resolveAdventureCellArt(cid) : null;
            // Only a selected, enabled, clickable cell with one of these ids or a sweep_ prefix
            // gets the filled gold plaque and dark ink.
            boolean filledCta = clickable && active && selected && (
                "start".equals(cid) || "retry".equals(cid) || "nextFloor".equals(cid)
                    || "save".equals(cid) || "buy".equals(cid) || cid.startsWith("sweep_"));

            if (clickable) {
                boolean hot = active && hover(x, y, wd, h);
                boolean lit = selected || hot;
                if (filledCta) {
                    PcKit.goldPlaque(this, x, y, wd, h, hot);
                } else if (pic != null && h >= 28f * ks) {
                    drawRoundFill(x + 1f, y - 2f, wd, h, PcKit.MODAL_SCRIM);
                    drawTexCover(pic, x + 2f, y + 2f, wd - 4f, h - 4f, heroCell ? 0.10f : 0.42f);
                    drawGradV(x + 2f, y + 2f, wd - 4f, h * 0.82f, 0.92f, true);
                    if (!lit) {
                        rect(x + 2f, y + 2f, wd - 4f, h - 4f, Color.valueOf("061e2458"));
                    }
                    if (selected) {
                        rect(x + 8f, y + h - 2.5f, Math.max(1f, wd - 16f), 2.5f, PcKit.GOLD_BRIGHT);
                    }
                    drawRoundBorder(x, y, wd, h, selected ? PcKit.GOLD_BRIGHT : (hot ? GOLD : PcKit.GOLD_LINE));
                } else {
                    drawRoundFill(x, y, wd, h, lit ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_INNER);
                    if (selected) {
                        rect(x + 6f, y + h - 2f, Math.max(1f, wd - 12f), 2f, PcKit.GOLD_BRIGHT);
                    }
                    drawRoundBorder(x, y, wd, h, lit ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
                }
                // Disabled cells are still drawn but get no tap rectangle.
                if (active) buttons.add(new Button(new Rectangle(x, y, wd, h), () -> action("cell", index)));
            } else if (!"title".equals(cid) && h >= 44f * ks) {
                PcKit.roundCard(this, x, y, wd, h, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
            }

            String detail = c.getString("detail", ""), ic = c.getString("icon", "");
            // Icon size is the smallest of h - 6, 34 and a third of the width, all scaled: ks = 1,
            // w = 120, h = 50 gives 34.
            float tx = x, tw = wd, isz = Math.min(h - 6f * ks, Math.min(34f * ks, wd * 0.33f));
            // When the icon PNG exists, the text area shifts right by the icon width plus 5; when
            // it is missing, the full width stays for text.
            if (!ic.isEmpty() && image(ic, tx + 4f * ks, y + (h - isz) / 2f, isz, false)) {
                tx += isz + 5f * ks; tw -= isz + 5f * ks;
            }
            // Font size is 14 design units, or 12.5 with a detail line, capped at 56% or 35% of
            // the cell height, then passed to fit as fz / 36.
            float fz = Math.min(detail.isEmpty() ? 14f * ks : 12.5f * ks, h * (detail.isEmpty() ? 0.56f : 0.35f));
            Color c0 = filledCta ? PcKit.CTA_INK
                : (!active ? RIM : (selected || !clickable || pic != null ? PcKit.GOLD_BRIGHT : Color.WHITE));
            // Picture cells 58 units or taller put the title low over the gradient; others center
            // it, moving it up when a detail line follows.
            float ty = pic != null && h >= 58f * ks ? y + (detail.isEmpty() ? 22f * ks : 31f * ks) : y + h * (detail.isEmpty() ? 0.5f : 0.68f) + fz * 0.46f;
            fit(c.getString("title", ""), tx + tw / 2f, ty, fz / 36f, tw - 6f * ks, c0);
            if (!detail.isEmpty()) {
                float dy = pic != null && h >= 58f * ks ? y + 14f * ks : y + h * 0.3f + 4.5f * ks;
                fit(detail, tx + tw / 2f, dy, 0.28f * ks, tw - 6f * ks, filledCta ? PcKit.CTA_INK : (active ? MINT : RIM));
            }
        }
    }

    /**
     * Returns false without drawing when the PNG is missing, so callers can draw fallback text;
     * misses are not cached, so the file check repeats on each call.
     */
    private boolean image(String id, float x, float y, float size, boolean round) {
        String key = "adventure/" + id + (round ? "/round" : "");
        Texture t = art.get(key);
        if (t == null) {
            FileHandle f = Gdx.files.internal("adventure/" + id + ".png");
            if (!f.exists()) return false;
            if (round) {
                // 圆外像素清成透明
                t = new Texture(new ManagedPixmapData(() -> {
                    Pixmap src = new Pixmap(f), pm = new Pixmap(src.getWidth(), src.getHeight(), Pixmap.Format.RGBA8888);
                    // With blending off, the copy keeps alpha exactly and drawPixel(0) writes
                    // fully transparent pixels instead of blending.
                    pm.setBlending(Pixmap.Blending.None); pm.drawPixmap(src, 0, 0); src.dispose();
                    // The circle center and radius come from the width alone, so a square image is
                    // assumed: for 64 px, corner (0,0) gives 2048 > 1024 and is cleared.
                    int r = pm.getWidth() / 2;
                    for (int px = 0; px < pm.getWidth(); px++)
                        for (int py = 0; py < pm.getHeight(); py++)
                            if ((px - r) * (px - r) + (py - r) * (py - r) > r * r) pm.drawPixel(px, py, 0);
                    return pm;
                }, true));
            } else {
                // Mipmaps are requested here and in the round path, which the MipMapLinearLinear
                // filter below needs.
                t = new Texture(f, true);
            }
            t.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.MipMapLinearLinear,
                       com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);
            art.put(key, t);
        }
        batch.draw(t, x, y, size, size);
        return true;
    }

    private void iconButton(String id, String fallback, float x, float y, float radius, Runnable tap) {
        // A gold ring with a jade disk 2 units smaller inside it; the tap area is the circle's
        // square bounding box.
        orb(x, y, radius, GOLD); orb(x, y, radius - 2f, JADE);
        // The icon covers 82% of the diameter; when it is missing the fallback text is drawn
        // instead.
        float size = radius * 1.64f;
        if (!image(id, x - size / 2f, y - size / 2f, size, true))
            fit(fallback, x, y + 10f, 0.55f, size, PAPER);
        buttons.add(new Button(new Rectangle(x - radius, y - radius, radius * 2f, radius * 2f), tap));
    }

    private float scale() {
        // Maps the 390-unit layout height onto the full 720 + 2·margin height: with margin 0 one
        // unit is about 1.846 pixels.
        return (720f + margin * 2f) / 390f;
    }

    private float cx(JsonValue p) {
        return p.getFloat(0) * scale();
    }

    private float cy(JsonValue p) {
        // Layout y grows downward from the top edge at 720 + margin, so y = 0 lands on that edge.
        return 720f + margin - p.getFloat(1) * scale();
    }

    private float radius(JsonValue p) {
        return p.getFloat(2) * scale();
    }

    private float distance(JsonValue p, float x, float y) {
        return Vector2.dst(x, y, cx(p), cy(p));
    }

    private boolean canLearn(JsonValue m, int slot) {
        // Needs a spare point, and when a "canLearn" array is present its entry for this slot must
        // also be true.
        return m.getInt("points", 0) > 0 && (!m.has("canLearn") || m.get("canLearn").getBoolean(slot));
    }

    private void pad(JsonValue m) {
        if (controlLayout == null) return;
        JsonValue st = controlLayout.get("stick");
        // The stick entry must hold x, y and radius; without it nothing in the pad is drawn.
        if (st == null || st.size < 3) return;

        float ox = stickFloatingActive ? stickOriginU : cx(st);
        float oy = stickFloatingActive ? stickOriginV : cy(st);
        float padR = radius(st);
        float sc = scale();

        Texture base = mobileArt("joystick_base.png");
        Texture knob = mobileArt("joystick_knob.png");
        float lx = ox + stickDX * padR * 0.64f, ly = oy + stickDY * padR * 0.64f;
        if (base != null && knob != null) {
            // Drawn more opaque while a pointer holds the stick, then the tint is reset so later
            // draws are not faded.
            batch.setColor(1f, 1f, 1f, stick >= 0 ? 0.95f : 0.78f);
            batch.draw(base, ox - padR, oy - padR, padR * 2f, padR * 2f);
            float kr = padR * 0.42f;
            batch.draw(knob, lx - kr, ly - kr, kr * 2f, kr * 2f);
            batch.setColor(Color.WHITE);
        } else {
            orb(ox, oy, padR + 2.0f, PAD); orb(ox, oy, padR - 1.0f, PAD);
            orb(ox, oy, padR - 17f * sc, PAD);
            orb(lx, ly, padR * 0.405f, GOLD);
            orb(lx, ly, padR * 0.38f, SELECTED);
            orb(lx, ly, 4f * sc, GOLD);
        }

        // potionSlot -1 means no potion item, which shows recall instead of potion; activeSlots
        // lists the item slots shown as item buttons.
        int pslot = m.getInt("potionSlot", -1); JsonValue aslots = m.get("activeSlots");
        for (JsonValue b : controlLayout) {
            // Stick, *_rect and ping_ entries are layout data, not buttons.
            String n = b.name; if (n.equals("stick") || n.endsWith("_rect") || n.startsWith("ping_")) continue;
            if (n.equals("recall") && (adventure != null || pslot >= 0)) continue;
            if (n.equals("potion") && (adventure != null || pslot < 0)) continue;
            if (n.equals("ward") && adventure != null) continue;
            // The final digit minus '6' indexes activeSlots, so item_6 is the first active slot
            // and item_7 appears only when activeSlots has at least two entries.
            if (n.startsWith("item_")) { int idx = n.charAt(n.length()-1) - '6'; if (adventure != null || aslots == null || idx < 0 || idx >= aslots.size) continue; }
            float x = cx(b), y = cy(b), r = radius(b);
            if (n.equals("cancel")) {
                if (drag >= 0) {
                    // Within 1.15 radii the orb grows and turns red to show that releasing
                    // cancels.
                    boolean danger = distance(b, dragU, dragV) <= r * 1.15f;
                    orb(x, y, r * (danger ? 1.12f : 1.0f), danger ? RED_TEAM : RED);
                    fit("松手取消", x, y + 10f, 0.52f, r * 1.75f, PAPER);
                }
                continue;
            }
            // Last character as a digit; this is only meaningful for names ending in one, and is
            // read only for levelup_, skill_ and spell_ entries.
            int slot = n.charAt(n.length() - 1) - '0';
            if (n.startsWith("levelup_")) {
                if (canLearn(m, slot)) {
                    // Pulses the aura by ±8% with clock.
                    float pulse = 1.0f + 0.08f * MathUtils.sin(clock * 6f);
                    orb(x, y, 14.5f * sc * pulse, ORB_AURA);
                    orb(x, y, 12.2f * sc, PcKit.GOLD_BRIGHT);
                    orb(x, y, 10.2f * sc, PcKit.TAB_ACTIVE_BG);
                    label("+", x, y + 7.5f * sc, 0.48f * sc, PcKit.GOLD_BRIGHT);
                }
                continue;
            }
            boolean skillBtn = n.startsWith("skill_") || n.startsWith("spell_");
            boolean wardBtn = n.equals("ward"), potionBtn = n.equals("potion"), activeBtn = n.startsWith("item_");
            JsonValue lvs = m.get("levels"), cds = m.get("cd"), itemCds = m.get("itemCd"), itemIds = m.get("itemIds");
            // Skill slots 0–3 count as locked when levels is missing, too short, or holds 0 for
            // the slot.
            boolean locked = skillBtn && slot >= 0 && slot < 4 && (lvs == null || slot >= lvs.size || lvs.getInt(slot) == 0);
            // Radii are capped per kind: 35 for attack, 25 for skills, 15.5 for the rest, in
            // layout units.
            if (n.equals("attack")) r = Math.min(r, sc * 35.0f);
            else if (n.startsWith("skill_")) r = Math.min(r, sc * 25.0f);
            else r = Math.min(r, sc * 15.5f);

            String artId, title; int cd = 0;
            if (skillBtn) {
                // Slots 0–3 use the hero id plus Q, W, E or R, so slot 2 gives "<heroId>_E"; slots
                // 4 and up read spells[slot − 4], defaulting to "flash".
                if (slot < 4) artId = m.getString("heroId", hero) + "_" + "QWER".charAt(slot);
                else { JsonValue spells = heroSpells(m); artId = spells != null && slot - 4 < spells.size ? spells.getString(slot - 4) : "flash"; }
                JsonValue skills = heroSkills(m); title = skills != null && slot < skills.size ? skills.getString(slot) : "";
                // Cooldowns are rounded up, so 0.2 s left still shows 1.
                cd = cds != null && slot >= 0 && slot < cds.size ? (int) Math.ceil(cds.getFloat(slot)) : 0;
            } else if (wardBtn) { artId = "act_ward"; title = "插眼"; cd = (int) Math.ceil(m.getFloat("wardCd", 0)); }
            else if (potionBtn) { artId = "c_hp"; title = "药水"; if (pslot >= 0 && itemCds != null && pslot < itemCds.size) cd = (int) Math.ceil(itemCds.getFloat(pslot)); }
            else if (activeBtn) { int sl = aslots.getInt(n.charAt(n.length()-1) - '6'); JsonValue iv = itemIds != null && sl >= 0 && sl < itemIds.size ? itemIds.get(sl) : null; artId = iv != null && !iv.isNull() ? iv.asString() : "c_hp"; title = "法宝"; cd = itemCds != null && sl >= 0 && sl < itemCds.size ? (int) Math.ceil(itemCds.getFloat(sl)) : 0; }
            else { artId = "act_" + n; title = n.equals("attack") ? "普攻" : n.equals("tower") ? "推塔" : n.equals("lasthit") ? "补兵" : "回城"; }

            orb(x, y, r + 1.5f, locked ? RIM : GOLD); orb(x, y, r - 1.0f, JADE);
            boolean hasArt = image(artId, x - r + 2f, y - r + 2f, r * 2f - 4f, true);
            // The same dim overlay marks both locked and cooling buttons.
            if (locked || cd > 0) orb(x, y, r - 1.0f, COOLDOWN_DIM);
            // The cooldown number replaces the title pill, and attack shows no pill when its art
            // exists.
            if (cd > 0) fit(Integer.toString(cd), x, y + 12f * sc * 0.6f, 0.64f, r * 1.5f, PAPER);
            else if (!hasArt || !n.equals("attack")) {
                // The pill width grows with title length but never exceeds 1.38 radii.
                float pw = Math.min(r * 1.38f, sc * (title.length() * 7.8f + 9f)), ph = 10.6f * sc, py = y - r + 3.2f;
                PcKit.pillCard(this, x - pw * 0.5f, py, pw, ph, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
                fit(title, x, py + ph - 1.5f * sc, 0.24f * sc, pw - 4f, locked ? PcKit.GOLD_BRIGHT : Color.WHITE);
            }
            // A locked ultimate slot shows a level-requirement tag over its face.
            if (skillBtn && slot == 3 && locked) {
                PcKit.pillCard(this, x - 14f*sc, y - 6f*sc, 28f*sc, 12f*sc, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
                fit("Lv.6", x, y + 4.0f * sc, 0.22f * sc, 26f * sc, PcKit.GOLD_BRIGHT);
            }
            if (skillBtn && slot >= 0 && slot < 4) {
                // Slot 3 has 3 level pips and the others 5, centered under the button: with 5 pips
                // the offsets run -2 to 2 times 5.2·sc.
                int lv = lvs != null && slot < lvs.size ? lvs.getInt(slot) : 0, maxLv = slot == 3 ? 3 : 5;
                for (int i = 0; i < maxLv; i++) orb(x + (i - (maxLv - 1) * 0.5f) * 5.2f * sc, y - r - 4.5f * sc, 2.0f * sc, i < lv ? PcKit.GOLD_BRIGHT : PcKit.PANEL_INNER);
            }
        }

        if (drag >= 0) {
            // Maps the aimed slot back to its layout entry: 12 gives ward, 0–3 gives skill_n, and
            // others give spell_n.
            String bid = skill == 12 ? "ward" : (skill < 4 ? "skill_" : "spell_") + skill;
            JsonValue b = controlLayout.get(bid);
            if (b != null) {
                float bx = cx(b), by = cy(b);
                orb(bx, by, 47f * sc, PAD);
                // The aim dot follows the drag but is clamped to 40·sc from the button center; len
                // is at least 1, so k never divides by zero.
                float lim = 40f * sc, len = Math.max(1f, distance(b, dragU, dragV)), k = Math.min(1f, lim / len);
                orb(bx + (dragU - bx) * k, by + (dragV - by) * k, 12f * sc, MINT);
            }
        }
    }
    // 选关地图：根据按钮针对的ID决定使用哪张图
    private Texture resolveAdventureCellArt(String cellId) {
        // Null or empty ids have no art.
        if (cellId == null || cellId.isEmpty()) return null;

        // 章节格：使用对应章节的主题图
        if (cellId.startsWith("chapter_") && cellId.length() == 9) {
            // The ninth character is used as is, so "chapter_3" loads adv_ch3.
            char chId = cellId.charAt(8);
            return trySharedArt("adv_ch" + chId, ".jpg");
        }

        // 章节标签 ch1 - ch6
        if (cellId.startsWith("ch") && cellId.length() >= 4) {
            // Only a third character from 1 to 6 matches; other ch-prefixed ids fall through to
            // the switch.
            char chId = cellId.charAt(2);
            if (chId >= '1' && chId <= '6') {
                return trySharedArt("adv_ch" + chId, ".jpg");
            }
        }

        // 按钮类
        switch (cellId) {
            case "tower":   return trySharedArt("adv_tower", ".jpg");
            case "activity": return trySharedArt("adv_activity", ".jpg");
            case "team":    return trySharedArt("adv_coop", ".jpg");
            case "trial":
            case "build":   return trySharedArt("adv_trial", ".jpg");
            case "daily":   return trySharedArt("adv_daily", ".jpg");
            case "taoyuan": return trySharedArt("adv_taoyuan", ".jpg");
            case "yujing":  return trySharedArt("adv_yujing", ".jpg");
            case "yunhai":  return trySharedArt("adv_yunhai", ".jpg");
            case "yaoyu":   return trySharedArt("adv_yaoyu", ".jpg");
            case "rewards": return trySharedArt("adv_pavilion", ".jpg");
            case "map":     return trySharedArt("bg_adv_world", ".jpg");
            case "quests":  return trySharedArt("adv_ch1", ".jpg");   // 任务复用第一章图
            // The heroes entry shows the current hero's card; trial and build share one image.
            case "heroes":  return tryHeroCard(hero);
        }

        // 英雄按钮（cellId 是英雄ID）
        if (names != null && names.has(cellId)) {
            return tryHeroCard(cellId);
        }

        return null; // 没有匹配到
    }
}
