package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/**
 * Stand-in for Minecraft's game renderer: holds the camera.
 */
public class GameRenderer {
    private final Camera mainCamera;

    public GameRenderer(Minecraft minecraft) {
        mainCamera = new Camera(minecraft);
    }

    public Camera getMainCamera() {
        return mainCamera;
    }
}
