// Stand-in for Minecraft's ClientAsset textures.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/**
 * texturePath is never derived from id.
 */
public interface ClientAsset {
    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {}
}
