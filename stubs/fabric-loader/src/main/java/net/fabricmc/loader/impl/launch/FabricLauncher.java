package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;

/**
 * Stand-in for Fabric Loader's launcher: what a mod may ask of the class loading.
 */
public interface FabricLauncher {
    void addToClassPath(Path path, String... allowedPrefixes);
}
