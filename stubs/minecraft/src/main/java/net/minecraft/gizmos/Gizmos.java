package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Stand-in for Minecraft's debug-shape drawing: shapes are recorded while a per-frame collection is open.
 */
public final class Gizmos {
    private static TemporaryCollection current;

    private Gizmos() {
    }

    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        return add(String.format(Locale.ROOT, "cuboid %.4f %.4f %.4f %.4f %.4f %.4f", box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ) + style);
    }

    public static GizmoProperties cuboid(BlockPos pos, float inflate, GizmoStyle style) {
        return add(String.format(Locale.ROOT, "box %s inflate %.2f", pos, inflate) + style);
    }

    /**
     * This stub ignores the scale argument, while the game uses it to size the billboard text.
     */
    public static GizmoProperties billboardTextOverBlock(String text, BlockPos pos, int line, int color, float scale) {
        return add("text " + pos + " line " + line + " " + GuiGraphics.hex(color) + " " + text);
    }

    /** Opens the collection the gizmos go to until it is closed. */
    public static TemporaryCollection open() {
        current = new TemporaryCollection(current);
        return current;
    }

    private static GizmoProperties add(String entry) {
        GizmoProperties properties = new GizmoProperties(entry);
        if (current != null) {
            current.gizmos.add(properties);
        }
        return properties;
    }

    /** The gizmos of one frame; closing it prints them as {@code [marker]} lines. */
    public static final class TemporaryCollection implements AutoCloseable {
        private final TemporaryCollection previous;
        private final List<GizmoProperties> gizmos = new ArrayList<>();

        private TemporaryCollection(TemporaryCollection previous) {
            this.previous = previous;
        }

        /**
         * Closing prints the recorded gizmos as text lines here; the game draws them in the world
         * instead.
         */
        @Override
        public void close() {
            current = previous;
            for (GizmoProperties gizmo : gizmos) {
                Main.print("[marker] " + gizmo);
            }
        }
    }
}
