package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's container screens (inventories).
 */
public abstract class AbstractContainerScreen extends Screen {
    /**
     * Takes no menu or inventory, unlike the game's container screens.
     */
    protected AbstractContainerScreen(Component title) {
        super(title);
    }
}
