package JP.BrileTec.NoteBot.notebot.decoder;

import JP.BrileTec.NoteBot.notebot.NotebotMode;
import JP.BrileTec.NoteBot.notebot.NotebotSettings;
import JP.BrileTec.NoteBot.notebot.song.Note;
import JP.BrileTec.NoteBot.notebot.song.Song;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2766;

/**
 * Collects decoded notes and shapes them by the settings: instrument overrides, no instrument in
 * any-instrument mode, and levels outside 0 to 24 moved by octaves or dropped.
 */
@Environment(EnvType.CLIENT)
final class SongBuilder {
    /**
     * Note Block Studio's vanilla instruments, by their number in its files.
     */
    private static final class_2766[] NBS_INSTRUMENTS = {
            class_2766.field_12648, class_2766.field_12651, class_2766.field_12653, class_2766.field_12643,
            class_2766.field_12645, class_2766.field_12654, class_2766.field_12650, class_2766.field_12644,
            class_2766.field_12647, class_2766.field_12655, class_2766.field_18284, class_2766.field_18285,
            class_2766.field_18286, class_2766.field_18287, class_2766.field_18288, class_2766.field_18289
    };

    private final NotebotSettings settings;
    private final Consumer<String> warnings;
    /**
     * Messages already given; each kind of change is reported once per song.
     */
    private final Set<String> reported = new HashSet<>();
    private final Map<Integer, List<Note>> notes = new HashMap<>();

    SongBuilder(NotebotSettings settings, Consumer<String> warnings) {
        this.settings = settings;
        this.warnings = warnings;
    }

    /**
     * Adds a note at a client tick, given its NBS instrument number and its level (0 to 24 in range).
     */
    void add(int tick, int nbsInstrument, int level) {
        if (nbsInstrument < 0 || nbsInstrument >= NBS_INSTRUMENTS.length) {
            skipCustom(nbsInstrument);
            return;
        }

        class_2766 source = NBS_INSTRUMENTS[nbsInstrument];
        class_2766 instrument = settings.mapInstrument(source);
        if (instrument != source) {
            warn("Instrument " + NotebotSettings.prettyName(source) + " is played as " + NotebotSettings.prettyName(instrument));
        }
        if (settings.mode == NotebotMode.ANY_INSTRUMENT) {
            instrument = null;
            warn("Instruments are ignored in any-instrument mode");
        }

        if (level < 0 || level > 24) {
            if (!settings.roundOutOfRange) {
                warn("Note level " + level + " is outside 0-24 and was dropped");
                return;
            }
            int moved = level;
            while (moved < 0) {
                moved += 12;
            }
            while (moved > 24) {
                moved -= 12;
            }
            warn("Note level " + level + " is outside 0-24 and was moved to " + moved);
            level = moved;
        }

        notes.computeIfAbsent(tick, ignored -> new ArrayList<>()).add(new Note(instrument, level));
    }

    void skipCustom(int nbsInstrument) {
        warn("Custom instrument " + nbsInstrument + " is not a vanilla instrument; its notes were skipped");
    }

    /**
     * A blank author reads "Unknown", as a blank title does in the HUD.
     */
    Song build(String title, String author) {
        return new Song(title, author.isBlank() ? "Unknown" : author, notes);
    }

    private void warn(String message) {
        if (reported.add(message)) {
            warnings.accept(message);
        }
    }
}
