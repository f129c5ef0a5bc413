/*
 * Checks the markers drawn over note blocks. Each "render" prints one [marker] line per box,
 * cuboid or text, with position, colour and width, and the tests compare these lines or count them
 * per kind. The first test follows blocks through tuned, untuned and clicked states, then through
 * removal and stop. The second test maps settings.json contents to the marker kinds and one sample
 * marker that each style should produce.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Job 9: markers over the note blocks in use, their colours, texts and styles. */
class MarkersTest {
    @Test
    void marksTunedUntunedAndClickedBlocks() {
        Path dir = Client.gameDir(Client.STANDALONE);
        // Against the placed blocks, 1 64 0 is already on key 5, 2 64 0 sits at 0 but must reach
        // 9, and 0 64 2 (bass over planks) is already on key 3.
        Client.song(dir, "a.txt", "0:5:0\n0:9:0\n2:3:1\n");
        Client.Run run = Client.run(dir, "1.21.11", """
                block 1 64 0 note_block 5
                block 2 64 0 note_block 0
                block 0 63 2 oak_planks
                block 0 64 2 note_block 3
                chat /nb load a
                tick 1
                state 0 0 0
                render
                tick 1
                state 0 0 0
                render
                block 0 64 2 air
                tick 1
                state 0 0 0
                render
                chat /nb stop
                state 0 0 0
                render
                """);
        assertEquals(0, run.exit(), run::toString);
        List<Client.Run> parts = run.parts();
        // The second text line of the untuned block shows -9, its key 0 minus the wanted 9.
        assertEquals(Set.of(
                "box 1 64 0 inflate -0.00 stroke #FF00FF66 width 1.00", "text 1 64 0 line 0 #FFFFFFFF 5", "text 1 64 0 line 1 #FF99FF33 TUNED",
                "box 2 64 0 inflate -0.00 stroke #FFFF3333 width 1.00", "text 2 64 0 line 0 #FFFFFFFF 0", "text 2 64 0 line 1 #FFFF9900 UNTUNED -9",
                "box 0 64 2 inflate -0.00 stroke #FF00FF66 width 1.00", "text 0 64 2 line 0 #FFFFFFFF 3", "text 0 64 2 line 1 #FF99FF33 TUNED"),
                Set.copyOf(parts.get(1).tagged("marker")), run::toString);
        // One tick later the block has taken one click: its box turns orange and its text reads
        // CLICKED -8.
        assertTrue(parts.get(2).has("marker", "box 2 64 0 inflate -0.00 stroke #FFFFAA33 width 1.00"), run::toString);
        assertTrue(parts.get(2).has("marker", "text 2 64 0 line 1 #FFFF9900 CLICKED -8"), run::toString);
        assertTrue(parts.get(3).has("marker", "text 2 64 0 line 1 #FFFF9900 CLICKED -7"), run::toString);
        // The spaces around the position keep the check from matching coordinates such as 10 64 2.
        // Removing the block removes its markers.
        assertFalse(parts.get(3).has("marker", " 0 64 2 "), run::toString);
        // After /nb stop no marker is drawn at all.
        assertEquals(List.of(), parts.get(4).tagged("marker"), run::toString);
    }

    @Test
    void stylesScannedViewTextAndThroughBlocks() {
        // Map.of gives no iteration order, but order does not matter here because each case builds
        // its own game folder.
        String tuned = "fill #F200FF66 stroke #FF00FF66 width 1.00";
        Map<String, List<String>> cases = Map.of(
                "{\"markerStyle\": \"SURFACE\", \"renderBoxesThroughBlocks\": true}",
                List.of("box=0 cuboid=1 text=2", "cuboid 2.9999 63.9999 2.9999 4.0001 65.0001 4.0001 fill #F200FF66 top"),
                "{\"markerStyle\": \"BUTTON\", \"showScannedNoteblocks\": true}",
                List.of("box=0 cuboid=12 text=0", "cuboid -2.1876 64.1875 0.1875 -2.0001 64.8125 0.8125 fill #F2FFFF00 stroke #FFFFFF00 width 1.00"),
                "{\"markerStyle\": \"BOX_AND_SURFACE\", \"renderText\": false, \"renderBoxesThroughBlocks\": true, \"renderLineWidth\": 5.0}",
                List.of("box=1 cuboid=1 text=0", "box 3 64 3 inflate -0.01 stroke #FF00FF66 width 5.00 top"),
                "{\"markerStyle\": \"BUTTON_AND_SURFACE\"}",
                List.of("box=0 cuboid=7 text=2", "cuboid 3.1875 65.0001 3.1875 3.8125 65.1876 3.8125 " + tuned),
                "{\"renderBoxes\": false, \"showScannedNoteblocks\": true}",
                List.of("box=0 cuboid=0 text=2", "text 3 64 3 line 1 #FF99FF33 TUNED"),
                "{\"textColor\": -16711936}",
                List.of("box=1 cuboid=0 text=2", "text 3 64 3 line 0 #FF00FF00 5"));
        cases.forEach((settings, expected) -> {
            Path dir = Client.gameDir(Client.STANDALONE);
            Client.song(dir, "a.txt", "0:5:0\n40:5:0\n");
            Client.settings(dir, settings);
            // 3 64 3 is on the song's key 5. -2 64 0 is a note block that no note of the song
            // uses.
            Client.Run run = Client.run(dir, "1.21.11", "block 3 64 3 note_block 5\nblock -2 64 0 note_block 0\nchat /nb load a\ntick 1\nrender\n");
            Map<String, Integer> kinds = new TreeMap<>(Map.of("box", 0, "cuboid", 0, "text", 0));
            // Counts markers by their first word. The TreeMap keeps box, cuboid, text in that
            // order, so {box=0, cuboid=1, text=2} becomes "box=0 cuboid=1 text=2" once braces and
            // commas are stripped.
            run.tagged("marker").forEach(marker -> kinds.merge(marker.split(" ")[0], 1, Integer::sum));
            assertEquals(expected.get(0), kinds.toString().replaceAll("[{},]", ""), settings + "\n" + run);
            assertTrue(run.tagged("marker").contains(expected.get(1)), settings + "\n" + run);
        });
    }
}
