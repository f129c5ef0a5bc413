package net.minecraft.locale;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's language: the {@code assets/<ns>/lang/en_us.json} files of the game jar and of each mod
 * jar the loader loaded (the game's resource packs; a jar added to the class path later is not one), read on
 * first use.
 */
public final class Language {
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
            entries = load();
        }
        return entries.getOrDefault(key, key);
    }

    /** The entries of every language file under the roots of the game and the loaded mods. */
    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (Path root : mod.getRootPaths()) {
                Path assets = root.resolve("assets");
                if (!Files.isDirectory(assets)) {
                    continue;
                }
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                                map.put(e.getKey(), e.getValue().getAsString());
                            }
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    throw new IllegalStateException("Cannot read language files in " + assets.toUri() + ": " + e.getMessage(), e);
                }
            }
        }
        return map;
    }
}
