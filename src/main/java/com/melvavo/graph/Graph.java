/*
 * Holds one built graph: its nodes and edges, lookup indexes built from them, and the counters and
 * limits from the build. The constructor copies both collections, builds a NodeIndex and a
 * RelationIndex from those copies, raises negative counters to zero and falls back to default
 * limits when given null. Fields are never reassigned after construction.
 */
package com.melvavo.graph;

import java.util.Collection;
import java.util.List;

public final class Graph {
    private final List<GraphNode> nodes;
    private final List<GraphEdge> edges;
    private final NodeIndex nodeIndex;
    private final RelationIndex relationIndex;
    /**
     * Taken as passed in rather than worked out from the counters, so callers decide what counts
     * as truncated.
     */
    private final boolean truncated;
    private final long droppedNodes;
    private final long droppedEdges;
    private final long droppedAliases;
    private final long suppressedAmbiguousAliasTargets;
    private final int referenceAliases;
    private final GraphBuildLimits limits;

    public Graph(Collection<GraphNode> nodes, Collection<GraphEdge> edges) {
        // Short form for graphs built without a budget: not truncated, all counters zero, default
        // limits.
        this(nodes, edges, false, 0, 0, 0, 0, 0, GraphBuildLimits.defaults());
    }

        public Graph(Collection<GraphNode> nodes, Collection<GraphEdge> edges, boolean truncated, long droppedNodes, long droppedEdges, long droppedAliases, long suppressedAmbiguousAliasTargets, int referenceAliases, GraphBuildLimits limits) {
        // List.copyOf gives unmodifiable lists and throws on a null collection or null element.
        // Both indexes are built from these copies, so they match what nodes() and edges() return.
        this.nodes = List.copyOf(nodes);
        this.edges = List.copyOf(edges);
        this.nodeIndex = new NodeIndex(this.nodes);
        this.relationIndex = new RelationIndex(this.edges);
            this.truncated = truncated;
            // Negative counts are clamped, so -3 is stored as 0.
            this.droppedNodes = Math.max(0, droppedNodes);
            this.droppedEdges = Math.max(0, droppedEdges);
            this.droppedAliases = Math.max(0, droppedAliases);
            this.suppressedAmbiguousAliasTargets = Math.max(0, suppressedAmbiguousAliasTargets);
            this.referenceAliases = Math.max(0, referenceAliases);
            this.limits = limits == null ? GraphBuildLimits.defaults() : limits;
    }

    public List<GraphNode> nodes() {
        return nodes;
    }

    public List<GraphEdge> edges() {
        return edges;
    }

    public NodeIndex nodeIndex() {
        return nodeIndex;
    }

    public RelationIndex relationIndex() {
        return relationIndex;
    }

    public boolean truncated() {
        return truncated;
    }

    public long droppedNodes() {
        return droppedNodes;
    }

    public long droppedEdges() {
        return droppedEdges;
    }

    public long droppedAliases() {
        return droppedAliases;
    }

    public long suppressedAmbiguousAliasTargets() {
        return suppressedAmbiguousAliasTargets;
    }

    public int referenceAliases() {
        return referenceAliases;
    }

    public GraphBuildLimits limits() {
        return limits;
    }

    /**
     * A fresh empty graph on each call, with zero counters and default limits.
     */
    public static Graph empty() {
        return new Graph(List.of(), List.of());
    }
}
