package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Stand-in for Fabric Loader's loaded mod (the game counts as the mod {@code minecraft}).
 */
public interface ModContainer {
    ModMetadata getMetadata();
}
