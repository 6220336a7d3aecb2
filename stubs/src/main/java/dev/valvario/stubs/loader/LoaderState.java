// Part of the loader stand-in (plays Fabric Loader): what the loader found, shared with the game
// side. This package is loaded by the application class loader, so both sides see one copy.
package dev.valvario.stubs.loader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LoaderState {
    /** One mod read from a jar's fabric.mod.json. */
    public record ModInfo(String id, String version, String name, Path jar, Map<String, List<String>> entrypoints) {}

    /** The game directory (config/, mods/, the mods' own folders); the working directory until a launch sets it. */
    public static Path gameDir = Path.of(System.getProperty("valvario.gameDir", ".")).toAbsolutePath();
    /** Mods by id, in load order. */
    public static final Map<String, ModInfo> MODS = new LinkedHashMap<>();

    private LoaderState() {}

    /** Entrypoint class names of every mod for a key ("client", "modmenu"). */
    public static List<String> entrypoints(String key) {
        List<String> out = new ArrayList<>();
        for (ModInfo m : MODS.values()) out.addAll(m.entrypoints().getOrDefault(key, List.of()));
        return out;
    }
}
