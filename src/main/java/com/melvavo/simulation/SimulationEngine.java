/*
 * Estimates, without changing anything, what removing one mod from a modpack snapshot would
 * affect. simulateRemoveMod normalizes the requested ID, finds that mod, and collects the
 * identifiers of content it provides into a set of target objects, each stored both with and
 * without a leading "#". It then scans other mods' dependencies, recipes, loot, worldgen, graph
 * edges and diagnostics for references to those objects or to the mod itself. The results are
 * sorted and packed into an ImpactReport with explanatory notes, while a blank ID, a missing
 * snapshot or an absent mod yields an empty report. Every mod comparison goes through normalize
 * and sameMod, so matching ignores case and surrounding whitespace.
 */
package com.melvavo.simulation;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.diagnostics.DiagnosticOutcome;
import com.melvavo.graph.GraphEdge;
import com.melvavo.graph.GraphNode;
import com.melvavo.model.dependency.DependencyInfo;
import com.melvavo.model.loot.LootInfo;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.mod.ModOrigin;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.recipe.RecipeIngredientInfo;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.tag.TagInfo;
import com.melvavo.model.worldgen.WorldgenInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields, so each call depends only on the context passed in and repeated simulations
 * cannot influence one another.
 */
public final class SimulationEngine {
    /**
     * Builds the report in fixed stages, and later stages read what earlier ones collected: owned
     * IDs feed the content and diagnostic scans, and affectedMods feeds the final subtraction from
     * graphContextMods.
     */
    public ImpactReport simulateRemoveMod(String requestedModId, SimulationContext context) {
        // Trimming and lowercasing make " Create " match "create", and a null ID becomes "" so it
        // is caught by the blank check below.
        String requested = normalize(requestedModId);
        Simulation simulation = Simulation.removeMod(requested);
        ModpackSnapshot snapshot = context.snapshot();
        if (snapshot == null || requested.isBlank()) {
            return empty(simulation, false, "A non-empty mod ID and an existing snapshot are required.");
        }
        // Only the first mod whose normalized ID matches is used, so duplicate entries in the
        // snapshot do not change the target.
        ModInfo target = snapshot.mods().stream()
                .filter(mod -> normalize(mod.modId()).equals(requested))
                .findFirst()
                .orElse(null);
        if (target == null) {
            return empty(simulation, false, "The requested mod is not present in the current snapshot.");
        }
        // The insertion-ordered set removes duplicate IDs that reach it from several content
        // sources.
        Set<String> targetObjects = new LinkedHashSet<>();
        int ownedRegistry = 0;
        int ownedRecipes = 0;
        int ownedResources = 0;
        int ownedLoot = 0;
        int ownedWorldgen = 0;
        for (RegistryEntry entry : snapshot.registryEntries()) {
            if (sameMod(entry.sourceModId(), requested)) {
                ownedRegistry++;
                addOwnedId(targetObjects, entry.objectId());
            }
        }
        // Every recipe the mod provides is counted, but only IDs in its own namespace become
        // target objects, so an override such as "minecraft:stick" supplied by mod "foo" is not
        // treated as foo's content.
        for (RecipeInfo recipe : snapshot.recipes()) {
            if (sameMod(recipe.sourceModId(), requested)) {
                ownedRecipes++;
                // Content in another namespace may only override that namespace's own; removing the mod restores it.
                if (String.valueOf(recipe.recipeId()).startsWith(requested + ":")) {
                    addOwnedId(targetObjects, recipe.recipeId());
                }
            }
        }
        for (LootInfo loot : snapshot.loot()) {
            if (sameMod(loot.providerModId(), requested)) {
                ownedLoot++;
                addOwnedId(targetObjects, loot.lootTableId());
            }
        }
        for (WorldgenInfo worldgen : snapshot.worldgen()) {
            if (sameMod(worldgen.providerModId(), requested)) {
                ownedWorldgen++;
                addOwnedId(targetObjects, worldgen.objectId());
                // Both the bare ID and the "registryType:objectId" form become targets, so a
                // reference written in either form is matched later.
                addOwnedId(targetObjects, worldgen.registryType() + ":" + worldgen.objectId());
            }
        }
        // Maps each namespace to the data-pack tag file paths the target provides there, and
        // providerOwnsTag consults this map in the next loop.
        Map<String, List<String>> targetTagPaths = new HashMap<>();
        for (ResourceInfo resource : snapshot.resources()) {
            if (sameMod(resource.providerModId(), requested)) {
                ownedResources++;
                // Ownership of a resource ID requires the namespace to be the mod's own, yet tag
                // paths below are collected for any namespace, so a tag file the mod adds under
                // another namespace still counts as owned.
                if (sameMod(resource.namespace(), requested)) {
                    addResourceOwnedIds(targetObjects, resource.namespace(), resource.path());
                }
                if ("data".equals(resource.packType()) && resource.path() != null && resource.path().contains("tags/")) {
                    targetTagPaths.computeIfAbsent(resource.namespace(), ignored -> new ArrayList<>()).add(resource.path());
                }
            }
        }
        int ownedTags = 0;
        // A tag counts as owned when the target supplies a file for it, even when other mods
        // contribute to the same tag.
        for (TagInfo tag : snapshot.tags()) {
            if (providerOwnsTag(targetTagPaths, tag.tagId())) {
                ownedTags++;
                addOwnedId(targetObjects, tag.tagId());
            }
        }

        List<String> requiredAffected = new ArrayList<>();
        List<String> optionalAffected = new ArrayList<>();
        List<String> connectorAffected = new ArrayList<>();
        Set<String> affectedMods = new LinkedHashSet<>();
        Set<String> graphContextMods = new LinkedHashSet<>();
        if (SimulationModSearch.isConnector(requested)) {
            // The read-only dependency graph cannot infer Connector's runtime
            // Fabric translation. Use only the origin evidence surfaced by
            // the snapshot and deliberately leave unknown origins out of impact.
            for (ModInfo mod : snapshot.mods()) {
                if (mod.modOrigin() == ModOrigin.FABRIC_VIA_CONNECTOR) {
                    connectorAffected.add(mod.modId());
                    affectedMods.add(mod.modId());
                }
            }
        }
        // Dependency types other than REQUIRED or OPTIONAL are ignored. A mod that declares the
        // target twice appears twice in the type lists but only once in affectedMods, because that
        // is a set.
        for (ModInfo mod : snapshot.mods()) {
            if (sameMod(mod.modId(), requested)) {
                continue;
            }
            for (DependencyInfo dependency : mod.dependencies()) {
                if (!sameMod(dependency.modId(), requested)) {
                    continue;
                }
                if ("REQUIRED".equalsIgnoreCase(dependency.type())) {
                    requiredAffected.add(mod.modId());
                    affectedMods.add(mod.modId());
                } else if ("OPTIONAL".equalsIgnoreCase(dependency.type())) {
                    optionalAffected.add(mod.modId());
                    affectedMods.add(mod.modId());
                }
            }
        }
        // A Fabric-origin mod also using normal FML metadata could appear in
        // both the dependency and Connector scan. It is a required dependent,
        // not an additional translated dependent, and totals must not be doubled.
        connectorAffected.removeAll(requiredAffected);

        List<String> brokenRecipes = new ArrayList<>();
        // Recipes from other mods count as broken when their output or any accepted input item is
        // an owned object, and the recipe's provider then becomes an affected mod.
        for (RecipeInfo recipe : snapshot.recipes()) {
            if (sameMod(recipe.sourceModId(), requested) || !referencesOwnedObject(recipe, targetObjects)) {
                continue;
            }
            brokenRecipes.add(recipe.recipeId());
            addProvider(affectedMods, recipe.sourceModId(), requested);
        }
        List<String> brokenLoot = new ArrayList<>();
        // Loot and worldgen from other mods are broken when any reference matches an owned object,
        // with or without a leading "#".
        for (LootInfo loot : snapshot.loot()) {
            if (sameMod(loot.providerModId(), requested)) {
                continue;
            }
            if (!containsOwnedReference(loot.references(), targetObjects)) {
                continue;
            }
            brokenLoot.add(loot.lootTableId());
            addProvider(affectedMods, loot.providerModId(), requested);
        }
        List<String> brokenWorldgen = new ArrayList<>();
        for (WorldgenInfo worldgen : snapshot.worldgen()) {
            if (sameMod(worldgen.providerModId(), requested)) {
                continue;
            }
            if (!containsOwnedReference(worldgen.references(), targetObjects)) {
                continue;
            }
            // Broken worldgen is reported in the same "registryType:objectId" form that was added
            // to the targets above.
            brokenWorldgen.add(worldgen.registryType() + ":" + worldgen.objectId());
            addProvider(affectedMods, worldgen.providerModId(), requested);
        }

        // Removed nodes are every node sourced by the target plus its own "mod:<id>" node; the
        // node ID comparison is exact, while the source comparison ignores case.
        Set<String> removedNodes = new LinkedHashSet<>();
        if (context.graph() != null) {
            for (GraphNode node : context.graph().nodes()) {
                if (sameMod(node.sourceModId(), requested) || node.id().equals("mod:" + requested)) {
                    removedNodes.add(node.id());
                }
            }
        }
        // Every outgoing edge of a removed node is counted, but an incoming edge only when its
        // source survives, so an edge between two removed nodes is counted once. For example, A→B
        // with both removed counts 1, and a surviving C→A counts 1 more.
        int brokenRelations = 0;
        if (context.graph() != null && !removedNodes.isEmpty()) {
            for (String nodeId : removedNodes) {
                for (GraphEdge edge : context.graph().relationIndex().outgoing(nodeId)) {
                    brokenRelations++;
                    // Surviving endpoints of broken edges supply context mods, which are kept
                    // apart from the affected mods gathered above.
                    if (!removedNodes.contains(edge.to())) {
                        context.graph().nodeIndex().find(edge.to())
                                .ifPresent(node -> addProvider(graphContextMods, node.sourceModId(), requested));
                    }
                }
                for (GraphEdge edge : context.graph().relationIndex().incoming(nodeId)) {
                    if (removedNodes.contains(edge.from())) {
                        continue;
                    }
                    brokenRelations++;
                    context.graph().nodeIndex().find(edge.from())
                            .ifPresent(node -> addProvider(graphContextMods, node.sourceModId(), requested));
                }
            }
        }

        List<String> impactedDiagnostics = new ArrayList<>();
        List<SimulationRelatedFinding> relatedFindings = new ArrayList<>();
        if (context.diagnostics() != null) {
            for (Diagnostic diagnostic : context.diagnostics().all()) {
                // A diagnostic is included when the target is one of its actors or when any of its
                // objects mentions the mod or an owned object.
                boolean actor = DiagnosticAttribution.actorIds(diagnostic).stream()
                        .anyMatch(id -> sameMod(id, requested));
                boolean object = diagnostic.objects().stream()
                        .anyMatch(value -> referencesTarget(value, requested, targetObjects));
                if (actor || object) {
                    impactedDiagnostics.add(diagnostic.id());
                    boolean historical = isHistorical(diagnostic);
                    // Historical status takes precedence, so a crash-category observation is
                    // reported as HISTORICAL rather than OBSERVATION.
                    SimulationRelatedFinding.Kind kind = historical
                            ? SimulationRelatedFinding.Kind.HISTORICAL
                            : diagnostic.outcome() == DiagnosticOutcome.OBSERVATION
                            ? SimulationRelatedFinding.Kind.OBSERVATION
                            : SimulationRelatedFinding.Kind.CURRENT;
                    boolean rootCauseSource = DiagnosticAttribution.rootCauseActorIds(diagnostic).stream()
                            .anyMatch(id -> sameMod(id, requested));
                    // The relation wording is chosen in order of strength: root-cause attribution,
                    // then an object reference, then a mere actor mention.
                    String relation = rootCauseSource
                            ? "Root-cause/source attribution in current diagnostic"
                            : object
                            ? "References the target or its content; removal is not a proven fix"
                            : "Contextual mention only; not proof of responsibility";
                    relatedFindings.add(new SimulationRelatedFinding(diagnostic.id(), diagnostic.title(),
                            diagnostic.priority().name(), kind, relation));
                }
            }
        }

        // Notes always begin with the two read-only caveats and end with the runtime-only caveat,
        // while conditional notes fall in between in a fixed order.
        List<String> notes = new ArrayList<>();
        notes.add("Simulation is read-only. It does not unload the mod, edit JARs, configs, datapacks, resources or the current world.");
        notes.add("The impact level is a conservative estimate from the current snapshot and dependency graph, not a guarantee that removal is safe.");
        if (!requiredAffected.isEmpty()) {
            notes.add("Required dependents would lose a declared dependency and may fail to load.");
        }
        if (!connectorAffected.isEmpty()) {
            notes.add("Verified Fabric mods in this snapshot use Sinytra Connector's translation layer; removing Connector is expected to prevent these mods loading in this environment.");
            notes.add("Connector translation is a runtime relationship, NOT a declared FML dependency; only evidence-verified Fabric origins are included, never unknown origins or Forgified Fabric API components.");
            notes.add("The impact totals do not recursively remove the translated mods' resources, recipes and registries. Actual startup impact may be larger than this read-only estimate.");
        }
        // Only a Connector target with no verified translated mods reaches this note, so an empty
        // Connector list is never shown without a caveat.
        if (SimulationModSearch.isConnector(requested) && connectorAffected.isEmpty()) {
            notes.add("No Fabric-via-Connector origins could be verified in this snapshot; this does NOT prove that removing Connector is safe.");
        }
        if (target.modOrigin() == ModOrigin.FABRIC_VIA_CONNECTOR) {
            notes.add("Target is a verified Fabric mod translated by Sinytra Connector. Removing this mod alone does not imply removing Connector or Fabric API libraries.");
        }
        if (!brokenRecipes.isEmpty() || !brokenLoot.isEmpty() || !brokenWorldgen.isEmpty()) {
            notes.add("External content references objects provided by the removed mod and requires review.");
        }
        notes.add("Runtime-only references, reflection, scripts, quests and integrations not represented in the current snapshot may add further impact.");

        sort(requiredAffected);
        sort(optionalAffected);
        sort(connectorAffected);
        sort(brokenRecipes);
        sort(brokenLoot);
        sort(brokenWorldgen);
        sort(impactedDiagnostics);
        // Subtracting affectedMods keeps each mod in only one of the two lists, so a mod found by
        // both the content scans and the graph is reported as affected, not as context.
        graphContextMods.removeAll(affectedMods);
        List<String> contextualMods = new ArrayList<>(graphContextMods);
        sort(contextualMods);
        // Sorting every list and the findings by ID makes the report deterministic, regardless of
        // snapshot or graph iteration order.
        relatedFindings.sort(Comparator.comparing(SimulationRelatedFinding::id));
        List<String> orderedAffectedMods = new ArrayList<>(affectedMods);
        sort(orderedAffectedMods);
        return new ImpactReport(simulation, true, requiredAffected, optionalAffected, connectorAffected,
                orderedAffectedMods, ownedRegistry, ownedRecipes, ownedTags, ownedResources, ownedLoot,
                ownedWorldgen, removedNodes.size(), brokenRelations, brokenRecipes, brokenLoot,
                brokenWorldgen, impactedDiagnostics, notes, contextualMods, relatedFindings);
    }

    /**
     * Lowercased comparisons treat "Crash", "historical-log" or an ID beginning with "CRASH:" as
     * historical, and a null category or ID becomes "", which matches none of the three tests.
     */
    private static boolean isHistorical(Diagnostic diagnostic) {
        String category = diagnostic.category() == null ? "" : diagnostic.category().toLowerCase(Locale.ROOT);
        String id = diagnostic.id() == null ? "" : diagnostic.id().toLowerCase(Locale.ROOT);
        return category.equals("crash")
                || category.startsWith("historical")
                || id.startsWith("crash:");
    }

    /**
     * Produces a report with zero counts, empty lists and the given note as its only note.
     */
    private static ImpactReport empty(Simulation simulation, boolean targetExists, String note) {
        return new ImpactReport(simulation, targetExists, List.of(), List.of(), List.of(), List.of(), 0, 0, 0, 0, 0, 0,
                0, 0, List.of(), List.of(), List.of(), List.of(), List.of(note));
    }

    /**
     * The output is checked first and each input's accepted item IDs follow, returning at the
     * first match.
     */
    private static boolean referencesOwnedObject(RecipeInfo recipe, Set<String> targetObjects) {
        if (targetObjects.contains(recipe.outputItemId())) {
            return true;
        }
        for (RecipeIngredientInfo input : recipe.inputs()) {
            for (String itemId : input.acceptedItemIds()) {
                if (targetObjects.contains(itemId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null or empty references, or an empty target set, give false immediately, and null entries
     * are skipped. The leading "#" is stripped so that "#foo:bar" also matches a target stored as
     * "foo:bar".
     */
    private static boolean containsOwnedReference(List<String> references, Set<String> targetObjects) {
        if (references == null || references.isEmpty() || targetObjects.isEmpty()) {
            return false;
        }
        for (String reference : references) {
            if (reference == null) {
                continue;
            }
            String normalized = reference.startsWith("#") ? reference.substring(1) : reference;
            if (targetObjects.contains(reference) || targetObjects.contains(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the mod-ID tests are case-insensitive: "Create:Cog" lowercases to "create:cog", which
     * contains "create:", whereas the target-object lookup uses the original spelling.
     */
    private static boolean referencesTarget(String value, String targetModId, Set<String> targetObjects) {
        if (value == null) {
            return false;
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        return normalized.equals(targetModId)
                || normalized.contains(targetModId + ":")
                || targetObjects.contains(value);
    }

    /**
     * Stores each ID in both forms, so "#a:b" adds "#a:b" and "a:b", and "a:b" adds "a:b" and
     * "#a:b". Blank or null values are ignored.
     */
    private static void addOwnedId(Set<String> ids, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        ids.add(value);
        if (value.startsWith("#")) {
            ids.add(value.substring(1));
        } else {
            ids.add("#" + value);
        }
    }

    /**
     * For namespace "foo", the path "recipes/gear.json" yields "foo:recipes/gear" and "foo:gear",
     * while "gear.json" has no slash and yields only "foo:gear". The second form drops only the
     * first directory, so "tags/items/x.json" gives "foo:items/x".
     */
    private static void addResourceOwnedIds(Set<String> ids, String namespace, String path) {
        if (namespace == null || namespace.isBlank() || path == null || path.isBlank()) {
            return;
        }
        String withoutJson = path.endsWith(".json") ? path.substring(0, path.length() - 5) : path;
        addOwnedId(ids, namespace + ":" + withoutJson);
        int slash = withoutJson.indexOf('/');
        // The upper bound skips a path ending in "/", which would otherwise produce an ID with
        // nothing after the colon.
        if (slash >= 0 && slash < withoutJson.length() - 1) {
            addOwnedId(ids, namespace + ":" + withoutJson.substring(slash + 1));
        }
    }

    /**
     * For "minecraft:logs" the namespace is "minecraft" and the file name is "logs.json", which
     * matches a stored path such as "tags/blocks/logs.json" in that namespace. A colon at the
     * first or last position rejects the ID.
     */
    private static boolean providerOwnsTag(Map<String, List<String>> targetTagPaths, String tagId) {
        if (targetTagPaths == null || tagId == null) {
            return false;
        }
        int colon = tagId.indexOf(':');
        if (colon <= 0 || colon >= tagId.length() - 1) {
            return false;
        }
        String namespace = tagId.substring(0, colon);
        String relativeTagPath = tagId.substring(colon + 1) + ".json";
        for (String resourcePath : targetTagPaths.getOrDefault(namespace, List.of())) {
            if (resourcePath != null && resourcePath.contains("tags/") && resourcePath.endsWith("/" + relativeTagPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores null or blank providers and the target mod itself, so the target never lists itself
     * as affected.
     */
    private static void addProvider(Set<String> providers, String provider, String excluded) {
        if (provider != null && !provider.isBlank() && !sameMod(provider, excluded)) {
            providers.add(provider);
        }
    }

    private static int count(long value) {
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
    }

    /**
     * Natural String order is case-sensitive, so uppercase IDs sort before lowercase ones.
     */
    private static void sort(List<String> values) {
        values.sort(Comparator.naturalOrder());
    }

    /**
     * A null ID normalizes to "", so it matches another null or a blank ID.
     */
    private static boolean sameMod(String first, String second) {
        return normalize(first).equals(normalize(second));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
