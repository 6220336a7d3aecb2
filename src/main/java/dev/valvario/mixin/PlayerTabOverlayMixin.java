/*
 * Decorates a player's name in the tab list, looked up by profile UUID, when the mod and its
 * tab-list option are enabled and that UUID is tagged.
 */
package dev.valvario.mixin;

import dev.valvario.ValvaRio;
import dev.valvario.tag.Tags;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin {
   @Inject(method= {"getNameForDisplay"}, at= {@At("RETURN")}, cancellable=true)
   private void valvario$tagName(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
      // Unlike the nametag hook, there is no client-player check here; the PlayerInfo profile id
      // alone decides.
      if (ValvaRio.config().enabled && ValvaRio.config().tabList && ValvaRio.tagged(info.getProfile().id())) {
         cir.setReturnValue(Tags.decorate(info.getProfile().id(), cir.getReturnValue()));
      }
   }
}
