package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's 2D drawing context: records each thing drawn as a line of text.
 */
public class GuiGraphics {
    private final List<String> entries = new ArrayList<>();

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        entries.add("text " + x + " " + y + " " + hex(color) + " " + text);
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x, y, color, true);
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawString(font, text.getString(), x, y, color, shadow);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        entries.add("fill " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + hex(color));
    }

    public void renderItem(ItemStack stack, int x, int y) {
        entries.add("item " + stack.block().id() + " " + x + " " + y);
    }

    /** What was drawn, in order. */
    public List<String> entries() {
        return entries;
    }

    /** A colour as {@code #AARRGGBB}. */
    public static String hex(int color) {
        return String.format("#%08X", color);
    }
}
