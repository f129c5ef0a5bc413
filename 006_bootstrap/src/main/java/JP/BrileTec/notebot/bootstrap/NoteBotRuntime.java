/*
 * Picks a runtime variant from the running Minecraft version and copies that variant's bundled jar
 * out of the mod's resources into a per-variant cache folder under the game directory. It then
 * adds the jar to the launcher's class path and registers the mixin configs. A static flag,
 * guarded by the class lock, makes later setup calls return at once. invokeNoArg runs setup first
 * and only then loads the target class by name, so the client entrypoint reaches runtime code only
 * through reflection. The jar lookup tries the fixed name first, then scans the mod's code
 * location and classloader resources for any jar under the variant folder.
 */
package JP.BrileTec.notebot.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

import org.spongepowered.asm.mixin.Mixins;

final class NoteBotRuntime {
    private static final String MOD_ID = "notebot";
    private static final String DISPLAY_NAME = "NoteBot";
    private static final String RUNTIME_ROOT = "META-INF/notebot/runtime";
    private static final String RUNTIME_JAR_NAME = "notebot-runtime.jar";
    private static final String[] MIXIN_CONFIGS = new String[] {
        "notebot.mixins.json"
    };

    /**
     * Set only after every setup step succeeds, so a failed attempt leaves it false and the next
     * call retries from the start.
     */
    private static boolean configured;
    /**
     * Assigned before addBundledJar runs, because addBundledJar reads the directory from it.
     */
    private static RuntimeVariant selectedVariant;

    private NoteBotRuntime() {
    }

    /**
     * Synchronized, so concurrent callers run setup one at a time; the second caller sees
     * configured as true and returns.
     */
    static synchronized void ensureConfigured() {
        if (configured) {
            return;
        }

        // If there is no "minecraft" container this yields "", which select rejects with an
        // IllegalStateException.
        String minecraftVersion = FabricLoader.getInstance()
            .getModContainer("minecraft")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("");

        selectedVariant = RuntimeVariant.select(minecraftVersion);
        try {
            // For 1.21.4 this is <gameDir>/.fabric/notebot-universal/mc-1_21, so each variant
            // extracts into its own folder.
            Path cacheDir = FabricLoader.getInstance().getGameDir()
                .resolve(".fabric")
                .resolve("notebot-universal")
                .resolve(selectedVariant.cacheKey());
            Files.createDirectories(cacheDir);
            addBundledJar(cacheDir);

            // Reached only once the jar is on the class path; if extraction fails, no mixin config
            // is registered.
            for (String mixinConfig : MIXIN_CONFIGS) {
                Mixins.addConfiguration(mixinConfig);
            }

            configured = true;
            System.out.println("[" + DISPLAY_NAME + "] Selected runtime " + selectedVariant.directory()
                + " for Minecraft " + minecraftVersion + ".");
        } catch (IOException exception) {
            // Wrapped unchecked because callers such as onPreLaunch declare no checked exceptions.
            throw new IllegalStateException("Failed to prepare " + DISPLAY_NAME + " runtime for " + minecraftVersion + ".", exception);
        }
    }

    /**
     * Each call builds a fresh instance with the class's no-arg constructor, then calls a public
     * no-arg method, which may be inherited.
     */
    static void invokeNoArg(String className, String methodName) {
        ensureConfigured();

        try {
            Class<?> type = Class.forName(className);
            Object instance = type.getDeclaredConstructor().newInstance();
            Method method = type.getMethod(methodName);
            method.invoke(instance);
        } catch (InvocationTargetException exception) {
            // Runtime exceptions and errors thrown by the target are rethrown unchanged; only
            // checked causes get wrapped.
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(DISPLAY_NAME + " runtime entrypoint failed: " + className + "#" + methodName, cause);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(DISPLAY_NAME + " runtime entrypoint not found: " + className + "#" + methodName, exception);
        }
    }

    private static void addBundledJar(Path cacheDir) throws IOException {
        Path jarPath = extractRuntimeJar(selectedVariant.directory(), cacheDir);
        FabricLauncherBase.getLauncher().addToClassPath(jarPath);
    }

    /**
     * REPLACE_EXISTING overwrites any earlier copy, so the cached jar always matches what the mod
     * bundles at this launch.
     */
    private static Path extractRuntimeJar(String directory, Path cacheDir) throws IOException {
        String resourceName = resolveRuntimeResource(directory);
        Path output = cacheDir.resolve(RUNTIME_JAR_NAME);

        // resourceName may come from a scan, so it is opened again here through the classloader,
        // and a null stream becomes an IOException.
        try (InputStream input = NoteBotRuntime.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (input == null) {
                throw new IOException("Missing bundled runtime jar: " + resourceName);
            }

            Files.copy(input, output, StandardCopyOption.REPLACE_EXISTING);
        }

        return output;
    }

    private static String resolveRuntimeResource(String directory) throws IOException {
        String runtimeDirectory = RUNTIME_ROOT + "/" + directory;
        String stableResource = runtimeDirectory + "/" + RUNTIME_JAR_NAME;

        // Trying the fixed name first avoids scanning jars and folders in the common case.
        if (resourceExists(stableResource)) {
            return stableResource;
        }

        List<String> candidates = listRuntimeJarResources(runtimeDirectory);
        if (!candidates.isEmpty()) {
            // For example, scan results a.jar and b.jar with no notebot-runtime.jar sort as a.jar,
            // b.jar, and a.jar is used.
            return candidates.get(0);
        }

        throw new IOException("Missing bundled runtime jar under " + runtimeDirectory + " (expected " + stableResource + " or any *.jar).");
    }

    private static boolean resourceExists(String resourceName) throws IOException {
        // The stream is opened only to test presence; try-with-resources closes it, and a null
        // resource is skipped.
        try (InputStream input = NoteBotRuntime.class.getClassLoader().getResourceAsStream(resourceName)) {
            return input != null;
        }
    }

    private static List<String> listRuntimeJarResources(String runtimeDirectory) throws IOException {
        List<String> candidates = new ArrayList<>();

        // Scans the mod's own code location first, then every classloader URL for the folder;
        // distinct() later drops names found by both passes.
        scanRuntimeLocation(NoteBotRuntime.class.getProtectionDomain().getCodeSource().getLocation(), runtimeDirectory, candidates);
        Enumeration<URL> resources = NoteBotRuntime.class.getClassLoader().getResources(runtimeDirectory);
        while (resources.hasMoreElements()) {
            scanRuntimeLocation(resources.nextElement(), runtimeDirectory, candidates);
        }

        // Jars with the standard runtime name come first, the rest in name order.
        return candidates.stream()
            .distinct()
            .sorted(Comparator.comparing((String name) -> !name.endsWith("/" + RUNTIME_JAR_NAME))
                .thenComparing(Comparator.naturalOrder()))
            .toList();
    }

    private static void scanRuntimeLocation(URL location, String runtimeDirectory, List<String> candidates) throws IOException {
        // A code-source location can be null, and it is then skipped.
        if (location == null) {
            return;
        }

        try {
            // A file URL is either a jar file or a folder; the folder may be a classes root or the
            // runtime folder itself.
            if ("file".equals(location.getProtocol())) {
                Path path = Path.of(location.toURI());
                if (Files.isRegularFile(path)) {
                    scanRuntimeJarFile(path, runtimeDirectory, candidates);
                    return;
                }

                scanRuntimeDirectory(resolveRuntimeDirectory(path, runtimeDirectory), runtimeDirectory, candidates);
                return;
            }

            // A spec such as "file:/mods/x.jar!/META-INF/..." holds the outer jar URL before "!/",
            // and the whole jar is scanned. Other protocols add nothing.
            if ("jar".equals(location.getProtocol())) {
                String spec = location.getFile();
                int separator = spec.indexOf("!/");
                if (separator >= 0) {
                    URL jarUrl = new URL(spec.substring(0, separator));
                    scanRuntimeJarFile(Path.of(jarUrl.toURI()), runtimeDirectory, candidates);
                }
            }
        } catch (URISyntaxException | IllegalArgumentException exception) {
            // Malformed URIs and paths that Path.of rejects are reported as IOException, the
            // failure type callers already handle.
            throw new IOException("Failed to inspect bundled runtime resources at " + location + ".", exception);
        }
    }

    /**
     * A URL from getResources already ends with the runtime folder and is used as-is, while a root
     * such as /game/classes gets the relative folder appended.
     */
    private static Path resolveRuntimeDirectory(Path path, String runtimeDirectory) {
        String normalizedPath = path.toAbsolutePath().normalize().toString().replace('\\', '/');
        if (normalizedPath.endsWith(runtimeDirectory)) {
            return path;
        }

        return path.resolve(runtimeDirectory);
    }

    /**
     * Lists only direct children and turns file names back into resource paths such as
     * "META-INF/notebot/runtime/1_21/x.jar".
     */
    private static void scanRuntimeDirectory(Path directory, String runtimeDirectory, List<String> candidates) throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }

        try (Stream<Path> stream = Files.list(directory)) {
            stream.filter(Files::isRegularFile)
                .map(file -> file.getFileName().toString())
                .filter(name -> name.endsWith(".jar"))
                .map(name -> runtimeDirectory + "/" + name)
                .forEach(candidates::add);
        }
    }

    private static void scanRuntimeJarFile(Path jarPath, String runtimeDirectory, List<String> candidates) throws IOException {
        if (!Files.isRegularFile(jarPath)) {
            return;
        }

        String prefix = runtimeDirectory + "/";
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only the prefix is checked, so a jar nested deeper under the variant folder also
                // matches.
                if (!entry.isDirectory() && name.startsWith(prefix) && name.endsWith(".jar")) {
                    candidates.add(name);
                }
            }
        }
    }

    /**
     * directory names the bundled resource folder under RUNTIME_ROOT, and cacheKey names the
     * extraction folder under the game directory.
     */
    private record RuntimeVariant(String directory, String cacheKey) {
        private static RuntimeVariant select(String minecraftVersion) {
            // Uses prefix checks. "1.21" and "1.21.4" select 1_21, "26.1.2" selects 26_1, and any other
            // version throws.
            String normalized = minecraftVersion == null ? "" : minecraftVersion.toLowerCase(Locale.ROOT);

            // Requiring the dot after "1.21" keeps a version such as "1.210" from matching this
            // branch.
            if (normalized.equals("1.21") || normalized.startsWith("1.21.")) {
                return new RuntimeVariant("1_21", "mc-1_21");
            }

            if (normalized.startsWith("26.1")) {
                return new RuntimeVariant("26_1", "mc-26_1");
            }

            throw new IllegalStateException(MOD_ID + " supports Minecraft 1.21.x and 26.1.x, but found " + minecraftVersion + ".");
        }
    }
}
