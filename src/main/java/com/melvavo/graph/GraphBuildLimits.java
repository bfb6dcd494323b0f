/*
 * Holds the four caps the graph builder enforces. The compact constructor raises low values to a
 * floor, so both configuration-driven and default instances are usable.
 */
package com.melvavo.graph;

import com.melvavo.config.MelvaVoConfig;

public record GraphBuildLimits(int maxNodes, int maxEdges, int maxReferenceAliases, int maxAliasTargets) {
    public GraphBuildLimits {
        // Each cap has a floor. Node, edge and alias caps are at least 1, and the per-alias target
        // cap is at least 2, so 0 becomes 2.
        maxNodes = Math.max(1, maxNodes);
        maxEdges = Math.max(1, maxEdges);
        maxReferenceAliases = Math.max(1, maxReferenceAliases);
        maxAliasTargets = Math.max(2, maxAliasTargets);
    }

    /**
     * Reads the configuration values at call time, so later changes need a new capture.
     */
    public static GraphBuildLimits capture() {
        return new GraphBuildLimits(
                MelvaVoConfig.GRAPH_MAX_NODES.get(),
                MelvaVoConfig.GRAPH_MAX_EDGES.get(),
                MelvaVoConfig.GRAPH_MAX_REFERENCE_ALIASES.get(),
                MelvaVoConfig.GRAPH_MAX_ALIAS_TARGETS.get()
        );
    }

    public static GraphBuildLimits defaults() {
        return new GraphBuildLimits(500_000, 1_000_000, 500_000, 8);
    }
}
