package net.fabricmc.loader.api.entrypoint;

/**
 * Stand-in for Fabric Loader's {@code preLaunch} entrypoint: run before the game's classes load.
 */
@FunctionalInterface
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
