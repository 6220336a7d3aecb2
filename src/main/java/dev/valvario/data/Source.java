/*
 * Lists the tier list sites, each with a display title, domain, ARGB accent color, byName flag and
 * ranked kits. Icons gives each source a block of 32 glyph codepoints by ordinal and names its
 * cache folder after the lowercased constant name, so reordering or renaming constants moves
 * glyphs and cached files.
 */
package dev.valvario.data;

import java.util.List;

/**
 * A tier list site: its title, address, accent color, byName flag and the
 * kits it ranks.
 */
public enum Source {
    /**
     * Constant order fixes the glyph blocks: PVPTIERS starts at 0x10E300, SUBTIERS at 0x10E320,
     * and so on.
     */
    PVPTIERS("PvPTiers", "pvptiers.com", 0xFFFF5468, false,
            List.of(Kit.CRYSTAL, Kit.SWORD, Kit.UHC, Kit.POT, Kit.NETH_POT, Kit.SMP, Kit.AXE, Kit.MACE)),
    /**
     * Icons reads this site's icon addresses off its ranking page, and only when one of these
     * kits' cached files needs fetching.
     */
    SUBTIERS("SubTiers", "subtiers.net", 0xFF64D2FF, false, List.of(Kit.TRIDENT, Kit.BED, Kit.CART, Kit.CREEPER, Kit.DIA_SMP, Kit.DIA_CRYSTAL, Kit.ELYTRA, Kit.MANHUNT, Kit.OG_VANILLA, Kit.SPEED, Kit.BOW, Kit.DEBUFF)),
    PVPHQ("PVPHQ", "pvphq.com", 0xFFFFC53F, false, List.of(Kit.SWORD, Kit.AXE, Kit.MACE, Kit.SPEAR, Kit.UHC, Kit.NETH_POT, Kit.POT, Kit.SMP, Kit.DIA_SMP, Kit.CRYSTAL, Kit.CART)),
    MCPVP("MCPVP", "mcpvp.com", 0xFF30D158, true, List.of(Kit.SWORD, Kit.CRYSTAL, Kit.MACE, Kit.SPEAR, Kit.UHC, Kit.POT, Kit.NETH_POT, Kit.SMP, Kit.DIA_SMP, Kit.CART, Kit.CREEPER, Kit.BOW, Kit.SHIELD, Kit.EARLY_GAME, Kit.LATE_GAME, Kit.END_GAME)),
    MCTIERS("MCTiers", "mctiers.net", 0xFF3070EC, false, List.of(Kit.CRYSTAL, Kit.SWORD, Kit.UHC, Kit.POT, Kit.NETH_POT, Kit.SMP, Kit.AXE, Kit.MACE)),
    TIERMC("TierMC", "tiermc.com", 0xFF2563EB, false, List.of(Kit.CRYSTAL, Kit.SWORD, Kit.MACE, Kit.UHC, Kit.POT, Kit.NETH_POT, Kit.AXE, Kit.SMP))
    ;

    public final String title;
    public final String site;
    /**
     * The top byte is alpha, so 0xFF30D158 is fully opaque.
     */
    public final int accent;
    public final boolean byName;
    /**
     * Icons walks this list to decide which icon files to check and download.
     */
    public final List<Kit> kits;

    Source(String title, String site, int accent, boolean byName, List<Kit> kits) {
        this.title = title;
        this.site = site;
        this.accent = accent;
        this.byName = byName;
        this.kits = kits;
    }
}
