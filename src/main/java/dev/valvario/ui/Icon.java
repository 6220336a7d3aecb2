package dev.valvario.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Glyphs from a single horizontal atlas, one 64x64 cell per constant. Tinted at draw time.
 */
enum Icon {
    /**
     * The ordinal picks the atlas column, so reordering or inserting constants changes which cell
     * every later glyph draws.
     */
    TAG, LIST, SWORDS, PALETTE, USER, TABLE, CHAT, SLIDERS, CLOSE, TROPHY, LEFT, RIGHT, EYE, REFRESH, LAYERS, SPARKLES;

    private static final int SIZE = 64;
    private static final Identifier ATLAS =
            Identifier.fromNamespaceAndPath("valvario", "textures/gui/icons.png");

    /**
     * Centre on (cx, cy).
     */
    void draw(GuiGraphicsExtractor g, float cx, float cy, float size, int argb) {
        int s = Math.round(size);
        // The cell is at u = ordinal * 64 and the atlas is 64 * 16 = 1024 wide. CLOSE (ordinal 8),
        // for example, samples u 512..576.
        Gfx.blit(g, ATLAS, Math.round(cx - s / 2f), Math.round(cy - s / 2f), s, s,
                ordinal() * SIZE, 0, SIZE, SIZE, SIZE * values().length, SIZE, argb);
    }
}
