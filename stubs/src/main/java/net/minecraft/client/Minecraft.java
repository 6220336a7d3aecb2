// Stand-in for Minecraft's client: a player in a level, a connection, screens, ticks; not the game's code.
// The console driver (dev.valvario.stubs.client) runs it; rendering is only recorded.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public Screen screen;
    private ClientPacketListener connection;
    private final Window window = new Window();
    private final TextureManager textures = new TextureManager();
    private final SoundManager sounds = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    /** What the open screen drew in its last frame. */
    public GuiGraphicsExtractor lastFrame;
    public int mouseX, mouseY;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textures;
    }

    public SoundManager getSoundManager() {
        return sounds;
    }

    /** The old screen is removed, the new one is initialised at the window's GUI size. */
    public void setScreenAndShow(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        lastFrame = null;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Runs the task on the client thread at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getFps() {
        return 20;
    }

    /** One client tick: queued tasks, entities, the mods' end-of-tick handlers, then one frame of the screen. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        if (level != null) for (Entity e : level.entities()) e.tickCount++;
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (screen != null) {
            GuiGraphicsExtractor g = new GuiGraphicsExtractor();
            screen.extractRenderState(g, mouseX, mouseY, 1f);
            lastFrame = g;
        }
    }

    /** Called once when the loop ends. */
    public void close() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }
}
