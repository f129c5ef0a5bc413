package JP.BrileTec.simpleguiapi.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Stand-in for SimpleGuiAPI's SimpleGuiKeyBindingRegistry, a replacement written from its callers:
 * adds a mod's key mappings to the game's options, so the keyboard handling and key list know them.
 */
public final class SimpleGuiKeyBindingRegistry {
    private SimpleGuiKeyBindingRegistry() {
    }

    /** Appends the mappings not yet in the options (the game builds them before any mod starts). */
    public static synchronized void registerAll(KeyMapping[] mappings) {
        Minecraft minecraft = Minecraft.getInstance();
        List<KeyMapping> all = new ArrayList<>(Arrays.asList(minecraft.options.keyMappings));
        for (KeyMapping mapping : mappings) {
            if (!all.contains(mapping)) {
                all.add(mapping);
            }
        }
        minecraft.options.keyMappings = all.toArray(new KeyMapping[0]);
        KeyMapping.resetMapping();
    }
}
