/*
 * Holds the mutable note bot settings as public fields with defaults, plus a per-instrument
 * override map that mapInstrument consults to swap one instrument for another. Static helpers
 * parse instrument names from text and print them back. The instance methods summarize the
 * overrides and restore the default colours.
 */
package JP.BrileTec.NoteBot.notebot;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2766;

@Environment(EnvType.CLIENT)
public final class NotebotSettings {
    public int tickDelay = 1;
    public int concurrentTuneBlocks = 1;

    public NotebotMode mode = NotebotMode.EXACT_INSTRUMENTS;
    public InstrumentDetectMode instrumentDetectMode = InstrumentDetectMode.BLOCK_STATE;
    public boolean polyphonic = true;
    public boolean autoRotate = true;
    public boolean autoPlay = false;
    public boolean fairPlayMode = false;
    public int fairPlaySpeed = 100;
    public int fairPlayMarkerTicks = 10;
    public boolean fairPlayAssistPreventRetune = true;
    public boolean fairPlayAssistBlockWrongHits = true;
    public boolean fairPlayAssistAutoTap = false;
    public int fairPlayAssistAutoTapCps = 10;
    public boolean fairPlayWaitForHit = false;
    public boolean roundOutOfRange = false;
    public boolean swingArm = true;
    public int checkNoteblocksAgainDelay = 10;

    public boolean renderBoxes = true;
    public MarkerStyle markerStyle = MarkerStyle.BOX;
    public boolean renderText = true;
    public boolean showHui = true;
    public boolean showScannedNoteblocks = false;
    public boolean renderBoxesThroughBlocks = false;
    public float renderLineWidth = 1.0f;
    /**
     * The colour defaults below are repeated in resetRenderColorsToDefault, so a change here must
     * be made there too.
     */
    public int guideFillColor = 0xF266CCFF;
    public int tunedFillColor = 0xF200FF66;
    public int tunedLineColor = 0xFF00FF66;
    public int untunedFillColor = 0xF2FF3333;
    public int untunedLineColor = 0xFFFF3333;
    public int clickedFillColor = 0xF2FFAA33;
    public int clickedLineColor = 0xFFFFAA33;
    public int scannedFillColor = 0xF2FFFF00;
    public int scannedLineColor = 0xFFFFFF00;
    public int textColor = 0xFFFFFFFF;
    public int textBackgroundColor = 0x0D000000;

    public String selectedSongPath = "";

    /**
     * The map is keyed by the source instrument, and an absent key means the instrument plays as
     * itself. Iteration follows the enum's declaration order.
     */
    private final Map<class_2766, class_2766> instrumentOverrides = new EnumMap<>(class_2766.class);

    /**
     * Falls back to the source itself when no override is stored.
     */
    public class_2766 mapInstrument(class_2766 source) {
        return instrumentOverrides.getOrDefault(source, source);
    }

    /**
     * A null target removes the override instead of storing null, so every stored value is
     * non-null.
     */
    public void setInstrumentOverride(class_2766 source, class_2766 targetOrNull) {
        if (targetOrNull == null) {
            instrumentOverrides.remove(source);
        } else {
            instrumentOverrides.put(source, targetOrNull);
        }
    }

    /**
     * Returns the live key view, not a copy: it reflects later changes, and removing a key through
     * it removes that override.
     */
    public Set<class_2766> mappedSources() {
        return instrumentOverrides.keySet();
    }

    public void clearInstrumentOverrides() {
        instrumentOverrides.clear();
    }

    /**
     * Each entry is shown as source->target in lower-case constant names, joined by ", " in enum
     * order; an empty map yields "none".
     */
    public String mappingsSummary() {
        if (instrumentOverrides.isEmpty()) {
            return "none";
        }

        return instrumentOverrides.entrySet().stream()
                .map(e -> prettyName(e.getKey()) + "->" + prettyName(e.getValue()))
                .collect(Collectors.joining(", "));
    }

    public static class_2766 parseInstrument(String input) {
        if (input == null) {
            return null;
        }

        // For example, " foo-bar " becomes "FOO_BAR", which must equal a constant name exactly;
        // null input or no match returns null.
        String normalized = input.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (class_2766 instrument : class_2766.values()) {
            if (instrument.name().equals(normalized)) {
                return instrument;
            }
        }

        return null;
    }

    /**
     * parseInstrument accepts this lower-case form back, so a printed name parses to the same
     * constant.
     */
    public static String prettyName(class_2766 instrument) {
        return instrument.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Resets only the eleven colour fields to their initializer values. Other render settings,
     * such as markerStyle and renderLineWidth, are left as they are.
     */
    public void resetRenderColorsToDefault() {
        guideFillColor = 0xF266CCFF;
        tunedFillColor = 0xF200FF66;
        tunedLineColor = 0xFF00FF66;
        untunedFillColor = 0xF2FF3333;
        untunedLineColor = 0xFFFF3333;
        clickedFillColor = 0xF2FFAA33;
        clickedLineColor = 0xFFFFAA33;
        scannedFillColor = 0xF2FFFF00;
        scannedLineColor = 0xFFFFFF00;
        textColor = 0xFFFFFFFF;
        textBackgroundColor = 0x0D000000;
    }
}
