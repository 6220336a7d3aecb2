package dev.valvario.data;

import dev.valvario.ValvaRio;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Tier list icons: the glyph codepoint for each (source, kit), and the icon
 * files downloaded from each site and cached under the game directory.
 */
public final class Icons {
    /** Icon paths look like textures/font/icons/<source>/<kit>.png. */
    public static final String PATH_PREFIX = "textures/font/icons/";

    /** Downloaded icons all come out at this size. */
    private static final int SIZE = 32;
    /**
     * One week: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
     */
    private static final long REFRESH_MS = 7L * 24 * 3600 * 1000;
    /**
     * How long a launch waits for missing icons; past this, the launch goes
     * ahead and the icons arrive next time.
     */
    private static final long FIRST_LAUNCH_WAIT_MS = 6000;
    /** An icon's asset path on SubTiers' ranking page; group 1 is the kit id. */
    private static final Pattern SUBTIERS_ASSET = Pattern.compile("/assets/([a-z_]+)-[A-Za-z0-9-]+\\.png");

    private static Path dir;

    private Icons() {}

    // ----- font layout -------------------------------------------------

    /** Glyph codepoints: a block of 32 in the private-use area per source, one slot per kit. */
    public static String glyph(Source source, Kit kit) {
        // Each source owns 32 codepoints from U+10E300, so kit ordinals must stay below 32 or they
        // spill into the next source's block. For example, source ordinal 2 and kit ordinal 5 give
        // 0x10E300 + 64 + 5 = U+10E345. The result is a surrogate pair, so the string has length
        // 2.
        return new String(Character.toChars(0x10E300 + source.ordinal() * SIZE + kit.ordinal()));
    }

    /** The downloaded icon file for a source's kit, or null before {@link #start}. */
    public static Path cached(Source source, Kit kit) {
        return dir == null ? null : dir.resolve(source.name().toLowerCase() + "/" + kit.id() + ".png");
    }

    /** The downloaded logo file for a source, or null before {@link #start}. */
    public static Path logo(Source source) {
        return dir == null ? null : dir.resolve(source.name().toLowerCase() + "/logo.png");
    }

    /** The item shown when there's no icon file; some PVPHQ kits use a different item than the kit's own. */
    public static String fallbackItem(Source source, Kit kit) {
        if (source == Source.PVPHQ) {
            switch (kit) {
                case UHC:
                    return "item/golden_apple";
                case NETH_POT:
                    return "item/netherite_helmet";
                case POT:
                    return "potion:item/splash_potion";
                default:
                    break;
            }
        }
        return kit.item;
    }

    /** The (source, kit) a path names, or null for anything else. */
    public static Object[] parse(String path) {
        // Expects a path starting with PATH_PREFIX; only the prefix's length is used to cut it
        // off.
        String file = path.substring(PATH_PREFIX.length());
        int slash = file.indexOf('/');
        if (slash < 0 || !file.endsWith(".png")) return null;
        Source source;
        try {
            // Folder names are the enum names in lower case, as cached() writes them.
            source = Source.valueOf(file.substring(0, slash).toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
        // This drops ".png". For example, "textures/font/icons/mcpvp/neth_pot.png" gives MCPVP and
        // the kit id "neth_pot".
        Kit kit = Kit.of(file.substring(slash + 1, file.length() - 4));
        return kit == null ? null : new Object[]{source, kit};
    }

    // ----- files -------------------------------------------------------

    /**
     * Download whatever's missing or stale, off the main thread. Missing files
     * get a short wait so they can show this launch; stale ones are refreshed
     * in the background.
     */
    public static void start(Path gameDir, HttpClient http) {
        dir = gameDir.resolve("icons");
        // The threads are daemon threads, so unfinished downloads don't keep the game process
        // alive on exit.
        ExecutorService pool = Executors.newFixedThreadPool(8, task -> {
            Thread t = new Thread(task, "Lite Tiers icons");
            t.setDaemon(true);
            return t;
        });
        List<CompletableFuture<Void>> missing = new ArrayList<>();
        List<Runnable> stale = new ArrayList<>();

        Map<Source, Map<Kit, String>> urls = new EnumMap<>(Source.class);
        urls.put(Source.PVPTIERS, pvptiers());
        urls.put(Source.MCPVP, mcpvp());
        urls.put(Source.TIERMC, tiermc());
        Map<Source, String> logos = Map.of(
                Source.PVPTIERS, "https://pvptiers.com/hex-logo.ico",
                Source.PVPHQ, "https://pvphq.com/assets/pvphq-logo.png",
                Source.MCPVP, "https://www.mcpvp.com/apple-touch-icon.png",
                Source.MCTIERS, "https://mctiers.net/favicon.ico");
        // SubTiers is the only set whose addresses aren't `id.png`; read them off
        // the site, and only when something's actually missing.
        boolean subtiersNeeded = false;
        // needsFetch is also true for files older than a week, so a stale SubTiers icon triggers
        // the page read too.
        for (Kit k : Source.SUBTIERS.kits) if (needsFetch(cached(Source.SUBTIERS, k))) subtiersNeeded = true;
        // If the page can't be read, the map is empty and no SubTiers icons are fetched this
        // launch.
        if (subtiersNeeded) urls.put(Source.SUBTIERS, subtiers(http));

        // Logos go on the waited-for list whether they are absent or only stale.
        for (var e : logos.entrySet()) {
            Path file = logo(e.getKey());
            if (needsFetch(file)) missing.add(CompletableFuture.runAsync(() -> download(http, e.getValue(), file), pool));
        }

        for (var e : urls.entrySet()) {
            for (var k : e.getValue().entrySet()) {
                Path file = cached(e.getKey(), k.getKey());
                if (Files.exists(file)) {
                    if (needsFetch(file)) stale.add(() -> download(http, k.getValue(), file));
                } else {
                    missing.add(CompletableFuture.runAsync(() -> download(http, k.getValue(), file), pool));
                }
            }
        }

        if (!missing.isEmpty()) {
            try {
                CompletableFuture.allOf(missing.toArray(CompletableFuture[]::new))
                        .get(FIRST_LAUNCH_WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                ValvaRio.LOGGER.info("Lite Tiers: some tier list icons are still downloading; they'll show next launch");
            }
        }
        // Stale refreshes are queued only after the wait, so they don't compete with missing icons
        // during it.
        for (Runnable r : stale) pool.execute(r);
        // shutdown lets queued and running downloads finish but accepts no new tasks, so it must
        // come after the stale tasks are queued.
        pool.shutdown();
    }

    private static boolean needsFetch(Path file) {
        try {
            // An unreadable timestamp counts as stale.
            return !Files.exists(file) || System.currentTimeMillis()
                    - Files.getLastModifiedTime(file).toMillis() > REFRESH_MS;
        } catch (IOException e) {
            return true;
        }
    }

    private static Map<Kit, String> tiermc() {
        Map<Kit, String> m = new EnumMap<>(Kit.class);
        // TierMC's file names differ from the kit ids for these.
        Map<String, String> names = Map.of("crystal", "vanilla", "neth_pot", "nethpot", "pot", "potion");
        for (Kit k : Source.TIERMC.kits) {
            m.put(k, "https://www.tiermc.com/logos/" + names.getOrDefault(k.id(), k.id()) + ".png");
        }
        return m;
    }

    private static Map<Kit, String> pvptiers() {
        Map<Kit, String> m = new EnumMap<>(Kit.class);
        for (Kit k : Source.PVPTIERS.kits) m.put(k, "https://pvptiers.com/icons/tiers/" + k.id() + ".png");
        return m;
    }

    private static Map<Kit, String> mcpvp() {
        Map<String, String> names = new HashMap<>();
        names.put("neth_pot", "netherite-sword");
        names.put("smp", "ender-pearl");
        names.put("dia_smp", "diamond-chestplate");
        names.put("early_game", "early");
        names.put("late_game", "netherite-chestplate");
        names.put("end_game", "crystal");
        Map<Kit, String> m = new EnumMap<>(Kit.class);
        for (Kit k : Source.MCPVP.kits) m.put(k, "https://www.mcpvp.com/rankings/" + names.getOrDefault(k.id(), k.id()) + ".png");
        return m;
    }

    private static Map<Kit, String> subtiers(HttpClient http) {
        Map<Kit, String> m = new EnumMap<>(Kit.class);
        try {
            // This runs on the calling thread and blocks it until the page arrives or the request
            // times out.
            HttpResponse<String> r = http.send(request("https://subtiers.net/ranking/overall"), HttpResponse.BodyHandlers.ofString());
            Matcher matcher = SUBTIERS_ASSET.matcher(r.body());
            while (matcher.find()) {
                Kit k = Kit.of(matcher.group(1));
                // For each kit, the first matching asset on the page wins. group() is the whole
                // "/assets/...png" path.
                if (k != null) m.putIfAbsent(k, "https://subtiers.net" + matcher.group());
            }
        } catch (IOException e) {
            ValvaRio.LOGGER.debug("Lite Tiers: couldn't read SubTiers' icon list: {}", e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return m;
    }

    /** Fetches an image, shrinks it and writes it to a scratch file that's then moved into place. */
    private static void download(HttpClient http, String url, Path file) {
        try {
            HttpResponse<byte[]> r = http.send(request(url), HttpResponse.BodyHandlers.ofByteArray());
            // On any failure the old file stays untouched with its old timestamp, so it is tried
            // again next launch.
            if (r.statusCode() != 200) return;
            byte[] body = fromIco(r.body());
            // ImageIO can't read WebP, so those go through their own decoder.
            BufferedImage src = WebpLossless.isWebp(body)
                    ? WebpLossless.decode(body)
                    : ImageIO.read(new ByteArrayInputStream(body));
            if (src == null) return;
            Files.createDirectories(file.getParent());
            // Writing to a scratch file and moving it into place means readers never see a
            // half-written icon.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            ImageIO.write(shrink(src), "png", tmp.toFile());
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            ValvaRio.LOGGER.debug("Lite Tiers: icon download failed ({}): {}", url, e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The largest PNG frame of an .ico; anything that isn't an .ico, or an .ico
     * without PNG frames, comes back unchanged.
     */
    private static byte[] fromIco(byte[] b) {
        // An .ico header is a reserved zero word followed by type 1, stored little-endian.
        if (b.length < 6 || b[0] != 0 || b[1] != 0 || b[2] != 1 || b[3] != 0) return b;
        ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int count = in.getShort(4) & 0xffff;
        int bestSize = -1, bestOff = 0, bestLen = 0;
        // Directory entries are 16 bytes each from offset 6. Entries that would run past the
        // buffer end the loop.
        for (int i = 0; i < count && 6 + 16 * (i + 1) <= b.length; i++) {
            int e = 6 + 16 * i;
            int w = b[e] & 0xff;
            // Bytes 8 to 11 of an entry hold the frame length and bytes 12 to 15 its offset.
            int len = in.getInt(e + 8), off = in.getInt(e + 12);
            // Only frames starting with the PNG signature are taken; BMP frames are skipped.
            boolean png = off >= 0 && len > 8 && off + len <= b.length
                    && b[off] == (byte) 0x89 && b[off + 1] == 'P';
            // A width byte of 0 means 256. Because the comparison is strict, the first frame of
            // equal width wins.
            if (png && (w == 0 ? 256 : w) > bestSize) {
                bestSize = w == 0 ? 256 : w;
                bestOff = off;
                bestLen = len;
            }
        }
        return bestSize < 0 ? b : Arrays.copyOfRange(b, bestOff, bestOff + bestLen);
    }

    /**
     * Trims transparent margin and scales the picture to fit, centered, in a
     * SIZE by SIZE image.
     */
    private static BufferedImage shrink(BufferedImage src) {
        // Trimming comes first so transparent margins don't take space in the final 32×32 image.
        BufferedImage img = trim(toArgb(src));
        // Halve step by step first; one large bilinear step aliases.
        while (Math.max(img.getWidth(), img.getHeight()) >= SIZE * 2) {
            img = scale(img, Math.max(1, img.getWidth() / 2), Math.max(1, img.getHeight() / 2));
        }
        // Small images are enlarged as well. For example, a 100×60 image is halved to 50×30; f =
        // 0.64 gives 32×19, drawn 6 pixels from the top.
        float f = (float) SIZE / Math.max(img.getWidth(), img.getHeight());
        int w = Math.max(1, Math.round(img.getWidth() * f));
        int h = Math.max(1, Math.round(img.getHeight() * f));
        BufferedImage out = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(img, (SIZE - w) / 2, (SIZE - h) / 2, w, h, null);
        g.dispose();
        return out;
    }

    /** Crops to the bounding box of the pixels with real opacity; a fully transparent image stays as it is. */
    private static BufferedImage trim(BufferedImage img) {
        int minX = img.getWidth(), minY = img.getHeight();
        int maxX = -1, maxY = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // Near-transparent pixels don't count as picture.
                if (img.getRGB(x, y) >>> 24 > 16) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0) return img;
        // getSubimage shares pixels with its source rather than copying them.
        return img.getSubimage(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    private static BufferedImage scale(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static BufferedImage toArgb(BufferedImage src) {
        // An image that is already ARGB is returned as the same object.
        if (src.getType() == BufferedImage.TYPE_INT_ARGB) return src;
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    private static HttpRequest request(String url) {
        // Every request, page or image, gives up after 6 seconds.
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(6))
                .header("User-Agent", "ValvaRio (Minecraft mod)").GET().build();
    }

    /**
     * A potion icon as PNG bytes: the liquid layer tinted by rgb, with the
     * bottle drawn over it.
     */
    public static byte[] tintedPotion(BufferedImage bottle, BufferedImage liquid, int rgb) throws IOException {
        int w = bottle.getWidth();
        int h = bottle.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Where the liquid image is smaller than the bottle, the pixel is fully
                // transparent.
                int o = x < liquid.getWidth() && y < liquid.getHeight() ? liquid.getRGB(x, y) : 0;
                // Each channel is multiplied by the tint; for example, 200 with tint 128 gives 200
                // × 128 / 255 = 100.
                int r = (o >> 16 & 0xff) * (rgb >> 16 & 0xff) / 255;
                int g = (o >> 8 & 0xff) * (rgb >> 8 & 0xff) / 255;
                int b = (o & 0xff) * (rgb & 0xff) / 255;
                // Keep the liquid's alpha, multiply its color by the tint.
                out.setRGB(x, y, o & ~0xffffff | r << 16 | g << 8 | b);
            }
        }
        Graphics2D g = out.createGraphics();
        // The bottle is alpha-blended over the tinted liquid.
        g.drawImage(bottle, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }
}
