/*
 * Starts the packaged client with scripts of chat commands and checks its chat replies, the
 * settings.json it writes, and that those settings are read back at a second start on another game
 * version. Each client run gets its own game folder from Client.gameDir, so runs share nothing but
 * the jar. The last test calls NoteBotController.handleSlashCommand directly in this JVM, so it
 * works on the controller singleton rather than on a started client.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JP.BrileTec.NoteBot.notebot.NoteBotController;
import JP.BrileTec.NoteBot.notebot.NotebotMode;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 2, chat commands, and job 12, handleSlashCommand; then the command parsing they rest on.
 */
class CommandsTest {
    @Test
    void commandsAnswerChangeSettingsAndTheSettingsComeBackAtTheNextStart() {
        // The universal jar is used so that the same game folder can later be started on a second
        // game version.
        Path game = Client.gameDir(Client.UNIVERSAL);
        Client.song(game, "a.txt", "0:1:0\n");
        Client.song(game, "b.nbs", Client.nbs("B", "", 1000, new int[]{0, 0, 0, 40}));
        // A .mid file holding plain text; the song listing below expects only a.txt and b.nbs, so
        // this file must not be listed.
        Client.song(game, "c.mid", "not a song");
        Client.Run run = Client.run(game, "1.21.11", """
                chat /nb
                chat /nb status
                chat /nb folder
                chat /nb frobnicate
                chat /nb songs
                chat /nb mode any
                chat /nb detect below
                chat /nb delay 3
                chat /nb delay soon
                chat /nb speed 50
                chat /nb concurrent unlimited
                chat /nb polyphonic off
                chat /nb swing maybe
                chat /nb map harp bass
                chat /nb mappings
                tick 1
                """);
        List<String> chat = run.tagged("chat");
        // The bare /nb must print exactly ten lines that begin "[NoteBot] /nb "; adding or
        // removing one such line changes this count.
        assertEquals(10, chat.stream().filter(line -> line.startsWith("[NoteBot] /nb ")).count(), run::toString);
        assertTrue(chat.contains("[NoteBot] Stage: NONE, playing: false, mode: NONE, song: none (file: none)"), run::toString);
        assertTrue(chat.contains("[NoteBot] Song folder: " + game.resolve("NoteBot/Songs")), run::toString);
        assertTrue(chat.contains("[NoteBot][ERROR] Unknown command. Type /nb for help."), run::toString);
        // Keeps only the listing's header and its "- name" lines, so the check ignores every other
        // reply and still requires the count to read 2.
        assertEquals(List.of("[NoteBot] Songs (2):", "[NoteBot] - a.txt", "[NoteBot] - b.nbs"),
                chat.stream().filter(line -> line.contains("Songs (") || line.contains("] - ")).toList());
        assertTrue(chat.contains("[NoteBot][ERROR] Usage: /nb delay <1-20>"), run::toString);
        assertTrue(chat.contains("[NoteBot][ERROR] Usage: /nb swing <on|off>"), run::toString);
        assertTrue(chat.contains("[NoteBot] Instrument mappings: Harp->Bass"), run::toString);

        // These are plain substring checks, so they rely on the exact JSON spacing of `"key":
        // value`. Each expected value follows from the script: "concurrent unlimited" is saved as
        // 0, "polyphonic off" as false, and "map harp bass" as a HARP to BASS entry. swingArm
        // stays true because "swing maybe" is refused.
        String saved = Client.settingsFile(game);
        for (String entry : new String[]{"\"tickDelay\": 3", "\"mode\": \"ANY_INSTRUMENT\"", "\"instrumentDetectMode\": \"BELOW_BLOCK\"",
                "\"fairPlaySpeed\": 50", "\"concurrentTuneBlocks\": 0", "\"polyphonic\": false", "\"HARP\": \"BASS\"", "\"swingArm\": true"}) {
            assertTrue(saved.contains(entry), entry + " in " + saved);
        }

        // The second start reuses the same folder on version 26.1 and does not write settings
        // first, so any match here must come from the settings.json saved by the first run.
        Client.Run again = Client.run(game, "26.1", "chat /nb status\nchat /nb mappings\n");
        // The stored concurrentTuneBlocks of 0 is reported as "click limit: Unlimited".
        assertTrue(again.has("chat", "delay: 3, click limit: Unlimited, polyphonic: false"), again::toString);
        assertTrue(again.has("chat", "Instrument mappings: Harp->Bass"), again::toString);
    }

    @Test
    void prefixesAliasesAndValuesAreParsed() {
        Path game = Client.gameDir(Client.STANDALONE);
        // /nbx and plain chat are not NoteBot commands. They are expected as outgoing packets,
        // with /nbx sent as "command nbx status", without its slash.
        Client.Run run = Client.run(game, "1.21.11", """
                chat /NoteBot path
                chat /nbx status
                chat hello there
                chat /nb list
                chat /nb fair yes
                chat /nb round 0
                chat /nb concurrent 25
                chat /nb concurrent -3
                chat /nb concurrent lots
                chat /nb speed 10
                chat /nb map harp
                chat /nb map banjo piano
                chat /nb map harp-x bass
                chat /nb map BANJO none
                chat /nb load
                chat /nb mode
                """);
        List<String> chat = run.tagged("chat");
        assertTrue(chat.contains("[NoteBot] Song folder: " + game.resolve("NoteBot/Songs")), run::toString);
        assertTrue(run.tagged("packet").containsAll(List.of("command nbx status", "chat hello there")), run::toString);
        assertTrue(chat.contains("[NoteBot] No song files in " + game.resolve("NoteBot/Songs")), run::toString);
        // containsAll does not care about order, so it does not pair each reply with its command.
        // For example, "concurrent 25" and "concurrent -3" together are only shown to produce one
        // "Unlimited" reply and one "1" reply. "speed 10" is the only speed command in the script
        // and is answered with 25 percent. "map BANJO none" shows that instrument names are
        // matched regardless of case.
        assertTrue(chat.containsAll(List.of("[NoteBot] fairplay set to true.", "[NoteBot] round set to false.",
                "[NoteBot] Click limit set to Unlimited.", "[NoteBot] Click limit set to 1.",
                "[NoteBot][ERROR] Usage: /nb concurrent <1-20|unlimited>", "[NoteBot] Fair play speed set to 25 percent.",
                "[NoteBot][ERROR] Usage: /nb map <source> <target|none>", "[NoteBot][ERROR] Unknown target instrument: piano",
                "[NoteBot][ERROR] Unknown source instrument: harp-x", "[NoteBot] Mapping for Banjo removed.",
                "[NoteBot][ERROR] Usage: /nb load <song>", "[NoteBot][ERROR] Usage: /nb mode <exact|any>")), run::toString);
    }

    /**
     * The controller is the process-wide singleton, so its settings carry over from call to call.
     * The null first argument is passed as is, and every expectation here rests only on the
     * returned flag and on settings().
     */
    @Test
    void handleSlashCommandRunsACommandLineWithOrWithoutItsSlash() {
        NoteBotController controller = NoteBotController.get();
        // A command line without a leading slash is still run and returns true.
        assertTrue(controller.handleSlashCommand(null, "nb delay 7"));
        assertEquals(7, controller.settings().tickDelay);
        // Surrounding spaces and the /NoteBot prefix are accepted.
        assertTrue(controller.handleSlashCommand(null, " /NoteBot mode any "));
        assertEquals(NotebotMode.ANY_INSTRUMENT, controller.settings().mode);
        // An unknown subcommand under nb still counts as handled (true).
        assertTrue(controller.handleSlashCommand(null, "nb nonsense"));
        // Lines whose first word is not nb or NoteBot return false.
        assertFalse(controller.handleSlashCommand(null, "nbx delay 2"));
        assertFalse(controller.handleSlashCommand(null, "say nb delay 2"));
        // The delay is still 7, which proves that the two refused lines changed no setting.
        assertEquals(7, controller.settings().tickDelay);
    }
}
