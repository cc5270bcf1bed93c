/*
 * Draws the mobile login gate in immediate mode: each call lays out cards and text through the
 * UiCanvas helpers and PcKit, and records clickable areas with their actions in the shared buttons
 * list. Actions mostly flip shared fields (the gate popup flags, online, page) or start account
 * prompts and tasks, so their effect appears on a later redraw. A non-empty account.origin
 * switches every label and action between service mode and offline mode. After the base layout, at
 * most one popup is drawn on top, and it clears the base buttons so only its own controls respond.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import java.util.ArrayList;

public final class GameClient extends ApplicationAdapter implements UiCanvas {

	/**
	 * Current screen. On the gate, every offline path sets it to LOBBY and nothing here sets any
	 * other value.
	 */
	private enum Page { HYBRID_IDLE, GATE, LOBBY, HALL, PARTY, ACCOUNT, HEROES, ROLES, PROFILE, WELFARE, ROOM, BATTLE, OVER, FEEDBACK }

	/**
	 * Shown in the top bar, the log notice and the bottom advisory band, so one change updates all
	 * three.
	 */
	private String appVersion = "1.1.0";
	// 刘海屏/水滴屏的竖向补偿量，弹窗遮罩与底部条都按它上下延伸
	private float margin;

	private static final Color GOLD = Color.valueOf("efce82");
	private static final Color MINT = Color.valueOf("a8e7d4");
	private static final Color PAPER = Color.valueOf("e8efe4");

	private final ArrayList<Button> buttons = new ArrayList<>();
	/**
	 * The region popup lists at most the first five of these ids.
	 */
	private final ArrayList<String> regionIds = new ArrayList<>();
	// 启动闸门：所选大区与各弹窗的开关
	private String selectedGateRegion = "kunlun_1";
	/**
	 * The popups are checked in the order region, auth, CADPA, notice, so if several flags are
	 * true only the first is drawn and clickable.
	 */
	private boolean gateRegionOpen, gateAuthOpen, gateCadpaOpen, gateNoticeOpen;

	private Account account;
	private GameAudio audio;
	private SpriteBatch batch;
	private Page page = Page.GATE;
	private boolean online;
	/**
	 * hasSession outranks hasGuest when picking the main button text, and hasGuest alone decides
	 * whether the guest buttons appear in the auth popup.
	 */
	private boolean hasGuest, hasSession;

	private float width;

	private void mobileLoginScreen() {
		float sl = safeLeft(), sr = width - safeRight();
		// A non-empty origin means a service is configured; every later ternary on service picks
		// the online or offline variant.
		boolean service = !account.origin.isEmpty();

		// ①顶栏：品牌 | Ver 版本 + 状态胶囊 | 账号按钮
		float bx = sl + 18, by = 640 + margin, bw = 294, bh = 62;
		PcKit.roundCard(this, bx, by, bw, bh, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
		rect(bx + 1, by + 8, 3.2f, bh - 16, GOLD);
		PcKit.diamond(this, bx + 20, by + 44, 6, PcKit.GOLD_BRIGHT);
		text("凌 霄 冲 突", bx + 34, by + 54, 0.64f, PcKit.GOLD_BRIGHT);
		fitLeft("仙侠 5V5", bx + 182, by + 50, 0.38f, 96, PcKit.GOLD_SOFT);
		text("Ver " + appVersion, bx + 34, by + 23, 0.34f, PcKit.MUTED);
		PcKit.pillCard(this, bx + 114, by + 7, 118, 22, PcKit.TAB_ACTIVE_BG, PcKit.JADE_GLOW);
		fit(service ? "跨端联机就绪" : "离线演武可用", bx + 173, by + 22, 0.3f, 108, PcKit.JADE_GLOW);

		// With margin 0, authY is 656, so the pill's top edge sits at 696 on the 720-high layout.
		float authW = 128, authH = 40, authX = sr - authW - 18, authY = 656 + margin;
		PcKit.pillCard(this, authX, authY, authW, authH, PcKit.PANEL_BASE, GOLD);
		fit(service ? (hasSession ? "切换账号" : "账号登录") : "连接服务",
				authX + authW * 0.5f, authY + 26, 0.4f, authW - 18, PcKit.GOLD_BRIGHT);
		// The button label stays fixed for each mode even when the drawn text reads differently
		// because of hasSession.
		addButton(authX, authY, authW, authH, service ? "账号登录" : "连接服务", () -> {
			if (service) gateAuthOpen = true; else configure();
		});

		// ②右侧功能快捷栏（公告/离线5V5/音效/修复/日志）
		float railW = 64, railH = 54, railGap = 8;
		// The top slot's bottom edge: with margin 0 it is 582 - 54 = 528, and each next slot drops
		// 62, so the fifth sits at 280.
		float railX = sr - railW - 18, railTopY = 582 + margin - railH;
		// railLabels, railIcons and railRuns are matched by index and the loop is bounded by
		// railLabels, so all three arrays must keep the same length and order.
		String[] railLabels = {"公告", "离线5V5", audio.enabled() ? "静音" : "音效", "修复", "日志"};
		String[] railIcons = {"icon_mail.png", "nav_heroes.png", "icon_audio.png",
				"icon_settings.png", "icon_scoreboard.png"};
		Runnable[] railRuns = {
				() -> gateNoticeOpen = true,
				() -> { online = false; page = Page.LOBBY; },
				audio::toggle,
				() -> { trimMemory(); notice("已完成本地资源校验与显存清理"); },
				() -> notice("《凌霄冲突》v" + appVersion + " · GLES3 原生引擎运行正常")
		};
		for (int i = 0; i < railLabels.length; i++) {
			float ry = railTopY - i * (railH + railGap);
			PcKit.roundCard(this, railX, ry, railW, railH, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
			// 有图标时图标在上、文字在下；缺图标时文字居中
			Texture ico = mobileArt(railIcons[i]);
			// A missing texture comes back as null; the label then moves up to the card's middle
			// instead of leaving an empty icon slot.
			if (ico != null) {
				orb(railX + railW * 0.5f, ry + 36, 12.5f, PcKit.GOLD_LINE);
				batch.draw(ico, railX + railW * 0.5f - 11, ry + 25, 22, 22);
				fit(railLabels[i], railX + railW * 0.5f, ry + 17, 0.31f, railW - 8, PcKit.GOLD_BRIGHT);
			} else {
				fit(railLabels[i], railX + railW * 0.5f, ry + 34, 0.34f, railW - 8, PcKit.GOLD_BRIGHT);
			}
			addButton(railX, ry, railW, railH, railLabels[i], railRuns[i]);
		}

		// ③中区：当前大区 + 换区横幅
		float cx = width * 0.5f;
		float ribW = 344, ribH = 36, ribX = cx - ribW * 0.5f, ribY = 186;
		PcKit.pillCard(this, ribX, ribY, ribW, ribH, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
		String ribText = (service ? "流畅 · " : "演武 · ") + areaName(selectedGateRegion) + "   换区 >";
		// Text width is capped at ribW - 44 = 300, the same limit fit uses, so the diamond at cx -
		// ribTxtW/2 - 8 stays just left of the visible text.
		float ribTxtW = Math.min(ribW - 44, measureWidth(ribText, 0.4f));
		drawDiamond(cx - ribTxtW * 0.5f - 8, ribY + ribH * 0.5f, 4.5f, service ? PcKit.EMERALD_HP : GOLD);
		fit(ribText, cx + 6, ribY + 24, 0.4f, ribW - 44, PcKit.WHITE_SOFT);
		addButton(ribX, ribY, ribW, ribH, "换区", () -> gateRegionOpen = true);

		// ④中下：主 CTA 金匾
		float ctaW = 328, ctaH = 60, ctaX = cx - ctaW * 0.5f, ctaY = 116;
		// Hover only changes how the plaque is drawn; the click is still handled by the button
		// added below.
		boolean ctaHover = hover(ctaX, ctaY, ctaW, ctaH);
		PcKit.goldPlaque(this, ctaX, ctaY, ctaW, ctaH, ctaHover);
		if (service) {
			// Priority is the saved session, then the local guest, then a fresh entry. All three
			// call the same quick-entry path.
			String mainTxt = hasSession ? "继续上次游戏" : (hasGuest ? "继续本机游客" : "进入演武大厅");
			fit(mainTxt, cx, ctaY + 46, 0.54f, ctaW - 24, PcKit.CTA_INK);
			fit("官方联机互通 · 极速登录", cx, ctaY + 20, 0.3f, ctaW - 24, PcKit.CADPA_BROWN);
			addButton(ctaX, ctaY, ctaW, ctaH, mainTxt, () -> enterWithQuick(false));
		} else {
			fit("进入演武大厅", cx, ctaY + 46, 0.54f, ctaW - 24, PcKit.CTA_INK);
			fit("本地演武 · 不同步", cx, ctaY + 20, 0.3f, ctaW - 24, PcKit.CADPA_BROWN);
			addButton(ctaX, ctaY, ctaW, ctaH, "进入演武大厅 · 本地演武",
					() -> { online = false; page = Page.LOBBY; });
		}

		// ⑤底部副 CTA
		float secW = 244, secH = 34, secX = cx - secW * 0.5f, secY = 74;
		PcKit.pillCard(this, secX, secY, secW, secH, PcKit.GLASS_JADE, PcKit.GOLD_LINE);
		if (service) {
			fit("离线进入 · 本地演武", cx, secY + 23, 0.36f, secW - 20, PcKit.WHITE_SOFT);
			addButton(secX, secY, secW, secH, "本地演武",
					() -> { online = false; page = Page.LOBBY; });
		} else {
			fit("尝试重连联机服", cx, secY + 23, 0.36f, secW - 20, PcKit.JADE_GLOW);
			addButton(secX, secY, secW, secH, "尝试重连联机服", this::configure);
		}

		// ⑥底部健康游戏忠告长带
		float advW = Math.max(460, Math.min(sr - sl - 200, 860));
		// Subtracting margin pushes the band into the bottom notch area, matching the scrim's
		// downward extension.
		float advH = 44, advY = 14 - margin;
		PcKit.roundCard(this, cx - advW * 0.5f, advY, advW, advH, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
		fit("抵制不良游戏，拒绝盗版游戏。注意自我保护，谨防受骗上当。适度游戏益脑，沉迷游戏伤身。合理安排时间，享受健康生活。",
				cx, advY + 37, 0.33f, advW - 22, PcKit.WHITE_SOFT);
		fit("《凌霄冲突》 · 东方仙侠 5V5 跨端互通版 · Ver " + appVersion, cx, advY + 19, 0.31f, advW - 22, MINT);

		// ⑦CADPA 徽章（点开适龄说明）
		PcKit.cadpaBadge(this, sr - 78, 14 - margin, () -> gateCadpaOpen = true);

		// 弹窗：打开时清掉底层按钮，只保留弹窗内的
		if (gateRegionOpen) {
			// Drops every base-screen button added above in this pass, so taps cannot reach
			// controls hidden under the scrim.
			buttons.clear();
			// The scrim starts at -margin and is 720 + 2*margin tall, so it covers the notch
			// compensation at both ends.
			rect(0, -margin, width, 720 + margin * 2, PcKit.MODAL_SCRIM);
			// The panel is centred. With width 1280 this gives mx = 330 and my = 120.
			float mw = 620, mh = 480, mx = (width - mw) * 0.5f, my = (720 - mh) * 0.5f;
			PcKit.scrimDismiss(this, mx, my, mw, mh, () -> gateRegionOpen = false);
			panel(mx, my, mw, mh);
			label("选择仙域大区", width * 0.5f, my + mh - 24, 0.68f, PcKit.GOLD_BRIGHT);
			PcKit.closeCircleButton(this, mx + mw - 28, my + mh - 28, 14, () -> gateRegionOpen = false);
			// Rows are 62 apart, starting 128 below the panel top. The cap of five keeps the last
			// row above the close button.
			for (int i = 0; i < Math.min(5, regionIds.size()); i++) {
				String rid = regionIds.get(i);
				boolean active = rid.equals(selectedGateRegion);
				buttonSized((active ? "● " : "") + areaName(rid)
						+ (service ? "  ·  流畅" : "  ·  离线演武"),
						mx + 34, my + mh - 128 - i * 62, mw - 68, 50, active, () -> {
					selectedGateRegion = rid;
					gateRegionOpen = false;
					notice("已选择大区：" + areaName(rid));
				});
			}
			buttonSized("关闭", width * 0.5f - 100, my + 20, 200, 44, false, () -> gateRegionOpen = false);
		} else if (gateAuthOpen) {
			buttons.clear();
			rect(0, -margin, width, 720 + margin * 2, PcKit.MODAL_SCRIM);
			float mw = 620, mh = 470, mx = (width - mw) * 0.5f, my = (720 - mh) * 0.5f;
			PcKit.scrimDismiss(this, mx, my, mw, mh, () -> gateAuthOpen = false);
			panel(mx, my, mw, mh);
			label("账号与跨端登录", width * 0.5f, my + mh - 24, 0.68f, PcKit.GOLD_BRIGHT);
			PcKit.closeCircleButton(this, mx + mw - 28, my + mh - 28, 14, () -> gateAuthOpen = false);
			// (620 - 84) / 2 = 268 gives two columns at mx+34 and mx+318, with a 16 gap and a 34
			// margin on each side.
			float authBtnW = (mw - 84) * 0.5f;
			buttonSized("账号密码登录", mx + 34, my + mh - 144, authBtnW, 54, true, () -> {
				// Each action clears gateAuthOpen before prompting, so the next frame no longer
				// draws the auth popup over the prompt.
				gateAuthOpen = false;
				prompt("账号登录", new String[] {"账号", "密码"},
						a -> loginWithCredentials(a[0], a[1]));
			});
			buttonSized("换机码登录", mx + 50 + authBtnW, my + mh - 144, authBtnW, 54, false, () -> {
				gateAuthOpen = false;
				prompt("在原设备的账号与进度中生成换机码", new String[] {"一次性换机码"},
						a -> loginWithTransfer(a[0]));
			});
			buttonSized("新建账号", mx + 34, my + mh - 214, authBtnW, 54, false, () -> {
				gateAuthOpen = false;
				prompt("新建账号 · 不继承游客进度",
						new String[] {"账号（4 至 20 位字母、数字或下划线）", "密码（8 至 64 位，包含字母和数字）"},
						a -> registerAccount(a[0], a[1]));
			});
			buttonSized("找回密码", mx + 50 + authBtnW, my + mh - 214, authBtnW, 54, false, () -> {
				gateAuthOpen = false;
				prompt("找回密码", new String[] {"账号", "找回密钥", "新密码"},
						a -> task(() -> account.reset(a), () -> notice("密码已更新，请重新登录")));
			});
			if (hasGuest) {
				buttonSized("继续本机游客", mx + 34, my + mh - 284, authBtnW, 50, false, () -> {
					gateAuthOpen = false;
					enterWithQuick(true);
				});
				// Only a local guest can be removed, so this pair is drawn only when hasGuest is
				// true.
				buttonSized("移除游客凭据", mx + 50 + authBtnW, my + mh - 284, authBtnW, 50, false, () -> {
					gateAuthOpen = false;
					// An empty field array turns the prompt into a plain confirmation before
					// forgetGuest runs.
					prompt("移除后未绑定的游客可能无法找回，确认移除？", new String[0],
							a -> task(account::forgetGuest, () -> notice("已移除本机游客凭据")));
				});
			}
			fit("游客请在清数据或换机前绑定账号以保留跨端资产", width * 0.5f, my + 116, 0.44f, mw - 60, MINT);
			buttonSized("关闭", width * 0.5f - 100, my + 24, 200, 46, false, () -> gateAuthOpen = false);
		} else if (gateCadpaOpen) {
			buttons.clear();
			rect(0, -margin, width, 720 + margin * 2, PcKit.MODAL_SCRIM);
			float mw = 680, mh = 360, mx = (width - mw) * 0.5f, my = (720 - mh) * 0.5f;
			PcKit.scrimDismiss(this, mx, my, mw, mh, () -> gateCadpaOpen = false);
			panel(mx, my, mw, mh);
			label("适龄提示（CADPA 16+）", width * 0.5f, my + mh - 24, 0.68f, PcKit.GOLD_BRIGHT);
			PcKit.closeCircleButton(this, mx + mw - 28, my + mh - 28, 14, () -> gateCadpaOpen = false);
			fit("1. 《凌霄冲突》是一款东方仙侠题材立体竞技对抗游戏，适用于年满 16 周岁及以上用户。", width * 0.5f, my + 250, 0.44f, mw - 56, PAPER);
			fit("2. 建议未成年人在家长监护下合理安排游戏时间，注意劳逸结合、适度竞技。", width * 0.5f, my + 206, 0.44f, mw - 56, PAPER);
			fit("3. 游戏内包含团队协作、策略对抗与实时沟通功能，请文明竞技、拒绝沉迷。", width * 0.5f, my + 162, 0.44f, mw - 56, MINT);
			// The popup's only button is the highlighted acknowledge action; it just clears the
			// flag, like the scrim and the close circle.
			buttonSized("我知道了", width * 0.5f - 110, my + 28, 220, 48, true, () -> gateCadpaOpen = false);
		} else if (gateNoticeOpen) {
			buttons.clear();
			rect(0, -margin, width, 720 + margin * 2, PcKit.MODAL_SCRIM);
			float mw = 680, mh = 380, mx = (width - mw) * 0.5f, my = (720 - mh) * 0.5f;
			PcKit.scrimDismiss(this, mx, my, mw, mh, () -> gateNoticeOpen = false);
			panel(mx, my, mw, mh);
			label("《凌霄冲突》S1 赛季公告", width * 0.5f, my + mh - 24, 0.68f, PcKit.GOLD_BRIGHT);
			PcKit.closeCircleButton(this, mx + mw - 28, my + mh - 28, 14, () -> gateNoticeOpen = false);
			fit("· S1「月照凌霄」赛季全面开启，支持 5v5 / 10v10 / 3v3 / 1v1 / 无限火力全玩法。", width * 0.5f, my + 272, 0.42f, mw - 56, PAPER);
			fit("· 原生安卓引擎已启用 GLES3 极速渲染、60帧平滑摇杆与 104 件仙器完整合成树。", width * 0.5f, my + 228, 0.42f, mw - 56, MINT);
			fit("· 纯广告变现（IAA）合规模式，公平竞技无数值付费，全英雄图鉴与训练营免费开放。", width * 0.5f, my + 184, 0.42f, mw - 56, PAPER);
			fit("· 离线演武模式无需联网即可畅玩完整 AI 5v5 对战、九州探索与渡劫闯关。", width * 0.5f, my + 140, 0.42f, mw - 56, PcKit.GOLD_SOFT);
			// The notice popup is last in the chain, so it shows only when no other gate popup is
			// open.
			buttonSized("知道了", width * 0.5f - 110, my + 28, 220, 48, true, () -> gateNoticeOpen = false);
		}

	}

}
