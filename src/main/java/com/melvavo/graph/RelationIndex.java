/*
 * Indexes a list of graph edges three ways in one pass at construction: by source node id, by
 * target node id, and as a count per relation. Lookups read these frozen maps, and byRelation
 * rescans the whole edge list only when the count shows a match exists.
 */
package com.melvavo.graph;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class RelationIndex {
    private final List<GraphEdge> allEdges;
    private final Map<String, List<GraphEdge>> outgoing;
    private final Map<String, List<GraphEdge>> incoming;
    private final Map<GraphRelation, Integer> countsByRelation;

    public RelationIndex(List<GraphEdge> edges) {
        // A null edge list is treated as empty, so every lookup returns an empty list or zero.
        this.allEdges = edges == null ? List.of() : edges;
        Map<String, List<GraphEdge>> out = new TreeMap<>();
        Map<String, List<GraphEdge>> in = new TreeMap<>();
        Map<GraphRelation, Integer> counts = new EnumMap<>(GraphRelation.class);
        for (GraphEdge edge : allEdges) {
            // Each edge is filed under both its from and to ids in list order, so a self-loop
            // shows up in both directions for the same node.
            out.computeIfAbsent(edge.from(), ignored -> new ArrayList<>()).add(edge);
            in.computeIfAbsent(edge.to(), ignored -> new ArrayList<>()).add(edge);
            counts.merge(edge.relation(), 1, Integer::sum);
        }
        this.outgoing = freeze(out);
        this.incoming = freeze(in);
        this.countsByRelation = Map.copyOf(counts);
    }

    public List<GraphEdge> outgoing(String nodeId) {
        // An unknown id gets an empty list, not null.
        return outgoing.getOrDefault(nodeId, List.of());
    }

    public List<GraphEdge> incoming(String nodeId) {
        return incoming.getOrDefault(nodeId, List.of());
    }

    public int count(GraphRelation relation) {
        return countsByRelation.getOrDefault(relation, 0);
    }

    public List<GraphEdge> byRelation(GraphRelation relation) {
        // The stored count lets a relation with no edges skip the stream over all edges.
        if (count(relation) == 0) {
            return List.of();
        }
        return allEdges.stream()
                .filter(edge -> edge.relation() == relation)
                .toList();
    }

    private static Map<String, List<GraphEdge>> freeze(Map<String, List<GraphEdge>> source) {
        Map<String, List<GraphEdge>> result = new TreeMap<>();
        // Each list is copied to an immutable list so callers cannot alter the index.
        source.forEach((key, value) -> result.put(key, List.copyOf(value)));
        return Map.copyOf(result);
    }
}
