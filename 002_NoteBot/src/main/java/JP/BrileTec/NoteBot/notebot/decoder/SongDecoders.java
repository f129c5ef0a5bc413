package JP.BrileTec.NoteBot.notebot.decoder;

import JP.BrileTec.NoteBot.notebot.NotebotSettings;
import JP.BrileTec.NoteBot.notebot.song.Song;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Picks a decoder by file extension: ".nbs" for Note Block Studio songs, ".txt" for text songs.
 */
@Environment(EnvType.CLIENT)
public final class SongDecoders {
    private SongDecoders() {
    }

    /**
     * True for a file name ending in ".nbs" or ".txt", in any case.
     */
    public static boolean hasDecoder(Path path) {
        String extension = extension(path);
        return extension.equals("nbs") || extension.equals("txt");
    }

    /**
     * Reads and decodes a song, shaped by the settings; each change to a note goes to warnings.
     * A file that can't be read or decoded throws an IOException whose message names the file and
     * the fault.
     */
    public static Song parse(Path path, NotebotSettings settings, Consumer<String> warnings) throws IOException {
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        if (!hasDecoder(path)) {
            throw new IOException("Unsupported song file: " + fileName);
        }

        byte[] data;
        try {
            data = Files.readAllBytes(path);
        } catch (IOException e) {
            throw new IOException("Cannot read " + fileName + " (" + e.getClass().getSimpleName() + ")", e);
        }

        String baseName = fileName.substring(0, fileName.lastIndexOf('.'));
        SongBuilder builder = new SongBuilder(settings, warnings);
        return extension(path).equals("nbs")
                ? NbsDecoder.decode(fileName, data, baseName, builder)
                : TextSongDecoder.decode(fileName, data, baseName, builder);
    }

    /**
     * The lower-cased text after the file name's last dot, or "" when there is none.
     */
    private static String extension(Path path) {
        Path name = path == null ? null : path.getFileName();
        if (name == null) {
            return "";
        }

        String text = name.toString();
        int dot = text.lastIndexOf('.');
        return dot < 0 ? "" : text.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
