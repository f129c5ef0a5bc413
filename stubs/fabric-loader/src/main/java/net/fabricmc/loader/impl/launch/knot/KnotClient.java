package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.FabricLoaderImpl.Mod;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for Fabric Loader's client launcher: {@code --version <v> --gameDir <dir> --gameJar <jar>}. Loads the
 * game and the mods of {@code <gameDir>/mods} on a Knot class loader with Mixin, runs the {@code preLaunch}
 * entrypoints, then the game's main class. A failure prints {@code [crash] <root cause>} and exits 1.
 */
public final class KnotClient extends FabricLauncherBase {
    /** Kept so its level (Mixin's own log: warnings and errors only) is not lost. */
    private static final Logger MIXIN_LOG = Logger.getLogger("mixin");

    private final KnotClassLoader loader;

    private KnotClient(KnotClassLoader loader) {
        this.loader = loader;
    }

    public static void main(String[] args) {
        configureLogging();
        try {
            launch(args);
        } catch (Throwable t) {
            Throwable root = t;
            while (root.getCause() != null) {
                root = root.getCause();
            }
            System.out.println("[crash] " + (root.getMessage() != null ? root.getMessage() : root.toString()));
            System.out.flush();
            System.exit(1);
        }
    }

    /** Every log record to System.out as {@code [log] LEVEL logger: message} (and the throwable's first line). */
    private static void configureLogging() {
        LogManager.getLogManager().reset();
        Formatter formatter = new SimpleFormatter();
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[log] " + record.getLevel().getName() + " " + record.getLoggerName() + ": " + formatter.formatMessage(record);
                System.out.println(record.getThrown() == null ? line : line + ": " + record.getThrown());
                System.out.flush();
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        MIXIN_LOG.setLevel(Level.WARNING);
    }

    private static void launch(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        String version = option(options, "--version");
        Path gameDir = Path.of(option(options, "--gameDir")).toAbsolutePath().normalize();
        Path gameJar = Path.of(option(options, "--gameJar"));
        List<URL> urls = new ArrayList<>(List.of(gameJar.toUri().toURL()));
        // Only the game is added as a built-in mod here, under the version passed in; Fabric
        // Loader also adds built-in mods for itself and for Java.
        List<Mod> mods = new ArrayList<>(List.of(new Mod("minecraft", version, Map.of(), List.of(), root(gameJar))));
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) {
                    Mod mod = readMod(jar);
                    if (mod != null) {
                        mods.add(mod);
                        urls.add(jar.toUri().toURL());
                    }
                }
            }
        }

        KnotClassLoader loader = new KnotClassLoader(urls.toArray(URL[]::new), KnotClient.class.getClassLoader());
        FabricLoaderImpl.INSTANCE.setup(gameDir, mods, loader);
        setLauncher(new KnotClient(loader));
        Thread.currentThread().setContextClassLoader(loader);

        MixinServiceKnot.loader = loader;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (Mod mod : mods) {
            mod.mixins().forEach(Mixins::addConfiguration);
        }
        loader.transformer = ((MixinServiceKnot) MixinService.getService()).transformer();

        for (PreLaunchEntrypoint entrypoint : FabricLoaderImpl.INSTANCE.getEntrypoints("preLaunch", PreLaunchEntrypoint.class)) {
            entrypoint.onPreLaunch();
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        loader.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] {"--version", version, "--gameDir", gameDir.toString()});
    }

    private static String option(Map<String, String> options, String name) {
        String value = options.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing " + name + " <value>");
        }
        return value;
    }

    /** A mod from its jar's fabric.mod.json (null for a jar without one, which is closed again). */
    private static Mod readMod(Path jar) throws IOException {
        // Only a fabric.mod.json at the jar's root is read, for its id, version, entrypoints and
        // mixins. Fabric Loader also checks each mod's dependencies and loads jars nested in a
        // mod, which this stub does not.
        Path root = root(jar);
        Path file = root.resolve("fabric.mod.json");
        if (!Files.isRegularFile(file)) {
            root.getFileSystem().close();
            return null;
        }
        JsonObject json;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            json.getAsJsonObject("entrypoints").entrySet().forEach(e -> entrypoints.put(e.getKey(), names(e.getValue(), "value")));
        }
        return new Mod(json.get("id").getAsString(), json.has("version") ? json.get("version").getAsString() : "",
            entrypoints, json.has("mixins") ? names(json.get("mixins"), "config") : List.of(), root);
    }

    /** The root folder inside a jar, open for the rest of the run. */
    private static Path root(Path jar) throws IOException {
        return FileSystems.newFileSystem(jar).getPath("/");
    }

    /** Class or config names, each a string or an object holding it under the key. */
    private static List<String> names(JsonElement array, String key) {
        List<String> names = new ArrayList<>();
        for (JsonElement element : array.getAsJsonArray()) {
            names.add(element.isJsonObject() ? element.getAsJsonObject().get(key).getAsString() : element.getAsString());
        }
        return names;
    }

    @Override
    public void addToClassPath(Path path, String... allowedPrefixes) {
        try {
            // The allowed prefixes are ignored here, so the Knot loader may load any class from
            // the whole path. Fabric Loader's Knot records the prefixes and limits which packages
            // that path may supply.
            loader.add(path.toUri().toURL());
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }
}
