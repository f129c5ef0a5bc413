/*
 * Checks tuning and playing on note blocks in reach. The client clicks blocks to their keys, then
 * plays each note on its block at its tick. It must also handle wrapping past key 24, the delay,
 * rotate and swing settings, how polyphony and the click limit pick which notes of a tick play,
 * and the warnings or refusals when blocks are missing or the game mode is wrong. Each test starts
 * a fresh game folder and reads [note], [packet], [state] and [chat] lines from the run.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Job 4, tuning and playing on note blocks; then tuning arithmetic, the click settings and the refusals.
 */
class PlayTest {
    /** The [note] lines without their tick, and the ticks alone. */
    private static List<String> notes(Client.Run run) {
        // A [note] line looks like "t=23 1 64 0 harp 5"; everything after the first space is kept.
        return run.tagged("note").stream().map(line -> line.substring(line.indexOf(' ') + 1)).toList();
    }

    private static List<Integer> ticks(Client.Run run) {
        // The tick sits between the "t=" prefix (index 2) and the first space.
        return run.tagged("note").stream().map(line -> Integer.parseInt(line.substring(2, line.indexOf(' ')))).toList();
    }

    @Test
    void blocksAreTunedThenEveryNotePlaysOnItsBlockAtItsTick() {
        Path game = Client.gameDir(Client.UNIVERSAL);
        // Tick 0 needs harp 5 and basedrum 2, then harp 7 and harp 5 follow. The two harp blocks
        // start at 0 and 20, so either can take key 5. -2 64 0 is already basedrum 2. 0 64 3 has
        // dirt above it and receives no use packet.
        Client.song(game, "tune.txt", "0:5:0\n0:2:2\n4:7:0\n8:5:0\n");
        Client.Run run = Client.run(game, "1.21.11", """
                block 1 64 2 note_block 0
                block 1 64 -2 note_block 20
                block -2 63 0 stone
                block -2 64 0 note_block 2
                block 0 64 3 note_block 5
                block 0 65 3 dirt
                chat /nb concurrent 2
                chat /nb autoplay on
                chat /nb load tune
                tick 45
                state 1 64 2
                state 1 64 -2
                state -2 64 0
                """);
        List<String> states = run.tagged("state");
        assertEquals(Set.of("note=5", "note=7"), Set.of(states.get(0).split(" ")[4], states.get(1).split(" ")[4]), run::toString);
        assertEquals("-2 64 0 note_block note=2 instrument=basedrum", states.get(2));
        // Which harp block ends on 5 is not fixed, so the expected positions are read from the
        // final block states.
        String five = states.get(0).contains("note=5") ? "1 64 2" : "1 64 -2";
        String seven = five.equals("1 64 2") ? "1 64 -2" : "1 64 2";
        assertEquals(List.of(five + " harp 5", "-2 64 0 basedrum 2", seven + " harp 7", five + " harp 5"), notes(run).subList(0, 4), run::toString);
        int start = ticks(run).get(0);
        // Only the spacing between notes is checked: 0, 0, 4 and 8 ticks after the first note.
        assertEquals(List.of(start, start, start + 4, start + 8), ticks(run).subList(0, 4));
        assertFalse(run.has("packet", "use -2 64 0") || run.has("packet", "use 0 64 3"), run::toString);
        // With autoplay on the song is loaded more than once within the 45 ticks.
        assertTrue(run.tagged("chat").stream().filter(line -> line.equals("[NoteBot] Loading tune.txt...")).count() > 1, run::toString);
    }

    @Test
    void clicksWrapPastTwentyFourAndFollowDelayRotateAndSwing() {
        Path game = Client.gameDir(Client.STANDALONE);
        Client.song(game, "two.txt", "0:3:0\n2:1:2\n");
        // 1 64 1 starts at 20 and the song needs 3, so the clicks go 21 to 24, wrap to 0 and end
        // at 3: eight clicks in all.
        String blocks = "block 1 64 1 note_block 20\nblock -1 63 -1 stone\nblock -1 64 -1 note_block 0\n";
        Client.Run run = Client.run(game, "1.21.11", blocks + """
                chat /nb delay 3
                chat /nb rotate off
                chat /nb swing off
                chat /nb load two
                tick 7
                chat /nb status
                tick 60
                """);
        // Holds the use packets of the whole run. The status reply printed after seven ticks
        // serves as a cut point, and two use packets must come before it.
        List<String> uses = run.tagged("packet").stream().filter(line -> line.startsWith("use ")).toList();
        // Seven ticks with a delay of 3 give two clicks (ticks 3 and 6), whatever blocks they went to.
        List<String> beforeStatus = run.lines().subList(0, run.lines().indexOf(run.lines().stream()
                .filter(line -> line.startsWith("[chat] [NoteBot] Tick: 0, note blocks: 2,")).findFirst().orElseThrow()));
        assertEquals(2, beforeStatus.stream().filter(line -> line.startsWith("[packet] use ")).count(), run::toString);
        assertEquals(List.of(21, 22, 23, 24, 0, 1, 2, 3), uses.stream().filter(line -> line.startsWith("use 1 64 1 "))
                .map(line -> Integer.parseInt(line.substring(line.indexOf("note=") + 5))).toList());
        assertEquals(List.of("1 64 1 harp 3", "-1 64 -1 basedrum 1"), notes(run));
        assertFalse(run.has("packet", "swing") || run.has("packet", "rotate"), run::toString);

        Client.Run again = Client.run(game, "1.21.11", blocks + "chat /nb rotate on\nchat /nb swing on\nchat /nb load two\ntick 10\n");
        // A second start with rotate and swing on shows that both kinds of packet do appear, so
        // their absence in the first run is due to the settings.
        assertTrue(again.has("packet", "swing main_hand") && again.has("packet", "rotate "), again::toString);
    }

    @Test
    void polyphonyAndClickLimitDecideHowManyNotesOfATickPlay() {
        Path game = Client.gameDir(Client.STANDALONE);
        // Two chords, each harp 5 plus basedrum 2. Three loads in one run give polyphonic off:
        // harp only on each tick; click limit 1: harp only; click limit 2: both notes on each
        // tick. That adds up to the eight expected notes.
        Client.song(game, "chord.txt", "0:5:0\n0:2:2\n4:5:0\n4:2:2\n");
        Client.Run run = Client.run(game, "1.21.11", """
                block 1 64 1 note_block 5
                block -1 63 -1 stone
                block -1 64 -1 note_block 2
                chat /nb polyphonic off
                chat /nb concurrent 5
                chat /nb load chord
                tick 10
                chat /nb polyphonic on
                chat /nb concurrent 1
                chat /nb load chord
                tick 10
                chat /nb concurrent 2
                chat /nb load chord
                tick 10
                """);
        assertEquals(List.of("1 64 1 harp 5", "1 64 1 harp 5", "1 64 1 harp 5", "1 64 1 harp 5",
                "1 64 1 harp 5", "-1 64 -1 basedrum 2", "1 64 1 harp 5", "-1 64 -1 basedrum 2"), notes(run), run::toString);
    }

    @Test
    void missingBlocksAreWarnedAndImpossiblePlaysRefused() {
        Path game = Client.gameDir(Client.STANDALONE);
        // Each load is refused or warned about in turn: no blocks at all; one harp block, so keys
        // 7 and 9 are missing (two notes); then creative mode. No [note] line appears anywhere in
        // the run.
        Client.song(game, "three.txt", "0:5:0\n2:7:0\n4:9:0\n");
        Client.Run run = Client.run(game, "1.21.11", """
                chat /nb load three
                tick 2
                block 1 64 1 note_block 5
                chat /nb load three
                tick 2
                creative on
                chat /nb load three
                tick 3
                """);
        assertTrue(run.tagged("chat").containsAll(List.of("[NoteBot][ERROR] No note blocks in reach with air above them.",
                "[NoteBot][WARN] No note block for Harp note 7.", "[NoteBot][WARN] No note block for Harp note 9.",
                "[NoteBot][WARN] 2 notes have no note block.", "[NoteBot][ERROR] Playing on note blocks needs survival mode.")), run::toString);
        assertTrue(run.tagged("note").isEmpty(), run::toString);
    }
}
