// Stand-in for Minecraft's KeyMapping: counts presses and hands them out one by one; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.category = category;
        // type and key are the default binding; the stand-in presses mappings by name
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    /** One press, as the keyboard handler records it. */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
