/*
 * Drives one client through nine presses of the cycle key, two tag toggles, the profile and
 * settings keys, both commands, tab completion and cache clearing, all from @BeforeAll; each test
 * then slices the shared overlay, name and screen lists at fixed offsets, so adding or removing a
 * printing input line shifts every later index.
 */
package dev.valvario;

import static dev.valvario.Client.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 9 (keys) and 10 (commands), and the order the cycle key walks the kits, in one client run. */
class KeysCommandsIT {
    /**
     * The tag Quarrydown gets from his cached sword HT2 once the cycle has come back round to
     * Best, as the glyph strings are printed.
     */
    static final String TAGGED = "<U+10E001><U+10E208> Quarrydown";
    static Client c;

    @BeforeAll
    static void run() throws Exception {
        c = new Client().file("config/valvario.json", "{'listIcons':false}")
                .cache(new String[] {Q, "Quarrydown", ranked("PVPTIERS", "'kits':{'sword':'HT2'}")});
        // Quentin has no cache entry, so his name stays bare in every names dump.
        List<String> lines = new ArrayList<>(List.of("join Quarrydown " + Q, "join Quentin " + A, "wait 3"));
        // Nine presses step through the eight kits in the cycle test and back to Best, so overlay
        // entries 0 to 8 all come from the cycle.
        for (int i = 0; i < 9; i++) lines.add("key cycle");
        lines.addAll(List.of("key toggle", "names", "key toggle", "names", "key profile", "screen", "look Quarrydown", "key profile",
                "screen", "esc", "key settings", "screen", "esc",
                "/lt", "screen", "esc", "/valvario settings", "screen", "esc", "suggest lt Q", "suggest valvario c",
                "/lt clearcache", "names", "/lt Quarrydown", "screen"));
        c.run(lines.toArray(String[]::new));
    }

    /** The open screens, as the screen lines name them. */
    static List<String> screens() {
        // Screen dumps also print layout lines beginning with a digit; dropping those leaves one
        // entry per dump, the screen's name or none.
        return c.lines("screen").stream().filter(l -> !Character.isDigit(l.charAt(0))).toList();
    }

    @Test
    void keysToggleTagsCycleKitsAndOpenScreens() {
        List<String> overlay = c.lines("overlay");
        // Entries 9 to 11 are the two toggles and the profile key pressed with nobody looked at;
        // the second profile press, after look Quarrydown, opens a screen instead.
        assertEquals(List.of("Tier tags off", "Tier tags on", "Look at a player to see their profile"), overlay.subList(9, 12));
        // The first names dump, taken with tags off, is bare; the second, after toggling back on,
        // tags only Quarrydown.
        assertEquals(List.of("Player", "Quarrydown", "Quentin", "Player", TAGGED, "Quentin"), c.lines("name").subList(0, 6));
        assertEquals(List.of("none", "ProfileScreen \"Quarrydown\"", "SettingsScreen \"Lite Tiers\""), screens().subList(0, 3));
    }

    @Test
    void cycleWalksBestThenTheListsKitsInOrder() {
        assertEquals(List.of("Crystal", "Sword", "UHC", "Pot", "Neth Pot", "SMP", "Axe", "Mace", "Best"),
                c.lines("overlay").subList(0, 9).stream().map(l -> l.replace("PvPTiers kit: ", "")).toList());
    }

    @Test
    void commandsOpenScreensSuggestNamesAndClearTheCache() {
        assertEquals(List.of("SettingsScreen \"Lite Tiers\"", "SettingsScreen \"Lite Tiers\"", "ProfileScreen \"Quarrydown\""), screens().subList(3, 6));
        // "lt Q" completes to both Q names, and "valvario c" to clearcache.
        assertEquals(List.of("Quarrydown Quentin", "clearcache"), c.lines("suggest"));
        assertEquals(List.of("Tier cache cleared"), c.lines("feedback"));
        // After clearcache the next dump shows Quarrydown bare, since his cached ranking is gone.
        assertEquals(List.of("Player", "Quarrydown", "Quentin"), c.lines("name").subList(6, 9));
    }
}
