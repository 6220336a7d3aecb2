package dev.valvario.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * icon() and Icons.glyph derive code points from ordinals, so inserting or reordering constants
 * shifts every glyph.
 */
public enum Kit {
    CRYSTAL("item/end_crystal", "Crystal", "crystal", "vanilla"),

    SWORD("item/diamond_sword", "Sword", "sword"),
    UHC("item/lava_bucket", "UHC", "uhc"),
    POT("mob_effect/instant_health", "Pot", "pot"),
    NETH_POT("item/netherite_sword", "Neth Pot", "neth_pot", "netherite_pot", "nethop"),
    SMP("item/ender_pearl", "SMP", "smp"),
    AXE("item/diamond_axe", "Axe", "axe"),
    MACE("item/mace", "Mace", "mace"),
    SPEAR("item/arrow", "Spear", "spear", "spear_mace"),
    DIA_SMP("item/diamond_chestplate", "Dia SMP", "dia_smp", "diamond_smp"),
    CART("item/tnt_minecart", "Cart", "cart", "minecart"),
    CREEPER("item/gunpowder", "Creeper", "creeper"),
    BOW("item/bow", "Bow", "bow"),
    SHIELD("item/iron_chestplate", "Shield", "shield"),
    TRIDENT("item/trident", "Trident", "trident"),
    BED("item/fire_charge", "Bed", "bed"),
    ELYTRA("item/elytra", "Elytra", "elytra"),
    MANHUNT("item/compass_00", "Manhunt", "manhunt"),
    SPEED("item/sugar", "Speed", "speed"),
    DEBUFF("item/fermented_spider_eye", "Debuff", "debuff"),
    DIA_CRYSTAL("item/diamond", "Dia Crystal", "dia_crystal"),

    OG_VANILLA("item/totem_of_undying", "OG Vanilla", "og_vanilla"),

    EARLY_GAME("item/wooden_sword", "Early Game", "early_game"),
    LATE_GAME("item/iron_sword", "Late Game", "late_game"),
    END_GAME("item/netherite_chestplate", "End Game", "end_game");

    private static final Map<String, Kit> BY_ID = new HashMap<>();

    static {
        // When two kits list the same id, the later constant wins.
        for (Kit kit : values()) for (String id : kit.ids) BY_ID.put(id, kit);
    }

    /** vanilla texture used as the kit's stand-in icon, e.g. {@code item/end_crystal}, {@code mob_effect/instant_health} */
    public final String item;
    /** display name (the enum constant reads "CART"; this reads "Cart") */
    public final String title;

    private final String[] ids;

    /**
     * ids must be lowercase with underscores, since of() normalizes only the lookup side. The
     * first id is the canonical one.
     */
    Kit(String item, String title, String... ids) {
        this.item = item;
        this.title = title;
        this.ids = ids;
    }

    /** canonical API id for this kit */
    public String id() {
        return ids[0];
    }

    /** private-use glyph for this kit's icon */
    public String icon() {
        // One code point per ordinal from 0x10E000. The 25 kits reach 0x10E018, well below the
        // 0x10E300 block Icons.glyph uses.
        return new String(Character.toChars(0x10E000 + ordinal()));
    }

    /** resolve any of the API ids a provider might use, case-insensitively; spaces and hyphens read as underscores */
    public static Kit of(String id) {
        if (id == null) return null;
        // For example, " Neth-Pot " becomes "neth_pot". Null or unknown ids give null.
        return BY_ID.get(id.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
    }
}
