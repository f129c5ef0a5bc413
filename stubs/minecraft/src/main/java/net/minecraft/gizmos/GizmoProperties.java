package net.minecraft.gizmos;

/**
 * Stand-in for Minecraft's drawn gizmo's settings: what was drawn, and whether it shows through blocks.
 */
public final class GizmoProperties {
    private final String entry;
    private boolean alwaysOnTop;

    GizmoProperties(String entry) {
        this.entry = entry;
    }

    public GizmoProperties setAlwaysOnTop() {
        alwaysOnTop = true;
        return this;
    }

    @Override
    public String toString() {
        return alwaysOnTop ? entry + " top" : entry;
    }
}
