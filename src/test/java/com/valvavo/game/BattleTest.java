/*
 * Exercises local matches in two ways: Desktop run as a separate process in smoke and capture
 * modes through GameProcess, and the battle script driven directly through Simulation. match
 * builds a config of hero, mode and AI tier. play advances it in 0.1 s frames until a frame
 * reports ended or the time runs out, calling a hook once per simulated second so a test can issue
 * actions. The frame asserts pin down the fields and unit array layout the client reads, along
 * with how matches end, surrender, and the shop's gold check and undo.
 */
package com.valvavo.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.utils.JsonValue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Local matches: the smoke run, the battle screens, and battle.js as Simulation runs it. */
class BattleTest {
    /**
     * JUnit gives each test a fresh directory, which GameProcess uses as the child JVM's home and
     * preferences root.
     */
    @TempDir Path home;

    private static Simulation match(String mode, String tier) throws Exception {
        return new Simulation("{\"hero\":\"lyra\",\"modeId\":\"" + mode + "\",\"aiTier\":\"" + tier + "\"}", null, null);
    }

    /** Runs the match for up to the given seconds of match time; returns the last frame. */
    private static JsonValue play(Simulation sim, float seconds, Runnable eachSecond) throws Exception {
        // The first frame comes before the loop, so the loop starts at i = 1 and seconds * 10
        // bounds the total. play(sim, 12, ...) runs at most 120 frames and calls eachSecond at i =
        // 10, 20, ... 110.
        JsonValue frame = sim.frame(0.1f);
        // The default false lets frames without an ended field keep the loop going.
        for (int i = 1; i < seconds * 10 && !frame.getBoolean("ended", false); i++) {
            if (i % 10 == 0) eachSecond.run();
            frame = sim.frame(0.1f);
        }
        return frame;
    }

    @Test
    void smokeRunPlaysA5v5MatchAndExits() throws Exception {
        // The smoke run gets 300 s and must exit 0 and print the roster=10 line.
        GameProcess.Result run = GameProcess.run(home, 300, "--smoke");
        assertEquals(0, run.exit(), run.output());
        assertTrue(run.output().contains("Native 5v5 OK: roster=10"), run.output());
    }

    @Test
    void inspectModeCapturesTheBattleScreensAndPerf() throws Exception {
        // With 60 perf frames, the capture must also leave a non-empty perf.json.
        Path shots = GameProcess.capture(home, "battle,battle-mid,battle-shop,battle-score,battle-codex,battle-pause,over,over-defeat", 60);
        assertTrue(Files.size(shots.resolve("perf.json")) > 0);
    }

    @Test
    void everyModeSendsTheFieldsTheClientReadsWithoutDefaults() throws Exception {
        Map<String, Integer> rosters = Map.of("classic_5v5", 10, "classic_3v3", 6, "classic_1v1", 2, "aram", 10, "urf", 10, "training", 1);
        for (Map.Entry<String, Integer> mode : rosters.entrySet()) {
            try (Simulation sim = match(mode.getKey(), "hard")) {
                // Twelve seconds of play, so unless the match ends early, time must exceed 11.
                JsonValue frame = play(sim, 12, () -> {});
                assertEquals((int) mode.getValue(), frame.getInt("roster"), mode.getKey());
                assertFalse(frame.has("adventure"));
                assertTrue(frame.has("status"));
                assertEquals(0, frame.getInt("socketEpoch"));
                assertEquals("blue", frame.getString("team"));
                assertTrue(frame.getFloat("time") > 11);
                for (String list : new String[] {"units", "shots", "effects"}) assertTrue(frame.get(list).isArray(), list);
                JsonValue me = frame.get("hero");
                assertEquals(0, me.getInt("k") + me.getInt("d") + me.getInt("a"));
                boolean own = false;
                for (JsonValue unit : frame.get("units")) {
                    // Units are positional arrays of at least 20 entries: 0 is the id, 1 the kind,
                    // and for heroes entry 15 must equal "hero_" plus entry 7.
                    assertTrue(unit.size >= 20);
                    if (unit.getString(1).equals("hero")) assertEquals("hero_" + unit.getString(7), unit.getString(15));
                    // One unit must carry the frame's own id, so the player's unit is in every
                    // mode's list.
                    own |= unit.getInt(0) == frame.getInt("id");
                }
                assertTrue(own, mode.getKey());
            }
        }
        // An unknown mode and tier fall back to 5v5 against normal bots.
        try (Simulation sim = match("", "")) { assertEquals(10, sim.frame(0.1f).getInt("roster")); }
    }

    @Test
    void aDestroyedNexusEndsTheMatchForEitherSide() throws Exception {
        // Pushing alone in training destroys both towers and then the red nexus.
        try (Simulation sim = match("training", "normal")) {
            // Each second learns and casts all four slots at 14000,14000 and attack-moves there,
            // for at most 900 s. Blue must win with all 3 of its towers standing.
            JsonValue end = play(sim, 900, () -> {
                try {
                    for (int slot = 0; slot < 4; slot++) { sim.action("learn", 0, 0, slot); sim.action("cast", 14000, 14000, slot); }
                    sim.action("attack_move", 14000, 14000, 0);
                } catch (Exception e) { throw new IllegalStateException(e); }
            });
            assertTrue(end.getBoolean("ended"));
            assertEquals("blue", end.getString("winner"));
            assertEquals(3, end.getInt("blueTowers"));
        }
        // Left idle against doom bots, the blue nexus falls.
        try (Simulation sim = match("classic_5v5", "doom")) {
            // The hook does nothing, so the blue side takes no player actions for up to 900 s.
            JsonValue end = play(sim, 900, () -> {});
            assertTrue(end.getBoolean("ended"));
            assertEquals("red", end.getString("winner"));
        }
    }

    @Test
    void surrenderEndsTheMatchLost() throws Exception {
        try (Simulation sim = match("classic_3v3", "normal")) {
            assertFalse(sim.frame(0.1f).getBoolean("ended"));
            // Surrender with argument 1 ends the match on the next frame, with red winning.
            sim.action("surrender", 0, 0, 1);
            JsonValue frame = sim.frame(0.1f);
            assertTrue(frame.getBoolean("ended"));
            assertEquals("red", frame.getString("winner"));
        }
    }

    @Test
    void shopRefusesWhatTheGoldDoesNotCoverAndUndoesTheLastChange() throws Exception {
        try (Simulation sim = match("classic_5v5", "normal")) {
            JsonValue catalog = sim.catalog();
            assertTrue(catalog.get("items").size > 5);
            JsonValue me = sim.frame(0.1f).get("hero");
            int gold = me.getInt("gold");
            assertTrue(me.getBoolean("inShopZone"));
            sim.action("buy", 0, 0, 9);                  // 霜刃 costs 2800
            // A 0.01 s frame applies the refused buy: gold and the first slot are unchanged and
            // undo is 0, so a refused buy records nothing to undo.
            me = sim.frame(0.01f).get("hero");
            assertEquals(gold, me.getInt("gold"));
            assertTrue(me.get("itemIds").get(0).isNull());
            assertEquals(0, me.getInt("undo"));
            sim.action("buy", 0, 0, 1);                  // 青锋长剑 costs 350
            me = sim.frame(0.01f).get("hero");
            // Gold drops by exactly 350 and slot 0 holds long_sword, and the undo below restores
            // both.
            assertEquals(gold - 350, me.getInt("gold"));
            assertEquals("long_sword", me.get("itemIds").getString(0));
            sim.action("undo", 0, 0, 0);
            me = sim.frame(0.01f).get("hero");
            assertEquals(gold, me.getInt("gold"));
            assertTrue(me.get("itemIds").get(0).isNull());
        }
    }
}
