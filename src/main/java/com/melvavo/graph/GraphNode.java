/*
 * A graph vertex with id, kind, owning mod and attributes; attributes are copied unmodifiable, and
 * null becomes empty.
 */
package com.melvavo.graph;

import java.util.Map;

public record GraphNode(
        String id,
        GraphNodeType type,
        String sourceModId,
        Map<String, String> attributes
) {
    public GraphNode {
        attributes = attributes == null ? Map.of() : Map.copyOf(attributes);
    }
}
