package dev.valvario.mixin;

import dev.valvario.tag.ChatTags;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {
   /** Puts the sender's tag in front of their name before the line is added. */
   @ModifyVariable(method= {"addMessage(Lnet/minecraft/network/chat/Component;)V"}, at= @At("HEAD"), argsOnly=true)
   private Component valvario$tagSender(Component message) {
      return ChatTags.decorate(message);
   }
}
