// Stand-in for Minecraft's CommandBuildContext (an empty placeholder); not the game's code.
package net.minecraft.commands;

public interface CommandBuildContext {
}
