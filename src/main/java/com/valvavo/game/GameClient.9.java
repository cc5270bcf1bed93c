/*
 * Draws every screen of the game client on the UiCanvas and switches between them by setting the
 * page field. Screens such as the room and account pages add clickable Buttons with tap callbacks
 * to a shared list while they draw. Account and room calls are passed to task() together with a
 * follow-up runnable that changes page or drops cached lobby data. Starting any battle runs
 * ensureArena, prepareBattleMemory and clearBattleCaches before a new Simulation is built, and
 * only then sets page to BATTLE.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameClient extends ApplicationAdapter implements UiCanvas {
  private static final Color GOLD = Color.valueOf("efce82"), MINT = Color.valueOf("a8e7d4"), PAPER = Color.valueOf("e8efe4");

  /**
   * Screens the client can show; page starts at GATE and is changed only by assigning this field.
   */
  private enum Page { HYBRID_IDLE, GATE, LOBBY, HALL, PARTY, ACCOUNT, HEROES, ROLES, PROFILE, WELFARE, ROOM, BATTLE, OVER, FEEDBACK }

  private final boolean desktop;
  private final Host host;
  private Page page = Page.GATE;
  private final PcLobbyView pcLobbyView = new PcLobbyView();
  private final PcBattleHud pcBattleHud = new PcBattleHud();
  private final PcBattleShop pcBattleShop = new PcBattleShop();
  private final PcBattleScoreboard pcBattleScoreboard = new PcBattleScoreboard();
  /**
   * One named daemon thread, so pending account work never keeps the process alive at exit; it is
   * also handed to AdventureHost.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "game-account");
    t.setDaemon(true);
    return t;
  });
  /**
   * Hit areas paired with tap callbacks; roomSlot appends one entry for each slot it draws on
   * desktop.
   */
  private final ArrayList<Button> buttons = new ArrayList<>();

  /**
   * The area is fixed once built, while label and tap can be replaced; the two-argument
   * constructor gives an empty label.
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
   * frame and the cached battle values are all set to null together by clearBattleCaches, and the
   * three lobby fields are set to null on logout and on a password change.
   */
  private JsonValue names, frame, cachedScoreboard, cachedAllies, lobbyAssets, lobbyRank, lobbyFriends, cachedHeroSkills, cachedHeroSpells, cachedHeroShopItems, cachedHeroRanges, cachedHeroSkillCosts, cachedHeroMaxCd;
  /**
   * lastLocalMode and lastLocalAi keep the most recent local match settings, falling back to these
   * defaults when the given value is null or empty.
   */
  private String hero = "pk_jianxian", lastLocalMode = "classic_5v5", lastLocalAi = "normal";
  private boolean battlePauseOpen, minimapExpanded;
  private PcSettings pcSettings;
  private Account account; private Room room; private Arena arena; private Simulation sim; private AdventureHost adventure;
  private JsonValue controlLayout;
  /**
   * An empty secret means the account page shows its normal buttons instead of a code.
   */
  private String secret = "", secretTitle = "";
  private boolean online, localGuest, battleShopOpen, battleScoreOpen;
  /**
   * expires holds epoch milliseconds, or 0 for a code that never expires; aimX and aimY go back to
   * 1100 whenever a local match starts.
   */
  private long expires; private float width, aimX = 1100, aimY = 1100;

  /**
   * Any pending room message is shown once and then cleared. When a match arrives it is copied to
   * a local before closeRoom, so the delayed begin call does not depend on the room field, and the
   * session is refreshed before begin runs.
   */
  private void pollRoom() {
    try { room.update();
      if (!room.message.isEmpty()) { notice(room.message); room.message = ""; }
      if (room.match != null) { JsonValue m = room.match; closeRoom(); task(account::ensureFresh, () -> begin(m)); }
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
          boolean res = p.getBoolean("ready", false); ready &= res;
          String info = p.getString("name") + "   ·   " + names.getString(id, "自动选择") + "   " + (res ? "已准备" : "准备中");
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
}
