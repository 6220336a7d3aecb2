/*
 * Two clients run from @BeforeAll: pill, in the default pill style with sword as the left kit,
 * dumps nametags, the tab list, eight chat lines and text displays around two tag toggles; text,
 * with the text style and several display switches changed, only dumps nametags. Each cached
 * player's rankings are chosen so one tag rule shows up in one name. The tests compare whole
 * printed lines, so a change in glyphs, spacing or width fails them.
 */
package dev.valvario;

import static dev.valvario.Client.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3-6 (nametag, tab-list, chat and text-display tags) and the rules shaping the tags, in two client runs. */
class TagsIT {
    /** Kit icon then badge: sword HT2, axe HT1, sword RLT2 (badges), with vanilla icons. */
    static final String QUARRY = "<U+10E001><U+10E208> Quarrydown", ALPHA = "<U+10E006><U+10E200> Alpha", RETIRO = "<U+10E001><U+10E20D> Retiro";
    /**
     * The doubled backslash reaches the console as a literal \n, which the client splits into
     * three display lines; only the QUARRYDOWN line is meant to be tagged.
     */
    static final String DISPLAY = "display Quarrydown Welcome\\nQUARRYDOWN\\nQuarrydown again";
    /**
     * V3 is a version-3 id, left untagged though cached; ME belongs to the local Player, whose tag
     * depends on showOwn.
     */
    static final String V3 = "00000000-0000-3000-8000-00000000000d", ME = "5f2b9c1e-7d4a-4c3b-9e8f-1a2b3c4d5e6f";

    static Client pill, text;

    @BeforeAll
    static void run() throws Exception {
        pill = new Client().file("config/valvario.json", "{'listIcons':false,'leftKit':'sword'}").cache(
                new String[] {Q, "Quarrydown", ranked("PVPTIERS", "'kits':{'sword':'HT2'}")},
                new String[] {A, "Alpha", ranked("PVPTIERS", "'kits':{'axe':'HT1'}")},
                new String[] {R, "Retiro", ranked("PVPTIERS", "'kits':{'sword':'RLT2'}")},
                new String[] {V3, "Cracked", ranked("PVPTIERS", "'kits':{'sword':'HT2'}")},
                new String[] {ME, "Player", ranked("PVPTIERS", "'kits':{'sword':'HT2'}")});
        pill.run("join Alpha " + A, "join Quarrydown " + Q, "join Retiro " + R, "join Cracked " + V3, "wait 5", "names", "tab",
                "chat <Quarrydown> gg", "chat [VIP] Quarrydown: hi", "chat Quarrydown joined the game", "chat MrQuarrydown: hi", "chat [Quarrydowners] Quarrydown: hi",
                "chat Quarrydown » hi", "chat <Alpha> Quarrydown: hi", "chat <Cracked> hi",
                DISPLAY, "display Alpha " + Character.toString(0x10E200) + " Alpha", "key toggle", DISPLAY, "key toggle", DISPLAY);

        text = new Client().file("config/valvario.json", "{'listIcons':false,'icons':false,'style':'TEXT','leftKit':'sword',"
                + "'fallbackToBest':false,'showRetired':false,'showUnranked':true,'peakTiers':true,'rightSource':'MCTIERS','showOwn':false}").cache(
                new String[] {Q, "Quarrydown", ranked("PVPTIERS", "'kits':{'sword':'HT3'},'peaks':{'sword':'HT1'}") + ","
                        + ranked("MCTIERS", "'kits':{'axe':'LT2','sword':'LT4'}")},
                new String[] {A, "Alpha", ranked("PVPTIERS", "'kits':{'axe':'HT1'}") + ",'MCTIERS':{'t':NOW}"},
                new String[] {R, "Retiro", ranked("PVPTIERS", "'kits':{'sword':'RLT2'}") + ","
                        + ranked("MCTIERS", "'kits':{'sword':'HT5'},'peaks':{'sword':'LT5'}")},
                new String[] {ME, "Player", ranked("PVPTIERS", "'kits':{'sword':'HT2'}")});
        text.run("join Alpha " + A, "join Quarrydown " + Q, "join Retiro " + R, "wait 5", "names");
    }

    @Test
    void nametags() {
        assertTrue(pill.lines("name").contains(QUARRY), pill.out::toString);
    }

    @Test
    void tabList() {
        assertTrue(pill.lines("tab").contains(QUARRY), pill.out::toString);
    }

    @Test
    void chat() {
        assertEquals("<" + QUARRY + "> gg", pill.lines("chat").get(0));
    }

    @Test
    void textDisplays() {
        // The tagged line is 78 wide against 60 for the bare one, so the tag adds 18.
        assertEquals("<U+10E001><U+10E208> QUARRYDOWN  (width 78)", pill.lines("display").get(1));
    }

    @Test
    void tagsFollowTheSettings() {
        // Alpha has no sword ranking, so his best kit, axe HT1, is used instead; Retiro's retired
        // RLT2 still shows; the version-3 Cracked gets nothing; Player's own tag appears.
        assertEquals(List.of("<U+10E001><U+10E208> Player", ALPHA, QUARRY, RETIRO, "Cracked"), pill.lines("name"),
                "best as backup, retired shown, v4 ids only, own tag shown");
        // Left is sword on the default list, right the best MCTIERS tier. Quarrydown's HT3 is
        // shown as his peak, HT1 PT, and his right side is LT2, the better of LT2 and LT4. Alpha
        // has no sword, no fallback and an empty MCTIERS entry, so N/T twice. Retiro's retired
        // sword is hidden as N/T, and his right stays HT5, not the peak LT5.
        assertEquals(List.of("Player", "N/T Alpha N/T", "HT1 PT Quarrydown LT2", "N/T Retiro HT5"), text.lines("name"),
                "text, no backup, retired hidden, unranked and peak shown, own tag hidden");
    }

    @Test
    void chatTagsOnlyTheEarliestSendersWholeName() {
        // The bracketed rank, the bracket prefix and the » separator still let the name be tagged;
        // a join message and a name inside a longer word stay plain; with two names only the first
        // sender, Alpha, is tagged, and the version-3 Cracked is left bare.
        assertEquals(List.of("[VIP] " + QUARRY + ": hi", "Quarrydown joined the game", "MrQuarrydown: hi", "[Quarrydowners] " + QUARRY + ": hi",
                QUARRY + " » hi", "<" + ALPHA + "> Quarrydown: hi", "<Cracked> hi"), pill.lines("chat").subList(1, 8));
    }

    @Test
    void textDisplaysTagTheNameLineOnceAndFollowChanges() {
        String tagged = "<U+10E001><U+10E208> QUARRYDOWN  (width 78)", last = "Quarrydown again  (width 96)";
        // With tags off the name line drops back to width 60 and plain text, while the other two
        // lines never change; Alpha's display already holds a tag glyph and comes out as it went
        // in.
        assertEquals(List.of("Welcome  (width 42)", tagged, last, "<U+10E200> Alpha  (width 42)",
                "Welcome  (width 42)", "QUARRYDOWN  (width 60)", last, "Welcome  (width 42)", tagged, last), pill.lines("display"));
    }
}
