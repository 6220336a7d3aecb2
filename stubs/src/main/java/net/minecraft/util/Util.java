// Stand-in for Minecraft's Util: the platform opens links by printing them.
package net.minecraft.util;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        public void openUri(String uri) {
            System.out.println("[open] " + uri);
        }
    }
}
