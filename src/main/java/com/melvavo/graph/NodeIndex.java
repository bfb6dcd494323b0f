/*
 * Builds an immutable map from node id to graph node out of a node collection, then answers
 * lookups by id, membership checks and the count of distinct ids.
 */
package com.melvavo.graph;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class NodeIndex {
    private final Map<String, GraphNode> nodes;

    public NodeIndex(Collection<GraphNode> nodes) {
        Map<String, GraphNode> byId = new LinkedHashMap<>();
        for (GraphNode node : nodes) {
            // A repeated id overwrites the earlier node, so size() can be smaller than the input
            // collection.
            byId.put(node.id(), node);
        }
        this.nodes = Map.copyOf(byId);
    }

    public Optional<GraphNode> find(String id) {
        return Optional.ofNullable(nodes.get(id));
    }

    public boolean contains(String id) {
        return nodes.containsKey(id);
    }

    public int size() {
        return nodes.size();
    }
}
