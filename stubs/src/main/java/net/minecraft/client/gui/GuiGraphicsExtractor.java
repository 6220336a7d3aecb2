// Stand-in for Minecraft's GUI draw-call collector: records what a frame draws (texts with
// positions, fills, blits, scissors, entities) so the client stand-in can print it; no pixels.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** One recorded draw call, in screen GUI coordinates (the pose applied). */
    public record Op(String kind, float x, float y, float scale, String what, Component text, int color) {}

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final List<Op> ops = new ArrayList<>();
    private int stratum;

    public Matrix3x2fStack pose() {
        return pose;
    }

    private void record(String kind, float x, float y, String what, Component text, int color) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        ops.add(new Op(kind, p.x, p.y, pose.m00(), what, text, color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        record("text", x, y, text.getString(), text, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        record("fill", x0, y0, (x1 - x0) + "x" + (y1 - y0), null, color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        record("fill", x0, y0, (x1 - x0) + "x" + (y1 - y0) + " to " + Integer.toHexString(bottom), null, top);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int rw, int rh, int texW, int texH, int color) {
        record("blit", x, y, texture + " " + w + "x" + h + " from " + (int) u + "," + (int) v, null, color);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        ops.add(new Op("scissor", x0, y0, 1, (x1 - x0) + "x" + (y1 - y0), null, 0));
    }

    public void disableScissor() {
        ops.add(new Op("scissor", 0, 0, 1, "off", null, 0));
    }

    /** A player or other entity model drawn in a box (InventoryScreen). */
    public void entity(String what, int x0, int y0) {
        record("entity", x0, y0, what, null, 0);
    }

    public void nextStratum() {
        stratum++;
    }
}
