/*
 * Starts client runs from the universal, standalone and named jars and checks that each one
 * answers /nb status in the client, opens settings on F7 and creates its folders. The universal
 * jar must pick a runtime by Minecraft version and fail with a clear crash on an unsupported
 * version or when that runtime is missing.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Job 1, start: the universal jar on each supported version, the standalone jar, the named build, and an
 * unsupported version; then the bootstrap's runtime choice and resource lookup.
 */
class StartTest {
    /**
     * Sends status, then F7 and one tick so the screen is open before it is dumped.
     */
    private static final String TRY = "chat /nb status\nkey f7\ntick 1\nscreen\n";

    @Test
    void eachJarStartsWithItsRuntimeMixinsKeysAndFolders() {
        // Each Minecraft version is paired with the runtime folder id the universal jar should
        // choose.
        String[][] starts = {{"1.21.11", "1_21"}, {"26.1", "26_1"}};
        for (String[] start : starts) {
            Path game = Client.gameDir(Client.UNIVERSAL);
            Client.Run run = Client.run(game, start[0], TRY);
            assertTrue(run.lines().contains("[NoteBot] Selected runtime " + start[1] + " for Minecraft " + start[0] + "."), run::toString);
            // The chosen runtime is unpacked under the game folder, in a directory for that
            // runtime.
            assertTrue(Files.isRegularFile(game.resolve(".fabric/notebot-universal/mc-" + start[1] + "/notebot-runtime.jar")));
            assertTrue(Files.isRegularFile(game.resolve("config/notebot/settings.json")));
            assertTrue(Files.isDirectory(game.resolve("NoteBot/Songs")));
            assertStarted(run);
        }
        assertStarted(Client.run(Client.gameDir(Client.STANDALONE), "1.21.11", TRY));
        assertStarted(Client.run(Client.gameDir(Client.NAMED), "1.21.11", TRY, "named"));

        // 1.20.4 fits neither supported line, so the start crashes with a nonzero exit.
        Client.Run old = Client.run(Client.gameDir(Client.UNIVERSAL), "1.20.4", TRY);
        assertNotEquals(0, old.exit());
        assertTrue(old.has("crash", "notebot supports Minecraft 1.21.x and 26.1.x, but found 1.20.4."), old::toString);
    }

    /** The chat mixin answered instead of sending the command, and F7 reached the tick handler. */
    private static void assertStarted(Client.Run run) {
        assertEquals(0, run.exit(), run::toString);
        assertTrue(run.has("chat", "Stage: NONE"), run::toString);
        assertFalse(run.has("packet", "command nb"), run::toString);
        assertTrue(run.has("screen", "NoteBot Settings"), run::toString);
    }

    @Test
    void runtimeIsPickedByVersionPrefixAndFoundUnderAnyJarName() throws IOException {
        // The 1_21 runtime under another name, and no 26_1 runtime at all.
        Path jar = Files.createTempDirectory("notebot-jar").resolve("notebot-universal.jar");
        // Copies the universal jar entry by entry, leaving out the 26_1 runtime folder and
        // renaming the 1_21 runtime jar.
        try (ZipFile in = new ZipFile(Client.UNIVERSAL.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                String name = entry.getName();
                if (name.startsWith("META-INF/notebot/runtime/26_1/")) {
                    continue;
                }
                // replace changes only names that contain the 1_21 runtime path, and every other
                // entry keeps its name.
                out.putNextEntry(new ZipEntry(name.replace("1_21/notebot-runtime.jar", "1_21/custom-build.jar")));
                in.getInputStream(entry).transferTo(out);
            }
        }

        // 1.21, with no patch number, still selects 1_21, and the renamed jar is found.
        Client.Run older = Client.run(Client.gameDir(jar), "1.21", "chat /nb status\n");
        assertTrue(older.lines().contains("[NoteBot] Selected runtime 1_21 for Minecraft 1.21."), older::toString);
        assertTrue(older.has("chat", "Stage: NONE"), older::toString);

        // 26.1.2 selects 26_1 by its prefix and crashes because that folder was left out.
        Client.Run newer = Client.run(Client.gameDir(jar), "26.1.2", "chat /nb status\n");
        assertNotEquals(0, newer.exit());
        assertTrue(newer.has("crash", "Missing bundled runtime jar under META-INF/notebot/runtime/26_1"), newer::toString);
    }
}
