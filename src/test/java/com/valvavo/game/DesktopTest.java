package com.valvavo.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.prefs.Preferences;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopTest {
    @TempDir Path home;

    private static Desktop desktop() throws Exception {
        Constructor<Desktop> constructor = Desktop.class.getDeclaredConstructor(boolean.class, String[].class);
        constructor.setAccessible(true);
        return constructor.newInstance(true, null);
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
        Preferences vault = Preferences.userRoot().node("Valvavo/Player");
        for (String key : vault.keys()) {
            assertFalse(new String(vault.getByteArray(key, new byte[0]), StandardCharsets.ISO_8859_1).contains("game.example"));
        }
        next.save("game.service", "");
        assertEquals("", desktop().read("game.service"));
        assertEquals("", next.read("never.stored"));
    }
}
