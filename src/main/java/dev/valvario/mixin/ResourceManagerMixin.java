package dev.valvario.mixin;

import dev.valvario.data.Icons;
import dev.valvario.data.Kit;
import dev.valvario.data.Source;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Serves the valvario textures/font/icons/ resources from the icon cache, falling back to
 *  vanilla item textures; does nothing while no packs are loaded. */
@Mixin(MultiPackResourceManager.class)
public abstract class ResourceManagerMixin {
   @Shadow
   @Final
   private List<PackResources> packs;

   @Inject(method= {"getResource"}, at= {@At("HEAD")}, cancellable=true)
   private void valvario$icons(Identifier id, CallbackInfoReturnable<Optional<Resource>> cir) {
      // Only valvario icon paths are intercepted. With no packs loaded there is no pack to own
      // the synthetic resource taken from the list below.
      if (!"valvario".equals(id.getNamespace()) || !id.getPath().startsWith(Icons.PATH_PREFIX) || this.packs.isEmpty()) return;
      Object[] parsed = Icons.parse(id.getPath());
      // Paths that Icons.parse rejects fall through to the normal pack lookup.
      if (parsed == null) return;
      Source source = (Source)parsed[0];
      Kit kit = (Kit)parsed[1];

      // The first pack is used only as the nominal owner of the returned Resource.
      PackResources pack = this.packs.get(0);
      Path file = Icons.cached(source, kit);
      if (file != null && Files.isRegularFile(file)) {
         // The stream opens the file lazily, so each open reads the file as it is at that moment.
         cir.setReturnValue(Optional.of(new Resource(pack, () -> Files.newInputStream(file))));
         return;
      }
      // no cached icon: fall back to a vanilla texture; potions get their liquid overlay tinted,
      // and the plain potion item is used if that fails
      ResourceManager self = (ResourceManager)(Object)this;
      String item = Icons.fallbackItem(source, kit);
      if (item.startsWith("potion:")) {
         // These lookups use the default namespace, so they do not re-enter the icon branch of
         // this handler.
         Optional<Resource> bottle = self.getResource(Identifier.withDefaultNamespace("textures/" + item.substring(7) + ".png"));
         Optional<Resource> liquid = self.getResource(Identifier.withDefaultNamespace("textures/item/potion_overlay.png"));
         if (bottle.isPresent() && liquid.isPresent()) {
            try (InputStream b = bottle.get().open(); InputStream l = liquid.get().open()) {
               byte[] png = Icons.tintedPotion(ImageIO.read(b), ImageIO.read(l), 0xF82423);
               cir.setReturnValue(Optional.of(new Resource(pack, () -> new ByteArrayInputStream(png))));
               return;
            } catch (Exception e) {
               // Any read or tint failure falls back to the plain potion texture instead of
               // failing the lookup.
               item = Kit.POT.item;
            }
         } else {
            item = Kit.POT.item;
         }
      }
      // This Optional may be empty if the texture is absent, and it is returned as-is, so the
      // packs are never searched for the valvario path.
      cir.setReturnValue(self.getResource(Identifier.withDefaultNamespace("textures/" + item + ".png")));
   }
}
