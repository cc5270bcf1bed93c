/*
 * Runs a libGDX client whose render loop draws one page at a time (login gate, lobby, hall, party,
 * room, hero and role pick, battle, results and others), switching on the current page. Each frame
 * it advances the clock and polls any room or party session. It handles an anti-addiction block,
 * steps the battle, updates audio, then draws the page, an optional prompt modal and a status
 * banner inside one batch begin/end. An outer shell can inject a battle as JSON through
 * launchHybridBattle. A smoke mode walks through pages, saves screenshots, checks a 5v5 battle and
 * exits.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameClient extends ApplicationAdapter implements UiCanvas {
  private enum Page {
    /** 桌面壳：等待混合模式注入 */
    HYBRID_IDLE,
    GATE, LOBBY, HALL, PARTY, ACCOUNT, HEROES, ROLES, PROFILE, WELFARE, ROOM, BATTLE, OVER, FEEDBACK
  }
  private final HallModule hall = new HallModule();
  private final PartyModule partyUi = new PartyModule();
  private PartySession partySession;
  private PcSettings pcSettings;
  private final PcPromptModal promptModal = new PcPromptModal();
  private final PcLobbyView pcLobbyView = new PcLobbyView();
  private PcCliInspector cliInspector;
  private final boolean desktop;
  /**
   * Texture cache keyed by name; every entry is disposed in dispose().
   */
  private final java.util.HashMap<String, Texture> art = new java.util.HashMap<>();
  private float margin;
  private float yaw = 12f;
  private boolean rotating;
  /** 按钮焦点（-1=无） */
  private int focus = -1;
  /**
   * Page seen on the previous frame; when the page changes, focus and lobby drag rotation are
   * reset.
   */
  private Page buttonPage;
  private Page page = Page.GATE;
  private final Host host;
  /**
   * Single daemon thread, so pending work never keeps the JVM alive; dispose() stops it with
   * shutdownNow.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
    Thread thread = new Thread(job, "game-account");
    thread.setDaemon(true);
    return thread;
  });
  private final ArrayList<Button> buttons = new ArrayList<>();

  /**
   * Clickable region with an optional label and action. The two-argument form stores an empty
   * label, which tapLabel still matches when asked for an empty string.
   */
  private static final class Button {
    final Rectangle area;
    /** 按钮标签（供 tapLabel 按文字查找） */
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

  private final java.util.HashMap<String, Texture> portraits = new java.util.HashMap<>();
  private JsonValue names;
  private JsonValue frame;
  /**
   * Frame-rate estimate for display, starting from 60 before the first frames arrive.
   */
  private float smoothFps = 60f;
  private String hero = "pk_jianxian";
  /** 当前观战/联网 matchId */
  private String hybridMatchId = "";
  /** 上次混合注入的本地模式与 AI 难度 */
  private String lastLocalMode = "classic_5v5";
  private String lastLocalAi = "normal";
  /**
   * Smoke-mode frame counter that drives page changes and the final check at 100.
   */
  private int steps;
  private Account account;
  private GameAudio audio;
  private Room room;
  private FreeTypeFontGenerator generator;
  private BitmapFont font;
  private BitmapFont fontSmall;
  private Texture white;
  private Texture gate;
  private Texture gradV;
  private Texture gradH;
  private Texture goldGradV;
  private Texture softGlow;
  private Texture roundFillTex;
  private Texture roundBorderTex;
  private Texture pillFillTex;
  private Texture pillBorderTex;
  private SpriteBatch batch;
  private Arena arena;
  private Simulation sim;
  private AdventureHost adventure;
  private Texture disk;
  private String message = "";
  private String end = "";
  private boolean busy;
  private boolean online;
  private boolean closed;
  /** 暂停时跳过渲染 */
  private boolean suspended;
  private float width;
  private float clock;
  /**
   * Clock time until which message stays on screen.
   */
  private float until;
  private float aimX = 1100f;
  private float aimY = 1100f;
  private static final Color JADE = Color.valueOf("103c42f2");
  private static final Color PAPER = Color.valueOf("e8efe4");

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
      com.badlogic.gdx.Gdx.gl.glClearColor(0.024f, 0.11f, 0.133f, 1f);
      com.badlogic.gdx.Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT
          | com.badlogic.gdx.graphics.GL20.GL_DEPTH_BUFFER_BIT);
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
