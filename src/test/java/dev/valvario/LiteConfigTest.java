/*
 * Writes JSON into the config file of the unit game dir and loads it through LiteConfig.load,
 * checking that bad or out-of-range values are pulled back to legal ones and saved, and that files
 * which do not parse as an object give the defaults.
 */
package dev.valvario;

import static org.junit.jupiter.api.Assertions.*;

import dev.valvario.data.Kit;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

/** surefire sets the game dir (-Dvalvario.gameDir) to target/unit-game. */
class LiteConfigTest {
    static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("valvario.json");

    static LiteConfig load(String json) throws Exception {
        Files.createDirectories(FILE.getParent());
        // The ' to " swap lets the JSON sit in Java strings without escapes.
        Files.writeString(FILE, json.replace('\'', '"'));
        return LiteConfig.load();
    }

    @Test
    void loadPullsBadValuesBackAndWritesThem() throws Exception {
        // refreshMinutes is held within 5 to 1440: 0 becomes 5 here and 5000 becomes 1440 below;
        // null or unknown kits become best and a null style becomes PILL.
        LiteConfig c = load("{'style':null,'leftKit':'nope','rightKit':null,'refreshMinutes':0,'chat':false}");
        assertEquals(LiteConfig.Style.PILL, c.style);
        assertEquals("best", c.leftKit);
        assertEquals("best", c.rightKit);
        assertEquals(5, c.refreshMinutes);
        assertFalse(c.chat);
        assertTrue(c.enabled, "missing fields keep their defaults");
        assertTrue(Files.readString(FILE).contains("\"refreshMinutes\": 5"), "written back");

        c = load("{'leftKit':' Neth-Pot ','refreshMinutes':5000}");
        // " Neth-Pot " still resolves to NETH_POT despite the spaces, capitals and dash.
        assertEquals(Kit.NETH_POT, c.kit(true));
        assertEquals(1440, c.refreshMinutes);
    }

    @Test
    void anEmptyOrUnreadableFileGivesTheDefaults() throws Exception {
        // An empty file, a truncated object and a JSON array each fall back to the defaults.
        for (String bad : new String[] {"", "{'style':'NEON'", "[1]"}) {
            LiteConfig c = load(bad);
            assertEquals(LiteConfig.Style.PILL, c.style, bad);
            assertEquals(60, c.refreshMinutes, bad);
            assertTrue(c.chat, bad);
        }
    }
}
