/*
 * Previews a text song and then its instruments on a client with one note block, checking the
 * sounds heard and the chat replies, and checking that the block and the network stay untouched.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 5, preview: the song's notes as sounds for the player alone, no block touched; the required
 * instruments sounded in turn.
 */
class PreviewTest {
    @Test
    void previewSoundsTheNotesAndThenEachRequiredInstrument() {
        Path game = Client.gameDir(Client.UNIVERSAL);
        // Ticks 0, 2, 2 and 40 give note 0 on instrument 0, note 2 on instrument 2, note 24 on
        // instrument 0 and note 0 again, so two instruments are needed.
        Client.song(game, "tune.txt", "0:0:0\n2:2:2\n2:24:0\n40:0:0\n");
        Client.Run run = Client.run(game, "26.1", """
                block 1 64 1 note_block 3
                chat /nb preview tune
                tick 45
                chat /nb previewinstruments
                chat /nb preview tune
                tick 1
                chat /nb previewinstruments
                tick 12
                state 1 64 1
                """);
        List<String> sounds = run.tagged("sound");
        // Pitch is 2^((level-12)/12): level 0 gives 0.500, 24 gives 2.000 and 2 gives about 0.561.
        // The two notes on tick 2 sound in file order.
        assertEquals(List.of("minecraft:block.note_block.harp volume=2.00 pitch=0.500",
                "minecraft:block.note_block.basedrum volume=2.00 pitch=0.561",
                "minecraft:block.note_block.harp volume=2.00 pitch=2.000", "minecraft:block.note_block.harp volume=2.00 pitch=0.500"), sounds.subList(0, 4), run::toString);
        // The first instrument preview, after the 45-tick song preview has ended, finds no song.
        assertTrue(run.has("chat", "[ERROR] Load a song first."), run::toString);
        assertTrue(run.tagged("chat").containsAll(List.of("[NoteBot] Previewing 2 instruments...", "[NoteBot] Instrument preview done.")), run::toString);
        // Each needed instrument sounds once at level 12, which is pitch 1.000.
        assertTrue(sounds.containsAll(List.of("minecraft:block.note_block.harp volume=2.00 pitch=1.000",
                "minecraft:block.note_block.basedrum volume=2.00 pitch=1.000")), run::toString);
        assertEquals(List.of("1 64 1 note_block note=3 instrument=harp"), run.tagged("state"));
        assertTrue(run.tagged("note").isEmpty() && !run.has("packet", "use"), run::toString);
    }
}
