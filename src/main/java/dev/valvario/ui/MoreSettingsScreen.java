/*
 * Second settings page: init lays out a centred two-column grid of vanilla buttons and dropdowns,
 * each writing its choice straight into the shared config and marking it touched. Picking a second
 * tier list rebuilds the widgets, so the kit dropdown exists only while a list is chosen. The link
 * button is repainted in the overlay layer, the open dropdown list is drawn after it, and closing
 * saves the config, passes the refresh interval to the service and returns to the parent screen.
 */
package dev.valvario.ui;

import dev.valvario.LiteConfig;
import dev.valvario.ValvaRio;
import dev.valvario.data.Kit;
import dev.valvario.data.Source;
import dev.valvario.tag.Tags;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * The second page of settings.
 *
 * Built on vanilla {@link Button}/{@link CycleButton} widgets so they look native and get
 * tooltips; each one writes straight to {@link LiteConfig}, which is saved on close.
 */
public final class MoreSettingsScreen extends LiteScreen {
    /**
     * Two 150-wide columns with an 8-pixel gap between them, rows 24 apart.
     */
    private static final int BUTTON_W = 150;
    private static final int ROW = 24;
    private static final int GAP = 8;

    /**
     * Refresh intervals in minutes offered by the Refresh dropdown.
     */
    private static final List<Integer> REFRESH = List.of(15, 30, 60, 120, 360);

    private final LiteConfig config = ValvaRio.config();

    /**
     * Kept so drawDiscordButton can paint over its bounds.
     */
    private Button discord;

    public MoreSettingsScreen(final Screen parent) {
        super(Component.literal("More options"), parent);
    }

    @Override
    protected void init() {
        final int left = width / 2 - BUTTON_W - GAP / 2;
        final int right = width / 2 + GAP / 2;
        // On a 400 by 240 screen left is 46, right is 204, and the first row sits at max(28, 120 -
        // 84) = 36.
        int y = Math.max(28, height / 2 - 3 * ROW - 12);

        // enum picks go in dropdowns
        final List<Optional<Source>> lists = new ArrayList<>();
        // The empty Optional comes first and shows as Off.
        lists.add(Optional.empty());
        for (final Source s : Source.values()) lists.add(Optional.of(s));
        dropdown(left, y, BUTTON_W, "Second list", lists, Optional.ofNullable(config.rightSource),
                v -> Component.literal(v.map(s -> s.title).orElse("Off")),
                v -> Tooltip.create(Component.literal("Another tier list, shown after the name")),
                v -> {
                    config.rightSource = v.orElse(null);
                    // Resets the second kit when the new list does not offer the current one, or
                    // when the list is turned off.
                    if (config.kit(false) != null && (config.rightSource == null || !config.rightSource.kits.contains(config.kit(false))))
                        config.rightKit = "best"; // the previous kit isn't offered here -> back to Best
                    config.touch();
                    // Rebuilds so the Second kit dropdown is added or removed to match the new
                    // choice.
                    rebuildWidgets();
                });

        if (config.rightSource != null) {
            final List<String> ids = new ArrayList<>();
            ids.add("best");
            for (final Kit k : config.rightSource.kits) ids.add(k.id());
            // The stored kit id is shown only if this list offers it; otherwise Best is shown
            // without changing the config.
            dropdown(right, y, BUTTON_W, "Second kit", ids,
                    ids.contains(config.rightKit) ? config.rightKit : "best",
                    id -> Component.literal("best".equals(id) ? "Best" : Kit.of(id).title),
                    null,
                    v -> set(() -> config.rightKit = v));
        }
        y += ROW;

        // on/off toggles
        addRenderableWidget(CycleButton.onOffBuilder(config.icons)
                .create(left, y, BUTTON_W, 20, Component.literal("Kit icons"),
                        (b, v) -> set(() -> config.icons = v)));
        // A boolean dropdown rather than a toggle, so each value gets its own caption and tooltip.
        dropdown(right, y, BUTTON_W, "Icons",
                List.of(true, false), config.listIcons,
                v -> Component.literal(v ? "Tier lists" : "Vanilla"),
                v -> Tooltip.create(Component.literal(v ? "Each site's own kit icons" : "Vanilla item icons for every list")),
                v -> set(() -> config.listIcons = v));
        y += ROW;

        addRenderableWidget(CycleButton.onOffBuilder(config.fallbackToBest)
                .withTooltip(v -> Tooltip.create(Component.literal("If someone isn't ranked in your kit, show their best one")))
                .create(left, y, BUTTON_W, 20, Component.literal("Best as backup"),
                        (b, v) -> set(() -> config.fallbackToBest = v)));
        addRenderableWidget(CycleButton.onOffBuilder(config.showRetired)
                .withTooltip(v -> Tooltip.create(Component.literal("Retired tiers are shown greyed out with an R")))
                .create(right, y, BUTTON_W, 20, Component.literal("Retired tiers"),
                        (b, v) -> set(() -> config.showRetired = v)));
        y += ROW;

        addRenderableWidget(CycleButton.onOffBuilder(config.showUnranked)
                .withTooltip(v -> Tooltip.create(Component.literal("Shows a grey N/T (Not Tested) on players with no tier")))
                .create(left, y, BUTTON_W, 20, Component.literal("Unranked: N/T"),
                        (b, v) -> set(() -> config.showUnranked = v)));
        addRenderableWidget(CycleButton.onOffBuilder(config.showOwn)
                .create(right, y, BUTTON_W, 20, Component.literal("Your own tag"),
                        (b, v) -> set(() -> config.showOwn = v)));
        y += ROW;

        // A stored value outside REFRESH displays as 60, but the config keeps it until a new pick.
        final int refresh = REFRESH.contains(config.refreshMinutes) ? config.refreshMinutes : 60;
        // 15 shows as 15 min, 120 as 2 h and 360 as 6 h.
        dropdown(left, y, BUTTON_W, "Refresh", REFRESH, refresh,
                    m -> Component.literal(m < 60 ? m + " min" : (m / 60) + " h"),
                    v -> Tooltip.create(Component.literal("How often a player's tiers are rechecked")),
                    v -> set(() -> config.refreshMinutes = v));

        addRenderableWidget(Button.builder(Component.literal("Clear cache"), b -> {
            // Forget looked-up tiers and shown tags.
            ValvaRio.service().clear();
            Tags.clear();
            b.setMessage(Component.literal("Cleared"));
            // Stays disabled until the widgets are rebuilt, so the cache is cleared at most once
            // per build.
            b.active = false;
        }).tooltip(Tooltip.create(Component.literal("Forget every tier looked up so far"))).bounds(right, y, BUTTON_W, 20).build());
        y += ROW;

        // Drawn over by drawDiscordButton
        discord = addRenderableWidget(Button.builder(Component.literal("Discord"), b -> minecraft.setScreenAndShow(new ConfirmLinkScreen((proceed) -> {
            if (proceed) {
                Util.getPlatform().openUri("https://discord.gg/exampleinvite");
            }
            // Returns to this screen whether or not the link was opened.
            minecraft.setScreenAndShow(this);
        }, "https://discord.gg/exampleinvite", true)))
                .bounds(width / 2 - 75, y, 150, 20).build());

        // Anchored 27 pixels above the bottom edge, outside the grid, and goes through onClose so
        // the config is saved.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, this.height - 27, 200, 20).build());
    }

    private void drawDiscordButton(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        // Null until init has run.
        if (discord == null) return;
        beginOverlay(g);
        final int x = discord.getX(), y = discord.getY(), w = discord.getWidth(), h = discord.getHeight();
        // Gets the hoverX pointer, so the button shows no hover while a list is open.
        final boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.fill(x, y, x + w, y + h, 0xFF2F3699);                                   // border
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hover ? 0xFF6D79F6 : 0xFF5865F2); // fill
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, hover ? 0xFF5865F2 : 0xFF4752C4); // bottom shade
        final Component label = Component.empty().append(Tags.discordLogo(true)).append(" Discord");
        // (h - 8) / 2 centres 8-pixel-high text: 6 for a 20-pixel button.
        g.centeredText(font, label, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
        endOverlay(g);
    }

    /** Apply a change, then mark the config as touched. */
    private void set(final Runnable change) {
        change.run();
        // Used by the toggles and most dropdowns; the second-list callback calls touch itself.
        config.touch();
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float delta) {
        // Widgets get hoverX so none shows hover while a dropdown list covers them.
        super.extractRenderState(g, hoverX(mouseX), mouseY, delta);
        g.centeredText(font, Component.empty().append(Tags.logo()).append(" ").append(title), width / 2, 9, 0xFFFFFFFF);
        drawDiscordButton(g, hoverX(mouseX), mouseY);
        // Drawn last with the real pointer so the open list's rows highlight and lie over the link
        // button.
        renderDropdowns(g, mouseX, mouseY);
    }

    @Override
    protected boolean clicked(final double mx, final double my, final int button) {
        // No extra hit areas here, so clicks go on to the vanilla widgets.
        return false;
    }

    @Override
    public void onClose() {
        // Replaces the base onClose: saves first, then hands the interval to the service before
        // leaving.
        config.save();
        ValvaRio.service().setRefreshMinutes(config.refreshMinutes);
        minecraft.setScreenAndShow(parent);
    }
}
