/*
 * Tests Icons.start(dir, http) against the fake Http by reading back the files it writes under
 * dir/icons/<source>/<kit>.png and checking their size and centre pixels. The helpers build PNG
 * bytes and a hand-made .ico container. The cases cover PNG, ICO and WebP input (with ImageIO's
 * WebP readers removed), the first asset found on the SubTiers page, trimming and centring,
 * re-fetching only missing or week-old files, icon path parsing, and potion tinting. Each test
 * gets a fresh temporary dir.
 */
package dev.valvario.data;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IconsTest {
    /** A 4x4 lossless WebP of 0xFF2080C0 (made by cwebp). */
    static final byte[] WEBP = Base64.getDecoder().decode("UklGRh4AAABXRUJQVlA4TBEAAAAvA8AAAAdQwIIUuP+BiOh/AAA=");
    /**
     * The pvptiers sword icon URL, reused as an answer and as a URL that must not be asked for.
     */
    static final String SWORD = "https://pvptiers.com/icons/tiers/sword.png";

    @TempDir
    Path dir;

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Encodes a size×size ARGB image where every pixel is the given colour, so any pixel read back
     * after scaling should be that colour.
     */
    static byte[] png(int size, int argb) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) img.setRGB(x, y, argb);
        return png(img);
    }

    /** An .ico holding these frames with these width bytes. */
    static byte[] ico(int[] widths, byte[]... frames) {
        // The size is a 6-byte header, plus one 16-byte directory entry per frame, plus the frame
        // bytes; two frames of 100 and 200 bytes give 6+32+300 = 338.
        int size = 6 + 16 * frames.length;
        for (byte[] f : frames) size += f.length;
        // Little-endian header: reserved 0, type 1 (icon), then the frame count.
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).putShort((short) 1).putShort((short) frames.length);
        // The first frame's data starts right after the directory, and each later offset moves on
        // by the length of the frame before it.
        int off = 6 + 16 * frames.length;
        for (int i = 0; i < frames.length; off += frames[i++].length) {
            // Each entry holds width and height (the same byte), a zero short for colour count and
            // reserved, 1 plane, 32 bits per pixel, the byte length and the offset.
            b.put((byte) widths[i]).put((byte) widths[i]).putShort((short) 0).putShort((short) 1).putShort((short) 32).putInt(frames[i].length).putInt(off);
        }
        for (byte[] f : frames) b.put(f);
        return b.array();
    }

    /**
     * Every written icon must be 32×32. The path goes into the assertion message so a failure
     * names the file.
     */
    BufferedImage icon(String path) throws Exception {
        BufferedImage img = ImageIO.read(dir.resolve("icons").resolve(path).toFile());
        assertEquals(32, img.getWidth(), path);
        assertEquals(32, img.getHeight(), path);
        return img;
    }

    @Test
    void startFetchesPngIcoAndWebpIconsAndTheSubTiersPageInto32PixelFiles() throws Exception {
        Http http = new Http().on(SWORD, 200, png(64, 0xFFFF0000))
                .on("https://www.tiermc.com/logos/vanilla.png", 200, WEBP)
                .on("https://pvptiers.com/hex-logo.ico", 200, ico(new int[] {16}, png(16, 0xFF00FF00)))
                .on("https://subtiers.net/ranking/overall", 200, "<img src='/assets/bed-Ab12.png'><img src='/assets/bed-Zz9.png'>")
                .on("https://subtiers.net/assets/bed-Ab12.png", 200, png(8, 0xFF0000FF))
                .on("https://subtiers.net/assets/bed-Zz9.png", 200, png(8, 0xFFFFFFFF));
        // as in the game, where ImageIO's registry does not see the mod's WebP reader
        ImageIO.getImageReadersByFormatName("webp").forEachRemaining(r -> IIORegistry.getDefaultInstance().deregisterServiceProvider(r.getOriginatingProvider()));
        // The assertions follow with no waiting, so these missing icons must already be written
        // when start returns.
        Icons.start(dir, http);
        // A 64-pixel red PNG is scaled down to 32, and its centre stays red.
        assertEquals(0xFFFF0000, icon("pvptiers/sword.png").getRGB(16, 16));
        // The tiermc vanilla logo is saved as crystal, matching Kit.of("vanilla") giving CRYSTAL.
        assertEquals(0xFF2080C0, icon("tiermc/crystal.png").getRGB(16, 16));
        assertEquals(0xFF00FF00, icon("pvptiers/logo.png").getRGB(16, 16));
        // Both asset names match bed; the blue one comes first on the page and is kept.
        assertEquals(0xFF0000FF, icon("subtiers/bed.png").getRGB(16, 16), "the page's first asset for a kit");
        // The pvptiers axe URL has no answer, so it gets a 404.
        assertFalse(Files.exists(dir.resolve("icons/pvptiers/axe.png")), "a 404 writes nothing");
    }

    @Test
    void anIcoGivesItsWidestPngFrame() throws Exception {
        // The 0-width entry (256 in the ICO format) holds 40 zero bytes, not a PNG, and two PNG
        // frames share the widest width of 48. Expecting green means the first of those two wins.
        byte[] ico = ico(new int[] {0, 16, 48, 48}, new byte[40], png(16, 0xFF0000FF), png(48, 0xFF00FF00), png(48, 0xFFFF0000));
        Icons.start(dir, new Http().on("https://mctiers.net/favicon.ico", 200, ico));
        assertEquals(0xFF00FF00, icon("mctiers/logo.png").getRGB(16, 16));
    }

    @Test
    void shrinkingTrimsTheTransparentMarginAndCentres() throws Exception {
        // On a 100×60 transparent canvas, only a 40×20 white block is opaque. Trimmed to that
        // block and scaled by 32/40 = 0.8, it becomes 32×16, and centring leaves about 8
        // transparent rows above and below.
        BufferedImage img = new BufferedImage(100, 60, BufferedImage.TYPE_INT_ARGB);
        for (int x = 30; x < 70; x++) for (int y = 10; y < 30; y++) img.setRGB(x, y, 0xFFFFFFFF);
        Icons.start(dir, new Http().on(SWORD, 200, png(img)));
        BufferedImage out = icon("pvptiers/sword.png");
        // >>> 24 takes the alpha byte. Row 16 must be opaque across the width, while rows 4 and 27
        // lie outside the centred band.
        for (int x : new int[] {1, 16, 30}) assertEquals(0xFF, out.getRGB(x, 16) >>> 24, "x " + x);
        for (int y : new int[] {4, 27}) assertEquals(0, out.getRGB(16, y) >>> 24, "y " + y);
    }

    @Test
    void onlyMissingOrWeekOldFilesAreFetched() throws Exception {
        Files.createDirectories(dir.resolve("icons/subtiers"));
        Path sword = dir.resolve("icons/pvptiers/sword.png"), axe = dir.resolve("icons/pvptiers/axe.png");
        Files.createDirectories(sword.getParent());
        Files.write(sword, png(32, 0xFF000000));
        Files.write(axe, png(32, 0xFF000000));
        // Eight days ago, one day past the week limit.
        FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 8 * 24 * 3600_000L);
        Files.setLastModifiedTime(axe, old);
        // Every SubTiers kit icon exists, even as an empty file, so nothing from SubTiers should
        // be fetched, not even its ranking page.
        for (Kit k : Source.SUBTIERS.kits) Files.write(dir.resolve("icons/subtiers/" + k.id() + ".png"), new byte[0]);

        // Only the axe gets an answer; other missing pvptiers kits hit 404 and write nothing.
        Http http = new Http().on("https://pvptiers.com/icons/tiers/axe.png", 200, png(32, 0xFFFF0000));
        Icons.start(dir, http);
        // Polls for up to 500×10 ms until the axe file's modified time changes, since the refresh
        // may finish after start returns.
        for (int i = 0; i < 500 && Files.getLastModifiedTime(axe).equals(old); i++) Thread.sleep(10);
        assertEquals(0xFFFF0000, icon("pvptiers/axe.png").getRGB(16, 16), "a week-old icon is refreshed");
        // The sword file is younger than a week, so it is not asked for.
        assertFalse(http.asked.contains(SWORD));
        assertFalse(http.asked.contains("https://subtiers.net/ranking/overall"));
    }

    @Test
    void iconPathsNameASourceAndKit() {
        // parse returns {source, kit} for a path of the form prefix/<source>/<kit>.png.
        assertArrayEquals(new Object[] {Source.MCPVP, Kit.NETH_POT}, Icons.parse("textures/font/icons/mcpvp/neth_pot.png"));
        // An unknown source, an unknown kit, a non-.png file and a path with no source folder each
        // give null.
        for (String bad : new String[] {"nope/sword.png", "mcpvp/nope.png", "mcpvp/sword.jpg", "sword.png"}) {
            assertNull(Icons.parse(Icons.PATH_PREFIX + bad), bad);
        }
    }

    @Test
    void aTintedPotionMultipliesTheLiquidAndDrawsTheBottleOver() throws Exception {
        BufferedImage bottle = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        bottle.setRGB(0, 1, 0xFF0000FF);
        BufferedImage liquid = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        liquid.setRGB(0, 0, 0x80C86432);
        // tintedPotion returns PNG bytes, so the test decodes them before reading pixels.
        BufferedImage out = ImageIO.read(new ByteArrayInputStream(Icons.tintedPotion(bottle, liquid, 0x8040FF)));
        // Liquid channels times tint channels over 255: R 200·128/255 ≈ 100 (0x64), G 100·64/255 ≈
        // 25 (0x19), B 50·255/255 = 50 (0x32), and the liquid's alpha 0x80 is kept.
        assertEquals(0x80641932, out.getRGB(0, 0));
        // This pixel lies outside the 1×1 liquid and the bottle is clear there, so it stays fully
        // transparent.
        assertEquals(0, out.getRGB(1, 0));
        // The opaque bottle pixel is drawn over the liquid unchanged.
        assertEquals(0xFF0000FF, out.getRGB(0, 1));
    }
}
