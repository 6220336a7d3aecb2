/*
 * Builds a settings card with a player preview on the left and a column of rows on the right. Each
 * row is either a switch bound to a boolean config field or a picker that opens a dropdown. Each
 * render frame lays out the card and stores the card bounds and each row's y in fields. clicked
 * and devOpenDropdown read those stored values, so hit-testing uses whatever layout the last frame
 * produced. Every change is written straight into the shared config, followed by config.touch(),
 * and the config is saved when the screen is removed.
 */
package dev.valvario.ui;

import dev.valvario.LiteConfig;
import dev.valvario.ValvaRio;
import dev.valvario.data.Kit;
import dev.valvario.data.Source;
import dev.valvario.tag.Tags;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;

public final class SettingsScreen extends LiteScreen {
    /**
     * Height of one row. It is used for row spacing, for row hit areas and for the card height,
     * which is rows × ROW + 70; with eight rows that gives 8 × 22 + 70 = 246.
     */
    private static final float ROW = 22;

    /**
     * Base for one settings row. y is rewritten on every frame and read back by clicked and the
     * text pass, so it always reflects the most recent layout.
     */
    private abstract static class Row {
        final String label;
        Icon icon;
        /**
         * Eased toward 1 while the mouse is over the row. It drives both the highlight strip and
         * the icon brightness.
         */
        final Spring hover = new Spring(520, 46, 0);
        float y;

        Row(String label) {
            this.label = label;
        }

        /**
         * Returns this so the icon can be chained onto the constructor when the row list is built.
         */
        Row icon(Icon icon) {
            this.icon = icon;
            return this;
        }
    }

    /**
     * A row that flips a boolean through the given getter and setter lambdas.
     */
    private static final class Toggle extends Row {
        final BooleanSupplier get;
        final Consumer<Boolean> set;
        final Spring knob;

        Toggle(String label, BooleanSupplier get, Consumer<Boolean> set) {
            super(label);
            this.get = get;
            this.set = set;
            // The knob starts at the current state, so the switch does not slide when the screen
            // opens.
            knob = new Spring(420, 30, get.getAsBoolean() ? 1 : 0);
        }
    }

    /**
     * A row whose choices come from values. That supplier is queried on each use, so a list can
     * depend on other settings. name gives display text. A nonzero dot widens the pill by 10 and
     * indents the label to 18 instead of 8.
     */
    private static final class Picker<T> extends Row {
        final Supplier<List<T>> values;
        final Supplier<T> get;
        final Consumer<T> set;
        final Function<T, String> name;
        final Function<T, Integer> dot;

        Picker(
                String label,
                Supplier<List<T>> values,
                Supplier<T> get,
                Consumer<T> set,
                Function<T, String> name,
                Function<T, Integer> dot
        ) {
            super(label);
            this.values = values;
            this.get = get;
            this.set = set;
            this.name = name;
            this.dot = dot;
        }
    }

    /**
     * The shared config; every row reads and writes its fields directly.
     */
    private final LiteConfig config = ValvaRio.config();
    /**
     * Opening animation. Its value moves the card up from 8 pixels below its resting place.
     */
    private final Spring open = new Spring(260, 26, 0);
    private final List<Row> rows = new ArrayList<>();
    /**
     * The picker whose dropdown is showing, or null; only one can be open at a time.
     */
    private Picker<?> openPicker;
    /**
     * Dropdown unfold progress. It is snapped to 0 on each open from a click, so the list grows
     * from nothing.
     */
    private final Spring unfold = new Spring(420, 34, 0);
    /**
     * Dropdown bounds, set when a picker opens. drawList may move listY upward to keep the list on
     * screen.
     */
    private float listX;
    private float listY;
    private float listW;
    /**
     * Height of one dropdown entry.
     */
    private static final float ITEM = 15;

    /**
     * Card bounds from the latest frame, reused by clicked and devOpenDropdown.
     */
    private float cx;
    private float cy;
    private float cw;
    private float ch;

    public SettingsScreen(Screen parent) {
        super(Component.literal("Lite Tiers"), parent);
        rows.add(new Toggle("Tier tags", () -> config.enabled, v -> config.enabled = v).icon(Icon.TAG));
        // Choosing a source resets the kit to "best" when the current kit is not among the new
        // source's kits. This keeps the Kit row from holding a kit the source lacks.
        rows.add(new Picker<>("Tier list", () -> List.of(Source.values()), this::source, s -> {
            config.leftSource = s;
            if (config.kit(true) != null && !s.kits.contains(config.kit(true))) {
                config.leftKit = "best";
            }
        }, s -> s.title, s -> s.accent).icon(Icon.LIST));
        // The getter falls back to "best" when the stored kit is not offered by the current
        // source, so the shown value is always one of the list entries.
        rows.add(new Picker<>("Kit", this::kits, () -> kits().contains(config.leftKit) ? config.leftKit : "best", v -> config.leftKit = v,
                id -> "best".equals(id) ? "Best" : Kit.of(id).title, id -> 0
        ).icon(Icon.SWORDS));
        // PILL is labelled "Badges"; every other style is labelled "Text".
        rows.add(new Picker<>("Style", () -> List.of(LiteConfig.Style.values()), () -> config.style, v -> config.style = v,
                s -> s == LiteConfig.Style.PILL ? "Badges" : "Text", s -> 0
        ).icon(Icon.PALETTE));
        rows.add(new Toggle("Show peak tier", () -> config.peakTiers, v -> config.peakTiers = v).icon(Icon.TROPHY));
        rows.add(new Toggle("Nametags", () -> config.nametags, v -> config.nametags = v).icon(Icon.USER));
        rows.add(new Toggle("Tab list", () -> config.tabList, v -> config.tabList = v).icon(Icon.TABLE));
        rows.add(new Toggle("Chat", () -> config.chat, v -> config.chat = v).icon(Icon.CHAT));
    }

    /**
     * Uses PVPTIERS when no source has been stored.
     */
    private Source source() {
        return config.leftSource == null ? Source.PVPTIERS : config.leftSource;
    }

    /**
     * Returns "best" followed by the current source's kit ids, as a fresh list on each call.
     */
    private List<String> kits() {
        List<String> ids = new ArrayList<>();
        ids.add("best");
        for (Kit k : source().kits) {
            ids.add(k.id());
        }
        return ids;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        beginFrame();
        open.target = 1;
        open.update(dt);
        // Clamped to 0..1 before it is used as a fade amount and as a vertical offset.
        float a = Math.min(1, Math.max(0, open.value));

        // The card is at most 400 wide and keeps a 12-pixel margin on each side; its height
        // likewise stops 24 short of the screen height.
        cw = Math.min(400, width - 24);
        ch = Math.min(rows.size() * ROW + 70, height - 24);
        cx = (width - cw) / 2;
        cy = (height - ch) / 2 + (1 - a) * 8;
        card(cx, cy, cw, ch);

        // The preview panel takes 42% of the card width, rounded. clicked and devOpenDropdown
        // repeat this exact arithmetic to find rx, so all three must change together.
        float pw = Math.round(cw * 0.42f);
        float px = cx + 10;
        float py = cy + 30;
        float ph = ch - 40;
        rect(px, py, pw, ph, 8, 0x59000000);

        // Rows start 12 pixels right of the preview and end 10 pixels before the card edge.
        float rx = px + pw + 12;
        float rw = cx + cw - 10 - rx;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // Stored for the text pass below and for clicked.
            r.y = py + i * ROW;
            boolean over = inside(mouseX, mouseY, rx - 4, r.y, rw + 8, ROW);
            r.hover.target = over ? 1f : 0f;
            r.hover.update(dt);
            // Skips the highlight once it has faded to almost nothing.
            if (r.hover.value > 0.01f) {
                rect(rx - 4, r.y + 1, rw + 8, ROW - 2, 6, alpha(0x0FFFFFFF, r.hover.value));
            }
            drawControlShapes(r, rx + rw, r.y + 11, mouseX, mouseY);
        }

        // Button areas for "More options" and "Done"; clicked tests the same rectangles.
        boolean overMore = inside(mouseX, mouseY, rx - 4, cy + ch - 24, 92, 16);
        boolean overDone = inside(mouseX, mouseY, cx + cw - 70, cy + ch - 24, 60, 16);
        rect(rx - 4, cy + ch - 24, 92, 16, 8, overMore ? 0x2EFFFFFF : 0x17FFFFFF);
        rect(cx + cw - 70, cy + ch - 24, 60, 16, 8, overDone ? 0xFF4BD66B : ON);

        // Queued shapes are flushed before any text, so labels land on top of their backgrounds.
        flush(g, null);

        text(g, Component.empty().append(Tags.logo()).append(" ").append(ui("Lite Tiers")), cx + 12, cy + 11, 1f, TEXT);
        Icon.CLOSE.draw(g, cx + cw - 15, cy + 15, 9, inside(mouseX, mouseY, cx + cw - 22, cy + 6, 16, 16) ? TEXT : MUTED);

        for (Row r : rows) {
            if (r.icon != null) {
                r.icon.draw(g, rx + 5, r.y + 11, 10, alpha(0xFFFFFFFF, 0.55f + 0.45f * r.hover.value));
            }
            text(g, ui(r.label), rx + 15, r.y + 11 - 4, 1f, TEXT);
            drawControlText(g, r, rx + rw, r.y + 11);
        }

        Icon.SLIDERS.draw(g, rx + 8, cy + ch - 16, 9, alpha(0xFFFFFFFF, 0.8f));
        text(g, ui("More options…"), rx + 16, cy + ch - 20, 1f, TEXT);
        textCentered(g, ui("Done"), cx + cw - 40, cy + ch - 20, 1f, 0xFF0B2912);

        // The dropdown is drawn last so it covers the rows beneath it.
        drawPreview(g, px, py, pw, ph, mouseX, mouseY);

        drawList(g, mouseX, mouseY);
    }

    private void drawList(GuiGraphicsExtractor g, int mx, int my) {
        // The target is updated before the null check, but nothing is drawn once openPicker is
        // null, so a closed list vanishes at once.
        unfold.target = openPicker != null ? 1f : 0f;
        unfold.update(dt);
        if (openPicker == null) {
            return;
        }

        // Treating the picker as Picker<Object> lets its own values be passed back to its name and
        // get functions.
        Picker<Object> p = (Picker<Object>) openPicker;
        List<?> values = p.values.get();
        float v = Math.max(0, Math.min(1, unfold.value));
        // Height is the entries plus 3 pixels of padding at top and bottom; four entries give 4 ×
        // 15 + 6 = 66.
        float h = values.size() * ITEM + 6;
        // If the list would run past 4 pixels above the screen bottom, it moves up, but no higher
        // than y = 4. The moved listY persists, so clicked tests the list where it is drawn.
        if (listY + h > height - 4) {
            listY = Math.max(4, height - 4 - h);
        }

        beginOverlay(g);
        shadow(listX, listY, listW, h * v, 7, 8, 0.45f * v);
        rect(listX, listY, listW, h * v, 7, 0xFA1C1D21);
        ring(listX, listY, listW, h * v, 7, RIM);
        // Entries appear as the list unfolds; with five values at v = 0.5, floor(2.5) = 2 are
        // shown.
        int shown = (int) Math.floor(values.size() * v);
        for (int i = 0; i < shown; i++) {
            float iy = listY + 3 + i * ITEM;
            if (inside(mx, my, listX + 3, iy, listW - 6, ITEM)) {
                rect(listX + 3, iy, listW - 6, ITEM, 5, 0x1FFFFFFF);
            }
        }
        flush(g, null);
        for (int i = 0; i < shown; i++) {
            Object value = values.get(i);
            float iy = listY + 3 + i * ITEM;
            // The currently selected value is drawn in yellow.
            boolean current = value.equals(p.get.get());
            float tx = listX + 8;
            // Source entries get their logo, and the label is shifted 13 pixels right to make
            // room.
            if (value instanceof Source s) {
                Logos.draw(g, s, tx + 4, iy + ITEM / 2, 9, 1f);
                tx += 13;
            }
            text(g, ui(p.name.apply(value)), tx, iy + ITEM / 2 - 4, 1f, current ? 0xFFFFE070 : TEXT);
        }
        endOverlay(g);
    }

    private static int alpha(int argb, float a) {
        // Scales the alpha byte by a, clamped to 0..1, and keeps the RGB bits. For example, 0x0F
        // at a = 0.5 gives 7.5, which rounds to 8.
        return Math.round((argb >>> 24) * Math.max(0, Math.min(1, a))) << 24 | argb & 0x00FFFFFF;
    }

    private void drawControlShapes(Row r, float right, float mid, int mx, int my) {
        if (r instanceof Toggle t) {
            // The target follows the live config each frame, so a change made elsewhere also
            // animates the knob.
            t.knob.target = t.get.getAsBoolean() ? 1 : 0;
            t.knob.update(dt);
            float k = Math.max(0, Math.min(1, t.knob.value));
            float w = 24;
            float h = 13;
            float x = right - w;
            float y = mid - h / 2;
            // The track colour blends from translucent white toward ON as k goes from 0 to 1.
            rect(x, y, w, h, h / 2, lerp(0x40FFFFFF, ON, k));
            float d = h - 4;
            // The knob diameter is 9 and it travels 24 − 4 − 9 = 11 pixels between off and on.
            rect(x + 2 + (w - 4 - d) * t.knob.value, y + 2, d, d, d / 2, 0xFFFFFFFF);
        } else if (r instanceof Picker<?> p) {
            float w = pickerWidth(p);
            float x = right - w;
            rect(x, mid - 7, w, 14, 7, 0x17FFFFFF);
        }
    }

    private void drawControlText(GuiGraphicsExtractor g, Row r, float right, float mid) {
        if (r instanceof Picker<?> p) {
            float w = pickerWidth(p);
            float x = right - w;
            // A nonzero dot for the current value shifts the label to leave room for the logo.
            boolean dot = dotOf(p) != 0;
            if (p.get.get() instanceof Source s) {
                Logos.draw(g, s, x + 10, mid, 9, 1f);
            }
            text(g, ui(nameOf(p)), x + (dot ? 18 : 8), mid - 4, 1f, TEXT);
            (openPicker == p ? Icon.LEFT : Icon.RIGHT).draw(g, right - 8, mid, 8, MUTED);
        }
    }

    private static <T> String nameOf(Picker<T> p) {
        return p.name.apply(p.get.get());
    }

    private static <T> int dotOf(Picker<T> p) {
        return p.dot.apply(p.get.get());
    }

    /**
     * Uses the widest name over all values, so the pill keeps one width while the choice changes.
     * 26 pixels are added for padding and the arrow, plus 10 when dot is nonzero.
     */
    private <T> float pickerWidth(Picker<T> p) {
        int widest = 0;
        for (T v : p.values.get()) {
            widest = Math.max(widest, width(ui(p.name.apply(v)), 1));
        }
        return widest + 26 + (dotOf(p) != 0 ? 10 : 0);
    }

    /**
     * Interpolates each 8-bit channel separately at shifts 0, 8, 16 and 24, covering alpha as well
     * as RGB. t is not clamped here, so callers pass a clamped value.
     */
    private static int lerp(int a, int b, float t) {
        int r = 0;
        for (int s = 0; s <= 24; s += 8) {
            int ca = a >>> s & 0xFF;
            int cb = b >>> s & 0xFF;
            r |= Math.round(ca + (cb - ca) * t) << s;
        }
        return r;
    }

    private void drawPreview(GuiGraphicsExtractor g, float x, float y, float pw, float h, int mouseX, int mouseY) {
        LocalPlayer player = minecraft.player;
        // Real tags are used only when a player exists, is tagged and has a left tag. Otherwise an
        // unranked badge in the current style stands in, and the name becomes "Steve" when there
        // is no player.
        boolean real = player != null && ValvaRio.tagged(player.getUUID()) && Tags.left(player.getUUID()) != null;
        Component left = real ? Tags.left(player.getUUID()) : Component.empty().append(Tags.unranked(config.style)).append(" ");
        Component right = real ? Tags.right(player.getUUID()) : null;
        String name = player != null ? player.getGameProfile().name() : "Steve";

        MutableComponent tag = Component.empty();
        // The nametag preview follows the config: tier tags appear only when both enabled and
        // nametags are on.
        if (config.enabled && config.nametags) {
            tag.append(left);
        }
        tag.append(Component.literal(name));
        if (config.enabled && config.nametags && right != null) {
            tag.append(right);
        }
        int tw = font.width(tag);
        int mid = Math.round(x + pw / 2);
        int ty = Math.round(y + 8);
        // A translucent backdrop, 2 pixels wider than the text on each side.
        g.fill(mid - tw / 2 - 2, ty - 1, mid + tw / 2 + 2, ty + 9, 0x40000000);
        g.text(font, tag, mid - tw / 2, ty, 0xFFFFFFFF, false);

        if (player != null) {
            int top = ty + 12;
            int bottom = Math.round(y + h - 18);
            // The model is drawn only when more than 24 pixels separate the nametag and the chat
            // line, at a scale of 45% of that gap.
            if (bottom - top > 24) {
                InventoryScreen.extractEntityInInventoryFollowsMouse(g, mid - 40, top, mid + 40, bottom, Math.round((bottom - top) * 0.45f), 0.0625f, mouseX, mouseY, player);
            }
        }

        // The chat preview shows the left tag only when both enabled and chat are on.
        MutableComponent chat = Component.literal("<");
        if (config.enabled && config.chat) {
            chat.append(left);
        }
        chat.append(Component.literal(name + "> gg"));
        g.text(font, chat, Math.round(x + 6), Math.round(y + h - 13), 0xFFFFFFFF, true);

        // The note explains the placeholder badge shown when no real tier is available.
        if (!real) {
            textRight(g, ui("N/T = Not Tested"), x + pw - 6, y + h - 24, 0.75f, FAINT);
        }
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // While a dropdown is open, any click is consumed. It closes the list, and it sets a value
        // only when the click lands on an entry.
        if (openPicker != null) {
            Picker<?> p = openPicker;
            List<?> values = p.values.get();
            openPicker = null;
            if (inside(mx, my, listX, listY, listW, values.size() * ITEM + 6)) {
                // Maps the y offset to an entry. For example, my = listY + 3 + 20 gives 20 / 15,
                // which truncates to 1, the second entry.
                int i = (int) ((my - listY - 3) / ITEM);
                if (i >= 0 && i < values.size()) {
                    ((Consumer<Object>) p.set).accept(values.get(i));
                    config.touch();
                    click();
                }
            }
            return true;
        }

        // Both the close icon and the Done button close the screen.
        if (inside(mx, my, cx + cw - 22, cy + 6, 16, 16) || inside(mx, my, cx + cw - 70, cy + ch - 24, 60, 16)) {
            onClose();
            return true;
        }

        // Rebuilds the row column from the last frame's card bounds, using the same formula as
        // extractRenderState.
        float pw = Math.round(cw * 0.42f);
        float rx = cx + 10 + pw + 12;
        float rw = cx + cw - 10 - rx;

        if (inside(mx, my, rx - 4, cy + ch - 24, 92, 16)) {
            minecraft.setScreenAndShow(new MoreSettingsScreen(this));
            return true;
        }

        // The first row whose band contains the point handles the click.
        for (Row r : rows) {
            if (!inside(mx, my, rx - 4, r.y, rw + 8, ROW)) {
                continue;
            }
            if (r instanceof Toggle t) {
                t.set.accept(!t.get.getAsBoolean());
                config.touch();
            } else if (r instanceof Picker<?> p) {
                openPicker = p;
                // Reset so the new list always unfolds from closed.
                unfold.snap(0);
                // The list is at least 110 wide, right-aligned with the row, and starts 2 pixels
                // above the row's bottom edge.
                listW = Math.max(pickerWidth(p), 110);
                listX = rx + rw - listW;
                listY = r.y + ROW - 2;
            }
            click();
            return true;
        }
        return false;
    }

    @Override
    public void devOpenDropdown(String label) {
        for (Row r : rows) {
            if (r instanceof Picker<?> p && r.label.equals(label)) {
                openPicker = p;
                float pw = Math.round(cw * 0.42f);
                float rx = cx + 10 + pw + 12;
                float rw = cx + cw - 10 - rx;
                listW = Math.max(pickerWidth(p), 110);
                listX = rx + rw - listW;
                listY = r.y + ROW - 2;
            }
        }
    }

    private void click() {
        // Plays the UI click at pitch 1 and volume 0.25.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1, 0.25f));
    }

    @Override
    public void removed() {
        config.save();
        ValvaRio.service().setRefreshMinutes(config.refreshMinutes);
    }

    /**
     * Wraps CycleButton.builder with a display function and a starting value.
     */
    static <T> CycleButton.Builder<T> cycle(Function<T, Component> name, T initial) {
        return CycleButton.builder(name, initial);
    }
}
