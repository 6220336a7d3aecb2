/*
 * Runs two clients at a 480x270 GUI: one clicks through the settings, more-options and dropdown
 * screens with three lists cached for Quarrydown, the other opens his profile on a single ranked
 * list, scrolls, switches tabs, fails a refresh and opens the Mod Menu entry. Screen dumps are cut
 * into frames at each line that does not begin with a digit, and tests read frames and name lines
 * by position, so each click, scroll, screen and names command in the scripts fixes which frame an
 * assertion sees.
 */
package dev.valvario;

import static dev.valvario.Client.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 11-14 (settings, more options, profile and Mod Menu screens) and dropdown scrolling, in two client runs (GUI 480x270). */
class ScreensIT {
    static Client settings, profile;

    @BeforeAll
    static void run() throws Exception {
        // rightKit end_game is a real kit, so the second-kit dropdown opens scrolled to show End
        // Game as its last row.
        settings = new Client().file("config/valvario.json", "{'listIcons':false,'rightKit':'end_game'}").cache(new String[] {Q, "Quarrydown",
                ranked("PVPTIERS", "'kits':{'sword':'HT2'}") + "," + ranked("MCTIERS", "'kits':{'axe':'LT3'}") + "," + ranked("MCPVP", "'kits':{'smp':'HT4'}")});
        settings.run("join Quarrydown " + Q, "wait 3", "/lt", "click 300 50", "names", "click 300 50", "click 300 72", "wait 30", "screen",
                "click 400 154", "names", "click 300 240", "screen", "names", "click 150 60", "click 150 135", "names", "click 300 60", "screen",
                "scroll 300 100 -1", "scroll 300 100 1", "screen", "click 300 79", "screen", "click 240 253", "screen", "click 300 204", "click 395 242", "screen");

        // The PVPTIERS entry is fresh but has no found flag, so the profile shows it as not
        // ranked; the other list holds seven kits, a retired cart with a higher peak, region,
        // points and position.
        profile = new Client().file("config/valvario.json", "{'listIcons':false}").cache(new String[] {Q, "Quarrydown", "'PVPTIERS':{'t':NOW},"
                + ranked("SUBTIERS", "'kits':{'bed':'LT1','trident':'HT3','cart':'RHT2','bow':'LT5','elytra':'HT4','speed':'LT2','debuff':'HT5'},"
                + "'peaks':{'cart':'HT1'},'region':'EU','points':120,'position':5")});
        // A blank 64x64 skin in the skin cache lets the profile draw the model with a cached skin,
        // as frame 0's second line shows.
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(skin, "png", Files.createDirectories(profile.dir.resolve("valvario/skins")).resolve(Q + ".png").toFile());
        // Quarrydown leaves before the first dump, so the profile stays open for someone no longer
        // in the world; with name resolution cut off, /lt Nobody cannot reach Mojang and frame 3
        // shows the connection message.
        profile.run("join Quarrydown " + Q, "wait 3", "/lt Quarrydown", "wait 3", "leave Quarrydown", "wait 5", "screen",
                "scroll 300 200 -1", "wait 20", "screen", "click 150 75", "screen", "click 416 36", "wait 5",
                "/lt Nobody", "wait 20", "screen", "modmenu", "screen", "esc", "screen");
    }

    /** Each printed frame's lines; a frame starts with the screen's name. */
    static List<List<String>> frames(Client c) {
        List<List<String>> frames = new ArrayList<>();
        for (String l : c.lines("screen")) {
            // A line beginning with a digit is a layout line and joins the latest frame; any other
            // line opens a new one, so the first line must be a name or get(-1) throws.
            if (!Character.isDigit(l.charAt(0))) frames.add(new ArrayList<>());
            frames.get(frames.size() - 1).add(l);
        }
        return frames;
    }

    static boolean shows(List<String> frame, String text) {
        // Layout lines end with a space and the drawn text, so matching " text" as a suffix skips
        // hits that start inside a longer word.
        return frame.stream().anyMatch(l -> l.endsWith(" " + text));
    }

    static JsonObject json(Client c, String file) throws Exception {
        return JsonParser.parseString(Files.readString(c.dir.resolve(file))).getAsJsonObject();
    }

    @Test
    void settingsToggleTagsPickAListAndSaveOnClose() throws Exception {
        List<List<String>> f = frames(settings);
        assertEquals(List.of("Player", "Quarrydown"), settings.lines("name").subList(0, 2));
        assertTrue(shows(f.get(0), "TierMC"), "the list's entries");
        assertEquals("<U+10E006><U+10E214> Quarrydown", settings.lines("name").get(3));
        assertTrue(shows(f.get(5), "MCTiers"));
        assertEquals("none", f.get(6).get(0));
        JsonObject config = json(settings, "config/valvario.json");
        assertEquals("MCTIERS", config.get("leftSource").getAsString());
        assertFalse(config.get("chat").getAsBoolean(), "the Chat toggle, saved when the screen closes");
    }

    @Test
    void moreOptionsSetASecondListAndGoBack() throws Exception {
        List<List<String>> f = frames(settings);
        assertEquals("MoreSettingsScreen \"More options\"", f.get(1).get(0));
        assertEquals("<U+10E006><U+10E214> Quarrydown <U+10E005><U+10E218>", settings.lines("name").get(7));
        assertEquals("SettingsScreen \"Lite Tiers\"", f.get(5).get(0));
        JsonObject config = json(settings, "config/valvario.json");
        assertEquals("MCPVP", config.get("rightSource").getAsString());
        assertEquals("smp", config.get("rightKit").getAsString());
    }

    @Test
    void aLongDropdownOpensAtItsValueScrollsByRowsAndPicksWhatIsShown() {
        List<List<String>> f = frames(settings);
        // Frame 2 is the dropdown opened at End Game, showing its last eight rows; after scrolling
        // down and back up, frame 3 sits one row higher, starting at SMP.
        assertEquals(List.of("Dia SMP", "Cart", "Creeper", "Bow", "Shield", "Early Game", "Late Game", "End Game"), listed(f.get(2)));
        assertEquals(List.of("SMP", "Dia SMP", "Cart", "Creeper", "Bow", "Shield", "Early Game", "Late Game"), listed(f.get(3)));
        assertTrue(shows(f.get(4), "Second kit: SMP"));
    }

    static List<String> listed(List<String> frame) {
        // Dropdown rows are the layout lines drawn at x 250, and the text after the first space is
        // the row's label.
        return frame.stream().filter(l -> l.startsWith("250,")).map(l -> l.substring(l.indexOf(' ') + 1)).toList();
    }

    @Test
    void profileShowsTheRankedGridScrollsSwitchesTabsAndRefreshes() throws Exception {
        List<List<String>> f = frames(profile);
        List<String> first = f.get(0);
        // Frame 0 shows region, points and position, the tab with its seven ranked kits, and the
        // retired cart with its peak.
        assertTrue(shows(first, "EU  ·  120 points  ·  #5 overall") && shows(first, "SubTiers  7") && shows(first, "Retired · Peak HT1"), first::toString);
        assertTrue(first.get(1).contains("entity model Quarrydown skin valvario:skins/" + Q), first.get(1));
        Set<String> kits = Set.of("Bed", "Cart", "Speed", "Trident", "Elytra", "Debuff", "Bow", "Creeper", "Dia SMP");
        // Grid labels come out in draw order; Dia SMP is in the set but only appears in frame 1,
        // after the scroll.
        assertEquals(List.of("Bed", "Cart", "Speed", "Trident", "Elytra", "Debuff", "Bow", "Creeper"),
                first.stream().map(l -> l.substring(l.indexOf(' ') + 1)).filter(kits::contains).toList());
        assertTrue(shows(f.get(1), "Dia SMP"), "scrolled");
        assertTrue(shows(f.get(2), "Not ranked on PvPTiers"));
        assertTrue(shows(f.get(3), "Couldn't reach Mojang. Check your connection."));
        JsonObject sub = json(profile, "valvario/cache.json").getAsJsonObject(Q).getAsJsonObject("lists").getAsJsonObject("SUBTIERS");
        // With the default refresh of 60 minutes, a stamp more than 50 minutes old leaves the
        // entry due again within about 10 minutes, while its kits stay as they were.
        assertTrue(sub.get("t").getAsLong() < System.currentTimeMillis() - 50 * 60_000L, "refreshed: failed, kept and due again soon");
        assertEquals("LT1", sub.getAsJsonObject("kits").get("bed").getAsString());
    }

    @Test
    void modMenuOpensTheSettingsOverTheCurrentScreen() {
        List<List<String>> f = frames(profile);
        // Frame 4 is the settings opened by the Mod Menu entry, and frame 5, after esc, is the
        // Nobody profile that lay beneath it.
        assertEquals("SettingsScreen \"Lite Tiers\"", f.get(4).get(0));
        assertEquals("ProfileScreen \"Nobody\"", f.get(5).get(0));
    }
}
