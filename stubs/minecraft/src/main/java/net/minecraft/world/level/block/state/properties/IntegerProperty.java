package net.minecraft.world.level.block.state.properties;

/**
 * Stand-in for Minecraft's integer block state property.
 */
public final class IntegerProperty extends Property<Integer> {
    public IntegerProperty(String name) {
        super(name);
    }
}
