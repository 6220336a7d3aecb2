package dev.valvario.data;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * One source's view of one player: a tier per kit that was ranked, plus peak tiers where the
 * source keeps history.
 *
 * @param fetchedAt  System.currentTimeMillis() of the fetch; drives the cache refresh interval.
 */
public record Ranking(
        boolean found,
        Map<Kit, Tier> tiers,
        Map<Kit, Tier> peaks,
        String region,
        int points,
        int position,
        long fetchedAt
) {

    /** A checked miss: this player has no listed ranks. */
    public static Ranking none(long now) {
        return new Ranking(false, Map.of(), Map.of(), null, -1, -1, now);
    }

    public static Ranking of(EnumMap<Kit, Tier> tiers, EnumMap<Kit, Tier> peaks, String region, int points, int position, long now) {
        return new Ranking(!tiers.isEmpty(), Collections.unmodifiableMap(tiers), Collections.unmodifiableMap(peaks), region, points, position, now);
    }

    /** The kit with this player's strongest tier; null when nothing is ranked. */
    public Kit best() {
        Kit best = null;
        int bestRank = Integer.MAX_VALUE;
        for (Map.Entry<Kit, Tier> e : tiers.entrySet()) {
            int r = e.getValue().rank();
            if (r < bestRank) { best = e.getKey(); bestRank = r; }
        }
        return best;
    }

    public Ranking withFetchedAt(long time) {
        return new Ranking(found, tiers, peaks, region, points, position, time);
    }
}
