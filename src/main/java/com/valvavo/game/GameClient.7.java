/*
 * Draws the mobile lobby screen from cached server JSON (rank, balances, friends, hero meta) and
 * from local account state, or falls back to fixed placeholder values when offline. lobby() picks
 * between the desktop view, which PcLobbyView renders against this canvas, and mobileLobby(),
 * which paints every panel directly. Each frame, every clickable panel is drawn and then given a
 * button over the same rectangle whose lambda changes page, opens a hall module or starts a match.
 * The flags mobileHeroInspect and mobileFriendsExpanded persist between frames, are flipped only
 * by those lambdas, and change what the next frame draws.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The client is itself the UiCanvas, so drawing helpers such as PcKit and PcLobbyView receive this
 * and draw through its primitives and batch.
 */
public final class GameClient extends ApplicationAdapter implements UiCanvas {
    /**
     * Screens the client can show; the lobby code here only moves to HEROES directly and reaches
     * the others through helper calls.
     */
    private enum Page { HYBRID_IDLE, GATE, LOBBY, HALL, PARTY, ACCOUNT, HEROES, ROLES, PROFILE, WELFARE, ROOM, BATTLE, OVER, FEEDBACK }
    private final PcLobbyView pcLobbyView = new PcLobbyView();
    private final boolean desktop;
    private float margin;
    /**
     * The client starts on GATE.
     */
    private Page page = Page.GATE;
    private final ArrayList<String> heroes = new ArrayList<>();
    /**
     * Cached JSON lookups: names and heroMeta are keyed by hero id, lobbyRank holds "rank",
     * lobbyAssets holds "balances", lobbyFriends holds "friends", and seat receives the result of
     * account.practice.
     */
    private JsonValue names, heroMeta, seat, lobbyAssets, lobbyRank, lobbyFriends;
    /**
     * Currently selected hero id, used as the key into names and heroMeta and passed to
     * account.practice for quick matches.
     */
    private String hero = "pk_jianxian";
    /**
     * True while the wide friend panel replaces the collapsed strip; it also pushes the centre
     * stage's left edge further right.
     */
    private boolean mobileFriendsExpanded;
    /**
     * When true, mobileLobby draws only the inspect overlay and returns before any other panel or
     * button.
     */
    private boolean mobileHeroInspect;
    private Account account;
    private Texture gradH;
    private SpriteBatch batch;

    private static final Color ORB_AURA = Color.valueOf("f5c96a48");
    private static final Color DOCK_BG = Color.valueOf("09242cd8");
    private static final Color GOLD_DIV = Color.valueOf("dfb65855");
    /**
     * Chooses between server data and placeholder values throughout the lobby; when false, no
     * JsonValue cache is read.
     */
    private boolean online;
    private float width;
    /**
     * Running time that drives the medallion's pulse animation.
     */
    private float clock;
    private static final Color GOLD = Color.valueOf("efce82");
    private static final Color MINT = Color.valueOf("a8e7d4");
    private static final Color INK = Color.valueOf("123c3c");

    // Lobby data prefers the server response; offline mode shows local placeholders.
    private String lobbyRankBadge() {
        // Offline, the badge ignores lobbyRank entirely and returns the local-mode label.
        if (!online) return "离线本地演武";
        JsonValue rk = lobbyRank == null ? null : lobbyRank.get("rank");
        // With no rank object, or a JSON null, the badge falls back to the account's area name.
        if (rk == null || rk.isNull()) return areaName(account.region);
        // A placement flag wins over tier data; otherwise the tier name and star count are joined,
        // so tierName "X" with stars 3 gives "X 3星", and missing keys default to the default tier
        // name and 0.
        return rk.getBoolean("placement", false) ? "定级赛"
            : rk.getString("tierName", "炼气境") + " " + rk.getInt("stars", 0) + "星";
    }
    private String lobbyWalletText() {
        if (!online) return "本地演武模式";
        JsonValue bal = lobbyAssets == null ? null : lobbyAssets.get("balances");
        // Balances that have not arrived yet show a syncing message instead of zeros.
        if (bal == null || bal.isNull()) return "同步资产中…";
        return "灵石 " + bal.getLong("spirit_stone", 0) + "  ·  灵玉 " + bal.getLong("jade", 0)
            + "  ·  点券 " + bal.getLong("coupon", 0);
    }
    private long lobbyCurrency(String key) {
        // Returns 0 when offline, when assets are not loaded, when balances is missing or null, or
        // when the key is absent, so callers always get a number to format.
        if (!online || lobbyAssets == null) return 0;
        JsonValue bal = lobbyAssets.get("balances");
        return bal == null || bal.isNull() ? 0 : bal.getLong(key, 0);
    }
    /** Hero meta string with fallback. */
    private String heroMetaStr(String id, String field, String fallback) {
        // has() is checked first so a missing hero or field yields the fallback rather than an
        // exception from JsonValue lookups.
        if (heroMeta == null || !heroMeta.has(id)) return fallback;
        JsonValue entry = heroMeta.get(id);
        return entry == null || !entry.has(field) ? fallback : entry.getString(field, fallback);
    }

    /**
     * desktop is final, so a client keeps the same lobby layout for its whole lifetime.
     */
    private void lobby() { if (desktop) pcLobby(); else mobileLobby(); }

    /** Desktop lobby, drawn by PcLobbyView. */
    private void pcLobby() { pcLobbyView.render(this); }

    /**
     * Lays out the mobile lobby in fixed design units between the safe-area edges sl and sr: top
     * strip, friend column, hero stage, promo rail, feature row with medallion, chat strip and
     * bottom tab dock, in that paint order.
     */
    private void mobileLobby() {
        float sl = safeLeft();
        float sr = width - safeRight();
        // The top strip sits at 652 plus margin, while the bottom dock is shifted down by the same
        // margin, so both move outward together with the safe-area inset.
        float topY = 652f + margin;
        float cx = width * 0.5f;

        // Inspect mode draws only the exit pill and the name card, so clicks reach nothing except
        // the exit button, whose lambda clears the flag for the next frame.
        if (mobileHeroInspect) {
            PcKit.pillCard(this, sl + 18f, topY + 6f, 134f, 42f, PcKit.PANEL_BASE, GOLD);
            fit("← 退出检视", sl + 85f, topY + 33f, 0.42f, 118f, PcKit.GOLD_BRIGHT);
            addButton(sl + 18f, topY + 6f, 134f, 42f, "退出检视", () -> mobileHeroInspect = false);
            PcKit.roundCard(this, cx - 150f, 26f, 300f, 62f, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
            fit(names.getString(hero), cx, 74f, 0.66f, 260f, PcKit.GOLD_BRIGHT);
            fit(heroMetaStr(hero, "title", "昆仑仙将") + " · 拖动屏幕旋转 3D 仙姿", cx, 44f, 0.34f, 276f, MINT);
            return;
        }

        // Veil behind the top strip.
        PcKit.topVeil(this, 68f, 0.36f);

        // ── Top strip: character card | currency | utility icons ──
        float profX = sl + 14f;
        float profW = 236f;
        float profH = 54f;
        PcKit.roundCard(this, profX, topY, profW, profH, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
        circleAvatar(hero, profX + 28f, topY + 27f, 21f);
        // Accounts at level 20 or above get the legendary frame; a missing texture just skips the
        // frame draw.
        Texture frameTex = mobileArt(account.level >= 20 ? "avatar_frame_legendary.png" : "avatar_frame_gold.png");
        if (frameTex != null) batch.draw(frameTex, profX + 1f, topY, 54f, 54f);
        PcKit.pillCard(this, profX + 28f, topY + 1f, 40f, 16f, PcKit.CADPA_GOLD, null);
        // Online the level shown is clamped to at least 1; offline it is the fixed value 15.
        fit("Lv." + (online ? Math.max(1, account.level) : 15), profX + 48f, topY + 13.5f, 0.30f, 36f, PcKit.CTA_INK);
        fitLeft(online ? account.role : "凌霄剑尊", profX + 74f, topY + 46f, 0.44f, 152f, PcKit.GOLD_BRIGHT);
        fitLeft(online ? lobbyRankBadge() : "筑基 IV · 本地演武", profX + 74f, topY + 27f, 0.33f, 152f, MINT);
        rect(profX + 74f, topY + 7f, 148f, 3.8f, INK);
        // The bar's fill width is a constant per mode (96 online, 114 offline, out of a 148 track)
        // and does not read account data.
        rect(profX + 74f, topY + 7f, online ? 96f : 114f, 3.8f, PcKit.JADE_GLOW);
        addButton(profX, topY, profW, profH, "角色与资产",
            () -> { if (online) openProfilePage(); else openHall(HallModule.Kind.SETTINGS, 0); });

        // Currency pills: 灵石 / 灵玉 / 点券
        float curX = profX + profW + 8f;
        float curY = topY + 10f;
        float curH = 34f;
        Texture stoneIco = mobileArt("currency_spirit_stone.png");
        Texture jadeIco = mobileArt("currency_immortal_jade.png");
        Texture evIco = mobileArt("icon_events.png");
        // Values are formatted with US grouping, so 12800 shows as "12,800"; offline uses fixed
        // sample amounts.
        String[] curVals = {
            String.format(Locale.US, "%,d", online ? lobbyCurrency("spirit_stone") : 12800L),
            String.format(Locale.US, "%,d", online ? lobbyCurrency("jade") : 480L),
            String.format(Locale.US, "%,d", online ? lobbyCurrency("coupon") : 1680L)
        };
        // Pill widths per currency; each pill advances curX by its width plus a 6-unit gap.
        float[] curWs = {104f, 88f, 94f};
        for (int i = 0; i < 3; i++) {
            float cw = curWs[i];
            PcKit.pillCard(this, curX, curY, cw, curH, PcKit.PANEL_BASE, i == 1 ? PcKit.JADE_GLOW : PcKit.GOLD_LINE);
            // The coupon has no art, so it is drawn as a small gold badge with a glyph; the first
            // two pills use textures and skip them if null.
            if (i == 2) {
                PcKit.roundCard(this, curX + 6f, curY + 7f, 22f, 20f, PcKit.CADPA_GOLD, PcKit.GOLD_BRIGHT);
                fit("券", curX + 17f, curY + 22f, 0.30f, 18f, PcKit.CTA_INK);
            } else {
                Texture ico = (i == 0 ? stoneIco : jadeIco);
                if (ico != null) batch.draw(ico, curX + 6f, curY + 6f, 22f, 22f);
            }
            // The amount is centred in the space between the icon and the plus sign, so for cw 104
            // it is centred at curX+59 and clipped to 56 units.
            fit(curVals[i], curX + 31f + (cw - 48f) * 0.5f, curY + 23f, 0.36f, cw - 48f,
                i == 1 ? PcKit.JADE_GLOW : PcKit.GOLD_BRIGHT);
            fit("+", curX + cw - 11f, curY + 24f, 0.40f, 14f, i == 1 ? PcKit.JADE_GLOW : GOLD);
            addButton(curX, curY, cw, curH, i == 0 ? "灵石" : i == 1 ? "灵玉" : "点券",
                () -> { if (online) openWelfare(0); else openHall(HallModule.Kind.STORE, 0); });
            curX += cw + 6f;
        }
        // Video welfare chip, only when it fits before the utility dock
        if (curX + 102f < sr - 344f) {
            PcKit.pillCard(this, curX, curY, 98f, curH, PcKit.TAB_ACTIVE_BG, GOLD);
            if (evIco != null) batch.draw(evIco, curX + 7f, curY + 6f, 22f, 22f);
            fit("视频福利", curX + 62f, curY + 23f, 0.36f, 64f, PcKit.GOLD_BRIGHT);
            addButton(curX, curY, 98f, curH, "视频福利",
                () -> { if (online) openWelfare(0); else openHall(HallModule.Kind.STORE, 3); });
        }

        // Utility dock (right): 好友 邮件 裁决 设置 退回
        float uW = 58f;
        float uGap = 4f;
        // Five 58-wide slots with four 4-unit gaps plus 12 padding give 318, so dockX is sr-332.
        float dockW = uW * 5 + uGap * 4 + 12f;
        float dockX = sr - 14f - dockW;
        PcKit.pillCard(this, dockX, topY + 7f, dockW, 40f, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
        String[] utilLabels = {"好友", "邮件", "裁决", "设置", "退回"};
        // The last entry has no icon, which routes it to the centred-label branch below.
        String[] utilIcons = {"icon_friends.png", "icon_mail.png", "icon_scoreboard.png", "icon_settings.png", null};
        Runnable[] utilRuns = {
            () -> openHall(HallModule.Kind.SOCIAL, 0),
            () -> openHall(HallModule.Kind.SOCIAL, 2),
            () -> openHall(HallModule.Kind.SPECTATE, 2),
            () -> openHall(HallModule.Kind.SETTINGS, 0),
            this::back
        };
        for (int i = 0; i < utilLabels.length; i++) {
            // Slots sit 62 units apart from dockX+6, so the fifth ends at dockX+312, leaving 6
            // units of padding inside the 318 dock.
            float ux = dockX + 6f + i * (uW + uGap);
            Texture ico = utilIcons[i] == null ? null : mobileArt(utilIcons[i]);
            if (ico != null) {
                batch.draw(ico, ux + 4f, topY + 17f, 20f, 20f);
                fit(utilLabels[i], ux + 41f, topY + 33f, 0.36f, 34f, PcKit.GOLD_BRIGHT);
            } else {
                fit(utilLabels[i], ux + uW * 0.5f, topY + 34f, 0.39f, uW - 6f, PcKit.GOLD_BRIGHT);
            }
            // Dividers are drawn inside the 4-unit gap before every slot but the first.
            if (i > 0) rect(ux - 2f, topY + 14f, 1f, 26f, PcKit.GOLD_LINE);
            addButton(ux, topY + 7f, uW, 40f, utilLabels[i], utilRuns[i]);
        }

        // Left: collapsed friend strip, or the expanded friend panel
        float fx = sl + 12f;
        // Offline, the friend array is treated as absent, so the counts stay 0 and the empty-state
        // texts are used.
        JsonValue mobFriendsArr = (online && lobbyFriends != null) ? lobbyFriends.get("friends") : null;
        int mobTotalFriends = mobFriendsArr == null ? 0 : mobFriendsArr.size;
        int mobOnlineFriends = 0;
        if (mobFriendsArr != null) for (JsonValue f : mobFriendsArr) {
            String st = f.getString("status", "offline");
            // A friend counts as online if its status is anything other than "offline" or its
            // online flag is true; the row loop below applies the same rule so counts and dots
            // agree.
            if (!"offline".equals(st) || f.getBoolean("online", false)) mobOnlineFriends++;
        }
        if (!mobileFriendsExpanded) {
            float fw = 72f;
            float fh = 136f;
            float fy = 374f;
            PcKit.roundCard(this, fx, fy, fw, fh, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
            rect(fx + 1f, fy + 8f, 2.8f, fh - 16f, GOLD);
            fit("好友 >", fx + fw * 0.5f, fy + fh - 12f, 0.38f, fw - 10f, PcKit.GOLD_BRIGHT);
            rect(fx + 8f, fy + fh - 34f, fw - 16f, 1f, PcKit.GOLD_LINE);
            Texture fIco = mobileArt("icon_friends.png");
            if (fIco != null) batch.draw(fIco, fx + 19f, fy + 58f, 34f, 34f);
            fit("仙友录", fx + fw * 0.5f, fy + 48f, 0.35f, fw - 10f, PcKit.WHITE_SOFT);
            fit(mobOnlineFriends + " 在线", fx + fw * 0.5f, fy + 24f, 0.32f, fw - 10f,
                mobOnlineFriends > 0 ? PcKit.EMERALD_HP : MINT);
            addButton(fx, fy, fw, fh, "展开好友", () -> {
                mobileFriendsExpanded = true;
                // Expanding also requests fresh online data, so the panel fills in on a later
                // frame.
                refreshLobbyOnlineData();
            });
        } else {
            float fw = 236f;
            float fh = 228f;
            float fy = 368f;
            PcKit.roundCard(this, fx, fy, fw, fh, PcKit.PANEL_BASE, GOLD);
            rect(fx + 2f, fy + fh - 40f, fw - 4f, 38f, PcKit.PANEL_HEADER);
            text("好友 (" + mobTotalFriends + ")", fx + 14f, fy + fh - 13f, 0.44f, PcKit.GOLD_BRIGHT);
            PcKit.tabButton(this, fx + 114f, fy + fh - 34f, 56f, 26f, "管理", false,
                () -> openHall(HallModule.Kind.SOCIAL, 0));
            PcKit.tabButton(this, fx + 176f, fy + fh - 34f, 46f, 26f, "<", false,
                () -> mobileFriendsExpanded = false);
            if (mobTotalFriends > 0) {
                int shown = 0;
                for (JsonValue f : mobFriendsArr) {
                    // At most three friends are listed, 24 units apart, below the header.
                    if (shown >= 3) break;
                    float ry = fy + fh - 66f - shown * 24;
                    String st = f.getString("status", "offline");
                    boolean isOn = !"offline".equals(st) || f.getBoolean("online", false);
                    orb(fx + 20f, ry - 4f, 3.5f, isOn ? PcKit.EMERALD_HP : PcKit.MUTED);
                    // A remark, when present, is preferred over the name, which itself falls back
                    // to a default.
                    fitLeft(f.getString("remark", f.getString("name", "仙友")), fx + 30f, ry, 0.34f, 130f, PcKit.WHITE_SOFT);
                    fitRight(isOn ? "在线" : "离线", fx + fw - 14f, ry, 0.30f, 52f, isOn ? PcKit.EMERALD_HP : PcKit.MUTED);
                    shown++;
                }
            } else {
                fit(online ? "暂无好友，结交同道吧" : "暂无在线好友", fx + fw * 0.5f, fy + fh - 68f, 0.38f, fw - 28f, PcKit.WHITE_SOFT);
                fit(online ? "结交道友组队双排上分" : "登录后同步好友与在线状态", fx + fw * 0.5f, fy + fh - 92f, 0.30f, fw - 28f, MINT);
            }
            PcKit.tabButton(this, fx + 12f, fy + 62f, fw - 24f, 38f, "结交道友", true,
                () -> openHall(HallModule.Kind.SOCIAL, 0));
            buttonSized("创建开黑房间", fx + 12f, fy + 14f, fw - 24f, 40f, false,
                () -> { if (online) openParty("match_5v5", ""); else openHall(HallModule.Kind.MODES, 0); });
        }

        // Center stage: hero switch arrows on the edges + identity card.
        float rightRailW = 208f;
        // The stage edge clears the friend column: the collapsed strip ends at sl+84 and the
        // expanded panel at sl+248, leaving gaps of 14 and 20.
        float leftStageEdge = sl + (mobileFriendsExpanded ? 268 : 98);
        float rightStageEdge = sr - rightRailW - 24f;
        // Switch arrows appear only when there is more than one hero to cycle through.
        if (heroes.size() > 1) {
            float chY = 440f;
            float chR = 22f;
            orb(leftStageEdge + 24f, chY, chR, PcKit.GOLD_LINE);
            orb(leftStageEdge + 24f, chY, chR - 1.5f, PcKit.PANEL_BASE);
            fit("<", leftStageEdge + 24f, chY + 11f, 0.62f, 34f, PcKit.GOLD_BRIGHT);
            // The hit area is 48 wide, 4 more than the 44-unit orb diameter, and spans the orb's
            // full height.
            addButton(leftStageEdge, chY - chR, chR * 2 + 4f, chR * 2, "上一位英雄", () -> cycleHero(-1));
            orb(rightStageEdge - 24f, chY, chR, PcKit.GOLD_LINE);
            orb(rightStageEdge - 24f, chY, chR - 1.5f, PcKit.PANEL_BASE);
            fit(">", rightStageEdge - 24f, chY + 11f, 0.62f, 34f, PcKit.GOLD_BRIGHT);
            addButton(rightStageEdge - chR * 2 - 4f, chY - chR, chR * 2 + 4f, chR * 2, "下一位英雄", () -> cycleHero(1));
        }
        // Identity card: selected hero name, role and lanes
        float tpX = leftStageEdge + 6f;
        float tpY = 198f;
        float tpW = 244f;
        float tpH = 88f;
        PcKit.roundCard(this, tpX, tpY, tpW, tpH, PcKit.GLASS_JADE, PcKit.GOLD_LINE);
        rect(tpX + 1f, tpY + 8f, 3f, tpH - 16f, GOLD);
        String roleLanes = heroMetaStr(hero, "role", "仙将") + " · " + heroMetaStr(hero, "lanes", "全能分路");
        fitLeft(roleLanes, tpX + 14f, tpY + tpH - 10f, 0.33f, tpW - 24f, PcKit.GOLD_SOFT);
        fitLeft(names.getString(hero), tpX + 14f, tpY + 56f, 0.68f, 118f, PcKit.GOLD_BRIGHT);
        // The same rectangle also gets a plain button with the same page change.
        PcKit.tabButton(this, tpX + 132f, tpY + 30f, 50f, 28f, "换将", false, () -> page = Page.HEROES);
        addButton(tpX + 132f, tpY + 30f, 50f, 28f, "更换英雄", () -> page = Page.HEROES);
        PcKit.tabButton(this, tpX + 186f, tpY + 30f, 50f, 28f, "检视", false,
            () -> mobileHeroInspect = true);
        fitLeft(heroMetaStr(hero, "title", "拖动舞台旋转 3D 仙姿"), tpX + 14f, tpY + 20f, 0.32f, tpW - 24f, MINT);

        // ── Right shortcuts rail: 5 promo art cards (商城 / 世界 / 闯关 / 观战 / 活动) ──
        String[][] promos = {
            {"仙宝商城", "传说皮肤 · 限时星盘", "promo_store.jpg", "热卖"},
            {"九州世界", "御剑探索 · 世界首领", "promo_world.jpg", "MMO"},
            {"渡劫闯关", "单人章节 · 无尽试炼", "promo_stage.jpg", ""},
            {"观战回放", "360°视角 · 巅峰复盘", "promo_spectate.jpg", ""},
            {"仙途活动", "每日签到 · 福利好礼", "promo_events.jpg", "福利"}
        };
        Runnable[] promoRuns = {
            () -> openHall(HallModule.Kind.STORE, 0),
            () -> beginAdventure("world"),
            () -> beginAdventure("stage"),
            () -> openHall(HallModule.Kind.SPECTATE, 0),
            () -> openHall(HallModule.Kind.STORE, 3)
        };
        float rx = sr - rightRailW - 14f;
        float cardH = 74f;
        float cardGap = 8f;
        // Cards stack downward from y 552 in 82-unit steps, so the fifth card sits at y 224.
        float topCardY = 626f - cardH;
        for (int i = 0; i < promos.length; i++) {
            float cy = topCardY - i * (cardH + cardGap);
            drawRoundFill(rx, cy, rightRailW, cardH, PcKit.PANEL_BASE);
            Texture artTex = mobileArt(promos[i][2]);
            if (artTex != null) batch.draw(artTex, rx + 2f, cy + 2f, rightRailW - 4f, cardH - 4f);
            // Gradients go over the art to darken it behind the text; the colour is reset to white
            // afterwards so later draws are not tinted.
            batch.setColor(1f, 1f, 1f, 0.98f);
            batch.draw(gradH, rx + 2f, cy + 2f, rightRailW - 4f, cardH - 4f);
            drawGradV(rx + 2f, cy + 2f, rightRailW - 4f, cardH * 0.56f, 0.72f, true);
            batch.setColor(Color.WHITE);
            drawRoundBorder(rx, cy, rightRailW, cardH, GOLD);
            // An empty fourth field means no corner badge for that card.
            if (!promos[i][3].isEmpty()) {
                PcKit.pillCard(this, rx + 5f, cy + cardH - 22f, 42f, 18f, PcKit.CADPA_GOLD, null);
                fit(promos[i][3], rx + 26f, cy + cardH - 8f, 0.31f, 38f, PcKit.CTA_INK);
            }
            fitRight(promos[i][0], rx + rightRailW - 10f, cy + cardH - 16f, 0.48f, 126f,
                Color.WHITE);
            fitRight(promos[i][1], rx + rightRailW - 10f, cy + 24f, 0.32f, 144f, PcKit.GOLD_BRIGHT);
            addButton(rx, cy, rightRailW, cardH, promos[i][0], promoRuns[i]);
        }

        // Center feature row: 英雄测试 | 对战模式 | 问道排位 | 玩法大厅, with the match medallion between the two plaques
        float tabY = 114f;
        float tabH = 60f;
        float wOuter = 136f;
        float wMain = 224f;
        float orbSize = 86f;
        // With orbSize 86 the left main plaque spans cx-245 to cx-21 and the right one cx+21 to
        // cx+245, so each runs 22 units under the medallion, which spans cx-43 to cx+43.
        float leftMainX = cx - orbSize * 0.5f + 22f - wMain;
        // Outer tabs sit 1 unit outside the main plaques.
        float leftOuterX = leftMainX - wOuter - 1f;
        float rightMainX = cx + orbSize * 0.5f - 22f;
        float rightOuterX = rightMainX + wMain + 1f;
        // leftmost: 英雄测试
        PcKit.roundCard(this, leftOuterX, tabY + 2f, wOuter, tabH - 4f, PcKit.GLASS_JADE, PcKit.JADE_GLOW);
        fit("英雄测试", leftOuterX + wOuter * 0.5f, tabY + 45f, 0.46f, wOuter - 12f, PcKit.WHITE_SOFT);
        fit("PRACTICE", leftOuterX + wOuter * 0.5f, tabY + 21f, 0.31f, wOuter - 12f, PcKit.JADE_GLOW);
        addButton(leftOuterX, tabY + 2f, wOuter, tabH - 4f, "英雄测试",
            () -> beginLocal("training", "novice"));
        // 对战模式
        PcKit.goldPlaque(this, leftMainX, tabY, wMain, tabH, hover(leftMainX, tabY, wMain, tabH));
        Texture battleIco = mobileArt("nav_heroes.png");
        if (battleIco != null) batch.draw(battleIco, leftMainX + 14f, tabY + 17f, 26f, 26f);
        fit("对战模式", leftMainX + wMain * 0.49f, tabY + 46f, 0.56f, wMain - 62f, PcKit.CTA_INK);
        fit("BATTLE · 5V5", leftMainX + wMain * 0.49f, tabY + 20f, 0.32f, wMain - 62f, PcKit.CADPA_BROWN);
        addButton(leftMainX, tabY, wMain, tabH, "对战模式", () -> {
            // Offline, the battle plaque opens the modes hall instead of a party.
            if (online) openParty("match_5v5", "");
            else openHall(HallModule.Kind.MODES, 0);
        });
        // 问道排位; below level 15 the label shows the level requirement
        boolean rankLocked = online && account.level < 15;
        PcKit.goldPlaque(this, rightMainX, tabY, wMain, tabH, hover(rightMainX, tabY, wMain, tabH));
        Texture rankIco = mobileArt("nav_rank.png");
        if (rankIco != null) batch.draw(rankIco, rightMainX + wMain - 40f, tabY + 17f, 26f, 26f);
        fit(rankLocked ? "问道排位(15级)" : "问道排位", rightMainX + wMain * 0.5f, tabY + 46f, 0.54f, wMain - 62f, PcKit.CTA_INK);
        fit(online ? "RANKING" : "RANKING · 筑基 IV", rightMainX + wMain * 0.5f, tabY + 20f, 0.32f, wMain - 62f, PcKit.CADPA_BROWN);
        addButton(rightMainX, tabY, wMain, tabH, "问道排位", () ->
            openHall(HallModule.Kind.RANKED, 0));
        // rightmost: 玩法大厅
        PcKit.roundCard(this, rightOuterX, tabY + 2f, wOuter, tabH - 4f, PcKit.GLASS_JADE, PcKit.JADE_GLOW);
        fit("玩法大厅", rightOuterX + wOuter * 0.5f, tabY + 45f, 0.46f, wOuter - 12f, PcKit.WHITE_SOFT);
        fit("GAME HUB", rightOuterX + wOuter * 0.5f, tabY + 21f, 0.31f, wOuter - 12f, PcKit.JADE_GLOW);
        addButton(rightOuterX, tabY + 2f, wOuter, tabH - 4f, "玩法大厅", () -> openHall(HallModule.Kind.MODES, 0));

        // Center quick-match medallion, overlapping the 对战模式 / 问道排位 plaques
        float orbCy = tabY + tabH * 0.5f;
        float orbX = cx - orbSize * 0.5f;
        float orbY = orbCy - orbSize * 0.5f;
        // The scale swings between 0.965 and 1.035, so the aura radius (86 × 0.56 = 48.16)
        // breathes by about 1.7 units.
        float pulse = 1f + 0.035f * MathUtils.sin(clock * 3.4f);
        orb(cx, orbCy, orbSize * 0.56f * pulse, ORB_AURA);
        Texture med = mobileArt("medallion_match.png");
        if (med != null) batch.draw(med, orbX, orbY, orbSize, orbSize);
        else {
            orb(cx, orbCy, orbSize * 0.48f, PcKit.GOLD_BRIGHT);
            orb(cx, orbCy, orbSize * 0.41f, PcKit.TAB_ACTIVE_BG);
            fit("战", cx, orbCy + 14f, 0.76f, 44f, PcKit.GOLD_BRIGHT);
        }
        addButton(orbX, orbY, orbSize, orbSize, online ? "快速开始" : "本地5v5", () -> {
            // The second lambda reads seat, which the first assigns from account.practice(hero),
            // so it relies on running after the first.
            if (online) task(() -> seat = account.practice(hero), () -> begin(seat));
            else beginLocal("classic_5v5", "normal");
        });

        // Chat and daily sign-in strip above the bottom dock
        float stripY = 58f;
        float stripH = 34f;
        // For wide screens the strip caps at 828, splitting into a 471.96 chat pill, a 10-unit gap
        // and a 346.04 sign-in pill.
        float stripW = Math.min(828f, sr - sl - 40f);
        float sx = cx - stripW * 0.5f;
        float chatW = stripW * 0.57f;
        float winW = stripW - chatW - 10f;
        PcKit.pillCard(this, sx, stripY, chatW, stripH, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
        fitLeft(online
                ? "【传音】世界 · 招募 · 宗门实时聊天，点击展开"
                : "【本地演武】离线畅玩全英雄全模式，登录后开启联机传音",
            sx + 14f, stripY + 23f, 0.38f, chatW - 28f, PcKit.WHITE_SOFT);
        addButton(sx, stripY, chatW, stripH, "传音聊天", () -> openHall(HallModule.Kind.SOCIAL, 3));
        float winX = sx + chatW + 10f;
        PcKit.pillCard(this, winX, stripY, winW, stripH, PcKit.PANEL_BASE, GOLD);
        fit("每日签到 · 任务好礼", winX + winW * 0.5f, stripY + 23f, 0.38f, winW - 22f, PcKit.GOLD_BRIGHT);
        addButton(winX, stripY, winW, stripH, "每日首胜", () -> openHall(HallModule.Kind.STORE, 1));

        // ── Bottom tab dock (safe-area aware) ──
        float tabY2 = 6f - margin;
        float tabH2 = 44f;
        rect(0f, -margin, width, tabH2 + 8f + margin, DOCK_BG);
        rect(0f, tabY2 + tabH2 + 2f, width, 1f, PcKit.GOLD_LINE);
        // Using the same width formula as the chat strip keeps the tabs aligned with the strip
        // above.
        float dockTotal = Math.min(828f, sr - sl - 40f);
        float tx = cx - dockTotal * 0.5f;
        float tw = dockTotal / 5f;
        String[] mobTabs = {"英雄", "定制", "备战", "宗门", "背包"};
        String[] mobTabIcons = {"nav_heroes.png", "nav_custom.png", "nav_prep.png", "nav_sect.png", "nav_bag.png"};
        for (int i = 0; i < mobTabs.length; i++) {
            // Copying i into idx gives the lambda an effectively final value per tab, so each tab
            // keeps its own index.
            int idx = i;
            float colX = tx + i * tw;
            if (i > 0) rect(colX, tabY2 + 9f, 1f, tabH2 - 18f, GOLD_DIV);
            // icon token + label, or a centered label when the icon is missing
            Texture nIco = mobileArt(mobTabIcons[i]);
            if (nIco != null) {
                // The icon sits 28 left of the column centre and the label 16 right of it, with
                // the label width cut to tw-54 to leave room.
                float icoCx = colX + tw * 0.5f - 28f;
                float icoCy = tabY2 + 22f;
                orb(icoCx, icoCy, 14.5f, GOLD);
                batch.draw(nIco, icoCx - 13f, icoCy - 13f, 26f, 26f);
                fit(mobTabs[i], colX + tw * 0.5f + 16f, tabY2 + 31f, 0.46f, tw - 54f, Color.WHITE);
            } else {
                fit(mobTabs[i], colX + tw * 0.5f, tabY2 + 31f, 0.48f, tw - 12f, Color.WHITE);
            }
            addButton(colX, tabY2, tw, tabH2, mobTabs[i], () -> {
                // Only the first tab changes page directly; the others open hall modules at fixed
                // sub-indices.
                switch (idx) {
                    case 0 -> page = Page.HEROES;
                    case 1 -> openHall(HallModule.Kind.STORE, 0);
                    case 2 -> openHall(HallModule.Kind.RUNES, 0);
                    case 3 -> openHall(HallModule.Kind.SOCIAL, 1);
                    case 4 -> openHall(HallModule.Kind.STORE, 3);
                    default -> { }
                }
            });
        }
    }
}
