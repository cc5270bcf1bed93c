package com.valvavo.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts Desktop.main in its own JVM, as a user would, with the font stand-in and its own storage. */
final class GameProcess {
    private GameProcess() {}

    /** Runs the game with the given flags until it exits; returns the exit status and the output. */
    static Result run(Path home, long timeoutSeconds, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-Djava.util.prefs.userRoot=" + home.resolve("prefs"),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "com.valvavo.game.Desktop"));
        command.addAll(List.of(args));
        Files.createDirectories(home);
        Path log = home.resolve("out.log");
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
        builder.environment().put("WINDIR", Path.of("stubs/windir").toAbsolutePath().toString());
        Process process = builder.start();
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            return new Result(-1, Files.readString(log));
        }
        return new Result(process.exitValue(), Files.readString(log));
    }

    /** Runs the inspect mode on the given screens and checks that it saved each of them and exited 0. */
    static Path capture(Path home, String screens, int perfFrames) throws IOException, InterruptedException {
        Path shots = home.resolve("shots");
        Result run = run(home, 300, "--capture-dir", shots.toString(), "--screens", screens, "--perf-frames", String.valueOf(perfFrames));
        assertEquals(0, run.exit(), run.output());
        JsonValue manifest = new JsonReader().parse(Files.readString(shots.resolve("manifest.json")));
        assertTrue(manifest.getBoolean("ok"));
        assertEquals(screens.split(",").length, manifest.get("screens").size);
        for (String screen : screens.split(",")) assertTrue(Files.size(shots.resolve("exe-" + screen + ".png")) > 1000, screen);
        assertFalse(Files.exists(shots.resolve("error.txt")));
        return shots;
    }

    record Result(int exit, String output) {}
}
