/*
 * Unit checks for the value types: Tier codes parsed from text and built from numbers, their sort
 * rank, Kit.of name normalisation, and how Ranking.best picks one kit from a tier map.
 */
package dev.valvario.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class TierKitRankingTest {
    @Test
    void tierCodesParseAndRoundTrip() {
        // Parsing trims and ignores case; a leading R marks retired, and the letter and the number
        // follow.
        assertEquals(new Tier(2, 'L', true), Tier.parse(" rlt2 "));
        assertEquals("RLT2", Tier.parse("RLT2").code());
        assertEquals("MT9", Tier.parse("mt9").code());
        // Each of these is rejected: null, a number outside 1–9, an unknown letter, a doubled R
        // and a missing number.
        for (String bad : new String[] {null, "HT0", "HT10", "XT1", "RRHT1", "HT"}) assertNull(Tier.parse(bad), bad);
        // With position 0 the tier is H, and with position 2 it is L; the flag adds the R.
        assertEquals("HT3", Tier.ofPos(3, 0, false).code());
        assertEquals("RLT3", Tier.ofPos(3, 2, true).code());
        assertNull(Tier.ofPos(0, 0, false));
        assertNull(Tier.ofPos(10, 0, false));
    }

    @Test
    void rankPutsNumberFirstThenPositionThenActiveBeforeRetired() {
        // The tier number sorts first; within a number H comes before M, L and S; within a code,
        // the active tier comes before the retired one.
        List<String> order = List.of("HT1", "RHT1", "MT1", "LT1", "ST1", "RST1", "HT2", "LT5", "HT9");
        List<String> shuffled = Stream.of("HT9", "LT1", "HT2", "RST1", "ST1", "MT1", "LT5", "RHT1", "HT1")
                .map(Tier::parse).sorted(Comparator.comparingInt(Tier::rank)).map(Tier::code).toList();
        assertEquals(order, shuffled);
    }

    @Test
    void kitIdsAreNormalised() {
        assertEquals(Kit.NETH_POT, Kit.of(" Neth-Pot "));
        assertEquals(Kit.NETH_POT, Kit.of("NETHERITE_POT"));
        assertEquals(Kit.DIA_SMP, Kit.of("diamond smp"));
        assertEquals(Kit.CRYSTAL, Kit.of("vanilla"));
        assertNull(Kit.of("overall"));
        assertNull(Kit.of(null));
    }

    @Test
    void bestIsTheStrongestTierAndTheFirstKitOnATie() {
        EnumMap<Kit, Tier> tiers = new EnumMap<>(Kit.class);
        // No tiers gives no best kit.
        assertNull(Ranking.of(tiers, new EnumMap<>(Kit.class), null, -1, -1, 0).best());
        tiers.put(Kit.AXE, Tier.parse("HT2"));
        tiers.put(Kit.MACE, Tier.parse("RLT1"));
        tiers.put(Kit.SWORD, Tier.parse("LT2"));
        // MACE's RLT1 beats HT2 and LT2, because the number counts before the letter and a retired
        // tier still counts.
        assertEquals(Kit.MACE, Ranking.of(tiers, new EnumMap<>(Kit.class), null, -1, -1, 0).best());
        tiers.put(Kit.UHC, Tier.parse("RLT1"));
        // UHC ties MACE on RLT1 and wins, as the first kit in the EnumMap's order.
        assertEquals(Kit.UHC, Ranking.of(tiers, new EnumMap<>(Kit.class), null, -1, -1, 0).best());
    }
}
