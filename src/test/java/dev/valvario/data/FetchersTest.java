/*
 * Runs Fetchers.fetch and Fetchers.lookupUuid against canned replies set with Http.on by URL,
 * status, body and an optional header, and counts requests through its asked list. One test feeds
 * every Source its own reply format; the others pin one source's parsing rules, the rate-limit
 * waits, the statuses and bodies that fail, and the name lookup.
 */
package dev.valvario.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class FetchersTest {
    static final UUID ID = UUID.fromString("1b416fa3-dace-490b-9769-fa3c2c2fca69");
    static final String TIERMC = "https://www.tiermc.com/api/v2/profile/";
    static final String MCPVP = "https://www.mcpvp.com/@Quarrydown";

    /** "kit CODE, ..." in kit order. */
    static String tiers(Map<Kit, Tier> m) {
        // For example, a map of sword to HT2 prints as "sword HT2".
        return m.entrySet().stream().map(e -> e.getKey().id() + " " + e.getValue().code()).collect(Collectors.joining(", "));
    }

    static Ranking fetch(Http http, Source s, String name) throws Exception {
        return Fetchers.fetch(http, s, ID, name);
    }

    @Test
    void everySourceReadsItsFormatIntoARanking() throws Exception {
        // The PVPTIERS URL takes the id without dashes, the other id-based URLs keep them, and
        // MCPVP goes by name.
        Http http = new Http()
                .on("https://pvptiers.com/api/profile/1b416fa3dace490b9769fa3c2c2fca69", 200, "{'rankings':{'sword':{'tier':2,'pos':0}}}")
                .on("https://subtiers.net/api/v2/profile/" + ID, 200, "{'rankings':{'bed':{'tier':1,'pos':1}}}")
                .on("https://pvphq.com/api/v1/players/" + ID, 200, "{'ranked':[{'gametype':'AXE','tier':'HT3'}]}")
                .on(MCPVP, 200, "<a class='ranking-kit' data-kit='mace' title='Mace LT4'>")
                .on("https://mctiers.net/api/v2/profile/" + ID, 200, "{'rankings':{'pot':{'tier':5,'pos':0}}}")
                .on(TIERMC + ID, 200, "{'rankings':[{'gamemode':'uhc','tier':'HT5'}]}");
        // Numeric tiers read pos 0 as HT and pos 1 as LT: tier 2 at pos 0 gives HT2, tier 1 at pos
        // 1 gives LT1.
        Map<Source, String> want = Map.of(Source.PVPTIERS, "sword HT2", Source.SUBTIERS, "bed LT1", Source.PVPHQ, "axe HT3",
                Source.MCPVP, "mace LT4", Source.MCTIERS, "pot HT5", Source.TIERMC, "uhc HT5");
        for (Source s : Source.values()) {
            Ranking r = fetch(http, s, "Quarrydown");
            assertTrue(r.found(), s.title);
            assertEquals(want.get(s), tiers(r.tiers()), s.title);
        }
    }

    @Test
    void mctiersStyleReadsPositionsPeaksAndSkipsBadRows() throws Exception {
        Http http = new Http().on("https://mctiers.net/api/v2/profile/" + ID, 200, "{'region':'EU','points':'abc','overall':7,'rankings':{"
                + "'sword':{'tier':1,'pos':0,'peak_tier':1,'peak_pos':0},'axe':{'tier':3,'pos':1,'retired':true,'peak_tier':2,'peak_pos':0},"
                + "'Neth-Pot':{'tier':4},'uhc':{'tier':0,'pos':0},'mace':{'tier':10},'bogus':{'tier':1},'smp':5}}");
        Ranking r = fetch(http, Source.MCTIERS, null);
        // sword tier 1 pos 0 gives HT1, axe tier 3 pos 1 retired gives RLT3, and Neth-Pot with no
        // pos reads as neth_pot LT4; uhc at tier 0, mace at tier 10, the unknown kit and the
        // non-object smp row are dropped, and the output follows kit order, not input order.
        assertEquals("sword HT1, neth_pot LT4, axe RLT3", tiers(r.tiers()));
        // Peaks come from peak_tier and peak_pos, so axe's peak 2 at pos 0 is HT2.
        assertEquals("sword HT1, axe HT2", tiers(r.peaks()));
        assertEquals("EU", r.region());
        // points "abc" is not a number and reads as -1.
        assertEquals(-1, r.points());
        assertEquals(7, r.position());

        // An unregistered URL answers 404, read as a ranking with found false and no tiers, not as
        // an exception.
        Ranking unranked = fetch(http, Source.SUBTIERS, null); // 404
        assertFalse(unranked.found());
        assertTrue(unranked.tiers().isEmpty());
    }

    @Test
    void rateLimitWaitsAreClampedAndOtherStatusesFail() {
        Http http = new Http();
        String url = "https://mctiers.net/api/v2/profile/" + ID;
        // Retry-After seconds become milliseconds held between 2 s and 5 minutes: 30 gives 30000,
        // 600 is cut to 300000 and 0 raised to 2000; an HTTP-date or no header at all gives 15000.
        String[][] cases = {{"30", "30000"}, {"600", "300000"}, {"0", "2000"}, {"Wed, 21 Oct 2026 07:28:00 GMT", "15000"}, {null, "15000"}};
        for (String[] c : cases) {
            // Each on call replaces the earlier reply for that URL, so one Http serves every case.
            if (c[0] == null) http.on(url, 429, new byte[0]); else http.on(url, 429, new byte[0], "Retry-After", c[0]);
            var e = assertThrows(Fetchers.RateLimited.class, () -> fetch(http, Source.MCTIERS, null));
            assertEquals(Long.parseLong(c[1]), e.waitMillis, c[0]);
        }
        // A 503, a truncated body and a JSON array body each fail with a plain IOException, not
        // RateLimited.
        http.on(url, 503, "");
        var e = assertThrows(IOException.class, () -> fetch(http, Source.MCTIERS, null));
        assertFalse(e instanceof Fetchers.RateLimited);
        http.on(url, 200, "{'rankings':");
        assertThrows(IOException.class, () -> fetch(http, Source.MCTIERS, null));
        http.on(url, 200, "[1]");
        assertThrows(IOException.class, () -> fetch(http, Source.MCTIERS, null));
    }

    @Test
    void tiermcFallsBackToTheNameAndKeepsTheBestOfRepeatedKits() throws Exception {
        // The id lookup answers Player Not Found, so the fetch tries again by name.
        Http http = new Http().on(TIERMC + ID, 200, "{'error':'Player Not Found'}")
                .on(TIERMC + "by-name/Quarrydown", 200, "{'current_points':40,'position':3,'rankings':["
                        + "{'gamemode':'sword','tier':'LT2','peak_tier':'HT2'},{'gamemode':'sword','tier':'HT3','peak_tier':'HT1'},"
                        + "{'title':'Pot','tier':'HT1','retired':true},{'gamemode':'nope','tier':'HT1'},{'gamemode':'axe','tier':'bad'}]}");
        Ranking r = fetch(http, Source.TIERMC, "Quarrydown");
        // Of the two sword rows, the better current LT2 beats HT3 and the better peak HT1 beats
        // HT2; a row named only by title Pot maps to pot and retired makes it RHT1, while the
        // unknown kit and the unreadable tier are dropped.
        assertEquals("sword LT2, pot RHT1", tiers(r.tiers()));
        assertEquals("sword HT1", tiers(r.peaks()));
        assertEquals(40, r.points());
        assertEquals(3, r.position());

        http.asked.clear();
        // Without a name, Player Not Found ends as not found after the single id request.
        assertFalse(fetch(http, Source.TIERMC, null).found());
        assertEquals(1, http.asked.size(), "no by-name lookup without a name");

        http.on(TIERMC + ID, 200, "{'error':'Internal error'}");
        // Any other error text in a 200 body throws, not treated as a missing player.
        assertThrows(IOException.class, () -> fetch(http, Source.TIERMC, "Quarrydown"));
    }

    @Test
    void pvphqHonoursPrivacyAndReadsInactiveAsRetired() throws Exception {
        String url = "https://pvphq.com/api/v1/players/" + ID;
        String rows = "'ranked':[{'gametype':'SWORD','tier':'HT2','peakTier':'HT1'},{'gametype':'AXE','tier':'LT3','inactive':true},"
                + "{'gametype':'MACE','tier':'HT1','unranked':true}]}";
        // With countryVisible set, UNITED__STATES_ becomes United States: underscores read as
        // single spaces, the trailing one trimmed, words title-cased.
        Http http = new Http().on(url, 200, "{'country':'UNITED__STATES_','countryVisible':true," + rows);
        Ranking r = fetch(http, Source.PVPHQ, null);
        // inactive marks axe retired as RLT3, and the row flagged unranked is left out.
        assertEquals("sword HT2, axe RLT3", tiers(r.tiers()));
        assertEquals("sword HT1", tiers(r.peaks()));
        assertEquals("United States", r.region());

        http.on(url, 200, "{'country':'UNITED_STATES'," + rows);
        // Without countryVisible the region is null.
        assertNull(fetch(http, Source.PVPHQ, null).region());
    }

    @Test
    void mcpvpTakesTheFirstRowPerKitUpToTheOverallMarker() throws Exception {
        String row = "<a class='ranking-kit' data-kit='%s' title='%s'>";
        // Only the first sword row counts, so HT3 wins over the later LT1, and nothing after the
        // overall row is read, so axe is missing.
        Http http = new Http().on(MCPVP, 200, String.format(row + row + row + row, "sword", "Sword HT3", "sword", "Sword LT1",
                "overall", "Overall HT1", "axe", "Axe HT1"));
        assertEquals("sword HT3", tiers(fetch(http, Source.MCPVP, "Quarrydown").tiers()));

        // A 302 counts as not found, and with no name no request is made at all.
        http.on(MCPVP, 302, "");
        assertFalse(fetch(http, Source.MCPVP, "Quarrydown").found());
        http.asked.clear();
        assertFalse(fetch(http, Source.MCPVP, null).found());
        assertTrue(http.asked.isEmpty());
    }

    @Test
    void mojangLookupAnswersNobodyOrFails() throws Exception {
        String url = "https://api.mojang.com/users/profiles/minecraft/Quarrydown";
        Http http = new Http().on(url, 200, "{'id':'1b416fa3dace490b9769fa3c2c2fca69'}");
        // The undashed id from Mojang comes back as a dashed UUID; 204 means no such player and
        // gives null, while 500 throws.
        assertEquals(ID, Fetchers.lookupUuid(http, "Quarrydown"));
        http.on(url, 204, "");
        assertNull(Fetchers.lookupUuid(http, "Quarrydown"));
        http.on(url, 500, "");
        assertThrows(IOException.class, () -> Fetchers.lookupUuid(http, "Quarrydown"));
    }
}
