/*
 * Holds the mod's settings as public fields that Gson reads from and writes to one pretty-printed
 * JSON file in the Fabric config directory. load() reads the file, falls back to defaults when it
 * is missing or unreadable, repairs a null style, unknown kit names and an out-of-range refresh
 * interval, then saves the repaired result back. Every save() or touch() increments an in-memory
 * revision counter, so code holding an earlier revision number can tell that settings have
 * changed.
 */
package dev.valvario;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.valvario.data.Kit;
import dev.valvario.data.Source;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/** The mod's settings, backed by one small JSON file. {@link #revision} bumps on every save or
 * {@link #touch()}. */
public final class LiteConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("valvario.json");

    /** How each enabled ranking shows. */
    public enum Style { PILL, TEXT }

    public boolean enabled = true;

    public Style style = Style.PILL;
    public boolean icons = true;
    public boolean listIcons = true;
    public boolean nametags = true;
    public boolean tabList = true;
    public boolean chat = true;
    public boolean showOwn = true;
    public boolean showRetired = true;
    public boolean showUnranked = false;
    public boolean peakTiers = false;

    /** Up to two shown rankings, each with its own kit. */
    public Source leftSource = Source.PVPTIERS;
    public String leftKit = "best";
    public Source rightSource = null;
    public String rightKit = "best";

    public boolean fallbackToBest = true;

    /** Refresh interval in minutes, clamped to 5..1440 on load. */
    public int refreshMinutes = 60;

    /**
     * Transient, so Gson neither writes nor reads it; it starts at 0 and load()'s own save()
     * leaves it at 1.
     */
    private transient int revision;

    public int revision() {
        return revision;
    }

    /** The highlighted kit, or null for "best". */
    public Kit kit(boolean left) {
        // Only "best" maps to null here; load() replaces unknown names with "best", so Kit.of gets
        // names it accepted at load.
        String k = left ? leftKit : rightKit;
        return "best".equals(k) ? null : Kit.of(k);
    }

    public Set<Source> shownSources() {
        // An EnumSet, so picking the same source on both sides yields one entry and two null sides
        // yield an empty set.
        Set<Source> set = EnumSet.noneOf(Source.class);
        if (leftSource != null) {
            set.add(leftSource);
        }
        if (rightSource != null) {
            set.add(rightSource);
        }
        return set;
    }

    public static LiteConfig load() {
        LiteConfig c = null;
        if (Files.exists(PATH)) {
            try (Reader r = Files.newBufferedReader(PATH)) {
                c = GSON.fromJson(r, LiteConfig.class);
            } catch (IOException | RuntimeException e) {
                ValvaRio.LOGGER.warn("Lite Tiers: config unreadable, using defaults", e);
            }
        }
        // Covers a missing file, a read or parse failure, and an empty file, for which Gson
        // returns null.
        if (c == null) {
            c = new LiteConfig();
        }
        if (c.style == null) {
            c.style = Style.PILL;
        }
        // A kit name Kit.of doesn't recognise is reset to "best" rather than kept.
        if (c.leftKit == null || (!"best".equals(c.leftKit) && Kit.of(c.leftKit) == null)) {
            c.leftKit = "best";
        }
        if (c.rightKit == null || (!"best".equals(c.rightKit) && Kit.of(c.rightKit) == null)) {
            c.rightKit = "best";
        }
        // Clamps, for example, 0 to 5 and 2000 to 1440.
        c.refreshMinutes = Math.max(5, Math.min(c.refreshMinutes, 1440));
        // Writing back stores the repaired values and adds any fields the file lacked.
        c.save();
        return c;
    }

    public void save() {
        // The revision rises before the write, so a failed write still counts as a change.
        revision++;
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer w = Files.newBufferedWriter(PATH)) {
                GSON.toJson(this, w);
            }
        } catch (IOException e) {
            ValvaRio.LOGGER.warn("Lite Tiers: couldn't save config", e);
        }
    }

    /** Bump the revision without touching disk. */
    public void touch() {
        revision++;
    }
}
