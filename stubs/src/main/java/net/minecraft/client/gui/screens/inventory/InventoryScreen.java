// Stand-in for Minecraft's inventory screen helper that draws an entity model; here it is recorded.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private InventoryScreen() {}

    /**
     * Only a text description is recorded through g.entity, while the game draws the entity model.
     */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
            int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        String what = entity.getScoreboardName();
        if (entity instanceof AbstractClientPlayer p) {
            var skin = p.getSkin();
            what += " skin " + skin.body().texturePath() + " " + skin.model().name().toLowerCase();
        }
        g.entity("model " + what + " " + (x1 - x0) + "x" + (y1 - y0) + " scale " + scale, x0, y0);
    }
}
