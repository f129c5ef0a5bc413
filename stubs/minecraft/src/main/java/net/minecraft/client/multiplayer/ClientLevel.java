package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft's world (client and server in one): block states by position, air elsewhere.
 */
public class ClientLevel {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Sets a block, then updates the instruments of the note blocks at, above and below it. */
    public void setBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        for (BlockPos p : new BlockPos[]{pos, pos.above(), pos.below()}) {
            BlockState s = getBlockState(p);
            if (s.getBlock() == Blocks.NOTE_BLOCK) {
                blocks.put(p, NoteBlock.setInstrument(this, p, s));
            }
        }
    }
}
