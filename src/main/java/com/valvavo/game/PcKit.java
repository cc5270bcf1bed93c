/*
 * Static drawing helpers layered on GameClient: a shared colour palette, screen veils, cards,
 * buttons, settings rows, a resource bar, a tooltip, a text wrapper, and small JSON and clock
 * readers. Each interactive widget asks gc for hover over its rectangle first, draws its shapes
 * back to front so later layers cover earlier ones, and registers its hit region with addButton
 * last. The same rectangle is used for hover and for the hit region. Y grows upward: the usable
 * area runs from -margin to 720 + margin, and wrapped text steps down by subtracting. The class
 * holds no state of its own; everything goes through the gc passed in.
 */
package com.valvavo.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;

/** PC UI 统一绘制原语。 */
final class PcKit {

  /**
   * Shared libGDX Color instances, which are mutable, so changing one changes it for every widget
   * that uses it. Values with eight hex digits carry their own alpha; six-digit values are opaque.
   */
  static final Color MODAL_SCRIM = Color.valueOf("04141ac8"),
      VEIL_TOP = Color.valueOf("08262cb8"),
      VEIL_TOP_FADE = Color.valueOf("08262c52"),
      VEIL_BOT = Color.valueOf("061e24c6"),
      GLASS_JADE = Color.valueOf("0a2e34d8"),
      GLASS_DEEP = Color.valueOf("072127eb"),
      GLASS_LIGHT = Color.valueOf("13484fd8"),
      GOLD_BRIGHT = Color.valueOf("fff0ba"),
      GOLD_SOFT = Color.valueOf("e5c268"),
      GOLD_LINE = Color.valueOf("dfb65878"),
      GOLD_DIM = Color.valueOf("b9974f99"),
      GOLD_BTN_TOP = Color.valueOf("f4d378"),
      GOLD_BTN_BOT = Color.valueOf("b88022"),
      GOLD_BTN_HOVER = Color.valueOf("ffe392"),
      CTA_INK = Color.valueOf("241302"),
      PANEL_BASE = Color.valueOf("0c2e36f2"),
      PANEL_HEADER = Color.valueOf("154952eb"),
      PANEL_INNER = Color.valueOf("082229eb"),
      BLUE_ROW_BG = Color.valueOf("103c47e8"),
      RED_ROW_BG = Color.valueOf("461d22e8"),
      RED_ROW_HOVER = Color.valueOf("5c272df0"),
      DANGER_FILL = Color.valueOf("7c221ee8"),
      DANGER_HOVER = Color.valueOf("a6312af2"),
      DANGER_RIM = Color.valueOf("f59b84"),
      ROLE_CINNABAR = Color.valueOf("973723eb"),
      TAB_ACTIVE_BG = Color.valueOf("1c5d63f0"),
      // ── 开关 / 装饰青 ──
      SWITCH_ON = Color.valueOf("288b7c"), SWITCH_OFF = Color.valueOf("0a2930"),
      JADE_GLOW = Color.valueOf("5df2f5"), JADE_SOFT = Color.valueOf("38c6ba"),
      JADE_DARK = Color.valueOf("12444be6"),
      EMERALD_HP = Color.valueOf("2ec97e"), EMERALD_DARK = Color.valueOf("146646"),
      MANA_AQUA = Color.valueOf("29b6f6"), MANA_DARK = Color.valueOf("0e4b6e"),
      CRIMSON = Color.valueOf("c9382e"), CRIMSON_SOFT = Color.valueOf("ef6b5b"),
      SHIELD_WHITE = Color.valueOf("e8f7fa"),
      CADPA_GOLD = Color.valueOf("eab308"),
      CADPA_BROWN = Color.valueOf("7c470b"),
      BRONZE_FILL = Color.valueOf("0b2c32dc"),
      BRONZE_HOVER = Color.valueOf("19535ae8"),
      COOLDOWN_MASK = Color.valueOf("04141bc8"),
      WHITE_SOFT = Color.valueOf("f2f7f2"),
      MUTED = Color.valueOf("8cb4ad");

  /**
   * All members are static, so instances are never needed.
   */
  private PcKit() {}

  // ── 顶飞 / 底飞 ──
  /** 指令区顶部渐隐装饰（默认强度）。 */
  static void topVeil(GameClient gc, float h) {
    // Same as the three-argument form with the top alpha fixed at 0.88.
    topVeil(gc, h, 0.88f);
  }

  /** 指令区顶部渐隐装饰（可调强度）。 */
  static void topVeil(GameClient gc, float h, float topAlpha) {
    // The gradient's upper edge sits at 720 + margin, so a veil of height h spans from top - h up
    // into the margin band.
    float top = 720f + gc.margin();
    gc.drawGradV(0, top - h, gc.width(), h, topAlpha, false);
  }

  /** 指令区底部渐隐装饰 —— 锚定底边沿（含边距）。 */
  static void bottomVeil(GameClient gc, float h) {
    // Starts at -margin so the veil also covers the bottom margin. The alpha is fixed at 0.90, and
    // the flag is the opposite of the one topVeil passes.
    gc.drawGradV(0, -gc.margin(), gc.width(), h, 0.90f, true);
  }

  // ── 卡片 ──
  static void roundCard(GameClient gc, float x, float y, float w, float h, Color fill, Color rim) {
    // The fill goes first so the border draws over it; a null rim skips the border.
    gc.drawRoundFill(x, y, w, h, fill);
    if (rim != null) gc.drawRoundBorder(x, y, w, h, rim);
  }

  static void pillCard(GameClient gc, float x, float y, float w, float h, Color fill, Color rim) {
    gc.drawPillFill(x, y, w, h, fill);
    if (rim != null) gc.drawPillBorder(x, y, w, h, rim);
  }

  /** 圆形「关闭」按钮：金环 + 内盘 + ×。 */
  static void closeCircleButton(GameClient gc, float cx, float cy, float r, Runnable onTap) {
    // Hover and the button at the end of the method use the circle's bounding square, so its
    // corners also react and take taps.
    boolean hov = gc.hover(cx - r, cy - r, r * 2, r * 2);
    // The ring is a disc 1.2 units larger drawn under the inner disc, so only a 1.2-unit band of
    // it shows.
    gc.orb(cx, cy, r + 1.2f, hov ? GOLD_BRIGHT : GOLD_DIM);
    gc.orb(cx, cy, r, hov ? TAB_ACTIVE_BG : PANEL_INNER);
    gc.fit("×", cx, cy + 7.5f, 0.44f, r * 1.5f, hov ? GOLD_BRIGHT : WHITE_SOFT);
    gc.addButton(cx - r, cy - r, r * 2, r * 2, "关闭", onTap);
  }

  /** 点击面板四周的空白区域关闭。 */
  static void scrimDismiss(GameClient gc, float px, float by, float pw, float ph, Runnable onDismiss) {
    // Covers everything outside the panel with four strips. The left and right strips run the full
    // height; the strips below and above span only the panel's width, so no strip overlaps
    // another. The panel itself gets no area, so its own buttons still work. Any strip 4 units or
    // thinner is skipped. Example: width 1280, px 340, pw 600 gives a right strip from x 940 with
    // width 340.
    float screenW = gc.width(), top = 720f + gc.margin(), bot = -gc.margin();
    if (px > 4) gc.hitArea(0, bot, px, top - bot, onDismiss);
    if (screenW - (px + pw) > 4) gc.hitArea(px + pw, bot, screenW - (px + pw), top - bot, onDismiss);
    if (by - bot > 4) gc.hitArea(px, bot, pw, by - bot, onDismiss);
    if (top - (by + ph) > 4) gc.hitArea(px, by + ph, pw, top - (by + ph), onDismiss);
  }

  // ── 金牌 / 菱形 / 徽记 ──
  /** 金镶边浮雕按钮。 */
  static void goldPlaque(GameClient gc, float x, float y, float w, float h, boolean hov) {
    // A shadow is offset by (1, -2) under the plaque. The gold body is inset 2 units, and Math.max
    // keeps sizes at least 1 when w or h is under 5.
    gc.drawRoundFill(x + 1f, y - 2f, w, h, MODAL_SCRIM);
    gc.drawGoldGrad(x + 2f, y + 2f, Math.max(1, w - 4f), Math.max(1, h - 4f), hov);
    gc.rect(x + 8f, y + h - 3f, Math.max(1, w - 16f), 2f, GOLD_BRIGHT);
    gc.drawRoundBorder(x, y, w, h, hov ? Color.WHITE : GOLD_BRIGHT);
  }

  static void diamond(GameClient gc, float cx, float cy, float r, Color c) {
    gc.drawDiamond(cx, cy, r, c);
  }

  static void starBadge(GameClient gc, float cx, float cy, float r, boolean on) {
    // A diamond plus two bars 2.3r long and 0.44r thick make a four-point star. A smaller diamond
    // at 0.48r is laid on top, and on switches every layer's colour.
    gc.drawDiamond(cx, cy, r, on ? GOLD_BRIGHT : GOLD_DIM);
    gc.rect(cx - r * 1.15f, cy - r * 0.22f, r * 2.3f, r * 0.44f, on ? GOLD_BRIGHT : GOLD_DIM);
    gc.rect(cx - r * 0.22f, cy - r * 1.15f, r * 0.44f, r * 2.3f, on ? GOLD_BRIGHT : GOLD_DIM);
    gc.drawDiamond(cx, cy, r * 0.48f, on ? WHITE_SOFT : PANEL_INNER);
  }

  // ── 文本 ──
  /** 数值/公式/区间记号中的字符，断行时尽量不从其中间切开。 */
  private static boolean isNumericTokenChar(char c) {
    // ASCII letters count as well, so whole English words stay together along with numbers,
    // percentages, ranges and fractions.
    return (c >= '0' && c <= '9') || c == '.' || c == '%' || c == '/' || c == '~'
        || c == '+' || c == '-' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  /**
   * Greedy wrapper. Each line grows one character at a time until the measured width passes maxW
   * or a newline is reached. Each line is drawn at y, and y then drops by lineH. It returns the y
   * below the last line drawn, which is topY - lines * lineH, so callers can stack further content
   * under it.
   */
  static float drawWrapped(GameClient gc, String text, float x, float topY, float maxW, float scale,
      float lineH, int maxLines, Color color) {
    // Draws nothing and returns topY unchanged when there is no text or no lines are allowed.
    if (text == null || text.isEmpty() || maxLines <= 0) return topY;
    float y = topY;
    int len = text.length(), i = 0, lines = 0;
    while (lines < maxLines && i < len) {
      // Spaces at the start of a line are skipped. Text made only of spaces draws nothing.
      for (; i < len && text.charAt(i) == ' '; i++) {}
      if (i >= len) break;
      int e = i;
      boolean hitNl;
      while (e < len) {
        char ch = text.charAt(e);
        if (ch == '\n') break;
        // The e > i guard keeps at least one character per line, even when that character alone is
        // wider than maxW, so the loop always advances.
        if (gc.measureWidth(text.substring(i, e + 1), scale) > maxW && e > i) break;
        e++;
      }
      hitNl = e < len && text.charAt(e) == '\n';
      // When the character that did not fit is part of a token run, the break moves back to the
      // start of the run. This only happens if the run is at most 14 characters and the line keeps
      // at least two. Example: "伤害提升12.5%" breaking at '.' (e = 6) walks s back to 4. The line
      // becomes "伤害提升", and "12.5%" starts the next line.
      if (!hitNl && e < len && e > i + 2 && isNumericTokenChar(text.charAt(e))) {
        int s = e;
        while (s > i + 1 && isNumericTokenChar(text.charAt(s - 1))) s--;
        if (s > i + 1 && e - s <= 14) e = s;
      }
      // When the next line would begin with closing punctuation, one character is pulled back. The
      // previous character then carries the punctuation to the next line, so the mark never opens
      // a line on its own.
      if (!hitNl && e < len && e > i + 2 && "，。、；：！？）》】%.,;:!?".indexOf(text.charAt(e)) >= 0) e--;
      String seg = text.substring(i, e).trim();
      // On the last allowed line, if text remains and the line was not ended by a newline, its
      // final character is replaced with an ellipsis. A one-character segment is left as it is.
      if (lines == maxLines - 1 && e < len && !hitNl && seg.length() > 1) seg = seg.substring(0, seg.length() - 1) + "…";
      gc.text(seg, x, y, scale, color);
      y -= lineH;
      // When the line ended at a newline, that newline is consumed so it does not produce an extra
      // empty line.
      i = hitNl ? e + 1 : e;
      lines++;
    }
    return y;
  }

  // ── 小按钮 ──
  /** 金环玉盘图标圆按钮：hit 覆盖整圈。 */
  static void sealButton(GameClient gc, float cx, float cy, float r, String pcArt, String label,
      boolean active, Runnable onTap) {
    float d = r * 2;
    boolean hov = gc.hover(cx - r, cy - r, d, d);
    gc.orb(cx, cy, r + 1.4f, (active || hov) ? GOLD_BRIGHT : GOLD_DIM);
    gc.orb(cx, cy, r, active ? TAB_ACTIVE_BG : (hov ? BRONZE_HOVER : PANEL_BASE));
    // The icon is used only when a name is given and tryAdventureIcon returns a texture. Otherwise
    // the label is drawn inside the circle.
    boolean hasArt = pcArt != null && !pcArt.isEmpty() && gc.tryAdventureIcon(pcArt) != null;
    if (hasArt) {
      float isz = r * 1.05f;
      gc.drawAdventureIcon(pcArt, cx - isz * 0.5f, cy - isz * 0.5f + 0.5f, isz, true);
      if (label != null && !label.isEmpty()) {
        // With an icon, the label moves below the circle at a smaller scale and may be wider than
        // the circle, up to 2.5r.
        gc.fit(label, cx, cy - r - 3.5f, 0.29f, r * 2.5f, (hov || active) ? GOLD_BRIGHT : WHITE_SOFT);
      }
    } else if (label != null && !label.isEmpty()) {
      gc.fit(label, cx, cy + 5.5f, 0.35f, d - 6f, (hov || active) ? GOLD_BRIGHT : WHITE_SOFT);
    }
    // A null label is registered as an empty string.
    gc.addButton(cx - r, cy - r, d, d, label == null ? "" : label, onTap);
  }

  static void tabButton(GameClient gc, float x, float y, float w, float h, String label,
      boolean active, Runnable onTap) {
    boolean hov = gc.hover(x, y, w, h);
    // Active takes priority over hover for the fill.
    gc.drawRoundFill(x, y, w, h, active ? TAB_ACTIVE_BG : (hov ? GLASS_LIGHT : PANEL_INNER));
    if (active) {
      // An active tab gets a gold strip on its top edge and a jade strip on its bottom edge, both
      // inset 8 units.
      gc.rect(x + 8f, y + h - 2.2f, Math.max(1, w - 16f), 2.2f, GOLD_BRIGHT);
      gc.rect(x + 8f, y, Math.max(1, w - 16f), 2.0f, JADE_GLOW);
    }
    gc.drawRoundBorder(x, y, w, h, active ? UiCanvas.GOLD : (hov ? GOLD_SOFT : UiCanvas.RIM));
    // The text scale follows the height: h/92 clamped to 0.33–0.44. Example: h 36 gives 0.391, h
    // 20 clamps up to 0.33, and h 60 clamps down to 0.44. The scale * 15 offset moves the text up
    // in step with its size.
    float scale = MathUtils.clamp(h / 92f, 0.33f, 0.44f);
    gc.fit(label, x + w * 0.5f, y + h * 0.5f + scale * 15f, scale, w - 12f,
        active ? GOLD_BRIGHT : WHITE_SOFT);
    gc.addButton(x, y, w, h, label, onTap);
  }

  static void railTab(GameClient gc, float x, float y, float w, float h, String label,
      boolean active, Runnable onTap) {
    boolean hov = gc.hover(x, y, w, h);
    gc.drawRoundFill(x, y, w, h, active ? TAB_ACTIVE_BG : (hov ? GLASS_JADE : PANEL_INNER));
    // An active rail tab shows a 3.2-wide gold bar on its left edge, h - 12 tall but never under
    // 4.
    if (active) gc.rect(x + 1f, y + 6f, 3.2f, Math.max(4, h - 12f), GOLD_BRIGHT);
    gc.drawRoundBorder(x, y, w, h, active ? GOLD_LINE : GLASS_JADE);
    gc.fitLeft(label, x + 14f, y + h * 0.5f + 6.5f, 0.39f, w - 20f, active ? GOLD_BRIGHT : WHITE_SOFT);
    gc.addButton(x, y, w, h, label, onTap);
  }

  static void dangerButton(GameClient gc, float x, float y, float w, float h, String label, Runnable onTap) {
    boolean hov = gc.hover(x, y, w, h);
    gc.drawRoundFill(x, y, w, h, hov ? DANGER_HOVER : DANGER_FILL);
    gc.rect(x + 8f, y + h - 2f, Math.max(1, w - 16f), 1.8f, DANGER_RIM);
    gc.drawRoundBorder(x, y, w, h, hov ? GOLD_BRIGHT : DANGER_RIM);
    // Same height-to-scale rule as tabButton, but clamped to 0.35–0.46.
    float scale = MathUtils.clamp(h / 92f, 0.35f, 0.46f);
    gc.fit(label, x + w * 0.5f, y + h * 0.5f + scale * 15f, scale, w - 12f, Color.WHITE);
    gc.addButton(x, y, w, h, label, onTap);
  }

  static void toggleRow(GameClient gc, float x, float y, float w, float h, String title, String sub,
      boolean on, Runnable onTap) {
    boolean hov = gc.hover(x, y, w, h);
    gc.drawRoundFill(x, y, w, h, hov ? GLASS_LIGHT : PANEL_INNER);
    gc.drawRoundBorder(x, y, w, h, hov ? UiCanvas.GOLD : GOLD_LINE);
    if (sub != null && !sub.isEmpty()) {
      // With a subtitle, the title sits near the top and the subtitle near the bottom. The text
      // width leaves 102 units on the right for the 54-wide switch and its gaps.
      gc.fitLeft(title, x + 14f, y + h - 11f, 0.40f, w - 102f, WHITE_SOFT);
      gc.fitLeft(sub, x + 14f, y + 18f, 0.31f, w - 102f, UiCanvas.MINT);
    } else {
      gc.fitLeft(title, x + 14f, y + h * 0.5f + 6.5f, 0.40f, w - 98f, WHITE_SOFT);
    }
    float sww = 54f, shh = 26f;
    float sx = x + w - sww - 14f, sy = y + (h - shh) * 0.5f;
    gc.drawPillFill(sx, sy, sww, shh, on ? SWITCH_ON : SWITCH_OFF);
    gc.drawPillBorder(sx, sy, sww, shh, on ? JADE_GLOW : UiCanvas.RIM);
    // The knob sits 13 units in from the pill's end on the on side, and the state text sits on the
    // opposite end.
    float knobX = on ? sx + sww - 13f : sx + 13f;
    gc.orb(knobX, sy + shh * 0.5f, 9.2f, Color.WHITE);
    gc.fit(on ? "开" : "关", on ? sx + 16f : sx + sww - 16f, sy + 18f, 0.28f, 20f, WHITE_SOFT);
    gc.addButton(x, y, w, h, title, onTap);
  }

  static void optionRow(GameClient gc, float x, float y, float w, float h, String title, String sub,
      String value, Runnable onTap) {
    boolean hov = gc.hover(x, y, w, h);
    gc.drawRoundFill(x, y, w, h, hov ? GLASS_LIGHT : PANEL_INNER);
    gc.drawRoundBorder(x, y, w, h, hov ? UiCanvas.GOLD : GOLD_LINE);
    if (sub != null && !sub.isEmpty()) {
      gc.fitLeft(title, x + 14f, y + h - 11f, 0.40f, w - 152f, WHITE_SOFT);
      gc.fitLeft(sub, x + 14f, y + 18f, 0.31f, w - 152f, UiCanvas.MINT);
    } else {
      gc.fitLeft(title, x + 14f, y + h * 0.5f + 6.5f, 0.40f, w - 146f, WHITE_SOFT);
    }
    // The value pill is 122 by 28 and sits 12 units from the right edge. The title width leaves
    // 146–152 units for it.
    float vw = 122f, vh = 28f;
    float vx = x + w - vw - 12f, vy = y + (h - vh) * 0.5f;
    gc.drawPillFill(vx, vy, vw, vh, hov ? TAB_ACTIVE_BG : GLASS_JADE);
    gc.drawPillBorder(vx, vy, vw, vh, hov ? GOLD_BRIGHT : UiCanvas.GOLD);
    gc.fit(value, vx + vw * 0.5f, vy + 19.5f, 0.34f, vw - 14f, GOLD_BRIGHT);
    gc.addButton(x, y, w, h, title, onTap);
  }

  /** 段控制胶囊底。 */
  static void jadePill(GameClient gc, float x, float y, float w, float h, boolean hov) {
    gc.drawPillFill(x, y, w, h, hov ? GLASS_LIGHT : PANEL_BASE);
    gc.drawPillBorder(x, y, w, h, hov ? GOLD_BRIGHT : GOLD_LINE);
  }

  static boolean lacquerCard(GameClient gc, float cx, float cy, float cw, float ch, String art, boolean gold, boolean locked) {
    // A locked card never reports hover, and its art gets the dark overlay. No hit area is
    // registered here; the caller uses the returned hover flag and adds its own button.
    boolean hov = !locked && gc.hover(cx, cy, cw, ch);
    gc.drawRoundFill(cx + 2f, cy - 3f, cw, ch, MODAL_SCRIM);
    // A null art name, or a texture that tryPcArt does not return, falls back to a plain rounded
    // fill.
    Texture tex = art != null ? gc.tryPcArt(art) : null;
    if (tex != null) {
      gc.drawTex(tex, cx + 1f, cy + 1f, cw - 2f, ch - 2f);
      gc.rect(cx + 1f, cy + 1f, cw - 2f, ch - 2f, locked ? MODAL_SCRIM : (hov ? VEIL_TOP_FADE : GLASS_JADE));
    } else {
      gc.drawRoundFill(cx, cy, cw, ch, hov ? GLASS_LIGHT : GLASS_DEEP);
    }
    gc.rect(cx + 6f, cy + ch - 2f, Math.max(1, cw - 12f), 2f, gold || hov ? GOLD_BRIGHT : UiCanvas.GOLD);
    gc.drawRoundBorder(cx, cy, cw, ch, hov ? GOLD_BRIGHT : (gold ? UiCanvas.GOLD : UiCanvas.RIM));
    return hov;
  }

  /** 16+ CADPA 徽记（适龄提示）。 */
  static void cadpaBadge(GameClient gc, float cx, float cy, Runnable onTap) {
    // The badge is always 62 by 76. Here cx, cy is its bottom-left corner, not a centre as in
    // closeCircleButton.
    float bw = 62f, bh = 76f;
    boolean hov = gc.hover(cx, cy, bw, bh);
    gc.drawRoundFill(cx - 2f, cy - 2f, bw + 4f, bh + 4f, MODAL_SCRIM);
    gc.drawRoundFill(cx, cy, bw, bh, PANEL_BASE);
    // Three bands fill the badge: a 30-unit band at the top, a 24-unit band from y + 18, and a
    // 16-unit band at the bottom. The text lines sit over them.
    gc.rect(cx + 2f, cy + bh - 32f, bw - 4f, 30f, CADPA_GOLD);
    gc.rect(cx + 2f, cy + 18f, bw - 4f, 24f, PANEL_INNER);
    gc.rect(cx + 2f, cy + 2f, bw - 4f, 16f, CADPA_GOLD);
    gc.drawRoundBorder(cx, cy, bw, bh, hov ? GOLD_BRIGHT : CADPA_GOLD);
    gc.fit("16+", cx + bw * 0.5f, cy + bh - 8f, 0.54f, bw - 8f, CTA_INK);
    gc.fit("适龄提示", cx + bw * 0.5f, cy + 36f, 0.32f, bw - 6f, GOLD_BRIGHT);
    gc.fit("CADPA", cx + bw * 0.5f, cy + 15f, 0.28f, bw - 6f, CTA_INK);
    gc.addButton(cx, cy, bw, bh, "CADPA 16+", onTap);
  }

  /** 资源条 + 护盾白段 + 相位切片刻度。 */
  static void resourceBar(GameClient gc, float x, float y, float w, float h,
      float value, float maxValue, float shield, Color fill, Color trackFill,
      boolean phaseSegments, String centered) {
    // The scale is at least 1 and at least value + shield, so overflow shrinks the segments
    // instead of spilling past w. Example: value 80, max 100, shield 40 gives safeMax 120, frac
    // 0.667 and shFrac 0.333, exactly filling the bar.
    float safeMax = Math.max(1f, Math.max(maxValue, value + shield));
    float frac = MathUtils.clamp(value / safeMax, 0f, 1f);
    // The shield is clamped to the space the value leaves, so it never passes the bar's end. A
    // negative value gives frac 0.
    float shFrac = MathUtils.clamp(shield / safeMax, 0f, 1f - frac);
    gc.rect(x, y, w, h, trackFill);
    if (frac > 0f) gc.rect(x, y, w * frac, h, fill);
    if (shFrac > 0f) gc.rect(x + w * frac, y, w * shFrac, h, SHIELD_WHITE);
    // 上限不足 200 时不画刻度线。
    if (phaseSegments && safeMax >= 200f) {
      // About one segment per 250 units, held to 4–16, so segs - 1 ticks are drawn. Examples: max
      // 1000 gives 4 segments, 2600 gives 10, 200 gives 0 and is raised to 4, and 5000 gives 20
      // and is lowered to 16.
      int segs = MathUtils.clamp((int) (safeMax / 250f), 4, 16);
      for (int i = 1; i < segs; i++) {
        float sx = x + w * i / segs;
        // Each tick spans from y + 0.45h to y + h.
        gc.rect(sx, y + h * 0.45f, 1f, h * 0.55f, UiCanvas.INK);
      }
    }
    // The outline draws after the fills and ticks so it stays on top.
    gc.outline(x, y, w, h, 1f, UiCanvas.INK);
    if (centered != null && !centered.isEmpty()) {
      gc.fit(centered, x + w * 0.5f, y + h * 0.5f + 5.5f, 0.36f, w - 8f, WHITE_SOFT);
    }
  }

  // ── JSON 数组按下标读取 ──
  /** 按下标读字符串，越界/缺失/空给默认。 */
  static String strAt(JsonValue arr, int idx, String dflt) {
    // Returns dflt for a null array, an index outside 0..size-1, a JSON null, or an empty string.
    if (arr == null || idx < 0 || idx >= arr.size) return dflt;
    JsonValue el = arr.get(idx);
    if (el == null || el.isNull()) return dflt;
    String s = el.asString();
    return s == null || s.isEmpty() ? dflt : s;
  }

  /** 按下标读 int，越界/缺失给默认。 */
  static int intAt(JsonValue arr, int idx, int dflt) {
    if (arr == null || idx < 0 || idx >= arr.size) return dflt;
    JsonValue el = arr.get(idx);
    if (el == null || el.isNull()) return dflt;
    // Only a missing or null element falls back to dflt; any other element goes to asInt.
    return el.asInt();
  }

  /** 秒数 → "m:ss"。 */
  static String formatClock(int totalSeconds) {
    // Negative input shows 0:00. Minutes are not wrapped into hours: 125 gives "2:05" and 3600
    // gives "60:00".
    int s = Math.max(0, totalSeconds);
    int m = s / 60, sec = s % 60;
    return m + ":" + (sec < 10 ? "0" : "") + sec;
  }

  /** 水平发丝金线 + 中央饰纹。 */
  static void hairline(GameClient gc, float x, float y, float w) {
    gc.rect(x, y, w, 1f, GOLD_LINE);
    // The ornament width is 45% of the line but never more than 180.
    gc.ornament(x + w * 0.5f, y, Math.min(w * 0.45f, 180f));
  }

  /** 悬浮信息面板：title 标题；tip 副标题；lines 正文（逐行）。 */
  static void tooltip(GameClient gc, float mx, float my, String title,
      String tip, String[] lines) {
    float tw = 268f;
    int nl = lines == null ? 0 : lines.length;
    // Height is 56 for the title, plus 20 if there is a tip, plus 19 for each entry of lines.
    // Example: a tip and 3 lines give 153.
    float th = 56f + (tip != null && !tip.isEmpty() ? 20f : 0f) + nl * 19f;
    // (mx, my) becomes the bottom-left corner, clamped so the panel stays 12 units inside the
    // width and inside the margin-extended height. At width 1280, tx is at most 1000.
    float tx = MathUtils.clamp(mx, 12f, gc.width() - tw - 12f);
    float ty = MathUtils.clamp(my, 12f - gc.margin(), 720f + gc.margin() - th - 12f);
    gc.rect(tx - 2f, ty - 2f, tw + 4f, th + 4f, MODAL_SCRIM); // 暗底
    gc.rect(tx, ty, tw, th, GLASS_DEEP);
    gc.outline(tx, ty, tw, th, 1.4f, UiCanvas.GOLD);
    gc.rect(tx, ty + th - 2f, tw, 2f, GOLD_BRIGHT); // 金顶带
    // The text cursor starts 12 below the top, drops 20 after the title and 19 after the tip and
    // each drawn line. The divider is placed 8 above the cursor at that point.
    float lx = tx + 12f, cy = ty + th - 12f;
    gc.fitLeft(title, lx, cy, 0.44f, tw - 24f, GOLD_BRIGHT);
    cy -= 20f;
    if (tip != null && !tip.isEmpty()) {
      gc.fitLeft(tip, lx, cy, 0.35f, tw - 24f, JADE_GLOW);
      cy -= 19f;
    }
    gc.rect(tx + 10f, cy + 8f, tw - 20f, 1f, GOLD_LINE);
    if (lines != null) for (String l : lines) {
      // Null and empty entries are skipped without moving the cursor.
      if (l == null || l.isEmpty()) continue;
      gc.fitLeft(l, lx, cy - 2f, 0.34f, tw - 24f, WHITE_SOFT);
      cy -= 19f;
    }
  }
}
