package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

/**
 * Stand-in for Minecraft's block: an id and the instrument it gives a note block.
 */
public class Block {
    private final String id;
    private final NoteBlockInstrument instrument;
    private final BlockState defaultState;

    public Block(String id, NoteBlockInstrument instrument) {
        this.id = id;
        this.instrument = instrument;
        this.defaultState = new BlockState(this, 0, NoteBlockInstrument.HARP);
    }

    public String id() {
        return id;
    }

    public NoteBlockInstrument instrument() {
        return instrument;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
