package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Stand-in for Minecraft's block state: a block and, for a note block, its note and instrument.
 */
public final class BlockState {
    private final Block block;
    private final int note;
    private final NoteBlockInstrument noteInstrument;

    public BlockState(Block block, int note, NoteBlockInstrument noteInstrument) {
        this.block = block;
        this.note = note;
        this.noteInstrument = noteInstrument;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** The value of a note block property. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (block instanceof NoteBlock && property == NoteBlock.NOTE) {
            return (T) Integer.valueOf(note);
        }
        if (block instanceof NoteBlock && property == NoteBlock.INSTRUMENT) {
            return (T) noteInstrument;
        }
        throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block.id());
    }

    /** The instrument this block gives a note block. */
    public NoteBlockInstrument instrument() {
        return block.instrument();
    }

    public int note() {
        return note;
    }

    /** This block with another note and instrument. */
    public BlockState with(int note, NoteBlockInstrument instrument) {
        return new BlockState(block, note, instrument);
    }
}
