package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

/**
 * Stand-in for Minecraft's chat screen: an input line sent as a chat message or command on Enter.
 */
public class ChatScreen extends Screen {
    protected EditBox input = new EditBox();

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        input.setValue(initial);
    }

    /**
     * Unlike the game's chat screen, Up, Down and Tab do nothing here, so there is no history or
     * suggestions.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) {
            return true;
        }
        if (event.isConfirmation()) {
            handleChatInput(input.getValue(), true);
            minecraft.setScreen(null);
            return true;
        }
        if (event.isBackspace() && !input.getValue().isEmpty()) {
            String value = input.getValue();
            input.setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Appends any code point with no length limit, unlike the game's chat field.
        input.setValue(input.getValue() + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, "> " + input.getValue(), 4, height - 12, 0xFFFFFFFF);
    }

    public String normalizeChatMessage(String message) {
        return StringUtil.trimChatMessage(message.trim().replaceAll("[\\p{javaWhitespace}\u00A0]+", " ").trim());
    }

    /** Sends the normalized message: a command when it starts with '/', else chat. */
    public void handleChatInput(String message, boolean addToRecentChat) {
        message = normalizeChatMessage(message);
        if (message.isEmpty()) {
            return;
        }
        if (addToRecentChat) {
            minecraft.gui.getChat().addRecentChat(message);
        }
        if (message.startsWith("/")) {
            minecraft.getConnection().sendCommand(message.substring(1));
        } else {
            minecraft.getConnection().sendChat(message);
        }
    }
}
