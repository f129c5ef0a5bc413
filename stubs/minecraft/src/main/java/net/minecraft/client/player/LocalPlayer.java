package net.minecraft.client.player;

import java.util.Locale;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's local player: position, rotation, game mode, reach, local sounds and chat messages.
 */
public class LocalPlayer {
    public boolean horizontalCollision;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private float sentYRot;
    private float sentXRot;
    private boolean creative;

    public LocalPlayer(double x, double y, double z) {
        setPos(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public Vec3 eyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public boolean onGround() {
        return true;
    }

    public boolean isCreative() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public double blockInteractionRange() {
        return 4.5;
    }

    /** Whether the block's box is within reach (plus extra) of the eyes. */
    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double range = blockInteractionRange() + extra;
        return new AABB(pos).distanceToSqr(eyePosition()) < range * range;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /** Swings the arm; the client tells the server. */
    public void swing(InteractionHand hand) {
        Main.print("[packet] swing " + hand.name().toLowerCase(Locale.ROOT));
    }

    public float getEyeHeight() {
        return 1.62f;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Sends the rotation to the server when it changed since it was last sent, as the client does each tick. */
    public void sendPosition() {
        if (yRot != sentYRot || xRot != sentXRot) {
            sentYRot = yRot;
            sentXRot = xRot;
            Main.print(String.format(Locale.ROOT, "[packet] rotate %.1f %.1f", yRot, xRot));
        }
    }

    /** Plays a sound for this player alone. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        Main.print(String.format(Locale.ROOT, "[sound] %s volume=%.2f pitch=%.3f", sound.location(), volume, pitch));
    }

    public void displayClientMessage(Component message, boolean overlay) {
        Main.print("[chat] " + message.getString());
    }
}
