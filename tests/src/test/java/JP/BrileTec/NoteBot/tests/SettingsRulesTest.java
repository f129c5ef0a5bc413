/*
 * Checks settings persistence by comparing serialized forms, so a field is covered once serialize
 * writes it. Also checks the lenient name parsers for marker styles and instruments.
 */
package JP.BrileTec.NoteBot.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JP.BrileTec.NoteBot.notebot.InstrumentDetectMode;
import JP.BrileTec.NoteBot.notebot.MarkerStyle;
import JP.BrileTec.NoteBot.notebot.NotebotSettings;
import JP.BrileTec.NoteBot.notebot.NotebotSettingsStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2766;

import org.junit.jupiter.api.Test;

/**
 * Settings storage (round trip, missing and broken files) and the parsers the commands and screen use.
 */
class SettingsRulesTest {
    @Test
    void settingsRoundTripAndMissingOrBrokenFilesKeepTheDefaults() throws IOException {
        Path file = Files.createTempDirectory("notebot-config").resolve("notebot/settings.json");
        NotebotSettings missing = new NotebotSettings();
        // The notebot folder does not exist yet, so loading leaves the defaults.
        NotebotSettingsStorage.load(file, missing);
        String defaults = NotebotSettingsStorage.serialize(new NotebotSettings());
        assertEquals(defaults, NotebotSettingsStorage.serialize(missing));

        NotebotSettings changed = new NotebotSettings();
        changed.tickDelay = 4;
        changed.instrumentDetectMode = InstrumentDetectMode.BELOW_BLOCK;
        changed.markerStyle = MarkerStyle.BUTTON;
        changed.renderLineWidth = 2.5f;
        // The top bit of 0x80112233 is set, so the stored int is negative, and the round trip must
        // keep that value.
        changed.textColor = 0x80112233;
        changed.selectedSongPath = "sub/a.nbs";
        changed.setInstrumentOverride(class_2766.field_41324, class_2766.field_12648);
        // Save succeeds even though the folder is missing, and loading the written file reproduces
        // every serialized value.
        NotebotSettingsStorage.save(file, changed);
        NotebotSettings read = new NotebotSettings();
        NotebotSettingsStorage.load(file, read);
        assertEquals(NotebotSettingsStorage.serialize(changed), NotebotSettingsStorage.serialize(read));
        // With one override set, the summary names it as source->target.
        assertEquals("zombie->harp", read.mappingsSummary());

        // A file is taken whole or not at all: even the valid tickDelay 9 is dropped when
        // markerStyle is unknown. A wrong value type and truncated JSON also leave the defaults.
        for (String broken : new String[]{"{\"tickDelay\": 9, \"markerStyle\": \"ROUND\"}", "{\"tickDelay\": \"slow\"}", "[1, 2", ""}) {
            Files.writeString(file, broken);
            NotebotSettings kept = new NotebotSettings();
            NotebotSettingsStorage.load(file, kept);
            assertEquals(defaults, NotebotSettingsStorage.serialize(kept), broken);
        }
    }

    @Test
    void markerStylesAndInstrumentsAreParsedLeniently() {
        // Parsing ignores case and outer spaces, accepts a hyphen or a plus between words, and
        // takes FILL as another name for SURFACE. Unknown text or null gives null.
        assertEquals(MarkerStyle.BOX_AND_SURFACE, MarkerStyle.parse(" Box-And-Surface "));
        assertEquals(MarkerStyle.BUTTON_AND_SURFACE, MarkerStyle.parse("button+surface"));
        assertEquals(MarkerStyle.SURFACE, MarkerStyle.parse("FILL"));
        assertNull(MarkerStyle.parse("sphere"));
        assertNull(MarkerStyle.parse(null));
        assertEquals(class_2766.field_18284, NotebotSettings.parseInstrument(" iron-xylophone "));
        // prettyName output parses back to the same constant, and a hyphenated name with spaces
        // around it still parses.
        assertEquals(class_2766.field_41604, NotebotSettings.parseInstrument(NotebotSettings.prettyName(class_2766.field_41604)));
        assertNull(NotebotSettings.parseInstrument("piano"));
        assertNull(NotebotSettings.parseInstrument(null));
        assertTrue(new NotebotSettings().mappingsSummary().equals("none"));
    }
}
