/*
 * Draws every 2D screen of the game with one SpriteBatch and records every clickable area of the
 * current frame, so that drawing and tap hit-testing use the same list. The current Page picks the
 * backdrop art. On the lobby page, backdrop closes the batch around the 3D arena preview of the
 * selected hero. Buttons are pooled: clearButtons must run before a frame's drawing, and each
 * addButton reuses or grows the pool. Account and match actions pass their work and a follow-up,
 * usually enter or a notice, to task.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public final class GameClient extends ApplicationAdapter implements UiCanvas {
	private final boolean desktop;

	private PcSettings pcSettings;
	private final PcPromptModal promptModal = new PcPromptModal();
	private final PcLobbyView pcLobbyView = new PcLobbyView();

	private String appVersion = "1.1.0";
	/**
	 * Extra vertical space around the 720-unit layout; backdrop covers it by drawing from -margin
	 * up to 720 + margin.
	 */
	private float margin;
	/**
	 * Multiplied into every requested scale through pickFontScale, one factor for each of the two
	 * fonts.
	 */
	private float fontScale;
	private float fontSmallScale;

	private enum Page {
		HYBRID_IDLE, GATE, LOBBY, HALL, PARTY, ACCOUNT, HEROES, ROLES, PROFILE, WELFARE, ROOM, BATTLE, OVER, FEEDBACK
	}

	private Page page = Page.GATE;
	private final Host host;
	/** 所有 CTA 统一导出到此列表，渲染与点击命中使用同一套注册数据。 */
	private final ArrayList<Button> buttons = new ArrayList<>();
	/**
	 * Pooled Button objects; entries below buttonPoolCursor are in use this frame and appear in
	 * the same order in buttons.
	 */
	private final ArrayList<Button> buttonPool = new ArrayList<>();
	private int buttonPoolCursor;

	/** 命名 CTA 命中目标：区域、文字与点击回调。 */
	private static final class Button {
		final Rectangle area;
		String label;
		Runnable tap;

		Button(Rectangle area, String label, Runnable tap) {
			this.area = area;
			this.label = label;
			this.tap = tap;
		}

		Button(Rectangle area, Runnable tap) {
			this(area, "", tap);
		}

		Rectangle area() {
			return area;
		}

		String label() {
			return label;
		}

		Runnable tap() {
			return tap;
		}
	}

	/** 按键名缓存的美术纹理（含圆形头像）。 */
	private final HashMap<String, Texture> art = new HashMap<>();
	/** 英雄立绘头像缓存(只加载用到的). */
	private final HashMap<String, Texture> portraits = new HashMap<>();
	/**
	 * Region id to display name, read by areaName.
	 */
	private final HashMap<String, String> regions = new HashMap<>();
	private final ArrayList<String> regionIds = new ArrayList<>();
	private final ArrayList<String> heroes = new ArrayList<>();
	private final GlyphLayout glyphLayout = new GlyphLayout();
	private JsonValue names, heroMeta, seat, lobbyAssets, lobbyRank, lobbyFriends;
	private String hero = "pk_jianxian";
	private String lastOnlineMapMode = "5v5";
	private String lastOnlineRuleset = "bot";
	private String lastOnlineAiTier = "normal";
	private String selectedGateRegion = "kunlun_1";
	private boolean mobileHeroInspect = false;
	private Account account;
	private GameAudio audio;
	private BitmapFont font, fontSmall;
	private Texture white;
	private Texture gate;

	private Texture gradV;
	private SpriteBatch batch;
	private Arena arena;
	private static final Color SCRIM_DARK = Color.valueOf("061824bd");

	private static final Color PEDESTAL_GLOW = Color.valueOf("5df2f528");

	/**
	 * Compared with the victory text to choose the victory or defeat backdrop on the OVER page.
	 */
	private String end = "";
	private boolean online, configurable;
	private boolean hasGuest, hasSession;
	/**
	 * yaw starts at 12 and is reset to 12 by selectHero; clock is divided down to drive the
	 * preview animation time.
	 */
	private float width, clock, yaw = 12;

	/**
	 * Scales the backdrop to cover the frame and crops the overflow. For example, width 1600,
	 * margin 40 and a 1920x1080 image give h 800, fw max(1600, 1422.2) = 1600, fh 900 and fy (800
	 * − 900) × .5 − 40 = −90, so 50 units are cut off at each end.
	 */
	private void backdrop() {
		boolean room = page == Page.LOBBY, gateView = page == Page.GATE;
		float h = 720 + 2 * margin;
		if (!desktop) {
			Texture tex = gateView
					? gate
					: page == Page.OVER
							? mobileArt(end.equals("胜利") ? "victory_banner_bg.jpg" : "defeat_banner_bg.jpg")
							: mobileArt("lobby_hall_xianxia.jpg");
			// If mobileArt returns null, the gate texture is used in its place.
			if (tex == null) tex = gate;
			float fw = Math.max(width, h * tex.getWidth() / tex.getHeight()), fh = fw * tex.getHeight() / tex.getWidth();
			// On the lobby page the factor .18 instead of .5 keeps the bottom of a tall image in
			// view and crops mostly from the top.
			float fy = (h - fh) * (room ? .18f : .5f) - margin;
			batch.draw(tex, (width - fw) / 2, fy, fw, fh);
			if (room) {
				float floor = mobileHeroInspect ? 128 : 152;
				orb(width * .5f, floor + 14, mobileHeroInspect ? 185 : 165, PEDESTAL_GLOW);
				ensureArena();
				// The SpriteBatch is closed while arena.preview draws and reopened afterwards, so
				// 2D calls after backdrop still find it begun.
				batch.end();
				// On mobile the model is 434 units at most, or 52% of the width; at width 720 that
				// gives 374.4.
				float size = Math.min(mobileHeroInspect ? 488 : 434, width * (mobileHeroInspect ? .58f : .52f));
				arena.preview(hero, width, margin, width * .5f, floor, size, yaw, clock / 2.4f);
				batch.begin();
			} else if (gateView) {
				batch.setColor(1, 1, 1, .60f);
				batch.draw(gradV, 0, 588 + margin, width, 132);
				batch.setColor(1, 1, 1, .76f);
				// Stretches a 1x64 texel slice flipped vertically, so the bottom band shades the
				// other way from the top band.
				batch.draw(gradV, 0, -margin, width, 248 + margin, 0, 0, 1, 64, false, true);
				batch.setColor(Color.WHITE);
			} else
				rect(0, -margin, width, h, SCRIM_DARK);
			return;
		}
		String scene = gateView ? "bg_pc_login_portal"
				: page == Page.ROOM || page == Page.PARTY || page == Page.HEROES ? "bg_pc_draft_hall"
						: page == Page.OVER ? (end.equals("胜利") ? "bg_victory_pavilion" : "bg_defeat_inkmist")
								: "bg_pc_lobby_kunlun";
		Texture tex = artwork(scene);
		float fw = Math.max(width, h * tex.getWidth() / tex.getHeight()), fh = fw * tex.getHeight() / tex.getWidth();
		float fy = (h - fh) * (room ? .24f : .5f) - margin;
		batch.draw(tex, (width - fw) / 2, fy, fw, fh);
		if (room) {
			// When the lobby view shows a 2D card, the 3D preview and its batch switch are skipped
			// entirely.
			if (!pcLobbyView.showCard2d()) {
				ensureArena();
				batch.end();
				// The model's feet sit 17.5% of the way up the drawn image, plus the view's shift.
				float floor = fy + fh * .175f + pcLobbyView.stageFeetShift();
				// Only 70 units of the margin are counted. For example, margin 100 at width 1280
				// gives min(530, 627.2) = 530 before stageSizeScale.
				float size = Math.min(460 + Math.min(margin, 70), width * .49f) * pcLobbyView.stageSizeScale();
				arena.preview(hero, width, margin, width * .5f, floor, size, yaw,
						pcLobbyView.activeClip(), clock / 2.2f);
				batch.begin();
			}
		} else if (!gateView)
			rect(0, -margin, width, h, SHADE);
	}

	private static final Color GOLD = Color.valueOf("efce82"), RIM = Color.valueOf("6da99c"),
			SHADE = Color.valueOf("082f3677");


	/**
	 * Draws two 1-unit rules that leave a 24-unit gap around cx, with a gold diamond in the gap.
	 */
	public void ornament(float cx, float y, float half) {
		rect(cx - half, y, half - 12, 1, RIM);
		rect(cx + 12, y, half - 12, 1, RIM);
		drawDiamond(cx, y, 4, GOLD);
	}

	/**
	 * Draws a 2r square of the white texture rotated 45° about its centre, which gives a diamond
	 * with corners r from the centre.
	 */
	void drawDiamond(float cx, float cy, float r, Color color) {
		batch.setColor(color);
		batch.draw(white, cx - r, cy - r, r, r, r * 2, r * 2, 1, 1,
				45, 0, 0, 1, 1, false, false);
		batch.setColor(Color.WHITE);
	}

	/**
	 * Layers are drawn back to front: outer scrim, base, header band, top gradient, inner and then
	 * outer border, top gold line, and an ornament.
	 */
	public void panel(float x, float y, float w, float h) {
		// 玻璃底
		drawRoundFill(x - 5, y - 6, w + 10, h + 10, PcKit.MODAL_SCRIM);
		drawRoundFill(x, y, w, h, PcKit.PANEL_BASE);
		rect(x + 4, y + h - 54, w - 8, 50, PcKit.PANEL_HEADER);
		drawGradV(x + 2, y + 2, w - 4, Math.min(180, h * 0.45f), 0.34f, true);
		// 内描边 → 外描边
		drawRoundBorder(x + 5, y + 5, w - 10, h - 10, PcKit.GOLD_LINE);
		drawRoundBorder(x, y, w, h, GOLD);
		// 顶部舞台金线（强光）
		rect(x + 12, y + h - 2, w - 24, 2, PcKit.GOLD_BRIGHT);
		// 底部居中纹饰（面板足够宽时）
		if (w >= 140) ornament(x + w / 2, y + 5, Math.min(48, w * 0.22f));
	}

	/**
	 * Scales below .64 use the small font when it is loaded; pickFontScale then adds that font's
	 * own factor.
	 */
	private BitmapFont pickFont(float scale) {
		return (fontSmall != null && scale < 0.64f) ? fontSmall : font;
	}

	private float pickFontScale(BitmapFont f) {
		return f == fontSmall ? fontSmallScale : fontScale;
	}

	/**
	 * Changes the chosen font's scale and the shared glyphLayout as side effects; text sets the
	 * scale again before drawing.
	 */
	float measureWidth(String s, float scale) {
		if (s == null || s.isEmpty()) return 0;
		BitmapFont f = pickFont(scale);
		f.getData().setScale(scale * pickFontScale(f));
		glyphLayout.setText(f, s);
		return glyphLayout.width;
	}

	public void text(String s, float x, float y, float scale, Color color) {
		if (s == null || s.isEmpty()) return;
		BitmapFont f = pickFont(scale);
		f.setColor(color);
		f.getData().setScale(scale * pickFontScale(f));
		f.draw(batch, s, x, y);
	}

	public void label(String s, float cx, float y, float scale, Color color) {
		fit(s, cx, y, scale, width, color);
	}

	/** 居中排版：超宽自动缩放。超出 max 宽时按比例缩放 scale 再居中绘制。 */
	public void fit(String s, float cx, float y, float scale, float max, Color color) {
		if (s == null || s.isEmpty()) return;
		BitmapFont f = pickFont(scale);
		f.getData().setScale(scale * pickFontScale(f));
		glyphLayout.setText(f, s);
		float w = glyphLayout.width;
		if (w > max && w > 0) {
			scale *= max / w;
			w = max;
		}
		text(s, cx - w / 2, y, scale, color);
	}

	/**
	 * Only shrinks text, never enlarges it, and keeps the left edge at x.
	 */
	void fitLeft(String s, float x, float y, float scale, float max, Color color) {
		if (s == null || s.isEmpty()) return;
		float w = measureWidth(s, scale);
		if (w > max && w > 0) scale *= max / w;
		text(s, x, y, scale, color);
	}

	/**
	 * Shrinks like fitLeft but keeps the right edge at rightX.
	 */
	void fitRight(String s, float rightX, float y, float scale, float max, Color color) {
		if (s == null || s.isEmpty()) return;
		float w = measureWidth(s, scale);
		if (w > max && w > 0) {
			scale *= max / w;
			w = max;
		}
		text(s, rightX - w, y, scale, color);
	}

	/**
	 * Draws the text on one line if it fits. Otherwise the first line takes the longest prefix
	 * that fits, at least one character. If the next character is punctuation and the prefix is
	 * longer than 2, the split moves back one character, so the second line does not open with a
	 * lone mark. A second line wider than 1.12 × maxW is cut until the cut text plus "…" measures
	 * no more than 1.04 × maxW, keeping at least 4 characters. fitLeft then squeezes it into maxW.
	 */
	void fitWrapped2(String s, float x, float topY, float lineStep, float scale, float maxW, Color color) {
		if (s == null || s.isEmpty()) return;
		if (measureWidth(s, scale) <= maxW) {
			text(s, x, topY, scale, color);
			return;
		}
		// 两行：按字符（非空格）切；每行 ≤ maxW
		int split = 1;
		for (int i = 1; i < s.length(); i++) {
			if (measureWidth(s.substring(0, i + 1), scale) > maxW) break;
			split = i + 1;
		}
		// 往前收一格避免悬空标点
		if (split > 2 && split < s.length() && "，。、；：！？）》】.,;:!?".indexOf(s.charAt(split)) >= 0) split--;
		text(s.substring(0, split), x, topY, scale, color);
		String line2 = s.substring(split).trim();
		if (!line2.isEmpty()) {
			if (measureWidth(line2, scale) > maxW * 1.12f) {
				int cut = line2.length();
				while (cut > 4 && measureWidth(line2.substring(0, cut) + "…", scale) > maxW * 1.04f) cut--;
				line2 = line2.substring(0, cut) + "…";
			}
			fitLeft(line2, x, topY - lineStep, scale, maxW, color);
		}
	}

	/**
	 * Pooled objects stay allocated; only the cursor and the visible list are reset.
	 */
	void clearButtons() {
		buttons.clear();
		buttonPoolCursor = 0;
	}

	/** 注册 CTA 命中（复用按钮对象以降低每帧 GC）。 */
	void addButton(float x, float y, float w, float h, String label, Runnable tap) {
		Button b;
		if (buttonPoolCursor < buttonPool.size()) {
			b = buttonPool.get(buttonPoolCursor++);
			b.area.set(x, y, w, h);
			b.label = label;
			b.tap = tap;
		} else {
			b = new Button(new Rectangle(x, y, w, h), label, tap);
			buttonPool.add(b);
			buttonPoolCursor++;
		}
		buttons.add(b);
	}

	/**
	 * Builds the same round texture as circleAvatar without drawing it. Unknown ids fall back to
	 * pk_jianxian, and a missing file leaves the cache empty.
	 */
	private void prewarmCircleAvatar(String id) {
		String safeId = names != null && names.has(id) ? id : "pk_jianxian";
		String key = "avatar_round/" + safeId;
		if (art.containsKey(key)) return;
		FileHandle file = Gdx.files.internal("models/avatar_" + safeId + ".png");
		if (!file.exists()) return;
		Texture tex = new Texture(new ManagedPixmapData(() -> {
			Pixmap src = new Pixmap(file);
			Pixmap pm = new Pixmap(src.getWidth(), src.getHeight(), Pixmap.Format.RGBA8888);
			// Blending.None makes drawPixmap copy source alpha exactly and makes drawPixel(…, 0)
			// write transparent pixels instead of blending.
			pm.setBlending(Pixmap.Blending.None);
			pm.drawPixmap(src, 0, 0);
			src.dispose();
			int r = pm.getWidth() / 2;
			for (int u = 0; u < pm.getWidth(); u++)
				for (int v = 0; v < pm.getHeight(); v++) {
					// Clears pixels outside a circle of radius width/2 centred at (r, r). For a
					// 128x128 image, pixel (0,0) has 4096 + 4096 > 4096 and is cleared.
					if ((u - r) * (u - r) + (v - r) * (v - r) > r * r) pm.drawPixel(u, v, 0);
				}
			return pm;
		}, true));
		tex.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		art.put(key, tex);
	}

	/** 径向光球：以给定颜色着色绘制圆盘纹理。 */
	void orb(float x, float y, float r, Color color) {
		batch.setColor(color);
		// disk is assigned outside these methods; orb needs it set before use.
		batch.draw(disk, x - r, y - r, 2 * r, 2 * r);
		batch.setColor(Color.WHITE);
	}

	private Texture disk;

	/** 圆形头像（圆外像素透明），图片缺失时退回方形头像。 */
	void circleAvatar(String id, float cx, float cy, float radius) {
		String safeId = names != null && names.has(id) ? id : "pk_jianxian";
		String key = "avatar_round/" + safeId;
		Texture tex = art.get(key);
		if (tex == null) {
			FileHandle f = Gdx.files.internal("models/avatar_" + safeId + ".png");
			if (f.exists()) {
				tex = new Texture(new ManagedPixmapData(() -> {
					Pixmap src = new Pixmap(f);
					Pixmap pm = new Pixmap(src.getWidth(), src.getHeight(), Pixmap.Format.RGBA8888);
					pm.setBlending(Pixmap.Blending.None);
					pm.drawPixmap(src, 0, 0);
					src.dispose();
					int r = pm.getWidth() / 2;
					for (int u = 0; u < pm.getWidth(); u++)
						for (int v = 0; v < pm.getHeight(); v++) {
							if ((u - r) * (u - r) + (v - r) * (v - r) > r * r) pm.drawPixel(u, v, 0);
						}
					return pm;
				}, true));
				tex.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
				art.put(key, tex);
			}
		}
		if (tex != null)
			batch.draw(tex, cx - radius, cy - radius, radius * 2, radius * 2);
		else
			avatar(safeId, cx - radius, cy - radius, radius * 2);
	}

	public void button(String s, float x, float y, float w, boolean primary, Runnable tap) {
		// Standard buttons are 56 units high.
		buttonSized(s, x, y, w, 56, primary, tap);
	}

	/** 按指定高度绘制按钮并注册点击区域。 */
	public void buttonSized(String s, float x, float y, float w, float h, boolean primary, Runnable tap) {
		// The hit area is registered before drawing and uses the same rectangle as the hover test,
		// so what is drawn and what is tapped stay in line. A null label is stored as "".
		addButton(x, y, w, h, s == null ? "" : s, tap);
		boolean hover = hover(x, y, w, h);
		drawRoundFill(x + 1, y - 2, w, h, PcKit.MODAL_SCRIM);
		if (primary) {
			drawGoldGrad(x + 2, y + 2, Math.max(1, w - 4), Math.max(1, h - 4), hover);
			rect(x + 8, y + h - 3, Math.max(1, w - 16), 1.8f, PcKit.GOLD_BRIGHT);
			drawRoundBorder(x, y, w, h, hover ? Color.WHITE : PcKit.GOLD_BRIGHT);
		} else {
			drawRoundFill(x, y, w, h, hover ? PcKit.TAB_ACTIVE_BG : PcKit.GLASS_JADE);
			rect(x + 8, y + h - 2, Math.max(1, w - 16), 1.4f, hover ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
			drawRoundBorder(x, y, w, h, hover ? PcKit.GOLD_BRIGHT : RIM);
		}
		if (s != null && !s.isEmpty()) {
			// For example, h 56 on desktop gives 56/92 = .609, clamped to .58 for primary and .54
			// for secondary. The baseline is then y + 28 + .58 × 15 ≈ y + 36.7.
			float scale = MathUtils.clamp(h / (desktop ? 92f : 88f), desktop ? .40f : .42f,
					primary ? .58f : .54f);
			float baseline = y + h * 0.5f + scale * 15f;
			fit(s, x + w / 2, baseline, scale,
					Math.max(20f, w - 14f), primary ? PcKit.CTA_INK : Color.WHITE);
		}
	}

	/**
	 * Registers a tap target with no drawing and no label.
	 */
	public void hitArea(float x, float y, float w, float h, Runnable tap) {
		addButton(x, y, w, h, "", tap);
	}

	public void avatar(String id, float x, float y, float size) {
		String safeId = names != null && names.has(id) ? id : "pk_jianxian";
		// Unknown ids share the pk_jianxian portrait. Each texture is loaded once, with mipmaps,
		// and kept in portraits.
		Texture tex = portraits.computeIfAbsent(safeId, k -> {
			Texture image = new Texture(Gdx.files.internal("models/avatar_" + k + ".png"), true);
			image.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
			return image;
		});
		batch.draw(tex, x, y, size, size);
	}

	public String areaName(String id) {
		// Ids not in regions show a fixed fallback name.
		return regions.getOrDefault(id, "其他大区");
	}

	public float width() {
		return width;
	}

	public float margin() {
		return margin;
	}

	public boolean desktop() {
		return desktop;
	}

	public boolean online() {
		return online;
	}

	public Account account() {
		return account;
	}

	public List<String> heroIds() {
		// Returns the live list, not a copy.
		return heroes;
	}

	public String heroName(String id) {
		return names != null && names.has(id) ? names.getString(id) : id;
	}

	public String selectedHero() {
		return hero;
	}

	String clientVersion() {
		return appVersion;
	}

	@Override
	public void selectHero(String id) {
		// Ids missing from names, or any id before names is loaded, are ignored and leave the hero
		// and yaw as they were.
		if (names != null && names.has(id)) {
			hero = id;
			yaw = 12;
		}
	}

	public void prompt(String title, String[] labels, Consumer<String[]> ok) {
		// 桌面端且 Host 非静默时走内部 Modal，否则交给 Host。
		if (desktop && !host.silent()) promptModal.show(title, labels, ok);
		else host.prompt(title, labels, ok);
	}

	/** 始终交给 Host 弹出系统级提示。 */
	void systemPrompt(String title, String[] labels, Consumer<String[]> ok) {
		host.prompt(title, labels, ok);
	}

	float clock() {
		return clock;
	}

	Host host() {
		return host;
	}

	PcSettings pcSettings() {
		return pcSettings;
	}

	GameAudio audio() {
		return audio;
	}

	/** 3D 角色舞台（尚未创建时为 null）。 */
	Arena arena() {
		return arena;
	}

	JsonValue heroMeta() {
		return heroMeta;
	}

	List<String> regionIds() {
		return regionIds;
	}

	String selectedGateRegion() {
		return selectedGateRegion;
	}

	void setSelectedGateRegion(String id) {
		selectedGateRegion = id;
	}

	boolean hasSession() {
		return hasSession;
	}

	boolean hasGuest() {
		return hasGuest;
	}

	boolean configurable() {
		return configurable;
	}

	String lobbyRankText() {
		return lobbyRankBadge();
	}

	long currency(String key) {
		return lobbyCurrency(key);
	}

	String heroInfo(String id, String field, String fallback) {
		return heroMetaStr(id, field, fallback);
	}

	void openHallKind(HallModule.Kind kind, int initialTab) {
		openHall(kind, initialTab);
	}

	void openHeroesPage() {
		page = Page.HEROES;
	}

	void openLobbyOffline() {
		// Clears the cached lobby data from the server, so the offline lobby cannot show stale
		// assets, rank or friends.
		online = false;
		lobbyAssets = null;
		lobbyRank = null;
		lobbyFriends = null;
		pcLobbyView.clearCaches();
		page = Page.LOBBY;
	}

	void enterWithQuick(boolean preferGuest) {
		task(() -> {
			// Each login path switches to the gate's chosen region after signing in and before
			// enter runs.
			account.quick(preferGuest);
			account.switchRegionIfPresent(selectedGateRegion);
		}, this::enter);
	}

	void loginWithCredentials(String user, String pass) {
		task(() -> {
			account.login("login", "username", user, "password", pass);
			account.switchRegionIfPresent(selectedGateRegion);
		}, this::enter);
	}

	void loginWithTransfer(String code) {
		task(() -> {
			account.login("transfer", "transferCode", code);
			account.switchRegionIfPresent(selectedGateRegion);
		}, this::enter);
	}

	void registerAccount(String user, String pass) {
		task(() -> {
			account.login("register", "username", user, "password", pass);
			account.switchRegionIfPresent(selectedGateRegion);
		}, this::enter);
	}

	void resetAccountPassword(String[] args) {
		task(() -> account.reset(args), () -> notice("密码已更新，请重新登录"));
	}

	void forgetGuestCredentials() {
		task(account::forgetGuest, () -> notice("已移除本机游客凭据"));
	}

	void configureService() {
		configure();
	}

	void stepHero(int delta) {
		cycleHero(delta);
	}

	/**
	 * Online play records the 5v5, bot and normal settings as the last online choice, requests a
	 * practice seat for the current hero and starts with that seat. Offline play starts a local
	 * classic_5v5 match instead.
	 */
	void startPrimaryMatch() {
		if (online) {
			lastOnlineMapMode = "5v5";
			lastOnlineRuleset = "bot";
			lastOnlineAiTier = "normal";
			task(() -> seat = account.practice(hero), () -> begin(seat));
		} else
			beginLocal("classic_5v5", "normal");
	}
}
