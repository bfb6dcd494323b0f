/*
 * Finds worldgen objects defined by more than one provider mod and placed ore features whose names
 * suggest the same material. Entries are grouped by registry type plus object id, and each
 * multi-provider group is classified by OverrideHeuristics. Non-competing overrides are reported
 * one by one right away. Competing ones are collected by registry type and provider set, so that
 * many objects shared by the same mods give one aggregated warning. A separate name-based pass
 * over placed features adds INFO hints for possible ore overlap. The result lists override
 * findings first, then aggregated or single competing ones, then ore hints.
 */
package com.melvavo.analyzer.worldgen;

import com.melvavo.analyzer.Analyzer;
import com.melvavo.analyzer.OverrideHeuristics;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Confidence;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticIds;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.graph.Graph;
import com.melvavo.model.worldgen.WorldgenInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class WorldgenAnalyzer implements Analyzer {
    @Override
    public List<Diagnostic> analyze(ModpackSnapshot snapshot, Graph graph) {
        List<Diagnostic> result = new ArrayList<>();
        Map<String, List<WorldgenInfo>> byObject = new TreeMap<>();
        Map<String, List<OverrideFinding>> competingGroups = new TreeMap<>();
        // The TreeMap key "<registryType>|<objectId>" keeps a given id in different registries
        // apart and makes the iteration order stable.
        snapshot.worldgen().forEach(info -> byObject.computeIfAbsent(info.registryType() + "|" + info.objectId(), ignored -> new ArrayList<>()).add(info));
        for (Map.Entry<String, List<WorldgenInfo>> entry : byObject.entrySet()) {
            List<WorldgenInfo> group = entry.getValue();
            // Several entries from one provider are not an override; only two or more distinct
            // provider mods count.
            if (group.stream().map(WorldgenInfo::providerModId).distinct().count() > 1) {
                WorldgenInfo first = group.getFirst();
                List<String> mods = group.stream().map(WorldgenInfo::providerModId).distinct().sorted().toList();
                // The owner namespace is taken from the object id, so an id with no namespace is
                // judged as owned by minecraft.
                OverrideHeuristics.Relationship relationship = OverrideHeuristics.classify(snapshot, namespace(first.objectId()), mods);
                if (relationship == OverrideHeuristics.Relationship.COMPETING) {
                    // Findings with the same registry type and the same sorted provider list share
                    // a key, e.g. "worldgen/biome|moda,modb".
                    String aggregationKey = first.registryType() + "|" + String.join(",", mods);
                    competingGroups.computeIfAbsent(aggregationKey, ignored -> new ArrayList<>()).add(new OverrideFinding(entry.getKey(), first, mods));
                } else {
                    result.add(overrideDiagnostic(entry.getKey(), first, mods, relationship));
                }
            }
        }

        for (Map.Entry<String, List<OverrideFinding>> entry : competingGroups.entrySet()) {
            List<OverrideFinding> findings = entry.getValue();
            // A set of competing providers that overlaps on only one object gets the same
            // diagnostic a non-aggregated override would get.
            if (findings.size() == 1) {
                OverrideFinding finding = findings.getFirst();
                result.add(overrideDiagnostic(finding.objectKey(), finding.first(), finding.mods(), OverrideHeuristics.Relationship.COMPETING));
                continue;
            }

            OverrideFinding first = findings.getFirst();
            List<String> objects = findings.stream().map(finding -> "worldgen:" + finding.first().registryType() + ":" + finding.first().objectId()).distinct().sorted().toList();
            String providerText = String.join(", ", first.mods());
            // The id gets a "group|" prefix before the aggregation key, so its token input never
            // equals the object-key input used for single overrides; confidence is fixed at 0.95.
            result.add(new Diagnostic("worldgen:override:" + DiagnosticIds.stableToken("group|" + entry.getKey()), "Repeated worldgen overrides between the same providers", findings.size() + " worldgen objects are defined by the same competing provider set.", DiagnosticSeverity.WARNING, objects, first.mods(), "This is one repeated compatibility relationship rather than " + findings.size() + " unrelated problems. Datapack ordering can still change generation behavior for the listed objects.", List.of(new Evidence("REPEATED_WORLDGEN_PROVIDER_SET", "Competing providers " + providerText + " overlap on " + findings.size() + " " + first.first().registryType() + " objects.", objects)), Confidence.of(0.95), List.of("Review the listed providers as one worldgen compatibility relationship, then compare individual definitions only where generated terrain differs from the modpack's intent.")));
        }
        Map<String, List<WorldgenInfo>> oreCandidates = new TreeMap<>();
        // Only placed features whose id contains "ore" in any letter case are candidates, grouped
        // by the material key that materialKey derives from the id.
        snapshot.worldgen().stream().filter(info -> info.registryType().equals("worldgen/placed_feature")).filter(info -> info.objectId().toLowerCase(Locale.ROOT).contains("ore")).forEach(info -> oreCandidates.computeIfAbsent(materialKey(info.objectId()), ignored -> new ArrayList<>()).add(info));
        for (Map.Entry<String, List<WorldgenInfo>> entry : oreCandidates.entrySet()) {
            List<WorldgenInfo> group = entry.getValue();
            // Two entries from one provider are not reported; at least two distinct providers are
            // needed.
            if (group.size() >= 2 && group.stream().map(WorldgenInfo::providerModId).distinct().count() >= 2) {
                List<String> objects = group.stream().map(info -> "worldgen:" + info.registryType() + ":" + info.objectId()).sorted().toList();
                result.add(new Diagnostic("worldgen:possible_ore_overlap:" + DiagnosticIds.stableToken(entry.getKey()), "Possible ore-generation overlap", "Multiple providers expose similarly named placed ore features for the same inferred material key.", DiagnosticSeverity.INFO, objects, group.stream().map(WorldgenInfo::providerModId).distinct().sorted().toList(), "This is only a static heuristic; actual overlap depends on biome modifiers, placement rules, dimensions and height ranges.", List.of(new Evidence("SIMILAR_ORE_FEATURE_NAMES", "Inferred material key: " + entry.getKey(), objects)), Confidence.of(0.55), List.of("Use the later runtime/worldgen placement analysis before treating this as a real conflict.")));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Holds one competing override until the second pass knows how many objects share its provider
     * set.
     */
    private record OverrideFinding(
            String objectKey,
            WorldgenInfo first,
            List<String> mods
    ) {
    }

    /**
     * The three switches have no default, so each relationship constant maps to one title, impact
     * text and evidence code; confidence is 0.80 for a related family, 0.85 for a single foreign
     * owner and 0.95 for competing, which is also the only WARNING case.
     */
    private static Diagnostic overrideDiagnostic(String objectKey, WorldgenInfo first, List<String> mods, OverrideHeuristics.Relationship relationship) {
        boolean expected = relationship != OverrideHeuristics.Relationship.COMPETING;
        String title =
            switch (relationship) {
                case SINGLE_FOREIGN_OWNER -> "Single-provider worldgen override";
                case RELATED_PROVIDER_FAMILY -> "Related-provider worldgen override";
                case COMPETING -> "Worldgen data override detected";
            };
        String impact =
            switch (relationship) {
                case SINGLE_FOREIGN_OWNER -> "One external provider customizes an object owned by the target namespace; datapack ordering still selects the effective definition.";
                case RELATED_PROVIDER_FAMILY -> "The providers appear to belong to one addon/compatibility family. This is commonly intentional, although datapack ordering still selects the effective definition.";
                case COMPETING -> "Independent providers define the same worldgen object, so datapack ordering can change generation behavior.";
            };
        String evidenceCode =
            switch (relationship) {
                case SINGLE_FOREIGN_OWNER -> "SINGLE_FOREIGN_WORLDGEN_OVERRIDE";
                case RELATED_PROVIDER_FAMILY -> "RELATED_PROVIDER_FAMILY";
                case COMPETING -> "SAME_WORLDGEN_ID";
            };
        return new Diagnostic("worldgen:override:" + DiagnosticIds.stableToken(objectKey), title, expected ? "A common owner/addon worldgen override pattern was detected." : "Multiple independent providers define the same worldgen object.", expected ? DiagnosticSeverity.INFO : DiagnosticSeverity.WARNING, List.of("worldgen:" + first.registryType() + ":" + first.objectId()), mods, impact, List.of(new Evidence(evidenceCode, first.registryType() + " / " + first.objectId() + " has multiple providers.", mods)), Confidence.of(relationship == OverrideHeuristics.Relationship.RELATED_PROVIDER_FAMILY ? 0.80 : expected ? 0.85 : 0.95), List.of(expected ? "Review only if generation differs from the modpack's intended customization." : "Compare the competing JSON definitions before changing pack priority."));
    }

    /**
     * Unlike the tag analyzer's helper, a blank id gives "" here as well as null; no colon, or a
     * leading colon, gives "minecraft".
     */
    private static String namespace(String id) {
        if (id == null || id.isBlank()) {
            return "";
        }
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon) : "minecraft";
    }

    /**
     * The namespace is dropped and the fixed substrings are removed in order, wherever they
     * appear: "mymod:tin_ore_placed" becomes tin_ore and then "tin", and
     * "other:placed_small_tin_ore" becomes small_tin_ore, then small_tin, then "tin", so both land
     * in one group.
     */
    private static String materialKey(String id) {
        int colon = id.indexOf(':');
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        return path.toLowerCase(Locale.ROOT)
        .replace("placed_", "")
        .replace("_placed", "")
        .replace("ore_", "")
        .replace("_ore", "")
        .replace("small_", "")
        .replace("large_", "")
        .replace("upper_", "")
        .replace("lower_", "");
    }
}
