package dev.valvario.data;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/** Everything we know about one player. */
public final class PlayerTiers {

    public final UUID uuid;
    private volatile String name;
    // Copied on write: every put swaps in a new map, so readers never need to lock.
    private volatile Map<Source, Ranking> results = new EnumMap<>(Source.class);
    private volatile int version;

    public PlayerTiers(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String name() { return name; }

    /** Only overwrites with real names; null or empty values keep the current one. */
    public void setName(String n) {
        if (n != null && !n.isEmpty()) this.name = n;
    }

    public Ranking get(Source s) { return results.get(s); }

    public synchronized void put(Source s, Ranking r) {
        Map<Source, Ranking> next = new EnumMap<>(Source.class);
        next.putAll(results);
        next.put(s, r);
        results = next;
        version++;
    }

    public Map<Source, Ranking> all() { return results; }

    public int version() { return version; }
}
