/*
 * Draws a small logo for a ranking source, or a tinted trophy glyph when no image is available.
 * draw asks load for a texture id, and load memoises per source in two static sets: LOADED for
 * registered textures and MISSING for sources whose file was absent or failed to read. Once a
 * source is in either set, no further disk access or registration happens for it while the class
 * stays loaded.
 */
package dev.valvario.ui;

import com.mojang.blaze3d.platform.NativeImage;

import dev.valvario.data.Icons;
import dev.valvario.data.Source;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Source logos, cached per source. PNGs on disk are registered as dynamic textures once a
 * session; TierMC uses a bundled texture. A missing file falls back to the trophy glyph.
 */
final class Logos {
    private static final Map<Source, Identifier> LOADED = new EnumMap<>(Source.class);
    private static final Set<Source> MISSING = EnumSet.noneOf(Source.class);

    private Logos() {
    }

    static void draw(GuiGraphicsExtractor g, Source source, float cx, float cy, float size, float alpha) {
        Identifier id = load(source);
        // Alpha goes into the top byte; for example, 0.6 gives round(153) shifted to 0x99000000.
        int a = Math.round(255 * alpha) << 24;
        if (id != null) {
            int s = Math.round(size);
            // The whole 32x32 image is scaled into an s by s square centred on (cx, cy).
            Gfx.blit(g, id, Math.round(cx - s / 2f), Math.round(cy - s / 2f), s, s,
                    0, 0, 32, 32, 32, 32, a | 0x00FFFFFF);
        } else {
            // The glyph takes the source's accent colour with its own alpha replaced and is drawn
            // at 90% of the logo size.
            Icon.TROPHY.draw(g, cx, cy, size * 0.9f, a | (source.accent & 0x00FFFFFF));
        }
    }

    /** Bundled TierMC logo texture. */
    private static final Identifier TIERMC =
            Identifier.fromNamespaceAndPath("valvario", "textures/gui/logos/tiermc.png");

    private static Identifier load(Source source) {
        if (source == Source.TIERMC) return TIERMC;
        Identifier id = LOADED.get(source);
        // A null id with the source in MISSING ends here, so a failed or absent file is not
        // retried on every frame.
        if (id != null || MISSING.contains(source)) return id;
        Path file = Icons.logo(source);
        // This case is not recorded in MISSING, so Icons.logo is asked again on each call.
        if (file == null) return null;          // no logo path for this source
        if (!Files.exists(file)) {
            MISSING.add(source);
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.read(in);
            // The id is built from the lower-cased enum name, giving one texture per source.
            id = Identifier.fromNamespaceAndPath("valvario", "logo/" + source.name().toLowerCase());
            Minecraft.getInstance().getTextureManager()
                    .register(id, new DynamicTexture(() -> "Lite Tiers logo", image));
            LOADED.put(source, id);
        } catch (Exception e) {
            // Any read or registration error is remembered, and id stays null, so the glyph
            // fallback is used from now on.
            MISSING.add(source);
        }
        return id;
    }
}
