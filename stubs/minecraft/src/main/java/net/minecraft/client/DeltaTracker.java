package net.minecraft.client;

/**
 * Stand-in for Minecraft's frame timing passed to renderers.
 */
public final class DeltaTracker {
    public static final DeltaTracker ZERO = new DeltaTracker();

    private DeltaTracker() {
    }
}
