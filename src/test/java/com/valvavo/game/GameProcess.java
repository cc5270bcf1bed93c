package com.valvavo.game;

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

    record Result(int exit, String output) {}
}
