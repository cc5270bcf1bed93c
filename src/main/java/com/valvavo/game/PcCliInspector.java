/*
 * Runs a scripted inspection pass inside the libGDX render loop: it turns command-line flags into
 * a queue of screen names, steers GameClient to each screen, lets a few frames render, then saves
 * the back buffer as a PNG. Once the queue is empty it can run a battle benchmark that discards
 * warm-up frames, samples per-frame timings, and writes perf.json. Per frame, the caller is
 * expected to call beginFrame, beforeRender, the record methods and then afterRender. The fields
 * index, prepared and waitFrames carry the state machine across frames. finishAll writes
 * manifest.json and exits the application.
 */
package com.valvavo.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * 启动参数 {@code --capture-dir <path>}：按屏捕获 PNG + 性能基准。
 * <ul>
 *   <li>{@code --screens lobby,battle} 逗号分隔；{@code all} 为全部屏</li>
 *   <li>{@code --perf-frames N}（默认 180）：战斗内稳态帧数，0=跳过</li>
 *   <li>{@code --hero pk_jianxian}：开始时选择的英雄</li>
 * </ul>
 */
final class PcCliInspector {

    /**
     * Fixed capture order used for "all". It is also the whitelist for --screens, so unknown names
     * are silently dropped.
     */
    private static final List<String> ALL_SCREENS = List.of(
            "gate", "gate-auth", "lobby", "lobby-friends", "heroes",
            "modes", "ranked", "settings",
            "battle", "battle-mid", "battle-shop", "battle-score",
            "battle-codex", "battle-pause", "over", "over-defeat"
    );

    private final Path outDir;
    private final List<String> queue;
    private final int perfTargetFrames;
    private final String heroId;
    /**
     * Position in queue of the screen currently being prepared or captured.
     */
    private int index;
    /**
     * Frames still to render after prepareScreen before the capture happens.
     */
    private int waitFrames;
    /**
     * Ensures prepareScreen runs once per screen rather than every frame.
     */
    private boolean prepared;

    private boolean perfRunning;
    private boolean perfDone;
    /**
     * Frames still to discard after startPerf; sampling begins only once this reaches zero.
     */
    private int perfWarmup;
    private int perfCount;
    /**
     * GC count, GC time and wall-clock baselines are taken at the end of warm-up, so the report
     * covers only the sampled frames.
     */
    private long gcStartCount;
    private long gcStartTimeMs;
    private long benchStartNs;
    /**
     * One slot per sampled frame, indexed by perfCount.
     */
    private final double[] totalMs;
    private final double[] simMs;
    private final double[] arenaMs;
    private final double[] hudMs;
    private final int[] payloadChars;
    private final int[] unitCounts;
    private final List<String> capturedFiles = new ArrayList<>();

    /**
     * Values for the frame in progress: reset by beginFrame, filled by the record methods, copied
     * into the arrays by afterRender.
     */
    private long curFrameStartNs;
    private long curSimNs;
    private long curArenaNs;
    private long curHudNs;
    private int curPayloadChars;
    private int curUnits;

    /**
     * Returns null for no arguments or a missing or blank --capture-dir, so a normal launch gets
     * no inspector. A flag at the end with no value is ignored, and a repeated flag keeps its last
     * value.
     */
    static PcCliInspector fromArgs(String[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        String dir = null;
        String screensArg = "all";
        int perfFrames = 180;
        String hero = "pk_jianxian";
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("--capture-dir".equals(arg) && i + 1 < args.length) {
                dir = args[++i];
            } else if ("--screens".equals(arg) && i + 1 < args.length) {
                screensArg = args[++i];
            } else if ("--perf-frames".equals(arg) && i + 1 < args.length) {
                try {
                    // Clamped to 0..2000, so "5000" gives 2000 and "-3" gives 0. A non-numeric
                    // value keeps 180, but its token is still consumed because ++i runs before
                    // parseInt throws.
                    perfFrames = Math.max(0, Math.min(2000, Integer.parseInt(args[++i])));
                } catch (NumberFormatException ignored) {
                }
            } else if ("--hero".equals(arg) && i + 1 < args.length) {
                hero = args[++i];
            }
        }
        if (dir == null || dir.isBlank()) {
            return null;
        }
        // Keeps first-occurrence order and drops duplicates, so "battle,lobby,battle" queues
        // [battle, lobby].
        LinkedHashSet<String> list = new LinkedHashSet<>();
        if ("all".equalsIgnoreCase(screensArg.trim())) {
            list.addAll(ALL_SCREENS);
        } else {
            for (String raw : screensArg.split(",")) {
                String s = raw.trim().toLowerCase(Locale.ROOT);
                if (!s.isEmpty() && ALL_SCREENS.contains(s)) {
                    list.add(s);
                }
            }
        }
        // With no valid screens and the benchmark disabled, it falls back to every screen. With no
        // screens but perfFrames > 0, only the benchmark runs.
        if (list.isEmpty() && perfFrames <= 0) {
            list.addAll(ALL_SCREENS);
        }
        return new PcCliInspector(Path.of(dir), new ArrayList<>(list), perfFrames, hero);
    }

    private PcCliInspector(Path outDir, List<String> queue, int perfTargetFrames, String heroId) {
        this.outDir = outDir;
        this.queue = queue;
        this.perfTargetFrames = perfTargetFrames;
        this.heroId = heroId;
        // At least one slot, so writePerfReport can index element 0 even when nothing was sampled.
        int cap = Math.max(1, perfTargetFrames);
        this.totalMs = new double[cap];
        this.simMs = new double[cap];
        this.arenaMs = new double[cap];
        this.hudMs = new double[cap];
        this.payloadChars = new int[cap];
        this.unitCounts = new int[cap];
        // Created up front, so a bad path fails at startup instead of at the first capture.
        try {
            Files.createDirectories(outDir);
        } catch (Exception e) {
            throw new IllegalStateException("无法创建截图目录: " + outDir, e);
        }
    }

    boolean perfActive() {
        return perfRunning;
    }

    /**
     * Zeroing means a stage whose record method is never called that frame is reported as 0 ms.
     */
    void beginFrame() {
        curFrameStartNs = System.nanoTime();
        curHudNs = 0;
        curArenaNs = 0;
        curSimNs = 0;
        curUnits = 0;
        curPayloadChars = 0;
    }

    /**
     * Overwrites rather than accumulates, so the last call within a frame wins.
     */
    void recordSim(long nanos, int chars, int units) {
        curSimNs = nanos;
        curPayloadChars = chars;
        curUnits = units;
    }

    void recordArena(long nanos) {
        curArenaNs = nanos;
    }

    void recordHud(long nanos) {
        curHudNs = nanos;
    }

    void beforeRender(GameClient gc) {
        // Hero selection is repeated on every frame while the first screen has not been prepared.
        // With an empty queue, that is every frame.
        if (index == 0 && !prepared && heroId != null && !heroId.isEmpty()) {
            gc.selectHero(heroId);
        }
        if (perfRunning) {
            return;
        }
        // Queue exhausted: the benchmark is started once, if it is enabled and has not already
        // run.
        if (index >= queue.size()) {
            if (perfTargetFrames > 0 && !perfDone) {
                startPerf(gc);
            }
            return;
        }
        if (!prepared) {
            prepareScreen(gc, queue.get(index));
            prepared = true;
        }
    }

    void afterRender(GameClient gc) {
        // Measured from beginFrame, so it includes all the work done between the two hooks.
        long frameNs = System.nanoTime() - curFrameStartNs;
        if (perfRunning) {
            // Warm-up frames are discarded. The last one takes the baselines.
            if (perfWarmup > 0) {
                perfWarmup--;
                if (perfWarmup == 0) {
                    gcStartCount = totalGcCount();
                    gcStartTimeMs = totalGcTimeMs();
                    benchStartNs = System.nanoTime();
                }
                return;
            }
            // This guard keeps writes inside the arrays, which are sized to perfTargetFrames.
            if (perfCount < perfTargetFrames) {
                totalMs[perfCount] = frameNs / 1_000_000d;
                simMs[perfCount] = curSimNs / 1_000_000d;
                arenaMs[perfCount] = curArenaNs / 1_000_000d;
                hudMs[perfCount] = curHudNs / 1_000_000d;
                payloadChars[perfCount] = curPayloadChars;
                unitCounts[perfCount] = curUnits;
                perfCount++;
                // Scripted input at fixed sample counts: a move order at sample 15, a camera jump
                // at 60, and a camera lock at 120. Any step past perfTargetFrames never happens.
                if (perfCount == 15) {
                    gc.triggerAction("move", 7435f, 7435f, 0);
                } else if (perfCount == 60 && gc.arena() != null) {
                    gc.arena().jumpCamera(7435f, 7435f);
                } else if (perfCount == 120 && gc.arena() != null) {
                    gc.arena().setCameraLocked(true);
                }
            }
            // When perf is enabled, this is the only exit path. The report is written before the
            // manifest and the exit.
            if (perfCount >= perfTargetFrames) {
                perfRunning = false;
                perfDone = true;
                writePerfReport(System.nanoTime() - benchStartNs);
                finishAll();
            }
            return;
        }
        if (index >= queue.size()) {
            if (perfTargetFrames <= 0 || perfDone) {
                finishAll();
            }
            return;
        }
        // Capture happens on the frame after the countdown reaches zero. For lobby (3), three
        // afterRender calls count 3→2→1→0, and the fourth captures.
        if (waitFrames > 0) {
            waitFrames--;
            String cur = queue.get(index);
            // Actions fire as the countdown passes 2, leaving two more rendered frames before
            // capture. For "over" (5) that is the third of six afterRender calls.
            if (waitFrames == 2 && "battle-mid".equals(cur) && gc.arena() != null) {
                gc.arena().jumpCamera(7435f, 7435f);
            } else if (waitFrames == 2 && "over".equals(cur)) {
                gc.finishBattle("胜利");
            } else if (waitFrames == 2 && "over-defeat".equals(cur)) {
                gc.finishBattle("战败");
            }
            return;
        }
        String screen = queue.get(index);
        // A pending GL error is logged to error.txt, but the capture still proceeds.
        int glErr = Gdx.gl.glGetError();
        if (glErr != GL20.GL_NO_ERROR) {
            writeError("OpenGL error " + glErr + " on screen " + screen);
        }
        savePng(outDir.resolve("exe-" + screen + ".png"));
        capturedFiles.add("exe-" + screen + ".png");
        index++;
        // Clearing prepared makes the next beforeRender prepare the next queued screen.
        prepared = false;
        // Exits right after the last capture only when no benchmark is pending. Otherwise
        // beforeRender starts it on the next frame.
        if (index >= queue.size() && (perfTargetFrames <= 0 || perfDone)) {
            finishAll();
        }
    }

    /**
     * Opens a battle with the camera locked and every overlay closed, so the benchmark measures
     * the plain battle view. 35 frames are discarded before sampling.
     */
    private void startPerf(GameClient gc) {
        gc.inspectOpenBattle();
        if (gc.arena() != null) {
            gc.arena().setCameraLocked(true);
        }
        gc.setBattleShopOpen(false);
        gc.setBattleScoreOpen(false);
        gc.setBattlePauseOpen(false);
        gc.inspectBattleCodex(false);
        perfRunning = true;
        perfWarmup = 35;
        perfCount = 0;
    }

    private void prepareScreen(GameClient gc, String screen) {
        // Default wait. Cases that need more time to settle override it below.
        waitFrames = 2;
        switch (screen) {
            case "gate" -> gc.inspectOpenGate(false);
            case "gate-auth" -> gc.inspectOpenGate(true);
            case "lobby" -> {
                gc.inspectOpenLobby(false);
                waitFrames = 3;
            }
            case "lobby-friends" -> {
                gc.inspectOpenLobby(true);
                waitFrames = 3;
            }
            case "heroes" -> {
                gc.inspectOpenLobby(false);
                gc.openHeroesPage();
                waitFrames = 2;
            }
            case "modes" -> {
                gc.inspectOpenLobby(false);
                gc.openHallKind(HallModule.Kind.MODES, 0);
            }
            case "ranked" -> {
                gc.inspectOpenLobby(false);
                gc.openHallKind(HallModule.Kind.RANKED, 0);
            }
            case "settings" -> {
                gc.inspectOpenLobby(false);
                gc.openHallKind(HallModule.Kind.SETTINGS, 0);
            }
            case "battle" -> {
                gc.inspectOpenBattle();
                if (gc.arena() != null) {
                    gc.arena().setCameraLocked(true);
                }
                // Longest wait in the list, giving the freshly opened battle 14 frames before
                // capture.
                waitFrames = 14;
            }
            case "battle-mid" -> {
                gc.inspectOpenBattle();
                // The camera jump to the mid position happens during this countdown in
                // afterRender.
                waitFrames = 12;
            }
            case "battle-shop" -> {
                gc.inspectOpenBattle();
                gc.setBattleShopOpen(true);
                waitFrames = 4;
            }
            case "battle-score" -> {
                gc.inspectOpenBattle();
                gc.setBattleScoreOpen(true);
                waitFrames = 4;
            }
            case "battle-codex" -> {
                gc.inspectOpenBattle();
                gc.setBattleShopOpen(false);
                gc.setBattleScoreOpen(false);
                gc.setBattlePauseOpen(false);
                gc.inspectBattleCodex(true);
                waitFrames = 4;
            }
            case "battle-pause" -> {
                gc.inspectOpenBattle();
                gc.inspectBattleCodex(false);
                gc.setBattlePauseOpen(true);
                waitFrames = 4;
            }
            case "over" -> {
                // The battle is opened here. finishBattle with the result text is issued during
                // the countdown in afterRender.
                gc.inspectOpenBattle();
                waitFrames = 5;
            }
            case "over-defeat" -> {
                gc.inspectOpenBattle();
                waitFrames = 5;
            }
            default -> waitFrames = 1;
        }
    }

    private void savePng(Path file) {
        // Reads the full back buffer from the origin. writePNG uses default compression (-1) and
        // flips rows, because GL returns them bottom-up. The Pixmap is disposed to free its native
        // memory.
        Pixmap pm = Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        PixmapIO.writePNG(Gdx.files.absolute(file.toAbsolutePath().toString()), pm, -1, true);
        pm.dispose();
    }

    private void writePerfReport(long wallNs) {
        // Sorting copies leaves the sample arrays in frame order. If nothing was sampled, n is 1
        // and the single zero slot is reported.
        int n = Math.max(1, perfCount);
        double[] tot = Arrays.copyOf(totalMs, n);
        double[] sim = Arrays.copyOf(simMs, n);
        double[] arn = Arrays.copyOf(arenaMs, n);
        double[] hud = Arrays.copyOf(hudMs, n);
        Arrays.sort(tot);
        Arrays.sort(sim);
        Arrays.sort(arn);
        Arrays.sort(hud);
        double avgTot = mean(tot);
        double avgSim = mean(sim);
        double avgArn = mean(arn);
        double avgHud = mean(hud);
        double p50 = pct(tot, 0.50);
        double p95 = pct(tot, 0.95);
        double p99 = pct(tot, 0.99);
        double maxTot = tot[n - 1];
        // Floored at 1 ms to avoid dividing by zero. avgFps counts sampled frames over wall time
        // since warm-up ended: 180 frames in 3.0 s gives 60.0.
        double wallSec = Math.max(0.001, wallNs / 1_000_000_000d);
        double avgFps = n / wallSec;
        // Frame rate at the p99 frame time: p99 = 20 ms gives 50.0. It falls back to avgFps when
        // p99 is essentially zero.
        double low1Fps = p99 > 0.001 ? 1000.0 / p99 : avgFps;

        long sumPayload = 0;
        long sumUnits = 0;
        for (int i = 0; i < n; i++) {
            // payloadChars and unitCounts are read in frame order and only summed, so they need no
            // sorting.
            sumPayload += payloadChars[i];
            sumUnits += unitCounts[i];
        }
        Runtime rt = Runtime.getRuntime();
        // Heap usage at report time, not a peak over the run.
        double heapUsedMb = (rt.totalMemory() - rt.freeMemory()) / 1048576d;
        double heapMaxMb = rt.maxMemory() / 1048576d;
        long gcDeltaCount = totalGcCount() - gcStartCount;
        long gcDeltaMs = totalGcTimeMs() - gcStartTimeMs;

        // Double quotes in the renderer string become apostrophes so the JSON string literal stays
        // well-formed. A null renderer becomes an empty string.
        String renderer = Gdx.gl.glGetString(GL20.GL_RENDERER);
        String json = String.format(Locale.ROOT,
                """
                        {
                          "width": %d,
                          "height": %d,
                          "renderer": "%s",
                          "frames": %d,
                          "wallSec": %.3f,
                          "avgFps": %.1f,
                          "onePercentLowFps": %.1f,
                          "frameMs": {"avg": %.3f, "p50": %.3f, "p95": %.3f, "p99": %.3f, "max": %.3f},
                          "simMs": {"avg": %.3f, "p95": %.3f, "max": %.3f},
                          "arenaMs": {"avg": %.3f, "p95": %.3f, "max": %.3f},
                          "hudMs": {"avg": %.3f, "p95": %.3f, "max": %.3f},
                          "avgPayloadChars": %d,
                          "avgUnits": %.1f,
                          "heapUsedMb": %.1f,
                          "heapMaxMb": %.1f,
                          "gcCount": %d,
                          "gcPauseMs": %d
                        }
                        """,
                Gdx.graphics.getBackBufferWidth(),
                Gdx.graphics.getBackBufferHeight(),
                renderer == null ? "" : renderer.replace("\"", "'"),
                n,
                wallSec,
                avgFps,
                low1Fps,
                avgTot, p50, p95, p99, maxTot,
                avgSim, pct(sim, 0.95), sim[n - 1],
                avgArn, pct(arn, 0.95), arn[n - 1],
                avgHud, pct(hud, 0.95), hud[n - 1],
                sumPayload / n,
                sumUnits / (double) n,
                heapUsedMb,
                heapMaxMb,
                gcDeltaCount,
                gcDeltaMs);
        // A write failure is recorded in error.txt. finishAll still runs afterwards.
        try {
            Files.writeString(outDir.resolve("perf.json"), json, StandardCharsets.UTF_8);
        } catch (Exception e) {
            writeError("Failed writing perf.json: " + e.getMessage());
        }
    }

    /**
     * Lists captured PNG names in capture order. A failed manifest write is ignored so the
     * application still exits.
     */
    private void finishAll() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n  \"ok\": true,\n  \"width\": ").append(Gdx.graphics.getBackBufferWidth())
                .append(",\n  \"height\": ").append(Gdx.graphics.getBackBufferHeight())
                .append(",\n  \"screens\": [");
        for (int i = 0; i < capturedFiles.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("\"").append(capturedFiles.get(i)).append("\"");
        }
        sb.append("]\n}\n");
        try {
            Files.writeString(outDir.resolve("manifest.json"), sb.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        Gdx.app.exit();
    }

    /**
     * Each call overwrites error.txt, so only the latest message is kept.
     */
    private void writeError(String msg) {
        try {
            Files.writeString(outDir.resolve("error.txt"), msg + "\n", StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /**
     * Divides by at least 1, so an empty array yields 0 instead of NaN.
     */
    private static double mean(double[] arr) {
        double s = 0;
        for (double v : arr) {
            s += v;
        }
        return s / Math.max(1, arr.length);
    }

    /** 取已排序数组的百分位值（向上取整的名次）。 */
    private static double pct(double[] sorted, double p) {
        // Nearest-rank index clamped into bounds. For 180 samples, p = 0.95 gives ceil(171) - 1 =
        // 170, and p = 0.99 gives ceil(178.2) - 1 = 178.
        int idx = Math.min(sorted.length - 1, Math.max(0, (int) Math.ceil(sorted.length * p) - 1));
        return sorted[idx];
    }

    /**
     * Collectors that report a negative count, meaning the value is undefined, are skipped so they
     * cannot lower the total.
     */
    private static long totalGcCount() {
        long c = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            long v = bean.getCollectionCount();
            if (v > 0) {
                c += v;
            }
        }
        return c;
    }

    private static long totalGcTimeMs() {
        long t = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            // The same skip applies to undefined collection times.
            long v = bean.getCollectionTime();
            if (v > 0) {
                t += v;
            }
        }
        return t;
    }
}
