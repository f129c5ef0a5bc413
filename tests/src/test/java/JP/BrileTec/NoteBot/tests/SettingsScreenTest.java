/*
 * Drives the settings screen with key presses in a standalone client, then reads back its text
 * dumps and the saved settings file. The indexes passed to run.parts() line up with the state 0 0
 * 0 actions: part 0 comes before the first one and part n after the n-th, so adding or removing
 * one shifts every later index. In each dump, row 0 is the title and row 1 is the tab bar, with
 * the current tab bracketed.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 10: the settings screen, opened by F7, `/nb gui` and Mod Menu, worked with the keyboard. */
class SettingsScreenTest {
    /**
     * Listed in tab-bar order. The tab at index i is dumped in part i+1, and Tab steps to the next
     * tab.
     */
    private static final List<String> TABS = List.of("All", "Keys", "Songs", "Play", "Fair Play", "Render", "Colors");

    @Test
    void opensDrawsEveryTabEditsResetsRestoresAndSaves() {
        Path dir = Client.gameDir(Client.STANDALONE);
        Client.song(dir, "alpha.txt", "0:5:0\n");
        // One row expected on each tab, in TABS order.
        List<String> samples = List.of("Song: song file name > [Load] (n/a) [Preview] (n/a)", "> Open NoteBot settings F7",
                "alpha.txt Select", "Tick delay 1", "Guide speed 100%", "Marker style Box", "Tuned fill #F200FF66");
        // F7 opens the screen. The presses before the first dump send no chat, as part 0 asserts.
        StringBuilder script = new StringBuilder("key f7\ntick 1\nkey down\nkey down\nkey down\nkey down\nkey down\nkey enter\n");
        TABS.forEach(tab -> script.append("state 0 0 0\nscreen\nkey tab\n"));
        // These presses set tick delay to 7, polyphonic to Off, marker style to Surface and a fill
        // colour to the typed 80112233, as the later dumps and the saved file show.
        script.append("""
                key tab
                key tab
                key tab
                key down
                key down
                key down
                key down
                key down
                key down
                key right
                key shift+right
                key down
                key down
                key left
                key tab
                key tab
                key down
                key right
                key tab
                type 80112233
                key escape
                tick 1
                chat /nb gui
                tick 1
                key up
                key up
                key enter
                state 0 0 0
                screen
                key down
                key enter
                state 0 0 0
                screen
                key escape
                tick 1
                modmenu
                state 0 0 0
                screen
                """);
        Client.Run run = Client.run(dir, "1.21.11", script.toString());
        assertEquals(0, run.exit(), run::toString);
        List<Client.Run> parts = run.parts();
        assertTrue(parts.get(0).tagged("chat").isEmpty(), run::toString);
        for (int i = 0; i < TABS.size(); i++) {
            List<String> bar = new ArrayList<>(TABS);
            bar.set(i, "[" + TABS.get(i) + "]");
            // Between the seven tab bars, only the brackets around the current tab change.
            List<String> rows = parts.get(i + 1).rows("screen");
            assertEquals("NoteBot Settings", rows.get(0), run::toString);
            assertEquals(String.join(" ", bar), rows.get(1), run::toString);
            assertTrue(rows.contains(samples.get(i)), samples.get(i) + "\n" + run);
        }
        // After /nb gui reopens the screen, Enter two rows up puts the defaults back: tick delay
        // 1, polyphonic On, Box markers.
        List<String> reset = parts.get(8).rows("screen");
        assertTrue(reset.contains("Tick delay 1") && reset.contains("Polyphonic On") && reset.contains("Marker style Box"), run::toString);
        // The next Enter, one row lower, brings the edited values back.
        List<String> restored = parts.get(9).rows("screen");
        assertTrue(restored.contains("Tick delay 7") && restored.contains("Polyphonic Off") && restored.contains("Marker style Surface"), run::toString);
        // Opening the screen through Mod Menu shows the same values.
        assertTrue(parts.get(10).rows("screen").contains("Marker style Surface"), run::toString);
        String saved = Client.settingsFile(dir);
        // The colour typed as 80112233 is stored as the signed int -2146360781 because its top bit
        // is set. The file holds the restored edits, not the defaults.
        for (String entry : List.of("\"tickDelay\": 7", "\"polyphonic\": false", "\"markerStyle\": \"SURFACE\"", "\"guideFillColor\": -2146360781")) {
            assertTrue(saved.contains(entry), entry + "\n" + saved);
        }
    }

    @Test
    void songsTabLoadsTypedSongSelectsAndFilters() {
        Path dir = Client.gameDir(Client.STANDALONE);
        Client.song(dir, "alpha.txt", "0:5:0\n");
        Client.song(dir, "beta.txt", "0:7:0\n");
        // The misspelt alpah still loads alpha.txt while the field keeps the typed text. BET
        // filters the list regardless of case, and songs matches no file.
        Client.Run run = Client.run(dir, "1.21.11", """
                key f7
                tick 1
                key tab
                key tab
                type alpah
                key down
                key enter
                state 0 0 0
                screen
                key up
                key backspace
                key backspace
                type ha
                key down
                key enter
                tick 1
                key down
                key down
                type BET
                key down
                key down
                key down
                key down
                key right
                state 0 0 0
                screen
                key up
                key up
                key up
                key up
                key backspace
                key backspace
                key backspace
                type songs
                state 0 0 0
                screen
                key escape
                tick 1
                """);
        List<Client.Run> parts = run.parts();
        assertTrue(parts.get(1).rows("screen").contains("Song: alpah > [Load] (n/a) [Preview] (n/a)"), run::toString);
        // Only one load starts in the whole run.
        assertEquals(List.of("[NoteBot] Loading alpha.txt..."), run.tagged("chat").stream().filter(c -> c.contains("Loading")).toList());
        assertTrue(parts.get(1).has("chat", "Loaded alpha by Unknown"), run::toString);
        List<String> filtered = parts.get(2).rows("screen");
        // With the filter BET, beta.txt reads Selected and no alpha.txt row is left.
        assertTrue(filtered.contains("> beta.txt Selected") && filtered.stream().noneMatch(row -> row.startsWith("alpha.txt")), run::toString);
        assertTrue(parts.get(3).rows("screen").contains("No songs found None"), run::toString);
        // The selection is saved as the bare name beta.txt.
        assertTrue(Client.settingsFile(dir).contains("\"selectedSongPath\": \"beta.txt\""), Client.settingsFile(dir));
    }

    @Test
    void reboundPlayPauseKeyTogglesTheSongInsteadOfF8() {
        Path dir = Client.gameDir(Client.STANDALONE);
        Client.song(dir, "a.txt", "0:5:0\n100:5:0\n");
        // The second note sits at tick 100, so the song is still playing for the whole script. On
        // the Keys tab, Enter on the second row waits for a key, and P becomes the play/pause key.
        Client.Run run = Client.run(dir, "1.21.11", """
                block 1 64 0 note_block 5
                chat /nb load a
                tick 3
                key f7
                tick 1
                key tab
                key down
                key enter
                state 0 0 0
                screen
                key p
                state 0 0 0
                screen
                key escape
                key f8
                tick 1
                key p
                tick 1
                key p
                tick 1
                """);
        List<Client.Run> parts = run.parts();
        assertTrue(parts.get(1).rows("screen").contains("> Play/pause song > Press a key <"), run::toString);
        assertTrue(parts.get(2).rows("screen").contains("> Play/pause song P"), run::toString);
        // Part 2 holds exactly Paused and Resumed: the P press that bound the key toggled nothing,
        // F8 no longer toggles, and each later P press does.
        assertEquals(List.of("[NoteBot] Paused.", "[NoteBot] Resumed."), parts.get(2).tagged("chat"), run::toString);
    }
}
