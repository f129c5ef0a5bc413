package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's chat history: the messages the player sent.
 */
public class ChatComponent {
    private final List<String> recentChat = new ArrayList<>();

    public void addRecentChat(String message) {
        if (recentChat.isEmpty() || !recentChat.getLast().equals(message)) {
            recentChat.add(message);
        }
    }
}
