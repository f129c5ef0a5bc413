package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Stand-in for Fabric Loader's implementation: the game folder, the loaded mods (the game as {@code minecraft})
 * and their entrypoints, filled in by the launcher (KnotClient).
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private Path gameDir;
    private List<Mod> mods = List.of();
    private ClassLoader classLoader;

    private FabricLoaderImpl() {
    }

    /** A loaded mod: its fabric.mod.json's id, version, entrypoint classes by key and mixin configs, and its jar's root. */
    public record Mod(String id, String version, Map<String, List<String>> entrypoints, List<String> mixins, Path root)
        implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public List<Path> getRootPaths() {
            return List.of(root);
        }

        @Override
        public Version getVersion() {
            return () -> version;
        }
    }

    public void setup(Path gameDir, List<Mod> mods, ClassLoader classLoader) {
        this.gameDir = gameDir;
        this.mods = List.copyOf(mods);
        this.classLoader = classLoader;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        try {
            return Files.createDirectories(gameDir.resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(mod -> mod.id().equals(id)).<ModContainer>map(mod -> mod).findFirst();
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods);
    }

    /** New instances (no-arg constructor, through the launcher's class loader) of each mod's classes under the key. */
    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (Mod mod : mods) {
            for (String name : mod.entrypoints().getOrDefault(key, List.of())) {
                try {
                    entrypoints.add(type.cast(Class.forName(name, true, classLoader).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name + " of mod " + mod.id(), e);
                }
            }
        }
        return entrypoints;
    }
}
