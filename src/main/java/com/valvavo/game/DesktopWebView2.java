/*
 * Loads a native bridge library through JNA and uses it to place a WebView2 page over the game
 * window's Win32 handle, serving the local web folder under an https origin. tryCreate only finds
 * the library and web folder and chooses the origin. attach runs later, once the GL window exists:
 * it starts native creation and wires two callbacks. Page messages become GameClient actions
 * posted to the render thread, and battle end shows the view again and hands the result to page
 * script. Any failure calls exitHybridFallback so the client continues without the overlay.
 */
package com.valvavo.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.nio.file.Files;
import java.nio.file.Path;

import org.lwjgl.glfw.GLFWNativeWin32;

/**
 * Windows 混合大厅：把 WebView2 挂到 libGDX/GLFW 窗口上显示 DOM 大厅。
 * 缺少 DLL、网页资源或加载失败时由 {@link #tryCreate} 返回 null。
 */
final class DesktopWebView2 {
    /** valvavo_webview2.dll 导出的 C 接口。 */
    interface NativeApi extends Library {
        /**
         * Receives each page message as a JSON string whose field t names the action, parsed in
         * attach.
         */
        interface MsgCallback extends Callback { void invoke(String utf8Json); }
        /**
         * ok is 0 when native initialization failed.
         */
        interface ReadyCallback extends Callback { void invoke(int ok); }
        int lx_wv2_create(Pointer hwnd, WString mappedOrigin, WString webRootDir, WString userDataDir, MsgCallback onMsg, ReadyCallback onReady);
        void lx_wv2_resize(int w, int h);
        void lx_wv2_set_visible(int visible);
        void lx_wv2_eval(WString js);
        void lx_wv2_destroy();
    }

    private final NativeApi api;
    private final Path webDir;
    private final String origin;
    private final Desktop host;
    private GameClient client;
    /**
     * The callbacks are kept in fields so their JNA native stubs stay reachable while the native
     * side may call them; a garbage-collected callback would leave a dangling pointer.
     */
    private NativeApi.MsgCallback msgCb;
    private NativeApi.ReadyCallback readyCb;
    /**
     * Set only when lx_wv2_create returned nonzero. resize, notifyBattleEnded and destroy do
     * nothing until then, and destroy clears it.
     */
    private volatile boolean created;

    private DesktopWebView2(NativeApi api, Path webDir, String origin, Desktop host) {
        this.api = api;
        this.webDir = webDir;
        this.origin = origin;
        this.host = host;
    }

    static DesktopWebView2 tryCreate(Desktop host) {
        Path dll = locateDll();
        Path web = locateWebDir();
        if (dll == null || web == null) return null;
        try {
            // Any load failure, such as a missing dependency or a wrong architecture, is recorded
            // and returns null, just like a missing file.
            NativeApi api = Native.load(dll.toAbsolutePath().toString(), NativeApi.class);
            String origin = "https://game.example";
            Path serverTxt = web.getParent() != null ? web.getParent().resolve("server.txt") : null;
            if (serverTxt != null && Files.isRegularFile(serverTxt)) {
                String trimmed = Files.readString(serverTxt).trim();
                if (trimmed.startsWith("https://")) origin = trimmed.replaceAll("/+$", "");
            }
            return new DesktopWebView2(api, web, origin, host);
        } catch (Throwable t) {
            host.recordError("webview2-load", t);
            return null;
        }
    }

    /**
     * Searches beside the running code first, then several paths relative to the working
     * directory, and returns the first existing file as an absolute, normalized path.
     */
    private static Path locateDll() {
        Path base = codeDir();
        for (Path c : new Path[] {
            base != null ? base.resolve("valvavo_webview2.dll") : null,
            Path.of("valvavo_webview2.dll"),
            Path.of("app", "valvavo_webview2.dll"),
            Path.of("desktop", "native-webview2", "valvavo_webview2.dll"),
            Path.of("shells", "native", "desktop", "native-webview2", "valvavo_webview2.dll"),
        }) {
            if (c != null && Files.isRegularFile(c)) return c.toAbsolutePath().normalize();
        }
        return null;
    }

    private static Path locateWebDir() {
        Path base = codeDir();
        for (Path c : new Path[] {
            base != null ? base.resolve("web") : null,
            Path.of("web"),
            Path.of("app", "web"),
            Path.of("assets", "web"),
            Path.of("shells", "native", "assets", "web"),
        }) {
            // A folder counts only if it holds index.html.
            if (c != null && Files.isRegularFile(c.resolve("index.html"))) return c.toAbsolutePath().normalize();
        }
        return null;
    }

    private static Path codeDir() {
        try {
            Path src = Path.of(DesktopWebView2.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // When running from a jar the code source is the jar file, so its parent folder is
            // used; from a class directory, the directory itself is used.
            return Files.isDirectory(src) ? src : src.getParent();
        } catch (Exception ignored) {
            return null;
        }
    }

    void attach(GameClient gc) {
        this.client = gc;
        // Backends other than LWJGL3 have no GLFW window to attach to, so the client falls back at
        // once.
        if (!(Gdx.graphics instanceof Lwjgl3Graphics lg)) {
            gc.exitHybridFallback();
            return;
        }
        long hwndVal = GLFWNativeWin32.glfwGetWin32Window(lg.getWindow().getWindowHandle());
        if (hwndVal == 0L) {
            gc.exitHybridFallback();
            return;
        }
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null || localAppData.isBlank()) {
            localAppData = System.getProperty("user.home", ".");
        }
        // Browser profile data sits in the same local folder as crash.log; a failed directory
        // creation is ignored here.
        Path userData = Path.of(localAppData, "Valvavo", "WebView2");
        try {
            Files.createDirectories(userData);
        } catch (Exception ignored) {}

        String startOrigin = origin;
        try {
            // An https origin from the host's gameOrigin overrides the one chosen in tryCreate,
            // and any exception keeps the earlier value.
            String gOrigin = host.gameOrigin();
            if (gOrigin != null && gOrigin.startsWith("https://")) startOrigin = gOrigin.replaceAll("/+$", "");
        } catch (Exception ignored) {}

        // One reader is shared by all messages, and each action is posted to the render thread
        // rather than run inside the callback.
        final JsonReader reader = new JsonReader();
        msgCb = utf8Json -> {
            if (utf8Json == null || utf8Json.isEmpty()) return;
            try {
                JsonValue ev = reader.parse(utf8Json);
                String t = ev.getString("t", "");
                switch (t) {
                    case "startBattle" -> {
                        String payload = ev.getString("payload", "");
                        // An empty payload is ignored, so no battle starts and the overlay stays
                        // visible.
                        if (!payload.isEmpty() && Gdx.app != null) {
                            Gdx.app.postRunnable(() -> {
                                // 进战前隐藏 WebView2，露出下面的 GL 画面。
                                api.lx_wv2_set_visible(0);
                                gc.launchHybridBattle(payload);
                            });
                        }
                    }
                    case "toggleFullscreen" -> {
                        if (Gdx.app != null) Gdx.app.postRunnable(host::toggleFullscreen);
                    }
                    case "setAudioEnabled" -> {
                        boolean enabled = ev.getBoolean("enabled", true);
                        if (Gdx.app != null) Gdx.app.postRunnable(() -> gc.setHybridAudioEnabled(enabled));
                    }
                    case "quit" -> {
                        if (Gdx.app != null) Gdx.app.postRunnable(() -> Gdx.app.exit());
                    }
                    // Unknown message types are ignored.
                    default -> {}
                }
            } catch (Throwable t) {
                // Malformed JSON or a failing handler is logged and never propagates back into
                // native code.
                host.recordError("webview2-msg", t);
            }
        };

        // 就绪结果由原生层回调，失败时切回主线程再回退。
        readyCb = ok -> {
            if (ok == 0 && Gdx.app != null) Gdx.app.postRunnable(gc::exitHybridFallback);
        };
        // The origin gets a trailing slash before it is passed to native code.
        int ok = api.lx_wv2_create(new Pointer(hwndVal), new WString(startOrigin + "/"), new WString(webDir.toString()),
                new WString(userData.toString()), msgCb, readyCb);
        // 返回 0 表示未能开始创建，直接回退。
        created = ok != 0;
        if (!created) gc.exitHybridFallback();
    }

    void resize(int w, int h) {
        // Zero or negative sizes are skipped.
        if (created && w > 0 && h > 0) api.lx_wv2_resize(w, h);
    }

    /** 战斗结束：重新显示 WebView2，并把结算 JSON 交给页面的 __VALVAVO_ON_BATTLE_END__ 回调（若已定义）。 */
    void notifyBattleEnded(String resultJson) {
        if (!created) return;
        api.lx_wv2_set_visible(1);
        // Brings the overlay back to the current window size before the page is shown again.
        api.lx_wv2_resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // A null result still calls the page hook, passing an empty object.
        String payload = resultJson == null ? "{}" : resultJson;
        // Quoting passes the JSON as a string literal, so the page hook receives text it must
        // parse itself, and quotes or newlines inside it cannot break the script.
        api.lx_wv2_eval(new WString("window.__VALVAVO_ON_BATTLE_END__ && window.__VALVAVO_ON_BATTLE_END__(" + quoteJs(payload)
                + ");"));
    }

    void destroy() {
        if (created) {
            // Cleared before the native call so a repeated destroy never reaches native code
            // again.
            created = false;
            api.lx_wv2_destroy();
        }
    }

    /** 把文本包成 JS 双引号字符串字面量。 */
    private static String quoteJs(String s) {
        StringBuilder out = new StringBuilder(s.length() + 8);
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                // U+2028 and U+2029 are escaped because older JavaScript engines treat them as
                // line terminators inside string literals. Example: the text he said "hi" becomes
                // "he said \"hi\"".
                case '\u2028' -> out.append("\\u2028");
                case '\u2029' -> out.append("\\u2029");
                default -> out.append(c);
            }
        }
        out.append('"');
        return out.toString();
    }
}
