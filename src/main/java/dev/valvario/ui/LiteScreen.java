/*
 * Base for the mod's custom screens: subclasses queue rounded shapes in UI units, which are
 * multiplied by the current GUI scale into a ShapeBatch and submitted together in one flush under
 * an inverse scale, and draw scaled text through the same helpers. It also manages dropdown lists
 * laid over vanilla buttons: dropdown() registers a button with its entry, renderDropdowns() draws
 * the arrows and the open list, and clicks and scrolls reach the open list before the subclass's
 * clicked() and the vanilla widgets. At most one list is open at a time, held in open with its
 * first visible row in openScroll, and closing the screen returns to the parent.
 */
package dev.valvario.ui;

import dev.valvario.tag.Tags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * Subclasses call beginFrame before drawing so scale and dt are current, queue shapes, then flush
 * them; shapes queued before the first beginFrame use scale 1.
 */
abstract class LiteScreen extends Screen {
    /**
     * Packed ARGB colour constants shared with subclasses.
     */
    static final int ON = 0xFF34C759;
    static final int TEXT = 0xFFF2F3F5;
    static final int MUTED = 0xFF8E939C;
    static final int FAINT = 0xFF5A5F68;
    static final int CARD = 0xF0131417;
    static final int RIM = 0x1AFFFFFF;
    static final int ROW_HOVER = 0x0DFFFFFF;
    static final int PANEL = 0x0AFFFFFF;

    // Style for text drawn in the "valvario:ui" font.
    private static final Style UI = Tags.font(Style.EMPTY, Identifier.fromNamespaceAndPath("valvario", "ui"));

    static MutableComponent ui(final String text) {
        return Component.literal(text).setStyle(UI);
    }

    /**
     * The UI style is set on a new empty parent, so the argument's own style is not replaced and
     * still applies to its text.
     */
    static MutableComponent ui(final Component text) {
        return Component.empty().append(text).setStyle(UI);
    }

    protected final Screen parent;
    /**
     * Shapes queued since the last flush, in physical pixels; replaced by a fresh batch after each
     * submit.
     */
    private ShapeBatch shapes = new ShapeBatch();
    private int scale = 1;
    /**
     * nanoTime of the previous beginFrame, 0 until the first call.
     */
    private long lastFrame;
    /**
     * Seconds since the previous frame, 0 on the first frame and never above 0.1.
     */
    protected float dt;

    LiteScreen(final Component title, final Screen parent) {
        super(title);
        this.parent = parent;
    }

    /**
     * Reads the GUI scale and measures the time since the last frame.
     */
    protected void beginFrame() {
        scale = Gfx.guiScale();
        final long now = System.nanoTime();
        // A first frame gives 0; a 250 ms stall between frames gives 0.25, clamped to 0.1 so
        // time-based motion does not jump.
        dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
    }

    /**
     * Rounded fill. x/y/w/h/radius are in UI pixels.
     */
    protected void rect(final float x, final float y, final float w, final float h, final float r, final int color) {
        // Sizes are multiplied by the GUI scale here and divided back out in flush, so at scale 3
        // a 10-unit-wide rect is queued as 30 pixels wide.
        Paint.roundedRect(shapes, x * scale, y * scale, w * scale, h * scale, r * scale, color, color);
    }

    protected void rect(final float x, final float y, final float w, final float h, final float r, final int top, final int bottom) {
        Paint.roundedRect(shapes, x * scale, y * scale, w * scale, h * scale, r * scale, top, bottom);
    }

    /**
     * Hairline ring, same units as {@link #rect}.
     */
    protected void ring(final float x, final float y, final float w, final float h, final float r, final int color) {
        // The ring width 1 is passed unscaled, unlike the other sizes, so after flush's 1/scale it
        // stays a single device pixel at any GUI scale.
        Paint.roundedRing(shapes, x * scale, y * scale, w * scale, h * scale, r * scale, 1, color, color);
    }

    protected void shadow(final float x, final float y, final float w, final float h, final float r, final float spread, final float strength) {
        // Spread is a length and gets scaled; strength is passed through as is.
        Paint.shadow(shapes, x * scale, y * scale, w * scale, h * scale, r * scale, spread * scale, strength);
    }

    /**
     * A raised card: drop shadow, rounded fill, rim ring in one call.
     */
    protected void card(final float x, final float y, final float w, final float h) {
        // Radius 10, shadow spread 8 and strength 0.4 are fixed, so every card has the same look.
        shadow(x, y, w, h, 10, 8, 0.4f);
        rect(x, y, w, h, 10, CARD);
        ring(x, y, w, h, 10, RIM);
    }

    /**
     * A button-looking pill.
     */
    protected void button(final float x, final float y, final float w, final float h, final boolean hover) {
        // Radius h/2 rounds the ends fully, e.g. a 20-high button gets radius 10.
        rect(x, y, w, h, h / 2, hover ? 0x2EFFFFFF : 0x17FFFFFF);
    }

    /**
     * Submits every queued shape with the given clip, then starts a new batch so nothing is drawn
     * twice.
     */
    protected void flush(final GuiGraphicsExtractor g, final int[] clip) {
        Gfx.push(g);
        // Cancels the multiplication by scale done when queuing, so the pixel coordinates land
        // back on UI positions.
        Gfx.scale(g, 1f / scale);
        shapes.submit(g, clip);
        Gfx.pop(g);
        shapes = new ShapeBatch();
    }


    protected float crisp(final float desired) {
        // Snaps a length to whole device pixels, at least one: at scale 3, 0.5 gives round(1.5) =
        // 2, so 2/3; 0.1 gives round(0.3) = 0, raised to 1, so 1/3.
        return (float) Math.max(1, Math.round(desired * scale)) / scale;
    }

    /**
     * Translate comes before scale, so x and y stay in UI units while size scales only the glyphs;
     * size 0.5 draws half-height text anchored at (x, y).
     */
    protected void text(final GuiGraphicsExtractor g, final Component text, final float x, final float y, final float size, final int color) {
        Gfx.push(g);
        Gfx.translate(g, x, y);
        Gfx.scale(g, size);
        g.text(font, text, 0, 0, color, false);
        Gfx.pop(g);
    }

    protected void textRight(final GuiGraphicsExtractor g, final Component text, final float right, final float y, final float size, final int color) {
        // Shifts left by the scaled width so the text ends exactly at right.
        text(g, text, right - font.width(text) * size, y, size, color);
    }

    protected void textCentered(final GuiGraphicsExtractor g, final Component text, final float cx, final float y, final float size, final int color) {
        text(g, text, cx - font.width(text) * size / 2f, y, size, color);
    }

    protected int width(final Component text, final float size) {
        // Rounded to whole pixels, while textRight and textCentered use the unrounded width.
        return Math.round(font.width(text) * size);
    }

    static boolean inside(final double mx, final double my, final float x, final float y, final float w, final float h) {
        // Half-open bounds: a point on the right or bottom edge is outside, so two touching boxes
        // never both match.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /**
     * Click handling for concrete screens; returns true when the click was handled.
     */
    protected abstract boolean clicked(double mx, double my, int button);

// A simple dropdown list drawn over a vanilla button.
    private static final class Dropdown<T> {
        /**
         * name turns a value into its row and caption text, tooltip may be null, and onPick runs
         * after each choice.
         */
        final String label;
        final List<T> values;
        final java.util.function.Function<T, Component> name;
        final java.util.function.Function<T, Tooltip> tooltip;
        final java.util.function.Consumer<T> onPick;
        /**
         * The selected value; if it is not in values, no row is highlighted and the list opens at
         * the top.
         */
        T current;
        /**
         * Set by dropdown() right after construction; pick and listBounds need it.
         */
        Button button;
        /**
         * Opens this list, or closes it when it is already the open one.
         */
        Runnable toggle;

        Dropdown(final String label, final List<T> values, final T current, final java.util.function.Function<T, Component> name,
                 final java.util.function.Function<T, Tooltip> tooltip, final java.util.function.Consumer<T> onPick) {
            this.label = label;
            this.values = values;
            this.current = current;
            this.name = name;
            this.tooltip = tooltip;
            this.onPick = onPick;
        }

        Component message() {
            // Caption is the label, a colon and space, then name's text for the current value.
            return Component.literal(label + ": ").append(name.apply(current));
        }

        /**
         * The caller checks index against values; caption and tooltip are updated before onPick
         * runs.
         */
        void pick(final int index) {
            current = values.get(index);
            button.setMessage(message());
            if (tooltip != null) {
                button.setTooltip(tooltip.apply(current));
            }
            onPick.accept(current);
        }
    }

    /**
     * One entry per dropdown button added since the last clearWidgets.
     */
    private final List<Dropdown<?>> dropdowns = new ArrayList<>();
    private Dropdown<?> open;
    /**
     * First visible row of the open list, kept between 0 and the item count minus the visible
     * rows.
     */
    private int openScroll;


    protected <T> Button dropdown(final int x, final int y, final int w, final String label, final List<T> values, final T current,
                                  final java.util.function.Function<T, Component> name, final java.util.function.Function<T, Tooltip> tooltip,
                                  final java.util.function.Consumer<T> onPick) {
        final Dropdown<T> d = new Dropdown<>(label, values, current, name, tooltip, onPick);
        d.toggle = () -> {
            if (open == d) {
                open = null;
                return;
            }
            open = d;
            // A current value missing from the list gives indexOf -1, raised to 0.
            final int index = Math.max(0, d.values.indexOf(d.current));
            // Puts the selection fifth from the top where possible: 20 values with current at 10
            // give min(6, 20 - 8) = 6, showing rows 6 to 13; 5 values always give 0.
            openScroll = Math.max(0, Math.min(index - 4, d.values.size() - visibleItems(d)));
        };
        // Height 20 matches the offsets listBounds and the arrow drawing assume.
        final Button b = Button.builder(d.message(), btn -> d.toggle.run()).bounds(x, y, w, 20).build();
        if (tooltip != null) {
            b.setTooltip(tooltip.apply(current));
        }
        d.button = b;
        dropdowns.add(d);
        return addRenderableWidget(b);
    }

    /**
     * Toggles every dropdown whose label matches.
     */
    public void devOpenDropdown(final String label) {
        for (final Dropdown<?> d : dropdowns) {
            if (d.label.equals(label)) {
                d.toggle.run();
            }
        }
    }

    @Override
    protected void clearWidgets() {
        super.clearWidgets();
        // Cleared with the widgets so no entry keeps a button that was removed and no list stays
        // open over it.
        dropdowns.clear();
        open = null;
    }

    protected int hoverX(final int mx) {
        // Moves the pointer far off-screen while a list is open, so widgets given this x show no
        // hover beneath the list.
        return open != null ? -10000 : mx;
    }

    /**
     * Row height in pixels and the most rows shown at once; longer lists scroll.
     */
    private static final int ITEM_H = 14;
    private static final int MAX_ITEMS = 8;

    private int visibleItems(final Dropdown<?> d) {
        return Math.min(d.values.size(), MAX_ITEMS);
    }

    private int[] listBounds(final Dropdown<?> d) {
        final Button b = d.button;
        // Eight rows give 8 * 14 + 2 = 114 pixels, the 2 being the one-pixel border at top and
        // bottom.
        final int h = visibleItems(d) * ITEM_H + 2;
        // Below the button when its bottom plus the list and a 2-pixel margin fits the screen
        // height, otherwise above it, ending at the button's top.
        final int y = b.getY() + 20 + h + 2 <= height ? b.getY() + 20 : b.getY() - h;
        return new int[]{b.getX(), y, b.getWidth(), h};
    }

// Moves later drawing to a layer above the widgets.
    protected void beginOverlay(final GuiGraphicsExtractor g) {
        // Fills and text after this call are layered over the widgets already drawn.
        g.nextStratum();
    }
    protected void endOverlay(final GuiGraphicsExtractor g) {
    }

    protected void renderDropdowns(final GuiGraphicsExtractor g, final int mx, final int my) {
        // A small arrow on every dropdown button.
        for (final Dropdown<?> d : dropdowns) {
            final Button b = d.button;
            // Rows of width 5, 3 and 1 stepping down one pixel each form a down-pointing triangle
            // 12 pixels in from the right edge.
            final int ax = b.getX() + b.getWidth() - 12;
            final int ay = b.getY() + 8;
            // Greyer arrow when the button is inactive.
            final int color = b.active ? 0xFFE0E0E0 : 0xFF808080;
            for (int r = 0; r < 3; r++) {
                g.fill(ax + r, ay + r, ax + 5 - r, ay + r + 1, color);
            }
        }
        if (open == null) {
            return;
        }

        beginOverlay(g);
        final int[] r = listBounds(open);
        final int x = r[0], y = r[1], w = r[2], h = r[3];
        // Black border first, then the inner fill inset one pixel on each side.
        g.fill(x, y, x + w, y + h, 0xFF000000);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xF0161616);

        final int count = visibleItems(open);
        for (int i = 0; i < count; i++) {
            // openScroll never exceeds size minus count, so this index stays within values.
            final int index = openScroll + i;
            final int iy = y + 1 + i * ITEM_H;
            final boolean hover = mx >= x && mx < x + w && my >= iy && my < iy + ITEM_H;
            final boolean selected = open.values.get(index).equals(open.current);
            if (hover) {
                g.fill(x + 1, iy, x + w - 1, iy + ITEM_H, 0xFF3A3A3A);
            }
            final Component label = name(open, index);
            g.text(font, label, x + 6, iy + 3, selected ? 0xFFFFE070 : 0xFFFFFFFF, false);
        }

        if (open.values.size() > count) { // scrollbar
            final int trackH = h - 2;
            // 20 values with 8 shown and h = 114: trackH 112, barH = max(8, 112 * 8 / 20) = 44.
            final int barH = Math.max(8, trackH * count / open.values.size());
            // The divisor is positive inside this branch; with openScroll at its maximum of 12 the
            // bar moves (112 - 44) * 12 / 12 = 68 pixels down, touching the track bottom.
            final int barY = y + 1 + (trackH - barH) * openScroll / (open.values.size() - count);
            g.fill(x + w - 3, barY, x + w - 1, barY + barH, 0xFF808080);
        }
        endOverlay(g);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Component name(final Dropdown d, final int index) {
        return (Component) d.name.apply(d.values.get(index));
    }

    private boolean dropdownClicked(final double mx, final double my) {
        if (open == null) {
            return false;
        }
        final int[] r = listBounds(open);
        // Only the rows count, not the one-pixel border.
        if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] + 1 && my < r[1] + r[3] - 1) {
            // A click 30 pixels below the list top gives (30 - 1) / 14 = 2, the third visible row.
            final int index = openScroll + (int) ((my - r[1] - 1) / ITEM_H);
            if (index >= 0 && index < open.values.size()) {
                open.pick(index);
                // The click sound plays only when a row was actually chosen.
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.25f));
            }
        }
        // Any click while a list is open closes it and is consumed, even outside the list.
        open = null;
        return true; // choosing never also presses the button under the list
    }

    @Override
    public boolean mouseScrolled(final double mx, final double my, final double dx, final double dy) {
        if (open != null) {
            final int max = open.values.size() - visibleItems(open);
            // One row per wheel event regardless of its size: positive dy moves toward the start,
            // clamped to 0 through max.
            openScroll = Math.max(0, Math.min(max, openScroll - (int) Math.signum(dy)));
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // The open list gets the click first, then the subclass's own hit areas, then the vanilla
        // widgets; the first to accept stops the rest.
        return dropdownClicked(event.x(), event.y()) || clicked(event.x(), event.y(), event.button())
                || super.mouseClicked(event, doubleClick);
    }


    @Override
    public void onClose() {
        // Returns to the parent screen rather than closing back to the game.
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
