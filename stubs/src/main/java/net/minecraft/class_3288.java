// Stand-in for Minecraft 1.21.1 (intermediary name class_3288 = ResourcePackProfile / Pack): only what MelvaVo calls.
package net.minecraft;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A pack the repository can select: where it comes from, how to read it, and its pack.mcmeta description. */
public class class_3288 {
    private static final Logger LOGGER = LoggerFactory.getLogger(class_3288.class);

    private final class_9224 info;
    private final class_7680 factory;
    private final class_3264 type;
    private final class_9225 selectionConfig;
    private final String description;

    private class_3288(class_9224 info, class_7680 factory, class_3264 type, class_9225 selectionConfig,
                       String description) {
        this.info = info;
        this.factory = factory;
        this.type = type;
        this.selectionConfig = selectionConfig;
        this.description = description;
    }

    /**
     * create: reads the pack.mcmeta in the factory's root; null when it is missing or not valid pack metadata
     * (an object "pack" with an integer "pack_format" and a "description").
     */
    public static class_3288 method_45275(class_9224 info, class_7680 factory, class_3264 type, class_9225 selectionConfig) {
        Objects.requireNonNull(info, "info");
        // Read straight from the root directory; the game reads it through the pack its factory
        // opens.
        Path metadata = factory.path().resolve("pack.mcmeta");
        if (!Files.isRegularFile(metadata)) {
            LOGGER.warn("Missing metadata in pack {}", info.id());
            return null;
        }
        try (Reader reader = Files.newBufferedReader(metadata, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            JsonObject pack = root.isJsonObject() && root.getAsJsonObject().get("pack") instanceof JsonObject object
                    ? object : null;
            JsonElement format = pack == null ? null : pack.get("pack_format");
            JsonElement description = pack == null ? null : pack.get("description");
            // Any integer pack_format passes; the game also records how it compares with the
            // running version.
            if (!(format instanceof JsonPrimitive number) || !number.isNumber()
                    || number.getAsDouble() != Math.rint(number.getAsDouble())
                    || description == null || description.isJsonNull()) {
                LOGGER.warn("Invalid metadata in pack {}", info.id());
                return null;
            }
            // Kept as a string; the game parses the description into a text component.
            String text = description.isJsonPrimitive() ? description.getAsString() : description.toString();
            return new class_3288(info, factory, type, selectionConfig, text);
        } catch (IOException | JsonParseException | IllegalStateException exception) {
            LOGGER.warn("Couldn't read metadata of pack {}: {}", info.id(), exception.toString());
            return null;
        }
    }

    // host side: a pack whose description the host gives (a mod's own resources need no pack.mcmeta).
    public static class_3288 hostPack(class_9224 info, class_7680 factory, class_3264 type, class_9225 selectionConfig,
                                      String description) {
        return new class_3288(Objects.requireNonNull(info, "info"), Objects.requireNonNull(factory, "factory"),
                type, selectionConfig, description);
    }

    // host side: the pack id.
    public String id() {
        return info.id();
    }

    // host side
    public class_9224 info() {
        return info;
    }

    // host side: how to read the pack (its root directory).
    public class_7680 factory() {
        return factory;
    }

    // host side
    public class_3264 type() {
        return type;
    }

    // host side
    public class_9225 selectionConfig() {
        return selectionConfig;
    }

    // host side: the description from pack.mcmeta (a string, or the JSON of a text component).
    public String description() {
        return description;
    }

    /** InsertionPosition / Position */
    public enum class_3289 {
        /** TOP */
        field_14280,
        /** BOTTOM */
        field_14281
    }

    /** PackFactory / ResourcesSupplier: opens a pack's files. */
    public interface class_7680 {
        // host side: the pack's root directory (a directory, or the root of a zip file system).
        Path path();
    }
}
