/*
 * Puts valid, broken, malformed and unsupported songs in a game folder, loads each one by chat and
 * checks the reply for each case.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Job 3, loading a song by name: the loaded reply, and missing, unsupported and broken files reported.
 */
class SongLoadTest {
    @Test
    void songsLoadByNameWithOrWithoutExtensionAndFaultsAreReported() {
        Path game = Client.gameDir(Client.UNIVERSAL);
        // Title and author come from the NBS header. The text song has neither, so its title is
        // the file name and its author is Unknown.
        Client.song(game, "melody.nbs", Client.nbs("Melody", "Ann", 1000, new int[]{0, 0, 0, 45}, new int[]{8, 0, 1, 40}));
        Client.song(game, "tune.txt", "# a text song\n0:5:0\n\n12:7:2\n");
        Client.song(game, "broken.nbs", new byte[]{0, 0, 5});
        Client.song(game, "odd.txt", "0:5:0\nfive:5:0\n");
        Client.song(game, "notes.mid", "MThd");
        // melody is given without its extension and is still found, and tune.txt is given with
        // one.
        Client.Run run = Client.run(game, "26.1", """
                chat /nb load melody
                tick 1
                chat /nb load tune.txt
                tick 1
                chat /nb load nowhere
                chat /nb load notes.mid
                chat /nb load broken
                tick 1
                chat /nb load odd
                tick 1
                """);
        // The load time in milliseconds varies, so the reply is matched by pattern.
        assertTrue(run.tagged("chat").stream().anyMatch(line -> line.matches("\\[NoteBot] Loaded Melody by Ann \\(\\d+ ms\\)")), run::toString);
        assertTrue(run.tagged("chat").stream().anyMatch(line -> line.matches("\\[NoteBot] Loaded tune by Unknown \\(\\d+ ms\\)")), run::toString);
        assertTrue(run.has("chat", "[ERROR] Song not found: nowhere"), run::toString);
        assertTrue(run.has("chat", "[ERROR] Unsupported song file; use .nbs or .txt."), run::toString);
        // Each broken file reports the decoder's own message after the common prefix.
        assertTrue(run.has("chat", "[ERROR] Could not load the song: broken.nbs is not a valid NBS song"), run::toString);
        assertTrue(run.has("chat", "[ERROR] Could not load the song: odd.txt: line 2 is not tick:note:instrument: five:5:0"), run::toString);
    }
}
