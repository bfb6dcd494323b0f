/*
 * Builds a plain-text explanation for a user-typed target from three sources: the scanned mod
 * list, the object graph and the diagnostic store. explain first parses the text into a
 * TargetSpec. It then looks for a matching mod, resolves at most one graph node through findNode
 * and nodeMatches, and gathers diagnostics related to the node id or the parsed id. Each source
 * appends to one shared list of lines, and the result is reported as not found when only the
 * diagnostics count line was added.
 */
package com.melvavo.explain;

import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.diagnostics.DiagnosticRelations;
import com.melvavo.diagnostics.DiagnosticStore;
import com.melvavo.graph.Graph;
import com.melvavo.graph.GraphEdge;
import com.melvavo.graph.GraphIds;
import com.melvavo.graph.GraphNode;
import com.melvavo.graph.GraphNodeType;
import com.melvavo.model.mod.ModInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class WhyService {
    /**
     * Returns a "No scan data" result before any parsing when there is no snapshot. A null graph
     * skips the graph section, and null diagnostics make the count zero.
     */
    public WhyResult explain(String rawTarget, ModpackSnapshot snapshot, Graph graph, DiagnosticStore diagnostics) {
        if (snapshot == null) return new WhyResult(rawTarget == null ? "" : rawTarget, "No scan data", List.of("Run /melvavo scan first."));
        TargetSpec target = TargetSpec.parse(rawTarget);
        String id = target.relationTarget();
        List<String> lines = new ArrayList<>();
        // Takes the first mod accepted by TargetSpec.matchesMod, so only unhinted or mod-hinted
        // targets can add mod lines.
        var mod = snapshot.mods().stream().filter(m -> target.matchesMod(m.modId())).findFirst();
        if (mod.isPresent()) {
            ModInfo m = mod.get(); lines.add("Type: mod"); lines.add("Name: " + m.displayName()); lines.add("Version: " + m.version()); lines.add("Dependencies: " + m.dependencies().size());
        }
        GraphNode node = findNode(graph, target);
        if (node != null) {
            lines.add("Graph type: " + node.type());
            if (node.sourceModId() != null && !node.sourceModId().isBlank()) lines.add("Provider: " + node.sourceModId());
            List<GraphEdge> out = graph.relationIndex().outgoing(node.id());
            List<GraphEdge> in = graph.relationIndex().incoming(node.id());
            // The counts cover every edge, but only the first six in each direction are listed, so
            // a node with 20 outgoing edges prints 20 and six arrow lines.
            lines.add("Outgoing relations: " + out.size()); out.stream().limit(6).forEach(e -> lines.add("  " + e.relation() + " -> " + e.to()));
            lines.add("Incoming relations: " + in.size()); in.stream().limit(6).forEach(e -> lines.add("  " + e.relation() + " <- " + e.from()));
        }
        // With no node, diagnostics are matched against the parsed id and an empty provider; with
        // a node, against the node id and its source mod.
        String diagnosticTarget = node == null ? id : node.id();
        String sourceModId = node == null ? "" : node.sourceModId();
        // The second clause also accepts diagnostics tied to the parsed id when it differs from
        // the resolved node id.
        var related = diagnostics == null ? List.<Diagnostic>of() : diagnostics.all().stream()
                .filter(d -> DiagnosticRelations.relatedToTarget(d, diagnosticTarget, sourceModId)
                        || (!id.equals(diagnosticTarget) && DiagnosticRelations.relatedToTarget(d, id, sourceModId))).toList();
        lines.add("Diagnostics: " + related.size());
        // Only the first six related diagnostics are detailed, while the count line above reports
        // them all.
        for (Diagnostic d : related.stream().limit(6).toList()) {
            // Locale.ROOT keeps a decimal point whatever the system locale, so a score of 0.8
            // prints as 0.80.
            String confidence = "issue=" + d.issueConfidence().label() + " " + String.format(Locale.ROOT,"%.2f", d.issueConfidence().score());
            confidence += ", attributionStatus=" + d.attributionStatus().name();
            if (d.attributionConfidence() != null) confidence += ", attribution=" + d.attributionConfidence().label() + " " + String.format(Locale.ROOT,"%.2f", d.attributionConfidence().score());
            // Each optional part is either empty or starts with a comma and space, so absent
            // fields leave no stray separators in the line built below.
            String status = d.outcome() == null ? "" : ", outcome=" + d.outcome().name();
            String scope = d.impactScope() == null ? "" : ", scope=" + d.impactScope().name();
            String op = d.operationType() == null ? "" : ", operation=" + d.operationType();
            String subj = d.subject() == null ? "" : ", subject=" + d.subject().type() + ":" + d.subject().id();
            String occ = "";
            if (d.occurrence() != null) {
                occ = ", occurrences=" + d.occurrence().count();
                occ += d.occurrence().affectedTargetCount() == null ? ", affectedTargets=unknown" : ", affectedTargets=" + d.occurrence().affectedTargetCount();
            }
            lines.add("  [" + d.severity() + "/priority=" + d.priority() + "] " + d.title() + " (category=" + d.category() + ", " + confidence + status + scope + op + subj + occ + ")");
            String actors = DiagnosticAttribution.summary(d);
            // A dash summary is treated as no actors, and the actor lines are skipped.
            if (!"—".equals(actors)) {
                lines.add("    Actors: " + actors);
                List<String> primaryActors = DiagnosticAttribution.primaryActorIds(d);
                List<String> rootActors = DiagnosticAttribution.rootCauseActorIds(d);
                if (!primaryActors.isEmpty()) lines.add("    Primary actors: " + String.join(", ", primaryActors));
                if (!rootActors.isEmpty()) lines.add("    Root-cause actors: " + String.join(", ", rootActors));
            }
            // Role-code evidence is printed only when the query names this diagnostic by its id,
            // ignoring case.
            if (d.id().equalsIgnoreCase(id)) {
                d.evidence().stream()
                        .filter(e -> DiagnosticAttribution.isRoleCode(e.code()))
                        .forEach(e -> lines.add("    " + e.code() + ": " + String.join(", ", e.objects())));
            }
        }
        // The diagnostics count line is always present by now, so a list holding only that line
        // means no mod, node or related diagnostic matched.
        if (lines.isEmpty() || (lines.size()==1 && lines.getFirst().startsWith("Diagnostics:"))) return new WhyResult(id, "Not found", List.of("No indexed object, mod or diagnostic matched: " + id));
        return new WhyResult(id, "WHY: " + id, lines);
    }

    /**
     * Tries the canonical id in the node index first. Otherwise it scans every node, filtered by
     * the hinted type when there is one, and returns a node only on exactly one match, so
     * ambiguous names give null rather than an arbitrary pick.
     */
    private static GraphNode findNode(Graph graph, TargetSpec target) {
        if (graph == null || target == null) return null;
        if (!target.canonicalGraphId().isBlank()) {
            GraphNode exact = graph.nodeIndex().find(target.canonicalGraphId()).orElse(null);
            if (exact != null) return exact;
        }
        String raw = target.lookupValue();
        // Returning on a blank value also keeps the empty attribute defaults in nodeMatches from
        // matching.
        if (raw.isBlank()) return null;
        List<GraphNode> matches = graph.nodes().stream()
                .filter(node -> target.graphType() == null || node.type() == target.graphType())
                .filter(node -> nodeMatches(node, raw)).toList();
        return matches.size() == 1 ? matches.get(0) : null;
    }

    /**
     * Compares case-insensitively against the node id, its logical object id, the objectId
     * attribute and the tagId attribute with or without a leading hash, so "c:ingots" and
     * "#c:ingots" both match a node whose tagId is "c:ingots".
     */
    private static boolean nodeMatches(GraphNode node, String raw) {
        if (node == null || raw == null) return false;
        if (node.id().equalsIgnoreCase(raw)) return true;
        if (GraphIds.logicalObjectId(node.id()).equalsIgnoreCase(raw)) return true;
        String objectId = node.attributes().getOrDefault("objectId", "");
        if (objectId.equalsIgnoreCase(raw)) return true;
        String tag = node.attributes().getOrDefault("tagId", "");
        return tag.equalsIgnoreCase(raw) || ("#" + tag).equalsIgnoreCase(raw);
    }

    /**
     * Pairs each prefix word with the graph node type that a hinted query is restricted to;
     * REGISTRY maps to REGISTRY_OBJECT.
     */
    private enum Hint {
        MOD("mod", GraphNodeType.MOD), ITEM("item", GraphNodeType.ITEM), BLOCK("block", GraphNodeType.BLOCK),
        ENTITY("entity", GraphNodeType.ENTITY), FLUID("fluid", GraphNodeType.FLUID), RECIPE("recipe", GraphNodeType.RECIPE),
        TAG("tag", GraphNodeType.TAG), RESOURCE("resource", GraphNodeType.RESOURCE), LOOT("loot", GraphNodeType.LOOT),
        WORLDGEN("worldgen", GraphNodeType.WORLDGEN), REGISTRY("registry", GraphNodeType.REGISTRY_OBJECT);
        private final String prefix; private final GraphNodeType type;
        Hint(String p, GraphNodeType t) { prefix = p; type = t; }
    }

    /**
     * relationTarget is the id reported and used for diagnostics, and canonicalGraphId is the
     * exact node index key or empty. lookupValue is the text for scanning nodes and matching mods,
     * and graphType is an optional type filter.
     */
    private record TargetSpec(String relationTarget, String canonicalGraphId, String lookupValue, GraphNodeType graphType) {
        private static TargetSpec parse(String raw) {
            String input = raw == null ? "" : raw.trim();
            if (input.isBlank()) return new TargetSpec("", "", "", null);
            String lower = input.toLowerCase(Locale.ROOT);
            // A leading hash means a tag query with no canonical id, so the node can only be found
            // by scanning tag nodes.
            if (input.startsWith("#")) {
                String value = input.substring(1).trim();
                return new TargetSpec(value, "", value, GraphNodeType.TAG);
            }
            // Space forms such as "item stone" are checked for every hint before colon forms such
            // as "item:minecraft:stone". Matching uses the lowercased text, but the value is cut
            // from the original input, so its case is kept.
            for (Hint hint : Hint.values()) {
                String prefix = hint.prefix + " ";
                if (lower.startsWith(prefix)) return hinted(hint, input.substring(prefix.length()).trim(), false);
            }
            for (Hint hint : Hint.values()) {
                String prefix = hint.prefix + ":";
                if (lower.startsWith(prefix)) return hinted(hint, input.substring(prefix.length()).trim(), true);
            }
            // Any other input is used as typed for every role, with no type filter.
            return new TargetSpec(input, "", input, null);
        }

        /**
         * Tags, worldgen and registry objects get a canonical id only in colon form and only when
         * the matching GraphIds parser accepts it. For example, "tag c:ingots" leaves the
         * canonical id empty and is resolved by scanning.
         */
        private static TargetSpec hinted(Hint hint, String value, boolean fromColonForm) {
            String typed = value == null ? "" : value;
            String canonical = switch (hint) {
                case MOD -> GraphIds.mod(typed);
                case ITEM -> GraphIds.item(typed);
                case BLOCK -> GraphIds.block(typed);
                case ENTITY -> GraphIds.entity(typed);
                case FLUID -> GraphIds.fluid(typed);
                case RECIPE -> GraphIds.recipe(typed);
                case RESOURCE -> GraphIds.resource(typed);
                case LOOT -> GraphIds.loot(typed);
                case TAG -> fromColonForm && GraphIds.parseTag("tag:" + typed).isPresent() ? "tag:" + typed : "";
                case WORLDGEN -> fromColonForm && GraphIds.parseWorldgen("worldgen:" + typed).isPresent() ? "worldgen:" + typed : "";
                case REGISTRY -> fromColonForm && GraphIds.parseRegistry("registry:" + typed).isPresent() ? "registry:" + typed : "";
            };
            // When a canonical id exists, it becomes the relation target and its logical object id
            // becomes the lookup value; otherwise the typed value fills both.
            return new TargetSpec(canonical.isBlank() ? typed : canonical,
                    canonical, canonical.isBlank() ? typed : GraphIds.logicalObjectId(canonical), hint.type);
        }

        /**
         * A mod hint matches on the lookup value, an unhinted query matches on the raw text, and
         * any other hint never matches a mod.
         */
        private boolean matchesMod(String modId) {
            if (modId == null) return false;
            if (graphType == GraphNodeType.MOD) return lookupValue.equalsIgnoreCase(modId);
            return graphType == null && relationTarget.equalsIgnoreCase(modId);
        }
    }
}
