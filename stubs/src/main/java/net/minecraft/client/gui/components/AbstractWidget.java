// Stand-in for Minecraft's widget base: bounds, message, a plain drawn box and clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    private Component message;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { } // tooltips are not shown

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public abstract void onClick();

    public void extractRenderState(GuiGraphicsExtractor g, Font font, int mx, int my) {
        if (!visible) return;
        // Minecraft draws button sprites. The stub records one flat fill, whose grey tells
        // inactive, hovered or idle apart.
        g.fill(x, y, x + width, y + height, !active ? 0xFF303030 : isMouseOver(mx, my) ? 0xFF808080 : 0xFF505050);
        g.centeredText(font, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
