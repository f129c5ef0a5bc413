package JP.BrileTec.NoteBot.notebot;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * How song notes are matched to note blocks: by instrument and level, or by level alone.
 */
@Environment(EnvType.CLIENT)
public enum NotebotMode {
    EXACT_INSTRUMENTS,
    ANY_INSTRUMENT;

    /**
     * Case-insensitive "exact" or "any", the words /nb mode offers. Null or anything else gives
     * null.
     */
    public static NotebotMode parse(String input) {
        if (input == null) {
            return null;
        }

        return switch (input.trim().toLowerCase(Locale.ROOT)) {
            case "exact" -> EXACT_INSTRUMENTS;
            case "any" -> ANY_INSTRUMENT;
            default -> null;
        };
    }
}
