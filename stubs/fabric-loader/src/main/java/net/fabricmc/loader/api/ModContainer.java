package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Stand-in for Fabric Loader's loaded mod (the game counts as the mod {@code minecraft}): its metadata and the
 * root folders of its jar.
 */
public interface ModContainer {
    ModMetadata getMetadata();

    List<Path> getRootPaths();
}
