// Stand-in for Minecraft's InputConstants (key codes); not the game's code.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }
    }

    private InputConstants() {}
}
