/*
 * Draws the PC login screen every frame through GameClient drawing calls and registers each
 * clickable area together with its action. Four flags record which modal is open. render paints
 * the base screen first, then at most one modal, checked in the fixed order region, auth, notice,
 * CADPA. Each modal paints a full-window scrim and calls clearButtons before adding its own
 * buttons. A non-empty account origin means online service is available, and that switches labels,
 * colours and the main action between online and offline play.
 */
package com.valvavo.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;

import java.util.List;

final class PcLoginView {

    /**
     * Text colour for the main button's label when it is drawn over the portal texture.
     */
    private static final Color CTA_INK = Color.valueOf("241302");
    private static final Color TITLE_GLOW = Color.valueOf("07202668");

    /**
     * Several flags can be true at once, because the seal buttons set their flag without clearing
     * the others; the if/else chain at the end of render decides which modal is drawn.
     */
    private boolean regionOpen;
    private boolean authOpen;
    private boolean noticeOpen;
    private boolean cadpaOpen;

    boolean hasOverlay() {
        return regionOpen || authOpen || noticeOpen || cadpaOpen;
    }

    /**
     * Clears every flag first, so auth ends up as the only open overlay; passing false simply
     * closes all of them.
     */
    void setAuthOpen(boolean open) {
        closeOverlay();
        authOpen = open;
    }

    void closeOverlay() {
        cadpaOpen = false;
        noticeOpen = false;
        authOpen = false;
        regionOpen = false;
    }

    /**
     * Coordinates use a 720-unit-high layout with y growing upward, and m is extra space beyond
     * it. Content near the top is placed from top = 720 + m, and content near the bottom subtracts
     * fractions of m.
     */
    void render(GameClient gc) {
        float w = gc.width();
        float m = gc.margin();
        float top = 720f + m;
        float cx = w * 0.5f;
        boolean service = !gc.account().origin.isEmpty();

        // 顶/底沉浸渐层
        PcKit.topVeil(gc, 118);
        // The bottom veil grows with the margin so it still reaches the window edge.
        PcKit.bottomVeil(gc, 250 + m);

        // 版本徽标
        float badgeY = top - 44;
        // Green status dot when online service is available, gold when only offline play is
        // possible.
        gc.orb(26, badgeY + 11, 4.5f, service ? PcKit.EMERALD_HP : PcKit.GOLD_BRIGHT);
        gc.fitLeft(service
                ? "Ver " + gc.clientVersion() + " · 跨端互通"
                : "Ver " + gc.clientVersion() + " · 离线演武可用", 38, badgeY + 17,
                0.37f, 210, PcKit.WHITE_SOFT);

        // 右上角徽记组（自右向左）：全屏 · 演武 · 公告 · 账号/服务
        float sealR = 17.5f;
        float sealGap = 46f;
        float sealY = top - 30;
        // Seals are laid out right to left, 46 apart; at w = 1280 their x values are 1246, 1200,
        // 1154 and 1108.
        float rx = w - 34;
        PcKit.sealButton(gc, rx, sealY, sealR, "icon_fullscreen", gc.fullscreen() ? "窗口" : "全屏",
                gc.fullscreen(), gc::toggleFullscreen);
        rx -= sealGap;
        PcKit.sealButton(gc, rx, sealY, sealR, "act_recall", "演武", false, gc::openLobbyOffline);
        rx -= sealGap;
        PcKit.sealButton(gc, rx, sealY, sealR, "icon_mail", "公告", noticeOpen, () -> noticeOpen = true);
        rx -= sealGap;
        PcKit.sealButton(gc, rx, sealY, sealR, "icon_friends", service ? "账号" : "服务", authOpen, () -> {
            // With service available this opens the account modal; without it, the same seal
            // starts service configuration instead.
            if (service) authOpen = true;
            else gc.configureService();
        });

        // 主标题：光晕 + 投影描金
        float titleY = top - 52;
        gc.drawSoftGlow(cx, titleY - 22, 236f, 52f, TITLE_GLOW);
        // The INK copy is drawn first, offset (+2, −2), so the gold copy drawn next sits on top
        // and the INK copy shows as a drop shadow.
        gc.label("凌  霄  冲  突", cx + 2f, titleY - 2f, 1.56f, UiCanvas.INK);
        gc.label("凌  霄  冲  突", cx, titleY, 1.56f, PcKit.GOLD_BRIGHT);

        // 副标题 + 两侧菱形饰线
        float subLineY = titleY - 62;
        String subTxt = "天庭 VS 妖盟  ·  东方仙侠 5V5 公平竞技";
        // The ornaments are placed from the measured text width. For subW = 400, the left line
        // spans cx−268 to cx−212 with a diamond at cx−208, mirrored on the right.
        float subW = gc.measureWidth(subTxt, 0.42f);
        gc.rect(cx - subW * 0.5f - 68, subLineY - 7, 56, 1.2f, PcKit.GOLD_SOFT);
        PcKit.diamond(gc, cx - subW * 0.5f - 8, subLineY - 6.5f, 3f, PcKit.GOLD_BRIGHT);
        gc.rect(cx + subW * 0.5f + 12, subLineY - 7, 56, 1.2f, PcKit.GOLD_SOFT);
        PcKit.diamond(gc, cx + subW * 0.5f + 8, subLineY - 6.5f, 3f, PcKit.GOLD_BRIGHT);
        gc.label(subTxt, cx + 1f, subLineY - 1f, 0.42f, UiCanvas.INK);
        gc.label(subTxt, cx, subLineY, 0.42f, PcKit.GOLD_BRIGHT);

        // 大区条：玉色底条 + 菱形徽记 + 换区提示
        float ribW = 312, ribH = 34;
        float ribX = cx - ribW * 0.5f;
        float ribY = 200 - m * 0.2f;
        PcKit.jadePill(gc, ribX, ribY, ribW, ribH, gc.hover(ribX, ribY, ribW, ribH));
        PcKit.diamond(gc, ribX + 20, ribY + ribH * 0.5f, 4.5f, PcKit.JADE_GLOW);
        gc.fitLeft(service ? "流畅" : "离线", ribX + 32, ribY + 23, 0.36f, 40, PcKit.JADE_GLOW);
        gc.fit(gc.areaName(gc.selectedGateRegion()), cx + 2, ribY + 23.5f, 0.41f, 152, PcKit.WHITE_SOFT);
        gc.fitRight("换区 >", ribX + ribW - 14, ribY + 23, 0.36f, 56, PcKit.GOLD_BRIGHT);
        // The whole ribbon is one button, so a click anywhere on it opens the region modal, not
        // just on the "换区 >" text.
        gc.addButton(ribX, ribY, ribW, ribH, "换区", () -> regionOpen = true);

        // 主 CTA（贴图缺失时回退为普通按钮）
        float ctaW = 316, ctaH = 82;
        float ctaX = cx - ctaW * 0.5f;
        float ctaY = 106 - m * 0.2f;
        // Online label precedence: an existing session first, then a stored guest, otherwise quick
        // entry without registering.
        String primaryLabel = service
                ? (gc.hasSession() ? "继续上次游戏" : (gc.hasGuest() ? "继续本机游客" : "免注册快速进入"))
                : "本地演武 5V5";
        // Passes false here, while the auth modal's guest button passes true to enterWithQuick.
        Runnable primaryRun = service ? () -> gc.enterWithQuick(false) : gc::openLobbyOffline;
        boolean ctaHover = gc.hover(ctaX, ctaY, ctaW, ctaH);
        // A null texture sends drawing to the plain buttonSized fallback; both branches register
        // the same label and action.
        Texture portalBtn = gc.tryPcArt("btn_pc_v4_login_portal");
        if (portalBtn != null) {
            // On hover the texture grows by 8×4 units and is shifted by half of that, so it stays
            // centred; 316×82 becomes 324×86.
            gc.drawTexTinted(portalBtn, ctaX - (ctaHover ? 4 : 0), ctaY - (ctaHover ? 2 : 0),
                    ctaW + (ctaHover ? 8 : 0), ctaH + (ctaHover ? 4 : 0),
                    ctaHover ? Color.WHITE : PcKit.WHITE_SOFT);
            gc.fit(primaryLabel, cx, ctaY + ctaH * 0.5f + 8.5f, 0.52f, ctaW - 84, CTA_INK);
            gc.addButton(ctaX, ctaY, ctaW, ctaH, primaryLabel, primaryRun);
        } else {
            gc.buttonSized(primaryLabel, ctaX, ctaY, ctaW, ctaH, true, primaryRun);
        }

        // CTA 底部双功能入口
        float subY = 66 - m * 0.24f;
        // The account and local-play shortcuts appear only when service is available.
        if (service) {
            float pw = 124, gap = 12;
            PcKit.tabButton(gc, cx - pw - gap * 0.5f, subY, pw, 28, "账号管理", false,
                    () -> authOpen = true);
            PcKit.tabButton(gc, cx + gap * 0.5f, subY, pw, 28, "本地演武", false,
                    gc::openLobbyOffline);
        }

        // 版权与健康提示
        float advW = Math.min(w - 190, 880);
        gc.fit("抵制不良游戏，拒绝盗版游戏。注意自我保护，谨防受骗上当。"
                        + "适度游戏益脑，沉迷游戏伤身。合理安排时间，享受健康生活。",
                cx, 44 - m, 0.34f, advW, PcKit.WHITE_SOFT);
        gc.fit("《凌霄冲突》 · 东方仙侠 5V5 公平竞技 · 跨端互通版 Ver " + gc.clientVersion(),
                cx, 24 - m, 0.32f, advW, UiCanvas.MINT);

        // CADPA 标识（右下）
        PcKit.cadpaBadge(gc, w - 82, 14 - m, () -> cadpaOpen = true);

        // 模态层（一次仅展示一层）
        if (regionOpen) renderRegionModal(gc, service);
        else if (authOpen) renderAuthModal(gc);
        else if (noticeOpen) renderNoticeModal(gc);
        else if (cadpaOpen) renderCadpaModal(gc);
    }

    private void renderRegionModal(GameClient gc, boolean service) {
        float w = gc.width();
        float m = gc.margin();
        gc.clearButtons();
        // The scrim spans from −m to 720 + m, so it covers the margins as well as the layout area.
        gc.rect(0, -m, w, 720f + 2 * m, PcKit.MODAL_SCRIM);
        float mw = 540, mh = 432;
        // The panel is centred in the 720 layout: my = (720 − 432) / 2 = 144.
        float mx = (w - mw) * 0.5f, my = (720f - mh) * 0.5f;
        gc.panel(mx, my, mw, mh);
        gc.label("选择仙域大区", w * 0.5f, my + mh - 20, 0.68f, PcKit.GOLD_BRIGHT);
        List<String> ids = gc.regionIds();
        // At most five regions are listed, in rows 54 apart; with my = 144 the row y values run
        // 454, 400, 346, 292, 238.
        for (int i = 0; i < Math.min(5, ids.size()); i++) {
            String rid = ids.get(i);
            boolean active = rid.equals(gc.selectedGateRegion());
            PcKit.tabButton(gc, mx + 32, my + mh - 122 - i * 54, mw - 64, 44,
                    (active ? "● " : "") + gc.areaName(rid)
                            + (service ? " · 流畅" : " · 离线演武"),
                    active, () -> {
                        // rid is a per-iteration local, so each row's action selects its own
                        // region; choosing one also closes the modal.
                        gc.setSelectedGateRegion(rid);
                        regionOpen = false;
                        gc.notice("已选择大区：" + gc.areaName(rid));
                    });
        }
        gc.buttonSized("关闭", w * 0.5f - 96, my + 22, 192, 40, false, () -> regionOpen = false);
    }

    private void renderAuthModal(GameClient gc) {
        float w = gc.width();
        float m = gc.margin();
        gc.clearButtons();
        gc.rect(0, -m, w, 720f + 2 * m, PcKit.MODAL_SCRIM);
        float mw = 580, mh = 410;
        float mx = (w - mw) * 0.5f, my = (720f - mh) * 0.5f;
        gc.panel(mx, my, mw, mh);
        gc.label("账号与跨端登录", w * 0.5f, my + mh - 20, 0.68f, PcKit.GOLD_BRIGHT);
        PcKit.closeCircleButton(gc, mx + mw - 28, my + mh - 28, 15, () -> authOpen = false);
        // Two 250-wide columns for mw = 580, starting at mx+32 and mx+298, which leaves a 16-unit
        // gap between them.
        float bw = (mw - 80) * 0.5f;
        gc.buttonSized("账号登录", mx + 32, my + mh - 126, bw, 48, true, () -> {
            // Every action closes the modal before opening its prompt, so the prompt is not drawn
            // underneath the modal.
            authOpen = false;
            gc.prompt("账号登录", new String[]{"账号", "密码"},
                    a -> gc.loginWithCredentials(a[0], a[1]));
        });
        gc.buttonSized("换机登录", mx + 48 + bw, my + mh - 126, bw, 48, false, () -> {
            authOpen = false;
            gc.prompt("在原设备的账号与进度中生成换机码", new String[]{"一次性换机码"},
                    a -> gc.loginWithTransfer(a[0]));
        });
        gc.buttonSized("另建新账号", mx + 32, my + mh - 188, bw, 48, false, () -> {
            authOpen = false;
            gc.prompt("新建账号 · 不继承游客进度", new String[]{
                    "账号（4 至 20 位字母、数字或下划线）",
                    "密码（8 至 64 位，包含字母和数字）"},
                    a -> gc.registerAccount(a[0], a[1]));
        });
        gc.buttonSized("找回密码", mx + 48 + bw, my + mh - 188, bw, 48, false, () -> {
            authOpen = false;
            gc.prompt("找回密码", new String[]{"账号", "找回密钥", "新密码"},
                    gc::resetAccountPassword);
        });
        if (gc.hasGuest()) {
            // With a session, the main button offers "continue last game", so the guest is offered
            // here instead. Without a session, the main button already continues the guest, so
            // only a note is shown.
            if (gc.hasSession()) {
                gc.buttonSized("继续本机游客", mx + 32, my + mh - 250, bw, 44, false, () -> {
                    authOpen = false;
                    gc.enterWithQuick(true);
                });
            } else {
                gc.fit("已保留本机游客进度", mx + 32 + bw * 0.5f, my + mh - 222, 0.4f, bw, UiCanvas.MINT);
            }
            PcKit.dangerButton(gc, mx + 48 + bw, my + mh - 250, bw, 44, "移除游客凭据", () -> {
                authOpen = false;
                // A prompt with zero fields serves as a confirmation step; the answers array is
                // ignored.
                gc.prompt("移除后未绑定的游客可能无法找回，确认移除？", new String[0],
                        a -> gc.forgetGuestCredentials());
            });
        } else {
            gc.label("同一账号在 Windows / 网页 / 移动端角色与资产互通", w * 0.5f,
                    my + mh - 228, 0.4f, UiCanvas.MINT);
        }
        // Only configurable clients get the service-address button; the others see a reminder to
        // bind the guest account instead.
        if (gc.configurable()) {
            gc.buttonSized("设置游戏服务地址", mx + 32, my + 86, mw - 64, 42, false, () -> {
                authOpen = false;
                gc.configureService();
            });
        } else {
            gc.label("游客请在重装或换机前绑定账号与密码", w * 0.5f, my + 104, 0.38f, UiCanvas.GOLD);
        }
        gc.buttonSized("关闭", w * 0.5f - 96, my + 24, 192, 40, false, () -> authOpen = false);
    }

    private void renderNoticeModal(GameClient gc) {
        float w = gc.width();
        float m = gc.margin();
        gc.clearButtons();
        gc.rect(0, -m, w, 720f + 2 * m, PcKit.MODAL_SCRIM);
        float mw = 600, mh = 360;
        float mx = (w - mw) * 0.5f, my = (720f - mh) * 0.5f;
        gc.panel(mx, my, mw, mh);
        gc.label("昆仑仙域公告 · Ver " + gc.clientVersion(), w * 0.5f, my + mh - 20,
                0.68f, PcKit.GOLD_BRIGHT);
        String[] lines = new String[]{
                "1. 桌面客户端全面对齐 PC 仙侠界面与完整键鼠操作体验。",
                "2. 升级青绿昆仑三点光照与 GPU 骨骼插值，高刷高分更流畅。",
                "3. 战场新增完整百件装备商店、四页战绩面板与八向信号轮盘。",
                "4. 离线 5V5 演武与联机跨端大厅账号进度互通，畅玩无忧。"};
        // Announcement lines are left-aligned in rows 42 apart, each fitted to the panel width
        // minus 72.
        for (int i = 0; i < lines.length; i++)
            gc.fitLeft(lines[i], mx + 36, my + mh - 94 - i * 42, 0.42f, mw - 72, PcKit.WHITE_SOFT);
        gc.buttonSized("知道了", w * 0.5f - 100, my + 24, 200, 42, true, () -> noticeOpen = false);
    }

    private void renderCadpaModal(GameClient gc) {
        float w = gc.width();
        float m = gc.margin();
        gc.clearButtons();
        gc.rect(0, -m, w, 720f + 2 * m, PcKit.MODAL_SCRIM);
        float mw = 600, mh = 360;
        float mx = (w - mw) * 0.5f, my = (720f - mh) * 0.5f;
        gc.panel(mx, my, mw, mh);
        gc.label("适龄提示 · CADPA 16+", w * 0.5f, my + mh - 20, 0.68f, PcKit.GOLD_BRIGHT);
        String[] lines = new String[]{
                "1. 本游戏为东方仙侠题材 5V5 多人竞技游戏，适用于年满 16 周岁及以上用户。",
                "2. 游戏基于架空神话世界观，画面色彩明快，无血腥恐怖内容。",
                "3. 设有实名认证与防沉迷健康系统，请合理安排时间，注意休息。",
                "4. 游戏倡导团队协作与公平竞技，严禁使用第三方作弊程序。"};
        // Uses the same row layout as the notice modal; confirming clears only cadpaOpen.
        for (int i = 0; i < lines.length; i++)
            gc.fitLeft(lines[i], mx + 36, my + mh - 94 - i * 42, 0.42f, mw - 72, PcKit.WHITE_SOFT);
        gc.buttonSized("我已知晓", w * 0.5f - 100, my + 24, 200, 42, true, () -> cadpaOpen = false);
    }
}
