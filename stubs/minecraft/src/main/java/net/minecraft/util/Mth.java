package net.minecraft.util;

/**
 * Stand-in for Minecraft's math helpers.
 */
public final class Mth {
    private Mth() {
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static double atan2(double y, double x) {
        // This is the exact library value here; Minecraft's Mth.atan2 uses a table-based
        // approximation.
        return Math.atan2(y, x);
    }
}
