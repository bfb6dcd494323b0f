/*
 * Holds the outcome of a simulation and derives from it a graded impact level, a reason sentence
 * and display summary lines. The canonical constructor turns every list into an unmodifiable copy,
 * so the derived methods read lists without null checks. Provider ids minecraft, neoforge, forge
 * and fabricloader count as platform nodes and are kept apart from the mod counts. impactLevel
 * drives both impactReason and the estimated impact line of summaryLines. relatedFindings is split
 * by kind into current, observation and historical views.
 */
package com.melvavo.simulation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public record ImpactReport(
        Simulation simulation,
        boolean targetPresent,
        List<String> requiredDependents,
        List<String> optionalDependents,
        List<String> connectorDependents,
        List<String> affectedContentProviders,
        int removedRegistryEntries,
        int removedRecipes,
        int removedTags,
        int removedResources,
        int removedLootTables,
        int removedWorldgenObjects,
        int removedGraphNodes,
        int removedGraphEdges,
        List<String> impactedExternalRecipes,
        List<String> impactedExternalLoot,
        List<String> impactedExternalWorldgen,
        List<String> impactedDiagnostics,
        List<String> notes,
        List<String> graphContextProviders,
        List<SimulationRelatedFinding> relatedFindings
) {
    public ImpactReport {
        // Null lists become empty, and others are copied with List.copyOf, which throws
        // NullPointerException on any null element. Callers must not pass lists that contain null.
        requiredDependents = copy(requiredDependents);
        optionalDependents = copy(optionalDependents);
        connectorDependents = copy(connectorDependents);
        affectedContentProviders = copy(affectedContentProviders);
        impactedExternalRecipes = copy(impactedExternalRecipes);
        impactedExternalLoot = copy(impactedExternalLoot);
        impactedExternalWorldgen = copy(impactedExternalWorldgen);
        impactedDiagnostics = copy(impactedDiagnostics);
        notes = copy(notes);
        graphContextProviders = copy(graphContextProviders);
        relatedFindings = relatedFindings == null ? List.of() : List.copyOf(relatedFindings);
    }

    /**
     * This shorter form is for callers without graph context or findings. Both are filled with
     * empty lists, which makes impactLevel fall back to impactedDiagnostics.
     */
    public ImpactReport(
            Simulation simulation,
            boolean targetPresent,
            List<String> requiredDependents,
            List<String> optionalDependents,
            List<String> connectorDependents,
            List<String> affectedContentProviders,
            int removedRegistryEntries,
            int removedRecipes,
            int removedTags,
            int removedResources,
            int removedLootTables,
            int removedWorldgenObjects,
            int removedGraphNodes,
            int removedGraphEdges,
            List<String> impactedExternalRecipes,
            List<String> impactedExternalLoot,
            List<String> impactedExternalWorldgen,
            List<String> impactedDiagnostics,
            List<String> notes
    ) {
        this(
                simulation,
                targetPresent,
                requiredDependents,
                optionalDependents,
                connectorDependents,
                affectedContentProviders,
                removedRegistryEntries,
                removedRecipes,
                removedTags,
                removedResources,
                removedLootTables,
                removedWorldgenObjects,
                removedGraphNodes,
                removedGraphEdges,
                impactedExternalRecipes,
                impactedExternalLoot,
                impactedExternalWorldgen,
                impactedDiagnostics,
                notes,
                List.of(),
                List.of()
        );
    }

    /**
     * Counts only owned content of the six kinds and leaves out graph nodes, graph edges and
     * external references. For example, 10 registry entries, 4 recipes and 2 tags, with the rest
     * zero, give 16.
     */
    public int removedObjects() {
        return removedRegistryEntries + removedRecipes + removedTags + removedResources + removedLootTables + removedWorldgenObjects;
    }

    /**
     * Keeps the order and duplicates of affectedContentProviders. A null id is not a platform
     * node, so it is kept here and counted by affectedMods.
     */
    public List<String> affectedNonPlatformProviders() {
        return affectedContentProviders.stream()
                .filter(id -> !isFrameworkNode(id))
                .toList();
    }

    public List<String> otherGraphContextProviders() {
        return graphContextProviders.stream()
                .filter(id -> !isFrameworkNode(id))
                .toList();
    }

    public List<String> platformGraphContext() {
        // A LinkedHashSet drops ids listed in both inputs while keeping first-seen order, with
        // content providers first.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String id : affectedContentProviders) {
            if (isFrameworkNode(id)) {
                result.add(id);
            }
        }
        for (String id : graphContextProviders) {
            if (isFrameworkNode(id)) {
                result.add(id);
            }
        }
        return List.copyOf(result);
    }

    public List<SimulationRelatedFinding> currentFindings() {
        return relatedFindings.stream()
                .filter(item -> item.kind() == SimulationRelatedFinding.Kind.CURRENT)
                .toList();
    }

    public List<SimulationRelatedFinding> observations() {
        return relatedFindings.stream()
                .filter(item -> item.kind() == SimulationRelatedFinding.Kind.OBSERVATION)
                .toList();
    }

    public List<SimulationRelatedFinding> historicalFindings() {
        return relatedFindings.stream()
                .filter(item -> item.kind() == SimulationRelatedFinding.Kind.HISTORICAL)
                .toList();
    }

    /**
     * Matching trims and ignores case, so " Forge " and "FABRICLOADER" both count as platform
     * nodes.
     */
    private static boolean isFrameworkNode(String id) {
        if (id == null) {
            return false;
        }
        return switch (id.trim().toLowerCase(Locale.ROOT)) {
            case "minecraft", "neoforge", "forge", "fabricloader" -> true;
            default -> false;
        };
    }

    public int affectedMods() {
        return affectedNonPlatformProviders().size();
    }

    public int externalImpactCount() {
        return impactedExternalRecipes.size() + impactedExternalLoot.size() + impactedExternalWorldgen.size();
    }

    /**
     * Checks run from most to least severe and the first match wins. For example, with the target
     * present, no required or connector dependents, no external references and two non-platform
     * providers, the result is MODERATE, and a third provider raises it to HIGH. When
     * relatedFindings is non-empty, only CURRENT findings count, so historical findings or
     * observations alone do not reach MODERATE. An absent target is always LOW.
     */
    public SimulationImpactLevel impactLevel() {
        if (!targetPresent) {
            return SimulationImpactLevel.LOW;
        }
        if (!requiredDependents.isEmpty() || !connectorDependents.isEmpty()) {
            return SimulationImpactLevel.BLOCKING;
        }
        if (externalImpactCount() > 0 || affectedMods() >= 3) {
            return SimulationImpactLevel.HIGH;
        }
        // Related findings, when present, take precedence over the plain diagnostic list.
        if (!optionalDependents.isEmpty()
                || (relatedFindings.isEmpty() ? !impactedDiagnostics.isEmpty() : !currentFindings().isEmpty())
                || affectedMods() > 0) {
            return SimulationImpactLevel.MODERATE;
        }
        return SimulationImpactLevel.LOW;
    }

    public String impactReason() {
        if (!targetPresent) {
            return "Target is not present in the current snapshot.";
        }
        // In HIGH, a zero external count can only come from three or more affected mods, and that
        // case gets the softer text.
        return switch (impactLevel()) {
            // BLOCKING chooses its text by whether connector dependents exist. With connectors
            // present, both the required and the connector counts are shown.
            case BLOCKING -> connectorDependents.isEmpty()
                    ? requiredDependents.size() + " required dependent mod(s) would lose a declared dependency."
                    : requiredDependents.size() + " declared required dependent(s); " + connectorDependents.size() + " verified Fabric mod(s) need the Connector translation layer.";
            case HIGH -> externalImpactCount() > 0
                    ? externalImpactCount() + " references to removed content need review; " + affectedMods() + " dependent/provider mod(s) are potentially affected."
                    : affectedMods() + " mod(s) declare optional dependencies or have documented content relationships; integration behavior may change, not necessarily fail.";
            case MODERATE -> "Optional dependencies, related diagnostics or provider relationships need review.";
            case LOW -> "No required dependents or known external content references were found in the current snapshot.";
        };
    }

    /**
     * An absent target yields just two lines. Otherwise the fixed lines follow a set order, and
     * the connector line is appended only when connector dependents exist. The diagnostics line
     * takes its total from impactedDiagnostics but its historical and observation counts from
     * relatedFindings, so those numbers need not add up.
     */
    public List<String> summaryLines() {
        if (!targetPresent) {
            return List.of("Target mod is not present: " + simulation.target(), "No changes were simulated.");
        }
        List<String> lines = new ArrayList<>(List.of(
                "Simulation only - no files or runtime state were changed.",
                "Removing: " + simulation.target(),
                "Estimated impact: " + impactLevel(),
                "Affected mods: " + affectedMods(),
                "Required dependents: " + requiredDependents.size(),
                "Optional dependents: " + optionalDependents.size(),
                "Registry entries: " + removedRegistryEntries,
                "Recipes: " + removedRecipes + " owned / " + impactedExternalRecipes.size() + " external affected",
                "Tags: " + removedTags,
                "Resources: " + removedResources,
                "Loot: " + removedLootTables + " owned / " + impactedExternalLoot.size() + " external affected",
                "Worldgen: " + removedWorldgenObjects + " owned / " + impactedExternalWorldgen.size() + " external affected",
                "Graph: " + removedGraphNodes + " nodes / " + removedGraphEdges + " edges removed",
                "Related diagnostics: " + impactedDiagnostics.size()
                        + " (historical: " + historicalFindings().size()
                        + ", observations: " + observations().size() + ")"
        ));
        if (!connectorDependents.isEmpty()) {
            lines.add("Verified Fabric-via-Connector dependents: " + connectorDependents.size());
        }
        return List.copyOf(lines);
    }

    private static List<String> copy(List<String> values) {
        return values == null ? List.of() : List.copyOf(values);
    }
}
