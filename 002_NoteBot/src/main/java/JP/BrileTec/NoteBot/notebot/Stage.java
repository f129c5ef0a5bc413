package JP.BrileTec.NoteBot.notebot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The controller's steps from loading a song to playing it.
 */
@Environment(EnvType.CLIENT)
public enum Stage {
    NONE,
    LOADING_SONG,
    SETUP,
    TUNE,
    WAITING_TO_CHECK_NOTEBLOCKS,
    PLAYING
}
