// Stand-in for Minecraft's window: a fixed size and GUI scale; nothing is shown.
package net.minecraft.client;

public final class Window {
    public static final int GUI_SCALE = 2;

    public int getGuiScale() {
        return GUI_SCALE;
    }

    public int getGuiScaledWidth() {
        return 480;
    }

    public int getGuiScaledHeight() {
        return 270;
    }
}
