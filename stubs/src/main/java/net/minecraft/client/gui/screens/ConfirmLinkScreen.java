// Stand-in for Minecraft's link confirmation screen: the link and two buttons, Open and Cancel.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final String url;

    /**
     * The trusted flag is ignored here, while the game's screen uses it to decide whether to show
     * a warning.
     */
    public ConfirmLinkScreen(Consumer<Boolean> callback, String url, boolean trusted) {
        super(Component.literal("Open this link?"));
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected void init() {
        // Only Open and Cancel are built, while the game's screen also has a button that copies
        // the link.
        addRenderableWidget(Button.builder(Component.literal("Open"), b -> callback.accept(true))
                .bounds(width / 2 - 155, height / 2 + 20, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> callback.accept(false))
                .bounds(width / 2 + 5, height / 2 + 20, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.centeredText(font, title, width / 2, height / 2 - 20, 0xFFFFFFFF);
        g.centeredText(font, Component.literal(url), width / 2, height / 2 - 5, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
