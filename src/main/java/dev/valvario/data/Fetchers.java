package dev.valvario.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One fetcher per source. Failures are {@link IOException}s carrying a short message.
 */
public final class Fetchers {
    /** HTTP 429: the caller should back off for {@link #waitMillis} before this source again. */
    public static final class RateLimited extends IOException {
        /**
         * Always between 2000 and 300000, as clamped in get().
         */
        public final long waitMillis;

        RateLimited(long waitMillis) {
            super("rate limited");
            this.waitMillis = waitMillis;
        }
    }

    private static final Duration TIMEOUT = Duration.ofSeconds(8);

    /** mcpvp profiles are HTML, not JSON; reading stops at the page's `overall` marker or at the cap. */
    private static final int MCPVP_MAX_BYTES = 192 * 1024;
    /**
     * Group 1 is the kit name (lowercase letters and underscores). Group 2 is a tier token such as
     * "HT3" or "RLT2". [^>] keeps both matches inside the same tag.
     */
    private static final Pattern MCPVP_KIT =
            Pattern.compile("class=\"ranking-kit\"[^>]*?data-kit=\"([a-z_]+)\""
                    + "[^>]*?title=\"[^\"]*?\\b(R?[HMLS]T[1-9])\\b");
    private static final String MCPVP_END = "data-kit=\"overall\"";

    /**
     * Used as sent until setVersion is called.
     */
    private static String userAgent = "ValvaRio";

    private Fetchers() {
    }

    public static void setVersion(String version) {
        userAgent = "ValvaRio/" + version + " (Minecraft mod; +https://community.example/valvario)";
    }

    /**
     * Fetch a player's ranking from a source. "No data" resolves to an empty {@link Ranking} (a 404
     * is the normal answer for an unranked player, not a failure).
     *
     * @throws IOException on network / API failure (the ranking is unknown, not empty)
     */
    public static Ranking fetch(HttpClient http, Source source, UUID uuid, String name) throws IOException, InterruptedException {
        // One timestamp for whichever Ranking comes back.
        long now = System.currentTimeMillis();
        return switch (source) {
            // pvptiers takes the dash-less UUID
            case PVPTIERS -> mctiersStyle(http, "https://pvptiers.com/api/profile/" + uuid.toString().replace("-", ""), now);
            case SUBTIERS -> mctiersStyle(http, "https://subtiers.net/api/v2/profile/" + uuid, now);
            case PVPHQ -> pvphq(http, uuid, now);
            case MCPVP -> mcpvp(http, name, now);
            case MCTIERS -> mctiersStyle(http, "https://mctiers.net/api/v2/profile/" + uuid, now);
            case TIERMC -> tiermc(http, uuid, name, now);
        };
    }

    /** UUID for a name via Mojang, or null when the name is unknown. */
    public static UUID lookupUuid(HttpClient http, String name) throws IOException, InterruptedException {
        HttpResponse<InputStream> r = get(http, "https://api.mojang.com/users/profiles/minecraft/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8));
        try (InputStream in = r.body()) {
            // Tested before check(), so these statuses answer "nobody" instead of failing.
            if (r.statusCode() == 404 || r.statusCode() == 204) {
                return null; // unknown name: definitively nobody
            }
            // anything else short of OK is a failure, not an answer
            check(r);
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String id = o.get("id").getAsString(); // Mojang serves the dash-less form
            // Reinserts the dashes that UUID.fromString needs: 32 characters split as 8-4-4-4-12.
            return UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        }
    }

    // --- mctiers / pvptiers / subtiers: {rankings: {<gamemode>: {tier, pos, peak_tier, peak_pos, retired}}} ---

    private static Ranking mctiersStyle(HttpClient http, String url, long now) throws IOException, InterruptedException {
        HttpResponse<InputStream> r = get(http, url);
        try (InputStream in = r.body()) {
            // Checked before check(), which would otherwise turn the 404 into a failure.
            if (r.statusCode() == 404) {
                return Ranking.none(now); // not on this source at all: a normal answer
            }
            check(r);
            JsonObject o = parse(in);
            EnumMap<Kit, Tier> tiers = new EnumMap<>(Kit.class);
            EnumMap<Kit, Tier> peaks = new EnumMap<>(Kit.class);
            JsonObject rankings = obj(o, "rankings");
            if (rankings != null) {
                for (Map.Entry<String, JsonElement> e : rankings.entrySet()) {
                    Kit kit = Kit.of(e.getKey());
                    if (kit == null || !e.getValue().isJsonObject()) {
                        continue;
                    }
                    JsonObject k = e.getValue().getAsJsonObject();
                    boolean retired = bool(k, "retired");
                    // A missing tier reads as 0 and a missing pos as 1. Whatever Tier.ofPos
                    // rejects with null is skipped.
                    Tier tier = Tier.ofPos(integer(k, "tier", 0), integer(k, "pos", 1), retired);
                    if (tier == null) {
                        continue;
                    }
                    tiers.put(kit, tier);
                    // Peaks are never marked retired.
                    Tier peak = Tier.ofPos(integer(k, "peak_tier", 0), integer(k, "peak_pos", 1), false);
                    if (peak != null) {
                        peaks.put(kit, peak);
                    }
                }
            }
            // -1 marks points or overall position that are missing or not numeric.
            return Ranking.of(tiers, peaks, string(o, "region"),
                    integer(o, "points", -1), integer(o, "overall", -1), now);
        }
    }

    // --- TierMC: {rankings:[{gamemode,title,tier,peak_tier,retired}], region, points/current_points, position} ---

    private static Ranking tiermc(HttpClient http, UUID uuid, String name, long now) throws IOException, InterruptedException {
        // look up by UUID first; fall back to the by-name route only when that finds nothing
        JsonObject o = tiermcJson(http, "/profile/" + uuid);
        // The by-name route runs only when the UUID route answered "not ranked". Failures there
        // propagate instead.
        if (o == null && name != null && !name.isEmpty()) {
            o = tiermcJson(http, "/profile/by-name/" + URLEncoder.encode(name, StandardCharsets.UTF_8));
        }
        if (o == null) {
            return Ranking.none(now); // unranked on this source
        }
        EnumMap<Kit, Tier> tiers = new EnumMap<>(Kit.class);
        EnumMap<Kit, Tier> peaks = new EnumMap<>(Kit.class);
        JsonElement rankings = o.get("rankings");
        if (rankings != null && rankings.isJsonArray()) {
            for (JsonElement el : rankings.getAsJsonArray()) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject k = el.getAsJsonObject();
                String mode = string(k, "gamemode"); // falls back to "title" when absent
                Kit kit = Kit.of(mode != null ? mode : string(k, "title"));
                Tier tier = Tier.parse(string(k, "tier"));
                if (kit == null || tier == null) {
                    continue;
                }
                tier = tier.withRetired(bool(k, "retired"));
                // a kit can be listed more than once: the best tier wins
                Tier had = tiers.get(kit);
                // A lower rank() is the better tier.
                if (had == null || tier.rank() < had.rank()) {
                    tiers.put(kit, tier);
                }
                Tier peak = Tier.parse(string(k, "peak_tier"));
                if (peak != null && (peaks.get(kit) == null || peak.rank() < peaks.get(kit).rank())) {
                    peaks.put(kit, peak);
                }
            }
        }
        // accept either `points` or `current_points`
        int points = integer(o, "points", integer(o, "current_points", -1));
        return Ranking.of(tiers, peaks, string(o, "region"), points, integer(o, "position", -1), now);
    }

    /** TierMC profile that exists, or null when the player isn't ranked (404 / "not found" error body). */
    private static JsonObject tiermcJson(HttpClient http, String path) throws IOException, InterruptedException {
        HttpResponse<InputStream> r = get(http, "https://www.tiermc.com/api/v2" + path);
        try (InputStream in = r.body()) {
            if (r.statusCode() == 404) {
                return null;
            }
            check(r);
            JsonObject o = parse(in);
            // This error body arrives with a 2xx status. A case-insensitive "not found" means
            // unranked, and any other error fails the fetch.
            if (o.has("error")) {
                String err = string(o, "error");
                if (err != null && err.toLowerCase(Locale.ROOT).contains("not found")) {
                    return null;
                }
                throw new IOException("TierMC: " + err);
            }
            return o;
        }
    }

    // --- PvPHQ: {country, countryVisible, ranked:[{gametype, unranked, inactive, tier, peakTier}] } ---

    private static Ranking pvphq(HttpClient http, UUID uuid, long now) throws IOException, InterruptedException {
        HttpResponse<InputStream> r = get(http, "https://pvphq.com/api/v1/players/" + uuid);
        try (InputStream in = r.body()) {
            if (r.statusCode() == 404) {
                return Ranking.none(now); // unknown to the source entirely: a normal answer, not a failure
            }
            check(r);
            JsonObject o = parse(in);
            EnumMap<Kit, Tier> tiers = new EnumMap<>(Kit.class);
            EnumMap<Kit, Tier> peaks = new EnumMap<>(Kit.class);
            JsonElement ranked = o.get("ranked");
            if (ranked != null && ranked.isJsonArray()) {
                for (JsonElement el : ranked.getAsJsonArray()) {
                    if (!el.isJsonObject()) {
                        continue;
                    }
                    JsonObject k = el.getAsJsonObject();
                    Kit kit = Kit.of(string(k, "gametype"));
                    if (kit == null || bool(k, "unranked")) {
                        continue; // unranked rows are not ranks, they are gaps
                    }
                    Tier tier = Tier.parse(string(k, "tier"));
                    if (tier == null) {
                        continue;
                    }
                    // inactive counts as retired here
                    tiers.put(kit, tier.withRetired(bool(k, "inactive")));
                    Tier peak = Tier.parse(string(k, "peakTier"));
                    if (peak != null) {
                        peaks.put(kit, peak);
                    }
                }
            }
            String country = string(o, "country");
            // A missing countryVisible counts as hidden.
            if (country != null && !bool(o, "countryVisible")) {
                country = null; // respect the player's privacy setting
            }
            // PvPHQ gives no points or position, so both are -1.
            return Ranking.of(tiers, peaks, country == null ? null : prettyCountry(country), -1, -1, now);
        }
    }

    // --- MCPVP: HTML, no JSON API. Scrape the per-kit rows off the public profile page. ---

    private static Ranking mcpvp(HttpClient http, String name, long now) throws IOException, InterruptedException {
        // keyed by username, not UUID
        if (name == null || name.isEmpty()) {
            return Ranking.none(now); // nothing to look up by
        }
        HttpResponse<InputStream> r = get(http, "https://www.mcpvp.com/@" + URLEncoder.encode(name, StandardCharsets.UTF_8));
        try (InputStream in = r.body()) {
            // A 3xx never reaches check(), which would reject it as a failure.
            if (r.statusCode() == 404 || r.statusCode() / 100 == 3) {
                return Ranking.none(now); // a redirect reads as unknown too
            }
            check(r);
            StringBuilder page = new StringBuilder(96 * 1024);
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                int n;
                int scanned = 0;
                // Stops at end of stream, at the cap, or when the marker is found. Rows after the
                // marker are never matched.
                while ((n = reader.read(buf)) > 0 && page.length() < MCPVP_MAX_BYTES) {
                    page.append(buf, 0, n);
                    // look back over old+new so a marker straddling the read seam is caught
                    int from = Math.max(0, scanned - MCPVP_END.length());
                    int end = page.indexOf(MCPVP_END, from);
                    if (end >= 0) {
                        page.setLength(end); // the chunk may run on past the marker
                        break;
                    }
                    // Advanced only after a miss, so the next search covers the tail of this
                    // chunk.
                    scanned = page.length();
                }
            }
            EnumMap<Kit, Tier> tiers = new EnumMap<>(Kit.class);
            Matcher m = MCPVP_KIT.matcher(page);
            while (m.find()) {
                Kit kit = Kit.of(m.group(1));
                Tier tier = Tier.parse(m.group(2));
                if (kit != null && tier != null) {
                    tiers.putIfAbsent(kit, tier); // first match per kit wins
                }
            }
            // no peaks, region, points or position from this source
            return Ranking.of(tiers, new EnumMap<>(Kit.class), null, -1, -1, now);
        }
    }

    // --- plumbing ---

    private static HttpResponse<InputStream> get(HttpClient http, String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json, text/html;q=0.9")
                .GET()
                .build();
        HttpResponse<InputStream> r = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // A 429 never reaches callers as a response. Its body is closed here because nothing else
        // will read it.
        if (r.statusCode() == 429) {
            r.body().close();
            long wait = r.headers().firstValue("Retry-After")
                    .map(v -> {
                        try {
                            // A value of "30" gives 30000 ms.
                            return Long.parseLong(v.trim()) * 1000L; // delta-seconds
                        } catch (NumberFormatException e) {
                            return 15_000L; // not a number (e.g. an HTTP date): back off a fixed beat
                        }
                    })
                    .orElse(15_000L);
            // For example, 600 s is capped at 300000 ms, and 0 s is raised to 2000 ms.
            throw new RateLimited(Math.max(2_000L, Math.min(wait, 300_000L))); // 2s..5min
        }
        return r;
    }

    private static void check(HttpResponse<?> r) throws IOException {
        // Every non-2xx fails here, so callers test the statuses they accept before calling this.
        if (r.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + r.statusCode() + " from " + r.uri().getHost());
        }
    }

    /**
     * Gson's runtime parse errors become IOExceptions, so callers handle one failure type.
     */
    private static JsonObject parse(InputStream in) throws IOException {
        try {
            JsonElement el = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            if (!el.isJsonObject()) {
                throw new IOException("unexpected response");
            }
            return el.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("unreadable response", e);
        }
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** Scalar reads return null or a fallback for a missing or non-primitive field. */
    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static int integer(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        try {
            // Text that isn't a number, such as "abc", gives the fallback.
            return e != null && e.isJsonPrimitive() ? e.getAsInt() : fallback;
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A string primitive counts as true only if it reads "true", ignoring case.
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    /**
     * For example, "UNITED_STATES" becomes "United States". Empty pieces from doubled or edge
     * underscores are skipped.
     */
    private static String prettyCountry(String raw) {
        StringBuilder sb = new StringBuilder();
        for (String word : raw.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
