package JP.BrileTec.NoteBot.notebot.decoder;

import JP.BrileTec.NoteBot.notebot.song.Song;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Note Block Studio's .nbs format (little-endian), with the old header and the new one (first short
 * 0, then version and vanilla instrument count).
 */
@Environment(EnvType.CLIENT)
final class NbsDecoder {
    private NbsDecoder() {
    }

    /**
     * NBS tick t plays at client tick round(t * 20 / tempo), tempo being the header's ticks per
     * second times 100; key 33 to 57 is level 0 to 24. Instruments from the vanilla count up are
     * custom and skipped.
     */
    static Song decode(String fileName, byte[] data, String fallbackTitle, SongBuilder builder) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            int version = 0;
            // The old format knew ten vanilla instruments and has no version bytes.
            int vanillaCount = 10;
            if (in.getShort() == 0) {
                version = in.get() & 0xFF;
                vanillaCount = in.get() & 0xFF;
                if (version >= 3) {
                    in.getShort();
                }
            }
            in.getShort();
            String name = readString(in);
            String author = readString(in);
            String originalAuthor = readString(in);
            readString(in);
            int tempo = in.getShort();
            if (tempo <= 0) {
                throw new IOException(fileName + " has an invalid tempo (" + tempo + ")");
            }
            // Auto-save, auto-save duration and time signature bytes, then five statistics ints.
            skip(in, 3 + 5 * 4);
            readString(in);
            if (version >= 4) {
                // Loop flag, max loop count and loop start tick.
                skip(in, 4);
            }

            int tick = -1;
            for (int jump = in.getShort() & 0xFFFF; jump != 0; jump = in.getShort() & 0xFFFF) {
                tick += jump;
                int clientTick = (int) Math.round(tick * 2000.0 / tempo);
                while (in.getShort() != 0) {
                    int instrument = in.get() & 0xFF;
                    int key = in.get() & 0xFF;
                    if (version >= 4) {
                        // Velocity, panning and fine pitch.
                        skip(in, 4);
                    }
                    if (instrument >= vanillaCount) {
                        builder.skipCustom(instrument);
                    } else {
                        builder.add(clientTick, instrument, key - 33);
                    }
                }
            }

            return builder.build(name.isBlank() ? fallbackTitle : name, author.isBlank() ? originalAuthor : author);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException(fileName + " is not a valid NBS song (the file ends too early)");
        }
    }

    /**
     * An int length, then that many bytes of text.
     */
    private static String readString(ByteBuffer in) {
        int length = in.getInt();
        if (length < 0 || length > in.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void skip(ByteBuffer in, int count) {
        in.position(in.position() + count);
    }
}
