/*
 * Produces developer-mode text lines describing everything that exactly matches one ID across a
 * scan snapshot, its relation graph and the stored diagnostics. The inspect method checks the
 * snapshot sections in a fixed order (mod, registry, recipe, tag, resource, loot, worldgen), then
 * graph nodes, then diagnostics, so lines appear in that order. The candidateNodeIds method widens
 * the ID into possible graph node IDs, and appendNode prints each node found with a capped list of
 * its edges.
 */
package com.melvavo.developer;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.DiagnosticRelations;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.graph.Graph;
import com.melvavo.graph.GraphEdge;
import com.melvavo.graph.GraphNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DeveloperInspectorService {
    /**
     * Only snapshot is null-checked; once the target is non-blank, graph and diagnostics are
     * dereferenced directly and must be non-null. The result is an unmodifiable list.
     */
    public List<String> inspect(String rawTarget,
                                ModpackSnapshot snapshot,
                                Graph graph,
                                DiagnosticStore diagnostics) {
        if (snapshot == null) return List.of("No scan data. Run /melvavo scan first.");
        // Trimming lets an ID typed with surrounding spaces still match, since every test below
        // uses exact equals.
        String target = rawTarget == null ? "" : rawTarget.trim();
        if (target.isBlank()) return List.of("Provide an object/mod/recipe/tag/resource ID.");
        List<String> lines = new ArrayList<>();
        // Mods, recipes and loot show only the first match via findFirst, while registry entries,
        // tags and worldgen are capped at four and resources at six.
        snapshot.mods().stream().filter(mod -> mod.modId().equals(target)).findFirst().ifPresent(mod -> {
            lines.add("MOD " + mod.modId() + " / " + mod.displayName());
            lines.add("Version: " + mod.version());
            lines.add("Authors: " + mod.authors());
            lines.add("Source file: " + mod.sourceFileName());
            lines.add("Dependencies: " + mod.dependencies().size());
        });
        snapshot.registryEntries().stream().filter(entry -> entry.objectId().equals(target)).limit(4).forEach(entry -> lines.add("REGISTRY " + entry.registryId() + " -> " + entry.objectId() + " provider=" + entry.sourceModId()));
        snapshot.recipes().stream().filter(recipe -> recipe.recipeId().equals(target)).findFirst().ifPresent(recipe -> {
            lines.add("RECIPE " + recipe.recipeId());
            lines.add("Type/serializer: " + recipe.recipeTypeId() + " / " + recipe.serializerId());
            lines.add("Provider: " + recipe.sourceModId());
            lines.add("Output: " + recipe.outputItemId() + " x" + recipe.outputCount() + (recipe.dynamicOutput() ? " [dynamic]" : ""));
            if (recipe.shaped()) lines.add("Shape: " + recipe.shapeWidth() + "x" + recipe.shapeHeight());
            // Each input renders as index:values, so slot 0 accepting two items with an unresolved
            // flag prints as "0:a|b [unresolved]". An explicit empty slot prints "<empty>" and
            // skips both flags.
            lines.add("Inputs: " + recipe.inputs().stream().map(input -> {
                if (input.explicitEmpty()) return input.index() + ":<empty>";
                String values = String.join("|", input.acceptedItemIds());
                if (input.unresolved()) values += " [unresolved]";
                if (input.inspectionFailed()) values += " [inspection-failed]";
                return input.index() + ":" + values;
            }).toList());
        });
        snapshot.tags().stream().filter(tag -> tag.tagId().equals(target)).limit(4).forEach(tag -> {
            lines.add("TAG " + tag.registryId() + " #" + tag.tagId());
            lines.add("Members(" + tag.members().size() + "): " + preview(tag.members(), 10));
        });
        // A resource matches either by its logical key or by its namespace and path joined with a
        // colon.
        snapshot.resources().stream().filter(resource -> resource.logicalKey().equals(target) || (resource.namespace() + ":" + resource.path()).equals(target)).limit(6).forEach(resource -> {
            lines.add("RESOURCE " + resource.logicalKey());
            lines.add("Provider/source: " + resource.providerModId() + " / " + resource.sourceFileName());
            lines.add("SHA-256: " + resource.sha256());
            lines.add("JSON: " + resource.json() + " valid=" + resource.validJson());
        });
        snapshot.loot().stream().filter(loot -> loot.lootTableId().equals(target)).findFirst().ifPresent(loot -> {
            lines.add("LOOT " + loot.lootTableId() + " provider=" + loot.providerModId());
            lines.add("Resource: " + loot.resourcePath() + " pools=" + loot.pools());
        });
        snapshot.worldgen().stream().filter(worldgen -> worldgen.objectId().equals(target)).limit(4).forEach(worldgen -> {
            lines.add("WORLDGEN " + worldgen.registryType() + " / " + worldgen.objectId());
            lines.add("Provider/resource: " + worldgen.providerModId() + " / " + worldgen.resourcePath());
        });
        // Candidates that do not exist in the graph are dropped by find, and the set keeps each
        // node from being printed twice when it matches both by prefix and by attribute.
        Set<String> nodeIds = candidateNodeIds(target, graph);
        for (String nodeId : nodeIds) graph.nodeIndex().find(nodeId).ifPresent(node -> appendNode(lines, node, graph));
        // At most eight related diagnostics are listed.
        diagnostics.all().stream().filter(diagnostic -> DiagnosticRelations.relatedToTarget(diagnostic, target, target)).limit(8).forEach(diagnostic -> lines.add("DIAGNOSTIC [" + diagnostic.priority() + "] " + diagnostic.id() + " / " + diagnostic.title()));
        // The fallback line appears only when no section above produced any output.
        if (lines.isEmpty()) lines.add("No exact developer-mode match for: " + target);
        return List.copyOf(lines);
    }

    /**
     * For target "minecraft:stone" the set starts with the raw ID and then "mod:minecraft:stone",
     * "item:minecraft:stone" and so on through "recipe:", followed by any node whose objectId or
     * tagId attribute equals the target. Insertion order is kept, and an attribute match already
     * present keeps its earlier place.
     */
    private static Set<String> candidateNodeIds(String target, Graph graph) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(target); ids.add("mod:" + target); ids.add("item:" + target); ids.add("block:" + target); ids.add("entity:" + target); ids.add("fluid:" + target); ids.add("recipe:" + target);
        for (GraphNode node : graph.nodes()) {
            if (target.equals(node.attributes().get("objectId")) || target.equals(node.attributes().get("tagId"))) ids.add(node.id());
        }
        return ids;
    }

    /**
     * The relation counts give full totals, while only the first six edges in each direction are
     * listed, so the counts can exceed the lines shown.
     */
    private static void appendNode(List<String> lines, GraphNode node, Graph graph) {
        lines.add("GRAPH NODE " + node.id() + " type=" + node.type() + " source=" + node.sourceModId());
        if (!node.attributes().isEmpty()) lines.add("Attributes: " + node.attributes());
        List<GraphEdge> outgoing = graph.relationIndex().outgoing(node.id());
        List<GraphEdge> incoming = graph.relationIndex().incoming(node.id());
        lines.add("Relations: outgoing=" + outgoing.size() + " incoming=" + incoming.size());
        outgoing.stream().limit(6).forEach(edge -> lines.add("  -> " + edge.relation() + " " + edge.to()));
        incoming.stream().limit(6).forEach(edge -> lines.add("  <- " + edge.relation() + " " + edge.from()));
    }

    /**
     * With 13 values and limit 10, the first ten are joined with ", " and " ... +3" is added; with
     * limit or fewer values no suffix appears, and an empty list gives "".
     */
    private static String preview(List<String> values, int limit) {
        int end = Math.min(limit, values.size());
        String text = String.join(", ", values.subList(0, end));
        return values.size() > end ? text + " ... +" + (values.size() - end) : text;
    }
}
