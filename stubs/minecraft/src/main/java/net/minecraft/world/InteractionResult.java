package net.minecraft.world;

/**
 * Stand-in for Minecraft's interaction outcome.
 */
public enum InteractionResult {
    SUCCESS, FAIL
}
