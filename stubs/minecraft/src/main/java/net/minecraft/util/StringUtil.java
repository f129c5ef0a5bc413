package net.minecraft.util;

/**
 * Stand-in for Minecraft's string helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /** Cuts a chat message to the 256 characters the game sends. */
    public static String trimChatMessage(String message) {
        return message.length() > 256 ? message.substring(0, 256) : message;
    }
}
