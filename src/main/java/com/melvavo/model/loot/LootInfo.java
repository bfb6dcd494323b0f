/*
 * Record for one loot table found in data, with its provider, category, path, pool count and the
 * ids it references.
 */
package com.melvavo.model.loot;

import java.util.List;

public record LootInfo(
        String lootTableId,
        String providerModId,
        String category,
        String resourcePath,
        int pools,
        List<String> references
) {
    public LootInfo {
        // A null list becomes empty; any other list is copied into an unmodifiable one.
        references = references == null ? List.of() : List.copyOf(references);
    }
}
