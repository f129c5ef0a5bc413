package JP.BrileTec.NoteBot.notebot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Whether the loaded song is played on note blocks or previewed as local sounds.
 */
@Environment(EnvType.CLIENT)
public enum PlayingMode {
    NONE,
    NOTEBLOCKS,
    PREVIEW
}
