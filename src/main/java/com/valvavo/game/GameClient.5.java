/*
 * Drives the game client's screens as one libGDX application, with the current screen held in
 * `page` and the account, room, party, battle and lobby data held in fields. UI views call back
 * through the package methods and the UiCanvas overrides. Account calls made here run on the
 * single `worker` thread, and their results are written back on the render thread through
 * `Gdx.app.postRunnable`, only after checking that the client is still open and the account has
 * not changed. `back()` unwinds the innermost open layer first: secret, login overlays, drawers,
 * battle overlays, and only then the page. Local preferences are flushed as soon as they change.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

public final class GameClient extends ApplicationAdapter implements UiCanvas {
  private final HallModule hall = new HallModule();
  private PartySession partySession;
  private final PcLoginView pcLogin = new PcLoginView();
  private final PcLobbyView pcLobbyView = new PcLobbyView();
  private final PcBattleHud pcBattleHud = new PcBattleHud();
  private Feedback feedback;
  private Welfare welfare;
  private final boolean desktop;
  private float yaw = 12F;
  /**
   * Selects the active screen, and `back()` decides where to go from its value.
   */
  private enum Page {
    HYBRID_IDLE,
    GATE, LOBBY, HALL, PARTY, ACCOUNT, HEROES, ROLES, PROFILE, WELFARE,
    ROOM, BATTLE, OVER, FEEDBACK
  }
  private Page page = Page.GATE;

  private final Host host;
  /**
   * With one thread, heartbeats and lobby refreshes run one after another in the order they were
   * submitted. As a daemon thread it does not keep the JVM alive after the app exits.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "game-account");
        thread.setDaemon(true);
        return thread;
      });
  private final ArrayList<String> heroes = new ArrayList<>();
  private JsonValue roles, assets, history, seat, frame, cachedScoreboard, cachedAllies, lobbyAssets, lobbyRank,
      lobbyFriends, cachedHeroSkills, cachedHeroSpells, cachedHeroShopItems, cachedHeroRanges, cachedHeroSkillCosts;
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
  // 平滑后的帧率，避免显示数字抖动。
  private float smoothFps = 60F;
  private String hero = "pk_jianxian";
  private String lastLocalMode = "classic_5v5";
  private String lastLocalAi = "normal";
  private String lastOnlineMapMode = "5v5";
  private String lastOnlineRuleset = "bot";
  private String lastOnlineAiTier = "normal";
  /** 本机用户偏好，持久保存。 */
  private Preferences prefs;
  private int qualityLevel = 1;
  private boolean showFps = true;
  private boolean floatingJoystick = true;
  /** 登录页各弹层是否打开。 */
  private boolean gateRegionOpen, gateAuthOpen, gateCadpaOpen, gateNoticeOpen;
  /** 短时浮字提示及其消失时刻。 */
  private String pingToast = "";
  private float pingToastUntil;
  /** 手游大厅好友栏是否展开。 */
  private boolean mobileFriendsExpanded;
  /** 手游大厅英雄简介是否展开。 */
  private boolean mobileHeroInspect;
  private Account account;
  private GameAudio audio;
  private Room room;
  private Arena arena;
  private Simulation sim;
  private AdventureHost adventure;
  private String message = "";
  private String secret = "";
  private String end = "";
  private boolean busy, online, closed, localGuest;
  /** 战斗内弹层：商店 / 战况 / 暂停。 */
  private boolean battleShopOpen, battleScoreOpen, battlePauseOpen;
  /**
   * Deadline in `System.nanoTime` units for the next heartbeat. A value of 0 means the next user
   * activity sends one right away.
   */
  private long nextHeartbeat;
  private float clock, aimX = 1100F, aimY = 1100F;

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
        JsonValue a = current.assets();
        JsonValue r = current.rankMe();
        JsonValue fr = null;
        // A friends failure alone is tolerated. A failure of assets or rank drops the whole
        // refresh.
        try { fr = current.friends(); } catch (Exception ignored) {}
        // 回到主线程后再确认仍在线且账号未变，才写入。
        final JsonValue finalFr = fr;
        Gdx.app.postRunnable(() -> {
          if (closed || !online || account != current) return;
          lobbyAssets = a;
          lobbyRank = r;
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

}
