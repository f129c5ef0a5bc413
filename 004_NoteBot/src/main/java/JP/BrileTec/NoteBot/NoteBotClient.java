/*
 * Defines two keyboard bindings in one shared category, registers them with the GUI API,
 * initializes the controller singleton and hooks the end of each client tick. On every tick,
 * queued presses of each binding are forwarded one by one to the controller.
 */
package JP.BrileTec.NoteBot;

import JP.BrileTec.NoteBot.notebot.NoteBotController;
import JP.BrileTec.simpleguiapi.api.SimpleGuiKeyBindingRegistry;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class NoteBotClient {
    /**
     * Static initializers run in textual order, so this field must stay above the bindings that
     * read it.
     */
    private static final KeyMapping.Category NOTE_BOT_CATEGORY = category(Identifier.fromNamespaceAndPath("notebot", "general"));

    public static final KeyMapping OPEN_GUI_KEYBIND = new KeyMapping(
            "key.notebot.open_gui",
            keyboardType(),
            64,
            NOTE_BOT_CATEGORY
    );
    public static final KeyMapping TOGGLE_PLAY_PAUSE_KEYBIND = new KeyMapping(
            "key.notebot.toggle_play_pause",
            keyboardType(),
            65,
            NOTE_BOT_CATEGORY
    );

    public void onInitializeClient() {
        SimpleGuiKeyBindingRegistry.registerAll(new KeyMapping[]{OPEN_GUI_KEYBIND, TOGGLE_PLAY_PAUSE_KEYBIND});
        NoteBotController.get().initialize();
        ClientTickEvents.END_CLIENT_TICK.register(this::onEndClientTick);
    }

    public void onEndClientTick(Minecraft client) {
        // Looping until consumeClick returns false handles every press queued during the tick, not
        // just one.
        while (OPEN_GUI_KEYBIND.consumeClick()) {
            NoteBotController.get().onOpenGuiKeybind(client);
        }
        while (TOGGLE_PLAY_PAUSE_KEYBIND.consumeClick()) {
            NoteBotController.get().onTogglePlayPauseKeybind(client);
        }
    }

    private static KeyMapping.Category category(Identifier id) {
        // Locking on the class object serializes these register attempts within this code.
        synchronized (KeyMapping.Category.class) {
            try {
                return KeyMapping.Category.register(id);
            } catch (IllegalArgumentException duplicate) {
                // Already registered: reuse an unregistered instance with the same id
                return new KeyMapping.Category(id);
            }
        }
    }

    private static InputConstants.Type keyboardType() {
        try {
            // If neither constant name exists, valueOf throws again and class initialization
            // fails.
            return InputConstants.Type.valueOf("KEYBOARD");
        } catch (IllegalArgumentException ignored) {
            return InputConstants.Type.valueOf("KEYSYM");
        }
    }
}
