/*
 * Builds and parses the string ids that name graph nodes. Simple kinds are a prefix plus one id.
 * Tags, worldgen and registry objects combine a prefix, a namespaced type id and an object id.
 * registryObject sends the four core registries to the simple item, block, entity and fluid forms.
 * logicalObjectId reverses these forms to recover the object id. A null argument becomes an empty
 * segment, so builders never throw on missing ids.
 */
package com.melvavo.graph;

import com.melvavo.model.resource.ResourceInfo;

import java.util.Optional;

public final class GraphIds {
    private GraphIds() {
    }

    public static String mod(String id) {
        return "mod:" + safe(id);
    }

    public static String item(String id) {
        return "item:" + safe(id);
    }

    public static String block(String id) {
        return "block:" + safe(id);
    }

    public static String entity(String id) {
        return "entity:" + safe(id);
    }

    public static String fluid(String id) {
        return "fluid:" + safe(id);
    }

    public static String recipe(String id) {
        return "recipe:" + safe(id);
    }

    public static String resource(String logicalKey) {
        return "resource:" + safe(logicalKey);
    }

    public static String loot(String id) {
        return "loot:" + safe(id);
    }

    /**
     * For example, ("minecraft:item", "c:ingots") gives "tag:minecraft:item:c:ingots".
     */
    public static String tag(String registryId, String tagId) {
        return "tag:" + safe(registryId) + ":" + safe(tagId);
    }

    public static String worldgen(String registryType, String objectId) {
        return "worldgen:" + safe(registryType) + ":" + safe(objectId);
    }

    public static String registry(String registryId, String objectId) {
        return "registry:" + safe(registryId) + ":" + safe(objectId);
    }

    /**
     * Returns the canonical graph node identifier for a registry-backed object.
     * <p>
     * Item-like objects intentionally reuse the same namespace owned by recipes so
     * recipe inputs, outputs, tag members, and registry entries collapse to one node.
     */
    public static String registryObject(String registryId, String objectId) {
        // A null registryId becomes "" here and falls to the default branch. For example,
        // ("minecraft:item", "create:cog") gives "item:create:cog", the same id a recipe gives
        // that item.
        return switch (safe(registryId)) {
            case "minecraft:item" -> item(objectId);
            case "minecraft:block" -> block(objectId);
            case "minecraft:entity_type" -> entity(objectId);
            case "minecraft:fluid" -> fluid(objectId);
            default -> registry(registryId, objectId);
        };
    }

    public static String resourceContribution(ResourceInfo resource) {
        // A null resource still gets an id, the bare prefix, so every null resource shares one
        // node.
        if (resource == null) {
            return "resource-contribution:";
        }
        var hash = safe(resource.sha256());
        // Only the first 16 hash characters go into the id; shorter or empty hashes are kept
        // whole.
        if (hash.length() > 16) {
            hash = hash.substring(0, 16);
        }
        return "resource-contribution:"
                + safe(resource.providerModId()) + ":"
                + resource.logicalKey() + ":"
                + hash;
    }

    public static Optional<CompositeId> parseTag(String graphId) {
        return parseComposite("tag:", graphId);
    }

    public static Optional<CompositeId> parseWorldgen(String graphId) {
        return parseComposite("worldgen:", graphId);
    }

    public static Optional<CompositeId> parseRegistry(String graphId) {
        return parseComposite("registry:", graphId);
    }

    /**
     * The part after the prefix needs two colons. Everything before the second colon is the type
     * id, and the rest is the object id. For example, "tag:minecraft:item:c:ingots" gives type
     * "minecraft:item" and object "c:ingots".
     */
    public static Optional<CompositeId> parseComposite(String prefix, String graphId) {
        if (prefix == null || graphId == null || !graphId.startsWith(prefix)) {
            return Optional.empty();
        }
        var rest = graphId.substring(prefix.length());
        var typeNamespaceSeparator = rest.indexOf(':');
        // Rejects a missing colon and an empty type namespace, as in ":item:x".
        if (typeNamespaceSeparator <= 0) {
            return Optional.empty();
        }
        var objectSeparator = rest.indexOf(':', typeNamespaceSeparator + 1);
        // Rejects an empty type path, as in "minecraft::x", and a second colon with nothing after
        // it.
        if (objectSeparator <= typeNamespaceSeparator + 1 || objectSeparator + 1 >= rest.length()) {
            return Optional.empty();
        }
        var typeId = rest.substring(0, objectSeparator);
        var objectId = rest.substring(objectSeparator + 1);
        // Catches whitespace-only parts that the index checks let through.
        if (typeId.isBlank() || objectId.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(new CompositeId(typeId, objectId));
    }

    /**
     * Simple prefixes are checked first and stripped. "resource-contribution:" and "registry_ref:"
     * ids match neither these nor the composite forms, so they come back unchanged.
     */
    public static String logicalObjectId(String graphId) {
        if (graphId == null || graphId.isBlank()) {
            return "";
        }
        for (String prefix : new String[]{"item:", "block:", "entity:", "fluid:", "recipe:", "resource:", "loot:", "mod:"}) {
            if (graphId.startsWith(prefix)) {
                return graphId.substring(prefix.length());
            }
        }
        // Tag, worldgen and registry forms are tried in turn; the first that parses supplies the
        // object id.
        var composite = parseTag(graphId);
        if (composite.isEmpty()) {
            composite = parseWorldgen(graphId);
        }
        if (composite.isEmpty()) {
            composite = parseRegistry(graphId);
        }
        return composite.map(CompositeId::objectId).orElse(graphId);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * The type id keeps its namespace, for example "minecraft:item".
     */
    public record CompositeId(String typeId, String objectId) {
    }
}
