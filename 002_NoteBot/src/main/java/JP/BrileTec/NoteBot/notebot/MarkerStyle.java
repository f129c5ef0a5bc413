/*
 * Lists the marker styles the settings choose between and turns loose user text into one of them.
 */
package JP.BrileTec.NoteBot.notebot;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum MarkerStyle {
    BOX,
    SURFACE,
    BOX_AND_SURFACE,
    BUTTON_AND_SURFACE,
    BUTTON;

    /**
     * Returns null both for null input and for any text that matches no alias.
     */
    public static MarkerStyle parse(String input) {
        if (input == null) {
            return null;
        }

        // For example, " Box-And+Surface " is trimmed and lower-cased, then '-' and '+' become
        // '_', giving "box_and_surface", which maps to BOX_AND_SURFACE.
        String normalized = input.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace('+', '_');
        return switch (normalized) {
            case "box", "boxes", "outline" -> BOX;
            case "surface", "fill", "filled" -> SURFACE;
            case "both", "box_and_surface", "outline_and_fill" -> BOX_AND_SURFACE;
            case "button_and_surface", "button_surface", "btn_and_surface" -> BUTTON_AND_SURFACE;
            case "button", "btn" -> BUTTON;
            default -> null;
        };
    }
}
