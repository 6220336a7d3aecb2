// Stand-in for Minecraft's SoundManager: counts the sounds played; nothing is heard.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private int played;

    public void play(SoundInstance sound) {
        played++;
    }

    public int played() {
        return played;
    }
}
