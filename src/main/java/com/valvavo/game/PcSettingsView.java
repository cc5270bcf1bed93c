/*
 * Draws the system-settings screen: a left rail with four tabs and account buttons, and a right
 * pane whose contents depend on the selected tab and on whether the client runs on desktop or
 * mobile. render lays out the frame on every call and passes the pane bounds to one of four tab
 * renderers. The selected tab index is the only state kept between frames, and the rail tab
 * callbacks are what change it. Each row reads its current value from GameClient, PcSettings or
 * GameAudio as it is drawn, and its click callback writes back through a toggle, cycle or setter
 * call, so the next frame shows the new value.
 */
package com.valvavo.game;

import com.badlogic.gdx.math.MathUtils;

import java.util.function.Consumer;

/** 「系统设置」全屏视图，按桌面端 / 手机端切换页签与内容。 */
final class PcSettingsView {

    /**
     * Both tab arrays have four entries, so indices 0 to 3 match the switch in render whichever
     * platform is active, and the selected index stays valid if the platform changes.
     */
    private static final String[] PC_TABS = {
            "画面与性能", "声音控制", "操控与界面", "键鼠指南"};
    private static final String[] MOBILE_TABS = {
            "画面与性能", "声音控制", "操控与摇杆", "触屏指南"};

    /** 当前页签索引。 */
    private int tab;

    /** 渲染系统设置内容。 */
    void render(GameClient gc, float left, float bottom, float w, float h) {
        // A 70-unit header band is reserved at the top and a 22-unit margin at the bottom; for
        // example, bottom 0 and h 600 give innerTop 530, innerBot 22 and contentH 508.
        float innerTop = bottom + h - 70f;
        float innerBot = bottom + 22f;
        float contentH = innerTop - innerBot;
        String[] tabNames = gc.desktop() ? PC_TABS : MOBILE_TABS;

        // 左侧竖向页签列
        float railW = 188f;
        float railX = left + 22f;
        PcKit.roundCard(gc, railX, innerBot, railW, contentH, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        gc.fitLeft(gc.desktop() ? "系统设置 · 键鼠" : "系统设置 · 触屏", railX + 14f, innerTop - 14f,
                0.34f, railW - 24f, PcKit.JADE_GLOW);
        for (int i = 0; i < tabNames.length; i++) {
            // The loop variable is copied into an effectively final local so that each lambda
            // captures its own index and sets tab to it when clicked.
            int idx = i;
            // Tabs stack downward in 48-unit steps starting 78 below innerTop, so 40-unit tabs
            // leave an 8-unit gap between them.
            PcKit.railTab(gc, railX + 8f, innerTop - 78f - i * 48, railW - 16f, 40f, tabNames[i],
                    tab == i, () -> tab = idx);
        }
        // 竖列底部入口：客服反馈与账号相关（联网与离线不同）
        float footY = innerBot + 14f;
        // The feedback button is always drawn; the online check runs at click time, not at draw
        // time, so it picks either the feedback page or an offline notice.
        gc.buttonSized("客服与问题反馈", railX + 10f, footY, railW - 20f, 34f, false, () -> {
            if (gc.online()) {
                gc.openFeedbackPage();
            } else {
                gc.notice("登录联网账号后可提交客服工单");
            }
        });
        // When online, three account buttons stack above the footer button in 42-unit steps; when
        // offline, a single button that only shows a notice takes the first slot.
        if (gc.online()) {
            gc.buttonSized("个人战绩与资产", railX + 10f, footY + 42f, railW - 20f, 34f, false, gc::openProfilePage);
            gc.buttonSized("账号与绑定安全", railX + 10f, footY + 84f, railW - 20f, 34f, false, gc::openAccountPage);
            gc.buttonSized("切换大区角色", railX + 10f, footY + 126f, railW - 20f, 34f, false, gc::openRolesPage);
        } else {
            gc.buttonSized("账号与进度管理", railX + 10f, footY + 42f, railW - 20f, 34f, false,
                    () -> gc.notice("离线演武模式 · 返回登录门即可绑定联网账号"));
        }

        // 右侧内容面板
        float paneX = railX + railW + 14f;
        // The pane fills the width from the rail to 22 units before the right edge; left 0 and w
        // 1000 give railX 22, paneX 224 and paneW 754.
        float paneW = left + w - 22f - paneX;
        PcKit.roundCard(gc, paneX, innerBot, paneW, contentH, PcKit.GLASS_JADE, PcKit.GOLD_LINE);
        // Every tab gets an 18-unit inset on both sides. The display tab also gets innerBot for
        // its footer line, and the guide tab gets contentH minus 28 as the height budget for its
        // rows.
        switch (tab) {
            case 0 -> renderDisplayTab(gc, paneX + 18f, innerTop - 16f, paneW - 36f, innerBot);
            case 1 -> renderAudioTab(gc, paneX + 18f, innerTop - 16f, paneW - 36f);
            case 2 -> renderControlsTab(gc, paneX + 18f, innerTop - 16f, paneW - 36f);
            default -> renderGuideTab(gc, paneX + 18f, innerTop - 16f, paneW - 36f, contentH - 28f);
        }
    }

    // ───── 画面与性能页 ─────

    /** 画面与性能页。 */
    private void renderDisplayTab(GameClient gc, float x, float top, float bw, float bot) {
        PcSettings ps = gc.pcSettings();
        String[] qNames = {"流畅", "均衡", "高清"};
        gc.fitLeft("画面与性能设置", x, top, 0.48f, bw - 140f, PcKit.GOLD_BRIGHT);
        PcKit.pillCard(gc, x + bw - 122f, top - 19f, 122f, 22f, PcKit.PANEL_INNER, PcKit.EMERALD_HP);
        gc.orb(x + bw - 110f, top - 8f, 3.8f, PcKit.EMERALD_HP);
        gc.fitLeft("本机配置已同步", x + bw - 101f, top - 3f, 0.27f, 94f, PcKit.WHITE_SOFT);
        gc.rect(x, top - 24f, bw, 1f, PcKit.GOLD_LINE);

        float rowH = 54f;
        float gap = 10f;
        // y is the bottom of the current row; each following row moves down by rowH plus gap,
        // which is 64 units.
        float y = top - 34f - rowH;
        if (gc.desktop()) {
            PcKit.toggleRow(gc, x, y, bw, rowH, "全屏沉浸显示 (F11)",
                    "在无边框全屏与桌面窗口之间快速切换",
                    gc.fullscreen(), gc::toggleFullscreen);
            y -= rowH + gap;
            PcKit.optionRow(gc, x, y, bw, rowH, "帧率上限",
                    "高刷显示器建议选择「随显示器」或 120 / 144 FPS", ps.fpsLabel(), () -> {
                        // The label is read again after cycling, so the notice reports the new cap
                        // rather than the old one.
                        ps.cycleFpsCap(gc.host());
                        gc.notice("帧率上限已切换为：" + ps.fpsLabel());
                    });
            y -= rowH + gap;
            PcKit.toggleRow(gc, x, y, bw, rowH, "垂直同步 (VSync)",
                    "锁定显示器刷新率，消除画面撕裂并降低显卡空载发热",
                    ps.vsync(), () -> {
                        ps.toggleVsync(gc.host());
                        // vsync is read after the toggle, so the message matches the state that is
                        // now in effect.
                        gc.notice(ps.vsync() ? "已开启垂直同步" : "已关闭垂直同步");
                    });
            y -= rowH + gap;
        } else {
            PcKit.optionRow(gc, x, y, bw, rowH, "沉浸式横屏显示",
                    "已自动适配挖孔屏安全区与高分视网膜渲染", "横屏已锁定",
                    () -> gc.notice("手机端已自动锁定沉浸式横屏并避开刘海安全区"));
            y -= rowH + gap;
        }
        // The clamp keeps the index inside qNames even if the stored quality level is outside 0 to
        // 2.
        int q = MathUtils.clamp(gc.qualityLevel(), 0, 2);
        PcKit.optionRow(gc, x, y, bw, rowH, "3D 画面品质",
                "控制各向异性材质过滤、阴影密度与粒子拖尾细节",
                qNames[q], () -> {
                    // q is captured when the row is drawn, so a click moves to the next level and
                    // wraps around; q 2 gives next 0.
                    int next = (q + 1) % 3;
                    gc.setQualityLevel(next);
                    gc.notice("3D 画面品质已切换为：" + qNames[next]);
                });
        y -= rowH + gap;
        PcKit.toggleRow(gc, x, y, bw, rowH, "战场实时帧率显示 (FPS)",
                "在战场右上角信息条实时展示当前平滑帧率",
                gc.showFps(), gc::toggleShowFps);
        if (!gc.desktop()) {
            y -= rowH + gap;
            PcKit.optionRow(gc, x, y, bw, rowH, "语言与适龄规范",
                    "当前客户端语言：简体中文 · CADPA 16+ 纯广告合规版", "简体中文",
                    () -> gc.notice("《凌霄冲突》当前为官方简体中文 CADPA 16+ 版本"));
            y -= rowH + gap;
            PcKit.optionRow(gc, x, y, bw, rowH, "显存与缓存优化",
                    "手动释放离线预载贴图缓存以降低手机内存占用", "立即清理", () -> {
                        gc.trimMemory();
                        gc.notice("已清理 3D 显存缓存");
                    });
            y -= rowH + gap;
            // 性能信息卡
            float cardH = 88f;
            // After the last y -= 64, y is the bottom of an empty row slot; the card's top is
            // aligned with that slot's top (y + 54) and the card extends 88 units down from there.
            float cardY = y + rowH - cardH;
            PcKit.roundCard(gc, x, cardY, bw, cardH, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
            gc.fitLeft("原生引擎运行状态 · GLES 3.0 硬件加速管线", x + 16f, cardY + cardH - 16f, 0.38f,
                    bw - 32f, PcKit.GOLD_BRIGHT);
            String[] badges = {"零 GC 地形加载", "同帧合批渲染", "保边减面 LOD", "全 13 位仙将就绪"};
            float bGap = 8f;
            // The four badges share the card width minus 16-unit padding on each side and three
            // 8-unit gaps; bw 700 gives (700 − 32 − 24) / 4 = 161 each.
            float bW = (bw - 32f - bGap * 3f) / 4f;
            for (int bi = 0; bi < badges.length; bi++) {
                float bx = x + 16f + bi * (bW + bGap);
                PcKit.pillCard(gc, bx, cardY + 34f, bW, 22f, PcKit.TAB_ACTIVE_BG, PcKit.JADE_GLOW);
                gc.fit(badges[bi], bx + bW * 0.5f, cardY + 49f, 0.26f, bW - 8f, PcKit.GOLD_BRIGHT);
            }
            gc.fitLeft("自动适配不同刷新率与内存水位，保障 5v5 团战流畅稳定不掉帧。",
                    x + 16f, cardY + 22f, 0.31f, bw - 32f, UiCanvas.MINT);
        }
        // The footer line sits 20 units above the pane bottom whatever number of rows was drawn
        // above it.
        gc.fitLeft(gc.desktop()
                ? "已自动启用桌面 GPU 骨骼插值与低停顿内存回收，保障团战流畅稳定。"
                : "《凌霄冲突》安卓原生引擎 v" + gc.clientVersion() + " · 已同步本机配置。",
                x, bot + 20f, 0.32f, bw, UiCanvas.MINT);
    }

    // ───── 声音控制页 ─────

    /** 声音控制页。 */
    private void renderAudioTab(GameClient gc, float x, float top, float bw) {
        GameAudio audio = gc.audio();
        gc.fitLeft("声音与音效混音", x, top, 0.48f, bw, PcKit.GOLD_BRIGHT);
        gc.rect(x, top - 24f, bw, 1f, PcKit.GOLD_LINE);
        // The toggle row sits 90 below the title, the first volume row 78 below the toggle, and
        // each later volume row 74 below the one above it.
        float y = top - 90f;
        PcKit.toggleRow(gc, x, y, bw, 54f, "启用全局游戏声音",
                "静音将同时关闭大厅仙乐与战场技能音效", audio.enabled(), gc::toggleAudio);
        y -= 78f;
        volumeRow(gc, "主音量", audio.masterVolume(), x, y, bw, audio::setMasterVolume);
        y -= 74f;
        volumeRow(gc, "背景仙乐", audio.bgmVolume(), x, y, bw, audio::setBgmVolume);
        y -= 74f;
        volumeRow(gc, "战斗与界面音效", audio.sfxVolume(), x, y, bw, audio::setSfxVolume);
    }

    /** 渲染一行带滑条的音量调节。 */
    private void volumeRow(GameClient gc, String title, float current, float x, float y, float bw,
                           Consumer<Float> setter) {
        PcKit.roundCard(gc, x, y, bw, 58f, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
        // The percentage is current times 100, rounded; 0.7 shows as 70%.
        gc.fitLeft(title + "  " + Math.round(current * 100) + "%", x + 14f, y + 36f, 0.41f, 180f, PcKit.GOLD_BRIGHT);

        // 滑条
        float barX = x + 236f;
        // The bar starts 236 units in, and its width leaves 58 units on the right for a 10-unit
        // gap, the 34-unit plus button and the margin. The minus and plus buttons step by 0.1 and
        // round to the nearest tenth, so 0.34 becomes 0.2 on minus and 0.4 on plus.
        float barW = bw - 294f;
        // 减号按钮
        PcKit.tabButton(gc, barX - 44f, y + 13f, 34f, 32f, "-", false, () ->
                setter.accept(Math.round((current - 0.1f) * 10f) / 10f));
        // 滑条背景
        PcKit.pillCard(gc, barX, y + 20f, barW, 18f, PcKit.SWITCH_OFF, UiCanvas.GOLD);
        // 滑条填充
        if (current > 0.01f) {
            // The fill is scaled to the inner bar width, with at least 4 units shown so that small
            // volumes stay visible; below 0.01 no fill is drawn. With barW 400 and current 0.5 the
            // fill is 195 units wide.
            gc.rect(barX + 5f, y + 23f, Math.max(4f, (barW - 10f) * current), 12f, PcKit.SWITCH_ON);
        }
        // 点击区域：按指针在滑条上的位置设定音量
        gc.addButton(barX, y + 12f, barW, 34f, "", () -> {
            // The pointer x is mapped to a 0 to 1 fraction along the bar, and Math.max keeps the
            // divisor at least 1 when the bar is very narrow; barX 300, barW 400 and pointer 400
            // give 0.25.
            setter.accept(MathUtils.clamp((gc.mouseU() - barX) / Math.max(1f, barW), 0f, 1f));
        });
        // 加号按钮
        PcKit.tabButton(gc, barX + barW + 10f, y + 13f, 34f, 32f, "+", false, () ->
                setter.accept(Math.round((current + 0.1f) * 10f) / 10f));
    }

    // ───── 操控与界面页 ─────

    /** 操控与界面页。 */
    private void renderControlsTab(GameClient gc, float x, float top, float bw) {
        // Mobile gets its own rows and returns early, so the PcSettings rows below only ever draw
        // on desktop.
        if (!gc.desktop()) {
            // 手机端触屏操控选项
            gc.fitLeft("手机触屏操控与轮盘设置", x, top, 0.48f, bw, PcKit.GOLD_BRIGHT);
            gc.rect(x, top - 24f, bw, 1f, PcKit.GOLD_LINE);

            float rowH = 58f;
            float gap = 12f;
            float y = top - 36f - rowH;

            PcKit.toggleRow(gc, x, y, bw, rowH, "移动摇杆跟随触控点",
                    "开启后左侧任意区域按下即生成摇杆中心，走位更顺滑",
                    gc.floatingJoystick(), gc::toggleFloatingJoystick);
            y -= rowH + gap;
            PcKit.optionRow(gc, x, y, bw, rowH, "技能轮盘取消方式",
                    "按住技能拖动瞄准，滑至右上角红色取消区松手即可取消",
                    "滑至取消区", () -> gc.notice("拖动技能至右上角取消区即可取消施法"));
            y -= rowH + gap;
            PcKit.optionRow(gc, x, y, bw, rowH, "推塔 / 补兵精准按键",
                    "普攻轮盘外圈独立提供「补兵」与「推塔」双快捷键",
                    "已启用", () -> gc.notice("已默认开启推塔与补兵独立按键"));
            y -= rowH + gap;
            PcKit.optionRow(gc, x, y, bw, rowH, "战场快捷商店与功法玉简",
                    "轻触左上角金币袋打开 104 件仙器商店，右上角「功法」随时查连招",
                    "一键呼出", () -> gc.notice("战场内支持快捷买装与一键打开完整商店"));
            return;
        }

        PcSettings ps = gc.pcSettings();
        gc.fitLeft("镜头操控与界面布局", x, top, 0.48f, bw, PcKit.GOLD_BRIGHT);
        gc.rect(x, top - 24f, bw, 1f, PcKit.GOLD_LINE);

        float rowH = 54f;
        float gap = 10f;
        float y = top - 34f - rowH;
        // Unlike the display tab, these desktop rows call PcSettings methods directly with no
        // notice, so the changed label or switch on the next frame is the only feedback.
        PcKit.optionRow(gc, x, y, bw, rowH, "战场小地图位置",
                "支持传统 MOBA 右下角或左下角布局", ps.minimapLeft() ? "左下角" : "右下角 (默认)",
                ps::toggleMinimapLeft);
        y -= rowH + gap;
        PcKit.toggleRow(gc, x, y, bw, rowH, "开局默认锁定视角 (Y 切换)",
                "解锁后可使用鼠标边缘滚屏、中键拖拽或点击小地图切镜", ps.cameraLockDefault(),
                ps::toggleCameraLockDefault);
        y -= rowH + gap;
        PcKit.toggleRow(gc, x, y, bw, rowH, "鼠标边缘平滑滚屏",
                "视角解锁时，指针移至屏幕边缘自动平滑移镜", ps.edgePan(), ps::toggleEdgePan);
        y -= rowH + gap;
        PcKit.optionRow(gc, x, y, bw, rowH, "边缘滚屏灵敏度",
                "调节移镜速度以适配不同桌面分辨率", ps.edgePanSpeedLabel(), ps::cycleEdgePanSpeed);
        y -= rowH + gap;
        PcKit.toggleRow(gc, x, y, bw, rowH, "智能快捷施法",
                "按下技能键立即向鼠标指针位置释放技能", ps.quickCast(), ps::toggleQuickCast);
        y -= rowH + gap;
        PcKit.toggleRow(gc, x, y, bw, rowH, "攻击移动射程圆环 (A 键)",
                "按下 A 键攻击移动时在英雄脚下显示真实攻击距离环", ps.showAttackRange(),
                ps::toggleShowAttackRange);
    }

    // ───── 键鼠指南（PC）/ 触屏操作指南（手机） ─────

    /** 操作指南页。 */
    private void renderGuideTab(GameClient gc, float x, float top, float bw, float bh) {
        gc.fitLeft(gc.desktop()
                        ? "PC 端键鼠操作规范（与 PC 网页版 1:1 一致）"
                        : "手机端触屏操控与合规说明（CADPA 16+）",
                x, top, 0.48f, bw, PcKit.GOLD_BRIGHT);
        gc.rect(x, top - 24f, bw, 1f, PcKit.GOLD_LINE);
        String[][] rows = gc.desktop() ? new String[][]{
                {"移动与攻击", "鼠标右键移动 / 锁定敌方 · A 键攻击移动并显示射程 · S 急停 · H 坚守"},
                {"技能与仙术", "Q / W / E / R 英雄技能 · D / F 仙术 · Ctrl+Q/W/E/R 快捷升级"},
                {"装备与视野", "1 / 2 / 3 / 5 / 6 / 7 主动装备 · 4 放置灵眼 · B 御剑回城 · P 打开商店"},
                {"镜头与小地图", "Y 锁/解锁镜头 · Space / F1 回中 · 中键拖拽 / 边缘滚屏 · 滚轮缩放 · F2~F5 队友"},
                {"战况与协作", "G 或 Alt+左键 八向战术信号轮盘 · 左键点选查看目标 · C 属性 · K 功法 · Tab 战绩"},
                {"九州与系统", "九州/闯关支持 T 闪避 / N 御剑 / V 交互 / M 地图 · F11 全屏 · Esc 暂停菜单"},
        } : new String[][]{
                {"左手走位", "左下角虚拟摇杆 360° 顺滑走位，支持跟随触控与多指同步施法"},
                {"技能轮盘", "右下角普攻 / 补兵 / 推塔 / 一二三大招轮盘，拖动瞄准、滑至红区取消"},
                {"装备商店", "左上角金币袋与快捷买装气泡，点开即享 104 件仙器与完整合成树"},
                {"战况信号", "右上角战况条点击看计分板，「功法」查技能详情，右侧快捷发进攻/撤退/集合"},
                {"队友小地图", "小地图旁实时显示队友血量与大招就绪灯，点击队友头像快速切镜支援"},
                {"适龄合规", "《凌霄冲突》CADPA 16+ 纯广告变现（IAA）版本，公平竞技，适度游戏"},
        };
        // The row step is capped at 56 and shrinks to share the height left after 52 units of
        // header; bh 480 gives min(56, 71.3) = 56, and bh 300 gives about 41.3.
        float step = Math.min(56f, (bh - 52f) / rows.length);
        float y = top - 38f;
        for (int i = 0; i < rows.length; i++) {
            PcKit.roundCard(gc, x, y - 42f, bw, 46f, PcKit.PANEL_INNER, PcKit.GOLD_LINE);
            gc.fitLeft(rows[i][0], x + 12f, y - 12f, 0.38f, 118f, PcKit.GOLD_BRIGHT);
            // Descriptions alternate between two colours by row parity so that neighbouring rows
            // are easier to tell apart.
            gc.fitLeft(rows[i][1], x + 136f, y - 12f, 0.34f, bw - 148f,
                    i % 2 == 0 ? PcKit.WHITE_SOFT : UiCanvas.MINT);
            y -= step;
        }
    }
}
