// Stand-in for Minecraft's LocalPlayer (the player at this client); overlay messages go to the console.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.function.Consumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    private final Consumer<Component> overlay;

    public LocalPlayer(ClientLevel level, GameProfile profile, Consumer<Component> overlay) {
        super(level, profile);
        this.overlay = overlay;
    }

    /** The message shown above the hotbar. */
    public void sendOverlayMessage(Component message) {
        overlay.accept(message);
    }
}
