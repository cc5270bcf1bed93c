/*
 * Sets up a libGDX client: create() resolves the game service origin, reads preferences and
 * bundled JSON data, builds procedural textures, nine-patches and two FreeType fonts, then
 * installs one input processor. That processor routes every touch, mouse, scroll and key event by
 * the current Page, by desktop versus mobile, and by battle sub-state (frame, arena, adventure,
 * open panels and overlays). Handlers share mutable fields such as aimX/aimY, focus, the drag
 * flags and the buttons list with the rest of the class. Screen x is scaled into a virtual UI
 * space by width / screen width, and y goes through fromTop, before any hit test.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the application listener and as the UiCanvas passed back into HUD and hybrid-host
 * callbacks via GameClient.this.
 */
public final class GameClient extends ApplicationAdapter implements UiCanvas {
    /**
     * The current page picks which input branch runs; button hits and Tab focus only apply while
     * buttonPage equals page.
     */
    private enum Page { HYBRID_IDLE, GATE, LOBBY, HALL, PARTY, ACCOUNT, HEROES, ROLES, PROFILE, WELFARE, ROOM, BATTLE, OVER, FEEDBACK }
    private PcSettings pcSettings;
    private final PcPromptModal promptModal = new PcPromptModal();
    private final PcBattleHud pcBattleHud = new PcBattleHud();
    private final PcBattleShop pcBattleShop = new PcBattleShop();
    private PcCliInspector cliInspector;
    /**
     * Set in touchDown, consumed in touchDragged and cleared on every touchUp, so a drag never
     * outlives its pointer.
     */
    private boolean mmDragging, camDragging;
    /**
     * Last screen position of a middle-button drag, updated on each move so panning is
     * incremental.
     */
    private float camDragX, camDragY;
    private final Host host;
    private final boolean desktop;
    private String appVersion = "1.1.0";
    /**
     * Vertical layout offset added to the fixed minimap positions (544 + margin on desktop
     * spectate, 720 + margin on mobile).
     */
    private float margin;
    /** 字号相对 36px 基准字体的缩放 */
    private float fontScale;
    /**
     * Computed like fontScale, as 36 divided by the small font's pixel size.
     */
    private float fontSmallScale;
    /**
     * Hit-tested from last to first, so buttons added later sit on top; also indexed by the
     * keyboard focus field.
     */
    private final ArrayList<Button> buttons = new ArrayList<>();

    /**
     * Tap target with a fixed area; label and action stay mutable so an entry can be reused.
     */
    private static final class Button {
        final Rectangle area;
        String label;
        Runnable tap;

        Button(Rectangle area, String label, Runnable tap) { this.area = area; this.label = label; this.tap = tap; }

        Button(Rectangle area, Runnable tap) { this(area, "", tap); }

        Rectangle area() { return area; }

        String label() { return label; }

        Runnable tap() { return tap; }
    }
    /**
     * Region id to display name from regions.json; regionIds keeps the file order for picking the
     * default region.
     */
    private final HashMap<String, String> regions = new HashMap<>();
    private final ArrayList<String> regionIds = new ArrayList<>(), heroes = new ArrayList<>();
    private final GlyphLayout glyphLayout = new GlyphLayout();
    /**
     * frame holds the latest battle snapshot read by the input handlers (spectate flag, hero,
     * units, allies); cachedAllies stands in when a frame lacks allies.
     */
    private JsonValue names, heroMeta, frame, cachedAllies;
    /**
     * Replaced in create by the first heroes.json entry when this id is absent there.
     */
    private String hero = "pk_jianxian";
    private boolean hybridFallback;
    private String selectedGateRegion = "kunlun_1";
    /**
     * yaw changes by lobby drags; dragX is the last pointer x used to compute each increment.
     */
    private float yaw = 12f, dragX; private boolean rotating;
    /**
     * focus is -1 when no button has keyboard focus and is reset on every touchDown.
     */
    private int qualityLevel = 1, focus = -1; private boolean showFps = true, floatingJoystick = true, battlePauseOpen, minimapExpanded;
    /**
     * buttonPage records the page the buttons were built for, so a click arriving before they are
     * rebuilt is swallowed.
     */
    private Page page = Page.GATE, buttonPage;
    private Account account; private GameAudio audio; private Preferences prefs;
    private FreeTypeFontGenerator generator; private BitmapFont font, fontSmall; private Texture white, gate, disk, gradV, gradH, goldGradV, softGlow;
    private Texture roundFillTex, roundBorderTex, pillFillTex, pillBorderTex;
    private NinePatch roundFill, roundBorder, pillFill, pillBorder;
    private SpriteBatch batch;
    private Arena arena; private AdventureHost adventure;
    /**
     * stick and drag hold pointer ids tracked by the mobile joystick, -1 when unused.
     */
    private int stick = -1, drag = -1; private boolean busy, configurable, battleShopOpen, battleScoreOpen;
    /**
     * aimX/aimY are the world target attached to actions; mobile minimap taps write them directly.
     */
    private float width, aimX = 1100, aimY = 1100;

    /**
     * Order matters: the account and page are set first, then prefs and data, then GPU textures
     * and fonts, and the input processor last so no handler runs before the fields it reads exist.
     */
    public void create() {
        System.out.println("Renderer: " + Gdx.gl.glGetString(GL20.GL_RENDERER) + " / " + Gdx.gl.glGetString(GL20.GL_VERSION));
        /* 未内置服务地址时，读取本地保存的游戏服务 */
        String origin = host.gameOrigin();
        // An empty built-in origin makes the service configurable, and only then is a saved origin
        // looked up.
        configurable = origin.isEmpty();
        // Smoke runs skip the saved value; a saved origin is used only when Account.validOrigin
        // accepts it, and a read failure shows a notice and keeps the empty origin.
        if (configurable && !host.smoke()) {
            try {
                String saved = host.read("game.service");
                if (Account.validOrigin(saved)) origin = saved;
            } catch (RuntimeException e) { notice("请重新设置游戏服务"); }
        }
        account = new Account(host, origin);
        // With a hybrid web UI the native page idles and readStatus is skipped; hybridFallback
        // forces the native flow instead.
        if (host.hybridWebUi() && !hybridFallback) {
            page = Page.HYBRID_IDLE;
        } else readStatus();
        this.prefs = Gdx.app.getPreferences("valvavo-prefs");
        pcSettings = new PcSettings();
        cliInspector = PcCliInspector.fromArgs(host.inspectArgs());
        // Display settings are applied only on desktop and only when no CLI inspector was
        // requested.
        if (desktop && cliInspector == null) pcSettings.applyDisplay(host);
        // Stored quality is clamped to 0..2, so a saved 5 becomes 2; the default is 2 on desktop
        // and 1 elsewhere.
        this.qualityLevel = MathUtils.clamp(prefs.getInteger("quality", desktop ? 2 : 1), 0, 2);
        this.showFps = prefs.getBoolean("showFps", true);
        this.floatingJoystick = prefs.getBoolean("floatingJoystick", true);
        names = new JsonReader().parse(Gdx.files.internal("heroes.json").readString("UTF-8"));
        // Hero ids come from the JSON object's keys in file order; the values are display strings
        // used later for glyph warming.
        for (JsonValue v : names) heroes.add(v.name);
        // With an empty heroes.json the default hero id is kept as is.
        if (!heroes.isEmpty() && !names.has(hero)) hero = heroes.get(0);
        // version.txt is optional, and a blank file keeps the built-in version string.
        if (Gdx.files.internal("version.txt").exists()) {
            String verText = Gdx.files.internal("version.txt").readString("UTF-8").trim();
            if (!verText.isEmpty()) appVersion = verText;
        }
        // Without hero_meta.json heroMeta stays null, and every later use checks for that.
        if (Gdx.files.internal("hero_meta.json").exists())
            heroMeta = new JsonReader().parse(Gdx.files.internal("hero_meta.json").readString("UTF-8"));
        // regions.json is required, and each entry is read with getString without a default, so an
        // entry missing id or name fails here.
        for (JsonValue r : new JsonReader().parse(Gdx.files.internal("regions.json").readString("UTF-8"))) {
            String id = r.getString("id");
            regions.put(id, r.getString("name")); regionIds.add(id);
        }
        if (!regionIds.isEmpty()) selectedGateRegion = regionIds.get(0);
        audio = new GameAudio();
        batch = new SpriteBatch();
        gate = new Texture(Gdx.files.internal("gate.jpg"), true);
        gate.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        // One white pixel, tinted at draw time to fill solid rectangles.
        white = new Texture(new ManagedPixmapData(() -> { Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888); p.setColor(Color.WHITE); p.fill(); return p; }, false));
        disk = new Texture(new ManagedPixmapData(() -> {
            // A radius of 126 centred in 256 leaves a 2-pixel transparent rim; this texture passes
            // true and is later given a mipmap min filter.
            Pixmap p = new Pixmap(256, 256, Pixmap.Format.RGBA8888); p.setColor(Color.WHITE); p.fillCircle(128, 128, 126); return p;
        }, true));
        disk.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        /* 底部遮罩:平滑的边缘渐入,避免线性渐变的带状色阶 */
        gradV = new Texture(new ManagedPixmapData(() -> {
            Pixmap p = new Pixmap(1, 64, Pixmap.Format.RGBA8888);
            for (int y = 0; y < 64; y++) {
                // Smoothstep of t, which runs from 1 at row 0 to 0 at row 63: row 0 has alpha 1,
                // the middle rows about 0.5, row 63 alpha 0, with no hard bands.
                float t = 1f - y / 63f, s = t * t * (3 - 2 * t);
                p.setColor(0.035f, 0.141f, 0.173f, s); p.drawPixel(0, y);
            }
            return p;
        }, false));
        gradV.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        /* 横向平滑渐变 */
        gradH = new Texture(new ManagedPixmapData(() -> { Pixmap p = new Pixmap(64, 1, Pixmap.Format.RGBA8888); for (int x = 0; x < 64; x++) { float t = x / 63f, s = t * t * (3 - 2 * t); p.setColor(0.047f, 0.196f, 0.227f, s); p.drawPixel(x, 0); } return p; }, false));
        gradH.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        /* 金色纵向渐变:上浅下深 */
        goldGradV = new Texture(new ManagedPixmapData(() -> { Pixmap p = new Pixmap(1, 64, Pixmap.Format.RGBA8888);
            // Linear blend per channel from (0.985, 0.905, 0.600) at row 0 to (0.720, 0.485,
            // 0.140) at row 63, fully opaque.
            for (int y = 0; y < 64; y++) { float t = y / 63f; p.setColor(MathUtils.lerp(0.985f, 0.720f, t), MathUtils.lerp(0.905f, 0.485f, t), MathUtils.lerp(0.600f, 0.140f, t), 1f); p.drawPixel(0, y); }
            return p; }, false));
        goldGradV.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        /* 软辉:中心白色,向边缘按立方衰减到透明 */
        softGlow = new Texture(new ManagedPixmapData(() -> { int s = 64; Pixmap p = new Pixmap(s, s, Pixmap.Format.RGBA8888);
            for (int y = 0; y < s; y++) for (int x = 0; x < s; x++) {
                // Pixel coordinates are normalized to -1..1 around centre 31.5; distance is capped
                // at 1, so corners and edge midpoints get alpha 0 and half radius gets 0.5³ =
                // 0.125.
                float nx = (x - (s - 1) / 2f) / ((s - 1) / 2f), ny = (y - (s - 1) / 2f) / ((s - 1) / 2f);
                float d = Math.min(1f, (float) Math.sqrt(nx * nx + ny * ny)), t = 1f - d; p.setColor(1, 1, 1, t * t * t); p.drawPixel(x, y);
            }
            return p; }, false));
        softGlow.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Fill and border variants share size and the second argument so their outlines line up
        // when drawn together.
        roundFillTex = makeRoundRectTexture(32, 8f, 0f);
        roundBorderTex = makeRoundRectTexture(32, 8f, 1.5f);
        pillFillTex = makeRoundRectTexture(32, 10f, 0f);
        pillBorderTex = makeRoundRectTexture(32, 10f, 1.4f);
        // Nine-patch insets of 9 and 10 keep each texture's corners from stretching while the
        // middle scales to any rectangle.
        roundFill = new NinePatch(roundFillTex, 9, 9, 9, 9);
        roundBorder = new NinePatch(roundBorderTex, 9, 9, 9, 9);
        pillFill = new NinePatch(pillFillTex, 10, 10, 10, 10);
        pillBorder = new NinePatch(pillBorderTex, 10, 10, 10, 10);
        // Caps each glyph page at 2048 pixels so incremental glyph generation stays within common
        // GPU limits.
        FreeTypeFontGenerator.setMaxTextureSize(2048);
        generator = new FreeTypeFontGenerator(Gdx.files.absolute(host.font()));
        FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // Size is screen height times 0.046 (desktop) or 0.052, clamped to 28..46 or 28..44: at
        // 1080 px desktop 49.68 rounds to 50 and clamps to 46, giving fontScale 36/46 ≈ 0.78.
        p.size = MathUtils.clamp(Math.round(Gdx.graphics.getHeight() * (desktop ? 0.046f : 0.052f)), desktop ? 28 : 28, desktop ? 46 : 44); fontScale = 36f / p.size; p.incremental = true; p.padLeft = p.padRight = p.padTop = p.padBottom = 2;
        p.shadowOffsetX = 1; p.shadowOffsetY = 1; p.shadowColor = new Color(0.02f, 0.08f, 0.1f, 0.76f); p.minFilter = p.magFilter = Texture.TextureFilter.Linear;
        font = generator.generateFont(p); font.setUseIntegerPositions(false);
        FreeTypeFontGenerator.FreeTypeFontParameter small = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // At 1080 px desktop 23.76 rounds to 24, so fontSmallScale = 1.5; at 720 px mobile 23.04
        // rounds to 23.
        small.size = desktop ? MathUtils.clamp(Math.round(Gdx.graphics.getHeight() * 0.022f), 20, 28)
            : MathUtils.clamp(Math.round(Gdx.graphics.getHeight() * 0.032f), 14, 24);
        fontSmallScale = 36f / small.size; small.incremental = true; small.padLeft = small.padRight = small.padTop = small.padBottom = 2;
        small.shadowOffsetX = 1; small.shadowOffsetY = 1; small.shadowColor = new Color(0.02f, 0.08f, 0.1f, 0.72f); small.minFilter = small.magFilter = Texture.TextureFilter.Linear;
        fontSmall = generator.generateFont(small); fontSmall.setUseIntegerPositions(false);
        /* 预烘常用字形与英雄相关文字 */
        StringBuilder warm = new StringBuilder(1024);
        warm.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz:/.-+%()[]·|×→•")
                .append(" 凌霄冲突天庭妖盟仙侠对战开始返回确认取消登录账号设置商城灵纹观战福利仙友邮件排位演武英雄装备金石玉券")
                .append("普攻推塔补兵回城插眼药水法宝青赤胜败局级补断江剑宗奥术重铸者织星者玄霄瓦格纳莱拉")
                .append("苍龙混沌魔尊结界功法典籍连招推荐生命攻击法强护甲魔抗移速射程暴击冷却全屏画质声音垂直同步");
        // Hero display names and meta titles, skill names and so on are appended; missing meta
        // keys default to an empty string and add nothing.
        if (names != null) for (JsonValue v : names) warm.append(v.asString());
        if (heroMeta != null) for (JsonValue h0 : heroMeta) {
            warm.append(h0.getString("title", "")).append(h0.getString("passiveName", "")).append(h0.getString("comboName", "")).append(h0.getString("orderTitle", ""));
            JsonValue ab0 = h0.get("skills");
            if (ab0 != null) for (JsonValue a0 : ab0) warm.append(a0.getString("name", ""));
        }
        String warmText = warm.toString();
        glyphLayout.setText(font, warmText);
        glyphLayout.setText(fontSmall, warmText);
        /* 桌面端预烘英雄圆头像 */
        if (desktop) for (String heroId : heroes) prewarmCircleAvatar(heroId);
        // Catching BACK routes the Android back key to keyDown, where it calls back() instead of
        // leaving the app.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        Gdx.input.setInputProcessor(new InputAdapter() {
            public boolean scrolled(float amountX, float amountY) {
                // Only desktop uses the wheel, and never while busy, prompting or a modal is open;
                // in arena battle it scrolls the open shop, otherwise zooms by 0.08 per unit of
                // scroll.
                if (!desktop || busy || host.prompting() || promptModal.open()) return false;
                if (page == Page.BATTLE && adventure == null) {
                    if (battleShopOpen) {
                        pcBattleShop.scroll(amountY);
                        return true;
                    }
                    if (!panelOpen() && !pcBattleHud.hasSubOverlay() && arena != null) {
                        /* 滚轮缩放视野 */
                        arena.zoomBy(amountY * 0.08f);
                        return true;
                    }
                }
                return false;
            }

            public boolean touchDragged(int x, int y, int p) {
                // On mobile an open shop takes every battle drag for its own scrolling.
                if (page == Page.BATTLE && !desktop && battleShopOpen) return pcBattleShop.touchDrag(fromTop(y));
                /* 摇杆拖拽 */
                if (page == Page.BATTLE && !desktop && !panelOpen() && (p == stick || p == drag)) { track(p, x * width / Gdx.graphics.getWidth(), fromTop(y)); return true; }
                /* 小地图拖动跳相机；中键拖动平移相机 */
                if (page == Page.BATTLE && desktop && adventure == null && arena != null) {
                    // Desktop minimap drag: spectators use a fixed 158-square at x 18, y 544 +
                    // margin mapped to 0..14870, so u = 97 gives (79 / 158) × 14870 = 7435;
                    // players use the HUD's own mapping.
                    if (mmDragging) {
                        float u = x * width / Gdx.graphics.getWidth(), v = fromTop(y);
                        boolean sp = frame != null && frame.getBoolean("spectate", false);
                        if (sp) {
                            arena.jumpCamera(MathUtils.clamp((u - 18f) / 158f * 14870f, 0, 14870f), MathUtils.clamp((v - (544f + margin)) / 158f * 14870f, 0, 14870f));
                        } else {
                            arena.jumpCamera(pcBattleHud.minimapWorldX(u), pcBattleHud.minimapWorldY(v));
                        }
                        return true;
                    }
                    if (camDragging) {
                        // World units per screen pixel; Math.max keeps a zero-sized window from
                        // dividing by zero, and the x delta is reversed so the scene follows the
                        // pointer.
                        float dxWorld = arena.viewWorldWidth() / Math.max(1, Gdx.graphics.getWidth());
                        float dyWorld = arena.viewWorldHeight() / Math.max(1, Gdx.graphics.getHeight());
                        arena.panCamera((camDragX - x) * dxWorld, (y - camDragY) * dyWorld);
                        camDragX = x;
                        camDragY = y;
                        return true;
                    }
                }
                // A drag across the full screen width turns the lobby model by 320 degrees: 100 px
                // on a 1600 px screen adds 20.
                if (rotating && page == Page.LOBBY && !busy) { yaw += (x - dragX) * 320f / Gdx.graphics.getWidth(); dragX = x; return true; }
                return false;
            }

            public boolean touchUp(int x, int y, int p, int button) {
                // All drag modes end on any release, whatever the page.
                rotating = false;
                mmDragging = false;
                camDragging = false;
                if (!desktop && battleShopOpen) pcBattleShop.endTouchDrag();
                // Releasing over an open desktop ping wheel goes to the HUD, which decides whether
                // the event is consumed.
                if (page == Page.BATTLE && desktop && adventure == null && pcBattleHud.pingWheelOpen())
                    return pcBattleHud.consumePingWheelUp(GameClient.this, x * width / Gdx.graphics.getWidth(), fromTop(y));
                // Only mobile battle pointers go to release; elsewhere touchUp reports unhandled.
                return page == Page.BATTLE && !desktop && release(p, x * width / Gdx.graphics.getWidth(), fromTop(y), false);
            }

            public boolean touchCancelled(int x, int y, int p, int button) {
                if (!desktop && battleShopOpen) pcBattleShop.endTouchDrag();
                // Cancellation releases the pointer with the cancel flag and zero coordinates
                // regardless of page.
                return release(p, 0, 0, true);
            }

            public boolean touchDown(int x, int y, int p, int button) {
                // Input is swallowed while busy, prompting, or when the buttons belong to another
                // page, so stale buttons cannot fire.
                if (busy || host.prompting() || page != buttonPage) return true;
                float u = x * width / Gdx.graphics.getWidth(), v = fromTop(y); focus = -1; rotating = false;
                if (!desktop && page == Page.BATTLE && battleShopOpen) pcBattleShop.beginTouchDrag(u, v);
                /* 灵纹轮盘浮层先于其它命中处理(含底部/侧栏按钮),保持"模态"语义 */
                if (page == Page.BATTLE && desktop && adventure == null && pcBattleHud.pingWheelOpen()) {
                    // Right-click closes the wheel without choosing; any other button picks the
                    // entry under the cursor.
                    if (button == Input.Buttons.RIGHT) pcBattleHud.closeSubOverlay();
                    else pcBattleHud.finishPingWheel(GameClient.this, u, v);
                    return true;
                }
                /* 按钮先于战场点击处理，从最上层开始命中 */
                for (int i = buttons.size() - 1; i >= 0; i--) {
                    Button b = buttons.get(i);
                    // Any button hit consumes the click, but only the left button activates it.
                    if (b.area.contains(u, v)) { if (button == Input.Buttons.LEFT) activate(b); return true; }
                }
                // An open modal blocks all clicks that miss a button from reaching lobby or
                // battle.
                if (promptModal.open()) return true;
                if (page == Page.LOBBY) { rotating = true; dragX = x; return true; }
                if (page == Page.BATTLE) {
                    boolean sp = frame != null && frame.getBoolean("spectate", false);
                    // Battle clicks do nothing without a frame, while a panel is open, or when a
                    // non-spectator's frame has no hero.
                    if (frame == null || panelOpen() || !sp && (!frame.has("hero") || frame.get("hero").isNull())) return true;
                    if (!desktop) {
                        /* 点在小地图区域:观战时跳相机,否则移动到该处 */
                        float mmX = safeLeft() + 14;
                        float mmW = minimapExpanded ? 248 : 168, mmH = mmW;
                        float mmY = 720 + margin - 12 - mmH;
                        if (adventure == null && u >= mmX && u <= mmX + mmW && v >= mmY && v <= mmY + mmH) {
                            if (sp) {
                                if (arena != null) arena.jumpCamera((u - mmX) * 14870f / mmW, (v - mmY) * 14870f / mmH);
                            } else { aimX = (u - mmX) * 14870f / mmW; aimY = (v - mmY) * 14870f / mmH; action("move", 0); }
                            return true;
                        }
                        // Spectators on mobile never press the joystick, and every other tap is
                        // consumed whether or not press claims it.
                        if (sp) return true;
                        if (press(p, u, v)) return true;
                        return true;
                    }
                    if (adventure != null) {
                        /* 江湖态下 PC 端同样允许点击移动 */
                        aim(x, y);
                        action(button == Input.Buttons.RIGHT ? "right_click" : "move", 0);
                        return true;
                    }
                    // Clicks on HUD panels are consumed so they never turn into world orders.
                    if (!sp && pcBattleHud.containsHudChrome(u, v)) return true;
                    /* 中键拖动平移相机 */
                    if (button == Input.Buttons.MIDDLE) {
                        camDragging = true;
                        camDragX = x;
                        camDragY = y;
                        return true;
                    }
                    boolean altDown = Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT);
                    // Desktop spectators only get minimap camera jumps and drags; every other
                    // click is ignored.
                    if (sp) {
                        float mmX = 18;
                        float mmW = 158;
                        float mmY = 544 + margin;
                        float mmH = 158;
                        if (u >= mmX && u <= mmX + mmW && v >= mmY && v <= mmY + mmH && arena != null) {
                            mmDragging = true;
                            arena.jumpCamera((u - mmX) / mmW * 14870f, (v - mmY) / mmH * 14870f);
                        }
                        return true;
                    }
                    // On the player minimap Alt+left opens a ping wheel, right sends a move to
                    // that world point, and left jumps the camera and starts a minimap drag.
                    if (pcBattleHud.containsMinimap(u, v)) {
                        float wx = pcBattleHud.minimapWorldX(u);
                        float wy = pcBattleHud.minimapWorldY(v);
                        if (altDown && button == Input.Buttons.LEFT) {
                            pcBattleHud.openPingWheel(u, v, wx, wy, false);
                        } else if (button == Input.Buttons.RIGHT) {
                            aimX = wx;
                            aimY = wy;
                            action("move", 0);
                        } else if (button == Input.Buttons.LEFT && arena != null) {
                            mmDragging = true;
                            arena.jumpCamera(wx, wy);
                        }
                        return true;
                    }
                    aim(x, y);
                    /* 灵纹轮盘: Alt+左键在世界点位打开 */
                    if (altDown && button == Input.Buttons.LEFT) {
                        pcBattleHud.openPingWheel(u, v, aimX, aimY, false);
                        return true;
                    }
                    /* 预选技能后左键落点施放 */
                    if (pcBattleHud.armedCastSlot() >= 0) {
                        int slot = pcBattleHud.armedCastSlot();
                        pcBattleHud.setArmedCastSlot(-1);
                        if (button == Input.Buttons.LEFT) action("cast", slot);
                        return true;
                    }
                    /* A-Move 武装后左键 = 攻击移动 */
                    if (pcBattleHud.attackMoveArmed()) {
                        pcBattleHud.setAttackMoveArmed(false);
                        if (button == Input.Buttons.LEFT) {
                            action("attack_move", 0);
                            return true;
                        }
                    }
                    if (button == Input.Buttons.RIGHT) action("right_click", 0);
                    else if (button == Input.Buttons.LEFT) {
                        /* 左键选中落点附近最近的单位 */
                        int pick = -1;
                        float best = 210f;
                        for (JsonValue u0 : frame.get("units")) {
                            if (u0.getBoolean(11) && u0.getBoolean(19)) {
                                float d = Vector2.dst(aimX, aimY, u0.getFloat(3), u0.getFloat(4));
                                if (d < best) {
                                    best = d;
                                    pick = u0.getInt(0);
                                }
                            }
                        }
                        pcBattleHud.setSelectedUnitId(pick);
                    }
                }
                return true;
            }

            public boolean keyTyped(char character) {
                // Typed characters reach only the prompt modal; nothing else handles text input.
                if (promptModal.open()) return promptModal.keyTyped(character);
                return false;
            }

            public boolean keyDown(int keycode) {
                // Every key is swallowed while busy or prompting, so none leaks into menus or
                // battle.
                if (busy || host.prompting()) return true;
                if (promptModal.open()) return promptModal.keyDown(keycode);
                // Back and Escape share back(), which matches the Android key caught in create.
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) { back(); return true; }
                /* PC F11 全屏切换 */
                if (desktop && keycode == Input.Keys.F11) { host.toggleFullscreen(); return true; }
                // Outside battle only lobby hero cycling and desktop Tab/Enter focus navigation
                // apply.
                if (page != Page.BATTLE) {
                    if (page == Page.LOBBY && keycode == Input.Keys.LEFT) { cycleHero(-1); return true; }
                    if (page == Page.LOBBY && keycode == Input.Keys.RIGHT) { cycleHero(1); return true; }
                    if (desktop && !buttons.isEmpty() && buttonPage == page) {
                        if (keycode == Input.Keys.TAB) {
                            boolean shift = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
                            // floorMod wraps focus; with 3 buttons Tab from -1 gives 0, Shift+Tab
                            // from -1 gives floorMod(-1, 3) = 2, and Shift+Tab from 0 also gives
                            // 2.
                            focus = Math.floorMod((focus < 0 && shift ? -1 : focus + (shift ? -1 : 1)), buttons.size());
                            return true;
                        }
                        if (keycode == Input.Keys.ENTER && focus >= 0 && focus < buttons.size()) { activate(buttons.get(focus)); return true; }
                    }
                    return false;
                }
                // Battle keys are swallowed until the first frame arrives.
                if (frame == null) return true;
                boolean sp = frame.getBoolean("spectate", false);
                /* P 商店 */
                if (adventure == null && !sp && (keycode == Input.Keys.P)) { setBattleShopOpen(!battleShopOpen); return true; }
                /* 江湖态下 P 直接发 action=shop */
                if (adventure != null && keycode == Input.Keys.P) { action("shop", 0); return true; }
                /* Tab 战绩面板 */
                if (adventure == null && (keycode == Input.Keys.TAB)) { setBattleScoreOpen(!battleScoreOpen); return true; }
                /* K 键：技能图鉴浮层 */
                if (desktop && adventure == null && !sp && keycode == Input.Keys.K) {
                    // Opening the codex closes shop, score and pause panels so only one overlay is
                    // up at a time.
                    pcBattleHud.toggleSkillCodex();
                    if (pcBattleHud.skillCodexOpen()) { battleShopOpen = false; battleScoreOpen = false; battlePauseOpen = false; }
                    return true;
                }
                boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
                // Ctrl+Z is checked before the panel guard, so undo still works with a panel open.
                if (adventure == null && !sp && ctrl && keycode == Input.Keys.Z) { action("undo", 0); return true; }
                // Past this point spectators and open panels swallow every key.
                if (panelOpen() || sp) return true;
                /* ---- PC 扩展快捷键（非江湖态） ---- */
                if (desktop && adventure == null) {
                    // While a HUD sub-overlay is open the desktop shortcuts below are disabled.
                    if (pcBattleHud.hasSubOverlay()) return true;
                    /* C 统计表 */
                    if (keycode == Input.Keys.C) { pcBattleHud.toggleStats(); return true; }
                    /* Y 摄像锁定切换 */
                    if (keycode == Input.Keys.Y && arena != null) { arena.toggleCameraLock(); return true; }
                    /* Space / F1 相机回到英雄 */
                    if ((keycode == Input.Keys.SPACE || keycode == Input.Keys.F1) && arena != null) { arena.centerCamera(); return true; }
                    /* F2-F5 队友相机跳转 */
                    if (keycode >= Input.Keys.F2 && keycode <= Input.Keys.F5 && arena != null) {
                        // F2..F5 map to allies 0..3; an index past the list is ignored, and a
                        // missing x or y keeps the camera's current coordinate.
                        JsonValue allies = frame.get("allies");
                        if (allies == null || allies.isNull()) allies = cachedAllies;
                        int idx = keycode - Input.Keys.F2;
                        if (allies != null && idx < allies.size) {
                            JsonValue a = allies.get(idx);
                            arena.jumpCamera(a.getFloat("x", arena.x), a.getFloat("y", arena.y));
                        }
                        return true;
                    }
                    /* G 灵纹轮盘 */
                    if (keycode == Input.Keys.G) {
                        aim(Gdx.input.getX(), Gdx.input.getY());
                        pcBattleHud.openPingWheel(mouseU(), mouseV(), aimX, aimY, false);
                        return true;
                    }
                    /* H 原地驻守 */
                    if (keycode == Input.Keys.H) { action("hold", 0); return true; }
                    /* 4 插眼 */
                    if (keycode == Input.Keys.NUM_4) { aim(Gdx.input.getX(), Gdx.input.getY()); action("ward", 0); return true; }
                    /* 1/2/3/5/6/7 物品栏 */
                    int potionSlot = keycode == Input.Keys.NUM_1 ? 0 : keycode == Input.Keys.NUM_2 ? 1 : keycode == Input.Keys.NUM_3 ? 2
                        : keycode == Input.Keys.NUM_5 ? 3 : keycode == Input.Keys.NUM_6 ? 4 : keycode == Input.Keys.NUM_7 ? 5 : -1;
                    if (potionSlot >= 0) { aim(Gdx.input.getX(), Gdx.input.getY()); action("item", potionSlot); return true; }
                    /* A 攻击移动：首次按下武装，再按下立即执行 */
                    if (keycode == Input.Keys.A) {
                        if (pcBattleHud.attackMoveArmed()) {
                            pcBattleHud.setAttackMoveArmed(false);
                            aim(Gdx.input.getX(), Gdx.input.getY());
                            action("attack_move", 0);
                        } else {
                            pcBattleHud.setAttackMoveArmed(true);
                        }
                        return true;
                    }
                }
                /* 江湖态按键 */
                if (adventure != null) {
                    if (keycode == Input.Keys.M) action("map", 0);
                    if (keycode == Input.Keys.V) action("interact", 0);
                    if (keycode == Input.Keys.T) action("dodge", 0);
                    if (keycode == Input.Keys.N) action("fly", 0);
                    /* 1-6 物品栏 */
                    if (keycode >= Input.Keys.NUM_1 && keycode <= Input.Keys.NUM_6) {
                        aim(Gdx.input.getX(), Gdx.input.getY());
                        action("item", keycode - Input.Keys.NUM_1);
                    }
                }
                /* QWERDF 技能位：Ctrl+QWER 学习，否则预选或直接施放 */
                String key = Input.Keys.toString(keycode);
                int slot = key != null && key.length() == 1 ? "QWERDF".indexOf(key) : -1;
                if (slot >= 0 || keycode == Input.Keys.A) aim(Gdx.input.getX(), Gdx.input.getY());
                if (slot >= 0) {
                    if (slot < 4 && ctrl) action("learn", slot);
                    else if (desktop && adventure == null && !pcSettings.quickCast() && pcBattleHud.armedCastSlot() != slot)
                        pcBattleHud.setArmedCastSlot(slot);
                    else { pcBattleHud.setArmedCastSlot(-1); action("cast", slot); }
                }
                if (keycode == Input.Keys.B) action("recall", 0);
                /* A 键在 PC 野外对局已单独处理，此处只管其余情形 */
                if (keycode == Input.Keys.A && (!desktop || adventure != null)) action("attack", 0);
                if (keycode == Input.Keys.SPACE) return true;
                if (keycode == Input.Keys.S) action("stop", 0);
                return true;
            }
        });
        // The hybrid host is attached only after the input processor is set, under the same
        // condition that selected HYBRID_IDLE.
        if (host.hybridWebUi() && !hybridFallback) host.onHybridAttach(this);
    }

}
