package JP.BrileTec.NoteBot.notebot.decoder;

import JP.BrileTec.NoteBot.notebot.song.Song;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Text songs: one "tick:note:instrument" a line (client tick, level 0 to 24, NBS instrument number);
 * blank lines and lines starting with '#' are ignored.
 */
@Environment(EnvType.CLIENT)
final class TextSongDecoder {
    private TextSongDecoder() {
    }

    /**
     * The title is the file name without its extension and the author is empty. A line that is not
     * three whole numbers (tick and instrument not negative) throws, naming its line number.
     */
    static Song decode(String fileName, byte[] data, String title, SongBuilder builder) throws IOException {
        String text = new String(data, StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }

        String[] lines = text.split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            String[] parts = line.split(":", -1);
            try {
                if (parts.length != 3) {
                    throw new NumberFormatException();
                }
                int tick = Integer.parseInt(parts[0].strip());
                int level = Integer.parseInt(parts[1].strip());
                int instrument = Integer.parseInt(parts[2].strip());
                if (tick < 0 || instrument < 0) {
                    throw new NumberFormatException();
                }
                builder.add(tick, instrument, level);
            } catch (NumberFormatException e) {
                throw new IOException(fileName + ": line " + (i + 1) + " is not tick:note:instrument: " + line);
            }
        }

        return builder.build(title, "");
    }
}
