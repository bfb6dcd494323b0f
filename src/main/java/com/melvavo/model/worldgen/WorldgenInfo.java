/*
 * Record for one worldgen object with its registry type, provider, path and referenced ids.
 */
package com.melvavo.model.worldgen;

import java.util.List;

public record WorldgenInfo(
        String registryType,
        String objectId,
        String providerModId,
        String resourcePath,
        List<String> references
) {
    public WorldgenInfo {
        // A null list becomes empty; any other list is copied into an unmodifiable one.
        references = references == null ? List.of() : List.copyOf(references);
    }
}
