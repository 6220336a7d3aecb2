// Stand-in for Minecraft's chat window: the lines added, newest last.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> lines = new ArrayList<>();

    public void addMessage(Component message) {
        lines.add(message);
    }

    public List<Component> lines() {
        return lines;
    }
}
