package net.minecraft.client.multiplayer;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

/**
 * Stand-in for Minecraft's connection: packets go to the one world, which answers at once.
 */
public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Starting to dig a note block with air (or a head) above plays it; other packets are printed. */
    public void send(Packet packet) {
        // Minecraft's send only writes the packet to the connection; this stub instead handles a
        // dig action against the local world at once and prints the result, and drops any packet
        // other than the two handled here without printing anything.
        if (packet instanceof ServerboundPlayerActionPacket action) {
            BlockPos pos = action.pos();
            BlockState state = minecraft.level.getBlockState(pos);
            if (action.action() == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK && state.getBlock() == Blocks.NOTE_BLOCK) {
                NoteBlockInstrument instrument = state.getValue(NoteBlock.INSTRUMENT);
                if (instrument.worksAboveNoteBlock() || minecraft.level.getBlockState(pos.above()).isAir()) {
                    Main.print("[note] t=" + minecraft.clientTick + " " + pos + " " + instrument.name().toLowerCase(Locale.ROOT) + " " + state.getValue(NoteBlock.NOTE));
                    return;
                }
            }
            Main.print("[packet] action " + action.action() + " " + pos);
        } else if (packet instanceof ServerboundMovePlayerPacket move) {
            Main.print(String.format(Locale.ROOT, "[packet] move %.2f %.2f %.2f", move.x, move.y, move.z));
        }
    }

    public void sendChat(String message) {
        Main.print("[packet] chat " + message);
    }

    public void sendCommand(String command) {
        Main.print("[packet] command " + command);
    }
}
