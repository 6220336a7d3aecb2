/*
 * Builds per-player tier tag components and caches them by UUID, rebuilding an entry when the
 * config revision or the player's tier version changes. left, right and decorate all read through
 * cached(), which asks side() to pick a ranking from the configured source for each side. side()
 * resolves a kit tier with optional fallback to the best kit, handles unranked, retired and peak
 * tiers, and tag() renders the result as a coloured code or a private-use badge glyph.
 */
package dev.valvario.tag;

import dev.valvario.LiteConfig;
import dev.valvario.ValvaRio;
import dev.valvario.data.Icons;
import dev.valvario.data.Kit;
import dev.valvario.data.PlayerTiers;
import dev.valvario.data.Ranking;
import dev.valvario.data.Source;
import dev.valvario.data.Tier;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

public final class Tags {
    private static final Identifier DEFAULT_FONT = Identifier.withDefaultNamespace("default");
    private static final Style GLYPHS = glyphStyle();
    /**
     * Plain-text style on the default font, used for tier codes and the unranked and peak markers.
     */
    private static final Style CODE = font(Style.EMPTY, DEFAULT_FONT);

    /**
     * Entries are created on first lookup and removed only by clear().
     */
    private static final Map<UUID, Cached> cache = new ConcurrentHashMap<>();

    private static final class Cached {
        /**
         * The -1 starting values make the first cached() call build the tags, unless the config
         * revision and tier version are both -1.
         */
        int revision = -1;
        int version = -1;
        @org.jspecify.annotations.Nullable Component left;
        @org.jspecify.annotations.Nullable Component right;
    }

    private Tags() {
    }

    public static Component decorate(UUID uuid, Component original) {
        Cached c = cached(uuid);
        if (c == null || c.left == null && c.right == null) return original;

        MutableComponent out = Component.empty();
        if (c.left != null) out.append(c.left);
        out.append(original);
        if (c.right != null) out.append(c.right);
        return out;
    }

    public static @org.jspecify.annotations.Nullable Component left(UUID uuid) {
        Cached c = cached(uuid);
        return c == null ? null : c.left;
    }

    public static @org.jspecify.annotations.Nullable Component right(UUID uuid) {
        Cached c = cached(uuid);
        return c == null ? null : c.right;
    }

    public static void clear() {
        cache.clear();
    }

    private static @org.jspecify.annotations.Nullable Cached cached(UUID uuid) {
        PlayerTiers playerTiers = ValvaRio.tiers(uuid);
        if (playerTiers == null) return null;

        LiteConfig config = ValvaRio.config();
        // The entry is reused and updated in place, so left, right and decorate see the same
        // rebuilt components.
        Cached c = cache.computeIfAbsent(uuid, u -> new Cached());
        int version = playerTiers.version();

        if (c.revision != config.revision() || c.version != version) {
            Component left = side(playerTiers, config.leftSource, config.kit(true), config);
            Component right = side(playerTiers, config.rightSource, config.kit(false), config);
            // Padding goes on the side facing the name: the left tag gets a trailing space and the
            // right tag a leading one.
            c.left = left == null ? null : Component.empty().append(left).append(" ");
            c.right = right == null ? null : Component.empty().append(" ").append(right);
            c.revision = config.revision();
            c.version = version;
        }

        return c;
    }

    private static @org.jspecify.annotations.Nullable Component side(PlayerTiers playerTiers, @org.jspecify.annotations.Nullable Source source, @org.jspecify.annotations.Nullable Kit wanted, LiteConfig config) {
        if (source == null) return null;

        Ranking ranking = playerTiers.get(source);
        if (ranking == null) return null;
        // The player is known but has no ranking found at this source.
        if (!ranking.found()) return config.showUnranked ? unranked(config.style) : null;

        Kit kit = wanted;
        Tier tier = kit == null ? null : ranking.tiers().get(kit);
        // Falls back to the best kit when no kit was requested, or when the requested kit has no
        // tier and fallbackToBest is on.
        if (tier == null && (kit == null || config.fallbackToBest)) {
            kit = ranking.best();
            tier = kit == null ? null : ranking.tiers().get(kit);
        }

        // Retired tiers are treated like a missing tier unless showRetired is set.
        if (tier == null || tier.retired() && !config.showRetired) {
            return config.showUnranked ? unranked(config.style) : null;
        }

        Tier peak = config.peakTiers ? ranking.peaks().get(kit) : null;
        // The peak is shown only when its rank() value is strictly lower than the current tier's,
        // and it is marked with a grey " PT" suffix.
        if (peak != null && peak.rank() < tier.rank()) {
            return tag(source, kit, peak, config.style, config.icons).append(Component.literal(" PT").setStyle(CODE.withColor(0xD4D7DD)));
        }

        return tag(source, kit, tier, config.style, config.icons);
    }

    public static MutableComponent tag(Source source, @org.jspecify.annotations.Nullable Kit kit, Tier tier, LiteConfig.Style style, boolean icon) {
        MutableComponent out = Component.empty();
        if (icon && kit != null) out.append(icon(source, kit));

        int color = TierColors.of(tier);
        String code = tier.code();

        if (style == LiteConfig.Style.TEXT) {
            // Masking drops any alpha bits so that only the RGB colour is applied.
            out.append(Component.literal(code).setStyle(CODE.withColor(color & 0xFFFFFF)));
            return out;
        }

        out.append(Component.literal(badge(tier)).setStyle(GLYPHS));
        return out;
    }

    public static Component icon(@org.jspecify.annotations.Nullable Source source, Kit kit) {
        // Uses the source-specific glyph from Icons when a source is given and listIcons is
        // enabled, otherwise the kit's own icon.
        boolean own = source != null && ValvaRio.config().listIcons;
        return Component.literal(own ? Icons.glyph(source, kit) : kit.icon()).setStyle(GLYPHS);
    }

    public static Component logo() {
        return Component.literal(glyph(0x10E240)).setStyle(GLYPHS);
    }

    public static Component discordLogo(boolean white) {
        return Component.literal(glyph(white ? 0x10E242 : 0x10E241)).setStyle(GLYPHS);
    }

    public static MutableComponent unranked(LiteConfig.Style style) {
        if (style == LiteConfig.Style.TEXT) {
            return Component.literal("N/T").setStyle(CODE.withColor(0x8E939C));
        }
        return Component.literal(glyph(0x10E230)).setStyle(GLYPHS);
    }

    private static String glyph(int codePoint) {
        return new String(Character.toChars(codePoint));
    }

    // Badge glyphs: 4 positions per tier number, each with a normal and a retired variant.
    private static String badge(Tier tier) {
        // Any position letter other than H, M or L maps to slot 3.
        int pos = switch (tier.position()) {
            case 'H' -> 0;
            case 'M' -> 1;
            case 'L' -> 2;
            default -> 3;
        };

        int n = Math.max(1, Math.min(tier.number(), 6));
        // Tier numbers are clamped to 1..6. Example: position 'M' (slot 1), number 2, not retired
        // gives (1*4+1)*2 = 10, i.e. 0x10E20A; the highest value is 0x10E22F.
        return glyph(0x10E200 + ((n - 1) * 4 + pos) * 2 + (tier.retired() ? 1 : 0));
    }

    private static Style glyphStyle() {
        return font(Style.EMPTY, DEFAULT_FONT).withColor(0xFFFFFF).withShadowColor(0xFF000000); // ARGB: opaque black
    }

    public static Style font(Style style, Identifier font) {
        return style.withFont(new FontDescription.Resource(font));
    }
}
