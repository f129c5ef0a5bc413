package net.fabricmc.tinyremapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for tiny-remapper's command line:
 * {@code <input.jar> <output(.jar|dir)> <mappings.tiny> <fromNs> <toNs> [--exclude=a/B,file.json] [classpath jars...]}.
 * Runs inside Maven (exec:java), so it throws instead of exiting.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        List<String> positional = new ArrayList<>();
        Set<String> excludes = new HashSet<>();
        for (String arg : args) {
            if (arg.startsWith("--exclude=")) {
                excludes.addAll(Arrays.asList(arg.substring("--exclude=".length()).split(",")));
            } else {
                // Any other argument, including tiny-remapper's other double-dash options, is
                // taken as a positional path here.
                positional.add(arg);
            }
        }
        if (positional.size() < 5) {
            throw new IllegalArgumentException("usage: <input.jar> <output(.jar|dir)> <mappings.tiny> <fromNs> <toNs> [--exclude=...] [classpath jars...]");
        }
        Path output = Path.of(positional.get(1));
        Map<String, byte[]> entries = readJar(Path.of(positional.get(0)));
        entries.keySet().removeIf(name -> isExcluded(name, excludes) || isSignature(name));

        String from = positional.get(3);
        String to = positional.get(4);
        if (!from.equals(to)) {
            HierarchyRemapper remapper = new HierarchyRemapper(Path.of(positional.get(2)), from, to);
            for (String jar : positional.subList(5, positional.size())) {
                readJar(Path.of(jar)).forEach((name, bytes) -> remapper.addClass(name, bytes));
            }
            entries.forEach(remapper::addClass);
            entries = remapper.remapAll(entries);
        }
        write(entries, output);
    }

    /** A class by its internal name (and its inner classes), a resource by its exact path. */
    private static boolean isExcluded(String entry, Set<String> excludes) {
        if (excludes.contains(entry)) {
            return true;
        }
        if (!entry.endsWith(".class")) {
            return false;
        }
        String name = entry.substring(0, entry.length() - ".class".length());
        return excludes.stream().anyMatch(e -> name.equals(e) || name.startsWith(e + "$"));
    }

    private static boolean isSignature(String entry) {
        return entry.startsWith("META-INF/") && entry.indexOf('/', 9) < 0
            && (entry.endsWith(".SF") || entry.endsWith(".RSA") || entry.endsWith(".DSA") || entry.endsWith(".EC"));
    }

    static Map<String, byte[]> readJar(Path jar) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                entries.put(entry.getName(), entry.isDirectory() ? null : zip.getInputStream(entry).readAllBytes());
            }
        }
        return entries;
    }

    /** A jar when the output ends with .jar, else a directory (directory entries only create folders). */
    private static void write(Map<String, byte[]> entries, Path output) throws IOException {
        if (output.toString().endsWith(".jar")) {
            if (output.getParent() != null) {
                Files.createDirectories(output.getParent());
            }
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(output))) {
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    if (entry.getValue() != null) {
                        zip.write(entry.getValue());
                    }
                    zip.closeEntry();
                }
            }
            return;
        }
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            Path file = output.resolve(entry.getKey());
            if (entry.getValue() == null) {
                Files.createDirectories(file);
            } else {
                Files.createDirectories(file.getParent());
                Files.write(file, entry.getValue());
            }
        }
    }
}
