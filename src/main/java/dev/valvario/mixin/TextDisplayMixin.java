/*
 * Adds tier tags to the nametag line of a text display riding a client player. At the head of
 * cacheDisplay the vanilla cached layout is dropped when the player's stamp (config revision plus
 * tier version) no longer matches the one it was built for. At return, the line holding the
 * player's profile or scoreboard name is wrapped with the Tags.left and Tags.right sequences, and
 * the widened layout is written back to clientDisplayCache and returned. valvario$applied
 * remembers the last CachedInfo handled, so repeated returns of the same object are not decorated
 * twice.
 */
package dev.valvario.mixin;

import dev.valvario.ValvaRio;
import dev.valvario.data.PlayerTiers;
import dev.valvario.tag.Tags;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Display.TextDisplay.class)
public abstract class TextDisplayMixin {
    /**
     * Vanilla field holding the laid-out lines; the head hook nulls it on a stamp change, and the
     * return hook overwrites it with the decorated layout.
     */
    @Shadow
    private Display.TextDisplay.CachedInfo clientDisplayCache;

    /**
     * Stamp the current decoration state was built against; it is set to 0 when decoration is off,
     * which matches what valvario$stamp returns while the mod is disabled.
     */
    @Unique
    private long valvario$stamp = 0;

    /**
     * The last CachedInfo this hook produced or inspected; a return value identical to it is
     * passed through untouched.
     */
    @Unique
    private Display.TextDisplay.CachedInfo valvario$applied;

    @Inject(method = "cacheDisplay", at = @At("HEAD"))
    private void valvario$checkInvalidation(Display.TextDisplay.LineSplitter splitter, CallbackInfoReturnable<Display.TextDisplay.CachedInfo> cir) {
        Display.TextDisplay self = (Display.TextDisplay) (Object) this;
        AbstractClientPlayer player = valvario$findPlayer(self);
        if (player == null) return;

        long currentStamp = valvario$stamp(player);
        // Example: with config revision 3 and tier version 7 the stamp is (3 << 32) | 7; a tier
        // update to version 8 changes it, so the stale cache is cleared.
        if (clientDisplayCache != null && currentStamp != valvario$stamp) {
            clientDisplayCache = null;
        }
    }

    @Inject(method = "cacheDisplay", at = @At("RETURN"), cancellable = true)
    private void valvario$decorateCache(Display.TextDisplay.LineSplitter splitter, CallbackInfoReturnable<Display.TextDisplay.CachedInfo> cir) {
        Display.TextDisplay self = (Display.TextDisplay) (Object) this;
        Display.TextDisplay.CachedInfo info = cir.getReturnValue();
        // Skipping an already handled object keeps the tags from being prepended and appended
        // again on every call.
        if (info == null || info == valvario$applied) return;

        AbstractClientPlayer player = valvario$findPlayer(self);
        if (player == null) return;

        String name = player.getGameProfile().name();
        
        // Decoration is off for this player, so the layout is marked handled and left as vanilla
        // built it.
        if (!ValvaRio.config().enabled || !ValvaRio.config().nametags || !ValvaRio.tagged(player.getUUID())) {
            valvario$stamp = 0;
            valvario$applied = info;
            return;
        }

        Component left = Tags.left(player.getUUID());
        Component right = Tags.right(player.getUUID());
        // With no tag on either side there is nothing to add, but the stamp is recorded so a later
        // tier change is still noticed.
        if (left == null && right == null) {
            valvario$stamp = valvario$stamp(player);
            valvario$applied = info;
            return;
        }
        List<Display.TextDisplay.CachedLine> lines = info.lines();
        // An empty layout is returned as is without being marked handled, so it is inspected again
        // on the next call.
        if (lines.isEmpty()) return;

        Font font = Minecraft.getInstance().font;
        int leftWidth = left != null ? font.width(left) : 0;
        int rightWidth = right != null ? font.width(right) : 0;
        FormattedCharSequence leftSeq = left != null ? left.getVisualOrderText() : null;
        FormattedCharSequence rightSeq = right != null ? right.getVisualOrderText() : null;

        String scoreboardName = player.getScoreboardName().toLowerCase(Locale.ROOT);
        String profileName = name != null ? name.toLowerCase(Locale.ROOT) : "";

        int targetLineIndex = -1;
        // Takes the first line whose lowercased text contains either name; empty names are
        // skipped, since every string contains the empty string.
        for (int i = 0; i < lines.size(); i++) {
            Display.TextDisplay.CachedLine l = lines.get(i);
            String text = valvario$getText(l.contents()).toLowerCase(Locale.ROOT);
            if ((!profileName.isEmpty() && text.contains(profileName)) ||
                (!scoreboardName.isEmpty() && text.contains(scoreboardName))) {
                targetLineIndex = i;
                break;
            }
        }

        // No line carries the name, so the layout is accepted undecorated for this stamp.
        if (targetLineIndex == -1) {
            valvario$stamp = valvario$stamp(player);
            valvario$applied = info;
            return;
        }

        Display.TextDisplay.CachedLine targetLine = lines.get(targetLineIndex);
        String lineRaw = valvario$getText(targetLine.contents());
        // Stops a second decoration when the line already starts or ends with the tag text, or
        // contains a badge glyph.
        if (valvario$alreadyDecorated(lineRaw, left, right)) {
            valvario$stamp = valvario$stamp(player);
            valvario$applied = info;
            return;
        }

        FormattedCharSequence newSeq = targetLine.contents();
        // Widths add up: a 40-wide line with a 12-wide left tag and a 10-wide right tag becomes
        // 62.
        int newLineWidth = targetLine.width();

        if (leftSeq != null) {
            newSeq = FormattedCharSequence.composite(leftSeq, newSeq);
            newLineWidth += leftWidth;
        }
        if (rightSeq != null) {
            newSeq = FormattedCharSequence.composite(newSeq, rightSeq);
            newLineWidth += rightWidth;
        }

        // Copies the list before replacing the target line, so the CachedInfo returned by vanilla
        // keeps its own lines.
        List<Display.TextDisplay.CachedLine> newLines = new ArrayList<>(lines);
        newLines.set(targetLineIndex, new Display.TextDisplay.CachedLine(newSeq, newLineWidth));

        // The decorated line may now be the widest, so the overall width is recomputed as the
        // maximum over all lines.
        int maxWidth = 0;
        for (Display.TextDisplay.CachedLine l : newLines) maxWidth = Math.max(maxWidth, l.width());

        Display.TextDisplay.CachedInfo newInfo = new Display.TextDisplay.CachedInfo(newLines, maxWidth);
        clientDisplayCache = newInfo;
        valvario$applied = newInfo;
        valvario$stamp = valvario$stamp(player);
        cir.setReturnValue(newInfo);
    }

    // Config revision in the high 32 bits, player tier version in the low 32 bits.
    @Unique
    private static long valvario$stamp(AbstractClientPlayer player) {
        if (!ValvaRio.config().enabled) return 0;
        PlayerTiers tiers = ValvaRio.tiers(player.getUUID());
        // Masking keeps a negative tier version from sign-extending into the revision bits; for
        // example, version -1 fills only the low 32 bits. Without tiers the stamp is 0.
        return tiers == null ? 0 : ((long) ValvaRio.config().revision() << 32) | (tiers.version() & 0xffffffffL);
    }

    @Unique
    private static AbstractClientPlayer valvario$findPlayer(Display.TextDisplay self) {
        // The root vehicle is checked first, then the direct vehicle; a display on anything other
        // than a client player yields null.
        var root = self.getRootVehicle();
        if (root instanceof AbstractClientPlayer p) return p;
        var vehicle = self.getVehicle();
        if (vehicle instanceof AbstractClientPlayer p) return p;
        return null;
    }

    @Unique
    private static String valvario$getText(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        // Flattens the sequence to plain code points, dropping styles, so names and tag text can
        // be matched as strings.
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    @Unique
    private static boolean valvario$alreadyDecorated(String line, Component left, Component right) {
        // Left and right tags from Tags carry a padding space, and it is part of the matched text.
        if (left != null && line.startsWith(left.getString())) return true;
        if (right != null && line.endsWith(right.getString())) return true;
        for (int i = 0; i < line.length(); ) {
            int cp = line.codePointAt(i);
            // Private-use glyph range used by the tag badges and icons
            if (cp >= 0x10E200 && cp <= 0x10E24F) return true;
            i += Character.charCount(cp);
        }
        return false;
    }
}
