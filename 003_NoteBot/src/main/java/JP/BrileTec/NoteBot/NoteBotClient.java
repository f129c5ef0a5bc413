/*
 * Builds two key mappings when the class loads, bound to F7 and F8 under one shared category. On
 * client initialization it registers both with the GUI key registry, initializes the shared
 * NoteBotController and hooks an end-of-tick handler, which forwards each pending activation of
 * either mapping to the controller. Mappings are built by reflection: first through a constructor
 * taking a category object, then through one taking a category string, so either constructor shape
 * is handled.
 */
package JP.BrileTec.NoteBot;

import JP.BrileTec.NoteBot.notebot.NoteBotController;
import JP.BrileTec.simpleguiapi.api.SimpleGuiKeyBindingRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class NoteBotClient {
    /**
     * Declared above the mappings because static fields initialize in text order; placed below
     * them, both mappings would receive null.
     */
    private static final class_2960 NOTE_BOT_CATEGORY_ID = class_2960.method_60655("notebot", "general");

    public static final class_304 OPEN_GUI_KEYBIND = createKeyMapping(
            "key.notebot.open_gui",
            GLFW.GLFW_KEY_F7,
            NOTE_BOT_CATEGORY_ID
    );

    public static final class_304 TOGGLE_PLAY_PAUSE_KEYBIND = createKeyMapping(
            "key.notebot.toggle_play_pause",
            GLFW.GLFW_KEY_F8,
            NOTE_BOT_CATEGORY_ID
    );

    public void onInitializeClient() {
        SimpleGuiKeyBindingRegistry.registerAll(new class_304[]{OPEN_GUI_KEYBIND, TOGGLE_PLAY_PAUSE_KEYBIND});
        NoteBotController.get().initialize();
        // Registered after initialize, so no tick from this handler can reach the controller
        // before it is initialized.
        ClientTickEvents.END_CLIENT_TICK.register(this::onEndClientTick);
    }

    public void onEndClientTick(class_310 client) {
        // Loops until method_1436 returns false, making one controller call per true result rather
        // than one per tick.
        while (OPEN_GUI_KEYBIND.method_1436()) {
            NoteBotController.get().onOpenGuiKeybind(client);
        }

        while (TOGGLE_PLAY_PAUSE_KEYBIND.method_1436()) {
            NoteBotController.get().onTogglePlayPauseKeybind(client);
        }
    }

    private static class_304 createKeyMapping(String translationKey, int keyCode, class_2960 categoryId) {
        try {
            Class<?> categoryType = categoryType();
            Object category = category(categoryType, categoryId);
            Constructor<class_304> constructor = class_304.class.getConstructor(
                    String.class,
                    class_3675.class_307.class,
                    int.class,
                    categoryType
            );
            return constructor.newInstance(
                    translationKey,
                    class_3675.class_307.field_1668,
                    keyCode,
                    category
            );
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Any reflective or linkage failure on the category-object path lands here, including
            // when neither category class exists, and the string-category constructor is tried
            // instead.
            return createLegacyKeyMapping(translationKey, keyCode, categoryId);
        }
    }

    // Fallback for versions where the key mapping category is a plain translation key string
    private static class_304 createLegacyKeyMapping(String translationKey, int keyCode, class_2960 categoryId) {
        try {
            Constructor<class_304> constructor = class_304.class.getConstructor(
                    String.class,
                    class_3675.class_307.class,
                    int.class,
                    String.class
            );
            return constructor.newInstance(
                    translationKey,
                    class_3675.class_307.field_1668,
                    keyCode,
                    legacyCategory(categoryId)
            );
        } catch (ReflectiveOperationException reflectiveFailure) {
            // Neither constructor shape matched; because this runs from a static field
            // initializer, the exception makes loading of the whole class fail.
            throw new IllegalStateException("Unable to create key mapping for " + translationKey, reflectiveFailure);
        }
    }

    /**
     * Prefers a static method on the category type that returns that type and accepts the id as
     * its one parameter, and only the first such method found is invoked. If invoking it fails,
     * the loop breaks and the public constructor taking the id is used instead. The class object
     * serves as the lock, so concurrent calls run one at a time.
     */
    private static Object category(Class<?> categoryType, class_2960 id) throws ReflectiveOperationException {
        synchronized (categoryType) {
            for (Method method : categoryType.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers())
                        || !categoryType.isAssignableFrom(method.getReturnType())
                        || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isAssignableFrom(class_2960.class)) {
                    continue;
                }
                method.setAccessible(true);
                try {
                    return method.invoke(null, id);
                } catch (ReflectiveOperationException duplicate) {
                    break;
                }
            }

            Constructor<?> constructor = categoryType.getConstructor(class_2960.class);
            return constructor.newInstance(id);
        }
    }

    private static Class<?> categoryType() throws ClassNotFoundException {
        try {
            // Tries the first class name, then the second; if both are missing, the
            // ClassNotFoundException reaches the fallback in createKeyMapping.
            return Class.forName("net.minecraft.client.KeyMapping$Category");
        } catch (ClassNotFoundException ignored) {
            return Class.forName("net.minecraft.class_304$class_11900");
        }
    }

    private static String legacyCategory(class_2960 id) {
        // Turns the id's string form into a translation key by swapping ':' for '.'; for example,
        // notebot:general becomes key.categories.notebot.general.
        return "key.categories." + id.toString().replace(':', '.');
    }
}
