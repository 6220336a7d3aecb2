/*
 * Runs a scripted frame-rate comparison from the end-of-tick hook once the local player has ticked
 * 100 times. The first counted tick spawns the dummy grid, then 200 ticks pass, then PHASES phases
 * of 200 ticks alternate tags on (even phases) and off (odd phases). Samples from both halves
 * collect in shared static lists. After the last phase, report logs them, re-enables tags and
 * stops the client.
 */
package dev.valvario;

import java.util.ArrayList;
import java.util.List;

/**
 * Self-contained FPS A/B harness: spawns a grid of dummy remote players, then alternates the tag
 * renderer on and off for fixed phases and reports the average and median frame rate of each half.
 * Armed only with {@code -Dvalvario.dev.bench=true}; otherwise the client-tick hook is never
 * registered and this class is inert.
 */
final class Bench {
    private Bench() {}

    private static final int PLAYERS_X = 10;
    private static final int PLAYERS_Z = 10;
    private static final int PHASE_TICKS = 200;
    /**
     * Sampling skips the first 60 ticks after a toggle, then takes one sample every 20 ticks:
     * in-phase ticks 60 to 180, seven per phase.
     */
    private static final int SETTLE_TICKS = 60;
    /**
     * The default of 8 gives four on phases and four off phases, with 28 samples per side; an odd
     * count gives tags on one extra phase.
     */
    private static final int PHASES = Integer.getInteger("valvario.dev.benchPhases", 8);
    private static final String[] NAMES = {
        "Kirrox", "PotGod", "lunarvt", "Swiftie_", "Nyxen", "iDroid", "Zerkk", "Mxrcus",
        "Velo", "Arkh", "crystl", "Tomsk", "Ravyn", "Hollo", "Jinxed", "Bramble", "Quill", "Sorrel", "Pyke", "Embr"};
    /**
     * Starts at -1 so the first counted tick is 0, the spawn tick.
     */
    private static int tick = -1;
    // [0] = off, [1] = on
    private static final List<Double>[] samples = newSamples();

    private static List<Double>[] newSamples() {
        @SuppressWarnings("unchecked")
        List<Double>[] s = new List[] {new ArrayList<Double>(), new ArrayList<Double>()};
        return s;
    }

    static void register() {
        if (!Boolean.getBoolean("valvario.dev.bench")) return;
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(Bench::tick);
    }

    private static void tick(net.minecraft.client.Minecraft client) {
        if (client.player == null || client.level == null || client.player.tickCount < 100) return;
        net.minecraft.client.player.LocalPlayer me = client.player;
        // The view is pinned every tick so each phase renders the same scene.
        me.setYRot(0f);
        me.setXRot(8f);
        tick++;
        if (tick == 0) {
            if (Boolean.getBoolean("valvario.dev.benchText")) {
                ValvaRio.config().style = LiteConfig.Style.TEXT;
                ValvaRio.config().icons = false;
                ValvaRio.LOGGER.info("LT-BENCH variant: text tags, no icons");
            }
            for (int i = 0; i < PLAYERS_X; i++) for (int j = 0; j < PLAYERS_Z; j++) {
                var p = new net.minecraft.client.player.RemotePlayer(client.level,
                    new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), NAMES[(i * 7 + j * 3) % NAMES.length]));
                // Ids run from -2000 to -2099, one per grid cell.
                p.setId(-2000 - i * 10 - j);
                p.setPos(me.getX() + (i - PLAYERS_X / 2) * 2.0, me.getY(), me.getZ() + 4 + j * 2.0);
                p.setYRot(180f); p.setYHeadRot(180f); p.yBodyRot = 180f;
                client.level.addEntity(p);
            }
            ValvaRio.LOGGER.info("LT-BENCH spawned {} players", PLAYERS_X * PLAYERS_Z);
            return;
        }
        // For example, tick 650 gives t = 450: phase 2 (tags on), in-phase tick 50, still
        // settling.
        int t = tick - PHASE_TICKS;
        if (t < 0) return;
        int phase = t / PHASE_TICKS;
        int inPhase = t % PHASE_TICKS;
        if (phase >= PHASES) {
            // Reached on the first tick past the last phase.
            if (inPhase == 0) report(client);
            return;
        }
        boolean on = phase % 2 == 0;
        if (inPhase == 0) {
            ValvaRio.config().enabled = on;
            ValvaRio.config().touch();
        }
        if (inPhase >= SETTLE_TICKS && inPhase % 20 == 0) {
            samples[on ? 1 : 0].add((double) client.getFps());
        }
    }

    private static void report(net.minecraft.client.Minecraft client) {
        double off = average(samples[0]);
        double on = average(samples[1]);
        ValvaRio.LOGGER.info("LT-BENCH tags OFF: {} fps avg over {} samples {}", String.format("%.1f", off), samples[0].size(), samples[0]);
        ValvaRio.LOGGER.info("LT-BENCH tags ON:  {} fps avg over {} samples {}", String.format("%.1f", on), samples[1].size(), samples[1]);
        // Relative to the off average: off 100 and on 95 gives -5.00.
        ValvaRio.LOGGER.info("LT-BENCH difference: {}%", String.format("%+.2f", (on - off) / off * 100));
        double offMed = median(samples[0]);
        double onMed = median(samples[1]);
        ValvaRio.LOGGER.info("LT-BENCH median OFF {} ON {} difference {}%", offMed, onMed,
            String.format("%+.2f", (onMed - offMed) / offMed * 100));
        // Tags end enabled whichever phase came last.
        ValvaRio.config().enabled = true;
        ValvaRio.config().touch();
        client.stop();
    }

    private static double median(List<Double> list) {
        List<Double> sorted = new ArrayList<>(list);
        // Sorting a copy leaves the samples as recorded. Even counts average the middle pair, so
        // 30, 40, 50, 60 gives 45, and an empty list gives 0.
        sorted.sort(null);
        int n = sorted.size();
        if (n == 0) return 0;
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
    }

    private static double average(List<Double> list) {
        double sum = 0;
        for (double v : list) sum += v;
        return list.isEmpty() ? 0 : sum / list.size();
    }
}
