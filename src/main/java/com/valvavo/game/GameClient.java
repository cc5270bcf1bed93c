/*
 * Holds the top-level state of a libGDX game client that also acts as a UiCanvas: which Page
 * screen is showing, a pooled list of touch Buttons for that screen, the PC view objects, texture
 * and JSON caches, battle input state and a fixed colour palette. The constructor sets only the
 * Host and the desktop flag, so every other field starts at its declared value. Account jobs go to
 * one daemon thread, so they run one at a time in the order they are submitted, apart from the
 * libGDX render thread. Each Button ties a Rectangle hit area to a label and a Runnable.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import okhttp3.HttpUrl;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * As an ApplicationAdapter, libGDX calls its lifecycle methods on the render thread, so state
 * touched by the worker thread is crossing threads.
 */
public final class GameClient extends ApplicationAdapter implements UiCanvas {
  /** 玩家反馈页 */
  private Feedback feedback;
  /** 福利页 */
  private Welfare welfare;
  /**
   * Every screen the client can show; page holds the current one and buttonPage the one the button
   * list was built for.
   */
  private enum Page { HYBRID_IDLE, GATE, LOBBY, HALL, PARTY, ACCOUNT, HEROES, ROLES, PROFILE, WELFARE, ROOM, BATTLE, OVER, FEEDBACK }

  private final HallModule hall = new HallModule();

  /** 组队界面 */
  private final PartyModule partyUi = new PartyModule();
  /** 组队会话 */
  private PartySession partySession;

  /** PC设置 */
  private PcSettings pcSettings;
  /**
   * The PC views below are final and built when the client is constructed, so none of them is ever
   * null, unlike feedback, welfare or cliInspector.
   */
  private final PcPromptModal promptModal = new PcPromptModal();
  private final PcLoginView pcLogin = new PcLoginView();
  private final PcLobbyView pcLobbyView = new PcLobbyView();
  private final PcHeroCodexView pcHeroCodex = new PcHeroCodexView();
  private final PcBattleHud pcBattleHud = new PcBattleHud();
  private final PcBattleShop pcBattleShop = new PcBattleShop();
  private final PcBattleScoreboard pcBattleScoreboard = new PcBattleScoreboard();
  private final PcSettlementView pcSettlement = new PcSettlementView();
  /** 管理员命令行 */
  private PcCliInspector cliInspector;
  /** 小地图拖拽状态 */
  private boolean mmDragging;
  /** 摄像机拖拽状态 */
  private boolean camDragging;
  private float camDragX, camDragY;
  /**
   * Final and set once in the constructor, so a client keeps the same desktop or mobile behaviour
   * for its whole life.
   */
  private final boolean desktop;

  /** 静态 UI 图片缓存 */
  private final HashMap<String, Texture> art = new HashMap<>();
  /**
   * A HashSet keeps each key at most once, so adding a key a second time leaves the set unchanged.
   */
  private final HashSet<String> missingArt = new HashSet<>();

  /**
   * Not final, so this default can be replaced at runtime.
   */
  private String appVersion = "1.1.0";

  private float margin;
  private float fontScale;
  private float fontSmallScale;
  private float yaw = 12;
  private float dragX;
  private boolean rotating;
  private boolean handCursor;
  /**
   * Starts at -1, which is below every list index, so no button counts as focused at startup.
   */
  private int focus = -1;
  /** The page represented by the current {@link #buttons} list. */
  private Page buttonPage;

  /**
   * Starts at GATE, not at the first enum constant HYBRID_IDLE.
   */
  private Page page = Page.GATE;
  private final Host host;
  /** Account work runs on a dedicated daemon thread so the user interface never blocks. */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
    Thread thread = new Thread(job, "game-account");
    thread.setDaemon(true);
    return thread;
  });
  /** Buttons are reused from a pool to avoid per-frame allocation. */
  private final ArrayList<Button> buttons = new ArrayList<>();
  private final ArrayList<Button> buttonPool = new ArrayList<>();
  /**
   * Plain int with no bounds of its own; any code reading buttonPool by this index has to keep it
   * within the pool's size.
   */
  private int buttonPoolCursor;

  /** Touch area with a label and a tap action. */
  private static final class Button {
    /**
     * The reference is final, but the Rectangle's own fields can still change. label and tap are
     * not final, so a pooled Button can take a new label and action without being reallocated.
     */
    final Rectangle area;
    String label;
    Runnable tap;

    Button(Rectangle area, String label, Runnable tap) {
      this.area = area;
      this.label = label;
      this.tap = tap;
    }

    /**
     * Gives an empty label rather than null, so callers that read label() never have to check for
     * null.
     */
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

  /**
   * Like Runnable, except that run may throw checked exceptions, so a job can pass a failure up to
   * whatever code runs it instead of catching it inside.
   */
  private interface Work {
    void run() throws Exception;
  }

  private final HashMap<String, Texture> portraits = new HashMap<>();
  private final HashMap<String, String> regions = new HashMap<>();
  private final ArrayList<String> regionIds = new ArrayList<>();
  private final ArrayList<String> heroes = new ArrayList<>();
  private final GlyphLayout glyphLayout = new GlyphLayout();
  /**
   * These JSON trees stay null until they are assigned, so any read has to allow for null before
   * the data arrives.
   */
  private JsonValue names, heroMeta, roles, assets, history, seat, frame, cachedScoreboard, cachedAllies, lobbyAssets, lobbyRank, lobbyFriends,
      cachedHeroSkills, cachedHeroSpells, cachedHeroShopItems, cachedHeroRanges,
      cachedHeroSkillCosts, cachedHeroMaxCd;

  /** Smoothed frame rate. */
  private float smoothFps = 60;

  private String hero = "pk_jianxian";
  private boolean hybridFallback;
  private String hybridMatchId = "";
  /** Last selected local/online setup. */
  private String lastLocalMode = "classic_5v5";
  private String lastLocalAi = "normal";
  private String lastOnlineMapMode = "5v5";
  private String lastOnlineRuleset = "bot";
  private String lastOnlineAiTier = "normal";
  private String selectedGateRegion = "kunlun_1";
  private int steps;

  /** Persisted client preferences. */
  private Preferences prefs;
  /**
   * Defaults used until prefs supplies stored values.
   */
  private int qualityLevel = 1;
  private boolean showFps = true;
  /** Whether the left thumbstick re-anchors under the first touch point. */
  private boolean floatingJoystick = true;
  private boolean gateRegionOpen;
  private boolean gateAuthOpen;
  private boolean gateCadpaOpen;
  private boolean gateNoticeOpen;
  private boolean mobileFriendsExpanded;
  private boolean mobileHeroInspect;
  private boolean battlePauseOpen;
  private boolean minimapExpanded;
  /**
   * Used together with floatingJoystick and stickFloatingActive to track where the floating stick
   * is currently anchored.
   */
  private float stickOriginU, stickOriginV;
  private boolean stickFloatingActive;
  private String pingToast = "";
  private float pingToastUntil;
  private Account account;
  private GameAudio audio;
  private Room room;
  private FreeTypeFontGenerator generator;
  private BitmapFont font;
  private BitmapFont fontSmall;
  private Texture white;
  private Texture gate;
  private Texture gradV, gradH, goldGradV, softGlow;
  private Texture roundFillTex, roundBorderTex, pillFillTex, pillBorderTex;
  private NinePatch roundFill, roundBorder, pillFill, pillBorder;
  private SpriteBatch batch;
  private Arena arena;
  private Simulation sim;
  private AdventureHost adventure;
  private Texture disk;
  private JsonValue controlLayout;
  /**
   * stick, drag, skill and attacking all start at -1, below any list index or libGDX pointer index
   * (those start at 0), so they read as unassigned until set.
   */
  private int stick = -1;
  private int drag = -1;
  private int skill = -1;
  private float stickDX, stickDY;
  private float dragU, dragV;
  private float nextWalk, attackAt;
  private int attacking = -1;

  private static final Color HEALTH = Color.valueOf("45d795");
  /**
   * Color.valueOf reads RRGGBB or RRGGBBAA hex. A six-digit value is opaque; in an eight-digit one
   * the last pair is alpha, so here 0x9e = 158 gives alpha 158/255 ≈ 0.62.
   */
  private static final Color PAD = Color.valueOf("103c429e");
  private static final Color COOLDOWN_DIM = Color.valueOf("061d297a");
  private static final Color DEEP_JADE = Color.valueOf("0d343ce6");
  private static final Color SAPPHIRE = Color.valueOf("133870e0");
  private static final Color SAPPHIRE_RIM = Color.valueOf("7ccdffb8");
  private static final Color GOLD_LIGHT = Color.valueOf("fff0ba");
  /** Wing gradient endpoints. */
  private static final Color WING_GOLD = Color.valueOf("b88b32f2");
  private static final Color WING_GOLD_DARK = Color.valueOf("7d5a1cf2");
  private static final Color SILVER = Color.valueOf("cbd5e1");
  /** Scrim used behind modal overlays. */
  private static final Color SCRIM_DARK = Color.valueOf("061824bd");
  /** CADPA health-advisory overlay palette: alert yellow panel and the dark brown text it pairs with. */
  private static final Color CADPA_YELLOW = Color.valueOf("eab308");
  private static final Color CADPA_TEXT = Color.valueOf("854d0e");
  /** Team accent colours. */
  private static final Color BLUE_TEAM = Color.valueOf("5df2f5");
  private static final Color RED_TEAM = Color.valueOf("ff6e6e");
  /** Panel edge accent. */
  private static final Color PANEL_EDGE = Color.valueOf("185058e6");
  /** Hero-pedestal glow. */
  private static final Color PEDESTAL_GLOW = Color.valueOf("5df2f528");
  /** Gate header backdrop and title-plate fill. */
  private static final Color HEADER_SCRIM = Color.valueOf("0b2e36b8");
  private static final Color TITLEPLATE_BG = Color.valueOf("0d323ac8");
  /** Gate hero-orb aura and action-dock fill. */
  private static final Color ORB_AURA = Color.valueOf("f5c96a48");
  private static final Color DOCK_BG = Color.valueOf("09242cd8");
  /** Thin brass guide line. */
  private static final Color GOLD_LINE = Color.valueOf("dfb65866");
  /** Hairline divider tint (distinct from the {@link #GOLD_LINE} guides). */
  private static final Color GOLD_DIV = Color.valueOf("dfb65855");
  /** Scrim over the map. */
  private static final Color MAP_TINT = Color.valueOf("08262e30");
  /** Brass hairline column divider. */
  private static final Color CAP_DIV = Color.valueOf("efce8270");
  /**
   * These strings start empty rather than null, so they can be compared or measured before
   * anything assigns them.
   */
  private String message = "", secret = "", secretTitle = "", end = "";
  /**
   * All of these flags start false.
   */
  private boolean busy, online, closed, configurable, hasGuest, hasSession, localGuest, suspended, battleShopOpen, battleScoreOpen;
  private long expires;
  private long nextHeartbeat;
  /**
   * width, clock and until all start at 0.
   */
  private float width, clock, until;
  private float aimX = 1100, aimY = 1100;

  private static final float MAP = 14_870f;

  private static final Color GOLD = Color.valueOf("efce82");
  private static final Color JADE = Color.valueOf("103c42f2");
  private static final Color MINT = Color.valueOf("a8e7d4");
  private static final Color INK = Color.valueOf("123c3c");
  private static final Color RIM = Color.valueOf("6da99c");
  private static final Color PAPER = Color.valueOf("e8efe4");
  private static final Color RED = Color.valueOf("ef8367");
  private static final Color AZURE = Color.valueOf("61cfdf");
  private static final Color SHADE = Color.valueOf("082f3677");
  /** Selected roster chip fill. */
  private static final Color SELECTED = Color.valueOf("25675f");

  /**
   * Sets up no fonts, textures, batch or account here, so all of these stay null after
   * construction; libGDX GL objects need a live GL context, which a constructor cannot count on.
   */
  public GameClient(Host host) {
    this.host = host;
    // The literal comes first so that a null from host.device() gives false instead of a
    // NullPointerException; any value other than exactly "pc", including "PC", counts as
    // non-desktop.
    desktop = "pc".equals(host.device());
  }

  /*
   * Sets up a libGDX client: create() resolves the game service origin, reads preferences and
   * bundled JSON data, builds procedural textures, nine-patches and two FreeType fonts, then
   * installs one input processor. That processor routes every touch, mouse, scroll and key event by
   * the current Page, by desktop versus mobile, and by battle sub-state (frame, arena, adventure,
   * open panels and overlays). Handlers share mutable fields such as aimX/aimY, focus, the drag
   * flags and the buttons list with the rest of the class. Screen x is scaled into a virtual UI
   * space by width / screen width, and y goes through fromTop, before any hit test.
   */
  /**
   * Serves as the application listener and as the UiCanvas passed back into HUD and hybrid-host
   * callbacks via GameClient.this.
   */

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
        if (heroMeta != null) for (JsonValue meta : heroMeta) {
            warm.append(meta.getString("title", "")).append(meta.getString("passiveName", "")).append(meta.getString("comboName", "")).append(meta.getString("orderTitle", ""));
            JsonValue metaSkills = meta.get("skills");
            if (metaSkills != null) for (JsonValue skillDef : metaSkills) warm.append(skillDef.getString("name", ""));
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
                            arena.jumpCamera(MathUtils.clamp((u - 18f) / 158f * MAP, 0, MAP), MathUtils.clamp((v - (544f + margin)) / 158f * MAP, 0, MAP));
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
                                if (arena != null) arena.jumpCamera((u - mmX) * MAP / mmW, (v - mmY) * MAP / mmH);
                            } else { aimX = (u - mmX) * MAP / mmW; aimY = (v - mmY) * MAP / mmH; action("move", 0); }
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
                            arena.jumpCamera((u - mmX) / mmW * MAP, (v - mmY) / mmH * MAP);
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
                            JsonValue ally = allies.get(idx);
                            arena.jumpCamera(ally.getFloat("x", arena.x), ally.getFloat("y", arena.y));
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

  /*
   * A libGDX client that holds the current screen in a page state machine, keeps a list of tappable
   * buttons, runs account work on a background thread, and caches textures by name, while drawing
   * everything through one SpriteBatch. Account calls go through task: the work runs on the single
   * worker thread, and its result is posted back to the render thread. There the busy flag is
   * cleared, the credential flags are reread through readStatus, and the page may be reset to GATE.
   * Textures load lazily into art, and missingArt remembers absent files so their existence is not
   * checked again. evictLobbyArt disposes the lobby entries so that the same loaders can reload them
   * later. All drawing uses a world space 720 units tall, plus margin above and below, which resize
   * sets up on the batch projection.
   */
  /**
   * Supplies the UiCanvas primitives notice, rect and outline on top of the shared batch and the
   * white texture.
   */

    /**
     * Focus is cleared before the tap runs, so a tap that rebuilds the button list cannot leave a
     * stale index highlighted.
     */
    private void activate(Button button) {
        focus = -1;
        if (!host.silent()) audio.click();   // 静音时不播点击音
        button.tap.run();
    }

    /**
     * Maps a pixel y (0 at the top) into the ortho range -margin..720+margin; e.g. with margin 60
     * and an 840 px tall window, y=0 gives 780 and y=840 gives -60.
     */
    float fromTop(int y) {return 720 + margin - (720 + margin * 2) * y / Gdx.graphics.getHeight();}

    // 指针坐标换算到世界单位
    float mouseU() {return Gdx.input.getX() * width / Math.max(1, Gdx.graphics.getWidth());}

    /**
     * Uses fromTop so the pointer shares the batch's vertical mapping, margin included.
     */
    float mouseV() {return fromTop(Gdx.input.getY());}

    /**
     * Hover is reported only on desktop, and never while a task is busy or the host is prompting;
     * the edges are inclusive.
     */
    boolean hover(float x, float y, float w, float h) {
        if (!desktop || busy || host.prompting()) return false;
        float mx = mouseU(), my = mouseV();
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * A focus index past the end of the list, or any busy state, drops focus; the outline is drawn
     * 3 units outside the button with thickness 2.
     */
    private void updateFocus() {
        if (!desktop) return;
        if (focus >= buttons.size() || busy) focus = -1;
        if (focus >= 0) {
            Rectangle r = buttons.get(focus).area;
            outline(r.x - 3, r.y - 3, r.width + 6, r.height + 6, 2, Color.WHITE);
        }
        // 悬停在按钮上时显示手型光标
        boolean hand = false;
        for (Button b : buttons) {
            Rectangle r = b.area;
            if (hover(r.x, r.y, r.width, r.height)) {hand = true; break;}
        }
        // The system cursor is changed only when the hover state flips, and handCursor caches the
        // last value set.
        if (hand != handCursor) {
            Gdx.graphics.setSystemCursor(hand ? Cursor.SystemCursor.Hand : Cursor.SystemCursor.Arrow);
            handCursor = hand;
        }
    }

    /**
     * Takes the ground point from arena.pick and stores its negated z as aimY; arena must already
     * exist.
     */
    private void aim(int x, int y) {
        Vector3 dest = arena.pick(x, y);
        aimX = dest.x;
        aimY = -dest.z;
    }

    @Override
    public void resize(int w, int h) {
        // A zero or negative size skips the layout work entirely, leaving the last projection in
        // place.
        if (w <= 0 || h <= 0) return;
        resetTouch();
        controlLayout = null;   // 布局参数随尺寸变
        // 设计分辨率 960×720；桌面窗口较高时扩展竖向视野
        float target = desktop ? MathUtils.clamp(720 + (h - 760) * 0.3f, 720, 900) : 720;
        float scale = Math.min(w / 960f, h / target);
        width = w / scale;
        // For a 2400×1080 phone: target 720, scale = min(2.5, 1.5) = 1.5, width 1600, margin 0, so
        // extra width goes sideways and extra height goes to margin.
        margin = (h / scale - 720) * 0.5f;   // 超长屏竖向留白
        batch.getProjectionMatrix().setToOrtho2D(0, -margin, width, 720 + margin * 2);
        buttonPage = null;
        // 混合模式：把尺寸变化通知宿主
        if (host.hybridWebUi() && !hybridFallback)
            host.onHybridResize(w, h);
    }
    // 混合模式回退到原生自绘 UI
    public void exitHybridFallback() {
        // Runs once; afterwards resize stops forwarding sizes to the host, and only a HYBRID_IDLE
        // page is moved to GATE, so other pages are kept.
        if (hybridFallback) return;
        hybridFallback = true;
        readStatus();
        if (page == Page.HYBRID_IDLE) page = Page.GATE;
    }

    /**
     * All three flags are reset first, so an empty origin, smoke mode or a read failure always
     * leaves them false.
     */
    private void readStatus() {
        localGuest = false;
        hasSession = false;
        hasGuest = false;
        if (account.origin.isEmpty() || host.smoke()) return;
        try {
            hasSession = account.hasSession();
            hasGuest = account.hasGuest();
            localGuest = account.localGuest();
        } catch (RuntimeException e) {
            // 读取本地凭据失败时提示改用账号登录
            notice("无法读取本机凭据，请使用账号登录");
        }
    }

    @Override
    public void notice(String text) {
        message = text;
        until = clock + 5f;
    }

    private void task(Work work, Runnable done) {
        // A call made while another task is running is dropped silently, with no queueing and no
        // notice.
        if (busy) return;
        busy = true;
        message = "";
        secret = "";
        worker.submit(() -> {
            try {
                work.run();
                // Both outcomes are posted to the render thread, so page and flag state is only
                // touched there; the closed check makes results that arrive after shutdown do
                // nothing.
                Gdx.app.postRunnable(() -> {
                    if (closed) return;
                    busy = false;
                    readStatus();
                    // done runs after readStatus, so it sees the fresh credential flags.
                    done.run();
                    if (suspended) {
                        secret = "";
                    }
                });
            } catch (Exception e) {
                Gdx.app.postRunnable(() -> {
                    if (closed) return;
                    busy = false;
                    readStatus();
                    if (e instanceof Account.Failure) {
                        int code = ((Account.Failure) e).code;
                        // Code 11013 returns before any notice is set, so handleKickedByOtherLogin
                        // alone decides what the user sees.
                        if (code == 11013) {
                            handleKickedByOtherLogin(e.getMessage());
                            return;
                        }
                        // The local session is cleared and the page goes back to GATE, but the
                        // code then falls through, so the notice below is still shown.
                        if (code == 11002 || code == 11003) {
                            account.clearLocalSession();
                            readStatus();
                            online = false;
                            feedback = null;
                            page = Page.GATE;
                        }
                    }
                    notice(failureText(e));
                });
            }
        });
    }

    /** The notice for a failed task or background fetch. */
    String failureText(Exception e) {
        String detail = e.getMessage();
        // The exception's own text is shown only for IOException or IllegalStateException
        // messages that contain at least one CJK ideograph (U+4E00–U+9FA5); an IOException with a
        // Latin-only message, or any other exception, gets the fixed text instead.
        boolean network = e instanceof IOException || e instanceof IllegalStateException;
        return network && detail != null && detail.matches(".*[\u4e00-\u9fa5].*")
                ? detail : "未能连接游戏服务，请稍后重试";
    }

    @Override
    public void rect(float x, float y, float w, float h, Color c) {batch.setColor(c);batch.draw(white, x, y, w, h);batch.setColor(Color.WHITE);}

    @Override
    public void outline(float x, float y, float w, float h, float t, Color c) {rect(x, y, w, t, c);rect(x, y + h - t, w, t, c);rect(x, y, t, h, c);rect(x + w - t, y, t, h, c);}

    Texture artwork(String name) {
        // computeIfAbsent loads once and caches the result; the Texture constructor throws on a
        // missing file, so callers unsure of existence should use tryPcArt instead.
        return art.computeIfAbsent(name, key -> {
            // bg_, card_ and mode_ names and minimap_rift resolve to .jpg, and everything else to
            // .png; tryPcArt repeats this rule and must stay in step.
            String ext = key.startsWith("bg_") || key.startsWith("card_") || key.startsWith("mode_") || key.equals("minimap_rift") ? ".jpg" : ".png";
            Texture texture = new Texture(Gdx.files.internal("pc/" + key + ext), true);
            texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            return texture;
        });
    }

    // 可选 pc 贴图：缺失返回 null 并记入缺失集合
    Texture tryPcArt(String name) {
        // Its existence check runs before artwork is called, so a missing file is recorded instead
        // of throwing; the miss key gets a "pc/" prefix that bare art keys never have.
        if (art.containsKey(name)) return art.get(name);
        String missKey = "pc/" + name;
        if (missingArt.contains(missKey)) return null;
        String ext = name.startsWith("bg_") || name.startsWith("card_") || name.startsWith("mode_") || name.equals("minimap_rift") ? ".jpg" : ".png";
        FileHandle file = Gdx.files.internal("pc/" + name + ext);
        if (!file.exists()) { missingArt.add(missKey); return null; }
        return artwork(name);
    }

    // 英雄卡图：优先 pc 版，回退 mobile 的 jpg/png
    Texture tryHeroCard(String heroId) {
        // card_ names resolve to .jpg under pc; after that, mobile .jpg is tried before mobile
        // .png.
        Texture t = tryPcArt("card_" + heroId);
        if (t != null) return t;
        t = mobileArt("card_" + heroId + ".jpg");
        return t != null ? t : mobileArt("card_" + heroId + ".png");
    }

    // 模式图：优先 pc 版，缺失回退 mobile；全缺返 null。
    Texture tryModeArt(String modeArtName) {
        Texture t = tryPcArt(modeArtName);       // pc/{name}.png/.jpg
        if (t != null) return t;
        t = mobileArt(modeArtName + ".jpg");      // mobile/{name}.jpg
        return t != null ? t : mobileArt(modeArtName + ".png");
    }

    // 排位大厅背景：优先 pc 图，回退移动端大厅图。
    Texture tryRankedBg() {
        Texture t = tryPcArt("bg_ranked_hall");
        return t != null ? t : mobileArt("lobby_hall_xianxia.jpg");
    }

    // 排位徽章：优先 pc 龙凤太极徽章，回退移动端圆牌。
    Texture tryRankedCrest() {
        Texture t = tryPcArt("orb_pc_v4_dragon_phoenix_taiji");
        return t != null ? t : mobileArt("medallion_match.png");
    }

    // 冒险图标：adventure/{name}.png，先查缓存，缺失返 null
    Texture tryAdventureIcon(String name) {
        String key = "adventure/" + name;
        if (art.containsKey(key)) return art.get(key);
        if (missingArt.contains(key)) return null;
        FileHandle file = Gdx.files.internal(key + ".png");
        if (!file.exists()) { missingArt.add(key); return null; }
        Texture texture = new Texture(file, true);
        texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        art.put(key, texture);
        return texture;
    }

    // 生成圆角矩形纹理（抗锯齿 SDF）；stroke > 0 时只生成描边
    private static Texture makeRoundRectTexture(int size, float radius, float stroke) {
        // For each pixel, dx and dy measure how far it lies outside the inner square that is inset
        // by radius, and dist is its signed distance to the rounded edge; 0.5 − dist gives a
        // one-pixel antialiased ramp. Example size 32, radius 8: half 15.5, inner 7.5; pixel (0,0)
        // has dist ≈ 3.3 and alpha 0, and pixel (15,0) has dist 0 and alpha 0.5.
        Texture texture = new Texture(new ManagedPixmapData(() -> {
            Pixmap pix = new Pixmap(size, size, Pixmap.Format.RGBA8888);
            float half = (size - 1) * 0.5f;
            float inner = half - radius;
            for (int py = 0; py < size; py++) {
                for (int px = 0; px < size; px++) {
                    float dx = Math.max(0f, Math.abs(px - half) - inner);
                    float dy = Math.max(0f, Math.abs(py - half) - inner);
                    float dist = (float) Math.sqrt(dx * dx + dy * dy) - radius;
                    float alpha;
                    if (stroke <= 0f) {
                        alpha = MathUtils.clamp(0.5f - dist, 0f, 1f);
                    } else {
                        // 描边：填充轮廓减内缩轮廓，得环带
                        float outerA = MathUtils.clamp(0.5f - dist, 0f, 1f);
                        // Shifting dist by stroke gives a shape inset by stroke; subtracting its
                        // alpha from the outer alpha leaves a ring about stroke pixels wide.
                        float innerA = MathUtils.clamp(0.5f - (dist + stroke), 0f, 1f);
                        alpha = Math.max(0f, outerA - innerA);
                    }
                    pix.setColor(1f, 1f, 1f, alpha);
                    pix.drawPixel(px, py);
                }
            }
            return pix;
        }, false));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return texture;
    }

    // 竖向渐变：fadeUp 时上下翻转绘制
    void drawGradV(float x, float y, float w, float h, float alpha, boolean fadeUp) {
        batch.setColor(1f, 1f, 1f, alpha);
        if (fadeUp) {
            // A negative height draws from the top edge downward, which flips the gradient
            // vertically.
            batch.draw(gradV, x, y + h, w, -h);
        } else {
            batch.draw(gradV, x, y, w, h);
        }
        batch.setColor(Color.WHITE);
    }

    // 主按钮金色渐变，hover 时更亮
    void drawGoldGrad(float x, float y, float w, float h, boolean hover) {
        batch.setColor(hover ? 1.0f : 0.97f, hover ? 0.99f : 0.94f, hover ? 0.92f : 0.88f, 1f);
        batch.draw(goldGradV, x, y, w, h);
        batch.setColor(Color.WHITE);
    }

    // 发光绘制（中心径向）
    void drawSoftGlow(float cx, float cy, float rx, float ry, Color c) {batch.setColor(c);batch.draw(softGlow, cx - rx, cy - ry, rx * 2, ry * 2);batch.setColor(Color.WHITE);}

    // 圆角填充/描边；尺寸过小时退回直角
    void drawRoundFill(float x, float y, float w, float h, Color c) {batch.setColor(c);if (w >= 18 && h >= 18) {roundFill.draw(batch, x, y, w, h);} else {batch.draw(white, x, y, w, h);}batch.setColor(Color.WHITE);}
    void drawRoundBorder(float x, float y, float w, float h, Color c) {batch.setColor(c);if (w >= 18 && h >= 18) {roundBorder.draw(batch, x, y, w, h);} else {outline(x, y, w, h, 1, c);}batch.setColor(Color.WHITE);}

    // 药丸填充/描边；尺寸不足时依次退回圆角、直角
    void drawPillFill(float x, float y, float w, float h, Color c) {
        batch.setColor(c);
        // Each step down is taken when its size threshold is not met: pill needs 22×20, round
        // needs 18×18, otherwise a square.
        if (w >= 22 && h >= 20) pillFill.draw(batch, x, y, w, h);
        else if (w >= 18 && h >= 18) roundFill.draw(batch, x, y, w, h);
        else batch.draw(white, x, y, w, h);
        batch.setColor(Color.WHITE);
    }

    void drawPillBorder(float x, float y, float w, float h, Color c) {
        batch.setColor(c);
        if (w >= 22 && h >= 20) pillBorder.draw(batch, x, y, w, h);
        else if (w >= 18 && h >= 18) roundBorder.draw(batch, x, y, w, h);
        else outline(x, y, w, h, 1, c);
        batch.setColor(Color.WHITE);
    }

    void drawTex(Texture tex, float x, float y, float w, float h) {
        if (tex != null) batch.draw(tex, x, y, w, h);
    }

    // 保比例裁切铺满绘制；focusY 为竖向裁剪参考点 [0,1]，横向居中
    void drawTexCover(Texture tex, float x, float y, float w, float h, float focusY) {
        // Example with a 1024×512 texture: a 300×300 box gives sw 512, sx 256 (centre crop); a
        // 400×100 box gives sh 256, sy = round(256·focusY), where 0 keeps the top rows of the
        // image and 1 the bottom rows.
        if (tex == null || w <= 0 || h <= 0) return;
        int tw = tex.getWidth(), th = tex.getHeight();
        float srcAspect = tw / (float) Math.max(1, th);
        float dstAspect = w / h;
        int sx = 0, sy = 0, sw = tw, sh = th;
        if (dstAspect > srcAspect) {
            sh = Math.max(1, Math.round(tw / dstAspect));
            sy = MathUtils.clamp(Math.round((th - sh) * focusY), 0, Math.max(0, th - sh));
        } else if (dstAspect < srcAspect) {
            sw = Math.max(1, Math.round(th * dstAspect));
            sx = MathUtils.clamp((tw - sw) / 2, 0, Math.max(0, tw - sw));
        }
        batch.draw(tex, x, y, w, h, sx, sy, sw, sh, false, false);
    }

    // 按 tint 染色绘制
    void drawTexTinted(Texture tex, float x, float y, float w, float h, Color tint) {
        if (tex == null) return;
        batch.setColor(tint);
        batch.draw(tex, x, y, w, h);
        batch.setColor(Color.WHITE);
    }

    /**
     * name includes its extension here, unlike tryPcArt; each outcome, loaded or missing, is
     * cached under the "mobile/" key.
     */
    Texture mobileArt(String name) {
        String key = "mobile/" + name;
        Texture existing = art.get(key);
        if (existing != null) return existing;
        if (missingArt.contains(key)) return null;
        FileHandle file = Gdx.files.internal(key);
        if (!file.exists()) { missingArt.add(key); return null; }
        Texture texture = new Texture(file, true);
        texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        art.put(key, texture);
        return texture;
    }

    // 共用图：桌面先试 pc，再试 mobile/{name}{ext}，最后再试 pc
    Texture trySharedArt(String baseName, String ext) {
        // On desktop, a pc miss is cached, so the final tryPcArt returns null at once; other
        // platforms try pc only after mobile.
        if (desktop) {
            Texture t = tryPcArt(baseName);
            if (t != null) return t;
        }
        Texture m = mobileArt(baseName + ext);
        return m != null ? m : tryPcArt(baseName);
    }

    // 分路图标
    Texture tryLaneIcon(String lane) {
        if (lane == null || lane.isEmpty()) return null;
        // "support" maps to lane_sup, and any other lane is appended, e.g. "mid" becomes lane_mid.
        String key = "support".equals(lane) ? "lane_sup" : ("lane_" + lane);
        return trySharedArt(key, ".png");
    }

    // 写入剪贴板，不可用或失败时返回 false
    boolean copyClipboard(String text) {
        try {
            if (Gdx.app == null || Gdx.app.getClipboard() == null) return false;
            Gdx.app.getClipboard().setContents(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 移动端安全区（世界单位；桌面为 0）。
    // Gdx.graphics.getSafeInset* 返回物理像素，需按当前缩放折算回世界单位。
    float safeLeft() {return desktop ? 0 : Gdx.graphics.getSafeInsetLeft() * width / Math.max(1, Gdx.graphics.getWidth());}

    float safeRight() {return desktop ? 0 : Gdx.graphics.getSafeInsetRight() * width / Math.max(1, Gdx.graphics.getWidth());}

    /**
     * qualityLevel is applied only when the arena is first created.
     */
    private Arena ensureArena() {
        if (arena == null) {
            arena = new Arena(!desktop);
            arena.setQuality(qualityLevel);
        }
        return arena;
    }

    /**
     * Bare bg_/card_/mode_ keys match cached pc art, while mobile keys must match the listed
     * prefixes; adventure/ keys and other pc names are never counted as lobby art.
     */
    static boolean isLobbyArtKey(String k) {
        if (k.startsWith("bg_") || k.startsWith("card_") || k.startsWith("mode_")) return true;
        if (!k.startsWith("mobile/")) return false;
        return k.startsWith("mobile/lobby_")
            || k.startsWith("mobile/promo_")
            || k.startsWith("mobile/nav_")
            || k.startsWith("mobile/medallion_")
            || k.startsWith("mobile/btn_")
            || k.startsWith("mobile/avatar_frame_")
            || k.startsWith("mobile/currency_")
            || k.startsWith("mobile/card_")
            || k.startsWith("mobile/mode_")
            || k.startsWith("mobile/stage_")
            || k.startsWith("mobile/adv_")
            || k.startsWith("mobile/victory_")
            || k.startsWith("mobile/defeat_")
            || k.equals("mobile/icon_events.png")
            || k.equals("mobile/icon_friends.png");
    }

    // 释放大厅 UI 贴图；之后由 artwork/mobileArt/tryPcArt 按需重新加载
    private void evictLobbyArt() {
        // The iterator's remove is used so entries can be dropped during the scan; each texture is
        // disposed before its entry goes, and missingArt is left intact.
        if (art.isEmpty()) return;
        Iterator<Map.Entry<String, Texture>> it = art.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Texture> e = it.next();
            if (isLobbyArtKey(e.getKey())) {
                if (e.getValue() != null) e.getValue().dispose();
                it.remove();
            }
        }
    }

    // 开战前释放内存（仅移动端）：卸大厅贴图，只保留本英雄模型
    private void prepareBattleMemory() {
        // Desktop keeps everything cached; on mobile the kept model key is "hero_" plus hero, e.g.
        // "hero_pk_jianxian" by default.
        if (desktop) return;
        evictLobbyArt();
        if (arena != null) arena.evictOtherModels("hero_" + hero);
    }

    // 内存紧张时调用：让 arena 释放缓存；战斗中再卸大厅贴图
    void trimMemory() {
        if (arena != null) arena.trimMemory();
        // Outside BATTLE, only the arena caches are trimmed and lobby textures stay loaded.
        if (page == Page.BATTLE) evictLobbyArt();
    }

    private float lobbyPadding() {
        // 5.5% of the world width, clamped to 50..114; width 1451 gives about 80, and width 800
        // gives 44, which is raised to 50.
        return MathUtils.clamp(width * 0.055f, 50, 114);
    }

    private float lobbyX() {
        // With the 1920×1080 desktop example, 1451 − 440 − 80 ≈ 931; on a 1600-wide phone the
        // result is 1054.
        return desktop ? width - 440 - lobbyPadding() : width - 546;
    }

  /*
   * Draws every 2D screen of the game with one SpriteBatch and records every clickable area of the
   * current frame, so that drawing and tap hit-testing use the same list. The current Page picks the
   * backdrop art. On the lobby page, backdrop closes the batch around the 3D arena preview of the
   * selected hero. Buttons are pooled: clearButtons must run before a frame's drawing, and each
   * addButton reuses or grows the pool. Account and match actions pass their work and a follow-up,
   * usually enter or a notice, to task.
   */

	/**
	 * Scales the backdrop to cover the frame and crops the overflow. For example, width 1600,
	 * margin 40 and a 1920x1080 image give h 800, fw max(1600, 1422.2) = 1600, fh 900 and fy (800
	 * − 900) × .5 − 40 = −90, so 50 units are cut off at each end.
	 */
	private void backdrop() {
		boolean lobbyView = page == Page.LOBBY, gateView = page == Page.GATE;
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
			float fy = (h - fh) * (lobbyView ? .18f : .5f) - margin;
			batch.draw(tex, (width - fw) / 2, fy, fw, fh);
			if (lobbyView) {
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
		float fy = (h - fh) * (lobbyView ? .24f : .5f) - margin;
		batch.draw(tex, (width - fw) / 2, fy, fw, fh);
		if (lobbyView) {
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
		// Unknown ids, and known ones whose image is missing, share the pk_jianxian portrait. Each
		// texture is loaded once, with mipmaps, and kept in portraits.
		Texture tex = portraits.computeIfAbsent(safeId, k -> {
			FileHandle file = Gdx.files.internal("models/avatar_" + k + ".png");
			Texture image = new Texture(file.exists() ? file : Gdx.files.internal("models/avatar_pk_jianxian.png"), true);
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

  /*
   * Drives the game client's screens as one libGDX application, with the current screen held in
   * `page` and the account, room, party, battle and lobby data held in fields. UI views call back
   * through the package methods and the UiCanvas overrides. Account calls made here run on the
   * single `worker` thread, and their results are written back on the render thread through
   * `Gdx.app.postRunnable`, only after checking that the client is still open and the account has
   * not changed. `back()` unwinds the innermost open layer first: secret, login overlays, drawers,
   * battle overlays, and only then the page. Local preferences are flushed as soon as they change.
   */
  /** 优先取 frame 中当前英雄的数据，缺失时用缓存。 */
  JsonValue heroSkills(JsonValue me) {
    // A missing key and a key holding JSON null are treated the same way. For example, a `me` of
    // {"skills":null} or a null `me` both return `cachedHeroSkills`. The four methods below follow
    // this same rule for their own keys.
    JsonValue v = me != null ? me.get("skills") : null;
    return v != null && !v.isNull() ? v : cachedHeroSkills;
  }
  JsonValue heroSpells(JsonValue me) {
    JsonValue v = me != null ? me.get("spells") : null;
    return v != null && !v.isNull() ? v : cachedHeroSpells;
  }
  JsonValue heroSkillCosts(JsonValue me) {
    JsonValue v = me != null ? me.get("skillCosts") : null;
    return v != null && !v.isNull() ? v : cachedHeroSkillCosts;
  }
  JsonValue heroRanges(JsonValue me) {
    JsonValue v = me != null ? me.get("ranges") : null;
    return v != null && !v.isNull() ? v : cachedHeroRanges;
  }
  JsonValue heroShopItems(JsonValue me) {
    JsonValue v = me != null ? me.get("shopItems") : null;
    return v != null && !v.isNull() ? v : cachedHeroShopItems;
  }

  void startRematch() {
    // An online rematch needs a frame whose `socketEpoch` is positive. Any other case replays the
    // last local mode with the last local AI tier.
    if (online && frame != null && frame.getInt("socketEpoch", 0) > 0) {
      task(() -> seat = account.practice(hero, lastOnlineMapMode, lastOnlineRuleset, lastOnlineAiTier), () -> begin(seat));
    } else {
      beginLocal(lastLocalMode, lastLocalAi);
    }
  }

  void openBattleLeavePrompt() {
    askLeave();
  }

  void leaveToLobby() { leave(); }

  void triggerAction(String cmd, float x, float y, int slot) {
    aimX = x;
    aimY = y;
    action(cmd, slot);
  }

  void triggerAction(String cmd, int slot) {
    action(cmd, slot);
  }

  JsonValue currentFrame() { return frame; }
  JsonValue cachedBoard() { return cachedScoreboard; }
  JsonValue cachedAllies() { return cachedAllies; }
  /**
   * Rounds the smoothed rate and keeps it at 1 or more, so 0.3 shows as 1.
   */
  int displayFps() { return Math.max(1, Math.round(smoothFps)); }
  JsonValue battleCatalog() {
    // Any exception from the simulation is turned into null, so callers handle a failure the same
    // way as having no catalog.
    try { return sim != null ? sim.catalog() : null; } catch (Exception e) { return null; }
  }
  String matchResult() { return end; }
  boolean drawAdventureIcon(String name, float x, float y, float size, boolean circle) { return image(name, x, y, size, circle); }
  /**
   * Resets the model rotation to its default of 12. In a room it sends the new hero with `ready`
   * set to false, so changing hero clears the ready state.
   */
  void setHeroFromCodex(String id, boolean close) { hero = id; yaw = 12F; if (room != null) room.send("update","heroId",id,"ready",false); if (close) back(); }
  boolean battleShopOpen() { return battleShopOpen; }
  boolean battleScoreOpen() { return battleScoreOpen; }
  boolean battlePauseOpen() { return battlePauseOpen; }
  /**
   * The three battle overlays exclude each other. Opening one resets touch and closes the other
   * two and the skill codex. Passing false closes only that overlay.
   */
  void setBattleShopOpen(boolean v) { battleShopOpen = v; if (v) { resetTouch(); battleScoreOpen = false; battlePauseOpen = false; pcBattleHud.setSkillCodexOpen(false); } }
  void setBattleScoreOpen(boolean v) { battleScoreOpen = v; if (v) { resetTouch(); battleShopOpen = false; battlePauseOpen = false; pcBattleHud.setSkillCodexOpen(false); } }
  void setBattlePauseOpen(boolean v) { battlePauseOpen = v; if (v) { resetTouch(); battleShopOpen = false; battleScoreOpen = false; pcBattleHud.setSkillCodexOpen(false); } }
  /** 一键预览：直接进入指定界面。 */
  void inspectOpenGate(boolean authOpen) { leave(); online = false; page = Page.GATE; pcLogin.setAuthOpen(authOpen); }
  void inspectOpenLobby(boolean friendsOpen) {
    // Calls `leave()` only when a simulation exists, whereas `inspectOpenGate` always calls it.
    if (sim != null) leave();
    online = false; page = Page.LOBBY; pcLobbyView.setFriendsDrawerOpen(friendsOpen);
  }
  void inspectOpenBattle() {
    // Starts a local classic 5v5 match only when no battle is running on the battle page. It then
    // closes every overlay.
    if (sim == null || page != Page.BATTLE) beginLocal("classic_5v5", "normal");
    setBattleShopOpen(false); setBattleScoreOpen(false); setBattlePauseOpen(false); pcBattleHud.setSkillCodexOpen(false);
  }
  void inspectBattleCodex(boolean open) { pcBattleHud.setSkillCodexOpen(open); }
  /** 显示约 2.4 秒的浮字提示。 */
  void showPingToast(String text) {
    pingToast = text;
    // The deadline is set on `clock`, so a call at clock 10.0 gives an expiry of 12.4.
    pingToastUntil = clock + 2.4F;
  }

  @Override public void runAsync(UiCanvas.IoWork work, Runnable done) { task(work::run, done); }
  @Override public void closeSubPage() { back(); }
  @Override public void startLocalMode(String modeId, String aiTier) { beginLocal(modeId, aiTier); }
  @Override public void startOnlinePractice(String mapMode, String ruleset, String aiTier) {
    // Null or empty arguments fall back to defaults. The stored values are what `startRematch`
    // reuses for an online rematch.
    lastOnlineMapMode = mapMode != null && !mapMode.isEmpty() ? mapMode : "5v5";
    lastOnlineRuleset = ruleset != null && !ruleset.isEmpty() ? ruleset : "bot";
    lastOnlineAiTier = aiTier != null && !aiTier.isEmpty() ? aiTier : "normal";
    task(() -> seat = account.practice(hero, lastOnlineMapMode, lastOnlineRuleset, lastOnlineAiTier), () -> begin(seat));
  }
  @Override public void startAdventure(String kind) { beginAdventure(kind); }
  /** 需联网登录；已有进行中的对局则直接回到对局，否则打开组队。 */
  @Override public void openParty(String modeId, String joinCode) {
    if (!online) { notice("跨端组队匹配需登录联网账号"); return; }
    // If the server reports an active seat, the player rejoins that match. Otherwise any earlier
    // party session is closed before a new one is created.
    task(() -> seat = account.active(), () -> {
      if (seat != null) { begin(seat); return; }
      closeParty();
      partySession = new PartySession(account, modeId, joinCode);
      page = Page.PARTY;
    });
  }
  @Override public void openCustomRoom(String joinCode) { openRoom(joinCode); }
  @Override public void startSpectate(JsonValue spectateJoin) { beginSpectate(spectateJoin); }
  @Override public void openWelfarePage() { openWelfare(0); }
  @Override public void openRolesPage() { task(() -> roles = account.roles(), () -> page = Page.ROLES); }
  @Override public void openAccountPage() { page = Page.ACCOUNT; }
  @Override public void openFeedbackPage() { openFeedback(""); }
  @Override public void openProfilePage() { task(() -> { assets = account.assets(); history = account.history(); }, () -> page = Page.PROFILE); }
  @Override public void toggleAudio() { audio.toggle(); }
  @Override public boolean audioEnabled() { return audio.enabled(); }
  @Override public void toggleFullscreen() { host.toggleFullscreen(); }
  @Override public boolean fullscreen() { return Gdx.graphics.isFullscreen(); }
  // 画质 0–2；存入本机偏好并即时生效。
  @Override public int qualityLevel() { return qualityLevel; }
  @Override public void setQualityLevel(int level) {
    // Out-of-range input is clamped, so 5 becomes 2 and -1 becomes 0. The arena is updated only
    // while one exists.
    qualityLevel = MathUtils.clamp(level, 0, 2);
    prefs.putInteger("quality", qualityLevel).flush();
    if (arena != null) arena.setQuality(qualityLevel);
  }
  @Override public boolean showFps() { return showFps; }
  @Override public void toggleShowFps() { showFps = !showFps; prefs.putBoolean("showFps", showFps).flush(); }
  /** 悬浮摇杆（true）/ 固定摇杆（false）——本机偏好。 */
  @Override public boolean floatingJoystick() { return floatingJoystick; }
  @Override public void toggleFloatingJoystick() {
    floatingJoystick = !floatingJoystick;
    prefs.putBoolean("floatingJoystick", floatingJoystick).flush();
  }

  private void openHall(HallModule.Kind kind, int initialTab) {
    page = Page.HALL;
    hall.open(this, kind, initialTab);
  }

  /** 循环切换当前英雄。 */
  private void cycleHero(int delta) {
    // With an empty list the hero is left unchanged.
    if (heroes.isEmpty()) return;
    int idx = heroes.indexOf(hero);
    // If the hero is not in the list, `indexOf` gives -1, and a delta of +1 then selects index 0.
    // Moving -1 from index 0 with 5 heroes gives `floorMod(-1,5)`, which is 4, so the choice wraps
    // to the last hero.
    hero = heroes.get(Math.floorMod(idx + delta, heroes.size()));
    yaw = 12F;
  }

  /** 后台刷新大厅的资产、段位与好友数据。 */
  void refreshLobbyOnlineData() {
    if (!online || closed) return;
    // The account is captured now so the posted write can tell whether the account was switched
    // while the request ran.
    final Account current = account;
    worker.submit(() -> {
      try {
        JsonValue fetchedAssets = current.assets();
        JsonValue fetchedRank = current.rankMe();
        JsonValue fr = null;
        // A friends failure alone is tolerated. A failure of assets or rank drops the whole
        // refresh.
        try { fr = current.friends(); } catch (Exception ignored) {}
        // 回到主线程后再确认仍在线且账号未变，才写入。
        final JsonValue finalFr = fr;
        Gdx.app.postRunnable(() -> {
          if (closed || !online || account != current) return;
          lobbyAssets = fetchedAssets;
          lobbyRank = fetchedRank;
          // A failed friends fetch keeps the previous friends list.
          if (finalFr != null) lobbyFriends = finalFr;
        });
      } catch (Exception ignored) {}
    });
  }

  JsonValue cachedLobbyFriends() { return lobbyFriends; }

  private void enter() {
    page = Page.LOBBY;
    online = true;
    secret = "";
    // Zero makes the first activity after login send a heartbeat at once.
    nextHeartbeat = 0;
    // 清空大厅缓存后重新拉取。
    lobbyAssets = null; lobbyRank = null; lobbyFriends = null;
    pcLobbyView.clearCaches();
    refreshLobbyOnlineData();
  }

  /** 账号在其他设备登录：释放会话与房间，回到登录页。 */
  private void handleKickedByOtherLogin(String detail) {
    closeParty();
    closeRoom();
    // The party and room are released before the battle is left and the local session is cleared.
    // An empty or null detail falls back to the default message.
    if (sim != null) leave();
    account.clearLocalSession();
    readStatus();
    online = false;
    lobbyAssets = null; lobbyRank = null; lobbyFriends = null;
    pcLobbyView.clearCaches();
    feedback = null;
    page = Page.GATE;
    notice(detail == null || detail.isEmpty() ? "您的账号已在其他设备登录，当前连接已断开；如非本人操作请及时修改密码" : detail);
  }

  /** 用户交互时发送心跳，至多每 24 秒一次。 */
  private void reportActivity() {
    if (!online || busy || page == Page.GATE) return;
    long now = System.nanoTime();
    // 未到 24s 直接返回。
    if (nextHeartbeat != 0 && now - nextHeartbeat < 0) return;
    // The deadline is moved forward before the request is sent, so even a failed heartbeat waits
    // 24 seconds before the next one.
    nextHeartbeat = now + TimeUnit.SECONDS.toNanos(24);
    final Account current = account;
    worker.submit(() -> {
      try {
        current.heartbeat();
      } catch (Account.Failure f) {
        // Failure code 11013 is handled as a login from another device, but only if the client is
        // still open and the same account is active. Other failures and IO errors are ignored.
        if (f.code == 11013) Gdx.app.postRunnable(() -> { if (!closed && account == current) handleKickedByOtherLogin(f.getMessage()); });
      } catch (IOException ignored) {}
    });
  }

  private void back() {
    // Leaving welfare discards its state and message even when the press is then used up by
    // closing the secret.
    if (page == Page.WELFARE) { welfare = null; message = ""; }
    // A non-empty secret uses up the whole back press.
    if (!secret.isEmpty()) { secret = ""; return; }
    switch (page) {
      case GATE -> {
        if (desktop && pcLogin.hasOverlay()) {
          pcLogin.closeOverlay();
        } else if (gateRegionOpen || gateAuthOpen || gateCadpaOpen || gateNoticeOpen) {
          gateNoticeOpen = gateCadpaOpen = gateAuthOpen = gateRegionOpen = false;
        } else if (host.device().equals("mobile")) {
          /* 手游登录页返回：退出应用 */
          Gdx.app.exit();
        }
      }
      case LOBBY -> {
        if (desktop && pcLobbyView.friendsDrawerOpen()) {
          pcLobbyView.closeDrawer();
        } else if (mobileHeroInspect) {
          mobileHeroInspect = false;
        } else if (mobileFriendsExpanded) {
          mobileFriendsExpanded = false;
        } else if (online && account.guest && !localGuest) {
          prompt("本机仅临时登录，切换账号前建议先绑定。确认返回？", new String[0], a -> page = Page.GATE);
        } else { page = Page.GATE; }
      }
      case ROOM -> { closeRoom(); page = Page.LOBBY; }
      case PARTY -> { closeParty(); page = Page.LOBBY; }
      case HALL -> { page = Page.LOBBY; refreshLobbyOnlineData(); }
      // Hero selection returns to the room while one is open.
      case HEROES -> page = room == null ? Page.LOBBY : Page.ROOM;
      case FEEDBACK -> {
        // The first back press clears the selected entry. The next one returns to the profile when
        // a match id is set, and to the lobby otherwise.
        if (feedback.selected >= 0) feedback.selected = -1;
        else { page = feedback.matchId.isEmpty() ? Page.LOBBY : Page.PROFILE; feedback = null; }
      }
      case BATTLE -> {
        // The order here sets priority: HUD sub-layer, then battle overlays, then leaving a
        // spectated match, then the adventure's own back action, and finally the pause menu.
        if (pcBattleHud.closeSubOverlay()) {
          // HUD 子层已关闭，本次返回到此为止。
        } else if (battleShopOpen || battleScoreOpen || battlePauseOpen) {
          battleShopOpen = battleScoreOpen = battlePauseOpen = false;
        } else if (frame != null && frame.getBoolean("spectate", false)) {
          leave();
        } else if (adventure != null) {
          action("back", 0);
        } else {
          setBattlePauseOpen(true);
        }
      }
      default -> { page = Page.LOBBY; refreshLobbyOnlineData(); }
    }
  }

  private void configure() {
    prompt("连接游戏服务 · 仅填写官方 HTTPS 域名", new String[] {"https://域名"}, a -> {
      String url = a[0].trim().toLowerCase(Locale.ROOT).replaceFirst("/$", "");
      if (!Account.validOrigin(url) || !allowedServiceHost(url)) {
        notice("请输入完整的 HTTPS 域名，不含路径");
        return;
      }
      // The address is saved first. Only then is the old account disposed and replaced, and the
      // status re-read.
      task(() -> host.save("game.service", url), () -> {
        account.dispose();
        account = new Account(host, url);
        readStatus();
        notice("游戏服务已保存");
      });
    });
  }

  private boolean allowedServiceHost(String url) {
    String domain = HttpUrl.parse(url).host();
    return domain.contains(".") && !domain.matches("[0-9.]+")
        && !domain.endsWith(".localhost") && !domain.contains(":");
  }

  private void loginScreen() {
    // Desktop uses the PC login view, and other devices use the mobile screen.
    if (!desktop) { mobileLoginScreen(); return; }
    pcLogin.render(this);
  }

  /*
   * Draws the mobile login gate in immediate mode: each call lays out cards and text through the
   * UiCanvas helpers and PcKit, and records clickable areas with their actions in the shared buttons
   * list. Actions mostly flip shared fields (the gate popup flags, online, page) or start account
   * prompts and tasks, so their effect appears on a later redraw. A non-empty account.origin
   * switches every label and action between service mode and offline mode. After the base layout, at
   * most one popup is drawn on top, and it clears the base buttons so only its own controls respond.
   */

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

  /*
   * Draws the mobile lobby screen from cached server JSON (rank, balances, friends, hero meta) and
   * from local account state, or falls back to fixed placeholder values when offline. lobby() picks
   * between the desktop view, which PcLobbyView renders against this canvas, and mobileLobby(),
   * which paints every panel directly. Each frame, every clickable panel is drawn and then given a
   * button over the same rectangle whose lambda changes page, opens a hall module or starts a match.
   * The flags mobileHeroInspect and mobileFriendsExpanded persist between frames, are flipped only
   * by those lambdas, and change what the next frame draws.
   */
  /**
   * The client is itself the UiCanvas, so drawing helpers such as PcKit and PcLobbyView receive this
   * and draw through its primitives and batch.
   */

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

  /*
   * A libGDX client that draws one screen per frame, chosen by the Page enum, for welfare rewards,
   * role choice, profile, feedback tickets, rooms and party matchmaking. Each screen method calls
   * the panel, label, fit, text and button helpers, and the buttons list holds the tap areas for
   * that screen. Network work goes through task(call, then), where the call fills a one-element
   * array or field and the follow-up applies it, usually switching page or posting a notice. Shared
   * state such as account, welfare, feedback, room and partySession outlives a single screen, so
   * opening or closing a screen means replacing or nulling these fields.
   */

    /**
     * A claim of 0 only refreshes; a positive claim is a chest target. For example, tapping a
     * chest with target 10 calls account.welfare(10), then says the reward was claimed and shows
     * the WELFARE page.
     */
    private void openWelfare(int claim) {
        if (!online || page != Page.LOBBY && page != Page.HALL && page != Page.WELFARE
                && page != Page.OVER) return;
        // A one-element array lets the background lambda hand its result to the follow-up lambda.
        Welfare[] result = new Welfare[1];
        task(() -> result[0] = account.welfare(claim), () -> {
            welfare = result[0];
            // A first open from the lobby is silent; only a refresh from the welfare page itself
            // confirms the sync.
            if (claim > 0) notice("奖励已领取，余额已更新");
            else if (page == Page.WELFARE) notice("已同步本账号的微信视频福利");
            page = Page.WELFARE;
        });
    }

    private void openMiniGame() {
        if (welfare.link.isEmpty()) return;
        try {
            // If openURI returns false or throws, control falls through to a notice telling the
            // player to search for the mini game inside WeChat.
            if (Gdx.net.openURI(welfare.link)) return;
        } catch (RuntimeException ignored) {}
        notice("请在微信中搜索小游戏《凌霄冲突》");
    }

    private void welfarePage() {
        float cx = width / 2f;
        // Content spans 848 units centred on the screen; the panel adds a 28-unit margin on each
        // side.
        float x = cx - 424;
        panel(x - 28, 28, 904, 664);
        label("微信视频福利", cx, 662, 0.86f, GOLD);
        fit("玩家 ID  " + account.id + "       " + welfare.wallet, cx, 612, 0.53f, 836, PAPER);
        ornament(cx, 573, 415);
        label(welfare.ready ? "在微信打开小游戏《凌霄冲突》，用同一账号进入大厅「视频福利」" : "微信视频福利暂未开放",
                cx, 552, 0.56f, PAPER);
        label(!welfare.ready ? "正常对局和原有奖励不受影响，可在此查看已获得的累计奖励。"
                : welfare.adFree ? "免广告权益生效中，可在小游戏直接领取。战后补给限联网结算后 1 小时内。"
                : "自愿完整观看后到账，提前关闭无奖励。战后补给限联网结算后 1 小时内。", cx, 516, 0.51f, MINT);
        text("单次奖励", x + 12, 460, 0.6f, GOLD);
        text("今日累计    " + welfare.today + " 次", x + 466, 460, 0.6f, GOLD);
        int index = 0;
        for (Welfare.Offer offer : welfare.offers) {
            // Offer rows step down 42 units, so row 0 sits at y 382 and row 1 at 340.
            float y = 382 - 42 * index++;
            rect(x, y, 434, 38, SHADE);
            fit(offer.reward(), x + 146, y + 28, 0.5f, 273, PAPER);
            fit(offer.availability(), x + 366, y + 28, 0.48f, 121, MINT);
        }
        if (welfare.offers.isEmpty()) label("暂无可用的视频福利", x + 217, 324, 0.57f, MINT);
        index = 0;
        for (Welfare.Chest chest : welfare.chests) {
            // Chest rows step down 80 units from y 361, in a second column at x + 466.
            float y = 361 - 80 * index++;
            text(chest.target() + " 次", x + 466, y + 53, 0.53f, GOLD);
            fit(chest.reward(), x + 586, y + 25, 0.47f, 240, PAPER);
            // The claim button appears only for chests that are reached but not yet claimed;
            // tapping it claims with the chest's target.
            if (chest.reached() && !chest.claimed())
                button("领取", x + 726, y, 122, true, () -> openWelfare(chest.target()));
            else label(chest.claimed() ? "已领取" : "未达成", x + 787, y + 36, 0.5f, MINT);
        }
        label(account.wechat ? "已绑定微信，请确认两端玩家 ID 一致"
                : "未绑定微信？在「账号与进度」生成绑定码，保留当前进度。", cx, 150, 0.5f, MINT);
        button("返回大厅", x, 64, 186, false, this::back);
        button("账号与进度", x + 199, 64, 186, false, () -> {
            // back() runs first and sets its own page, so the ACCOUNT assignment after it decides
            // the final screen.
            back();
            page = Page.ACCOUNT;
        });
        if (!welfare.link.isEmpty())
            button("打开微信小游戏", x + 398, 64, 225, false, this::openMiniGame);
        // With no link, the refresh button moves to x + 398 and widens to 450, taking the space of
        // the missing open button.
        button("刷新进度与余额", welfare.link.isEmpty() ? x + 398 : x + 636, 64,
                welfare.link.isEmpty() ? 450 : 212, true, () -> openWelfare(0));
    }

    private void heroSelect() {
        pcHeroCodex.render(this);
    }

    private void roleSelect() {
        float x = width / 2f - 340;
        // With fewer than five roles on desktop, the panel shrinks by 34 units per missing role,
        // up to 4 roles' worth: 2 roles give an inset of 102, a panel at y 176 and a height of
        // 368.
        float inset = desktop ? MathUtils.clamp(5 - roles.size, 0, 4) * 34 : 0;
        panel(x - 32, 74 + inset, 744, 572 - 2 * inset);
        label("选择已有角色", width / 2f, 601 - inset, 0.89f, GOLD);
        label("其他设备登录时将优先进入最近使用的大区", width / 2f, 555 - inset, 0.52f, MINT);
        int i = 0;
        // Role buttons step down 68 units; the current role is highlighted, and a tap selects that
        // role, then enters.
        for (JsonValue r : roles)
            button(areaName(r.getString("regionId")) + "     ·     " + r.getString("name"),
                    x, 465 - inset - 68 * i++, 680, r.getString("roleId").equals(account.roleId),
                    () -> task(() -> account.selectRole(r), this::enter));
        button("返回大厅", x, 110 + inset, 680, false, this::back);
    }

    private void profile() {
        float x = width / 2f - 360;
        panel(x - 36, 63, 792, 594);
        label(account.role + "    ·    " + areaName(account.region), width / 2f, 612, 0.78f, GOLD);
        label("玩家 ID  " + account.id + "     角色 ID  " + account.roleId, width / 2f, 563, 0.5f, MINT);
        JsonValue money = assets.get("balances");
        fit(Welfare.walletLabel(money) + "       英雄  " + assets.get("heroes").size
                        + "        外观  " + assets.get("skins").size,
                width / 2f, 508, 0.62f, 712, PAPER);
        rect(x, 454, 720, 1, RIM);
        label("近期联网战绩    ·    点选对局反馈", width / 2f, 429, 0.62f, GOLD);
        if (history.size == 0) label("尚无联网战绩", width / 2f, 326, 0.57f, MINT);
        int i = 0;
        for (JsonValue match : history) {
            boolean win = match.getBoolean("win", false);
            // Match rows step down 40 units from y 383.
            float y = 383 - i++ * 40;
            if (desktop)
                rect(x, y - 26, 720, 38, hover(x, y - 26, 720, 40) ? SELECTED : SHADE);
            // An invalid match shows as invalid even when the win flag is set; colour still
            // follows the win flag.
            text(match.getBoolean("invalid") ? "无效" : win ? "胜利" : "战败", x + 24, y, 0.52f,
                    win ? GOLD : MINT);
            text(names.getString(match.getString("heroId"), "英雄"), x + 145, y, 0.52f, PAPER);
            fit(match.getString("mapMode"), x + 294, y, 0.51f, 95, MINT);
            text(match.getInt("kills") + " / " + match.getInt("deaths") + " / "
                    + match.getInt("assists"), x + 355, y, 0.52f, PAPER);
            // Shows the first ten characters of createdAt, so the value must be at least that
            // long.
            text(match.getString("createdAt").substring(0, 10), x + 537, y, 0.51f, MINT);
            // The full-row hit area opens feedback linked to that match, or unlinked when matchId
            // is absent.
            buttons.add(new Button(new Rectangle(x, y - 26, 720, 40),
                    () -> openFeedback(match.getString("matchId", ""))));
        }
        button("账号与进度", x, 109, 352, false, () -> page = Page.ACCOUNT);
        button("返回大厅", x + 368, 109, 352, true, this::back);
    }

    private void openFeedback(String logId) {
        // Each open replaces the previous record, so any late callback still holding the old one
        // is ignored.
        feedback = new Feedback(account, host.device(), logId);
        page = Page.FEEDBACK;
    }

    private void fetchFeedback(boolean notices, int skip) {
        // The record is captured now so results land in the record that asked, even if feedback
        // has changed since.
        Feedback record = feedback;
        JsonValue[] result = new JsonValue[1];
        // Announcements ignore the record's fetch; both paths hand skip on so the record can keep
        // its page offset.
        task(() -> result[0] = notices ? account.announcements() : record.fetch(skip), () -> {
            if (notices) record.notices(result[0], skip);
            else record.show(result[0], skip);
        });
    }

    private void sendFeedback(Feedback record) {
        String[] id = new String[1];
        // The ticket id from submit is shown to the player only after record.submitted() has run.
        task(() -> id[0] = record.submit(), () -> {
            record.submitted();
            notice("已提交  " + id[0] + "    ·    可在我的工单查看");
        });
    }

    private void composeFeedback(String[] kind) {
        Feedback record = feedback;
        // A bound record already knows its match, so the prompt drops the match-number field and
        // values holds two entries, not three.
        boolean bound = !record.matchId.isEmpty();
        String contact = "回访联系方式（选填）";
        String[] labels = bound ? new String[]{kind[2], contact}
                : new String[]{kind[2], "对局编号（选填）", contact};
        prompt(kind[1] + "    ·    4 至 1000 字", labels, values -> {
            if (feedback != record || busy || closed) return;
            try {
                // The contact is always the last value: with an unbound record, values are text,
                // match number, contact.
                record.prepare(kind[0], values[0], bound ? record.matchId : values[1],
                        values[values.length - 1]);
                sendFeedback(record);
            } catch (IOException error) {
                // Validation failures from prepare show their message, and nothing is sent.
                notice(error.getMessage());
            }
        });
    }

    private void updateTicket(JsonValue row, String action, String text, int rating) {
        Feedback record = feedback;
        // Proceeds only if the row is still the selected one, so an update for a ticket the player
        // has left does nothing.
        if (record == null || record.selected < 0 || record.rows.get(record.selected) != row
                || busy || closed) return;
        JsonValue[] result = new JsonValue[1];
        task(() -> result[0] = record.update(row, action, text, rating), () -> {
            // The server's row replaces the old one, and re-selecting it rebuilds the shown lines.
            record.rows.set(record.selected, result[0]);
            record.select(record.selected);
            notice("工单已更新");
        });
    }

    private void feedbackPage() {
        Feedback record = feedback;
        float cx = width / 2f;
        float x = cx - 400;
        panel(x - 30, 35, 860, 614);
        fit(account.role + "    ·    " + areaName(account.region), cx, 627, 0.59f, 790, GOLD);
        // New ticket is highlighted whenever the form is showing; tapping resets offset and
        // selection to show it.
        button("新建反馈", x, 528, 254, record.offset < 0, () -> {
            record.offset = -1;
            record.selected = -1;
        });
        button("我的工单", x + 273, 528, 254, record.offset >= 0 && !record.news,
                () -> fetchFeedback(false, 0));
        button("系统公告", x + 546, 528, 254, record.offset >= 0 && record.news,
                () -> fetchFeedback(true, 0));
        button(record.selected >= 0 ? "返回列表" : "返回", x, 65, 165, false, this::back);
        // A negative offset shows the new-ticket form instead of a list.
        if (record.offset < 0) {
            label(record.matchId.isEmpty() ? "请选择问题类型" : "已关联对局    " + record.matchId,
                    cx, 489, 0.59f, MINT);
            for (int i = 0; i < Feedback.KINDS.length; i++) {
                String[] kind = Feedback.KINDS[i];
                button(kind[1], x + i % 2 * 411, 390 - i / 2 * 82, 389, false,
                        () -> composeFeedback(kind));
            }
            label("请勿填写密码、验证码或身份证号。回复可在我的工单查看。", cx, 187, 0.52f, PAPER);
            if (record.retryable()) button("重试上次提交", x + 515, 65, 285, true,
                    () -> sendFeedback(record));
        } else if (record.selected < 0) {
            if (record.rows.isEmpty())
                label(record.news ? "当前没有生效的公告" : "暂无工单", cx, 343, 0.64f, MINT);
            for (int i = 0; i < record.rows.size(); i++) {
                int ticket = i;
                JsonValue row = record.rows.get(i);
                String summary = record.news ? row.getString("title")
                        : Feedback.title(row) + "    " + Feedback.preview(row.getString("content"));
                button(summary, x, 446 - i * 68, 800, false, () -> record.select(ticket));
            }
            // Pages hold five entries: from offset 5, previous fetches 0 and next fetches 10.
            if (record.offset > 0)
                button("上一页", x + 211, 65, 175, false,
                        () -> fetchFeedback(record.news, record.offset - 5));
            button("刷新", x + 418, 65, 175, false,
                    () -> fetchFeedback(record.news, record.offset));
            if (record.more)
                button("下一页", x + 625, 65, 175, false,
                        () -> fetchFeedback(record.news, record.offset + 5));
        } else {
            JsonValue row = record.rows.get(record.selected);
            String heading = record.news ? "系统公告"
                    : Feedback.title(row) + "    " + row.getString("id") + "    "
                    + row.getString("matchId", "");
            fit(heading, cx, 493, 0.57f, 795, GOLD);
            // Detail text pages by 8 lines from first. With 17 lines there are (17+7)/8 = 3 pages,
            // and first = 8 shows 2 / 3.
            for (int i = 0; i < 8 && i + record.first < record.lines.size(); i++)
                text(record.lines.get(i + record.first), x, 451 - i * 30, 0.55f, PAPER);
            if (record.first > 0)
                button("上一段", x + 200, 65, 173, false, () -> record.first -= 8);
            label((1 + record.first / 8) + " / "
                            + Math.max(1, (record.lines.size() + 8 - 1) / 8),
                    x + 476, 105, 0.55f, MINT);
            if (record.first + 8 < record.lines.size())
                button("下一段", x + 627, 65, 173, false, () -> record.first += 8);
            if (record.news) return;
            // This local closed means the ticket is resolved; it hides the client's closed field
            // for the rest of the block.
            boolean closed = row.getString("status").equals("resolved");
            String action = closed ? "重新打开" : "补充说明";
            // Reply or reopen is offered only while the thread has fewer than 80 messages.
            if (row.get("messages").size < 80)
                button(action, x, 151, 225, true,
                        () -> prompt(action, new String[]{"请填写 2 至 1000 字"},
                                values -> updateTicket(row, closed ? "reopen" : "append",
                                        values[0], 0)));
            else fit("会话已满，请新建工单", x + 113, 190, 0.5f, 220, GOLD);
            if (closed) {
                // A rating of 0 or none means unrated, so five star buttons appear; each asks for
                // confirmation with no input fields.
                int score = row.getInt("rating", 0);
                if (score > 0) label("已评价    " + score + " 星", x + 531, 190, 0.56f, MINT);
                else for (int i = 1; i <= 5; i++) {
                    int value = i;
                    button(i + " 星", x + 264 + (i - 1) * 109, 151, 100, false,
                            () -> prompt("确认评价 " + value + " 星？", new String[0], values ->
                                    updateTicket(row, "rate", "", value)));
                }
            }
        }
    }

    private void openRoom(String code) {
        // An existing active seat wins over the room code, so a player already matched rejoins
        // instead of opening a new room.
        task(() -> seat = account.active(), () -> {
            if (seat != null) {
                begin(seat);
                return;
            }
            room = new Room(account, code);
            page = Page.ROOM;
        });
    }

    private void closeRoom() {
        // The field is nulled after closing, so repeated calls do nothing.
        if (room != null) room.close();
        room = null;
    }

    private void closeParty() {
        if (partySession != null) partySession.close();
        partySession = null;
    }

    /**
     * Each call advances the session, shows any pending notice once by clearing it, and on a match
     * hands off to begin.
     */
    private void pollParty() {
        try {
            partySession.update();
            if (!partySession.notice.isEmpty()) {
                notice(partySession.notice);
                partySession.notice = "";
            }
            if (partySession.match != null) {
                JsonValue match = partySession.match;
                // The session is closed before the task starts, so later polls cannot start the
                // same match twice.
                closeParty();
                task(account::ensureFresh, () -> begin(match));
            }
        } catch (Exception error) {
            // Any failure ends the session; only the 11013 case skips the return to the lobby.
            closeParty();
            // 11013: the account was signed in on another device.
            if (error instanceof Account.Failure
                    && ((Account.Failure) error).code == 11013) {
                handleKickedByOtherLogin(error.getMessage());
                return;
            }
            page = Page.LOBBY;
            // IOException messages are shown as they are; other errors get a generic
            // lost-connection notice.
            notice(error instanceof IOException ? error.getMessage() : "组队大厅连接中断，请重试");
        }
    }

  /*
   * Draws every screen of the game client on the UiCanvas and switches between them by setting the
   * page field. Screens such as the room and account pages add clickable Buttons with tap callbacks
   * to a shared list while they draw. Account and room calls are passed to task() together with a
   * follow-up runnable that changes page or drops cached lobby data. Starting any battle runs
   * ensureArena, prepareBattleMemory and clearBattleCaches before a new Simulation is built, and
   * only then sets page to BATTLE.
   */

  /**
   * Any pending room message is shown once and then cleared. When a match arrives it is copied to
   * a local before closeRoom, so the delayed begin call does not depend on the room field, and the
   * session is refreshed before begin runs.
   */
  private void pollRoom() {
    try { room.update();
      if (!room.message.isEmpty()) { notice(room.message); room.message = ""; }
      if (room.match != null) { JsonValue match = room.match; closeRoom(); task(account::ensureFresh, () -> begin(match)); }
    } catch (Exception e) {
      closeRoom();
      // 11013：账号已在其他设备登录
      if (e instanceof Account.Failure && ((Account.Failure) e).code == 11013) { handleKickedByOtherLogin(e.getMessage()); return; }
      page = Page.LOBBY;
      notice(e instanceof IOException ? e.getMessage() : "房间数据不可用，请重试");
    }
  }
  /**
   * Off desktop this falls back to a plain button. On desktop it draws a 56-high row with a hover
   * highlight, a 3-wide side stripe (jade for the blue side, danger rim for red) and a centred
   * label.
   */
  private void roomSlot(String label, float x, float y, float w, boolean blue, Runnable tap) {
    if (!desktop) { button(label, x, y, w, false, tap); return; }
    boolean hover = hover(x, y, w, 56);
    buttons.add(new Button(new Rectangle(x, y, w, 56), tap));
    drawRoundFill(x, y, w, 56, hover ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_INNER);
    rect(x + 1, y + 8, 3, 40, blue ? PcKit.JADE_GLOW : PcKit.DANGER_RIM);
    drawRoundBorder(x, y, w, 56, hover ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
    fit(label, x + w / 2, y + 37, .48f, w - 18, hover ? PcKit.GOLD_BRIGHT : MINT);
  }
  private void roomScreen() {
    // The two 422-wide columns sit at x and x + 440, spanning 862 = 2 × 431, so this offset
    // centres them on screen.
    float x = width / 2 - 431;
    panel(x - 28, 34, 918, 652);
    // Until the first room view arrives, only a connecting message and a cancel button are shown.
    if (room == null || room.room == null) { label("正在连接组队大厅…", width / 2, 416, .85f, GOLD); button("取消", width / 2 - 150, 164, 300, false, this::back); return; }
    JsonValue view = room.room;
    label("房间号   " + view.getString("code"), width / 2, 646, .84f, GOLD);
    label(areaName(account.region) + "    ·    同区好友可使用房间号加入", width / 2, 600, .52f, MINT);
    boolean ready = true;
    for (int side = 0; side < 2; side++) {
      String team = side == 0 ? "blue" : "red";
      float left = x + side * 440;
      label(side == 0 ? "青玉阵营" : "丹霞阵营", left + 211, 549, .6f, side == 0 ? MINT : GOLD);
      for (int i = 0; i < 5; i++) {
        final int slot = i;
        JsonValue p = view.get(team).get(i);
        // Rows step down by 62 from 456, so slot 4 sits at 208, and each 56-high row leaves a
        // 6-pixel gap.
        float y = 456 - i * 62;
        String kind = p.getString("kind");
        if (kind.equals("empty")) {
          // For the owner, the move slot narrows to 250 so the 161-wide add-bot button at +261
          // still ends at 422.
          roomSlot(desktop ? i + 1 + "  号位    ·    移至此处" : "移至此处", left, y, room.owner() ? 250 : 422, side == 0, () -> room.send("move", "side", team, "slot", slot));
          if (room.owner()) button("加入人机", left + 261, y, 161, false, () -> room.send("addBot", "side", team, "slot", slot));
        } else if (kind.equals("bot")) roomSlot("人机" + (room.owner() ? "   ·   点击移除" : ""), left, y, 422, side == 0, () -> { if (room.owner()) room.send("removeBot", "side", team, "slot", slot); });
        else {
          boolean mine = p.getString("roleId").equals(account.roleId);
          String id = p.getString("heroId", "");
          // Only human slots feed ready, so empty and bot slots never block the start.
          boolean playerReady = p.getBoolean("ready", false); ready &= playerReady;
          String info = p.getString("name") + "   ·   " + names.getString(id, "自动选择") + "   " + (playerReady ? "已准备" : "准备中");
          drawRoundFill(left, y, 422, 56, mine ? PcKit.TAB_ACTIVE_BG : (side == 0 ? PcKit.BLUE_ROW_BG : PcKit.RED_ROW_BG));
          drawRoundBorder(left, y, 422, 56, mine ? PcKit.GOLD_BRIGHT : PcKit.GOLD_LINE);
          // A hero card texture is used when one loads, otherwise an avatar is drawn; nothing is
          // drawn for an unknown or empty hero id.
          if (!id.isEmpty() && names.has(id)) { Texture hCard = tryHeroCard(id); if (hCard != null) drawTexCover(hCard, left + 8, y + 6, 44, 44, 0.08f); else avatar(id, left + 8, y + 6, 44); }
          fitLeft((mine ? "[我] " : "") + info, left + 62, y + 37, .46f, 348, mine ? PcKit.GOLD_BRIGHT : Color.WHITE);
        }
      }
    }
    label("点击空位换边，开局后其余空位由人机补齐", width / 2, 189, .49f, MINT);
    button("退出房间", x, 86, 222, false, this::back);
    button("选择英雄", x + 236, 86, 240, false, () -> page = Page.HEROES);
    // A final copy is needed because ready is reassigned in the loop and cannot be captured by the
    // lambda.
    boolean allReady = ready;
    if (room.owner()) button("开始对局", x + 490, 86, 372, true, () -> { if (!allReady) notice("请等待队友准备"); else room.send("start"); });
    else {
      boolean current = room.me().getBoolean("ready", false);
      // Non-owners toggle readiness by sending the opposite of the state the server last reported.
      button(current ? "取消准备" : "准备就绪", x + 490, 86, 372, !current, () -> room.send("update", "ready", !current));
    }
  }
  // 秒数为 0 表示不过期
  private void showSecret(String what, String value, int seconds) {
    // The multiplication is done in long so it cannot overflow int; 300 seconds gives now + 300000
    // ms.
    secretTitle = what; secret = value; expires = seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L;
  }
  private void manage() {
    float x = (width - 700) / 2;
    panel(x - 30, 49, 760, 622);
    label("账号与进度", width / 2, 628, .91f, GOLD);
    String user = account.guest ? "游客" : (account.name.isEmpty() ? "已验证玩家" : account.name);
    label(user + (account.wechat ? "  ·  已绑定微信" : "") + "     ID  " + account.id, width / 2, 575, .58f, PAPER);
    if (!secret.isEmpty()) {
      // Rounds up, so 1500 ms remaining shows as (1500 + 999) / 1000 = 2 seconds. The expires > 0
      // check keeps codes that never expire from being cleared.
      long left = (expires - System.currentTimeMillis() + 999) / 1000;
      if (expires > 0 && left <= 0) { secret = ""; notice("已过期，请重新生成"); return; }
      label(secretTitle, width / 2, 486, .77f, MINT);
      // 每四个字符插入两个空格，便于抄写
      String grouped = secret.replaceAll("(.{4})(?!$)", "$1  ");
      fit(grouped, width / 2, 417, .85f, 663, GOLD);
      label(expires == 0 ? "仅显示一次，找回时需账号名和此密钥" : "仅限本人使用一次，还有 " + left + " 秒有效", width / 2, 335, .6f, PAPER);
      label(expires == 0 ? "请单独保存，切勿发送给他人" : "请勿转发。生成新码或退出登录会使此码失效", width / 2, 284, .52f, MINT);
      button("已保存，关闭", x, 119, 700, false, this::back);
      return;
    }
    // Accounts without a name are offered an upgrade to a name and password, which keeps the
    // current role.
    if (account.name.isEmpty()) button("设置账号密码，保留当前角色与资产", x, 456, 700, true, () ->
        prompt("绑定当前进度", new String[]{"账号（4 至 20 位字母、数字或下划线）", "密码（8 至 64 位，包含字母和数字）"},
          answers -> task(() -> account.upgrade(answers), () -> notice("绑定成功，建议生成找回密钥"))));
    else {
      button(account.hasRecovery ? "重新生成找回密钥" : "生成找回密钥", x, 456, 342, false, () ->
          prompt("新密钥将替换旧密钥", new String[]{"当前密码"}, a -> task(() -> showSecret("找回密钥", account.recovery(a[0]), 0), () -> {})));
      button("修改密码", x + 358, 456, 342, false, () ->
          prompt("修改后重新登录", new String[]{"当前密码", "新密码"}, a -> task(() -> account.change(a), () -> {
            page = Page.GATE; online = false; lobbyAssets = null; lobbyRank = null; lobbyFriends = null; pcLobbyView.clearCaches(); notice("密码已更新，请重新登录");
          })));
    }
    // The 300-second lifetime matches the five-minute note shown to named players below.
    button("换设备玩   ·   生成换机码", x, 378, 700, false, () -> task(() -> showSecret("在新设备选择「换机登录」", account.issue(false, ""), 300), () -> {}));
    // Offered only to unbound guests or to named accounts. Guests get no input fields, so an empty
    // password is passed to issue.
    if (!account.wechat && (account.guest || !account.name.isEmpty())) button("绑定微信小游戏", x, 300, 700, false, () ->
        prompt("仅限绑定本人的微信，确认生成微信绑定码？", account.guest ? new String[0] : new String[]{"当前密码"},
          a -> task(() -> showSecret("在微信小游戏选择「绑定码」", account.issue(true, a.length == 0 ? "" : a[0]), 300), () -> {})));
    label(account.guest ? "卸载或清除数据前请绑定，单凭玩家 ID 无法找回" : "换机码和微信绑定码仅限本人使用，五分钟内有效", width / 2, 258, .56f, GOLD);
    label(account.guest ? (localGuest ? "退出登录仍会保留本机游客凭据" : "此设备仅有临时登录，退出前请先绑定") : "请勿将密码、换机码或找回密钥转发给他人", width / 2, 212, .52f, MINT);
    // Guests with only a temporary login must confirm first; both paths then run the same logout
    // and state reset.
    button("退出登录", x, 110, 342, false, () -> {
      Runnable exit = () -> task(account::logout, () -> { online = false; lobbyAssets = null; lobbyRank = null; lobbyFriends = null; pcLobbyView.clearCaches(); page = Page.GATE; });
      if (account.guest && !localGuest) prompt("本机没有长期游客凭据，退出后可能无法找回。确认退出？", new String[0], a -> exit.run());
      else exit.run();
    });
    button("返回大厅", x + 358, 110, 342, true, this::back);
  }
  /**
   * Resets every piece of per-match state, including the HUD, shop and scoreboard, so a new match
   * never shows values left over from the last one.
   */
  private void clearBattleCaches() { frame = null; cachedScoreboard = null; cachedAllies = null; cachedHeroSkills = null; cachedHeroSpells = null; cachedHeroShopItems = null; cachedHeroRanges = null; cachedHeroSkillCosts = null; cachedHeroMaxCd = null; battleShopOpen = false; battleScoreOpen = false; battlePauseOpen = false; minimapExpanded = false; pcBattleHud.resetMatchState(); pcBattleShop.reset(); pcBattleScoreboard.reset(); }

  void beginAdventure(String mode) {
    try {
      // Offline runs embed the local save from adventure.read(). Online world mode adds the socket
      // URL and token and passes the URL to Simulation. The name comes from the account role when
      // online, otherwise from the hero's display name.
      adventure = new AdventureHost(account, host, worker, online, mode);
      JsonValue cfg = new JsonValue(JsonValue.ValueType.object);
      cfg.addChild("hero", new JsonValue(hero)); cfg.addChild("adventure", new JsonValue(mode));
      cfg.addChild("online", new JsonValue(online)); cfg.addChild("name", new JsonValue(online ? account.role : names.getString(hero)));
      if (!online) cfg.addChild("save", new JsonValue(adventure.read())); String ws = null;
      if (online && mode.equals("world")) { ws = account.socketUrl("/ws/world"); cfg.addChild("wsUrl", new JsonValue(ws)); cfg.addChild("token", new JsonValue(account.token)); }
      // The arena and cleared caches must be ready before the Simulation is created and the page
      // is switched to BATTLE.
      ensureArena(); prepareBattleMemory(); clearBattleCaches();
      sim = new Simulation(cfg.toJson(JsonWriter.OutputType.json), account.http, ws); controlLayout = null; page = Page.BATTLE;
    } catch (Throwable e) { failure(e); }
  }

  private void beginLocal(String modeId, String aiTier) {
    try {
      lastLocalMode = modeId == null || modeId.isEmpty() ? "classic_5v5" : modeId;
      lastLocalAi = aiTier == null || aiTier.isEmpty() ? "normal" : aiTier;
      JsonValue config = new JsonValue(JsonValue.ValueType.object);
      config.addChild("hero", new JsonValue(hero)); config.addChild("modeId", new JsonValue(lastLocalMode));
      config.addChild("aiTier", new JsonValue(lastLocalAi));
      // The camera is always locked off desktop; on desktop it follows the setting, and the
      // short-circuit means pcSettings is read only there.
      ensureArena(); prepareBattleMemory(); arena.resetCamera(!desktop || pcSettings.cameraLockDefault()); clearBattleCaches();
      sim = new Simulation(config.toJson(JsonWriter.OutputType.json), account.http, null); page = Page.BATTLE;
      // The aim point goes back to its starting value of (1100, 1100) for each new local match.
      aimY = 1100; aimX = 1100;
    } catch (Throwable e) { failure(e); }
  }

  /*
   * Drives the battle side of a libGDX client: it starts online or spectated matches, shuts battles
   * down, and draws the mobile minimap, scoreboard rows and pause sheet. Both start paths build a
   * JSON config, prepare the arena and caches, create a Simulation, then switch the page to BATTLE.
   * Any throwable goes to failure, which logs and records it, then either rethrows or shows a notice
   * and calls leave. leave resets overlay flags and touch tracking and closes the simulation. It
   * then either reports the result to a hybrid host or returns to the lobby. Rendering reads the
   * latest frame snapshot.
   */
    /**
     * Spectating sends no modeId and sets spectate true; the camera is reset unlocked on every
     * platform.
     */
    private void beginSpectate(JsonValue waiting) {
        try {
            String matchId = waiting.getString("matchId", "");
            // A missing matchId leaves the page unchanged and only shows a notice.
            if (matchId.isEmpty()) { notice("该对局暂不可观战"); return; }
            String socketUrl = account.socketUrl(waiting.getString("wsPath", "/ws/battle"));
            JsonValue config = new JsonValue(JsonValue.ValueType.object);
            config.addChild("hero", new JsonValue(hero));
            config.addChild("matchId", new JsonValue(matchId));
            config.addChild("token", new JsonValue(account.token));
            config.addChild("wsUrl", new JsonValue(socketUrl));
            config.addChild("spectate", new JsonValue(true));
            // The arena must exist before its camera is reset, and caches are cleared before the
            // new Simulation starts filling them.
            ensureArena(); prepareBattleMemory(); arena.resetCamera(false); clearBattleCaches();
            sim = new Simulation(config.toJson(JsonWriter.OutputType.json), account.http, socketUrl);
            page = Page.BATTLE; aimX = aimY = 1100f;
        } catch (Throwable e) { failure(e); }
    }
    /**
     * A null match falls back to a local classic 5v5 battle with normal AI.
     */
    private void begin(JsonValue matched) {
        if (matched == null) { beginLocal("classic_5v5", "normal"); return; }
        try {
            String wsPath = matched.getString("wsPath", "/ws/battle");
            // Only the default battle socket path is handled here; any other path returns to the
            // lobby without creating a simulation.
            if (!"/ws/battle".equals(wsPath)) {
                notice("请在原设备完成当前模式的对局");
                page = Page.LOBBY;
                return;
            }
            String socketUrl = account.socketUrl("/ws/battle");
            JsonValue config = new JsonValue(JsonValue.ValueType.object);
            config.addChild("hero", new JsonValue(hero));
            String modeId = matched.getString("modeId", "");
            String mapMode = matched.getString("mapMode", "5v5");
            String ruleset = matched.getString("ruleset", "standard");
            // The remembered ruleset maps "standard" to "bot"; for example, mapMode "3v3" with
            // ruleset "standard" stores "3v3" and "bot".
            lastOnlineMapMode = mapMode; lastOnlineRuleset = "standard".equals(ruleset) ? "bot" : ruleset;
            // Derives modeId when the server omits it: "aram" in either field wins, "urf" only
            // from the ruleset, otherwise mapMode decides. For example, ruleset "standard" with
            // mapMode "1v1" gives classic_1v1, and unknown values give classic_5v5.
            if (modeId.isEmpty()) {
                modeId = "aram".equals(ruleset) || "aram".equals(mapMode) ? "aram"
                    : "urf".equals(ruleset) ? "urf" : "3v3".equals(mapMode) ? "classic_3v3" : "1v1".equals(mapMode) ? "classic_1v1" : "classic_5v5";
            }
            config.addChild("modeId", new JsonValue(modeId));
            config.addChild("matchId", new JsonValue(matched.getString("matchId")));
            config.addChild("token", new JsonValue(account.token));
            config.addChild("wsUrl", new JsonValue(socketUrl));
            // Mobile always starts with the camera locked; desktop follows the PC setting.
            ensureArena(); prepareBattleMemory(); arena.resetCamera(!desktop || pcSettings.cameraLockDefault()); clearBattleCaches();
            sim = new Simulation(config.toJson(JsonWriter.OutputType.json), account.http, socketUrl);
            page = Page.BATTLE; aimX = aimY = 1100f;
        } catch (Throwable e) { failure(e); }
    }
    /**
     * In smoke mode or with the valvavo.failFast system property, Errors are rethrown unchanged
     * and other throwables are wrapped, so the notice and leave steps never run.
     */
    private void failure(Throwable e) {
        if (Gdx.app != null) Gdx.app.error("GameClient", "battle failure", e);
        host.recordError("battle", e);
        if (host.smoke() || Boolean.getBoolean("valvavo.failFast")) {
            if (e instanceof Error error) throw error;
            throw new IllegalStateException(e);
        }
        // OutOfMemoryError gets its own memory message; every other failure shows the generic
        // retry text.
        notice(e instanceof OutOfMemoryError ? "设备内存不足，请关闭后台应用后重试" : "未能进入对局，请重试");
        leave();
    }
    private void leave() {
        battleShopOpen = false;
        battleScoreOpen = false;
        battlePauseOpen = false;
        minimapExpanded = false;
        // With an adventure active, the scene is released on every platform. Without one, only
        // mobile releases it and desktop keeps the arena scene loaded.
        if (adventure != null) {
            adventure.close();
            adventure = null;
            if (arena != null) arena.releaseScene();
        } else if (!desktop && arena != null) arena.releaseScene();
        controlLayout = null;
        // Clears every bound pointer and the stick offset so a later battle does not start with
        // stale input.
        attacking = drag = stick = -1; stickDX = stickDY = 0f; stickFloatingActive = false;
        if (sim != null) sim.close();
        sim = null;
        // In hybrid web UI mode, the result goes to the host as JSON instead of returning to the
        // lobby. aborted is true when leave runs while the page is still BATTLE.
        if (host.hybridWebUi() && !hybridFallback) {
            JsonValue result = new JsonValue(JsonValue.ValueType.object);
            result.addChild("result", new JsonValue(end == null ? "" : end));
            result.addChild("aborted", new JsonValue(page == Page.BATTLE));
            result.addChild("matchId", new JsonValue(hybridMatchId == null ? "" : hybridMatchId));
            // Local state is cleared before the host callback runs.
            end = ""; hybridMatchId = ""; page = Page.HYBRID_IDLE;
            host.onHybridBattleEnded(result.toJson(JsonWriter.OutputType.json));
            return;
        }
        page = Page.LOBBY;
        refreshLobbyOnlineData();
    }
    /**
     * Adventures ask the simulation to leave instead of prompting. Otherwise the warning text
     * depends on whether socketEpoch marks an online battle.
     */
    private void askLeave() {
        if (adventure != null) { action("leave", 0); return; }
        Simulation owner = sim;
        String warning = frame != null && frame.getInt("socketEpoch") > 0 ? "离开后对局将继续，可从联网演武返回。确认离开？" : "离开会结束本地对局。确认离开？";
        // The captured simulation makes a late confirmation do nothing if a different battle, or
        // none, is active by then.
        prompt(warning, new String[0], labels -> { if (sim == owner) leave(); });
    }
    /**
     * Forwards with the current aim point; a failure inside the simulation goes through the same
     * failure path as battle start.
     */
    private void action(String action, int ability) {
        try { if (sim != null) sim.action(action, aimX, aimY, ability); }
        catch (Throwable e) { failure(e); }
    }
    /**
     * Unit world coordinates are divided by 14870 and scaled to the map size. For example, x =
     * 7435 on a 168 map gives 84, which is then clamped so the marker stays inside the frame.
     */
    private void minimap() {
        float left = desktop ? 18f : safeLeft() + 14f;
        float size = desktop ? 158f : (minimapExpanded ? 248 : 168);
        float bottom = desktop ? 544f + margin : 720f + margin - 12f - size;
        rect(left - 2, bottom - 2, size + 4, size + 4, GOLD);
        // Desktop never loads the map image and always draws the fallback: two diagonals of 39
        // small squares.
        Texture mapTexture = desktop ? null : mobileArt("rift_lane_map.jpg");
        if (mapTexture != null) { batch.draw(mapTexture, left, bottom, size, size); rect(left, bottom, size, size, MAP_TINT); }
        else {
            rect(left, bottom, size, size, JADE);
            for (int i = 0; i < 39; i++) { rect(left + i * 4, bottom + i * 4, 5, 5, SELECTED); rect(left + i * 4, bottom + 152 - i * 4, 5, 5, RIM); }
        }
        for (JsonValue unit : frame.get("units")) {
            // A unit is drawn only when the boolean flags at indices 11 and 19 are both true.
            if (!unit.getBoolean(11) || !unit.getBoolean(19)) continue;
            boolean self = unit.getInt(0) == frame.getInt("id"); String kind = unit.getString(1), team = unit.getString(2);
            float radiusHint = self ? 6.5f : kind.equals("hero") ? 5f : kind.equals("turret") || kind.equals("nexus") ? 3.5f : 1.5f;
            float edge = radiusHint + 2.5f;
            float x = MathUtils.clamp(unit.getFloat(3) / MAP * size, edge, size - edge), y = MathUtils.clamp(unit.getFloat(4) / MAP * size, edge, size - edge);
            Color tone = self ? GOLD : team.equals("neutral") ? RIM : team.equals(frame.getString("team")) ? BLUE_TEAM : RED_TEAM;
            // Non-hero units other than the player are drawn as squares: 3.5 half-size for turrets
            // and nexus, 1.5 for anything else.
            if (!self && !kind.equals("hero")) { rect(left + x - radiusHint, bottom + y - radiusHint, radiusHint * 2, radiusHint * 2, tone); continue; }
            float radius = desktop ? self ? 8.5f : 7.2f : self ? 11.5f : 9.5f;
            float avatarEdge = radius + 3.5f;
            // Heroes are re-clamped with the larger avatar radius. For example, the desktop self
            // marker has radius 8.5, so the edge is 12 and x stays within 12 to 146 on the 158
            // map.
            x = MathUtils.clamp(unit.getFloat(3) / MAP * size, avatarEdge, size - avatarEdge);
            y = MathUtils.clamp(unit.getFloat(4) / MAP * size, avatarEdge, size - avatarEdge);
            orb(left + x, bottom + y, radius + 1.8f, tone); orb(left + x, bottom + y, radius, INK);
            // The hero id at index 7 is optional; without it, a plain colored orb replaces the
            // avatar.
            String heroId = unit.size > 7 && !unit.get(7).isNull() ? unit.getString(7) : "";
            if (!heroId.isEmpty()) circleAvatar(heroId, left + x, bottom + y, radius - .8f); else orb(left + x, bottom + y, radius - .8f, tone);
        }
        // Mobile only: the button toggles the map between 168 and 248 pixels.
        if (!desktop) {
            float toggleX = left + size + 6f, toggleY = bottom;
            PcKit.roundCard(this, toggleX, toggleY, 38f, 38f, PcKit.PANEL_BASE, GOLD);
            fit(minimapExpanded ? "-" : "+", toggleX + 19f, toggleY + 28f, 0.6f, 30f, PcKit.GOLD_BRIGHT);
            addButton(toggleX - 4f, toggleY - 4f, 46f, 46f, "缩放地图", () -> minimapExpanded = !minimapExpanded);
        }
    }
    /**
     * Reports whether any overlay is showing, including an adventure frame that carries a cells
     * grid.
     */
    private boolean panelOpen() {
        return battleShopOpen || battleScoreOpen || battlePauseOpen || pcBattleHud.skillCodexOpen()
            || frame != null && adventure != null && frame.get("adventure").has("cells");
    }

    /**
     * Draws one 50 pixel row. Text is right-aligned from endX, which moves 34 pixels left for the
     * MVP row to leave room for the crown. Six item slots are always drawn and are filled from the
     * items array.
     */
    private void drawMobileScoreRow(JsonValue row, float rx, float ry, float rw, boolean isBlue, boolean isMvp, Texture crownTex) {
        boolean isSelfEntry = row.getBoolean("self", false), alive = row.getBoolean("alive", true);
        rect(rx, ry, rw, 50f, isSelfEntry ? SELECTED : DEEP_JADE);
        outline(rx, ry, rw, 50f, isSelfEntry ? 1.5f : 1f, isSelfEntry ? GOLD : isBlue ? RIM : RED);
        String hid = row.getString("heroId", "");
        if (!hid.isEmpty()) avatar(hid, rx + 5f, ry + 7f, 36f);
        Color nc = isSelfEntry ? GOLD_LIGHT : alive ? PAPER : RIM;
        float maxNameW = rw * 0.38f;
        float endX = rx + rw - (isMvp ? 34f : 8f);
        fitLeft("Lv." + row.getInt("level", 1) + " " + row.getString("hero", ""), rx + 46f, ry + 43f, 0.42f, maxNameW, nc);
        fitRight(row.getInt("gold", 0) + "金", endX, ry + 43f, 0.39f, 68f, GOLD_LIGHT);
        fitRight("补" + row.getInt("cs", 0), endX - 72f, ry + 43f, 0.39f, 48f, MINT);
        fit(row.getInt("k", 0) + "/" + row.getInt("d", 0) + "/" + row.getInt("a", 0), endX - 148f, ry + 43f, 0.42f, 66f, PAPER);
        JsonValue items = row.get("items");
        for (int s = 0; s < 6; s++) {
            float ix = rx + 46f + s * 22f;
            rect(ix, ry + 4f, 18f, 18f, SHADE);
            outline(ix, ry + 4f, 18f, 18f, 1f, GOLD_LINE);
            if (items != null && s < items.size) {
                JsonValue item = items.get(s);
                // Null or missing entries leave the slot empty.
                String iid = item != null && !item.isNull() ? item.asString() : "";
                if (!iid.isEmpty()) image(iid, ix + 1f, ry + 5f, 16f, false);
            }
        }
        if (isMvp && crownTex != null) batch.draw(crownTex, rx + rw - 31f, ry + 11f, 26f, 26f);
    }
    private void battleScoreSheet() { pcBattleScoreboard.render(this, frame); }
    private void battleShopSheet(JsonValue me) { pcBattleShop.render(this, me); }
    /**
     * Desktop delegates to the HUD's menu. Mobile centers a 540 by 466 panel within the width and
     * the 720 pixel design height.
     */
    private void battlePauseSheet() {
        if (desktop) { pcBattleHud.renderPauseMenu(this, frame); return; }
        float pw = 540f, ph = 466f, px = (width - pw) * 0.5f, py = (720f - ph) * 0.5f;
        rect(0f, -margin, width, 720f + 2f * margin, PcKit.MODAL_SCRIM);
        PcKit.scrimDismiss(this, px, py, pw, ph, () -> battlePauseOpen = false);
        panel(px, py, pw, ph);
        label("战局暂歇 · 系统设置", width * 0.5f, py + ph - 22f, 0.66f, PcKit.GOLD_BRIGHT);
        PcKit.closeCircleButton(this, px + pw - 28f, py + ph - 28f, 14f, () -> battlePauseOpen = false);
        float rowX = px + 28f, rowW = pw - 56f, halfW = (rowW - 12f) * 0.5f, rowY = py + ph - 104f;
        buttonSized("继续征战", rowX, rowY, rowW, 44f, true, () -> battlePauseOpen = false);
        rowY -= 52f;
        buttonSized("查看功法与技能详情", rowX, rowY, rowW, 40f, false, () -> { battlePauseOpen = false; pcBattleHud.setSkillCodexOpen(true); });
        rowY -= 60f;
        String[] qLabels = {"流畅", "均衡", "高清"};
        PcKit.toggleRow(this, rowX, rowY, halfW, 48f, "游戏音效", null, audio.enabled(), audio::toggle);
        // Each tap cycles quality through 0, 1 and 2, then back to 0.
        PcKit.optionRow(this, rowX + halfW + 12f, rowY, halfW, 48f, "3D 画质", null, qLabels[qualityLevel], () -> setQualityLevel((qualityLevel + 1) % 3));
        rowY -= 56f;
        PcKit.optionRow(this, rowX, rowY, halfW, 48f, "摇杆方式", null, floatingJoystick ? "跟随触控" : "固定中心", this::toggleFloatingJoystick);
        PcKit.toggleRow(this, rowX + halfW + 12f, rowY, halfW, 48f, "帧率显示", null, showFps, this::toggleShowFps);
        rowY -= 22f;
        float dividerW = rowW * 0.5f - 54f;
        rect(rowX, rowY, dividerW, 1f, PcKit.GOLD_LINE);
        rect(width * 0.5f + 54f, rowY, dividerW, 1f, PcKit.GOLD_LINE);
        fit("战局去留", width * 0.5f, rowY + 7f, 0.35f, 96f, PcKit.GOLD_SOFT);
        rowY -= 58f;
        // A positive socketEpoch marks an online match, which changes the restart, leave and
        // surrender behavior below.
        boolean isOnlineMatch = frame != null && frame.getInt("socketEpoch", 0) > 0;
        // Only local battles can restart, using the remembered local mode and AI; online battles
        // get a notice.
        buttonSized("重新开局", rowX, rowY, halfW, 44f, false, () -> { battlePauseOpen = false; if (!isOnlineMatch) beginLocal(lastLocalMode, lastLocalAi); else notice("联机对局暂不支持单人重开"); });
        buttonSized("返回大厅", rowX + halfW + 12f, rowY, halfW, 44f, false, () -> { battlePauseOpen = false; askLeave(); });
        rowY -= 56f;
        float battleTime = frame != null ? frame.getFloat("time", 0f) : 0f;
        // Online surrender is allowed only after 900 seconds (15:00); local battles can always end
        // early.
        boolean canSurrender = !isOnlineMatch || battleTime >= 900f;
        // When confirmed, a local battle ends as a defeat, while an online match submits a
        // surrender action and shows a notice.
        PcKit.dangerButton(this, rowX, rowY, rowW, 44f, canSurrender ? isOnlineMatch ? "发起投降" : "提前结算 / 投降" : "15:00 后可发起投降", () -> { battlePauseOpen = false; if (!canSurrender) { notice("联机对局满 15:00 后方可发起投降"); return; } prompt(isOnlineMatch ? "确认发起投降投票？" : "确认提前结束本场对局？", new String[0], labels -> { if (!isOnlineMatch) finishBattle("战败"); else { triggerAction("surrender", 1); notice("已提交投降投票"); } }); });
    }

  /*
   * Draws two touch-UI screens onto the shared SpriteBatch: an adventure sheet of cards described by
   * a JSON "cells" array, and a control pad whose buttons come from the named entries of
   * controlLayout. Both paths append tap rectangles to the shared buttons list, each holding a
   * Runnable for that element. Adventure icons are loaded from internal PNG files on first use and
   * cached in art, with square and circle-masked versions kept under separate keys. Pad positions
   * are stored in a design space 390 units tall and mapped to screen space by scale, cx, cy and
   * radius, while the stick and drag fields carry touch state into the pad drawing.
   */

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
            boolean enabled = !c.getBoolean("disabled", false);
            boolean clickable = c.getBoolean("tap", false), selected = c.getBoolean("active", false);
            // Hero cells draw their card art at alpha 0.10 instead of 0.42.
            boolean heroCell = names != null && names.has(cid);
            Texture pic = clickable ? resolveAdventureCellArt(cid) : null;
            // Only a selected, enabled, clickable cell with one of these ids or a sweep_ prefix
            // gets the filled gold plaque and dark ink.
            boolean filledCta = clickable && enabled && selected && (
                "start".equals(cid) || "retry".equals(cid) || "nextFloor".equals(cid)
                    || "save".equals(cid) || "buy".equals(cid) || cid.startsWith("sweep_"));

            if (clickable) {
                boolean hot = enabled && hover(x, y, wd, h);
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
                if (enabled) buttons.add(new Button(new Rectangle(x, y, wd, h), () -> action("cell", index)));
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
            Color titleColor = filledCta ? PcKit.CTA_INK
                : (!enabled ? RIM : (selected || !clickable || pic != null ? PcKit.GOLD_BRIGHT : Color.WHITE));
            // Picture cells 58 units or taller put the title low over the gradient; others center
            // it, moving it up when a detail line follows.
            float ty = pic != null && h >= 58f * ks ? y + (detail.isEmpty() ? 22f * ks : 31f * ks) : y + h * (detail.isEmpty() ? 0.5f : 0.68f) + fz * 0.46f;
            fit(c.getString("title", ""), tx + tw / 2f, ty, fz / 36f, tw - 6f * ks, titleColor);
            if (!detail.isEmpty()) {
                float dy = pic != null && h >= 58f * ks ? y + 14f * ks : y + h * 0.3f + 4.5f * ks;
                fit(detail, tx + tw / 2f, dy, 0.28f * ks, tw - 6f * ks, filledCta ? PcKit.CTA_INK : (enabled ? MINT : RIM));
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
            t.setFilter(Texture.TextureFilter.MipMapLinearLinear,
                       Texture.TextureFilter.Linear);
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
        if (cellId.startsWith("ch") && cellId.length() >= 3) {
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

  /*
   * Turns touch pointers into game actions and draws over-unit bars and the adventure HUD, with
   * every request sent through action. press picks the nearest visible control in controlLayout, or
   * opens a floating stick, and records which pointer owns the stick, the attack button or a skill
   * drag. track and release then update the walk direction or compute an aim point. overhead reads
   * the latest frame to draw bars, names and level badges. adventureHud draws the minimap, status
   * card, purse and item slots and appends their tap rectangles to buttons. press ignores input
   * while controlLayout is null.
   */

	private void walk() {
		// Pushes the next allowed update 0.045 past clock, so track sends at most one stick action
		// per interval unless the direction turns.
		nextWalk = clock + 0.045f;
		if (stickDX == 0 && stickDY == 0) {
			action("stop", 0);
		} else {
			// On mobile the camera is re-centred before walking if it has been detached.
			if (!desktop && arena != null && arena.mobileCameraDetached())
				arena.centerCamera();
			aimX = stickDX;
			aimY = stickDY;
			action("stick", 0);
		}
	}

	private void holdAttack() {
		attackAt = clock + .16f;
		aimX = arena.x;
		aimY = arena.y;
		action("attack", 0);
	}

	/**
	 * Without this early return, a skill-drag pointer would also steer the stick. The drag point
	 * is only stored here and is used when release computes the aim.
	 */
	private void track(int pointer, float x, float y) {
		if (pointer == drag) {
			dragU = x;
			dragV = y;
			return;
		}
		JsonValue st = controlLayout.get("stick");
		float ox = stickFloatingActive ? stickOriginU : cx(st), oy = stickFloatingActive ? stickOriginV : cy(st),
				d = Vector2.dst(x, y, ox, oy), prevX = stickDX, prevY = stickDY;
		// Direction is the unit vector from the stick origin, with a dead zone of 8 * scale(). For
		// example, origin (200,200) and touch (260,280) give d = 100, so the direction is (0.6,
		// 0.8).
		stickDX = d < 8 * scale() ? 0 : (x - ox) / Math.max(d, 1);
		stickDY = d < 8 * scale() ? 0 : (y - oy) / Math.max(d, 1);
		// A dot product below 0.992 means the direction turned by roughly 7 degrees or more.
		// Starting from rest also counts as a turn, so it bypasses the throttle.
		boolean turned = prevX * stickDX + prevY * stickDY < .992f || prevX == 0 && prevY == 0;
		if (clock >= nextWalk || turned)
			walk();
	}

	private boolean press(int pointer, float x, float y) {
		if (controlLayout == null)
			return true;
		JsonValue me = frame.get("hero");
		int potionSlot = me != null ? me.getInt("potionSlot", -1) : -1;
		JsonValue activeSlots = me != null ? me.get("activeSlots") : null;
		// Keeps the nearest eligible control. It must lie within 1.08 of its radius, or 1.45 for
		// the stick, so the stick is easier to grab.
		JsonValue best = null;
		float min = Float.MAX_VALUE;
		for (JsonValue control : controlLayout) {
			String n = control.name;
			// item_N controls map to active slot N - 6
			if (n.equals("cancel") || n.endsWith("_rect")
					|| n.startsWith("ping_")
					|| n.equals("recall") && !(adventure == null && potionSlot < 0)
					|| n.equals("potion") && !(adventure == null && potionSlot >= 0)
					|| n.equals("ward") && adventure != null
					|| (n.startsWith("item_")
							&& !(adventure == null && activeSlots != null
									&& (n.charAt(n.length() - 1) - 54) >= 0
									&& (n.charAt(n.length() - 1) - 54) < activeSlots.size)))
				continue;
			// For levelup_ controls, the character at index 8 minus 48 is the digit passed to
			// canLearn; controls that fail are skipped.
			if (n.startsWith("levelup_") && !canLearn(me, n.charAt(8) - 48))
				continue;
			float d = distance(control, x, y);
			if (d < min && d <= radius(control) * (n.equals("stick") ? 1.45f : 1.08f)) {
				best = control;
				min = d;
			}
		}
		if (best == null) {
			// A touch on empty screen in the lower-left region starts a floating stick there. Its
			// origin is clamped so the whole ring stays between the safe left edge and 38% of the
			// width.
			if (floatingJoystick && stick < 0 && x < width * .42f && y < 370) {
				JsonValue st = controlLayout.get("stick");
				float r = radius(st);
				stickOriginU = MathUtils.clamp(x, safeLeft() + r + 12, width * .38f);
				stickOriginV = MathUtils.clamp(y, r + 12 - margin, 330);
				stickFloatingActive = true;
				stick = pointer;
				track(pointer, x, y);
				return true;
			}
			return false;
		}
		String key = best.name;
		// The final character read as a digit: the learn index for levelup_ and the skill number
		// for skill_ and spell_.
		int last = key.charAt(key.length() - 1) - 48;
		if (key.startsWith("levelup_"))
			action("learn", last);
		else if (key.equals("stick")) {
			// A second finger on the stick is ignored while one already owns it; the same rule
			// applies to drags below.
			if (stick < 0) {
				stickFloatingActive = false;
				stick = pointer;
				track(pointer, x, y);
			}
		} else if (key.equals("attack")) {
			attacking = pointer;
			holdAttack();
		} else if (key.equals("potion")) {
			if (potionSlot >= 0)
				action("item", potionSlot);
		} else if (key.startsWith("item_")) {
			int ai = key.charAt(key.length() - 1) - 54;
			if (activeSlots != null && ai >= 0 && ai < activeSlots.size)
				action("item", activeSlots.getInt(ai));
		} else if (key.equals("ward")) {
			if (drag < 0) {
				drag = pointer;
				skill = 12;
				track(pointer, x, y);
			}
		} else if (key.startsWith("skill_") || key.startsWith("spell_")) {
			if (drag < 0) {
				drag = pointer;
				skill = last;
				track(pointer, x, y);
			}
		} else {
			aimX = arena.x;
			aimY = arena.y;
			action(key, 0);
		}
		return true;
	}

	private boolean release(int pointer, float x, float y, boolean cancelled) {
		// The stick is checked first, then attack, then drag. A pointer owns at most one of these,
		// so the first match ends the release.
		if (pointer == stick) {
			stick = -1;
			stickDY = stickDX = 0;
			stickFloatingActive = false;
			action("stop", 0);
			return true;
		}
		if (pointer == attacking) {
			attacking = -1;
			return true;
		}
		if (pointer != drag)
			return false;
		drag = -1;
		JsonValue cancel = controlLayout.get("cancel");
		// A cancelled release, or one that ends within 1.15 of the cancel control's radius, drops
		// the drag without casting.
		if (!cancelled && !(distance(cancel, x, y) <= radius(cancel) * 1.15f)) {
			// Digits below 4 belong to skill_ controls and the rest to spell_, which rebuilds the
			// control the drag started on.
			String key = skill == 12 ? "ward" : (skill < 4 ? "skill_" : "spell_") + skill;
			JsonValue control = controlLayout.get(key);
			// The drag offset from the control's centre is scaled into an aim offset from the
			// hero. It is capped at 1100 units and is zero inside a 10 * scale() dead zone. At
			// scale 1, a 50-unit drag gives factor min(22, 20) = 20, so the aim is 1000 away. A
			// 100-unit drag gives factor 11, so the aim is 1100 away.
			float d = distance(control, x, y), factor = d < 10 * scale() ? 0 : Math.min(1100 / d, 20 / scale());
			aimX = arena.x + (x - cx(control)) * factor;
			aimY = arena.y + (y - cy(control)) * factor;
			if (skill == 12)
				action("ward", 12);
			else
				action("cast", skill);
		}
		return true;
	}

	private void resetTouch() {
		// Clears every pointer role and sends stop only if a stick was active.
		boolean moving = stick >= 0;
		attacking = drag = stick = -1;
		stickDY = stickDX = 0;
		stickFloatingActive = false;
		if (moving)
			action("stop", 0);
	}

	private void overhead() {
		// These factors convert screen pixels from arena.project into UI units, which are width
		// wide and 720 + 2 * margin high.
		float sx = width / Gdx.graphics.getWidth(), sy = (720 + 2 * margin) / Gdx.graphics.getHeight();
		JsonValue me = frame.get("hero");
		// The own unit is drawn in the second pass, so its bar lands on top of the others.
		for (int layer = 0; layer < 2; layer++)
			for (JsonValue u : frame.get("units")) {
				if (!u.getBoolean(11) || !u.getBoolean(19))
					continue;
				boolean mine = u.getInt(0) == frame.getInt("id");
				if (mine != (layer == 1))
					continue;
				float x = u.getFloat(3), y = u.getFloat(4);
				String kind = u.getString(1);
				boolean character = kind.equals("hero");
				// Skips pickups and units far from the camera (limits grow with zoom). Also skips
				// other heroes within 250 units of the player, since 62500 is 250 squared.
				if (kind.equals("pickup") || Math.abs(x - arena.camX) > 3200 * arena.zoom()
						|| Math.abs(y - arena.camY) > 1700 * arena.zoom()
						|| !mine && character && Vector2.dst2(x, y, arena.x, arena.y) < 62500)
					continue;
				Vector3 v = arena.project(x, y, (character ? 275 : 200) + u.getFloat(12));
				float mid = v.x * sx, base = v.y * sy - margin,
						w = character ? (desktop ? 144 : 104) : desktop ? 64 : 52;
				// Uses field 20 as the title when present, otherwise looks up field 7 in names.
				String title = u.size > 20 ? u.getString(20) : names.getString(u.getString(7), "");
				if (kind.equals("npc") || kind.equals("gather")) {
					drawPillFill(mid - 58, base, 116, 22, PAD);
					fit(title, mid, base + 19, .46f, 110, GOLD);
				} else {
					float hp = u.getFloat(5), shield = mine && me != null ? me.getFloat("shield", 0) : 0,
							max = Math.max(1, Math.max(u.getFloat(6), hp + shield));
					float left = mid - w / 2f;
					boolean hasMp = mine && me != null && me.getFloat("maxMp", 0) > 0;
					float barH = desktop ? 10 : 8.5f;
					float boxBot = hasMp ? base - 6 : base - 2;
					float boxH = hasMp ? barH + 8 : barH + 4;
					rect(left - 2, boxBot, w + 4, boxH, INK);
					rect(left, base, w * hp / max, barH,
							mine ? PcKit.EMERALD_HP : u.getString(2).equals(frame.getString("team")) ? PcKit.JADE_SOFT : PcKit.CRIMSON_SOFT);
					if (shield > 0)
						rect(left + w * hp / max, base, w * shield / max, barH, PAPER);
					if (character) {
						// One segment per 250 of max, clamped to 4–14. For example, max 2000 gives
						// 8 segments, with ticks at k = 1…7 and a full-height tick at k = 4.
						int segments = MathUtils.clamp((int) (max / 250), 4, 14);
						for (int k = 1; k < segments; k++) {
							boolean major = k % 4 == 0;
							rect(left + w * k / segments, base + (major ? 0 : 2.5f), major ? 1.5f : 1,
									major ? barH : barH - 2.5f, INK);
						}
						if (!title.isEmpty()) {
							float nameY = base + (desktop ? 29 : 27), nameSc = desktop ? .4f : .37f;
							// Four one-unit-offset ink copies under the coloured text form an
							// outline.
							fit(title, mid - 1, nameY, nameSc, w + 18, INK);
							fit(title, mid + 1, nameY, nameSc, w + 18, INK);
							fit(title, mid, nameY - 1, nameSc, w + 18, INK);
							fit(title, mid, nameY + 1, nameSc, w + 18, INK);
							fit(title, mid, nameY, nameSc, w + 18, mine ? PcKit.GOLD_BRIGHT : Color.WHITE);
						}
						float br = desktop ? 11.5f : 9.5f, badgeX = left - br + 1, badgeY = base + barH * .5f;
						orb(badgeX, badgeY, br, GOLD);
						orb(badgeX, badgeY, br - 1.5f, INK);
						label(Integer.toString(u.getInt(10)), badgeX, badgeY + br * .52f, desktop ? .36f : .31f,
								GOLD_LIGHT);
					}
					if (hasMp)
						rect(left, base - 5, w * me.getFloat("mp", 0) / me.getFloat("maxMp"), 4, AZURE);
				}
			}
	}

	private void adventureHud(JsonValue me, JsonValue view) {
		// k is the HUD scale. left and right are pulled in by the safe-area insets, converted from
		// pixels to UI units.
		float k = desktop ? 1.55f : scale(), top = 720 + margin - 8 * k,
				left = 10 * k + Gdx.graphics.getSafeInsetLeft() * width / Gdx.graphics.getWidth(),
				right = width - 10 * k - Gdx.graphics.getSafeInsetRight() * width / Gdx.graphics.getWidth(),
				size = 119 * k, purse = 47 * k, x = left + size / 2, y = top - size / 2;
		// Round minimap: gold rim, jade disc, inner ring and fixed north.
		orb(x, y, size / 2 + 2, GOLD);
		orb(x, y, size / 2, JADE);
		orb(x, y, size * .34f, RIM);
		orb(x, y, size * .34f - 1.7f, INK);
		JsonValue map = view.get("map");
		// half is half of field 2 of the map. mapDot treats it as the radius that reaches the
		// minimap rim.
		float half = map.getFloat(2) * .5f;
		for (JsonValue pin : view.get("pins"))
			mapDot(x, y, size, half, pin.getFloat(0), pin.getFloat(1), GOLD, k * 2.6f);
		for (JsonValue u : frame.get("units"))
			if (u.getBoolean(11) && !u.getString(2).equals("neutral"))
				mapDot(x, y, size, half, u.getFloat(3), u.getFloat(4),
						u.getString(2).equals("blue") ? AZURE : RED, k * 2.5f);
		// The player's dot is the largest and is drawn after pins and units, so it stays visible.
		mapDot(x, y, size, half, arena.x, arena.y, PAPER, k * 4);
		fit("北", x, top - k * 2, .27f * k, 18 * k, GOLD);
		boolean world = adventure.mode.equals("world");
		buttons.add(new Button(new Rectangle(left, top - size, size, size), () -> action(world ? "map" : "menu", 0)));
		// Top-right icons are placed right to left, 42 * k apart. pos ends at the leftmost icon,
		// which limits the title card's width.
		float pos = right - 18 * k;
		iconButton("icon_settings", "菜单", pos, top - 18 * k, 18 * k, () -> action("menu", 0));
		if (world) {
			pos -= 42 * k;
			iconButton("icon_friends", "组队", pos, top - 18 * k, 18 * k, () -> action("team", 0));
		}
		pos -= 42 * k;
		iconButton("icon_audio", "声音", pos, top - 18 * k, 18 * k, audio::toggle);
		float ax = left + size + 7 * k;
		String activeHero = me.getString("heroId", hero);
		if (names.has(activeHero))
			avatar(activeHero, ax, top - 34 * k, 34 * k);
		ax += 37 * k;
		// The card is at most 225 * k wide and stops 23 * k before the leftmost icon.
		float tw = Math.min(225 * k, pos - 23 * k - ax);
		PcKit.roundCard(this, ax, top - 40 * k, tw, 40 * k, PcKit.PANEL_BASE, PcKit.GOLD_LINE);
		String channel = view.getInt("channel", 0) > 0
				? "  ·  " + view.getInt("channel") + " 线  ·  " + frame.getInt("rtt", 0) + " ms" : "";
		fit(view.getString("title") + channel, ax + tw / 2, top - 4 * k, .33f * k, tw - 10 * k,
				PcKit.GOLD_BRIGHT);
		fit(view.getString("objective", ""), ax + tw / 2, top - 23 * k, .28f * k, tw - 10 * k, PAPER);
		buttons.add(new Button(new Rectangle(ax - 37 * k, top - 40 * k, tw + 37 * k, 40 * k), () -> action("menu", 0)));
		float bottom = top - size - 7 * k - purse;
		PcKit.roundCard(this, left, bottom, purse, purse, PcKit.PANEL_BASE, GOLD);
		image("shop_pouch", left + 11 * k, bottom + 19 * k, 25 * k, true);
		fit(Integer.toString(me.getInt("gold")), left + purse / 2, bottom + 16 * k, .34f * k, purse - 3, GOLD);
		buttons.add(new Button(new Rectangle(left, bottom, purse, purse), () -> action("shop", 0)));
		iconButton("act_recall", "回城", left + 72 * k, bottom + purse / 2, 18 * k, () -> action("recall", 0));
		JsonValue items = me.get("itemIds");
		for (int i = 0; i < Math.min(6, items.size); i++) {
			if (items.get(i).isNull())
				continue;
			int slot = i;
			// Up to six slots in two rows of three. Empty slots are skipped, and a rounded-up
			// cooldown covers the icon.
			float ix = left + (108 + 36 * (i % 3)) * k, iy = bottom + (26 - 35 * (i / 3)) * k;
			iconButton(items.getString(i), Integer.toString(i + 1), ix, iy, 16 * k, () -> action("item", slot));
			int cd = (int) Math.ceil(me.get("itemCd").getFloat(i));
			if (cd > 0) {
				orb(ix, iy, 16 * k, JADE);
				label(Integer.toString(cd), ix, iy + 10, .58f, GOLD);
			}
		}
		if (world) {
			// The world-only buttons sit at the right edge on desktop and beside the stick on
			// touch screens.
			float ux = desktop ? right - 38 * k : cx(controlLayout.get("stick")) + 101 * k,
					uy = desktop ? 350 : cy(controlLayout.get("stick"));
			button(view.getBoolean("flying", false) ? "落地" : "御剑", ux - 46, uy + 10, 92, false,
					() -> action("fly", 0));
			int cd = (int) Math.ceil(me.getFloat("dodge", 0));
			button(cd > 0 ? cd + " 秒" : "闪避", ux - 46, uy - 54, 92, false, () -> action("dodge", 0));
			button("交互", ux - 46, uy + 74, 92, false, () -> action("interact", 0));
		}
	}

	// Proportional round-map marker clamped to the inscribed compass circle.
	private void mapDot(float x, float y, float size, float half, float mapX, float mapY, Color c, float r) {
		// Positions inside half are mapped proportionally. Anything farther is scaled by its own
		// length, which pins it to the rim minus the dot radius. For example, size 119, r 2.6 and
		// half 5000 give scale 56.9 / 5000.
		float scale = (size / 2 - r) / Math.max(half, Vector2.len(mapX, mapY));
		orb(x + mapX * scale, y + mapY * scale, r + 1, INK);
		orb(x + mapX * scale, y + mapY * scale, r, c);
	}

  /*
   * Renders the game's head-up display each frame from the JSON snapshot held in frame. hud() picks
   * exactly one main view by the first matching condition: pause, shop, skill codex, scoreboard,
   * adventure sheet, spectator overlay, own-hero HUD, or a waiting screen. It then layers a ping
   * toast and any adventure message on top. Buttons are registered with callbacks that flip the
   * shared panel flags or fire actions, and those flags decide which view the next hud() call draws.
   * mobileBattleHud and battleHeader are two battle layouts built from the same frame fields (time,
   * kills, socketEpoch, rtt, barrier) and the hero object.
   */

    /**
     * Only the first matching branch draws, so the order of conditions sets priority. The overlays
     * after the chain draw in every branch, the waiting screen included.
     */
    private void hud() {
        JsonValue me = frame.get("hero");
        JsonValue view = frame.get("adventure");
        boolean spectate = frame.getBoolean("spectate", false);
        // Pause, shop and codex sheets apply only when the player is in a battle, never in
        // adventure or spectate mode.
        if (battlePauseOpen && adventure == null && !spectate) {
            battlePauseSheet();
        } else if (battleShopOpen && adventure == null && !spectate) {
            battleShopSheet(me);
        } else if (pcBattleHud.skillCodexOpen() && adventure == null && !spectate && me != null && !me.isNull()) {
            pcBattleHud.renderSkillCodex(this, me);
        } else if (battleScoreOpen && adventure == null) {
            // With the scoreboard open on desktop, the world overlay and the PC HUD still draw
            // beneath the sheet; spectators and mobile players get the sheet alone.
            if (desktop && !spectate && me != null && !me.isNull()) {
                overhead();
                pcBattleHud.render(this, frame, me);
            }
            battleScoreSheet();
        } else if (view != null && view.has("cells")) {
            sheet(view);
        } else if (spectate) {
            overhead();
            minimap();
            // The time value is truncated and minutes are not padded: 125.7 becomes 125 seconds,
            // shown as "2:05".
            int seconds = (int) frame.getFloat("time");
            String time = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
            rect(width / 2f - 210, 646 + margin, 420, 56, JADE);
            outline(width / 2f - 210, 646 + margin, 420, 56, 1, GOLD);
            fit("实时观战   ·   青方 " + frame.getInt("blueKills", 0) + " : " + frame.getInt("redKills", 0) + " 赤方   ·   " + time, width / 2f, 684 + margin, 0.52f, 398, GOLD);
            button("退出观战", width - 122, 646 + margin, 108, false, this::leave);
            button(desktop ? "计分板 (Tab)" : "计分板", width - 258, 646 + margin, 126, false, () -> battleScoreOpen = !battleScoreOpen);
        } else if (me != null && !me.isNull()) {
            overhead();
            // An adventure view gets the adventure HUD with a keyboard dock or touch pad.
            // Otherwise desktop uses the PC HUD and mobile uses the touch layout with pad and
            // status.
            if (view != null) {
                adventureHud(me, view);
                if (desktop) keyboardDock(me); else pad(me);
                status(me);
            } else if (desktop) {
                pcBattleHud.render(this, frame, me);
            } else {
                mobileBattleHud(me);
                pad(me);
                status(me);
            }
        } else {
            label("正在接入战场…", width / 2f, 390, 0.9f, GOLD);
            button("离开", width - 121, 646 + margin, 99, false, this::askLeave);
        }
        // While a panel is open the toast is hidden, not cleared, so it reappears if the panel
        // closes before the expiry.
        if (clock < pingToastUntil && !pingToast.isEmpty() && !panelOpen()) {
            rect(width * 0.5f - 170, 560 + margin, 340, 42, DEEP_JADE);
            outline(width * 0.5f - 170, 560 + margin, 340, 42, 1, GOLD);
            fit(pingToast, width * 0.5f, 591 + margin, 0.48f, 320, GOLD_LIGHT);
        }
        if (view != null) {
            String note = view.getString("message", "");
            if (!note.isEmpty()) {
                // When a panel covers the centre, the message moves to the bottom; that y
                // subtracts margin, so it tracks the lower edge.
                float y = panelOpen() ? 13 - margin : 515;
                rect(width * 0.30f, y, width * 0.40f, 38, JADE);
                fit(note, width / 2f, y + 30, 0.57f, width * 0.39f, GOLD);
            }
        }
    }

    /**
     * Builds the touch battle HUD. Top-bar items form a right-to-left chain, each x derived from
     * its right neighbour, so changing the gear size or a gap moves everything to its left.
     */
    private void mobileBattleHud(JsonValue me) {
        float sl = safeLeft(), sr = width - safeRight();
        float topEdge = 720 + margin - 12;

        minimap();
        // An expanded minimap suppresses the ally portraits and the shop pouch, which would
        // otherwise overlap it.
        float mmSize = minimapExpanded ? 248f : 168f;

        // Ally portraits next to the minimap; falls back to the last known ally list.
        JsonValue allies = frame.get("allies");
        if (allies == null || allies.isNull()) allies = cachedAllies;
        if (!minimapExpanded && allies != null && allies.size > 0) {
            // Portraits start 14 past the minimap's right edge. With the 168 map, the first centre
            // is sl + 14 + 168 + 14 + 21 = sl + 217, and each later one is 48 further, up to four.
            float ax0 = sl + 14 + mmSize + 14;
            float ay = topEdge - 42;
            int aIdx = 0;
            for (JsonValue ally : allies) {
                if (aIdx >= 4) break;
                float cx = ax0 + 21 + aIdx * 48;
                boolean alive = ally.getBoolean("alive", true);
                boolean ultReady = ally.getBoolean("ultReady", false);
                String hid = ally.getString("heroId", "pk_jianxian");
                orb(cx, ay + 18, 19, alive ? GOLD : PcKit.CRIMSON);
                orb(cx, ay + 18, 17.2f, INK);
                circleAvatar(hid, cx, ay + 18, 16.2f);
                if (!alive) {
                    orb(cx, ay + 18, 16.2f, PcKit.COOLDOWN_MASK);
                    // The respawn count rounds up and never shows below 1: 2.3 gives 3, and a
                    // missing value (0) gives 1.
                    int resp = Math.max(1, (int) Math.ceil(ally.getFloat("respawn", 0)));
                    fit(Integer.toString(resp), cx, ay + 24, 0.34f, 24, PcKit.CRIMSON_SOFT);
                }
                orb(cx + 13, ay + 31, 5.4f, GOLD);
                orb(cx + 13, ay + 31, 3.8f, ultReady ? PcKit.EMERALD_HP : PcKit.PANEL_INNER);
                // The divisor is max(1, maxHp) and the result is clamped: hp 300 with maxHp 0
                // divides by 1 and clamps to a full bar.
                float hpPct = MathUtils.clamp(ally.getFloat("hp", 0) / Math.max(1f, ally.getFloat("maxHp", 1)), 0f, 1f);
                rect(cx - 16, ay - 5, 32, 4.5f, INK);
                rect(cx - 15.5f, ay - 4.5f, 31f * hpPct, 3.5f, alive ? PcKit.EMERALD_HP : PcKit.CRIMSON);
                // The position is copied when drawn, so a tap jumps the camera to where the ally
                // stood in this frame.
                final float tx = ally.getFloat("x", 0), ty = ally.getFloat("y", 0);
                addButton(cx - 20, ay - 6, 40, 46, "", () -> { if (arena != null) arena.jumpCamera(tx, ty); });
                aIdx++;
            }
            if (arena != null && arena.mobileCameraDetached()) {
                // The recentre pill takes the slot right after the last drawn portrait, so with
                // two allies it sits at ax0 + 100.
                float rcX = ax0 + aIdx * 48 + 4;
                PcKit.pillCard(this, rcX, ay + 4, 56, 28, PcKit.TAB_ACTIVE_BG, PcKit.JADE_GLOW);
                fit("回中", rcX + 28, ay + 23, 0.34f, 48, PcKit.GOLD_BRIGHT);
                addButton(rcX, ay + 4, 56, 28, "视角回中", () -> arena.centerCamera());
            }
        }

        if (!minimapExpanded) {
            float pouchX = sl + 14, pouchY = topEdge - mmSize - 12 - 74, pouchW = 84, pouchH = 74;
            JsonValue shop = me.get("shop");
            // A non-null shop entry both brightens the pouch and shows the quick-buy card beside
            // it.
            boolean canBuyNow = shop != null && !shop.isNull();
            PcKit.roundCard(this, pouchX, pouchY, pouchW, pouchH, canBuyNow ? PcKit.TAB_ACTIVE_BG : PcKit.PANEL_BASE, canBuyNow ? PcKit.GOLD_BRIGHT : GOLD);
            Texture pouchTex = mobileArt("shop_pouch.png");
            if (pouchTex != null) batch.draw(pouchTex, pouchX + 22, pouchY + 30, 40, 40);
            else fit("商店", pouchX + 42, pouchY + 56, 0.44f, 74, GOLD);
            fit(Integer.toString(me.getInt("gold", 0)), pouchX + 42, pouchY + 23, 0.46f, 76, PcKit.GOLD_BRIGHT);
            // Each panel-opening button clears the other panel flags and the codex, keeping at
            // most one panel set.
            addButton(pouchX, pouchY, pouchW, pouchH, "商店", () -> { battleShopOpen = true; battleScoreOpen = false; battlePauseOpen = false; pcBattleHud.setSkillCodexOpen(false); resetTouch(); });

            if (canBuyNow) {
                float qbX = pouchX + pouchW + 8, qbY = pouchY + 6, qbW = 196, qbH = 62;
                PcKit.roundCard(this, qbX, qbY, qbW, qbH, PcKit.PANEL_BASE, PcKit.GOLD_BRIGHT);
                String itemArt = shop.getString("itemId", "");
                if (!itemArt.isEmpty()) image(itemArt, qbX + 8, qbY + 9, 44, true);
                fit(shop.getString("name", "购买"), qbX + 58 + (qbW - 64) * 0.5f, qbY + 49, 0.42f, qbW - 66, PcKit.GOLD_BRIGHT);
                fit(shop.getInt("cost", 0) + " 金 · 轻触购", qbX + 58 + (qbW - 64) * 0.5f, qbY + 24, 0.35f, qbW - 66, MINT);
                // The id is captured at draw time, so the tap buys the item the card showed even
                // if a later frame changes the offer.
                final int buyId = shop.getInt("id");
                addButton(qbX, qbY, qbW, qbH, "快捷买装", () -> action("buy", buyId));
            }
        }

        // The chain is anchored at the safe right edge: the gear sits at sr - 62, the codex 56
        // further left, and the capsule 308 left of the codex.
        float gearSize = 48, gearX = sr - 14 - gearSize, topBarY = topEdge - 56;
        orb(gearX + gearSize * 0.5f, topBarY + 28, gearSize * 0.5f, GOLD);
        orb(gearX + gearSize * 0.5f, topBarY + 28, gearSize * 0.5f - 1.5f, PcKit.PANEL_BASE);
        Texture gearTex = mobileArt("icon_settings.png");
        if (gearTex != null) batch.draw(gearTex, gearX + 7, topBarY + 11, 34, 34);
        else fit("设置", gearX + gearSize * 0.5f, topBarY + 36, 0.38f, 40, PcKit.GOLD_BRIGHT);
        addButton(gearX, topBarY, gearSize, 56, "暂停设置", () -> { battlePauseOpen = true; battleShopOpen = false; battleScoreOpen = false; pcBattleHud.setSkillCodexOpen(false); resetTouch(); });

        float codexX = gearX - 8 - gearSize;
        orb(codexX + gearSize * 0.5f, topBarY + 28, gearSize * 0.5f, PcKit.JADE_GLOW);
        orb(codexX + gearSize * 0.5f, topBarY + 28, gearSize * 0.5f - 1.5f, PcKit.PANEL_BASE);
        fit("功法", codexX + gearSize * 0.5f, topBarY + 35, 0.36f, 40, PcKit.GOLD_BRIGHT);
        addButton(codexX, topBarY, gearSize, 56, "功法玉简", () -> { pcBattleHud.setSkillCodexOpen(true); battlePauseOpen = false; battleShopOpen = false; battleScoreOpen = false; resetTouch(); });

        float capW = 300, capH = 56, capX = codexX - 8 - capW;
        PcKit.roundCard(this, capX, topBarY, capW, capH, PcKit.PANEL_BASE, GOLD);
        float midX = capX + capW * 0.42f;
        rect(midX, topBarY + 8, 1, capH - 16, CAP_DIV);

        int seconds = (int) frame.getFloat("time");
        // Unlike hud, minutes are zero-padded here: 125 seconds shows "02:05".
        String time = (seconds / 60 < 10 ? "0" : "") + (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
        fit(time, capX + (midX - capX) * 0.5f, topBarY + capH - 8, 0.40f, midX - capX - 10, PAPER);
        String bKills = Integer.toString(frame.getInt("blueKills", 0)), rKills = Integer.toString(frame.getInt("redKills", 0));
        float killMid = capX + (midX - capX) * 0.5f;
        fit(bKills, killMid - 27, topBarY + 23, 0.52f, 42, BLUE_TEAM);
        fit("vs", killMid, topBarY + 21, 0.36f, 22, PAPER);
        fit(rKills, killMid + 27, topBarY + 23, 0.52f, 42, RED_TEAM);

        float rightMid = midX + (capX + capW - midX) * 0.5f;
        int fpsNow = displayFps();
        // Round-trip time is shown only when socketEpoch is positive; otherwise a fixed label is
        // shown instead.
        String netStr = frame.getInt("socketEpoch", 0) > 0 ? frame.getInt("rtt", 0) + "ms" : "本地";
        String topRight = (showFps ? "FPS " + fpsNow + "  ·  " : "") + netStr;
        // With FPS shown, below 25 uses RED, 25 to 44 bright gold, and 45 or more emerald. With
        // FPS hidden, the network text is always emerald.
        Color fpsCol = showFps && fpsNow < 45 ? (fpsNow >= 25 ? PcKit.GOLD_BRIGHT : RED) : PcKit.EMERALD_HP;
        fit(topRight, rightMid, topBarY + capH - 8, 0.38f, capX + capW - midX - 12, fpsCol);
        String kdaStr = me.getInt("k") + " / " + me.getInt("d") + " / " + me.getInt("a") + "  补" + me.getInt("cs", 0);
        fit(kdaStr, rightMid, topBarY + 23, 0.42f, capX + capW - midX - 12, PcKit.GOLD_BRIGHT);
        // Unlike the other panel buttons this one toggles, and it resets touch only when opening
        // the scoreboard.
        addButton(capX, topBarY, capW, capH, "计分板", () -> { battleScoreOpen = !battleScoreOpen; if (battleScoreOpen) resetTouch(); battleShopOpen = false; battlePauseOpen = false; pcBattleHud.setSkillCodexOpen(false); });

        // Signal buttons stacked under the settings gear: icon, label, toast text and ping code.
        String[][] pings = {{"ping_attack.png", "进攻", "全军发起进攻！"}, {"ping_retreat.png", "撤退", "注意安全，准备撤退！"}, {"ping_rally.png", "集合", "请求集合支援！"}};
        // Each code pairs with the pings row at the same index, so both arrays must keep the same
        // order and length.
        int[] pingCodes = {7, 6, 8};
        float pingCx = gearX + gearSize * 0.5f, pingR = 22f;
        for (int i = 0; i < pings.length; i++) {
            float py = topBarY - 34 - i * 54;
            orb(pingCx, py, pingR + 1f, GOLD);
            orb(pingCx, py, pingR - 1f, PcKit.PANEL_BASE);
            Texture pt = mobileArt(pings[i][0]);
            if (pt != null) batch.draw(pt, pingCx - 15, py - 15, 30, 30);
            else fit(pings[i][1], pingCx, py + 8, 0.36f, 36, PcKit.GOLD_BRIGHT);
            final String msg = "【信号】" + pings[i][2];
            final int pCode = pingCodes[i];
            // The ping action is sent at arena.x, arena.y only when an arena exists, but the toast
            // is set either way.
            addButton(pingCx - pingR - 4, py - pingR - 4, (pingR + 4) * 2, (pingR + 4) * 2, pings[i][1], () -> { if (arena != null) triggerAction("ping", arena.x, arena.y, pCode); pingToast = msg; pingToastUntil = clock + 2.4f; });
        }

        // Rounding up keeps any remaining fraction visible: 0.2 shows 1, and only 0 or less hides
        // the banner.
        int barrier = (int) Math.ceil(frame.getFloat("barrier", 0));
        if (barrier > 0) {
            PcKit.pillCard(this, width * 0.5f - 144, 648 + margin, 288, 38, PcKit.PANEL_BASE, GOLD);
            label("泉台结界  ·  " + barrier + " 秒后开放", width * 0.5f, 675 + margin, 0.44f, PcKit.GOLD_BRIGHT);
        }
    }

    /**
     * Alternate battle header. Leave, an optional mute button, scoreboard and shop are packed
     * leftward from the right edge, then level, gold, KDA, score and time, the HP and MP bars, and
     * the item list follow at fixed coordinates.
     */
    private void battleHeader(JsonValue me) {
        float rx = width - 14;
        buttonSized("离开", rx - 88, 650 + margin, 88, 48, false, this::askLeave);
        // Each button moves rx left by its width plus 6, so dropping the mute button on mobile
        // closes its gap rather than leaving a hole.
        rx -= 94;
        if (desktop) {
            buttonSized(audio.enabled() ? "静音" : "开声音", rx - 84, 650 + margin, 84, 48, false, audio::toggle);
            rx -= 90;
        }
        // These toggles clear only the shop or scoreboard counterpart, not pause or the codex.
        buttonSized(desktop ? "计分板 (Tab)" : "计分板", rx - 118, 650 + margin, 118, 48, false, () -> { battleScoreOpen = !battleScoreOpen; battleShopOpen = false; });
        rx -= 124;
        buttonSized(desktop ? "商店 (P)" : "商店", rx - 94, 650 + margin, 94, 48, false, () -> { battleShopOpen = !battleShopOpen; battleScoreOpen = false; });
        minimap();
        rect(188, 623 + margin, 424, 79, JADE);
        int seconds = (int) frame.getFloat("time");
        String time = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        String score = frame.getInt("blueKills", 0) + ":" + frame.getInt("redKills", 0);
        fit("Lv." + me.getInt("level") + "  " + me.getInt("gold") + "金  " + me.getInt("k") + "/" + me.getInt("d") + "/" + me.getInt("a") + "  [" + score + "]  " + time, 400, 687 + margin, 0.53f, 400, GOLD);
        // Bars scale the 389 width by the current-to-max ratio, with max floored at 1 against
        // division by zero; hp 50 of 200 gives 97.25.
        rect(202, 646 + margin, 389 * me.getFloat("hp") / Math.max(me.getFloat("max"), 1), 8, MINT);
        rect(202, 633 + margin, 389 * me.getFloat("mp", 0) / Math.max(me.getFloat("maxMp", 0), 1), 5, AZURE);
        JsonValue shop = me.get("shop");
        if (shop != null && !shop.isNull())
            button("购买  " + shop.getString("name") + "  " + shop.getInt("cost"), 18, 467 + margin, 237, true, () -> action("buy", shop.getInt("id")));
        if (me.get("items").size > 0) {
            StringBuilder items = new StringBuilder();
            for (JsonValue item : me.get("items")) items.append(item.asString()).append("  ");
            // The item strip is centred on desktop and pinned to x 20 otherwise; the text centre
            // at left + 289 is about half the 579 width.
            float left = desktop ? (width - 579) / 2f : 20;
            rect(left, 120 - margin, 579, 36, JADE);
            fit(items.toString(), left + 289, 147 - margin, 0.47f, 562, PAPER);
        }
        if (frame.getInt("socketEpoch") > 0) {
            rect(616, 656 + margin, 104, 46, JADE);
            fit(frame.getInt("rtt") + " ms", 668, 689 + margin, 0.53f, 98, MINT);
        }
        int barrier = (int) Math.ceil(frame.getFloat("barrier", 0));
        if (barrier > 0) {
            rect(188, 579 + margin, 298, 38, JADE);
            label("泉台结界    " + barrier + " 秒后开放", 337, 607 + margin, 0.50f, GOLD);
        }
    }

  /*
   * Runs the game client's page-driven screens and its per-tick battle loop on libGDX. The page
   * field picks the screen. During battle, battle() pulls one frame from the simulation each tick
   * and keeps the hero and scoreboard data that later frames may leave out. It then draws the arena
   * with desktop overlays or touch-aim previews. Token refreshes run on one daemon worker thread,
   * and a kick result comes back through Gdx.app.postRunnable, which checks the current account
   * first. finishBattle tears down the simulation and touch state and switches to OVER, whose
   * settlement screen reads the last frame and the cached scoreboard.
   */

  private void keyboardDock(JsonValue me) {
    // 单排 6 键（Q W E R 与 D F）：每格宽度随屏宽收紧，上限 110。
    float size = Math.min(110, (width - (desktop ? 385 : 305)) / 6.0f);
    // PC 上整块（左：停下/回城；中：QWERDF；右：普攻）共用同一个 left，相对屏幕水平居中。
    float block = 6 * size + 340;                    // 6 技能键 + 停/回 + 普攻 + 间距
    // With size 110, block is 6*110+340 = 1000, so left = (1280-1000)/2 = 140.
    float left = (width - block) / 2;
    if (desktop) {                                   // PC：底部命令条底板
      // The backing panel starts 9 px before left and is 18 px wider than block, leaving a 9 px
      // margin on each side.
      rect(left - 9, 13 - margin, 6 * size + 358, 102, JADE);
      outline(left - 9, 13 - margin, 6 * size + 358, 102, 1, GOLD);
    }
    for (int index = 0; index < 6; index++) {
      final int slot = index;
      // Cooldowns are rounded up, so 0.2 s left still shows "1 秒" and the skill name only returns
      // at exactly zero.
      int cooled = (int) Math.ceil(me.get("cd").getFloat(index));
      // 每张卡：上行键位字母 + 等级（仅前 4 个技能）与可升级标记 "+"；下行技能名或冷却秒数。
      String key = "QWERDF".substring(index, index + 1);
      // Only the first four slots have levels; D and F get no level text and no learn button.
      String suffix = index < 4 ? "   " + me.get("levels").getInt(index) + " 级" : "";
      String plus = index < 4 && me.getInt("points") > 0 ? " +" : "";
      // Desktop example: with left 140 and size 110 the Q card sits at x = 348 and F at 898. On
      // mobile the row is right-aligned, so at width 1280 Q sits at 1280-167-660 = 453.
      float x = desktop ? left + 208 + index * size : width - 167 - (6 - index) * size;
      rect(x, 78 - margin, size - 5, 29, JADE);
      fit(key + suffix + plus, x + (size - 5) / 2, 100 - margin, 0.42f, size - 10, GOLD);
      // The learn button covers only the top label strip, so the larger cast button below stays
      // separate.
      if (index < 4 && canLearn(me, index)) buttons.add(new Button(new Rectangle(x, 78 - margin, size - 5, 29), () -> action("learn", slot)));
      JsonValue skills = heroSkills(me);
      // If no skill definitions have been cached yet, the card shows an empty label but still
      // casts.
      String skillName = skills != null && index < skills.size ? skills.getString(index) : "";
      button(cooled > 0 ? cooled + " 秒" : skillName, x, 22 - margin, size - 5, false, () -> action("cast", slot));
    }
    if (desktop) {
      // The attack button starts right after the six cards plus a 4 px gap, at 1012 in the
      // 1280-wide example.
      float attack = left + 212 + 6 * size;
      label("S", left + 49, 100 - margin, 0.44f, MINT);
      label("B", left + 152, 100 - margin, 0.44f, MINT);
      label("A / 右键 · P商店", attack + 64, 100 - margin, 0.40f, GOLD);
      button("停下", left, 22 - margin, 98, false, () -> action("stop", 0));
      button("回城", left + 103, 22 - margin, 98, false, () -> action("recall", 0));
      button("普攻", attack, 22 - margin, 128, true, () -> action("attack", 0));
    }
  }

  private void status(JsonValue me) {
    String text;
    // Precedence is reconnecting, then respawn, then recall; the countdowns are rounded up, so 0.3
    // s shows 1.
    if ("reconnecting".equals(frame.getString("connection", ""))) text = "正在重连战场…";
    else if (me.getFloat("respawn", 0) > 0) text = "复活倒计时  " + (int) Math.ceil(me.getFloat("respawn", 0));
    else if (me.getFloat("recall", 0) > 0) text = "回城中  " + (int) Math.ceil(me.getFloat("recall", 0));
    else text = "";
    // The banner is drawn only when one of those states applies.
    if (!text.isEmpty()) { rect(width / 2 - 172, 430, 344, 59, JADE); label(text, width / 2, 474, 0.69f, GOLD); }
  }

  void onWindowFocus(boolean focused) {
    // Audio may not exist yet; focus changes before it is created are ignored.
    if (audio == null) return;
    if (focused) audio.resume();
    else audio.pause();
  }

  @Override public void pause() {
    // Touches are released first, so a finger held during backgrounding does not keep walking or
    // aiming on return.
    resetTouch();
    suspended = true;
    secret = "";
    if (audio != null) audio.pause();
    // Only the mobile device type suspends the simulation's network; desktop keeps it connected.
    if (sim != null && host.device().equals("mobile")) sim.suspendNetwork();
  }

  @Override public void resume() {
    suspended = false;
    nextHeartbeat = 0;
    if (audio != null) audio.resume();
    // Offline play or a missing account needs no token refresh on resume.
    if (!online || account == null) return;
    // The account is captured so the posted callback can check by identity that the same account
    // is still active.
    Account current = account;
    worker.submit(() -> {
      try {
        current.ensureFresh();
      } catch (Account.Failure e) {
        // Only error code 11013 is handled, as a login from elsewhere; other failures and
        // IOExceptions are dropped and the game keeps running.
        if (e.code == 11013) Gdx.app.postRunnable(() -> { if (!closed && account == current) handleKickedByOtherLogin(e.getMessage()); });
      } catch (IOException ignored) { }
    });
  }

  private void battle(float t) {
    try {
      // 冒烟测试：第 12 步时把准星设到 (2400, 2400) 并下达移动指令。
      if (host.smoke() && steps == 12) {
        aimX = 2400; aimY = 2400;
        action("move", 0);
      }
      // The adventure hook runs before the frame is fetched so it can act on the simulation first.
      if (adventure != null) adventure.beforeFrame(sim);
      if (!desktop) {
        // The touch layout is built once per battle; finishBattle clears it so the next battle
        // recomputes it.
        if (controlLayout == null) {
          // 以 390 的设计高度换算设备宽度与安全区边距，生成触控布局。
          float designToDevice = 390f / Gdx.graphics.getHeight();
          controlLayout = sim.controls(Math.round(designToDevice * Gdx.graphics.getWidth()),
                  Math.round(390f), adventure == null ? "battle" : adventure.mode,
                  Math.round(designToDevice * Gdx.graphics.getSafeInsetLeft()),
                  Math.round(designToDevice * Gdx.graphics.getSafeInsetRight()),
                  Math.round(designToDevice * Gdx.graphics.getSafeInsetBottom()));
        }
        // 面板打开期间每帧释放全部虚拟摇杆/技能键触点。
        if (panelOpen()) resetTouch();
        // Walking repeats only once the clock reaches nextWalk, which throttles move commands
        // while the stick is held.
        if (stick >= 0 && adventure == null && clock >= nextWalk) walk();
        if (attacking >= 0 && clock >= attackAt) holdAttack();
      }
      // The current token is passed before each frame so requests always use the latest refreshed
      // value.
      sim.updateAccess(account.token);
      // CLI 探针：给 sim.frame 计时并记录帧载荷大小。
      // 冒烟测试固定 1/30 秒步进；接入探针且未开性能采样时固定 1/20 秒步进。
      long tSim0 = cliInspector != null ? System.nanoTime() : 0L;
      // Example: a real tick of 0.033 s becomes 0.05 s when the inspector is attached and not
      // sampling performance, and 0.0333 s in smoke runs.
      float td = host.smoke() ? 1f / 30f : (cliInspector != null && !cliInspector.perfActive() ? 1f / 20f : t);
      frame = sim.frame(td);
      if (cliInspector != null) {
        JsonValue units = frame.get("units");
        cliInspector.recordSim(System.nanoTime() - tSim0, sim.lastPayloadChars(), units != null ? units.size : 0);
      }
      // 缓存记分板与友方列表，本帧缺省时沿用上一次的
      JsonValue board = frame.get("scoreboard");
      // An empty scoreboard does not replace the cached one, while allies accept any non-null
      // value, including an empty list.
      if (board != null && !board.isNull() && board.size > 0) cachedScoreboard = board;
      JsonValue allies = frame.get("allies");
      if (allies != null && !allies.isNull()) cachedAllies = allies;
      // 缓存我方英雄各项定义（仅服务端返回时更新，本帧缺字段则沿用上一帧的）
      JsonValue heroFrame = frame.get("hero");
      if (heroFrame != null && !heroFrame.isNull()) {
        JsonValue value;
        if ((value = heroFrame.get("skills")) != null && !value.isNull()) cachedHeroSkills = value;
        if ((value = heroFrame.get("spells")) != null && !value.isNull()) cachedHeroSpells = value;
        if ((value = heroFrame.get("shopItems")) != null && !value.isNull()) cachedHeroShopItems = value;
        if ((value = heroFrame.get("ranges")) != null && !value.isNull()) cachedHeroRanges = value;
        if ((value = heroFrame.get("skillCosts")) != null && !value.isNull()) cachedHeroSkillCosts = value;
        if ((value = heroFrame.get("maxCd")) != null && !value.isNull()) cachedHeroMaxCd = value;
      }
      if (adventure != null) {
        JsonValue view = frame.get("adventure");
        adventure.afterFrame(view);
        // On exit, leave() runs and the tick stops before anything is drawn.
        if (view.getBoolean("exit", false)) { leave(); return; }
        if (panelOpen()) resetTouch();
        // 本帧没有英雄数据时不绘制战场。
        JsonValue me = frame.get("hero");
        if (me != null && !me.isNull()) arena.draw(frame);
        return;
      }
      // 服务端要求刷新时在后台线程换 token（不阻塞渲染线程）
      if (frame.getBoolean("needTokenRefresh", false) && online && account != null) {
        Account current = account;
        worker.submit(() -> {
          try {
            current.ensureFresh();
          } catch (Account.Failure e) {
            if (e.code == 11013) Gdx.app.postRunnable(() -> { if (!closed && account == current) handleKickedByOtherLogin(e.getMessage()); });
          } catch (IOException ignored) { }
        });
      }
      String winner = frame.getString("winner", "");
      if (frame.getBoolean("ended", false) || !winner.isEmpty()) {
        // An invalid match wins over everything; with no winner it is a draw; otherwise the winner
        // is compared with our team.
        finishBattle(frame.getBoolean("invalid", false) ? "对局无效" : winner.isEmpty() ? "平局" : winner.equals(frame.getString("team")) ? "胜利" : "战败");
        return;
      }
      // Kick and failure states are checked only after the end check, so a finished match reports
      // its result instead.
      if ("kicked".equals(frame.getString("status"))) {
        handleKickedByOtherLogin("您的账号已在其他设备登录，当前对局连接已安全断开");
        return;
      }
      if ("unsupported".equals(frame.getString("status"))) { leave(); notice("对局包含未安装的英雄，请在原客户端完成"); return; }
      if ("failed".equals(frame.getString("status"))) { leave(); notice("连接已断开，请从联网演武重新进入"); return; }
      // PC 镜头：按住空格归位（最高优先）；否则鼠标贴边平移。
      // 冒烟/静默运行、镜头锁定或设置关闭边缘平移时跳过。
      if (desktop && adventure == null && !panelOpen() && !pcBattleHud.hasSubOverlay()
              && !promptModal.open()) {
        if (Gdx.input.isKeyPressed(Input.Keys.SPACE)) arena.centerCamera();
        else if (!arena.cameraLocked() && pcSettings.edgePan() && !host.smoke() && !host.silent()){
          int mx = Gdx.input.getX(), my = Gdx.input.getY(), ww = Gdx.graphics.getWidth(), hh = Gdx.graphics.getHeight();
          // Example: speed 1.0 at 60 fps pans 2600/60 ≈ 43 world units per frame while the mouse
          // is within 18 px of an edge.
          float spd = 2600f * pcSettings.edgePanSpeed() * t, edge = 18f, dx = 0f, dy = 0f;
          if (mx < edge) dx = -spd; else if (mx > ww - edge) dx = spd;
          // Screen y grows downward, so the top edge pans toward positive map y.
          if (my < edge) dy = spd; else if (my > hh - edge) dy = -spd;   // 顶边→北(+地图y)
          if (dx != 0f || dy != 0f) arena.panCamera(dx, dy);
        }
      }
      long tArena0 = cliInspector != null ? System.nanoTime() : 0L;
      arena.draw(frame);
      // PC：攻击范围 / 选中单位 / 信号 / 技能瞄准指示叠加
      if (desktop && adventure == null) {
        JsonValue me = frame.get("hero");
        float heroRange = me != null && !me.isNull() ? me.getFloat("atkRange", 0f) : 0f;
        boolean showAttackRange = pcBattleHud.attackMoveArmed() && pcSettings.showAttackRange();
        float selX = 0, selY = 0, selR = 80f;
        boolean selEnemy = true, hasSel = false;
        int selId = pcBattleHud.selectedUnitId();
        if (selId >= 0) {
          String myTeam = frame.getString("team", "blue");
          for (JsonValue unit : frame.get("units")) {
            // A selected unit is highlighted only if flags 11 and 19 are both true; otherwise the
            // overlay is drawn without a selection.
            if (unit.getInt(0) == selId && unit.getBoolean(11) && unit.getBoolean(19)) {
              selX = unit.getFloat(3); selY = unit.getFloat(4);
              // The selection ring is 0.45 of field 16 but never below 70, so a value of 100 still
              // gives 70.
              selR = Math.max(70f, unit.getFloat(16) * 0.45f);
              selEnemy = !myTeam.equals(unit.getString(2)); hasSel = true; break;
            }
          }
        }
        arena.drawPcOverlays(heroRange, showAttackRange, selX, selY, selR, selEnemy, hasSel,
            frame.get("pings"), frame.getFloat("time", 0f));
        int armedCast = pcBattleHud.armedCastSlot();
        // While a cast is armed the mouse drives aimX/aimY each frame, so the preview follows the
        // cursor.
        if (armedCast >= 0 && !panelOpen()) {
          aim(Gdx.input.getX(), Gdx.input.getY());
          float previewRange = 620f;
          JsonValue r = heroRanges(me);
          // Range data only applies to the first four slots; spells fall back to 620, and the
          // preview never shrinks below 260.
          if (armedCast < 4 && r != null && armedCast < r.size)
            previewRange = Math.max(260f, r.getFloat(armedCast));
          arena.drawAimIndicator(previewRange, aimX, aimY, false);
        }
      }
      if (cliInspector != null) cliInspector.recordArena(System.nanoTime() - tArena0);
      if (!desktop && drag >= 0 && controlLayout != null) {
        // Slot 12 maps to the ward key, 0–3 to skill_N, and every other slot to spell_N in the
        // touch layout.
        String key = skill == 12 ? "ward" : (skill < 4 ? "skill_" + skill : "spell_" + skill);
        JsonValue anchor = controlLayout.get(key), cancel = controlLayout.get("cancel");
        if (anchor != null && cancel != null) {
          // Cancel arms within 1.15× the cancel button's radius, which gives a little slack past
          // its edge.
          boolean cancelArmed = distance(cancel, dragU, dragV) <= radius(cancel) * 1.15f;
          // 拖动偏移按射程换算到世界坐标；离按键中心过近时指示落在英雄脚下。
          float rangeWorld = 620f;
          JsonValue ranges = heroRanges(frame.get("hero"));
          if (skill < 4 && ranges != null && skill < ranges.size)
            rangeWorld = Math.max(260f, ranges.getFloat(skill));
          float d = distance(anchor, dragU, dragV);
          // Example: with range 620 and scale 1, a 100-unit drag maps each unit to min(6.2, 20)
          // world units, landing 620 out; drags under 10 units stay at the hero.
          float factor = d < 10f * scale() ? 0f : Math.min(rangeWorld / d, 20f / scale());
          arena.drawAimIndicator(rangeWorld, arena.x + (dragU - cx(anchor)) * factor,
              arena.y + (dragV - cy(anchor)) * factor, cancelArmed);
        }
      }
    } catch (Throwable error) { failure(error); }
  }

  // ===== 对局结束 =====
  void finishBattle(String result) {
    // The result string is kept for overScreen, which checks it against "胜利" to choose its accent.
    end = result;
    // 关闭战斗内面板并清理触控；页面随后换到 OVER
    battleShopOpen = false; battleScoreOpen = false;
    battlePauseOpen = false; minimapExpanded = false;
    resetTouch(); controlLayout = null;
    // Only mobile releases scene resources here; the desktop arena keeps its scene.
    if (!desktop && arena != null) arena.releaseScene();     // 释放战场场景资源
    if (sim != null) sim.close();
    // Clearing sim after closing it lets pause() skip network suspension once the battle is over.
    sim = null;
    page = Page.OVER;
  }

  // ===== 胜负/得分页 =====
  private void overScreen() {
    // Desktop uses its own settlement view, and the mobile layout below is skipped.
    if (desktop) { pcSettlement.render(this); return; }
    boolean victory = end.equals("胜利");
    Color accent = victory ? GOLD : SILVER;

    // ── 主卡片（居中，最宽 880）─────────────────────────────────────
    float cw = Math.min(880f, width - safeLeft() - safeRight() - 40f), ch = 568f, cx = (width - cw) * 0.5f;
    float cy = 76f;   // 从底部起笔
    panel(cx, cy, cw, ch);

    // 胜负标题
    label(end, width * 0.5f, cy + ch - 22f, 1.14f, accent);

    // 战报一行（双方击杀 + 对局时长）
    int sec = (int) frame.getFloat("time");
    String scoreLine = "青方 " + frame.getInt("blueKills", 0) + " : " + frame.getInt("redKills", 0) + " 赤方"
        + "    ·    时长 " + (sec / 60) + " 分 " + (sec % 60) + " 秒";
    label(scoreLine, width * 0.5f, cy + ch - 80f, 0.50f, victory ? GOLD_LIGHT : MINT);

    // 分割线
    ornament(width * 0.5f, cy + ch - 108f, Math.min(280f, cw * 0.34f));

    // ── 双方阵容得分表 ───────────────────────────────────────────────
    JsonValue rows = cachedScoreboard != null ? cachedScoreboard : frame.get("scoreboard");
    if (rows != null && rows.size > 0) {
      float rowY0 = cy + ch - 128f;
      // 两支队各一列
      label("青方阵容", cx + cw * 0.25f, rowY0, 0.48f, BLUE_TEAM);
      label("赤方阵容", cx + cw * 0.75f, rowY0, 0.48f, RED_TEAM);

      // MVP：k*2.4+a*1.3-d*0.8+cs*0.02 最高者，平票取先出现者
      int mvpId = -1; float bestScore = -1f;
      for (JsonValue entry : rows) {
        float sc = entry.getInt("k",0)*2.4f + entry.getInt("a",0)*1.3f - entry.getInt("d",0)*0.8f + entry.getInt("cs",0)*0.02f;
        if (sc > bestScore) { bestScore = sc; mvpId = entry.getInt("id",-1); }
      }

      int bi = 0, ri = 0;
      Texture crownTex = mobileArt("mvp_crown.png");
      for (JsonValue row : rows) {
        boolean isBlue = "blue".equals(row.getString("team", "blue"));
        // Each team has its own row counter; rows past the fifth per team are skipped and not
        // drawn.
        int idx = isBlue ? bi++ : ri++;
        if (idx >= 5) continue;
        float rx = isBlue ? (cx + 20f) : (cx + cw * 0.5f + 8f);
        // Rows stack downward 58 units apart, starting 80 below the team headers.
        float ry = rowY0 - 80f - idx * 58f;
        float rw = cw * 0.5f - 28f;
        // The crown is hidden when the scoreboard has only one row.
        boolean isMvp = (row.getInt("id",-2) == mvpId) && rows.size > 1;
        drawMobileScoreRow(row, rx, ry, rw, isBlue, isMvp, crownTex);
      }
    } else {
      // 无 scoreboard 数据：显示自己的战绩（若有）
      JsonValue me = frame.get("hero");
      if (me != null && !me.isNull())
        label("击败 / 阵亡 / 助攻    " + me.getInt("k") + " / " + me.getInt("d") + " / " + me.getInt("a"),
              width * 0.5f, 360f, 0.74f, MINT);
    }

    // The welfare button appears only for online matches whose frame reports a positive
    // socketEpoch.
    boolean withWelfare = online && frame.getInt("socketEpoch", 0) > 0;
    float btnBottom = cy + 20f, btnPad = 26f;
    if (withWelfare) {
      // 联网对局：福利 / 再来一局 / 返回大厅 三键并排
      float btnGap = 16f, btnW = (cw - btnPad * 2 - btnGap * 2) / 3f;
      buttonSized("微信视频福利", cx + btnPad, btnBottom, btnW, 52f, false,
          () -> openWelfare(0));
      buttonSized("再来一局", cx + btnPad + btnW + btnGap, btnBottom, btnW, 52f, false,
          () -> task(() -> seat = account.practice(hero), () -> begin(seat)));
      buttonSized("返回大厅", cx + btnPad + (btnW + btnGap) * 2, btnBottom, btnW, 52f, true,
          this::leave);
    } else {
      // With two buttons each gets (880-52-16)/2 = 406 width.
      float btnGap = 16f, btnW = (cw - btnPad * 2 - btnGap) * 0.5f;
      buttonSized("再来一局", cx + btnPad, btnBottom, btnW, 52f, false,
          () -> beginLocal(lastLocalMode, lastLocalAi));
      buttonSized("返回大厅", cx + btnPad + btnW + btnGap, btnBottom, btnW, 52f, true,
          this::leave);
    }
  }

  /** 混合模式音频开关：与当前状态不一致时切换；音频未就绪则忽略。 */
  public void setHybridAudioEnabled(boolean enabled) {
    if (audio == null) return;
    // toggle flips the state, so comparing first makes repeated calls with the same value do
    // nothing.
    if (audio.enabled() != enabled) audio.toggle();
  }

  /*
   * Runs a libGDX client whose render loop draws one page at a time (login gate, lobby, hall, party,
   * room, hero and role pick, battle, results and others), switching on the current page. Each frame
   * it advances the clock and polls any room or party session. It handles an anti-addiction block,
   * steps the battle, updates audio, then draws the page, an optional prompt modal and a status
   * banner inside one batch begin/end. An outer shell can inject a battle as JSON through
   * launchHybridBattle. A smoke mode walks through pages, saves screenshots, checks a 5v5 battle and
   * exits.
   */

  /** 按外壳传入的 JSON 直接开始本地、联网或观战对局。 */
  public void launchHybridBattle(String payloadJson) {
    try {
      JsonValue p = new JsonReader().parse(payloadJson);
      String kind = p.getString("kind", "local");
      String modeId = p.getString("modeId", "classic_5v5");
      String aiTier = p.getString("aiTier", "normal");
      String reqHero = p.getString("heroId", hero);
      if (names != null && names.has(reqHero)) {
        hero = reqHero;
      }
      boolean spectate = p.getBoolean("spectate", false);
      String matchId = p.getString("matchId", "");
      String wsUrl = p.getString("wsUrl", "");
      String token = p.getString("token", "");
      hybridMatchId = matchId;
      end = "";
      final JsonValue config = new JsonValue(JsonValue.ValueType.object);
      config.addChild("hero", new JsonValue(hero));
      config.addChild("modeId", new JsonValue(modeId));
      config.addChild("aiTier", new JsonValue(aiTier));
      // Remembers the injected mode and AI tier even when the battle is online or spectated.
      lastLocalMode = modeId;
      lastLocalAi = aiTier;
      String socketEndpoint = null;
      if (spectate && !matchId.isEmpty() && !wsUrl.isEmpty()) {
        config.addChild("matchId", new JsonValue(matchId));
        config.addChild("token", new JsonValue(token));
        config.addChild("wsUrl", new JsonValue(wsUrl));
        config.addChild("spectate", new JsonValue(true));
        socketEndpoint = wsUrl;
      } else if ("online".equals(kind) && !matchId.isEmpty() && !wsUrl.isEmpty()) {
        config.addChild("matchId", new JsonValue(matchId));
        config.addChild("token", new JsonValue(token));
        config.addChild("wsUrl", new JsonValue(wsUrl));
        socketEndpoint = wsUrl;
      }
      // The arena must exist before its camera is reset. Off desktop the camera always starts
      // locked; on desktop pcSettings decides.
      ensureArena();
      prepareBattleMemory();
      arena.resetCamera(!desktop || pcSettings.cameraLockDefault());
      clearBattleCaches();
      // Simulation receives the whole config serialized as JSON, plus the account's HTTP client
      // and a null endpoint for local play.
      sim = new Simulation(config.toJson(JsonWriter.OutputType.json), account.http, socketEndpoint);
      page = Page.BATTLE;
      aimX = aimY = 1100f;
    } catch (Throwable t) {
      failure(t);
    }
  }

  @Override
  public void render() {
    // While suspended or closed the frame does nothing, so the clock and smoke steps also stop.
    if (suspended || closed) {
      return;
    }
    // The hybrid idle page only clears to a fixed colour and skips all UI and logic.
    if (page == Page.HYBRID_IDLE) {
      Gdx.gl.glClearColor(0.024f, 0.11f, 0.133f, 1f);
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT
          | GL20.GL_DEPTH_BUFFER_BIT);
      return;
    }
    if (cliInspector != null) {
      cliInspector.beginFrame();
      cliInspector.beforeRender(this);
    }
    reportActivity();
    // dt is capped at 0.16 s, so a 0.5 s stall advances the game by 0.16 s. FPS uses the raw rate
    // during the first 0.3 s, then a 0.9/0.1 blend: 60 smoothed and a 30 fps frame gives 57.
    float dt = Math.min(0.16f, Gdx.graphics.getDeltaTime());
    if (dt > 0.0005f) {
      float inst = MathUtils.clamp(1f / dt, 1f, 999f);
      smoothFps = clock < 0.3f ? inst : smoothFps * 0.9f + inst * 0.1f;
    }
    clock += dt;
    clearButtons();
    Gdx.gl.glClearColor(0.1f, 0.3f, 0.33f, 1f);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    // Smoke run: frame 1 shows the lobby, frame 2 hero select, frame 3 starts a battle.
    if (host.smoke()) {
      if (steps == 1) {
        page = Page.LOBBY;
      }
      if (steps == 2) {
        page = Page.HEROES;
      }
      if (steps == 3) {
        begin(null);
      }
    }
    if (room != null) {
      pollRoom();
    }
    if (partySession != null) {
      pollParty();
    }
    // The flag is cleared at once so each block is handled a single time. Rooms, parties and
    // socket-backed battles (socketEpoch above 0) are left; otherwise only a non-empty notice is
    // shown.
    if (online && account.antiAddictionBlocked) {
      String warn = account.antiAddictionNotice;
      account.antiAddictionBlocked = false;
      boolean matchActive = page == Page.PARTY || page == Page.ROOM
          || (page == Page.BATTLE && frame != null && frame.getInt("socketEpoch", 0) > 0);
      if (matchActive) {
        closeRoom();
        closeParty();
        leave();
        notice(warn.isEmpty() ? "防沉迷时段限制已生效，已退出联网对局" : warn);
      } else if (!warn.isEmpty()) {
        notice(warn);
      }
    }
    // Auto-spins the lobby model at 11 degrees per second unless the user is dragging or the 2D
    // card is shown.
    if (page == Page.LOBBY && desktop && !rotating && pcLobbyView.autoRotate() && !pcLobbyView.showCard2d()) {
      yaw = (yaw + dt * 11f) % 360f;
    }
    if (page == Page.BATTLE) {
      battle(dt);
    }
    // Audio failures are only recorded, so a sound problem never stops the frame.
    if (!host.silent()) {
      try {
        audio.update(page == Page.BATTLE || page == Page.OVER ? frame : null);
      } catch (Throwable t) {
        host.recordError("audio", t);
      }
    }
    if (page != buttonPage) {
      buttonPage = page;
      rotating = false;
      focus = -1;
    }
    // HUD time is measured only when an inspector is attached.
    long tHud0 = cliInspector != null ? System.nanoTime() : 0L;
    batch.begin();
    // Battle frames draw no backdrop.
    if (page != Page.BATTLE) {
      backdrop();
    }
    switch (page) {
      case GATE -> loginScreen();
      case LOBBY -> lobby();
      case ROOM -> roomScreen();
      case PARTY -> partyUi.render(this, partySession);
      case HALL -> hall.render(this);
      case HEROES -> heroSelect();
      case FEEDBACK -> feedbackPage();
      case BATTLE -> {
        // No HUD until the simulation has produced a frame; HUD errors go to failure() instead of
        // aborting the frame.
        if (frame != null) {
          try {
            hud();
          } catch (Throwable t) {
            failure(t);
          }
        }
      }
      case ACCOUNT -> manage();
      case ROLES -> roleSelect();
      case PROFILE -> profile();
      case WELFARE -> welfarePage();
      case OVER -> overScreen();
      case HYBRID_IDLE -> {
      }
    }
    if (promptModal.open()) {
      promptModal.render(this);
    }
    updateFocus();
    // The banner shows "connecting" while busy, otherwise the message until its time runs out.
    if (busy || (clock < until && !message.isEmpty())) {
      rect(width / 2f - 337f, 651f + margin, 674f, 58f, JADE);
      fit(busy ? "正在连接…" : message, width / 2f, 692f + margin, 0.6f, 640f, PAPER);
    }
    batch.end();
    if (cliInspector != null) {
      cliInspector.recordHud(System.nanoTime() - tHud0);
      cliInspector.afterRender(this);
    }
    if (host.smoke()) {
      // Screenshots are taken on the first three frames (steps 0 to 2), named after the page.
      if (steps < 3) {
        screenshot("-" + page.name().toLowerCase(Locale.ROOT));
      }
      if (++steps == 100) {
        // At frame 100 the run must be in battle with roster 10 and arena.x above 600, or it
        // throws.
        if (page != Page.BATTLE || frame.getInt("roster") != 10 || arena.x <= 600f) {
          throw new IllegalStateException("Battle check failed");
        }
        screenshot("");
        System.out.println("Native 5v5 OK: roster=10, x=" + arena.x + ", y=" + arena.y);
        Gdx.app.exit();
      }
    }
  }

  JsonValue currentAdventure() {
    return frame == null ? null : frame.get("adventure");
  }

  /**
   * Activates the first button, in registration order, whose label contains the text. The list is
   * cleared every frame, so only buttons from the last drawn frame are found.
   */
  boolean tapLabel(String part) {
    for (Button b : buttons) {
      if (b.label != null && b.label.contains(part)) {
        activate(b);
        return true;
      }
    }
    return false;
  }

  String hallSummary() {
    // Reports the hall's kind and tab only on the hall page, otherwise just the page name.
    return page == Page.HALL ? hall.kind.name() + ":" + hall.tab : page.name();
  }

  boolean isPartyOpen() {
    return page == Page.PARTY && partySession != null;
  }

  String currentView() {
    // Reports BUSY while a connection is pending, hiding the page.
    return busy ? "BUSY" : page.name();
  }

  /**
   * Saves the back buffer as a PNG in the valvavo.captureDir folder, or the temp folder if it is
   * unset, with rows flipped to upright.
   */
  void screenshot(String suffix) {
    Pixmap image = Pixmap.createFromFrameBuffer(0, 0,
        Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
    PixmapIO.writePNG(Gdx.files.absolute(
        System.getProperty("valvavo.captureDir", System.getProperty("java.io.tmpdir"))
            + "/valvavo-native" + suffix + ".png"), image, -1, true);
    image.dispose();
  }

  @Override
  public void dispose() {
    // Marked closed first so any later render call returns at once.
    closed = true;
    if (host.hybridWebUi()) {
      host.onHybridDispose();
    }
    closeRoom();
    closeParty();
    if (adventure != null) {
      adventure.close();
    }
    // Interrupts any running account job before the account itself is disposed.
    worker.shutdownNow();
    account.dispose();
    if (sim != null) {
      sim.close();
    }
    if (arena != null) {
      arena.dispose();
    }
    for (Texture p : portraits.values()) {
      p.dispose();
    }
    for (Texture tex : art.values()) {
      tex.dispose();
    }
    audio.dispose();
    batch.dispose();
    gate.dispose();
    if (gradV != null) {
      gradV.dispose();
    }
    if (gradH != null) {
      gradH.dispose();
    }
    if (goldGradV != null) {
      goldGradV.dispose();
    }
    if (softGlow != null) {
      softGlow.dispose();
    }
    if (roundFillTex != null) {
      roundFillTex.dispose();
    }
    if (roundBorderTex != null) {
      roundBorderTex.dispose();
    }
    if (pillFillTex != null) {
      pillFillTex.dispose();
    }
    if (pillBorderTex != null) {
      pillBorderTex.dispose();
    }
    disk.dispose();
    white.dispose();
    font.dispose();
    if (fontSmall != null) {
      fontSmall.dispose();
    }
    generator.dispose();
  }
}
