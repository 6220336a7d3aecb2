// Part of the client stand-in (plays Minecraft): resource packs read from a folder (the vanilla
// stand-in pack) or from a mod's jar, as the game's pack types do.
package dev.valvario.stubs.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;

final class Packs {
    private Packs() {}

    /** "assets/ns/path" -> ns:path, or null for other entries. */
    private static Identifier id(String entry, String prefix) {
        if (!entry.startsWith("assets/")) return null;
        String rest = entry.substring(7);
        int slash = rest.indexOf('/');
        if (slash < 0 || !rest.startsWith(prefix, slash + 1) || rest.endsWith("/")) return null;
        return Identifier.fromNamespaceAndPath(rest.substring(0, slash), rest.substring(slash + 1));
    }

    static PackResources folder(String packId, Path root) {
        return new PackResources() {
            public String packId() {
                return packId;
            }

            // Assets are looked up by identifier alone, here and in jar, whereas the game's packs
            // also take a pack type and can serve data files as well as client assets.
            public IoSupplier<InputStream> getResource(Identifier id) {
                Path file = root.resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
                return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
            }

            // One prefix is matched under every namespace at once, whereas the game's packs list
            // one pack type and namespace at a time and hand each resource to an output callback.
            public List<Identifier> listResources(String prefix) {
                List<Identifier> out = new ArrayList<>();
                if (!Files.isDirectory(root)) return out;
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(Files::isRegularFile).forEach(f -> {
                        Identifier id = id(root.relativize(f).toString().replace('\\', '/'), prefix);
                        if (id != null) out.add(id);
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return out;
            }
        };
    }

    static PackResources jar(String packId, Path jar) throws IOException {
        ZipFile zip = new ZipFile(jar.toFile());
        return new PackResources() {
            public String packId() {
                return packId;
            }

            public IoSupplier<InputStream> getResource(Identifier id) {
                ZipEntry e = zip.getEntry("assets/" + id.getNamespace() + "/" + id.getPath());
                if (e == null || e.isDirectory()) return null;
                return () -> {
                    try (InputStream in = zip.getInputStream(e)) {
                        return new ByteArrayInputStream(in.readAllBytes());
                    }
                };
            }

            public List<Identifier> listResources(String prefix) {
                List<Identifier> out = new ArrayList<>();
                for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                    Identifier id = id(en.nextElement().getName(), prefix);
                    if (id != null) out.add(id);
                }
                return out;
            }
        };
    }
}
