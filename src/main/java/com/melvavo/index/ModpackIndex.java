/*
 * Holds the modpack's lookup tables in immutable form. Each map is copied into a TreeMap and
 * wrapped as unmodifiable, so keys iterate in sorted order and a null map becomes an empty map.
 */
package com.melvavo.index;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Lookup tables between items, recipes, tags, mods and the objects they provide. */
public record ModpackIndex(
        Map<String, List<String>> itemToRecipes,
        Map<String, List<String>> itemToTags,
        Map<String, List<String>> recipeToItems,
        Map<String, List<String>> tagToItems,
        Map<String, List<String>> modToObjects,
        Map<String, String> objectToSource) {

    public ModpackIndex {
        itemToRecipes = frozen(itemToRecipes);
        itemToTags = frozen(itemToTags);
        recipeToItems = frozen(recipeToItems);
        tagToItems = frozen(tagToItems);
        modToObjects = frozen(modToObjects);
        objectToSource = frozen(objectToSource);
    }

    public static ModpackIndex empty() {
        return new ModpackIndex(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    /**
     * Copying into a TreeMap sorts the keys by natural String order. A null key makes this copy
     * throw NullPointerException.
     */
    private static <V> Map<String, V> frozen(Map<String, V> source) {
        return source == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(source));
    }
}
