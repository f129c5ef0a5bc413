/*
 * Checks fair-play mode, in which the player's own attacks on note blocks play the song. Each test
 * uses start() to build a fresh game folder with song a.txt and a settings.json, then adds two
 * harp note blocks ahead of its own script. "state" actions cut the output into Run.parts(), so
 * parts.get(n) holds what followed the n-th state action. Assertions on the markers, [note] lines
 * and use packets in each part show what the guide marks, which hits play, and which hits or
 * retunes are blocked.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 7: fair play guides the player's own hits on the note blocks. */
class FairPlayTest {
    /**
     * Two harp note blocks, already tuned to keys 5 and 7, which songs of the form "0:5:0" and
     * "0:7:0" need.
     */
    private static final String BLOCKS = "block 1 64 0 note_block 5\nblock 2 64 0 note_block 7\n";
    /**
     * The hit count is left off the end; tests append it (PLAY_A + 1 gives "... PLAY x1") or use
     * the bare prefix to match any count.
     */
    private static final String PLAY_A = "text 1 64 0 line 1 #FF66CCFF PLAY x";
    private static final String PLAY_B = "text 2 64 0 line 1 #FF66CCFF PLAY x";

    /**
     * Settings are written before the client starts, so they apply from the first tick; BLOCKS is
     * placed before the test's own actions.
     */
    private static Client.Run start(String settings, String song, String actions) {
        Path dir = Client.gameDir(Client.STANDALONE);
        Client.song(dir, "a.txt", song);
        Client.settings(dir, settings);
        return Client.run(dir, "1.21.11", BLOCKS + actions);
    }

    @Test
    void guidesTheHitsBlocksMistakesAndWaitsForTheHits() {
        // The song needs key 9 at 0 64 2, which starts at 8. Attacking it before the retune gives
        // no [note] line, so that wrong hit is blocked. The single "use" it gets raises it to 9.
        // The "use" on the already tuned 1 64 0 sends no packet, because the only use packet
        // expected is the one at 0 64 2. During the 20 idle ticks the guide waits, so the first
        // notes appear at t=23, which is 3 + 20.
        Client.Run run = start("{\"fairPlayMode\": true, \"fairPlayWaitForHit\": true}", "0:5:0\n0:7:0\n2:9:0\n", """
                block 0 64 2 note_block 8
                chat /nb load a
                tick 3
                look 0 64 2
                attack
                use
                look 1 64 0
                use
                tick 20
                state 0 64 2
                render
                attack
                look 2 64 0
                attack
                tick 3
                state 0 0 0
                render
                look 0 64 2
                attack
                tick 2
                """);
        assertEquals(0, run.exit(), run::toString);
        List<Client.Run> parts = run.parts();
        assertEquals(List.of("t=23 1 64 0 harp 5", "t=23 2 64 0 harp 7", "t=26 0 64 2 harp 9"), run.tagged("note"), run::toString);
        assertEquals(List.of("use 0 64 2 note_block note=9"), run.tagged("packet").stream().filter(p -> p.startsWith("use")).toList());
        assertEquals(List.of("0 64 2 note_block note=9 instrument=harp", "0 0 0 air"), run.tagged("state"));
        // Part 1 (after the first state) marks both tick-0 blocks with one hit each and shows 0 64
        // 2 as tuned.
        assertTrue(parts.get(1).has("marker", PLAY_A + 1) && parts.get(1).has("marker", PLAY_B + 1), run::toString);
        assertTrue(parts.get(1).has("marker", "text 0 64 2 line 1 #FF99FF33 TUNED"), run::toString);
        // After both tick-0 hits, part 2 moves the PLAY mark to the tick-2 note at 0 64 2. Part 2
        // runs to the end of the output, so it also holds the "Stopped." that follows the last hit
        // at t=26.
        assertTrue(parts.get(2).has("marker", "text 0 64 2 line 1 #FF66CCFF PLAY x1"), run::toString);
        assertFalse(parts.get(2).has("marker", PLAY_A) || parts.get(2).has("marker", PLAY_B), run::toString);
        assertTrue(parts.get(2).has("chat", "[NoteBot] Stopped."), run::toString);
    }

    @Test
    void assistsOffLetWrongHitsAndRetunesThrough() {
        // With both assists turned off, 0 64 2 (key 0, which no note of this song uses) still
        // plays when attacked, and "use" on 1 64 0 goes through, retuning it from 5 to 6.
        Client.Run run = start("{\"fairPlayMode\": true, \"fairPlayWaitForHit\": true, \"fairPlayAssistPreventRetune\": false,"
                + " \"fairPlayAssistBlockWrongHits\": false}", "0:5:0\n0:7:0\n", """
                block 0 64 2 note_block 0
                chat /nb load a
                tick 3
                look 0 64 2
                attack
                look 1 64 0
                use
                """);
        assertEquals(List.of("t=3 0 64 2 harp 0"), run.tagged("note"), run::toString);
        assertTrue(run.has("packet", "use 1 64 0 note_block note=6"), run::toString);
    }

    @Test
    void speedSlowsTheGuide() {
        // Without wait-for-hit the guide advances by itself. At 50 percent speed, the note at song
        // tick 4 is not marked after 6 game ticks but is marked after 10, so it comes later than
        // its own tick.
        Client.Run run = start("{\"fairPlayMode\": true}", "0:5:0\n4:7:0\n20:5:0\n", """
                chat /nb speed 50
                chat /nb load a
                tick 6
                state 0 0 0
                render
                tick 4
                state 0 0 0
                render
                """);
        List<Client.Run> parts = run.parts();
        assertTrue(run.has("chat", "Fair play speed set to 50 percent."), run::toString);
        assertTrue(parts.get(1).has("marker", PLAY_A + 1), run::toString);
        assertFalse(parts.get(1).has("marker", PLAY_B), run::toString);
        assertTrue(parts.get(2).has("marker", PLAY_B + 1), run::toString);
    }

    /** The held attack button's press hits once; auto tap waits until the button is let go. */
    @Test
    void autoTapHitsOnlyTheMarkedBlockUnderTheCrosshair() {
        // The expected ticks trace the script: the press at t=0 hits once, nothing more plays
        // while the button stays held through t=8, and auto tap hits 1 64 0 again at t=10, after
        // the release. Once the crosshair moves to 2 64 0, auto tap plays the key-7 note at t=12,
        // which ends the song.
        Client.Run run = start("{\"fairPlayMode\": true, \"fairPlayWaitForHit\": true, \"fairPlayAssistAutoTap\": true}", "0:5:0\n0:7:0\n", """
                chat /nb load a
                look 1 64 0
                hold attack
                tick 8
                release attack
                tick 3
                look 2 64 0
                tick 3
                """);
        assertEquals(List.of("t=0 1 64 0 harp 5", "t=10 1 64 0 harp 5", "t=12 2 64 0 harp 7"), run.tagged("note"), run::toString);
        assertTrue(run.has("chat", "Stopped."), run::toString);
    }

    /** Without wait-for-hit the guide steps on in the tick it marks, and auto tap still hits that mark. */
    @Test
    void autoTapKeepsUpWithAGuideThatDoesNotWait() {
        // At 20 clicks per second, auto tap hits each marked block under the crosshair two ticks
        // after its song tick (0 to t=2, 4 to t=6). The third note, at 1 64 0 on song tick 8, is
        // never hit because the crosshair stays on 2 64 0.
        Client.Run run = start("{\"fairPlayMode\": true, \"fairPlayAssistAutoTap\": true, \"fairPlayAssistAutoTapCps\": 20}", "0:5:0\n4:7:0\n8:5:0\n", """
                chat /nb load a
                look 1 64 0
                tick 4
                look 2 64 0
                tick 10
                """);
        assertEquals(List.of("t=2 1 64 0 harp 5", "t=6 2 64 0 harp 7"), run.tagged("note"), run::toString);
    }

    @Test
    void polyphonicCountsEveryNoteOfATickOnItsBlock() {
        // In "any" mode both tick-0 notes (key 5 on instruments 0 and 1) land on 1 64 0, so the
        // mark reads x2 and drops to x1 after one attack. Two attacks give two [note] lines at
        // t=3. After polyphonic is turned off and the song is reloaded, the same tick counts only
        // one hit.
        Client.Run run = start("{\"fairPlayMode\": true, \"fairPlayWaitForHit\": true}", "0:5:0\n0:5:1\n2:7:0\n", """
                chat /nb mode any
                chat /nb load a
                tick 3
                state 0 0 0
                render
                look 1 64 0
                attack
                state 0 0 0
                render
                attack
                chat /nb polyphonic off
                chat /nb load a
                tick 3
                state 0 0 0
                render
                """);
        List<Client.Run> parts = run.parts();
        assertTrue(parts.get(1).has("marker", PLAY_A + 2), run::toString);
        assertTrue(parts.get(2).has("marker", PLAY_A + 1), run::toString);
        assertEquals(List.of("t=3 1 64 0 harp 5", "t=3 1 64 0 harp 5"), run.tagged("note"), run::toString);
        assertTrue(parts.get(3).has("marker", PLAY_A + 1), run::toString);
    }
}
