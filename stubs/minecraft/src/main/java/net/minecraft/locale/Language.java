package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's language: every {@code assets/<ns>/lang/en_us.json} of the game class loader, loaded on first use.
 */
public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> entries;

    private Language() {
    }

    /** Translates a key and fills its {@code %s} / {@code %n$s} arguments; a missing key shows the key. */
    public static String format(String key, Object[] args) {
        String pattern = get(key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            if (m.group(2).equals("%")) {
                m.appendReplacement(out, "%");
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) {
                return pattern;
            }
            Object arg = args[index];
            m.appendReplacement(out, Matcher.quoteReplacement(arg instanceof Component c ? c.getString() : String.valueOf(arg)));
        }
        return m.appendTail(out).toString();
    }

    private static synchronized String get(String key) {
        if (entries == null) {
            entries = load(Language.class.getClassLoader());
        }
        return entries.getOrDefault(key, key);
    }

    private static Map<String, String> load(ClassLoader loader) {
        Set<String> namespaces = new LinkedHashSet<>();
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader urls) {
                for (URL url : urls.getURLs()) {
                    scan(url, namespaces);
                }
            }
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                scan(Path.of(entry), namespaces);
            }
        }
        Map<String, String> map = new HashMap<>();
        for (String ns : namespaces) {
            try {
                for (URL url : Collections.list(loader.getResources("assets/" + ns + "/lang/en_us.json"))) {
                    try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            map.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read language file of " + ns + ": " + e.getMessage(), e);
            }
        }
        return map;
    }

    private static void scan(URL url, Set<String> namespaces) {
        try {
            scan(Path.of(url.toURI()), namespaces);
        } catch (Exception ignored) {
            // Not a local file: nothing to list.
        }
    }

    private static void scan(Path path, Set<String> namespaces) {
        if (Files.isDirectory(path)) {
            try (Stream<Path> dirs = Files.list(path.resolve("assets"))) {
                dirs.filter(d -> Files.isRegularFile(d.resolve("lang/en_us.json")))
                        .forEach(d -> namespaces.add(d.getFileName().toString()));
            } catch (IOException ignored) {
                // No assets folder.
            }
        } else if (Files.isRegularFile(path)) {
            try (JarFile jar = new JarFile(path.toFile())) {
                for (JarEntry e : Collections.list(jar.entries())) {
                    Matcher m = LANG_FILE.matcher(e.getName());
                    if (m.matches()) {
                        namespaces.add(m.group(1));
                    }
                }
            } catch (IOException ignored) {
                // Not a jar.
            }
        }
    }
}
