/*
 * Registers two key bindings with default keys F7 (open GUI) and F8 (toggle play/pause) and
 * initializes the NoteBotController singleton. It then listens for the end of every client tick
 * and forwards each press of either key to the controller, passing the tick's client.
 */
package JP.BrileTec.NoteBot;

import JP.BrileTec.NoteBot.notebot.NoteBotController;
import JP.BrileTec.simpleguiapi.api.SimpleGuiKeyBindingRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class NoteBotClient implements ClientModInitializer {
    /**
     * Both bindings share this one category, which is built from the pair "notebot" and "general".
     */
    private static final class_304.class_11900 NOTE_BOT_CATEGORY =
            class_304.class_11900.method_74698(class_2960.method_60655("notebot", "general"));

    public static final class_304 OPEN_GUI_KEYBIND = new class_304(
            "key.notebot.open_gui", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F7, NOTE_BOT_CATEGORY
    );
    public static final class_304 TOGGLE_PLAY_PAUSE_KEYBIND = new class_304(
            "key.notebot.toggle_play_pause", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F8, NOTE_BOT_CATEGORY
    );

    @Override
    public void onInitializeClient() {
        // The bindings are handed to the registry as one array before the controller is
        // initialized.
        SimpleGuiKeyBindingRegistry.registerAll(new class_304[]{OPEN_GUI_KEYBIND, TOGGLE_PLAY_PAUSE_KEYBIND});
        NoteBotController.get().initialize();

        // Within one tick, open-GUI presses are handled before play/pause presses.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The handler runs once for each true result of method_1436, so several presses in one
            // tick each reach the controller.
            while (OPEN_GUI_KEYBIND.method_1436()) {
                NoteBotController.get().onOpenGuiKeybind(client);
            }
            while (TOGGLE_PLAY_PAUSE_KEYBIND.method_1436()) {
                NoteBotController.get().onTogglePlayPauseKeybind(client);
            }
        });
    }
}
