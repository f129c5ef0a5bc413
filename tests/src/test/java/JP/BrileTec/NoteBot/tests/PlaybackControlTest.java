/*
 * Runs one scripted client session of chat commands, key presses and ticks, then compares its chat
 * and note lines in order and checks for one move packet. The expected list follows the script's
 * order, so adding or moving a script line changes it.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 6: play, pause, resume and stop by chat and by F8; a random song; centering the player.
 */
class PlaybackControlTest {
    @Test
    void chatAndF8ControlPlaybackAndRandomAndCenterWork() {
        Path game = Client.gameDir(Client.UNIVERSAL);
        // Notes 5 and 7 alternate every 10 ticks, so each note has its own block among the two
        // placed below, and each block is already at its level.
        Client.song(game, "beat.txt", "0:5:0\n10:7:0\n20:5:0\n30:7:0\n");
        Client.Run run = Client.run(game, "26.1", """
                block 1 64 1 note_block 5
                block 1 64 -1 note_block 7
                chat /nb play
                chat /nb load beat
                tick 3
                chat /nb pause
                tick 20
                chat /nb play
                tick 5
                key f8
                tick 20
                key f8
                tick 6
                chat /nb stop
                chat /nb pause
                chat /nb random
                tick 2
                player -3.2 64 7.9
                chat /nb center
                """);
        // A tagged note line starts with t=<tick>, so the split and substring(2) below drop the t=
        // and leave the client tick of the first note.
        List<String> flow = run.lines().stream().filter(line -> line.startsWith("[note]") || line.startsWith("[chat]")).toList();
        // The song's tick 10 comes 50 ticks after its tick 0: 20 ticks paused by chat, 20 by F8.
        int start = Integer.parseInt(run.tagged("note").get(0).split(" ")[0].substring(2));
        // Pause after stop finds nothing to pause, and random loads beat.txt, the only song, and
        // plays it. The load times in parentheses are stripped before comparing.
        assertEquals(List.of("[chat] [NoteBot][ERROR] No song loaded. Use /nb load <song> first.",
                "[chat] [NoteBot] Loading beat.txt...", "[chat] [NoteBot] Loaded beat by Unknown",
                "[chat] [NoteBot] Tuning complete.", "[chat] [NoteBot] Playing.",
                "[note] t=" + start + " 1 64 1 harp 5", "[chat] [NoteBot] Paused.", "[chat] [NoteBot] Playing.",
                "[chat] [NoteBot] Paused.", "[chat] [NoteBot] Resumed.", "[note] t=" + (start + 50) + " 1 64 -1 harp 7",
                "[chat] [NoteBot] Stopped.",
                "[chat] [NoteBot][ERROR] Nothing to pause or resume.", "[chat] [NoteBot] Loading beat.txt...",
                "[chat] [NoteBot] Loaded beat by Unknown", "[chat] [NoteBot] Tuning complete.", "[chat] [NoteBot] Playing.",
                "[chat] [NoteBot] Centered on your block."),
                flow.stream().map(line -> line.replaceAll(" \\(\\d+ ms\\)", "")).toList(), run::toString);
        // Center moves the player from x -3.2, z 7.9 to the middle of that block, -3.5 and 7.5.
        assertTrue(run.tagged("packet").contains("move -3.50 64.00 7.50"), run::toString);
    }
}
