package net.minecraft.client.renderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.gizmos.Gizmos;

/**
 * Stand-in for Minecraft's world renderer: renders nothing of its own; opens per-frame gizmo collections.
 */
public class LevelRenderer {
    public void renderLevel(DeltaTracker deltaTracker) {
    }

    public Gizmos.TemporaryCollection collectPerFrameGizmos() {
        return Gizmos.open();
    }
}
