package JP.BrileTec.NoteBot.notebot;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2428;
import net.minecraft.class_2680;
import net.minecraft.class_2766;
import net.minecraft.class_638;

/**
 * Where a note block's instrument is read from: its own INSTRUMENT property, or the block below it.
 */
@Environment(EnvType.CLIENT)
public enum InstrumentDetectMode {
    BLOCK_STATE,
    BELOW_BLOCK;

    /**
     * Head instruments sound only from above a note block; from below, a head gives the harp.
     */
    private static final Set<class_2766> HEAD_INSTRUMENTS = EnumSet.of(
            class_2766.field_41324, class_2766.field_41325, class_2766.field_41326, class_2766.field_41327,
            class_2766.field_41328, class_2766.field_41329, class_2766.field_41604);

    /**
     * Case-insensitive "blockstate" or "below", the words /nb detect offers. Null or anything else
     * gives null.
     */
    public static InstrumentDetectMode parse(String input) {
        if (input == null) {
            return null;
        }

        return switch (input.trim().toLowerCase(Locale.ROOT)) {
            case "blockstate" -> BLOCK_STATE;
            case "below" -> BELOW_BLOCK;
            default -> null;
        };
    }

    /**
     * The instrument of the note block in state at pos: its INSTRUMENT property, or the one the block
     * below gives it (harp when that block is a head).
     */
    public class_2766 detect(class_2680 state, class_2338 pos, class_638 level) {
        if (this == BLOCK_STATE) {
            return state.method_11654(class_2428.field_11325);
        }

        class_2766 below = level.method_8320(pos.method_10074()).method_51364();
        return HEAD_INSTRUMENTS.contains(below) ? class_2766.field_12648 : below;
    }
}
