/*
 * Walks a completed snapshot through registry entries, then recipes, then item tags, and fills
 * mutable maps linking items, recipes, tags, mods and objects. Each many-valued map is then frozen
 * into sorted immutable lists, so the index does not depend on scan order. Registry entries and
 * recipes share the mod-to-objects and object-to-source maps, kept apart by key prefixes.
 */
package com.melvavo.index;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.recipe.RecipeIngredientInfo;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.model.tag.TagInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Builds deterministic forward and reverse indexes for the completed scan. */
public final class IndexEngine {
    public ModpackIndex build(ModpackSnapshot snapshot) {
        Map<String, Set<String>> itemToRecipes = new TreeMap<>();
        Map<String, Set<String>> itemToTags = new TreeMap<>();
        Map<String, Set<String>> recipeToItems = new TreeMap<>();
        Map<String, Set<String>> tagToItems = new TreeMap<>();
        Map<String, Set<String>> modToObjects = new TreeMap<>();
        // Keyed by prefixed object key; a key seen twice keeps the source mod of its last
        // occurrence.
        Map<String, String> objectToSource = new TreeMap<>();

        for (RegistryEntry entry : snapshot.registryEntries()) {
            // For registry "minecraft:item" and object "example:cog" the key is
            // "registry:minecraft:item:example:cog".
            String objectKey = registryObjectKey(entry.registryId(), entry.objectId());
            add(modToObjects, entry.sourceModId(), objectKey);
            objectToSource.put(objectKey, entry.sourceModId());
        }

        for (RecipeInfo recipe : snapshot.recipes()) {
            String recipeKey = recipeKey(recipe.recipeId());
            add(modToObjects, recipe.sourceModId(), recipeKey);
            objectToSource.put(recipeKey, recipe.sourceModId());

            // Insertion-ordered set, so an item accepted by several inputs, or also produced as
            // output, links to the recipe only once.
            Set<String> items = new LinkedHashSet<>();
            for (RecipeIngredientInfo input : recipe.inputs()) {
                items.addAll(input.acceptedItemIds());
            }
            if (recipe.outputItemId() != null && !recipe.outputItemId().isBlank()) {
                items.add(recipe.outputItemId());
            }
            for (String item : items) {
                // The item and recipe maps use the bare recipe id, not the "recipe:" key used for
                // mod ownership.
                add(itemToRecipes, item, recipe.recipeId());
                add(recipeToItems, recipe.recipeId(), item);
            }
        }

        for (TagInfo tag : snapshot.tags()) {
            // Tags from any other registry are skipped, so only item tags reach the item and tag
            // maps.
            if (!"minecraft:item".equals(tag.registryId())) {
                continue;
            }
            for (String item : tag.members()) {
                add(itemToTags, item, tag.tagId());
                add(tagToItems, tag.tagId(), item);
            }
        }

        return new ModpackIndex(
                freeze(itemToRecipes),
                freeze(itemToTags),
                freeze(recipeToItems),
                freeze(tagToItems),
                freeze(modToObjects),
                objectToSource);
    }

    private static void add(Map<String, Set<String>> map, String key, String value) {
        // Null or blank keys and values are dropped silently, which also covers an entry or recipe
        // whose source mod id is missing.
        if (key == null || key.isBlank() || value == null || value.isBlank()) {
            return;
        }
        map.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(value);
    }

    /**
     * Values are sorted by natural string order, so each list comes out the same whatever order
     * the snapshot listed things in.
     */
    private static Map<String, List<String>> freeze(Map<String, Set<String>> source) {
        Map<String, List<String>> result = new TreeMap<>();
        source.forEach((key, values) -> {
            List<String> sorted = new ArrayList<>(values);
            sorted.sort(String::compareTo);
            result.put(key, List.copyOf(sorted));
        });
        return Map.copyOf(result);
    }

    private static String registryObjectKey(String registryId, String objectId) {
        return "registry:" + registryId + ":" + objectId;
    }

    private static String recipeKey(String recipeId) {
        return "recipe:" + recipeId;
    }
}
