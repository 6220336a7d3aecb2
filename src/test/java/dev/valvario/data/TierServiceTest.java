/*
 * Tests TierService on a temporary dir. start() writes a cache.json that the service loads on
 * another thread, so the tests poll with until(). Since the service's own client fails every
 * fetch, rankings come only from the cache, from failures, or from the fake Http set into the
 * private http field by reflection. The tests cover due and not-due fetches, the retry delay after
 * a failure, sources that need a player name, a reload after restart, and holding a rate-limited
 * fetch in the queue until its pause ends.
 */
package dev.valvario.data;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The service's own HttpClient reaches nothing here (surefire points it at a hosts file that does not exist): every fetch fails. */
class TierServiceTest {
    static final UUID FRESH = UUID.fromString("00000000-0000-4000-8000-00000000000a");
    static final UUID STALE = UUID.fromString("00000000-0000-4000-8000-00000000000b");
    static final Set<Source> PVPTIERS = Set.of(Source.PVPTIERS);

    @TempDir
    Path dir;

    /**
     * FRESH is stamped with t, while STALE is stamped 1000 ms after the epoch, so it is always
     * due.
     */
    TierService start(long t) throws Exception {
        // Loading must drop the unknown kit "bogus", the bad tier "XX" and the unknown source
        // NOPE; the tests expect only "sword HT2". MCTIERS is stored as not found.
        String list = "{'PVPTIERS':{'t':%d,'found':true,'kits':{'sword':'HT2','bogus':'HT1','axe':'XX'},'peaks':{'sword':'LT1'},'region':'EU','points':12,'position':3},"
                + "'MCTIERS':{'t':%d,'found':false},'NOPE':{'t':1}}";
        // Besides the two players, a key that is not a UUID is present and must not stop loading.
        Files.writeString(dir.resolve("cache.json"), ("{'" + FRESH + "':{'name':'Fresh','lists':" + String.format(list, t, t) + "},"
                + "'" + STALE + "':{'name':'Stale','lists':" + String.format(list, 1000, 1000) + "},'not-a-uuid':{'lists':{}}}").replace('\'', '"'));
        TierService s = new TierService(dir);
        // Waits until both players and both of their sources have loaded.
        until(() -> loaded(s, FRESH) && loaded(s, STALE));
        return s;
    }

    /** The cache file loads on another thread, a player before their rankings. */
    static boolean loaded(TierService s, UUID id) {
        return s.get(id) != null && s.get(id).get(Source.PVPTIERS) != null && s.get(id).get(Source.MCTIERS) != null;
    }

    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds, then fails with "timed out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    @Test
    void onlyDueRankingsAreFetchedAndAFailureKeepsTheOldOneDueAgainInFiveMinutes() throws Exception {
        long now = System.currentTimeMillis();
        TierService s = start(now);
        // With force false, FRESH is not due and STALE is due.
        s.request(FRESH, "Fresh", PVPTIERS, false);
        s.request(STALE, "Stale", PVPTIERS, false);
        // Even a failed fetch moves STALE's fetchedAt away from 1000.
        until(() -> s.get(STALE).get(Source.PVPTIERS).fetchedAt() != 1000);
        assertEquals(now, s.get(FRESH).get(Source.PVPTIERS).fetchedAt());
        Ranking kept = s.get(STALE).get(Source.PVPTIERS);
        // The failure keeps the old tiers.
        assertEquals("sword HT2", FetchersTest.tiers(kept.tiers()));
        // With an hour between fetches, a due time 4–5 minutes ahead means the failure stamped
        // fetchedAt about 55 minutes before the fetch.
        long due = kept.fetchedAt() + 60 * 60_000L - System.currentTimeMillis();
        assertTrue(due > 4 * 60_000L && due <= 5 * 60_000L, "due again in " + due + " ms");
    }

    @Test
    void sourcesKeyedByNameWaitForAName() throws Exception {
        TierService s = new TierService(dir);
        UUID id = UUID.randomUUID();
        // A null name with force true: PVPTIERS is fetched (and fails), while MCPVP, which is
        // keyed by name, has to wait.
        s.request(id, null, Set.of(Source.MCPVP, Source.PVPTIERS), true);
        until(() -> s.get(id).get(Source.PVPTIERS) != null);
        assertNull(s.get(id).get(Source.MCPVP));
        // Once a name is given, MCPVP gets an entry.
        s.request(id, "Named", Set.of(Source.MCPVP), true);
        until(() -> s.get(id).get(Source.MCPVP) != null);
    }

    @Test
    void theCacheFileSurvivesARestart() throws Exception {
        long t = System.currentTimeMillis();
        TierService first = start(t);
        Ranking want = first.get(FRESH).get(Source.PVPTIERS);
        // The fields are found, tiers, peaks, region, points, position and fetchedAt, all read
        // from the cache.
        assertEquals(new Ranking(true, want.tiers(), want.peaks(), "EU", 12, 3, t), want);
        assertEquals("sword HT2", FetchersTest.tiers(want.tiers()));
        assertEquals("sword LT1", FetchersTest.tiers(want.peaks()));
        // Shut down before a second service reads the same dir, so the first one's cache file is
        // written out.
        first.shutdown();
        TierService second = new TierService(dir);
        until(() -> loaded(second, FRESH));
        assertEquals(want, second.get(FRESH).get(Source.PVPTIERS));
        // An entry stored as not found loads as Ranking.none with its timestamp.
        assertEquals(Ranking.none(t), second.get(FRESH).get(Source.MCTIERS));
        assertEquals("Fresh", second.get(FRESH).name());
    }

    @Test
    void aRateLimitedPlayerStaysQueuedAndIsFetchedOnceAfterThePause() throws Exception {
        TierService s = new TierService(dir);
        Field http = TierService.class.getDeclaredField("http"); // the only way in for a 429 without a server
        http.setAccessible(true);
        String url = "https://mctiers.net/api/v2/profile/" + FRESH;
        // 429 with Retry-After 2, so the next try has to wait out the pause.
        Http site = new Http().on(url, 429, new byte[0], "Retry-After", "2");
        http.set(s, site);
        s.request(FRESH, "Fresh", Set.of(Source.MCTIERS), true);
        // Waits for the first (429) request.
        until(() -> site.asked.size() == 1);
        // From now on the URL answers 200; only a request made after the pause should see it.
        site.on(url, 200, "{'rankings':{'sword':{'tier':2,'pos':0}}}");
        // Well inside the two-second pause.
        Thread.sleep(300);
        assertTrue(s.pending(FRESH, Source.MCTIERS), "still queued during the pause");
        // A normal request during the pause must not add a second fetch.
        s.request(FRESH, "Fresh", Set.of(Source.MCTIERS), false); // the next prefetch, during the pause
        until(() -> s.get(FRESH).get(Source.MCTIERS) != null);
        Thread.sleep(300);
        // Exactly two requests: the 429 and one after the pause.
        assertEquals(2, site.asked.size(), "one more request after the pause");
    }
}
