// Stand-in for Minecraft's DynamicTexture: an image uploaded under a label.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage image;
    private final String label;

    /**
     * The image is only held, while the game's texture uploads it to the GPU.
     */
    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label.get();
        this.image = image;
    }

    @Override
    public String toString() {
        return label + " " + image.getWidth() + "x" + image.getHeight();
    }
}
