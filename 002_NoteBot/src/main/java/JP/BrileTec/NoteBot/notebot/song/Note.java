package JP.BrileTec.NoteBot.notebot.song;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2766;

/**
 * One note: an instrument (null when any instrument will do) and a level from 0 to 24. Equal by
 * value, so it serves as a map key.
 */
@Environment(EnvType.CLIENT)
public record Note(class_2766 instrument, int noteLevel) {
}
