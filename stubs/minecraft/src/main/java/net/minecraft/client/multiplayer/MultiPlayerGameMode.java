package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Stand-in for Minecraft's game mode handler: right clicks and block hits, with the server's answer.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Right click: a note block's note goes up by one (wrapping after 24). */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.getBlock() == Blocks.NOTE_BLOCK) {
            int note = (state.getValue(NoteBlock.NOTE) + 1) % 25;
            minecraft.level.setBlock(pos, state.with(note, state.getValue(NoteBlock.INSTRUMENT)));
            Main.print("[packet] use " + pos + " note_block note=" + note);
        } else {
            Main.print("[packet] use " + pos + " " + state.getBlock().id());
        }
        // This is always SUCCESS here, whatever was clicked; Minecraft's handler can also return
        // other results.
        return InteractionResult.SUCCESS;
    }

    /** Left click: breaks the block in creative, else starts digging it. */
    public boolean startDestroyBlock(BlockPos pos, Direction direction) {
        if (minecraft.player.isCreative()) {
            String id = minecraft.level.getBlockState(pos).getBlock().id();
            minecraft.level.setBlock(pos, Blocks.AIR.defaultBlockState());
            Main.print("[packet] break " + pos + " " + id);
        } else {
            minecraft.getConnection().send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, direction));
        }
        return true;
    }

    /**
     * This body is empty here; in Minecraft it aborts a dig in progress and tells the server.
     */
    public void stopDestroyBlock() {
    }
}
