/*
 * Checks the desktop host: its encrypted Preferences storage, the settings and game-service
 * address kept across restarts, and a full offline screen capture through GameProcess. play is the
 * shared window harness, also used by AccountServerTest. It builds a GameClient and starts it in
 * an Lwjgl3Application, while a helper thread waits for Gdx.app and then posts step to run once
 * per frame until step returns true. The Lwjgl3Application constructor returns only when the app
 * exits, so play resets Gdx.app afterwards for the next call's wait.
 */
package com.valvavo.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopTest {
    @TempDir Path home;

    private static Desktop desktop() throws Exception {
        Constructor<Desktop> constructor = Desktop.class.getDeclaredConstructor(boolean.class, String[].class);
        // Reflection opens the declared (boolean, String[]) constructor, and every call builds a
        // host the same way, so a second one acts as the next start.
        constructor.setAccessible(true);
        return constructor.newInstance(true, null);
    }

    /** The desktop host's storage and font, with every prompt answered by the given value. */
    private static Host answering(Desktop desktop, String answer) {
        // Every prompt is answered at once with a one-element array, so flows that ask the user
        // run without input.
        return new Host() {
            public String read(String key) { return desktop.read(key); }
            public void save(String key, String data) { desktop.save(key, data); }
            public void prompt(String title, String[] prompts, Consumer<String[]> callback) { callback.accept(new String[] {answer}); }
            public String font() { return desktop.font(); }
            public String device() { return desktop.device(); }
            public boolean silent() { return true; }
        };
    }

    /** Runs the game in a window, calls step once a frame until it returns true, then exits. */
    static GameClient play(Host host, Predicate<GameClient> step) {
        GameClient client = new GameClient(host);
        new Thread(() -> {
            // Polls every 20 ms until the application has set Gdx.app, because posting needs it.
            while (Gdx.app == null) try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            Gdx.app.postRunnable(new Runnable() {
                // Re-posting itself makes step run once per frame on the render thread, and exit
                // is requested only when step returns true.
                public void run() { if (step.test(client)) Gdx.app.exit(); else Gdx.app.postRunnable(this); }
            });
        }).start();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(960, 540);
        new Lwjgl3Application(client, config);
        // Cleared so the next play's helper thread waits for its own application rather than
        // posting to the finished one.
        Gdx.app = null;
        return client;
    }

    @Test
    void inspectModeCapturesEveryOfflineScreenAndExits() throws Exception {
        GameProcess.capture(home, "gate,gate-auth,lobby,lobby-friends,heroes,modes,ranked,settings", 0);
    }

    @Test
    void storageKeepsValuesEncryptedAcrossRestartsAndRemovesEmptyOnes() throws Exception {
        desktop().save("game.service", "https://game.example.org");
        // A fresh host, as on the next start, reads what the last one stored.
        Desktop next = desktop();
        assertEquals("https://game.example.org", next.read("game.service"));
        // Reading each stored value as ISO-8859-1 maps every byte to a char, so contains finds the
        // address if any key holds it unencrypted.
        Preferences vault = Preferences.userRoot().node("Valvavo/Player");
        for (String key : vault.keys()) {
            assertFalse(new String(vault.getByteArray(key, new byte[0]), StandardCharsets.ISO_8859_1).contains("game.example"));
        }
        int stored = vault.keys().length;
        // Saving an empty string removes the key instead of storing it, so the key count drops by
        // one.
        next.save("game.service", "");
        assertEquals(stored - 1, vault.keys().length);
    }

    @Test
    void settingsAreKeptAcrossARestart() throws Exception {
        Host host = answering(desktop(), "");
        PcSettings changed = play(host, gc -> {
            // Both settings change on the first frame. The second run builds a new GameClient on
            // the same host and must load the same values.
            gc.pcSettings().cycleFpsCap(gc.host());
            gc.pcSettings().toggleQuickCast();
            return true;
        }).pcSettings();
        PcSettings restarted = play(host, gc -> true).pcSettings();
        assertEquals(changed.fpsCap(), restarted.fpsCap());
        assertEquals(changed.quickCast(), restarted.quickCast());
    }

    @Test
    void theSavedGameServiceIsTheNextStartsAndARefusedOneChangesNothing() throws Exception {
        Desktop desktop = desktop();
        desktop.save("game.service", "");
        int[] frames = {0};
        play(answering(desktop, " HTTPS://Game.Example.org/ "), gc -> {
            if (frames[0]++ == 0) gc.configureService();
            // Waits until the account has an origin, or for at most 600 frames.
            return !gc.account().origin.isEmpty() || frames[0] > 600;
        });
        // An address with a path is refused, and both the account and storage keep the earlier
        // origin.
        GameClient next = play(answering(desktop, "https://other.example.org/x"), gc -> { gc.configureService(); return true; });
        assertEquals("https://game.example.org", next.account().origin);
        assertEquals("https://game.example.org", desktop.read("game.service"));
    }
}
