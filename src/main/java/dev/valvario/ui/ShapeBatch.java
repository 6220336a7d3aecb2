package dev.valvario.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Collects solid and vertical-gradient fills, then draws them in one go.
 */
final class ShapeBatch {
    private record Shape(int x0, int y0, int x1, int y1, int top, int bottom) {}

    private final List<Shape> shapes = new ArrayList<>();

    void fill(int x0, int y0, int x1, int y1, int argb) {
        fill(x0, y0, x1, y1, argb, argb);
    }

    /** A fill shading from top to bottom; empty areas are dropped. */
    void fill(int x0, int y0, int x1, int y1, int top, int bottom) {
        if (x1 > x0 && y1 > y0) shapes.add(new Shape(x0, y0, x1, y1, top, bottom));
    }

    /**
     * Draws every shape; clip is null or {x, y, w, h} in GUI pixels.
     */
    void submit(GuiGraphicsExtractor g, int[] clip) {
        if (clip != null) Gfx.enableScissor(g, clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3], Gfx.guiScale());
        for (Shape s : shapes) {
            if (s.top == s.bottom) g.fill(s.x0, s.y0, s.x1, s.y1, s.top);
            else g.fillGradient(s.x0, s.y0, s.x1, s.y1, s.top, s.bottom);
        }
        if (clip != null) g.disableScissor();
    }
}
