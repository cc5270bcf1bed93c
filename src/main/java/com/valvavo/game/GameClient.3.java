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
package com.valvavo.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Supplies the UiCanvas primitives notice, rect and outline on top of the shared batch and the
 * white texture.
 */
public final class GameClient extends ApplicationAdapter implements UiCanvas {
    private Feedback feedback;

    /**
     * The screen being shown is held in page; exitHybridFallback only moves HYBRID_IDLE to GATE,
     * and task failures with code 11002 or 11003 force GATE from any page.
     */
    private enum Page {
        HYBRID_IDLE,
        GATE,
        LOBBY,
        HALL,
        PARTY,
        ACCOUNT,
        HEROES,
        ROLES,
        PROFILE,
        WELFARE,
        ROOM,
        BATTLE,
        OVER,
        FEEDBACK
    }

    private final boolean desktop;

    private final Host host;

    /**
     * Jobs run one at a time in submission order; the daemon flag means a pending job never keeps
     * the JVM alive after exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "game-account");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Hit areas in world units; updateFocus scans them for hover, and focus is an index into this
     * list.
     */
    private final ArrayList<Button> buttons = new ArrayList<>();
    private String hero = "pk_jianxian";
    private Page page = Page.GATE;
    private Account account;
    private Arena arena;
    private GameAudio audio;

    private SpriteBatch batch;
    private Texture white;
    private Texture gradV;            // 竖向渐变纹理
    private Texture goldGradV;        // 主按钮金色渐变条
    private Texture softGlow;         // 径向羽化发光纹理
    private NinePatch roundFill;    // 圆角填充
    private NinePatch roundBorder;  // 圆角描边
    private NinePatch pillFill;     // 药丸填充
    private NinePatch pillBorder;   // 药丸描边

    private Page buttonPage;
    private JsonValue controlLayout;
    /**
     * Keys are bare names for pc art (artwork/tryPcArt) and "mobile/…" or "adventure/…" paths for
     * the other loaders, so one map serves all of them.
     */
    private final HashMap<String, Texture> art = new HashMap<String, Texture>();
    /**
     * Holds "pc/", "mobile/" and "adventure/" keys of files found absent; nothing shown here
     * clears it, so a file that appears later is not picked up.
     */
    private final HashSet<String> missingArt = new HashSet<String>();

    /**
     * Shown until clock passes until; notice sets that deadline five seconds ahead.
     */
    private String message = "";
    private String secret = "";
    private boolean busy;
    private boolean online;
    private boolean closed;
    private boolean hasGuest;
    private boolean hasSession;
    private boolean localGuest;
    private boolean suspended;
    private float width;
    private float margin;
    private boolean hybridFallback;   // 混合模式已回退到原生自绘 UI
    private int qualityLevel = 1;
    private float clock;
    private float until;
    private float aimX = 1100;
    private float aimY = 1100;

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

    // PC端键盘焦点按钮序号，-1 表示无
    private int focus = -1;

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

    private boolean handCursor;

    /**
     * Takes the ground point from arena.pick and stores its negated z as aimY; arena must already
     * exist.
     */
    private void aim(int x, int y) {
        Vector3 dest = arena.pick(x, y);
        aimX = dest.x;
        aimY = -dest.z;
    }

    /**
     * area is fixed at construction, while label and tap stay mutable, so a button can be
     * relabelled or rewired in place.
     */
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

        Rectangle area() {return area;}

        String label() {return label;}

        Runnable tap() {return tap;}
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

    /**
     * Unlike Runnable, this may throw checked exceptions, which task catches and reports.
     */
    private interface Work {void run() throws Exception;}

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
                            online = false;
                            feedback = null;
                            page = Page.GATE;
                        }
                    }
                    String detail = e.getMessage();
                    // The exception's own text is shown only for IOException or
                    // IllegalStateException messages that contain at least one CJK ideograph
                    // (U+4E00–U+9FA5); an IOException with a Latin-only message, or any other
                    // exception, gets the fixed text instead.
                    boolean network = e instanceof IOException || e instanceof IllegalStateException;
                    notice(network && detail != null && detail.matches(".*[\u4e00-\u9fa5].*")
                            ? detail : "未能连接游戏服务，请稍后重试");
                });
            }
        });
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

}
