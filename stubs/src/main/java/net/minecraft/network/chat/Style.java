// Stand-in for Minecraft's Style (colour, shadow colour and font of a text part); not the game's code.
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null);
    private final Integer color;
    private final Integer shadowColor;
    private final FontDescription font;

    private Style(Integer color, Integer shadowColor, FontDescription font) {
        this.color = color;
        this.shadowColor = shadowColor;
        this.font = font;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, shadowColor, font);
    }

    public Style withShadowColor(int argb) {
        return new Style(color, argb, font);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, shadowColor, font);
    }

    public boolean isEmpty() {
        return color == null && shadowColor == null && font == null;
    }

    /** This style's set fields, the rest taken from parent. */
    public Style applyTo(Style parent) {
        if (isEmpty()) return parent;
        if (parent.isEmpty()) return this;
        return new Style(color != null ? color : parent.color, shadowColor != null ? shadowColor : parent.shadowColor,
                font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(shadowColor, s.shadowColor)
                && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, shadowColor, font);
    }
}
