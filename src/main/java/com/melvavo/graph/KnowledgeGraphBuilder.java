/*
 * Turns a modpack snapshot into a Graph through ordered passes: mods and dependencies, registry
 * entries, recipes, tags, resources, loot and worldgen. A final pass then links loot and worldgen
 * references. Nodes live in an insertion-ordered map keyed by id, where a repeated id keeps the
 * richer node. Edges go into a set that drops links to absent nodes. A shared BuildBudget counts
 * what the limits force out. An alias index maps raw ids to candidate nodes; it is filled during
 * the early passes and read by the last one, so reference linking must run after all nodes exist.
 */
package com.melvavo.graph;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.model.loot.LootInfo;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.registry.RegistryEntry;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.tag.TagInfo;
import com.melvavo.model.worldgen.WorldgenInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KnowledgeGraphBuilder {
    public Graph build(ModpackSnapshot snapshot) {
        // Limits come from configuration at the moment of the call.
        return build(snapshot, GraphBuildLimits.capture());
    }

    public Graph build(ModpackSnapshot snapshot, GraphBuildLimits limits) {
        var effectiveLimits = limits == null ? GraphBuildLimits.defaults() : limits;
        Map<String, GraphNode> nodes = new LinkedHashMap<>();
        BuildBudget budget = new BuildBudget();
        // This constructor also stores the effective limits into the budget. It must come before
        // any putNode call, or early nodes and aliases would be checked against the defaults.
        BudgetedEdgeSet edges = new BudgetedEdgeSet(nodes, budget, effectiveLimits);
        // Maps a raw id, for example "create:cog" or "#c:ingots", to at most maxAliasTargets node
        // ids.
        Map<String, List<String>> referenceNodes = new LinkedHashMap<>();

        snapshot.mods().forEach(mod -> {
            var modNode = GraphIds.mod(mod.modId());
            // Map.of rejects null values, hence the safe() wrapping.
            putNode(nodes, budget, new GraphNode(modNode, GraphNodeType.MOD, mod.modId(),
                    Map.of("displayName", safe(mod.displayName()), "version", safe(mod.version()))));
            for (var dependency : mod.dependencies()) {
                if (dependency.modId() == null || dependency.modId().isBlank()) {
                    continue;
                }
                var target = GraphIds.mod(dependency.modId());
                // Added with no attributes. When the depended-on mod has its own entry, the
                // two-attribute node wins in putNode.
                putNode(nodes, budget, new GraphNode(target, GraphNodeType.MOD, dependency.modId(), Map.of()));
                // The switch throws on a null type; any value other than the two listed becomes
                // REFERENCES.
                var relation = switch (dependency.type()) {
                    case "REQUIRED" -> GraphRelation.DEPENDS_ON;
                    case "OPTIONAL" -> GraphRelation.OPTIONAL_DEPENDS_ON;
                    default -> GraphRelation.REFERENCES;
                };
                edges.add(new GraphEdge(modNode, target, relation));
            }
        });

        for (RegistryEntry entry : snapshot.registryEntries()) {
            // The four core registries share ids with recipe items and tag members, so the same
            // object meets as one node.
            var objectNode = registryNodeId(entry);
            putNode(nodes, budget, new GraphNode(objectNode, registryNodeType(entry.registryId()), entry.sourceModId(), Map.of(
                    "registry", safe(entry.registryId()),
                    "objectId", safe(entry.objectId()))));
            ensureModNode(nodes, budget, entry.sourceModId());
            // When the source mod is blank or "pack:" and no node with that id exists, the edge
            // set drops this edge and counts it in droppedEdges.
            edges.add(new GraphEdge(GraphIds.mod(entry.sourceModId()), objectNode, GraphRelation.ADDS));
            addReferenceAlias(referenceNodes, nodes, budget, entry.objectId(), objectNode);
        }

        for (RecipeInfo recipe : snapshot.recipes()) {
            var recipeNode = GraphIds.recipe(recipe.recipeId());
            putNode(nodes, budget, new GraphNode(recipeNode, GraphNodeType.RECIPE, recipe.sourceModId(), Map.of(
                    "recipeType", safe(recipe.recipeTypeId()),
                    "serializer", safe(recipe.serializerId()))));
            ensureModNode(nodes, budget, recipe.sourceModId());
            // Pack-provided recipes keep their node but get no ADDS edge.
            if (isModProvider(recipe.sourceModId())) {
                edges.add(new GraphEdge(GraphIds.mod(recipe.sourceModId()), recipeNode, GraphRelation.ADDS));
            }
            addReferenceAlias(referenceNodes, nodes, budget, recipe.recipeId(), recipeNode);
            // Each accepted item of each input gets its own INPUT edge, so an input with three
            // alternatives yields three edges.
            recipe.inputs().forEach(input -> input.acceptedItemIds().forEach(item -> {
                var itemNode = GraphIds.item(item);
                // Owner is the item's namespace, for example "create:cog" gives "create". This
                // later decides whether plain references may link here.
                putNode(nodes, budget, new GraphNode(itemNode, GraphNodeType.ITEM, namespace(item), Map.of("objectId", item)));
                edges.add(new GraphEdge(recipeNode, itemNode, GraphRelation.INPUT));
                addReferenceAlias(referenceNodes, nodes, budget, item, itemNode);
            }));
            // A recipe without an output item gets no OUTPUT edge.
            if (recipe.outputItemId() != null && !recipe.outputItemId().isBlank()) {
                var output = GraphIds.item(recipe.outputItemId());
                putNode(nodes, budget, new GraphNode(output, GraphNodeType.ITEM, namespace(recipe.outputItemId()), Map.of("objectId", recipe.outputItemId())));
                edges.add(new GraphEdge(recipeNode, output, GraphRelation.OUTPUT));
                addReferenceAlias(referenceNodes, nodes, budget, recipe.outputItemId(), output);
            }
        }

        for (TagInfo tag : snapshot.tags()) {
            var tagNode = GraphIds.tag(tag.registryId(), tag.tagId());
            // The empty owner means only '#' references can link to a tag.
            putNode(nodes, budget, new GraphNode(tagNode, GraphNodeType.TAG, "", Map.of(
                    "registry", safe(tag.registryId()),
                    "tagId", safe(tag.tagId()))));
            addReferenceAlias(referenceNodes, nodes, budget, tag.tagId(), tagNode);
            // Both spellings point at the tag node, so a '#' reference resolves through either.
            addReferenceAlias(referenceNodes, nodes, budget, "#" + tag.tagId(), tagNode);
            for (String member : tag.members()) {
                var memberNode = memberNodeId(tag.registryId(), member);
                putNode(nodes, budget, new GraphNode(memberNode, registryNodeType(tag.registryId()), namespace(member), Map.of("objectId", member)));
                // The edge points from member to tag.
                edges.add(new GraphEdge(memberNode, tagNode, GraphRelation.MEMBER_OF));
                addReferenceAlias(referenceNodes, nodes, budget, member, memberNode);
            }
        }

        for (ResourceInfo resource : snapshot.resources()) {
            // One logical node per key is shared by every provider's contribution node.
            var logicalNodeId = GraphIds.resource(resource.logicalKey());
            putNode(nodes, budget, new GraphNode(logicalNodeId, GraphNodeType.RESOURCE, "", Map.of(
                    "packType", safe(resource.packType()),
                    "namespace", safe(resource.namespace()),
                    "path", safe(resource.path()))));
            var contributionNodeId = GraphIds.resourceContribution(resource);
            putNode(nodes, budget, new GraphNode(contributionNodeId, GraphNodeType.RESOURCE, resource.providerModId(), Map.of(
                    "packType", safe(resource.packType()),
                    "namespace", safe(resource.namespace()),
                    "path", safe(resource.path()),
                    "provider", safe(resource.providerModId()),
                    "source", safe(resource.sourceFileName()),
                    "sha256", safe(resource.sha256()),
                    "effective", Boolean.toString(Boolean.TRUE.equals(resource.effective())))));
            if (isModProvider(resource.providerModId())) {
                ensureModNode(nodes, budget, resource.providerModId());
                edges.add(new GraphEdge(GraphIds.mod(resource.providerModId()), contributionNodeId, GraphRelation.PROVIDES));
            }
            edges.add(new GraphEdge(contributionNodeId, logicalNodeId,
                    Boolean.TRUE.equals(resource.effective()) ? GraphRelation.OVERRIDES : GraphRelation.REFERENCES));
        }

        for (LootInfo loot : snapshot.loot()) {
            var nodeId = GraphIds.loot(loot.lootTableId());
            putNode(nodes, budget, new GraphNode(nodeId, GraphNodeType.LOOT, loot.providerModId(), Map.of(
                    "category", safe(loot.category()),
                    "resourcePath", safe(loot.resourcePath()),
                    "pools", Integer.toString(loot.pools()))));
            ensureModNode(nodes, budget, loot.providerModId());
            if (isModProvider(loot.providerModId())) {
                edges.add(new GraphEdge(GraphIds.mod(loot.providerModId()), nodeId, GraphRelation.ADDS));
            }
            addReferenceAlias(referenceNodes, nodes, budget, loot.lootTableId(), nodeId);
            for (String reference : loot.references()) {
                // Plain namespaced references get a placeholder node. For example, "create:zinc"
                // gives "registry_ref:create:zinc".
                if (reference.contains(":") && !reference.startsWith("#")) {
                    var target = "registry_ref:" + reference;
                    putNode(nodes, budget, new GraphNode(target, GraphNodeType.REGISTRY_OBJECT, namespace(reference), Map.of("objectId", reference)));
                    edges.add(new GraphEdge(nodeId, target, GraphRelation.REFERENCES));
                }
            }
        }

        for (WorldgenInfo worldgen : snapshot.worldgen()) {
            var nodeId = GraphIds.worldgen(worldgen.registryType(), worldgen.objectId());
            putNode(nodes, budget, new GraphNode(nodeId, GraphNodeType.WORLDGEN, worldgen.providerModId(), Map.of(
                    "registryType", safe(worldgen.registryType()),
                    "objectId", safe(worldgen.objectId()),
                    "resourcePath", safe(worldgen.resourcePath()))));
            ensureModNode(nodes, budget, worldgen.providerModId());
            if (isModProvider(worldgen.providerModId())) {
                edges.add(new GraphEdge(GraphIds.mod(worldgen.providerModId()), nodeId, GraphRelation.GENERATES));
            }
            addReferenceAlias(referenceNodes, nodes, budget, worldgen.objectId(), nodeId);
        }

        // Runs after every section has added its nodes and aliases, so a reference can resolve to
        // objects from any section.
        for (LootInfo loot : snapshot.loot()) {
            var source = GraphIds.loot(loot.lootTableId());
            for (String reference : loot.references()) {
                linkUniqueReference(edges, nodes, referenceNodes, budget, source, reference);
            }
        }
        for (WorldgenInfo worldgen : snapshot.worldgen()) {
            var source = GraphIds.worldgen(worldgen.registryType(), worldgen.objectId());
            for (String reference : worldgen.references()) {
                linkUniqueReference(edges, nodes, referenceNodes, budget, source, reference);
            }
        }

        return new Graph(nodes.values(), edges,
                budget.droppedNodes > 0 || budget.droppedEdges > 0 || budget.droppedAliases > 0,
                budget.droppedNodes,
                budget.droppedEdges,
                budget.droppedAliases,
                budget.suppressedAmbiguousAliasTargets,
                referenceNodes.size(),
                effectiveLimits);
    }

    /**
     * Only indexes nodes that exist, so nodes dropped by the node cap get no alias. A new alias
     * past maxReferenceAliases is dropped, but existing aliases can still gain targets. With
     * maxAliasTargets 2, an alias already mapped to two nodes counts a third as suppressed.
     * Linking needs exactly one candidate, so such an alias stays unresolvable either way.
     */
    private static void addReferenceAlias(Map<String, List<String>> index, Map<String, GraphNode> nodes,
                                          BuildBudget budget, String alias, String nodeId) {
        if (alias == null || alias.isBlank() || nodeId == null || nodeId.isBlank() || !nodes.containsKey(nodeId)) {
            return;
        }
        List<String> values = index.get(alias);
        if (values == null) {
            if (index.size() >= budget.limits.maxReferenceAliases()) {
                budget.droppedAliases++;
                return;
            }
            values = new ArrayList<>();
            index.put(alias, values);
        }
        if (values.contains(nodeId)) {
            return;
        }
        if (values.size() >= budget.limits.maxAliasTargets()) {
            budget.suppressedAmbiguousAliasTargets++;
            return;
        }
        values.add(nodeId);
    }

    /**
     * Adds one REFERENCES edge only when the reference resolves to exactly one suitable node.
     * References with no colon, or in the "minecraft" namespace, are skipped.
     */
    private static void linkUniqueReference(Set<GraphEdge> edges, Map<String, GraphNode> nodes,
                                            Map<String, List<String>> index, BuildBudget budget,
                                            String source, String reference) {
        if (reference == null || reference.isBlank()) {
            return;
        }
        var lookup = reference.startsWith("#") ? reference.substring(1) : reference;
        var referencedNamespace = namespace(lookup);
        if (referencedNamespace.isBlank() || "minecraft".equals(referencedNamespace)) {
            return;
        }

        // The exact form is tried first. The '#'-stripped form is tried only when the exact one is
        // not unique; for plain references both lookups are the same.
        var candidates = index.getOrDefault(reference, List.of());
        if (candidates.size() != 1) {
            candidates = index.getOrDefault(lookup, List.of());
        }
        if (candidates.size() != 1) {
            return;
        }
        var target = candidates.get(0);
        var targetNode = nodes.get(target);
        if (targetNode == null) {
            return;
        }

        // A '#' reference may only target a tag. A plain one must target a node whose owner equals
        // its namespace, so "create:zinc" cannot link to a "pack:" resource.
        if (reference.startsWith("#")) {
            if (targetNode.type() != GraphNodeType.TAG) {
                return;
            }
        } else if (!referencedNamespace.equals(targetNode.sourceModId())) {
            return;
        }

        // Skips self-links, such as a worldgen entry naming its own id.
        if (!source.equals(target)) {
            edges.add(new GraphEdge(source, target, GraphRelation.REFERENCES));
        }
    }

    private static void ensureModNode(Map<String, GraphNode> nodes, BuildBudget budget, String sourceModId) {
        // Blank and "pack:" providers get no mod node.
        if (!isModProvider(sourceModId)) {
            return;
        }
        putNode(nodes, budget, new GraphNode(GraphIds.mod(sourceModId), GraphNodeType.MOD, sourceModId, Map.of()));
    }

    private static boolean isModProvider(String provider) {
        return provider != null && !provider.isBlank() && !provider.startsWith("pack:");
    }

    /**
     * Merging into an existing id never uses budget. A new node past maxNodes is dropped and
     * counted, so with maxNodes 1, a second distinct id raises droppedNodes to 1.
     */
    private static void putNode(Map<String, GraphNode> nodes, BuildBudget budget, GraphNode node) {
        var existing = nodes.get(node.id());
        if (existing != null) {
            nodes.put(node.id(), preferRicherNode(existing, node));
            return;
        }
        if (nodes.size() >= budget.limits.maxNodes()) {
            budget.droppedNodes++;
            return;
        }
        nodes.put(node.id(), node);
    }

    private static GraphNode preferRicherNode(GraphNode first, GraphNode second) {
        // The strict comparison keeps the first node on ties. A later node with more attributes
        // replaces the earlier one, type and owner included.
        return second.attributes().size() > first.attributes().size() ? second : first;
    }

    private static String registryNodeId(RegistryEntry entry) {
        return GraphIds.registryObject(entry.registryId(), entry.objectId());
    }

    private static String memberNodeId(String registryId, String objectId) {
        return GraphIds.registryObject(registryId, objectId);
    }

    /**
     * Matches the prefixes chosen by GraphIds.registryObject. Unlike that method, this switch
     * throws on a null registry id.
     */
    private static GraphNodeType registryNodeType(String registryId) {
        return switch (registryId) {
            case "minecraft:item" -> GraphNodeType.ITEM;
            case "minecraft:block" -> GraphNodeType.BLOCK;
            case "minecraft:entity_type" -> GraphNodeType.ENTITY;
            case "minecraft:fluid" -> GraphNodeType.FLUID;
            default -> GraphNodeType.REGISTRY_OBJECT;
        };
    }

    /**
     * Mutable counters shared by every helper in one build; limits stay at the defaults until
     * BudgetedEdgeSet replaces them.
     */
    private static final class BuildBudget {
        private GraphBuildLimits limits = GraphBuildLimits.defaults();
        private long droppedNodes;
        private long droppedEdges;
        private long droppedAliases;
        private long suppressedAmbiguousAliasTargets;
    }

    /**
     * Deduplicates equal edges and keeps first-insertion order, which becomes the graph's edge
     * order.
     */
    private static final class BudgetedEdgeSet extends LinkedHashSet<GraphEdge> {
        private final Map<String, GraphNode> nodes;
        private final BuildBudget budget;
        private final GraphBuildLimits limits;

        private BudgetedEdgeSet(Map<String, GraphNode> nodes, BuildBudget budget, GraphBuildLimits limits) {
            this.nodes = nodes;
            this.budget = budget;
            this.limits = limits;
            this.budget.limits = limits;
        }

        @Override
        public boolean add(GraphEdge edge) {
            if (edge == null) {
                return false;
            }
            // An edge touching a node that was never created, or was dropped by the cap, is
            // counted as dropped.
            if (!nodes.containsKey(edge.from()) || !nodes.containsKey(edge.to())) {
                budget.droppedEdges++;
                return false;
            }
            // At the cap, re-adding an existing edge is a silent no-op; only genuinely new edges
            // count as dropped.
            if (size() >= limits.maxEdges() && !contains(edge)) {
                budget.droppedEdges++;
                return false;
            }
            return super.add(edge);
        }
    }

    /**
     * For example, "create:cog" gives "create". A missing or leading colon gives "minecraft", and
     * null gives "unknown".
     */
    private static String namespace(String id) {
        if (id == null) {
            return "unknown";
        }
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon) : "minecraft";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
