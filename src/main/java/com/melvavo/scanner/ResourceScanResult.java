/*
 * Immutable result of a resource scan that holds resources, loot, worldgen data and warnings;
 * empty() returns all four lists empty.
 */
package com.melvavo.scanner;

import com.melvavo.model.loot.LootInfo;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.worldgen.WorldgenInfo;

import java.util.List;

public record ResourceScanResult(
        List<ResourceInfo> resources,
        List<LootInfo> loot,
        List<WorldgenInfo> worldgen,
        List<String> warnings) {
    public ResourceScanResult(
            List<ResourceInfo> resources,
            List<LootInfo> loot,
            List<WorldgenInfo> worldgen) {
        // The three-list form is for scans that produced no warnings.
        this(resources, loot, worldgen, List.of());
    }

    /**
     * Each null list becomes empty and the others are copied, so callers can iterate every
     * component without null checks and cannot change the record through their own lists.
     */
    public ResourceScanResult {
        resources = resources == null ? List.of() : List.copyOf(resources);
        loot = loot == null ? List.of() : List.copyOf(loot);
        worldgen = worldgen == null ? List.of() : List.copyOf(worldgen);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }

    public static ResourceScanResult empty() {
        return new ResourceScanResult(List.of(), List.of(), List.of(), List.of());
    }
}
