package JP.BrileTec.NoteBot.notebot;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2766;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes NotebotSettings as JSON: every public field by its name (enums by name()), and
 * the instrument overrides as "instrumentOverrides": {"SOURCE": "TARGET"}.
 */
@Environment(EnvType.CLIENT)
public final class NotebotSettingsStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("NoteBot/Settings");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String OVERRIDES = "instrumentOverrides";
    /**
     * The public instance fields, in declaration order, which fixes the order of the JSON.
     */
    private static final List<Field> FIELDS = Arrays.stream(NotebotSettings.class.getFields())
            .filter(field -> !Modifier.isStatic(field.getModifiers()))
            .toList();

    private NotebotSettingsStorage() {
    }

    /**
     * A missing file leaves the settings as they are. A file that can't be read or holds a wrong
     * value is logged and also leaves them untouched; absent entries keep their defaults.
     */
    public static void load(Path file, NotebotSettings settings) {
        if (!Files.isRegularFile(file)) {
            return;
        }

        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Everything is read into a fresh object first, so a fault halfway changes nothing.
            NotebotSettings read = new NotebotSettings();
            for (Field field : FIELDS) {
                if (json.has(field.getName())) {
                    field.set(read, fromJson(field.getType(), json.get(field.getName())));
                }
            }
            if (json.has(OVERRIDES)) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject(OVERRIDES).entrySet()) {
                    read.setInstrumentOverride(class_2766.valueOf(entry.getKey()), class_2766.valueOf(entry.getValue().getAsString()));
                }
            }

            for (Field field : FIELDS) {
                field.set(settings, field.get(read));
            }
            settings.clearInstrumentOverrides();
            for (class_2766 source : read.mappedSources()) {
                settings.setInstrumentOverride(source, read.mapInstrument(source));
            }
        } catch (Exception e) {
            LOGGER.warn("Could not read settings from {}; keeping the defaults", file, e);
        }
    }

    /**
     * Writes the settings, creating the folder first; a failure is logged.
     */
    public static void save(Path file, NotebotSettings settings) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, serialize(settings));
        } catch (Exception e) {
            LOGGER.error("Could not save settings to {}", file, e);
        }
    }

    /**
     * The JSON text save writes; the same settings always give the same text.
     */
    public static String serialize(NotebotSettings settings) {
        JsonObject json = new JsonObject();
        try {
            for (Field field : FIELDS) {
                Object value = field.get(settings);
                json.add(field.getName(), value instanceof Enum<?> constant ? new JsonPrimitive(constant.name()) : GSON.toJsonTree(value));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }

        // mappedSources iterates in class_2766 declaration order.
        JsonObject overrides = new JsonObject();
        for (class_2766 source : settings.mappedSources()) {
            overrides.addProperty(source.name(), settings.mapInstrument(source).name());
        }
        json.add(OVERRIDES, overrides);
        return GSON.toJson(json);
    }

    /**
     * Enums are read by name(); other types through Gson, which rejects a wrong kind of value.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromJson(Class<?> type, JsonElement value) {
        if (value instanceof JsonNull) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("null for a " + type);
            }
            return null;
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class) type, value.getAsString());
        }
        return GSON.fromJson(value, type);
    }
}
