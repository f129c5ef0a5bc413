package net.minecraft.world.level.block;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

/**
 * Stand-in for Minecraft's note block: its NOTE (0-24) and INSTRUMENT properties.
 */
public class NoteBlock extends Block {
    public static final IntegerProperty NOTE = new IntegerProperty("note");
    public static final EnumProperty<NoteBlockInstrument> INSTRUMENT = new EnumProperty<>("instrument");

    public NoteBlock() {
        super("note_block", NoteBlockInstrument.BASS);
    }

    /** The instrument as the game sets it: a head's from above, else the block below's (harp under a head). */
    public static BlockState setInstrument(ClientLevel level, BlockPos pos, BlockState state) {
        NoteBlockInstrument above = level.getBlockState(pos.above()).instrument();
        if (above.worksAboveNoteBlock()) {
            return state.with(state.note(), above);
        }
        NoteBlockInstrument below = level.getBlockState(pos.below()).instrument();
        return state.with(state.note(), below.worksAboveNoteBlock() ? NoteBlockInstrument.HARP : below);
    }
}
