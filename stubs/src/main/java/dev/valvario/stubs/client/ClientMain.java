// The client stand-in (plays Minecraft): a local player in a level with an online player list,
// 20 ticks a second, screens, resources and fonts; typed lines on standard input drive it. Not the game.
package dev.valvario.stubs.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.terraformersmc.modmenu.api.ModMenuApi;
import dev.valvario.stubs.loader.LoaderState;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Display;
import net.minecraft.world.phys.EntityHitResult;

public final class ClientMain {
    /** The local player's account: a genuine (version 4) UUID. */
    private static final UUID LOCAL_ID = UUID.fromString("5f2b9c1e-7d4a-4c3b-9e8f-1a2b3c4d5e6f");

    private final Minecraft mc = new Minecraft();
    private final ChatComponent chat = new ChatComponent();
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource source = new FabricClientCommandSource() {
        public void sendFeedback(Component message) {
            out("feedback", show(message));
        }

        public void sendError(Component message) {
            out("error", show(message));
        }
    };
    private final List<Object> modMenu = new ArrayList<>();
    private final Map<String, Display.TextDisplay> displays = new HashMap<>();
    private MultiPackResourceManager resources;
    private int nextId = 100;

    public static void main(String[] args) throws Exception {
        new ClientMain().run();
    }

    private void run() throws Exception {
        ClassLoader loader = ClientMain.class.getClassLoader();
        for (String name : LoaderState.entrypoints("client")) {
            ((ClientModInitializer) loader.loadClass(name).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        for (String name : LoaderState.entrypoints("modmenu")) {
            modMenu.add(loader.loadClass(name).getDeclaredConstructor().newInstance());
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        loadResources();

        mc.level = new ClientLevel();
        mc.setConnection(new ClientPacketListener());
        GameProfile me = new GameProfile(LOCAL_ID, System.getProperty("valvario.stub.name", "Player"));
        mc.player = new LocalPlayer(mc.level, me, m -> out("overlay", show(m)));
        mc.level.addEntity(mc.player);
        mc.getConnection().add(new PlayerInfo(me));
        out("client", "joined as " + me.name() + " " + me.id());

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
                // the console is gone: stop as at its end
            }
            input.add("quit");
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        int waiting = 0;
        while (mc.isRunning()) {
            long start = System.nanoTime();
            if (waiting > 0) {
                waiting--;
            } else {
                String line = input.poll();
                if (line != null && !line.isBlank()) waiting = command(line.trim());
            }
            mc.tick();
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) Thread.sleep(sleep);
        }
        mc.setScreenAndShow(null);
        mc.close();
        out("client", "stopped");
        System.out.flush();
    }

    /** The mods' assets over the vanilla stand-in pack; their languages; then every font's bitmaps. */
    private void loadResources() throws Exception {
        List<PackResources> packs = new ArrayList<>();
        packs.add(Packs.folder("vanilla", Path.of(System.getProperty("valvario.stub.vanilla", "stubs/vanilla"))));
        for (LoaderState.ModInfo mod : LoaderState.MODS.values()) packs.add(Packs.jar(mod.id(), mod.jar()));
        resources = new MultiPackResourceManager(packs);
        List<InputStream> langs = new ArrayList<>();
        for (PackResources pack : packs) {
            for (Identifier id : pack.listResources("lang/en_us.json")) langs.add(pack.getResource(id).get());
        }
        Language.load(langs);

        int loaded = 0;
        List<String> missing = new ArrayList<>();
        for (PackResources pack : packs) {
            for (Identifier font : pack.listResources("font/")) {
                if (!font.getPath().endsWith(".json")) continue;
                JsonObject json;
                try (InputStream in = pack.getResource(font).get()) {
                    json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                for (JsonElement p : json.getAsJsonArray("providers")) {
                    JsonObject provider = p.getAsJsonObject();
                    // Only bitmap providers are checked; the game's font files can also name
                    // reference, space, ttf and unihex providers, which this count leaves out.
                    if (!"bitmap".equals(provider.get("type").getAsString())) continue;
                    Identifier file = Identifier.parse(provider.get("file").getAsString());
                    Identifier texture = file.withPath("textures/" + file.getPath());
                    if (image(texture) != null) loaded++;
                    else missing.add(texture.toString());
                }
            }
        }
        out("fonts", loaded + " glyph textures loaded, " + missing.size() + " missing" + (missing.isEmpty() ? "" : ": " + missing));
    }

    private BufferedImage image(Identifier id) {
        Optional<Resource> r = resources.getResource(id);
        if (r.isEmpty()) return null;
        try (InputStream in = r.get().open()) {
            return ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Runs one console line; returns the ticks to wait before the next. */
    private int command(String line) {
        String[] w = line.split(" ");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        try {
            switch (w[0]) {
                case "wait" -> {
                    return Integer.parseInt(w[1]);
                }
                case "quit" -> mc.stop();
                case "suggest" -> out("suggest", dispatcher.getCompletionSuggestions(dispatcher.parse(rest, source)).join()
                        .getList().stream().map(Suggestion::getText).collect(Collectors.joining(" ")));
                case "key" -> key(w[1]);
                case "join" -> join(w[1], w.length > 2 ? UUID.fromString(w[2]) : UUID.randomUUID());
                case "leave" -> {
                    mc.getConnection().remove(w[1]);
                    AbstractClientPlayer p = player(w[1]);
                    if (p != null) mc.level.removeEntity(p.getId());
                }
                case "look" -> {
                    AbstractClientPlayer p = w.length > 1 ? player(w[1]) : null;
                    mc.hitResult = p != null ? new EntityHitResult(p) : null;
                }
                case "chat" -> {
                    chat.addMessage(Component.literal(rest));
                    List<Component> lines = chat.lines();
                    out("chat", show(lines.get(lines.size() - 1)));
                }
                case "names" -> {
                    for (AbstractClientPlayer p : mc.level.players()) out("name", show(p.getDisplayName()));
                }
                case "tab" -> {
                    for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) out("tab", show(tabList.getNameForDisplay(info)));
                }
                case "display" -> display(w[1], rest.substring(w[1].length()).trim());
                case "screen" -> screen();
                case "click" -> mouse(w, () -> mc.screen.mouseClicked(new MouseButtonEvent(mc.mouseX, mc.mouseY, 0), false));
                case "scroll" -> mouse(w, () -> mc.screen.mouseScrolled(mc.mouseX, mc.mouseY, 0, Double.parseDouble(w[3])));
                case "esc" -> {
                    if (mc.screen != null) mc.screen.onClose();
                }
                case "modmenu" -> {
                    for (Object api : modMenu) mc.setScreenAndShow(((ModMenuApi) api).getModConfigScreenFactory().create(mc.screen));
                }
                case "resource" -> {
                    BufferedImage img = image(Identifier.parse(w[1]));
                    out("resource", w[1] + (img == null ? " absent" : " " + img.getWidth() + "x" + img.getHeight()
                            + " centre " + Integer.toHexString(img.getRGB(img.getWidth() / 2, img.getHeight() / 2))));
                }
                default -> {
                    if (!line.startsWith("/")) throw new IllegalArgumentException("unknown line: " + line);
                    dispatcher.execute(line.substring(1), source);
                }
            }
        } catch (CommandSyntaxException e) {
            out("error", e.getMessage());
        } catch (RuntimeException e) {
            out("error", e.toString());
        }
        return 0;
    }

    private void key(String name) {
        for (KeyMapping k : KeyMappingHelper.MAPPINGS) {
            if (k.getName().endsWith("." + name)) k.click();
        }
    }

    private void join(String name, UUID id) {
        GameProfile profile = new GameProfile(id, name);
        mc.getConnection().add(new PlayerInfo(profile));
        RemotePlayer p = new RemotePlayer(mc.level, profile);
        p.setId(nextId++);
        p.setPos(mc.player.getX(), mc.player.getY(), mc.player.getZ() + 3);
        mc.level.addEntity(p);
        out("join", name + " " + id);
    }

    private AbstractClientPlayer player(String name) {
        for (AbstractClientPlayer p : mc.level.players()) if (p.getGameProfile().name().equals(name)) return p;
        return null;
    }

    /** A text display riding the player; "\n" in the text breaks lines. It is kept, so a second line reuses it. */
    private void display(String name, String text) {
        AbstractClientPlayer p = player(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        Display.TextDisplay d = displays.computeIfAbsent(name, n -> {
            Display.TextDisplay created = new Display.TextDisplay();
            created.startRiding(p);
            mc.level.addEntity(created);
            return created;
        });
        String shown = text.replace("\\n", "\n");
        if (!d.getText().getString().equals(shown)) d.setText(Component.literal(shown));
        // The splitter ignores the width it is given and breaks only at newlines, so long text
        // stays on one line, unlike the game's text display renderer, which wraps at the line
        // width.
        Display.TextDisplay.CachedInfo info = d.cacheDisplay((t, width) -> {
            List<Display.TextDisplay.CachedLine> lines = new ArrayList<>();
            for (String l : t.getString().split("\n")) {
                lines.add(new Display.TextDisplay.CachedLine(FormattedCharSequence.forward(l, t.getStyle()), mc.font.width(l)));
            }
            return new Display.TextDisplay.CachedInfo(lines, lines.stream().mapToInt(Display.TextDisplay.CachedLine::width).max().orElse(0));
        });
        for (Display.TextDisplay.CachedLine l : info.lines()) out("display", show(l.contents()) + "  (width " + l.width() + ")");
    }

    private void screen() {
        if (mc.screen == null) {
            out("screen", "none");
            return;
        }
        out("screen", mc.screen.getClass().getSimpleName() + " \"" + mc.screen.getTitle().getString() + "\"");
        GuiGraphicsExtractor frame = mc.lastFrame;
        if (frame == null) return;
        int fills = 0;
        for (GuiGraphicsExtractor.Op op : frame.ops) {
            switch (op.kind()) {
                case "fill" -> fills++;
                case "text" -> out("screen", String.format("%.0f,%.0f %s", op.x(), op.y(), show(op.text())));
                default -> out("screen", String.format("%.0f,%.0f %s %s", op.x(), op.y(), op.kind(), op.what()));
            }
        }
        out("screen", fills + " fills");
    }

    private void mouse(String[] w, java.util.function.BooleanSupplier action) {
        mc.mouseX = Integer.parseInt(w[1]);
        mc.mouseY = Integer.parseInt(w[2]);
        if (mc.screen == null) throw new IllegalStateException("no screen");
        out(w[0], action.getAsBoolean() ? "handled" : "not handled");
    }

    private static String show(Component text) {
        return show(text.getVisualOrderText());
    }

    /** The text as a player reads it; private-use glyphs (badges, icons) as <U+XXXX> marks. */
    private static String show(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.accept((i, style, cp) -> {
            if (Character.getType(cp) == Character.PRIVATE_USE) sb.append(String.format("<U+%X>", cp));
            else sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }

    private static void out(String kind, String text) {
        System.out.println("[" + kind + "] " + text);
    }
}
