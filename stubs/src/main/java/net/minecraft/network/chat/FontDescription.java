// Stand-in for Minecraft's FontDescription (which font a text part uses); not the game's code.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {

    record Resource(Identifier id) implements FontDescription {
    }
}
