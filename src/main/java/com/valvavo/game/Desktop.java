/*
 * Runs the game on the desktop. main turns the command-line flags into smoke-test, inspect or
 * player mode, then builds a Desktop host and an LWJGL3 window config, and starts GameClient with
 * that host. The host stores each string field in the user Preferences node under a SHA-256-hashed
 * key, with the value encrypted by Windows DPAPI. It also gives GameClient display, fullscreen,
 * font and Swing input-dialog services. Hybrid lobby calls are forwarded to an optional
 * DesktopWebView2, which is only created in player mode, and uncaught or recorded errors are
 * appended to a local crash log.
 */
package com.valvavo.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;
import com.sun.jna.platform.win32.Crypt32Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** 电脑端宿主：设备本机存储（DPAPI 加密）。 */
public final class Desktop implements Host {
    /**
     * Preferences node shared by read and save: keys come from key() and values are
     * DPAPI-protected bytes.
     */
    private final Preferences vault = Preferences.userRoot().node("Valvavo/Player");
    private final boolean test;
    private final String[] cliArgs;
    private final DesktopWebView2 webView2;
    /**
     * Set by prompt and cleared on the Swing thread when the dialog ends; it is volatile because
     * the game thread reads it through prompting().
     */
    private volatile boolean prompting;
    /**
     * Last windowed size, restored when leaving fullscreen; main overwrites the 1280x720 default
     * before the window opens.
     */
    private int windowWidth = 1280, windowHeight = 720;

    /**
     * Smoke mode (test) and inspect mode (non-null cliArgs) both skip WebView2, so in those modes
     * hybridWebUi() is false and every onHybrid call does nothing.
     */
    private Desktop(boolean test, String[] cliArgs) {
        this.test = test;
        this.cliArgs = cliArgs;
        // 冒烟与检视模式不创建 WebView2。
        this.webView2 = (test || cliArgs != null) ? null : DesktopWebView2.tryCreate(this);
    }

    /** 大厅 DOM 叠层：WebView2 已加载则为 true。 */
    public boolean hybridWebUi() {
        return webView2 != null;
    }

    public void onHybridAttach(GameClient client) {
        if (webView2 != null) webView2.attach(client);
    }

    public void onHybridResize(int w, int h) {
        if (webView2 != null) webView2.resize(w, h);
    }

    /** 战斗结束后把结算 JSON 回灌到 DOM 层。 */
    public void onHybridBattleEnded(String resultJson) {
        if (webView2 != null) webView2.notifyBattleEnded(resultJson);
    }

    /** 释放 WebView2。 */
    public void onHybridDispose() {
        if (webView2 != null) webView2.destroy();
    }

    private String key(String field) {
        // Hashing makes every stored key 64 hex characters whatever the field length, which stays
        // under the Preferences key length limit; SHA-256 is always present in a JRE, so the catch
        // only rewraps a checked exception.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(field.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    public String read(String field) {
        byte[] b = vault.getByteArray(key(field), null);
        // A missing key reads as an empty string, which matches save removing the key for an empty
        // value; stored bytes are DPAPI-decrypted for the current Windows user and then decoded as
        // UTF-8.
        return b == null ? "" : new String(Crypt32Util.cryptUnprotectData(b), StandardCharsets.UTF_8);
    }

    public void save(String field, String value) {
        // An empty value deletes the entry rather than storing an encrypted empty string, so read
        // returns "" either way; a null value throws here.
        if (value.isEmpty()) vault.remove(key(field));
        else vault.putByteArray(key(field), Crypt32Util.cryptProtectData(value.getBytes(StandardCharsets.UTF_8)));
        // Flushing pushes the change to the backing store at once, and a failure surfaces as
        // IllegalStateException instead of being lost.
        try { vault.flush(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public String device() { return "pc"; }
    public boolean smoke() { return test; }
    /**
     * Silent covers both smoke and inspect modes, while smoke() is true only for the --smoke run.
     */
    public boolean silent() { return test || cliArgs != null; }
    public String[] inspectArgs() { return cliArgs; }
    public boolean prompting() { return prompting; }

    public String font() {
        String windir = System.getenv("WINDIR");
        if (windir == null || windir.isBlank()) windir = "C:/Windows";
        // Candidates are tried in order and the first regular file wins.
        for (String name : new String[] { "msyh.ttc", "msyh.ttf", "simhei.ttf", "simsun.ttc", "segoeui.ttf" }) {
            Path p = Path.of(windir, "Fonts", name);
            if (Files.isRegularFile(p)) return p.toString();
        }
        // If none exists, the first candidate's path is still returned, so callers always get a
        // non-null path that may not exist.
        return windir + "/Fonts/msyh.ttc";
    }

    public boolean fullscreen() { return Gdx.graphics != null && Gdx.graphics.isFullscreen(); }

    /** 冒烟/检视不改动；0 且未开 vsync 时按显示器刷新率封顶（60..240），其余非 0 值夹在 30..240。 */
    public void applyDisplay(int fpsCap, boolean vsync) {
        // Skipped in smoke and inspect modes, which keeps the fixed frame settings from main, and
        // also skipped before Gdx.graphics exists.
        if (test || cliArgs != null || Gdx.graphics == null) return;
        Gdx.graphics.setVSync(vsync);
        int cap = fpsCap;
        if (cap <= 0 && !vsync) {
            int hz = Gdx.graphics.getDisplayMode() != null ? Gdx.graphics.getDisplayMode().refreshRate : 60;
            // Example: fpsCap 0 with vsync off on a 144 Hz display caps at 144. A 30 Hz report is
            // raised to 60, 360 Hz is lowered to 240, and an unknown rate of 0 gives 60.
            cap = hz > 0 ? Math.max(60, Math.min(240, hz)) : 60;
        }
        // A cap still at or below 0 (only possible with vsync on) means unlimited; otherwise, for
        // example, 20 becomes 30 and 500 becomes 240.
        Gdx.graphics.setForegroundFPS(cap <= 0 ? 0 : Math.max(30, Math.min(240, cap)));
    }

    public void toggleFullscreen() {
        if (Gdx.graphics == null) return;
        // Returning to windowed mode reuses the size saved before going fullscreen, but never
        // below 960x540, the same floor as the window size limits set in main.
        if (Gdx.graphics.isFullscreen()) Gdx.graphics.setWindowedMode(Math.max(960, windowWidth), Math.max(540, windowHeight));
        else {
            // The windowed size must be captured before switching, because afterwards getWidth and
            // getHeight report the fullscreen mode.
            windowWidth = Gdx.graphics.getWidth();
            windowHeight = Gdx.graphics.getHeight();
            Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
        }
    }

    public void prompt(String title, String[] labels, Consumer<String[]> success) {
        // Only one dialog runs at a time: a call made while one is open is dropped, and its
        // success callback never runs.
        if (prompting) return;
        prompting = true;
        boolean wasFullscreen = fullscreen();
        // Fullscreen is left first, posted to the render thread where Gdx graphics calls belong,
        // so the Swing dialog can appear above the game window.
        if (wasFullscreen && Gdx.app != null) Gdx.app.postRunnable(this::toggleFullscreen);
        // The dialog is built and shown on the Swing event thread; this method returns at once and
        // results arrive later through success.
        SwingUtilities.invokeLater(() -> {
            try {
                JPanel panel = new JPanel(new GridLayout(0, 1, 3, 6));
                panel.setBackground(new Color(0xe8efe4));
                panel.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(0xb9974f)), BorderFactory.createEmptyBorder(12, 18, 16, 18)));
                // With no labels the panel shows only the title as a message, and the dialog
                // caption falls back to the game name.
                if (labels.length == 0) panel.add(new JLabel(title));
                JTextField[] fields = new JTextField[labels.length];
                for (int i = 0; i < labels.length; i++) {
                    panel.add(new JLabel(labels[i]));
                    // Host.sensitive decides which inputs are masked, and values are later
                    // returned in label order.
                    fields[i] = Host.sensitive(labels[i]) ? new JPasswordField(24) : new JTextField(24);
                    panel.add(fields[i]);
                }
                for (Component component : panel.getComponents()) {
                    component.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 15));
                    component.setForeground(new Color(0x123c3c));
                }
                JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new String[] { "确定", "取消" }, "确定");
                JDialog dialog = pane.createDialog(null, labels.length > 0 ? title : "凌霄冲突");
                dialog.setAlwaysOnTop(true);
                dialog.setModal(true);
                // The modal setVisible blocks this Swing thread until a button is pressed or the
                // dialog is closed, so dispose and the value check run after the user answers.
                dialog.toFront(); dialog.setVisible(true); dialog.dispose();
                // Only the OK button counts; Cancel or closing the window sends nothing, and
                // success runs on the game thread through postRunnable.
                if ("确定".equals(pane.getValue()) && Gdx.app != null) {
                    String[] values = new String[fields.length];
                    for (int i = 0; i < fields.length; i++) values[i] = fields[i].getText();
                    Gdx.app.postRunnable(() -> success.accept(values));
                }
            } finally {
                // Cleared in finally so that an exception while building the dialog still allows
                // later prompts.
                prompting = false;
            }
        });
    }

    /**
     * 崩溃日志：把异常连同时间戳追加到 %LOCALAPPDATA%\Lingxiao\crash.log
     * （无该变量时用用户目录），写入失败时静默忽略。
     */
    private static void writeCrashLog(String label, Throwable err) {
        // Each entry is the UTC instant, the label, then the full stack trace, appended so earlier
        // entries are kept.
        if (err == null) return;
        try {
            String localApp = System.getenv("LOCALAPPDATA");
            if (localApp == null || localApp.isBlank()) localApp = System.getProperty("user.home", ".");
            Path dir = Path.of(localApp, "Valvavo");
            Files.createDirectories(dir);
            StringWriter traceBuf = new StringWriter();
            err.printStackTrace(new PrintWriter(traceBuf));
            String entry = "[" + Instant.now() + "] " + label + "\n" + traceBuf + "\n";
            Files.writeString(dir.resolve("crash.log"), entry, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }

    /** 已捕获的异常也写入 crash.log。 */
    public void recordError(String label, Throwable err) {
        writeCrashLog("error=" + label, err);
    }

    private static void installCrashLogger() {
        // Applies to every thread without its own handler; after logging, it still prints the
        // trace to stderr.
        Thread.setDefaultUncaughtExceptionHandler((thread, err) -> {
            writeCrashLog("thread=" + thread.getName(), err);
            err.printStackTrace();
        });
    }

    public static void main(String[] args) {
        // Smoke mode needs --smoke as the only argument; with any other argument present it is
        // ignored.
        boolean test = args.length == 1 && args[0].equals("--smoke");
        boolean inspect = false;
        boolean inspectVisible = false;
        int reqW = 0, reqH = 0; // --size WxH（检视用）
        for (int i = 0; i < args.length; i++) {
            // --capture-dir followed by a value turns on inspect mode; the value is not read here,
            // and the whole args array is passed to the host for inspectArgs().
            if ("--capture-dir".equals(args[i]) && i + 1 < args.length) {
                inspect = true;
            } else if ("--visible".equals(args[i])) {
                inspectVisible = true;
            } else if ("--size".equals(args[i]) && i + 1 < args.length) {
                // Example: --size 1600X900 gives reqW 1600 and reqH 900, while 800x400 is raised
                // to 960x540. A malformed value leaves both at 0, so inspect falls back to
                // 1366x768.
                String[] wh = args[++i].toLowerCase(Locale.ROOT).split("x");
                if (wh.length == 2) try { reqW = Math.max(960, Integer.parseInt(wh[0])); reqH = Math.max(540, Integer.parseInt(wh[1])); } catch (NumberFormatException ignored) {}
            }
        }
        // Smoke runs keep the default uncaught-exception behaviour and write no crash log.
        if (!test) installCrashLogger();
        Desktop host = new Desktop(test, inspect ? args : null);
        if (test) {
            String path = "smoke/" + UUID.randomUUID();
            String expected = UUID.randomUUID().toString();
            // The smoke check round-trips a random value through encrypted storage under a random
            // field, removes it in finally even if the check throws, and then confirms the removal
            // reads back empty.
            try { host.save(path, expected); if (!expected.equals(host.read(path))) throw new IllegalStateException("本机存储校验失败"); }
            finally { host.save(path, ""); }
            if (!host.read(path).isEmpty()) throw new IllegalStateException("本机存储清理失败");
        }
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("凌霄冲突");
        config.setWindowIcon(com.badlogic.gdx.Files.FileType.Internal, "pc/window_icon_64.png", "pc/window_icon_32.png");
        // 8-bit RGBA, 24-bit depth, 8-bit stencil and 4 MSAA samples.
        config.setBackBufferConfig(8, 8, 8, 8, 24, 8, 4);
        Graphics.DisplayMode display = Lwjgl3ApplicationConfiguration.getDisplayMode();
        if (inspect) {
            // 检视：固定分辨率，按 --visible 决定是否显示窗口与边框，不限帧率。
            host.windowWidth = reqW > 0 ? reqW : 1366;
            host.windowHeight = reqH > 0 ? reqH : 768;
            config.setWindowedMode(host.windowWidth, host.windowHeight);
            config.setDecorated(inspectVisible);
            config.setInitialVisible(inspectVisible);
            config.useVsync(false);
            config.setForegroundFPS(0);
            config.setIdleFPS(0);
        } else {
            // Player window height is the smaller of five sixths of the screen height and half the
            // screen width, kept within 540..1080, with width at 16:9. Example: a 1920x1080
            // display gives min(900, 960) = 900, so the window is 1600x900.
            int h = test ? 720 : Math.max(540, Math.min(1080, Math.min(display.height * 5 / 6, display.width / 2)));
            host.windowWidth = h * 16 / 9;
            host.windowHeight = h;
            config.setWindowedMode(host.windowWidth, host.windowHeight);
            config.setWindowSizeLimits(960, 540, -1, -1);
            config.setInitialVisible(!test);
            config.useVsync(!test);
            config.setForegroundFPS(test ? 60 : 0); // 玩家默认 0=解锁帧率：跟随显示器刷新率，不硬封 60
            config.setIdleFPS(60);
        }
        GameClient client = new GameClient(host);
        // Only the player window forwards minimize and focus events to the client; smoke and
        // inspect runs install no listener.
        if (!test && !inspect) config.setWindowListener(new Lwjgl3WindowAdapter() {
            @Override public void iconified(boolean iconified) { if (iconified) client.pause(); else client.resume(); }
            @Override public void focusLost() { client.onWindowFocus(false); }
            @Override public void focusGained() { client.onWindowFocus(true); }
        });
        // Blocks in the LWJGL3 loop until the application exits.
        new Lwjgl3Application(client, config);
    }
}
