package net.minecraft.client.gui;

/**
 * Stand-in for Minecraft's font: a fixed 6-pixel character width and 9-pixel lines.
 */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return 6 * text.length();
    }

    /** The longest start of the text that fits in the width, cut at whole characters. */
    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.max(0, Math.min(text.length(), width / 6)));
    }
}
