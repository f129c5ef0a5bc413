package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's client entrypoint type: the game runs every mod's {@code client} entrypoint.
 */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
