/*
 * Checks the HUD panel, which lists per instrument how many note blocks the song needs, how many
 * are in reach and how many are missing, followed by a progress row. The panel also hides under
 * some conditions. Each "hud" action prints the drawn texts. Run.rows groups them by screen line,
 * so one panel becomes a list of row strings that the rows() helper here compares, title and
 * column heads included.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 8: the HUD panel of required, available and missing note blocks, the song's progress, and when it hides. */
class HudTest {
    /** Two harp note blocks and one bass one (planks below), next to the player. */
    private static final String BLOCKS = """
            block 1 64 0 note_block 1
            block 2 64 0 note_block 2
            block 0 63 2 oak_planks
            block 0 64 2 note_block 4
            """;

    /** The panel's rows: its title, its column heads, then these. */
    private static List<String> rows(String... rows) {
        // Every panel starts with these two rows; callers pass only the instrument rows and the
        // progress row.
        List<String> all = new ArrayList<>(List.of("Note blocks needed", "Instrument Need Have Missing"));
        all.addAll(List.of(rows));
        return all;
    }

    @Test
    void showsNeedsAndProgressAndHidesByTheRules() {
        Path dir = Client.gameDir(Client.STANDALONE);
        // Three harp notes (keys 1 to 3) and two bass notes (keys 4 and 6). Against BLOCKS, which
        // has two harp blocks and one bass block, this gives need/have/missing of 3/2/1 and 2/1/1.
        Client.song(dir, "a.txt", "0:1:0\n10:2:0\n20:3:0\n30:4:1\n40:6:1\n");
        Client.Run run = Client.run(dir, "1.21.11", BLOCKS + """
                chat /nb load a
                tick 12
                state 0 0 0
                hud
                chat /nb hui maybe
                chat /nb hui off
                state 0 0 0
                hud
                chat /nb hui on
                key f7
                tick 1
                state 0 0 0
                hud
                key escape
                chatinput hello
                state 0 0 0
                hud
                """);
        assertEquals(0, run.exit(), run::toString);
        List<Client.Run> parts = run.parts();
        // The progress row reads 10 of 40 ticks, which is 25 percent.
        assertEquals(rows("Bass 2 1 1", "Harp 3 2 1", "a 10/40 (25%)"), parts.get(1).rows("hud"), run::toString);
        assertTrue(parts.get(1).has("chat", "Usage: /nb hui <on|off>"), run::toString);
        // The panel is not drawn after "hui off", nor after f7 followed by one tick.
        assertEquals(List.of(), parts.get(2).tagged("hud"), run::toString);
        assertEquals(List.of(), parts.get(3).tagged("hud"), run::toString);
        // After escape and typed chat input the panel is drawn again, one tick later. 11/40 is
        // 27.5 percent, shown as 28.
        assertEquals(rows("Bass 2 1 1", "Harp 3 2 1", "a 11/40 (28%)"), parts.get(4).rows("hud"), run::toString);
    }

    @Test
    void rowsSortByMissingColourByShareAndFoldIntoAnyOrMore() {
        Path dir = Client.gameDir(Client.STANDALONE);
        // Harp key 1 appears at tick 0 and again at tick 50 but adds one to the need, which gives
        // Harp 3. The tick-50 note only sets the song length to 50.
        Client.song(dir, "b.txt", "0:1:0\n0:2:0\n0:3:0\n1:4:1\n1:5:3\n1:6:3\n50:1:0\n");
        // The leading "50:1:0" sets the length to 50; the loop then adds one key-1 note for each
        // of instruments 0 to 12.
        StringBuilder thirteen = new StringBuilder("50:1:0\n");
        for (int instrument = 0; instrument < 13; instrument++) {
            thirteen.append(instrument).append(":1:").append(instrument).append('\n');
        }
        Client.song(dir, "c.txt", thirteen.toString());
        // Turning 2 64 0 into air leaves one harp block, so Harp shows have 1.
        Client.Run run = Client.run(dir, "1.21.11", BLOCKS + """
                block 2 64 0 air
                chat /nb load b
                tick 3
                state 0 0 0
                hud
                chat /nb stop
                tick 10
                state 0 0 0
                hud
                chat /nb mode any
                chat /nb load b
                tick 3
                state 0 0 0
                hud
                chat /nb mode exact
                chat /nb load c
                tick 3
                state 0 0 0
                hud
                """);
        List<Client.Run> parts = run.parts();
        // The two rows missing 2 come first, ahead of Bass, which is missing 0.
        assertEquals(rows("Harp 3 1 2", "Snare Drum 2 0 2", "Bass 1 1 0", "b 1/50 (2%)"), parts.get(1).rows("hud"), run::toString);
        // Only checks that some entry ends with each colour and count; it does not tie a colour to
        // a particular row.
        for (String missing : List.of("#FFFFAA33 2", "#FFFF5555 2", "#FF66FF66 0")) {
            assertTrue(parts.get(1).tagged("hud").stream().anyMatch(e -> e.endsWith(missing)), missing);
        }
        // After stop and 10 ticks the instrument rows stay but the progress row is gone.
        assertEquals(rows("Harp 3 1 2", "Snare Drum 2 0 2", "Bass 1 1 0"), parts.get(2).rows("hud"), run::toString);
        // In "any" mode all six distinct notes fold into one Any row, with 2 blocks in reach and 4
        // missing.
        assertEquals(rows("Any 6 2 4", "b 1/50 (2%)"), parts.get(3).rows("hud"), run::toString);
        List<String> overflow = parts.get(4).rows("hud");
        // 14 rows are title, heads, ten instrument rows (indices 2 to 11), a "3 more..." row for
        // the other three of thirteen instruments, and progress.
        assertEquals(List.of("Bass Drum 1 0 1", "3 more...", "c 0/50 (0%)"),
                List.of(overflow.get(2), overflow.get(12), overflow.get(13)), run::toString);
        assertEquals(14, overflow.size(), run::toString);
    }
}
