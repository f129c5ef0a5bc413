package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's player movement packet.
 */
public abstract class ServerboundMovePlayerPacket implements Packet {
    public final double x;
    public final double y;
    public final double z;

    protected ServerboundMovePlayerPacket(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A position-only move. */
    public static class Pos extends ServerboundMovePlayerPacket {
        public Pos(Vec3 pos, boolean onGround, boolean horizontalCollision) {
            // onGround and horizontalCollision are dropped here; Minecraft's packet keeps both
            // flags.
            super(pos.x, pos.y, pos.z);
        }
    }
}
