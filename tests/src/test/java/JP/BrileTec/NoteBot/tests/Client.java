package JP.BrileTec.NoteBot.tests;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the built client the way a player does: a game folder with a jar in mods/, the README's start
 * command on a Minecraft version, and an action script on standard input. Keeps what it printed.
 */
final class Client {
    static final Path ROOT = Path.of(System.getProperty("notebot.root", "..")).toAbsolutePath().normalize();
    static final Path STANDALONE = ROOT.resolve("002_NoteBot/target/notebot-1.21.11.jar");
    static final Path NAMED = ROOT.resolve("001_NoteBot/target/notebot-named-1.21.11.jar");
    static final Path UNIVERSAL = ROOT.resolve("006_bootstrap/target/notebot-universal.jar");

    private Client() {
    }

    /** A new game folder holding the given mod jar. */
    static Path gameDir(Path modJar) {
        try {
            Path dir = Files.createTempDirectory("notebot-game");
            Files.createDirectories(dir.resolve("mods"));
            Files.copy(modJar, dir.resolve("mods").resolve(modJar.getFileName()));
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a song into the game folder's song folder. */
    static void song(Path gameDir, String name, byte[] content) {
        try {
            Path songs = Files.createDirectories(gameDir.resolve("NoteBot/Songs"));
            Files.write(songs.resolve(name), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void song(Path gameDir, String name, String text) {
        song(gameDir, name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes settings.json as a player would before starting (absent entries keep their defaults). */
    static void settings(Path gameDir, String json) {
        try {
            Path file = Files.createDirectories(gameDir.resolve("config/notebot")).resolve("settings.json");
            Files.writeString(file, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String settingsFile(Path gameDir) {
        try {
            return Files.readString(gameDir.resolve("config/notebot/settings.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the start command; extra arguments follow the game folder (for example "named"). */
    static Run run(Path gameDir, String version, String actions, String... extra) {
        try {
            String[] command = new String[3 + extra.length];
            command[0] = ROOT.resolve("stubs/run-client").toString();
            command[1] = version;
            command[2] = gameDir.toString();
            System.arraycopy(extra, 0, command, 3, extra.length);
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (OutputStream in = process.getOutputStream()) {
                in.write(actions.getBytes(StandardCharsets.UTF_8));
            }
            byte[] out = process.getInputStream().readAllBytes();
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            return new Run(process.exitValue(), new String(out, StandardCharsets.UTF_8).lines().toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** What one start printed. */
    record Run(int exit, List<String> lines) {
        List<String> tagged(String tag) {
            return lines.stream().filter(line -> line.startsWith("[" + tag + "] ")).map(line -> line.substring(tag.length() + 3)).toList();
        }

        boolean has(String tag, String part) {
            return tagged(tag).stream().anyMatch(line -> line.contains(part));
        }

        /** The output cut before each `state` line: part n (from 1) is what followed the n-th `state` action. */
        List<Run> parts() {
            List<Run> parts = new ArrayList<>();
            int from = 0;
            for (int i = 0; i <= lines.size(); i++) {
                if (i == lines.size() || lines.get(i).startsWith("[state] ")) {
                    parts.add(new Run(exit, lines.subList(from, i)));
                    from = i;
                }
            }
            return parts;
        }

        /** The texts drawn under a tag ("hud", "screen"), those on one line joined by a space, top to bottom. */
        List<String> rows(String tag) {
            java.util.Map<Integer, String> rows = new java.util.TreeMap<>();
            for (String entry : tagged(tag)) {
                String[] parts = entry.split(" ", 5);
                if (parts[0].equals("text") && parts.length == 5) {
                    rows.merge(Integer.parseInt(parts[2]), parts[4], (a, b) -> a + " " + b);
                }
            }
            return List.copyOf(rows.values());
        }

        @Override
        public String toString() {
            return "exit " + exit + "\n" + String.join("\n", lines);
        }
    }

    /** A Note Block Studio file (new header, version 5) with notes as {tick, layer, instrument, key}. */
    static byte[] nbs(String name, String author, int tempo, int[]... notes) {
        return nbs(5, name, author, tempo, notes);
    }

    /** A Note Block Studio file of a format version: 0 is the old header, 1 and up the new one. */
    static byte[] nbs(int version, String name, String author, int tempo, int[]... notes) {
        ByteBuffer buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        int length = Arrays.stream(notes).mapToInt(note -> note[0]).max().orElse(0);
        if (version > 0) {
            buf.putShort((short) 0).put((byte) version).put((byte) 16);
        }
        if (version == 0 || version >= 3) {
            buf.putShort((short) length);
        }
        buf.putShort((short) 1);
        for (String text : new String[]{name, author, "", ""}) {
            putString(buf, text);
        }
        buf.putShort((short) tempo).put((byte) 0).put((byte) 0).put((byte) 4);
        buf.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        putString(buf, "");
        if (version >= 4) {
            buf.put((byte) 0).put((byte) 0).putShort((short) 0);
        }
        int tick = -1;
        int layer = -1;
        for (int[] note : notes) {
            if (note[0] != tick) {
                if (tick >= 0) {
                    buf.putShort((short) 0);
                }
                buf.putShort((short) (note[0] - tick));
                tick = note[0];
                layer = -1;
            }
            buf.putShort((short) (note[1] - layer));
            layer = note[1];
            buf.put((byte) note[2]).put((byte) note[3]);
            if (version >= 4) {
                buf.put((byte) 100).put((byte) 100).putShort((short) 0);
            }
        }
        buf.putShort((short) 0).putShort((short) 0);
        return Arrays.copyOf(buf.array(), buf.position());
    }

    private static void putString(ByteBuffer buf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        buf.putInt(bytes.length).put(bytes);
    }
}
