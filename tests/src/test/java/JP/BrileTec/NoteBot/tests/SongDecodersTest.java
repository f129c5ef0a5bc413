/*
 * Writes song bytes to temporary files, decodes them with SongDecoders.parse, and checks titles,
 * authors, notes per client tick, required notes and the warnings passed back. Client.nbs takes an
 * optional version, then title, author and tempo, then one array per note whose first value is the
 * NBS tick, third the instrument and last the key.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JP.BrileTec.NoteBot.notebot.NotebotMode;
import JP.BrileTec.NoteBot.notebot.NotebotSettings;
import JP.BrileTec.NoteBot.notebot.decoder.SongDecoders;
import JP.BrileTec.NoteBot.notebot.song.Note;
import JP.BrileTec.NoteBot.notebot.song.Song;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2766;

import org.junit.jupiter.api.Test;

/**
 * The song decoding jobs 3 to 5 rest on: NBS headers, tempo, key range, the settings' shaping, text songs.
 */
class SongDecodersTest {
    /**
     * Gathers the warnings from every parse in one test method. JUnit makes a new instance for
     * each test, so the list starts empty in each one.
     */
    private final List<String> warnings = new ArrayList<>();

    /**
     * Each call writes into a new temporary folder, so the same name can be parsed again with
     * other settings.
     */
    private Song parse(String name, byte[] content, NotebotSettings settings) throws IOException {
        Path file = Files.createTempDirectory("notebot-song").resolve(name);
        Files.write(file, content);
        return SongDecoders.parse(file, settings, warnings::add);
    }

    @Test
    void nbsHeadersTempoAndKeysGiveClientTicksAndLevels() throws IOException {
        // 10 NBS ticks a second: NBS tick 3 is client tick 6. Keys 33 and 57 are the lowest and highest levels.
        Song song = parse("a.nbs", Client.nbs(4, "Song", "", 1000, new int[]{0, 0, 0, 33}, new int[]{0, 1, 1, 57},
                new int[]{3, 0, 15, 45}, new int[]{3, 1, 16, 45}), new NotebotSettings());
        assertEquals("Song", song.title());
        assertEquals("Unknown", song.author());
        // Key 33 is level 0 and key 57 is level 24, so the level is the key minus 33.
        assertEquals(List.of(new Note(class_2766.field_12648, 0), new Note(class_2766.field_12651, 24)), List.copyOf(song.notesAt(0)));
        // At client tick 6, key 45 gives level 12, and the note with instrument 16 on the same
        // tick is skipped.
        assertEquals(List.of(new Note(class_2766.field_18289, 12)), List.copyOf(song.notesAt(6)));
        assertEquals(6, song.lastTick());
        assertEquals(List.of("Custom instrument 16 is not a vanilla instrument; its notes were skipped"), warnings);

        // The old header has no version and knew ten instruments, so 10 (iron xylophone now) is custom; 5 NBS ticks a second.
        Song old = parse("b.nbs", Client.nbs(0, "", "Bo", 500, new int[]{1, 0, 9, 40}, new int[]{1, 1, 10, 40}), new NotebotSettings());
        // An empty title falls back to the file name without .nbs.
        assertEquals("b", old.title());
        assertEquals("Bo", old.author());
        // Tempo 500 means 5 NBS ticks a second, so NBS tick 1 is client tick 4, and key 40 is
        // level 7.
        assertEquals(List.of(new Note(class_2766.field_12655, 7)), List.copyOf(old.notesAt(4)));
        // Only the instrument 9 note is required, because the instrument 10 note was skipped.
        assertEquals(1, old.requirements().size());

        // These five bytes are rejected with an IOException whose message starts with the file
        // name.
        IOException broken = assertThrows(IOException.class, () -> parse("c.nbs", new byte[]{0, 0, 5, 16, 1}, new NotebotSettings()));
        assertTrue(broken.getMessage().startsWith("c.nbs is not a valid NBS song"), broken.getMessage());
    }

    @Test
    void settingsShapeTheNotes() throws IOException {
        // Tempo 2000 makes NBS ticks and client ticks equal. Keys 21 and 60 give levels -12 and
        // 27, both outside 0-24, and key 45 on instrument 1 gives 12.
        byte[] nbs = Client.nbs("S", "A", 2000, new int[]{0, 0, 0, 21}, new int[]{1, 0, 0, 60}, new int[]{2, 0, 1, 45});
        NotebotSettings settings = new NotebotSettings();
        Song dropped = parse("d.nbs", nbs, settings);
        // By default both out-of-range notes are dropped, which leaves one requirement.
        assertEquals(List.of(new Note(class_2766.field_12651, 12)), List.copyOf(dropped.requirements()));
        assertTrue(warnings.contains("Note level -12 is outside 0-24 and was dropped"), warnings::toString);

        settings.roundOutOfRange = true;
        settings.setInstrumentOverride(class_2766.field_12648, class_2766.field_12644);
        // With rounding on, -12 moves up one octave to 0 and 27 moves down one octave to 15, and
        // the override changes the instrument of the instrument 0 notes.
        Song rounded = parse("d.nbs", nbs, settings);
        assertEquals(List.of(new Note(class_2766.field_12644, 0), new Note(class_2766.field_12644, 15), new Note(class_2766.field_12651, 12)),
                List.copyOf(rounded.requirements()));
        assertTrue(warnings.containsAll(List.of("Note level 27 is outside 0-24 and was moved to 15", "Instrument harp is played as bell")), warnings::toString);

        settings.mode = NotebotMode.ANY_INSTRUMENT;
        Song any = parse("d.nbs", nbs, settings);
        // Any-instrument mode keeps the levels but sets the instrument to null.
        assertEquals(List.of(new Note(null, 0), new Note(null, 15), new Note(null, 12)), List.copyOf(any.requirements()));
    }

    @Test
    void textSongsAreReadLineByLineAndOnlyNbsAndTxtHaveDecoders() throws IOException {
        // Comment and blank lines are skipped, duplicate lines are kept and spaces around fields
        // are allowed. Level 30 at tick 9 is dropped, so tick 4 is the last tick and one note is
        // required.
        Song song = parse("My Tune.txt", "# comment\n\n4:5:0\n4:5:0\n 9 : 30 : 2 \n".getBytes(StandardCharsets.UTF_8), new NotebotSettings());
        assertEquals("My Tune", song.title());
        assertEquals(List.of(new Note(class_2766.field_12648, 5), new Note(class_2766.field_12648, 5)), List.copyOf(song.notesAt(4)));
        assertEquals(1, song.requirements().size());
        assertEquals(4, song.lastTick());
        IOException bad = assertThrows(IOException.class, () -> parse("bad.txt", "1:2:0\n1:2\n".getBytes(StandardCharsets.UTF_8), new NotebotSettings()));
        assertEquals("bad.txt: line 2 is not tick:note:instrument: 1:2", bad.getMessage());

        // The extension check ignores case. The bare name nbs has no extension, and .mid has no
        // decoder.
        assertTrue(SongDecoders.hasDecoder(Path.of("x/A.NBS")) && SongDecoders.hasDecoder(Path.of("b.txt")));
        assertFalse(SongDecoders.hasDecoder(Path.of("c.mid")) || SongDecoders.hasDecoder(Path.of("nbs")));
    }
}
