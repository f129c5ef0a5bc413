package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

/**
 * Stand-in for Minecraft's player action packet (digging).
 */
public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) implements Packet {
    public enum Action {
        /**
         * Only this one action exists here; Minecraft's enum has more.
         */
        START_DESTROY_BLOCK
    }
}
