package net.minecraft.world.level.block.state.properties;

/**
 * Stand-in for Minecraft's enum block state property.
 */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    public EnumProperty(String name) {
        super(name);
    }
}
