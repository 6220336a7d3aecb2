/*
 * Replaces a player's display name with a decorated one when the mod and its nametag option are
 * enabled, the player is a client-side player and their UUID is tagged; in every other case the
 * vanilla name is returned unchanged.
 */
package dev.valvario.mixin;

import dev.valvario.ValvaRio;
import dev.valvario.tag.Tags;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerMixin {
   @Inject(method= {"getDisplayName"}, at= {@At("RETURN")}, cancellable=true)
   private void valvario$tagName(CallbackInfoReturnable<Component> cir) {
      if (ValvaRio.config().enabled && ValvaRio.config().nametags) {
         // The cast through Object is needed because the mixin class is not a Player subtype at
         // compile time.
         final Player self = (Player)(Object)this;
         if (self instanceof AbstractClientPlayer && ValvaRio.tagged(self.getUUID())) {
            cir.setReturnValue(Tags.decorate(self.getUUID(), cir.getReturnValue()));
         }
      }
   }
}
