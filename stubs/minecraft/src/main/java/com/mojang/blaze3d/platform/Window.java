package com.mojang.blaze3d.platform;

/**
 * Stand-in for Minecraft's window: 1920x1080 pixels at GUI scale 3.
 */
public class Window {
    public int getWidth() {
        return 1920;
    }

    public int getHeight() {
        return 1080;
    }

    public int getGuiScaledWidth() {
        return getWidth() / 3;
    }

    public int getGuiScaledHeight() {
        return getHeight() / 3;
    }
}
