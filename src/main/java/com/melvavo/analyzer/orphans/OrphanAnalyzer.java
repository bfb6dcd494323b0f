/*
 * Flags non-vanilla items that no scanned recipe input or output, item tag, loot table or worldgen
 * reference mentions. Every referenced id is first gathered into one set, then each item registry
 * entry is checked against it, and each entry missing from the set gets one INFO diagnostic at
 * confidence 0.5 that suggests review only.
 */
package com.melvavo.analyzer.orphans;

import com.melvavo.analyzer.Analyzer;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.graph.Graph;
import com.melvavo.model.registry.RegistryEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class OrphanAnalyzer implements Analyzer {
    @Override
    public List<Diagnostic> analyze(ModpackSnapshot snapshot, Graph graph) {
        // Ids are compared as exact strings with no normalization, so "Mod:Foo" and "mod:foo"
        // count as different items.
        Set<String> referencedItems = new HashSet<>();
        snapshot.recipes().forEach(recipe -> {
            recipe.inputs().forEach(input -> referencedItems.addAll(input.acceptedItemIds()));
            if (recipe.outputItemId() != null && !recipe.outputItemId().isBlank()) referencedItems.add(recipe.outputItemId());
        });
        snapshot.tags().stream()
                .filter(tag -> "minecraft:item".equals(tag.registryId()))
                .forEach(tag -> referencedItems.addAll(tag.members()));
        snapshot.loot().forEach(loot -> referencedItems.addAll(loot.references()));
        snapshot.worldgen().forEach(worldgen -> referencedItems.addAll(worldgen.references()));

        List<Diagnostic> result = new ArrayList<>();
        for (RegistryEntry entry : snapshot.registryEntries()) {
            if (!"minecraft:item".equals(entry.registryId())) continue;
            // Items from the "minecraft" source mod are never reported.
            if ("minecraft".equals(entry.sourceModId())) continue;
            if (referencedItems.contains(entry.objectId())) continue;
            result.add(new Diagnostic(
                    "orphan:possibly_unused:" + safe(entry.objectId()),
                    "Possibly unused item",
                    "The item was not referenced by the currently scanned recipes, item tags, loot tables, or worldgen JSON references.",
                    DiagnosticSeverity.INFO,
                    List.of("item:" + entry.objectId()),
                    List.of(entry.sourceModId()),
                    "This is not proof that the item is unused: code, trades, advancements, quests, scripts, runtime integrations, or unscanned datapacks can still reference it.",
                    List.of(new Evidence(
                            "NO_SCANNED_REFERENCES",
                            "No references were found in the data sources currently covered by MelvaVo.",
                            List.of(entry.objectId())
                    )),
                    Confidence.of(0.5),
                    List.of("Treat this only as a review candidate; do not remove the item automatically.")
            ));
        }
        // Unmodifiable copy; empty when every item is referenced.
        return List.copyOf(result);
    }

    /**
     * Replaces any character outside letters, digits and _ . / : - with an underscore for use in
     * the diagnostic id, e.g. "mod:my item" becomes "mod:my_item"; null gives "unknown".
     */
    private static String safe(String value) {
        return value == null ? "unknown" : value.replaceAll("[^a-zA-Z0-9_./:-]", "_");
    }
}
