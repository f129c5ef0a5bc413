package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;

/**
 * Stand-in for Minecraft's HUD: draws nothing of its own; holds the chat.
 */
public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
    }

    public ChatComponent getChat() {
        return chat;
    }
}
