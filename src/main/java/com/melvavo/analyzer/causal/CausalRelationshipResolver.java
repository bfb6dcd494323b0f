/*
 * Post-processes a finished list of diagnostics in two passes: each diagnostic is enriched with
 * causal chains and evidence, then weak same-target duplicates are folded into a stronger
 * diagnostic. Enrichment draws on two sources. One is the diagnostic's own
 * related-pack-modification evidence. The other is a bounded reverse-dependency walk of the
 * knowledge graph, starting from graph nodes resolved from the diagnostic's targets. A worldgen
 * lookup is built once per call and shared by every enrichment, and all other state is local to a
 * single call. Diagnostics are rebuilt through copy only when evidence or suggestions actually
 * grew.
 */
package com.melvavo.analyzer.causal;

import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticActor;
import com.melvavo.diagnostics.DiagnosticCompatibility;
import com.melvavo.diagnostics.DiagnosticOutcome;
import com.melvavo.diagnostics.DiagnosticPriority;
import com.melvavo.diagnostics.Evidence;
import com.melvavo.graph.Graph;
import com.melvavo.graph.GraphEdge;
import com.melvavo.graph.GraphNode;
import com.melvavo.graph.GraphRelation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Final-report causal correlator.
 *
 * <p>It does not replace analyzers and does not remove strong incidents. It does two things only:
 * first, it writes evidence-backed dependency chains from symptoms to nearby pack modifications;
 * second, it collapses duplicated weak observations for the exact same resource target when a
 * stronger analyzer diagnostic already owns that target.
 */
public final class CausalRelationshipResolver {
  /**
   * Relations followed backwards: an edge from X into the current node with one of these relations
   * makes X a dependent. MEMBER_OF is handled separately, in the outgoing direction.
   */
  private static final Set<GraphRelation> INCOMING_DEPENDENCY_RELATIONS = Set.of(
      GraphRelation.REFERENCES,
      GraphRelation.INPUT,
      GraphRelation.REQUIRES,
      GraphRelation.USES);
  /**
   * Start nodes sit at depth 0 and are expanded; their dependents at depth 1 are expanded too;
   * nodes reached at depth 2 are recorded but not expanded. Dependents are therefore at most two
   * hops away.
   */
  private static final int MAX_GRAPH_DEPTH = 2;
  /**
   * Cap on the number of objects written into any single evidence entry.
   */
  private static final int MAX_CAUSAL_OBJECTS = 16;

  private CausalRelationshipResolver() {}

  /**
   * A null or empty input yields an empty list. A null graph is replaced by an empty one, so
   * enrichment then adds only pack-modification context. Output order follows input order.
   */
  public static List<Diagnostic> apply(List<Diagnostic> diagnostics, Graph graph) {
    if (diagnostics == null || diagnostics.isEmpty()) return List.of();
    Graph effectiveGraph = graph == null ? Graph.empty() : graph;
    // Built once here rather than per diagnostic, because it scans every graph node.
    GraphLookup graphLookup = GraphLookup.build(effectiveGraph);
    List<Diagnostic> enriched = diagnostics.stream()
        .map(diagnostic -> enrich(diagnostic, effectiveGraph, graphLookup))
        .toList();
    // Collapsing runs after enrichment, so a winner already carries its own causal evidence when
    // the collapsed-symptom summary is appended.
    return collapseWeakDuplicateSymptoms(enriched);
  }

  /**
   * Pack modification diagnostics are the causes being linked to, so they are returned untouched.
   * Any other diagnostic comes back as the same instance unless evidence or suggestions were
   * added.
   */
  private static Diagnostic enrich(Diagnostic diagnostic, Graph graph, GraphLookup graphLookup) {
    if (diagnostic == null || "pack_modification".equals(diagnostic.category())) {
      return diagnostic;
    }

    // Working copies, so the source lists stay unchanged and their sizes can be compared at the
    // end.
    List<Evidence> evidence = new ArrayList<>(diagnostic.evidence());
    List<String> suggestions = new ArrayList<>(diagnostic.suggestions());
    // The insertion-ordered set drops repeated chains and keeps pack chains ahead of graph chains.
    LinkedHashSet<String> chains = new LinkedHashSet<>();

    // Example trace: pack "p1" with a target link "minecraft:stone" on diagnostic "d7" yields the
    // chain "p1 -> minecraft:stone -> d7".
    List<String> relatedPackIds = evidenceObjects(diagnostic, "RELATED_PACK_MODIFICATION");
    if (!relatedPackIds.isEmpty()) {
      Map<String, List<String>> preciseTargetsByPack = relatedPackTargets(diagnostic);
      // These entries carry a domain prefix, so a fallback reads like "recipe|a:b,recipe|a:c".
      // Only the first four are used, and without any the subject label is used instead.
      List<String> fallbackTargets = causalTargets(diagnostic).stream().limit(4).toList();
      String fallbackTarget = fallbackTargets.isEmpty() ? subjectLabel(diagnostic) : String.join(",", fallbackTargets);
      for (String packId : relatedPackIds) {
        List<String> preciseTargets = preciseTargetsByPack.getOrDefault(packId, List.of());
        String target = preciseTargets.isEmpty()
            ? fallbackTarget
            : String.join(",", preciseTargets.stream().limit(4).toList());
        chains.add(packId + " -> " + target + " -> " + diagnostic.id());
      }
      LinkedHashSet<String> modificationSources = new LinkedHashSet<>();
      // The role is matched by its enum constant name, and actors without a non-blank modId are
      // ignored.
      for (DiagnosticActor actor : diagnostic.actors()) {
        if (actor.role().name().equals("MODIFICATION_SOURCE")
            && actor.modId() != null && !actor.modId().isBlank()) {
          modificationSources.add(actor.modId());
        }
      }
      // This evidence is added only inside the related-pack branch, and not at all when an entry
      // with this code is already present.
      if (!modificationSources.isEmpty()
          && evidence.stream().noneMatch(item -> "CAUSAL_MODIFICATION_SOURCE".equals(item.code()))) {
        evidence.add(new Evidence(
            "CAUSAL_MODIFICATION_SOURCE",
            "Pack/script source that changed the same object. This is causal context for the object state, not automatic blame for the remaining stale reference.",
            modificationSources.stream().toList()));
      }
    }

    // INFO diagnostics skip the graph walk entirely.
    GraphContext graphContext = diagnostic.priority() == DiagnosticPriority.INFO
        ? GraphContext.empty()
        : graphContext(diagnostic, graph, graphLookup);
    if (!graphContext.dependentNodes().isEmpty()) {
      evidence.add(new Evidence(
          "CAUSAL_DEPENDENT_OBJECTS",
          "Objects in the knowledge graph that directly or transitively depend on the affected target.",
          graphContext.dependentNodes().stream().limit(MAX_CAUSAL_OBJECTS).toList()));
      if (!graphContext.dependentProviders().isEmpty()) {
        evidence.add(new Evidence(
            "CAUSAL_DEPENDENT_PROVIDERS",
            "Providers of graph objects that depend on the affected target. Dependency does not by itself prove fault.",
            graphContext.dependentProviders().stream().limit(MAX_CAUSAL_OBJECTS).toList()));
      }
      // Each source list is capped at MAX_CAUSAL_OBJECTS, and the merged chain set is capped again
      // when written.
      graphContext.chains().stream().limit(MAX_CAUSAL_OBJECTS).forEach(chains::add);
      addUniqueSuggestion(suggestions,
          "Inspect the listed dependent object/provider before restoring or replacing the affected target; it may be the remaining stale consumer.");
    }

    if (!chains.isEmpty()) {
      evidence.add(new Evidence(
          "CAUSAL_CHAIN",
          "Evidence-backed causal/context chain assembled from exact target correlation and knowledge-graph dependencies.",
          chains.stream().limit(MAX_CAUSAL_OBJECTS).toList()));
    }

    // The lists only ever grow, so equal sizes mean nothing was added and the original instance
    // can be returned.
    if (evidence.size() == diagnostic.evidence().size()
        && suggestions.size() == diagnostic.suggestions().size()) {
      return diagnostic;
    }
    return copy(diagnostic, evidence, suggestions);
  }

  /**
   * Breadth-first walk from the resolved start nodes. Each queue entry carries its root and the
   * chain text back to that root, so every dependent gets a readable path.
   */
  private static GraphContext graphContext(Diagnostic diagnostic, Graph graph, GraphLookup graphLookup) {
    if (graph.nodes().isEmpty() || graph.edges().isEmpty()) return GraphContext.empty();
    Set<String> startNodes = resolveGraphNodes(diagnostic, graph, graphLookup);
    if (startNodes.isEmpty()) return GraphContext.empty();

    LinkedHashSet<String> dependents = new LinkedHashSet<>();
    LinkedHashSet<String> providers = new LinkedHashSet<>();
    LinkedHashSet<String> chains = new LinkedHashSet<>();
    // Seeding visited with the start nodes keeps them from being re-enqueued. A node reached by
    // several paths records one chain per path but is expanded only once, from the first path that
    // reached it.
    Set<String> visited = new LinkedHashSet<>(startNodes);
    Deque<Traversal> queue = new ArrayDeque<>();
    for (String start : startNodes) {
      queue.add(new Traversal(start, start, 0, start));
    }

    while (!queue.isEmpty()) {
      Traversal current = queue.removeFirst();
      if (current.depth() >= MAX_GRAPH_DEPTH) continue;

      // An incoming dependency edge means the edge's source node depends on the current node.
      for (GraphEdge edge : graph.relationIndex().incoming(current.nodeId())) {
        if (!INCOMING_DEPENDENCY_RELATIONS.contains(edge.relation())) continue;
        registerDependent(edge.from(), current.rootTarget(), current.depth() + 1, current.path(), graph,
            dependents, providers, chains, visited, queue);
      }

      // Outgoing MEMBER_OF edges are followed forward: the group the current node belongs to
      // counts as a dependent.
      for (GraphEdge edge : graph.relationIndex().outgoing(current.nodeId())) {
        if (edge.relation() != GraphRelation.MEMBER_OF) continue;
        registerDependent(edge.to(), current.rootTarget(), current.depth() + 1, current.path(), graph,
            dependents, providers, chains, visited, queue);
      }
    }
    return new GraphContext(dependents, providers, chains);
  }

  /**
   * Records a dependent, its provider mod and its chain, and enqueues it only the first time it is
   * seen. Example: start "item:a" with dependent "recipe:b" gives "recipe:b -> item:a"; the next
   * hop "recipe:c" gives "recipe:c -> recipe:b -> item:a".
   */
  private static void registerDependent(
      String dependentNodeId,
      String rootTarget,
      int depth,
      String currentPath,
      Graph graph,
      Set<String> dependents,
      Set<String> providers,
      Set<String> chains,
      Set<String> visited,
      Deque<Traversal> queue) {
    // Only the walk's own root is excluded. Another start node can still be listed as a dependent,
    // but it is already visited and is not expanded again.
    if (dependentNodeId == null || dependentNodeId.isBlank() || dependentNodeId.equals(rootTarget)) return;
    dependents.add(dependentNodeId);
    graph.nodeIndex().find(dependentNodeId).ifPresent(node -> {
      if (node.sourceModId() != null && !node.sourceModId().isBlank()) providers.add(node.sourceModId());
    });
    String path = dependentNodeId + " -> " + currentPath;
    chains.add(path);
    // Set.add returns false for an id already seen, which is what limits expansion to one path per
    // node.
    if (visited.add(dependentNodeId)) {
      queue.addLast(new Traversal(dependentNodeId, rootTarget, depth, path));
    }
  }

  /**
   * Maps each raw target to graph ids by prefixes chosen from category and operation, keeping only
   * ids present in the node index. One target can resolve under several prefixes. Example:
   * category "recipe" with target " Minecraft:Stone " checks "recipe:minecraft:stone".
   */
  private static Set<String> resolveGraphNodes(Diagnostic diagnostic, Graph graph, GraphLookup graphLookup) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    String category = normalize(diagnostic.category());
    String operation = normalize(diagnostic.operationType());
    for (String raw : rawTargets(diagnostic)) {
      String target = normalize(raw);
      if (target.isBlank()) continue;
      if (category.contains("recipe") || operation.contains("recipe")) addIfPresent(result, graph, "recipe:" + target);
      if (category.contains("loot") || operation.contains("loot")) addIfPresent(result, graph, "loot:" + target);
      if (category.contains("worldgen") || operation.contains("worldgen") || operation.contains("structure_set")) {
        String type = worldgenType(diagnostic);
        if (!type.isBlank()) addIfPresent(result, graph, "worldgen:" + type + ":" + target);
        // Result is shared across all targets, so this unique-object fallback applies only while
        // nothing at all has resolved yet. An objectId held by more than one worldgen node is
        // treated as ambiguous and skipped.
        if (result.isEmpty()) {
          List<String> candidates = graphLookup.worldgenByObject().getOrDefault(target, List.of());
          if (candidates.size() == 1) result.add(candidates.get(0));
        }
      }
      // Operation may merely contain "item" or "block", whereas category must equal it exactly.
      if (operation.contains("item") || category.equals("item")) addIfPresent(result, graph, "item:" + target);
      if (operation.contains("block") || category.equals("block")) addIfPresent(result, graph, "block:" + target);
    }
    // Tag nodes come from the objects list, independent of the targets read above.
    for (String object : diagnostic.objects()) {
      String value = normalize(object);
      if (!value.startsWith("tag:")) continue;
      String graphId = tagGraphNodeId(value);
      if (!graphId.isBlank()) addIfPresent(result, graph, graphId);
    }
    return result;
  }

  private static void addIfPresent(Set<String> result, Graph graph, String nodeId) {
    if (graph.nodeIndex().contains(nodeId)) result.add(nodeId);
  }

  /**
   * Example: "tag:item:logs" gives registry "item" and tag "logs", hence
   * "tag:minecraft:item:logs". A value already starting "tag:minecraft:" is returned as is.
   * "tag:item" and "tag:item:" have no usable split and give "".
   */
  private static String tagGraphNodeId(String value) {
    String remainder = value.substring("tag:".length());
    if (remainder.startsWith("minecraft:")) return "tag:" + remainder;
    int split = remainder.indexOf(':');
    if (split <= 0 || split >= remainder.length() - 1) return "";
    String registry = remainder.substring(0, split);
    String tagId = remainder.substring(split + 1);
    return "tag:minecraft:" + registry + ":" + tagId;
  }

  /**
   * A diagnostic joins one group for each of its causal target keys, so it may appear in several
   * groups.
   */
  private static List<Diagnostic> collapseWeakDuplicateSymptoms(List<Diagnostic> diagnostics) {
    Map<String, List<Diagnostic>> byTarget = new LinkedHashMap<>();
    for (Diagnostic diagnostic : diagnostics) {
      if (diagnostic == null || "pack_modification".equals(diagnostic.category())) continue;
      for (String key : causalTargets(diagnostic)) {
        byTarget.computeIfAbsent(key, ignored -> new ArrayList<>()).add(diagnostic);
      }
    }

    Map<String, LinkedHashSet<String>> collapsedByWinner = new LinkedHashMap<>();
    Set<String> suppressed = new LinkedHashSet<>();
    for (List<Diagnostic> group : byTarget.values()) {
      if (group.size() < 2) continue;
      Diagnostic winner = group.stream().max(Comparator.comparingInt(CausalRelationshipResolver::strength)).orElse(null);
      // Only MEDIUM or higher can absorb others, and a winner with the top strength that is weaker
      // than that leaves the whole group intact.
      if (winner == null || !isStrong(winner)) continue;
      for (Diagnostic candidate : group) {
        // A candidate already suppressed through another group is skipped, so it is folded into
        // exactly one winner. Winners are MEDIUM or higher and candidates must be INFO or LOW, so
        // a winner is never suppressed.
        if (candidate.id().equals(winner.id()) || suppressed.contains(candidate.id())) continue;
        if (!sameDomain(winner, candidate) || !isCollapsible(candidate)) continue;
        // The full target sets must match, not just this key. A weak diagnostic with one extra
        // target stays a separate finding.
        if (!causalTargets(winner).equals(causalTargets(candidate))) continue;
        suppressed.add(candidate.id());
        // Summary format is "id|operationType|outcome|priority", with null operation or outcome
        // written as empty.
        collapsedByWinner.computeIfAbsent(winner.id(), ignored -> new LinkedHashSet<>())
            .add(candidate.id() + "|" + safe(candidate.operationType()) + "|" + safe(candidate.outcome() == null ? null : candidate.outcome().name()) + "|" + candidate.priority().name());
      }
    }
    // When nothing is suppressed the list is returned unchanged, as an immutable copy.
    if (suppressed.isEmpty()) return List.copyOf(diagnostics);

    List<Diagnostic> result = new ArrayList<>();
    for (Diagnostic diagnostic : diagnostics) {
      if (suppressed.contains(diagnostic.id())) continue;
      Set<String> collapsed = collapsedByWinner.get(diagnostic.id());
      if (collapsed == null || collapsed.isEmpty()) {
        result.add(diagnostic);
        continue;
      }
      List<Evidence> evidence = new ArrayList<>(diagnostic.evidence());
      evidence.add(new Evidence(
          "CAUSAL_COLLAPSED_SYMPTOMS",
          "Lower-priority observations for the exact same target were folded into this stronger diagnostic to reduce duplicate noise.",
          collapsed.stream().limit(MAX_CAUSAL_OBJECTS).toList()));
      List<String> suggestions = new ArrayList<>(diagnostic.suggestions());
      addUniqueSuggestion(suggestions, "Use this diagnostic as the primary investigation entry; weaker same-target observations are retained as causal evidence instead of separate findings.");
      result.add(copy(diagnostic, evidence, suggestions));
    }
    return List.copyOf(result);
  }

  private static boolean isStrong(Diagnostic diagnostic) {
    return diagnostic.priority() == DiagnosticPriority.CRITICAL
        || diagnostic.priority() == DiagnosticPriority.HIGH
        || diagnostic.priority() == DiagnosticPriority.MEDIUM;
  }

  /**
   * Only INFO or LOW diagnostics whose outcome is missing, OBSERVATION or RECOVERED can be folded
   * away, so FAILURE and DEGRADED always stay visible.
   */
  private static boolean isCollapsible(Diagnostic diagnostic) {
    if (diagnostic.priority() != DiagnosticPriority.INFO && diagnostic.priority() != DiagnosticPriority.LOW) return false;
    return diagnostic.outcome() == null
        || diagnostic.outcome() == DiagnosticOutcome.OBSERVATION
        || diagnostic.outcome() == DiagnosticOutcome.RECOVERED;
  }

  /**
   * Priority steps of 10 exceed the largest outcome bonus of 4, so outcome only breaks ties within
   * one priority. For example, HIGH+FAILURE is 44, while LOW+FAILURE is 24, below plain MEDIUM at
   * 30.
   */
  private static int strength(Diagnostic diagnostic) {
    int priority = switch (diagnostic.priority()) {
      case CRITICAL -> 50;
      case HIGH -> 40;
      case MEDIUM -> 30;
      case LOW -> 20;
      case INFO -> 10;
    };
    int outcome = diagnostic.outcome() == null ? 0 : switch (diagnostic.outcome()) {
      case FAILURE -> 4;
      case DEGRADED -> 3;
      case RECOVERED -> 2;
      case OBSERVATION -> 1;
    };
    return priority + outcome;
  }

  private static boolean sameDomain(Diagnostic first, Diagnostic second) {
    return domain(first).equals(domain(second));
  }

  /**
   * The first match wins, so an operation containing both "recipe" and "loot" counts as recipe.
   * Otherwise the normalized category is used, and a blank result gives no causal targets.
   */
  private static String domain(Diagnostic diagnostic) {
    String category = normalize(diagnostic.category());
    String operation = normalize(diagnostic.operationType());
    if (category.contains("recipe") || operation.contains("recipe")) return "recipe";
    if (category.contains("loot") || operation.contains("loot")) return "loot";
    if (category.contains("worldgen") || operation.contains("worldgen") || operation.contains("structure_set")) return "worldgen";
    if (category.contains("tag") || operation.contains("tag")) return "tag";
    if (category.contains("resource") || operation.contains("resource")) return "resource";
    return category;
  }

  /**
   * Keys look like "recipe|minecraft:stone". Prefixing with the domain keeps equal ids from
   * different domains in separate groups.
   */
  private static Set<String> causalTargets(Diagnostic diagnostic) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    String domain = domain(diagnostic);
    if (domain.isBlank()) return result;
    for (String target : rawTargets(diagnostic)) {
      String value = normalize(target);
      if (!value.isBlank()) result.add(domain + "|" + value);
    }
    return result;
  }

  /**
   * Occurrence targets take precedence over the subject id, and they are returned unnormalized.
   */
  private static List<String> rawTargets(Diagnostic diagnostic) {
    if (diagnostic.occurrence() != null && !diagnostic.occurrence().affectedTargets().isEmpty()) {
      return diagnostic.occurrence().affectedTargets();
    }
    if (diagnostic.subject() != null && diagnostic.subject().present()) return List.of(diagnostic.subject().id());
    return List.of();
  }

  /**
   * Order matters because these are substring tests: "structure_set" and "dimension_type" must be
   * checked before "structure" and "dimension", which they contain.
   */
  private static String worldgenType(Diagnostic diagnostic) {
    String operation = normalize(diagnostic.operationType());
    String subjectType = diagnostic.subject() == null ? "" : normalize(diagnostic.subject().type());
    String combined = operation + " " + subjectType;
    if (combined.contains("structure_set")) return "structure_set";
    if (combined.contains("configured_feature")) return "configured_feature";
    if (combined.contains("placed_feature")) return "placed_feature";
    if (combined.contains("template_pool")) return "template_pool";
    if (combined.contains("processor_list")) return "processor_list";
    if (combined.contains("dimension_type")) return "dimension_type";
    if (combined.contains("dimension")) return "dimension";
    if (combined.contains("biome")) return "biome";
    if (combined.contains("structure")) return "structure";
    return "";
  }

  /**
   * Parses "pack :: target" links. For example, "mypack :: minecraft:stone" maps pack "mypack" to
   * "minecraft:stone". Links without the separator, or with it at the start, are skipped, and
   * targets are deduplicated per pack.
   */
  private static Map<String, List<String>> relatedPackTargets(Diagnostic diagnostic) {
    Map<String, LinkedHashSet<String>> mutable = new LinkedHashMap<>();
    for (Evidence evidence : diagnostic.evidence()) {
      if (!"RELATED_PACK_MODIFICATION_TARGET_LINKS".equals(evidence.code())) continue;
      for (String rawLink : evidence.objects()) {
        if (rawLink == null || rawLink.isBlank()) continue;
        int split = rawLink.indexOf(" :: ");
        if (split <= 0) continue;
        String packId = rawLink.substring(0, split).trim();
        String target = rawLink.substring(split + " :: ".length()).trim();
        if (packId.isBlank() || target.isBlank()) continue;
        mutable.computeIfAbsent(packId, ignored -> new LinkedHashSet<>()).add(target);
      }
    }
    Map<String, List<String>> result = new LinkedHashMap<>();
    mutable.forEach((key, value) -> result.put(key, value.stream().toList()));
    return result;
  }

  /**
   * Objects are merged across every evidence entry with the code, deduplicated, and null or blank
   * values are dropped.
   */
  private static List<String> evidenceObjects(Diagnostic diagnostic, String code) {
    LinkedHashSet<String> values = new LinkedHashSet<>();
    for (Evidence evidence : diagnostic.evidence()) {
      if (code.equals(evidence.code())) values.addAll(evidence.objects());
    }
    return values.stream().filter(value -> value != null && !value.isBlank()).toList();
  }

  /**
   * The subject's present flag is not checked here, only whether it is null.
   */
  private static String subjectLabel(Diagnostic diagnostic) {
    return diagnostic.subject() == null
        ? "affected-object"
        : diagnostic.subject().type() + ":" + diagnostic.subject().id();
  }

  private static void addUniqueSuggestion(List<String> suggestions, String suggestion) {
    if (!suggestions.contains(suggestion)) suggestions.add(suggestion);
  }

  /**
   * Locale.ROOT keeps lowercasing independent of the default locale, so keys compare the same
   * everywhere.
   */
  private static String normalize(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
  }

  private static String safe(String value) {
    return value == null ? "" : value;
  }

  /**
   * Rebuilds the diagnostic with only evidence and suggestions replaced. Mods and confidence are
   * taken through the compatibility accessors.
   */
  private static Diagnostic copy(Diagnostic source, List<Evidence> evidence, List<String> suggestions) {
    return new Diagnostic(
        source.id(),
        source.title(),
        source.description(),
        source.severity(),
        source.objects(),
        DiagnosticCompatibility.legacyMods(source),
        source.actors(),
        source.impact(),
        evidence,
        DiagnosticCompatibility.legacyConfidence(source),
        source.issueConfidence(),
        source.attributionConfidence(),
        source.attributionStatus(),
        source.outcome(),
        source.category(),
        source.sourceSeverity(),
        source.priority(),
        source.impactScope(),
        source.operationType(),
        source.subject(),
        source.occurrence(),
        suggestions);
  }

  /**
   * Queue entry: rootTarget is the start node this walk came from, and path is the chain text from
   * nodeId back to that root.
   */
  private record Traversal(String nodeId, String rootTarget, int depth, String path) {}

  private record GraphContext(
      Set<String> dependentNodes,
      Set<String> dependentProviders,
      Set<String> chains) {
    private static GraphContext empty() {
      return new GraphContext(Set.of(), Set.of(), Set.of());
    }
  }
  /**
   * Maps the normalized objectId attribute of each worldgen node to the node ids carrying it. It
   * is used only as the unique-match fallback when resolving worldgen targets.
   */
  private record GraphLookup(Map<String, List<String>> worldgenByObject) {
    private static GraphLookup build(Graph graph) {
      if (graph == null || graph.nodes().isEmpty()) return new GraphLookup(Map.of());
      Map<String, List<String>> mutable = new LinkedHashMap<>();
      for (GraphNode node : graph.nodes()) {
        if (!node.id().startsWith("worldgen:")) continue;
        String objectId = normalize(node.attributes().get("objectId"));
        if (objectId.isBlank()) continue;
        mutable.computeIfAbsent(objectId, ignored -> new ArrayList<>()).add(node.id());
      }
      Map<String, List<String>> frozen = new LinkedHashMap<>();
      mutable.forEach((key, value) -> frozen.put(key, List.copyOf(value)));
      return new GraphLookup(Map.copyOf(frozen));
    }
  }
}
