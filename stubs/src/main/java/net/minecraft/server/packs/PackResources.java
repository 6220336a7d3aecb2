// Stand-in for Minecraft's resource pack: files under assets/<namespace>/<path>.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources {
    String packId();

    /** The file, or null when this pack doesn't hold it. */
    IoSupplier<InputStream> getResource(Identifier id);

    /** Every resource in the pack whose path starts with the prefix, e.g. "font/". */
    List<Identifier> listResources(String prefix);
}
