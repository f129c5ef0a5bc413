package com.mojang.blaze3d.platform;

import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Minecraft's input constants: key codes by name, GLFW codes on 1.x, SDL scancodes on 26.x.
 */
public final class InputConstants {
    private static final List<String> NAMES = List.of("f7", "f8", "tab", "enter", "escape", "backspace", "right", "left", "down", "up", "shift");
    private static final int[] GLFW = {296, 297, 258, 257, 256, 259, 262, 263, 264, 265, 340};
    private static final int[] SDL = {64, 65, 43, 40, 41, 42, 79, 80, 81, 82, 225};
    private static boolean scancodes;

    private InputConstants() {
    }

    /** Picks the key codes of the running version: SDL scancodes unless it is a 1.x version. */
    public static void useVersion(String version) {
        scancodes = !version.startsWith("1.");
    }

    /** The code of a key by name ("f7", "tab", "shift" (the left one), "a", ...); -1 when unknown. */
    public static int key(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        int i = NAMES.indexOf(n);
        if (i >= 0) {
            return (scancodes ? SDL : GLFW)[i];
        }
        if (n.length() == 1 && n.charAt(0) >= 'a' && n.charAt(0) <= 'z') {
            return n.charAt(0) - 'a' + (scancodes ? 4 : 65);
        }
        return -1;
    }

    /** The display name of a key code ("F7", "Tab", "A", ...). */
    public static String keyName(int code) {
        int[] codes = scancodes ? SDL : GLFW;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                String n = NAMES.get(i);
                return Character.toUpperCase(n.charAt(0)) + n.substring(1);
            }
        }
        int letter = code - (scancodes ? 4 : 65);
        return letter >= 0 && letter < 26 ? String.valueOf((char) ('A' + letter)) : "Key " + code;
    }

    public enum Type {
        KEYSYM, MOUSE
    }
}
