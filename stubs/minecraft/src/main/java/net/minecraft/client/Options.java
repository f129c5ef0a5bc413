package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Stand-in for Minecraft's options: the key bindings, the hidden-HUD flag and the field of view.
 */
public class Options {
    public boolean hideGui;
    public KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);
    public KeyMapping[] keyMappings = {keyAttack};
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
