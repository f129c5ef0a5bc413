package net.minecraft.world.phys;

/**
 * Stand-in for Minecraft's crosshair target.
 */
public abstract class HitResult {
    private final Type type;

    protected HitResult(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        /**
         * The game also has MISS and ENTITY.
         */
        BLOCK
    }
}
