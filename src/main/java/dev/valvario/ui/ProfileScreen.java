/*
 * Shows one player's ranking card: it resolves the typed name to a UUID, then draws a 3D model, a
 * name and subtitle, one tab per source and a scrolling grid of kit tiles for the current tab.
 * init resolves the player, either from the current server's player list or through an
 * asynchronous lookup whose callback writes the volatile state, uuid and name fields. Each frame,
 * extractRenderState recomputes the layout, may switch to a ranked tab, and draws shapes before
 * the flush and text after it, with drawBody doing the same inside a scissor for the grid. clicked
 * and mouseScrolled reuse the geometry that the last frame stored in the card, content and grid
 * fields.
 */
package dev.valvario.ui;

import dev.valvario.LiteConfig;
import dev.valvario.ValvaRio;
import dev.valvario.data.Kit;
import dev.valvario.data.PlayerTiers;
import dev.valvario.data.Ranking;
import dev.valvario.data.Source;
import dev.valvario.data.Tier;
import dev.valvario.tag.Tags;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The player profile: a card with a live model, the player's name and subtitle, a strip of
 * source tabs, and a grid of kit tiers for the chosen source.
 */
public final class ProfileScreen extends LiteScreen {
    private final String query;

    /**
     * FINDING lasts until a UUID is known; READY is the only state in which the body and legend
     * are drawn.
     */
    private enum State {FINDING, NOT_FOUND, ERROR, READY}

    /**
     * These three fields are volatile because the lookup callback can set them off the render
     * thread.
     */
    private volatile State state = State.FINDING;
    private volatile UUID uuid;
    private volatile String name;
    private Source tab = ValvaRio.config().leftSource != null ? ValvaRio.config().leftSource : Source.PVPTIERS;
    // Until the player picks a tab, open on the first list that actually ranks them.
    private boolean tabChosen;

    /**
     * A negative starting value for tabX marks a highlight that has not yet been placed, and the
     * first frame snaps it to the tab instead of easing it in.
     */
    private final Spring tabX = new Spring(260, 28, -1), tabW = new Spring(260, 28, 0);
    private final Spring scroll = new Spring(170, 26, 0);
    /**
     * maxScroll is recomputed by drawBody each frame and is also the limit that mouseScrolled
     * clamps against.
     */
    private float scrollTarget, maxScroll;
    /**
     * openedAt is the time base for the animated dots.
     */
    private long openedAt = System.nanoTime();

    private float cardX, cardY, cardW, cardH;
    private float contentX, contentW, tabsY, gridTop, gridBottom;
    private PreviewPlayer preview;

    public ProfileScreen(Screen parent, String query) {
        super(Component.literal(query), parent);
        this.query = query.trim();
        this.name = this.query;
    }

    @Override
    protected void init() {
        // init runs again on resize, and this guard stops a second lookup once a player is found
        // or the lookup has failed.
        if (uuid != null || state != State.FINDING) return;
        // Already online here? Skip the lookup.
        var connection = minecraft.getConnection();
        if (connection != null) {
            for (var info : connection.getOnlinePlayers()) {
                // A player on the current server is matched without regard to case, and the
                // profile's own spelling of the name is kept.
                if (query.equalsIgnoreCase(info.getProfile().name())) {
                    found(info.getProfile().id(), info.getProfile().name());
                    return;
                }
            }
        }
        // The callback may run on another thread; on success the name stays as typed because the
        // lookup returns only an id.
        ValvaRio.service().lookupUuid(query).whenComplete((id, error) -> {
            if (error != null) state = State.ERROR;
            else if (id == null) state = State.NOT_FOUND;
            else found(id, query);
        });
    }

    private void found(UUID id, String exactName) {
        name = exactName;
        uuid = id;
        state = State.READY;
        // Data is requested for every source at once so that any tab can be opened without waiting
        // for another request.
        ValvaRio.request(id, exactName, EnumSet.allOf(Source.class), true);
    }

    private PlayerTiers data() {
        return uuid == null ? null : ValvaRio.tiers(uuid);
    }

    /** A preview model of the player, or null while there is no level or no UUID yet. */
    private AbstractClientPlayer model() {
        if (minecraft.level == null || uuid == null) return null;
        // The preview is built once and then reused, so later changes to name do not reach it.
        if (preview == null) preview = new PreviewPlayer(minecraft.level, uuid, name);
        return preview;
    }

    /**
     * For example, a 400x300 screen with a model gives a 376x276 card at (12, 12), content from x
     * 132 with a width of 240, tabs at y 66 and a grid spanning y 92 to 268.
     */
    private void layout(boolean model) {
        cardW = Math.min(600, width - 24);
        cardH = Math.min(height - 24, 330);
        cardX = (width - cardW) / 2f;
        cardY = (height - cardH) / 2f;
        contentX = cardX + (model ? 120 : 16);
        contentW = cardX + cardW - 16 - contentX;
        tabsY = cardY + 54;
        gridTop = tabsY + 26;
        gridBottom = cardY + cardH - 20;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        beginFrame();
        AbstractClientPlayer model = model();
        layout(minecraft.level != null);
        PlayerTiers data = data();
        // The tab is picked before drawing so that the subtitle, strip and body in this frame all
        // follow the same tab.
        autoPickTab(data);

        float x = cardX, y = cardY, w = cardW;
        card(x, y, w, cardH);

        // Top-right controls.
        float bx = x + w - 16 - 18;
        button(bx, y + 14, 18, 18, inside(mouseX, mouseY, bx, y + 14, 18, 18));
        button(bx - 24, y + 14, 18, 18, inside(mouseX, mouseY, bx - 24, y + 14, 18, 18));

        // Model panel (only when an entity can render here).
        if (minecraft.level != null) {
            rect(x + 12, y + 12, 100, cardH - 24, 8, PANEL);
        }

        // Tab strip.
        float tabWidth = contentW / Source.values().length;
        for (Source s : Source.values()) {
            float tx = contentX + s.ordinal() * tabWidth;
            if (s != tab && inside(mouseX, mouseY, tx, tabsY, tabWidth, 18))
                rect(tx + 2, tabsY, tabWidth - 4, 18, 9, ROW_HOVER);
        }
        float targetX = contentX + tab.ordinal() * tabWidth + 2;
        // The width spring is snapped together with the position so that the highlight does not
        // grow from its constructor value.
        if (tabX.value < 0) { tabX.snap(targetX); tabW.snap(tabWidth - 4); }
        tabX.target = targetX;
        tabW.target = tabWidth - 4;
        tabX.update(dt);
        tabW.update(dt);
        rect(tabX.value, tabsY, tabW.value, 18, 9, 0x17FFFFFF);
        // A 16 px accent bar sits centred just below the highlight.
        rect(tabX.value + tabW.value / 2 - 8, tabsY + 19, 16, 2, 1, tab.accent);

        // Shapes queued above are handed over here, before the entity and text calls that follow.
        flush(g, null);

        if (model != null) {
            int top = Math.round(y + 24), bottom = Math.round(y + cardH - 16);
            int cx = Math.round(x + 62);
            // The model stands in a 92 px column centred on x + 62, sized to 40% of the drawable
            // height, and turns to follow the mouse.
            InventoryScreen.extractEntityInInventoryFollowsMouse(
                    g, cx - 46, top, cx + 46, bottom, Math.round((bottom - top) * 0.4f), 0.0625f, mouseX, mouseY, model);
        }

        text(g, ui(name), contentX, y + 15, 1.45f, TEXT);
        text(g, ui(subtitle(data)), contentX, y + 31, 0.75f, MUTED);

        textCentered(g, ui("\u2715"), bx + 9, y + 19.5f, 0.85f, TEXT);
        // Glyph centres bx + 9 and bx - 15 are the middles of the two 18 px buttons.
        textCentered(g, ui("\u21BB"), bx - 15, y + 19.5f, 0.95f, TEXT);

        for (Source s : Source.values()) {
            float tx = contentX + s.ordinal() * tabWidth;
            Ranking r = data == null ? null : data.get(s);
            int count = r == null ? 0 : r.tiers().size();
            // The number of ranked kits is appended to the title only when it is greater than
            // zero.
            String label = s.title + (count > 0 ? "  " + count : "");
            float lw = width(ui(label), 0.78f);
            // The label and a 9 px logo slot are centred as one unit, and the logo is centred 3 px
            // into that slot.
            float lx = tx + (tabWidth - lw - 9) / 2;
            Logos.draw(g, s, lx + 3, tabsY + 9, 7, s == tab ? 1f : 0.6f);
            text(g, ui(label), lx + 9, tabsY + 5, 0.78f, s == tab ? TEXT : MUTED);
        }

        drawBody(g, data, mouseX, mouseY);

        if (state == State.READY) {
            textRight(g, ui("N/T = Not Tested"), contentX + contentW, cardY + cardH - 13, 0.65f, FAINT);
        }
    }

    private String subtitle(PlayerTiers data) {
        // Only READY depends on the ranking data; the other states show fixed text or the animated
        // dots.
        return switch (state) {
            case FINDING -> "Finding player" + dots();
            case NOT_FOUND -> "No Minecraft account with that name";
            case ERROR -> "Couldn't reach Mojang. Check your connection.";
            case READY -> {
                Ranking r = data == null ? null : data.get(tab);
                StringBuilder sb = new StringBuilder();
                if (r != null && r.found()) {
                    if (r.region() != null) sb.append(r.region());
                    // Parts are joined with a middle dot only after the first one; for example,
                    // region EU with 120 points and position 0 gives "EU  ·  120 points".
                    if (r.points() >= 0) sb.append(sb.isEmpty() ? "" : "  \u00b7  ").append(r.points()).append(" points");
                    if (r.position() > 0) sb.append(sb.isEmpty() ? "" : "  \u00b7  ").append("#").append(r.position()).append(" overall");
                }
                // When the ranking has none of these fields, or the player is not found on it, the
                // source's site text is shown instead.
                yield sb.isEmpty() ? tab.site : sb.toString();
            }
        };
    }

    private void drawBody(GuiGraphicsExtractor g, PlayerTiers data, int mouseX, int mouseY) {
        float x = contentX, w = contentW;
        if (state != State.READY) return;
        Ranking r = data == null ? null : data.get(tab);
        boolean pending = uuid != null && ValvaRio.service().pending(dataUuid(), tab);
        // A not-found result is treated as still loading while a request is pending, so a stale
        // miss is not shown during a refresh.
        if (r == null || (pending && !r.found())) {
            textCentered(g, ui("Checking " + tab.title + dots()), x + w / 2, gridTop + 40, 0.9f, MUTED);
            return;
        }
        if (!r.found()) {
            textCentered(g, ui("Not ranked on " + tab.title), x + w / 2, gridTop + 36, 1f, TEXT);
            textCentered(g, ui("Try another list above"), x + w / 2, gridTop + 50, 0.75f, MUTED);
            return;
        }

        // Ranked kits by tier first, then the source's remaining kits.
        List<Kit> kits = new ArrayList<>(r.tiers().keySet());
        // Ranked kits are sorted by ascending rank(), which puts the smallest rank value first.
        kits.sort((a, b) -> Integer.compare(r.tiers().get(a).rank(), r.tiers().get(b).rank()));
        // Kits the source lists but the player has no tier in are appended in the source's order,
        // and contains keeps them from being added twice.
        for (Kit k : tab.kits) if (!kits.contains(k)) kits.add(k);

        // For example, a width of 300 gives two columns, each (300 - 6) / 2 = 147 wide.
        int columns = w >= 420 ? 3 : w >= 260 ? 2 : 1;
        float gap = 6;
        float tileW = (w - gap * (columns - 1)) / columns;
        float tileH = 32;
        // This is ceiling division, so 5 kits in 2 columns need 3 rows.
        int rowsCount = (kits.size() + columns - 1) / columns;
        // The content height is the rows times 38 minus the last gap; with 3 rows that is 108,
        // which is below a 176 px grid, so maxScroll is 0.
        maxScroll = Math.max(0, rowsCount * (tileH + gap) - gap - (gridBottom - gridTop));
        // The target is clamped again each frame because maxScroll shrinks when the layout or data
        // changes.
        scrollTarget = Mth.clamp(scrollTarget, 0, maxScroll);
        scroll.target = scrollTarget;
        scroll.update(dt);

        // The clip reaches 2 px past each side of the content, and the same rectangle bounds both
        // the flushed tiles and the text drawn below it.
        int[] clip = {(int) x - 2, (int) gridTop, (int) w + 4, (int) (gridBottom - gridTop)};
        g.enableScissor(clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3]);
        for (int i = 0; i < kits.size(); i++) {
            float tx = x + (i % columns) * (tileW + gap);
            float ty = gridTop + (i / columns) * (tileH + gap) - scroll.value;
            Tier tier = r.tiers().get(kits.get(i));
            // Hover also needs the mouse inside the grid band, so tiles scrolled out of view do
            // not light up.
            boolean hover = inside(mouseX, mouseY, tx, ty, tileW, tileH) && mouseY >= gridTop && mouseY < gridBottom;
            rect(tx, ty, tileW, tileH, 8, tier == null ? PANEL : (hover ? 0x1CFFFFFF : 0x12FFFFFF));
        }
        flush(g, clip);

        float iconScale = crisp(2.5f), pillScale = crisp(1.25f);
        for (int i = 0; i < kits.size(); i++) {
            Kit kit = kits.get(i);
            float tx = x + (i % columns) * (tileW + gap);
            float ty = gridTop + (i / columns) * (tileH + gap) - scroll.value;
            // Tiles lying entirely above or below the grid are skipped, since the scissor would
            // hide them anyway.
            if (ty + tileH < gridTop || ty > gridBottom) continue;
            Tier tier = r.tiers().get(kit);
            int alpha = tier == null ? 0x66FFFFFF : 0xFFFFFFFF;
            text(g, Tags.icon(tab, kit), tx + 7, ty + 16 - 4 * iconScale, iconScale, alpha);
            Tier peak = tier == null ? null : r.peaks().get(kit);
            // A peak is shown only when its rank is strictly lower than the current tier's,
            // meaning better by the sort order above.
            String peakText = peak != null && tier != null && peak.rank() < tier.rank() ? "Peak " + peak.code() : "";
            String sub = tier == null ? "" : tier.retired() ? (peakText.isEmpty() ? "Retired" : "Retired \u00b7 " + peakText) : peakText;
            // The title moves up from y + 12 to y + 7 when a second line is drawn at y + 18.
            text(g, ui(kit.title), tx + 34, ty + (sub.isEmpty() ? 12 : 7), 0.85f, tier == null ? FAINT : TEXT);
            if (tier == null) {
                var none = Tags.unranked(LiteConfig.Style.PILL);
                // Pills are right-aligned 8 px from the tile edge, using the font width multiplied
                // by the scale.
                text(g, none, tx + tileW - 8 - font.width(none) * pillScale,
                        ty + 16 - pillScale * 4.5f, pillScale, 0x99FFFFFF);
            } else {
                if (!sub.isEmpty()) text(g, ui(sub), tx + 34, ty + 18, 0.65f, MUTED);
                var pill = Tags.tag(null, null, tier, LiteConfig.Style.PILL, false);
                text(g, pill, tx + tileW - 8 - font.width(pill) * pillScale,
                        ty + 16 - pillScale * 4.5f, pillScale, 0xFFFFFFFF);
            }
        }
        // The scissor is kept on through the text pass and turned off only here.
        g.disableScissor();
    }

    private UUID dataUuid() {
        PlayerTiers p = data();
        // The UUID stored in the loaded data is preferred, falling back to the one found by the
        // lookup.
        return p == null ? uuid : p.uuid;
    }

    /** Open on the first source that ranks this player, unless the user has already chosen. */
    private void autoPickTab(PlayerTiers data) {
        // This runs every frame, so the tab can still change after data arrives, until the user
        // clicks a tab.
        if (tabChosen || data == null) return;
        Ranking current = data.get(tab);
        // Keep the current tab if it already ranks the player or is still loading.
        if (current != null && current.found()) return;
        if (current == null && ValvaRio.service().pending(dataUuid(), tab)) return;
        // Sources are tried in enum order, and the first one that has found the player wins; if
        // none has, the tab stays as it is.
        for (Source s : Source.values()) {
            Ranking r = data.get(s);
            if (r != null && r.found()) { tab = s; return; }
        }
    }

    private String dots() {
        // The count of dots advances every 350 ms and cycles from 0 to 3.
        int n = (int) ((System.nanoTime() - openedAt) / 350_000_000) % 4;
        return ".".repeat(n);
    }

    @Override
    protected boolean clicked(double mx, double my, int button) {
        // Only the primary mouse button is handled; other buttons fall through.
        if (button != 0) return false;
        float bx = cardX + cardW - 16 - 18;
        if (inside(mx, my, bx, cardY + 14, 18, 18)) { onClose(); return true; }
        if (inside(mx, my, bx - 24, cardY + 14, 18, 18)) {
            // A refresh needs a resolved UUID, and it prefers the name stored in the loaded data
            // over the typed one.
            if (uuid != null) ValvaRio.service().refresh(dataUuid(), data() != null ? data().name() : name);
            return true;
        }
        float tabWidth = contentW / Source.values().length;
        for (Source s : Source.values())
            if (inside(mx, my, contentX + s.ordinal() * tabWidth, tabsY, tabWidth, 20)) {
                tab = s;
                tabChosen = true;   // an explicit choice; don't auto-pick over it
                // Only the target is reset, so the grid eases back to the top on the new tab.
                scrollTarget = 0;
                return true;
            }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel notch moves the view 30 GUI px, and scrolling up reduces the offset; the
        // event is always consumed.
        scrollTarget = Mth.clamp(scrollTarget - (float) dy * 30, 0, maxScroll);
        return true;
    }
}
