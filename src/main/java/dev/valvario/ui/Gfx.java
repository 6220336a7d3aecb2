/*
 * Static helpers that turn the UI's float coordinates and argument order into GuiGraphicsExtractor
 * calls, with push, pop, translate and scale acting on the pose stack of the same graphics object.
 */
package dev.valvario.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Thin wrappers over GuiGraphicsExtractor drawing calls.
 */
final class Gfx {
    private Gfx() {
    }

    /** Physical pixels per GUI pixel. */
    static int guiScale() {
        // The window's GUI scale can be fractional, so it is rounded to the nearest whole factor.
        return Math.round(Minecraft.getInstance().getWindow().getGuiScale());
    }

    static void push(GuiGraphicsExtractor g) {
        g.pose().pushMatrix();
    }

    static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    static void translate(GuiGraphicsExtractor g, float x, float y) {
        g.pose().translate(x, y);
    }

    static void scale(GuiGraphicsExtractor g, float s) {
        g.pose().scale(s, s);
    }

    static void enableScissor(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int guiScale) {
        // Float bounds are rounded to the integer pixel edges that the scissor call takes.
        g.enableScissor(Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1));
    }

    static void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, int w, int h,
                     int u, int v, int rw, int rh, int texW, int texH, int argb) {
        // Width and height are taken before u and v here and moved after them for the underlying
        // call, with the ARGB tint passed through.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v, w, h, rw, rh, texW, texH, argb);
    }
}
