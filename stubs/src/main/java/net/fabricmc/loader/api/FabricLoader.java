// Stand-in for Fabric Loader's FabricLoader: answers from what the loader stand-in found (LoaderState).
package net.fabricmc.loader.api;

import dev.valvario.stubs.loader.LoaderState;
import java.nio.file.Path;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return LoaderState.gameDir;
    }

    /**
     * Only the path is resolved. Fabric Loader creates the config folder when it is missing.
     */
    public Path getConfigDir() {
        return LoaderState.gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        LoaderState.ModInfo mod = LoaderState.MODS.get(id);
        return mod == null ? Optional.empty() : Optional.of(() -> () -> () -> mod.version());
    }
}
