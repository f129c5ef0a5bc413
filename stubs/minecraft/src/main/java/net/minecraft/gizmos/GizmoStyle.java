package net.minecraft.gizmos;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Stand-in for Minecraft's gizmo style: a fill colour and/or a stroke colour and width.
 */
public final class GizmoStyle {
    private final Integer fill;
    private final Integer stroke;
    private final float width;

    private GizmoStyle(Integer fill, Integer stroke, float width) {
        this.fill = fill;
        this.stroke = stroke;
        this.width = width;
    }

    public static GizmoStyle fill(int color) {
        return new GizmoStyle(color, null, 0);
    }

    public static GizmoStyle stroke(int color, float width) {
        return new GizmoStyle(null, color, width);
    }

    public static GizmoStyle strokeAndFill(int strokeColor, float width, int fillColor) {
        return new GizmoStyle(fillColor, strokeColor, width);
    }

    @Override
    public String toString() {
        return (fill != null ? " fill " + GuiGraphics.hex(fill) : "")
                + (stroke != null ? " stroke " + GuiGraphics.hex(stroke) + String.format(Locale.ROOT, " width %.2f", width) : "");
    }
}
