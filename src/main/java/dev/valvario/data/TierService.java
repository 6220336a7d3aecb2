/*
 * Keeps every known player's rankings in one map and fetches them through one worker thread per
 * source, each with its own queue and pause between requests. request and refresh decide what is
 * due and queue it, and each worker fetches, stores the result with PlayerTiers.put and sets a
 * shared dirty flag. saveAsync and shutdown write the map to a JSON cache file, which loadCache
 * reads back on the IO pool once the service is built. A checked miss or a failed fetch is stored
 * as a ranking too, so its fetch time alone decides when it is tried again.
 */
package dev.valvario.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.valvario.ValvaRio;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the network state and the fetch schedule. Lookups run on daemon threads, one worker per
 * source. Results become visible to readers through copy-on-write versions on {@link PlayerTiers},
 * and a dirty flag tells when the cache file needs writing.
 */
public final class TierService {

    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Five minutes: how soon a source is asked again after a failed lookup.
     */
    private static final long ERROR_RETRY_MS = 5 * 60_000L;
    /**
     * Beyond this many players, only the most recently fetched are written to the cache file.
     */
    private static final int MAX_CACHED = 6000;

    private final Map<UUID, PlayerTiers> players = new ConcurrentHashMap<>();
    private final Map<Source, Worker> workers = new EnumMap<>(Source.class);
    private final HttpClient http;
    private final ExecutorService io;
    private final Path cacheFile;
    private volatile long refreshMillis = 60 * 60_000L;
    private volatile boolean dirty;

    public TierService(Path dir) {
        this.cacheFile = dir.resolve("cache.json");
        // Two daemon threads are shared by the HTTP client, the cache load and save, and UUID
        // lookups.
        this.io = Executors.newFixedThreadPool(2, daemon("Lite Tiers IO"));
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .followRedirects(HttpClient.Redirect.NEVER)
                .executor(io)
                .build();

        // Pause between requests to each source, in milliseconds.
        for (Source s : Source.values()) {
            // A pause in milliseconds that a worker sleeps after each finished fetch.
            long gap = switch (s) {
                case PVPTIERS, SUBTIERS, MCTIERS -> 60;
                case PVPHQ, TIERMC -> 120;
                case MCPVP -> 350;
            };
            Worker w = new Worker(s, gap);
            workers.put(s, w);
            w.thread.start();
        }
        // Runs after the workers have started, so a player fetched before the file is read keeps
        // the new result.
        io.execute(this::loadCache);
    }

    public void setRefreshMinutes(int minutes) {
        // Clamped to at least five minutes: asking for 2 gives 300000 ms.
        this.refreshMillis = Math.max(5, minutes) * 60_000L;
    }

    public PlayerTiers get(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * Queues whatever isn't already fresh enough, for the given sources only.
     */
    public void request(UUID uuid, String name, Set<Source> sources, boolean urgent) {
        if (sources.isEmpty()) return;
        // The name is set again on an existing player, but setName ignores null or empty names.
        PlayerTiers p = players.computeIfAbsent(uuid, u -> new PlayerTiers(u, name));
        p.setName(name);
        long now = System.currentTimeMillis();
        for (Source s : sources) {
            // Sources marked byName can't be asked without a name, so they are skipped until one
            // is known.
            if (s.byName && p.name() == null) continue;
            Ranking r = p.get(s);
            // Due when never fetched or when its age reaches refreshMillis: fetched 61 minutes ago
            // with a 60-minute interval means it is queued again.
            if (r == null || now - r.fetchedAt() >= refreshMillis) {
                workers.get(s).enqueue(p, urgent);
            }
        }
    }

    /** Treats everything we know about this player as due and queues every source urgently. */
    public void refresh(UUID uuid, String name) {
        PlayerTiers p = players.computeIfAbsent(uuid, u -> new PlayerTiers(u, name));
        p.setName(name);
        for (Source s : Source.values()) {
            Ranking r = p.get(s);
            // A fetch time of 0 makes the old ranking count as stale for any later request, while
            // it stays readable until the new fetch lands.
            if (r != null) p.put(s, r.withFetchedAt(0));
            workers.get(s).enqueue(p, true);
        }
    }

    /** Is this player still queued for, or being fetched from, the given source? */
    public boolean pending(UUID uuid, Source s) {
        // A player stays in the queued set until the fetch finishes, so this is also true during a
        // fetch in progress.
        return workers.get(s).queued.contains(uuid);
    }

    /** Resolves a player name to a UUID on the IO pool. */
    public CompletableFuture<UUID> lookupUuid(String name) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return Fetchers.lookupUuid(http, name);
            } catch (IOException e) {
                // Checked exceptions can't leave a Supplier, so they are wrapped and the future
                // completes exceptionally.
                throw new CompletionException(e);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the pool thread still sees it.
                Thread.currentThread().interrupt();
                throw new CompletionException(e);
            }
        }, io);
    }

    public void clear() {
        for (Worker w : workers.values()) w.clear();
        players.clear();
        // Marked dirty so the emptied map is written and the file drops every player.
        dirty = true;
        saveAsync();
    }

    /** Writes the cache file if anything changed since the last write. Cheap to call often. */
    public void saveAsync() {
        if (!dirty) return;
        // The flag is cleared before the write is scheduled, so a fetch that finishes during the
        // write marks the data dirty again for the next call.
        dirty = false;
        io.execute(this::saveCache);
    }

    public void shutdown() {
        dirty = false;
        // Runs on the caller so the file is written before the daemon threads die with the JVM.
        saveCache(); // synchronous, on the calling thread
    }

    private final class Worker implements Runnable {

        final Source source;
        final long gapMillis;
        final BlockingDeque<PlayerTiers> queue = new LinkedBlockingDeque<>();
        /**
         * Mirrors the deque for quick duplicate checks and for pending, since searching the deque
         * is linear.
         */
        final Set<UUID> queued = ConcurrentHashMap.newKeySet();
        final Thread thread;
        volatile long pausedUntil;

        Worker(Source source, long gapMillis) {
            this.source = source;
            this.gapMillis = gapMillis;
            this.thread = daemon("Lite Tiers " + source.title).newThread(this);
        }

        void enqueue(PlayerTiers p, boolean urgent) {
            // A failed add means this player is already queued or being fetched, so no second
            // entry is made.
            if (!queued.add(p.uuid)) {
                // Already waiting: an urgent request just moves it to the front.
                if (urgent && queue.remove(p)) queue.addFirst(p);
                return;
            }
            if (urgent) queue.addFirst(p); else queue.addLast(p);
        }

        void clear() {
            queue.clear();
            queued.clear();
        }

        @Override
        public void run() {
            while (true) {
                try {
                    long wait = pausedUntil - System.currentTimeMillis();
                    // Honors a rate-limit pause before taking the next player.
                    if (wait > 0) Thread.sleep(wait);
                    PlayerTiers p = queue.take();
                    boolean requeued = false;
                    try {
                        Ranking r = Fetchers.fetch(http, source, p.uuid, p.name());
                        p.put(source, r);
                        dirty = true;
                    } catch (Fetchers.RateLimited e) {
                        pausedUntil = System.currentTimeMillis() + e.waitMillis;
                        ValvaRio.LOGGER.info("Lite Tiers: {} asked us to slow down; pausing {}s",
                                source.title, e.waitMillis / 1000);
                        // The player goes back to the front and continue skips the gap sleep; the
                        // wait at the top of the loop does the pausing instead.
                        queue.addFirst(p);
                        requeued = true; // queued again, so it stays marked as queued
                        continue;
                    } catch (IOException e) {
                        // Keep any older ranking but mark it due again in a few minutes.
                        Ranking old = p.get(source);
                        // Backdated so the entry becomes due ERROR_RETRY_MS from now: with a
                        // 60-minute interval it is stamped 55 minutes ago and is due 5 minutes
                        // later.
                        long retryAt = System.currentTimeMillis() - refreshMillis + ERROR_RETRY_MS;
                        p.put(source, old != null ? old.withFetchedAt(retryAt) : Ranking.none(retryAt));
                        ValvaRio.LOGGER.debug("Lite Tiers: {} lookup failed for {}: {}",
                                source.title, p.name(), e.toString());
                    } finally {
                        // Runs before continue as well, so only a rate-limited player stays marked
                        // as queued.
                        if (!requeued) queued.remove(p.uuid);
                    }
                    Thread.sleep(gapMillis);
                } catch (InterruptedException e) {
                    // An interrupt ends the worker thread for good.
                    return;
                } catch (RuntimeException e) {
                    // Any other error is logged and the loop moves on to the next player without
                    // the gap sleep.
                    ValvaRio.LOGGER.warn("Lite Tiers: {} worker error", source.title, e);
                }
            }
        }
    }

    // --- cache file ---

    private static final class CachedPlayer {
        String name;
        Map<String, CachedRanking> lists;
    }

    private static final class CachedRanking {
        long t;
        boolean found;
        Map<String, String> kits;
        Map<String, String> peaks;
        String region;
        /**
         * Default -1 so a stored entry without these fields loads with the same values as
         * Ranking.none.
         */
        int points = -1;
        int position = -1;
    }

    private void loadCache() {
        if (!Files.exists(cacheFile)) return;
        try (Reader r = Files.newBufferedReader(cacheFile)) {
            Map<String, CachedPlayer> data = GSON.fromJson(r, new TypeToken<Map<String, CachedPlayer>>() {}.getType());
            if (data == null) return;
            int count = 0;
            for (Map.Entry<String, CachedPlayer> e : data.entrySet()) {
                UUID uuid;
                // Keys that aren't valid UUIDs are skipped instead of failing the whole file.
                try { uuid = UUID.fromString(e.getKey()); } catch (IllegalArgumentException ex) { continue; }
                CachedPlayer cp = e.getValue();
                if (cp == null || cp.lists == null) continue;
                // A player already created this session keeps its own name; the cached name is
                // only used for a new entry.
                PlayerTiers p = players.computeIfAbsent(uuid, id -> new PlayerTiers(id, cp.name));
                for (Map.Entry<String, CachedRanking> le : cp.lists.entrySet()) {
                    Source s;
                    // Source names no longer present in the enum are dropped.
                    try { s = Source.valueOf(le.getKey()); } catch (IllegalArgumentException ex) { continue; }
                    // Anything already fetched this session beats what the file remembers.
                    if (p.get(s) == null && le.getValue() != null) p.put(s, toRanking(le.getValue()));
                }
                count++;
            }
            ValvaRio.LOGGER.info("Lite Tiers: loaded {} cached players", count);
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure leaves whatever was loaded so far and carries on.
            ValvaRio.LOGGER.warn("Lite Tiers: cache unreadable, starting fresh", e);
        }
    }

    /**
     * Synchronized so a background save and the shutdown save never write the temporary file at
     * the same time.
     */
    private synchronized void saveCache() {
        try {
            List<PlayerTiers> all = new ArrayList<>(players.values());
            if (all.size() > MAX_CACHED) {
                // Newest fetch first, so the sublist keeps the most recently fetched players.
                all.sort((a, b) -> Long.compare(latest(b), latest(a)));
                all = all.subList(0, MAX_CACHED);
            }
            Map<String, CachedPlayer> out = new LinkedHashMap<>();
            for (PlayerTiers p : all) {
                // Players with no rankings are left out, so the file may hold fewer than
                // MAX_CACHED entries.
                if (p.all().isEmpty()) continue;
                CachedPlayer cp = new CachedPlayer();
                cp.name = p.name();
                cp.lists = new HashMap<>();
                for (Map.Entry<Source, Ranking> e : p.all().entrySet()) {
                    cp.lists.put(e.getKey().name(), fromRanking(e.getValue()));
                }
                out.put(p.uuid.toString(), cp);
            }
            Files.createDirectories(cacheFile.getParent());
            // Written to a sibling file and then moved over the cache, so a crash mid-write leaves
            // the old file whole.
            Path tmp = cacheFile.resolveSibling("cache.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp)) {
                GSON.toJson(out, w);
            }
            Files.move(tmp, cacheFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            ValvaRio.LOGGER.warn("Lite Tiers: couldn't save the tier cache", e);
        }
    }

    private static long latest(PlayerTiers p) {
        long t = 0;
        // Counts the backdated times of failed lookups too; a player with no rankings scores 0 and
        // sorts last.
        for (Ranking r : p.all().values()) t = Math.max(t, r.fetchedAt());
        return t;
    }

    private static CachedRanking fromRanking(Ranking r) {
        CachedRanking c = new CachedRanking();
        c.t = r.fetchedAt();
        c.found = r.found();
        // Empty maps are left null so they are omitted from the JSON.
        if (!r.tiers().isEmpty()) {
            c.kits = new LinkedHashMap<>();
            r.tiers().forEach((k, v) -> c.kits.put(k.id(), v.code()));
        }
        if (!r.peaks().isEmpty()) {
            c.peaks = new LinkedHashMap<>();
            r.peaks().forEach((k, v) -> c.peaks.put(k.id(), v.code()));
        }
        c.region = r.region();
        c.points = r.points();
        c.position = r.position();
        return c;
    }

    private static Ranking toRanking(CachedRanking c) {
        EnumMap<Kit, Tier> tiers = new EnumMap<>(Kit.class);
        EnumMap<Kit, Tier> peaks = new EnumMap<>(Kit.class);
        if (c.kits != null) c.kits.forEach((k, v) -> put(tiers, k, v));
        if (c.peaks != null) c.peaks.forEach((k, v) -> put(peaks, k, v));
        // A checked miss stays a miss; entries with tiers go through Ranking.of, which recomputes
        // found, so a found entry whose kits all fail to parse loads with found false.
        if (!c.found && tiers.isEmpty()) return Ranking.none(c.t);
        return Ranking.of(tiers, peaks, c.region, c.points, c.position, c.t);
    }

    private static void put(EnumMap<Kit, Tier> map, String kit, String code) {
        Kit k = Kit.of(kit);
        Tier t = Tier.parse(code);
        // Unknown kit ids or unparseable tier codes are dropped one by one.
        if (k != null && t != null) map.put(k, t);
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            // Daemon threads don't keep the JVM alive, and the lowest priority yields to other
            // work.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        };
    }
}
