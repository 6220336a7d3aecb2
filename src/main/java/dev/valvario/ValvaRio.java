/*
 * Client entry point that loads the config and builds the tier service and the optional icon
 * loader under the game directory. It then registers key bindings, an end-of-tick handler, the
 * /valvario and /lt commands and the dev hooks. The static config() and service() accessors return
 * null until onInitializeClient has run, so everything else relies on that order. Each client tick
 * shows any screen queued by openLater, handles key presses, prefetches tiers every 20 ticks and
 * saves every 2400. With the fake-players property set, tiers and request redirect every UUID onto
 * one of three demo players.
 */
package dev.valvario;

import com.mojang.blaze3d.platform.InputConstants;

import dev.valvario.data.Kit;
import dev.valvario.data.PlayerTiers;
import dev.valvario.data.Source;
import dev.valvario.data.TierService;
import dev.valvario.tag.Tags;
import dev.valvario.ui.ProfileScreen;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lite Tiers: per-kit/mode player tiers for Fabric.
 */
public final class ValvaRio implements ClientModInitializer {
    public static final String MOD_ID = "valvario";
    public static final Logger LOGGER = LoggerFactory.getLogger("Lite Tiers");
    public static final String DISCORD_URL = "https://chat.example/invite";

    /**
     * Dev-only: maps every player onto the demo players below.
     */
    private static final boolean FAKE_PLAYERS = Boolean.getBoolean("valvario.dev.fakePlayers");
    /**
     * Kept in the same order as DEMO_NAMES, since request pairs the two lists by index.
     */
    private static final java.util.List<UUID> DEMO_UUIDS = java.util.List.of(
        UUID.fromString("00000000-0000-4000-8000-000000000001"),
        UUID.fromString("00000000-0000-4000-8000-000000000002"),
        UUID.fromString("00000000-0000-4000-8000-000000000003"));
    private static final java.util.List<String> DEMO_NAMES = java.util.List.of("DemoAlpha", "DemoBravo", "DemoCharlie");

    private static LiteConfig config;
    private static TierService service;
    /**
     * Set by openLater, then shown and cleared by the tick handler; if several screens are queued
     * within one tick, only the last is shown.
     */
    private static Screen pendingScreen;
    /**
     * Counts runs of the end-of-tick handler and drives the prefetch and save intervals.
     */
    private static int ticks;

    public static LiteConfig config() {
        return config;
    }

    public static TierService service() {
        return service;
    }

    /** Data is always read through this: with fake players on, it maps to a demo player. */
    public static PlayerTiers tiers(UUID uuid) {
        // With fake players on, demo always returns a demo UUID, so lookups only ever see the
        // three demo entries.
        return service.get(FAKE_PLAYERS ? demo(uuid) : uuid);
    }

    /** Whether this player shows a tier at all: only genuine accounts, and our own only if enabled. */
    public static boolean tagged(UUID uuid) {
        if (uuid == null) return false;
        if (!config.showOwn) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && uuid.equals(mc.player.getUUID())) return false;
        }
        // cracked and offline players use synthetic ids, not random v4 uuids
        return FAKE_PLAYERS || uuid.version() == 4;
    }

    /** Queues a fetch; with fake players on, it is made for the matching demo player instead. */
    public static void request(UUID uuid, String name, Set<Source> sources, boolean urgent) {
        if (FAKE_PLAYERS) {
            // demo always returns an element of DEMO_UUIDS, so i is never -1, and the real name is
            // replaced with the demo name at the same index.
            int i = DEMO_UUIDS.indexOf(demo(uuid));
            service.request(DEMO_UUIDS.get(i), DEMO_NAMES.get(i), sources, urgent);
        } else {
            service.request(uuid, name, sources, urgent);
        }
    }

    private static UUID demo(UUID uuid) {
        // Demo UUIDs map to themselves. Other UUIDs pick an entry by hash, with floorMod keeping
        // the index in 0..2 when hashCode is negative; for example, -7 gives 2.
        return DEMO_UUIDS.contains(uuid) ? uuid
            : DEMO_UUIDS.get(Math.floorMod(uuid.hashCode(), DEMO_UUIDS.size()));
    }

    /** Opens a screen on the next client tick. */
    public static void openLater(Screen screen) {
        pendingScreen = screen;
    }

    @Override
    public void onInitializeClient() {
        // Default AWT to headless unless already configured.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        // The config is loaded first because the service setup below reads refreshMinutes and
        // listIcons from it.
        config = LiteConfig.load();
        String version = FabricLoader.getInstance().getModContainer(MOD_ID)
            .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("dev");
        // The mod's version, or dev when the container is missing, is handed to Fetchers before
        // the service is built.
        dev.valvario.data.Fetchers.setVersion(version);
        service = new TierService(FabricLoader.getInstance().getGameDir().resolve(MOD_ID));
        service.setRefreshMinutes(config.refreshMinutes);
        // Icons start only when listIcons is already on at launch; nothing here starts them later.
        if (config.listIcons) {
            dev.valvario.data.Icons.start(FabricLoader.getInstance().getGameDir().resolve(MOD_ID),
                java.net.http.HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(4))
                    .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
                    .build());
        }
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STOPPING
            .register(client -> service.shutdown());

        // All four bindings share one category and are registered with no key assigned (UNKNOWN),
        // so players must bind them themselves.
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"));
        KeyMapping toggle = key("toggle", category);
        KeyMapping cycle = key("cycle", category);
        KeyMapping profile = key("profile", category);
        KeyMapping settings = key("settings", category);

        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
            .register(client -> {
                if (pendingScreen != null) {
                    // The field is cleared before showing so the same screen is not shown again on
                    // the next tick.
                    Screen screen = pendingScreen;
                    pendingScreen = null;
                    client.setScreenAndShow(screen);
                }
                // Each loop drains every press buffered since the last tick. Two toggle presses in
                // one tick flip the setting twice, saving each time, and end where they began.
                while (toggle.consumeClick()) {
                    config.enabled = !config.enabled;
                    config.save();
                    notify(client, Component.translatable(config.enabled ? "valvario.toast.on" : "valvario.toast.off"));
                }
                while (cycle.consumeClick()) cycleKit(client);
                while (profile.consumeClick()) {
                    // The profile opens only when the crosshair is on a player entity; otherwise a
                    // hint appears in the overlay.
                    if (client.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof Player p) {
                        client.setScreenAndShow(new ProfileScreen(null, p.getGameProfile().name()));
                    } else {
                        notify(client, Component.translatable("valvario.toast.look"));
                    }
                }
                while (settings.consumeClick()) {
                    client.setScreenAndShow(new dev.valvario.ui.SettingsScreen(null));
                }

                // At the normal 20 ticks per second, this prefetches once a second and saves every
                // two minutes.
                if (++ticks % 20 == 0) prefetch(client);
                if (ticks % 2400 == 0) service.saveAsync();
            });

        net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback.EVENT.register(
            (dispatcher, registryAccess) -> {
                // /valvario and /lt register identical trees.
                for (String name : new String[] {MOD_ID, "lt"}) {
                    // The bare command and the settings subcommand both open the settings screen
                    // via openLater, which defers it to the next tick; returning 1 reports
                    // success.
                    dispatcher.register(ClientCommands.literal(name)
                        .executes(c -> {
                            openLater(new dev.valvario.ui.SettingsScreen(null));
                            return 1;
                        })
                        .then(ClientCommands.literal("settings").executes(c -> {
                            openLater(new dev.valvario.ui.SettingsScreen(null));
                            return 1;
                        }))
                        .then(ClientCommands.literal("clearcache").executes(c -> {
                            // Clears both the service data and the Tags cache.
                            service.clear();
                            Tags.clear();
                            c.getSource().sendFeedback(Component.translatable("valvario.command.cleared"));
                            return 1;
                        }))
                        .then(ClientCommands.argument("player", com.mojang.brigadier.arguments.StringArgumentType.word())
                            .suggests((c, b) -> {
                                ClientPacketListener connection = Minecraft.getInstance().getConnection();
                                if (connection != null) {
                                    // Suggestions are tab-list names that start with the typed
                                    // text, compared case-insensitively; with no connection, none
                                    // are offered.
                                    String typed = b.getRemaining().toLowerCase(Locale.ROOT);
                                    for (PlayerInfo info : connection.getOnlinePlayers()) {
                                        String n = info.getProfile().name();
                                        if (n != null && n.toLowerCase(Locale.ROOT).startsWith(typed)) b.suggest(n);
                                    }
                                }
                                return b.buildFuture();
                            })
                            .executes(c -> {
                                openLater(new ProfileScreen(null, com.mojang.brigadier.arguments.StringArgumentType.getString(c, "player")));
                                return 1;
                            })));
                }
            });

        // Bench.register does nothing unless the bench property is set.
        DevHooks.register();
        Bench.register();
    }

    /** Warm the cache for everything the client can see. */
    private static void prefetch(Minecraft client) {
        // Nothing is requested while tags are off, while there is no connection, or when no source
        // is shown.
        if (!config.enabled || client.getConnection() == null) return;
        Set<Source> sources = config.shownSources();
        if (sources.isEmpty()) return;
        if (client.level != null) {
            // Players in the loaded level are requested as urgent, then the whole tab list follows
            // as non-urgent, so a nearby player is requested both ways.
            for (Player p : client.level.players()) {
                if (tagged(p.getUUID())) request(p.getUUID(), p.getGameProfile().name(), sources, true);
            }
        }
        for (PlayerInfo info : client.getConnection().getOnlinePlayers()) {
            UUID id = info.getProfile().id();
            if (tagged(id)) request(id, info.getProfile().name(), sources, false);
        }
    }

    private static void cycleKit(Minecraft client) {
        Source source = config.leftSource;
        // With no left source set, there is nothing to cycle.
        if (source == null) return;
        java.util.List<Kit> kits = source.kits;
        Kit current = config.kit(true);
        // Steps through the left source's kits and then back to best. With kits A, B, C: best (i =
        // -1) goes to A, and C (i = 2) goes to best. A kit not found in the list also gives i =
        // -1, and thus A.
        int i = current == null ? -1 : kits.indexOf(current);
        Kit next = i + 1 >= kits.size() ? null : kits.get(i + 1);
        config.leftKit = next == null ? "best" : next.id();
        config.save();
        notify(client, Component.translatable("valvario.toast.kit", source.title,
            next == null ? Component.translatable("valvario.kit.best") : Component.literal(next.title)));
    }

    private static void notify(Minecraft client, Component message) {
        // Shown in the overlay message area; dropped when there is no local player.
        if (client.player != null) client.player.sendOverlayMessage(message);
    }

    private static KeyMapping key(String name, KeyMapping.Category category) {
        // Translation keys take the form key.valvario.<name>.
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key." + MOD_ID + "." + name, InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), category));
    }
}
