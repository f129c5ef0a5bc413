/*
 * Types partial chat input in a client, presses Tab or Shift+Tab and reads the input line back.
 * Checks the cycle order and the completions for command roots and arguments.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 11, Tab completion in chat; then how candidates are built for roots and arguments.
 */
class TabCompletionTest {
    /** The chat input after each "screen" action. */
    private static List<String> inputs(Client.Run run) {
        // Keeps only the screen rows that contain " > " and returns the text after it.
        return run.tagged("screen").stream().filter(line -> line.contains(" > ")).map(line -> line.substring(line.indexOf(" > ") + 3)).toList();
    }

    /** Shift+Tab comes after a lone Shift press, as in the game; that press keeps the completion, Left ends it. */
    @Test
    void tabCyclesCommandsInOrderAndLeavesOtherInputAlone() {
        // The same script runs on both supported versions.
        for (String version : List.of("1.21.11", "26.1")) {
            Client.Run run = Client.run(Client.gameDir(Client.UNIVERSAL), version, """
                    chatinput /nb p
                    key tab
                    screen
                    key tab
                    screen
                    key shift+tab
                    screen
                    key left
                    key tab
                    screen
                    chatinput /x
                    key tab
                    screen
                    """);
            // Tab on /nb p gives preview and then play, and Shift+Tab steps back to preview. After
            // Left, Tab on the complete /nb preview leaves it unchanged, and /x is not completed
            // at all.
            assertEquals(List.of("/nb preview", "/nb play", "/nb preview", "/nb preview", "/x"), inputs(run), run::toString);
        }
    }

    @Test
    void rootsAndArgumentsComplete() {
        Path game = Client.gameDir(Client.STANDALONE);
        Client.song(game, "Waltz.nbs", Client.nbs("W", "", 1000, new int[]{0, 0, 0, 40}));
        Client.Run run = Client.run(game, "1.21.11", """
                chatinput /n
                key tab
                screen
                key tab
                screen
                chatinput /notebot mode a
                key tab
                screen
                chatinput /nb map harp p
                key tab
                screen
                chatinput /nb load w
                key tab
                screen
                chatinput /nb concurrent 2
                key shift+tab
                screen
                chatinput /nb fair o
                key tab
                key tab
                screen
                """);
        // /n cycles to /notebot and then /nb. Matching ignores case, so w finds Waltz.nbs, and
        // Shift+Tab on /nb concurrent 2 picks 20.
        assertEquals(List.of("/notebot", "/nb", "/notebot mode any", "/nb map harp pling", "/nb load Waltz.nbs",
                "/nb concurrent 20", "/nb fair off"), inputs(run), run::toString);
    }
}
