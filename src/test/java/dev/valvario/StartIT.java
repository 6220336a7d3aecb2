/*
 * Starts one client with a config holding a null style, an unknown left kit, a second list and a
 * zero refresh, a cache with one ranked player, and one icon file in the icon cache. A cached and
 * a new player join, and after 25 ticks the script dumps names and asks for four icon resources.
 * The tests read back the normalised config, the new player's fetched lists in cache.json and
 * where each icon texture was loaded from.
 */
package dev.valvario;

import static dev.valvario.Client.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1 (start), 2 (prefetch to the cache file) and 7 (icon resources), in one client run. */
class StartIT {
    /**
     * A version-4 id with no cache entry, so its rankings must be fetched.
     */
    static final String NEW = "00000000-0000-4000-8000-00000000000f";
    /**
     * Each resource line makes the client print one texture as its size and centre pixel, or
     * absent.
     */
    static final String ICONS = "resource valvario:textures/font/icons/";
    static Client c;

    @BeforeAll
    static void run() throws Exception {
        c = new Client().file("config/valvario.json", "{'style':null,'leftKit':'nope','rightSource':'MCPVP','refreshMinutes':0}")
                .cache(new String[] {Q, "Quarrydown", ranked("PVPTIERS", "'kits':{'sword':'HT2'}")});
        BufferedImage red = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        // Solid opaque red, so a centre of ffff0000 shows the cached file was used in place of the
        // bundled icon.
        for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) red.setRGB(x, y, 0xFFFF0000);
        ImageIO.write(red, "png", Files.createDirectories(c.dir.resolve("valvario/icons/pvptiers")).resolve("sword.png").toFile());
        c.run("join Quarrydown " + Q, "join Newcomer " + NEW, "wait 25", "names",
                ICONS + "pvptiers/sword.png", ICONS + "pvptiers/axe.png", ICONS + "pvphq/pot.png", ICONS + "pvptiers/nope.png");
    }

    @Test
    void startReadsAndNormalisesTheConfigAndReadsTheCache() throws Exception {
        JsonObject config = JsonParser.parseString(Files.readString(c.dir.resolve("config/valvario.json"))).getAsJsonObject();
        assertEquals("PILL", config.get("style").getAsString());
        assertEquals("best", config.get("leftKit").getAsString());
        assertEquals(5, config.get("refreshMinutes").getAsInt());
        // Quarrydown is tagged from the cache file written before start, even with his left kit
        // reset to best.
        assertTrue(c.lines("name").contains("<U+10E301><U+10E208> Quarrydown"), c.out::toString);
    }

    @Test
    void playersInViewAreFetchedFromEachShownListIntoTheCacheFile() throws Exception {
        JsonObject cache = JsonParser.parseString(Files.readString(c.dir.resolve("valvario/cache.json"))).getAsJsonObject();
        JsonObject lists = cache.getAsJsonObject(NEW).getAsJsonObject("lists");
        // The new player gets an entry under each shown list: MCPVP on the right and PVPTIERS on
        // the left.
        assertEquals(List.of("MCPVP", "PVPTIERS"), lists.keySet().stream().sorted().toList());
        assertEquals("HT2", cache.getAsJsonObject(Q).getAsJsonObject("lists").getAsJsonObject("PVPTIERS").getAsJsonObject("kits").get("sword").getAsString());
    }

    @Test
    void iconResourcesComeFromTheIconCacheElseFromVanilla() {
        // Every glyph texture loads, including those with no file in the icon cache.
        assertEquals("92 glyph textures loaded, 0 missing", c.lines("fonts").get(0));
        // axe has no cached file and comes from vanilla at 16x16 with a transparent centre (0),
        // pot under the other folder also falls back to a 16x16 vanilla texture, and an unknown
        // kit name gives no resource.
        assertEquals(List.of("valvario:textures/font/icons/pvptiers/sword.png 32x32 centre ffff0000",
                "valvario:textures/font/icons/pvptiers/axe.png 16x16 centre 0",
                "valvario:textures/font/icons/pvphq/pot.png 16x16 centre fff82423",
                "valvario:textures/font/icons/pvptiers/nope.png absent"), c.lines("resource"));
    }
}
