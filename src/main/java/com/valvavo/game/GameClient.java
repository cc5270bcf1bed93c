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
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
  private final java.util.HashSet<String> missingArt = new java.util.HashSet<>();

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
  private final com.badlogic.gdx.graphics.g2d.GlyphLayout glyphLayout = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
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
  private com.badlogic.gdx.graphics.g2d.NinePatch roundFill, roundBorder, pillFill, pillBorder;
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

  private static final com.badlogic.gdx.graphics.Color HEALTH = com.badlogic.gdx.graphics.Color.valueOf("45d795");
  /**
   * Color.valueOf reads RRGGBB or RRGGBBAA hex. A six-digit value is opaque; in an eight-digit one
   * the last pair is alpha, so here 0x9e = 158 gives alpha 158/255 ≈ 0.62.
   */
  private static final com.badlogic.gdx.graphics.Color PAD = com.badlogic.gdx.graphics.Color.valueOf("103c429e");
  private static final com.badlogic.gdx.graphics.Color COOLDOWN_DIM = com.badlogic.gdx.graphics.Color.valueOf("061d297a");
  private static final com.badlogic.gdx.graphics.Color DEEP_JADE = com.badlogic.gdx.graphics.Color.valueOf("0d343ce6");
  private static final com.badlogic.gdx.graphics.Color SAPPHIRE = com.badlogic.gdx.graphics.Color.valueOf("133870e0");
  private static final com.badlogic.gdx.graphics.Color SAPPHIRE_RIM = com.badlogic.gdx.graphics.Color.valueOf("7ccdffb8");
  private static final com.badlogic.gdx.graphics.Color GOLD_LIGHT = com.badlogic.gdx.graphics.Color.valueOf("fff0ba");
  /** Wing gradient endpoints. */
  private static final com.badlogic.gdx.graphics.Color WING_GOLD = com.badlogic.gdx.graphics.Color.valueOf("b88b32f2");
  private static final com.badlogic.gdx.graphics.Color WING_GOLD_DARK = com.badlogic.gdx.graphics.Color.valueOf("7d5a1cf2");
  private static final com.badlogic.gdx.graphics.Color SILVER = com.badlogic.gdx.graphics.Color.valueOf("cbd5e1");
  /** Scrim used behind modal overlays. */
  private static final com.badlogic.gdx.graphics.Color SCRIM_DARK = com.badlogic.gdx.graphics.Color.valueOf("061824bd");
  /** CADPA health-advisory overlay palette: alert yellow panel and the dark brown text it pairs with. */
  private static final com.badlogic.gdx.graphics.Color CADPA_YELLOW = com.badlogic.gdx.graphics.Color.valueOf("eab308");
  private static final com.badlogic.gdx.graphics.Color CADPA_TEXT = com.badlogic.gdx.graphics.Color.valueOf("854d0e");
  /** Team accent colours. */
  private static final com.badlogic.gdx.graphics.Color BLUE_TEAM = com.badlogic.gdx.graphics.Color.valueOf("5df2f5");
  private static final com.badlogic.gdx.graphics.Color RED_TEAM = com.badlogic.gdx.graphics.Color.valueOf("ff6e6e");
  /** Panel edge accent. */
  private static final com.badlogic.gdx.graphics.Color PANEL_EDGE = com.badlogic.gdx.graphics.Color.valueOf("185058e6");
  /** Hero-pedestal glow. */
  private static final com.badlogic.gdx.graphics.Color PEDESTAL_GLOW = com.badlogic.gdx.graphics.Color.valueOf("5df2f528");
  /** Gate header backdrop and title-plate fill. */
  private static final com.badlogic.gdx.graphics.Color HEADER_SCRIM = com.badlogic.gdx.graphics.Color.valueOf("0b2e36b8");
  private static final com.badlogic.gdx.graphics.Color TITLEPLATE_BG = com.badlogic.gdx.graphics.Color.valueOf("0d323ac8");
  /** Gate hero-orb aura and action-dock fill. */
  private static final com.badlogic.gdx.graphics.Color ORB_AURA = com.badlogic.gdx.graphics.Color.valueOf("f5c96a48");
  private static final com.badlogic.gdx.graphics.Color DOCK_BG = com.badlogic.gdx.graphics.Color.valueOf("09242cd8");
  /** Thin brass guide line. */
  private static final com.badlogic.gdx.graphics.Color GOLD_LINE = com.badlogic.gdx.graphics.Color.valueOf("dfb65866");
  /** Hairline divider tint (distinct from the {@link #GOLD_LINE} guides). */
  private static final com.badlogic.gdx.graphics.Color GOLD_DIV = com.badlogic.gdx.graphics.Color.valueOf("dfb65855");
  /** Scrim over the map. */
  private static final com.badlogic.gdx.graphics.Color MAP_TINT = com.badlogic.gdx.graphics.Color.valueOf("08262e30");
  /** Brass hairline column divider. */
  private static final com.badlogic.gdx.graphics.Color CAP_DIV = com.badlogic.gdx.graphics.Color.valueOf("efce8270");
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

  private static final com.badlogic.gdx.graphics.Color GOLD = com.badlogic.gdx.graphics.Color.valueOf("efce82");
  private static final com.badlogic.gdx.graphics.Color JADE = com.badlogic.gdx.graphics.Color.valueOf("103c42f2");
  private static final com.badlogic.gdx.graphics.Color MINT = com.badlogic.gdx.graphics.Color.valueOf("a8e7d4");
  private static final com.badlogic.gdx.graphics.Color INK = com.badlogic.gdx.graphics.Color.valueOf("123c3c");
  private static final com.badlogic.gdx.graphics.Color RIM = com.badlogic.gdx.graphics.Color.valueOf("6da99c");
  private static final com.badlogic.gdx.graphics.Color PAPER = com.badlogic.gdx.graphics.Color.valueOf("e8efe4");
  private static final com.badlogic.gdx.graphics.Color RED = com.badlogic.gdx.graphics.Color.valueOf("ef8367");
  private static final com.badlogic.gdx.graphics.Color AZURE = com.badlogic.gdx.graphics.Color.valueOf("61cfdf");
  private static final com.badlogic.gdx.graphics.Color SHADE = com.badlogic.gdx.graphics.Color.valueOf("082f3677");
  /** Selected roster chip fill. */
  private static final com.badlogic.gdx.graphics.Color SELECTED = com.badlogic.gdx.graphics.Color.valueOf("25675f");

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
}
