// Stand-in for Minecraft's MultiPackResourceManager: the last pack holding a file wins.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

/**
 * Pack filter sections are ignored, unlike Minecraft, so no pack hides another's files.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final List<PackResources> packs;

    public MultiPackResourceManager(List<PackResources> packs) {
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> file = packs.get(i).getResource(id);
            if (file != null) return Optional.of(new Resource(packs.get(i), file));
        }
        return Optional.empty();
    }
}
