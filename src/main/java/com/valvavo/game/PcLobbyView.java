/*
 * Draws the lobby screen in immediate mode: each render call repaints the header, wallet,
 * navigation tabs, hero dossier, optional hero strip, bottom dock, mode cards, shortcut capsule
 * and social drawer, and registers click handlers through gc.addButton. Those handlers change this
 * object's fields, so the state persists between frames and the next render reflects it. The stage
 * code reads the pose and zoom choices through activeClip, stageSizeScale and stageFeetShift.
 * Friends, sect and mail data are fetched in the background through gc.runAsync and cached per
 * tab. Both the render handlers and the async completion write the shared loading flag and caches,
 * and clearCaches resets them.
 */
package com.valvavo.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;

import java.util.List;

final class PcLobbyView {

    /**
     * Dark ink used for text and diamonds drawn on gold plaques.
     */
    private static final Color CTA_INK = Color.valueOf("241302");

    /**
     * Indexed by poseIdx in parallel with POSE_NAMES, so both arrays must keep the same length
     * (7). poseIdx cycles modulo POSE_CLIPS.length.
     */
    private static final int[] POSE_CLIPS = {0, 2, 3, 4, 5, 6, 8};
    private static final String[] POSE_NAMES = {"待机", "普攻", "一技", "二技", "三技", "绝技", "回城"};
    /**
     * Three entries, matching the three branches in stageSizeScale and stageFeetShift.
     */
    private static final String[] ZOOM_NAMES = {"全身", "半身", "特写"};

    /**
     * Kept in 0..6 by the modulo step in the pose button.
     */
    private int poseIdx;
    private int zoomIdx;
    /**
     * Starts true and is only flipped by the rotate button. Callers read it through autoRotate().
     */
    private boolean autoRotate = true;
    /**
     * 0 = friends, 1 = sect, 2 = mails. It picks which cache is refreshed and drawn, and is also
     * passed as the page index when opening the full SOCIAL hall.
     */
    private int socialTab;
    /**
     * Each cache is null until the first successful fetch for its tab. For friends only, the view
     * falls back to gc.cachedLobbyFriends().
     */
    private JsonValue cachedFriends;
    private JsonValue cachedSect;
    private JsonValue cachedMails;
    /**
     * One flag shared by all three tabs. While any fetch runs, no other fetch starts, and the
     * drawer shows loading text for whichever tab is currently selected.
     */
    private boolean friendsLoading;
    /**
     * Timestamps in System.currentTimeMillis units. A value of 0 together with a null cache means
     * the tab has never been fetched.
     */
    private long friendsFetchedAt;
    private long sectFetchedAt;
    private long mailsFetchedAt;

    /**
     * Drops all social data and closes the drawer and hero strip. Pose, zoom, socialTab,
     * heroStripPage and showCard2d are left as they are. The completion of a fetch already in
     * flight still writes its result afterwards.
     */
    void clearCaches() {
        cachedFriends = null; cachedSect = null; cachedMails = null;
        friendsLoading = false; friendsFetchedAt = 0L;
        sectFetchedAt = 0L; mailsFetchedAt = 0L;
        friendsDrawerOpen = false; heroStripOpen = false;
    }

    private boolean heroStripOpen;
    /**
     * Clamped into the valid page range on every render, so a shrinking hero list cannot leave it
     * out of range.
     */
    private int heroStripPage;

    private boolean friendsDrawerOpen;
    /**
     * Maps the current pose slot to its clip number through POSE_CLIPS.
     */
    int activeClip() { return POSE_CLIPS[poseIdx]; }
    boolean showCard2d() { return showCard2d; }
    private boolean showCard2d;

    boolean autoRotate() { return autoRotate; }

    boolean friendsDrawerOpen() { return friendsDrawerOpen; }
    void setFriendsDrawerOpen(boolean open) { friendsDrawerOpen = open; }
    void closeDrawer() { friendsDrawerOpen = false; }
    /**
     * Zoom 0/1/2 gives scale 1.00/1.24/1.46. The next method pairs these with feet offsets of
     * 0/-68/-144, so both methods must change together.
     */
    float stageSizeScale() { return zoomIdx == 0 ? 1.00f : (zoomIdx == 1 ? 1.24f : 1.46f); }
    float stageFeetShift() { return zoomIdx == 0 ? 0f : (zoomIdx == 1 ? -68f : -144f); }

    /**
     * Must be called every frame. Buttons exist only while being drawn, and each lambda captures
     * this frame's online and heroId values.
     */
    void render(GameClient gc) {
        float w = gc.width(), m = gc.margin();
        // Y grows upward: the header sits at top - 64 and the bottom row at 14 - m, both measured
        // from a 720-unit design height plus margin.
        float top = 720f + m;
        boolean online = gc.online();
        String heroId = gc.selectedHero();

        if (showCard2d) {
            Texture lobbyCard = gc.tryPcArt("card_" + heroId);
            if (lobbyCard != null) {
                // Card height is a constant 520, and the width keeps the texture's aspect ratio.
                // Example: a 400x800 texture gives cw = 260, centred at w/2 - 130. Math.max(1,
                // height) avoids division by zero.
                float ch = Math.min(520f, 540f);
                float cw = ch * lobbyCard.getWidth() / Math.max(1f, lobbyCard.getHeight());
                float cx = w * .5f - cw * .5f, cy = 110f;
                // A scrim 4 units larger on every side frames the card.
                gc.rect(cx - 4f, cy - 4f, cw + 8f, ch + 8f, PcKit.MODAL_SCRIM);
                gc.drawTex(lobbyCard, cx, cy, cw, ch);
                gc.outline(cx, cy, cw, ch, 1.8f, UiCanvas.GOLD);
            }
        }

        float headerY = top - 64f;
        gc.rect(0, headerY, w, 64f, Color.valueOf("061e26b8"));
        PcKit.topVeil(gc, 108f, 0.92f);
        gc.rect(0, headerY, w, 1.2f, PcKit.GOLD_LINE);
        float avR = 22f;
        float cy = top - 30f;
        // This hover box matches the profile button registered below, so the highlight and the
        // click area line up.
        boolean profileOver = gc.hover(16f, top - 60f, 184f, 54f);
        gc.orb(44f, cy, avR + 2.5f, profileOver ? PcKit.GOLD_BRIGHT : UiCanvas.GOLD);
        gc.orb(44f, cy, avR, UiCanvas.INK);
        gc.circleAvatar(heroId, 44f, cy, avR - 1.5f);
        PcKit.roundCard(gc, 26f, cy - 12f - 15f, 36f, 15f, UiCanvas.INK, UiCanvas.GOLD);
        // Online shows the account level, never below 1. Offline always shows 1.
        gc.fit("Lv." + (online ? Math.max(1, gc.account().level) : 1), 44f, cy - 12f - 3.5f, .28f, 32f, PcKit.GOLD_BRIGHT);
        gc.fitLeft(online ? gc.account().role : "本地演武", 78f, top - 14f, .46f, 120f, profileOver ? PcKit.GOLD_BRIGHT : Color.WHITE);
        gc.fitLeft(gc.lobbyRankText(), 78f, top - 37f, .35f, 120f, PcKit.JADE_GLOW);
        // Offline, the button only shows a notice instead of opening the profile.
        gc.addButton(16f, top - 60f, 184f, 54f, "角色与资产", () -> { if (online) gc.openProfilePage(); else gc.notice("登录联网账号后查看角色与战绩"); });
        // Wallet pills are laid out left to right. capX advances by each pill's width plus 6, and
        // a pill is at least 82 wide, otherwise text width + 20. Example: text measuring 100 gives
        // a 120-wide pill, and the next pill starts at 18 + 126 = 144.
        float walletY = headerY - 34f, capX = 18f;
        String[] walletLabels = new String[]{"灵石", "灵玉", "点券"};
        // Offline shows fixed text. Online shows raw Long values without digit grouping.
        String[] walletValues = new String[]{
                online ? Long.toString(gc.currency("spirit_stone")) : "2,000",
                online ? Long.toString(gc.currency("jade")) : "120",
                online ? Long.toString(gc.currency("coupon")) : "0"};
        Color[] walletColors = {PcKit.GOLD_BRIGHT, PcKit.JADE_GLOW, PcKit.WHITE_SOFT};
        for (int i = 0; i < walletLabels.length; i++) {
            String walletText = walletLabels[i] + " " + walletValues[i] + " +";
            float pillW = Math.max(82f, gc.measureWidth(walletText, .32f) + 20f);
            boolean over = gc.hover(capX, walletY, pillW, 25f);
            PcKit.jadePill(gc, capX, walletY, pillW, 25f, over);
            gc.fit(walletText, capX + pillW * .5f, walletY + 17.5f, .32f, pillW - 10f, walletColors[i]);
            // Opens the welfare page online, or store tab 0 offline.
            gc.addButton(capX, walletY, pillW, 25f, walletLabels[i], () -> { if (online) gc.openWelfarePage(); else gc.openHallKind(HallModule.Kind.STORE, 0); });
            capX += pillW + 6f;
        }
        // The welfare plaque starts where the last wallet pill ended, so it follows the wallet
        // widths.
        float welfareW = 76f, welfareX = capX;
        boolean welfareOver = gc.hover(welfareX, walletY, welfareW, 25f);
        PcKit.goldPlaque(gc, welfareX, walletY, welfareW, 25f, welfareOver);
        gc.fit("视频福利", welfareX + welfareW * .5f, walletY + 17.5f, .31f, welfareW - 10f, CTA_INK);
        gc.addButton(welfareX, walletY, welfareW, 25f, "福利", () -> { if (online) gc.openWelfarePage(); else gc.openHallKind(HallModule.Kind.STORE, 1); });
        // Seal buttons are placed right to left, 38 apart, and the friends pill starts a further
        // 60 left of the last one. Example: w = 1280 puts the seals at 1254, 1216, 1178, 1140 and
        // 1102, and the friends pill's left edge at 1004.
        float rightX = w - 26f;
        float actionY = top - 28f, actionR = 16f, actionGap = 38f;
        PcKit.sealButton(gc, rightX, actionY, actionR, "act_recall", "退回", false, gc::closeSubPage);
        rightX -= actionGap;
        PcKit.sealButton(gc, rightX, actionY, actionR, "icon_fullscreen", gc.fullscreen() ? "窗口" : "全屏", gc.fullscreen(), gc::toggleFullscreen);
        rightX -= actionGap;
        // The highlight flag is inverted here: the seal is shown active while audio is off.
        PcKit.sealButton(gc, rightX, actionY, actionR, "icon_audio", gc.audioEnabled() ? "静音" : "音效", !gc.audioEnabled(), gc::toggleAudio);
        rightX -= actionGap;
        PcKit.sealButton(gc, rightX, actionY, actionR, "icon_settings", "设置", false, () -> gc.openHallKind(HallModule.Kind.SETTINGS, 0));
        rightX -= actionGap;
        PcKit.sealButton(gc, rightX, actionY, actionR, "icon_mail", "邮件", false, () -> gc.openHallKind(HallModule.Kind.SOCIAL, 2));
        rightX -= actionGap + 60f;

        // Friends pill toggles the social drawer.
        float friendsPillW = 74f, friendsPillH = 28f, friendsPillY = top - 42f;
        JsonValue effFriends = cachedFriends != null ? cachedFriends : gc.cachedLobbyFriends();
        // Zero when no cache exists or the response has no "friends" key.
        int friendCnt = effFriends != null && effFriends.has("friends") ? effFriends.get("friends").size : 0;
        boolean friendsOver = gc.hover(rightX, friendsPillY, friendsPillW, friendsPillH);
        boolean friendsLit = friendsDrawerOpen || friendsOver;
        PcKit.pillCard(gc, rightX, friendsPillY, friendsPillW, friendsPillH,
                friendsLit ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_BASE,
                friendsLit ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
        gc.orb(rightX + 13f, friendsPillY + friendsPillH * .5f, 4f, online ? PcKit.EMERALD_HP : PcKit.JADE_GLOW);
        gc.fit("道友 " + friendCnt, rightX + 43f, friendsPillY + 19.5f, .33f, friendsPillW - 22f,
                friendsDrawerOpen ? PcKit.GOLD_BRIGHT : PcKit.WHITE_SOFT);
        gc.addButton(rightX, friendsPillY, friendsPillW, friendsPillH, "好友录", () -> {
            // Refreshes only when opening, and only for the currently selected socialTab.
            friendsDrawerOpen = !friendsDrawerOpen;
            if (friendsDrawerOpen) refreshSocialTabIfNeeded(gc, online);
        });
        // The navigation tabs must fit between x = 204 and this edge.
        float navRight = rightX - 14f;

        // Account sub-tabs are drawn right to left from w - 18. They are hidden while the drawer
        // is open or offline.
        if (online && !friendsDrawerOpen) {
            float subY = headerY - 34f, subRight = w - 18f, subW = 60f;
            PcKit.tabButton(gc, subRight - subW, subY, subW, 26f, "客服", false, gc::openFeedbackPage);
            subRight -= subW + 6f;
            PcKit.tabButton(gc, subRight - subW, subY, subW, 26f, gc.account().guest ? "绑定" : "账号", false, gc::openAccountPage);
            subRight -= subW + 6f;
            PcKit.tabButton(gc, subRight - subW, subY, subW, 26f, "切区", false, gc::openRolesPage);
        }

        String[] tabTags = {"仙阙", "仙将", "灵纹", "商城", "仙友", "观战", "福利"};
        // Identical to tabTags. The tags are drawn and the labels become button names.
        String[] tabLabels = {"仙阙", "仙将", "灵纹", "商城", "仙友", "观战", "福利"};
        float navLeft = 204f;
        // Available width has a floor of 250, and each tab is capped at 72 and centred. Example:
        // navRight = 990 gives 786 available, navW = 72, a total of 504 and tx = 345.
        float navAvailable = Math.max(250f, navRight - navLeft);
        float navW = Math.min(72f, navAvailable / tabTags.length);
        float navTotal = navW * tabTags.length;
        float tx = navLeft + (navAvailable - navTotal) * .5f;

        for (int i = 0; i < tabTags.length; i++) {
            int idx = i;
            float segX = tx + navW * i;
            float cxSeg = segX + navW * .5f;
            // Tab 0 is always drawn active and its button does nothing (case 0), since this view
            // is that tab.
            boolean tabActive = i == 0;
            boolean tabOver = gc.hover(segX, headerY + 6f, navW, 48f);

            if (i > 0) PcKit.diamond(gc, segX, top - 30f, 2.8f, PcKit.GOLD_DIM);
            gc.fit(tabTags[i], cxSeg, top - 22f, tabActive ? .54f : .48f, navW - 10f,
                    tabActive ? PcKit.GOLD_BRIGHT : tabOver ? UiCanvas.GOLD : PcKit.WHITE_SOFT);
            if (tabActive) {
                gc.rect(cxSeg - 22f, headerY + 1.5f, 44f, 2.4f, PcKit.GOLD_BRIGHT);
                PcKit.diamond(gc, cxSeg, headerY + 2f, 3.8f, PcKit.GOLD_BRIGHT);
            } else if (tabOver) {
                gc.rect(cxSeg - 16f, headerY + 1.5f, 32f, 1.5f, UiCanvas.GOLD);
            }
            gc.addButton(segX, headerY + 6f, navW, 48f, tabLabels[i], () -> {
                switch (idx) {
                    case 0: break;
                    case 1: gc.openHeroesPage(); break;
                    case 2: gc.openHallKind(HallModule.Kind.RUNES, 0); break;
                    case 3: gc.openHallKind(HallModule.Kind.STORE, 0); break;
                    case 4: gc.openHallKind(HallModule.Kind.SOCIAL, 0); break;
                    case 5: gc.openHallKind(HallModule.Kind.SPECTATE, 0); break;
                    case 6: if (online) gc.openWelfarePage(); else gc.openHallKind(HallModule.Kind.STORE, 1); break;
                }
            });
        }

        float stageLeft = Math.max(274f, w * .31f);
        // The right arrow moves further in (336 vs 278 from the edge) while the drawer is open.
        // Example: w = 1000 gives left 310 and right 690 closed, or 664 open.
        float stageRight = Math.min(w - (friendsDrawerOpen ? 336f : 278f), w * .69f);
        float activityY = 354f;
        PcKit.sealButton(gc, stageLeft, activityY, 19f, null, "<", false, () -> gc.stepHero(-1));
        PcKit.sealButton(gc, stageRight, activityY, 19f, null, ">", false, () -> gc.stepHero(1));

        // Hero dossier card on the left.
        float dosX = 20f, dosTop = 516f, dosW = 244f, dosH = 224f;
        PcKit.roundCard(gc, dosX, dosTop - dosH, dosW, dosH, Color.valueOf("071e26d6"), PcKit.GOLD_LINE);
        gc.rect(dosX + 1f, dosTop - dosH + 10f, 2.8f, dosH - 20f, UiCanvas.GOLD);
        PcKit.diamond(gc, dosX + 2.4f, dosTop - 10f, 3.8f, PcKit.GOLD_BRIGHT);
        PcKit.diamond(gc, dosX + 2.4f, dosTop - dosH + 10f, 3.8f, PcKit.GOLD_BRIGHT);
        // Each hero field falls back to the given default text when gc.heroInfo has none.
        String role = gc.heroInfo(heroId, "role", "战士");
        String lanes = gc.heroInfo(heroId, "lanes", "全能分路");
        String title = gc.heroInfo(heroId, "title", "昆仑仙将");
        String heroName = gc.heroName(heroId);
        // The role badge is at least 52 wide, and the lanes text starts just after it.
        float roleW = Math.max(52f, gc.measureWidth(role, .33f) + 16f);
        PcKit.roundCard(gc, dosX + 14f, dosTop - 32f, roleW, 22f, PcKit.ROLE_CINNABAR, PcKit.GOLD_LINE);
        gc.fit(role, dosX + 14f + roleW * .5f, dosTop - 16f, .33f, roleW - 8f, PcKit.GOLD_BRIGHT);
        gc.fitLeft(lanes, dosX + 20f + roleW, dosTop - 16f, .34f, dosW - roleW - 30f, UiCanvas.MINT);
        gc.fitLeft(heroName, dosX + 14f, dosTop - 44f, 1.06f, dosW - 24f, PcKit.GOLD_BRIGHT);
        gc.fitLeft(title, dosX + 14f, dosTop - 94f, .44f, dosW - 24f, PcKit.GOLD_SOFT);
        gc.rect(dosX + 14f, dosTop - 118f, dosW - 28f, 1f, PcKit.GOLD_LINE);
        gc.fitLeft("仙装 · " + gc.heroInfo(heroId, "weapon", "默认原皮"), dosX + 14f, dosTop - 127f, .32f, dosW - 28f, UiCanvas.MINT);
        float ctrlY = dosTop - 174f;
        gc.buttonSized("更换英雄", dosX + 12f, ctrlY, 94f, 30f, true, gc::openHeroesPage);
        PcKit.tabButton(gc, dosX + 111f, ctrlY, 60f, 30f, POSE_NAMES[poseIdx], poseIdx != 0,
                () -> poseIdx = (poseIdx + 1) % POSE_CLIPS.length);
        PcKit.tabButton(gc, dosX + 176f, ctrlY, 56f, 30f, ZOOM_NAMES[zoomIdx], zoomIdx != 0,
                () -> zoomIdx = (zoomIdx + 1) % ZOOM_NAMES.length);
        float subCtrlY = dosTop - 210f;
        // The label names the mode the button switches to, not the current one.
        PcKit.tabButton(gc, dosX + 12f, subCtrlY, 66f, 28f, showCard2d ? "3D舞台" : "立绘", showCard2d,
                () -> showCard2d = !showCard2d);
        PcKit.tabButton(gc, dosX + 83f, subCtrlY, 64f, 28f, autoRotate ? "停转" : "旋转", autoRotate,
                () -> autoRotate = !autoRotate);
        List<String> heroList = gc.heroIds();
        // One-based position. If the selected hero is missing, indexOf returns -1, Math.max turns
        // that into 0, and the counter reads 1.
        int curIdx = Math.max(0, heroList.indexOf(heroId)) + 1;
        PcKit.tabButton(gc, dosX + 152f, subCtrlY, 80f, 28f, "换将 " + curIdx + "/" + Math.max(1, heroList.size()),
                heroStripOpen, () -> heroStripOpen = !heroStripOpen);

        // Paged hero picker strip, five heroes per page.
        if (heroStripOpen && !heroList.isEmpty()) {
            int perPage = 5;
            // Ceiling division. Example: 12 heroes give (12 + 4) / 5 = 3 pages, and page 2 starts
            // at 10 with count min(5, 2) = 2.
            int totalPages = Math.max(1, (heroList.size() + perPage - 1) / perPage);
            heroStripPage = MathUtils.clamp(heroStripPage, 0, totalPages - 1);
            int start = heroStripPage * perPage;
            int count = Math.min(perPage, heroList.size() - start);
            boolean paged = totalPages > 1;
            // Wider padding leaves room for the page arrows when there is more than one page.
            float padL = paged ? 34f : 10f;
            // Sits just above the bottom row at 14 - m.
            float stripY = 64f - m;
            // Example: 5 heroes with paging give 5 * 52 + 68 = 328. The width never drops below
            // 180.
            float stripW = Math.max(180f, count * 52 + padL * 2f);
            PcKit.roundCard(gc, dosX, stripY, stripW, 66f, PcKit.GLASS_DEEP, UiCanvas.GOLD);
            if (paged) {
                PcKit.tabButton(gc, dosX + 6f, stripY + 15f, 22f, 36f, "<", false,
                        () -> heroStripPage = (heroStripPage + totalPages - 1) % totalPages);
                PcKit.tabButton(gc, dosX + stripW - 28f, stripY + 15f, 22f, 36f, ">", false,
                        () -> heroStripPage = (heroStripPage + 1) % totalPages);
            }
            for (int i = 0; i < count; i++) {
                String id = heroList.get(start + i);
                boolean chosen = id.equals(heroId);
                // Avatar centres are 52 apart, starting padL + 26 from the strip's left edge.
                float hcx = dosX + padL + 26f + i * 52;
                float hcy = stripY + 38f;
                gc.orb(hcx, hcy, 19.5f, chosen ? PcKit.GOLD_BRIGHT : UiCanvas.RIM);
                gc.circleAvatar(id, hcx, hcy, 17.5f);
                gc.fit(gc.heroName(id), hcx, stripY + 15f, .28f, 48f, chosen ? PcKit.GOLD_BRIGHT : PcKit.WHITE_SOFT);
                // The id is captured per iteration, so each 40x58 hit box selects its own hero.
                gc.addButton(hcx - 20f, stripY + 4f, 40f, 58f, gc.heroName(id), () -> gc.selectHero(id));
            }
        }

        float ctaY = 14f - m;
        // The chat pill is at most 308 wide or 30% of the screen width. The shortcut capsule below
        // measures its gap from the pill's right edge.
        float chatLockW = Math.min(308f, w * .30f), chatLockH = 36f;
        float chatLockX = 20f, chatLockY = ctaY;
        boolean chatLockOver = gc.hover(chatLockX, chatLockY, chatLockW, chatLockH);
        PcKit.jadePill(gc, chatLockX, chatLockY, chatLockW, chatLockH, chatLockOver);
        gc.orb(35f, chatLockY + 18f, 4.5f, online ? PcKit.EMERALD_HP : PcKit.JADE_GLOW);
        gc.fitLeft(online ? "【传音】世界 · 招募 · 宗门实时聊天" : "【本地演武】离线畅玩全英雄全模式", 47f, chatLockY + 23f, .35f, chatLockW - 36f, UiCanvas.MINT);
        gc.addButton(chatLockX, chatLockY, chatLockW, chatLockH, "传音聊天", () -> gc.openHallKind(HallModule.Kind.SOCIAL, 3));

        // The battle dock is a 224x44 gold rail at bottom right, with a 122-square art centred on
        // the rail's middle and raised so it overlaps the rail by 10. dockH covers both. Example:
        // homeDoorY = railY + 34, so dockH = 34 + 122 = 156.
        float dockRight = w - 22f;
        float homeDoorSize = 122f, pcctaRailW = 224f, pcctaRailH = 44f;
        float homeDoorRight = dockRight - pcctaRailW * .5f;
        float pcctaRailX = dockRight - pcctaRailW, pcctaRailY = 14f - m;
        float homeDoorLeft = homeDoorRight - homeDoorSize * .5f;
        float homeDoorY = pcctaRailY + pcctaRailH - 10f;
        float dockH = homeDoorY + homeDoorSize - pcctaRailY;
        // Hover and click use the whole dock height, so the art and the rail act as one button.
        boolean homeDoorOver = gc.hover(pcctaRailX, pcctaRailY, pcctaRailW, dockH);
        // Scales the glow by ±3.5% sinusoidally over gc.clock().
        float pulse = 1f + .035f * MathUtils.sin(gc.clock() * 3f);
        gc.drawSoftGlow(homeDoorRight, homeDoorY + homeDoorSize * .5f, homeDoorSize * .62f * pulse, homeDoorSize * .62f * pulse,
                homeDoorOver ? PcKit.GOLD_LINE : PcKit.VEIL_TOP_FADE);
        Texture homeDoorTex = gc.tryPcArt("orb_pc_v4_dragon_phoenix_taiji");
        if (homeDoorTex != null) {
            // On hover the art grows 3 units on every side while staying centred.
            float lift = homeDoorOver ? 3f : 0f;
            gc.drawTex(homeDoorTex, homeDoorLeft - lift, homeDoorY - lift, homeDoorSize + lift * 2f, homeDoorSize + lift * 2f);
        }
        PcKit.goldPlaque(gc, pcctaRailX, pcctaRailY, pcctaRailW, pcctaRailH, homeDoorOver);
        PcKit.diamond(gc, pcctaRailX + 12f, pcctaRailY + pcctaRailH * .5f, 3.8f, CTA_INK);
        PcKit.diamond(gc, pcctaRailX + pcctaRailW - 12f, pcctaRailY + pcctaRailH * .5f, 3.8f, CTA_INK);
        gc.fit("开始对战 · 5V5", homeDoorRight, pcctaRailY + pcctaRailH - 7f, .48f, pcctaRailW - 40f, CTA_INK);
        gc.fit("天庭 × 妖盟 仙魔对决", homeDoorRight, pcctaRailY + 15.5f, .28f, pcctaRailW - 40f, CTA_INK);
        gc.addButton(pcctaRailX, pcctaRailY, pcctaRailW, dockH, "开始对战", gc::startPrimaryMatch);

        // The mode cards use the same column as the drawer, which starts 10 above the door, so the
        // cards only show while the drawer is closed.
        if (!friendsDrawerOpen) {
            float discW = 242f, discH = 50f, discGap = 8f;
            float discX = dockRight - discW;
            float stackY = homeDoorY + homeDoorSize + 12f;
            // The level lock applies only online and only changes the text. The tap still opens
            // RANKED.
            boolean rankLocked = online && gc.account().level < 15;
            // Cards stack bottom up, 58 apart: party/modes at stackY, modes above, ranked on top.
            drawStackedModeCard(gc, discX, stackY + 2f * (discH + discGap), discW, discH, "bg_ranked_hall",
                    rankLocked ? "问道排位(15级)" : "问道排位", rankLocked ? "15级解锁" : "仙途定段", UiCanvas.GOLD,
                    () -> gc.openHallKind(HallModule.Kind.RANKED, 0));
            drawStackedModeCard(gc, discX, stackY + (discH + discGap), discW, discH, "mode_5v5", "万象演武",
                    "5V5 · 3V3 · 乱斗", PcKit.JADE_GLOW,
                    () -> gc.openHallKind(HallModule.Kind.MODES, 0));
            drawStackedModeCard(gc, discX, stackY, discW, discH, "mode_3v3",
                    online ? "组队匹配" : "多模式演武",
                    online ? "跨端开黑" : "1V1 · 训练营", PcKit.GOLD_SOFT,
                    () -> { if (online) gc.openParty("match_5v5", ""); else gc.openHallKind(HallModule.Kind.MODES, 0); });
        }

        // Shortcut capsule between the chat pill and the battle button, shown only if wide enough.
        float capRight = pcctaRailX - 16f;
        // The capsule fills the gap between the chat pill's right edge + 14 and the rail - 16,
        // capped at 348, and is skipped below 160. Example: w = 1280 gives the rail at 1034,
        // capRight 1018, capW 348 and x 670.
        float capW = Math.min(348f, capRight - (chatLockX + chatLockW + 14f));
        if (capW >= 160f) {
            float shortcutX = capRight - capW, shortcutY = 14f - m;
            PcKit.jadePill(gc, shortcutX, shortcutY, capW, 36f, false);
            String[] shortNames = {"九州世界", "渡劫闯关", "自定义房", "活动任务"};
            // Parallel to shortNames, so the order of entries must match.
            Runnable[] shortRuns = {() -> gc.startAdventure("world"), () -> gc.startAdventure("stage"), () -> {
                if (online) gc.openCustomRoom(""); else gc.notice("自定义联机房需登录联网账号");
            }, () -> gc.openHallKind(HallModule.Kind.STORE, 2)};
            // Equal quarters. Example: 348 / 4 = 87 per segment.
            float segW = capW / shortNames.length;
            for (int i = 0; i < shortNames.length; i++) {
                float sx = shortcutX + i * segW;
                boolean over = gc.hover(sx, shortcutY, segW, 36f);
                if (i > 0) gc.rect(sx, shortcutY + 8f, 1f, 20f, PcKit.GOLD_LINE);
                if (over) gc.drawRoundFill(sx + 3f, shortcutY + 3f, segW - 6f, 30f, PcKit.GLASS_LIGHT);
                gc.fit(shortNames[i], sx + segW * .5f, shortcutY + 24f, .36f, segW - 8f, over ? PcKit.GOLD_BRIGHT : PcKit.WHITE_SOFT);
                gc.addButton(sx, shortcutY, segW, 36f, shortNames[i], shortRuns[i]);
            }
        }

        if (friendsDrawerOpen) renderSocialDock(gc, w, top, homeDoorY + homeDoorSize + 10f, online);
    }

    /**
     * Draws an offset shadow, then the art under a veil or a flat fill when artName is null or the
     * texture is missing. It adds an accent bar and a badge pill in titleColor and registers the
     * whole card as one button.
     */
    private void drawStackedModeCard(GameClient gc, float x, float y, float w, float h,
                                     String artName, String title, String badge, Color titleColor, Runnable tap) {
        boolean over = gc.hover(x, y, w, h);

        gc.drawRoundFill(x + 2f, y - 2f, w, h, PcKit.MODAL_SCRIM);
        final Texture art = artName != null ? gc.tryPcArt(artName) : null;
        if (art != null) {
            gc.drawTex(art, x + 2f, y + 2f, w - 4f, h - 4f);
            gc.rect(x + 2f, y + 2f, w - 4f, h - 4f, over ? PcKit.VEIL_TOP_FADE : Color.valueOf("061f27be"));
        } else {
            gc.drawRoundFill(x, y, w, h, over ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_BASE);
        }
        gc.rect(x + 1f, y + 5f, 3.8f, h - 10f, titleColor);
        gc.rect(x + 10f, y + h - 2f, w - 20f, 1.6f, over ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
        gc.drawRoundBorder(x, y, w, h, over ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
        gc.fitLeft(title, x + 16f, y + h * .5f + 7f, .46f, w * .56f, over ? PcKit.GOLD_BRIGHT : Color.WHITE);
        // The badge is text width + 16, capped at 42% of the card width, and is right-aligned 10
        // from the edge.
        float bw = Math.min(w * .42f, gc.measureWidth(badge, .30f) + 16f);
        float bx = x + w - bw - 10f, by = y + (h - 22f) * .5f;
        PcKit.pillCard(gc, bx, by, bw, 22f, PcKit.PANEL_BASE, titleColor);
        gc.fit(badge, bx + bw * .5f, by + 16f, .29f, bw - 8f, titleColor);
        gc.addButton(x, y, w, h, title, tap);
    }


    /**
     * A 312-wide panel anchored right, with its bottom at dockY and its top 74 below the header
     * top, never shorter than 280. Example: m = 0 gives dockY 180 and height max(280, 466) = 466.
     */
    private void renderSocialDock(GameClient gc, float w, float top, float dockY, boolean online) {
        float dw = 312f;
        float dx = w - dw - 14f;
        float dy = dockY;
        float dh = Math.max(280f, top - 74f - dy);
        gc.panel(dx, dy, dw, dh);

        JsonValue dFriends = cachedFriends != null ? cachedFriends : gc.cachedLobbyFriends();
        int fCount = dFriends != null && dFriends.has("friends") ? dFriends.get("friends").size : 0;
        gc.fitLeft("仙友录 (" + fCount + ")", dx + 18f, dy + dh - 18f, .50f, 132f, PcKit.GOLD_BRIGHT);
        // Closes the drawer and opens the full social hall on the page matching the current drawer
        // tab.
        PcKit.tabButton(gc, dx + dw - 122f, dy + dh - 41f, 74f, 26f, "完整社交", false, () -> { friendsDrawerOpen = false; gc.openHallKind(HallModule.Kind.SOCIAL, socialTab); });
        PcKit.closeCircleButton(gc, dx + dw - 26f, dy + dh - 28f, 13f, () -> friendsDrawerOpen = false);

        String[] sTabs = {"道友列表", "同门宗友", "仙邮传书"};
        // Three tabs with 6-unit gaps. Example: (312 - 48) / 3 = 88 each.
        float tabW = (dw - 36f - 12f) / sTabs.length;
        float tabY = dy + dh - 86f;
        for (int i = 0; i < sTabs.length; i++) {
            final int idx = i;
            PcKit.tabButton(gc, dx + 18f + i * (tabW + 6f), tabY, tabW, 30f, sTabs[i], socialTab == i, () -> {
                socialTab = idx;
                // If a fetch for another tab is still running, this returns early, and the loading
                // text then names the newly selected tab.
                refreshSocialTabIfNeeded(gc, online);
            });
        }

        float listY = tabY - 12f;

        // This is checked before the loading flag, so offline never shows loading text.
        if (!online) {
            float oy = dy + dh * .5f + 8f;
            gc.orb(dx + dw * .5f, oy + 32f, 26f, PcKit.PANEL_INNER);
            gc.orb(dx + dw * .5f, oy + 32f, 24f, PcKit.GLASS_JADE);
            PcKit.diamond(gc, dx + dw * .5f, oy + 32f, 8.5f, UiCanvas.GOLD);
            gc.fit("离线演武模式", dx + dw * .5f, oy - 10f, .44f, dw - 36f, PcKit.GOLD_BRIGHT);
            gc.fit("登录联网账号即可查看在线仙友与宗门动态", dx + dw * .5f, oy - 34f, .32f, dw - 36f, PcKit.WHITE_SOFT);
        } else if (friendsLoading) {
            gc.fit("正在同步" + sTabs[socialTab] + "…", dx + dw * .5f, listY - 40f, .40f, dw - 32f, UiCanvas.MINT);
        } else if (socialTab == 0) {
            JsonValue arr = dFriends != null ? dFriends.get("friends") : null;
            if (arr == null || arr.size == 0) {
                gc.fit("暂无仙友记录", dx + dw * .5f, listY - 40f, .44f, dw - 32f, PcKit.MUTED);
                gc.fit("点击下方展开仙友大厅添加同道好友", dx + dw * .5f, listY - 68f, .33f, dw - 32f, PcKit.WHITE_SOFT);
            } else {
                int n = 0;
                for (JsonValue f : arr) {
                    // At most six rows, 42 apart. A row stops the list early if it would drop
                    // below dy + 72, which keeps it clear of the bottom buttons ending at dy + 52.
                    if (n >= 6) break;
                    float ry = listY - 40f - n * 42f;
                    if (ry < dy + 72f) break;
                    String st = f.getString("status", "");
                    // && binds tighter than ||: a friend is online if the status is non-empty and
                    // not "offline", or if the boolean flag is true. Example: status "in_battle"
                    // counts as online and is labelled 对战中.
                    boolean isOn = !st.isEmpty() && !"offline".equals(st) || f.getBoolean("online", false);
                    PcKit.roundCard(gc, dx + 16f, ry, dw - 32f, 36f, PcKit.PANEL_INNER, isOn ? UiCanvas.GOLD : UiCanvas.RIM);
                    gc.orb(dx + 28f, ry + 18f, 4f, isOn ? PcKit.EMERALD_HP : PcKit.MUTED);
                    // The display name falls back from remark to name to roleName, then to fixed
                    // text.
                    gc.fitLeft(f.getString("remark", f.getString("name", f.getString("roleName", "仙友"))), dx + 38f, ry + 24f, .37f, 164f, PcKit.WHITE_SOFT);
                    gc.fitRight(isOn ? ("in_battle".equals(st) ? "对战中" : "在线") : "离线", dx + dw - 24f, ry + 24f, .33f, 58f, isOn ? PcKit.EMERALD_HP : PcKit.MUTED);
                    n++;
                }
            }
        } else if (socialTab == 1) {
            // An absent "mySect" and a JSON null are both treated as no sect. This tab has no
            // fallback beyond cachedSect.
            JsonValue mySect = cachedSect != null ? cachedSect.get("mySect") : null;
            JsonValue members = (mySect != null && !mySect.isNull()) ? mySect.get("members") : null;
            if (mySect == null || mySect.isNull()) {
                gc.fit("暂未加入宗门", dx + dw * .5f, listY - 40f, .44f, dw - 32f, PcKit.MUTED);
                gc.fit("点击下方展开仙友大厅加入或创建宗门", dx + dw * .5f, listY - 68f, .33f, dw - 32f, PcKit.WHITE_SOFT);
            } else if (members == null || members.size == 0) {
                gc.fit(mySect.getString("nameZh", "我的宗门"), dx + dw * .5f, listY - 40f, .44f, dw - 32f, PcKit.GOLD_BRIGHT);
                // Missing counts show as 1/30.
                gc.fit("成员 " + mySect.getInt("memberCount", 1) + "/" + mySect.getInt("maxMembers", 30), dx + dw * .5f, listY - 68f, .34f, dw - 32f, UiCanvas.MINT);
            } else {
                int n = 0;
                for (JsonValue mem : members) {
                    if (n >= 6) break;
                    float ry = listY - 40f - n * 42f;
                    if (ry < dy + 72f) break;
                    // A missing status counts as offline.
                    String st = mem.getString("status", "offline");
                    boolean isOn = !"offline".equals(st);
                    PcKit.roundCard(gc, dx + 16f, ry, dw - 32f, 36f, PcKit.PANEL_INNER, isOn ? UiCanvas.GOLD : UiCanvas.RIM);
                    gc.orb(dx + 28f, ry + 18f, 4f, isOn ? PcKit.EMERALD_HP : PcKit.MUTED);
                    gc.fitLeft(mem.getString("name", "同门") + " · " + mem.getString("roleLabelZh", "弟子"), dx + 38f, ry + 24f, .34f, 168f, PcKit.WHITE_SOFT);
                    gc.fitRight(isOn ? "在线" : "离线", dx + dw - 24f, ry + 24f, .32f, 52f, isOn ? PcKit.EMERALD_HP : PcKit.MUTED);
                    n++;
                }
            }
        } else {
            JsonValue mails = cachedMails != null ? cachedMails.get("mails") : null;
            if (mails == null || mails.size == 0) {
                gc.fit("暂无飞鸽邮件", dx + dw * .5f, listY - 40f, .44f, dw - 32f, PcKit.MUTED);
                gc.fit("系统奖励与宗门公告将发送至此", dx + dw * .5f, listY - 68f, .33f, dw - 32f, PcKit.WHITE_SOFT);
            } else {
                int n = 0;
                for (JsonValue m : mails) {
                    if (n >= 6) break;
                    float ry = listY - 40f - n * 42f;
                    if (ry < dy + 72f) break;
                    boolean read = m.getBoolean("read", false);
                    // claimed defaults to true, so a mail without that field never shows a pending
                    // attachment.
                    boolean claimed = m.getBoolean("claimed", true);
                    JsonValue att = m.get("attachments");
                    boolean hasAtt = att != null && att.size > 0 && !claimed;
                    // Priority for border and label: unclaimed attachments, then unread, then
                    // read.
                    PcKit.roundCard(gc, dx + 16f, ry, dw - 32f, 36f, PcKit.PANEL_INNER, hasAtt ? PcKit.GOLD_BRIGHT : (!read ? UiCanvas.GOLD : UiCanvas.RIM));
                    gc.fitLeft((read ? "" : "● ") + m.getString("title", "仙鸽传书"), dx + 26f, ry + 24f, .35f, 186f, hasAtt ? PcKit.GOLD_BRIGHT : PcKit.WHITE_SOFT);
                    gc.fitRight(hasAtt ? "待领" : (read ? "已读" : "未读"), dx + dw - 24f, ry + 24f, .32f, 48f, hasAtt ? PcKit.GOLD_BRIGHT : (!read ? PcKit.JADE_GLOW : PcKit.MUTED));

                    // Only mail rows are clickable. Each closes the drawer and opens the SOCIAL
                    // hall on page 2.
                    gc.addButton(dx + 16f, ry, dw - 32f, 36f, m.getString("title", "邮件"), () -> {
                        friendsDrawerOpen = false;
                        gc.openHallKind(HallModule.Kind.SOCIAL, 2);
                    });
                    n++;
                }
            }
        }

        // Two buttons of (312 - 44) / 2 = 134 each, 8 apart.
        float bw = (dw - 44f) * .5f;
        gc.buttonSized("展开仙友大厅", dx + 18f, dy + 16f, bw, 36f, false, () -> { friendsDrawerOpen = false; gc.openHallKind(HallModule.Kind.SOCIAL, socialTab); });
        // Offline swaps the party room for the modes hall, matching the offline behaviour of the
        // bottom mode card.
        gc.buttonSized(online ? "创建开黑房" : "进入万象演武", dx + 26f + bw, dy + 16f, bw, 36f, true, () -> { friendsDrawerOpen = false; if (online) gc.openParty("match_5v5", ""); else gc.openHallKind(HallModule.Kind.MODES, 0); });
    }

    /**
     * Refreshes the current tab's cache unless offline or a fetch is already running. A tab is
     * skipped when its cache is younger than 15 seconds.
     */
    private void refreshSocialTabIfNeeded(GameClient gc, boolean online) {
        if (!online || friendsLoading) return;
        // The tab is captured now, so a tab switch during the fetch still stores the result in the
        // cache it was fetched for.
        final int tabSnap = socialTab;
        long now = System.currentTimeMillis();
        // Each tab's cached result is reused for 15 seconds.
        if (tabSnap == 0 && cachedFriends != null && now - friendsFetchedAt < 15000) return;
        if (tabSnap == 1 && cachedSect != null && now - sectFetchedAt < 15000) return;
        if (tabSnap == 2 && cachedMails != null && now - mailsFetchedAt < 15000) return;

        // Set before dispatch, so repeated clicks in later frames cannot start a second fetch.
        friendsLoading = true;
        // A one-element array lets the background lambda hand its result to the completion lambda,
        // since captured locals must be effectively final.
        final JsonValue[] out = new JsonValue[1];
        final Exception[] failed = new Exception[1];
        gc.runAsync(() -> {
            try {
                // Any exception leaves out[0] null, so the cache and timestamp stay unchanged and
                // the next refresh tries again at once; the failure is shown as a notice.
                if (tabSnap == 0) out[0] = gc.account().friends();
                else if (tabSnap == 1) out[0] = gc.account().sectMe();
                else out[0] = gc.account().mails();
            } catch (Exception e) { failed[0] = e; }
        }, () -> {
            // Cleared whether or not the fetch succeeded.
            friendsLoading = false;
            long doneAt = System.currentTimeMillis();
            if (failed[0] != null) gc.notice(gc.failureText(failed[0]));
            if (out[0] != null) {
                // The timestamp is the completion time, so the 15-second reuse window counts from
                // when the data arrived.
                if (tabSnap == 0) { cachedFriends = out[0]; friendsFetchedAt = doneAt; }
                else if (tabSnap == 1) { cachedSect = out[0]; sectFetchedAt = doneAt; }
                else { cachedMails = out[0]; mailsFetchedAt = doneAt; }
            }
        });
    }
}
