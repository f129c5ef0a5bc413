package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's key binding: a key code, a category and a count of queued clicks.
 */
public class KeyMapping {
    private static final Map<Integer, List<KeyMapping>> MAP = new HashMap<>();
    private final String name;
    private final InputConstants.Type type;
    private final int defaultKey;
    private final Category category;
    private int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.type = type;
        this.defaultKey = keyCode;
        this.key = keyCode;
        this.category = category;
    }

    /** Queues one click on every mapping of {@code Options.keyMappings} bound to the code. */
    public static void click(int code) {
        for (KeyMapping mapping : MAP.getOrDefault(code, List.of())) {
            mapping.clickCount++;
        }
    }

    /** Rebuilds the code lookup from {@code Options.keyMappings}; call it after changing those or a key code. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public int getDefaultKeyCode() {
        return defaultKey;
    }

    public int getKeyCode() {
        return key;
    }

    public void setKeyCode(int code) {
        key = code;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(InputConstants.keyName(key));
    }

    /** Takes one queued click. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Keys are only clicked here, never held. */
    public boolean isDown() {
        return false;
    }

    /** A key binding category; each id may be registered once. */
    public record Category(Identifier id) {
        private static final Set<Identifier> REGISTERED = new HashSet<>();
        public static final Category GAMEPLAY = register(Identifier.withDefaultNamespace("gameplay"));

        public static Category register(Identifier id) {
            synchronized (REGISTERED) {
                if (!REGISTERED.add(id)) {
                    throw new IllegalArgumentException("Category '" + id + "' is already registered.");
                }
            }
            return new Category(id);
        }

        public String translationKey() {
            return "key.category." + id.getNamespace() + "." + id.getPath();
        }
    }
}
