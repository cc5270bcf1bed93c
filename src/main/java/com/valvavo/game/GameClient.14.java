/*
 * Runs the game client's page-driven screens and its per-tick battle loop on libGDX. The page
 * field picks the screen. During battle, battle() pulls one frame from the simulation each tick
 * and keeps the hero and scoreboard data that later frames may leave out. It then draws the arena
 * with desktop overlays or touch-aim previews. Token refreshes run on one daemon worker thread,
 * and a kick result comes back through Gdx.app.postRunnable, which checks the current account
 * first. finishBattle tears down the simulation and touch state and switches to OVER, whose
 * settlement screen reads the last frame and the cached scoreboard.
 */
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameClient extends ApplicationAdapter implements UiCanvas {
  /**
   * Screens the client can show; rendering switches on the page field, which starts at GATE.
   */
  private enum Page { HYBRID_IDLE, GATE, LOBBY, HALL, PARTY, ACCOUNT, HEROES, ROLES, PROFILE, WELFARE, ROOM, BATTLE, OVER, FEEDBACK }

  private PcSettings pcSettings;
  private final PcPromptModal promptModal = new PcPromptModal();
  private final PcBattleHud pcBattleHud = new PcBattleHud();
  private final PcSettlementView pcSettlement = new PcSettlementView();
  private PcCliInspector cliInspector;
  /** 是否为桌面（PC）目标。 */
  private final boolean desktop;
  private float margin;
  private Page page = Page.GATE;
  private final Host host;
  /**
   * Account refreshes are queued on this single thread so they run one at a time off the render
   * thread; it is a daemon thread so it does not keep the JVM alive on exit.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "game-account");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Hit areas registered while drawing; keyboardDock adds the skill-learn areas here alongside the
   * cast buttons.
   */
  private final ArrayList<Button> buttons = new ArrayList<>();
  private JsonValue seat;
  private JsonValue frame;
  /**
   * Last non-empty scoreboard seen in battle; overScreen prefers it over the final frame's
   * scoreboard field.
   */
  private JsonValue cachedScoreboard;
  private JsonValue cachedAllies;
  /**
   * Hero definitions are kept across frames; each one is replaced only when the frame's hero
   * object carries that field.
   */
  private JsonValue cachedHeroSkills;
  private JsonValue cachedHeroSpells;
  private JsonValue cachedHeroShopItems;
  private JsonValue cachedHeroRanges;
  private JsonValue cachedHeroSkillCosts;
  private JsonValue cachedHeroMaxCd;
  private String hero = "pk_jianxian";
  private String lastLocalMode = "classic_5v5";
  private String lastLocalAi = "normal";
  private int steps;
  private boolean battlePauseOpen;
  private boolean minimapExpanded;
  private Account account;
  private GameAudio audio;
  private Arena arena;
  private Simulation sim;
  private AdventureHost adventure;
  private JsonValue controlLayout;
  /**
   * Touch pointer indices; -1 means no finger is on the stick, no skill drag is active, or no
   * skill is pressed.
   */
  private int stick = -1;
  private int drag = -1;
  private int skill = -1;
  private float dragU;
  private float dragV;
  private float nextWalk;
  private float attackAt;
  private int attacking = -1;
  private String secret = "", end = "";
  private boolean online;

  private boolean closed;
  private boolean suspended;
  private boolean battleShopOpen;
  private boolean battleScoreOpen;
  private long nextHeartbeat;
  private float width, clock;
  /**
   * World-space aim point; the smoke test moves it to (2400, 2400) and armed casts on desktop
   * overwrite it from the mouse.
   */
  private float aimX = 1100, aimY = 1100;

  private static final Color GOLD_LIGHT = Color.valueOf("fff0ba");
  private static final Color SILVER     = Color.valueOf("cbd5e1");
  private static final Color BLUE_TEAM  = Color.valueOf("5df2f5");
  private static final Color RED_TEAM   = Color.valueOf("ff6e6e");
  private static final Color GOLD       = Color.valueOf("efce82");
  private static final Color JADE       = Color.valueOf("103c42f2");
  private static final Color MINT       = Color.valueOf("a8e7d4");

  /**
   * Clickable region with an optional label; the tap runnable is run when the area is hit.
   */
  private static final class Button {
    final Rectangle area;
    String label; Runnable tap;
    Button(Rectangle area, Runnable tap) { this(area, "", tap); }
    Button(Rectangle area, String label, Runnable tap) { this.area = area; this.label = label; this.tap = tap; }
    Rectangle area() { return area; }
    String label() { return label; }
    Runnable tap() { return tap; }
  }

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
        JsonValue _u = frame.get("units");
        cliInspector.recordSim(System.nanoTime() - tSim0, sim.lastPayloadChars(), _u != null ? _u.size : 0);
      }
      // 缓存记分板与友方列表，本帧缺省时沿用上一次的
      JsonValue _sb = frame.get("scoreboard");
      // An empty scoreboard does not replace the cached one, while allies accept any non-null
      // value, including an empty list.
      if (_sb != null && !_sb.isNull() && _sb.size > 0) cachedScoreboard = _sb;
      JsonValue _a = frame.get("allies");
      if (_a != null && !_a.isNull()) cachedAllies = _a;
      // 缓存我方英雄各项定义（仅服务端返回时更新，本帧缺字段则沿用上一帧的）
      JsonValue _me = frame.get("hero");
      if (_me != null && !_me.isNull()) {
        JsonValue _v;
        if ((_v = _me.get("skills")) != null && !_v.isNull()) cachedHeroSkills = _v;
        if ((_v = _me.get("spells")) != null && !_v.isNull()) cachedHeroSpells = _v;
        if ((_v = _me.get("shopItems")) != null && !_v.isNull()) cachedHeroShopItems = _v;
        if ((_v = _me.get("ranges")) != null && !_v.isNull()) cachedHeroRanges = _v;
        if ((_v = _me.get("skillCosts")) != null && !_v.isNull()) cachedHeroSkillCosts = _v;
        if ((_v = _me.get("maxCd")) != null && !_v.isNull()) cachedHeroMaxCd = _v;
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
        float _heroRange = me != null && !me.isNull() ? me.getFloat("atkRange", 0f) : 0f;
        boolean _attackRange = pcBattleHud.attackMoveArmed() && pcSettings.showAttackRange();
        float _selX = 0, _selY = 0, _selR = 80f;
        boolean _selEnemy = true, _hasSel = false;
        int _selId = pcBattleHud.selectedUnitId();
        if (_selId >= 0) {
          String _myTeam = frame.getString("team", "blue");
          for (JsonValue _u : frame.get("units")) {
            // A selected unit is highlighted only if flags 11 and 19 are both true; otherwise the
            // overlay is drawn without a selection.
            if (_u.getInt(0) == _selId && _u.getBoolean(11) && _u.getBoolean(19)) {
              _selX = _u.getFloat(3); _selY = _u.getFloat(4);
              // The selection ring is 0.45 of field 16 but never below 70, so a value of 100 still
              // gives 70.
              _selR = Math.max(70f, _u.getFloat(16) * 0.45f);
              _selEnemy = !_myTeam.equals(_u.getString(2)); _hasSel = true; break;
            }
          }
        }
        arena.drawPcOverlays(_heroRange, _attackRange, _selX, _selY, _selR, _selEnemy, _hasSel,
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
    int _sec = (int) frame.getFloat("time");
    String _dur = "青方 " + frame.getInt("blueKills", 0) + " : " + frame.getInt("redKills", 0) + " 赤方"
        + "    ·    时长 " + (_sec / 60) + " 分 " + (_sec % 60) + " 秒";
    label(_dur, width * 0.5f, cy + ch - 80f, 0.50f, victory ? GOLD_LIGHT : MINT);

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
      int _mvp = -1; float _best = -1f;
      for (com.badlogic.gdx.utils.JsonValue _r : rows) {
        float sc = _r.getInt("k",0)*2.4f + _r.getInt("a",0)*1.3f - _r.getInt("d",0)*0.8f + _r.getInt("cs",0)*0.02f;
        if (sc > _best) { _best = sc; _mvp = _r.getInt("id",-1); }
      }

      int bi = 0, ri = 0;
      Texture crownTex = mobileArt("mvp_crown.png");
      for (com.badlogic.gdx.utils.JsonValue row : rows) {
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
        boolean isMvp = (row.getInt("id",-2) == _mvp) && rows.size > 1;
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
    float _bBottom = cy + 20f, _bPad = 26f;
    if (withWelfare) {
      // 联网对局：福利 / 再来一局 / 返回大厅 三键并排
      float _bGap = 16f, _bw = (cw - _bPad * 2 - _bGap * 2) / 3f;
      buttonSized("微信视频福利", cx + _bPad, _bBottom, _bw, 52f, false,
          () -> openWelfare(0));
      buttonSized("再来一局", cx + _bPad + _bw + _bGap, _bBottom, _bw, 52f, false,
          () -> task(() -> seat = account.practice(hero), () -> begin(seat)));
      buttonSized("返回大厅", cx + _bPad + (_bw + _bGap) * 2, _bBottom, _bw, 52f, true,
          this::leave);
    } else {
      // With two buttons each gets (880-52-16)/2 = 406 width.
      float _bGap = 16f, _bw = (cw - _bPad * 2 - _bGap) * 0.5f;
      buttonSized("再来一局", cx + _bPad, _bBottom, _bw, 52f, false,
          () -> beginLocal(lastLocalMode, lastLocalAi));
      buttonSized("返回大厅", cx + _bPad + _bw + _bGap, _bBottom, _bw, 52f, true,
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
}
