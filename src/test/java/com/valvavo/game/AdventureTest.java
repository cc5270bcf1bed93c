/*
 * Runs the battle script in adventure mode without a server, with AdventureHost reading and
 * writing its save through a Storage host over Desktop storage. start builds the config the script
 * expects and embeds whatever AdventureHost.read returns as the save. tick mirrors the game loop:
 * beforeFrame, one 0.1 s frame, then afterFrame on the adventure view, which is where progress
 * reaches storage. cell turns a menu cell's id into the index sent as the action argument. The
 * last test checks that long saves, interrupted writes and surrogate pairs at chunk edges all read
 * back whole.
 */
package com.valvavo.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import java.lang.reflect.Constructor;
import java.util.UUID;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

/** Offline adventures: battle.js in adventure mode with AdventureHost keeping its save in Desktop storage. */
class AdventureTest {
    /** Desktop storage under a fresh prefix per test; it can be made to fail after a number of writes. */
    static final class Storage implements Host {
        final Desktop desktop;
        /**
         * A random prefix per instance keeps tests from reading each other's keys in the one
         * desktop store.
         */
        final String prefix = "test/" + UUID.randomUUID() + "/";
        /**
         * Counts the saves still allowed, so a test can stop a multi-key save partway through.
         */
        int writesLeft = Integer.MAX_VALUE;

        Storage() throws Exception {
            // Reflection opens Desktop's declared (boolean, String[]) constructor, called with the
            // same true and null arguments as DesktopTest.desktop.
            Constructor<Desktop> constructor = Desktop.class.getDeclaredConstructor(boolean.class, String[].class);
            constructor.setAccessible(true);
            desktop = constructor.newInstance(true, null);
        }
        public String read(String key) { return desktop.read(prefix + key); }
        public void save(String key, String data) {
            // The post-decrement lets exactly writesLeft saves through: with 2, the third save
            // throws before anything is written.
            if (writesLeft-- <= 0) throw new IllegalStateException("storage gone");
            desktop.save(prefix + key, data);
        }
        /**
         * Prompts are ignored and the callback never runs, since no test here asks the user
         * anything.
         */
        public void prompt(String title, String[] prompts, Consumer<String[]> callback) {}
        public String font() { return ""; }
        public String device() { return "pc"; }
    }

    /** Starts the script as beginAdventure does offline, with the save AdventureHost reads back. */
    private static Simulation start(AdventureHost host, String mode) throws Exception {
        JsonValue config = new JsonValue(JsonValue.ValueType.object);
        config.addChild("hero", new JsonValue("lyra"));
        config.addChild("adventure", new JsonValue(mode));
        config.addChild("online", new JsonValue(false));
        config.addChild("name", new JsonValue("莱拉"));
        // The save travels as a string field of the config, so an empty store gives whatever read
        // returns for no save.
        config.addChild("save", new JsonValue(host.read()));
        return new Simulation(config.toJson(JsonWriter.OutputType.json), null, null);
    }

    /** One tick as GameClient runs it: the frame, then AdventureHost.afterFrame on its adventure view. */
    private static JsonValue tick(Simulation sim, AdventureHost host) throws Exception {
        host.beforeFrame(sim);
        JsonValue view = sim.frame(0.1f).get("adventure");
        // Every tick asserts that the view carries no request field.
        assertFalse(view.has("request"));
        host.afterFrame(view);
        return view;
    }

    private static int cell(JsonValue view, String id) {
        // This is a linear search by id, and a missing id fails the test with AssertionError
        // rather than returning -1.
        for (int i = 0; i < view.get("cells").size; i++) if (view.get("cells").get(i).getString("id").equals(id)) return i;
        throw new AssertionError("no cell " + id);
    }

    @Test
    void stageClearsAFloorAndTheNextStartShowsTheSavedProgress() throws Exception {
        Storage storage = new Storage();
        AdventureHost host = new AdventureHost(null, storage, null, false, "stage");
        try (Simulation sim = start(host, "stage")) {
            JsonValue view = tick(sim, host);
            assertTrue(view.getString("title").startsWith("渡劫"));
            // Choosing the start cell leaves the menu, so the view loses cells and shows a
            // stage_arena_ region with pins.
            sim.action("cell", 0, 0, cell(view, "start"));
            view = tick(sim, host);
            assertFalse(view.has("cells"));
            assertTrue(view.getString("region").startsWith("stage_arena_"));
            assertTrue(view.get("pins").size > 0);
            // Attacks on every tenth tick, once per second of frame time, for at most 3000 ticks
            // (300 s), stopping as soon as the menu cells return.
            for (int i = 0; i < 3000 && !view.has("cells"); i++) {
                if (i % 10 == 0) sim.action("attack", 0, 0, 0);
                view = tick(sim, host);
            }
            // The nextFloor cell must exist, and afterFrame must by now have saved "floors":1.
            cell(view, "nextFloor");
            assertTrue(host.read().contains("\"floors\":1"), host.read());
            sim.action("leave", 0, 0, 0);
            assertTrue(tick(sim, host).getBoolean("exit"));
        }
        // A new AdventureHost on the same Storage finds the saved count and shows it in the first
        // cell's title.
        AdventureHost next = new AdventureHost(null, storage, null, false, "stage");
        try (Simulation sim = start(next, "stage")) {
            JsonValue view = tick(sim, next);
            assertTrue(view.get("cells").get(0).getString("title").contains("已破 1 层"), view.toString());
        }
    }

    @Test
    void worldAnswersFlyDodgeInteractMapAndLeave() throws Exception {
        Storage storage = new Storage();
        AdventureHost host = new AdventureHost(null, storage, null, false, "world");
        try (Simulation sim = start(host, "world")) {
            JsonValue view = tick(sim, host);
            assertEquals("world_taoyuan", view.getString("region"));
            assertEquals(6000, view.get("map").getInt(2));
            String objective = view.getString("objective");
            // The first fly turns flying on. The second, followed by dodge before the next frame,
            // turns it off and leaves a positive dodge value on the hero.
            sim.action("fly", 0, 0, 0);
            assertTrue(tick(sim, host).getBoolean("flying"));
            sim.action("fly", 0, 0, 0);
            sim.action("dodge", 0, 0, 0);
            // This frame is run by hand rather than through tick, because the hero field is
            // outside the adventure view that tick returns.
            host.beforeFrame(sim);
            JsonValue frame = sim.frame(0.1f);
            assertFalse(frame.get("adventure").getBoolean("flying"));
            assertTrue(frame.get("hero").getFloat("dodge") > 0);
            JsonValue npc = view.get("pins").get(0);
            // Moves to the first pin's x and its y minus 50, then allows 60 ticks to arrive before
            // interacting.
            sim.action("move", npc.getFloat(0), npc.getFloat(1) - 50, 0);
            for (int i = 0; i < 60; i++) tick(sim, host);
            sim.action("interact", 0, 0, 0);
            // Interacting must change the objective and save "quest":1.
            assertNotEquals(objective, tick(sim, host).getString("objective"));
            assertTrue(host.read().contains("\"quest\":1"));
            sim.action("map", 0, 0, 0);
            view = tick(sim, host);
            // The map menu lists world_yujing as disabled, and back closes the menu again.
            assertTrue(view.get("cells").get(cell(view, "world_yujing")).getBoolean("disabled"));
            sim.action("back", 0, 0, 0);
            assertFalse(tick(sim, host).has("cells"));
            sim.action("leave", 0, 0, 0);
            assertTrue(tick(sim, host).getBoolean("exit"));
        }
    }

    @Test
    void saveComesBackWholeAcrossChunksInterruptionsAndSurrogatePairs() throws Exception {
        Storage storage = new Storage();
        String longSave = "进度".repeat(2600);                 // 5200 chars: four chunks
        // The save goes through one host instance and is read back by another on the same storage.
        new AdventureHost(null, storage, null, false, "stage").save(longSave);
        assertEquals(longSave, new AdventureHost(null, storage, null, false, "stage").read());

        storage.writesLeft = 2;                                 // dies before the count and the switch
        // The failed save must leave the earlier one readable, so the next read still returns
        // longSave.
        assertThrows(IllegalStateException.class, () -> new AdventureHost(null, storage, null, false, "stage").save("新".repeat(4000)));
        storage.writesLeft = Integer.MAX_VALUE;
        assertEquals(longSave, new AdventureHost(null, storage, null, false, "stage").read());

        String edge = "a".repeat(1699) + "\uD83D\uDE00" + "b".repeat(10);  // the pair would straddle chunk 0 and 1
        // A fresh host on the world mode writes the edge case and another reads it back unchanged.
        new AdventureHost(null, storage, null, false, "world").save(edge);
        assertEquals(edge, new AdventureHost(null, storage, null, false, "world").read());
    }
}
