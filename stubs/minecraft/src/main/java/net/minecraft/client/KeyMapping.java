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
 * Stand-in for Minecraft's key binding: a key (or mouse button) code, a count of queued clicks and whether
 * it is held down.
 */
public class KeyMapping {
    private static final Map<Bound, List<KeyMapping>> MAP = new HashMap<>();
    private final InputConstants.Type type;
    private int key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.type = type;
        this.key = keyCode;
    }

    /** Queues one click on every mapping of {@code Options.keyMappings} bound to the key or button. */
    public static void click(InputConstants.Type type, int code) {
        for (KeyMapping mapping : MAP.getOrDefault(new Bound(type, code), List.of())) {
            mapping.clickCount++;
        }
    }

    /** Holds down or lets go every mapping bound to the key or button. */
    public static void set(InputConstants.Type type, int code, boolean down) {
        for (KeyMapping mapping : MAP.getOrDefault(new Bound(type, code), List.of())) {
            mapping.down = down;
        }
    }

    /** Lets go every mapping, as the game does when a screen opens. */
    public static void releaseAll() {
        MAP.values().forEach(mappings -> mappings.forEach(mapping -> mapping.down = false));
    }

    /** Rebuilds the code lookup from {@code Options.keyMappings}; call it after changing those or a key code. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            MAP.computeIfAbsent(new Bound(mapping.type, mapping.key), k -> new ArrayList<>()).add(mapping);
        }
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

    /** Whether the key or button is held down. */
    public boolean isDown() {
        return down;
    }

    /** A key or mouse button. */
    private record Bound(InputConstants.Type type, int code) {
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
    }
}
