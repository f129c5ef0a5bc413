/*
 * Registers two client key mappings in one shared "notebot" category and hands them to the
 * SimpleGui key-binding registry. It then initializes the NoteBotController singleton and, at the
 * end of every client tick, forwards presses of F7 and F8 (the default keys) to that controller's
 * open-GUI and play/pause handlers.
 */
package JP.BrileTec.NoteBot;

import JP.BrileTec.NoteBot.notebot.NoteBotController;
import JP.BrileTec.simpleguiapi.api.SimpleGuiKeyBindingRegistry;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class NoteBotClient implements ClientModInitializer {
    /**
     * Both key mappings below reference this category, so it must be created before them.
     */
    private static final KeyMapping.Category NOTE_BOT_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("notebot", "general"));

    public static final KeyMapping OPEN_GUI_KEYBIND = new KeyMapping(
        "key.notebot.open_gui",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_F7,
        NOTE_BOT_CATEGORY
    );

    public static final KeyMapping TOGGLE_PLAY_PAUSE_KEYBIND = new KeyMapping(
        "key.notebot.toggle_play_pause",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_F8,
        NOTE_BOT_CATEGORY
    );

    @Override
    public void onInitializeClient() {
        SimpleGuiKeyBindingRegistry.registerAll(new KeyMapping[]{OPEN_GUI_KEYBIND, TOGGLE_PLAY_PAUSE_KEYBIND});

        NoteBotController.get().initialize();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Looping on consumeClick drains every press queued since the last tick, so two quick
            // presses trigger the handler twice rather than once.
            while (OPEN_GUI_KEYBIND.consumeClick()) {
                NoteBotController.get().onOpenGuiKeybind(client);
            }
            while (TOGGLE_PLAY_PAUSE_KEYBIND.consumeClick()) {
                NoteBotController.get().onTogglePlayPauseKeybind(client);
            }
        });
    }
}
