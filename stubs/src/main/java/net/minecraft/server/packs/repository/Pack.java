// Stand-in for Minecraft 1.21.1 (Mojang name Pack; intermediary twin class_3288): only what MelvaVo calls.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

/** A pack the repository knows: where it is, its pack.mcmeta data and how it is selected. */
public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final PackType packType;
    private final PackSelectionConfig selectionConfig;
    private final String description;
    private final int packFormat;

    /** host side: a pack whose metadata was already read. */
    public Pack(PackLocationInfo location, ResourcesSupplier resources, PackType packType,
            PackSelectionConfig selectionConfig, String description, int packFormat) {
        this.location = location;
        this.resources = resources;
        this.packType = packType;
        this.selectionConfig = selectionConfig;
        this.description = description;
        this.packFormat = packFormat;
    }

    /**
     * Reads {@code pack.mcmeta} at the root of the supplier's files; null when it is absent or unreadable
     * (no "pack" object, or no numeric "pack_format").
     */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType packType,
            PackSelectionConfig selectionConfig) {
        Path meta = resources.root().resolve("pack.mcmeta");
        if (!Files.isRegularFile(meta)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(meta, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject() || !root.getAsJsonObject().has("pack")
                    || !root.getAsJsonObject().get("pack").isJsonObject()) {
                return null;
            }
            JsonObject pack = root.getAsJsonObject().getAsJsonObject("pack");
            JsonElement format = pack.get("pack_format");
            if (format == null || !format.isJsonPrimitive() || !format.getAsJsonPrimitive().isNumber()) {
                return null;
            }
            JsonElement description = pack.get("description");
            // This stub keeps the description as text, either a plain string or a component's raw
            // JSON; Minecraft decodes it into a text Component.
            String text = description == null ? ""
                    : description.isJsonPrimitive() ? description.getAsString() : description.toString();
            return new Pack(location, resources, packType, selectionConfig, text, format.getAsInt());
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /** host side */
    public String getId() {
        return location.id();
    }

    /** host side */
    public PackLocationInfo location() {
        return location;
    }

    /** host side: where the pack's files are. */
    public ResourcesSupplier resources() {
        return resources;
    }

    /** host side */
    public PackType packType() {
        return packType;
    }

    /** host side */
    public PackSelectionConfig selectionConfig() {
        return selectionConfig;
    }

    /** host side: pack.mcmeta "description" (a string, or the JSON text of a text component). */
    public String description() {
        return description;
    }

    /** host side: pack.mcmeta "pack_format". */
    public int packFormat() {
        return packFormat;
    }

    @Override
    public String toString() {
        return "Pack[" + location.id() + "]";
    }

    public enum Position {
        TOP,
        BOTTOM
    }

    /** Gives access to a pack's files. */
    public interface ResourcesSupplier {
        /** host side: the folder holding the pack's pack.mcmeta, assets/ and data/. */
        Path root();
    }
}
