package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/**
 * Stand-in for Minecraft's item stack: one block item.
 */
public class ItemStack {
    private final Block block;

    public ItemStack(Block block) {
        this.block = block;
    }

    public Block block() {
        return block;
    }
}
