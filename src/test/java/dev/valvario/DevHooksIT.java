/*
 * Starts one client with the dev properties for sample players, the settings screen and the bench,
 * and feeds it a script that would run past the bench's stop; the checks read the names dump, the
 * first screen dump and the bench lines written to stderr.
 */
package dev.valvario;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Job 15: the dev hooks and the bench drive the client themselves (the bench stops it after about 15 s). */
class DevHooksIT {
    @Test
    void npcsAndSettingsAfterThreeSecondsThenTheBenchReportsAndStops() throws Exception {
        Client c = new Client().file("config/valvario.json", "{'listIcons':false}").prop("-Dvalvario.dev.npcs=true")
                .prop("-Dvalvario.dev.settings=true").prop("-Dvalvario.dev.bench=true").prop("-Dvalvario.dev.benchPhases=0");
        c.run("wait 70", "names", "screen", "wait 1200", "/lt clearcache");
        assertEquals(List.of("Player", "Alderwood", "DemoPlayer", "Birchfield"), c.lines("name"));
        assertEquals("SettingsScreen \"Lite Tiers\"", c.lines("screen").get(0));
        String log = Files.readString(c.dir.resolve("err.txt"));
        assertTrue(log.contains("LT-BENCH spawned 100 players") && log.contains("LT-BENCH difference"), log);
        // A feedback line would only appear once /lt clearcache ran, so an empty list shows the
        // process ended during the 1200-tick wait.
        assertTrue(c.lines("feedback").isEmpty(), "the bench stopped the client before the input ran out");
    }
}
